/*
 * Holds function templates whose %s slots buildFunction fills through String.format.
 */
package com.telbetix.gateway.a37.dispatcher.service;

public enum A37DispatcherFun {
	
	EVT_FWD(	"F(EXB;LOA37_SE;SND.MSG) 1(%s;%s;%s) 4(I3;1;%s) 5(V3;LSE;%s) 6(NP;;%s) INPUT()");
	
	String fun;
	
	A37DispatcherFun(String fun) {
		this.fun=fun;
	}
	
	public String getFunction() {
		return fun;
	}
	
	public String	buildFunction(Object... args) {
		String resultFun=fun;
		// Null args returns the raw template. An empty array still reaches format and, against the
		// six slots of EVT_FWD, throws MissingFormatArgumentException.
		if(args!=null)
			resultFun = String.format(getFunction(), args);
		return resultFun;
	}

}
