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
            int c = reader.read();
            while (c != -1)
            {
                // Casting to char limits each value to 16 bits, so the supplementary range check
                // below is never reached from here.
                if (isValideXmlCharacter((char) c) == false)
                {
                    return false;
                }
                c = reader.read();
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
        // Only reachable with int input; a surrogate pair read as two chars fails the first range
        // and gets rejected.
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
            int c = reader.read();
            while (c != -1)
            {
                // Drops each character that fails the check; the two chars of a surrogate pair are
                // each rejected, so characters above 0xFFFF are removed.
                if (isValideXmlCharacter((char) c))
                {
                    writer.write(c);
                }
                c = reader.read();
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
            int c = reader.read();
            while (c != -1)
            {
                if (isValideXmlCharacter(c))
                {
                    writer.write(c);
                }
                else
                {
                    System.err.println("Found invalide xml character : "
                            + Integer.toString(c, 16));
                }
                c = reader.read();
            }
        }
        // This should never happens since reader/writer
        // targets are StringBuffer
        catch (IOException e)
        {
            e.printStackTrace();
        }
        // Does not add CDATA markers and leaves "]]>" unchanged; it only filters characters.
        buffer.append(writer.getBuffer());
    }
}
