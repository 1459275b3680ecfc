package com.vmware.o11n.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class O11nUtilTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void togglesTurnFeaturesOnAndOff() {
    // features() returns one shared instance each time, so a toggle here is seen by every other
    // user.
    FeatureToggles toggles = FeatureTogglesHolder.features();
    assertSame(toggles, FeatureTogglesHolder.features());
    // fromString takes the hyphenated feature name and ignores case. The enum constant name is
    // refused, as the second try block shows.
    assertSame(Feature.SAAS_ENABLED, Feature.fromString("SAAS-Enabled"));
    try {
      toggles.toggleOn(Feature.fromString("multi-tenancy"), true);
      toggles.toggleOn(Feature.SAAS_ENABLED, false);
      assertTrue(toggles.isEnabled(Feature.MULTI_TENANCY));
      assertFalse(toggles.isEnabled(Feature.SAAS_ENABLED));
      // getEnabledFeatures holds exactly the features switched on, here only MULTI_TENANCY.
      assertEquals(EnumSet.of(Feature.MULTI_TENANCY), toggles.getEnabledFeatures());
      toggles.toggleOn(Feature.MULTI_TENANCY, false);
      assertEquals(Collections.emptySet(), toggles.getEnabledFeatures());
    } finally {
      // Switched off again even if an assertion failed, so later tests find MULTI_TENANCY off.
      toggles.toggleOn(Feature.MULTI_TENANCY, false);
    }
    try {
      Feature.fromString("MULTI_TENANCY");
      fail("constant names are not feature names");
    } catch (IllegalArgumentException expected) {
      // expected
    }
  }

  @Test
  public void jdbcUrlsGiveTheirProperties() {
    // An Oracle descriptor URL. PROTOCOL=TCPS gives ssl "true". The second URL is in lower case
    // with protocol tcp and gives "false", so keys match without regard to case.
    Properties p = JdbcUrlParser.parseJdbcUrl("jdbc:oracle:thin:@(DESCRIPTION=(ADDRESS_LIST=(ADDRESS="
        + "(PROTOCOL=TCPS)(HOST=ora.example.com)(PORT=2484)))(CONNECT_DATA=(SERVICE_NAME=orcl)))");
    assertProps(p, "oracle", "ora.example.com", "2484", "orcl");
    assertEquals("true", p.getProperty("ssl"));
    assertEquals("false", JdbcUrlParser.parseJdbcUrl("jdbc:oracle:thin:@(description=(address_list=(address="
        + "(host=h)(port=1521)(protocol=tcp)))(connect_data=(service_name=s)))").getProperty("ssl"));

    // The jTDS form is host:port/db followed by ";key=value" pairs. Keys are lower-cased, so SSL
    // becomes ssl. "bad" has no '=' and is dropped. The six properties are provider, host, port,
    // dbName, domain and ssl.
    p = JdbcUrlParser.parseJdbcUrl("jdbc:jtds:sqlserver://sql.example.com:1433/vco;domain=CORP;SSL=request;bad");
    assertProps(p, "jtds:sqlserver", "sql.example.com", "1433", "vco");
    assertEquals("CORP", p.getProperty("domain"));
    assertEquals("request", p.getProperty("ssl"));
    assertEquals(6, p.size());

    // PostgreSQL options come after '?', separated by '&'. Keys are lower-cased here too.
    p = JdbcUrlParser.parseJdbcUrl("jdbc:postgresql://pg.example.com:5432/vco?ssl=true&User=vco");
    assertProps(p, "postgresql", "pg.example.com", "5432", "vco");
    assertEquals("vco", p.getProperty("user"));
    assertEquals("true", p.getProperty("ssl"));

    // An embedded Derby URL gives only the provider, with no host, port or database name.
    p = JdbcUrlParser.parseJdbcUrl("jdbc:derby:memory:vco;create=true");
    assertEquals("derby", p.getProperty("provider"));
    assertEquals(1, p.size());

    // A null URL, an unsupported provider, and a PostgreSQL URL without "//host" each throw
    // IllegalArgumentException.
    for (String bad : new String[] {null, "jdbc:mysql://h:3306/db", "jdbc:postgresql:vco"}) {
      try {
        JdbcUrlParser.parseJdbcUrl(bad);
        fail(bad);
      } catch (IllegalArgumentException expected) {
        // expected
      }
    }
  }

  private static void assertProps(Properties p, String provider, String host, String port, String dbName) {
    assertEquals(provider, p.getProperty("provider"));
    assertEquals(host, p.getProperty("host"));
    assertEquals(port, p.getProperty("port"));
    assertEquals(dbName, p.getProperty("dbName"));
  }

  /**
   * 120000 ms, so a child JVM that never becomes ready fails the test after two minutes instead of
   * hanging it.
   */
  @Test(timeout = 120000)
  public void heapOfAChildJvmIsDumped() throws Exception {
    // The child uses the same Java runtime and class path as the test, so it can load Child.
    String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
    ProcessBuilder pb = new ProcessBuilder(java, "-Xmx32m", "-Dcom.sun.management.jmxremote",
        "-cp", System.getProperty("java.class.path"), Child.class.getName());
    // stderr is merged into stdout, so the parent reads one stream, and its first line should be
    // "ready".
    pb.redirectErrorStream(true);
    Process child = pb.start();
    try {
      BufferedReader out = new BufferedReader(new InputStreamReader(child.getInputStream()));
      // readLine blocks until the child has printed, so the dump is taken only from a JVM that is
      // running.
      assertEquals("ready", out.readLine());
      File dump = new File(tmp.getRoot(), "child.hprof");
      // The child's pid is cast to int for the dumper and the dump goes to an absolute path in the
      // temporary folder.
      new LocalHeapDumper((int) child.pid(), dump.getAbsolutePath(), true).doHeapDump();
      assertTrue(dump.length() > 0);
    } finally {
      // The child is killed and waited for whether or not the dump worked, so it ends before the
      // temporary folder is removed.
      child.destroyForcibly();
      child.waitFor();
    }
  }

  /** The child JVM: says it is up, then lives until its input closes. */
  public static class Child {
    public static void main(String[] args) throws Exception {
      System.out.println("ready");
      System.out.flush();
      // read returns -1 only at end of input. The parent never closes the child's stdin, so the
      // child runs until it is killed.
      while (System.in.read() >= 0) {
        // wait
      }
    }
  }

  @Test
  public void credentialsInUrlAreMaskedWhole() {
    // Each user= and password= pair becomes exactly eight asterisks, key included, whatever
    // characters the value holds. Other options such as ssl=true stay. Both '&' and ';' separators
    // are handled.
    assertEquals("jdbc:postgresql://db:5432/vco?********&********&ssl=true",
        ObfuscationUtil.obfuscateCredentialsFromUrl("jdbc:postgresql://db:5432/vco?user=ad.min&password=p@ss!w0rd&ssl=true"));
    assertEquals("jdbc:jtds:sqlserver://db:1433/vco;********;********",
        ObfuscationUtil.obfuscateCredentialsFromUrl("jdbc:jtds:sqlserver://db:1433/vco;user=sa;password=s3cr#t"));
  }
}
