package ch.dunes.util.xml;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Simple XML Element parser that allow attributes to be
 * accessed as a standard java.util.Hashtable.
 * 
 */
public class XmlPropertyElement extends Hashtable<String, String> implements
        ContentHandler
{

    private static final long serialVersionUID = 1L;
    private String xmlString = null;
    private String xmlName = null;

    /**
     * Constructor initialized with an XML string
     * 
     * @param xmlString
     *            a "<XmlName att=value..../>" XmlString to parse
     */
    public XmlPropertyElement(String xmlString)
    {
        super();
        this.xmlString = xmlString;
        // Parse errors are swallowed and leave the table empty.
        parseXmlString(xmlString);
    }

    /**
     * Constructor initialized with an element name and its attribute values
     * 
     * @param xmlName
     *            the element name
     * @param content
     *            the attribute values, null values are skipped
     */
    public XmlPropertyElement(String xmlName, Dictionary<String, Object> content)
    {
        super();
        if (xmlName == null)
        {
            throw new IllegalArgumentException("XML Name cannot be null !");
        }

        if (content != null)
        {
            Enumeration<String> i = content.keys();
            while (i.hasMoreElements())
            {
                String k = i.nextElement();

                if (content.get(k) != null)
                {
                    String v = String.valueOf(content.get(k));
                    setValue(k, v);
                }
            }
        }
        // Set after setValue so the cached string stays null and is built on first request.
        this.xmlName = xmlName;
    }

    public XmlPropertyElement(InputStream xmlStream)
    {
        super();
        parseXmlString(xmlStream);
        // Builds the string right away, so the cache holds the parsed result.
        generateXmlString();
    }

    /**
     * get this property as XML String
     * 
     * @return a string as xml attribute string
     */
    public String getXmlString()
    {
        if (xmlString == null)
        {
            generateXmlString();
        }
        return xmlString;
    }

    private void generateXmlString()
    {
        // Attribute order follows Hashtable iteration, not insertion.
        StringBuffer result = new StringBuffer("<" + xmlName);
        Enumeration<String> loop = keys();
        while (loop.hasMoreElements())
        {
            String key = loop.nextElement();
            String value = getValue(key);
            result.append(" " + key + "=\"" + convertXmlString(value) + "\"");
        }// end while
        result.append("/>");
        xmlString = result.toString();
    }

    private void parseXmlString(String value)
    {
        // The string is encoded as UTF-8, which the parser reads when no other encoding is
        // declared.
        ByteArrayInputStream input = new ByteArrayInputStream(
                value.getBytes(StandardCharsets.UTF_8));
        parseXmlString(input);
    }

    private void parseXmlString(InputStream xmlStream)
    {
        try
        {
            XMLReader parser = null;
            parser = XMLReaderFactory.createXMLReader();
            disableExternalEntities(parser);
            parser.setContentHandler(this);
            parser.parse(new InputSource(xmlStream));
        }
        catch (Exception e)
        {
            // On any failure all attributes read so far are removed, but xmlName may already hold
            // the parsed name.
            this.clear();
        }
    }

    /**
     * Turns off resolution of external entities on the given parser, keeping
     * the parser defaults when a feature is not supported.
     */
    private static void disableExternalEntities(XMLReader reader)
    {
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
     * get the value as xml att
     * 
     * @param key
     *            the key
     * @return the value or null
     */
    public String getValue(String key)
    {
        return get(key);
    }

    /**
     * set the key and value
     * 
     * @param key
     *            the key of value
     * @param value
     *            the value
     */
    public void setValue(String key, String value)
    {
        put(key, value);
        // Any change drops the cached string so it gets rebuilt on the next request.
        xmlString = null;
    }

    /**
     * convert an attribute value for xml &#38; &#34; &#60; components instead of "&", '"', "<",
     * and references for tab, line feed and carriage return, which a parser turns to spaces
     * 
     * @param src
     * @return
     */
    private static String convertXmlString(String src)
    {
        // Example: x&"y" becomes x&#38;&#34;y&#34;.
        return src.replace("&", "&#38;").replace("\"", "&#34;").replace("<", "&#60;")
                .replace("\t", "&#9;").replace("\n", "&#10;").replace("\r", "&#13;");
    }

    /*****************************************************************************
     * 
     * SAX callbacks
     */

    public void characters(char[] ch, int start, int length)
            throws SAXException
    {
    }

    public void endDocument() throws SAXException
    {
        postProcessDocument();
    }

    public void startDocument() throws SAXException
    {
    }

    public void endElement(String namespaceUri, String localName, String qName)
            throws SAXException
    {
        processEndElement(localName);
    }

    public void startElement(String namespaceUri, String localName,
            String qName, Attributes atts) throws SAXException
    {
        processStartElement(localName, atts);
    }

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

    /*****************************************************************************
     * 
     * more Private method
     */

    private void processStartElement(String elm, Attributes att)
            throws SAXException
    {
        // With nested elements the last start tag wins for the name, and attributes from all of
        // them are merged.
        this.xmlName = elm;
        int max = att.getLength();
        for (int t = 0; t < max; t++)
        {
            this.setValue(att.getLocalName(t), att.getValue(t));
        }// end for t
    }

    private void processEndElement(String elm) throws SAXException
    {

    }

    private void postProcessDocument() throws SAXException
    {

    }

    public static void main(String[] args)
    {
        XmlPropertyElement elm = new XmlPropertyElement("<TEST name=\"hello\"/>");

        Enumeration<String> loop = elm.keys();
        while (loop.hasMoreElements())
        {
            Object k = loop.nextElement();
            System.out.println(k + " == " + elm.get(k));
        }
    }
}
