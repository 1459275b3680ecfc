package ch.dunes.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class StringUtil {

    static Logger log = Logger.getLogger(StringUtil.class);
    private static String SEPARATOR = "[: /\\_\\.&\\-@]";
    private static final String HEX_DIGITS = "0123456789abcdef";

    private StringUtil() {
        throw new IllegalStateException("StringUtil cannot be instantiated.");
    }

    /**
     * Remove HTML tag using regex.
     *
     * @param toRemove  the text which containes HTML tag
     * @param exception (optional) a list of allowed tags. Example : "strong", "b", "em". Note that you must only allow tag names without any attribute.
     */
    public static String removeHtmlTag(CharSequence toRemove, CharSequence... exception) {
        // A tag is '<', an optional '/', optional spaces, a first character that is neither a digit,
        // a space nor '>', then anything up to '>'; "a < 3 >" is not a tag because of the digit.
        Pattern htmlTagRegexp = Pattern.compile("</?\\s*[^0-9>\\s][^>]*>");
        Matcher htmlTagMatcher = htmlTagRegexp.matcher(toRemove);
        // if there are exceptions
        if (exception != null && exception.length > 0) {
            // contruct the pattern
            StringBuilder exBuilder = new StringBuilder();
            exBuilder.append("(");
            for (CharSequence ex : exception) {
                exBuilder.append(ex + "|");
            }
            // replace the last | with a )
            exBuilder.replace(exBuilder.length() - 1, exBuilder.length(), ")");
            // exBuilder may contains ":" in case of namespace
            Pattern exceptionTagPattern = Pattern.compile("<[/\\s]*" + exBuilder.toString().replace(":", "\\:") + "[\\s/>]");

            // now replace the non allowed tags
            StringBuffer result = new StringBuffer();
            while (htmlTagMatcher.find()) {
                Matcher exceptionTagMatcher = exceptionTagPattern.matcher(htmlTagMatcher.group());
                if (exceptionTagMatcher.find()) {
                    htmlTagMatcher.appendReplacement(result, Matcher.quoteReplacement(htmlTagMatcher.group()));
                } else {
                    htmlTagMatcher.appendReplacement(result, "");
                }
            }
            // Without appendTail the text after the last tag would be lost.
            htmlTagMatcher.appendTail(result);
            return result.toString();
        }
        // Remove all tags
        return htmlTagMatcher.replaceAll("");
    }

    /**
     * Cleanup a text containing HTML tags. The text can be plain text we want to keep special characters &lt; and &amp;
     *
     * @param input the text which containes  HTML tag
     */
    public static String cleanupTextContainingHtml(CharSequence input) {
        // Only an '&' followed by whitespace is escaped, so existing entities such as "&amp;" or
        // "&lt;" are left alone.
        Pattern ampPattern = Pattern.compile("&[\\s]");
        Matcher ampMatcher = ampPattern.matcher(input);
        String output = ampMatcher.replaceAll("&amp; ");
        // now look for the non autorized character <
        Pattern ltPattern = Pattern.compile("<([^/a-z])");
        Matcher ltMatcher = ltPattern.matcher(output);
        output = ltMatcher.replaceAll("&lt;$1");

        return output;
    }

    /**
     * Transform a raw HTML text to secure HTML input
     *
     * @param input the text which containes  HTML tag
     */
    public static String toSecureHtml(CharSequence input) {
        if (input == null) {
            return null;
        }
        if (input.length() == 0) {
            return "";
        }

        // remove awful tags
        String parsedInput = cleanupTextContainingHtml(removeHtmlTag(input, "strong", "b", "i", "em", "br", "code"));

        // remove attribute of <xxx attr="" attr="">
        Pattern removeAttributePattern = Pattern.compile("(<[a-zA-Z0-9:_-]+)(\\s+[^>]*?)(/?>)");
        Matcher removeAttributeMatcher = removeAttributePattern.matcher(parsedInput);
        return removeAttributeMatcher.replaceAll("$1$3");
    }

    /**
     * Converts the provided string to PascalCase format, i.e. for use
     * in literal class names
     *
     * <table border="1">
     * <tr><td><b>Input string:</b></td><td><b>Output string:</b></td></tr>
     * <tr><td>color         </td><td>Color         </td></tr>
     * <tr><td>hello world   </td><td>HelloWorld    </td></tr>
     * <tr><td>hel-/lo_ worl</td><td>HelLoWorl     </td></tr>
     * <tr><td>HelloWorld    </td><td>HelloWorld    </td></tr>
     * </table>
     *
     * Returns null if the string provided is null
     *
     * @param value instance of the {@link String} to transform
     */
    public static String toClassCase(String value) {
        if (value == null) {
            return null;
        }
        return toCamelCase(value);
    }

    /**
     * Converts the provided string to PascalCase format, i.e. for use
     * in literal class names
     *
     * <table border="1">
     * <tr><td><b>Input string:</b></td><td><b>Output string:</b></td></tr>
     * <tr><td>color         </td><td>Color         </td></tr>
     * <tr><td>hello world   </td><td>HelloWorld    </td></tr>
     * <tr><td>hel-/lo_world</td><td>HelLoWorld    </td></tr>
     * <tr><td>HelloWorld    </td><td>HelloWorld    </td></tr>
     * </table>
     *
     * Returns null if the input string is null
     *
     * @param value instance of the {@link String} to transform
     */
    public static String toCamelCase(String value) {
        if (value == null) {
            return null;
        }
        StringBuffer result = new StringBuffer();
        // Going through underscore case first splits on capitals, so "HelloWorld" becomes
        // "hello_world" and then "HelloWorld".
        String[] words = toUnderscoreCase(value).toLowerCase().split(SEPARATOR);
        for (String w : words) {
            // Empty pieces come from separators at the start or next to each other and are
            // skipped.
            if (w.length() > 0) {
                result.append(w.substring(0, 1).toUpperCase());
                if (w.length() > 1) result.append(w.substring(1).toLowerCase());
            }
        }

        return result.toString();
    }

    /**
     * Converts the provided string to UPPER format, i.e. for use
     * in literal constant names
     *
     * <table border="1">
     * <tr><td><b>Input string:</b></td><td><b>Output string:</b></td></tr>
     * <tr><td>color         </td><td>COLOR         </td></tr>
     * <tr><td>hello world   </td><td>HELLO_WORLD   </td></tr>
     * <tr><td>hel-/lo_world </td><td>HEL_LO_WORLD  </td></tr>
     * <tr><td>HelloWorld    </td><td>HELLO_WORLD   </td></tr>
     * </table>
     *
     * Returns null if the input string is null
     *
     * @param value instance of the {@link String} to transform
     */
    public static String toConstantCase(String value) {
        if (value == null) {
            return null;
        }
        return toUnderscoreCase(value).toUpperCase();
    }

    /**
     * Converts the provided string to title format, i.e. for use
     * in titles
     *
     * <table border="1">
     * <tr><td><b>Input string:</b></td><td><b>Output string:</b></td></tr>
     * <tr><td>colors        </td><td>Colors        </td></tr>
     * <tr><td>hello world   </td><td>Hello World   </td></tr>
     * <tr><td>hel-/lo_world </td><td>Hel Lo World  </td></tr>
     * <tr><td>HelloWorld    </td><td>Hello World   </td></tr>
     * </table>
     *
     * Returns null if the input string is null
     *
     * @param value instance of the {@link String} to transform
     */
    public static String toTitleCase(String value) {
        if (value == null) {
            return null;
        }
        // The loop condition is index > 0, so a leading '_' stops the loop and no later '_' is
        // replaced.
        StringBuffer result = new StringBuffer(toUnderscoreCase(value));
        int index = result.indexOf("_");
        while (index > 0) {
            result.replace(index, index + 1, " ");
            // The character after the space is upper-cased; the conversion never leaves '_' as the
            // last character of a string longer than one, so index + 2 stays in range.
            result.replace(index + 1, index + 2, result.substring(index + 1, index + 2).toUpperCase());
            index = result.indexOf("_");
        }
        if (result.length() > 0) {
            result.replace(0, 1, result.substring(0, 1).toUpperCase());
        }

        return result.toString();
    }

    /**
     * Converts the provided string to method format, i.e. thisIsAMethodName
     *
     * <table border="1">
     * <tr><td><b>Input string:</b></td><td><b>Output string:</b></td></tr>
     * <tr><td>colors        </td><td>colors        </td></tr>
     * <tr><td>hello world   </td><td>helloWorld    </td></tr>
     * <tr><td>hel-/lo_world </td><td>helLoWorld    </td></tr>
     * <tr><td>HelloWorld    </td><td>helloWorld    </td></tr>
     * </table>
     *
     * Returns null if the input string is null
     *
     * @param value instance of the {@link String} to transform
     */
    public static String toMethodCase(String value) {
        if (value == null) {
            return null;
        }
        StringBuffer result = new StringBuffer(toCamelCase(value));
        if (result.length() > 0) {
            result.replace(0, 1, result.substring(0, 1).toLowerCase());
        }

        return result.toString();
    }

    /**
     * Converts the provided string to XML case, i.e. see-this-is-the-style
     *
     * <table border="1">
     * <tr><td><b>Input string:</b></td><td><b>Output string:</b></td></tr>
     * <tr><td>colors        </td><td>colors        </td></tr>
     * <tr><td>hello world   </td><td>hello-world   </td></tr>
     * <tr><td>hel-/lo_world </td><td>hel-lo-world  </td></tr>
     * <tr><td>HelloWorld    </td><td>hello-world   </td></tr>
     * </table>
     *
     * Returns null if the input string is null
     *
     * @param value instance of the {@link String} to transform
     */
    public static String toXmlCase(String value) {
        if (value == null) {
            return null;
        }
        return toUnderscoreCase(value).replace("_", "-");
    }

    /**
     * Converts the provided string to point case, i.e. see.this.is.the.style
     *
     * <table border="1">
     * <tr><td><b>Input string:</b></td><td><b>Output string:</b></td></tr>
     * <tr><td>colors        </td><td>colors        </td></tr>
     * <tr><td>hello world   </td><td>hello.world   </td></tr>
     * <tr><td>hel-/lo_world </td><td>hel.lo.world  </td></tr>
     * <tr><td>HelloWorld    </td><td>hello.world   </td></tr>
     * </table>
     *
     * Returns null if the input string is null
     *
     * @param value instance of the {@link String} to transform
     */
    public static String toPointCase(String value) {
        if (value == null) {
            return null;
        }
        return toUnderscoreCase(value).replace("_", ".");
    }

    /**
     * Converts a string to underscore case, i.e. this_is_the_style
     */
    public static String toUnderscoreCase(String value) {
        if (value == null) {
            return null;
        }

        StringBuffer newString = new StringBuffer();


        String lastChar = null;
        boolean lastCharIsASeparator = false;

        for (char c : value.toCharArray()) {
            // Each character is matched against SEPARATOR as its own regex, which compiles a
            // pattern per character.
            if (String.valueOf(c).matches(SEPARATOR)) {
                // Runs of separators collapse into a single '_': "a -/b" gives "a_b".
                if (lastCharIsASeparator) {
                    continue;
                }
                c = '_';
                lastCharIsASeparator = true;
            } else {
                lastCharIsASeparator = false;
            }

            // An underscore goes before a capital only when the previous character is not a
            // capital or '_', so "HTTPServer" gives "httpserver" and "HelloWorld" gives
            // "hello_world".
            if (String.valueOf(c).matches("[A-Z]") && lastChar != null && lastChar.matches("([^A-Z_])")) {
                newString.append('_');
            }
            newString.append(c);
            lastChar = String.valueOf(c);
        }
        // removing last '_'.
        int lastIndex = newString.length() - 1;
        // A trailing '_' is dropped unless it is the only character; a leading '_' is kept.
        if (lastIndex > 0 && newString.lastIndexOf("_") == lastIndex) {
            newString.delete(lastIndex, lastIndex + 1);
        }
        return newString.toString().toLowerCase();
    }


    /**
     * Splits the string according to the separator.
     *
     * @return The splits of this string.
     */
    public static Vector<String> stringSeparateByString(String source, String separator) {

        Vector<String> v = new Vector<String>();

        // StringTokenizer treats every character of separator as a delimiter on its own and skips
        // empty tokens, so "a,,b" with "," gives two tokens.
        StringTokenizer st = new StringTokenizer(source, separator);

        while (st.hasMoreTokens()) {

            v.add(st.nextToken());
        }
        return v;
    }

    /**
     * Returns the MD5 of the input string.
     */
    public static String toMd5(String text) {

        if (text == null) {

            return null;
        }

        // getBytes uses the platform default charset, so non-ASCII text can hash differently on
        // another machine.
        byte[] source = text.getBytes();

        StringBuffer result = new StringBuffer();

        try {
            MessageDigest msgDigest = MessageDigest.getInstance("MD5");

            byte[] md5 = msgDigest.digest(source);

            for (int i = 0; i < md5.length; i++) {

                // Masking turns the signed byte into 0..255, so b >>> 4 and b & 0xF are both
                // 0..15; byte -1 gives 255, which is "ff".
                int b = md5[i] & 0xFF;
                result.append(HEX_DIGITS.charAt(b >>> 4)).append(HEX_DIGITS.charAt(b & 0xF));
            }
            return result.toString();

        } catch (NoSuchAlgorithmException e) {

            log.error("MD5 converter not found.", e);
        }
        return null;
    }

    public static boolean isBlank(String value) {
        // Only null or the empty string count; "  " is not blank.
        return value == null || value.length() == 0;
    }

    public static boolean isBlank(char[] value) {
        return value == null || value.length == 0;
    }

    /**
     * Returns true when the value holds at least one character that is not whitespace.
     */
    public static boolean hasText(String value) {
        return value != null && value.trim().length() > 0;
    }

    public static byte[] toUTF8Bytes(String value) {
        return value == null ? null : value.getBytes(StandardCharsets.UTF_8);
    }

    public static String addSpaceAfterComma(String value) {
        if (value == null) {
            return null;
        }
        // split drops trailing empty strings, so "a,b," gives "a, b" and the last comma is lost.
        String[] array = value.split(",");
        String result = array[0];
        for (int i = 1; i < array.length; i++) {
            // A piece that already starts with a space only gets the comma back, so no double
            // space appears.
            if (array[i].startsWith(" ")) {
                result = result.concat(",");
            } else {
                result = result.concat(", ");
            }
            result = result.concat(array[i]);
        }
        return result;
    }

}
