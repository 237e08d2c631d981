// Stand-in for an outside library type, written from the project's callers (spec/outside-libs.md).
package it.smea.transformer.fbk;

import com.telbetix.telbetix.connector.fun.FUN;

import it.smea.loocup.connector.reader.Action;
import it.smea.loocup.connector.reader.TelbeTixMessage;
import it.smea.transformer.TelbetixDataStructure;

import java.util.List;

/** A feedback answer: the FUN it answers, messages and actions. Every part may be null. */
public class FBKData implements TelbetixDataStructure {

	private FUN fun;
	private List<TelbeTixMessage> messages;
	private List<Action> actions;

	public FUN getFun() { return fun; }
	public void setFun(FUN fun) { this.fun = fun; }
	public List<TelbeTixMessage> getMessages() { return messages; }
	public void setMessages(List<TelbeTixMessage> messages) { this.messages = messages; }
	public List<Action> getActions() { return actions; }
	public void setActions(List<Action> actions) { this.actions = actions; }
}
