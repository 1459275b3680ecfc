/*
 * Maps each feature to a text name and resolves a name back to its constant.
 */
package com.vmware.o11n.util;

public enum Feature {
  MULTI_TENANCY("multi-tenancy"),
  SAAS_ENABLED("saas-enabled");

  private String name;

  Feature(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  /**
   * Matching ignores case, so "SAAS-Enabled" yields SAAS_ENABLED; null or unknown text throws
   * IllegalArgumentException.
   */
  public static Feature fromString(String text) {
    for (Feature f : Feature.values()) {
      if (f.name.equalsIgnoreCase(text)) {
        return f;
      }
    }
    throw new IllegalArgumentException("Unsupported feature!");
  }
}
