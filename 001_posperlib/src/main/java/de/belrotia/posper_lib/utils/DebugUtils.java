package de.belrotia.posper_lib.utils;

public class DebugUtils {
	private DebugUtils() {}

	/**
	 * Shows each byte as two upper-case hex digits, separated by blanks, e.g. "02 31 31 03".
	 */
	public static String bytesToHexString(byte[] bytes) {
		StringBuilder hex = new StringBuilder();
		for (byte b : bytes) {
			if (hex.length() > 0) {
				hex.append(' ');
			}
			hex.append(String.format("%02X", b));
		}
		return hex.toString();
	}
}
