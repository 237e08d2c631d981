// Stand-in for an outside library type, written from the project's callers (spec/outside-libs.md).
package com.telbetix.telbetix.connector.fun;

import it.smea.transformer.smeupobj.TelbetixObject;

/**
 * Reads FUN text (see {@link FUN}): a sequence of NAME(value) parts separated by blanks. The value runs
 * to the matching parenthesis; nested parentheses are kept, and a _$_STXT_$_..._$_ETXT_$_ span is copied
 * as is, whatever it holds. Names are F, 1..6, P, INPUT and SS (any case); other parts and stray words
 * are skipped. An unclosed value runs to the end of the text. Values are kept verbatim (not trimmed).
 */
public class FUNParser {

	private static final String FREE_TEXT_START = "_$_STXT_$_";
	private static final String FREE_TEXT_END = "_$_ETXT_$_";

	public FUN parse(String text) {
		FUN fun = new FUN();
		if (text == null) {
			return fun;
		}
		int n = text.length();
		int i = 0;
		while (i < n) {
			if (Character.isWhitespace(text.charAt(i))) {
				i++;
				continue;
			}
			int nameStart = i;
			while (i < n && text.charAt(i) != '(' && !Character.isWhitespace(text.charAt(i))) {
				i++;
			}
			if (i >= n || text.charAt(i) != '(') {
				continue;
			}
			String name = text.substring(nameStart, i);
			int close = closing(text, i);
			apply(fun, name, text.substring(i + 1, close));
			i = close + 1;
		}
		return fun;
	}

	/** Index of the parenthesis closing the one at open, or the text length when it is not closed. */
	private static int closing(String text, int open) {
		int depth = 0;
		int j = open;
		while (j < text.length()) {
			if (text.startsWith(FREE_TEXT_START, j)) {
				int end = text.indexOf(FREE_TEXT_END, j + FREE_TEXT_START.length());
				if (end < 0) {
					return text.length();
				}
				j = end + FREE_TEXT_END.length();
				continue;
			}
			char c = text.charAt(j);
			if (c == '(') {
				depth++;
			} else if (c == ')' && --depth == 0) {
				return j;
			}
			j++;
		}
		return text.length();
	}

	private static void apply(FUN fun, String name, String value) {
		String key = name.toUpperCase();
		if (key.equals("F")) {
			String[] parts = value.split(";", 3);
			fun.setProgramma(parts[0]);
			fun.setFunzione(parts.length > 1 ? parts[1] : "");
			fun.setMetodo(parts.length > 2 ? parts[2] : "");
		} else if (key.length() == 1 && key.charAt(0) >= '1' && key.charAt(0) <= '0' + FUN.OBJECTS) {
			fun.setTelbetixObjs(key.charAt(0) - '1', new TelbetixObject(value));
		} else if (key.equals("P")) {
			fun.setParametro(value);
		} else if (key.equals("INPUT")) {
			fun.setInput(value);
		} else if (key.equals("SS")) {
			fun.setSetupSetup(value);
		}
	}
}
