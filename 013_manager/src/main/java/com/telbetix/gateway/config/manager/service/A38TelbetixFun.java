/*
 * Holds the A38 command templates, built the same way as the A37 set but with extra tags such as
 * SUB_MET and SEZ_HTP. buildFunction substitutes the arguments in order into the %s slots. EVT_FWD
 * here takes four arguments, because its last value goes inside INPUT(MSG(...)) instead of the
 * extra numbered sections.
 */
package com.telbetix.gateway.config.manager.service;

public enum A38TelbetixFun {

	NET_LIST("F(TRE;LOA38_SE;LIS.GRU ) 1(V3;LSE;%s)"),

	SEZ_LIST("F(EXB;LOA38_SE;MAT.TAG) 1(;;%s) 2(;;) P(Tag(::SEZ)) INPUT()"),
	SUB_LIST("F(EXB;LOA38_SE;MAT.TAG) 1(;;%s) 2(;;) P(Tag(::SUB)) INPUT()"),
	
	SEZ_CLS("F(EXB;LOA38_SE;MAT.TAG) 1(;;%s) 2(;;) P(Tag(::A38.CLSSEZ)) INPUT()"),
	SEZ_CNF("F(EXB;LOA38_SE;MAT.TAG) 1(;;%s) 2(;;) P(Tag(::A38.CNFSEZ)) INPUT()"),
	
	SUB_MET("F(EXB;LOA38_SE;MAT.TAG) 1(;;%s) 2(;;) P(Tag(::A38.SUBMET)) INPUT()"),
	SUB_VAR("F(EXB;LOA38_SE;MAT.TAG) 1(;;%s) 2(;;) P(Tag(::A38.SUBVAR)) INPUT()"),
	SUB_MSG("F(EXB;LOA38_SE;MAT.TAG) 1(;;%s) 2(;;) P(Tag(::A38.MSGOGG)) INPUT()"),

	SEZ_HTP("F(EXB;LOA38_SE;MAT.TAG) 1(;;%s) 2(;;) P(Tag(::A38.HTPSEZ)) INPUT()"),

	EVT_FWD("F(EXB;LOA38_SE;SND.MSG) 1(%s;%s;%s) INPUT(MSG(%s))");

	
	String fun;
	
	private A38TelbetixFun(String fun){
		this.fun = fun;
	}
	
	public String getFunction(){
		return fun;
	}
	
	/**
	 * A null varargs array returns the raw template with its placeholders untouched. Too few
	 * arguments makes String.format throw.
	 */
	public String buildFunction(Object ... args){
		
		String resultFun = fun;
		
		if (args != null){
			resultFun = String.format(getFunction(), args);
		}
		
		return resultFun;
	}
	
	
}
