/*
 * Serves configuration strings looked up by code from a map that is built once, on first lookup,
 * from the microservice definition's other values and the upload path. init stores the service and
 * clears the map, so it must run before the first lookup, and each later call makes the next
 * lookup rebuild the map. getMap is synchronized and only fills the map while it is null, so
 * concurrent callers share one copy.
 */
package com.telbetix.gateway.resource.utilities;

import com.telbetix.gateway.resource.service.ResourceManager;
import com.telbetix.gateway.resource.service.ResourceService;
import com.telbetix.service.commons.ConfigService;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;
import java.util.logging.Logger;

import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;

@ApplicationScoped
public class FileServiceConfig implements ConfigService  {
	 
	@Inject
	ResourceManager manager;
	
	ResourceService service;
	
	private Map<String, String> codeMap = null;
	
	private static final long serialVersionUID = 1L;
	private static final Logger LOGGER = Logger.getLogger(FileServiceConfig.class.getName());

	public FileServiceConfig() {
		super();
	}

	/**
	 * Setting codeMap to null here forces getMap to rebuild from the new service on its next call.
	 */
	public synchronized void init(ResourceService service) {
		this.codeMap = null;
		this.service = service;
	}
	/**
	 * Gets configuration string.
	 */
	public String getConfigValue (String code, String defaultValue, Object... params) {
		// Returns the default value for a code not in the map.
		String value = getMap().get(code);
		return value != null ? value : defaultValue;
	}
	
	/**
	 * Lazily builds the configuration map: PROVIDER_PATHS from the
	 * "gtwMicroservice.path" entries plus the upload path, and one entry per
	 * "gtwMicroservice.var" value in the form KEY(...) VAL(...).
	 */
	private synchronized Map<String, String> getMap() {
		if(codeMap == null) {
			codeMap = new HashMap<String, String>();
			String paths = "";
			boolean ok = false;
			int i = 1;
			// The TreeMap orders keys as strings, so path values are joined in that order, for
			// example "gtwMicroservice.path10" before "gtwMicroservice.path2".
			TreeMap<String, String> treeMap = new TreeMap<String, String>(service.getMicroserviceDefinition().getOtherValues());
			for(Entry<String, String> map: treeMap.entrySet()) {
				if(map.getKey().startsWith("gtwMicroservice.path")) {
					ok = true;
					// The counter i keeps a "|" from coming before the first path. With values A
					// and B this gives "A|B".
					if(i == 1) {
						paths = map.getValue();
					} else {
						paths = paths + "|"+map.getValue();
					}
					i++;
				}
			}
			String pathUpload = manager.getUploadPath();
			// With upload path /u and no path entries, paths becomes "WIN(/u) LIN(/u)".
			if(!pathUpload.isEmpty()) {
				if(ok) {
					paths = paths + "|WIN("+pathUpload+") LIN("+pathUpload+")";
				} else {
					paths = "WIN("+pathUpload+") LIN("+pathUpload+")";
				}
			} 
			codeMap.put("PROVIDER_PATHS", paths);
			service.logInfo("PROVIDER_PATHS is: "+paths);
			
			for(Entry<String, String> map: treeMap.entrySet()) {
				if(map.getKey().startsWith("gtwMicroservice.var")) {
					String keyValue = map.getValue();
					String key = ""; 
					String startString = "KEY(";
					int start = keyValue.indexOf(startString);
					// For "KEY(a) VAL(b)" this yields key "a" and value "b". A missing KEY( or
					// VAL( leaves an empty string.
					int end = keyValue.indexOf(")", start);
					if(start > -1 && end > start) {
						key  = keyValue.substring(start+startString.length(), end);
					}
					String value = "";
					startString = "VAL(";
					start = keyValue.indexOf(startString);
					end = keyValue.indexOf(")", start);
					if(start > -1 && end > start) {
						value  = keyValue.substring(start+startString.length(), end);
					}
					// Entries with the same key, including an empty key, overwrite earlier ones.
					codeMap.put(key, value);
				}
			}
		}
		return codeMap;
	}
}
