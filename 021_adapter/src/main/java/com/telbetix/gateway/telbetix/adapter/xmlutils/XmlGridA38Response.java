/*
 * Turns the response entries stored under key "0" of a nested message map into two outputs. One is
 * a one-row grid whose columns are that inner map's keys; the other is an HTM object carrying the
 * raw response text, a status and code pair, headers and the appended response parts. getXml
 * reuses one table and clears both its columns and rows on each call, so postInit must run first
 * and earlier results are overwritten.
 */
package com.telbetix.gateway.telbetix.adapter.xmlutils;

import it.smea.loocup.connector.reader.TelbeTixMessage;
import it.smea.transformer.htm.TelbetixHtm;
import it.smea.transformer.htm.TelbetixHtmImpl;
import it.smea.transformer.smeupobj.TelbetixObject;
import it.smea.transformer.table.Column;
import it.smea.transformer.table.Row;
import it.smea.transformer.table.TelbetixTable;
import it.smea.transformer.table.TelbetixTableImpl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

public class XmlGridA38Response {

	TelbetixTable table; 

	@Inject
	XmlUtils xmlUtils;

	@PostConstruct
	public void postInit() {

		this.table = new TelbetixTableImpl();		
	}

	public TelbetixTable getXml(Map<String, Map<String, String>> messages) {

		Map<String, TelbetixObject> row = null;

		this.table.getRows().clear();
		this.table.getColumnsMap().clear();

		// only the message with key "0" becomes columns and a single row
		for(Map.Entry<String, Map<String, String>> messageSet : messages.entrySet()){
			if(messageSet.getKey().equals("0")){
				for(Map.Entry<String, String> message : messageSet.getValue().entrySet()){        
					Column column=null;	

					column = new Column();
					column.setCode(message.getKey());
					column.setText(message.getKey());
					column.setTip("");
					column.setLun("255");
					column.setIO("O");
					column.setDpy("");
					column.setFill("");
					column.setAut("");
					column.setOgg("");
					this.table.getColumnsMap().put(column.getCode(),column);	
				}

				row = new LinkedHashMap<>();
				// Column i was created from the i-th entry of the first loop, so this pairing
				// relies on the inner map yielding its entries in the same order on both passes;
				// each value is escaped and prefixed with ";;".
				int i = 0;
				for(Map.Entry<String, String> messageData : messageSet.getValue().entrySet()){
					row.put(this.table.getColumn(i).getCode(), new TelbetixObject(";;"+xmlUtils.escapeString(messageData.getValue())));
					i++;
				}
				this.table.getRows().add(new Row(row));
			}
		}
		return this.table;
	}

	/**
	 * Requires messages to hold key "0": every lookup below goes through messages.get("0"), and no
	 * other key is read.
	 */
	public TelbetixHtm getCdata(Map<String, Map<String, String>> messages) {

		TelbetixHtmImpl htm = new TelbetixHtmImpl();
		List<TelbeTixMessage> sumessages = new ArrayList<TelbeTixMessage>();
		
		// The base text is ResponseRawText if present, otherwise *FREE, otherwise empty, and it is
		// trimmed; response parts are added after it untrimmed.
		if(messages.get("0").get("ResponseRawText") != null){
			htm.setData(messages.get("0").get("ResponseRawText").trim());
		}else if(messages.get("0").get("*FREE") != null){
			htm.setData(messages.get("0").get("*FREE").trim());
		}else{
			htm.setData("");
		}
		TelbeTixMessage subMessage = new TelbeTixMessage(30, "INFO", "Status", messages.get("0").get("Status"));
		sumessages.add(subMessage);
		subMessage = new TelbeTixMessage(0, "INFO", "ResponseCode", "");
		if(messages.get("0").get("ResponseCode") != null){
			subMessage.setFullMessage(messages.get("0").get("ResponseCode"));
		}else{
			subMessage.setFullMessage(messages.get("0").get("Value"));
		}
		sumessages.add(subMessage);
		
		if(messages.get("0").get("ResponseHeaders")!= null){
			htm.setExtraData(messages.get("0").get("ResponseHeaders"));
		}
		// append consecutive response parts until the first missing one
		String data = "";
		// Reads at most ResponsePart0 to ResponsePart99. If parts 0, 1 and 3 are present, only 0
		// and 1 are joined, because the gap at 2 stops the loop.
		for(int i = 0; i < 100; i++){
			if(messages.get("0").get("ResponsePart"+i) != null){
				data += messages.get("0").get("ResponsePart"+i);
			}else{
				break;
			}
		}
		htm.setMessages(sumessages);
		String oldData = htm.getData();
		htm.setData(oldData + data);
		return htm;
	}

}
