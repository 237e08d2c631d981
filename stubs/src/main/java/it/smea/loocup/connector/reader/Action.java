// Stand-in for an outside library type, written from the project's callers (spec/outside-libs.md).
package it.smea.loocup.connector.reader;

/** An action attached to a feedback: a type and the text to execute. */
public class Action {

	private String exec;
	private String type;

	public String getExec() { return exec; }
	public void setExec(String exec) { this.exec = exec; }
	public String getType() { return type; }
	public void setType(String type) { this.type = type; }
}
