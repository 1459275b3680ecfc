package ch.dunes.util.xml;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

/**
 * Xml Tool helper
 * 
 */
public class XmlEncodingHelper
{
    /**
     * Tell if the string is a valide xml
     * string content for characters
     * 
     * @param value
     *            the String to test
     * @return true if the string
     *         could be part of a XML document
     */
    public static boolean isValideXmlString(String value)
    {
        StringReader reader = new StringReader(value);

        try
        {
            int c = readCodePoint(reader);
            while (c != -1)
            {
                if (isValideXmlCharacter(c) == false)
                {
                    return false;
                }
                c = readCodePoint(reader);
            }
            return true;
        }
        // This should never happens since reader/writer
        // targets are StringBuffer
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Tell if a character is a valide xml
     * content
     * 
     * @param c
     * @return
     */
    public static boolean isValideXmlCharacter(int c)
    {
        // Allowed characters follow the XML 1.0 Char production; the checks here cover the ranges
        // in the order they are listed in the code.
        if ((c >= 0x20) && (c <= 0xD7FF))
        {
            // range : [\#x20-\#xD7FF]
            return true;
        }
        if (c == 0x9)
        {
            // character : TABULATION
            return true;
        }
        if (c == 10)
        {
            // character : LINE_FEED
            return true;
        }
        if (c == 13)
        {
            // character : CARRIAGE_RETURN
            return true;
        }
        if ((c >= 0xE000) && (c <= 0xFFFD))
        {
            // range : [\#xE000-\#xFFFD]
            return true;
        }
        if ((c >= 0x10000) && (c <= 0x0010FFFF))
        {
            // range : [\#x10000-\#x10FFFF]
            return true;
        }
        // Invalide character
        return false;
    }

    /**
     * Removed characters that are not allowed in
     * xml document
     * 
     * @param value
     *            the source string
     * @return the cleaned string
     */
    public static String convertToValideXmlString(String value)
    {
        StringReader reader = new StringReader(value);
        StringWriter writer = new StringWriter();

        try
        {
            int c = readCodePoint(reader);
            while (c != -1)
            {
                // Drops each character that fails the check.
                if (isValideXmlCharacter(c))
                {
                    writer.write(Character.toChars(c));
                }
                c = readCodePoint(reader);
            }
        }
        // This should never happens since reader/writer
        // targets are StringBuffer
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return writer.getBuffer().toString();
    }

    /**
     * Append to a valide CDATA section the string value
     * 
     * @param buffer
     * @param value
     */
    public static void appendValideCDATA(StringBuffer buffer, String value)
    {
        StringReader reader = new StringReader(value);
        StringWriter writer = new StringWriter();

        try
        {
            int c = readCodePoint(reader);
            while (c != -1)
            {
                if (isValideXmlCharacter(c))
                {
                    writer.write(Character.toChars(c));
                }
                else
                {
                    System.err.println("Found invalide xml character : "
                            + Integer.toString(c, 16));
                }
                c = readCodePoint(reader);
            }
        }
        // This should never happens since reader/writer
        // targets are StringBuffer
        catch (IOException e)
        {
            e.printStackTrace();
        }
        // Does not add CDATA markers; a "]]>" in the value is split over two CDATA sections.
        buffer.append(writer.getBuffer().toString().replace("]]>", "]]]]><![CDATA[>"));
    }

    /**
     * Read the next character, a surrogate pair as the one
     * character it encodes
     * 
     * @param reader
     * @return the character, or -1 at the end
     */
    private static int readCodePoint(StringReader reader) throws IOException
    {
        int c = reader.read();
        if (Character.isHighSurrogate((char) c))
        {
            reader.mark(1);
            int low = reader.read();
            if ((low != -1) && Character.isLowSurrogate((char) low))
            {
                return Character.toCodePoint((char) c, (char) low);
            }
            reader.reset();
        }
        return c;
    }
}
