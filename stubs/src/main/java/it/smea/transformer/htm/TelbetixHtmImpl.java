// Stand-in for an outside library type, written from the project's callers (spec/outside-libs.md).
package it.smea.transformer.htm;

import it.smea.loocup.connector.reader.TelbeTixMessage;

import java.util.List;

public class TelbetixHtmImpl implements TelbetixHtm {

	private String data = "";
	private String extraData;
	private List<TelbeTixMessage> messages;

	@Override
	public void setData(String data) { this.data = data == null ? "" : data; }

	@Override
	public String getData() { return data; }

	@Override
	public List<TelbeTixMessage> getMessages() { return messages; }

	public void setMessages(List<TelbeTixMessage> messages) { this.messages = messages; }

	public String getExtraData() { return extraData; }

	public void setExtraData(String extraData) { this.extraData = extraData; }
}
