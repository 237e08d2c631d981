package com.telbetix.gateway.config.manager.yamlUtils;

import com.telbetix.gateway.commons.config.ConfigHelper;
import com.telbetix.gateway.config.manager.service.ConfigService;
import com.telbetix.gateway.models.config.ConfigType;
import com.telbetix.gateway.models.config.GtwMicroserviceConfig;
import com.telbetix.gateway.models.microservice.GtwMicroserviceDef;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.enterprise.context.ApplicationScoped;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.Constructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.introspector.BeanAccess;
import org.yaml.snakeyaml.nodes.Tag;
import org.yaml.snakeyaml.representer.Representer;

/**
 * YAML copies of the plug-in configurations: one file per section, named
 * ConfigHelper.CONFIG_A37YAML (or CONFIG_A38YAML) + section id + ".yml". The whole
 * GtwMicroserviceConfig is stored, field by field.
 */
@ApplicationScoped
public class YamlUtils {

	private static final String EXTENSION = ".yml"; //$NON-NLS-1$

	/** The stored configuration of the section, or null when there is none (or it cannot be read). */
	public GtwMicroserviceConfig readConfig(ConfigService service, String sezId, ConfigType type) {
		Path file = file(type, sezId);
		if (!Files.isRegularFile(file))
			return null;
		try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
			return yaml().loadAs(in, GtwMicroserviceConfig.class);
		} catch (IOException | YAMLException e) {
			service.logError(e);
			return null;
		}
	}

	/** Stores the configuration under its id, replacing an earlier copy. */
	public void writeConfig(ConfigService service, GtwMicroserviceConfig config, ConfigType type) {
		try {
			Files.createDirectories(Paths.get(folder(type)));
			try (Writer out = Files.newBufferedWriter(file(type, config.getId()), StandardCharsets.UTF_8)) {
				out.write(yaml().dumpAs(config, Tag.MAP, DumperOptions.FlowStyle.BLOCK));
			}
		} catch (IOException e) {
			service.logError(e);
		}
	}

	/** Every stored configuration of the type. */
	public List<GtwMicroserviceConfig> getConfigurations(ConfigService service, ConfigType type) {
		List<GtwMicroserviceConfig> configs = new ArrayList<GtwMicroserviceConfig>();
		for (String id : ids(type)) {
			GtwMicroserviceConfig config = readConfig(service, id, type);
			if (config != null)
				configs.add(config);
		}
		return configs;
	}

	/**
	 * Deletes the stored configurations whose plug-in ("A37-" or "A38-" + section id) is not among
	 * the services registered with the hub; those of running plug-ins are kept.
	 */
	public void deleteConfigs(ConfigService service, ConfigType type, Map<String, GtwMicroserviceDef> services) {
		for (String id : ids(type)) {
			if (!services.containsKey(type + "-" + id)) { //$NON-NLS-1$
				try {
					Files.deleteIfExists(file(type, id));
					service.logInfo("Configuration " + type + " " + id + " deleted"); //$NON-NLS-1$ //$NON-NLS-2$
				} catch (IOException e) {
					service.logError(e);
				}
			}
		}
	}

	private static String folder(ConfigType type) {
		return type == ConfigType.A38 ? ConfigHelper.CONFIG_A38YAML : ConfigHelper.CONFIG_A37YAML;
	}

	private static Path file(ConfigType type, String id) {
		return Paths.get(folder(type), id + EXTENSION);
	}

	private static List<String> ids(ConfigType type) {
		List<String> ids = new ArrayList<String>();
		File[] files = new File(folder(type)).listFiles((dir, name) -> name.endsWith(EXTENSION));
		if (files != null) {
			for (File file : files) {
				ids.add(file.getName().substring(0, file.getName().length() - EXTENSION.length()));
			}
		}
		return ids;
	}

	/** Fields are read and written directly (Sez has no setter for its sub table). */
	private static Yaml yaml() {
		DumperOptions options = new DumperOptions();
		Yaml yaml = new Yaml(new Constructor(GtwMicroserviceConfig.class, new LoaderOptions()), new Representer(options), options);
		yaml.setBeanAccess(BeanAccess.FIELD);
		return yaml;
	}
}
