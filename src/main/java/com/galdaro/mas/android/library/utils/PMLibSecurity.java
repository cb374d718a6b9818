/*
 * Masks strings for the events protocol: the bytes are XOR-ed with a key that grows by one per
 * position and then hex-encoded.
 */
package com.galdaro.mas.android.library.utils;

import java.nio.charset.Charset;

import org.apache.commons.codec.binary.Hex;

/**
 * Encoding of the values that the events protocol sends masked (secret, device id, position and
 * the events' obfuscated parameters).
 */
public class PMLibSecurity {

	private static final Charset UTF_8 = Charset.forName("UTF-8");

	/**
	 * Masks the UTF-8 bytes of value with a rolling XOR that starts at number, and writes them as
	 * lower-case hex. The server undoes it with the same number. A null value gives null.
	 */
	public static String encriptMetadataToHex(String value, int number) {
		if (value == null) {
			return null;
		}
		byte[] bytes = value.getBytes(UTF_8);
		for (int i = 0; i < bytes.length; i++) {
			// Only the low 8 bits of number + i count; for "A" (0x41) with number 1, 0x41 ^ 0x01 =
			// 0x40, giving "40".
			bytes[i] = (byte) (bytes[i] ^ (number + i));
		}
		return new String(Hex.encodeHex(bytes));
	}
}
