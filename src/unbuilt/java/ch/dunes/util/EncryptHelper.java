/*
 * Null-passing wrappers around UserToken's password encoding and decoding; null in gives null out.
 */
package ch.dunes.util;

public class EncryptHelper {
  public static String encrypt(String val) {
    if(val != null)
      return UserToken.encodePassword(val);
    return null;
  }
  
  public static String decrypt(String val) {
    if(val != null)
      return UserToken.decodePassword(val);
    return null;
  }
}
