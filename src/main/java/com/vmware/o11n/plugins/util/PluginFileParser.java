package com.vmware.o11n.plugins.util;

import ch.dunes.log.IgnoredException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.xml.stream.XMLStreamException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOCase;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileType;
import org.apache.commons.vfs2.NameScope;
import org.apache.commons.vfs2.impl.DefaultFileSystemManager;
import org.apache.commons.vfs2.impl.StandardFileSystemManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility for parsing {@code .dar} and {@code .vmoapp} files.
 */
public class PluginFileParser {

   private static final Logger log = LoggerFactory.getLogger(PluginFileParser.class);

   /**
    * Parse all {@code .dar} files in the base dir.
    *
    * @param baseDir the directory to search.
    * @return All parsed {@code .dar} files.
    */
   public static Map<String, PluginData> parsePluginDirectory(final File baseDir) {
      if (baseDir == null || !baseDir.exists()) {
         return Collections.emptyMap();
      }
      final Map<String, PluginData> map = new HashMap<String, PluginData>();

      //find all files inside directory
      final Collection<File> dars = FileUtils.listFiles(
            baseDir, //directory
            FileFilterUtils.suffixFileFilter(".dar", IOCase.INSENSITIVE), //file filter
            FileFilterUtils.falseFileFilter() //no subdirectories
      );

      for (final File dar : dars) {
         try {
            final PluginData data = parseDar(dar, dar.getName());
            // Keyed by plugin name, so two dars that declare the same name leave only the last one
            // listed.
            map.put(data.getName(), data);
         } catch (final IOException e) {
            final String message = "Cannot process plugin dar file: '" + dar + "'. Reason: " + e.getLocalizedMessage();
            log.warn((message));
            log.trace(message, e);
         }
      }
      return map;
   }

   /**
    * Parses {@code .dar} or {@code .vmoapp} file.
    *
    * @param deployable The file to be parsed.
    * @param originalName the original file name.
    * @return the parsed plugins by plugin name.
    * @throws IOException Cannot parse the file
    */
   public static Map<String, PluginData> parseDeployable(final File deployable, final String originalName) throws IOException {
      if (deployable == null) {
         throw new IOException("File to be parsed is not specified.");
      }

      final Map<String, PluginData> parsed = new HashMap<String, PluginData>();
      // The suffix match is case sensitive here, unlike the directory scan, so "X.DAR" is rejected
      // with the type error.
      if (deployable.getName().endsWith(".dar")) {
         final PluginData data = parseDar(deployable, originalName);
         parsed.put(data.getName(), data);
      } else if (deployable.getName().endsWith(".vmoapp")) {
         //find all packages
         final DefaultFileSystemManager fsManager = newFileSystemManager();
         try {
            // Only direct children of the archive are checked; dars nested in subfolders of a
            // vmoapp are ignored.
            final FileObject file = fsManager.resolveFile("zip:" + deployable.getAbsolutePath());
            final FileObject[] children = file.getChildren();
            for (final FileObject child : children) {
               if (child.getType() == FileType.FILE && child.getName().getExtension().equals("dar")) {
                  // VFS entries are copied out to a real temp file because parseDar opens its
                  // input by filesystem path.
                  final File dar = createTempDarFromVmoApp(child);
                  final PluginData data = parseDar(dar, child.getName().getBaseName());
                  parsed.put(data.getName(), data);
               }
            }
         } finally {
            // The manager is closed even when a child fails, but dars already parsed from this
            // vmoapp are then lost with the exception.
            closeFileSystemManager(fsManager);
         }
      } else {
         throw new IOException("Can only install files of type '*.dar' or '*.vmoapp'");
      }
      return parsed;
   }

   /**
    * Parses a .dar file and returns a @{@link PluginData}.
    *
    * @param dar              The .dar file.
    * @param originalFilename the original filename.
    * @return the parsed dar file.
    * @throws IOException Cannot parse.
    */
   public static PluginData parseDar(final File dar, final String originalFilename) throws IOException {
      // Each call gets its own manager and closes it in finally, so archive handles are released
      // on every path, including failures.
      final DefaultFileSystemManager fsm = newFileSystemManager();
      try {
         final FileObject zip = fsm.resolveFile("zip:" + dar.getAbsolutePath());
         // CHILD scope limits resolution to a direct child, so a name cannot step outside the
         // archive root.
         final FileObject descriptor = zip.resolveFile("VSO-INF", NameScope.CHILD).resolveFile("vso.xml", NameScope.CHILD);
         if (!descriptor.exists()) {
            throw new IOException("VSO-INF/vso.xml not found in the provided .dar file: " + dar.getCanonicalPath());
         }
         try (final InputStream is = descriptor.getContent().getInputStream()) {
            final PluginInfo info = PluginVsoXmlUtil.parseVsoXml(is);
            // The icon is read while the archive is still open; a missing icon gives NO_ICON and
            // never fails the parse.
            info.setIcon(resolveIcon(zip, info.getImage()));
            return new PluginData(info, dar, originalFilename);
         } catch (final XMLStreamException | IllegalStateException e) {
            throw new IOException("Cannot create entry for the plugin dar file: " + dar.getName(), e);
         }
      } finally {
         closeFileSystemManager(fsm);
      }

   }

   /**
    * Gets the EULA text from a .dar file.
    *
    * @param dar .dar file.
    * @return the EULA content or null if there is no EULA.
    * @throws IOException Cannot parse EULA.
    */
   public static String parseEula(final File dar) throws IOException {
      final DefaultFileSystemManager fsManager = newFileSystemManager();
      try {
         final FileObject file = fsManager.resolveFile("zip:" + dar.getAbsolutePath());
         final FileObject vsoInf = file.getChild("VSO-INF");
         if (vsoInf == null) {
            return null;
         }
         final FileObject eula = vsoInf.getChild("vsoapp.txt");
         if (eula == null) {
            return null;
         }

         // Reads with the platform default charset.
         return IOUtils.toString(eula.getContent().getInputStream());
      } finally {
         closeFileSystemManager(fsManager);
      }
   }

   /**
    * Returns NO_ICON, never null: when there is no resources folder, when a path segment is
    * missing, or on any error, including a null icon path.
    */
   public static Icon resolveIcon(final FileObject file, final String icon) {
      try {
         FileObject cnt = null;
         cnt = file.getChild("resources");
         if (cnt != null) {
            // The manifest path is resolved one segment at a time under resources, e.g.
            // "images/a.png" becomes resources, then images, then a.png.
            for (final String segment : icon.split("/")) {
               cnt = cnt.getChild(segment);
               if (cnt == null) {
                  // icon folder in the dar is not the same as the one in manifest
                  return Icon.NO_ICON;
               }
            }
         }
         if (cnt == null) {
            return Icon.NO_ICON;
         }

         final String extension = cnt.getName().getExtension();

         final byte[] iconData = org.apache.commons.io.IOUtils.toByteArray(cnt.getContent().getInputStream());

         return new Icon(iconData, extension);
      } catch (final Exception e) {
         log.warn("cannot resolve icon for " + file + ", " + icon, e);
      }
      return Icon.NO_ICON;
   }

   /**
    * Creates temporary .dar file from .vmoapp file.
    *
    * @param child .dar file inside .vmoapp.
    * @return the temporary file containing the .dar content.
    * @throws IOException cannot copy the content to the temporary file.
    */
   private static File createTempDarFromVmoApp(final FileObject child) throws IOException {
      // The random UUID prefix keeps names unique when several dars with the same base name are
      // extracted.
      final File tmp = File.createTempFile(UUID.randomUUID().toString(), ".dar");
      // Removed only when the JVM exits, so extracted dars build up during a long run.
      tmp.deleteOnExit();
      FileUtils.copyInputStreamToFile(child.getContent().getInputStream(), tmp);
      return tmp;
   }

   private static DefaultFileSystemManager newFileSystemManager() throws IOException {
      try {
         final DefaultFileSystemManager res = new StandardFileSystemManager();
         res.init();
         return res;
      } catch (final FileSystemException e) {
         throw new IOException(e);
      }
   }

   /**
    * Close errors are swallowed so they cannot hide an exception already thrown from the try
    * block.
    */
   private static void closeFileSystemManager(final DefaultFileSystemManager fsm) {
      if (fsm == null) {
         return;
      }
      try {
         fsm.close();
      } catch (final Exception e) {
         IgnoredException.ignore("Error on closing of file system manager.", e);
      }
   }

}
