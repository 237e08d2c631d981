package com.telbetix.gateway.telbetix.adapter.service;

/**
 * FUNs the adapter sends to the host system, as the A37 dispatchers build them.
 */
public enum TelbetixAdapterFun {
	/**
	 * An event or notice of a sub-section: source type, parameter and code, timestamp, provider and,
	 * for events, the quality. Its INPUT is filled by the caller.
	 */
	EVT_FWD("F(EXB;LOA37_SE;SND.MSG) 1(%s;%s;%s) 4(I3;1;%s) 5(V3;LSE;%s) 6(NP;;%s) INPUT()");

	String fun;

	private TelbetixAdapterFun(String fun) {
		this.fun = fun;
	}

	public String getFunction() {
		return fun;
	}

	/**
	 * The FUN with the given values; a part whose values are not given is left out (a notice has no
	 * quality, so no 6(...)).
	 */
	public String buildFunction(Object... args) {
		StringBuilder resultFun = new StringBuilder();
		int used = 0;
		for (String part : fun.split(" ")) {
			int needed = part.split("%s", -1).length - 1;
			if (used + needed <= args.length) {
				resultFun.append(resultFun.length() == 0 ? "" : " ").append(part);
				used += needed;
			}
		}
		return String.format(resultFun.toString(), args);
	}
}
