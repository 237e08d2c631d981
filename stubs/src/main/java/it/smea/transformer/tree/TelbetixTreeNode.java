// Stand-in for an outside library type, written from the project's callers (spec/outside-libs.md).
package it.smea.transformer.tree;

import it.smea.loocup.connector.reader.TelbeTixMessage;
import it.smea.setup.TelbetixVariables;
import it.smea.transformer.TelbetixDataStructure;
import it.smea.transformer.smeupobj.TelbetixObject;

import java.util.ArrayList;
import java.util.List;

/** A tree node: an object, ordered children, and (on the root) variables and messages, both optional. */
public class TelbetixTreeNode implements TelbetixDataStructure {

	private TelbetixObject userObject = new TelbetixObject();
	private final List<TelbetixTreeNode> children = new ArrayList<TelbetixTreeNode>();
	private TelbetixVariables variables;
	private List<TelbeTixMessage> messages;

	/** The live child list. */
	public List<TelbetixTreeNode> getChildren() { return children; }

	public TelbetixObject getUserObject() { return userObject; }
	public void setUserObject(TelbetixObject userObject) {
		this.userObject = userObject == null ? new TelbetixObject() : userObject;
	}

	public TelbetixVariables getVariables() { return variables; }
	public void setVariables(TelbetixVariables variables) { this.variables = variables; }

	public List<TelbeTixMessage> getMessages() { return messages; }
	public void setMessages(List<TelbeTixMessage> messages) { this.messages = messages; }

	@Override
	public String toString() {
		return userObject + (children.isEmpty() ? "" : " " + children);
	}
}
