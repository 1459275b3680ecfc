/*
 * Serializable record of one parsed plugin: its descriptor info, the archive file on disk, a file
 * name and a plugin name taken from the info when the object is built.
 */
package com.vmware.o11n.plugins.util;

import java.io.File;
import java.io.Serializable;

public class PluginData implements Serializable {

   private static final long serialVersionUID = 1L;

   private PluginInfo info;
   private File dar;
   private String filename;
   private String name;

   public PluginData(PluginInfo info, File dar, String filename) {
      this.info = info;
      // The name is copied once here, so a later setInfo leaves it unchanged; a null info throws
      // NullPointerException on this line.
      this.name = info.getPluginName();
      this.dar = dar;
      this.filename = filename;
   }

   public PluginInfo getInfo() {
      return info;
   }

   public void setInfo(PluginInfo info) {
      this.info = info;
   }

   public File getDar() {
      return dar;
   }

   public void setDar(File dar) {
      this.dar = dar;
   }

   public String getFilename() {
      return filename;
   }

   public void setFilename(String filename) {
      this.filename = filename;
   }

   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }
}
