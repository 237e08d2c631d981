package com.telbetix.gateway.ws.rest.service;

import java.util.Arrays;
import java.util.stream.Stream;

/**
 * Functions for TelbetixWsService
 */
public enum TelbetixWsFun {


	OBJECTS_LIST("F(EXB;LOA10_SE;ELK.COM) 1(%s) P(K(%s) RPa(999999)) SS(DV(W))"),
	OAV_VALUES("F(EXB;B\u00c2\u00a3SER_09;OAV.DET) 1(%s) SS(DV(W))");

	String fun;

	TelbetixWsFun(String fun) {
		this.fun = fun;
	}

	public String getFunction() {
		return fun;
	}

	public String buildFunction(Object... args) {

		String resultFun = fun;
		if (args != null) {
			// The client's text cannot close or open a part of the function: its brackets are dropped.
			Stream<Object> stream = Arrays.asList(args).stream().map(x -> x == null ? "" : x.toString().replaceAll("[()]", ""));
			args = stream.toArray(String[]::new);
			resultFun = String.format(getFunction(), args);
		}
		return resultFun;
	}

}
