/*
 * Builds file system paths for the installation from the ch.dunes.install-path system property,
 * falling back to an Orchestrator folder under the user's home directory. Every other getter
 * builds on getInstallPath through getAppServerPath and getAppServerConfigPath, so each call reads
 * the property again. Several getters first check a dedicated system property that replaces their
 * whole path.
 */
package ch.dunes.util;

public final class VSOPathConstants {

    public static final String INSTALL_PATH_PROPERTY = "ch.dunes.install-path";
    public static final String CONFIG_FILE = "vmo.properties";
    public static final String LOGS_FOLDER = "/app-server/logs";
    public static final String PLUGINS_BASE_DIR = "/app-server/plugins";
    public static final String KEYSTORE = "/app-server/conf/security/jssecacerts";
    public static final String CONFIGURATOR_BASE_DIR = "/configuration/jetty/webapps";
    public static final String MANAGED_CONFIG_FILE = "vmo-managed.properties";


    private VSOPathConstants() {
    }
    
    public static String getInstallPath() {
    	String base = System.getProperty(INSTALL_PATH_PROPERTY);
    	// When StringUtil.isBlank accepts the value, the base becomes user.home plus
    	// /Orchestrator, e.g. /home/u/Orchestrator for a home of /home/u.
    	if(StringUtil.isBlank(base)) {
    		base = System.getProperty("user.home") + "/" + "Orchestrator";
    	}
    	
    	// Writing the base back means later calls, and any other reader of the property, get the
    	// same base even if user.home changes.
    	System.setProperty(INSTALL_PATH_PROPERTY, base);
    	return base;
    }

    public static String getAppServerPath() {
        return getInstallPath() + "/app-server";
    }

    public static String getPasswordEncryptorFileName() {
        String filename = System.getProperty("com.vmware.o11n.encryption.file");
        // Only a missing property falls back; an empty value is returned as is, unlike the blank
        // check in getInstallPath.
        if (filename == null) {
            filename = getAppServerPath() + "/conf/security/passwordencryptor.key";
        }

        return filename;
    }

    public static String getKeystoreFile() {
        String ksName = System.getProperty("com.vmware.o11n.jssecacerts.ks");
        if (ksName == null) {
            // The fallback equals the install path plus KEYSTORE, e.g.
            // <base>/app-server/conf/security/jssecacerts.
            ksName = getAppServerConfigPath() + "/security/jssecacerts";
        }
        return ksName;
    }

    public static String getConfigFile() {
        // With base /opt/o this yields /opt/o/app-server/conf/vmo.properties.
        return getAppServerConfigPath() + "/" + CONFIG_FILE;
    }

    public static String getCatalinaProperties() {
        return getAppServerConfigPath() + "/catalina.properties";
    }

    public static String getEmbeddedDatabaseFallbackLicensePath() {
        return getAppServerConfigPath() + "/licenses/license.txt";
    }

    public static String getAppServerConfigPath() {
        return getAppServerPath() + "/conf";
    }

    public static String getDataPath() {
        return getAppServerPath() + "/data";
    }

    public static String getSSOKeystoreName() {
        String ksName = System.getProperty("com.vmware.o11n.sso.ks");
        if (ksName == null) {
            ksName = getAppServerPath() + "/conf/security/sso.keystore";
        }
        return ksName;
    }

    public static String getSSOPropertyFileName() {
        String fileName = System.getProperty("com.vmware.o11n.sso.property");
        if (fileName == null) {
            fileName = getAppServerPath() + "/conf/sso.properties";
        }
        return fileName;
    }

    public static String getClientCertificatesKeystoreFile() {
        return getAppServerPath() + "/conf/security/clientcerts";
    }

    public static String getCafePropertiesPath() {
    	return getAppServerPath() + "/conf/cafe.properties";
    }

	public static String getManagedConfigFile() {
		return getAppServerConfigPath() + "/" + MANAGED_CONFIG_FILE;
	}
}
