/*
 * Holds one sub-section for the plug-in: an id and a name plus three row holders. The setters take
 * the concrete types, and the getters return them through the plug-in's interfaces. Unlike
 * IotspiSubImpl, it also carries a method holder, returned by getMet. Every field starts null, so
 * the three getters can return null until they are set.
 */
package com.telbetix.gateway.models.wscspi;

import Telbetix.smeui.wscspi.datastructure.interfaces.SubConfInterface;
import Telbetix.smeui.wscspi.datastructure.interfaces.SubInterface;
import Telbetix.smeui.wscspi.datastructure.interfaces.SubMessageInterface;
import Telbetix.smeui.wscspi.datastructure.interfaces.SubMetInterface;

/**
 * A sub-section of an A38 section, as handed to its plug-in: variables, message fields and
 * methods.
 */
public class WscspiSubImpl implements SubInterface {

	private String id;
	private String name;
	private WscspiSubConfImpl conf;
	private WscspiSubMessageImpl message;
	private WscspiSubMetImpl met;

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
		return conf;
	}

	public void setConf(WscspiSubConfImpl conf) {
		this.conf = conf;
	}

	@Override
	public SubMessageInterface getMessage() {
		return message;
	}

	public void setMessage(WscspiSubMessageImpl message) {
		this.message = message;
	}

	@Override
	public SubMetInterface getMet() {
		return met;
	}

	public void setMet(WscspiSubMetImpl met) {
		this.met = met;
	}
}
