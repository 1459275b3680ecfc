package ch.dunes.login.ldap;

import ch.dunes.query.DunesQuery;
import ch.dunes.query.DunesQueryResult;
import ch.dunes.query.QueryExpressionLdap;
import ch.dunes.stats.CallCollectorCenter;
import ch.dunes.stats.CallTracer;
import ch.dunes.util.StringUtil;
import ch.dunes.util.VSOPathConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.naming.AuthenticationException;
import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.PartialResultException;
import javax.naming.ServiceUnavailableException;
import javax.naming.SizeLimitExceededException;
import javax.naming.TimeLimitExceededException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapName;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheException;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.config.Configuration;
import net.sf.ehcache.management.ManagementService;

import org.apache.log4j.Logger;

/**
 *
 *  setting (system property) 	meaning 
 *
 *  com.sun.jndi.ldap.connect.pool.timeout 	time after which to close pooled connections 
 *  com.sun.jndi.ldap.connect.pool.maxsize 	max number of connections per unique ConnectionDesc 
 *  com.sun.jndi.ldap.connect.pool.prefsize 	preferred number of connections per unique ConnectionDesc 
 *  com.sun.jndi.ldap.connect.pool.initsize 	initial number of connections per unique ConnectionDesc 
 *  com.sun.jndi.ldap.connect.pool.debug 	debugging option: all or fine 
 *
 */
public class LdapFactory implements ILdapFactory {

    
    // Static variables
    public static final String GENERIC_USER_OBJECT_CLASS= "_dunes_user";
    public static final String GENERIC_GROUP_OBJECT_CLASS= "_dunes_group";
    public static final String GENERIC_MEMBER_TAG     = "_dunes_member";
    
    // Ldap search filters (default => AD)
    public static String USER_OBJECT_CLASS		= "user";
    public static String GROUP_OBJECT_CLASS		= "group";
    public static String MEMBER_TAG             = "member";
    public static String MEMBER_OF_TAG          = "memberOf";
    public static String MEMBER_ATTR_VALUE_TAG	= "dn";
    public static String DOMAIN_OBJECT_CLASS	= "domain";
    public static String COMPUTER_OBJECT_CLASS	= "computer";
    public static String OU_OBJECT_CLASS		= "organizationalUnit";
    public static String CONTAINER_OBJECT_CLASS	= "container";
    public static String DOMAIN_ID_TAG			= "dc";
    public static String GROUP_NAME_TAG			= "name";
    public static String USER_NAME_TAG			= "displayName";
    public static String MAIL_TAG				= "mail";
    public static String USER_ID_TAG			= "uid";
    public static String CN_TAG					= "cn";
    public static String DESCRIPTION_TAG		= "description";
    
    // Search filter ($INPUT is replaced by the input text)
    public static String ID_PART = "|(name=$INPUT)(uid=$INPUT)";
    
    // Tag for custom parameters
    private static String customUserObjectClass;		   // com.vmware.o11n.ldap.userObjectClass
    private static String customGroupObjectClass;          // com.vmware.o11n.ldap.groupObjectClass
    private static String customMemberTag;                 // com.vmware.o11n.ldap.memberTag
    private static String customMemberOfTag;               // com.vmware.o11n.ldap.memberOfTag
    private static String customMemberAttrValueTag;        // com.vmware.o11n.ldap.memberAttrValueTag
    private static String customDomainObjectClass;	       // com.vmware.o11n.ldap.domainObjectClass
    private static String customComputerObjectClass;       // com.vmware.o11n.ldap.computerObjectClass
    private static String customOuObjectClass;             // com.vmware.o11n.ldap.ouObjectClass
    private static String customContainerObjectClass;      // com.vmware.o11n.ldap.containerObjectClass
    private static String customDomainIdTag;               // com.vmware.o11n.ldap.domainIdTag
    private static String customGroupNameTag;              // com.vmware.o11n.ldap.groupNameTag
    private static String customUserNameTag;               // com.vmware.o11n.ldap.userNameTag
    private static String customMailTag;                   // com.vmware.o11n.ldap.mailTag
    private static String customUserIdTag;                 // com.vmware.o11n.ldap.userIdTag
    private static String customCnTag;                     // com.vmware.o11n.ldap.cnTag
    private static String customDescriptionTag;            // com.vmware.o11n.ldap.descriptionTag
    private static String customIdPart;                    // com.vmware.o11n.ldap.idPart
    
    private static String[] customLdapUsedAttributes;
    
    private static final String[] LDAP_OPENLDAP_USED_ATTRIBUTES = {"objectClass",
            "dn",
            "cn",
            "description",
            "sn",
            "uid",
            "mail",
            "member",
    ""};
    private static final String[] LDAP_AD_USED_ATTRIBUTES = { "objectClass",
            "dn",
            "cn",
            "description",
            "sn",
            /* users user */
            "givenName", "userPrincipalName",
            "sAMAccountName", "displayName",
            "mail",
            /* groups */
            "memberOf",
            /* domain */
    		"",
            /* Computer Sid */
            "objectSid"
    };
    
    private static final String[] LDAP_EDIRECTORY_USED_ATTRIBUTES = {"objectClass",
            "dn",
            "cn",
            "givenName",
            "mail",
            "member",
            "",
            "uid",
            "sn"
    };
    
    
    private static final String[] LDAP_SUN_ONE_DIRECTORY_USED_ATTRIBUTES = {"objectClass",
            "dn",
            "cn",
            "description",
            "sn",
            "uid",
            "mail",
            "uniqueMember",
    ""};
    
    public static String[] LDAP_USED_ATTRIBUTES;
    
    public static final int DEFAULT_LDAP_PORT = 389;
    public static final int DEFAULT_LDAP_SSL_PORT = 636;
    
    public static final String LDAP_CACHE_NAME_USERS = "ldap-elements";
    
    private static final boolean DEBUG = false;
    
    // Instance variables
    private Hashtable   m_environement;
    private String      m_connectionUrl;
    private String      m_base;

    private boolean isUsingCache = true;
    private CacheManager ldapCacheManager;

    private Vector m_invalidElements = new Vector();
    
	public static String m_ldapSoftware = null;
    public static String idPart = "";

    
    private URI[]    m_uri;
    private LdapDomain m_ldapDomain = null;
    private long cacheValidity = -2;
    
    private int requestTimeout = 120000; // milliseconds  
    
    
    
    
    
    protected final static Logger log = Logger.getLogger(LdapFactory.class);
    
    
    //
    // Build the ldapCallCollector
    //
    protected final static LdapCallCollector collector = new LdapCallCollector();

    
    static{
    	//
    	// Register the Call Collector
    	//
    	CallCollectorCenter.getSharedCenter().registerCallCollector(collector);
    	
    	
    	   
        //
        // Load the custom Ldap settings
        //
        customDomainIdTag = getCustomProperty("com.vmware.o11n.ldap.domainIdTag");
        customComputerObjectClass = getCustomProperty("com.vmware.o11n.ldap.computerObjectClass");
        customOuObjectClass = getCustomProperty("com.vmware.o11n.ldap.ouObjectClass");
        customContainerObjectClass = getCustomProperty("com.vmware.o11n.ldap.containerObjectClass");
        customGroupNameTag = getCustomProperty("com.vmware.o11n.ldap.groupNameTag");
        customUserNameTag = getCustomProperty("com.vmware.o11n.ldap.userNameTag");
        customMailTag = getCustomProperty("com.vmware.o11n.ldap.mailTag");
        customMemberOfTag = getCustomProperty("com.vmware.o11n.ldap.memberOfTag");
        customMemberAttrValueTag = getCustomProperty("com.vmware.o11n.ldap.memberAttrValueTag");
        customCnTag = getCustomProperty("com.vmware.o11n.ldap.cnTag");
        customDescriptionTag = getCustomProperty("com.vmware.o11n.ldap.descriptionTag");
        customDomainObjectClass = getCustomProperty("com.vmware.o11n.ldap.domainObjectClass");
        customUserObjectClass = getCustomProperty("com.vmware.o11n.ldap.userObjectClass");
        customGroupObjectClass = getCustomProperty("com.vmware.o11n.ldap.groupObjectClass");
        customIdPart = getCustomProperty("com.vmware.o11n.ldap.idPart");
        customMemberTag = getCustomProperty("com.vmware.o11n.ldap.memberTag");
        customLdapUsedAttributes = getCustomProperty("com.vmware.o11n.ldap.usedAttributes").split(",");
        customUserIdTag = getCustomProperty("com.vmware.o11n.ldap.userIdTag");

        
    }
    
    private static String getCustomProperty(String key) {
    	String customValue = "";
    	if(!new File(VSOPathConstants.getInstallPath() + "/app-server/server/vmo/conf/vmo.properties").exists()) {
    		customValue = System.getProperty(key);
    	}else {
    		try {
    			InputStream in = new FileInputStream(VSOPathConstants.getInstallPath() +
    					"/app-server/server/vmo/conf/vmo.properties");
    	    	Properties dunesProperties = new Properties();
    	    	dunesProperties.load(in);
    	    	in.close();
    	        customValue = dunesProperties.getProperty(key);
    		}catch(Exception ex) {
    			
    		}
    	}
    	if (customValue != null && customValue.length() >0 ) {
    		return customValue;
    	} else {
    		return "";
    	}
    }
    
    // True when at least one non-blank custom used attribute is configured
    private static boolean hasCustomLdapUsedAttributes() {
        for (String attribute : customLdapUsedAttributes) {
            if (attribute.trim().length() > 0)
                return true;
        }
        return false;
    }
    
    public LdapFactory(Hashtable environement) {
        m_environement = environement;
        
        
        if (customDomainIdTag.trim().length() > 0)
        	DOMAIN_ID_TAG = customDomainIdTag;
        if (customOuObjectClass.trim().length() > 0)
        	OU_OBJECT_CLASS = customOuObjectClass;
        if (customContainerObjectClass.trim().length() > 0)
        	CONTAINER_OBJECT_CLASS = customContainerObjectClass;
        if (customGroupNameTag.trim().length() > 0)
        	GROUP_NAME_TAG = customGroupNameTag;
        if (customUserNameTag.trim().length() > 0)
        	USER_NAME_TAG = customUserNameTag;
        if (customMailTag.trim().length() > 0)
        	MAIL_TAG = customMailTag;
        if (customMemberAttrValueTag.trim().length() > 0)
        	MEMBER_ATTR_VALUE_TAG = customMemberAttrValueTag;
        if (customCnTag.trim().length() > 0)
        	CN_TAG = customCnTag;
        if (customDescriptionTag.trim().length() > 0)
        	DESCRIPTION_TAG = customDescriptionTag;

        
        m_ldapSoftware = getEnvironement("ch.dunes.ldap.ldap-software");
        if (m_ldapSoftware == null)
        	m_ldapSoftware = "Active Directory";
        if (m_ldapSoftware.equalsIgnoreCase("Active Directory")) {
        	if (customDomainObjectClass.trim().length() > 0)
        		DOMAIN_OBJECT_CLASS = customDomainObjectClass;
        	else
        		DOMAIN_OBJECT_CLASS = "domain";
        	
        	if (customUserObjectClass.trim().length() > 0)
        		USER_OBJECT_CLASS = customUserObjectClass;
        	else
        		USER_OBJECT_CLASS = "user";
        	
        	if (customGroupObjectClass.trim().length() > 0)
        		GROUP_OBJECT_CLASS = customGroupObjectClass;
        	else
        		GROUP_OBJECT_CLASS = "group";
        	
        	if (customIdPart.trim().length() > 0)
        		ID_PART = customIdPart;
        	else
        		ID_PART = "|(name=$INPUT)(sAMAccountName=$INPUT)";
        	
        	if (customMemberTag.trim().length() > 0)
        		MEMBER_TAG = customMemberTag;
        	else
        		MEMBER_TAG = "member";
        		
        	if (hasCustomLdapUsedAttributes())
        		LDAP_USED_ATTRIBUTES = customLdapUsedAttributes;
        	else
        		LDAP_USED_ATTRIBUTES = LDAP_AD_USED_ATTRIBUTES;

        	if (customUserIdTag.trim().length() > 0)
        		USER_ID_TAG = customUserIdTag;
        	else
        		USER_ID_TAG = "sAMAccountName";
        		
        	if (customMemberOfTag.trim().length() > 0)
        		MEMBER_OF_TAG = customMemberOfTag;
        	else
        		MEMBER_OF_TAG = "memberOf";
        		
        	if (customComputerObjectClass.trim().length() > 0)
        		COMPUTER_OBJECT_CLASS = customComputerObjectClass;
        	else
        		COMPUTER_OBJECT_CLASS = "computer";
        		
        } else if (m_ldapSoftware.equalsIgnoreCase("OpenLdap")) {
        	if (customDomainObjectClass.trim().length() > 0)
        		DOMAIN_OBJECT_CLASS = customDomainObjectClass;
        	else
        		DOMAIN_OBJECT_CLASS = "dcObject";
        	
        	if (customUserObjectClass.trim().length() > 0)
        		USER_OBJECT_CLASS = customUserObjectClass;
        	else
        		USER_OBJECT_CLASS = "inetOrgPerson";
        	
        	if (customGroupObjectClass.trim().length() > 0)
        		GROUP_OBJECT_CLASS = customGroupObjectClass;
        	else
        		GROUP_OBJECT_CLASS = "groupOfNames";
        	
        	if (customIdPart.trim().length() > 0)
        		ID_PART = customIdPart;
        	else
        		ID_PART = "|(name=$INPUT)(uid=$INPUT)";
        	
        	if (customMemberTag.trim().length() > 0)
        		MEMBER_TAG = customMemberTag;
        	else
        		MEMBER_TAG = "member";
        		
        	if (hasCustomLdapUsedAttributes())
        		LDAP_USED_ATTRIBUTES = customLdapUsedAttributes;
        	else
        		LDAP_USED_ATTRIBUTES = LDAP_OPENLDAP_USED_ATTRIBUTES;

        	if (customUserIdTag.trim().length() > 0)
        		USER_ID_TAG = customUserIdTag;
        	else
        		USER_ID_TAG = "uid";
        		
        	if (customMemberOfTag.trim().length() > 0)
        		MEMBER_OF_TAG = customMemberOfTag;
        	else
        		MEMBER_OF_TAG = "";
        		
        	if (customComputerObjectClass.trim().length() > 0)
        		COMPUTER_OBJECT_CLASS = customComputerObjectClass;
        	else
        		COMPUTER_OBJECT_CLASS = "";

        } else if (m_ldapSoftware.equalsIgnoreCase("eDirectory")) {
        	if (customDomainObjectClass.trim().length() > 0)
        		DOMAIN_OBJECT_CLASS = customDomainObjectClass;
        	else
        		DOMAIN_OBJECT_CLASS = "domain";
        	
        	if (customUserObjectClass.trim().length() > 0)
        		USER_OBJECT_CLASS = customUserObjectClass;
        	else
        		USER_OBJECT_CLASS = "inetOrgPerson";
        	
        	if (customGroupObjectClass.trim().length() > 0)
        		GROUP_OBJECT_CLASS = customGroupObjectClass;
        	else
        		GROUP_OBJECT_CLASS = "groupOfNames";
        	
        	if (customIdPart.trim().length() > 0)
        		ID_PART = customIdPart;
        	else
        		ID_PART = "|(cn=$INPUT)(ou=$INPUT)(dc=$INPUT)(sn=$INPUT)(uid=$INPUT)";
        	
        	if (customMemberTag.trim().length() > 0)
        		MEMBER_TAG = customMemberTag;
        	else
        		MEMBER_TAG = "member";
        		
        	if (hasCustomLdapUsedAttributes())
        		LDAP_USED_ATTRIBUTES = customLdapUsedAttributes;
        	else
        		LDAP_USED_ATTRIBUTES = LDAP_EDIRECTORY_USED_ATTRIBUTES;

        	if (customUserIdTag.trim().length() > 0)
        		USER_ID_TAG = customUserIdTag;
        	else
        		USER_ID_TAG = "uid";
        		
        	if (customMemberOfTag.trim().length() > 0)
        		MEMBER_OF_TAG = customMemberOfTag;
        	else
        		MEMBER_OF_TAG = "";
        		
        	if (customComputerObjectClass.trim().length() > 0)
        		COMPUTER_OBJECT_CLASS = customComputerObjectClass;
        	else
        		COMPUTER_OBJECT_CLASS = "";

        } else if (m_ldapSoftware.equalsIgnoreCase("Sun One Directory")) {
        	if (customDomainObjectClass.trim().length() > 0)
        		DOMAIN_OBJECT_CLASS = customDomainObjectClass;
        	else
        		DOMAIN_OBJECT_CLASS = "domain";
        	
        	if (customUserObjectClass.trim().length() > 0)
        		USER_OBJECT_CLASS = customUserObjectClass;
        	else
        		USER_OBJECT_CLASS = "inetOrgPerson";
        	
        	if (customGroupObjectClass.trim().length() > 0)
        		GROUP_OBJECT_CLASS = customGroupObjectClass;
        	else
        		GROUP_OBJECT_CLASS = "groupOfUniqueNames";
        	
        	if (customIdPart.trim().length() > 0)
        		ID_PART = customIdPart;
        	else
        		ID_PART = "|(uid=$INPUT)(cn=$INPUT)(ou=$INPUT)(dc=$INPUT)";
        	
        	if (customMemberTag.trim().length() > 0)
        		MEMBER_TAG = customMemberTag;
        	else
        		MEMBER_TAG = "uniqueMember";
        		
        	if (hasCustomLdapUsedAttributes())
        		LDAP_USED_ATTRIBUTES = customLdapUsedAttributes;
        	else
        		LDAP_USED_ATTRIBUTES = LDAP_SUN_ONE_DIRECTORY_USED_ATTRIBUTES;

        	if (customUserIdTag.trim().length() > 0)
        		USER_ID_TAG = customUserIdTag;
        	else
        		USER_ID_TAG = "uid";
        		
        	if (customMemberOfTag.trim().length() > 0)
        		MEMBER_OF_TAG = customMemberOfTag;
        	else
        		MEMBER_OF_TAG = "";
        		
        	if (customComputerObjectClass.trim().length() > 0)
        		COMPUTER_OBJECT_CLASS = customComputerObjectClass;
        	else
        		COMPUTER_OBJECT_CLASS = "";

        }
        
        if (Boolean.getBoolean("ch.dunes.ldap.cache-disabled")) {
            // if there is a jvm setting to 'disable' the cache
            isUsingCache = false;
            log.info("LDAP Cache is disabled by the property 'ch.dunes.ldap.cache-disabled', this may slow down vCO Server !");
        }else {
            try {

                String jbossPath = System.getProperty("jboss.server.home.dir");
                if (jbossPath == null || jbossPath.equals(""))
                    jbossPath = "./";

                try {
                    ldapCacheManager = new CacheManager(jbossPath+"/conf/caches/ldap-cache.xml");
                }catch(CacheException e) {
                    if (e.getCause() instanceof FileNotFoundException)
                        log.info("Unable to load LDAP cache config file '"+ e.getCause().getMessage()+"': setting the default values programmatically");
                    else
                        log.info("Unable to initialize LDAP cache from a config file : setting the default values programmatically");

                    CacheConfiguration defaultCacheConfig = new CacheConfiguration();
                    defaultCacheConfig.setMaxElementsInMemory(200);
                    defaultCacheConfig.setEternal(false);
                    defaultCacheConfig.setTimeToIdleSeconds(60 * 5); // 5 minutes
                    defaultCacheConfig.setTimeToLiveSeconds(60 * 5); // 5 minutes
                    defaultCacheConfig.setMemoryStoreEvictionPolicy("LRU");
                    defaultCacheConfig.setOverflowToDisk(false);

                    Configuration config = new Configuration();
                    config.setDefaultCacheConfiguration(defaultCacheConfig);

                    ldapCacheManager = new CacheManager(config);
                }

                if (ldapCacheManager.getCache(LDAP_CACHE_NAME_USERS) == null)
                    ldapCacheManager.addCache(LDAP_CACHE_NAME_USERS);

                try {
                    MBeanServer mBeanServer = MBeanServerFactory.findMBeanServer(null).iterator().next();
                    ManagementService.registerMBeans(ldapCacheManager, mBeanServer, true, true, true, true);
                }catch (Exception e){
                    log.debug("LdapFactory() --> Unable to register ehcache 'statistics' MBean");
                }

                isUsingCache = true;
            } catch(Exception e) {
                isUsingCache = false;
                log.warn("Unable to initialize LDAP cache, this may slow down vCO Server !", e);
            }

        }
        
        String stringUrl = getEnvironement("ch.dunes.ldap.url");
        if (stringUrl != null) {
            try {
                m_base = null;
                String[] ldapHosts = null;
                try {
                    ldapHosts = getLdapHosts(stringUrl);
                    m_connectionUrl = encode(ldapHosts);
                } catch (UnsupportedEncodingException e) {
                    throw new RuntimeException("Unable to encode ldap hosts property : '"+ldapHosts.toString()+"'");
                }
                
                StringTokenizer tokenizer = new StringTokenizer(m_connectionUrl, " ");
                m_uri = new URI[tokenizer.countTokens()];
                int i = 0;
                while(tokenizer.hasMoreElements()) {
                    String token = tokenizer.nextToken();
                    m_uri[i] = new URI(token);
                    String base = m_uri[i].getPath().substring(1);
                    
                    if (m_base == null) {
                        m_base = base;
                    } else if(!m_base.equals(base)) {
                        throw new RuntimeException("ch.dunes.ldap.url not the same base : "+m_base+" != "+base);
                    }
                    ++i;
                }
                
            } catch (URISyntaxException e) {
                throw new RuntimeException("ch.dunes.ldap.url bad format : "+stringUrl);
            }
            
        } else {
            throw new RuntimeException("ch.dunes.ldap.url not set !");
        }
        
        
        
    }
    
    
    
    private String getEnvironement(String key) {
        return (String) m_environement.get(key);
    }
    
    private String getPrincipalUser() {
        String basePattern = getEnvironement("ch.dunes.ldap.principal");
        if (basePattern == null) {
            throw new RuntimeException("ch.dunes.ldap.principal not set !");
        }
        
        String fullName = basePattern;
        fullName = fullName.replaceAll("%base", m_base);
        fullName = fullName.replaceAll("%usearch", getUsersSearchNamespace());
        
        return fullName;
    }
    
    public String getUsersSearchNamespace() {
        String basePattern = getEnvironement("ch.dunes.ldap.user-search");
        if (basePattern == null) {
            basePattern = "%base";
        }
        
        return basePattern.replaceAll("%base", m_base);
    }
    public String getGroupsSearchNamespace() {
        String basePattern = getEnvironement("ch.dunes.ldap.group-search");
        if (basePattern == null) {
            basePattern = "%base";
        }
        
        return basePattern.replaceAll("%base", m_base);
    }
    
    public String getFormattedNamesapce(String basePattern) {
        String fullName = basePattern;
        fullName = fullName.replaceAll("%usearch", getUsersSearchNamespace());
        fullName = fullName.replaceAll("%gsearch", getGroupsSearchNamespace());
        fullName = fullName.replaceAll("%base",    m_base);
        
        return fullName;
    }
    
    public String getConnectionString() {
        return m_connectionUrl;
    }
    
    //
    // Private function
    //
    private Hashtable<?, ?> getBaseLdapEnvironment() {
        Properties env = new Properties(System.getProperties());
        
        env.put(Context.INITIAL_CONTEXT_FACTORY,
        "com.sun.jndi.ldap.LdapCtxFactory");
        
        env.put(Context.PROVIDER_URL, getConnectionString());
        
        env.put("java.naming.ldap.attributes.binary", "objectSid");
        
        if (m_environement.get("java.naming.security.authentication") != null) {
            env.put("java.naming.security.authentication", m_environement.get("java.naming.security.authentication"));
            log.info("LDAP SECURITY AUTHENTICATION mode is "+env.getProperty("java.naming.security.authentication"));
        } else {
            env.put("java.naming.security.authentication", "simple");
        }
        
        
        if (m_environement.get("java.naming.referral") != null) {
            env.put("java.naming.referral", m_environement.get("java.naming.referral"));
        } else {
            env.put("java.naming.referral", "follow");
        }
        
        env.put("com.sun.jndi.ldap.connect.pool", "true");
        
        //
        // Set the pool 'timeout' default values
        //
        if (System.getProperty("com.sun.jndi.ldap.connect.pool.timeout") == null) {
            log.info("Set 'com.sun.jndi.ldap.connect.pool.timeout' system property to 300000 ms");
            System.setProperty("com.sun.jndi.ldap.connect.pool.timeout", "300000"); // 5 min
        }
        
        //
        // Set the pool 'maxsize'
        //
        if (System.getProperty("com.sun.jndi.ldap.connect.pool.maxsize") == null) {

        	log.info("Set 'com.sun.jndi.ldap.connect.pool.maxsize' system property to 20");
        	System.setProperty("com.sun.jndi.ldap.connect.pool.maxsize", "20");
        }
        
        return env;
    }
    
    
    public ILdapFactory connect() throws NamingException, LdapAuthenticationException {
        
        return this;
    }
    
    private final InitialLdapContext createNewLdapContext() throws NamingException {
        String fullUserName = getPrincipalUser();
        String password = getEnvironement("ch.dunes.ldap.password");
        
        Hashtable env = getBaseLdapEnvironment();
        env.put("java.naming.security.principal", fullUserName);
        
        if (password != null)
            env.put("java.naming.security.credentials", password);
        
        int retryCount = 0;
        boolean needConnect = true;
        InitialLdapContext ret = null;
        NamingException error = null;
        do {
            error = null;
            try {
                ret = new InitialLdapContext(env, null);
                ret.reconnect(null);
                needConnect = false;
            } catch (CommunicationException ex) {
                error = ex;
            } catch (ServiceUnavailableException ex) {
                error = ex;
            }
            
            if (error != null) {
                retryCount++;
                log.warn("LDAP connection retry : ( " + retryCount + " / 3 ) reason : " + error.getClass().getSimpleName()+":"+error.getMessage());
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }
            }
            
        } while (retryCount <= 3 && needConnect);
        
        if (needConnect) {
            throw error;
        }
        
        return ret;
    }
    
    
    public void disconnect() {
    }
    
    public LdapUser loginUser(String user, char password[]) throws NamingException, LdapAuthenticationException {
        
        if (StringUtil.isBlank(password)) {
            throw new LdapAuthenticationException("Cannot login user : "+user+", empty password not allowed");
        }
        
        String fullUserName = null;
        
        InitialLdapContext context = createNewLdapContext();
        
        LdapUser ldapUser = null;
        
        
        CallTracer.CallWatcher watcher = collector.markBegin("LdapFactory.loginUser()");
        try {
            ldapUser = searchLoginUser(context, user);
            if (ldapUser == null) {
                throw new LdapAuthenticationException("Cannot login user : "+user+", user unknown");
            }
            fullUserName = ldapUser.getDistinguishedName();
            
            context.addToEnvironment("java.naming.security.principal", fullUserName);
            context.addToEnvironment("java.naming.security.credentials", new String(password));
            context.reconnect(null); // <= AUTHENTICATION HAPPENS HERE !
            
        } catch (AuthenticationException ex) {
            throw new LdapAuthenticationException("Cannot login user : "+fullUserName+" (reason : "+ex.getMessage()+")");
        } finally {
        	watcher.end();
            context.close();
        }
        return ldapUser;
    }
    
    private LdapElement findElementWithDistinguishedName(InitialLdapContext context, String name) throws NamingException {
        Name n = new LdapName(name);
        try {
            LdapElement toReturn = getObjectInCache(n);
            if (toReturn == null) {
                Attributes attrs = null;
            	CallTracer.CallWatcher watcher = collector.markBegin("LdapFactory.getAttributes()");
               try {
            		attrs = getAttributes(name, context);
               } finally {
                   watcher.end();
               }
                if (attrs != null) {
                    toReturn = findOrCreateElement(attrs, new LdapName(name), context);
                }
            }
            return toReturn;
            
        } catch (NamingException ex) {
            throw ex;
        }
    }
    
    private Attributes getAttributes(String fullName, InitialLdapContext context) throws NamingException {
        Name findName = getNameInCurrentNamespace(fullName, context);
        Attributes attrs = null;
        
        if (getUseAttributeFilterInSearch()) {
            attrs = context.getAttributes(findName, getLdapSearchAttributes()); // LDAP OPERATION TIME
        } else {
            attrs = context.getAttributes(findName);
        }
        return attrs;
    }
    
    /*
     * Return an encoded LDAP string (UTF-8) that can be passed to JNDI
     */
    public static String encode(String[] s) throws UnsupportedEncodingException {
        String connectionUrl = null;
        try {
            if (s.length == 1) {
                connectionUrl = encodeUrl(s[0],"UTF-8");
            } else {
                connectionUrl = encodeUrl(s[0],"UTF-8")+" "+encodeUrl(s[1],"UTF-8");
            }
            return connectionUrl;
        } catch (UnsupportedEncodingException e) {
            log.error("encode() : Unsupported encoding (Reason : "+e.getMessage()+")");
            log.debug("encode() : Unsupported encoding", e);
            throw(e);
        }
    }
    
    /** Returns a string where all unsafe characters are converted to %hh notation.
     * @param s string to convert
     * @param enc encoding scheme to use for unsafe characters
     * @return encoded string
     * @throws UnsupportedEncodingException @see java.io.UnsupportedEncodingException
     * @throws NullPointerException @see java.lang.NullPointerException if s is null
     */
    
    private static String encodeUrl(String s, String enc) throws UnsupportedEncodingException {
        byte[] bytes = s.getBytes(enc);
        int count = bytes.length;
        String allowed = "=,+;.'-@&/$_()!~*:";
        char[] buf = new char[3*count];
        int j=0;
        for (int i=0; i<count; i++) {
            if ( (bytes[i] >= 'a'  &&  bytes[i] <= 'z')  ||
                    (bytes[i] >= 'A'  &&  bytes[i] <= 'Z')  ||
                    (bytes[i] >= '0'  &&  bytes[i] <= '9')   ||
                    (allowed.indexOf(bytes[i]) >= 0)  )
                buf[j++] = (char) bytes[i];
            else {
                buf[j++] = '%';
                buf[j++] = Character.forDigit(0xF & (bytes[i] >>> 4),16);
                buf[j++] = Character.forDigit(0xF & bytes[i],16);
            }
        }
        return new String(buf, 0, j);
    }
    
    /*
     * For the moment only two LDAP hosts can be managed : primary & secondary
     */
    public String[] getLdapHosts(String s){
        int last = 0;
        boolean hasSecondaryLdap = false;
        if (s.indexOf("ldap://") != -1) {
            hasSecondaryLdap = s.indexOf("ldap://") != s.lastIndexOf("ldap://");
            last = s.lastIndexOf("ldap://");
        } else {
            hasSecondaryLdap = s.indexOf("ldaps://") != s.lastIndexOf("ldaps://");
            last = s.lastIndexOf("ldaps://");
        }
        String[] ldapHosts;
        if (!hasSecondaryLdap) {
            ldapHosts = new String[1];
            ldapHosts[0] = s.replaceAll("%20", " ");
        } else {
            ldapHosts = new String[2];
            ldapHosts[0] = s.substring(0,last-1).replaceAll("%20", " ");
            ldapHosts[1] = s.substring(last,s.length()).replaceAll("%20", " ");
        }
        return ldapHosts;
    }
    
    public Name getNameInCurrentNamespace(String fullName, InitialLdapContext context) throws NamingException {
        LdapName findName = new LdapName(fullName);
        LdapName contextName = new LdapName(context.getNameInNamespace());
        
        for (int iter = 0; iter < contextName.size(); iter++) {
            if (findName.size() <= 0) throw new NameNotFoundException(fullName);
            
            String find = findName.get(0);
            String ctx = contextName.get(iter);
            
            if (!find.equalsIgnoreCase(ctx)) throw new NameNotFoundException(fullName);
            
            findName.remove(0);
        }
        return findName;
    }
    
    public void reloadElement(LdapElement element) throws NamingException {
        
        InitialLdapContext context = createNewLdapContext();
        
        try {
            Attributes attrs = getAttributes(element.getDistinguishedName(), context);
            if (attrs != null) {
                // re-init with the new ones
                element.init(context, attrs);
            }
        } catch (NamingException ex) {
            throw ex;
        } finally {
            context.close();
        }
        
    }
    
    private LdapElement findOrCreateElement(Attributes attributes, Name name, InitialLdapContext context) throws NamingException {
        return findOrCreateElement_simple(attributes, name, context);
    }

    private boolean isUsingCache() {
        return isUsingCache;
    }

    private LdapElement findOrCreateElement_simple(Attributes attributes, Name name, InitialLdapContext context) throws NamingException {
        LdapElement ldapElement= null;
        Name distinguishedName = name;
        synchronized(this) {
            ldapElement = getObjectInCache(distinguishedName);
            if (ldapElement == null) {
                ldapElement = createLdapElement(attributes);
                if (isUsingCache()) {
                    Cache cache = ldapCacheManager.getCache(LDAP_CACHE_NAME_USERS);
                    Element cacheElement = new Element(distinguishedName, ldapElement);
                    cache.put(cacheElement);
                }

                ldapElement.initElement(context, attributes, name, true);
            }
        }
        
        return ldapElement;
    }

    private LdapElement getObjectInCache(Name fullName) {
        if (!isUsingCache())
            return null;
        synchronized (this) {
            Cache cache = ldapCacheManager.getCache(LDAP_CACHE_NAME_USERS);
            Element cacheElement = cache.get(fullName);
            if (cacheElement == null || cacheElement.isExpired())
                return null;
            return (LdapElement) cacheElement.getValue();
        }
    }


    private LdapElement createLdapElement(Attributes attributes) throws NamingException {
        LdapElement result = null;
        if (isMatchingAnyObjectClass(attributes, USER_OBJECT_CLASS)) {
            result = new LdapUser(this);
        } else if (isMatchingAnyObjectClass(attributes, GROUP_OBJECT_CLASS)) {
            result = new LdapGroup(this);
        } else if (isMatchingAnyObjectClass(attributes, DOMAIN_OBJECT_CLASS)) {
            result = new LdapDomain(this);
        } else if (isMatchingAnyObjectClass(attributes, OU_OBJECT_CLASS)) {
            result = new LdapOrganizationalUnit(this);
        } else {
            result = new LdapElementGeneric(this);
        }
        return result;
    }
    
    private boolean isMatchingObjectClass(Attributes attributes, String oc) throws NamingException {
       return isMatchingAnyObjectClass(attributes, oc);
    }
    
    private boolean isMatchingAnyObjectClass(Attributes attributes, String oc) throws NamingException {
        // Check objectClass
        Attribute oClass = attributes.get("objectClass");
        if (oClass != null) {
            // Get all objectClass
            NamingEnumeration myEnum = oClass.getAll();
            try {
	            while (myEnum.hasMoreElements()) {
	                Object val = myEnum.nextElement();
	                String match = val.toString();
	                // Compare to the requested object class
	                if (match.equalsIgnoreCase(oc)) {
	                    return true;
	                }
	            }
            } finally {
            	myEnum.close();
            }
        }
        return false;
    }
    
    public int getLdapTimeLimit() {
        // In Ms
        String sInt = System.getProperty("ch.dunes.ldap.timeout");
        if (sInt == null && m_environement != null)
            sInt = (String) m_environement.get("ch.dunes.ldap.timeout");
        
        if (sInt != null)
            try {
            return Integer.parseInt(sInt);
            } catch (Exception ex) {
            }
            return requestTimeout;
    }
    
    private boolean getDerefLinkInSearch() {
        String sBool = System.getProperty("ch.dunes.ldap.deref-link-in-search");
        if (sBool == null) {
            sBool = (String) m_environement.get("ch.dunes.ldap.deref-link-in-search");
        }
        
        if (sBool != null)
            try {
            return Boolean.parseBoolean(sBool);
            } catch (Exception ex) {
            }
            return true;
    }
    
    private boolean getUseAttributeFilterInSearch() {
        String sBool = System.getProperty("ch.dunes.ldap.filter-attribute-in-search");
        if (sBool == null) {
            sBool = (String) m_environement.get("ch.dunes.ldap.filter-attribute-in-search");
        }
        
        if (sBool != null)
            try {
            return Boolean.parseBoolean(sBool);
            } catch (Exception ex) {
            }
            return false;
    }
    
    protected String[] getLdapSearchAttributes() {
        return LDAP_USED_ATTRIBUTES;
    }
    
    private DunesQueryResult searchLdap(String base, DunesQuery query, InitialLdapContext context) throws NamingException {
        
        if (!(query.getQueryElement() instanceof QueryExpressionLdap))
            throw new RuntimeException("QueryElement != QueryExpressionLdap");
        
        String filters = query.getQueryElement().toString();
        int queryType = ((QueryExpressionLdap) query.getQueryElement()).getMask();
        String inputText = ((QueryExpressionLdap) query.getQueryElement()).getInputText();
        
       
        switch (queryType) {
            case QueryExpressionLdap.NONE:
                // Replace 'generic' filter tokens with the configured ones
                filters = filters.replace(GENERIC_GROUP_OBJECT_CLASS, GROUP_OBJECT_CLASS);
                
                filters = filters.replace(GENERIC_USER_OBJECT_CLASS, USER_OBJECT_CLASS);
                filters = filters.replace(GENERIC_MEMBER_TAG, MEMBER_TAG);
                break;
            case QueryExpressionLdap.GROUP:
               
                filters = "(&(objectClass="+
                    GROUP_OBJECT_CLASS +
                    ")("+
                    ID_PART+
                    "))";
                break;
            case QueryExpressionLdap.USER:
            	if (COMPUTER_OBJECT_CLASS != null && !COMPUTER_OBJECT_CLASS.trim().equals(""))
            		filters = "(&(objectClass=" +
                        USER_OBJECT_CLASS +
                        ")(" +
                        ID_PART+
                        ")(!(objectClass=" +
                        COMPUTER_OBJECT_CLASS +
                        ")))";
            	else 
                    filters = "(&(objectClass=" +
                        USER_OBJECT_CLASS +
                        ")(" +
                        ID_PART +
                        "))";

                break;
            case QueryExpressionLdap.USER_AND_GROUP:
                filters =
                    "(&(|(objectClass=" +
                    GROUP_OBJECT_CLASS +
                    ")(objectClass=" +
                    USER_OBJECT_CLASS +
                    "))(" +
                    ID_PART+
                    "))";
                    break;
            case QueryExpressionLdap.OU:
                filters =
                    "(&(objectClass=" +
                    OU_OBJECT_CLASS +
                    ")(" +
                    ID_PART+
                    "))";
                break;
            case QueryExpressionLdap.USERWITHOUTCOMPUTER:
            	if (COMPUTER_OBJECT_CLASS != null && !COMPUTER_OBJECT_CLASS.trim().equals(""))
            		filters = "(&(objectClass=" +
                        USER_OBJECT_CLASS +
                        ")(" +
                        ID_PART+
                        ")(!(objectClass=" +
                        COMPUTER_OBJECT_CLASS +
                        ")))";
            	else 
                filters = "(&(objectClass=" +
                        USER_OBJECT_CLASS +
                        ")(" +
                        ID_PART +
                        "))";
                break;
            case 6:
                filters = "(&(|(objectClass=" +
                    USER_OBJECT_CLASS +
                    ")(objectClass=" +
                    OU_OBJECT_CLASS +
                    "))(" +
                    ID_PART +
                    "))";
                break;
            case QueryExpressionLdap.DOMAIN:
                filters = "(&(objectClass=" +
                    DOMAIN_OBJECT_CLASS +
                    ")(" +
                    ID_PART +
                    "))";
                break;
                
            case QueryExpressionLdap.DOMAIN_AND_OU:
                filters = "(&(|(objectClass="+
                    DOMAIN_OBJECT_CLASS +
                    ")(objectClass="+
                    OU_OBJECT_CLASS +
                    "))("+
                    ID_PART+
                    "))";
                break;
            case QueryExpressionLdap.CONTAINER:
                filters = "(&(objectClass="+
                    CONTAINER_OBJECT_CLASS +
                    ")("+
                    ID_PART+
                    "))";
                break;
            default:
                log.warn("Doesn't know this query");
                
                // Replace 'generic' filter tokens with the configured ones
                filters = filters.replace(GENERIC_GROUP_OBJECT_CLASS, GROUP_OBJECT_CLASS);
                
                filters = filters.replace(GENERIC_USER_OBJECT_CLASS, USER_OBJECT_CLASS);
                filters = filters.replace(GENERIC_MEMBER_TAG, MEMBER_TAG);
        }
        
        
        //
        // Make the search with the formatted filter
        //
        filters = filters.replace("$INPUT", inputText == null ? null : escapeSearchText(inputText));
        
        SearchControls ctrls = new SearchControls();
        
        
        if (query.getQueryMaxCount() > 0)
            ctrls.setCountLimit(query.getQueryMaxCount());
        
        ctrls.setTimeLimit(getLdapTimeLimit());
        ctrls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        ctrls.setDerefLinkFlag(getDerefLinkInSearch());
        
        if (getUseAttributeFilterInSearch())
            ctrls.setReturningAttributes(getLdapSearchAttributes());
        Name searchBase = getNameInCurrentNamespace(base, context);
        
        NamingEnumeration<SearchResult> results = context.search(searchBase, filters, ctrls); // LDAP OPERATION TIME
        
        
        CallTracer.CallWatcher watcher = collector.markBegin("LdapFactory.searchLdap()");

        DunesQueryResult result = new DunesQueryResult();

        
        try {
            boolean completResult = true;
            while (results != null && results.hasMore()) {
                
                try {
                    SearchResult sr = results.next();
                    LdapName name = new LdapName(sr.getNameInNamespace());
                    LdapElement element = findOrCreateElement(sr.getAttributes(), name, context);
                    if (element != null) {
                        result.addElement(element);
                    }
                  if (ctrls.getCountLimit() > 0)
                    if (result.getElements().size() >= ctrls.getCountLimit()) {
                            completResult = false;
                            break;
                        }
                } catch (Exception ex) {
                    log.debug("Error during traversing search results", ex);
                }
            }
            
            if (completResult) {
                result.setTotalCount(result.getElements().size());
            } else {
                // if more result setting count to -1
                result.setTotalCount(-1L);
            }
        } catch (PartialResultException e) {
            // Ignore this kind of error: it occurs when the search is made with a dn that
            // is not the root dn for the search
    		if (! "Active Directory".equalsIgnoreCase(m_ldapSoftware))
            log.debug("searchLdap() : PartialResultException");
            result.setTotalCount(result.getElements().size());
            result.setTotalCount(-1L);
        } catch (SizeLimitExceededException e) {
            log.debug("searchLdap() : SizeLimitExceededException");
            result.setTotalCount(-1L);
            
        } catch (TimeLimitExceededException e) {
            e.printStackTrace();
            throw e;
        } catch (NamingException e) {
            e.printStackTrace();
            throw e;
        } finally {
        	watcher.end();
        	results.close();
        }
        
        return result;
    }
    
    
    public DunesQueryResult searchElements(DunesQuery query) throws NamingException {

        // Create a new Ldap Connection
        InitialLdapContext context = createNewLdapContext();
        
        try {
            return searchLdap(getFormattedNamesapce("%base"), query, context);
        } finally {
            // Close the Ldap Connection
            context.close();
        }
    }
    
    // Escapes the characters that have a special meaning in an LDAP search filter value
    private static String escapeFilterValue(String value) {
        StringBuilder escaped = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '\\': escaped.append("\\5c"); break;
                case '*': escaped.append("\\2a"); break;
                case '(': escaped.append("\\28"); break;
                case ')': escaped.append("\\29"); break;
                case '\u0000': escaped.append("\\00"); break;
                default: escaped.append(c);
            }
        }
        return escaped.toString();
    }
    
    // Escapes the search text for an LDAP filter value, keeping '*' as a wildcard
    private static String escapeSearchText(String value) {
        StringBuilder escaped = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '*')
                escaped.append(c);
            else
                escaped.append(escapeFilterValue(String.valueOf(c)));
        }
        return escaped.toString();
    }
    
    public LdapUser searchLoginUser(InitialLdapContext context, String loginame) throws NamingException {
        try {
            // Match on the user principal name & the account name
            String principal = loginame;
            
            String account = loginame;
            if (account.indexOf('@') != -1)
                account = account.substring(0, account.indexOf('@'));
            if (account.indexOf('\\') != -1)
                account = account.substring(account.indexOf('\\') + 1);
            
            principal = escapeFilterValue(principal);
            account = escapeFilterValue(account);
            
            String baseQuery = "";
            if (m_ldapSoftware.equalsIgnoreCase("Active Directory")) {
            	baseQuery = "|(userPrincipalName="+principal+")(" + USER_ID_TAG + "=" + account + ")";
            } else if (m_ldapSoftware.equalsIgnoreCase("OpenLdap")) {
            	baseQuery = "(" + USER_ID_TAG + "=" + account + ")";
            } else if (m_ldapSoftware.equalsIgnoreCase("eDirectory")) {
            	baseQuery = "(" + USER_ID_TAG + "=" + account + ")";
            } else if (m_ldapSoftware.equalsIgnoreCase("Sun One Directory")) {
            	baseQuery = "(" + USER_ID_TAG + "=" + account + ")";
            }

            String fullQuery = "(&(objectClass="+USER_OBJECT_CLASS+")("+ baseQuery +"))";

            DunesQuery dq = new DunesQuery(new QueryExpressionLdap(fullQuery), -1L);
            dq.setQueryMaxCount(1); // return only one element
            
            // For the users, we use the users search namespace
            DunesQueryResult ret = searchLdap(getUsersSearchNamespace(), dq, context);
            
            if (ret.getElements().size() <= 0)
                return null;
            else
                return (LdapUser)ret.getElements().get(0);
            
        } catch (NamingException ex) {
            throw ex;
        }
    }
    
    public LdapDomain getRootDomain() throws NamingException {
        if (!isUsingCache()) {
            if (m_ldapDomain == null) {
                m_ldapDomain = (LdapDomain) findElement(m_base);
            }
            return m_ldapDomain;
        }

        synchronized (this) {
            Cache cache = ldapCacheManager.getCache(LDAP_CACHE_NAME_USERS);
            Element cacheElement = cache.get(m_base);
            if (cacheElement == null || cacheElement.isExpired()) {
                LdapDomain ldapDomain = (LdapDomain) findElement(m_base);
                cacheElement = new Element(m_base, ldapDomain);
                cache.put(cacheElement);
            }
            return (LdapDomain) cacheElement.getValue();
        }
    }
    
    public LdapElement findLdapElement(InitialLdapContext context, String fullName) throws NamingException{
    	return findElementWithDistinguishedName(context, fullName);
    }

    public LdapElement findElement(String fullName) throws NamingException {
        LdapElement cachedElement = getObjectInCache(new LdapName(fullName));
        if (cachedElement != null)
            return cachedElement;
        
        InitialLdapContext context = createNewLdapContext();
        try {
            return findElementWithDistinguishedName(context, fullName);
        } finally {
            context.close();
        }
        
    }
    
    public LdapUser findUser(String fullName) throws NamingException{
        return (LdapUser)findElement(fullName);
    }
    
    public LdapGroup findGroup(String fullName) throws NamingException{
        return (LdapGroup)findElement(fullName);
    }
    
    public void invalidate() throws NamingException {
        if (isUsingCache()) {
            synchronized(this) {
                Cache cache = ldapCacheManager.getCache(LDAP_CACHE_NAME_USERS);
                cache.removeAll();
            }
        }
    }
    
    
    
    public URI[] getLdapUri() {
        return m_uri;
    }
    
    // Generic methods to get/set any attribute of an LdapElement
    
    public Object getAttribute(LdapElement element, String key, InitialLdapContext context) throws NamingException {
        Attributes attrs = getAttributes(element.getDistinguishedName(), context);
        Attribute attribute = attrs.get(key);
        if (attribute!=null)
            return attribute.get();
        return null;
        
    }
    public void setAttribute(LdapElement element, String key, Object value,InitialLdapContext context) throws NamingException {
        Attributes attrs = getAttributes(element.getDistinguishedName(), context);
        Attribute attribute = attrs.get(key);
        
        Name localName = getNameInCurrentNamespace(element.getDistinguishedName(), context);
        
        if (attribute != null) {
            
            ModificationItem[] mods = new ModificationItem[1];
            
            mods[0] = new ModificationItem(
            DirContext.REPLACE_ATTRIBUTE,
            new BasicAttribute(key, value));
            context.modifyAttributes(localName, mods);
            
        }else {
            ModificationItem[] mods = new ModificationItem[1];
            mods[0] = new ModificationItem(DirContext.ADD_ATTRIBUTE, new BasicAttribute(key, value));
            
            context.modifyAttributes(localName, mods);
        }
    }
    
    
    
    public LdapGroup createWindowsGroup(String groupname, String description) throws NamingException {
        
        // Add a group
        InitialLdapContext context = createNewLdapContext();
        
        try {
            
            String fullName = getFormattedNamesapce("CN="+groupname+",%gsearch");
            
            // group Info
            BasicAttributes attrs = new BasicAttributes();
            
            BasicAttribute oc = new BasicAttribute("objectClass");
            oc.add("top");
            oc.add("group");
            attrs.put(oc);
            attrs.put("distinguishedName", fullName);
            attrs.put("cn", groupname);
            attrs.put("description", description);
            attrs.put("sAMAccountName", groupname);
            // global security group
            attrs.put("groupType", "-2147483646");
            
            
            Name localName = getNameInCurrentNamespace(fullName, context);
            context.createSubcontext(localName, attrs);
            return (LdapGroup) findLdapElement(context, fullName);
            
        } catch (NamingException ex) {
            throw ex;
        } finally  {
            context.close();
        }
    }
    
    public static ILdapFactory  connect(Properties prop) throws NamingException, LdapAuthenticationException {
        LdapFactory factory = new LdapFactory(prop);
        return factory.connect();
    }
    
    public boolean hasUsers() {
        
        SearchControls ctrls = new SearchControls();
        ctrls.setCountLimit(1);
        ctrls.setTimeLimit(5000);
        ctrls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        try {
            
            InitialLdapContext context = createNewLdapContext();
            
            try {
                String filters = "(objectClass="+USER_OBJECT_CLASS+")";
                Name searchBase = getNameInCurrentNamespace(getUsersSearchNamespace(), context);
                
                NamingEnumeration<SearchResult> results = context.search(searchBase, filters, ctrls); // LDAP OPERATION TIME
                try {
                    if (results != null && results.hasMore())
                        return true;
                    return false;
                } finally {
                	results.close();
                }
                
            } catch (Exception ex) {
                return false;
            } finally {
            	context.close();
            }
        } catch (Exception e) {
            return false;
        }
    }
    
    public static String getLdap49ErrorCode(String hexaCode) {
        if (hexaCode.toUpperCase().equals("525")) {
            return "User not found";
        } else if (hexaCode.toUpperCase().equals("52E")) {
            return "Invalid credentials";
        } else if (hexaCode.toUpperCase().equals("530")) {
            return "Not permitted to logon at this time";
        } else if (hexaCode.toUpperCase().equals("531")) {
            return "Not permitted to logon from this workstation";
        } else if (hexaCode.toUpperCase().equals("532")) {
            return "Password expired";
        } else if (hexaCode.toUpperCase().equals("533")) {
            return "Account disabled";
        } else if (hexaCode.toUpperCase().equals("701")) {
            return "Account expired";
        } else if (hexaCode.toUpperCase().equals("773")) {
            return "User must reset password";
        } else if (hexaCode.toUpperCase().equals("775")) {
            return "Account locked out";
        }
        return "Unknown Error code : "+ hexaCode;
    }
    
    public int getRequestTimeout() {
        return requestTimeout;
    }
    
    public void setRequestTimeout(int requestTimeout) {
        if (requestTimeout < 1000) {
            log.warn("Try to set a ldap timeout value smaller than 1000ms, value set to 1000ms");
            requestTimeout = 1000;
        }
        this.requestTimeout = requestTimeout;
    }
    
    public String getLdapSoftware () {
		return m_ldapSoftware;
    }
    

    private int getPoolSize() {
    	int defaultPoolSize = 20;
        String sInt = System.getProperty("ch.dunes.ldap.pool.size");
        if (sInt == null && m_environement != null)
            sInt = (String) m_environement.get("ch.dunes.ldap.pool.size");
        
        if (sInt != null) {
        	log.debug("property 'ch.dunes.ldap.pool.size' found in System with value "+ sInt +"ms , ldap center will use it.");
            try {
            return Integer.parseInt(sInt);
            } catch (Exception ex) {
            }
        }
            return defaultPoolSize;
    }
    

    public static void main(String[] args) {
        try {
            String ldapUrl1 = "ldap://ldap1.example:389/dc=qa,dc=sample%201,dc=example ldap://ldap2.example:389/dc=qa,dc=sample%201,dc=example";
            
            Properties props = new Properties();
            props.setProperty("ch.dunes.ldap.url", ldapUrl1);
            
            LdapFactory factory = new LdapFactory(props);
            URI[] uris = factory.getLdapUri();
            for (int ii = 0; ii < uris.length; ii++) {
                System.out.println("URI[" + ii + "]='" + uris[ii] + "'");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        
    }
    
    public InitialLdapContext retainLdapContext() throws NamingException {
        return createNewLdapContext();
    }
    
    public void releaseLdapContext(InitialLdapContext context) throws NamingException {
        context.close();
    }
    
}
