/*
 * Serializable holder pairing an icon's raw bytes with a type string, with getters and setters for
 * both and one shared empty constant.
 */
package com.vmware.o11n.plugins.util;

import java.io.Serializable;

public class Icon implements Serializable {

   private static final long serialVersionUID = -5525416539063837890L;

   /**
    * Shared placeholder with zero-length content and a null type, returned wherever no icon can be
    * read.
    */
   public transient final static Icon NO_ICON = new Icon(new byte[0], null);

   private byte[] iconContent;
   private String type;

   public Icon() {

   }

   public Icon(byte[] iconContent, String type) {
      this.iconContent = iconContent;
      this.type = type;
   }

   public byte[] getIconContent() {
      return iconContent;
   }

   public void setIconContent(byte[] iconContent) {
      this.iconContent = iconContent;
   }

   public String getType() {
      return type;
   }

   public void setType(String type) {
      this.type = type;
   }
}
