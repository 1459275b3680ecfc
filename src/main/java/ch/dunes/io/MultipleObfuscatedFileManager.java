package ch.dunes.io;

import ch.dunes.crypto.KeyStoreManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.security.KeyStoreException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;

public class MultipleObfuscatedFileManager extends AbstractObfuscatedFileManager
{
	public  static final String OWNER_KEY="owner";
	/**
	 * @uml.property  name="m_entries"
	 * @uml.associationEnd  multiplicity="(0 -1)"
	 */
	private List<MultipleObfuscatedFileEntry> m_entries;
	/**
	 * @uml.property  name="m_properties"
	 */
	private Properties m_properties=new Properties();
	/**
	 * @uml.property  name="m_owner"
	 */
	private String m_owner;
	/**
	 * @uml.property  name="m_version"
	 */
	private String m_version;
	
	/**
	 * @uml.property  name="readerCertificate"
	 */
	private X509Certificate readerCertificate;
	/**
	 * @uml.property  name="keyStoreManager"
	 */
	private KeyStoreManager keyStoreManager;
	/**
	 * @uml.property  name="readerCipher"
	 */
	@SuppressWarnings("unused")
	private Cipher readerCipher;
	/**
	 * @uml.property  name="writerCipher"
	 */
	@SuppressWarnings("unused")
	private Cipher writerCipher;
	/**
	 * @uml.property  name="targetName"
	 */
	@SuppressWarnings("unused")
	private String targetName;
	
	
	protected MultipleObfuscatedFileManager()
	{
		
	}
	
	/**
	 * A null KeyStoreManager gives unsigned archives, and reading an encrypted archive then fails
	 * with an IOException.
	 */
	public MultipleObfuscatedFileManager(KeyStoreManager keyStoreManager) 
	{
		this();
		this.keyStoreManager=keyStoreManager;
	}

	/**
	 * Both ciphers come from keys built from the same password, so an archive written after this
	 * call can be read back by the same manager.
	 */
	public void setPassword(String password) throws Exception
	{
		if(password==null || password.length()==0) throw new IllegalArgumentException("Password null or too short");
		writerCipher=KeyStoreManager.createSecretKeyCipher(Cipher.ENCRYPT_MODE, KeyStoreManager.createSecretKey(password));
		readerCipher=KeyStoreManager.createSecretKeyCipher(Cipher.DECRYPT_MODE, KeyStoreManager.createSecretKey(password));
	}
	
	/**
	 * Data is encrypted with the certificate's public key, so the matching reader cipher is
	 * cleared; readContent then decrypts non-DES archives with the key store's own private key. A
	 * null certificate turns encryption off.
	 */
	public void setTargetOwner(X509Certificate certificate) throws Exception
	{
		readerCipher=null;
		if(certificate!=null)
		{
			writerCipher=KeyStoreManager.createPublicKeyCipherEncrypter(certificate.getPublicKey());
			targetName=certificate.getIssuerDN().getName();
		}
		else
		{
			writerCipher=null;
			targetName=null;
		}
	}
	
	/**
	 * Values set here are copied into the archive's properties after the built-in keys, so a key
	 * such as "version" overrides the built-in value.
	 */
	public void setProperty(String key, String value)
	{
		m_properties.setProperty(key,value);
	}
	
	public String getProperty(String key)
	{
		return m_properties.getProperty(key);
	}

	/**
	 * Prefix for the archive's fixed entry names, e.g. "dunes" gives "dunes-meta-inf".
	 */
	protected String getContentName()
	{
		return "dunes";
	}
	protected String getVersion()
	{
		return "1.0";
	}
	/**
	 * Any non-null marker is stored as the owner; "true" has length 4, so a reader uses seed 4 for
	 * legacy entries.
	 */
	public void setObfuscate(boolean flag)
	{
		if (flag)
		{
			m_owner="true";
		}
		else
		{
			m_owner=null;
		}
	}
	/**
	 * Writes two entries and one property to a file with no key store, so nothing is signed or
	 * encrypted, then reads the file with a second manager and prints the property and each entry.
	 */
	public static void main(String[] args)
	{
		String content="This is a simple text to store\nIn 2 lines";
		String path="C:\\temp\\test.jar";
		String magic="Ma commpagnie (SA)";
		MultipleObfuscatedFileManager manager=new MultipleObfuscatedFileManager(null);
		Vector elements=new Vector();
		MultipleObfuscatedFileEntry entry=null;
		entry=new MultipleObfuscatedFileEntryElement("Workflow","1E8080808080808080808080808080808080808001097593283089723a662753a");
		entry.setContentAsString("This is a simple content !");
		elements.add(entry);
		entry=new MultipleObfuscatedFileEntryElement("PolicyTemplate","1E8080808080808080808080808080808080808001097593283089723a662753b");
		entry.setContentAsString("This is another content with another value!");
		elements.add(entry);
		manager.setProperty("TESTME","This is a value");
		try {
			manager.writeContent(new FileOutputStream(path),elements);
			MultipleObfuscatedFileManager manager2=new MultipleObfuscatedFileManager(null);
			List ret=manager2.readContent(new FileInputStream(path));
			System.out.println("PROP :"+manager2.getProperty("TESTME"));
			Iterator iter=ret.iterator();
			while (iter.hasNext())
			{
				MultipleObfuscatedFileEntry ent=(MultipleObfuscatedFileEntry)iter.next();
				System.out.println(ent.getType()+":"+ent.getId());
				System.out.println(ent.getContentAsString());
			}
		} catch (IOException e) {
			e.printStackTrace();
			System.out.println("ERROR");	
		}
		
	}

	

	/**
	 * Name of the properties entry in plain Properties text format; readContent looks for it
	 * before the XML one.
	 */
	private String getInfoEntryNameOld()
	{
		return getContentName()+"-info";
	}
	private String getInfoEntryName()
	{
		return getContentName()+"-meta-inf";
	}
	
	private String getContentEntryName()
	{
		return getContentName()+"-content";
	}
	private String getOwnerCertificateName()
	{
		return "owner.cer";
	}
	
	
	/**
	 * Signatures are computed over the bytes actually stored, i.e. after encryption, which is the
	 * order in which fillEntry verifies them before decrypting. The stream is always closed,
	 * including on failure.
	 */
	protected void writeContent(OutputStream outStream, List<MultipleObfuscatedFileEntry> entries) throws IOException
	{
		ZipOutputStream zos=new ZipOutputStream(outStream);
		try {
			ZipEntry entry=new ZipEntry(getInfoEntryName());
			zos.putNextEntry(entry);
			Properties prop= new Properties();
			if(keyStoreManager!=null) 
			{
				try {
					// A key store error while reading the self name is recorded as "Unknown"
					// rather than aborting the write.
					prop.setProperty("creator", keyStoreManager.getSelfName());
				} catch (KeyStoreException e) {
					prop.setProperty("creator", "Unknown");
				}
				prop.setProperty("certificate-type","RSA");
			}
			if(m_owner!=null) prop.setProperty("owner", m_owner);
			else prop.remove("owner");
			prop.setProperty("type", getContentName());
			prop.setProperty("version", getVersion());
			prop.setProperty("signed",""+(keyStoreManager!=null));
			if(writerCipher!=null) prop.setProperty("cipher-algorithm", writerCipher.getAlgorithm());
			if(targetName!=null) prop.setProperty("target-owner", targetName);
			// Copied last so that user properties replace any built-in key of the same name.
			Enumeration keys=m_properties.keys();
			while(keys.hasMoreElements())
			{
				String k=(String)keys.nextElement();
				prop.setProperty(k, m_properties.getProperty(k));
				
			}
			// The properties are stored in XML form, which readContent expects under the meta-inf
			// name.
			prop.storeToXML(zos,"UTF-16");
			if(entries!=null)
			{
				Iterator iter=entries.iterator();
				while (iter.hasNext()) 
				{
					MultipleObfuscatedFileEntry e=(MultipleObfuscatedFileEntry)iter.next();
					entry=new ZipEntry(e.getContentEntryName());
					zos.putNextEntry(entry);
					byte[] dataForSignature=e.getContentAsData();
					
					if (writerCipher!=null)
					{
						try {
							// Each entry goes through its own doFinal, so entries are encrypted
							// independently and can be decrypted one by one.
							dataForSignature= writerCipher.doFinal(dataForSignature);
						} catch (Exception e1) {
							throw new IOException("Unable to crypt data, reason : "+e1.getMessage());
						} 		
						
					}
					zos.write(dataForSignature);
					if(keyStoreManager!=null)
					{
						try {
							byte[] sign=keyStoreManager.createSignature(dataForSignature);
							// The signature goes in its own ZIP entry right after the data entry,
							// named by the entry itself.
							zos.putNextEntry(new ZipEntry(e.getSignatureEntryName()));
							zos.write(sign);
						} catch (IOException e1) {
							throw e1;
						} catch (Exception e1) {
							throw new IOException("Unable to create Signature file.");
						} 	
						
					}
			    }
				
			}
			// The certificate is written after all entries, so readers must buffer the whole
			// archive before verifying anything, which readContent does.
			if (keyStoreManager!=null)
			{
				try 
				{
					ByteArrayOutputStream certDataStream=new ByteArrayOutputStream();
					entry=new ZipEntry(getOwnerCertificateName());
					zos.putNextEntry(entry);
					keyStoreManager.exportSelfCertificate(certDataStream,false);
					zos.write(certDataStream.toByteArray());
				} catch (Exception e) 
				{
					throw new IOException("Unable to write certificate to file, reason : "+e.getMessage());
				}
			}
		}
		finally
		{
			zos.close();
		}
	}
	/**
	 * Reads every entry fully into memory, keyed by its ZipEntry; the Hashtable keeps no archive
	 * order.
	 */
	private static Hashtable<ZipEntry,byte[]>  readEntries(ZipInputStream in) throws IOException
	{
		Hashtable<ZipEntry,byte[]> result=new Hashtable<ZipEntry,byte[]>();
		for(ZipEntry ze = in.getNextEntry(); ze != null; ze = in.getNextEntry())
		{
			result.put(ze, readInputStream(in));
		}
		return result;
	}
	/**
	 * Linear scan with case-insensitive name matching; if two names differ only in case, either
	 * may be returned.
	 */
	private static ZipEntry findEntry(Hashtable<ZipEntry,byte[]> entryMap, String name)
	{
		if(entryMap!=null)
		{
			Enumeration<ZipEntry> entries=entryMap.keys();
			while (entries.hasMoreElements()) 
			{
				ZipEntry entry =  entries.nextElement();
				if(entry.getName().equalsIgnoreCase(name))
				{
					return entry;
				}
			}
		}
		return null;
	}
	private static byte[] findData(Hashtable<ZipEntry,byte[]> entryMap, String name)
	{
		if(entryMap!=null)
		{
			Enumeration<ZipEntry> entries=entryMap.keys();
			while (entries.hasMoreElements()) 
			{
				ZipEntry entry =  entries.nextElement();
				if(entry.getName().equalsIgnoreCase(name))
				{
					return entryMap.get(entry);
				}
			}
		}
		return null;
	}
	/**
	 * Same lookup as the name-based overload, using the given entry's name.
	 */
	private static byte[] findData(Hashtable<ZipEntry,byte[]> entryMap, ZipEntry inEnt)
	{
		if(entryMap!=null)
		{
			Enumeration<ZipEntry> entries=entryMap.keys();
			while (entries.hasMoreElements()) 
			{
				ZipEntry entry =  entries.nextElement();
				if(entry.getName().equalsIgnoreCase(inEnt.getName()))
				{
					return entryMap.get(entry);
				}
			}
		}
		return null;
	}
	/**
	 * Returns entries in Hashtable enumeration order, not archive order. Entries that fail to
	 * decrypt or verify abort the whole read with an IOException.
	 */
	public List<MultipleObfuscatedFileEntry> readContent(InputStream source)  throws IOException
	{
		boolean oldStyle=false,signed=false;
		String encryptionAlgorithm=null;
		Cipher cipher=null;
		m_properties.clear();
		m_entries=new Vector<MultipleObfuscatedFileEntry>();
		Hashtable<ZipEntry,byte[]> entries=new Hashtable<ZipEntry,byte[]>();
		ZipInputStream input;
		InputStream is=null;
		ZipEntry entry=null;
		
		input=new ZipInputStream(source);
		entries=readEntries(input);
		String owner=null;
		Properties prop= new Properties();
		
		// The older text-format properties entry wins if both are present.
		entry=findEntry(entries,getInfoEntryNameOld());
		if (entry==null)//try the new one
		{
			entry=findEntry(entries,getInfoEntryName());
			if (entry==null) 
			{
				throw new InvalidObfuscatedFileException("Missing dunes-info informations");
			}
			is= new ByteArrayInputStream(findData(entries,entry));
			prop.loadFromXML(is);
			oldStyle=false;
			is.close();
		}
		else
		{
			is= new ByteArrayInputStream(findData(entries,entry));
			prop.load(is);
			oldStyle=true;
			is.close();
		}
		
		if (entry==null) 
		{
			throw new InvalidObfuscatedFileException("Missing dunes-info informations");
		}
		
		// A missing "signed" property leaves signed false, so no signature is checked.
		if(prop.getProperty("signed")!=null)
		{
			signed=Boolean.parseBoolean(prop.getProperty("signed"));
		}
		//If encrypted try to recreate cipher
		if(prop.getProperty("cipher-algorithm")!=null)
		{
			try 
			{
				encryptionAlgorithm=prop.getProperty("cipher-algorithm");
				// A DES archive uses the password cipher when one was set, otherwise the key
				// store's secret key; any other algorithm uses the key store's private key. A null
				// key store lands in the catch and becomes an IOException.
				if (encryptionAlgorithm.equals("DES"))
				{
					//A password cipher set by setPassword is kept
					if(readerCipher!=null && readerCipher.getAlgorithm().equals("DES")) cipher=readerCipher;
					else cipher=keyStoreManager.createSelfSecretCipherDecrypter();
				}
				else
				{
					cipher=keyStoreManager.createSelfPrivateCipherDecrypter();
				}
			} catch (Exception e) 
			{
				throw new IOException("Unable to created Decrypter Cipher, reason :  "+e.getMessage());
			}
		}
		owner=prop.getProperty("owner");
		m_version= prop.getProperty("version");
		if(prop.getProperty("unicode")!=null) readUnicode=Boolean.valueOf(prop.getProperty("unicode"));
		// All stored properties, built-in keys included, become visible through getProperty.
		m_properties.putAll(prop);
		//Load owner certificate to verify signatures (if any)
		try
		{
			ZipEntry certEntry=findEntry(entries,getOwnerCertificateName());
			if (certEntry!=null)
			{
				
				InputStream in=new ByteArrayInputStream(findData(entries,certEntry));
				readerCertificate=KeyStoreManager.loadCertificate(in);
				in.close();
			}
		}catch (Exception e)
		{
			throw new IOException("Unable to write certificate to file, reason : "+e.getMessage());
		}
			
		// Seed stays -1 when there is no owner; m_owner is then left as it was before this read.
		int seed=-1;
		if(owner!=null && owner.length()>0)
		{
			// For example an owner "true" gives 4 % 255 = 4.
			seed=owner.length()%255;
			m_owner=owner;
		}
		
		Enumeration<ZipEntry> loop=entries.keys();
		while(loop.hasMoreElements())
		{
			ZipEntry ze=loop.nextElement();
			String name=ze.getName();
			// Names follow prefix/type/id. "ENTRY" and "INFO" entries are decoded by read with the
			// owner seed, while "DUNES-ENTRY" and "DUNES-INFO" entries go through signature
			// checking and decryption. Names such as "DUNES-ENTRY" do not start with "ENTRY", so
			// the branches do not overlap.
			if(name.startsWith("ENTRY"))
			{
				StringTokenizer tokens=new StringTokenizer(name, "/");
				tokens.nextElement();
				try
				{
					is=new ByteArrayInputStream(findData(entries,ze));
					String type=tokens.nextToken();
					String id=tokens.nextToken();

					
					StringWriter writer = new StringWriter();
					read(writer, is,seed);
					writer.close();
					is.close();
					MultipleObfuscatedFileEntry e=new MultipleObfuscatedFileEntryElement(type, id);
					e.setLegacyStringContent(writer.toString());
					m_entries.add(e);
				}
				catch (NoSuchElementException e) 
				{
					e.printStackTrace();
				}	
			}
			else if(name.startsWith("INFO"))
			{
				StringTokenizer tokens=new StringTokenizer(name, "/");
				tokens.nextElement();
				try
				{
					is=new ByteArrayInputStream(findData(entries,ze));
					String type=tokens.nextToken();
					String id=tokens.nextToken();

					
					
					StringWriter writer = new StringWriter();
					read(writer, is,seed);
					writer.close();
					is.close();
					MultipleObfuscatedFileEntry e=new MultipleObfuscatedFileEntryInfo(type, id);
					e.setLegacyStringContent(writer.toString());
					m_entries.add(e);
				}
				catch (NoSuchElementException e) 
				{
					e.printStackTrace();
				}	
			}
			else if(name.startsWith("DUNES-ENTRY"))
			{
				StringTokenizer tokens=new StringTokenizer(name, "/");
				tokens.nextElement();
				// Unlike the legacy branches, a missing type or id here propagates a
				// NoSuchElementException out of readContent.
				String type=tokens.nextToken();
				String id=tokens.nextToken();
				MultipleObfuscatedFileEntry e=new MultipleObfuscatedFileEntryElement(type, id);
				fillEntry(entries, ze,e,signed,cipher);		
			}
			else if(name.startsWith("DUNES-INFO"))
			{
				StringTokenizer tokens=new StringTokenizer(name, "/");
				tokens.nextElement();
				String type=tokens.nextToken();
				String id=tokens.nextToken();
				MultipleObfuscatedFileEntry e=new MultipleObfuscatedFileEntryInfo(type, id);
				fillEntry(entries, ze,e,signed,cipher);		
			}
		}
		return m_entries;
	}
	
	/**
	 * Copies the stream in 10240-byte chunks until it ends and returns all bytes read.
	 */
	public static byte[] readInputStream(InputStream stream) throws IOException
	{
		ByteArrayOutputStream out=new ByteArrayOutputStream();
		ByteArrayHelper.fillOutputStream(stream, out, 1024*10);
		return out.toByteArray();
	}
	
	
	/**
	 * Adds the entry to m_entries only after the signature has been checked and the data
	 * decrypted, so a failing entry never appears in the result.
	 */
	private void fillEntry( Hashtable<ZipEntry,byte[]> entries, ZipEntry zipEntry,MultipleObfuscatedFileEntry entry, boolean signed, Cipher cipher) throws IOException
	{
		try
		{
			
			byte[] entryData=findData(entries, zipEntry);
			//Verify signature and decrypt data
			if (signed)
			{
				//Get signature first
				String signName=entry.getSignatureEntryName();
				// The signature is looked up under the name produced by the entry object, matching
				// the name writeContent used.
				ZipEntry signZipEntry=findEntry(entries, signName);
				if (signZipEntry==null) 
				{
					throw new IOException("Unable to find signature for entry : "+entry.getType()+" : "+entry.getId());
				}
				else
				{
					byte[] signData=findData(entries,signZipEntry);
					try
					{
						// The check runs on the stored, still-encrypted bytes, since writeContent
						// signed them after encrypting.
						if(!KeyStoreManager.verifySignature(readerCertificate, signData, entryData))
						{
							throw new IOException("Unable to verify signature for entry : "+entry.getType()+" : "+entry.getId());
						}
					} catch (Exception e)
					{
						throw new IOException("Unable to verify signature for entry : "+entry.getType()+" : "+entry.getId() + " ["+e.getMessage()+"]");
					}
				}
			}
			try 
			{
				if(cipher!=null)
				{
					entryData=cipher.doFinal(entryData);
				}
				// When the archive carried no cipher-algorithm property, the stored bytes are used
				// as they are.
				entry.setContentAsData(entryData);
				m_entries.add(entry);
			} catch (Exception e) {
				throw new IOException("Unable to decrypt data entry, reason : "+e.getMessage());
			}
		}
		catch (NoSuchElementException e) 
		{
			e.printStackTrace();
		}	
	}
	
	public String getOwner()
	{
		return m_owner;
	}
	/**
	 * Returns the list from the last readContent call, or null before any read.
	 */
	public List getEntries()
	{
		return m_entries;
	}
	public String getContentVersion()
	{
		return m_version;
	}

	public X509Certificate getReaderCertificate() {
		return readerCertificate;
	}
	
	
}
