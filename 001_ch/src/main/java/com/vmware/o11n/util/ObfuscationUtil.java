package com.vmware.o11n.util;

public class ObfuscationUtil {

  private static final String OBFUSCATED_VALUE = "********";

  public static String obfuscateCredentialsFromUrl(String url) {
    // The whole "user=value" pair is replaced, key included; \w+ stops at the first non-word
    // character, so a value containing symbols is masked only in part.
    url = url.replaceAll("user\\=\\w+", OBFUSCATED_VALUE);
    url = url.replaceAll("password\\=\\w+", OBFUSCATED_VALUE);
    return url;
  }

}
