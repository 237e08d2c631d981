// Stand-in for an outside library type, written from the project's callers (spec/outside-libs.md).
package it.smea.transformer.htm;

import it.smea.loocup.connector.reader.TelbeTixMessage;
import it.smea.transformer.TelbetixDataStructure;

import java.util.List;

/** Free (HTML or text) content with optional messages. */
public interface TelbetixHtm extends TelbetixDataStructure {

	void setData(String data);

	String getData();

	/** May be null. */
	List<TelbeTixMessage> getMessages();
}
