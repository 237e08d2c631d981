/*
 * Checks two rules: nested lists are kept whole so a value can be parsed again, and free-text
 * spans hide their parentheses. Their markers are dropped only when a value is exactly one span.
 */
package com.telbetix.gateway.telbetix.adapter.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;

import org.junit.jupiter.api.Test;

class AS400FunParserTest {

	AS400FunParser parser = new AS400FunParser();

	@Test
	void nestedValuesAreKeptWholeAndCanBeReadAgain() {
		// The word stray has no parenthesis and is skipped; DEBUG(1 never closes, so its value
		// runs to the end and gives 1.
		HashMap<String, String> values = parser.getValues("MSGOUT(A(1) B(x(y) z)) PAYLOAD( aGk= ) MD5() stray DEBUG(1");

		assertEquals("A(1) B(x(y) z)", values.get("MSGOUT"));
		assertEquals("aGk=", values.get("PAYLOAD"));
		assertEquals("", values.get("MD5"));
		assertEquals("1", values.get("DEBUG"));
		assertEquals(4, values.size());
		HashMap<String, String> msgout = parser.getValues(values.get("MSGOUT"));
		assertEquals("1", msgout.get("A"));
		assertEquals("x(y) z", msgout.get("B"));
	}

	@Test
	void freeTextHidesItsParenthesesAndLosesItsMarkers() {
		HashMap<String, String> values = parser.getValues(
				"MSGOUT(NOTE(_$_STXT_$_a) b (c_$_ETXT_$_) N(2)) TXT(_$_STXT_$_x)_$_ETXT_$_) TWO(_$_STXT_$_1_$_ETXT_$_ _$_STXT_$_2_$_ETXT_$_)");

		assertEquals("NOTE(_$_STXT_$_a) b (c_$_ETXT_$_) N(2)", values.get("MSGOUT"));
		// TXT holds one whole span, so its ) does not close the value and the stripped markers
		// leave x).
		assertEquals("x)", values.get("TXT"));
		// With two spans, the first end marker is not at the end, so the markers stay.
		assertEquals("_$_STXT_$_1_$_ETXT_$_ _$_STXT_$_2_$_ETXT_$_", values.get("TWO"));
		HashMap<String, String> msgout = parser.getValues(values.get("MSGOUT"));
		assertEquals("a) b (c", msgout.get("NOTE"));
		assertEquals("2", msgout.get("N"));
	}
}
