/*
 * Maps each exposed resource name to a semicolon-separated class form. It builds a TelbetixObject
 * from that form by splitting on semicolons, filling a TelbetixClass with type and parameter, and
 * wrapping the class's canonical form.
 */
package com.telbetix.gateway.ws.rest.service;

import it.smea.transformer.smeupobj.TelbetixClass;
import it.smea.transformer.smeupobj.TelbetixObject;

/**
 * List of available resources
 */
public enum TelbetixWsResourceAsTelbetixCanonicalForm {
	CUSTOMERS("CN;CLI;"),
	SUPPLIERS("CN;FOR;"),
	COLLEAGUES("CN;COL;"),
	USERS("TA;B\u00c2\u00a3U;"),
	ATTRIBUTES("OA;;");

	String telbetixClassCanonical;

	TelbetixWsResourceAsTelbetixCanonicalForm(String telbetixClassCanonical) {
		this.telbetixClassCanonical = telbetixClassCanonical;
	}

	public TelbetixObject getTelbetixObject() {
		TelbetixClass telbetixClass = new TelbetixClass();
		// String.split drops trailing empty parts. So CN;CLI; yields two parts and takes the
		// second case, while OA;; yields only OA and takes the first case.
		String[] tpk = telbetixClassCanonical.split(";");

		switch (tpk.length) {
		case 1:
			telbetixClass.setTipo(tpk[0]);
			break;
		case 2:
			telbetixClass.setTipo(tpk[0]);
			telbetixClass.setParametro(tpk[1]);
			break;
		case 3:
			telbetixClass.setTipo(tpk[0]);
			telbetixClass.setParametro(tpk[1]);
			break;

		default:
			break;
		}

		return new TelbetixObject(telbetixClass.getCanonicalForm());
	}

}
