package com.vmware.o11n.test.rules;

import ch.dunes.util.CipherUtils;
import ch.dunes.util.EncryptHelperFileSystem;
import ch.dunes.util.PasswordEncryptor;
import ch.dunes.util.PasswordEncryptorFileSystem;
import ch.dunes.util.PasswordEncryptorJdbc;
import ch.dunes.util.jdbc.DatasourceConnectionFromDsInfo;
import ch.dunes.util.jdbc.DatasourceConnectionUtil;
import ch.dunes.vso.db.DatabaseException;
import ch.dunes.vso.db.GenericDBInstaller;
import ch.dunes.vso.db.HSQLDBInstaller;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.junit.rules.MethodRule;
import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.MultipleFailureException;
import org.junit.runners.model.Statement;

/**
 * Custom rule, that can be used as a @ClassRule or a @Rule for your JUnit
 * tests. The rule allows to create a temporary derby database that is
 * in-memory and the db is dropped when the rule finishes.
 * <p>
 * There are also methods to allow initialization of the schema
 */
public class DerbyDbConfigureRule implements TestRule, MethodRule {
  private File installDir;
  private byte[] key;
  private String dbName;
  private String dbUrl;
  private boolean initDbEncKey;
  private boolean initDbSchema;

  /**
   * Creates a rule with a random key, that writes the encryption key into the
   * database and initializes the db schema.
   */
  public DerbyDbConfigureRule() {
    this(CipherUtils.generateKey(), true, true);
  }

  /**
   * Creates a rule with a random key, that initializes the db schema.
   *
   * @param initDbEncKey
   *          - if true, the encryption key is written into the database.
   */
  public DerbyDbConfigureRule(boolean initDbEncKey) {
    this(CipherUtils.generateKey(), initDbEncKey, true);
  }

  /**
   * Creates the rule
   *
   * @param key
   *          - The encryption key. A new key is generated when the rule is
   *          used.
   * @param initDbEncKey
   *          - if true, the encryption key is written into the database
   * @param initDbSchema
   *          - If true, the db schema is auto created when the rule is used.
   */
  public DerbyDbConfigureRule(byte[] key, boolean initDbEncKey,
      boolean initDbSchema) {
    // The caller's array is copied so later changes to it do not reach the rule; a null key stays
    // null.
    this.key = key != null ? Arrays.copyOf(key, key.length) : null;
    // A random UUID name gives every rule instance its own in-memory database, so rules in one JVM
    // do not share tables.
    this.dbName = UUID.randomUUID().toString();
    this.dbUrl = "jdbc:derby:memory:" + dbName;
    this.initDbEncKey = initDbEncKey;
    this.initDbSchema = initDbSchema;
  }

  /**
   * Method that is called before each test method. This creates the db,
   * writes a temporary vmo.properties file and a passwordencryptor.key file
   * that contains the key.
   */
  private void before() {
    try {
      // Both encryptors are reloaded before anything is written so no key cached by an earlier
      // test carries over.
      PasswordEncryptor.reload();
      PasswordEncryptorFileSystem.reload();
      // Creation failures are only printed, so a missing database first shows up as an error in
      // schema setup or in the test itself.
      createDb();
      if (initDbSchema) {
        initializeDbSchema();
      }
      // The install directory is created after the database and schema, so a schema failure leaves
      // no temp directory and no install-path property behind.
      installDir = Files.createTempDirectory(UUID.randomUUID().toString())
          .toFile();
      // Code under test resolves its configuration files from this property, so it must point at
      // the temp tree before any of them is read.
      System.setProperty("ch.dunes.install-path", installDir.getAbsolutePath());
      File secDir = new File(installDir, "/app-server/conf/security");
      // mkdirs returns false when the directory already exists, which is treated as a failure; the
      // fresh temp directory keeps this from happening in normal use.
      boolean created = secDir.mkdirs();
      if (!created) {
        throw new RuntimeException(
            "Cannot create the necessary directory structure: "
                + secDir.getAbsolutePath());
      }
      File passEncFile = new File(installDir,
          "/app-server/conf/security/passwordencryptor.key");
      // The key passed to the constructor is replaced here, so the file, the database entry and
      // getEncKey all hold the newly generated key.
      key = CipherUtils.generateKey();
      FileUtils.writeByteArrayToFile(passEncFile, key);

      System.setProperty("com.vmware.o11n.encryption.file",
          passEncFile.getAbsolutePath());
      File vmoProp = new File(installDir, "/app-server/conf/vmo.properties");
      Properties props = new Properties();
      props.setProperty("database.driverClassName",
          "org.apache.derby.jdbc.EmbeddedDriver");
      props.setProperty("database.url", dbUrl);
      props.setProperty("database.username", "sa");
      // The stored database password is the empty string encrypted with the same key, matching the
      // "sa" user with empty password used for every connection here.
      props.setProperty("encoded.vco.db.password",
          EncryptHelperFileSystem.encrypt(key, ""));
      try (OutputStream out = FileUtils.openOutputStream(vmoProp)) {
        props.store(out, null);
      }

      // The key is written only when the schema exists, because it goes into a table that the
      // schema creates.
      if (initDbEncKey && initDbSchema) {
        writeKeyToDatabase(key);
      }
    } catch (IOException | DatabaseException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Method that is called after each test method. It drops the temporary
   * database, clears the system properties and reloads the password
   * encryptors.
   */
  private void after() {
    Connection conn = null;
    try {
      // Loading the embedded driver first means DriverManager can resolve the derby URL.
      Class.forName("org.apache.derby.jdbc.EmbeddedDriver").newInstance();
      // Derby reports a successful drop by throwing an exception, so every exception is swallowed
      // and conn is normally still null afterwards.
      conn = DriverManager.getConnection(dbUrl + ";drop=true", "sa", "");
    } catch (Exception ignored) {
    } finally {
      if (conn != null) {
        try {
          conn.close();
        } catch (Exception ignored) {
        }
      }
    }
    // Properties are cleared and encryptors reloaded after the drop so the next test starts
    // without this rule's paths or cached key.
    System.clearProperty("ch.dunes.install-path");
    System.clearProperty("com.vmware.o11n.encryption.file");
    PasswordEncryptor.reload();
    PasswordEncryptorFileSystem.reload();
    FileUtils.deleteQuietly(installDir);
  }

  /**
   * The connection details come from the default datasource information, which reads the
   * vmo.properties written in before(), so this can only run after that file exists.
   */
  private void writeKeyToDatabase(byte[] key) throws IOException {
    PasswordEncryptorJdbc passJdbc = new PasswordEncryptorJdbc(new DatasourceConnectionFromDsInfo(
        DatasourceConnectionUtil.getDefaultDatasourceInformation()));
    passJdbc.writeKey(key);
  }

  /**
   * Create the temporary in-memory db. Note that the DB is not dropped during
   * this method.
   */
  private void createDb() {
    Connection conn = null;
    try {
      Class.forName("org.apache.derby.jdbc.EmbeddedDriver").newInstance();
      // ";create=true" creates the in-memory database on first connect; closing the connection
      // keeps the database alive until it is dropped.
      conn = DriverManager.getConnection(dbUrl + ";create=true", "sa", "");
    } catch (Exception e) {
      System.out.println(e);
    } finally {
      if (conn != null) {
        try {
          conn.close();
        } catch (Exception ignored) {
        }
      }
    }
  }

  /**
   * Initialize the db schema.
   *
   * @throws DatabaseException
   */
  public void initializeDbSchema() throws DatabaseException {

    // The HSQLDB installer is pointed at the derby URL; it builds the schema through that
    // connection.
    GenericDBInstaller dbInstaller = new HSQLDBInstaller(dbUrl, "sa", "");
    dbInstaller.installDB(new Properties());
  }

  /**
   * The class statement. If you use this rule as a @ClassRule, then a new
   * temporary db will be created, and then the schema and the encryption key
   * can be initialized. This way you can test many methods, saving time.
   */
  @Override
  public final Statement apply(final Statement base, Description description) {
    return new Statement() {
      @Override
      public void evaluate() throws Throwable {
        beforeClass();
        List<Throwable> errors = new ArrayList<>();
        try {
          base.evaluate();
        } catch (Throwable t) {
          errors.add(t);
        } finally {
          try {
            afterClass();
          } catch (Throwable t) {
            errors.add(t);
          }
        }
        // Throws nothing when the list is empty, the single error when there is one, and a
        // combined error otherwise.
        MultipleFailureException.assertEmpty(errors);
      }
    };
  }

  /**
   * The test statement. If you use this rule as a @Rule, the temporary DB will
   * be created and dropped before/ after each test method
   */
  @Override
  public final Statement apply(final Statement base, final FrameworkMethod method,
      Object target) {
    return new Statement() {
      @Override
      public void evaluate() throws Throwable {
        // If before() throws, the test and after() do not run, so anything created before the
        // failure is left in place.
        before();
        List<Throwable> errors = new ArrayList<>();
        try {
          base.evaluate();
        } catch (Throwable t) {
          errors.add(t);
        } finally {
          try {
            after();
          } catch (Throwable t) {
            errors.add(t);
          }
        }
        MultipleFailureException.assertEmpty(errors);
      }
    };
  }

  /**
   * Method for the logic that is used when rule is used as TestRule
   *
   * @throws Exception
   */
  private void beforeClass() throws Exception {
    before();
  }

  /**
   * Method for the logic that is used when rule is used as TestRule
   *
   * @throws Exception
   */
  private void afterClass() throws Exception {
    after();
  }

  /**
   * If the db is created with initDbEncKey == false then this can be called to
   * write the encryption key into the database. If the key has been written
   * already it may throw an exception
   *
   */
  public void writeKeyToDatabase() {
    try {
      writeKeyToDatabase(key);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   *
   * @return The connection Url of the db
   */
  public String getDbUrl() {
    return dbUrl;
  }

  /**
   * @return The installation dir, that contains the subdirectory
   *         "app-server/conf"
   */
  public File getInstallDir() {
    return installDir;
  }

  /**
   * @return The passwordencryptor.key file
   */
  public File getPassEncFile() {
    // The path is built from installDir, which stays null until before() runs and after that
    // points at the directory deleted in after().
    return new File(installDir,
        "/app-server/conf/security/passwordencryptor.key");
  }

  /**
   * @return The vmo.properties file
   */
  public File getVmoPropFile() {
    return new File(installDir, "/app-server/conf/vmo.properties");
  }

  /**
   * @return The key generated. If no key was generated the null is returned.
   */
  public byte[] getEncKey() {
    // A copy is returned so callers cannot change the rule's key.
    return key != null ? Arrays.copyOf(key, key.length) : null;
  }
}
