package com.telbetix.gateway.models.wscspi;

import Telbetix.smeui.wscspi.datastructure.interfaces.SezConfInterface;
import Telbetix.smeui.wscspi.datastructure.interfaces.SezInterface;
import Telbetix.smeui.wscspi.datastructure.interfaces.SubInterface;
import Telbetix.smeui.wscspi.interfaces.SPIWsCFrameworkInterface;

import java.util.HashMap;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.slf4j.Logger;

/**
* Classe specifica di gestione di un plug-in 
*/
@XmlRootElement
public class WscspiSezImpl implements SezInterface {

    /**
     * Starts empty; setSubTable replaces the whole map by reference.
     */
    private HashMap<String,SubInterface> subTable = new HashMap<String,SubInterface>();
    private String id;
    private String name;
    private String pluginClass;
    private int type;
    private String togg;
    private String pgm;
    private WscspiSezConfImpl sezConfImpl;
    private String UUID;
    private Logger logger;
    
	private String url;
	private String httpMode;
    private String httpAuthMode;
    private String httpAuthUser;
    private String httpAuthPassword;
    
    /**
     * Stays 0 until setTimeout is called.
     */
    private int timeout = 0;

    /**
     * When false, log drops its messages.
     */
    private boolean log = true;
	
    /**
     * @param aFramework
     * @param aId
     * @param aName
     * @see SezInterface#init(SPIWsCFrameworkInterface, String, String)
     */
    @Override
	public boolean init(SPIWsCFrameworkInterface aFramework, String aId, String aName) {

        // Ignores its arguments and always reports success; fields are filled only through the
        // setters.
        return true;

    }
    
    /**
     * It's the {@link WscspiSezImpl} getUrl method.
     * @return the url string value of this {@link WscspiSezImpl}
     */
    @Override
    public String getUrl() {
		return url;
	}

    /**
	 * It modifies the {@link WscspiSezImpl} url.
	 * @param url is the new string value of this {@link WscspiSezImpl}.url
	 */
	public void setUrl(String url) {
		this.url = url;
	}

	/**
     * It's the {@link WscspiSezImpl} getHttpMode method.
     * @return the httpMode string value of this {@link WscspiSezImpl}
     */
	@Override
	public String getHttpMode() {
		return httpMode;
	}

	/**
	 * It modifies the {@link WscspiSezImpl} httpMode.
	 * @param httpMode is the new string value of this {@link WscspiSezImpl}.httpMode
	 */
	public void setHttpMode(String httpMode) {
		this.httpMode = httpMode;
	}

	/**
     * It's the {@link WscspiSezImpl} getHttpAuthMode method.
     * @return the httpAuthMode string value of this {@link WscspiSezImpl}
     */
	@Override
	public String getHttpAuthMode() {
		return httpAuthMode;
	}

	/**
	 * It modifies the {@link WscspiSezImpl} httpAuthMode.
	 * @param httpAuthMode is the new string value of this {@link WscspiSezImpl}.httpAuthMode
	 */
	public void setHttpAuthMode(String httpAuthMode) {
		this.httpAuthMode = httpAuthMode;
	}

	/**
     * It's the {@link WscspiSezImpl} getHttpAuthUser method.
     * @return the httpAuthUser string value of this {@link WscspiSezImpl}
     */
	@Override
	public String getHttpAuthUser() {
		return httpAuthUser;
	}

	/**
	 * It modifies the {@link WscspiSezImpl} httpAuthUser.
	 * @param httpAuthUser is the new string value of this {@link WscspiSezImpl}.httpAuthUser
	 */
	public void setHttpAuthUser(String httpAuthUser) {
		this.httpAuthUser = httpAuthUser;
	}

	/**
     * It's the {@link WscspiSezImpl} getHttpAuthPassword method.
     * @return the httpAuthPassword string value of this {@link WscspiSezImpl}
     */
	@Override
	public String getHttpAuthPassword() {
		return httpAuthPassword;
	}

	/**
	 * It modifies the {@link WscspiSezImpl} httpAuthPassword.
	 * @param httpAuthPassword is the new string value of this {@link WscspiSezImpl}.httpAuthPassword
	 */
	public void setHttpAuthPassword(String httpAuthPassword) {
		this.httpAuthPassword = httpAuthPassword;
	}

    /**
     * Same field that getTOgg returns.
     */
    public String getTogg() {
		return togg;
	}

	public void setTogg(String togg) {
		this.togg = togg;
	}

	/**
	 * Takes the concrete type, while getConf exposes only SezConfInterface.
	 */
	public void setConf(WscspiSezConfImpl sezConfImpl) {
        this.sezConfImpl = sezConfImpl;
    }
	
	public void setSubTable(HashMap<String,SubInterface> subTable){
		this.subTable = subTable;
	}
	
	public void setId(String id) {
		this.id = id;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public void setPluginClass(String pluginClass) {
		this.pluginClass = pluginClass;
	}
	
	public void setType(int type) {
		this.type = type;
	}
	
	public void setPgm(String pgm) {
		this.pgm = pgm;
	}
	
	public Logger getLogger() {
		return logger;
	}

	public void setLogger(Logger logger) {
		this.logger = logger;
	}
	
	public String getUUID() {
		return UUID;
	}

	public void setUUID(String uUID) {
		UUID = uUID;
	}

	@Override
    public String getId() {
        return this.id;
    }

    /**
     * @see SezInterface#getSubTable()
     */
    @Override
    @XmlElement(name = "subtable")
    public HashMap<String,SubInterface> getSubTable() {

        return this.subTable;

    }

    /**
     * @see SezInterface#getName()
     */
    @Override
    public String getName() {

        return this.name;

    }


    /**
     * @see SezInterface#getPluginClass()
     */
    @Override
    public String getPluginClass() {

        return this.pluginClass;

    }


    /**
     * @see SezInterface#getType()
     */
    @Override
    public int getType() {

        return this.type;

    }


    /**
     * @see SezInterface#getTOgg()
     */
    @Override
    public String getTOgg() {

        // Same field that getTogg returns.
        return this.togg;

    }


    /**
     * @see SezInterface#getPgm()
     */
    @Override
    public String getPgm() {

        return this.pgm;

    }


    /**
     * @see SezInterface#getOgg()
     */
    @Override
    public String getOgg() {

        // Always returns an empty string; no field backs it.
        return "";

    }
    
    /** 
     * @see SezInterface#getConf()
     */
    @Override
    @XmlElement(name = "sezconf")
    public SezConfInterface getConf() {

        return this.sezConfImpl;

    }

	@Override
	public void log(String aMessage) {
		if (!log) {
			return;
		}
		// Without a logger, messages go to standard output instead.
		if(logger != null) {
			logger.info(aMessage);
		}else {
			System.out.println(aMessage);
		}
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	@Override
	public int getTimeout() {
		return this.timeout;
	}

	public void setLog(boolean log) {
		this.log = log;
	}

}
