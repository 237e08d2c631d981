// Stand-in for an outside library type, written from the project's callers (spec/outside-libs.md).
package it.smea.setup;

import java.util.ArrayList;
import java.util.List;

/** Variable assignments returned with a tree, by scope (Com, Sec, Loo, Sch, Ssc); the lists are live. */
public class TelbetixVariables {

	private final List<String> comExpressions = new ArrayList<String>();
	private final List<String> secExpressions = new ArrayList<String>();
	private final List<String> looExpressions = new ArrayList<String>();
	private final List<String> schExpressions = new ArrayList<String>();
	private final List<String> sscExpressions = new ArrayList<String>();

	public List<String> getComExpressions() { return comExpressions; }
	public List<String> getSecExpressions() { return secExpressions; }
	public List<String> getLooExpressions() { return looExpressions; }
	public List<String> getSchExpressions() { return schExpressions; }
	public List<String> getSscExpressions() { return sscExpressions; }
}
