// Stand-in for an outside library type, written from the project's callers (spec/outside-libs.md §5.4).
package it.smea.transformer.tree;

import it.smea.loocup.connector.reader.TelbeTixMessage;
import it.smea.transformer.smeupobj.TelbetixObject;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

/**
 * Reads a tree as DataTransformer writes it: nested {@code <Oggetto Tipo Parametro Codice Testo Exec
 * Leaf>} elements become the children of the given root, {@code <Messaggio>}s its messages.
 */
public class XMLToTelbetixTreeNode {

	public static void complete(TelbetixTreeNode root, XMLEventReader reader) throws XMLStreamException {
		Deque<TelbetixTreeNode> parents = new ArrayDeque<TelbetixTreeNode>();
		parents.push(root);
		while (reader.hasNext()) {
			XMLEvent event = reader.nextEvent();
			if (event.isEndElement() && event.asEndElement().getName().getLocalPart().equals("Oggetto")) {
				parents.pop();
			}
			if (!event.isStartElement()) {
				continue;
			}
			StartElement element = event.asStartElement();
			String name = element.getName().getLocalPart();
			if (name.equals("Oggetto")) {
				TelbetixObject object = new TelbetixObject(attribute(element, "Tipo"), attribute(element, "Parametro"),
						attribute(element, "Codice"));
				object.setTesto(attribute(element, "Testo"));
				object.setExec(attribute(element, "Exec"));
				object.setLeaf(attribute(element, "Leaf"));
				TelbetixTreeNode node = new TelbetixTreeNode();
				node.setUserObject(object);
				parents.peek().getChildren().add(node);
				parents.push(node);
			} else if (name.equals("Messaggio")) {
				if (root.getMessages() == null) {
					root.setMessages(new ArrayList<TelbeTixMessage>());
				}
				String livello = attribute(element, "Livello");
				root.getMessages().add(new TelbeTixMessage(livello.isEmpty() ? 0 : Integer.parseInt(livello),
						attribute(element, "Tipo"), attribute(element, "Testo"), attribute(element, "TestoCompleto")));
			}
		}
	}

	/** The same, for a tree without a Service header. */
	public static void completeNoService(TelbetixTreeNode root, XMLEventReader reader) throws XMLStreamException {
		complete(root, reader);
	}

	private static String attribute(StartElement element, String name) {
		Attribute attribute = element.getAttributeByName(new QName(name));
		return attribute == null ? "" : attribute.getValue();
	}
}
