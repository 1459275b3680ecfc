/*
 * Gives the login layer its view of an LDAP directory: binding users to check passwords, looking
 * entries up by DN or by filter, and turning each entry into a typed LdapElement. The constructor
 * reads override properties, then initLdapProperties picks object classes and attribute names for
 * the configured software value and parses the host URL into a base DN and a host list. Most
 * lookups open their own JNDI context through createNewLdapContext, read attributes or run
 * executeSearch, wrap results through createLdapElement, and close the context in a finally block.
 * Elements built with members are shared through one named ehcache cache, LDAP_USED_ATTRIBUTES is
 * static and so shared by every instance, and ldaps hosts need LdapSSLSocketFactory.setDefault to
 * have run before the first context opens.
 */
package ch.dunes.login.ldap;

import ch.dunes.log.IgnoredException;
import ch.dunes.query.DunesQuery;
import ch.dunes.query.DunesQueryResult;
import ch.dunes.query.QueryExpressionLdap;
import ch.dunes.util.StringUtil;
import ch.dunes.util.VSOPathConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.naming.AuthenticationException;
import javax.naming.CommunicationException;
import javax.naming.CompositeName;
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
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheException;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.config.Configuration;
import net.sf.ehcache.management.ManagementService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * LDAP base implementation of {@link ILdapFactory}.
 *
 */
public class LdapFactory extends AbstractLdapFactory implements ILdapFactory
{

    // Timeout
    private static final String DEFAULT_READ_TIMEOUT_IN_MILLISECONDS = "120000"; // 2 minutes
    /**
     * Used by getHostReachableTimeout when the environment map has no host-reachable-timeout
     * entry; like the read default above it is a String because it goes straight into the JNDI
     * environment, which takes timeout values as text in milliseconds.
     */
    private static final String DEFAULT_CONNECT_TIMEOUT_IN_MILLISECONDS = "30000"; // 30s
    // Generic dunes tag
    public static final String GENERIC_USER_OBJECT_CLASS = "_dunes_user";
    /**
     * Placeholders a caller may put in its own filter text; executeSearch swaps these two and the
     * user tag above for the configured group class, user class and member attribute when the
     * query mask is NONE or unknown.
     */
    public static final String GENERIC_GROUP_OBJECT_CLASS = "_dunes_group";
    public static final String GENERIC_MEMBER_TAG = "_dunes_member";
    /**
     * These schema names start from generic defaults, but initLdapProperties overwrites most of
     * them from the software value and the custom overrides, so the values seen at runtime are the
     * ones set there.
     */
    private String userObjectClass = "user";
    private String groupObjectClass = "group";
    private String memberTag = "member";
    private String memberOfTag = "memberOf";
    private String memberAttrValueTag = "dn";
    private String domainObjectClass = "domain";
    private String computerObjectClass = "computer";
    private String ouObjectClass = "organizationalUnit";
    private String containerObjectClass = "container";
    private String domainIdTag = "dc";
    private String groupNameTag = "name";
    private String userNameTag = "displayName";
    private String mailTag = "mail";
    private String userIdTag = "uid";
    private String cnTag = "cn";
    private String descriptionTag = "description";
    /**
     * Filter fragment meaning "match the search input". executeSearch wraps it in parentheses and
     * replaces each $INPUT with the user's text, or swaps the whole fragment for a filter built
     * from comma or '=' input, so the text must stay identical to what getPartId returns.
     */
    private String partId = "|(name=$INPUT)(uid=$INPUT)(ou=$INPUT)(dc=$INPUT)";
    // Custom LDAP values
    private String customUserObjectClass;
    /**
     * Each custom value is read once in the constructor and is "" when absent, never null, which
     * is why initLdapProperties can call trim() on it without a null check.
     */
    private String customGroupObjectClass;
    private String customMemberTag;
    private String customMemberOfTag;
    private String customMemberAttrValueTag;
    private String customDomainObjectClass;
    private String customComputerObjectClass;
    private String customOuObjectClass;
    private String customContainerObjectClass;
    private String customDomainIdTag;
    private String customGroupNameTag;
    private String customUserNameTag;
    private String customMailTag;
    private String customUserIdTag;
    private String customCnTag;
    private String customDescriptionTag;
    private String customIdPart;
    /**
     * Empty array when no override is set; a non-empty list replaces the software default list
     * entirely rather than adding to it.
     */
    private String[] customLdapUsedAttributes;
    /**
     * Default attribute lists per software value, used when no custom list is given. They only
     * narrow what the server returns when filter-attribute-in-search is true; otherwise
     * getAttributes and searches ask for every attribute.
     */
    private static final String[] LDAP_OPENLDAP_USED_ATTRIBUTES = {"objectClass", "dn", "cn", "description", "sn", "uid", "mail", "member", ""};
    private static final String[] LDAP_EMBEDDED_USED_ATTRIBUTES = {"objectclass", "dn", "cn", "description", "sn", "uid", "mail", "uniquemember", ""};
    private static final String[] LDAP_AD_USED_ATTRIBUTES = {"objectClass", "dn", "cn", "description", "sn", "givenName", "userPrincipalName", "sAMAccountName", "displayName", "mail", "memberOf", "", "objectSid"};
    /**
     * Static, so the most recent initLdapProperties call on any instance decides the list for all
     * instances; it stays unset if the software value matches none of the three known branches.
     */
    private static String[] LDAP_USED_ATTRIBUTES;
    /**
     * Standard LDAP and LDAP-over-SSL ports, published for callers; host URLs carry their own
     * ports.
     */
    public static final int DEFAULT_LDAP_PORT = 389;
    public static final int DEFAULT_LDAP_SSL_PORT = 636;
    // Name of the cache
    public static final String LDAP_CACHE_NAME_USERS = "ldap-elements";
    private static final boolean DEBUG = false;
    // Enables SSLSocket
    private Boolean isLdaps;
    /**
     * Configuration passed in by the caller; every ch.dunes.ldap.* and java.naming.* setting is
     * read from it on demand, and connect(Properties) replaces it.
     */
    private Map<?, ?> m_environment;
    // <protocol>://<ldapHost1>:<ldapPort1> <protocol>://<ldapHost2>:<ldapPort2> /baseDn,
    private String m_connectionUrl;
    // Base DN taken from the connection URL
    private String m_base;
    /**
     * Set to false when the cache is switched off or fails to start; every cache read and write
     * checks it first, so a dead cache only means each lookup goes to the server.
     */
    private boolean isUsingCache = true;
    // A global cache instance service
    private CacheManager ldapCacheManager;
    /**
     * Software value from ch.dunes.ldap.ldap-software; compared case-insensitively against "Active
     * Directory", "OpenLdap" and "Embedded LDAP" both here and in searchLoginUser.
     */
    private String m_ldapSoftware = null;
    /**
     * One URI per host token of the connection URL, in the given order; the parsing loop in
     * initLdapProperties makes every entry share the same scheme kind and base path.
     */
    private URI[] m_uri;
    // Timemout for all request
    private int requestTimeout = 120000;
    protected static final Logger log = LoggerFactory.getLogger(LdapFactory.class);

    /**
     * Do not use this constructor because without {@link TrustManager} we do not
     * set
     *
     * @param environement
     * @deprecated see
     * {@link #LdapFactory(java.util.Map, javax.net.ssl.TrustManager)} method
     */
    @Deprecated
    public LdapFactory(Hashtable environement)
    {
        // Raw cast to Map; without a trust manager, ldaps hosts work only if some other instance
        // has already installed LdapSSLSocketFactory, otherwise getBaseLdapEnvironment throws at
        // the first connection.
        this((Map) environement);
    }

    public LdapFactory(Map<String, String> environement, javax.net.ssl.TrustManager trustManager)
    {
        // Properties and cache are set up before the socket factory, which is safe because nothing
        // connects until a context is created. A failure while building the SSL context becomes a
        // RuntimeException, so construction fails instead of leaving ldaps hosts without a
        // factory.
        this(environement);
        try {
            // Setup factory to use SSLContext
            LdapSSLSocketFactory.setDefault(trustManager);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Do not use this constructor because without {@link TrustManager} we do not
     * set
     *
     * @param environement
     */
    public LdapFactory(Map<String, String> environement)
    {
        // Get the custom values:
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
        // getCustomProperty never returns null, so trim() is safe here.
        String usedAttributes = getCustomProperty("com.vmware.o11n.ldap.usedAttributes").trim();
        // Splits on commas with any surrounding whitespace, e.g. "cn , mail,uid" gives
        // {"cn","mail","uid"}; a blank value gives an empty array, which initLdapProperties reads
        // as "use the software defaults".
        customLdapUsedAttributes = usedAttributes.isEmpty() ? new String[0] : usedAttributes.split("\\s*,\\s*");
        customUserIdTag = getCustomProperty("com.vmware.o11n.ldap.userIdTag");

        // Must come after every custom value is read, since initLdapProperties decides each
        // effective setting from them; the cache is started last and does not depend on these
        // settings.
        initLdapProperties(environement);
        initCacheManager();
    }

    private void initCacheManager()
    {
        // Boolean.getBoolean is true only when the system property text equals "true", ignoring
        // case; any other value, or none, keeps the cache on.
        if (Boolean.getBoolean("ch.dunes.ldap.cache-disabled")) {
            isUsingCache = false;
            log.info("LDAP Cache is disabled by the property 'ch.dunes.ldap.cache-disabled', this may slow down vCO Server !");
        } else {
            try {
                // Base directory for the cache config file; without server.home.dir the file is
                // looked up under the working directory.
                String jbossPath = System.getProperty("server.home.dir");

                if (jbossPath == null || jbossPath.equals("")) {
                    jbossPath = "./";
                }

                try {
                    // First choice is an XML configuration under conf/caches; any CacheException
                    // here falls back to building the settings in code.
                    ldapCacheManager = CacheManager.newInstance(jbossPath + "/conf/caches/ldap-cache.xml");
                } catch (CacheException e) {
                    // The two branches differ only in log text; both go on to the same
                    // programmatic configuration.
                    if (e.getCause() instanceof FileNotFoundException) {
                        log.info("Unable to load LDAP cache config file '" + e.getCause().getMessage() + "': setting the default values programmatically");
                    } else {
                        log.info("Unable to initialize LDAP cache from a config file : setting the default values programmatically");
                    }
                    // Fallback limits: at most 200 entries on the heap, each dropped after 300 s
                    // idle or 300 s in the cache, least recently used evicted first, nothing
                    // written to disk.
                    CacheConfiguration defaultCacheConfig = new CacheConfiguration();
                    defaultCacheConfig.setMaxEntriesLocalHeap(200L);
                    defaultCacheConfig.setEternal(false);
                    defaultCacheConfig.setTimeToIdleSeconds(300L);
                    defaultCacheConfig.setTimeToLiveSeconds(300L);
                    defaultCacheConfig.setMemoryStoreEvictionPolicy("LRU");
                    defaultCacheConfig.setOverflowToDisk(false);

                    Configuration config = new Configuration();
                    config.setDefaultCacheConfiguration(defaultCacheConfig);
                    config.setName("ldapCacheManager");

                    try {
                        // create returns a manager built from this configuration; if that throws a
                        // CacheException, a manager is constructed directly from the same
                        // configuration instead.
                        ldapCacheManager = CacheManager.create(config);
                    } catch (CacheException e1) {
                        ldapCacheManager = new CacheManager(config);
                    }
                }

                // Needed in both paths, since the XML file may not define the named cache and the
                // programmatic config only defines defaults; addCache(name) builds the cache from
                // the manager's default configuration.
                if (ldapCacheManager.getCache(LDAP_CACHE_NAME_USERS) == null) {
                    ldapCacheManager.addCache(LDAP_CACHE_NAME_USERS);
                }

                try {
                    javax.management.MBeanServer mBeanServer
                            = javax.management.MBeanServerFactory.findMBeanServer(null).iterator().next();
                    ManagementService.registerMBeans(ldapCacheManager, mBeanServer, true, true, true, true);
                } catch (Exception e) {
                    log.debug("LdapFactory() --> Unable to register ehcache 'statistics' MBean", e);
                }

                isUsingCache = true;
            } catch (Exception e) {
                // Any failure above leaves the factory usable without a cache; ldapCacheManager
                // may then be null or partly set up, which is why every cache access goes through
                // isUsingCache first.
                isUsingCache = false;
                log.warn("Unable to initialize LDAP cache, this may slow down vCO Server !", e);
            }
        }
    }

    private void invalidateCacheManager()
    {
        // ldapCacheManager is null when the cache was disabled by property; clearAll empties every
        // cache owned by this manager, not just the element cache.
        if (ldapCacheManager != null) {
            ldapCacheManager.clearAll();
        }
    }

    /**
     * Called by the constructor and again by connect(Properties). It first applies
     * software-independent overrides, then the per-software defaults or overrides, then parses the
     * URL; any missing or inconsistent URL aborts with a RuntimeException.
     */
    void initLdapProperties(Map<?, ?> environement)
    {
        // Stored first because every getEnvironement call below reads from it.
        m_environment = environement;

        // First, get any obverrided custom properties
        if (getCustomDomainIdTag().trim().length() > 0) {
            // These tags take the override only when it is non-blank; otherwise they keep their
            // current value, which after an earlier call is whatever that call set.
            domainIdTag = getCustomDomainIdTag();
        }
        if (getCustomOuObjectClass().trim().length() > 0) {
            ouObjectClass = getCustomOuObjectClass();
        }
        if (getCustomContainerObjectClass().trim().length() > 0) {
            containerObjectClass = getCustomContainerObjectClass();
        }
        if (getCustomGroupNameTag().trim().length() > 0) {
            groupNameTag = getCustomGroupNameTag();
        }
        if (getCustomUserNameTag().trim().length() > 0) {
            userNameTag = getCustomUserNameTag();
        }
        if (getCustomMailTag().trim().length() > 0) {
            mailTag = getCustomMailTag();
        }
        if (getCustomMemberAttrValueTag().trim().length() > 0) {
            memberAttrValueTag = getCustomMemberAttrValueTag();
        }
        if (getCustomCnTag().trim().length() > 0) {
            cnTag = getCustomCnTag();
        }
        if (getCustomDescriptionTag().trim().length() > 0) {
            descriptionTag = getCustomDescriptionTag();
        }

        // get the LDAP software
        m_ldapSoftware = getEnvironement("ch.dunes.ldap.ldap-software");

        // An unset software value falls back to the "Active Directory" settings.
        if (getM_ldapSoftware() == null) {
            m_ldapSoftware = "Active Directory";
        }

        // In each of the three branches a blank override means the software default, so every
        // branch sets each of its fields on every call. A software value matching none of the
        // branches leaves these fields at their previous values.
        if (getM_ldapSoftware().equalsIgnoreCase("Active Directory")) {
            // Slight distinction for AD
            if (getCustomDomainObjectClass().trim().length() > 0) {
                domainObjectClass = getCustomDomainObjectClass();
            } else {
                domainObjectClass = "domain";
            }

            if (getCustomUserObjectClass().trim().length() > 0) {
                userObjectClass = getCustomUserObjectClass();
            } else {
                userObjectClass = "user";
            }
            if (getCustomGroupObjectClass().trim().length() > 0) {
                groupObjectClass = getCustomGroupObjectClass();
            } else {
                groupObjectClass = "group";
            }
            if (getCustomIdPart().trim().length() > 0) {
                partId = getCustomIdPart();
            } else {
                // Default match for a search term: the entry's name or its sAMAccountName equals
                // the input, which may contain wildcards.
                partId = "|(name=$INPUT)(sAMAccountName=$INPUT)";
            }
            if (getCustomMemberTag().trim().length() > 0) {
                memberTag = getCustomMemberTag();
            } else {
                memberTag = "member";
            }
            // A custom attribute list replaces the default list as a whole.
            if (getCustomLdapUsedAttributes().length > 0) {
                LDAP_USED_ATTRIBUTES = getCustomLdapUsedAttributes();
            } else {
                LDAP_USED_ATTRIBUTES = LDAP_AD_USED_ATTRIBUTES;
            }
            if (getCustomUserIdTag().trim().length() > 0) {
                userIdTag = getCustomUserIdTag();
            } else {
                // The attribute searchLoginUser matches a bare login name against when no domain
                // part is given.
                userIdTag = "sAMAccountName";
            }
            if (getCustomMemberOfTag().trim().length() > 0) {
                memberOfTag = getCustomMemberOfTag();
            } else {
                memberOfTag = "memberOf";
            }
            if (getCustomComputerObjectClass().trim().length() > 0) {
                computerObjectClass = getCustomComputerObjectClass();
            } else {
                computerObjectClass = "computer";
            }
        } else if (getM_ldapSoftware().equalsIgnoreCase("OpenLdap")) {
            // Assume it's OpenLDAP configuration
            if (getCustomDomainObjectClass().trim().length() > 0) {
                domainObjectClass = getCustomDomainObjectClass();
            } else {
                domainObjectClass = "dcObject";
            }
            if (getCustomUserObjectClass().trim().length() > 0) {
                userObjectClass = getCustomUserObjectClass();
            } else {
                userObjectClass = "inetOrgPerson";
            }
            if (getCustomGroupObjectClass().trim().length() > 0) {
                groupObjectClass = getCustomGroupObjectClass();
            } else {
                groupObjectClass = "groupOfNames";
            }
            if (getCustomIdPart().trim().length() > 0) {
                partId = getCustomIdPart();
            } else {
                partId = "|(name=$INPUT)(uid=$INPUT)(ou=$INPUT)(dc=$INPUT)";
            }
            if (getCustomMemberTag().trim().length() > 0) {
                memberTag = getCustomMemberTag();
            } else {
                memberTag = "member";
            }
            if (getCustomLdapUsedAttributes().length > 0) {
                LDAP_USED_ATTRIBUTES = getCustomLdapUsedAttributes();
            } else {
                LDAP_USED_ATTRIBUTES = LDAP_OPENLDAP_USED_ATTRIBUTES;
            }
            if (getCustomUserIdTag().trim().length() > 0) {
                userIdTag = getCustomUserIdTag();
            } else {
                userIdTag = "uid";
            }
            if (getCustomMemberOfTag().trim().length() > 0) {
                memberOfTag = getCustomMemberOfTag();
            } else {
                // An empty memberOf tag and an empty computer class are the OpenLdap defaults; an
                // empty computer class makes executeSearch leave the computer exclusion out of
                // user filters.
                memberOfTag = "";
            }
            if (getCustomComputerObjectClass().trim().length() > 0) {
                computerObjectClass = getCustomComputerObjectClass();
            } else {
                computerObjectClass = "";
            }
        } else if (getM_ldapSoftware().equalsIgnoreCase("Embedded LDAP")) {
            // Assume it's Embedded LDAP configuration
            if (getCustomDomainObjectClass().trim().length() > 0) {
                domainObjectClass = getCustomDomainObjectClass();
            } else {
                domainObjectClass = "dcobject";
            }
            if (getCustomUserObjectClass().trim().length() > 0) {
                userObjectClass = getCustomUserObjectClass();
            } else {
                userObjectClass = "inetorgperson";
            }
            if (getCustomGroupObjectClass().trim().length() > 0) {
                groupObjectClass = getCustomGroupObjectClass();
            } else {
                groupObjectClass = "groupofuniqueNames";
            }
            if (getCustomIdPart().trim().length() > 0) {
                partId = getCustomIdPart();
            } else {
                partId = "|(name=$INPUT)(uid=$INPUT)(ou=$INPUT)(dc=$INPUT)";
            }
            if (getCustomMemberTag().trim().length() > 0) {
                memberTag = getCustomMemberTag();
            } else {
                // Embedded LDAP groups link members through uniquemember, so membership lookups
                // that use getMemberTag read that attribute instead of member.
                memberTag = "uniquemember";
            }
            if (getCustomLdapUsedAttributes().length > 0) {
                LDAP_USED_ATTRIBUTES = getCustomLdapUsedAttributes();
            } else {
                LDAP_USED_ATTRIBUTES = LDAP_EMBEDDED_USED_ATTRIBUTES;
            }
            if (getCustomUserIdTag().trim().length() > 0) {
                userIdTag = getCustomUserIdTag();
            } else {
                userIdTag = "uid";
            }
            if (getCustomMemberOfTag().trim().length() > 0) {
                memberOfTag = getCustomMemberOfTag();
            } else {
                memberOfTag = "";
            }
            if (getCustomComputerObjectClass().trim().length() > 0) {
                computerObjectClass = getCustomComputerObjectClass();
            } else {
                computerObjectClass = "";
            }
        }
        // Deterministe m_connectionUrl (on se sert pas de ch.dunes.ldap.host/port)
        // <protocol>://<ldapHost1>:<ldapPort1> <protocol>://<ldapHost2>:<ldapPort2> /baseDn,
        String stringUrl = getEnvironement("ch.dunes.ldap.url");

        // The URL is mandatory; without it there is no host and no base DN, so the factory cannot
        // be built.
        if (stringUrl == null) {
            throw new RuntimeException("ch.dunes.ldap.url not set !");
        }
        try {
            m_base = null;
            String[] ldapHosts = null;

            try {
                // getLdapHosts yields one or two URL strings and encode percent-escapes them and
                // joins them with one space, so m_connectionUrl is a space-separated list of
                // escaped URLs.
                ldapHosts = getLdapHosts(stringUrl);
                m_connectionUrl = encode(ldapHosts);
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException("Unable to encode ldap hosts property : '" + Arrays.toString(ldapHosts) + "'", e);
            }

            // Spaces inside a URL were escaped to %20 by encode, so each remaining space separates
            // two hosts and each token is one complete URL.
            StringTokenizer tokenizer = new StringTokenizer(m_connectionUrl, " ");
            m_uri = new URI[tokenizer.countTokens()];
            int i = 0;

            // Reset so a reconfiguration through connect(Properties) does not compare against the
            // previous URL's scheme.
            isLdaps = null;
            while (tokenizer.hasMoreElements()) {
                String token = tokenizer.nextToken();

                m_uri[i] = new URI(token);
                if (isLdaps == null) {
                    isLdaps = isLdapsUri(m_uri[i]);
                } else if (isLdaps != isLdapsUri(m_uri[i])) {
                    throw new RuntimeException(String.format("Either all hosts should use ldaps or none of them."));
                }
                String base = m_uri[i].getPath().substring(1);
                // Every host must serve the same base DN, because lookups strip one base from
                // every name via getNameInCurrentNamespace.
                if (m_base == null) {
                    m_base = base;
                } else if (!m_base.equals(base)) {

                    throw new RuntimeException("ch.dunes.ldap.url not the same base : " + m_base + " != " + base);

                }
                i++;
            }
        } catch (URISyntaxException e) {
            // Wraps the syntax error with the raw configured URL so the bad setting is visible in
            // the message.
            throw new RuntimeException("ch.dunes.ldap.url bad format : " + stringUrl, e);

        }

    }

    private boolean isLdapsUri(final URI uri)
    {
        // Case-insensitive check; any scheme other than ldaps, including a missing one, counts as
        // plain LDAP.
        return "ldaps".equalsIgnoreCase(uri.getScheme());
    }

    private static String getCustomProperty(String key)
    {
        // The config file is reopened for every key. When it exists it is the only source, and
        // system properties are ignored; when it does not, the system property is used. Any read
        // failure yields "", so the result is never null.
        String customValue = "";
        if (!new File(VSOPathConstants.getConfigFile()).exists()) {
            customValue = System.getProperty(key, "");
        } else {
            try (InputStream in = new FileInputStream(VSOPathConstants.getConfigFile())) {
                final Properties dunesProperties = new Properties();
                dunesProperties.load(in);

                customValue = dunesProperties.getProperty(key, "");
            } catch (Exception ex) {
                IgnoredException.ignore(ex);
            }
        }
        return customValue;
    }

    private String getEnvironement(String key)
    {
        // Casts to String, so a non-String value stored under a ch.dunes.ldap key throws
        // ClassCastException here; a missing key gives null.
        return (String) m_environment.get(key);
    }

    private String getPrincipalUser()
    {
        // The principal pattern may contain %base and %usearch. Example: "CN=svc,%usearch" with
        // user-search "OU=Users,%base" and base "DC=ex,DC=com" becomes
        // "CN=svc,OU=Users,DC=ex,DC=com".
        String basePattern = getEnvironement("ch.dunes.ldap.principal");

        if (basePattern == null) {
            throw new RuntimeException("ch.dunes.ldap.principal not set !");
        }

        String fullName = basePattern;

        // replaceAll treats its first argument as a regex, which is harmless for these literal
        // tokens; %base is replaced first, and %usearch expands its own %base inside
        // getUsersSearchNamespace.
        fullName = fullName.replaceAll("%base", m_base);
        fullName = fullName.replaceAll("%usearch", getUsersSearchNamespace());

        return fullName;
    }

    public String getUsersSearchNamespace()
    {
        // Without a configured user-search pattern, user searches start at the base DN taken from
        // the URL.
        String basePattern = getEnvironement("ch.dunes.ldap.user-search");

        if (basePattern == null) {
            basePattern = "%base";
        }

        return basePattern.replaceAll("%base", m_base);
    }

    public String getGroupsSearchNamespace()
    {
        // Same fallback as user search: the base DN when no group-search pattern is set.
        String basePattern = getEnvironement("ch.dunes.ldap.group-search");

        if (basePattern == null) {
            basePattern = "%base";
        }

        return basePattern.replaceAll("%base", m_base);
    }

    @Override
    public String getFormattedNamespace(String basePattern)
    {
        // Expands %usearch and %gsearch before %base; both already contain the base, so e.g.
        // "CN=g,%gsearch" with group-search "OU=Groups,%base" gives "CN=g,OU=Groups,DC=ex,DC=com".
        String fullName = basePattern;
        fullName = fullName.replaceAll("%usearch", getUsersSearchNamespace());
        fullName = fullName.replaceAll("%gsearch", getGroupsSearchNamespace());
        fullName = fullName.replaceAll("%base", m_base);
        return fullName;
    }

    public String getConnectionString()
    {
        // The encoded, space-separated URL list built by initLdapProperties.
        return m_connectionUrl;
    }

    /**
     * Builds the base LDAP environment, using the {@link System} properties as
     * defaults.
     *
     * @return the LDAP environment
     */
    private Map<?, ?> getBaseLdapEnvironment()
    {
        // System properties become defaults reachable through getProperty, as in the log call
        // below; only entries put here travel into the Hashtable copy made in
        // createNewLdapContext.
        Properties env = new Properties(System.getProperties());

        env.put("java.naming.factory.initial", "com.sun.jndi.ldap.LdapCtxFactory");
        // JNDI's LDAP provider accepts a space-separated list of URLs here and tries them in order
        // until one connects, which is how the second host acts as a fallback.
        env.put("java.naming.provider.url", getConnectionString());
        // Makes objectSid come back as a byte array instead of a String, as it is a binary
        // attribute.
        env.put("java.naming.ldap.attributes.binary", "objectSid");
        // JNDI receives only the class name and calls its static getDefault(), so setDefault must
        // already have run; the check turns a missing trust manager into a clear error at connect
        // time.
        if (isLdaps) {
            if (LdapSSLSocketFactory.getDefault() == null) {
                throw new RuntimeException("ldaps hosts are configured but LdapSSLSocketFactory is not initialized");
            }
            env.put("java.naming.ldap.factory.socket", LdapSSLSocketFactory.class.getName());
        }

        // Pooling is turned on only when an authentication mode is configured explicitly; the
        // default simple mode gets unpooled connections.
        if (m_environment.get("java.naming.security.authentication") != null) {
            env.put("java.naming.security.authentication", m_environment.get("java.naming.security.authentication"));
            log.info("LDAP SECURITY AUTHENTICATION mode is " + env.getProperty("java.naming.security.authentication"));
            env.put("com.sun.jndi.ldap.connect.pool", "true");
        } else {
            env.put("java.naming.security.authentication", "simple");
            env.put("com.sun.jndi.ldap.connect.pool", "false");
        }

        // Without a configured referral mode, referrals returned by the server are followed.
        if (m_environment.get("java.naming.referral") != null) {
            env.put("java.naming.referral", m_environment.get("java.naming.referral"));
        } else {
            env.put("java.naming.referral", "follow");
        }

        // Timeouts
        env.put("com.sun.jndi.ldap.connect.timeout", getHostReachableTimeout());
        // Both timeouts are milliseconds as text: connect bounds each host attempt, read bounds
        // each wait for a server reply.
        env.put("com.sun.jndi.ldap.read.timeout", getReadTimeout());

        // Default system properties, if not already defined
        if (System.getProperty("com.sun.jndi.ldap.connect.pool.timeout") == null) {
            // Sets JVM-wide system properties once, so they affect every pooled JNDI LDAP
            // connection in the process; values already set by anyone are left alone.
            log.info("Set 'com.sun.jndi.ldap.connect.pool.timeout' system property to 300000 ms");
            System.setProperty("com.sun.jndi.ldap.connect.pool.timeout", "300000");
        }
        if (System.getProperty("com.sun.jndi.ldap.connect.pool.maxsize") == null) {
            log.info("Set 'com.sun.jndi.ldap.connect.pool.maxsize' system property to 20");
            System.setProperty("com.sun.jndi.ldap.connect.pool.maxsize", "20");
        }
        return env;
    }

    @Override
    public ILdapFactory connect() throws NamingException, LdapAuthenticationException
    {
        // Nothing is opened here; each operation opens and closes its own context, so this only
        // returns the factory.
        return this;
    }

    @Override
    public ILdapFactory connect(final Properties props)
    {
        // Clears cached elements first because they came from the old settings and may belong to a
        // different directory; the custom overrides read by the constructor are reused, not
        // re-read.
        disconnect();
        initLdapProperties(props);
        return this;
    }

    private final InitialLdapContext createNewLdapContext() throws NamingException
    {
        // Built even for anonymous access, so a missing ch.dunes.ldap.principal throws here
        // whatever the password is.
        String fullUserName = getPrincipalUser();
        String password = getEnvironement("ch.dunes.ldap.password");

        Map env = getBaseLdapEnvironment();

        // With no password the service connection is anonymous; loginUser later switches such a
        // context to simple authentication.
        if (password != null && password.length() > 0) {
            env.put(javax.naming.Context.SECURITY_PRINCIPAL, fullUserName);
            env.put(javax.naming.Context.SECURITY_CREDENTIALS, password);
        } else {
            env.put(javax.naming.Context.SECURITY_AUTHENTICATION, "none");
        }

        // retryCount counts failed attempts. After the fourth failure it is 4, the loop condition
        // retryCount <= 3 fails, and the last error is thrown, so an unreachable directory costs
        // four connect attempts, each followed by a one-second sleep.
        int retryCount = 0;
        boolean needConnect = true;
        InitialLdapContext ret = null;
        NamingException error = null;
        do {
            error = null;
            try {
                if (log.isDebugEnabled()) {
                    log.debug("Trying to establish LDAP connection.");
                }

                // Create the LDAP context and connect to host
                ret = new InitialLdapContext(new Hashtable(env), null);
                // Forces the bind now, so connection errors surface inside this loop rather than
                // at the first search.
                ret.reconnect(null);
                // Connection established
                needConnect = false;
            } catch (CommunicationException ex) {
                // Only these two network-level failures are retried; other NamingExceptions such
                // as a rejected bind leave the method at once.
                error = ex;
            } catch (ServiceUnavailableException ex) {
                error = ex;
            }
            if (error != null) {
                retryCount++;
                log.warn("LDAP connection retry : ( " + retryCount + " / 3 ) reason : " + error.getClass().getSimpleName() + ":" + error.getMessage(), error);
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    IgnoredException.ignore(e);
                }
            }
        } while (retryCount <= 3 && needConnect);
        // error holds the exception from the last failed attempt.
        if (needConnect)
            throw error;

        return ret;
    }

    @Override
    public void disconnect()
    {
        invalidateCacheManager();
    }

    @Override
    public LdapUser loginUser(String tenantId, String user, char[] password) throws NamingException, LdapAuthenticationException
    {
        // Checked before any bind, since an empty password would otherwise be sent as an
        // unauthenticated bind, which some servers accept without checking anything.
        if (StringUtil.isBlank(password)) {
            throw new LdapAuthenticationException("Cannot login user : " + user + ", empty password not allowed");
        }
        String fullUserName = null;
        // Opened with the service account; it is used to find the user's DN and then re-bound as
        // the user.
        InitialLdapContext context = createNewLdapContext();
        LdapUser ldapUser = null;
        try {
            // Find the user within the ldap
            ldapUser = searchLoginUser(context, user);
            // A login name that matches no entry is reported as an authentication failure, not as
            // a NamingException.
            if (ldapUser == null) {
                throw new LdapAuthenticationException("Cannot login user : " + user + ", user unknown");
            }
            fullUserName = ldapUser.getDistinguishedName();
            // Replaces the service credentials in this context's environment with the user's DN
            // and password; they take effect at the reconnect below.
            context.addToEnvironment(javax.naming.Context.SECURITY_PRINCIPAL, fullUserName);
            context.addToEnvironment(javax.naming.Context.SECURITY_CREDENTIALS, new String(password));
            // Set a simple authentication credential if none is provided when unauthenticated user is allowed
            if ("none".equals(context.getEnvironment().get("java.naming.security.authentication"))) {
                // Under "none" the supplied credentials would not be checked, so an anonymous
                // service context is switched to simple to make the password count.
                context.addToEnvironment("java.naming.security.authentication", "simple");
            }
            // Re-binds as the user: a wrong password makes this throw AuthenticationException, and
            // success proves the password.
            context.reconnect(null);
        } catch (AuthenticationException ex) {
            throw new LdapAuthenticationException("Cannot login user : " + fullUserName + " (reason : " + ex.getMessage() + ")");
        } catch (Exception ex) {
            // Some LDAP authentication issues are wrapped
            if (ex.getCause() instanceof AuthenticationException) {
                // Some bind failures arrive wrapped in another exception, so the cause is checked;
                // fullUserName is still null when the failure happened before the user's DN was
                // known.
                throw new LdapAuthenticationException("Cannot reconnect user : " + fullUserName + " (reason : " + ex.getMessage() + ")");
            } else {
                // Rethrow everything else
                throw ex;
            }
        } finally {
            // Closes the user-bound context in every case; the returned LdapUser comes from the
            // search and does not hold it.
            context.close();
        }
        return ldapUser;
    }

    private LdapElement findElementWithDistinguishedName(InitialLdapContext context, String name) throws NamingException
    {
        // Parsing first makes a malformed DN throw InvalidNameException before any cache or server
        // access.
        Name n = new LdapName(name);

        try {
            LdapElement toReturn = findInCache(n);

            if (toReturn == null) {
                Attributes attrs = null;
                attrs = getAttributes(name, context);
                if (attrs != null) {
                    // findOrCreateElement checks the cache again, so a concurrent insert of the
                    // same DN is reused.
                    toReturn = findOrCreateElement(attrs, new LdapName(name), context);
                }
            }
            return toReturn;
        } catch (NamingException ex) {
            throw ex;
        }
    }

    private LdapElement validateElementWithDistinguishedName(InitialLdapContext context, String name) throws NamingException
    {
        // Reads from the server every time and never touches the cache; the element is built
        // without members through findElementWithoutMembers.
        try {
            Attributes attrs = getAttributes(name, context);

            if (attrs == null) {
                return null;
            }
            return findElementWithoutMembers(attrs, new LdapName(name), context);
        } catch (NamingException ex) {
            throw ex;
        }
    }

    @Override
    public Attributes getElementAttributes(String name) throws NamingException
    {
        InitialLdapContext context = createNewLdapContext();
        try {
            // The context is closed before the caller sees the attributes, so they must already
            // hold their values.
            return getAttributes(name, context);
        } finally {
            context.close();
        }
    }

    private Attributes getAttributes(String fullName, InitialLdapContext context) throws NamingException
    {
        // JNDI names are relative to the context, whose own name is the base DN from the URL, so
        // the base prefix is stripped first.
        Name findName = getNameInCurrentNamespace(fullName, context);
        Attributes attrs = null;

        // With the attribute filter on, only the names in LDAP_USED_ATTRIBUTES are requested;
        // attributes outside that list are then absent from the result.
        if (getUseAttributeFilterInSearch() == true) {
            attrs = context.getAttributes(findName, getLdapSearchAttributes());
        } else {
            attrs = context.getAttributes(findName);
        }

        return attrs;
    }

    /**
     * Escapes the first host, and the second when there is more than one, joining them with a
     * single space; getLdapHosts never returns more than two entries.
     */
    public static String encode(String[] s) throws UnsupportedEncodingException
    {
        String connectionUrl = null;

        try {
            if (s.length == 1) {
                connectionUrl = encodeUrl(s[0], "UTF-8");
            } else {
                connectionUrl = encodeUrl(s[0], "UTF-8") + " " + encodeUrl(s[1], "UTF-8");
            }

            return connectionUrl;
        } catch (UnsupportedEncodingException e) {

            log.error("encode() : Unsupported encoding (Reason : " + e.getMessage() + ")");
            log.debug("encode() : Unsupported encoding", e);

            throw e;
        }
    }

    private static String encodeUrl(String s, String enc) throws UnsupportedEncodingException
    {

        byte[] bytes = s.getBytes(enc);
        int count = bytes.length;

        // Characters kept as they are, everything else is percent-encoded
        String allowed = "=,+;.'-@&/$_()!~*:[]";

        // Worst case every byte becomes three characters, so 3 * count always fits; j tracks how
        // much was used.
        char[] buf = new char[3 * count];
        int j = 0;
        for (int i = 0; i < count; i++) {
            if ((((bytes[i] >= 'a') && (bytes[i] <= 'z')))
                    || (((bytes[i] >= 'A') && (bytes[i] <= 'Z')))
                    || (((bytes[i] >= '0') && (bytes[i] <= '9')))
                    || (allowed.indexOf(bytes[i]) >= 0)) {
                buf[j++] = (char) bytes[i];
            } else {
                buf[j++] = '%';
                // The byte is sign-extended to int before >>>, but masking with 0xF keeps only the
                // high nibble, so 0xC3 (stored as -61) still yields 'c'.
                buf[j++] = Character.forDigit(0xF & (bytes[i] >>> 4), 16);
                buf[j++] = Character.forDigit(0xF & bytes[i], 16);
            }
        }
        return new String(buf, 0, j);
    }

    public String[] getLdapHosts(String s)
    {

        String[] ldapHosts;

        // Check if their is a secondary ldap Hosts
        int last = 0;
        boolean hasSecondaryLdap = false;

        if (s.indexOf("ldap://") != -1) {

            hasSecondaryLdap = s.indexOf("ldap://") != s.lastIndexOf("ldap://");
            // We need to locate the secondary ldapaddress
            last = s.lastIndexOf("ldap://");
        } else {
            hasSecondaryLdap = s.indexOf("ldaps://") != s.lastIndexOf("ldaps://");
            last = s.lastIndexOf("ldaps://");
        }

        if (!hasSecondaryLdap) {
            ldapHosts = new String[1];
            ldapHosts[0] = s.replaceAll("%20", " ");
        } else {
            ldapHosts = new String[2];

            ldapHosts[0] = s.substring(0, last - 1).replaceAll("%20", " ");

            ldapHosts[1] = s.substring(last, s.length()).replaceAll("%20", " ");

        }

        return ldapHosts;
    }

    public Name getNameInCurrentNamespace(String fullName, InitialLdapContext context) throws NamingException
    {
        // Strips the context's base DN from the front of fullName. LdapName index 0 is the
        // rightmost RDN, so with context "DC=ex,DC=com", "CN=J,OU=U,DC=ex,DC=com" loses "DC=com"
        // then "DC=ex" and becomes "CN=J,OU=U"; RDNs compare case-insensitively as text.
        LdapName findName = new LdapName(fullName);
        LdapName contextName = new LdapName(context.getNameInNamespace());

        // A component that does not match is kept and the next context component is tried; a name
        // equal to the base returns an empty name, and a name shorter than the base throws
        // NameNotFoundException.
        for (int iter = 0; iter < contextName.size(); iter++) {
            if (findName.size() > 0) {
                String find = findName.get(0);
                String ctx = contextName.get(iter);
                if (find.equalsIgnoreCase(ctx)) {
                    // The first token can be removed safely
                    findName.remove(0);
                }
            } else {
                // The name is shorter than the context name
                throw new NameNotFoundException(fullName);
            }
        }

        return findName;
    }

    @Override
    public void reloadElement(LdapElement element) throws NamingException
    {
        // Re-reads the attributes into the existing element object, so an instance held in the
        // cache is updated in place rather than replaced.
        InitialLdapContext context = createNewLdapContext();
        try {
            Attributes attrs = getAttributes(element.getDistinguishedName(), context);

            if (attrs != null) {
                element.init(context, attrs);
            }
        } catch (NamingException ex) {
            throw ex;
        } finally {
            context.close();
        }
    }

    private LdapElement findOrCreateElement(Attributes attributes, Name name, InitialLdapContext context) throws NamingException
    {
        return findOrCreateElement_simple(attributes, name, context);
    }

    private boolean isUsingCache()
    {
        return isUsingCache;
    }

    private LdapElement findOrCreateElement_simple(Attributes attributes, Name dn, InitialLdapContext context) throws NamingException
    {
        // The cache is checked before building anything, so a cached entry is returned even though
        // fresher attributes were just read.
        LdapElement cached = findInCache(dn);

        if (cached != null) {
            return cached;
        }

        LdapElement ldapElement = createLdapElement(dn, attributes);

        if (isUsingCache()) {
            // putIfAbsent keeps one instance per DN under concurrency: if another thread stored
            // the DN first, that instance is returned and the new one is dropped before it is
            // initialised.
            Element prev = ldapElementsCache().putIfAbsent(new Element(dn.toString(), ldapElement));

            if (prev != null) {
                return (LdapElement) prev.getObjectValue();
            }
        }

        // Runs after the instance is in the cache, so any lookup of this same DN during
        // initialisation returns this instance; with the cache off, nothing is shared and every
        // call builds a new element.
        ldapElement.initElement(context, attributes, dn, true);

        return ldapElement;
    }

    private LdapElement findElementWithoutMembers(Attributes attributes, Name name, InitialLdapContext context) throws NamingException
    {
        LdapElement ldapElement = null;

        // Builds a fresh element for each call and never stores it, so elements from member-less
        // searches never enter the cache.
        ldapElement = createLdapElement(name, attributes);
        ldapElement.validateElement(context, attributes, name, true);

        return ldapElement;
    }

    private Cache ldapElementsCache()
    {
        // Only reached after an isUsingCache check, because ldapCacheManager may be null when the
        // cache is off.
        return ldapCacheManager.getCache(LDAP_CACHE_NAME_USERS);
    }

    private LdapElement findInCache(String dn)
    {
        // Cache keys are the DN's string form compared exactly, so two spellings of one DN that
        // render differently are separate entries.
        if (!isUsingCache()) {
            return null;
        }

        Element cached = ldapElementsCache().get(dn);

        if (cached == null) {
            return null;
        }

        return (LdapElement) cached.getObjectValue();
    }

    private LdapElement findInCache(Name dn)
    {
        return findInCache(dn.toString());
    }

    /**
     * Creates the ldap element with good constructor, based in objectClass
     * attributes.
     *
     * @param dn
     * @param attributes
     * @return {@link LdapElement}
     * @throws NamingException
     */
    private LdapElement createLdapElement(Name dn, Attributes attributes) throws NamingException
    {
        LdapElement result = null;

        // The first match wins in the order user, group, domain, OU; an entry whose classes
        // include both the user class and the computer class is typed as a user, and any entry
        // matching none of them becomes a generic element.
        if (isMatchingAnyObjectClass(attributes, getUserObjectClass())) {
            result = new LdapUser(dn.toString(), this);
        } else if (isMatchingAnyObjectClass(attributes, getGroupObjectClass())) {
            result = new LdapGroup(dn.toString(), this);
        } else if (isMatchingAnyObjectClass(attributes, getDomainObjectClass())) {
            result = new LdapDomain(dn.toString(), this);
        } else if (isMatchingAnyObjectClass(attributes, getOuObjectClass())) {
            result = new LdapOrganizationalUnit(dn.toString(), this);
        } else {
            result = new LdapElementGeneric(dn.toString(), this);
        }

        return result;
    }

    private boolean isMatchingAnyObjectClass(Attributes attributes, String oc) throws NamingException
    {
        // An entry without objectClass, for instance when the attribute filter left it out,
        // matches nothing and is typed generic.
        Attribute oClass = attributes.get("objectClass");

        if (oClass != null) {
            NamingEnumeration myEnum = oClass.getAll();
            try {
                while (myEnum.hasMoreElements()) {
                    Object val = myEnum.nextElement();

                    String match = val.toString();
                    // Values compare case-insensitively, so "inetOrgPerson" matches the Embedded
                    // default "inetorgperson".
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

    public int getLdapTimeLimit()
    {
        // The system property wins over the environment map, and both win over requestTimeout; an
        // unparsable value is ignored and falls through to requestTimeout, so "abc" gives the
        // stored value.
        String sInt = System.getProperty("ch.dunes.ldap.timeout");
        if ((sInt == null) && (m_environment != null))
            sInt = (String) m_environment.get("ch.dunes.ldap.timeout");

        if (sInt != null) {
            try {
                return Integer.parseInt(sInt);
            } catch (Exception ex) {
                IgnoredException.ignore(ex);
            }
        }

        return requestTimeout;
    }

    public String getReadTimeout()
    {
        // Missing key gives the two-minute default; any value present is passed to JNDI as is.
        if (m_environment.get("ch.dunes.ldap.read-timeout") == null) {
            return DEFAULT_READ_TIMEOUT_IN_MILLISECONDS;
        }

        return (String) m_environment.get("ch.dunes.ldap.read-timeout");
    }

    public String getHostReachableTimeout()
    {
        if (m_environment.get("ch.dunes.ldap.host-reachable-timeout") == null) {
            return DEFAULT_CONNECT_TIMEOUT_IN_MILLISECONDS;
        }

        return (String) m_environment.get("ch.dunes.ldap.host-reachable-timeout");
    }

    private boolean getDerefLinkInSearch()
    {
        // The system property wins over the environment; with no value at all, links are
        // dereferenced during searches.
        String sBool = System.getProperty("ch.dunes.ldap.deref-link-in-search");
        if (sBool == null)
            sBool = (String) m_environment.get("ch.dunes.ldap.deref-link-in-search");

        if (sBool != null) {
            try {
                return Boolean.parseBoolean(sBool);
            } catch (Exception ex) {
                IgnoredException.ignore(ex);
                return true;
            }
        }

        return true;
    }

    private boolean getUseAttributeFilterInSearch()
    {
        // The system property wins over the environment; without either, searches and attribute
        // reads request every attribute.
        String sBool = System.getProperty("ch.dunes.ldap.filter-attribute-in-search");
        if (sBool == null)
            sBool = (String) m_environment.get("ch.dunes.ldap.filter-attribute-in-search");

        if (sBool != null) {
            try {
                return Boolean.parseBoolean(sBool);
            } catch (Exception ex) {
                IgnoredException.ignore(ex);
                return false;
            }
        }
        return false;
    }

    /**
     * Method that returns the attributes selected by the search operation.
     *
     * The attributes depend on the configured LDAP software and can be
     * overridden by the custom configuration.
     *
     * @return the attributes used by the LDAP searches
     */
    protected String[] getLdapSearchAttributes()
    {
        // Returns the shared static array itself; changes made by a caller would affect every
        // instance.
        return LDAP_USED_ATTRIBUTES;
    }

    private DunesQueryResult searchLdap(String base, DunesQuery query, InitialLdapContext context, boolean initializeMembers) throws NamingException
    {
        // Create the search controls
        SearchControls ctrls = new SearchControls();

        // ctrls is passed in so executeSearch can set the count limit that the loop below reads
        // back.
        NamingEnumeration<SearchResult> results = executeSearch(base, query, ctrls, context);
        DunesQueryResult result = new DunesQueryResult();

        try {
            boolean completResult = true;
            // hasMore is outside the inner try, so exceptions the server reports while advancing
            // reach the outer catch blocks, while errors building a single entry are only logged
            // and that entry is skipped.
            while ((results != null) && results.hasMore()) {
                try {
                    SearchResult sr = results.next();
                    LdapName name = new LdapName(sr.getNameInNamespace());

                    LdapElement element = null;

                    // Member-initialised elements go through the cache; the other path builds
                    // uncached elements without members.
                    if (initializeMembers == true) {
                        element = findOrCreateElement(sr.getAttributes(), name, context);
                    } else {
                        element = findElementWithoutMembers(sr.getAttributes(), name, context);
                    }

                    if (element != null) {
                        result.addElement(element);
                    }

                    // Stops as soon as the count limit is reached; e.g. with a limit of 1 the
                    // first element ends the loop and the total is reported as -1, meaning more
                    // entries may exist.
                    if ((ctrls.getCountLimit() > 0) && (result.getElements().size() >= ctrls.getCountLimit())) {
                        completResult = false;
                        break;
                    }
                } catch (Exception ex) {
                    // Skip the faulty entry and go on with the next results
                    log.debug("Error during traversing search results", ex);
                }
            }

            // Without a limit hit, the total is exactly the number of elements collected.
            if (completResult) {
                result.setTotalCount(result.getElements().size());
            } else {
                result.setTotalCount(-1);
            }
        } catch (PartialResultException e) {

            // Logged only for software values other than "Active Directory".
            if (!"Active Directory".equalsIgnoreCase(getM_ldapSoftware())) {
                log.debug("searchLdap() : PartialResultException", e);
            }
            // It is safe to ignore for partial results

            result.setTotalCount(result.getElements().size());
            // Elements read before the exception stay in the result; the count ends as -1, the
            // same unknown-total marker used when the limit stops the loop.
            result.setTotalCount(-1);
        } catch (SizeLimitExceededException e) {
            // A server-side size limit keeps what was read and marks the total as unknown instead
            // of failing the search.
            log.error("searchLdap() : SizeLimitExceededException", e);
            result.setTotalCount(-1);
        } catch (TimeLimitExceededException e) {
            // Time limits and every other NamingException are passed to the caller; only the
            // partial-result and size-limit cases above return a result.
            IgnoredException.ignore(e);
            throw e;
        } catch (NamingException e) {
            IgnoredException.ignore(e);
            throw e;

        } finally {

            // Closed in every case so the server-side search is released even after an error or
            // early break.
            if (results != null) {
                results.close();
            }

        }

        return result;
    }

    private NamingEnumeration<SearchResult> executeSearch(String base, DunesQuery query, SearchControls ctrls, InitialLdapContext context) throws NamingException
    {
        // Only LDAP expressions are accepted; the mask and input text below come from that type.
        if (!(query.getQueryElement() instanceof QueryExpressionLdap)) {
            throw new RuntimeException("QueryElement != QueryExpressionLdap");
        }
        String filters = query.getQueryElement().toString();

        // The mask picks a filter template; only NONE and unknown masks keep the query's own
        // filter text.
        int queryType = ((QueryExpressionLdap) query.getQueryElement()).getMask();
        // Prepare filter depend on query type
        switch (queryType) {
            case QueryExpressionLdap.NONE:
                filters = filters.replace(GENERIC_GROUP_OBJECT_CLASS, getGroupObjectClass());
                filters = filters.replace(GENERIC_USER_OBJECT_CLASS, getUserObjectClass());
                filters = filters.replace(GENERIC_MEMBER_TAG, getMemberTag());
                break;
            case QueryExpressionLdap.GROUP:
                // Group template; with the default "Active Directory" values it reads
                // "(&(objectClass=group)(|(name=$INPUT)(sAMAccountName=$INPUT)))" before $INPUT is
                // filled in.
                filters = "(&(objectClass=" + getGroupObjectClass() + ")" + "(" + getPartId() + "))";
                break;
            case QueryExpressionLdap.USER:
                // With a computer class set, users are filtered as e.g.
                // "(&(objectClass=user)(|(name=$INPUT)(sAMAccountName=$INPUT))(!(objectClass=computer)))";
                // with an empty class, as in the OpenLdap and Embedded defaults, the exclusion is
                // left out.
                if (getComputerObjectClass() != null && !getComputerObjectClass().trim().equals("")) {
                    filters = "(&(objectClass=" + getUserObjectClass() + ")" + "(" + getPartId() + ")" + "(!(objectClass=" + getComputerObjectClass() + ")))";
                } else {
                    filters = "(&(objectClass=" + getUserObjectClass() + ")" + "(" + getPartId() + "))";
                }
                break;
            case QueryExpressionLdap.USER_AND_GROUP:
                filters = "(&(|(objectClass=" + getGroupObjectClass() + ")" + "(objectClass=" + getUserObjectClass() + "))" + "(" + getPartId() + "))";
                break;
            case QueryExpressionLdap.OU:
                filters = "(&(objectClass=" + getOuObjectClass() + ")" + "(" + getPartId() + "))";
                break;
            case QueryExpressionLdap.USERWITHOUTCOMPUTER:
                if (getComputerObjectClass() != null && !getComputerObjectClass().trim().equals("")) {
                    filters = "(&(objectClass=" + getUserObjectClass() + ")" + "(" + getPartId() + ")" + "(!(objectClass=" + getComputerObjectClass() + ")))";
                } else {
                    filters = "(&(objectClass=" + getUserObjectClass() + ")" + "(" + getPartId() + "))";
                }
                break;
            // Matches entries of the user class or the OU class whose partId terms match the
            // input.
            case 6:
                filters = "(&(|(objectClass=" + getUserObjectClass() + ")" + "(objectClass=" + getOuObjectClass() + "))" + "(" + getPartId() + "))";
                break;
            case QueryExpressionLdap.DOMAIN:
                filters = "(&(objectClass=" + getDomainObjectClass() + ")" + "(" + getPartId() + "))";
                break;
            case QueryExpressionLdap.DOMAIN_AND_OU:
                filters = "(&(|(objectClass=" + getDomainObjectClass() + ")" + "(objectClass=" + getOuObjectClass() + "))" + "(" + getPartId() + "))";
                break;
            case QueryExpressionLdap.CONTAINER:
                filters = "(&(objectClass=" + getContainerObjectClass() + ")" + "(" + getPartId() + "))";
                break;
            default:
                // Unknown masks are treated like NONE: the query's filter is kept and only the
                // generic tags are replaced.
                log.warn("Doesn't know this query");
                // This is totally wrong filter
                // We try to be generic here by replacing tag to tag object class
                filters = filters.replace(GENERIC_GROUP_OBJECT_CLASS, getGroupObjectClass());
                filters = filters.replace(GENERIC_USER_OBJECT_CLASS, getUserObjectClass());
                filters = filters.replace(GENERIC_MEMBER_TAG, getMemberTag());
                break;
        }

        // Input containing a comma or '=' is read as filter terms instead of a plain value, and
        // '*' is removed from it before use.
        String inputText = ((QueryExpressionLdap) query.getQueryElement()).getInputText();
        // Example: "cn=a*,cn=b" becomes "cn=a,cn=b", then "|(cn=a)(cn=b)", which replaces the
        // partId text so the template's "(partId)" becomes "(|(cn=a)(cn=b))".
        if (inputText.contains(",")) {
            // The user expect that each token will be prefixed with the search
            // query pattern
            inputText = inputText.replace("*", "");
            inputText = "|(" + inputText.replace(",", ")(") + ")";
            filters = filters.replace(getPartId(), inputText);
        } else if (inputText.contains("=")) {
            // We can allow to search with complete filter (e.g. cn=*)
            inputText = inputText.replace("*", "");
            // Example: "mail=jo*" becomes "mail=jo" and then "(mail=jo*)", a prefix match on that
            // attribute, which replaces the partId text.
            inputText = "(" + inputText + "*)";
            filters = filters.replace(getPartId(), inputText);
        }
        // For plain input this fills every $INPUT, e.g. "adm*" gives
        // "(|(name=adm*)(sAMAccountName=adm*))" inside the template; after the two branches above
        // no $INPUT usually remains.
        filters = filters.replace("$INPUT", inputText);

        // Configure search
        if (query.getQueryMaxCount() > 0) {
            // A query max count of zero or less leaves the controls without a count limit.
            ctrls.setCountLimit(query.getQueryMaxCount());
        }

        // Time limit in milliseconds from getLdapTimeLimit; the search covers the whole subtree
        // under the base.
        ctrls.setTimeLimit(getLdapTimeLimit());
        ctrls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        ctrls.setDerefLinkFlag(getDerefLinkInSearch());

        if (getUseAttributeFilterInSearch() == true) {
            ctrls.setReturningAttributes(getLdapSearchAttributes());
        }

        // The search base is made relative to the context, so it must lie under the URL's base DN
        // or NameNotFoundException is thrown.
        Name searchBase = getNameInCurrentNamespace(base, context);

        return context.search(searchBase, filters, ctrls);
    }

    @Override
    public DunesQueryResult searchElements(String tenantId, DunesQuery query) throws NamingException
    {
        InitialLdapContext context = createNewLdapContext();
        try {
            // "%base" expands to the URL's base DN, so these searches cover the whole directory
            // tree the URL points at.
            return searchLdap(getFormattedNamespace("%base"), query, context, true);
        } finally {
            context.close();
        }
    }

    @Override
    public DunesQueryResult searchElementsWithoutMembers(String tenantId, DunesQuery query) throws NamingException
    {
        InitialLdapContext context = createNewLdapContext();
        try {
            // Same search without member initialisation, so results are built fresh and never
            // cached.
            return searchLdap(getFormattedNamespace("%base"), query, context, false);
        } finally {
            context.close();
        }
    }

    /**
     * Find host by using domain\name or name@domain
     */
    public LdapUser searchLoginUser(InitialLdapContext context, String loginame) throws NamingException
    {
        // Get the context
        boolean newCtx = false;

        // Uses the caller's context when given and leaves it open; only a context created here is
        // closed in the finally block.
        if (context == null) {
            newCtx = true;
            context = createNewLdapContext();
        }

        try {
            String account = loginame;
            boolean isDomSpecified = false;
            if (account.indexOf('@') != -1) {
                account = account.substring(0, account.indexOf('@'));
                isDomSpecified = true;
            }
            if (account.indexOf('\\') != -1) {
                account = account.substring(account.indexOf('\\') + 1);
                isDomSpecified = true;
            }

            // Both the full login and the bare account are escaped before going into the filter,
            // so special filter characters in a login name match literally.
            String principal = LdapHelper.escapeLDAPSearchFilter(loginame);
            account = LdapHelper.escapeLDAPSearchFilter(account);
            String fullQuery;
            String baseQuery = "";

            if (getM_ldapSoftware().equalsIgnoreCase("Active Directory")) {
                if (isDomSpecified) {
                    // Domain given: search by the user principal name
                    baseQuery = "(userPrincipalName=" + principal + ")";
                } else {
                    baseQuery = "(" + getUserIdTag() + "=" + account + ")";
                }
            } else if (getM_ldapSoftware().equalsIgnoreCase("OpenLdap")) {
                baseQuery = "(" + getUserIdTag() + "=" + account + ")";
            } else if (getM_ldapSoftware().equalsIgnoreCase("Embedded LDAP")) {
                baseQuery = "(" + getUserIdTag() + "=" + account + ")";
            }

            fullQuery = "(&(objectClass=" + getUserObjectClass() + ")(" + baseQuery + "))";

            DunesQuery dq = new DunesQuery(new QueryExpressionLdap(fullQuery), -1);
            // One match is enough; if the user id is not unique, whichever entry the server
            // returns first is used.
            dq.setQueryMaxCount(1);
            DunesQueryResult ret = searchLdap(getUsersSearchNamespace(), dq, context, true);

            // The first element is cast to LdapUser, which holds because the filter only matches
            // entries of the user class and createLdapElement checks that class first.
            if (ret.getElements().size() > 0) {
                return (LdapUser) ret.getElements().get(0);
            }
            return null;
        } catch (NamingException ex) {
            // Unexpected error
            throw ex;
        } finally {
            if (newCtx)
                context.close();
        }
    }

    @Override
    public LdapDomain getRootDomain(String tenantId) throws NamingException
    {
        // Looks up the URL's base DN and casts it; the base entry must carry the domain object
        // class for the cast to hold.
        return (LdapDomain) findElement(tenantId, m_base);
    }

    @Override
    public LdapElement findLdapElement(String tenantId, InitialLdapContext context, String fullName) throws NamingException
    {
        // Uses the caller's context and goes through the cache like findElement.
        return findElementWithDistinguishedName(context, fullName);
    }

    @Override
    public LdapElement findElement(String tenantId, String fullName) throws NamingException
    {
        // A cache hit needs no connection at all; only misses open a context.
        LdapElement cachedElement = findInCache(new LdapName(fullName));

        if (cachedElement != null) {
            return cachedElement;
        }

        InitialLdapContext context = createNewLdapContext();
        try {
            return findElementWithDistinguishedName(context, fullName);
        } finally {
            context.close();
        }
    }

    /**
     * Reads the entry directly from the server, bypassing the cache, and builds it without
     * members; returns null if no attributes come back.
     */
    public LdapElement validateElement(String fullName) throws NamingException
    {
        InitialLdapContext context = createNewLdapContext();
        try {
            return validateElementWithDistinguishedName(context, fullName);
        } finally {
            if (context != null) {
                context.close();
            }
        }
    }

    @Override
    public LdapUser findUser(String tenantId, String fullName) throws NamingException
    {
        // The cast assumes the DN names an entry of the user class; any other entry type makes it
        // throw ClassCastException.
        return (LdapUser) findElement(tenantId, fullName);
    }

    @Override
    public LdapGroup findGroup(String tenantId, String fullName) throws NamingException
    {
        return (LdapGroup) findElement(tenantId, fullName);
    }

    @Override
    public LdapGroup findGroupByObjectSID(String tenantId, String objectSid) throws NamingException
    {
        // Group lookups by SID share the element cache with DN lookups, keyed by the SID's string
        // form instead of a DN.
        Name sid = new CompositeName(objectSid);
        LdapGroup cachedElement = (LdapGroup) findInCache(sid);

        if (cachedElement != null) {
            return cachedElement;
        }

        InitialLdapContext context = createNewLdapContext();
        try {
            DunesQuery dq = new DunesQuery();
            QueryExpressionLdap qel = new QueryExpressionLdap("objectsid=" + objectSid);
            dq.setQueryElement(qel);

            dq.setQueryMaxCount(1);
            // searchElements opens its own context and caches the group under its DN; the SID key
            // is added separately below.
            DunesQueryResult result = this.searchElements(tenantId, dq);
            if (result.getElements().size() == 0) {
                log.warn("Cannot find a valid group for objectSID=" + objectSid);
                return null;
            }
            LdapGroup elm = (LdapGroup) result.getElements().get(0);

            if (!isUsingCache()) {
                return elm;
            }

            // Stores the same instance under the SID key, so later SID lookups skip the search.
            Element newElement = new Element(sid.toString(), elm);

            // If another thread stored the SID first, its instance is returned so callers share
            // one object.
            Element previous = ldapElementsCache().putIfAbsent(newElement);

            if (previous == null) {
                return elm;
            }
            // Return value already currently pushed in cache
            return (LdapGroup) previous.getObjectValue();
        } finally {
            context.close();
        }
    }

    @Override
    public void invalidate() throws NamingException
    {
        if (isUsingCache()) {
            // Removes entries from the element cache only; disconnect clears every cache in the
            // manager.
            ldapElementsCache().removeAll();
        }
    }

    @Override
    public URI[] getLdapUri()
    {
        // Returns the internal array, not a copy.
        return m_uri;
    }

    @Override
    public Object getAttribute(LdapElement element, String key, InitialLdapContext context) throws NamingException
    {
        // Goes to the server each time rather than reading the element's stored state, and returns
        // only the first value of a multi-valued attribute, or null when absent.
        Attributes attrs = getAttributes(element.getDistinguishedName(), context);
        Attribute attribute = attrs.get(key);

        if (attribute != null) {
            return attribute.get();
        }

        return null;
    }

    @Override
    public void setAttribute(LdapElement element, String key, Object value, InitialLdapContext context) throws NamingException
    {
        Attributes attrs = getAttributes(element.getDistinguishedName(), context);

        Attribute attribute = attrs.get(key);

        Name localName = getNameInCurrentNamespace(element.getDistinguishedName(), context);

        // Present attributes are replaced by the single given value, absent ones are added. The
        // cached element is not updated; reloadElement or invalidate is needed to see the change.
        if (attribute != null) {
            ModificationItem[] mods = new ModificationItem[1];
            mods[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute(key, value));
            context.modifyAttributes(localName, mods);
        } else {
            ModificationItem[] mods = new ModificationItem[1];
            mods[0] = new ModificationItem(DirContext.ADD_ATTRIBUTE, new BasicAttribute(key, value));
            context.modifyAttributes(localName, mods);
        }
    }

    public LdapGroup createWindowsGroup(String tenantId, String groupname, String description) throws NamingException
    {
        InitialLdapContext context = createNewLdapContext();

        try {
            // The new group is placed directly under the group search namespace, e.g.
            // "CN=ops,OU=Groups,DC=ex,DC=com".
            String fullName = getFormattedNamespace("CN=" + groupname + ",%gsearch");

            BasicAttributes attrs = new BasicAttributes();
            BasicAttribute oc = new BasicAttribute("objectClass");
            // Object classes are fixed to top and group, whatever groupObjectClass is configured
            // as.
            oc.add("top");
            oc.add("group");
            attrs.put(oc);
            attrs.put("distinguishedName", fullName);
            attrs.put("cn", groupname);
            attrs.put("description", description);
            attrs.put("sAMAccountName", groupname);
            attrs.put("groupType", "-2147483646");

            Name localName = getNameInCurrentNamespace(fullName, context);
            // Creates the entry relative to the context, then reloads it through findLdapElement
            // so the returned group is built from the server's view and cached.
            context.createSubcontext(localName, attrs);

            // Dump the element to our ldap list
            return (LdapGroup) findLdapElement(tenantId, context, fullName);
        } catch (NamingException ex) {
            throw ex;
        } finally {
            context.close();
        }
    }

    @Override
    public boolean hasUsers()
    {
        // Create the search controls
        SearchControls ctrls = new SearchControls();

        // One entry is enough to answer, and the 5000 ms limit keeps the check short.
        ctrls.setCountLimit(1);
        ctrls.setTimeLimit(5000);
        ctrls.setSearchScope(SearchControls.SUBTREE_SCOPE);

        try {
            InitialLdapContext context = createNewLdapContext();
            try {
                String filters = "(objectClass=" + getUserObjectClass() + ")";
                Name searchBase = getNameInCurrentNamespace(getUsersSearchNamespace(), context);
                NamingEnumeration<SearchResult> results = context.search(searchBase, filters, ctrls);
                try {
                    // Any failure, from connecting to searching, answers false rather than
                    // throwing, so "no users" also covers an unreachable directory.
                    return results != null && results.hasMore();
                } finally {
                    if (results != null) {
                        results.close();
                    }
                }
            } catch (Exception ex) {
                // Nothing to do in this case
                return false;
            } finally {
                context.close();
            }
        } catch (Exception e) {
            return false;
        }

    }

    /**
     * Maps the hex sub-code of an LDAP error 49 to text, case-insensitively, so "52e" and "52E"
     * both give "Invalid credentials"; an unlisted code returns "Unknown Error code : " plus the
     * input. A null argument throws.
     */
    public static String getLdap49ErrorCode(String hexaCode)
    {
        if (hexaCode.toUpperCase().equals("525")) {
            return "User not found";
        }
        if (hexaCode.toUpperCase().equals("52E")) {
            return "Invalid credentials";
        }
        if (hexaCode.toUpperCase().equals("530")) {
            return "Not permitted to logon at this time";
        }
        if (hexaCode.toUpperCase().equals("531")) {
            return "Not permitted to logon from this workstation";
        }
        if (hexaCode.toUpperCase().equals("532")) {
            return "Password expired";
        }
        if (hexaCode.toUpperCase().equals("533")) {
            return "Account disabled";
        }
        if (hexaCode.toUpperCase().equals("701")) {
            return "Account expired";
        }
        if (hexaCode.toUpperCase().equals("773")) {
            return "User must reset password";
        }
        if (hexaCode.toUpperCase().equals("775")) {
            return "Account locked out";
        }
        return "Unknown Error code : " + hexaCode;
    }

    @Override
    public int getRequestTimeout()
    {
        return requestTimeout;
    }

    @Override
    public void setRequestTimeout(int requestTimeout)
    {
        // Values below 1000 ms are raised to 1000; e.g. 500 becomes 1000, with a warning.
        if (requestTimeout < 1000) {
            log.warn("Try to set a ldap timeout value smaller than 1000ms, value set to 1000ms");
            requestTimeout = 1000;
        }

        this.requestTimeout = requestTimeout;
    }

    /**
     * Function to return the Ldap software (example: Active Directory, OpenLDAP)
     *
     * @return Ldap software
     */
    public String getLdapSoftware()
    {
        // Same value as getM_ldapSoftware, defaulted in initLdapProperties when unset.
        return this.getM_ldapSoftware();
    }

    public InitialLdapContext retainLdapContext() throws NamingException
    {
        // The caller owns the returned context and must pass it to releaseLdapContext, or
        // otherwise close it.
        return createNewLdapContext();
    }

    public void releaseLdapContext(InitialLdapContext context) throws NamingException
    {
        context.close();
    }

    @Override
    public String getUserObjectClass()
    {
        return userObjectClass;
    }

    @Override
    public String getGroupObjectClass()
    {
        return groupObjectClass;
    }

    @Override
    public String getMemberTag()
    {
        return memberTag;
    }

    @Override
    public String getMemberOfTag()
    {
        return memberOfTag;
    }

    @Override
    public String getMemberAttrValueTag()
    {
        return memberAttrValueTag;
    }

    @Override
    public String getDomainObjectClass()
    {
        return domainObjectClass;
    }

    @Override
    public String getComputerObjectClass()
    {
        return computerObjectClass;
    }

    @Override
    public String getOuObjectClass()
    {
        return ouObjectClass;
    }

    @Override
    public String getContainerObjectClass()
    {
        return containerObjectClass;
    }

    @Override
    public String getDomainIdTag()
    {
        return domainIdTag;
    }

    @Override
    public String getGroupNameTag()
    {
        return groupNameTag;
    }

    @Override
    public String getUserNameTag()
    {
        return userNameTag;
    }

    @Override
    public String getMailTag()
    {
        return mailTag;
    }

    @Override
    public String getUserIdTag()
    {
        return userIdTag;
    }

    @Override
    public String getCnTag()
    {
        return cnTag;
    }

    @Override
    public String getDescriptionTag()
    {
        return descriptionTag;
    }

    @Override
    public String getPartId()
    {
        return partId;
    }

    @Override
    public String getCustomUserObjectClass()
    {
        return customUserObjectClass;
    }

    @Override
    public String getCustomGroupObjectClass()
    {
        return customGroupObjectClass;
    }

    @Override
    public String getCustomMemberTag()
    {
        return customMemberTag;
    }

    @Override
    public String getCustomMemberOfTag()
    {
        return customMemberOfTag;
    }

    @Override
    public String getCustomMemberAttrValueTag()
    {
        return customMemberAttrValueTag;
    }

    @Override
    public String getCustomDomainObjectClass()
    {
        return customDomainObjectClass;
    }

    @Override
    public String getCustomComputerObjectClass()
    {
        return customComputerObjectClass;
    }

    @Override
    public String getCustomOuObjectClass()
    {
        return customOuObjectClass;
    }

    @Override
    public String getCustomContainerObjectClass()
    {
        return customContainerObjectClass;
    }

    @Override
    public String getCustomDomainIdTag()
    {
        return customDomainIdTag;
    }

    @Override
    public String getCustomGroupNameTag()
    {
        return customGroupNameTag;
    }

    @Override
    public String getCustomUserNameTag()
    {
        return customUserNameTag;
    }

    @Override
    public String getCustomMailTag()
    {
        return customMailTag;
    }

    @Override
    public String getCustomUserIdTag()
    {
        return customUserIdTag;
    }

    @Override
    public String getCustomCnTag()
    {
        return customCnTag;
    }

    @Override
    public String getCustomDescriptionTag()
    {
        return customDescriptionTag;
    }

    @Override
    public String getCustomIdPart()
    {
        return customIdPart;
    }

    @Override
    public String[] getCustomLdapUsedAttributes()
    {
        return customLdapUsedAttributes;
    }

    @Override
    public String getM_ldapSoftware()
    {
        return m_ldapSoftware;
    }

    @Override
    public List<String> getAvailableDomains(String tenantId)
    {
        // Always a new empty list; this factory never enumerates domains.
        return new ArrayList<>();
    }

    /**
     * Wraps an SSLSocketFactory built from one TrustManager. JNDI's LDAP provider is given only
     * this class name and calls the static getDefault(), so the single static instance serves
     * every ldaps connection in the JVM, and a later setDefault replaces the trust manager for
     * connections made after it.
     */
    public static class LdapSSLSocketFactory extends SSLSocketFactory
    {
        private SSLSocketFactory factory;
        private static LdapSSLSocketFactory instance;

        private LdapSSLSocketFactory(javax.net.ssl.TrustManager tm) throws java.security.KeyManagementException, java.security.NoSuchAlgorithmException
        {
            // Trust decisions for server certificates come only from the supplied TrustManager; a
            // new SecureRandom seeds the context.
            javax.net.ssl.SSLContext sslcontext = javax.net.ssl.SSLContext.getInstance("SSL");

            sslcontext.init(null, new javax.net.ssl.TrustManager[]{tm}, new java.security.SecureRandom());
            factory = sslcontext.getSocketFactory();
        }

        @Override
        public Socket createSocket() throws IOException
        {
            // JNDI's LDAP provider uses this unconnected form when a connect timeout is set, then
            // connects the socket itself with that timeout.
            return factory.createSocket();
        }

        public static void setDefault(javax.net.ssl.TrustManager tm) throws java.security.NoSuchAlgorithmException, java.security.KeyManagementException
        {
            // Locking on the class makes concurrent setDefault calls replace the instance one at a
            // time.
            synchronized (LdapSSLSocketFactory.class) {
                instance = new LdapSSLSocketFactory(tm);
            }
        }

        public static SSLSocketFactory getDefault()
        {
            // Returns null until setDefault has run, which getBaseLdapEnvironment checks before
            // configuring ldaps.
            return instance;
        }

        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException
        {
            return factory.createSocket(socket, host, port, autoClose);
        }

        @Override
        public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException
        {
            return factory.createSocket(address, port, localAddress, localPort);
        }

        @Override
        public Socket createSocket(InetAddress host, int port) throws IOException
        {
            return factory.createSocket(host, port);
        }

        @Override
        public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException
        {
            return factory.createSocket(host, port, localHost, localPort);
        }

        @Override
        public Socket createSocket(String host, int port) throws IOException
        {
            return factory.createSocket(host, port);
        }

        @Override
        public String[] getDefaultCipherSuites()
        {
            return factory.getDefaultCipherSuites();
        }

        @Override
        public String[] getSupportedCipherSuites()
        {
            return factory.getSupportedCipherSuites();
        }
    }

}
