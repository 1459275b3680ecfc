package com.vmware.o11n.util;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Basic parser of the jdbc connection string.
 * It processes the url, extract information as host, port, db name and so on
 */
public class JdbcUrlParser {

  /**
   * Providers of the data base for which the class could work
   */
  public enum Provider {
    ORACLE,
    SQL_SERVER,
    POSTGRES,
    EMBEDDED;

    /**
     * Construct the enum constant that refers to the data base provider
     *
     * @param providerName - string representation of data base provider
     * @return the enum constant that represent the given provider name
     */
    public static Provider getProvider(String providerName) {
      switch (providerName.toLowerCase()) {
        case "postgresql":
          return POSTGRES;
        case "oracle":
          return ORACLE;
        case "derby":
          return EMBEDDED;
        case "jtds:sqlserver":
          return SQL_SERVER;
        default:
          throw new IllegalArgumentException("Allowed provider names are: postgresql, oracle, derby, jtds:sqlserver");
      }
    }
  }

  private static final Pattern subprotocolPattern = Pattern.compile("^\\s*jdbc:(oracle|postgresql|derby|jtds:sqlserver):.*", Pattern.CASE_INSENSITIVE);
  private static Map<Provider, Pattern> connectionUriRegexp = new HashMap<>();

  // the code initialises the connectionUriRegexp variable that is static

  static {
    connectionUriRegexp.put(Provider.ORACLE,
        Pattern.compile(
            // --(0)-Start of string
            // --java string '\\s', means match white-space character (space, tab, new line).
            // --'?:' means non-capturing group
            // --'?i:' means independent of the case of the string
            // -- hostname is composed of all non-whitespace symbols (letters, digits, etc)
            "^\\s*(?i:jdbc\\:oracle\\:thin)\\:@\\s*"
/* 0 */ + "\\(\\s*(?i:description)\\s*=\\s*\\s*"
/* 1 */ + "\\(\\s*(?i:address_list)\\s*=\\s*\\s*"
/* 2 */ + "\\(\\s*(?i:address)\\s*=\\s*"
/* 3 */ + "(\\s*\\(\\s*(?i:protocol)\\s*=\\s*(?i:(tcp|tcps))\\s*\\)"
/* 4 */ + "|\\s*\\(\\s*(?i:host)\\s*=\\s*(\\S*)\\s*\\)"
/* 5 */ + "|\\s*\\(\\s*(?i:port)\\s*=\\s*(\\d*)\\s*\\)){3}\\s*\\)\\s*\\)"
/* 6 */ + "\\s*\\(\\s*(?i:connect_data)\\s*=\\s*\\s*\\(\\s*(?i:service_name)\\s*=\\s*(\\S*)\\s*\\)\\s*\\s*\\)\\s*\\)"
/* 7 */ + "\\s*$")
    );

    connectionUriRegexp.put(Provider.SQL_SERVER,
        Pattern.compile(
            // --(0)-Start of string
            // --java string '\\s', means match white-space character (space, tab, new line).
            // --'?:' means non-capturing group
            // --'?i:' means independent of the case of the string
            // -- hostname is composed of all non-whitespace symbols (letters, digits, etc)
            "^\\s*(?i:jdbc\\:jtds\\:sqlserver\\://)(\\S*)\\:(\\d*)/(\\S*)\\s*$"));

    connectionUriRegexp.put(Provider.POSTGRES,
        Pattern.compile(
            // --(0)-Start of string
            // --java string '\\s', means match white-space character (space, tab, new line).
            // --'?:' means non-capturing group
            // --'?i:' means independent of the case of the string
            // -- hostname is composed of all non-whitespace symbols (letters, digits, etc)
            "^\\s*(?i:jdbc\\:postgresql)\\:(//(\\S*)\\:(\\d*)/(\\S*))\\s*$"));

    connectionUriRegexp.put(Provider.EMBEDDED,
        Pattern.compile(
            // --(0)-Start of string
            // --java string '\\s', means match white-space character (space, tab, new line).
            "^\\s*(i?:jdbc:derby)"));
  }

  private JdbcUrlParser() {
  }

  /**
   * The utility is a basic parser of the connection string. It can retrieve hostname, port, db name and some other
   * parameters
   *
   * @param url - the connection url
   * @return the set of the parameters, that can be currently parsed
   * @throws IllegalArgumentException - if the provided connection url is wrong
   */
  public static Properties parseJdbcUrl(String url) throws IllegalArgumentException {

    if (url == null) {
      throw new IllegalArgumentException("Invalid connection url: null");
    }

    Properties p = new Properties();
    Provider provider;

    try {
      // find() returning false makes the later group() call throw IllegalStateException, which is
      // turned into IllegalArgumentException below.
      Matcher m = subprotocolPattern.matcher(url);
      m.find();
      provider = Provider.getProvider(m.group(1));
      p.setProperty("provider", m.group(1));
    } catch (IllegalStateException e) {
      throw new IllegalArgumentException("Invalid connection url: " + url, e);
    }

    try {
      Matcher m = connectionUriRegexp.get(provider).matcher(url);
      // The derby pattern captures no values, so EMBEDDED returns only the provider property.
      m.find();
      switch (provider) {
        case ORACLE:
          p.setProperty("host", m.group(3));
          p.setProperty("port", m.group(4));
          p.setProperty("dbName", m.group(5));
          if (m.group(2).equalsIgnoreCase("tcp")) {
            p.setProperty("ssl", "false");
          } else {
            p.setProperty("ssl", "true");
          }
          break;

        case SQL_SERVER:
          p.setProperty("host", m.group(1));
          p.setProperty("port", m.group(2));

          // Items after the first ";" are key=value options; option keys are lowercased and items
          // without exactly one "=" are dropped.
          String[] dbNameAndProperties = m.group(3).split(";");
          p.setProperty("dbName", dbNameAndProperties[0]);

          for (int i = 1; i < dbNameAndProperties.length; i++) {
            String[] prop = dbNameAndProperties[i].split("\\s*=\\s*");
            if (prop.length == 2) {
              p.setProperty(prop[0].toLowerCase(), prop[1]);
            }
          }
          break;
        case POSTGRES:
          p.setProperty("host", m.group(2));
          p.setProperty("port", m.group(3));

          // Example: "db?ssl=true&user=x" gives dbName "db" plus ssl and user; with more than one
          // "?" the options are ignored.
          String[] dbNameAndProperties1 = m.group(4).split("\\?");

          p.setProperty("dbName", dbNameAndProperties1[0]);

          // if it is of format "dbName?prop1=val1&prop2=val2")
          if (dbNameAndProperties1.length == 2) {
            String[] props = dbNameAndProperties1[1].split("&");
            for (int i = 0; i < props.length; i++) {
              String[] prop = props[i].split("\\s*=\\s*");
              // split each prop into key and value by regex =
              if (prop.length == 2) {
                p.setProperty(prop[0].toLowerCase(), prop[1]);
              }
            }
          }

          break;
        default:
          break;
      }

      return p;

    } catch (IllegalStateException e) {
      throw new IllegalArgumentException("Invalid connection url: " + url, e);
    }
  }
}
