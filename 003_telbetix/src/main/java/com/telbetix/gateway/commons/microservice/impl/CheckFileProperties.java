/*
 * Prepares the application's MicroProfile configuration source from a properties file and can
 * register it with a hub service. getConfig looks for a source named after the application. check
 * fills any keys missing from that source with bundled classpath defaults, and create writes the
 * merged or default properties to the config base path with placeholders substituted, then wraps
 * them in a GtwConfigSource. registerConfigSource posts the properties as JSON and caches its web
 * target in a shared field. getProperties reads a saved file back on its own.
 */
package com.telbetix.gateway.commons.microservice.impl;

import com.telbetix.gateway.commons.config.ConfigHelper;
import com.telbetix.gateway.commons.microprofile.GtwConfigSource;
import com.telbetix.gateway.commons.utilities.Utilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.annotation.Resource;
import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Response;
import javax.xml.bind.annotation.XmlEnumValue;

import org.eclipse.microprofile.config.Config;
import org.eclipse.microprofile.config.spi.ConfigSource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ApplicationScoped
public class CheckFileProperties
{
	/**
	 * Built on the first registration and reused while its URI has a host, so later calls post to
	 * the hub URL taken from that earlier config.
	 */
	private WebTarget webConfigSourceTarget = null;
	private static final Logger LOGGER = LoggerFactory.getLogger(CheckFileProperties.class);
	private static String apiPath = "/api/services";

	@Inject
	Utilities utilities;

	/**
	 * Container-supplied names; applicationName decides which config source is matched and which
	 * file is written.
	 */
	@Resource(lookup = "java:module/ModuleName")
	private String moduleName;

	@Resource(lookup = "java:app/AppName")
	private String applicationName;

	/**
	 * extension decides whether the wanted source name carries the .properties suffix; for
	 * example, application "gtw-x" matches "gtw-x.properties" when it is true and "gtw-x" when it
	 * is false. Only the first matching source is processed, and when none matches a new source is
	 * built from defaults.
	 */
	public ConfigSource getConfig(Config config,String name, boolean extension, boolean registerConfig)
	{
		System.out.println("ModuleName: " + moduleName);
		System.out.println("AppName: " + applicationName);

		for (ConfigSource configSource : config.getConfigSources())
		{
			if (extension)
			{
				if (configSource.getName().equals(applicationName + ".properties"))
				{
					return check(configSource,name,registerConfig);
				}
			}
			else if (configSource.getName().equals(applicationName))
			{
				return check(configSource,name,registerConfig);
			}
		}

		return create(typeCreation.DEF,name,null,registerConfig);
	}

	public Properties getProperties(String name)
	{		
		Properties props = null;
		InputStream input = null;

		try
		{
			// Reads CONFIG_BASEPATH + name + ".properties" as UTF-8; if the file cannot be opened
			// the result is null.
			input = new FileInputStream(ConfigHelper.CONFIG_BASEPATH + name +".properties");

			// load a properties file
			props = new Properties();            
			props.load(new InputStreamReader(input,Charset.forName("UTF-8")));  
		}
		catch (Exception e)
		{
			LOGGER.error("",e);
		}

		return props;		
	}

	private ConfigSource check(ConfigSource configSource,String name, boolean registerConfig)
	{    
		boolean create;	
		String key;
		String value;

		// The bundled classpath resource is the master list of keys the source must contain.
		Properties master = getInsideProps(name);

		// Without bundled defaults there is nothing to add, so the source is used unchanged.
		if (master==null)
		{
			if (registerConfig)
			{
				registerConfigSource(configSource);
			}
			return configSource; 
		}

		Enumeration<String> enums = (Enumeration<String>) master.propertyNames();

		create = false;
		while (enums.hasMoreElements())
		{
			key = enums.nextElement();
			value = master.getProperty(key);

			// Only absent keys are copied, so values already in the source take precedence over
			// defaults.
			if (configSource.getProperties().get(key) == null)
			{
				configSource.getProperties().put(key,value);
				create = true;
			}
		}

		// Any added key triggers a rewrite of the file from the merged source; otherwise the
		// source is returned unchanged.
		if (create)
		{
			return create(typeCreation.CUS,name,configSource,registerConfig);
		}

		if (registerConfig)
		{
			registerConfigSource(configSource);
		}
		return configSource;		
	}

	/**
	 * DEF builds only from bundled defaults, while CUS builds from the merged source that is
	 * passed in.
	 */
	private enum typeCreation
	{
		@XmlEnumValue("DEFAULT") DEF,
		@XmlEnumValue("CUSTOM") CUS
	}

	private ConfigSource create(typeCreation type, String configName,ConfigSource source, boolean registerConfig)
	{		
		// Check folder
		File baseFile = new File(ConfigHelper.CONFIG_BASEPATH);
		// mkdir creates only the last directory, so the parent of the base path must already
		// exist.
		if (!baseFile.exists()) baseFile.mkdir();

		GtwConfigSource config = null;

		String nameApp = applicationName + ".properties";
		File fileProps = new File(ConfigHelper.CONFIG_BASEPATH + nameApp);
		if (fileProps.exists())
		{
			// Any existing file is removed and then rewritten from props, not merged with what is
			// on disk.
			fileProps.delete();
		}

		Properties props = new Properties();

		switch(type)
		{
		case CUS:			
			for (Map.Entry<String, String> entry : source.getProperties().entrySet())
			{
				props.put(entry.getKey(),entry.getValue());
			}
			break;
		case DEF:
			props = getInsideProps(configName);			
			// Without bundled defaults no file is written and the caller gets null.
			if (props == null) return null;
			break;
		}

		try
		{
			List<Properties> list = new ArrayList<Properties>();
			list.add(props);
			props.entrySet().stream().forEach((Map.Entry<Object, Object> p) -> 
			{
				// Placeholders are substituted in every value: for application "gtw-abc", $WARNAME
				// becomes "gtw-abc" and $UUID becomes "ABC" after upper-casing and dropping the
				// first "GTW-".
				String uuid = applicationName.toUpperCase().replaceFirst("GTW-", "");
				String s = p.getValue().toString().replace("$WARNAME", applicationName).replace("$UUID", uuid);
				// Entries are updated in place, so both the new source, whose list holds this same
				// Properties object, and the file stored below see the substituted values.
				p.setValue(s);
			});   
			config = new GtwConfigSource(nameApp,list);
		}
		catch (Exception e)
		{
			LOGGER.error("",e);
		}

		try
		{    				
			try (OutputStream out = new FileOutputStream(fileProps)) {
				props.store(out, "");	
				out.flush();
			}
		}
		catch (Exception e)
		{
			LOGGER.error("",e);
		}				

		if (registerConfig)
		{
			registerConfigSource(config);
		}
		return config;		
	}

	private Properties getInsideProps(String name)
	{
		InputStream propsIs = null;
		Properties props = new Properties();		

		try
		{			
			// A missing resource yields a null stream, which makes load throw; the exception is
			// caught and null is returned.
			propsIs = Thread.currentThread().getContextClassLoader().getResourceAsStream(name + ".properties");
			props.load(propsIs);
			return props;
		}
		catch (Exception e)
		{
			LOGGER.error("getInsideProps: " + name + ".properties");
			return null;
		}
	}

	public boolean registerConfigSource(ConfigSource config)
	{
		boolean result = false;
		try
		{
			// The target is rebuilt when it was never made or its URI has no host, using this
			// config's hub URL plus "/api/services/registerConfiguration".
			if (webConfigSourceTarget==null ||  webConfigSourceTarget.getUri().getHost()==null)
			{
				Client client = ClientBuilder.newClient();
				webConfigSourceTarget = client.target(config.getValue("gtwMicroservice.hub.URL") + apiPath + "/registerConfiguration");				
			}
		}
		catch (Exception e)
		{
			LOGGER.error("",e);
		}

		Response response = null;
		try
		{
			response = webConfigSourceTarget
					.request("application/json")
					.post(Entity.entity(config.getProperties(), "application/json; charset=UTF-8"));

			// Only an HTTP 200 counts as success; any other status or an exception leaves the
			// result false.
			if (Response.Status.OK.getStatusCode() == response.getStatus())
			{
				result = true;
			}			
		}
		catch (Exception e)
		{
			LOGGER.error("",e);			
		}
		finally
		{			
			// The response is closed whether or not the post succeeded, which releases the
			// connection.
			if (response != null)
				response.close();
		}

		return result;	
	}
}
