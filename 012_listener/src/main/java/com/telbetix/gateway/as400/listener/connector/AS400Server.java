/*
 * Owns one AS400 connection and the two data queues used to exchange messages with the system: a
 * plain queue the system writes to and a keyed queue the gateway writes to. Both queues live in
 * providerLibrary and are named from a provider name fetched from the hub. getAS400 builds and
 * validates the connection lazily, first loading the credentials and the provider name;
 * existQueues, queueCreation and disconnect return false when it yields null. runListen hands the
 * queues to AS400ThreadRequest and keeps its future, which disconnect cancels. A work file on disk
 * records a pending disconnect between listener passes.
 */
package com.telbetix.gateway.as400.listener.connector;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.CommandCall;
import com.ibm.as400.access.DataQueue;
import com.ibm.as400.access.DataQueueAttributes;
import com.ibm.as400.access.KeyedDataQueue;
import com.ibm.as400.access.QSYSObjectPathName;
import com.telbetix.gateway.as400.listener.service.As400ListenerService;
import com.telbetix.gateway.as400.listener.thread.AS400ThreadRequest;
import com.telbetix.gateway.commons.config.ConfigHelper;
import com.telbetix.gateway.commons.microservice.impl.CheckFileProperties;
import com.telbetix.gateway.commons.utilities.Utilities;
import com.telbetix.gateway.models.dispatcher.DispatcherInterface;

import java.beans.PropertyVetoException;
import java.io.File;
import java.io.IOException;
import java.util.Properties;
import java.util.concurrent.Future;

import javax.annotation.PostConstruct;
import javax.ejb.EJB;
import javax.inject.Inject;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Response;

import org.eclipse.microprofile.config.Config;
import org.eclipse.microprofile.config.inject.ConfigProperty;
import org.eclipse.microprofile.config.spi.ConfigSource;

public class AS400Server {
	/**
	 * Cached connection. It stays null until getAS400 signs on successfully and is set back to
	 * null whenever sign-on fails, so the next call retries.
	 */
	private AS400 as400;
	private String system;
	private String user;
	private String password;
	/**
	 * Parsed from gtwMicroservice.ccsid; a missing or non-numeric value makes setParameters return
	 * false.
	 */
	private int ccsid;
	/**
	 * Provider name from the hub. It suffixes both queue names and replaces XXX in the queue
	 * descriptions when a queue is created.
	 */
	private String provider;
	// library containing the queues
	private String providerLibrary = "SMEUPUIDQ";
	// Queue name of AS to gateway
	private String STC_QUEUE_NAME;
	// Queue name of gateway to AS
	private String CTS_QUEUE_NAME;
	private String STC_QUEUE_DESC = "Server XXX - AS to Acme Gateway";
	private String CTS_QUEUE_DESC = "Server XXX - Acme Gateway to AS";
	// maximum queue entry length
	public final int QUEUE_LENGHT = 32256;
	/**
	 * Passed as KEYLEN, or as the key length to the fallback create, when the keyed queue is made.
	 */
	private int iKeyedQueueKeyLength = 15;
	@EJB
	private AS400ThreadRequest as400ThreadRequest;
	@Inject
	private As400ListenerService service;
	@Inject
	protected DispatcherInterface outputDispatcher;
	@Inject
	Utilities utilities;
	@Inject
	Config config;
	@Inject
	@ConfigProperty(name="CONFIG_NAME")
	String configName;
	@Inject
	CheckFileProperties checkFileProperties;
	/**
	 * running is true from runListen until disconnect. connected starts true and is changed by the
	 * listener loop and by disconnect.
	 */
	private boolean running = false;
	private boolean connected = true;
	/**
	 * Cached path and queue handles. The get helpers build them on first use and never rebuild
	 * them, so they keep the library and name from that first call.
	 */
	private QSYSObjectPathName vQueuePath = null;
	private DataQueue vQueue = null;
	private QSYSObjectPathName vKeyQueuePath = null;
	private KeyedDataQueue vKeyQueue = null;
	/**
	 * Handle of the listener task started by runListen; disconnect cancels it.
	 */
	Future<String> future;
	/**
	 * Marker file in the configured working directory; its existence alone is the disconnect
	 * condition.
	 */
	private static String workFile		= ConfigHelper.CONFIG_WORKINGDIR + "queueReadCheck.txt";
	// path on which perform calls on the hub
	private static String apiPath = "/api/services";
	
    @PostConstruct
    public void init() {        
    }
    
    /**
     * True only when the connection is available and both queues exist. Errors while checking are
     * logged and count as absent.
     */
    public boolean existQueues() {
    	if (this.getAS400() == null) return false;
		boolean queue     = this.existQueue(providerLibrary,STC_QUEUE_NAME);
		boolean queueKey  = this.existKeyedQueue(providerLibrary,CTS_QUEUE_NAME);
    	if (queue && queueKey) return true;
    	else return false;
    }
    
    /**
     * Creates whichever queue is missing, keyed queue first, and returns true only when both exist
     * or were created. Example: the keyed queue is present and the plain queue's creation fails,
     * so queue is false and the result is false.
     */
    public boolean queueCreation() {
    	if (this.getAS400() == null) return false;
		boolean queue     = true;
		boolean queueKey  = true;
		
    	// creation
		if (!this.existKeyedQueue(providerLibrary,CTS_QUEUE_NAME)) 
        	queueKey = this.createKeyedQueue(providerLibrary,CTS_QUEUE_NAME,iKeyedQueueKeyLength,CTS_QUEUE_DESC);		
        if (!this.existQueue(providerLibrary,STC_QUEUE_NAME)) 
			queue = this.createQueue(providerLibrary,STC_QUEUE_NAME,STC_QUEUE_DESC);
		if (queue && queueKey) return true;
    	else return false;
    }
    
    public void runListen() {
    	// Clears any stale disconnect file before marking running, so the next listener pass does
    	// not treat the fresh start as a pending disconnect.
    	this.removeDisconnectCondition();
    	running = true;
    	// Called for its side effect: on first use it runs setParameters, which fills the queue
    	// names passed on the next line.
    	this.getAS400();
		// start stc queue listener
		future = as400ThreadRequest.execute(service, this, providerLibrary, STC_QUEUE_NAME, CTS_QUEUE_NAME);
    }
    
    public boolean disconnect(boolean deleteQueue) {
    	if (this.getAS400() == null) return false;
    	// Expects runListen to have run at least once, since future is assigned only there.
    	future.cancel(true);
    	running = false;
    	connected = false;
    	// With deleteQueue true, both queues are removed from providerLibrary before all host
    	// services are disconnected.
    	if(deleteQueue) {
			this.deleteQueue(providerLibrary,STC_QUEUE_NAME);
			this.deleteQueue(providerLibrary,CTS_QUEUE_NAME);
    	}
		this.getAS400().disconnectAllServices();
		return true;
    } 
	
	public String getStcQueue() {
		return STC_QUEUE_NAME;
	}
	
	public String getCtsQueue() {
		return CTS_QUEUE_NAME;
	}
	
	public boolean isRunning() {
		return running;
	}
	
	public boolean isConnected() {
		return connected;
	}
	
	/**
	 * Reads only the file system, so the condition persists across loop passes until
	 * removeDisconnectCondition deletes the file.
	 */
	public boolean isDisconnectCondition() {
    	File wFile = new File(workFile);
		if(wFile.exists()) return true;
		return false;
	}
	
	// remove work file used to disconnect from as400
	public void removeDisconnectCondition() {
    	File wFile = new File(workFile);
		if(wFile.exists()) {
   			wFile.delete();
   		}
	}
	
	// set work file used to disconnect from as400
	public void setDisconnectCondition() {
    	// only when not connected
		if (this.isConnected()) return;
		
    	// configuration folder
		File workingDir = new File(ConfigHelper.CONFIG_WORKINGDIR);
		// mkdir creates only the last directory level. If that is not enough, createNewFile throws
		// an IOException, which is logged.
		if (!workingDir.exists()) workingDir.mkdir();
		
		// create work file
		File wFile = new File(workFile);
		try {
			// createNewFile returns false without error when the file already exists, so repeated
			// calls have no further effect.
			wFile.createNewFile();
		} catch (IOException e) {
			service.logError(e);
		}
	}
	
	// set connected status
	public void setConnected(boolean value) {
		connected = value;

	}
	
	public int getCcsid() {
		return ccsid;
	}
	
    /*
     * Create Keyed queue on AS400, if it does not exist
     */
    private boolean createKeyedQueue(String aLib,String aQueueName,int aKeyLength, String aQueueDescription) {
    	// Tries a CRTDTAQ command first and falls back to KeyedDataQueue.create when the command
    	// returns false or throws. Returns true when the queue already exists or either path
    	// creates it. Returns false if the handle cannot be built or the fallback throws.
    	boolean vResult = false;
        // build full path name
        QSYSObjectPathName vQueuePath = new QSYSObjectPathName(aLib,aQueueName,"DTAQ");
        KeyedDataQueue vKeyedDataQueue = null;
		try {
			vKeyedDataQueue = new KeyedDataQueue(this.getAS400(), vQueuePath.getPath());
	    	
		} catch (Exception e) {
			service.logError(e);
			return false;
		}
        
        // Example: with provider P1, "Server XXX" in the description becomes "Server P1".
        aQueueDescription=aQueueDescription.replace("XXX", provider);
		try {
			if (vKeyedDataQueue.exists()) vResult = true;
			else {
		    	// create the qeueue
		    	CommandCall vCommandCall = new CommandCall(this.getAS400());
		    	// The CL command is tried first. MAXLEN equals QUEUE_LENGHT, and KEYLEN takes
		    	// aKeyLength (15 from iKeyedQueueKeyLength).
		    	String vCommand = "CRTDTAQ DTAQ(" + aLib + "/" + aQueueName + ")"
		    			 + " MAXLEN(" + QUEUE_LENGHT + ")"
		    			 + " SIZE(*MAX2GB 16)"
		    			 + " SEQ(*KEYED)"
		    			 + " AUT(*ALL) "
		    			 + " KEYLEN("+aKeyLength+")"
		    			 + " TEXT('" + aQueueDescription + "')";
		    	
				// run returns false when the command fails on the host, and that sends control
				// into the fallback below.
				vResult = vCommandCall.run(vCommand);
    			service.logInfo("Keyed Queue "+aQueueName+" created with command call method: "+vCommand);
			}
		} catch (Exception vExc) {
			service.logError(vExc.getMessage());
		}
				
		if (!vResult) {
			try {
				// Rechecked so that a queue already present counts as success without calling
				// create.
				if (vKeyedDataQueue.exists()) vResult = true;
				else {
					// The fallback takes the key length, the same maximum entry length, *ALL
					// authority and two false flags passed unchanged.
					vKeyedDataQueue.create(aKeyLength, QUEUE_LENGHT, "*ALL", false, false, aQueueDescription);vResult = true;
	    			service.logInfo("Keyed Queue  " + aQueueName + " desc=" + aQueueDescription + " lib=" + aLib + " created with JT400 method");
				}
			} catch (Exception vExc) {
    			service.logError(vExc.getMessage());return false;
			}
	 	}
		return vResult;
	}
	 
    /**
     * Follows the same two-step approach as createKeyedQueue for the non-keyed queue: a CRTDTAQ
     * command without SEQ or KEYLEN, then DataQueue.create with attributes if the command fails.
     */
    private boolean createQueue(String aLib,String aQueueName,String aQueueDescription) {
    	boolean vResult = false;
        // build full path name
        QSYSObjectPathName vQueuePath = new QSYSObjectPathName(aLib,aQueueName,"DTAQ");
        DataQueue vDataQueue=null;
		try {
			vDataQueue = new DataQueue(this.getAS400(), vQueuePath.getPath());
			
		} catch (Exception e) {
		
			service.logError(e);
			return false;
		}
        
        // try to create the queue
        aQueueDescription=aQueueDescription.replace("XXX", provider);
		try {
			if (vDataQueue.exists()) vResult = true;
			else {
		    	// create the queue
		    	CommandCall vCommandCall = new CommandCall(this.getAS400());
				String vCommand = "CRTDTAQ DTAQ(" + aLib + "/" + aQueueName + ")"
						+ " MAXLEN(" + QUEUE_LENGHT + ")"
						+ " SIZE(*MAX2GB 16)"
						+ " AUT(*ALL)"
						+ " TEXT('" + aQueueDescription + "')";
		    	vResult = vCommandCall.run(vCommand);
    			service.logInfo("Queue "+aQueueName+" created with command call method: "+vCommand);
			}
		} catch (Exception vExc) {
    			service.logError(vExc.getMessage());
		}
		
		if (!vResult) {
			DataQueueAttributes vQueueAttributes = new DataQueueAttributes();
			// The fallback sets an entry length of 64512, twice QUEUE_LENGHT (2 × 32256), so a
			// queue made this way accepts longer entries than one made by the command. Each
			// setter's veto is only logged.
			try { vQueueAttributes.setEntryLength(64512); } catch (PropertyVetoException vExc) {service.logError(vExc.getMessage());}
			try { vQueueAttributes.setDescription(aQueueDescription); } catch (PropertyVetoException vExc) {service.logError(vExc.getMessage());}
			try { vQueueAttributes.setAuthority("*ALL"); } catch (PropertyVetoException vExc) {service.logError(vExc.getMessage());}

			try {
				if (vDataQueue.exists()) vResult = true;
				else { 
					vDataQueue.create(vQueueAttributes);vResult = true;
	    			service.logInfo("Queue " + aQueueName + " desc=" + aQueueDescription + " lib= " + aLib + " created with JT400 method");
				}
			} catch (Exception vExc) {
    			service.logError(vExc.getMessage());return false;
			}
		}
		return vResult;
	}
    /**
     * Deletes by path with no existence check and returns false on any exception after logging it.
     * It serves both queue names, because both are DTAQ objects.
     */
    private boolean deleteQueue(String aQueueLib,String aQueueName) {
    	boolean vResult = false;
    	QSYSObjectPathName vQueuePath = new QSYSObjectPathName(aQueueLib,aQueueName,"DTAQ");
    	DataQueue vDataQueue = new DataQueue(this.getAS400(), vQueuePath.getPath());
        try {
        	vDataQueue.delete();
        	vResult = true;
			service.logInfo("Queue "+aQueueName+" deleted");
        } catch(Exception vExc) {
        	service.logError("Errore cancellazione coda "+vExc);
        } 
    	return vResult;
    }
    
    private boolean existQueue(String aLib,String aQueueName) {
    	boolean vResult = false;
    	// Uses the cached handle from getDataQueue, so the arguments matter only on the first
    	// call.
    	DataQueue vDataQueue = getDataQueue(aLib,aQueueName);
        try {
        	vResult = vDataQueue.exists();	
        }catch (Exception e) { 
        	service.logError("Errore nel controllo di esistenza della coda lib= "+aLib+ " name= "+aQueueName); 
        }
        return vResult;
    }

    private boolean existKeyedQueue(String aQueueLib,String aQueueName) {
    	boolean vResult = false;
    	// Uses the cached handle from getKeyDataQueue, so the arguments matter only on the first
    	// call.
    	KeyedDataQueue vKeyedDataQueue = this.getKeyDataQueue(aQueueLib,aQueueName);
        try {
        	vResult = vKeyedDataQueue.exists();
        } catch (Exception e) { 
        	service.logError("Errore nel controllo di esistenza della coda lib= "+aQueueLib+ " name= "+aQueueName);
        }
        return vResult;
    }


    /**
     * Returns the cached connection, or loads the parameters, builds a connection with thread use
     * enabled and validates sign-on. On any failure it leaves as400 null and returns null, so the
     * next call starts again from setParameters.
     */
    public AS400 getAS400() {
		if (as400 == null) {
			try {
				if(!this.setParameters()) {
	    			service.logError("Error initializing AS400 connection - retry....");

					return null;
				}
    			service.logInfo("Initializing AS400 connection - " + this.ccsid+" "+this.system+" "+this.user);
				as400 = new AS400(system);
				as400.setUserId(user);
				as400.setPassword(password);
				as400.setCcsid(this.ccsid);
				as400.setThreadUsed(true);

				if (!as400.validateSignon()) as400 = null;
			} catch (Exception e) {
    			service.logError("Error initializing AS400 connection! " + e.getMessage());
				as400 = null;
			}
		}

		return as400;
	}
    
	/**
	 * Reads system, user, password and ccsid from the service definition's other values, then
	 * fetches the provider name from the hub and derives both queue names. Returns false when
	 * reading fails, when ccsid does not parse, when a credential is empty or when the hub replies
	 * with something other than 200.
	 */
	private boolean setParameters() {
		boolean result = true;
		Response response = null;
		Client client = null;
		WebTarget webTarget = null;

		service.logInfo("Get credential info");
		
		try {
			system = service.getMicroserviceDefinition().getOtherValues().get("gtwMicroservice.system");
			user = service.getMicroserviceDefinition().getOtherValues().get("gtwMicroservice.user");
			password = service.getMicroserviceDefinition().getOtherValues().get("gtwMicroservice.pwd");
			ccsid = Integer.parseInt(service.getMicroserviceDefinition().getOtherValues().get("gtwMicroservice.ccsid"));
			
		}catch (Exception e) {
			service.logError("Error in get credential");
			return false;
		}
		
		if(system.isEmpty() || user.isEmpty() || password.isEmpty()) {
			service.logError("Error in get credential, they are empty");
			return false;
		}
		
		service.logInfo("Getting provider name");
		client = ClientBuilder.newClient();
		webTarget = client.target( this.getUrlHub() +this.apiPath+"/providername/");
		try {
			response = webTarget.request().get();
			if(Response.Status.OK.getStatusCode() == response.getStatus()) {
				provider= (String) response.readEntity(String.class);
			}else {
				service.logError("Problem to get providername");
				return false;
			}
		}catch(Exception e) {
			result= false;
		}finally {
			if (response != null) response.close();
			client.close();
		}
			
		service.logInfo("Provider name: "+provider);
		// set queue name of AS to gateway
		STC_QUEUE_NAME = "ESTC"+provider;
		service.logInfo("Queue ESTC: "+STC_QUEUE_NAME);
		// set queue name of gateway to AS
		CTS_QUEUE_NAME = "ECTS"+provider;
		service.logInfo("Queue ECTS: "+CTS_QUEUE_NAME);
		
		return result;
	}

	/**
	 * Builds the path once; later calls return it whatever arguments they pass.
	 */
	private QSYSObjectPathName getObjectPathName(String aLib,String aQueueName) {
    	if (vQueuePath == null) 
    		vQueuePath = new QSYSObjectPathName(aLib,aQueueName,"DTAQ");
        return vQueuePath;
    }
    
    private DataQueue getDataQueue(String aLib,String aQueueName) {
        if (vQueue == null) {
        	vQueue = new DataQueue(this.getAS400(), this.getObjectPathName(aLib,aQueueName).getPath());
        } 
        return vQueue;
    }
    
    /**
     * Same single-build rule for the keyed queue's path.
     */
    private QSYSObjectPathName getKeyObjectPathName(String aLib,String aQueueName) {
        if (vKeyQueuePath == null) 
        	vKeyQueuePath = new QSYSObjectPathName(aLib,aQueueName,"DTAQ");
        return vKeyQueuePath;
    }
    
    private KeyedDataQueue getKeyDataQueue(String aLib,String aQueueName) {
        if (vKeyQueue == null) {
        	vKeyQueue = new KeyedDataQueue(this.getAS400(), this.getKeyObjectPathName(aLib,aQueueName).getPath());
        } 
        return vKeyQueue;
    }
	
	/**
	 * Picks the hub base URL in order. With no definition yet on the selected service, it reads
	 * gtwMicroservice.hub.URL from the file configuration. Otherwise it uses that key from the
	 * definition, or the definition's own URL when the key is absent.
	 */
	private String getUrlHub()  {
		if (utilities.selectService().getMicroserviceDefinition() == null) {
			Properties props = new Properties();
			
			ConfigSource microserviceConfig = checkFileProperties.getConfig(config, configName, true, false);
			props.putAll(microserviceConfig.getProperties());
			return (String) props.get("gtwMicroservice.hub.URL");
		}else if ( utilities.selectService().getMicroserviceDefinition().getOtherValues().get("gtwMicroservice.hub.URL") == null) {
			return utilities.selectService().getMicroserviceDefinition().getUrl();
		}
		
		return utilities.selectService().getMicroserviceDefinition().getOtherValues().get("gtwMicroservice.hub.URL");
		
	}
}
