/*
 * Holds one section's settings as strings and ints with getters and setters, plus its sub-sections
 * in a map keyed by sub id. The map is created with the object and has no setter; getSubTable
 * returns the live map, so callers fill and read it directly. A37Utilities.calculateTTL looks up a
 * sub there by id and, when the sub sets no event policy, falls back to this section's evtPol and
 * evtTTL.
 */
package com.telbetix.gateway.models.config;

import java.util.HashMap;

/**
 * A section: one plug-in configuration with its properties and sub-sections.
 */
public class Sez {

	private String id;
	private String name;
	private String pgm;
	private String tOgg;
	private String ogg;
	private String pluginClass;
	private String url;
	private String httpMode;
	private String httpAuth;
	private String httpUsPw;
	private String log;
	/**
	 * A non-blank evtPol makes calculateTTL use this section's evtTTL whenever the sub has no
	 * policy of its own.
	 */
	private String evtPol;
	/**
	 * Kept as text; calculateTTL trims it and parses it as milliseconds, so " 60000 " gives 60000,
	 * while "1m" gives null and the sender's default applies.
	 */
	private String evtTTL;
	private String pluginArtifact;
	private String pluginExternal;
	private String pluginGroup;
	private String pluginPort;
	private String pluginUrl;
	private String pluginVersion;
	/**
	 * The int fields are 0 until set, unlike the string fields, which stay null.
	 */
	private int type;
	private int timeout;
	private SezConf conf;
	/**
	 * Created with the object, so getSubTable never returns null.
	 */
	private HashMap<String, Sub> subTable = new HashMap<String, Sub>();

	public Sez() {
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPgm() {
		return pgm;
	}

	public void setPgm(String pgm) {
		this.pgm = pgm;
	}

	public String getTOgg() {
		return tOgg;
	}

	public void setTOgg(String tOgg) {
		this.tOgg = tOgg;
	}

	public String getOgg() {
		return ogg;
	}

	public void setOgg(String ogg) {
		this.ogg = ogg;
	}

	public String getPluginClass() {
		return pluginClass;
	}

	public void setPluginClass(String pluginClass) {
		this.pluginClass = pluginClass;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getHttpMode() {
		return httpMode;
	}

	public void setHttpMode(String httpMode) {
		this.httpMode = httpMode;
	}

	public String getHttpAuth() {
		return httpAuth;
	}

	public void setHttpAuth(String httpAuth) {
		this.httpAuth = httpAuth;
	}

	public String getHttpUsPw() {
		return httpUsPw;
	}

	public void setHttpUsPw(String httpUsPw) {
		this.httpUsPw = httpUsPw;
	}

	public String getLog() {
		return log;
	}

	public void setLog(String log) {
		this.log = log;
	}

	public String getEvtPol() {
		return evtPol;
	}

	public void setEvtPol(String evtPol) {
		this.evtPol = evtPol;
	}

	public String getEvtTTL() {
		return evtTTL;
	}

	public void setEvtTTL(String evtTTL) {
		this.evtTTL = evtTTL;
	}

	public String getPluginArtifact() {
		return pluginArtifact;
	}

	public void setPluginArtifact(String pluginArtifact) {
		this.pluginArtifact = pluginArtifact;
	}

	public String getPluginExternal() {
		return pluginExternal;
	}

	public void setPluginExternal(String pluginExternal) {
		this.pluginExternal = pluginExternal;
	}

	public String getPluginGroup() {
		return pluginGroup;
	}

	public void setPluginGroup(String pluginGroup) {
		this.pluginGroup = pluginGroup;
	}

	public String getPluginPort() {
		return pluginPort;
	}

	public void setPluginPort(String pluginPort) {
		this.pluginPort = pluginPort;
	}

	public String getPluginUrl() {
		return pluginUrl;
	}

	public void setPluginUrl(String pluginUrl) {
		this.pluginUrl = pluginUrl;
	}

	public String getPluginVersion() {
		return pluginVersion;
	}

	public void setPluginVersion(String pluginVersion) {
		this.pluginVersion = pluginVersion;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public SezConf getConf() {
		return conf;
	}

	public void setConf(SezConf conf) {
		this.conf = conf;
	}

	/**
	 * Returns the map itself, not a copy, so changes made through it change this section.
	 */
	public HashMap<String, Sub> getSubTable() {
		return subTable;
	}
}
