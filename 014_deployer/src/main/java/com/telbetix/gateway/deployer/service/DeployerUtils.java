/*
 * Builds, starts, stops, refreshes and removes gateway plug-ins for the A37 and A38 configuration
 * types, and answers each request with an FBKData holding TelbeTixMessage entries of INFO or ERROR
 * gravity. Each of createFromTemplate, deploy, undeploy, refresh and remove first fetches the
 * plug-in configuration from the config manager through the service's request channel. It then
 * derives names and paths from the configuration's "script.section" id through getPluginName and
 * getVariables. createFromTemplate downloads a jar or war template, stamps it with config and
 * version properties, and writes it and a properties file to disk; deploy checks that stamp and
 * then either launches the jar as a separate java process or copies the war into the autodeploy
 * folder. undeploy reverses deploy, refresh chains undeploy, a configuration refresh and deploy,
 * and URL and port values are rewritten from the request host and port or the GTW_ADDRESS,
 * GTW_PORT and GTW_MULTISERVER environment variables.
 */
package com.telbetix.gateway.deployer.service;

import com.google.gson.Gson;
import com.telbetix.gateway.commons.config.ConfigHelper;
import com.telbetix.gateway.commons.microservice.impl.CheckFileProperties;
import com.telbetix.gateway.commons.microservices.MicroservicesUtilities;
import com.telbetix.gateway.commons.utilities.Utilities;
import com.telbetix.gateway.commons.version.ProjectVersionHelper;
import com.telbetix.gateway.models.config.ConfigType;
import com.telbetix.gateway.models.config.GtwMicroserviceConfig;
import com.telbetix.gateway.models.message.GtwMessage;
import com.telbetix.gateway.models.message.PayloadObject;
import com.telbetix.gateway.models.message.PayloadType;
import com.telbetix.gateway.models.microservice.GtwMicroserviceDef;

import it.smea.loocup.connector.reader.TelbeTixMessage;
import it.smea.transformer.fbk.FBKData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.inject.Inject;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.core.Response;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DaemonExecutor;
import org.apache.commons.exec.DefaultExecuteResultHandler;
import org.eclipse.microprofile.config.Config;
import org.jboss.shrinkwrap.api.ShrinkWrap;
import org.jboss.shrinkwrap.api.asset.ByteArrayAsset;
import org.jboss.shrinkwrap.api.exporter.ZipExporter;
import org.jboss.shrinkwrap.api.importer.ZipImporter;
import org.jboss.shrinkwrap.api.spec.JavaArchive;
import org.jboss.shrinkwrap.api.spec.WebArchive;

/**
 * Every collaborator arrives by injection, so instances must come from the CDI container; an
 * instance built with new has a null service and fails on its first call.
 */
public class DeployerUtils {

	/**
	 * Supplies this microservice's definition (its UUID and the otherValues map read for URLs,
	 * paths and policies), logging, and request(), which sends a GtwMessage and hands back the
	 * reply.
	 */
	@Inject
	private DeployerService service;

	@Inject
	Config config;

	/**
	 * Gives the gateway version that is appended to the plug-in version, both in template names
	 * and in the PROJECT_VERSION stamp that deploy later compares.
	 */
	@Inject
	ProjectVersionHelper projectVersion;

	@Inject
	CheckFileProperties checkFileProperties;

	/**
	 * Used only in getRealUrlCore, to obtain an IP when neither a request host nor GTW_ADDRESS is
	 * set.
	 */
	@Inject
	private Utilities utilities;

	/**
	 * Appended to the resource manager's URL when getTemplate downloads a template.
	 */
	private static String apiPath = "/api/services";
	
	/**
	 * Holds the resolved autodeploy folder after the first getAutodeployPath call; an empty value
	 * means not resolved yet, so a path that resolves to empty is looked up again on each call.
	 */
	String autodeployPath = "";

	/**
	 * Where the generated config file goes inside a war; a jar carries the same file at its root
	 * under MICROPROFILE_EXT.
	 */
	private static final String MICROPROFILE_INT = "WEB-INF/classes/META-INF/microprofile-config.properties";
	private static final String MICROPROFILE_EXT = "microprofile-config.properties";

	/**
	 * Version suffix that getPluginVersion assumes for an archive that has no project-version
	 * entry at all.
	 */
	private static final String FIRST_VERSION = "1.2.1";
	/**
	 * Version stamp location inside a war; VERSION_EXT is the same file at a jar's root, and
	 * getPluginVersion reads the one that matches the plug-in kind.
	 */
	private static final String VERSION_INT = "WEB-INF/classes/META-INF/project-version.properties";
	private static final String VERSION_EXT = "project-version.properties";

	/**
	 * Builds the plug-in archive for one configuration and writes its properties file, returning
	 * one ERROR message on the first failure or one INFO message on success. The steps run in a
	 * fixed order: fetch the config, pick a jar or war template, download it, stamp it, export it
	 * to the deploy folder, write the properties, then zip both when the plug-in URL names a host
	 * other than localhost. Any exception on the way, including one from a config id with no dot,
	 * ends in the catch below.
	 */
	public FBKData createFromTemplate(String configurationId, ConfigType type, String requestHost, String requestPort) {
		service.logInfo("Build plugin " + configurationId);
		FBKData fbk = new FBKData();
		List<TelbeTixMessage> messages = new ArrayList<>();
		TelbeTixMessage message = null;
		try {
			GtwMicroserviceConfig gtwConfig = getConfiguration(configurationId, type);
			if (gtwConfig == null) {
				service.logError("Creation plugin " + configurationId + " failed. The configuration file does not exists!!!");
				message = new TelbeTixMessage(90, "INFO", "Creation plugin " + configurationId + " failed. The configuration file does not exists!!!", "");
				message.setMode(TelbeTixMessage.Mode.TN);
				message.setGravity(TelbeTixMessage.Gravity.ERROR);
				messages.add(message);
				fbk.setMessages(messages);
				return fbk;
			}
			// The template name ties plug-in and gateway versions together: artifact "demo",
			// plugin version "2.0" and gateway version "3.1" give "GTWJAR-demo-2.0-3.1" for an
			// external plug-in and "GTWWAR-demo-2.0-3.1" otherwise; the extension is added when
			// downloading.
			String templateName = "";
			if(isExternal(gtwConfig)) {
				templateName = "GTWJAR-" + gtwConfig.getSez().getPluginArtifact().trim()+"-"+gtwConfig.getSez().getPluginVersion().trim()+"-"+projectVersion.getProjectVersion();
			}else {
				templateName = "GTWWAR-" + gtwConfig.getSez().getPluginArtifact().trim()+"-"+gtwConfig.getSez().getPluginVersion().trim()+"-"+projectVersion.getProjectVersion();
			}
			// The id must have the form script.section; for "S1.SEC" script is "S1" and section is
			// "SEC". Anything after a second dot is ignored, and an id with no dot throws here.
			String[] splits = gtwConfig.getId().trim().split("\\.");
			String script = splits[0];
			String section = splits[1];
			String pluginName = getPluginName(gtwConfig, type);
			String folderTo = "";
			// For any type other than A37 or A38 folderTo stays empty, so the archive is exported
			// relative to the working directory.
			switch(type) {
				case A37:
					folderTo = ConfigHelper.CONFIG_DEPLOYA37PATH;
					break;
				case A38:
					folderTo = ConfigHelper.CONFIG_DEPLOYA38PATH;
					break;
				default:
					break;
			}
			// The archive is exported into this folder, which may not exist yet.
			new File(folderTo).mkdirs();
			
			// Starts from this service's own config-manager URL; the plug-in URL built here only
			// decides, inside getRealUrlCore, whether localhost and 8080 in that value are
			// rewritten for the request host and port.
			String configUrl = getRealUrlCore(service.getMicroserviceDefinition().getOtherValues().get("gtwMicroservice.config.URL"), getPluginUrlAddress(gtwConfig, requestHost, false)+":"+getPlugintUrlPort(gtwConfig, requestPort)+"/"+pluginName.trim(), requestHost, requestPort);
			service.logInfo("Config url ("+configurationId+"): "+configUrl);
			
			String hubUrl = getRealUrlCore(service.getMicroserviceDefinition().getOtherValues().get("gtwMicroservice.hub.URL"), getPluginUrlAddress(gtwConfig, requestHost, false)+":"+getPlugintUrlPort(gtwConfig, requestPort)+"/"+pluginName.trim(), requestHost, requestPort);
			service.logInfo("Hub url ("+configurationId+"): "+hubUrl);

			// Read once and used by both branches, which add gtwMicroservice.multiserver only when
			// the variable is exactly "1".
			String multiserver = System.getenv("GTW_MULTISERVER");
			
			InputStream is = null;
			
			if(isExternal(gtwConfig)) {
				//JAR
				// Gets the template from the resource manager.
				is = getTemplate(templateName+".jar");
				if (is == null) {
					service.logError("Creation plugin " + configurationId + " failed. File template not exist");
					message = new TelbeTixMessage(90, "INFO", "Creation plugin " + configurationId + " failed. File template not exist", "");
					message.setMode(TelbeTixMessage.Mode.TN);
					message.setGravity(TelbeTixMessage.Gravity.ERROR);
					messages.add(message);
					fbk.setMessages(messages);
					return fbk;
				}

				// Creates the final jar file with microprofile-config.properties and the correct name.
				JavaArchive jar = ShrinkWrap.create(ZipImporter.class, pluginName+".jar").importFrom(is).as(JavaArchive.class);
				Properties microprofileProps = new Properties();
				ByteArrayOutputStream propsOut = new ByteArrayOutputStream();
				// CONFIG_NAME carries the plug-in name into the archive's
				// microprofile-config.properties, which is added at the jar root.
				microprofileProps.put("CONFIG_NAME", pluginName);
				microprofileProps.store(propsOut, "");
				propsOut.close();
				jar.add(new ByteArrayAsset(propsOut.toByteArray()), MICROPROFILE_EXT);

				// Build project-version.properties
				Properties projectVersionProps = new Properties();
				propsOut = new ByteArrayOutputStream();
				// deploy reads this stamp back through getPluginVersion; with plugin version "2.0"
				// and gateway version "3.1" it is "2.0-3.1", and deploy refuses the archive when
				// the running gateway's version gives a different value.
				projectVersionProps.put("PROJECT_VERSION", gtwConfig.getSez().getPluginVersion().trim()+"-"+projectVersion.getProjectVersion());
				projectVersionProps.store(propsOut, "");
				propsOut.close();
				jar.add(new ByteArrayAsset(propsOut.toByteArray()), VERSION_EXT);
				
				// Exports to the proper directory.
				File fileTo = new File(folderTo + jar.getName());
				if (fileTo.exists()) {
					fileTo.delete();
				}
				// Any previous archive was deleted just above and exportTo is also told to
				// overwrite, so a rebuild replaces the old file.
				jar.as(ZipExporter.class).exportTo(fileTo, true);

				// Creates the microservice properties file
				Properties props = new Properties();
				
				// mkdir creates one level only, so the parent of the plug-in properties folder
				// must already exist.
				File folderProps = new File(ConfigHelper.CONFIG_BASEPLUGINSPROPS);
				if (!folderProps.exists()) {
					folderProps.mkdir();
				}
				
				// Named after the plug-in, for example gtw-ext-service-a37-S1-SEC.properties;
				// createZipFile later zips this same file next to the archive.
				File fileProps = new File(ConfigHelper.CONFIG_BASEPLUGINSPROPS+pluginName+".properties");
				if (fileProps.exists()) {
					fileProps.delete();
				}
				// The UUID is the trimmed id, and the A37 or A38 flag set to "1" records which
				// type the plug-in serves.
				props.put("gtwMicroservice.UUID", script.trim() + "." + section.trim());
				switch(type) {
				case A37:
					props.put("gtwMicroservice.A37", "1");
					break;
				case A38:
					props.put("gtwMicroservice.A38", "1");
					break;
				default:
					break;
				}
				// The queue keys derive from the id: for "S1.SEC" the plug-in binds "S1.SEC.in"
				// and "S1.SEC.*.in" and routes out on "S1.SEC.out".
				props.put("gtwMicroservice.bindingKey2", script.trim() + "." + section.trim() + ".in");
				props.put("gtwMicroservice.bindingKey1", script.trim() + "." + section.trim() + ".*.in");
				props.put("gtwMicroservice.routingKey", script.trim() + "." + section.trim() + ".out");
				// Only this external (jar) branch writes a port entry; the war branch leaves it
				// out.
				props.put("gtwMicroservice.port", getPlugintUrlPort(gtwConfig, requestPort));
				// Unlike the base used for the hub and config URLs, this address is built with
				// configWrite true, so under GTW_MULTISERVER=1 a localhost plug-in URL is
				// rewritten to the request host or GTW_ADDRESS.
				props.put("gtwMicroservice.URL", getPluginUrlAddress(gtwConfig, requestHost, true)+":"+getPlugintUrlPort(gtwConfig, requestPort)+"/"+pluginName.trim());
				props.put("gtwMicroservice.hub.URL", hubUrl);
				props.put("gtwMicroservice.config.URL", configUrl);
				// Copies the default event policy and TTL from this service's definition;
				// Properties rejects null values, so a key missing there throws
				// NullPointerException and the build ends as an ERROR.
				buildEvtPolicyProperties(props);
				
				if(multiserver != null && multiserver.equals("1")) {
					props.put("gtwMicroservice.multiserver", "1");	
				}
				props.put("gtwMicroservice.configurated", "1");

				// Save the properties file
				try (OutputStream out = new FileOutputStream(fileProps)) {
					props.store(out, "");
					out.flush();
				}
		
			}else {
				//WAR
				// Gets the template from the resource manager.
				is = getTemplate(templateName+".war");
				if (is == null) {
					service.logError("Creation plugin " + configurationId + " failed. File template not exist");
					message = new TelbeTixMessage(90, "INFO", "Creation plugin " + configurationId + " failed. File template not exist", "");
					message.setMode(TelbeTixMessage.Mode.TN);
					message.setGravity(TelbeTixMessage.Gravity.ERROR);
					messages.add(message);
					fbk.setMessages(messages);
					return fbk;
				}

				// Creates the final war file with microprofile-config.properties and the correct name.
				WebArchive war = ShrinkWrap.create(ZipImporter.class, pluginName+".war").importFrom(is).as(WebArchive.class);
				Properties microprofileProps = new Properties();
				ByteArrayOutputStream propsOut = new ByteArrayOutputStream();
				microprofileProps.put("CONFIG_NAME", pluginName);
				microprofileProps.store(propsOut, "");
				propsOut.close();
				// addAsWebResource places the file under WEB-INF/classes/META-INF inside the war,
				// the path that MICROPROFILE_INT spells out.
				war.addAsWebResource(new ByteArrayAsset(propsOut.toByteArray()), MICROPROFILE_INT);
				
				// Build project-version.properties
				Properties projectVersionProps = new Properties();
				propsOut = new ByteArrayOutputStream();
				projectVersionProps.put("PROJECT_VERSION", gtwConfig.getSez().getPluginVersion().trim()+"-"+projectVersion.getProjectVersion());
				projectVersionProps.store(propsOut, "");
				propsOut.close();
				// The same stamp as in the jar branch, but at VERSION_INT, which is where
				// getPluginVersion looks when external is false.
				war.addAsWebResource(new ByteArrayAsset(propsOut.toByteArray()), VERSION_INT);

				// Exports to the proper directory.
				File fileTo = new File(folderTo + war.getName());
				if (fileTo.exists()) {
					fileTo.delete();
				}
				war.as(ZipExporter.class).exportTo(fileTo, true);

				// Creates the microservice properties file
				Properties props = new Properties();
				
				File folderProps = new File(ConfigHelper.CONFIG_BASEPLUGINSPROPS);
				if (!folderProps.exists()) {
					folderProps.mkdir();
				}
				
				File fileProps = new File(ConfigHelper.CONFIG_BASEPLUGINSPROPS+pluginName+".properties");
				if (fileProps.exists()) {
					fileProps.delete();
				}
				props.put("gtwMicroservice.UUID", script.trim() + "." + section.trim());
				switch(type) {
				case A37:
					props.put("gtwMicroservice.A37", "1");
					break;
				case A38:
					props.put("gtwMicroservice.A38", "1");
					break;
				default:
					break;
				}
				props.put("gtwMicroservice.bindingKey2", script.trim() + "." + section.trim() + ".in");
				props.put("gtwMicroservice.bindingKey1", script.trim() + "." + section.trim() + ".*.in");
				props.put("gtwMicroservice.routingKey", script.trim() + "." + section.trim() + ".out");
				// The war branch writes no gtwMicroservice.port entry; here the port appears only
				// inside this URL.
				props.put("gtwMicroservice.URL", getPluginUrlAddress(gtwConfig, requestHost, true)+":"+getPlugintUrlPort(gtwConfig, requestPort)+"/"+pluginName.trim());
				props.put("gtwMicroservice.hub.URL", hubUrl);
				props.put("gtwMicroservice.config.URL", configUrl);
				buildEvtPolicyProperties(props);
				
				if(multiserver != null && multiserver.equals("1")) {
					props.put("gtwMicroservice.multiserver", "1");	
				}
				props.put("gtwMicroservice.configurated", "1");

				// Save the properties file
				try (OutputStream out = new FileOutputStream(fileProps)) {
					props.store(out, "");
					out.flush();
				}
				
			}
			
			if(!gtwConfig.getSez().getPluginUrl().isEmpty() && !gtwConfig.getSez().getPluginUrl().contains("localhost")) {
				createZipFile(configurationId, type);
			}

		} catch (Exception e) {
			service.logError(e);
			message = new TelbeTixMessage(90, "INFO", e.getMessage(), "");
			message.setMode(TelbeTixMessage.Mode.TN);
			message.setGravity(TelbeTixMessage.Gravity.ERROR);
			messages.add(message);
			fbk.setMessages(messages);
			return fbk;
		}

		service.logInfo("Build plugin " + configurationId + " finished");
		message = new TelbeTixMessage(50, "INFO", "Building plugin " + configurationId, "");
		message.setMode(TelbeTixMessage.Mode.TN);
		message.setGravity(TelbeTixMessage.Gravity.INFO);
		messages.add(message);
		fbk.setMessages(messages);
		
		return fbk;
	}

	/**
	 * Starts a built plug-in. It checks the config, the archive, delocalization and the version
	 * stamp, then launches a jar as a detached java process or copies a war into the autodeploy
	 * folder. Each failed check returns one ERROR message and stops. Success returns one INFO
	 * message, which for a jar only means the process was launched.
	 */
	public FBKData deploy(String configurationId, ConfigType type, String requestHost, String requestPort) {
		service.logInfo("Deploy plugin " + configurationId);
		FBKData fbk = new FBKData();
		List<TelbeTixMessage> messages = new ArrayList<>();
		TelbeTixMessage message = null;
		GtwMicroserviceConfig config = getConfiguration(configurationId, type);
		if(config == null) {
			service.logError("Deploy plugin " + configurationId + " failed. The configuration file does not exists!!!");
			message = new TelbeTixMessage(90, "INFO", "Deploy plugin " + configurationId + " failed. The configuration file does not exists!!!", "");
			message.setMode(TelbeTixMessage.Mode.TN);
			message.setGravity(TelbeTixMessage.Gravity.ERROR);
			messages.add(message);
			fbk.setMessages(messages);
			return fbk;
		}
		// Looks for the archive that createFromTemplate exported into the type's deploy folder.
		if(!warExist(config, type)) {
			service.logError("Plugin " + configurationId + " not started. Missing file war, consult the logs");
			message = new TelbeTixMessage(90, "INFO", "Plugin " + configurationId + " not started. Missing file war, consult the logs", "");
			message.setMode(TelbeTixMessage.Mode.TN);
			message.setGravity(TelbeTixMessage.Gravity.ERROR);
			messages.add(message);
			fbk.setMessages(messages);
			return fbk;
		}
		String pluginName = getPluginName(config, type);
		
		// The expected stamp, for example "2.0-3.1", built the same way createFromTemplate writes
		// PROJECT_VERSION, so an archive built under another gateway version fails the check
		// below.
		String pluginsGatewayVersion = config.getSez().getPluginVersion().trim()+"-"+projectVersion.getProjectVersion();

		String pluginUrl = getPluginUrlAddress(config, requestHost, false)+":"+getPlugintUrlPort(config, requestPort);
		
		// If is delocalized can't work
		if(MicroservicesUtilities.isDelocalized(getRealUrlCore(service.getMicroserviceDefinition().getOtherValues().get("gtwMicroservice.hub.URL"), pluginUrl, requestHost, requestPort), pluginUrl)) {
			service.logError("Deploy plugin " + configurationId + " failed. The plugin is delocalized");
			message = new TelbeTixMessage(90, "INFO", "Deploy plugin " + configurationId + " failed. The plugin is delocalized", "");
			message.setMode(TelbeTixMessage.Mode.TN);
			message.setGravity(TelbeTixMessage.Gravity.ERROR);
			messages.add(message);
			fbk.setMessages(messages);
			return fbk;
		}
		
		// Template mode is off, so these are the real plug-in paths: pathJarDeploy or
		// pathWarDeploy in the deploy folder and autodeployWarFile in the autodeploy folder.
		HashMap<String, String> variables = getVariables(config, type, false, "");
		
		// Check version
		if(isExternal(config)) {
			//External
			String version = getPluginVersion(type, pluginName, config, ".jar", true);
			if(!version.trim().equals(pluginsGatewayVersion.trim())) {
				service.logError("Deploy plugin " + configurationId + " failed. Version incompatible. Plugin version: "+version.trim()+"; Service version: "+pluginsGatewayVersion);
				message = new TelbeTixMessage(90, "INFO", "Deploy plugin " + configurationId + " failed. Version incompatible. Plugin version: "+version.trim()+"; Service version: "+pluginsGatewayVersion, "");
				message.setMode(TelbeTixMessage.Mode.TN);
				message.setGravity(TelbeTixMessage.Gravity.ERROR);
				messages.add(message);
				fbk.setMessages(messages);
				return fbk;
			}
			try {
				Socket s=null;
				try {
					// Probes the configured port on this host; a successful connection means
					// something already listens there, so the deploy is refused.
					s=new Socket("localhost", Integer.parseInt(config.getSez().getPluginPort()));
					s.close();
					service.logError("Deploy plugin " + configurationId + " failed. Plugin is started!!!");
					message = new TelbeTixMessage(90, "INFO", "Deploy plugin " + configurationId + " failed. Plugin is started!!!", "");
					message.setMode(TelbeTixMessage.Mode.TN);
					message.setGravity(TelbeTixMessage.Gravity.ERROR);
					messages.add(message);
					fbk.setMessages(messages);
					return fbk;
				}catch(Exception e){
					//Port not used. Ok
					// The plug-in reads its properties under the deployer's ~/etc, also when the
					// server runs with a user.home of its own.
					CommandLine cmdLine = CommandLine.parse("java -Duser.home="+System.getProperty("user.home")+" "+service.getMicroserviceDefinition().getOtherValues().get("gtwMicroservice.memoryStartExt")+" -jar " + variables.get("pathJarDeploy"));
					DaemonExecutor executor = new DaemonExecutor();
					// Makes the executor count exit value 1, instead of 0, as success.
					executor.setExitValue(1);
					// Runs asynchronously with a result handler that nothing waits on, so deploy
					// returns right after the launch and never sees the process's exit code.
					executor.execute(cmdLine, new DefaultExecuteResultHandler());
				}
			} catch (IOException e) {
				service.logError(e);
				message = new TelbeTixMessage(90, "INFO", e.getMessage(), "");
				message.setMode(TelbeTixMessage.Mode.TN);
				message.setGravity(TelbeTixMessage.Gravity.ERROR);
				messages.add(message);
				fbk.setMessages(messages);
				return fbk;
			}
		}else {
			//Internal
			String version = getPluginVersion(type, pluginName, config, ".war", false);
			if(!version.trim().equals(pluginsGatewayVersion.trim())) {
				service.logError("Deploy plugin " + configurationId + " failed. Version incompatible. Plugin version: "+version.trim()+"; Service version: "+pluginsGatewayVersion);
				message = new TelbeTixMessage(90, "INFO", "Deploy plugin " + configurationId + " failed. Version incompatible. Plugin version: "+version.trim()+"; Service version: "+pluginsGatewayVersion, "");
				message.setMode(TelbeTixMessage.Mode.TN);
				message.setGravity(TelbeTixMessage.Gravity.ERROR);
				messages.add(message);
				fbk.setMessages(messages);
				return fbk;
			}
			// A war already in autodeploy means the plug-in is already deployed, so the copy is
			// refused; undeploy is what deletes that file.
			File file = new File(variables.get("autodeployWarFile"));
			if (file.exists()) {
				service.logError("Deploy plugin " + configurationId + " failed. File exists in autodeploy folder!!!");
				message = new TelbeTixMessage(90, "INFO", "Deploy plugin " + configurationId + " failed. File exists in autodeploy folder!!!", "");
				message.setMode(TelbeTixMessage.Mode.TN);
				message.setGravity(TelbeTixMessage.Gravity.ERROR);
				messages.add(message);
				fbk.setMessages(messages);
				return fbk;
			}
			Path FROM = Paths.get(variables.get("pathWarDeploy"));
			Path TO = Paths.get(variables.get("autodeployWarFile"));

			try {
				// REPLACE_EXISTING matters only if the file appeared after the existence check
				// above.
				Files.copy(FROM, TO, StandardCopyOption.REPLACE_EXISTING);
			} catch (IOException e) {
				service.logError(e.getMessage());
				message = new TelbeTixMessage(90, "INFO", e.getMessage(), "");
				message.setMode(TelbeTixMessage.Mode.TN);
				message.setGravity(TelbeTixMessage.Gravity.ERROR);
				messages.add(message);
				fbk.setMessages(messages);
				return fbk;
			}
			
		}

		message = new TelbeTixMessage(50, "INFO", "Plugin " + configurationId + " is started", "");
		message.setMode(TelbeTixMessage.Mode.TN);
		message.setGravity(TelbeTixMessage.Gravity.INFO);
		messages.add(message);
		fbk.setMessages(messages);

		return fbk;
	}

	/**
	 * Stops a plug-in: an external one by asking the hub to destroy it, an internal one by
	 * deleting its war from the autodeploy folder. Returns one ERROR message on failure, otherwise
	 * one INFO message.
	 */
	public FBKData undeploy(String configurationId, ConfigType type) {
		service.logInfo("Undeploy plugin " + configurationId);
		FBKData fbk = new FBKData();
		List<TelbeTixMessage> messages = new ArrayList<>();
		TelbeTixMessage message = null;
		GtwMicroserviceConfig microconfig = getConfiguration(configurationId, type);
		if(microconfig == null) {
			service.logError("Undeploy plugin " + configurationId + " failed. The configuration file does not exists!!!");
			message = new TelbeTixMessage(90, "INFO", "Undeploy plugin " + configurationId + " failed. The configuration file does not exists!!!", "");
			message.setMode(TelbeTixMessage.Mode.TN);
			message.setGravity(TelbeTixMessage.Gravity.ERROR);
			messages.add(message);
			fbk.setMessages(messages);
			return fbk;
		}
		if(isExternal(microconfig)) {
			// External
			Map<String, String> parameters = new HashMap<>();
			switch(type) {
				case A37:
					parameters.put("DESTROY.PLUGIN", "A37-"+configurationId);
					break;
				case A38:
					parameters.put("DESTROY.PLUGIN", "A38-"+configurationId);
					break;
				default:
					break;
			}
			GtwMessage gtwMessage = new GtwMessage();
			gtwMessage.setFrom(service.getMicroserviceDefinition().getUuid());
			gtwMessage.setRoutingKey("HUB.in");
			PayloadObject responsePayload = new PayloadObject(PayloadType.MAP, new Gson().toJson(parameters));
			gtwMessage.setPayload(responsePayload);
			// The reply isn't inspected, so this branch reports the plug-in stopped as soon as the
			// request returns.
			service.request(gtwMessage);
		}else {
			// Internal
			HashMap<String, String> variables = getVariables(microconfig, type, false, "");
			File file = new File(variables.get("autodeployWarFile"));
			if (!file.exists()) {
				service.logError("Undeploy plugin " + configurationId + " failed. File not exists in autodeploy folder!!!");
				message = new TelbeTixMessage(90, "INFO", "Undeploy plugin " + configurationId + " failed. File not exists in autodeploy folder!!!", "");
				message.setMode(TelbeTixMessage.Mode.TN);
				message.setGravity(TelbeTixMessage.Gravity.ERROR);
				messages.add(message);
				fbk.setMessages(messages);
				return fbk;
			}
			try {
				// A false result from delete is turned into an IOException so that it shares the
				// catch's error reporting.
				if (!file.delete()) {
					throw new IOException("Undeploy plugin " + configurationId + " failed. File cannot be deleted from autodeploy folder!!!");
				}
			} catch (Exception e) {
				service.logError(e.getMessage());
				message = new TelbeTixMessage(90, "INFO", e.getMessage(), "");
				message.setMode(TelbeTixMessage.Mode.TN);
				message.setGravity(TelbeTixMessage.Gravity.ERROR);
				messages.add(message);
				fbk.setMessages(messages);
				return fbk;
			}
		}

		message = new TelbeTixMessage(50, "INFO", "Plugin " + configurationId + " is stopped", "");
		message.setMode(TelbeTixMessage.Mode.TN);
		message.setGravity(TelbeTixMessage.Gravity.INFO);
		messages.add(message);
		fbk.setMessages(messages);
		
		return fbk;
	}

	/**
	 * Restarts a plug-in with fresh configuration: undeploy, wait, ask the config manager to
	 * refresh the configuration, then deploy again. It returns the undeploy or deploy feedback
	 * itself as soon as that feedback holds an ERROR message, otherwise one INFO message. The
	 * waits block the calling thread for 5 or 40 seconds.
	 */
	public FBKData refresh(String configurationId, ConfigType type, String requestHost, String requestPort) {
		FBKData fbk = new FBKData();
		List<TelbeTixMessage> messages = new ArrayList<>();
		TelbeTixMessage message = null;
		GtwMicroserviceConfig microconfig = getConfiguration(configurationId, type);
		if(microconfig == null) {
			service.logError("Refresh plugin " + configurationId + " failed. The configuration file does not exists!!!");
			message = new TelbeTixMessage(90, "INFO", "Refresh plugin " + configurationId + " failed. The configuration file does not exists!!!", "");
			message.setMode(TelbeTixMessage.Mode.TN);
			message.setGravity(TelbeTixMessage.Gravity.ERROR);
			messages.add(message);
			fbk.setMessages(messages);
			return fbk;
		}
		if(!warExist(microconfig, type)) {
			service.logError("Plugin " + configurationId + " not started. Missing file war, consult the logs");
			message = new TelbeTixMessage(90, "INFO", "Plugin " + configurationId + " not started. Missing file war, consult the logs", "");
			message.setMode(TelbeTixMessage.Mode.TN);
			message.setGravity(TelbeTixMessage.Gravity.ERROR);
			messages.add(message);
			fbk.setMessages(messages);
			return fbk;
		}
		String pluginUrl = getPluginUrlAddress(microconfig, requestHost, false)+":"+getPlugintUrlPort(microconfig, requestPort);
		
		// If is delocalized can't work
		if(MicroservicesUtilities.isDelocalized(service.getMicroserviceDefinition().getOtherValues().get("gtwMicroservice.hub.URL"), pluginUrl)) {
			service.logError("Deploy plugin " + configurationId + " failed. The plugin is delocalized");
			message = new TelbeTixMessage(90, "INFO", "Deploy plugin " + configurationId + " failed. The plugin is delocalized", "");
			message.setMode(TelbeTixMessage.Mode.TN);
			message.setGravity(TelbeTixMessage.Gravity.ERROR);
			messages.add(message);
			fbk.setMessages(messages);
			return fbk;
		}

		// Stops at the first ERROR among undeploy's messages; feedback with only INFO messages
		// lets the refresh go on.
		FBKData workFbk = undeploy(configurationId, type);
		if (workFbk != null && workFbk.getMessages() != null) {
			for (TelbeTixMessage messageRec : workFbk.getMessages()) {
				if (messageRec.getGravity().equals(TelbeTixMessage.Gravity.ERROR)) {
					return workFbk;
				}
			}
		}
		// deploy refuses a jar while its port still accepts connections, so the 40-second pause
		// leaves the destroyed external process time to release it; a war waits 5 seconds. An
		// interrupt is only logged and the refresh carries on.
		if(isExternal(microconfig)) {
			try {
				Thread.sleep(40000);
			} catch (InterruptedException e) {
				service.logError(e.getMessage());
			}
		}else {
			try {
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				service.logError(e.getMessage());
			}
		}
		
		// Refresh configuration
		GtwMessage gtwMessage = new GtwMessage();
		gtwMessage.setFrom(service.getMicroserviceDefinition().getUuid());
		gtwMessage.setRoutingKey("CONFIG-MANAGER.in");
		PayloadObject responsePayload = null;
		Map<String, String> parameters = new HashMap<>();
		switch (type) {
			case A37:
				parameters.put("GTW.A37RCF", configurationId);
				break;
			case A38:
				parameters.put("GTW.A38RCF", configurationId);
				break;
			default:
				break;
		}
		responsePayload = new PayloadObject(PayloadType.MAP, new Gson().toJson(parameters));

		switch (type) {
			case A37:
				responsePayload = new PayloadObject(PayloadType.MAP, new Gson().toJson(parameters));
				break;
			case A38:
				responsePayload = new PayloadObject(PayloadType.MAP, new Gson().toJson(parameters));
				break;
			default:
				break;
		}
		gtwMessage.setPayload(responsePayload);
		// Waits for the config manager's reply; the deploy below then fetches the configuration
		// again through getConfiguration.
		GtwMessage response = service.request(gtwMessage);
		response.getPayload().getValue();

		workFbk = deploy(configurationId, type, requestHost, requestPort);
		if (workFbk != null && workFbk.getMessages() != null) {
			for (TelbeTixMessage messageRec : workFbk.getMessages()) {
				if (messageRec.getGravity().equals(TelbeTixMessage.Gravity.ERROR)) {
					return workFbk;
				}
			}
		}
		message = new TelbeTixMessage(50, "INFO", "Plugin " + configurationId + " refreshed", "");
		message.setMode(TelbeTixMessage.Mode.TN);
		message.setGravity(TelbeTixMessage.Gravity.INFO);
		messages.add(message);
		fbk.setMessages(messages);
		
		return fbk;
	}

	/**
	 * Deletes the built jar or war from the type's deploy folder; the plug-in properties file, any
	 * zip and any autodeploy copy or launched process stay as they are. Returns INFO when the file
	 * was deleted, ERROR otherwise.
	 */
	public FBKData remove(String configurationId, ConfigType type) {
		service.logInfo("Remove plugin " + configurationId);
		boolean rem = false;
		FBKData fbk = new FBKData();
		List<TelbeTixMessage> messages = new ArrayList<>();
		TelbeTixMessage message = null;
		File pluginFile = null;
		String pluginName = "";
		GtwMicroserviceConfig gtwConfig = getConfiguration(configurationId, type);
		if(gtwConfig == null) {
			service.logError("Remove plugin " + configurationId + " failed. The configuration file does not exists!!!");
			message = new TelbeTixMessage(90, "INFO", "Remove plugin " + configurationId + " failed. The configuration file does not exists!!!", "");
			message.setMode(TelbeTixMessage.Mode.TN);
			message.setGravity(TelbeTixMessage.Gravity.ERROR);
			messages.add(message);
			fbk.setMessages(messages);
			return fbk;
		}
		if(isExternal(gtwConfig)) {
			pluginName = getPluginName(gtwConfig, type).trim()+".jar";
		}else {
			pluginName = getPluginName(gtwConfig, type).trim()+".war";
		}
		try {
			switch(type) {
				case A37:
					pluginFile = new File(ConfigHelper.CONFIG_DEPLOYA37PATH+pluginName);
					rem = pluginFile.delete();
					break;
				case A38:
					pluginFile = new File(ConfigHelper.CONFIG_DEPLOYA38PATH+pluginName);
					rem = pluginFile.delete();
					break;
				default:
					break;
			}
		} catch (Exception e) {
			service.logError(e);
			message = new TelbeTixMessage(90, "INFO", e.getMessage(), "");
			message.setMode(TelbeTixMessage.Mode.TN);
			message.setGravity(TelbeTixMessage.Gravity.ERROR);
			messages.add(message);
			fbk.setMessages(messages);
			return fbk;
		}
		// delete returns false when the file is missing or cannot be deleted, and rem also stays
		// false for other types; each of these cases is reported as one ERROR message.
		if (!rem) {
			message = new TelbeTixMessage(90, "INFO", "Error to remove plugin " + configurationId + ", consult the logs",
					"");
			message.setMode(TelbeTixMessage.Mode.TN);
			message.setGravity(TelbeTixMessage.Gravity.ERROR);
			messages.add(message);
			fbk.setMessages(messages);
		}else {
			message = new TelbeTixMessage(50, "INFO", "Plugin " + configurationId + " removed", "");
			message.setMode(TelbeTixMessage.Mode.TN);
			message.setGravity(TelbeTixMessage.Gravity.INFO);
			messages.add(message);
			fbk.setMessages(messages);
		}

		return fbk;
	}

	/**
	 * True when the archive built by createFromTemplate exists: pathJarDeploy for an external
	 * plug-in, pathWarDeploy otherwise.
	 */
	public boolean warExist(GtwMicroserviceConfig configurationId, ConfigType type) {
		HashMap<String, String> variables = getVariables(configurationId, type, false, "");

		File file = null;
		if(isExternal(configurationId)) {
			file = new File(variables.get("pathJarDeploy"));
		}else {
			file = new File(variables.get("pathWarDeploy"));
		}
		if (file.exists()) {
			// war exist
			return true;
		}
		return false;
	}

	/**
	 * Packs the built archive and the plug-in properties file into CONFIG_WORKINGDIR plus the
	 * plug-in name plus ".zip", for example gtw-service-a37-S1-SEC.zip. Returns false when the
	 * config or archive is missing or on an IO error, which is printed to standard error, not
	 * logged.
	 */
	public boolean createZipFile(String configurationId, ConfigType type) {
		try {
			GtwMicroserviceConfig config = getConfiguration(configurationId, type);
			if (config == null) {
				service.logError("Deploy plugin " + configurationId + " failed. The configuration file does not exists!!!");
				return false;
			}
			if(!warExist(config, type)) {
				service.logError("Missing file war, consult the logs");
				return false;
			}
			HashMap<String, String> variables = getVariables(config, type, false, "");
			String pluginFile = "";
			String pluginProps = "";
			if(isExternal(config)) {
				pluginFile = variables.get("pathJarDeploy");
			}else {
				pluginFile = variables.get("pathWarDeploy");
			}
			String pluginName = getPluginName(config, type);
			pluginProps = ConfigHelper.CONFIG_BASEPLUGINSPROPS + pluginName+".properties";
			FileOutputStream fos = new FileOutputStream(ConfigHelper.CONFIG_WORKINGDIR + pluginName +".zip");
			ZipOutputStream zipOS = new ZipOutputStream(fos); 
			writeToZipFile(pluginFile, zipOS);
			// The properties file must already exist; createFromTemplate writes it before it calls
			// here.
			writeToZipFile(pluginProps, zipOS);
			zipOS.close();
			fos.close();
			return true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Copies one file into the zip as a single entry, 1 KB at a time.
	 */
	private static void writeToZipFile(String path, ZipOutputStream zipStream) throws FileNotFoundException, IOException { 
		File aFile = new File(path); 
		FileInputStream fis = new FileInputStream(aFile); 
		// The entry keeps only the file's base name, so both files sit at the zip root.
		ZipEntry zipEntry = new ZipEntry(aFile.getName()); 
		zipStream.putNextEntry(zipEntry); 
		byte[] bytes = new byte[1024]; 
		int length; 
		// read returns -1 at end of file, which ends the loop.
		while ((length = fis.read(bytes)) >= 0) { 
			zipStream.write(bytes, 0, length); 
		} 
		zipStream.closeEntry(); 
		fis.close(); 
	}

	/**
	 * Only the exact string "1" in pluginExternal marks an external (jar) plug-in; any other value
	 * means a war.
	 */
	private boolean isExternal(GtwMicroserviceConfig gtwConfig) {
		if (gtwConfig.getSez().getPluginExternal().equals("1")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Derives the paths a plug-in needs from its id and type and returns them by name; the callers
	 * in this class read pathJarDeploy, pathWarDeploy and autodeployWarFile. Template mode uses
	 * name in place of the id-derived artifact, and every call in this class passes false. It also
	 * creates the template and deploy folders as a side effect.
	 */
	private HashMap<String, String> getVariables(GtwMicroserviceConfig config, ConfigType type, boolean template, String name) {

		HashMap<String, String> variables = new HashMap<String, String>();
		String script = "";
		String section = "";
		// A null config leaves script and section empty, giving artifact names such as
		// gtw-service-a37--.
		if(config != null) {
			String[] splits = config.getId().trim().split("\\.");
			script = splits[0];
			section = splits[1];
		}
		String tempDirectory = System.getProperty("java.io.tmpdir");
		String autodeployDir = getAutodeployPath();
		String mavenHome = System.getenv("M2_HOME");

		File file = null;
		File baseFile = new File(ConfigHelper.CONFIG_BASEPLUGINSTEMPLATE);
		if (!baseFile.exists()) {
			baseFile.mkdir();
		}
		switch(type) {
			case A37:
				file = new File(ConfigHelper.CONFIG_DEPLOYA37PATH);
				break;
			case A38:
				file = new File(ConfigHelper.CONFIG_DEPLOYA38PATH);
				break;
			default:
				break;
		}
		// mkdir makes one level only, so the shared deploy base folder is created before the
		// type's own folder inside it.
		if (!file.exists()) {
			baseFile = new File(ConfigHelper.CONFIG_DEPLOYBASEPATH);
			baseFile.mkdir();
			file.mkdir();
		}

		String artifactId_i = ""; //Artifact service (.war)
		String warFile = ""; //Path compile service (.war)
		String autodeployWarFile = ""; //Path of autodeploy with service war
		String path_i = ""; //Path all files for compile 
		String pathWarDeploy = ""; //Complete deploy path service war

		String artifactId_e = ""; //Artifact service (.jar)
		String jarFile = ""; //Path compile service (.jar)
		String autodeployJarFile = ""; //Path of autodeploy with service jar
		String path_e = ""; //Path all files for compile 
		String pathJarDeploy = ""; //Complete deploy path service jar

		switch(type) {
			case A37:
				if(template) {
					//GTWWAR
					artifactId_i = name;
					warFile = tempDirectory + "/" + artifactId_i + "/target/" + artifactId_i + ".war";
					autodeployWarFile = autodeployDir + "/" + artifactId_i + ".war";
					path_i = tempDirectory + "/" + artifactId_i;
					pathWarDeploy = ConfigHelper.CONFIG_BASEPLUGINSTEMPLATE+"GTWWAR-" + artifactId_i+".war";

					//GTWJAR
					artifactId_e = name;
					jarFile = tempDirectory + "/" + artifactId_e + "/target/" + artifactId_e + ".jar";
					autodeployJarFile = autodeployDir + "/" + artifactId_e + ".jar";
					path_e = tempDirectory + "/" + artifactId_e;
					pathJarDeploy = "";
					pathJarDeploy = ConfigHelper.CONFIG_BASEPLUGINSTEMPLATE+"GTWJAR-" + artifactId_e+".jar";
				}else {
					// For id "S1.SEC" under A37: artifactId_i is "gtw-service-a37-S1-SEC",
					// pathWarDeploy is the A37 deploy path plus "gtw-service-a37-S1-SEC.war", and
					// autodeployWarFile is the autodeploy folder plus
					// "/gtw-service-a37-S1-SEC.war". These names match getPluginName, which is how
					// the archive exported by createFromTemplate is found here.
					artifactId_i = "gtw-service-a37-" + script.trim() + "-" + section.trim();
					warFile = tempDirectory + "/" + artifactId_i + "/target/" + artifactId_i + ".war";
					autodeployWarFile = autodeployDir + "/" + artifactId_i + ".war";
					path_i = tempDirectory + "/" + artifactId_i;
					pathWarDeploy = ConfigHelper.CONFIG_DEPLOYA37PATH + artifactId_i+".war";

					artifactId_e = "gtw-ext-service-a37-" + script.trim() + "-" + section.trim();
					jarFile = tempDirectory + "/" + artifactId_e + "/target/" + artifactId_e + ".jar";
					autodeployJarFile = autodeployDir + "/" + artifactId_e + ".jar";
					path_e = tempDirectory + "/" + artifactId_e;
					pathJarDeploy = "";
					pathJarDeploy = ConfigHelper.CONFIG_DEPLOYA37PATH + artifactId_e + ".jar";
				}
				break;
			// The A38 branch fills only the war entries; jarFile, pathJarDeploy and the other jar
			// entries stay empty strings.
			case A38:
				if(template) {
					artifactId_i = name;
					warFile = tempDirectory + "/" + artifactId_i + "/target/" + artifactId_i + ".war";
					autodeployWarFile = autodeployDir + "/" + artifactId_i + ".war";
					path_i = tempDirectory + "/" + artifactId_i;
					pathWarDeploy = ConfigHelper.CONFIG_BASEPLUGINSTEMPLATE+"GTWWAR-" + artifactId_i+".war";
				}else {
					artifactId_i = "gtw-service-a38-" + script.trim() + "-" + section.trim();
					warFile = tempDirectory + "/" + artifactId_i + "/target/" + artifactId_i + ".war";
					autodeployWarFile = autodeployDir + "/" + artifactId_i + ".war";
					path_i = tempDirectory + "/" + artifactId_i;
					pathWarDeploy = ConfigHelper.CONFIG_DEPLOYA38PATH + artifactId_i+".war";
				}
				break;
			default:
				break;
		}

		variables.put("script", script);
		variables.put("section", section);
		variables.put("autodeployDir", autodeployDir);
		variables.put("tempDirectory", tempDirectory);
		variables.put("mavenHome", mavenHome);
		variables.put("artifactId_i", artifactId_i);
		variables.put("autodeployWarFile", autodeployWarFile);
		variables.put("warFile", warFile);
		variables.put("path_i", path_i);
		variables.put("pathWarDeploy", pathWarDeploy);
		variables.put("artifactId_e", artifactId_e);
		variables.put("autodeployJarFile", autodeployJarFile);
		variables.put("jarFile", jarFile);
		variables.put("path_e", path_e);
		variables.put("pathJarDeploy", pathJarDeploy);

		return variables;
	}

	/**
	 * Requests the configuration for an id from CONFIG-MANAGER.in under the key GTW.A37CONF or
	 * GTW.A38CONF and parses the reply's JSON. Gson gives null for an empty or "null" value, which
	 * is the case callers test for.
	 */
	private GtwMicroserviceConfig getConfiguration(String id, ConfigType type) {
		GtwMicroserviceConfig config = null;
		GtwMessage gtwMessage = new GtwMessage();
		gtwMessage.setFrom(service.getMicroserviceDefinition().getUuid());
		gtwMessage.setRoutingKey("CONFIG-MANAGER.in");
		Map<String, String> parameters = new HashMap<>();
		switch(type) {
			case A37:
				parameters.put("GTW.A37CONF", id);
				break;
			case A38:
				parameters.put("GTW.A38CONF", id);
				break;
			default:
				break;
		}
		PayloadObject responsePayload = new PayloadObject(PayloadType.MAP, new Gson().toJson(parameters));
		gtwMessage.setPayload(responsePayload);

		GtwMessage response = service.request(gtwMessage);
		String jsonConfig = response.getPayload().getValue();
		config = new Gson().fromJson(jsonConfig, GtwMicroserviceConfig.class);
		return config;
	}

	/**
	 * Resolves the autodeploy folder from gtwMicroservice.deployPath and caches it in
	 * autodeployPath. A value that starts with "$" names a system property: "$app.home" with
	 * app.home set to "/srv/app" gives "/srv/app/autodeploy/". Any other value is used as given.
	 */
	private String getAutodeployPath() {
		if(!autodeployPath.isEmpty()) {
			return autodeployPath;
		}
		if(service.getMicroserviceDefinition().getOtherValues().get("gtwMicroservice.deployPath").startsWith("$")) {
			autodeployPath = System.getProperty(service.getMicroserviceDefinition().getOtherValues().get("gtwMicroservice.deployPath").substring(1))+"/autodeploy/";
		}else {
			autodeployPath = service.getMicroserviceDefinition().getOtherValues().get("gtwMicroservice.deployPath");
		}
		return autodeployPath;
	}
	
	/**
	 * Reads PROJECT_VERSION from the version stamp inside the built archive. A missing archive
	 * returns "" after logging. An archive with no stamp is taken as built with gateway version
	 * 1.2.1, so plugin version "2.0" gives "2.0-1.2.1". An exception is logged and the version set
	 * so far, normally "", is returned.
	 */
	private String getPluginVersion(ConfigType type, String name, GtwMicroserviceConfig gtwConfig, String extension, boolean external) {
		String version = "";
		Properties props = new Properties();
		try {
            ZipFile zip = null;
            ZipEntry entry = null;
            File file = null;
            switch(type) {
				case A37:
		            file = new File(ConfigHelper.CONFIG_DEPLOYA37PATH+name+extension);
		            if(!file.exists()) {
		            	service.logError("File plugin missing");
		    			return "";
		            }
		            zip = new ZipFile(file);
					break;
				case A38:
		            file = new File(ConfigHelper.CONFIG_DEPLOYA38PATH+name+extension);
		            if(!file.exists()) {
		            	service.logError("File plugin missing");
		    			return "";
		            }
					zip = new ZipFile(file);
					break;
				default:
					break;
            }
            // A jar keeps the stamp at its root and a war under WEB-INF/classes/META-INF, matching
            // where createFromTemplate put it.
            if(external) {
            	entry = zip.getEntry(VERSION_EXT);
            }else {
            	entry = zip.getEntry(VERSION_INT);
            }
            if(entry != null) {
            	InputStream stream = zip.getInputStream(entry);
            	props.load(stream);
            	version = props.getProperty("PROJECT_VERSION");
            }else {
            	version = gtwConfig.getSez().getPluginVersion().trim()+"-"+FIRST_VERSION;
            }
            zip.close();
        } catch (Exception e) {
        	service.logError(e);
        }
		return version;
	}
	
	/**
	 * Names the plug-in from its id: "S1.SEC" gives "gtw-ext-service-a37-S1-SEC" for an external
	 * A37 plug-in, "gtw-service-a37-S1-SEC" for an internal one, and "gtw-service-a38-S1-SEC" for
	 * A38 whether external or not. getVariables builds the same names, so the two must change
	 * together.
	 */
	public String getPluginName(GtwMicroserviceConfig gtwConfig, ConfigType type) {
		String[] splits = gtwConfig.getId().trim().split("\\.");
		String script = splits[0];
		String section = splits[1];
		String pluginName = "";
		switch(type) {
			case A37:
				if (isExternal(gtwConfig)) {
					pluginName = "gtw-ext-service-a37-" + script.trim() + "-" + section.trim();
				} else {
					pluginName = "gtw-service-a37-" + script.trim() + "-" + section.trim();
				}
				break;
			case A38:
				pluginName = "gtw-service-a38-" + script.trim() + "-" + section.trim();
				break;
			default:
				break;
		}
		
		return pluginName;
	}
	
	private void buildEvtPolicyProperties(Properties props) {
		
		String eventDefaultPolicy = service.getMicroserviceDefinition().getOtherValues().get("gtwMicroservice.defaultEventPolicy");
		String eventDefaultTTL = service.getMicroserviceDefinition().getOtherValues().get("gtwMicroservice.defaultEventTTL");

		props.put("gtwMicroservice.defaultEventPolicy", eventDefaultPolicy);
		props.put("gtwMicroservice.defaultEventTTL", eventDefaultTTL);
		
	}
	
	/**
	 * Downloads a template archive. It first asks the hub (HUB.in with SERVICE.DEF =
	 * RESOURCE-MANAGER) for the resource manager's definition, then sends a GET to that URL plus
	 * /api/services/downloadTemplate/ plus the id. Returns null when the hub gives no reply or the
	 * download status isn't 200.
	 */
	private InputStream getTemplate(String id) {

		Map<String, String> parameters = null;

		parameters = new HashMap<>();
		parameters.put("SERVICE.DEF", "RESOURCE-MANAGER");

		GtwMessage iotMessage = new GtwMessage();
		PayloadObject responsePayload = null;

		iotMessage = new GtwMessage();
		iotMessage.setFrom(service.getMicroserviceDefinition().getUuid());
		iotMessage.setRoutingKey("HUB.in");
		responsePayload = new PayloadObject(PayloadType.MAP, new Gson().toJson(parameters));
		iotMessage.setPayload(responsePayload);

		GtwMessage response = service.request(iotMessage);

		if (response == null) {
			return null;
		}

		GtwMicroserviceDef definition = new Gson().fromJson(response.getPayload().getValue(), GtwMicroserviceDef.class);

		Client client = ClientBuilder.newClient();
		try {
			Response responseUrl = client.target(definition.getUrl() + apiPath + "/downloadTemplate/" + id).request().get();
			try {
				if (Response.Status.OK.getStatusCode() != responseUrl.getStatus()) {
					return null;
				}

				// The whole body is read into memory before the finally blocks close the response
				// and the client, so the returned stream stays readable after they close.
				InputStream is = new ByteArrayInputStream(responseUrl.readEntity(byte[].class));

				return is;
			} finally {
				responseUrl.close();
			}
		} finally {
			client.close();
		}
	}
	
	public String getRealUrlCore(String urlCore, String pluginUrl, String requestHost, String requestPort) {
		String envAddress = "";
		if (requestHost != null) {
			envAddress = requestHost;
		} else {
			envAddress = System.getenv("GTW_ADDRESS");
		}
		String envPort = "";
		if (requestPort != null) {
			envPort = requestPort;
		} else {
			envPort = System.getenv("GTW_PORT");
		}
		String multiserver = System.getenv("GTW_MULTISERVER");
		if (!pluginUrl.contains("localhost")) {
			if (envAddress != null && !envAddress.isEmpty()) {
				urlCore = urlCore.replaceAll("(?i)" + "localhost", envAddress);
			} else {
				urlCore = urlCore.replaceAll("(?i)" + "localhost", utilities.getIp(service));
			}
			if (multiserver != null && multiserver.equals("1")) {
				if (urlCore.contains("8080") && envPort != null && !envPort.isEmpty()) {
					urlCore = urlCore.replaceAll("(?i)" + "8080", envPort);
				}
			} else {
				if (envPort != null && !envPort.isEmpty()) {
					urlCore = urlCore.replaceAll("(?i)" + "8080", envPort);
				}
			}
		}
		
		return urlCore.trim();
	}
	
	public String getPluginUrlAddress(GtwMicroserviceConfig gtwConfig, String requestHost, boolean configWrite) {
		String pluginUrlAddress = "";
		String multiserver = System.getenv("GTW_MULTISERVER");
		if(gtwConfig.getSez().getPluginUrl().isEmpty()) {
			pluginUrlAddress = "http://localhost";
		}else {
			pluginUrlAddress = gtwConfig.getSez().getPluginUrl();
		}
		if(configWrite) {
			if(multiserver != null && multiserver.equals("1")) {
				String envAddress = "";
				if (requestHost != null) {
					envAddress = requestHost;
				} else {
					envAddress = System.getenv("GTW_ADDRESS");
				}
				if (pluginUrlAddress.toLowerCase().contains("localhost") && envAddress != null && !envAddress.isEmpty()) {
					pluginUrlAddress = pluginUrlAddress.replaceAll("(?i)" + "localhost", envAddress);
				}
			}
		}
		return pluginUrlAddress.trim();
	}
	
	/**
	 * Returns the configured plug-in port, or "8080" when it is empty. Only under
	 * GTW_MULTISERVER=1 is a port of exactly "8080" replaced by the request port or GTW_PORT: an
	 * empty configured port with GTW_PORT "8181" gives "8181", while a configured "9000" stays
	 * "9000".
	 */
	public String getPlugintUrlPort(GtwMicroserviceConfig gtwConfig, String requestPort) {
		String pluginPort = "";
		String multiserver = System.getenv("GTW_MULTISERVER");
		if(gtwConfig.getSez().getPluginPort().isEmpty()) {
			pluginPort = "8080";
		}else {
			pluginPort = gtwConfig.getSez().getPluginPort();
		}
		if (multiserver != null && multiserver.equals("1")) {
			String envPort = "";
			if(requestPort != null) {
				envPort = requestPort;
			}else {
				envPort = System.getenv("GTW_PORT");
			}
			if(envPort != null && !envPort.isEmpty()) {
				if(pluginPort.equals("8080") && !pluginPort.equals(envPort)) {
					pluginPort = envPort;
				}
			}
		}
		return pluginPort.trim();
	}
}
