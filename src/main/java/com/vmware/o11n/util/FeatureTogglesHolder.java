/*
 * Exposes one static FeatureToggles instance shared by all callers.
 */
package com.vmware.o11n.util;

public abstract class FeatureTogglesHolder {

  private static FeatureToggles featureToggles = new FeatureToggles();

  public static FeatureToggles features() {
    return featureToggles;
  }
}
