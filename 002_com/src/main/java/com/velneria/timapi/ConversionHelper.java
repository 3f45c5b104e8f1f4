package com.velneria.timapi;

/**
 * Conversions between bytes and the hexadecimal text the protocol carries them in.
 */
public class ConversionHelper {

	/**
	 * Two upper-case digits per byte; null gives an empty string.
	 */
	public static String byteToHexString(byte[] value) {
		StringBuilder hex = new StringBuilder();
		if (value != null) {
			for (byte b : value) {
				hex.append(String.format("%02X", b));
			}
		}
		return hex.toString();
	}

	/**
	 * The reverse of byteToHexString; either case is accepted.
	 */
	public static byte[] hexStringToByte(String hex) {
		byte[] value = new byte[hex.length() / 2];
		for (int i = 0; i < value.length; i++) {
			value[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return value;
	}
}
