/*
 * Exercises DeployerUtils with its service field replaced by a subclass. The subclass answers
 * configuration requests from an in-memory map and resource-manager lookups with the URL of a
 * local HttpServer, which serves template archives from another map. Each test starts with an
 * empty etc folder under user.home and a temporary autodeploy folder, so the built archive, the
 * plug-in properties file and the deployed copy can be inspected on disk. The feedback from each
 * call is flattened to text and compared whole.
 */
package com.telbetix.gateway.deployer.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpServer;
import com.telbetix.gateway.commons.version.ProjectVersionHelper;
import com.telbetix.gateway.models.config.ConfigType;
import com.telbetix.gateway.models.config.GtwMicroserviceConfig;
import com.telbetix.gateway.models.config.Sez;
import com.telbetix.gateway.models.message.GtwMessage;
import com.telbetix.gateway.models.message.PayloadObject;
import com.telbetix.gateway.models.message.PayloadType;
import com.telbetix.gateway.models.microservice.GtwMicroserviceDef;

import it.smea.loocup.connector.reader.TelbeTixMessage;
import it.smea.transformer.fbk.FBKData;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The deployer's rules for building a plug-in from its template and deploying, undeploying and
 * removing it, with CONFIG-MANAGER, the hub and RESOURCE-MANAGER stood in for (user.home is
 * target/home).
 */
class DeployerUtilsTest {

	/**
	 * Built archives and properties files are expected under user.home/etc, which setUp deletes
	 * and recreates.
	 */
	static final Path ETC = Paths.get(System.getProperty("user.home"), "etc");

	@TempDir
	Path autodeploy;
	HttpServer resourceManager;
	/**
	 * Template archive bytes by file name, served by the local server.
	 */
	final Map<String, byte[]> templates = new HashMap<>();
	/**
	 * Configurations by section id, returned to CONFIG-MANAGER requests; config() adds an entry or
	 * replaces one with the same id.
	 */
	final Map<String, GtwMicroserviceConfig> configs = new HashMap<>();
	/**
	 * Read by the overridden ProjectVersionHelper on every call, so a test can change it between
	 * building and deploying.
	 */
	String gatewayVersion = "9.9";
	DeployerUtils utils = new DeployerUtils();

	/** The deployer as its jobs see it: its settings, and the answers of the services it asks. */
	class Service extends DeployerService {
		final GtwMicroserviceDef def = new GtwMicroserviceDef();

		@Override
		public GtwMicroserviceDef getMicroserviceDefinition() {
			return def;
		}

		@Override
		public GtwMessage request(GtwMessage input) {
			// Each request payload is a JSON object of strings.
			Map<String, String> map = new Gson().fromJson(input.getPayload().getValue(), new TypeToken<Map<String, String>>() {
			}.getType());
			GtwMessage response = new GtwMessage();
			if (input.getRoutingKey().equals("CONFIG-MANAGER.in")) {
				// The id arrives under GTW.A37CONF or GTW.A38CONF; for an id missing from the map,
				// Gson writes the text null.
				String id = map.containsKey("GTW.A37CONF") ? map.get("GTW.A37CONF") : map.get("GTW.A38CONF");
				response.setPayload(new PayloadObject(PayloadType.TXT, new Gson().toJson(configs.get(id))));
			} else if ("RESOURCE-MANAGER".equals(map.get("SERVICE.DEF"))) {
				GtwMicroserviceDef rm = new GtwMicroserviceDef();
				rm.setUrl("http://localhost:" + resourceManager.getAddress().getPort() + "/gtw-resource-manager");
				response.setPayload(new PayloadObject(PayloadType.TXT, new Gson().toJson(rm)));
			}
			return response;
		}
	}

	@BeforeEach
	void setUp() throws Exception {
		// Reverse path order deletes files before the folders that hold them, because a folder
		// must be empty to be deleted.
		try (Stream<Path> old = Files.exists(ETC) ? Files.walk(ETC) : Stream.empty()) {
			old.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		}
		Files.createDirectories(ETC);
		// Port 0 lets the system choose a free port, which is read back through getAddress when
		// the URL is built.
		resourceManager = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		resourceManager.createContext("/gtw-resource-manager/api/services/downloadTemplate/", exchange -> {
			// The template name is the last path segment; an unknown name gets status 400 with no
			// body, signalled by length -1.
			String name = exchange.getRequestURI().getPath().replaceFirst(".*/", "");
			byte[] body = templates.get(name);
			exchange.sendResponseHeaders(body == null ? 400 : 200, body == null ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				if (body != null) {
					out.write(body);
				}
			}
		});
		resourceManager.start();

		Service service = new Service();
		// The deployer's own settings come from its definition's other values: hub and config
		// URLs, deploy folder, memory option and event defaults.
		Map<String, String> settings = service.def.getOtherValues();
		settings.put("gtwMicroservice.hub.URL", "http://localhost:8080/gtw-hub");
		settings.put("gtwMicroservice.config.URL", "http://localhost:8080/gtw-config-manager");
		settings.put("gtwMicroservice.deployPath", autodeploy.toString());
		settings.put("gtwMicroservice.memoryStartExt", "-Xmx64m");
		settings.put("gtwMicroservice.defaultEventPolicy", "0");
		settings.put("gtwMicroservice.defaultEventTTL", "30000");
		// The service field is private, so the subclass is set by reflection.
		Field field = DeployerUtils.class.getDeclaredField("service");
		field.setAccessible(true);
		field.set(utils, service);
		utils.projectVersion = new ProjectVersionHelper() {
			@Override
			public String getProjectVersion() {
				return gatewayVersion;
			}
		};
		// Template names carry the artifact, the plug-in version and the gateway version, so the
		// 9.8 copy lets a test build an archive for another gateway version; the prefix differs
		// for war and jar.
		templates.put("GTWWAR-wsc-plugin-1.0.0-9.9.war", zip("WEB-INF/web.xml", "index.txt"));
		templates.put("GTWWAR-wsc-plugin-1.0.0-9.8.war", zip("WEB-INF/web.xml", "index.txt"));
		templates.put("GTWJAR-multidummy-1.0.0-9.9.jar", zip("com/Runner.class"));
		// NET1.WSC is local: not external, and with no URL or port.
		config("NET1.WSC", "wsc-plugin", "0", "", "");
	}

	@AfterEach
	void tearDown() {
		// Stops the server each test started so its port is released.
		resourceManager.stop(0);
	}

	/**
	 * Builds a configuration with only the plug-in fields set and registers it, replacing any
	 * earlier one with the same id.
	 */
	GtwMicroserviceConfig config(String id, String artifact, String external, String url, String port) {
		Sez sez = new Sez();
		sez.setPluginArtifact(artifact);
		sez.setPluginVersion("1.0.0");
		sez.setPluginExternal(external);
		sez.setPluginUrl(url);
		sez.setPluginPort(port);
		GtwMicroserviceConfig config = new GtwMicroserviceConfig();
		config.setId(id);
		config.setSez(sez);
		configs.put(id, config);
		return config;
	}

	/**
	 * Each entry contains its own name, which is enough for the tests to check that it is present.
	 */
	static byte[] zip(String... entries) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			for (String entry : entries) {
				zip.putNextEntry(new ZipEntry(entry));
				zip.write(entry.getBytes("UTF-8"));
				zip.closeEntry();
			}
		}
		return bytes.toByteArray();
	}

	/**
	 * Reads one archive entry as properties; if the entry is missing, getEntry returns null and
	 * the read fails.
	 */
	static Properties entry(Path archive, String name) throws Exception {
		Properties props = new Properties();
		try (ZipFile zip = new ZipFile(archive.toFile()); InputStream in = zip.getInputStream(zip.getEntry(name))) {
			props.load(in);
		}
		return props;
	}

	static Properties file(Path path) throws Exception {
		Properties props = new Properties();
		try (InputStream in = Files.newInputStream(path)) {
			props.load(in);
		}
		return props;
	}

	/** The feedback's messages, each as "INFO text" or "ERROR text". */
	static String text(FBKData fbk) {
		// Messages are joined with "; " so a whole feedback can be compared in one assertion.
		return fbk.getMessages().stream().map(m -> m.getGravity() + " " + m.getMessage()).collect(Collectors.joining("; "));
	}

	static boolean error(FBKData fbk) {
		return fbk.getMessages().stream().anyMatch(m -> m.getGravity() == TelbeTixMessage.Gravity.ERROR);
	}

	@Test
	void templateBecomesThePluginsArchiveWhichDeployCopiesToAutodeployOnceAndUndeployTakesAway() throws Exception {
		// The built name is gtw-service-a38 plus the id with dots turned into dashes, so NET1.WSC
		// becomes gtw-service-a38-NET1-WSC.
		assertEquals("INFO Building plugin NET1.WSC", text(utils.createFromTemplate("NET1.WSC", ConfigType.A38, "gw", "8080")));

		Path war = ETC.resolve("gtw-deployable/A38/gtw-service-a38-NET1-WSC.war");
		try (ZipFile zip = new ZipFile(war.toFile())) {
			assertTrue(zip.getEntry("index.txt") != null);
		}
		assertEquals("gtw-service-a38-NET1-WSC", entry(war, "WEB-INF/classes/META-INF/microprofile-config.properties").get("CONFIG_NAME"));
		// PROJECT_VERSION joins the plug-in version and the gateway version: 1.0.0 and 9.9 give
		// 1.0.0-9.9.
		assertEquals("1.0.0-9.9", entry(war, "WEB-INF/classes/META-INF/project-version.properties").get("PROJECT_VERSION"));
		Properties props = file(ETC.resolve("gtw-plugin-configuration/gtw-service-a38-NET1-WSC.properties"));
		assertEquals("NET1.WSC", props.get("gtwMicroservice.UUID"));
		assertEquals("1", props.get("gtwMicroservice.A38"));
		// Both binding keys derive from the id: one matches every NET1.WSC sub queue, the other
		// the section itself.
		assertEquals("NET1.WSC.*.in", props.get("gtwMicroservice.bindingKey1"));
		assertEquals("NET1.WSC.in", props.get("gtwMicroservice.bindingKey2"));
		// The URL uses localhost and the port given to createFromTemplate, not the host name gw.
		assertEquals("http://localhost:8080/gtw-service-a38-NET1-WSC", props.get("gtwMicroservice.URL"));
		assertEquals("http://localhost:8080/gtw-hub", props.get("gtwMicroservice.hub.URL"));
		assertEquals("http://localhost:8080/gtw-config-manager", props.get("gtwMicroservice.config.URL"));
		assertEquals("30000", props.get("gtwMicroservice.defaultEventTTL"));
		assertEquals("1", props.get("gtwMicroservice.configurated"));

		assertEquals("INFO Plugin NET1.WSC is started", text(utils.deploy("NET1.WSC", ConfigType.A38, "gw", "8080")));
		Path deployed = autodeploy.resolve("gtw-service-a38-NET1-WSC.war");
		assertTrue(Files.exists(deployed));
		// A second deploy finds the copy already in autodeploy and reports an error rather than
		// copying again.
		FBKData again = utils.deploy("NET1.WSC", ConfigType.A38, "gw", "8080");
		assertTrue(error(again) && text(again).contains("File exists in autodeploy folder"), text(again));

		assertEquals("INFO Plugin NET1.WSC is stopped", text(utils.undeploy("NET1.WSC", ConfigType.A38)));
		assertFalse(Files.exists(deployed));
	}

	@Test
	void archiveBuiltForAnotherGatewayVersionIsRefusedAtDeploy() {
		// Building with 9.8 picks the 9.8 template, so the archive says 1.0.0-9.8 while deploy,
		// now at 9.9, expects 1.0.0-9.9.
		gatewayVersion = "9.8";
		utils.createFromTemplate("NET1.WSC", ConfigType.A38, "gw", "8080");
		gatewayVersion = "9.9";

		FBKData fbk = utils.deploy("NET1.WSC", ConfigType.A38, "gw", "8080");
		assertEquals("ERROR Deploy plugin NET1.WSC failed. Version incompatible. Plugin version: 1.0.0-9.8; Service version: 1.0.0-9.9", text(fbk));
		assertFalse(Files.exists(autodeploy.resolve("gtw-service-a38-NET1-WSC.war")));
	}

	@Test
	void delocalizedPluginIsRefused() {
		// The plug-in URL points to an address other than the host passed to deploy, which is
		// reported as delocalized, and nothing is copied.
		config("NET1.WSC", "wsc-plugin", "0", "http://10.9.8.7", "8080");
		utils.createFromTemplate("NET1.WSC", ConfigType.A38, "gateway.example", "8080");

		FBKData fbk = utils.deploy("NET1.WSC", ConfigType.A38, "gateway.example", "8080");
		assertEquals("ERROR Deploy plugin NET1.WSC failed. The plugin is delocalized", text(fbk));
		assertFalse(Files.exists(autodeploy.resolve("gtw-service-a38-NET1-WSC.war")));
	}

	@Test
	void externalPluginWhosePortAnswersIsTakenAsStarted() throws Exception {
		// The open socket makes the configured port answer, which deploy takes to mean the plug-in
		// is already running.
		try (ServerSocket running = new ServerSocket(0)) {
			String port = Integer.toString(running.getLocalPort());
			config("NET1.MULTI", "multidummy", "1", "http://localhost", port);
			assertEquals("INFO Building plugin NET1.MULTI", text(utils.createFromTemplate("NET1.MULTI", ConfigType.A37, "gw", "8080")));
			// External plug-ins are built as jars named gtw-ext-service-a37 plus the id, with the
			// properties at the jar root instead of under WEB-INF/classes/META-INF.
			Path jar = ETC.resolve("gtw-deployable/A37/gtw-ext-service-a37-NET1-MULTI.jar");
			assertEquals("gtw-ext-service-a37-NET1-MULTI", entry(jar, "microprofile-config.properties").get("CONFIG_NAME"));
			assertEquals("1.0.0-9.9", entry(jar, "project-version.properties").get("PROJECT_VERSION"));
			Properties props = file(ETC.resolve("gtw-plugin-configuration/gtw-ext-service-a37-NET1-MULTI.properties"));
			assertEquals(port, props.get("gtwMicroservice.port"));
			// An external plug-in's URL uses its own port, not the 8080 passed in.
			assertEquals("http://localhost:" + port + "/gtw-ext-service-a37-NET1-MULTI", props.get("gtwMicroservice.URL"));

			assertEquals("ERROR Deploy plugin NET1.MULTI failed. Plugin is started!!!", text(utils.deploy("NET1.MULTI", ConfigType.A37, "gw", "8080")));
		}
	}

	@Test
	void removeDeletesTheBuiltArchiveAndLeavesTheRunningCopy() {
		utils.createFromTemplate("NET1.WSC", ConfigType.A38, "gw", "8080");
		utils.deploy("NET1.WSC", ConfigType.A38, "gw", "8080");

		// Remove deletes only the built archive and leaves the deployed copy; a second remove,
		// with the archive already gone, reports an error.
		assertEquals("INFO Plugin NET1.WSC removed", text(utils.remove("NET1.WSC", ConfigType.A38)));
		assertFalse(Files.exists(ETC.resolve("gtw-deployable/A38/gtw-service-a38-NET1-WSC.war")));
		assertTrue(Files.exists(autodeploy.resolve("gtw-service-a38-NET1-WSC.war")));
		assertEquals("ERROR Error to remove plugin NET1.WSC, consult the logs", text(utils.remove("NET1.WSC", ConfigType.A38)));
	}

	@Test
	void missingTemplateOrConfigurationIsReported() {
		config("NET1.OTHER", "other", "0", "", "");
		// No template exists for artifact other, while NET1.NONE has no configuration at all; each
		// failure gets its own message.
		assertEquals("ERROR Creation plugin NET1.OTHER failed. File template not exist",
				text(utils.createFromTemplate("NET1.OTHER", ConfigType.A38, "gw", "8080")));
		assertEquals("ERROR Creation plugin NET1.NONE failed. The configuration file does not exists!!!",
				text(utils.createFromTemplate("NET1.NONE", ConfigType.A38, "gw", "8080")));
		// Deploying without a built archive reports the missing war.
		assertEquals("ERROR Plugin NET1.OTHER not started. Missing file war, consult the logs",
				text(utils.deploy("NET1.OTHER", ConfigType.A38, "gw", "8080")));
	}
}
