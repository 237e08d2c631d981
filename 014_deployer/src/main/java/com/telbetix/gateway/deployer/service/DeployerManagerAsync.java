/*
 * Runs long plugin jobs in the background: batch create-from-template, deploy and undeploy over
 * every configuration of a type, emptying a type's war directory, and restoring plugins at
 * startup. The batch methods read the configurations from the injected reader and pass each key to
 * DeployerUtils, returning a fixed message once the loop ends. Autostart reads activePlugins.txt,
 * clears stale wars from the autodeploy directory, waits, then redeploys each listed plugin. For
 * each plugin it gets the configuration from the config manager through DeployerService, and it
 * drops the plugin's line from the file when the plugin is skipped or cannot be deployed.
 */
package com.telbetix.gateway.deployer.service;

import com.google.gson.Gson;
import com.telbetix.gateway.commons.config.ConfigHelper;
import com.telbetix.gateway.commons.microservices.MicroservicesUtilities;
import com.telbetix.gateway.models.config.ConfigReaderInterface;
import com.telbetix.gateway.models.config.ConfigType;
import com.telbetix.gateway.models.config.GtwMicroserviceConfig;
import com.telbetix.gateway.models.message.GtwMessage;
import com.telbetix.gateway.models.message.PayloadObject;
import com.telbetix.gateway.models.message.PayloadType;

import it.smea.loocup.connector.reader.TelbeTixMessage;
import it.smea.transformer.fbk.FBKData;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.Future;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.ejb.AsyncResult;
import javax.ejb.Asynchronous;
import javax.ejb.Stateless;
import javax.inject.Inject;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.eclipse.microprofile.config.Config;

@Stateless
public class DeployerManagerAsync {

	@Inject
	private DeployerService service;

	@Inject
	Config config;

	@Inject
	private ConfigReaderInterface configReader;

	@Inject
	private DeployerUtils deployerUtils;

	/**
	 * Cache filled by getAutodeployPath. The empty string means the path is not resolved yet, so
	 * it is computed at most once per bean instance.
	 */
	String autodeployPath = "";

	/**
	 * The container runs this on another thread and the caller gets the Future at once. The Future
	 * completes only after every configuration of the type has been passed to createFromTemplate.
	 */
	@Asynchronous
	public Future<String> createAllFromTemplate(ConfigType type, String requestHost, String requestPort) {
		service.logInfo("Create all plugins " + type.toString());

		for (Entry<String, GtwMicroserviceConfig> config : configReader.getConfigurationsList(type).entrySet()) {
			deployerUtils.createFromTemplate(config.getKey(), type, requestHost, requestPort);
		}

		return new AsyncResult<String>("DeployerManager deployAllBatch finish run");
	}

	@Asynchronous
	public Future<String> deployAllBatch(ConfigType type, String requestHost, String requestPort) {
		service.logInfo("Deploy all plugins " + type.toString());

		for (Entry<String, GtwMicroserviceConfig> config : configReader.getConfigurationsList(type).entrySet()) {
			deployerUtils.deploy(config.getKey(), type, requestHost, requestPort);
		}

		return new AsyncResult<String>("DeployerManager deployAllBatch finish run");
	}

	@Asynchronous
	public Future<String> undeployAllBatch(ConfigType type) {
		service.logInfo("Undeploy all plugins " + type.toString());

		for (Entry<String, GtwMicroserviceConfig> config : configReader.getConfigurationsList(type).entrySet()) {
			deployerUtils.undeploy(config.getKey(), type);
		}

		return new AsyncResult<String>("DeployerManager createAllBatch finish run");
	}

	/**
	 * Empties the war directory for A37 or A38 but keeps the directory itself; any other type does
	 * nothing. An IOException is only logged, and the Future still completes with the same
	 * message.
	 */
	@Asynchronous
	public Future<String> deleteAllWarBatch(ConfigType type) {
		service.logInfo("Delete all war files");

		try {
			switch (type) {
			case A37:
				FileUtils.cleanDirectory(new File(ConfigHelper.CONFIG_DEPLOYA37PATH));
				break;
			case A38:
				FileUtils.cleanDirectory(new File(ConfigHelper.CONFIG_DEPLOYA38PATH));
				break;
			default:
				break;
			}
		} catch (IOException e) {
			service.logError(e);
		}

		return new AsyncResult<String>("DeployerManager  deleteAllWarBatch finish run");
	}
	
	/**
	 * Returns void, so callers cannot wait for it. The one-minute pause and up to five deploy
	 * attempts per plugin run off the caller's thread.
	 */
	@Asynchronous
	public void autostartPlugins() {
		// Each line is a type prefix plus a plugin id: "A38-foo" gives type A38 and plugin "foo".
		// A missing file means there is nothing to restart.
		File file = new File(ConfigHelper.CONFIG_WORKINGDIR + "activePlugins.txt");
		if (!file.exists()) { 
			service.logInfo("Autostart plugins: no file");
			return;
		}
		List<String> listPlugins = new ArrayList<String>();
		BufferedReader br = null;
		try {

			String st;

			br = new BufferedReader(new FileReader(file));

			while ((st = br.readLine()) != null) {
				listPlugins.add(st);
			}

			br.close();
		} catch (Exception e) {
			service.logError(e);
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					service.logError(e);
				}
			}
		}
		
		//Remove old plugins from autodeploy directory
		String autodeployPath = getAutodeployPath();
		File directory = new File(autodeployPath);

	    // A war is deleted only when a properties file with the same base name exists in the
	    // plugin properties directory. Wars with no such file stay in place.
	    for (File fileWar : directory.listFiles()) {
	    	 
	        if (fileWar.getName().endsWith(".war")) {
	        	
	        	File pluginConfigFile = new File(ConfigHelper.CONFIG_BASEPLUGINSPROPS + FilenameUtils.removeExtension(fileWar.getName()) + ".properties");
	        	if (pluginConfigFile.exists()) fileWar.delete();
	        }
	    }

		
		try {  	
			// Waits one minute after the cleanup before any deploy starts.
			Thread.sleep(60000); //1 min.
		} catch (InterruptedException e2) {
			service.logError(e2.getMessage());
		}
		service.logInfo("Autostart plugins - init");
		
		Iterator<String> iter = listPlugins.iterator();
		
		while (iter.hasNext()) {
			String st = iter.next();
			
			// Drops the four-character prefix. A line with neither prefix leaves type null.
			String plugin = st.substring(4);
			
			ConfigType type=null;
			if (st.startsWith("A37-")) type = ConfigType.A37;
			if (st.startsWith("A38-")) type = ConfigType.A38;
			
			service.logInfo("Autostart plugin: " + st);
			
			// getConfiguration is called twice here, so the config manager is asked twice per
			// plugin: once for the address and once for the port.
			String pluginUrl = deployerUtils.getPluginUrlAddress(getConfiguration(plugin, type),null,false)+":"+deployerUtils.getPlugintUrlPort(getConfiguration(plugin, type),null);
			
			// A delocalized plugin is not deployed, and its line is removed from the file so later
			// startups skip it too.
			if(MicroservicesUtilities.isDelocalized(deployerUtils.getRealUrlCore(service.getMicroserviceDefinition().getOtherValues().get("gtwMicroservice.hub.URL"), pluginUrl, null, null), pluginUrl)) {
				service.logWarning("Plugin: " + st + " is delocalized, not autostart");
				removeLine(file,st);
			}else {
				
				
				// Up to five attempts. A feedback whose message list holds no ERROR ends the loop.
				// An ERROR or a null feedback waits 10 seconds and tries again. A feedback with a
				// null message list does neither, so deploy runs again at once without waiting.
				for (int count=0; count<5; count++) {
					FBKData workFbk = deployerUtils.deploy(plugin, type, null, null);

					if (workFbk!=null) {

						if (workFbk.getMessages()!=null) {
							boolean err = false;
							for (TelbeTixMessage messageRec:workFbk.getMessages()) {										
								if (messageRec.getGravity().equals(TelbeTixMessage.Gravity.ERROR)) {

									service.logError("Problem autostart plugin: " + st + " --> " + messageRec.getMessage() + " ...retry...");
									// Only a plugin whose last attempt fails is removed from
									// activePlugins.txt.
									if (count == 4) removeLine(file,st);
									err = true;
									try {
										Thread.sleep(10000); //10 sec.
									} catch (InterruptedException e) {
										//Nothing
									}
									// Stops scanning messages at the first ERROR, since one error
									// marks the attempt as failed.
									break;
								}
							}
							if (!err)
								break;
						}
					}else {
						service.logError("Problem autostart plugin: " + st + " ...retry...");
						if (count == 4) removeLine(file,st);
						try {  	
							Thread.sleep(10000); //10 sec.
						} catch (InterruptedException e) {
							//Nothing
						}
					}
				}
			}
		}
		service.logInfo("Autostart plugins - end");
	}
	
	/**
	 * Asks the config manager synchronously for one plugin's configuration. The request holds a
	 * one-entry map, keyed GTW.A37CONF or GTW.A38CONF, whose value is the plugin id. The reply
	 * payload is parsed from JSON into GtwMicroserviceConfig.
	 */
	private GtwMicroserviceConfig getConfiguration(String id, ConfigType type) {
		
		GtwMessage gtwMessage = new GtwMessage();

		gtwMessage.setFrom(service.getMicroserviceDefinition().getUuid());
		gtwMessage.setRoutingKey("CONFIG-MANAGER.in");
	    Map<String, String> parameters = new HashMap<String, String>();
	    
	    switch(type) {
	    case A37:
	    	parameters.put("GTW.A37CONF", id);
	    	break;
	    case A38:
	    	parameters.put("GTW.A38CONF", id);
	    	break;
	    }
        
	    PayloadObject responsePayload = new PayloadObject(PayloadType.MAP, new Gson().toJson(parameters));
	    
	    gtwMessage.setPayload(responsePayload);
			
		GtwMessage response = service.request(gtwMessage);
		
		String jsonConfig = response.getPayload().getValue();
		
		GtwMicroserviceConfig config = new Gson().fromJson(jsonConfig,GtwMicroserviceConfig.class);
		
		return config;
	}
	
	/**
	 * Reads gtwMicroservice.deployPath from the microservice definition. A value of the form
	 * "$name" reads system property name and appends "/autodeploy/"; any other value is used as
	 * given.
	 */
	private String getAutodeployPath() {
		
		if (!autodeployPath.isEmpty()) return autodeployPath;
		
		if (service.getMicroserviceDefinition().getOtherValues().get("gtwMicroservice.deployPath").startsWith("$")) {
			autodeployPath = System.getProperty(service.getMicroserviceDefinition().getOtherValues().get("gtwMicroservice.deployPath").substring(1))+ "/autodeploy/";
		}else autodeployPath = service.getMicroserviceDefinition().getOtherValues().get("gtwMicroservice.deployPath");
		
		return autodeployPath;
	}
	
	
	/**
	 * Rewrites the file, keeping only lines that do not contain lineContent, so a line that holds
	 * it as a substring is removed too. An IOException is printed to standard error rather than
	 * logged through the service.
	 */
	private static void removeLine(File file, String lineContent)  {
		
		try {
			List <String> out;
			try (Stream<String> lines = Files.lines(file.toPath())) {
				out = lines
				.filter(line -> !line.contains(lineContent))
				.collect(Collectors.toList());
			}
			Files.write(file.toPath(), out, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
