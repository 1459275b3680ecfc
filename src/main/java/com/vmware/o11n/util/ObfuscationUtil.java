package com.vmware.o11n.util;

public class ObfuscationUtil {

  private static final String OBFUSCATED_VALUE = "********";

  public static String obfuscateCredentialsFromUrl(String url) {
    // The whole "user=value" pair is replaced, key included, up to the next & or ; separator.
    url = url.replaceAll("user\\=[^&;]+", OBFUSCATED_VALUE);
    url = url.replaceAll("password\\=[^&;]+", OBFUSCATED_VALUE);
    return url;
  }

}
