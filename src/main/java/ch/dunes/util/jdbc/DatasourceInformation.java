/*
 * Holds the four JDBC connection settings (driver class, URL, user, password), either passed in
 * directly or pulled out of a datasource XML file by a plain text search for fixed tag names. The
 * file constructor reads the whole file into one string, extracts each tag's text in turn and
 * throws on the first missing entry. After that, driver, URL and user are non-null, and the
 * password is non-null unless it names an unset system property. The getters expose the values,
 * and the dialect lookup is keyed on the URL.
 */
package ch.dunes.util.jdbc;

import ch.dunes.util.db.HibernateConfigurationOverwrite;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class DatasourceInformation
{
    // /////////////////////////////////////////////////////
    // //////////////////////////// Constructors
    // /////////////////////////////////////////////////////
    /**
     * Creates a new <code>DatasourceInformation</code>.
     * 
     * @param filename
     *            Path of the file to parse.
     */
    public DatasourceInformation(String filename) throws IOException
    {
        // A missing tag ends construction with an IllegalStateException, while a failure to open
        // or read the file surfaces as an IOException from this constructor.
        parseDatasourceFile(filename);
    }

    /**
     * Creates a new <code>DatasourceInformation</code> from the given values.
     * 
     * @param driver
     *            JDBC driver class name
     * @param url
     *            JDBC connection URL
     * @param user
     *            database user
     * @param password
     *            database password
     */
    public DatasourceInformation(String driver, String url, String user,
        String password)
    {
        // Values are stored as given, with no null check and no "${...}" resolution for the
        // password, unlike the file constructor.
        this.driver = driver;
        this.url = url;
        this.user = user;
        this.password = password;
    }

    // /////////////////////////////////////////////////////
    // //////////////////////////// Attributes
    // /////////////////////////////////////////////////////
    /**
     * Driver attribute
     */
    private String driver;

    public String getDriver()
    {
        return driver;
    }

    /**
     * URL attribute
     */
    private String url;

    public String getUrl()
    {
        return url;
    }

    /**
     * User attribute
     */
    private String user;

    public String getUser()
    {
        return user;
    }

    /**
     * Password attribute
     */
    private String password;

    public String getPassword()
    {
        return password;
    }

    /**
     * @return the hibernate dialect for the URL, or null when the database
     *         type is not known
     */
    public String getHibernateDialect()
    {
        return HibernateConfigurationOverwrite.getHibernateDialectForURL(url);
    }

    // /////////////////////////////////////////////////////
    // //////////////////////////// Private Methods
    // /////////////////////////////////////////////////////
    private void parseDatasourceFile(String filename) throws IOException
    {
        String content = getContentOfFile(filename);
        if (content == null)
            throw new IOException(
                "Can't process datasource file, file is empty");

        // Driver
        this.driver = getValueForTag("driver-class", content);
        // The checks run in tag order, so a file lacking both driver-class and password reports
        // only driver-class.
        if (this.driver == null)
            throw new IllegalStateException(
                "'driver-class' entry not set in datasource file");

        // Url
        this.url = getValueForTag("connection-url", content);
        if (this.url == null)
            throw new IllegalStateException(
                "'connection-url' entry not set in datasource file");

        // User
        this.user = getValueForTag("user-name", content);
        if (this.user == null)
            throw new IllegalStateException(
                "'user-name' entry not set in datasource file");

        // Password
        this.password = getValueForTag("password", content);
        if (this.password == null)
            throw new IllegalStateException(
                "'password' entry not set in datasource file");

        // a "${name}" password is resolved from the system property "name"
        if (password.startsWith("${"))
        {
            // Only the "${" prefix is tested, and the last character is dropped whatever it is;
            // for example "${db.pass}" gives substring(2, 9) = "db.pass", and if that property is
            // unset the password becomes null.
            String propName = password.substring(2, password.length() - 1);
            this.password = System.getProperty(propName);
        }
    }

    private String getContentOfFile(String fileName) throws IOException
    {
        File file = new File(fileName);
        FileInputStream in = new FileInputStream(fileName);
        InputStreamReader inputStreamReader = new InputStreamReader(in, "UTF-8");
        char[] buff = new char[(int) file.length()];
        // A single read() may fill only part of the buffer.
        try
        {
            inputStreamReader.read(buff);
        }
        finally
        {
            // Closing the reader also closes the underlying FileInputStream.
            inputStreamReader.close();
        }

        return new String(buff);
    }

    private String getValueForTag(String xmlTag, String content)
    {
        String beginTag = "<" + xmlTag + ">";
        String endTag = "</" + xmlTag + ">";

        // Only the first occurrence counts, and the tag must appear exactly as "<name>", with no
        // attributes or whitespace inside the brackets.
        int beginIndex = content.indexOf(beginTag);
        if (beginIndex != -1)
        {
            int endIndex = content.indexOf(endTag, beginIndex);
            if (endIndex != -1)
            {
                // Example: in "<user-name>sa</user-name>" the begin tag is 11 characters at index
                // 0 and the end tag starts at 13, so substring(11, 13) = "sa"; whitespace inside
                // the element is kept, not trimmed.
                return content.substring(beginIndex + beginTag.length(),
                    endIndex);
            }
        }

        return null;
    }

    /**
     * used for test
     */
    public static void main(String[] args)
    {
        try
        {
            DatasourceInformation dsInfo = new DatasourceInformation(
                "C:/Apps/VS-O.v3.0/app-server/server/vmo/deploy/vmo-server/vmo-ds.xml");

            System.out.println("Driver: '" + dsInfo.getDriver() + "'");
            System.out.println("Url: '" + dsInfo.getUrl() + "'");
            System.out.println("Username: '" + dsInfo.getUser() + "'");
            // The password is masked, so only whether it is set shows.
            System.out.println("Password: '" + (dsInfo.getPassword() != null ? "****" : null) + "'");
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
}
