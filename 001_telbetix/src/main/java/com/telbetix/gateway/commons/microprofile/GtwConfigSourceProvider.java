package com.telbetix.gateway.commons.microprofile;

import com.telbetix.gateway.commons.config.ConfigHelper;

import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.eclipse.microprofile.config.spi.ConfigSource;
import org.eclipse.microprofile.config.spi.ConfigSourceProvider;

/**
 * Exposes each saved microservice configuration, ~/etc/gtw-configuration/*.properties, and each
 * plug-in configuration written by the deployer, ~/etc/gtw-plugin-configuration/*.properties, as a
 * config source named by its file name (e.g. gtw-hub.properties), so that
 * CheckFileProperties.getConfig finds the settings saved by an earlier start, by setconfig or, for
 * a deployed plug-in WAR, by the deployer.
 */
public class GtwConfigSourceProvider implements ConfigSourceProvider {

	@Override
	public Iterable<ConfigSource> getConfigSources(ClassLoader forClassLoader) {
		List<ConfigSource> sources = new ArrayList<ConfigSource>();
		List<File> files = new ArrayList<File>();
		for (String folder : new String[] { ConfigHelper.CONFIG_BASEPATH, ConfigHelper.CONFIG_BASEPLUGINSPROPS }) {
			File[] inFolder = new File(folder).listFiles();
			if (inFolder != null) {
				files.addAll(Arrays.asList(inFolder));
			}
		}
		for (File file : files) {
			if (!file.isFile() || !file.getName().endsWith(ConfigHelper.CONFIGFILE_EXTENSION)) {
				continue;
			}
			Properties props = new Properties();
			try (Reader reader = new InputStreamReader(Files.newInputStream(file.toPath()), StandardCharsets.UTF_8)) {
				props.load(reader);
			} catch (Exception e) {
				continue;
			}
			sources.add(new GtwConfigSource(file.getName(), Collections.singletonList(props)));
		}
		return sources;
	}
}
