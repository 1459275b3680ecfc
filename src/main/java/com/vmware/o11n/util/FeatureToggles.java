/*
 * Records an on/off flag per feature; features never set read as off.
 */
package com.vmware.o11n.util;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public class FeatureToggles {

  private ConcurrentHashMap<Feature, Boolean> enabledFeatures = new ConcurrentHashMap<>();

  /**
   * Passing false stores the feature as disabled rather than removing it, so it drops out of
   * getEnabledFeatures.
   */
  public void toggleOn(Feature f, boolean enabled) {
    enabledFeatures.put(f, enabled);
  }

  public boolean isEnabled(Feature f) {
    return enabledFeatures.getOrDefault(f, false);
  }

  /**
   * Builds a fresh map on each call, so the returned set does not reflect toggles made afterwards.
   */
  public Set<Feature> getEnabledFeatures() {
    Map<Feature, Boolean> result = enabledFeatures.entrySet().stream()
        .filter(e -> e.getValue())  // keep only the enabled features
        .collect(Collectors.toMap(e -> e.getKey(), e -> e.getValue()));

    return result.keySet();
  }
}
