/*
 * Stores a text, an owner id and an optional version history as a zip of up to three entries named
 * after the content name: a properties info entry, then the content and the history, both encoded
 * as UTF-16. Reading works on a file through ZipFile or on a stream through ZipInputStream, and
 * fills the owner, version, content and history fields that the getters return. The info entry's
 * charset property picks the format: when present, the content bytes are kept as stored; when
 * absent, content and history go through the inherited read, the content with a seed taken from
 * the owner length.
 */
package ch.dunes.io;

import ch.dunes.log.IgnoredException;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
* <p>
* Used to save or load  protected content data.
**/
public class ObfuscatedFileManager extends AbstractObfuscatedFileManager {
	/**
	 * Default content name, so the entries are "dunes-info", "dunes-content" and
	 * "dunes-versionhistory".
	 */
	private static final String DUNES = "dunes";

	/** 
   * String key of the owner in the config file of the draw file format. 
   */
    public static final String OWNER_KEY = "owner";
    /** 
    * String key of the X500 owner in the config file of the draw file format. 
    */  
    public static final String X500_OWNER_KEY = "x500_owner";          
    /**
     * The charset used to encode the content.
     */
    public static final String CHAR_SET = "UTF-16";

    /**
     * Chunk size, and starting buffer size, for each entry read from a stream.
     */
    static final int BUFFER = 2048;
    // the file where to write the content
    private File m_file;

    /**
     * The real content extracted from the zip file.
     */
    protected byte[] m_content;

    /**
     * Set only through setLegacyString; none of the read paths touch it.
     */
    private String legacyString;
    
    /**
     * Stays null unless a read finds the history entry.
     */
    protected String m_versionHistory;

    // the owner of the content
    private String m_owner;

    // the version of this content
    private String m_version;
    /**
     * Prefix of every entry name; a reader must use the same name the writer used, or no entry is
     * found.
     */
    private String contentName = DUNES;
    
    /**
     * Default Constructor
     */
    protected ObfuscatedFileManager(){
    	// Written out as the "unicode" property of every info entry.
    	writeUnicode = true;
    }
    
    /**
     * Gets the content name of the persisted file.
     * 
     * @return the name
     */
    protected String getContentName(){
    	return contentName;
    }
    
    /**
     * Return the version to transmit within the zip file. This will allow the software to manage files version.
     * @return The version to persist with content
     */
    protected String getVersion(){
    	// Stored under "version" and read back into m_version; no read path compares it.
    	return "2.0"; //$NON-NLS-1$
    }
    

    private String getInfoEntryName() {
    	return getContentName()+"-info";
    }

    private String getContentEntryName() {
    	return getContentName()+"-content";
    }

    private String getVersionHistoryEntryName() {
    	return getContentName()+"-versionhistory";
    }
    
    /**
     * Constructor used to indicate which file to use.
     * @param path The path to use
     */
    public ObfuscatedFileManager(String path) {
    	this();
        m_file = new File(path);
    }

    /**
     * Constructor used to indicate which file to use.
     * @param file The file to write to/read from
     */
    public ObfuscatedFileManager(File file) {
	this();
	m_file = file;
    }

    /**
     * Writes the given information to the outputStream given.<br>
     * @param outputStream The stream where to write
     * @param contentName The name of the content you would like to put in the zip file
     * @param content The content to write. Value can by <code>null</code>
     * @param ownerId The owner of the content. Value can by <code>null</code>
     * @param versionHistoryXml The version history of the content. Value can by <code>null</code>
     * @throws IOException Any errors during save
     */
    public static void writeContent(OutputStream outputStream, String contentName, String content, String ownerId, String versionHistoryXml) throws IOException{
    	// The temporary manager has no file; only its content name is set before writing.
    	ObfuscatedFileManager ofm = new ObfuscatedFileManager();
    	ofm.setContentName(contentName);
    	ofm.writeContent(outputStream, content, ownerId, versionHistoryXml);
    }
    
    private void writeContent(OutputStream outputStream, String content, String ownerId, String versionHistoryXml) throws IOException{
    	// Entries go in the order info, content, history. Closing the zip at the end also closes
    	// the caller's stream.
    	ZipOutputStream zos = new ZipOutputStream(outputStream);
 
    	ZipEntry entry = new ZipEntry(getInfoEntryName());
    	zos.putNextEntry(entry);

    	byte[] datas;
    	Properties prop = new Properties();
    	prop.setProperty("creator", "www.vendor.example"); //$NON-NLS-1$ //$NON-NLS-2$

    	// A null owner is written as an empty string, which a read treats as no owner, leaving
    	// m_owner null.
    	if (ownerId != null) {
    		prop.setProperty("owner", ownerId); //$NON-NLS-1$
    	} else {
    		prop.setProperty("owner", ""); //$NON-NLS-1$
    	}
    	prop.setProperty("type", getContentName()); //$NON-NLS-1$
    	prop.setProperty("version", getVersion()); //$NON-NLS-1$
    	prop.setProperty("unicode", writeUnicode+""); //$NON-NLS-1$ //$NON-NLS-2$
    	
    	// The presence of this property is what makes a read keep the content bytes as stored.
    	prop.setProperty("charset", CHAR_SET); //$NON-NLS-1$
    	// Properties.store adds a comment and a date header, which load skips.
    	prop.store(zos, ""); //$NON-NLS-1$

    	// With null content no content entry is written, and both read paths then reject the
    	// archive.
    	if ( content != null ) {
    		entry = new ZipEntry(getContentEntryName());
    		zos.putNextEntry(entry);
    		// Java's UTF-16 encoder writes a byte order mark first, so "ab" becomes 6 bytes.
    		datas = content.getBytes(CHAR_SET);
    		zos.write(datas);
    	}
    	
    	if ( versionHistoryXml != null ) {
    		entry = new ZipEntry(getVersionHistoryEntryName());
    		zos.putNextEntry(entry);
    		datas = versionHistoryXml.getBytes(CHAR_SET);
    		zos.write(datas);
    	}
    	zos.close();
    }    

    /**
     * Writes the given information to the file given.<br>
     * @param aString The string to write
     * @param ownerId The name of the owner
     * @throws IOException Any errors during save
     */
    public void writeContent(String aString, String ownerId) throws IOException {
		// The file is overwritten, and this method never writes a version history.
		try( OutputStream fos = new BufferedOutputStream(new FileOutputStream(m_file, false)); ) {
		    writeContent(fos, aString, ownerId, null);
		}

    }

    /**
     * Read the file content and create the specific object.<br>
     * @throws IOException Any errors.
     */
    public synchronized void readContent() throws IOException {
    	String charset = null;
    	// Needs the file given to a constructor; managers built by the static methods have none.
    	try( ZipFile zf = new ZipFile(m_file); ) {

    		ZipEntry entry = null;
    		String owner = null;


    		//Read Info
    		entry = zf.getEntry(getInfoEntryName());
    		if ( entry == null) {
    			// A zip without the info entry is rejected with the file's absolute path.
    			throw new InvalidObfuscatedFileException(m_file.getAbsolutePath());
    		}
    		Properties prop = new Properties();
    		try( InputStream is = zf.getInputStream(entry); ) {
    			prop.load(is);
    			owner = prop.getProperty("owner"); //$NON-NLS-1$
    			// An empty or missing owner leaves m_owner as it was.
    			if (owner != null && owner.length() >0) {
    				m_owner = owner;
    			}
    			m_version = prop.getProperty("version"); //$NON-NLS-1$
    			if (prop.getProperty("unicode") != null ) { //$NON-NLS-1$
    				// Boolean.valueOf gives true only for "true" in any case, and false for any
    				// other value.
    				readUnicode = Boolean.valueOf(prop.getProperty("unicode")); //$NON-NLS-1$
    			}
    			if (prop.getProperty("charset") != null ) { //$NON-NLS-1$
    				charset = prop.getProperty("charset");  //$NON-NLS-1$
    			}
    		}
    		//Read Content
    		if (charset == null) {		
    			entry = zf.getEntry(getContentEntryName());
    			if ( entry == null) {
    				throw new InvalidObfuscatedFileException(m_file.getAbsolutePath());
    			}
    			try( InputStream is = zf.getInputStream(entry); ){
    				int seed = -1;
    				if (owner != null && owner.length() >0) {
    					// For example, the owner "alice" gives seed 5 and a 300-character owner
    					// gives 45; no owner gives -1.
    					seed = owner.length()%255;
    				}
    				try(StringWriter writer = new StringWriter();) {	    			
    					read(writer, is,seed);
    					// The decoded text is re-encoded as UTF-16, so m_content has the same form
    					// as in the charset branch and getContentAsString decodes both.
    					m_content = writer.toString().getBytes(CHAR_SET);
    				}
    			}
    		} else {
    			entry = zf.getEntry(getContentEntryName());
    			if ( entry == null) {
    				throw new InvalidObfuscatedFileException(m_file.getAbsolutePath());
    			}
    			try ( InputStream is = zf.getInputStream(entry);){

    				// getSize gives -1 when the size is unknown; the value is only the buffer's
    				// starting capacity.
    				int size = (int)entry.getSize();
    				if (size == -1) {
    					size = 1024;
    				}
    				try(ByteArrayOutputStream baos = new ByteArrayOutputStream(size); ) {
    					ByteArrayHelper.fillOutputStream(is, baos, 1024);
    					baos.flush();
    					m_content = baos.toByteArray();
    				}      
    			}		

		}
    		//Read Version History
    		if (charset == null) {
    			entry = zf.getEntry(getVersionHistoryEntryName());
        		if ( entry != null) {
        			try ( InputStream is = zf.getInputStream(entry); ) {

            			try( StringWriter writer = new StringWriter();) {
                			read(writer, is,-1);
                			m_versionHistory = writer.toString();
            			}
        			}    			
        		}
    			
    		} else {
    			entry = zf.getEntry(getVersionHistoryEntryName());
        		if ( entry != null) {
        			try ( InputStream is = zf.getInputStream(entry); ) {

            			try( ByteArrayOutputStream baos = new ByteArrayOutputStream(); ) {
            				byte b[] = new byte[128];
            				int len = is.read(b);
            				while (len != -1) {
            					baos.write(b,0,len);
            					len = is.read(b);
            				}
            				baos.flush();
            				// Decoded with CHAR_SET, not with the charset value read, so any value
            				// of that property leads here.
            				m_versionHistory = new String(baos.toByteArray(), CHAR_SET);
            			}
        			}    			
        		}    			
    		}
    	} catch(ZipException ze) {
    		// A file that is not a zip surfaces as ZipException and is reported as an invalid
    		// file; other I/O errors pass through.
    		throw new InvalidObfuscatedFileException("Not a zip file");
    	}
    }
    
    /**
     * Stream counterpart of readContent(): the returned manager has no file, so getfile gives
     * null.
     */
    public static ObfuscatedFileManager readContent(InputStream inputStream, String contentName) throws IOException {
    	ObfuscatedFileManager ofm = new ObfuscatedFileManager();
    	ofm.setContentName(contentName);
    	ofm.readContent(inputStream);
    	return ofm;
    }
    
    private void setContentName(String contentName) {
		this.contentName = contentName;
	}

	private void readContent(InputStream inputStream) throws IOException {
    	String charset = null;
    	
    	// A ZipInputStream gives entries only in stream order, so all three are buffered first and
    	// processed afterwards, info before content whatever their order in the stream.
    	ZipInputStream zf = new ZipInputStream(inputStream);
    	
    	String infoFileName = getInfoEntryName();
    	byte[] infoBytes = null;
    	String contentFileName = getContentEntryName();
    	byte[] contentBytes = null;
    	String vhFileName = getVersionHistoryEntryName();
    	byte[] vhBytes = null;
    	
    	try{
    		ZipEntry entry = null;
    		while((entry = zf.getNextEntry()) != null ) {
        		ByteArrayOutputStream out= new ByteArrayOutputStream(BUFFER);
       	        try{
       	    		byte[] data = new byte[BUFFER];
       	    		int len = 0;
       	            while((len = zf.read(data, 0, BUFFER)) > 0) {
       	              out.write(data, 0, len);
       	            }
       	            out.flush();       	   
         	    } finally{
         	    	try{
         	    		// Closing a ByteArrayOutputStream has no effect, so toByteArray below
         	    		// still returns the data.
         	    		out.close();
         	    	}catch(IOException e) {
         		    IgnoredException.ignore(e);
         	    	}
         	    }

       	        // Entries with other names are read and dropped; with duplicate names the last one
       	        // wins.
       	        if (infoFileName.equals(entry.getName())) {
       	        	infoBytes = out.toByteArray();
       	        } else if (contentFileName.equals(entry.getName())) { 
       	        	contentBytes = out.toByteArray();
       	        } else if (vhFileName.equals(entry.getName())) { 
       	        	vhBytes = out.toByteArray();
       	        }     			
    		}
    	} finally{
    		// This also closes the caller's stream.
    		zf.close();    		
    	}

    	String owner = null;
    	// Unlike the file read, a missing info entry is not an error here: owner and charset stay
    	// null, so the content goes through the inherited read with seed -1.
    	if (infoBytes != null) {
    		Properties prop = new Properties();
    		prop.load(new ByteArrayInputStream(infoBytes));
    		owner = prop.getProperty("owner"); //$NON-NLS-1$
    		if (owner != null && owner.length() >0) {
    			m_owner = owner;
    		}
    		m_version = prop.getProperty("version"); //$NON-NLS-1$
    		if (prop.getProperty("unicode") != null ) { //$NON-NLS-1$
    			readUnicode = Boolean.valueOf(prop.getProperty("unicode")); //$NON-NLS-1$
    		}
    		if (prop.getProperty("charset") != null ) { //$NON-NLS-1$
    			charset = prop.getProperty("charset");  //$NON-NLS-1$
    		}
    	}
    	
    	if ( contentBytes == null) {
    		// a stream-based manager has no backing file
    		throw new InvalidObfuscatedFileException(m_file != null ? m_file.getAbsolutePath() : contentFileName);
    	}	
    	
    	if (charset == null) {
    		int seed = -1;
    		if (owner != null && owner.length() >0) {
    			seed = owner.length()%255;
    		}
    		StringWriter writer = new StringWriter();
    		ByteArrayInputStream is = new ByteArrayInputStream(contentBytes);
    		read(writer, is,seed);
    		writer.close();
    		is.close();
    		m_content = writer.toString().getBytes(CHAR_SET);
    	} else {
    		// The content is kept as stored, without decoding.
    		m_content = contentBytes;
    	}
    	
    	if (charset == null) {
    		if  ( vhBytes != null) {
    			ByteArrayInputStream is = new ByteArrayInputStream(vhBytes);
    			StringWriter writer = new StringWriter();
    			read(writer, is,-1);
    			writer.close();
    			is.close();
    			m_versionHistory = writer.toString();
    		}    			
    	} else {
    		if  ( vhBytes != null) {
    			m_versionHistory = new String(vhBytes, CHAR_SET);
    		}
    	}
    }
         
    /**
     * Returns The OwnerId. (Warning not the X500 principale)
     */
      
    public String getOwner(){
        return m_owner;
    }
    
    /**
     * Returns the content in an array of byte.
     */
    
    public byte[] getContent(){
    	// Returns a copy, so callers cannot change the stored content; null when nothing has been
    	// read.
    	return m_content != null ? Arrays.copyOf(m_content, m_content.length) : null;
    }
    
    /**
     * Returns The content
     */

    public String getContentAsString(){
    	// A set legacy string wins over the decoded bytes.
    	if (legacyString != null) {
    		return legacyString;
    	} else {
            try {
                return new String(m_content,CHAR_SET);
            } catch (UnsupportedEncodingException e) {
		// UTF-16 is a charset every JVM must support, so this branch is not reached in practice.
		IgnoredException.ignore(e);
                return null;
            }
    	}
    }

    /**
     * Returns the file where to write the content
     */

    public File getfile(){
        // Null for managers created by the static read and write methods.
        return m_file;
    }

    /**
     * Returns the content version if any. <code>null</code> if no version.
     * 
     * @return The content version
     */
    public String getContentVersion(){
    	return m_version;
    }

    /**
     * Returns the version history content if any. 
     * 
     * @return The content version History content, <code>null</code> if none
     */
    public String getVersionHistoryContent() {
    	return m_versionHistory;
    }

    /**
     * Returns the legacy content, which takes precedence over the byte content when set.
     * @return the legacy content
     */
    public String getLegacyString(){
    	return legacyString;
    }
    
    public void setLegacyString(String content) {
    	legacyString = content;
    }
    
}
