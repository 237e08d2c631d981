package com.telbetix.gateway.telbetix.adapter.parser;

import com.telbetix.gateway.telbetix.adapter.service.TelbetixAdapterService;

import java.util.HashMap;

/**
 * Reads the value lists of the host's FUN inputs, {@code KEY(value) KEY2(value ...)}, into a map.
 * A value runs to its matching parenthesis and keeps the nested lists as they are, so that
 * {@code MSGOUT(A(1) B(x))} gives MSGOUT = {@code A(1) B(x)}, which can be read again. Inside a
 * {@code _$_STXT_$_...._$_ETXT_$_} span parentheses do not count; a value that is one such span is
 * given without the markers. Values are trimmed, words without a value are skipped, an unclosed
 * value runs to the end, and a repeated key keeps its last value.
 */
public class AS400FunParser {

	private static final String START = TelbetixAdapterService.FREE_TEXT_START;
	private static final String END = TelbetixAdapterService.FREE_TEXT_END;

	public HashMap<String, String> getValues(String text) {
		HashMap<String, String> values = new HashMap<String, String>();
		int n = text == null ? 0 : text.length();
		int i = 0;
		while (i < n) {
			int open = i;
			while (open < n && text.charAt(open) != '(' && !Character.isWhitespace(text.charAt(open))) {
				open++;
			}
			if (open == n || text.charAt(open) != '(') {
				i = open + 1;
				continue;
			}
			int close = closing(text, open);
			String value = text.substring(open + 1, close).trim();
			if (value.startsWith(START) && value.endsWith(END) && value.indexOf(END) == value.length() - END.length()) {
				value = value.substring(START.length(), value.length() - END.length());
			}
			values.put(text.substring(i, open).trim(), value);
			i = close + 1;
		}
		return values;
	}

	/** Index of the parenthesis closing the one at open, or the text's length. */
	private static int closing(String text, int open) {
		int depth = 0;
		for (int j = open; j < text.length(); j++) {
			if (text.startsWith(START, j)) {
				int end = text.indexOf(END, j + START.length());
				if (end < 0) {
					return text.length();
				}
				j = end + END.length() - 1;
			} else if (text.charAt(j) == '(') {
				depth++;
			} else if (text.charAt(j) == ')' && --depth == 0) {
				return j;
			}
		}
		return text.length();
	}
}
