/*
 * Builds plug-in archives in a temporary folder and checks what PluginFileParser reads from them.
 * It covers plug-in info from VSO-INF/vso.xml, the icon under resources/, the EULA text in
 * VSO-INF/vsoapp.txt, .vmoapp bundles of .dar files, and directory scans. zip writes name/content
 * pairs as entries. dar uses it with a descriptor from vsoXml, so each test changes only the entry
 * or file it is about. The last tests check how missing entries or a missing finder datasource are
 * handled: thrown, skipped, or reported with null or a sentinel.
 */
package com.vmware.o11n.plugins.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PluginFileParserTest {

   /**
    * Arbitrary bytes; the test only checks that the parsed icon content equals them byte for byte.
    */
   private static final byte[] ICON = {(byte) 0x89, 'P', 'N', 'G', 0, 1, 2};

   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();

   /**
    * The attribute values here are the ones the tests assert on. For name "Demo", the adaptor
    * class is org.example.DemoAdaptor. image="images/demo.png" is found at
    * resources/images/demo.png inside the archive.
    */
   private static String vsoXml(String name) {
      return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<module name=\"" + name + "\" version=\"1.2.0\" build-number=\"42\" image=\"images/demo.png\""
            + " platform-version=\"8.0\" plugin-package=\"demo-package\">\n"
            + " <scripting-objects><object><description>an object</description></object></scripting-objects>\n"
            + " <description>The " + name + " plug-in</description>\n"
            + " <finder-datasources><finder-datasource name=\"d\" adaptor-class=\"org.example." + name + "Adaptor\"/>"
            + "</finder-datasources>\n</module>\n";
   }

   /** Zips name/content pairs; a content is a String or a byte[]. */
   private File zip(File file, Object... entries) throws IOException {
      // Entries come as name/content pairs at even/odd indexes. zip(f, "a", "x", "b", bytes)
      // writes two entries. An odd-length array fails at entries[i + 1] on the last name.
      try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
         for (int i = 0; i < entries.length; i += 2) {
            out.putNextEntry(new ZipEntry((String) entries[i]));
            Object content = entries[i + 1];
            // A String content is written as UTF-8 and a byte[] content as it is.
            out.write(content instanceof byte[] ? (byte[]) content : ((String) content).getBytes(StandardCharsets.UTF_8));
         }
      }
      return file;
   }

   /**
    * Writes a complete .dar: descriptor, EULA text "Accept <pluginName>", and the icon. The name
    * is resolved by tmp.newFile, so "plugins/x.dar" lands in an existing subfolder.
    */
   private File dar(String fileName, String pluginName) throws IOException {
      return zip(tmp.newFile(fileName), "VSO-INF/vso.xml", vsoXml(pluginName), "VSO-INF/vsoapp.txt", "Accept " + pluginName,
            "resources/images/demo.png", ICON);
   }

   @Test
   public void darGivesPluginInfoIconAndEula() throws Exception {
      // The file on disk and the name passed to the parser differ on purpose. getFilename returns
      // the passed name and getDar returns the real file.
      File dar = dar("upload-123.dar", "Demo");
      // The result map is keyed by the module's name attribute.
      Map<String, PluginData> parsed = PluginFileParser.parseDeployable(dar, "demo.dar");
      assertEquals(1, parsed.size());
      PluginData data = parsed.get("Demo");
      assertEquals("demo.dar", data.getFilename());
      assertEquals(dar, data.getDar());
      PluginInfo info = data.getInfo();
      assertEquals("1.2.0", info.getVersion());
      assertEquals("42", info.getBuildNumber());
      assertEquals("8.0", info.getPlatformVersion());
      assertEquals("demo-package", info.getPluginPackage());
      assertEquals("The Demo plug-in", info.getDescription());
      assertEquals("org.example.DemoAdaptor", info.getAdaptorClass());
      assertArrayEquals(ICON, info.getIcon().getIconContent());
      // The icon type comes from the extension of the image path.
      assertEquals("png", info.getIcon().getType());
      assertEquals("Accept Demo", PluginFileParser.parseEula(dar));
   }

   @Test
   public void vmoappGivesEveryDarAndADirectoryIsScanned() throws Exception {
      // A .vmoapp is a zip whose entries are whole .dar files. The readme entry is not a .dar and
      // adds nothing to the result.
      File vmoapp = zip(tmp.newFile("bundle.vmoapp"), "one.dar", Files.readAllBytes(dar("a.dar", "One").toPath()),
            "two.dar", Files.readAllBytes(dar("b.dar", "Two").toPath()), "readme.txt", "not a plug-in");
      Map<String, PluginData> parsed = PluginFileParser.parseDeployable(vmoapp, "bundle.vmoapp");
      assertEquals(2, parsed.size());
      // Inside a bundle, each plug-in's file name is its entry name.
      assertEquals("two.dar", parsed.get("Two").getFilename());
      assertEquals("org.example.OneAdaptor", parsed.get("One").getInfo().getAdaptorClass());

      File dir = tmp.newFolder("plugins");
      dar("plugins/x.dar", "X");
      dar("plugins/Y.DAR", "Y");
      zip(new File(dir, "broken.dar"), "VSO-INF/other.xml", "<a/>");
      zip(new File(dir, "z.zip"), "VSO-INF/vso.xml", vsoXml("Z"));
      zip(new File(dir, "nofinder.dar"), "VSO-INF/vso.xml", "<module name=\"M\"><description>d</description><finder-datasources/></module>");
      // Of five files, two count. x.dar is accepted, and so is Y.DAR, so the extension match
      // ignores case. broken.dar has no vso.xml, z.zip has the wrong extension, and nofinder.dar
      // has no finder datasource. These three are skipped without failing the scan.
      assertEquals(2, PluginFileParser.parsePluginDirectory(dir).size());
      // A directory that does not exist gives an empty map, not an exception.
      assertTrue(PluginFileParser.parsePluginDirectory(new File(dir, "missing")).isEmpty());
   }

   @Test
   public void badArchivesAreRefused() throws Exception {
      File noDescriptor = zip(tmp.newFile("empty.dar"), "resources/images/demo.png", ICON);
      File noResources = zip(tmp.newFile("bare.dar"), "VSO-INF/vso.xml", vsoXml("Bare"));
      // A null file, an archive without vso.xml, and an empty file named .zip each make
      // parseDeployable throw IOException.
      for (File bad : new File[] {null, noDescriptor, tmp.newFile("demo.zip")}) {
         try {
            PluginFileParser.parseDeployable(bad, "x");
            fail(String.valueOf(bad));
         } catch (IOException expected) {
            // expected
         }
      }
      // A missing icon is not an error: parseDar returns the shared Icon.NO_ICON instance.
      assertSame(Icon.NO_ICON, PluginFileParser.parseDar(noResources, "bare.dar").getInfo().getIcon());
      // With no vsoapp.txt there is no EULA, whether or not the descriptor is present.
      assertNull(PluginFileParser.parseEula(noResources));
      assertNull(PluginFileParser.parseEula(noDescriptor));
   }

   @Test
   public void vsoXmlWithoutFinderDatasourceIsRefused() throws Exception {
      String xml = "<module name=\"M\"><description>d</description><finder-datasources/></module>";
      try {
         PluginVsoXmlUtil.parseVsoXml(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
         fail();
      } catch (IllegalStateException expected) {
         // Read directly, a descriptor with an empty finder-datasources list throws
         // IllegalStateException. A directory scan skips the same file.
         assertTrue(expected.getMessage().startsWith("Cannot extract adaptor-class"));
      }
   }
}
