/*
 * Holds what a plug-in's vso.xml declares about it, such as name, version, build number, package,
 * adaptor class, image and description, together with its Icon. It is a plain mutable bean: every
 * setter stores its argument as given, with no checks, so any field may be null. Because it is
 * Serializable, an instance can be written out with all its fields.
 */
package com.vmware.o11n.plugins.util;

import java.io.Serializable;

/**
 * What a plug-in's VSO-INF/vso.xml says of it, with its icon.
 */
public class PluginInfo implements Serializable {

   /**
    * A fixed version id lets serialized instances stay readable when compatible changes are made
    * to the fields.
    */
   private static final long serialVersionUID = 1L;

   private String pluginName;
   private String version;
   private String buildNumber;
   private String image;
   private String platformVersion;
   private String pluginPackage;
   private String description;
   private String adaptorClass;
   /**
    * Serializing a PluginInfo writes this field as well, so a non-null Icon must itself be
    * serializable or writeObject fails.
    */
   private Icon icon;

   public String getPluginName() {
      return pluginName;
   }

   public void setPluginName(String pluginName) {
      this.pluginName = pluginName;
   }

   public String getVersion() {
      return version;
   }

   public void setVersion(String version) {
      this.version = version;
   }

   public String getBuildNumber() {
      return buildNumber;
   }

   public void setBuildNumber(String buildNumber) {
      this.buildNumber = buildNumber;
   }

   public String getImage() {
      return image;
   }

   public void setImage(String image) {
      this.image = image;
   }

   public String getPlatformVersion() {
      return platformVersion;
   }

   public void setPlatformVersion(String platformVersion) {
      this.platformVersion = platformVersion;
   }

   public String getPluginPackage() {
      return pluginPackage;
   }

   public void setPluginPackage(String pluginPackage) {
      this.pluginPackage = pluginPackage;
   }

   public String getDescription() {
      return description;
   }

   public void setDescription(String description) {
      this.description = description;
   }

   public String getAdaptorClass() {
      return adaptorClass;
   }

   public void setAdaptorClass(String adaptorClass) {
      this.adaptorClass = adaptorClass;
   }

   public Icon getIcon() {
      return icon;
   }

   public void setIcon(Icon icon) {
      this.icon = icon;
   }
}
