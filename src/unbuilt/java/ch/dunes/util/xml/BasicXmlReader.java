/*
 * Abstract SAX ContentHandler that parses XML from a path, a classpath resource, an override file,
 * a stream or a string, and forwards document and element events to four hooks a subclass
 * implements. Each parseWith or parseFromInputStream method clears the stored error and calls the
 * matching load method. It returns 0 on success, or -1 after keeping the exception for hasError
 * and getError; the load methods throw instead. Every load builds a fresh XMLReader with external
 * entities turned off and registers this object as handler. Each call overwrites the shared error,
 * parser and input fields.
 */
package ch.dunes.util.xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public abstract class BasicXmlReader implements ContentHandler
{
    //
    // Protected variables
    //
    protected XMLReader parser = null;
    /**
     * The reader and source of the most recent load, left for subclasses to inspect.
     */
    protected InputSource input = null;

    /**
     * Directory under the user home that getOveridePath searches first.
     */
    private static final String dunesPathName = ".vmware";
    private Exception error;
    /**
     * When true, construction sets the SAX driver system property if it is unset.
     */
    private boolean changeSystemProperties = true;

    //
    // Construction
    //
    public BasicXmlReader()
    {
        changeSystemProperties();
    }

    public BasicXmlReader(boolean changeSystemProperties)
    {
        this.changeSystemProperties = changeSystemProperties;
        changeSystemProperties();
    }

    /**
     * The property is JVM-wide, so setting it changes what XMLReaderFactory.createXMLReader
     * returns for every later caller, not only this reader.
     */
    private void changeSystemProperties()
    {
        if (changeSystemProperties
                && (System.getProperty("org.xml.sax.driver") == null))
        {
            String className = "org.apache.xerces.parsers.SAXParser";
            System.out
                    .println("Default XML parser not set, use : " + className);
            System.setProperty("org.xml.sax.driver", className);
        }
    }

    public int parseWithPath(String path)
    {
        this.error = null;
        // A relative path is resolved against the working directory before loading.
        File over = new File(path);
        try
        {
            loadByPath(over.getAbsolutePath());
            return 0;
        }
        catch (Exception e)
        {
            this.error = e;
            return -1;
        }
    }

    public int parseWithName(String resourceName)
    {
        this.error = null;
        // An existing override file takes precedence over the bundled resource of the same name.
        File over = getOveridePath(resourceName);
        try
        {
            if (over != null)
            {
                loadByPath(over.getAbsolutePath());
            }
            else
            {
                loadByResource(resourceName);
            }
            return 0;
        }
        catch (Exception e)
        {
            this.error = e;
            return -1;
        }
    }

    public int parseWithResource(String resourceName)
    {
        this.error = null;
        try
        {
            loadByResource(resourceName);
            return 0;
        }
        catch (Exception e)
        {
            this.error = e;
            return -1;
        }
    }

    public int parseFromInputStream(InputStream in, String encoding)
    {
        this.error = null;
        try
        {
            // The stream is left open; the caller owns it.
            loadByStream(in, encoding);
            return 0;
        }
        catch (Exception e)
        {
            this.error = e;
            return -1;
        }
    }

    public int parseWithContent(String content)
    {
        this.error = null;
        try
        {
            loadByContent(content);
            return 0;
        }
        catch (Exception e)
        {
            this.error = e;
            return -1;
        }
    }

    public boolean hasError()
    {
        return (this.error != null);
    }

    public Exception getError()
    {
        return this.error;
    }

    /**
     * For a.xml it tries a.xml in the dot directory under the user home, then ./a.xml, and returns
     * null when neither exists.
     */
    public static File getOveridePath(String resourceName)
    {
        // Default user dir should be first
        String ext = File.separator + dunesPathName + File.separator
                + resourceName;
        String path = System.getProperty("user.home") + ext;
        File file = new File(path);
        if (!file.exists())
        {
            // Second chance, the current directory
            file = new File("." + File.separator + resourceName);
            System.out.println("Searching file at : " + file.getAbsolutePath());
            if (!file.exists())
            {
                return null;
            }
        }
        return file;
    }

    /**
     * Turns off resolution of external entities on the given parser, keeping
     * the parser defaults when a feature is not supported.
     */
    private static void disableExternalEntities(XMLReader reader)
    {
        // Turns off both external general and external parameter entities; a parser that rejects
        // either feature keeps its default for it, and parsing still goes ahead.
        String[] features = {
                "http://xml.org/sax/features/external-general-entities",
                "http://xml.org/sax/features/external-parameter-entities" };
        for (String feature : features)
        {
            try
            {
                reader.setFeature(feature, false);
            }
            catch (SAXException e)
            {
                // feature not supported by this parser
            }
        }
    }

    /**
     * private method used to load the default or overriden resource xml file
     * 
     * @throws IOException
     * @throws SAXException
     * @throws FileNotFoundException
     */
    private void loadByResource(String resourceName)
            throws FileNotFoundException, SAXException, IOException
    {
        // getClass() is the runtime subclass, so a relative name resolves in the subclass's
        // package; this stream is not closed here.
        InputStream stream = getClass().getResourceAsStream(resourceName);
        this.parser = XMLReaderFactory.createXMLReader();
        disableExternalEntities(this.parser);
        this.parser.setContentHandler(this);
        this.input = new InputSource(stream);
        this.parser.parse(this.input);
    }

    /**
     * load the xml file found at the given path
     * 
     * @throws IOException
     * @throws SAXException
     * @throws FileNotFoundException
     */
    public void loadByPath(String path) throws FileNotFoundException,
            SAXException, IOException
    {
        this.parser = XMLReaderFactory.createXMLReader();
        disableExternalEntities(this.parser);
        this.parser.setContentHandler(this);
        // Read as bytes, so the parser takes the encoding from the XML declaration.
        InputStream stream = new FileInputStream(path);
        try
        {
            this.input = new InputSource(stream);
            this.parser.parse(this.input);
        }
        finally
        {
            // Closed in finally, so a parse error does not leave the file open.
            stream.close();
        }
    }

    /**
     * parse the given xml content
     * 
     * @throws IOException
     * @throws SAXException
     */
    public void loadByContent(String content) throws SAXException, IOException
    {
        this.parser = XMLReaderFactory.createXMLReader();
        disableExternalEntities(this.parser);
        this.parser.setContentHandler(this);
        // A character stream is supplied, so the declared encoding plays no part in decoding it.
        this.input = new InputSource(new StringReader(content));
        this.parser.parse(this.input);
    }

    public void loadByStream(InputStream in, String encoding)
            throws SAXException, IOException
    {
        this.parser = XMLReaderFactory.createXMLReader();
        disableExternalEntities(this.parser);
        this.parser.setContentHandler(this);
        this.input = new InputSource(in);
        // With a null encoding the parser detects it from the bytes and declaration; a non-null
        // one is passed as a hint.
        if (encoding != null)
        {
            this.input.setEncoding(encoding);
        }
        this.parser.parse(this.input);
    }

    //
    // Default implementation for the callback
    //

    public void characters(char[] ch, int start, int length)
            throws SAXException
    {
    }

    public void endDocument() throws SAXException
    {

        this.postProcessDocument();
    }

    public void startDocument() throws SAXException
    {
        // Runs the subclass hook before any element callback, giving it a place to reset state
        // between parses.
        this.preProcessDocument();
    }

    public void endElement(String namespaceUri, String localName, String qName)
            throws SAXException
    {
        // Hooks receive only the local name; namespace and qualified name are dropped, so a:item
        // arrives as item.
        this.processEndElement(localName);
    }

    public void startElement(String namespaceUri, String localName,
            String qName, Attributes atts) throws SAXException
    {
        this.processStartElement(localName, atts);
    }

    /**
     * These remaining callbacks do nothing, so text, whitespace and processing instructions are
     * ignored unless a subclass overrides them.
     */
    public void endPrefixMapping(String prefix) throws SAXException
    {
    }

    public void ignorableWhitespace(char[] ch, int start, int length)
            throws SAXException
    {
    }

    public void processingInstruction(String target, String data)
            throws SAXException
    {
    }

    public void setDocumentLocator(Locator locator)
    {
    }

    public void skippedEntity(String name) throws SAXException
    {
    }

    public void startPrefixMapping(String prefix, String uri)
            throws SAXException
    {
    }

    //
    // abstract method to be implemented by subclasses
    // 

    protected abstract void processStartElement(String elementName,
            Attributes attributes) throws SAXException;

    protected abstract void processEndElement(String elementName)
            throws SAXException;

    protected abstract void postProcessDocument() throws SAXException;

    /**
     * Called from startDocument, before the first processStartElement of each parse.
     */
    protected abstract void preProcessDocument() throws SAXException;
}
