/*
 * Serves the deployer's operator actions and plugin status views. The four wrapper methods each
 * pass a batch job (deploy, undeploy, delete, build) to DeployerManagerAsync and reply at once
 * with an FBKData holding one fixed INFO message. getA37List and getA38List build one status table
 * per plugin type. Configured plugins come from the config reader, live state from a SERVICE.MAP
 * request to the hub through the DeployerService, war presence and URLs from DeployerUtils, and
 * the last-change time from each plugin's YAML file. The two table builders call the same helpers
 * and differ in the hub prefix, the YAML folder and the EXT column.
 */
package com.telbetix.gateway.deployer.service;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.telbetix.gateway.commons.config.ConfigHelper;
import com.telbetix.gateway.commons.microservice.impl.CheckFileProperties;
import com.telbetix.gateway.commons.microservices.MicroservicesUtilities;
import com.telbetix.gateway.commons.version.ProjectVersionHelper;
import com.telbetix.gateway.models.config.ConfigReaderInterface;
import com.telbetix.gateway.models.config.ConfigType;
import com.telbetix.gateway.models.config.GtwMicroserviceConfig;
import com.telbetix.gateway.models.message.GtwMessage;
import com.telbetix.gateway.models.message.PayloadObject;
import com.telbetix.gateway.models.message.PayloadType;
import com.telbetix.gateway.models.microservice.GtwMicroserviceDef;

import it.smea.loocup.connector.reader.TelbeTixMessage;
import it.smea.transformer.fbk.FBKData;
import it.smea.transformer.smeupobj.TelbetixObject;
import it.smea.transformer.table.Column;
import it.smea.transformer.table.Row;
import it.smea.transformer.table.TelbetixTable;
import it.smea.transformer.table.TelbetixTableImpl;

import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.inject.Inject;

import org.eclipse.microprofile.config.Config;

/**
 * Stateless, so no table is kept between calls: each list is rebuilt from the reader, the hub and
 * the file system every time it is asked for.
 */
@Stateless
public class DeployerManager {

	// LCHANGE of a plug-in's settings file, to the second, e.g. 2023-11-14T23:13:20.
	private static final DateTimeFormatter LAST_CHANGE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

	Config config;

	@Inject
	ProjectVersionHelper projectVersion;

	@Inject
	CheckFileProperties checkFileProperties;

	@EJB
	private DeployerManagerAsync managerAsync;

	@Inject
	private ConfigReaderInterface configReader;

	@Inject
	private DeployerUtils managerUtils;

	String autodeployPath = "";

	/**
	 * Public method to launch deploy
	 * 
	 * @param configType
	 * @param requestHost
	 * @param requestPort
	 * @return
	 */
	public FBKData deployAllBatchWrapper(ConfigType configType, String requestHost, String requestPort) {
		// The FBKData built below is the same fixed INFO message whatever deployAllBatch does, so
		// it carries no result of the deployment.
		managerAsync.deployAllBatch(configType, requestHost, requestPort);
		FBKData f = new FBKData();

		List<TelbeTixMessage> mList = new ArrayList<TelbeTixMessage>();
		TelbeTixMessage sm = new TelbeTixMessage(50, "INFO", "All plugins are going to start", "");
		sm.setMode(TelbeTixMessage.Mode.TN);
		sm.setGravity(TelbeTixMessage.Gravity.INFO);
		mList.add(sm);
		f.setMessages(mList);

		return f;
	}

	/**
	 * Public method to launch Undeploy
	 * 
	 * @param configType
	 * @return
	 */
	public FBKData undeployAllBatchWrapper(ConfigType configType) {
		// As with deploy, the reply only says the stop was requested and holds nothing returned by
		// undeployAllBatch.
		managerAsync.undeployAllBatch(configType);
		FBKData f = new FBKData();

		List<TelbeTixMessage> mList = new ArrayList<TelbeTixMessage>();
		TelbeTixMessage sm = new TelbeTixMessage(50, "INFO", "All plugins are going to stop", "");
		sm.setMode(TelbeTixMessage.Mode.TN);
		sm.setGravity(TelbeTixMessage.Gravity.INFO);
		mList.add(sm);
		f.setMessages(mList);

		return f;
	}

	/**
	 * Public method to launch delete War
	 * 
	 * @param configType
	 * @return
	 */
	public FBKData deleteAllWarWrapper(ConfigType configType) {
		// The reply is fixed text and does not report which war files were removed.
		managerAsync.deleteAllWarBatch(configType);
		FBKData f = new FBKData();

		List<TelbeTixMessage> mList = new ArrayList<TelbeTixMessage>();
		TelbeTixMessage sm = new TelbeTixMessage(50, "INFO", "All plugins are going to delete", "");
		sm.setMode(TelbeTixMessage.Mode.TN);
		sm.setGravity(TelbeTixMessage.Gravity.INFO);
		mList.add(sm);
		f.setMessages(mList);

		return f;
	}

	/**
	 * Public method to launch creation war
	 * 
	 * @param configType
	 * @param requestHost
	 * @param requestPort
	 * @return
	 */
	public FBKData createAllFromTemplateWrapper(ConfigType configType, String requestHost, String requestPort) {
		// The reply is fixed text and does not report which wars were built.
		managerAsync.createAllFromTemplate(configType, requestHost, requestPort);
		FBKData f = new FBKData();

		List<TelbeTixMessage> mList = new ArrayList<TelbeTixMessage>();
		TelbeTixMessage sm = new TelbeTixMessage(50, "INFO", "All plugins are going to build", "");
		sm.setMode(TelbeTixMessage.Mode.TN);
		sm.setGravity(TelbeTixMessage.Gravity.INFO);
		mList.add(sm);
		f.setMessages(mList);

		return f;
	}

	/**
	 * Public method to get plugin list for A37
	 * 
	 * @param deployerService
	 * @return
	 */
	public TelbetixTable getA37List(DeployerService deployerService, String requestHost, String requestPort) {
		// Rows below read column codes by position, through st.getColumn(0) to st.getColumn(10).
		// These eleven columns must therefore be put in exactly this order, since inserting or
		// moving one shifts every later index and puts values under the wrong code.
		TelbetixTable st = new TelbetixTableImpl();
		Column column = null;
		column = new Column();
		column.setCode("CONF");
		column.setText("Plugin");
		column.setTip("");
		column.setLun("10");
		column.setIO("O");
		column.setDpy("");
		column.setFill("");
		column.setAut("");
		column.setOgg("SESEZ.A37");
		st.getColumnsMap().put(column.getCode(), column);

		column = new Column();
		column.setCode("TEXT");
		column.setText("Text");
		column.setTip("");
		column.setLun("50");
		column.setIO("O");
		column.setDpy("");
		column.setFill("");
		column.setAut("");
		column.setOgg("");
		st.getColumnsMap().put(column.getCode(), column);

		column = new Column();
		column.setCode("ARTIF");
		column.setText("Artifact");
		column.setTip("");
		column.setLun("50");
		column.setIO("O");
		column.setDpy("");
		column.setFill("");
		column.setAut("");
		column.setOgg("");
		st.getColumnsMap().put(column.getCode(), column);

		column = new Column();
		column.setCode("VERS");
		column.setText("Version");
		column.setTip("");
		column.setLun("50");
		column.setIO("O");
		column.setDpy("");
		column.setFill("");
		column.setAut("");
		column.setOgg("");
		st.getColumnsMap().put(column.getCode(), column);

		column = new Column();
		column.setCode("STATUS");
		column.setText("Status");
		column.setTip("");
		column.setLun("10");
		column.setIO("");
		column.setDpy("");
		column.setFill("");
		column.setAut("");
		column.setOgg("J4ICO");
		st.getColumnsMap().put(column.getCode(), column);

		column = new Column();
		column.setCode("ONLINE");
		column.setText("On-line");
		column.setTip("");
		column.setLun("10");
		column.setIO("");
		column.setDpy("");
		column.setFill("");
		column.setAut("");
		column.setOgg("J4ICO");
		st.getColumnsMap().put(column.getCode(), column);

		column = new Column();
		column.setCode("READY");
		column.setText("Registered");
		column.setTip("");
		column.setLun("10");
		column.setIO("");
		column.setDpy("");
		column.setFill("");
		column.setAut("");
		column.setOgg("J4ICO");
		st.getColumnsMap().put(column.getCode(), column);

		column = new Column();
		column.setCode("WAR");
		column.setText("File");
		column.setTip("");
		column.setLun("10");
		column.setIO("");
		column.setDpy("");
		column.setFill("");
		column.setAut("");
		column.setOgg("J4ICO");
		st.getColumnsMap().put(column.getCode(), column);

		column = new Column();
		column.setCode("EXT");
		column.setText("External");
		column.setTip("");
		column.setLun("10");
		column.setIO("");
		column.setDpy("");
		column.setFill("");
		column.setAut("");
		column.setOgg("V2SI/NO");
		st.getColumnsMap().put(column.getCode(), column);

		column = new Column();
		column.setCode("DELO");
		column.setText("Delocalized");
		column.setTip("");
		column.setLun("10");
		column.setIO("");
		column.setDpy("");
		column.setFill("");
		column.setAut("");
		column.setOgg("V2SI/NO");
		st.getColumnsMap().put(column.getCode(), column);

		column = new Column();
		column.setCode("LCHANGE");
		column.setText("Last Change");
		column.setTip("");
		column.setLun("50");
		column.setIO("O");
		column.setDpy("");
		column.setFill("");
		column.setAut("");
		column.setOgg("");
		st.getColumnsMap().put(column.getCode(), column);

		Map<String, TelbetixObject> row = null;
		st.getRows().clear();
		// Copying into a TreeMap sorts the rows by plugin key in natural String order, whatever
		// order the reader's map has. For example, keys "B2" and "A9" give the A9 row first.
		Map<String, GtwMicroserviceConfig> fileA37 = new TreeMap<String, GtwMicroserviceConfig>(
				configReader.getConfigurationsList(ConfigType.A37));

		// The live map comes from the hub and is keyed with a type prefix, which is why the lookup
		// below prepends "A37-". If the hub gives no usable answer the map is empty, and every
		// plugin shows the 000011 codes for status, on-line and registered.
		Map<String, GtwMicroserviceDef> activeA37 = getServiceList(deployerService);

		// War presence comes from a second read of the same configurations, keyed by the config
		// key as the reader returns it.
		Map<String, Boolean> warExist = getWar(deployerService, ConfigType.A37);

		for (Map.Entry<String, GtwMicroserviceConfig> entr : fileA37.entrySet()) {			
			String ext = "";
			String delo = "";
			// Each icon cell starts at the 000011 code and switches to 000012 only when its own
			// condition holds. A plugin found in no source therefore shows four 000011 icons.
			String status = "VO;COD_AGG;000011";
			String online = "VO;COD_AGG;000011";
			String ready = "VO;COD_AGG;000011";
			String war = "VO;COD_AGG;000011";
			// For config key "X1" the hub entry looked up is "A37-X1".
			GtwMicroserviceDef found = activeA37.get("A37-" + entr.getKey());
			if(found !=null) { // if on-line
				if(found.isActive()) // if started
					status = "VO;COD_AGG;000012";
				// Being in the hub map is enough to mark the plugin on-line, even when it is
				// neither active nor ready; status and registration are judged separately.
				online = "VO;COD_AGG;000012"; // then on-line
				if(found.isReady()) // if registered
					ready = "VO;COD_AGG;000012";
			}
			String id = entr.getKey().trim();
			// Both checks are needed: the cell turns to 000012 only for a key that is present and
			// mapped to true, while a missing key or false keeps the default.
			if (warExist.containsKey(id) && warExist.get(id)) 
				war = "VO;COD_AGG;000012"; // war file exists
			// Only the exact string "1" marks the plugin external; any other value leaves the EXT
			// cell empty.
			if(entr.getValue().getSez().getPluginExternal().equals("1")) {
				ext = "1";
			}	
			// Address and port are joined with a colon, so address "host" and port "8080" give
			// "host:8080". Both helpers also receive the request host or port.
			String url = managerUtils.getPluginUrlAddress(entr.getValue(),requestHost,false) + ":" + managerUtils.getPlugintUrlPort(entr.getValue(),requestPort);
			// The hub URL is first resolved through getRealUrlCore with the request host and port.
			// The A38 list resolves the hub URL in the same way.
			if (MicroservicesUtilities.isDelocalized(
					managerUtils.getRealUrlCore(deployerService.getMicroserviceDefinition().getOtherValues().get("gtwMicroservice.hub.URL"), url, requestHost,requestPort),
					url)) 
				delo = "1";
			// LCHANGE is taken from the plugin's YAML file in the A37 folder under
			// CONFIG_BASEYAML, so key "X1" reads A37/X1.yml.
			Path path = Paths.get(ConfigHelper.CONFIG_BASEYAML + "A37/" + entr.getKey() + ".yml");
		    BasicFileAttributes attr;
		    String dataModifica ="";
			// If the file cannot be read, only the stack trace is printed. The row is still added,
			// with an empty LCHANGE cell.
			try {
				attr = Files.readAttributes(path, BasicFileAttributes.class);
				// The file time is shown in the server's default time zone before formatting.
				dataModifica = attr.lastModifiedTime().toInstant()
						.atZone(ZoneId.systemDefault()).format(LAST_CHANGE_FORMAT);
			} catch (IOException e) {
				e.printStackTrace();
			}
			row = new LinkedHashMap<String, TelbetixObject>();
			// Every cell value is the field text prefixed with ";;" before being wrapped in a
			// TelbetixObject, and new cells should keep that form.
			row.put(st.getColumn(0).getCode(), new TelbetixObject(";;" + entr.getKey()));
			row.put(st.getColumn(1).getCode(), new TelbetixObject(";;" + entr.getValue().getSez().getName()));
			row.put(st.getColumn(2).getCode(), new TelbetixObject(";;" + entr.getValue().getSez().getPluginArtifact()));
			row.put(st.getColumn(3).getCode(), new TelbetixObject(";;" + entr.getValue().getSez().getPluginVersion()));
			row.put(st.getColumn(4).getCode(), new TelbetixObject(";;" + status));
			row.put(st.getColumn(5).getCode(), new TelbetixObject(";;" + online));
			row.put(st.getColumn(6).getCode(), new TelbetixObject(";;" + ready));
			row.put(st.getColumn(7).getCode(), new TelbetixObject(";;" + war));
			row.put(st.getColumn(8).getCode(), new TelbetixObject(";;" + ext));
			row.put(st.getColumn(9).getCode(), new TelbetixObject(";;" + delo));
			row.put(st.getColumn(10).getCode(), new TelbetixObject(";;" + dataModifica));
			st.getRows().add(new Row(row));
		}
		return st;
	}

	/**
	 * Public method to get plugin list for A38
	 * 
	 * @param deployerService
	 * @return
	 */
	public TelbetixTable getA38List(DeployerService deployerService, String requestHost, String requestPort) {
		// Same layout as the A37 table but without the EXT column. DELO therefore sits at index 8
		// and LCHANGE at index 9 when the rows are filled below, and both indexes must follow any
		// change to this column order.
		TelbetixTable st = new TelbetixTableImpl();

		Column column = null;
		column = new Column();
		column.setCode("CONF");
		column.setText("Plugin");
		column.setTip("");
		column.setLun("10");
		column.setIO("O");
		column.setDpy("");
		column.setFill("");
		column.setAut("");
		column.setOgg("SESEZ.A38");
		st.getColumnsMap().put(column.getCode(), column);

		column = new Column();
		column.setCode("TEXT");
		column.setText("Text");
		column.setTip("");
		column.setLun("50");
		column.setIO("O");
		column.setDpy("");
		column.setFill("");
		column.setAut("");
		column.setOgg("");
		st.getColumnsMap().put(column.getCode(), column);

		column = new Column();
		column.setCode("ARTIF");
		column.setText("Artifact");
		column.setTip("");
		column.setLun("50");
		column.setIO("O");
		column.setDpy("");
		column.setFill("");
		column.setAut("");
		column.setOgg("");
		st.getColumnsMap().put(column.getCode(), column);

		column = new Column();
		column.setCode("VERS");
		column.setText("Version");
		column.setTip("");
		column.setLun("50");
		column.setIO("O");
		column.setDpy("");
		column.setFill("");
		column.setAut("");
		column.setOgg("");
		st.getColumnsMap().put(column.getCode(), column);

		column = new Column();
		column.setCode("STATUS");
		column.setText("Status");
		column.setTip("");
		column.setLun("10");
		column.setIO("");
		column.setDpy("");
		column.setFill("");
		column.setAut("");
		column.setOgg("J4ICO");
		st.getColumnsMap().put(column.getCode(), column);

		column = new Column();
		column.setCode("ONLINE");
		column.setText("On-line");
		column.setTip("");
		column.setLun("10");
		column.setIO("");
		column.setDpy("");
		column.setFill("");
		column.setAut("");
		column.setOgg("J4ICO");
		st.getColumnsMap().put(column.getCode(), column);

		column = new Column();
		column.setCode("READY");
		column.setText("Registered");
		column.setTip("");
		column.setLun("10");
		column.setIO("");
		column.setDpy("");
		column.setFill("");
		column.setAut("");
		column.setOgg("J4ICO");
		st.getColumnsMap().put(column.getCode(), column);

		column = new Column();
		column.setCode("WAR");
		column.setText("File");
		column.setTip("");
		column.setLun("10");
		column.setIO("");
		column.setDpy("");
		column.setFill("");
		column.setAut("");
		column.setOgg("J4ICO");
		st.getColumnsMap().put(column.getCode(), column);

		column = new Column();
		column.setCode("DELO");
		column.setText("Delocalized");
		column.setTip("");
		column.setLun("10");
		column.setIO("");
		column.setDpy("");
		column.setFill("");
		column.setAut("");
		column.setOgg("V2SI/NO");
		st.getColumnsMap().put(column.getCode(), column);

		column = new Column();
		column.setCode("LCHANGE");
		column.setText("Last Change");
		column.setTip("");
		column.setLun("50");
		column.setIO("O");
		column.setDpy("");
		column.setFill("");
		column.setAut("");
		column.setOgg("");
		st.getColumnsMap().put(column.getCode(), column);

		Map<String, TelbetixObject> row = null;
		st.getRows().clear();

		// Sorted by key, as in the A37 list, so rows come out in natural String order of the
		// plugin keys.
		Map<String, GtwMicroserviceConfig> fileA38 = new TreeMap<String, GtwMicroserviceConfig>(configReader.getConfigurationsList(ConfigType.A38));
		// The same hub request as for A37 is made here, and A38 entries are picked out of its map
		// by prefix.
		Map<String, GtwMicroserviceDef> activeA38 = getServiceList(deployerService);
		Map<String, Boolean> warExist = getWar(deployerService, ConfigType.A38);

		for (Map.Entry<String, GtwMicroserviceConfig> entr : fileA38.entrySet()) {			
			String delo = "";
			String status = "VO;COD_AGG;000011";
			String online = "VO;COD_AGG;000011";
			String ready = "VO;COD_AGG;000011";
			String war = "VO;COD_AGG;000011";
			// Hub entries for this type carry the "A38-" prefix, so key "X1" is looked up as
			// "A38-X1".
			GtwMicroserviceDef found = activeA38.get("A38-" + entr.getKey());
			if(found !=null) { // if on-line
				if(found.isActive()) // if started
					status = "VO;COD_AGG;000012";
				online = "VO;COD_AGG;000012"; // then on-line
				if(found.isReady()) // if registered
					ready = "VO;COD_AGG;000012";
			}
			// The war map is looked up with the trimmed key, while the hub lookup above uses the
			// key as stored.
			String id = entr.getKey().trim();
			if (warExist.containsKey(id) && warExist.get(id)) 
				war = "VO;COD_AGG;000012"; // war file exists
			String url = managerUtils.getPluginUrlAddress(entr.getValue(),requestHost,false) + ":" + managerUtils.getPlugintUrlPort(entr.getValue(),requestPort);
			// As in the A37 list, the stored hub URL is first resolved through getRealUrlCore.
			if (MicroservicesUtilities.isDelocalized(
					managerUtils.getRealUrlCore(deployerService.getMicroserviceDefinition().getOtherValues().get("gtwMicroservice.hub.URL"), url, requestHost,requestPort),
					url)) 
				delo = "1";
			// The last change comes from the plugin's YAML file in the A38 folder, so key "X1"
			// reads A38/X1.yml.
			Path path = Paths.get(ConfigHelper.CONFIG_BASEYAML + "A38/" + entr.getKey() + ".yml");
		    BasicFileAttributes attr;
		    String dataModifica ="";
			try {
				attr = Files.readAttributes(path, BasicFileAttributes.class);
				dataModifica = attr.lastModifiedTime().toInstant()
						.atZone(ZoneId.systemDefault()).format(LAST_CHANGE_FORMAT);
			} catch (IOException e) {
				// As in the A37 list, an unreadable file leaves LCHANGE empty without dropping the
				// row.
				e.printStackTrace();
			}
			row = new LinkedHashMap<String, TelbetixObject>();
			row.put(st.getColumn(0).getCode(), new TelbetixObject(";;" + entr.getKey()));
			row.put(st.getColumn(1).getCode(), new TelbetixObject(";;" + entr.getValue().getSez().getName()));
			row.put(st.getColumn(2).getCode(), new TelbetixObject(";;" + entr.getValue().getSez().getPluginArtifact()));
			row.put(st.getColumn(3).getCode(), new TelbetixObject(";;" + entr.getValue().getSez().getPluginVersion()));
			row.put(st.getColumn(4).getCode(), new TelbetixObject(";;" + status));
			row.put(st.getColumn(5).getCode(), new TelbetixObject(";;" + online));
			row.put(st.getColumn(6).getCode(), new TelbetixObject(";;" + ready));
			row.put(st.getColumn(7).getCode(), new TelbetixObject(";;" + war));
			row.put(st.getColumn(8).getCode(), new TelbetixObject(";;" + delo));
			row.put(st.getColumn(9).getCode(), new TelbetixObject(";;" + dataModifica));
			st.getRows().add(new Row(row));
		}
		return st;
	}


	/**
	 * Private method to retrieve plugin list
	 * 
	 * @param deployerService
	 * @return
	 */
	private Map<String, GtwMicroserviceDef> getServiceList(DeployerService deployerService) {
		// Asks the hub for its service map. The message is sent from this deployer's own uuid on
		// the HUB.in routing key, with a FUN payload naming SERVICE.MAP, and the reply is the
		// return value of deployerService.request.
		GtwMessage gtwMessage = new GtwMessage();
		gtwMessage.setFrom(deployerService.getMicroserviceDefinition().getUuid());
		gtwMessage.setRoutingKey("HUB.in");
		PayloadObject payload = new PayloadObject(PayloadType.FUN, "SERVICE.MAP");
		gtwMessage.setPayload(payload);
		GtwMessage response = deployerService.request(gtwMessage);
		
		// Starts as an empty map, so a null response, a null payload or an empty JSON string all
		// give no live services rather than null.
		Map<String, GtwMicroserviceDef> map = new HashMap<String, GtwMicroserviceDef>();
		
		if (response != null && response.getPayload() != null) {
			// The payload value is read as JSON text of a map from service key to definition.
			String json = response.getPayload().getValue();
			if (json != null && json.length() > 0) {
				// The TypeToken keeps the generic type, so Gson builds GtwMicroserviceDef values
				// rather than plain nested maps.
				Type typeOfHashMap = new TypeToken<Map<String, GtwMicroserviceDef>>() {
				}.getType();
				map = new Gson().fromJson(json, typeOfHashMap);
			}
		}
		
		return map;
	}

	
	/**
	 * Private method to check, for each configured plugin, whether its war file exists
	 * 
	 * @param deployerService
	 * @param configType
	 * @return
	 */
	private Map<String, Boolean> getWar(DeployerService deployerService, ConfigType configType) {
		// Each config key, exactly as the reader returns it, is mapped to what warExist reports
		// for that plugin and type. The table builders look these keys up after trimming their own
		// copy of the key.
		Map<String, Boolean> map = new HashMap<String, Boolean>();
		Map<String, GtwMicroserviceConfig> fileA = configReader.getConfigurationsList(configType);
		for (Map.Entry<String, GtwMicroserviceConfig> entr : fileA.entrySet()) {		
			map.put(entr.getKey(),managerUtils.warExist(entr.getValue(), configType));
		}
		return map;
	}
}
