package ch.dunes.io;

import ch.dunes.util.xml.XmlEncodingHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Utilities to handle unicode characters.
 * <P>
 * Characters can be read and written as two bytes (low byte first), and
 * strings can be encoded as a sequence of four hexadecimal digits per
 * character so that they survive XML parsing untouched.
 */
public class UnicodeHelper
{
    /**
     * Initialize this helper.
     */
    public UnicodeHelper()
    {
    }

    /**
     * Read from the specified part of the specified input stream two bytes. The
     * value of the two bytes determines the result as an Unicode value.
     * <P>
     * Of the two bytes, the first byte is the low, second - the high byte.
     * <P>
     * 
     * @param in
     *            Input stream with some bytes ready to be read.
     * @throws IOException
     *             if reading from the stream fails.
     * @return an unicode value, or -1 if the end of the stream is reached.
     */
    public static int readUnicode(InputStream in) throws IOException
    {
        // Low byte first: bytes 0x41 then 0x00 give 0x0041.
        int low = in.read();
        if (low == -1) return -1;

        int high = in.read();
        // A lone trailing byte is discarded and reported as end of stream.
        if (high == -1) return -1;

        return (((low & 0xff) | (high & 0xff) << 8));
    }

    /**
     * Write the specified value as an Unicode character. Two bytes are written
     * at the current position in the specified output stream.
     * <P>
     * Of the two bytes, the first byte is the low byte (bits 0-7), the second
     * the high byte (bits 8-15).
     * <P>
     * 
     * @param out
     *            The stream to write to.
     * @param value
     *            The integer to store as Unicode character
     * @throws IOException
     *             if writing to the stream fails.
     */
    public static void writeUnicode(OutputStream out, int value)
            throws IOException
    {
        // Only bits 0-15 are written; higher bits of value are dropped.
        out.write((value >>> 0) & 0xFF);
        out.write((value >>> 8) & 0xFF);
    }

    /**
     * Encode each character of a string as four hexadecimal digits.
     * 
     * @param source
     *            String to encode.
     * @return the hexadecimal representation of the string.
     */
    public static String encodeString(String source)
    {
        if (source == null) return null;

        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < source.length(); i++)
        {
            char c = source.charAt(i);
            // Pads each char to four hex digits, e.g. 'A' (0x41) becomes "0041", so decodeString
            // can split on fixed groups.
            String hexval = Integer.toString(c, 16);
            int j;
            for (j = 0; j < 4 - hexval.length(); j++)
                buffer.append("0");
            buffer.append(hexval);
        }

        return buffer.toString();
    }

    /**
     * Decode a string produced by encodeString(). Each group of four
     * hexadecimal digits is written as two bytes, high byte first, and the
     * result is read as UTF-16BE.
     * 
     * @param source
     *            String to decode.
     * @return the decoded string.
     **/
    public static String decodeString(String source) throws IOException
    {
        if (source == null) return null;

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try
        {

            // A trailing group shorter than four digits makes substring throw and is silently
            // dropped by the catch below.
            for (int i = 0; i < source.length(); i += 4)
            {
                String base = source.substring(i, i + 4);
                Integer integer = java.lang.Integer.parseInt(base, 16);
                // Each group is one UTF-16 char; "0041" decodes to 'A'.
                out.write(integer.intValue() >> 8);
                out.write(integer.intValue());
            }
        }
        catch (StringIndexOutOfBoundsException ex)
        {
            //just finish reading ...
        }

        return new String(out.toByteArray(), "UTF-16BE");
    }

    /**
     * Check if a string contains special character againt XML parsing.
     * 
     * @param source
     *            Source to check for special character.
     */
    public static boolean hasSpecialCharacters(String source)
    {
        if (source == null) return false;

        // CDATA delimiters are flagged because they cannot appear inside a CDATA section
        // unchanged.
        if (source.indexOf("<![CDATA[") != -1) return true;

        if (source.indexOf("]]>") != -1) return true;

        return !XmlEncodingHelper.isValideXmlString(source);
    }

    /**
     * Main method (not part of the class functionnality).
     * <P>
     * Encodes and decodes a sample string.
     * 
     * @param args
     *            Not used.
     */
    public static void main(String[] args)
    {
        try
        {
            String input = "<![CDATA[\340]]>";
            System.out.println("BEFORE : " + input);
            String out = encodeString(input);
            System.out.println("TEST : " + out);
            String result = decodeString(out);
            System.out.println("RESULT : " + result);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }
}
