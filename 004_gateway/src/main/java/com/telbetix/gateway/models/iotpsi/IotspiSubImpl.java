/*
 * Bean handed to a plug-in for one sub-section: an id, a name, and the two row holders for its
 * variables and messages. The setters take the concrete holder types, while the getters return
 * them through the plug-in interfaces. Each field stays null until set, so getConf and getMessage
 * can return null.
 */
package com.telbetix.gateway.models.iotpsi;

import Telbetix.smeui.iotspi.datastructure.interfaces.SubConfInterface;
import Telbetix.smeui.iotspi.datastructure.interfaces.SubInterface;
import Telbetix.smeui.iotspi.datastructure.interfaces.SubMessageInterface;

/**
 * A sub-section of an A37 section, as handed to its plug-in.
 */
public class IotspiSubImpl implements SubInterface {

	private String id;
	private String name;
	private IotspiSubConfImpl subConf;
	private IotspiSubMessageImpl subMessage;

	@Override
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public SubConfInterface getConf() {
		return subConf;
	}

	public void setSubConf(IotspiSubConfImpl subConf) {
		this.subConf = subConf;
	}

	@Override
	public SubMessageInterface getMessage() {
		return subMessage;
	}

	public void setSubMessage(IotspiSubMessageImpl subMessage) {
		this.subMessage = subMessage;
	}
}
