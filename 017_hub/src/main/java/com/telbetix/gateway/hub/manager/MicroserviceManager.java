/*
 * Keeps an in-memory registry of microservices keyed by UUID, each with the time it last
 * registered, plus a map of configuration sources. The first registration of a UUID creates its
 * queue and consumer, and for A37/A38 plugins also appends the UUID to activePlugins.txt in the
 * working directory; removal rewrites that file without it. Readers of the registry first mark as
 * not ready every entry whose last registration is older than 45 seconds. Both maps are static and
 * shared by every instance, while the restart flag belongs to each instance.
 */
package com.telbetix.gateway.hub.manager;

import com.telbetix.gateway.commons.config.ConfigHelper;
import com.telbetix.gateway.commons.queue.QueueManager;
import com.telbetix.gateway.models.microservice.GtwMicroserviceDef;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;

import org.eclipse.microprofile.config.spi.ConfigSource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ApplicationScoped
public class MicroserviceManager {
	@Inject 
	QueueManager queueManager;

	private static String workFile = ConfigHelper.CONFIG_WORKINGDIR + "activePlugins.txt";
	/**
	 * Re-registering a UUID replaces its entry, which refreshes its timestamp.
	 */
	private static Map<String, MicroserviceRegistration> registry = new ConcurrentHashMap<String, MicroserviceRegistration>();
	private static Map<String, ConfigSource> configSources = new ConcurrentHashMap<String, ConfigSource>();
	private final static Logger LOGGER = LoggerFactory.getLogger(MicroserviceManager.class);
	private boolean restart = false;

	/**
	 * Queue and consumer are set up only when the UUID is not yet in the registry; later calls for
	 * the same UUID just store a fresh registration, which is what keeps the entry from being
	 * marked not ready.
	 */
	public void registerMicroservice(GtwMicroserviceDef microservice) throws Exception {
		if (!registry.containsKey(microservice.getUuid())) {
			LOGGER.info("Registration microservice " + microservice.getUuid());
			queueManager.createQueue(microservice);
			queueManager.registerConsumer(microservice);
			if (microservice.isA37Plugin() || microservice.isA38Plugin()) {
				checkWorkDir();
				checkWorkFile();
				// Each line of the file holds one UUID, and the exact-line match below keeps a
				// UUID from being appended twice.
				List<String> workFileContent = Files.readAllLines(new File(workFile).toPath());
				synchronized (MicroserviceManager.class) {
					checkWorkDir();
					// The writer is opened in append mode, so existing lines are kept.
					try (FileWriter fw = new FileWriter(workFile, true);
							BufferedWriter bw = new BufferedWriter(fw);
							PrintWriter out = new PrintWriter(bw)) {
						if (!workFileContent.contains(microservice.getUuid())) {
							out.println(microservice.getUuid());
							LOGGER.info("Write microservice " + microservice.getUuid() + " in " + workFile);
						} else {
							LOGGER.info("Microservice " + microservice.getUuid() + " already present in " + workFile);
						}
					} catch (Exception e) {
						LOGGER.error("Write microservice: ", e);
						// The cause is only logged; callers get a plain Exception with no message,
						// and the registry entry is not stored, although the queue and consumer
						// already exist.
						throw new Exception();
					}
				}
			} 
		}
		MicroserviceRegistration registration = new MicroserviceRegistration();
		registration.setTimestamp(System.currentTimeMillis());
		registration.setMicroserviceDef(microservice);
		registry.put(microservice.getUuid(), registration);
	}

	public GtwMicroserviceDef getMicroservice(String code) {
		GtwMicroserviceDef result = null;
		if (registry.containsKey(code)) {
			// Readiness is recomputed for every entry, not only the one asked for; an unknown code
			// returns null without that check.
			checkReadyStatus();
			result = registry.get(code).getMicroserviceDef();
		} 
		return result;
	}

	public Map<String, MicroserviceRegistration> getMicroservicesMap() {
		checkReadyStatus();
		// The live shared map is returned, so changes made by callers affect the registry itself.
		return registry;
	}

	public Map<String, ConfigSource> getConfigSources() {
		return configSources;
	}


	public boolean isRegisteredMicroservice(String code) {
		return registry.containsKey(code);
	}

	public void removeMicroservice (String code) throws Exception {
		MicroserviceRegistration registration = registry.get(code);
		if (registration != null) {
			LOGGER.info("Unregistration microservice " + code);		
			GtwMicroserviceDef microservice = registration.getMicroserviceDef();
			if (microservice.isA37Plugin() || microservice.isA38Plugin()) {
				synchronized (MicroserviceManager.class) {
					checkWorkDir();
					List<String> listPlugins = new ArrayList<String>();
					File file = new File(workFile); 
					BufferedReader br = null;
					if (file.exists()) {
						br = new BufferedReader(new FileReader(file)); 
						String st; 
						while ((st = br.readLine()) != null) 
							listPlugins.add(st);
						br.close();
						// The file is deleted and rewritten only if other UUIDs remain; if the
						// removed UUID was the last one, the file stays absent until a plugin
						// registration recreates it.
						file.delete();
						// List.remove(Object) drops only the first line equal to code.
						listPlugins.remove(code);
						if (!listPlugins.isEmpty()) {
							PrintWriter writer = new PrintWriter(MicroserviceManager.workFile, "UTF-8");
							Iterator<String> iter = listPlugins.iterator();
							while (iter.hasNext()) {							
								String plugin = iter.next();
								writer.println(plugin);
							}
							writer.close();
						}	
						// Logged whenever the file existed, even if code was not among its lines.
						LOGGER.info("Remove microservice " + microservice.getUuid() + " from " + workFile);
					}
				}
			} 
			registry.remove(code);
			// Here only the consumer is unregistered.
			queueManager.unregisterConsumer(microservice);
		}
	}

	public void clearRegistry() {
		registry.clear();
	}

	public boolean isRestart() {
		return restart;
	}

	public void setRestart(boolean restart) {
		this.restart = restart;
	}

	private void checkWorkDir() {
		File workingDir = new File(ConfigHelper.CONFIG_WORKINGDIR);		
		// mkdir creates just the last directory level and ignores failure.
		if (!workingDir.exists())
			workingDir.mkdir();
	}

	private void checkWorkFile(){
		File file = new File(workFile); 
		if(!file.exists()){
			try {
				file.createNewFile();
			} catch (IOException e) {
				LOGGER.error(e.getMessage());
			}
		}
	}
	
	private void checkReadyStatus() {
		long now = System.currentTimeMillis(); 
		for (MicroserviceRegistration registration : registry.values()) {
			// The limit is 30000 × 1.5 = 45000 ms, so an entry last registered at time t turns not
			// ready from t + 45001; nothing in this class sets it back to ready.
			if ((now - registration.getTimestamp()) > (MicroserviceRegistration.REGISTRATION_TIMEOUT * MicroserviceRegistration.UNREADY_RATIO)) {
				registration.getMicroserviceDef().setReady(false);
			}
		}		
	}
}
