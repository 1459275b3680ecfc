/*
 * Writes a heap dump of another local JVM, chosen by pid, to a file. doHeapDump gets a JMX
 * connector from getJmxConnector and proxies the target's HotSpot diagnostic MXBean over it. It
 * then removes any existing output file and asks the target JVM to dump its heap. The connector is
 * closed in a finally block, even when the dump fails.
 */
package com.vmware.o11n.util;

import com.sun.management.HotSpotDiagnosticMXBean;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;

import javax.management.MBeanServerConnection;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import jdk.internal.agent.ConnectorAddressLink;

/**
 * Tool to create a heap dump of a local JVM process.
 */
public class LocalHeapDumper {

  private static final Logger LOGGER = LoggerFactory.getLogger(LocalHeapDumper.class);

  private final int pid;
  private final String outFile;
  /**
   * Passed to dumpHeap; true dumps only objects still reachable.
   */
  private final boolean live;

  public LocalHeapDumper(int pid, String outFile, boolean live) {
    this.pid = pid;
    this.outFile = outFile;
    this.live = live;
  }

  /**
   * Reads the connector address that the target pid's management agent exported and connects with
   * a null environment, so no credentials are sent.
   */
  protected JMXConnector getJmxConnector() throws IOException {
    @SuppressWarnings("restriction")
    String serviceUrl = ConnectorAddressLink.importFrom(this.pid);
    JMXServiceURL jmxServiceUrl = new JMXServiceURL(serviceUrl);
    return JMXConnectorFactory.connect(jmxServiceUrl, null);
  }

  public void doHeapDump() throws IOException {
    JMXConnector connector = null;
    try {
      connector = this.getJmxConnector();
      MBeanServerConnection connection = connector.getMBeanServerConnection();
      HotSpotDiagnosticMXBean bean = ManagementFactory.newPlatformMXBeanProxy(connection,
          "com.sun.management:type=HotSpotDiagnostic",
          HotSpotDiagnosticMXBean.class);

      LOGGER.info("Dumping pid {} to '{}'", this.pid, this.outFile);

      // dumpHeap fails if the output file already exists, so it is deleted first. A failed delete
      // only logs a warning, and the dump is still attempted.
      File outF = new File(this.outFile);
      if (outF.exists()) {
        if (outF.delete()) {
          LOGGER.info("File {} already exists. Removed it.", this.outFile);
        } else {
          LOGGER.warn("File {} already exists. Will attempt to overwrite it.", this.outFile);
        }
      }

      bean.dumpHeap(this.outFile, this.live);
    } finally {
      if (connector != null) {
        connector.close();
      }
    }
  }
}
