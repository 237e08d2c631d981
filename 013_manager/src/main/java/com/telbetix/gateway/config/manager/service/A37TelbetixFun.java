/*
 * Holds the A37 command templates that contain %s placeholders. buildFunction fills them
 * positionally with String.format. For example, NET_LIST.buildFunction("X") ends in "1(V3;LSE;X)",
 * and EVT_FWD needs five arguments.
 */
package com.telbetix.gateway.config.manager.service;

public enum A37TelbetixFun {

	NET_LIST("F(TRE;LOA37_SE;LIS.GRU ) 1(V3;LSE;%s)"),
	SEZ_LIST("F(EXB;LOA37_SE;MAT.TAG) 1(;;%s) 2(;;) P(Tag(::SEZ)) INPUT()"),
	SUB_LIST("F(EXB;LOA37_SE;MAT.TAG) 1(;;%s) 2(;;) P(Tag(::SUB)) INPUT()"),
	SEZ_CLS("F(EXB;LOA37_SE;MAT.TAG) 1(;;%s) 2(;;) P(Tag(::A37.CLSSEZ)) INPUT()"),
	SEZ_CNF("F(EXB;LOA37_SE;MAT.TAG) 1(;;%s) 2(;;) P(Tag(::A37.CNFSEZ)) INPUT()"),
	SUB_VAR("F(EXB;LOA37_SE;MAT.TAG) 1(;;%s) 2(;;) P(Tag(::A37.SUBVAR)) INPUT()"),
	SUB_MSG("F(EXB;LOA37_SE;MAT.TAG) 1(;;%s) 2(;;) P(Tag(::A37.MSGVAR)) INPUT()"),
	
	EVT_FWD("F(EXB;LOA37_SE;SND.MSG) 1(%s;%s;%s) 4(I3;1;%s) 5(V3;LSE;%s) INPUT()");

	String fun;
	
	private A37TelbetixFun(String fun){
		this.fun = fun;
	}
	
	public String getFunction(){
		return fun;
	}
	
	/**
	 * A call with no arguments passes an empty array, not null, so format still runs. A template
	 * with more placeholders than arguments then throws MissingFormatArgumentException.
	 */
	public String buildFunction(Object ... args){
		
		String resultFun = fun;
		
		if (args != null){
			resultFun = String.format(getFunction(), args);
		}
		
		return resultFun;
	}
	
	
}
