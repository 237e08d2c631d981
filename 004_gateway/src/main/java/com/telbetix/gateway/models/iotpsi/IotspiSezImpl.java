/*
 * Bean handed to a plug-in to describe one section: identity fields, the property holder, and a
 * string-keyed map of sub-sections that callers fill through the live map from getSubTable. It
 * also gives the plug-in somewhere to log. log writes at info level to the injected SLF4J logger,
 * or to standard output when no logger is set. Each line starts with the value given to setUUID,
 * and setLog(false) silences all of it.
 */
package com.telbetix.gateway.models.iotpsi;

import Telbetix.smeui.iotspi.datastructure.interfaces.SezConfInterface;
import Telbetix.smeui.iotspi.datastructure.interfaces.SezInterface;
import Telbetix.smeui.iotspi.datastructure.interfaces.SubInterface;

import java.util.HashMap;

import org.slf4j.Logger;

/**
 * An A37 section (one plug-in configuration), as handed to its plug-in.
 */
public class IotspiSezImpl implements SezInterface {

	private HashMap<String, SubInterface> subTable = new HashMap<String, SubInterface>();
	private String id;
	private String name;
	private String pluginClass;
	private int type;
	private String togg;
	private String pgm;
	private IotspiSezConfImpl sezConfImpl;
	/**
	 * Stays null until setUUID is called; until then, log lines start with "null ".
	 */
	private String UUID;
	private Logger logger;
	/**
	 * Logging is on from construction; only setLog(false) turns it off.
	 */
	private boolean log = true;

	@Override
	public SezConfInterface getConf() {
		return sezConfImpl;
	}

	public void setConf(IotspiSezConfImpl sezConfImpl) {
		this.sezConfImpl = sezConfImpl;
	}

	@Override
	public HashMap<String, SubInterface> getSubTable() {
		return subTable;
	}

	/**
	 * Plug-in messages go to the logger, prefixed with the uuid, while logging is enabled.
	 */
	@Override
	public void log(String aMessage) {
		if (!log) {
			return;
		}
		if (logger != null) {
			logger.info(UUID + " " + aMessage);
		} else {
			// With no logger injected, messages still reach standard output instead of being
			// dropped.
			System.out.println(UUID + " " + aMessage);
		}
	}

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
	public String getPluginClass() {
		return pluginClass;
	}

	public void setPluginClass(String pluginClass) {
		this.pluginClass = pluginClass;
	}

	@Override
	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	@Override
	public String getTOgg() {
		return togg;
	}

	public void setTogg(String togg) {
		this.togg = togg;
	}

	@Override
	public String getPgm() {
		return pgm;
	}

	public void setPgm(String pgm) {
		this.pgm = pgm;
	}

	public void setUUID(String UUID) {
		this.UUID = UUID;
	}

	public void setLogger(Logger logger) {
		this.logger = logger;
	}

	public void setLog(boolean log) {
		this.log = log;
	}
}
