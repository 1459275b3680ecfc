/*
 * Holds a user name, an optional tenant id and a password as a char array that constructors and
 * getters copy, so callers never share the stored array. sameUser compares tokens by
 * case-insensitive name and exact password through samePassword. toXml writes the escaped name and
 * the password after EncryptHelper.encrypt. The deprecated static encodePassword and
 * decodePassword turn a password string into a hex string and back, without touching any token.
 */
package ch.dunes.util;

import ch.dunes.login.AbstractUserToken;
import ch.dunes.vso.sdk.api.IUsernamePasswordToken;
import ch.dunes.vso.sdk.api.TenantAwareUsernamePasswordToken;

import java.util.Arrays;
import java.util.Random;

public class UserToken extends AbstractUserToken implements TenantAwareUsernamePasswordToken {

	private String uName = null;
	private char[] password = null;
	private String tenantId = null;

	private static final long serialVersionUID = 2L;

	public UserToken(String name, char[] psswd) {
		this.uName = name;
		// A null array stays null, while the String constructor stores an empty array instead;
		// sameUser treats these two as different.
		this.password = psswd != null ? Arrays.copyOf(psswd, psswd.length) : null;
	}

	public UserToken(String name, char[] psswd, String tenantId) {
		this(name, psswd);
		this.tenantId = tenantId;
	}

	public UserToken(String name, String psswd) {
		this.uName = name;
		if (psswd != null) {
			this.password = psswd.toCharArray();
		} else {
			this.password = new char[0];
		}
	}

	public UserToken(String name, String psswd, String tenantId) {
		this(name, psswd);
		this.tenantId = tenantId;
	}

	public String getUserName() {
		return uName;
	}

	public char[] getPassword() {
		return password != null ? Arrays.copyOf(password, password.length) : null;
	}

	/**
	 * The null array leaves the password null, so the copy keeps name and tenant but carries no
	 * credentials.
	 */
	public UserToken copyClearPassword() {
		return new UserToken(uName, (char[]) null, tenantId);
	}

	@Deprecated
	public static String encodePassword(String pwd) {
		if (pwd == null) {
			return null;
		}
		// Output is a three-digit length, then one two-digit hex pair for each of at least 32
		// positions: a password char, or random padding from 0 to 99, plus its index. For example,
		// "ab" starts 002, then 61 (0x61+0) and 63 (0x62+1).
		StringBuffer result = new StringBuffer();
		Random rnd = new Random(System.currentTimeMillis());
		int realMax = pwd.length();
		int nbDigits = realMax;
		if (nbDigits < 32) {
			nbDigits = 32;
		}

		if (realMax < 10) {
			result.append("00" + realMax);
		} else {
			if (nbDigits < 100) {
				result.append("0" + realMax);
			} else {
				result.append(realMax);
			}
		}
		for (int i = 0; i < nbDigits; i++) {
			int value = 0;
			if (i < pwd.length()) {
				value = (pwd.charAt(i));
			} else {
				value = (Math.abs(rnd.nextInt() % 100));
			}
			String toAdd = Integer.toHexString(value + i);
			while (toAdd.length() < 2) {
				toAdd = "0" + toAdd;
			}
			result.append(toAdd);
		}
		return (result.toString());
	}

	@Deprecated
	public static String decodePassword(String pwd) {
		if (pwd == null) {
			return null;
		}
		StringBuffer result = new StringBuffer();
		if (pwd.length() < 32) {
			throw new IllegalArgumentException("String too short !");
		}
		// The first three characters give the char count; each following hex pair, minus its
		// index, becomes one char, reversing encodePassword.
		int pos = 3;
		String cnt = pwd.substring(0, 3);// 3 means 2 digits + an additionnal
		// digit to shift eventuals extra-digits
		// from extremely long passwords
		int nbChar = (Integer.parseInt(cnt));
		for (int i = 0; i < nbChar; i++) {
			String val = pwd.substring(pos, pos + 2);
			int intVal = Integer.parseInt(val, 16);
			intVal -= i;
			char c = (char) intVal;

			result.append(c);
			if (pos < pwd.length()) {
				pos += 2;
			} else {
				break;
			}
		}

		return (result.toString());
	}

	/**
	 * Two nulls count as equal and a single null as different; otherwise the arrays match only
	 * with equal length and every char equal.
	 */
	public static boolean samePassword(char[] pa, char[] pb) {
		boolean result = true;
		if (pa != null && pb != null) {
			if (pa.length != pb.length) {
				result = false;
			} else {
				for (int i = 0; i < pa.length; i++) {
					if (pa[i] != pb[i]) {
						result = false;
						break;
					}
				}
			}
		} else {
			return pa == null && pb == null;
		}
		return result;
	}

	/**
	 * same user names and identical passwords.
	 */
	public boolean sameUser(UserToken user) {
		// A null name on either side leaves ok false, so the password check is skipped and the
		// tokens never match.
		boolean ok = false;
		String thisUserName = getUserName();
		String otherUserName = user.getUserName();
		if (thisUserName != null && otherUserName != null) {
			ok = thisUserName.equalsIgnoreCase(otherUserName);
		}

		if (ok) {
			if (getPassword() != null && user.getPassword() != null) {
				ok = samePassword(getPassword(), user.getPassword());
			} else if (getPassword() == null && user.getPassword() == null) {
				ok = true;
			} else {
				ok = false;
			}
		}
		return ok;
	}

	@Override
	public String toString() {
		return super.toString() + " user : " + uName;
	}

	@Override
	public Object getCredentials() {
		return password != null ? Arrays.copyOf(password, password.length) : null;
	}

	@Override
	public Object getPrincipal() {
		return uName;
	}

	public String toXml() {
		StringBuilder sb = new StringBuilder();

		sb.append("<token>");
		sb.append("<principal v='" + escapeXml(getUserName()) + "'>");
		sb.append("</principal>");
		sb.append("<password v='" + EncryptHelper.encrypt(credentialsToString(this.getPassword())) + "'>");
		sb.append("</password>");

		sb.append("</token>");

		return sb.toString();
	}

	public String getTenant() {
		return tenantId;
	}

	public boolean isValid() {
		return true;
	}

	// Escapes characters that would break out of an XML attribute value
	private static String escapeXml(String value) {
		// String.valueOf turns a null name into the text "null" instead of throwing.
		String text = String.valueOf(value);
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("'", "&apos;").replace("\"", "&quot;");
	}

	private String credentialsToString(Object credentials) {
		if (credentials == null) {
			// A cleared password (copyClearPassword) is written as "null", like a null name.
			return null;
		} else if (credentials instanceof String) {
			return (String) credentials;
		} else if (credentials instanceof char[]) {
			return new String((char[]) credentials);
		} else if (credentials instanceof IUsernamePasswordToken) {
			return new String(((IUsernamePasswordToken) credentials).getPassword());
		} else {
			// Within this class the argument comes from getPassword, so it is always a char array
			// or null.
			throw new IllegalArgumentException("Unexpected token credentials type encountered: " + credentials.getClass());
		}
	}

}
