package com.telbetix.gateway.resource.utilities;

import java.util.Random;

/**
 * Generator of random alphanumeric strings of a fixed length
 *
 */
public class RandomString {

	private static final String SYMBOLS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

	private final Random random;

	private final char[] buf;

	/**
	 * @param length length of the strings
	 * @param random source of randomness
	 */
	public RandomString(int length, Random random) {
		this.random = random;
		this.buf = new char[length];
	}

	/**
	 * @return a new random string
	 */
	public String nextString() {
		for (int i = 0; i < buf.length; i++) {
			buf[i] = SYMBOLS.charAt(random.nextInt(SYMBOLS.length()));
		}
		return new String(buf);
	}

}
