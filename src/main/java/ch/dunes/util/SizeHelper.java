/*
 * Formats a signed BigDecimal count as text with a unit. The unit depends on the number of decimal
 * digits of the absolute value, with thresholds at 3, 6, 9 and 12. The divisor is 1024 per step
 * for bytes and 1000 per step for bits, rounding up to three decimals after every division.
 * Example: 1500000 bytes has scale 6, becomes 1464.844 and then 1.431, and prints "1.431 MB".
 */
package ch.dunes.util;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;

public class SizeHelper
{
	public static final NumberFormat _format = new DecimalFormat("#.###");
	public static final int K_BYTE = 3;
	public static final int M_BYTE = 6;
	public static final int G_BYTE = 9;
	public static final int T_BYTE = 12;	


	private static final BigDecimal _f1000 = new BigDecimal("1000");
	private static final BigDecimal _f1024 = new BigDecimal("1024");

	public static String formatBytesSize(BigDecimal bytes)
	{
		final double absL = Math.abs(bytes.doubleValue());
		final String sign = bytes.signum() < 0 ? "-" : "";
		// Zero gives log10 of negative infinity, which casts to the lowest int, so it prints as
		// plain "0 Bytes".
		final int scale = (int) Math.log10(absL);
		 // The sign is kept aside first so that the division works on the magnitude.
		 bytes=bytes.abs();
		
		if (scale >= T_BYTE)
		{
			return sign + _format.format(divideBy1024(bytes,4)) + " TB";
		}
		else if (scale >= G_BYTE)
		{
			return sign + _format.format(divideBy1024(bytes,3)) + " GB";
		}
		else if (scale >= M_BYTE)
		{
			return sign + _format.format(divideBy1024(bytes,2)) + " MB";
		}
		else if (scale >= K_BYTE)
		{
			return sign + _format.format(divideBy1024(bytes,1)) + " KB";
		}
		else
		{
			return sign + bytes + " Bytes";
		}
	}

	public static String formatBitsSize(BigDecimal bytes)
	{
		final double absL = Math.abs(bytes.doubleValue());
		final String sign = bytes.signum() < 0 ? "-" : "";
		// Same digit thresholds as for bytes, so the unit steps and the divisor steps both use
		// 1000.
		final int scale = (int) Math.log10(absL);
		 bytes=bytes.abs();
		
		if (scale >= T_BYTE)
		{
			return sign + _format.format(divideBy1000(bytes,4)) + " Tb";
		}
		else if (scale >= G_BYTE)
		{
			return sign + _format.format(divideBy1000(bytes,3)) + " Gb";
		}
		else if (scale >= M_BYTE)
		{
			return sign + _format.format(divideBy1000(bytes,2)) + " Mb";
		}
		else if (scale >= K_BYTE)
		{
			return sign + _format.format(divideBy1000(bytes,1)) + " Kb";
		}
		else
		{
			return sign + bytes + " Bits";
		}

	}

	private static BigDecimal divideBy1000(BigDecimal origin ,int exp){
		BigDecimal other = origin;
		for (int i = exp; i > 0; i--) {
			other =other.divide(_f1000,3,BigDecimal.ROUND_UP);
		}
		return other;
	}
	
	
	
	private static BigDecimal divideBy1024(BigDecimal origin,int exp)
	{
		BigDecimal other = origin;
		for (int i = exp; i > 0; i--) {
			other =other.divide(_f1024,3,BigDecimal.ROUND_UP);
		}
		return other;
	}

}
