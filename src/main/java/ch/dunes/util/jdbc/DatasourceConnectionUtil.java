package ch.dunes.util.jdbc;

import ch.dunes.util.EncryptHelperFileSystem;
import ch.dunes.util.StringUtil;
import ch.dunes.util.VSOPathConstants;
import ch.dunes.util.xml.BasicXmlReader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.Properties;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class DatasourceConnectionUtil {
    
	public static final String DB_VCO_DRIVER_CLASS_NAME_PROP = "database.driverClassName";
	public static final String DB_VCO_URL_PROP = "database.url";
	public static final String DB_VCO_USERNAME_PROP = "database.username";
	public static final String DB_VCO_PASSWORD_PROP = "database.password";
	/**
	 * Read only when DB_VCO_PASSWORD_PROP is absent.
	 */
	public static final String DB_VCO_ENCODED_PASSWORD_PROP = "encoded.vco.db.password";
	public static final String DB_VCO_HIBERNATE_DIALECT = "database.hibernate.dialect";

	/**
	 * Returns the current dunes orchestrator datasource information
	 * 
	 * @return a DatasourceInformation with the dunes orchestrator datasource
	 *         information
	 * 
	 * @throws IOException
	 *             error loading the dunes orchestrator properties file
	 */
	public static DatasourceInformation getDefaultDatasourceInformation()
			throws IOException {
		// Reads the file under the install path, e.g.
		// /usr/local/o11n/app-server/conf/vmo.properties.
		return getDatasourceInformation(new File(VSOPathConstants
				.getConfigFile()));
	}

	/**
	 * Returns the current dunes orchestrator datasource information
	 * 
	 * @return a DatasourceInformation with the dunes orchestrator datasource
	 *         information
	 * 
	 * @throws IOException
	 *             error loading the orchestrator properties file
	 */
	public static DatasourceInformation getDatasourceInformation(
			final File vmoProperties) throws IOException {
		Properties prop = new Properties();
		try (InputStream fis = new BufferedInputStream(new FileInputStream(vmoProperties))) {
			prop.load(fis);
		}
		return getDatasourceInformation(prop);
	}


	/**
	 * Extracts datasource information from the provided input stream.  Depending on the content
	 * of the stream, this involves the loading of standard properties or info contained in XML format.
	 * 
	 * @param inStream the properties in either java properties format or XML format.  If this
	 *   parameter is <code>null</code>, the current orchestrator properties file is loaded 
	 *   and used.
	 * @return the computed datasource information
	 * @throws IOException
	 *   error in reading the stream and/or reloading the properties or parsing XML 
	 */
	public static DatasourceInformation getDatasourceInformation(InputStream inStream) throws IOException {
		if ( inStream == null ) {
			return getDatasourceInformation(new File(VSOPathConstants.getConfigFile()));
		}
		
		// Requires a stream that supports mark and reset, such as BufferedInputStream; otherwise
		// reset throws IOException. A read of fewer than 5 bytes leaves zeros, which do not match
		// "<?xml".
		byte[] preview = new byte[5];
		inStream.mark(5);
		inStream.read(preview, 0, 5);
		inStream.reset();
		
		Properties prop = new Properties();		
		if ( "<?xml".equals(new String(preview)) ) {
			// XML based.
			DatasourceXmlParser parser = new DatasourceXmlParser();
			// XML input is always read as UTF-8.
			parser.parseFromInputStream( inStream, "UTF-8" );

			prop.setProperty( DatasourceConnectionUtil.DB_VCO_DRIVER_CLASS_NAME_PROP, parser.driverClass );
			prop.setProperty( DatasourceConnectionUtil.DB_VCO_URL_PROP, parser.connectionUrl );
			prop.setProperty( DatasourceConnectionUtil.DB_VCO_USERNAME_PROP, parser.username );
			// The XML password goes under the encoded key, so it is decrypted below rather than
			// used as clear text. Missing elements arrive as "" because preProcessDocument sets
			// them, so setProperty never gets null here.
			prop.setProperty( DatasourceConnectionUtil.DB_VCO_ENCODED_PASSWORD_PROP, parser.password );
		} else {
			// properties based.
			prop.load(inStream);	
		}
		
		return getDatasourceInformation(prop);
	}
	
	/**
	 * Extracts datasource information directly from the provided properties instance.
	 * 
	 * @param prop
	 *   a properties instance
	 * @return 
	 *   the datasource information for accessing the database
	 * @throws IOException
	 *   in case password decoding fails
	 */
	public static DatasourceInformation getDatasourceInformation(Properties prop) throws IOException {
		String driver = prop.getProperty(DatasourceConnectionUtil.DB_VCO_DRIVER_CLASS_NAME_PROP);
		String url = prop.getProperty(DatasourceConnectionUtil.DB_VCO_URL_PROP);
		String username = prop.getProperty(DatasourceConnectionUtil.DB_VCO_USERNAME_PROP);
		// A clear password, if present, takes precedence over the encoded one.
		String password = prop.getProperty(DatasourceConnectionUtil.DB_VCO_PASSWORD_PROP);
		if (password == null) {
			// If no clear password is given, tries to get from
			// encoded property.
			String encodedPassword = prop.getProperty(DatasourceConnectionUtil.DB_VCO_ENCODED_PASSWORD_PROP);
			if (StringUtil.hasText(encodedPassword)
					&& !encodedPassword.equals("${vco.db.password}")) {
				password = EncryptHelperFileSystem.decrypt(encodedPassword);
			}
		}

		return new DatasourceInformation(driver, url, username, password);
	}

	/**
	 * Extracts datasource info from a map.
	 * 
	 * @param prop
	 *   a property map
	 * @return 
	 *   the datasource information for accessing the database
	 * @throws IOException
	 *   in case password decoding fails
	 */
	public static DatasourceInformation getDatasourceInformation(Map<String, String> prop) throws IOException {
		// Same rules as the Properties variant.
		String driver = prop.get(DatasourceConnectionUtil.DB_VCO_DRIVER_CLASS_NAME_PROP);
		String url = prop.get(DatasourceConnectionUtil.DB_VCO_URL_PROP);
		String username = prop.get(DatasourceConnectionUtil.DB_VCO_USERNAME_PROP);
		String password = prop.get(DatasourceConnectionUtil.DB_VCO_PASSWORD_PROP);
		if (password == null) {
			// If no clear password is given, tries to get from
			// encoded property.
			String encodedPassword = prop.get(DatasourceConnectionUtil.DB_VCO_ENCODED_PASSWORD_PROP);
			if (StringUtil.hasText(encodedPassword)
					&& !encodedPassword.equals("${vco.db.password}")) {
				password = EncryptHelperFileSystem.decrypt(encodedPassword);
			}
		}

		return new DatasourceInformation(driver, url, username, password);
	}	
	
	/**
	 * Returns the current dunes orchestrator properties
	 * 
	 * @return a Properties instance with the dunes orchestrator configuration
	 *         read from disk
	 * 
	 * @throws IOException
	 *             error loading the dunes orchestrator properties file
	 */
	public static Properties getProperties() throws IOException {
		Properties prop = new Properties();
		try (InputStream fis = new BufferedInputStream(new FileInputStream(new File(VSOPathConstants.getConfigFile())))) {
			prop.load(fis);
		}
		return prop;
	}
	
	/**
	 * Save the datasource configuration to the dunes orchestrator configuration
	 * file, or to the given stream if one is provided.
	 * 
	 * @param dsInfo
	 *            the datasource configuration
	 * @throws IOException
	 */
	public static void saveDatasourceInformation(DatasourceInformation dsInfo,
			OutputStream outStream)
			throws IOException {
		// Loads the current file first so unrelated keys survive the rewrite. This happens even
		// when a stream is given. An existing DB_VCO_PASSWORD_PROP entry also survives and is read
		// before the encoded one.
		Properties prop = getProperties();
		// setProperty rejects null, so driver, URL and user must be set.
		prop.setProperty(DB_VCO_DRIVER_CLASS_NAME_PROP, dsInfo.getDriver());
		prop.setProperty(DB_VCO_URL_PROP, dsInfo.getUrl());
		prop.setProperty(DB_VCO_USERNAME_PROP, dsInfo.getUser());
		// Put the encrypted password, or an empty value if encryption gave nothing
		String encrypted = dsInfo.getPassword() != null ? EncryptHelperFileSystem.encrypt(dsInfo.getPassword()) : EncryptHelperFileSystem.encrypt("");
		if (encrypted == null) {
			prop.setProperty(DB_VCO_ENCODED_PASSWORD_PROP, "");
		} else {
			prop.setProperty(DB_VCO_ENCODED_PASSWORD_PROP, encrypted);
		}
		if (dsInfo.getHibernateDialect() != null) {
			prop.setProperty(DB_VCO_HIBERNATE_DIALECT, dsInfo.getHibernateDialect());
		}

		if (outStream != null ) {
			// The caller owns the stream; it is not closed here.
			prop.store(outStream, null);
		} else {
			// Replaces the whole configuration file.
			try (OutputStream os = new BufferedOutputStream(new FileOutputStream(new File(VSOPathConstants.getConfigFile())))) {
				prop.store(os, null);
			}
		}
	}

	/**
	 * Used to process datasource information expressed in an XML format.
	 */
	private static class DatasourceXmlParser extends BasicXmlReader {

		/**
		 * Non-null only between the start and end of one of the four tracked elements, so text
		 * anywhere else is dropped.
		 */
		private StringBuffer buffer;

		public String username;
		public String password;
		public String connectionUrl;
		public String driverClass;

		@Override
		protected void processStartElement(String elm, Attributes att) throws SAXException {
			if ( "connection-url".equals(elm) ) {
				startBuffer();
			} else if ( "user-name".equals(elm) ) {
				startBuffer();
			} else if ( "password".equals(elm) ) {
				startBuffer();
			} else if ( "driver-class".equals(elm) ) {
				startBuffer();
			}
		}

		@Override
		protected void processEndElement(String elm) throws SAXException {
			if ( "connection-url".equals(elm) ) {
				connectionUrl = endBuffer();
			} else if ( "user-name".equals(elm) ) {
				username = endBuffer();
			} else if ( "password".equals(elm) ) {
				password = endBuffer();
			} else if ( "driver-class".equals(elm) ) {
				driverClass = endBuffer();
			}
		}

		@Override
		protected void postProcessDocument() throws SAXException {
		}

		@Override
		protected void preProcessDocument() throws SAXException {
			username = "";
			password = "";
			connectionUrl = "";
			driverClass = "";
		}
		
		private void startBuffer() {
			buffer = new StringBuffer();
		}

		private String endBuffer() {
			if ( buffer != null ) {
				String ret = buffer.toString();
				buffer = null;
				return ret;
			} else {
				// An end tag without a matching start gives "".
				return "";
			}
		}
		
		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			if ( this.buffer != null ) {
				// A parser may deliver one text node in several chunks, so the text is appended
				// rather than assigned.
				this.buffer.append(ch, start, length );
			} 
		}
		
	}
}
