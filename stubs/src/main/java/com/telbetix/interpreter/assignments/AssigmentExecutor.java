// Stand-in for an outside library type, written from the project's callers (spec/outside-libs.md).
package com.telbetix.interpreter.assignments;

import com.telbetix.telbetix.connector.fun.FUNParser;

/** Reads the assignments of a FUN's setup part SS(NAME(value) NAME2(value) ...). */
public class AssigmentExecutor {

	/** The value of variable varName (exact name) in the SS(...) part of funString; null when absent. */
	public static String getSetupSetupVarValue(String funString, String varName) {
		String setup = new FUNParser().parse(funString).getSetupSetup();
		int depth = 0;
		for (int i = 0; i < setup.length(); i++) {
			char c = setup.charAt(i);
			if (c == '(') {
				depth++;
			} else if (c == ')') {
				depth--;
			} else if (depth == 0 && setup.startsWith(varName + "(", i)
					&& (i == 0 || Character.isWhitespace(setup.charAt(i - 1)))) {
				int start = i + varName.length() + 1;
				int level = 1;
				for (int j = start; j < setup.length(); j++) {
					if (setup.charAt(j) == '(') {
						level++;
					} else if (setup.charAt(j) == ')' && --level == 0) {
						return setup.substring(start, j);
					}
				}
				return setup.substring(start);
			}
		}
		return null;
	}
}
