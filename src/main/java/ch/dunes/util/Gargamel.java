/*
 * Packs a date, an instance value, a version, a digest of a validator string and a checksum into a
 * 25-character base-36 key shown as dash-separated groups, and unpacks such a key back. Every
 * field is written by toAlphaString as one length marker (length plus magicNumber, in base 36)
 * followed by the value and random filler. stringDigitToLong reads it back, using the marker to
 * skip the filler. The field offsets are fixed constants shared by both directions, and the filler
 * comes from the static rnd, which gargamel reseeds on each call.
 */
package ch.dunes.util;

import java.security.InvalidKeyException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;
import java.util.TimeZone;

public class Gargamel {
  
  private static int magicNumber = 10;
  private static int rdx = 36; // Base radix
  private static Random rnd=new Random(Integer.parseInt("vsm",rdx));
  private static long timeFactor = 86400000L; // one day precision
  
  private static int PRODUCT_CODE = 3;
  private static int PRODUCT_ENCODE_LENGTH = 5;
  private static int DATE_ENCODE_LENGTH = 5;
  private static int INT_ENCODE_LENGTH = 4;
  /**
   * Largest value that fits the three data characters of a four-character field.
   */
  private static int INT_MAX_VALUE = 46655; // 36^3 - 1
  private static int VERSION_ENCODE_LENGTH = 2;
  private static int VALIDATOR_ENCODE_LENGTH = 5;  
  private static int CHKSUM_ENCODE_LENGTH = 4;
  private static int NB_OBJECTS = 6;
  
  private static int PRODUCT_POSITION = 0;
  /**
   * Offsets follow from the lengths: 0, 5, 10, 14, 16 and 21, ending at 25 characters.
   */
  private static int DATE_POSITION = PRODUCT_POSITION + PRODUCT_ENCODE_LENGTH;
  private static int VMS_POSITION = DATE_POSITION + DATE_ENCODE_LENGTH;
  private static int VERSION_POSITION = VMS_POSITION + INT_ENCODE_LENGTH;
  private static int VALIDATOR_POSITION = VERSION_POSITION + VERSION_ENCODE_LENGTH;
  private static int CHKSUM_POSITION= VALIDATOR_POSITION + VALIDATOR_ENCODE_LENGTH;
  
  /**
   * Return an string as a license key given the Date, an integer and an validator
   * @param values an Object[] with first Object a Date 
   * after today, the second parameter the value of the instance value 
   * (must be below 36^3 = 46 655), the third parameter the instance version (below 36^2 = 1296).
   * if more are passed they are ignored.
   * @param validator a validator string will be used to value everything correctly
   */
  public static String gargamel(Object[] values, String validator) {
    StringBuffer result=new StringBuffer("");

    Date date=(Date)values[0];
    int vms=((Number)values[1]).intValue();
    int version=((Number)values[2]).intValue();
    
    if (date.getTime() < System.currentTimeMillis())
      throw new IllegalArgumentException("Date in the past");
    
    if (vms<0 && vms>INT_MAX_VALUE)
      throw new IllegalArgumentException("Index value 1 must be (0-"+(rdx*rdx*rdx)+")");
    // Any version from 36 up also fails inside toAlphaString, because the two-character field
    // leaves room for only one base-36 digit after its marker.
    if (version>(rdx*rdx))
      throw new IllegalArgumentException("Index value 2 must be (0-"+(rdx*rdx)+")");
    
    rnd=new Random(System.currentTimeMillis());
    
    int txOffset = TimeZone.getDefault().getOffset(date.getTime());
    
    long mili = date.getTime() - txOffset;
    // Whole days since the epoch after shifting by the zone offset at that date, plus one; the
    // result must fit in four base-36 characters.
    int nod = (int)Math.floor(mili / timeFactor) + 1;
    
    String basString = toAlphaString(PRODUCT_CODE, PRODUCT_ENCODE_LENGTH);
    basString += toAlphaString(nod, DATE_ENCODE_LENGTH);
    basString += toAlphaString(vms, INT_ENCODE_LENGTH);
    basString += toAlphaString(version, VERSION_ENCODE_LENGTH);
    basString += getValidatorValue(validator, VALIDATOR_ENCODE_LENGTH);
    
    // The checksum covers the product, date, value, version and validator fields including their
    // random filler, so ungargamel recomputes it over the same first 21 characters.
    String cs = getValidatorValue(basString, CHKSUM_ENCODE_LENGTH);
    basString += cs;
    
    for (int i=0;i<basString.length();i++) {
      char p=basString.charAt(i);
      // Dashes go after positions 4, 9, 14 and 19, giving 29 characters in all.
      result.append(p);
      // add dash every 5 caracters
      if (i%5==4 && i<basString.length()-1)
        result.append("-");
    }
    return result.toString().toUpperCase();
  }
  
  /**
   * 
   * @param enteredString
   * @param validator
   * @return an array of object with Date date, Long value, Long version
   * @throws InvalidKeyException
   */
  public static Object[] ungargamel(String enteredString, String validator) throws InvalidKeyException {
    // Holds date, value and version in slots 0 to 2; slot 3 is never filled and stays null.
    Object[] result=new Object[NB_OBJECTS-2];
    
    StringBuffer chkString = new StringBuffer("");
    
    //cleanup the key
    for (int i = 0; i < enteredString.length(); i++) {
      // Dashes are dropped wherever they appear; lower-case input still decodes because base-36
      // digit parsing ignores case.
      char c = enteredString.charAt(i);
      if (c != '-')
        chkString.append(c);
	}
    
    try {
      // check product code
      String strprod = chkString.substring(PRODUCT_POSITION, PRODUCT_POSITION + PRODUCT_ENCODE_LENGTH);
      long prodnumber = stringDigitToLong(strprod);
      if (prodnumber != PRODUCT_CODE)
        throw new InvalidKeyException("Invalid product!");

      // check date string
      String dateString = chkString.substring(DATE_POSITION, DATE_POSITION + DATE_ENCODE_LENGTH);
      long dateValue = stringDigitToLong(dateString);
      
      int txOffset = TimeZone.getDefault().getRawOffset();
      
      // Decoding uses the raw offset rather than the date's own offset, so the round trip is exact
      // only when both match; for a zone one hour ahead with no daylight saving, local midnight
      // encodes and decodes to the same instant.
      long mili = (long) ((dateValue * timeFactor) + 0.5) - txOffset;
      
      result[0] = new Date(mili);
      
      // check vms string
      String vmsString = chkString.substring(VMS_POSITION, VMS_POSITION + INT_ENCODE_LENGTH);
      long vmsValue = stringDigitToLong(vmsString);
      result[1] = new Long(vmsValue);
      
      // check version string
      String versionString = chkString.substring(VERSION_POSITION, VERSION_POSITION + VERSION_ENCODE_LENGTH);
      long versionValue = stringDigitToLong(versionString);
      result[2] = new Long(versionValue);

      // check validator string
      if (validator != null) {
        String strValid = chkString.substring(VALIDATOR_POSITION, VALIDATOR_POSITION + VALIDATOR_ENCODE_LENGTH);
        long iValid = stringDigitToLong(strValid);
        
        boolean ok = validateValidator(iValid, validator, 3);
        if (! ok)
          throw new InvalidKeyException("Bad key !");
      }
      
      // check checksum
      String cs = chkString.substring(CHKSUM_POSITION,CHKSUM_POSITION + CHKSUM_ENCODE_LENGTH);
      // The checksum is checked whether or not a validator was given; a null validator only skips
      // the validator field.
      long csValue = stringDigitToLong(cs);
      
      boolean ok =  validateValidator(csValue, chkString.substring(0, CHKSUM_POSITION), CHKSUM_ENCODE_LENGTH);
      if (!ok) {
        throw new InvalidKeyException("Bad Checksum !");
      }
    } catch (StringIndexOutOfBoundsException ex) {
      throw new InvalidKeyException("Bad Licence String !");
    }
    
    return result;
  }
  
  
  public static void main(String[] args) {
    DateFormat f = new SimpleDateFormat("dd/MM/yyyy");
    try {
      Date d = f.parse("24/12/2013");
      System.out.println("Date : " + d);
      
      Object[] o= new Object[NB_OBJECTS];
      o[0] = d;
      o[1] = new Integer(101);
      o[2] = new Integer(1);
      
      // gargamel rejects a date before the current time, so once the fixed date has passed this
      // demo prints an IllegalArgumentException trace.
      String val = gargamel(o, "vsm");
      System.out.println("KEY : '" + val + "'");
      Object[] ret = ungargamel(val, "vsm");
      for (int i = 0; i < ret.length; i++) {
        System.out.println(i + " : " + ret[i]);
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  
  private static String toAlphaString(long value, int digits) {
    String val = Long.toString(value, rdx);
    if (digits > 9) throw new IllegalArgumentException("Too many digits");
      
     // plus 1 byte for the length marker with magic number, see at the end
    int cnt = val.length() + magicNumber;
    // Example: toAlphaString(3, 5) gives marker 11, written B, then 3 and three random characters.
    // Lengths 1 to 8 give markers B to I, always one character.
    if (val.length() > digits-1) throw new IllegalArgumentException("Value too high"); //at least one dummy 
    for (;val.length()<digits - 1;) val += getChar(); // fill up the string with random stuff 
    return (Long.toString(cnt, rdx) + val).toUpperCase();
  }
  
  private static String getValidatorValue(String val, int digits) {
    int cnt=0;
    
    if (digits > 9) throw new IllegalArgumentException("Too many digits");
    
    for (int i=0;i<val.length();i++) {
      // Character.digit returns -1 for characters outside base 36, which lowers the sum.
      if (i<val.length()) cnt+=Character.digit(val.charAt(i), rdx);
    }
    String testString = Long.toString(digits - 1 + magicNumber, rdx);
    for (int i=0;i<digits-1;i++) testString = testString+"Z";
    
    // The modulus is the largest value the field can hold; for five characters it is ZZZZ in base
    // 36, 1679615.
    long zz = cnt%stringDigitToLong(testString);
    return toAlphaString(zz, digits);
  }

  private static boolean validateValidator(long value, String name, int digits) {
    if (digits > 9) throw new IllegalArgumentException("Too many digits");
    String s=getValidatorValue(name, digits);
    long val = stringDigitToLong(s);
    return (value==val);
  }
  
  private static long stringDigitToLong(String value) {
    int cnt=Character.digit(value.charAt(0),rdx)-magicNumber;
    String str=value.substring(1,1+cnt);
    return Long.parseLong(str,rdx);
  }
  
  private static char getChar() {
    return Character.forDigit(rnd.nextInt(rdx),rdx);
  }
}
