/*
 * Converts between hex text and bytes, and tests whether text parses as an int.
 */
package com.dratavel.babiandroid.util;

public class StringUtil {

	/**
	 * Two hex characters a byte; a last odd character is dropped.
	 */
	public static byte[] hexStringToByteArray(String s) {
		byte[] data = new byte[s.length() / 2];
		for (int i = 0; i < data.length; i++) {
			// The high digit is shifted left four bits and the low digit added; for example "1f"
			// gives (1<<4)+15 = 31. Upper and lower case hex both work.
			data[i] = (byte) ((Character.digit(s.charAt(2 * i), 16) << 4) + Character.digit(s.charAt(2 * i + 1), 16));
		}
		return data;
	}

	public static String byteArrayToHexString(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			// x & 0xff turns a negative byte into 0 to 255, so -1 becomes 255 and prints as FF.
			// Output is upper case, two characters per byte.
			sb.append(String.format("%02X", x & 0xff));
		}
		return sb.toString();
	}

	/**
	 * Whether the text is a whole number that fits an int, as typed in a quantity field.
	 */
	public static boolean isInteger(String s) {
		try {
			// A leading sign is accepted, so "-3" and "+3" pass. Null, empty text, spaces,
			// decimals and values beyond the int range all throw NumberFormatException and give
			// false.
			Integer.parseInt(s);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}
}
