/*
 * Stores a text and its metadata as one zip file and reads them back. writeContent writes up to
 * three entries named after getContentName. The "-info" entry is a Properties block with owner,
 * type, version, unicode flag and charset. The "-content" entry holds the text as UTF-16 bytes.
 * The optional "-versionhistory" entry holds the XML. readContent opens the zip and reads the info
 * entry first, because its charset property decides how the other two entries are decoded. It then
 * fills the fields that the getters return. Subclasses can override getContentName and getVersion
 * to change entry names and the stored version.
 */
package ch.dunes.io;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Holds the file path, and after a successful readContent also the content, owner, version and
 * version history. readContent is synchronized, but the getters are not.
 */
public class ObfuscatedFileManager extends AbstractObfuscatedFileManager
{
	public  static final String OWNER_KEY="owner";
	public  static final String X500_OWNER_KEY="x500_owner";
	/**
	 * Every entry this class writes is encoded in UTF-16. In Java that encoder starts with a
	 * byte-order mark, so "ab" becomes 6 bytes.
	 */
	public  static final String CHAR_SET="UTF-16";
	
	private File m_file;
	/**
	 * Filled by readContent. It stays null until readContent succeeds.
	 */
	protected byte[] m_content;
	/**
	 * When set, getContentAsString returns it instead of decoding m_content.
	 */
	private String legacyString;
	protected String m_versionHistory;
	private String m_owner;
	private String m_version;
	private boolean contentRead;
	
	
	/**
	 * writeUnicode is inherited. It is always true here, so the info entry stores unicode=true.
	 */
	protected ObfuscatedFileManager()
	{
		writeUnicode=true;
	}
	
	public ObfuscatedFileManager(String path)
	{
		this();
		m_file=new File(path);
	}

	public ObfuscatedFileManager(File file)
	{
		this();
		m_file=file;
	}
	
	protected String getContentName()
	{
		return "dunes";
	}
	protected String getVersion()
	{
		return "2.0";
	}
	
	public static void main(String[] args)
	{
		String content="This is a simple text to store\nIn 2 lines";
		String path="C:\\temp\\test.jar";
		String magic="Ma commpagnie (SA)";
		ObfuscatedFileManager manager=new ObfuscatedFileManager(path);
		try {
			manager.writeContent(content, magic,null);
			manager.readContent();
			String r=new String(manager.getContent(),CHAR_SET); 
			System.out.println("CONTENT : \n"+r);
		} catch (IOException e) {
			e.printStackTrace();
			System.out.println("ERROR");	
		}
		
	}

	

	private String getInfoEntryName()
	{
		// With the default name "dunes" the entries are "dunes-info", "dunes-content",
		// "dunes-versionhistory". A subclass that overrides getContentName cannot read files
		// written under the other name.
		return getContentName()+"-info";
	}

	private String getContentEntryName()
	{
		return getContentName()+"-content";
	}
	
	private String getVersionHistoryEntryName()
	{
		return getContentName()+"-versionhistory";
	}
	private String getCertificateEntryName()
	{
		return getContentName()+"-certificate";
	}
	
	/**
	 * Truncates or creates the file and writes it from scratch. A null owner is stored as "". A
	 * null content writes no content entry, so readContent on that file throws. A null
	 * versionHistoryXml just leaves out that entry.
	 */
	public void writeContent(String content, String owner, String versionHistoryXml) throws IOException
	{
		FileOutputStream fos=new FileOutputStream(m_file,false);
		ZipOutputStream zos=new ZipOutputStream(fos);
		ZipEntry entry=new ZipEntry(getInfoEntryName());
		zos.putNextEntry(entry);
		Properties prop= new Properties();
		prop.setProperty("creator", "www.vendor.example");
		if (owner != null)
		{
			prop.setProperty(OWNER_KEY, owner);
		}
		else
		{
			prop.setProperty(OWNER_KEY, "");
		}
		prop.setProperty("type", getContentName());
		prop.setProperty("version", getVersion());
		// The charset property is always written. readContent therefore always takes its charset
		// branch for files written here.
		prop.setProperty("unicode",""+writeUnicode);
		prop.setProperty("charset",CHAR_SET);
		prop.store(zos,"");
		if(content!=null)
		{
			StringReader reader=new StringReader(content);
			entry=new ZipEntry(getContentEntryName());
			zos.putNextEntry(entry);
			int seed=-1;
			if (owner!=null)
			{
				seed=owner.length()%255;
			}
			byte[] datas=content.getBytes(CHAR_SET);
			zos.write(datas);
		}
		if(versionHistoryXml!=null)
		{
			entry=new ZipEntry(getVersionHistoryEntryName());
			zos.putNextEntry(entry);
			byte[] datas=versionHistoryXml.getBytes(CHAR_SET);;
			zos.write(datas);
		}
		// Closing the zip stream finishes the last entry and writes the zip directory, and it
		// closes the file stream underneath.
		zos.close();
	}
	
	public synchronized void readContent() throws IOException 
	{
		ZipFile zf=null;
		String charset=null;
		
		try 
		{
			zf=new ZipFile(m_file);
		
		} catch (ZipException ze) 
		{
			throw new InvalidObfuscatedFileException("Not a zip file");
		}
		ZipEntry entry=null;
		InputStream is=null;
		String owner=null;
		
		try
		{
		entry=zf.getEntry(getInfoEntryName());
		if (entry==null) throw new InvalidObfuscatedFileException(m_file.getAbsolutePath());
		Properties prop= new Properties();
		is=zf.getInputStream(entry);
		prop.load(is);
		owner=prop.getProperty(OWNER_KEY);
		// An empty or missing owner leaves m_owner as it was, so a reused manager can keep the
		// owner of a file read earlier.
		if(owner!=null && owner.length()>0) m_owner=owner;
		m_version= prop.getProperty("version");
		// readUnicode is inherited. It is changed only when the info entry names a unicode value.
		if(prop.getProperty("unicode")!=null)
		{
			readUnicode=Boolean.valueOf(prop.getProperty("unicode"));
		}
		if(prop.getProperty("charset")!=null)
		{
			charset=prop.getProperty("charset");
		}
		
		// With no charset property the content goes through the inherited read with a seed taken
		// from the owner. Owner "abc" gives 3 % 255 = 3, and no owner gives -1. The result is
		// stored as UTF-16 bytes, the same form as the other branch.
		if (charset==null) 
		{
			entry=zf.getEntry(getContentEntryName());
			if (entry==null) throw new InvalidObfuscatedFileException(m_file.getAbsolutePath());
			is=zf.getInputStream(entry);
			int seed=-1;
			if(owner!=null && owner.length()>0)
			{
				seed=owner.length()%255;
				m_owner=owner;
			}
			StringWriter writer = new StringWriter();
			read(writer, is,seed);
			writer.close();
			is.close();
			m_content=writer.toString().getBytes(CHAR_SET);
		}
		else
		{
			entry=zf.getEntry(getContentEntryName());
			if (entry==null) throw new InvalidObfuscatedFileException(m_file.getAbsolutePath());
			
			is=zf.getInputStream(entry);
			// getSize returns -1 when the entry size is unknown. 1024 is then only a starting
			// capacity, and the buffer grows as needed.
			int size=(int)entry.getSize();
			if (size==-1) size=1024;
			ByteArrayOutputStream buffer=new ByteArrayOutputStream(size);
			ByteArrayHelper.fillOutputStream(is,buffer,1024);
			buffer.flush();
			is.close();
			m_content=buffer.toByteArray();
		}
		
		if (charset==null)
		{
			// Without a charset the version history is also passed through read, but always with
			// seed -1, whatever the owner.
			entry=zf.getEntry(getVersionHistoryEntryName());
			if(entry!=null)
			{
				is=zf.getInputStream(entry);
				StringWriter writer = new StringWriter();
				read(writer, is,-1);
				writer.close();
				is.close();
				m_versionHistory=writer.toString();
			}
		}
		else
		{
			entry=zf.getEntry(getVersionHistoryEntryName());
			if(entry!=null)
			{
				is=zf.getInputStream(entry);
				ByteArrayOutputStream buffer=new ByteArrayOutputStream();
				byte b[]=new byte[128];
				for (int len=is.read(b);len!=-1;len=is.read(b))
				{
					buffer.write(b,0,len);
				}
				buffer.flush();
				is.close();
				m_versionHistory= new String(buffer.toByteArray(),CHAR_SET);
			}
		}
		}
		finally
		{
			// Closing the ZipFile also closes any entry stream still open, including one left open
			// when an earlier step threw.
			zf.close();
		}

		contentRead=true;
	}	
	
	public String getOwner()
	{
		return m_owner;
	}

	public byte[] getContent()
	{
		return m_content;
	}

	/**
	 * Needs readContent to have filled m_content unless a legacy string was set. Every Java
	 * platform must support UTF-16, so the catch branch does not run in practice.
	 */
	public String getContentAsString()
	{
		if (legacyString!=null) return legacyString;
		try 
		{
			return new String(m_content,CHAR_SET);
		} catch (UnsupportedEncodingException e) 
		{
			e.printStackTrace();
		}
		return null;
	}

	public File getfile()
	{
		return m_file;
	}

	public String getContentVersion()
	{
		return m_version;
	}

	public String getVersionHistoryContent()
	{
		return m_versionHistory;
	}
	
	public String getLegacyString() {
		return legacyString;
	}

	public void setLegacyString(String legacyString) {
		this.legacyString = legacyString;
	}
	
	
}
