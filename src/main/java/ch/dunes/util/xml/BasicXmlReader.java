package ch.dunes.util.xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import org.apache.commons.io.IOUtils;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * SAX handler base that funnels element and document events to four abstract hooks; subclasses
 * receive only local names, and character data is dropped.
 */
public abstract class BasicXmlReader 
implements ContentHandler 
{
    protected XMLReader parser = null;
    protected InputSource input = null;

    private static final String dunesPathName = ".vmware";
    
    private Exception error;
    
    /**
     * try to load the file with the given path
     * @param path
     * @return 0 = success; -1 = error
     */
    public int parseWithPath(String path)   
    {
        this.error = null;
        File over = new File (path);
        try {
            this.loadByPath(over.getAbsolutePath ());
            return 0;
        } catch (Exception e) {
            this.error = e;
            return -1;
        }       
    }   
    
    /**
     * try to load a file with the given name namely
     *  1. if an override file exists at ${user.home}/.vmware/<filename> or else at ./<filename>, load it
     *  2. otherwise load filename from inside the jar package (see getClass().getResourceAsStream() )
     *  
     * @param resourceName name of the file to load
     * @return 0 = success; -1 = error
     */
    public int parseWithName(String resourceName)
    {
        this.error = null;
        File over = BasicXmlReader.getOveridePath (resourceName);
        try {
            
            if (over != null) {
                this.loadByPath ( over.getAbsolutePath () );
            } else {
                this.loadByResource (resourceName);
            }
            
            return 0;
        } catch (Exception e) {
            this.error = e;
            return -1;
        }       
    }

    /**
     * try to load a file inside the jar package (see getClass().getResourceAsStream() )
     * @param resourceName
     * @return 0 = success; -1 = error
     */
    public int parseWithResource (String resourceName)
    {
        this.error = null;
        try {
            this.loadByResource(resourceName);
            return 0;
        } catch (Exception e) {
            this.error = e;
            return -1;
        }       
    }
    
    /**
     * try to load the content of an inputstream
     * 
     * @param in
     * @param encoding
     * @return 0 = success; -1 = error
     */
    public int parseFromInputStream(InputStream in, String encoding)
    {
        this.error = null;
        try {
            this.loadByStream (in, encoding);
            return 0;
        } catch (Exception e) {
            this.error = e;
            return -1;
        }       
    }
    
    /**
     * try to load a given XML file content
     * @param content the input to process
     * @return 0 = success; -1 = error
     */
    public int parseWithContent (String content)    
    {
        this.error = null;
        try {
            this.loadByContent (content);
            return 0;
        } catch (Exception e) {
            this.error = e;
            return -1;
        }       
    }
    
    public boolean hasError ()
    {
        return this.error != null;
    }
    
    public Exception getError ()
    {
        return this.error;
    }
    

    /**
     *
     * @param resourceName
     * @return File inside overriding path, or <code>null</code> if none exists
     */
    public static File getOveridePath(String resourceName)
    {
        // Looks in the user's home first, then in the working directory; only the first existing
        // file is returned.
        String ext = File.separator + BasicXmlReader.dunesPathName + File.separator + resourceName;
        String path = System.getProperty("user.home") + ext;
        File file = new File (path);

        if (file.exists() == false)
        {
            file = new File ("." + File.separator + resourceName);
            System.out.println("Searching file at : " + file.getAbsolutePath());

            if (file.exists() == false) {
                return null;
            }

        }

        return file;
    }

    /**
     * A fresh parser is built for each load, so feature settings never carry over between
     * documents.
     */
    private XMLReader createParser () throws SAXException
    {
        XMLReader reader = XMLReaderFactory.createXMLReader ();
        // External entities are not resolved.
        reader.setFeature ("http://xml.org/sax/features/external-general-entities", false);
        reader.setFeature ("http://xml.org/sax/features/external-parameter-entities", false);
        return reader;
    }

    private void loadByResource (String resourceName) throws IOException, SAXException
    {
        InputStream resourceStream = null;


        try {
            // A missing resource gives a null stream, which then makes parsing fail; the error is
            // recorded by the parseWith methods.
            resourceStream = this.getClass () . getResourceAsStream (resourceName);

            this.parser = createParser ();
            this.parser.setContentHandler(this);
            this.input = new InputSource (resourceStream);
            this.parser.parse (this.input);
        } finally {
            IOUtils.closeQuietly (resourceStream);
        }


    }


     /**
      * The file is read as bytes, so the parser takes the encoding from the XML declaration
      * (UTF-8 without one), not from the platform default charset.
      */
     public void loadByPath(String path) throws FileNotFoundException, SAXException, IOException
     {
        FileInputStream fileStream = null;


        try {
            fileStream = new FileInputStream (path);
            this.parser = createParser ();
            this.parser.setContentHandler(this);
            this.input = new InputSource (fileStream);
            this.parser.parse (this.input);
        } finally {
            IOUtils.closeQuietly (fileStream);
        }

    }

     public void loadByContent(String content) throws SAXException, IOException
     {
        this.parser = createParser ();
        this.parser.setContentHandler(this);
        this.input = new InputSource (new StringReader (content));
        this.parser.parse (this.input);
    }

     /**
      * The caller keeps ownership of the stream; it is not closed here. A null encoding lets the
      * parser detect it.
      */
     public void loadByStream (InputStream in, String encoding) throws SAXException, IOException
     {
        this.parser = createParser ();
        this.parser.setContentHandler(this);
        this.input = new InputSource (in);

        if (encoding != null) {
            this.input.setEncoding (encoding);
        }
        
        this.parser.parse (this.input);
    }


    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
    }


    @Override
    public void endDocument() throws SAXException {
        this.postProcessDocument ();
    }


    @Override
    public void startDocument() throws SAXException {
        this.preProcessDocument ();

    }


    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        // Only localName is passed on; it can be empty when the parser is not namespace aware.
        this.processEndElement (localName);
    }


    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException   {

        this.processStartElement (localName, atts);
    }

    @Override
    public void endPrefixMapping(String prefix) throws SAXException {
    }

    @Override
    public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
    }

    @Override
    public void processingInstruction(String target, String data) throws SAXException {
    }

    @Override
    public void setDocumentLocator(Locator locator) {
    }

    @Override
    public void skippedEntity(String name) throws SAXException {
    }

    @Override
    public void startPrefixMapping(String prefix, String uri) throws SAXException {
    }


    protected abstract void processStartElement ( String localName, Attributes atts ) throws SAXException;
    protected abstract void processEndElement ( String localName ) throws SAXException;
    protected abstract void postProcessDocument ( ) throws SAXException;
    protected abstract void preProcessDocument ( ) throws SAXException;

}
