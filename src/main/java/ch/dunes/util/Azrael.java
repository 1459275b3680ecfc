/*
 * Encodes a licence record (an expiry date, a count, a version and an edition) into a dashed
 * base-36 serial, and decodes it again while checking the product code, a validator key and a
 * checksum. toAlphaString writes every field as one length character offset by magicNumber, then
 * the base-36 value, then random padding. stringDigitToLong reads a field back from that length
 * character and ignores the padding. The field widths fix every position, so azrael and unazrael
 * must agree on the *_ENCODE_LENGTH constants.
 */
package ch.dunes.util;

import java.security.InvalidKeyException;
import java.util.Date;
import java.util.Random;
import java.util.TimeZone;

public class Azrael {

	// MAGIC NUMBER
	private static int magicNumber = 10;

	private static int rdx = 36; // base 36

	/** Azrael Serial Generator */
	private static Random rnd = new Random(Integer.parseInt("vso", rdx));

	/** 86400000ms */
	private static long timeFactor = (long) 24 * 60 * 60 * 1000;

	// CONFIGURABLE
	private static int PRODUCT_CODE       = 2;
	private static int PRODUCT_ENCODE_LENGTH = 5;
	private static int DATE_ENCODE_LENGTH    = 5;
	private static int INT_ENCODE_LENGTH     = 4;
	private static int INT_MAX_VALUE         = 46655; // ZZZ in B36
	private static int VERSION_ENCODE_LENGTH = 2;
	private static int EDITION_ENCODE_LENGTH = 2;
	private static int VALIDATOR_ENCODE_LENGTH = 5;
	private static int CHKSUM_ENCODE_LENGTH    = 4;

	/**
	 * unazrael returns NB_OBJECTS - 2 = 5 slots.
	 */
	private static int NB_OBJECTS = 7;

	private static int PRODUCT_POSITION   = 0;
	/**
	 * Positions in the serial with its dashes removed: product 0, date 5, vms 10, version 14,
	 * edition 16, validator 18, checksum 23, for a total of 27 characters.
	 */
	private static int DATE_POSITION      = PRODUCT_POSITION + PRODUCT_ENCODE_LENGTH;
	private static int VMS_POSITION       = DATE_POSITION + DATE_ENCODE_LENGTH;
	private static int VERSION_POSITION   = VMS_POSITION + INT_ENCODE_LENGTH;
	private static int EDITION_POSITION   = VERSION_POSITION + VERSION_ENCODE_LENGTH;
	private static int VALIDATOR_POSITION = EDITION_POSITION + EDITION_ENCODE_LENGTH;
	private static int CHKSUM_POSITION    = VALIDATOR_POSITION + VALIDATOR_ENCODE_LENGTH;

	/**
	 * Decode a key
	 * @param entered the serial to decodes
	 * @param key a validator for nemeplate
	 * @return The array
	 * @throws java.security.InvalidKeyException
	 */
	public static Object[] unazrael(String entered, String key) throws InvalidKeyException {
		// Both arguments must be non-null, because they are trimmed before anything else happens.
		entered = entered.trim();
		key = key.trim();
		// Only indexes 0 to 3 are filled, with the Date followed by three Longs; index 4 stays
		// null.
		Object[] result = new Object[NB_OBJECTS - 2];

		// Construct Checksum Check String
		StringBuffer chkString = new StringBuffer("");

		// The dashes that azrael adds after every fifth character are dropped here, so the fixed
		// positions apply.
		for (int i = 0; i < entered.length(); i++) {
			char c = entered.charAt(i);
			if (c != '-') {
				chkString.append(c);
			}
		}

		try {
			// Decodes Product Code
			String strprod = chkString.substring(PRODUCT_POSITION, PRODUCT_POSITION + PRODUCT_ENCODE_LENGTH);
			long prodnumber = stringDigitToLong(strprod);
			// The product field is checked first, so a serial made for another product code is
			// rejected before any other field is read.
			if (prodnumber != PRODUCT_CODE) {
				throw new InvalidKeyException("Invalid product!");
			}

			// Decodes Date
			String dateString = chkString.substring(DATE_POSITION, DATE_POSITION + DATE_ENCODE_LENGTH);
			long dateNumber = stringDigitToLong(dateString);

			int txOffset = TimeZone.getDefault().getRawOffset();
			// The day count is multiplied by the milliseconds in a day and then shifted by the
			// default zone's raw offset; for example, day 2 is 172800000 ms before the shift.
			long mili = (long) ((dateNumber * timeFactor) + 0.5) - txOffset;
			result[0] = new Date(mili);

			// Decodes VMS value
			String vmsString = chkString.substring(VMS_POSITION, VMS_POSITION + INT_ENCODE_LENGTH);
			long vmsValue = stringDigitToLong(vmsString);
			result[1] = vmsValue;

			// Decode Version
			String versionString = chkString.substring(VERSION_POSITION, VERSION_POSITION + VERSION_ENCODE_LENGTH);
			long versionValue = stringDigitToLong(versionString);
			result[2] = versionValue;

			// Decodes Edition
			String editionString = chkString.substring(EDITION_POSITION, EDITION_POSITION + EDITION_ENCODE_LENGTH);
			long editionValue = stringDigitToLong(editionString);
			result[3] = editionValue;

			// Validate Key
			if (key != null) {
				String strValid = chkString.substring(VALIDATOR_POSITION, VALIDATOR_POSITION + VALIDATOR_ENCODE_LENGTH);
				long iValid = stringDigitToLong(strValid);
				// The key is reduced by getValidatorValue and compared numerically with the
				// decoded validator field; a mismatch rejects the serial.
				boolean ok = validateValidator(iValid, key, 3);
				if (!ok) {
					throw new InvalidKeyException("Bad key !");
				}
			}

			// Validate Checksum
			String cs = chkString.substring(CHKSUM_POSITION, CHKSUM_POSITION + CHKSUM_ENCODE_LENGTH);
			long csValue = stringDigitToLong(cs);
			// The checksum covers all 23 characters before it, including the validator field, so
			// altering any earlier character makes the check fail.
			boolean ok = validateValidator(csValue, chkString.substring(0, CHKSUM_POSITION), CHKSUM_ENCODE_LENGTH);

			if (!ok) {
				throw new InvalidKeyException("Bad Checksum !");
			}

		} catch (StringIndexOutOfBoundsException ex) {
			// A serial that is too short makes substring or charAt throw, and that failure is
			// reported here as a bad licence.
			throw new InvalidKeyException("Bad Licence String !");
		}

		return result;
	}

	/**
	 * @param values the objects to encode. Array with the following data : Date, int, int, int.
	 * @param validator A key for encode the hashCode
	 * @return A string serial
	 * @throws java.lang.IllegalArgumentException
	 */
	public static String azrael(Object[] values, String validator) {
		// Also reseeds the shared rnd from the clock, so two serials built from the same values
		// can differ in their padding yet decode to the same fields.
		StringBuffer result = new StringBuffer("");
		validator = validator.trim();

		// values must hold a Date followed by three Numbers; any other type throws
		// ClassCastException.
		Date date = (Date) values[0];
		int vms = ((Number) values[1]).intValue();
		int version = ((Number) values[2]).intValue();
		int edition = ((Number) values[3]).intValue();

		// The expiry date must lie in the future.
		if (date.getTime() < System.currentTimeMillis()) {
			throw new IllegalArgumentException("Date in the past");
		}

		if ((vms < 0) && (vms > INT_MAX_VALUE)) {
			throw new IllegalArgumentException("Index value 1 must be (0-" + (rdx * rdx * rdx) + ")");
		}

		if (version > (rdx * rdx)) {
			throw new IllegalArgumentException("Index value 2 must be (0-" + (rdx * rdx) + ")");
		}

		// Generates New Serial
		rnd = new Random(System.currentTimeMillis());

		// The value is shifted by the zone offset in effect on that date and turned into a 1-based
		// day count; for example, 172800000 ms after the shift gives 2 full days, so nod is 3.
		int txOffset = TimeZone.getDefault().getOffset(date.getTime());
		long mili = date.getTime() - txOffset;
		int nod = (int) Math.floor(mili / timeFactor) + 1;

		// Each value must fit in its width minus one character, or toAlphaString throws "Value too
		// high": the product and date get 4 base-36 characters, vms gets 3 (up to ZZZ = 46655),
		// and version and edition get 1 each (0 to 35).
		String basString = toAlphaString(PRODUCT_CODE, PRODUCT_ENCODE_LENGTH)
				+ toAlphaString(nod, DATE_ENCODE_LENGTH)
				+ toAlphaString(vms, INT_ENCODE_LENGTH)
				+ toAlphaString(version, VERSION_ENCODE_LENGTH)
				+ toAlphaString(edition, EDITION_ENCODE_LENGTH)
				+ getValidatorValue(validator, VALIDATOR_ENCODE_LENGTH);

		// The checksum is computed over the 23 undashed characters and appended to them, giving 27
		// characters.
		String cs = getValidatorValue(basString, CHKSUM_ENCODE_LENGTH);

		basString = basString + cs;

		// A dash follows every fifth character except the last one, so 27 characters become groups
		// of 5-5-5-5-5-2.
		for (int i = 0; i < basString.length(); i++) {
			char c = basString.charAt(i);
			result.append(c);

			if ((i % 5 == 4) && (i < (basString.length() - 1))) {
				result.append("-");
			}
		}

		// Upper-casing does not affect decoding, because Character.digit accepts both cases.
		return result.toString().toUpperCase();
	}

	/**
	 * Writes the value's base-36 length plus magicNumber as one character, then the value, then
	 * random padding up to digits characters in total. For example, value 2 with 5 digits has
	 * length 1, and 1 + 10 = 11 is 'b', so the result is "B2" followed by three random characters.
	 */
	private static String toAlphaString(long value, int digits) {
		StringBuffer buff = new StringBuffer();
		buff.append(Long.toString(value, rdx));
		if (digits > 9) {
			throw new IllegalArgumentException("Too many digits");
		}
		int cnt = buff.length() + magicNumber;

		// The value may use at most digits - 1 characters, because the length character takes the
		// first slot.
		if (buff.length() > (digits - 1)) {
			throw new IllegalArgumentException("Value too high");
		}

		while (buff.length() < (digits - 1)) {
			buff.append(getChar());
		}

		return (Long.toString(cnt, rdx) + buff.toString()).toUpperCase();
	}

	// Validator Generator
	private static String getValidatorValue(String val, int digits) {
		// Sums the base-36 digit values of val (a character that is not a base-36 digit adds -1)
		// and reduces the sum modulo the largest value that fits in digits - 1 characters. For
		// example, "AB" sums to 10 + 11 = 21; with 4 digits the modulus string is "dZZZ", which
		// reads as 46655, so 21 is what gets encoded.
		int cnt = 0;

		if (digits > 9) {
			throw new IllegalArgumentException("Too many digits");
		}

		for (int i = 0; i < val.length(); i++) {
			if (i<val.length()) {
				cnt += Character.digit(val.charAt(i), rdx);
			}
		}

		StringBuffer buf = new StringBuffer();
		buf.append(Long.toString(digits - 1 + magicNumber, rdx));

		for (int i = 0; i < (digits - 1); i++) {
			buf.append("Z");
		}

		String testString = buf.toString();
		long xx = cnt;
		long zz = xx % stringDigitToLong(testString);

		return toAlphaString(zz, digits);
	}

	/**
	 * Recomputes the validator for name with the given width and compares it numerically, so the
	 * random padding in either encoding never matters.
	 */
	private static boolean validateValidator(long value, String name, int digits) {
		if (digits > 9) {
			throw new IllegalArgumentException("Too many digits");
		}
		String s = getValidatorValue(name, digits);
		long val = stringDigitToLong(s);
		return (value == val);
	}

	/**
	 * Converts strings of format 2ZZ to long
	 * 
	 * @param value   The Azrael string
	 * @return        The long value of the string
	 */
	private static long stringDigitToLong(String value) {

		// First Digit indicates its length
		int cnt = Character.digit(value.charAt(0), rdx) - magicNumber;
		// Subtracting magicNumber gives the value's length, so the padding is never parsed; for
		// example, "B2XYZ" has length 1 and value 2.
		String str = value.substring(1, 1 + cnt);

		return Long.parseLong(str, rdx);
	}

	/**
	 * Get a random char in base36 alpha-numerical sequence
	 * 
	 * @return      The char of 0...9a...z
	 */
	private static char getChar() {
		// Draws from the shared rnd; these characters are only padding that decoding skips.
		char nc = Character.forDigit(rnd.nextInt(rdx), rdx);
		return nc;
	}
}
