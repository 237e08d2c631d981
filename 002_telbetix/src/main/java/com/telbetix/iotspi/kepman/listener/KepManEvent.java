package com.telbetix.iotspi.kepman.listener;

import java.util.HashMap;

/**
 * One packet pushed by the Kepware server: tag id -> {value, quality, timestamp}.
 */
public class KepManEvent {

	HashMap<String, HashMap<String, String>> iBuffer = null;

	public HashMap<String, HashMap<String, String>> getBuffer() {
		return iBuffer;
	}

	public KepManEvent(HashMap<String, HashMap<String, String>> aBuffer) {
		iBuffer = aBuffer;
	}
}
