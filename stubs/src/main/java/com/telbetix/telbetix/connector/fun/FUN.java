// Stand-in for an outside library type, written from the project's callers (spec/outside-libs.md).
package com.telbetix.telbetix.connector.fun;

import it.smea.transformer.smeupobj.TelbetixObject;

/**
 * A FUN (function call). {@link #toString()} gives its text, which {@link FUNParser#parse} reads back:
 * <pre>F(programma;funzione;metodo) 1(t;p;c) .. 6(t;p;c) P(parametro) INPUT(input) SS(setupSetup)</pre>
 * Empty object slots (null) and empty P/INPUT/SS parts are left out. Values may hold nested
 * parentheses, which must balance unless inside a _$_STXT_$_..._$_ETXT_$_ span. Messaggio and server
 * are carried as fields only; they are not part of the text. String fields are never null.
 */
public class FUN {

	static final int OBJECTS = 6;

	private String programma = "";
	private String funzione = "";
	private String metodo = "";
	private String parametro = "";
	private String input = "";
	private String setupSetup = "";
	private String messaggio = "";
	private String server = "";
	private final TelbetixObject[] telbetixObjs = new TelbetixObject[OBJECTS];

	private static String nn(String s) {
		return s == null ? "" : s;
	}

	public String getProgramma() { return programma; }
	public void setProgramma(String programma) { this.programma = nn(programma); }
	public String getFunzione() { return funzione; }
	public void setFunzione(String funzione) { this.funzione = nn(funzione); }
	public String getMetodo() { return metodo; }
	public void setMetodo(String metodo) { this.metodo = nn(metodo); }
	public String getParametro() { return parametro; }
	public void setParametro(String parametro) { this.parametro = nn(parametro); }
	public String getInput() { return input; }
	public void setInput(String input) { this.input = nn(input); }
	public String getSetupSetup() { return setupSetup; }
	public void setSetupSetup(String setupSetup) { this.setupSetup = nn(setupSetup); }
	public String getMessaggio() { return messaggio; }
	public void setMessaggio(String messaggio) { this.messaggio = nn(messaggio); }
	public String getServer() { return server; }
	public void setServer(String server) { this.server = nn(server); }

	/** Object slot i (0..5, written as 1(..)..6(..)); null when empty. */
	public TelbetixObject getTelbetixObjs(int i) { return telbetixObjs[i]; }

	public void setTelbetixObjs(int i, TelbetixObject object) { telbetixObjs[i] = object; }

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("F(").append(programma).append(';').append(funzione).append(';').append(metodo).append(')');
		for (int i = 0; i < OBJECTS; i++) {
			if (telbetixObjs[i] != null) {
				sb.append(' ').append(i + 1).append('(').append(telbetixObjs[i].getCanonicalForm()).append(')');
			}
		}
		part(sb, "P", parametro);
		part(sb, "INPUT", input);
		part(sb, "SS", setupSetup);
		return sb.toString();
	}

	private static void part(StringBuilder sb, String name, String value) {
		if (!value.isEmpty()) {
			sb.append(' ').append(name).append('(').append(value).append(')');
		}
	}
}
