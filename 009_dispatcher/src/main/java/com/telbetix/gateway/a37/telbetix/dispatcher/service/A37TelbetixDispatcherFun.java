/*
 * Holds the AS400 function templates. buildFunction fills their %s slots in order with
 * String.format, EVT_FWD taking six values and NOT_FWD five. When args is null it returns the raw
 * template.
 */
package com.telbetix.gateway.a37.telbetix.dispatcher.service;

/**
 * Enum for dispatcher module functions
 * 
 */
public enum A37TelbetixDispatcherFun {
	EVT_FWD("F(EXB;LOA37_SE;SND.MSG) 1(%s;%s;%s) 4(I3;1;%s) 5(V3;LSE;%s) 6(NP;;%s) INPUT()"), NOT_FWD(
			"F(EXB;LOA37_SE;SND.ERR) 1(%s;%s;%s) 4(I3;1;%s) 5(V3;LSE;%s) INPUT()");

	String fun;

	private A37TelbetixDispatcherFun(String fun) {
		this.fun = fun;
	}

	public String getFunction() {
		return fun;
	}

	public String buildFunction(Object... args) {
		String resultFun = fun;
		if (null != args) {
			resultFun = String.format(getFunction(), args);
		}
		return resultFun;
	}
}
