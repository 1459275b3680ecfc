/*
 * Turns IPv4 addresses into dotted strings, with or without a port, and compares two addresses
 * byte by byte. Both formatters read exactly four bytes from getAddress(), so they expect IPv4
 * input.
 */
package ch.dunes.util;

import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * Helper for conversion (IP) address to string representation for better display
 *
 */
public class AddressHelper {

	/**
	 * Convert an IP address object to XXX.XXX.XXX.XXX string
	 *
	 * @param adr_ The IP adress
	 * @return The IP address string representation
	 */
	public static String getStringFor(InetAddress adr_) {
		// A capacity of 15 fits the longest dotted form, 255.255.255.255.
		StringBuffer result = new StringBuffer(15);
		// Each byte is masked with 0xff so a negative Java byte such as -64 prints as 192 rather
		// than -64.
		byte[] badr = adr_.getAddress();

		// Do nasty magic for not interpret byte as signed
		result.append((badr[0] & 0xff)); result.append('.');
		result.append((badr[1] & 0xff)); result.append('.');
	  result.append((badr[2] & 0xff)); result.append('.');
	  result.append((badr[3] & 0xff));

		return result.toString();
	}

	/**
	 * Convert an IP address object to XXX.XXX.XXX.XXX:YYYY string
	 *
	 * @param adr_ The IP adress
	 * @return The IP address string representation
	 */
	public static String getStringFor(InetSocketAddress adr_) {
		StringBuffer result = new StringBuffer(20);
		// The socket address must be resolved, because an unresolved InetSocketAddress has no
		// InetAddress to read bytes from.
		byte[] badr = adr_.getAddress().getAddress();

		// Do nasty magic for not interpret byte as signed
		result.append((badr[0] & 0xff)); result.append('.');
		result.append((badr[1] & 0xff)); result.append('.');
    result.append((badr[2] & 0xff)); result.append('.');
    result.append((badr[3] & 0xff)); result.append(':');
    result.append(adr_.getPort());

		return result.toString();
	}

	/**
	 * Utility method to compare t InetAddress
	 *
	 * @param inetAddress1_ The first internet address
	 * @param inetAddress2_ The second internet address
	 * @return Return true if comparison OK else false
	 */
	public static boolean areAddressEqual(InetAddress inetAddress1_, InetAddress inetAddress2_) {
		// Two nulls count as equal, and exactly one null counts as unequal.
		if (inetAddress1_ == null && inetAddress2_ == null)
			return true;
		if (inetAddress1_ ==null)
			return false;
		if (inetAddress2_ ==null)
			return false;
		
		byte[] bytesA = inetAddress1_.getAddress();
		byte[] bytesB = inetAddress2_.getAddress();

		// Arrays of different lengths, such as IPv4 against IPv6, are unequal without comparing
		// any bytes.
		if (bytesA.length != bytesB.length)
			return false;

		for (int i=0; i < bytesA.length; i++) {
			if (bytesA[i] != bytesB[i])
				return false;
		}
		return true;
	}
}
