package com.vmware.o11n.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class O11nUtilTest {

  @Test
  public void credentialsInUrlAreMaskedWhole() {
    assertEquals("jdbc:postgresql://db:5432/vco?********&********&ssl=true",
        ObfuscationUtil.obfuscateCredentialsFromUrl("jdbc:postgresql://db:5432/vco?user=ad.min&password=p@ss!w0rd&ssl=true"));
    assertEquals("jdbc:jtds:sqlserver://db:1433/vco;********;********",
        ObfuscationUtil.obfuscateCredentialsFromUrl("jdbc:jtds:sqlserver://db:1433/vco;user=sa;password=s3cr#t"));
  }
}
