/*
 * Builds gateway microservice configurations for A37 and A38 sections by sending function requests
 * through the injected ConfigService, parsing each XML reply into a Telbetix table or tree, and
 * assembling Sez and Sub objects from the cell codes. The write methods drive the whole chain:
 * getProviderName, then a NET.LIST tree, then a SEZ.LIST table per child, then getConfig with
 * forceWrite true for each section, and finally yamlUtils.writeConfig. getConfig dispatches to
 * getA37Config or getA38Config, and these call buildA37Sub or buildA38Sub once per SUB.LIST row.
 * Each step issues further requests, so one section costs several round trips. The class also asks
 * the hub for the provider name and the service map. All methods share the injected service and
 * yamlUtils; provider_name is read by getProviderName.
 */
package com.telbetix.gateway.config.manager.service;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.telbetix.gateway.config.manager.yamlUtils.YamlUtils;
import com.telbetix.gateway.models.config.ConfigType;
import com.telbetix.gateway.models.config.GtwMicroserviceConfig;
import com.telbetix.gateway.models.config.Sez;
import com.telbetix.gateway.models.config.SezConf;
import com.telbetix.gateway.models.config.Sub;
import com.telbetix.gateway.models.config.SubConf;
import com.telbetix.gateway.models.config.SubMessage;
import com.telbetix.gateway.models.config.SubMethod;
import com.telbetix.gateway.models.message.GtwMessage;
import com.telbetix.gateway.models.message.PayloadObject;
import com.telbetix.gateway.models.message.PayloadType;
import com.telbetix.gateway.models.microservice.GtwMicroserviceDef;

import it.smea.transformer.smeupobj.TelbetixObject;
import it.smea.transformer.table.Cell;
import it.smea.transformer.table.TelbetixTable;
import it.smea.transformer.table.XMLToTelbetixTable;
import it.smea.transformer.tree.TelbetixTreeNode;
import it.smea.transformer.tree.XMLToTelbetixTreeNode;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;

/**
 * Metodi applicativi.
 *
 */
@ApplicationScoped
public class ConfigUtils {
	
	/** The config service. */
	@Inject
	private ConfigService service;
	
	/** The yaml utils. */
	@Inject
	private YamlUtils yamlUtils;
	
	/** The provider name. */
	private String provider_name = ""; //$NON-NLS-1$
	
	/**
	 * Gets the xml fun.
	 *
	 * @param fun the fun
	 * @return the xml fun
	 */
	public String getXmlFun(String fun) {			
		
		// The function text is wrapped as the single FUN.EXEC entry and serialized by Gson, so a
		// fun of "abc" travels as {"FUN.EXEC":"abc"} in a FUN payload.
		Map<String, String> map = new HashMap<String, String>();
		map.put("FUN.EXEC", fun);	 //$NON-NLS-1$

		GtwMessage gtwMessage = new GtwMessage();
		// The sender is this microservice's UUID, taken from its definition, and the request is
		// routed with the fixed key string on the next line.
		gtwMessage.setFrom(service.getMicroserviceDefinition().getUuid());
		gtwMessage.setRoutingKey("AS400-CONNECTOR.in"); //$NON-NLS-1$

		PayloadObject responsePayload = new PayloadObject(PayloadType.FUN, new Gson().toJson(map));
		gtwMessage.setPayload(responsePayload);

		// A missing reply becomes an empty string. A received reply returns its payload value
		// unchanged, and that value can itself be null.
		GtwMessage response = service.request(gtwMessage);
		if (response == null) return ""; //$NON-NLS-1$
		
		return response.getPayload().getValue();	
	    
	}
	
	/**
	 * Invoke fun post.
	 *
	 * @param fun the fun
	 * @return the string
	 */
	public String invokeFunPost(String fun) {		
		
		// The loop repeats getXmlFun while it returns null. Because getXmlFun already turns a
		// missing reply into "", a repeat happens only when a reply carries a null payload value.
		// Each repeat sends a fresh request right away, with no delay and no attempt limit.
		String response = ""; //$NON-NLS-1$
		boolean alive = true;
		while (alive) {			
			response = getXmlFun(fun);
			if (response != null)
				alive = false;
		}

		return response;
	}
	
	/**
	 * Recupero il nome del provider.
	 *
	 * @return the provider name
	 */
	public String getProviderName() {
		
		// A non-empty cached name is returned without any messaging. The field starts as "", so
		// with an empty field every call asks the hub.
		if (!this.provider_name.isEmpty())
			return this.provider_name;
		
		boolean alive = true;
		GtwMessage response = null;
		// A new PROVIDER.NAME request is sent to HUB.in on each pass until service.request returns
		// a reply. There is no delay or attempt limit, so the caller waits here until the hub
		// answers.
		while (alive) {		
		
			//Chiedo all'Hub il provider name
			GtwMessage gtwMessage = new GtwMessage();
			gtwMessage.setFrom(service.getMicroserviceDefinition().getUuid());
			gtwMessage.setRoutingKey("HUB.in"); //$NON-NLS-1$
				
			PayloadObject responsePayload = new PayloadObject(PayloadType.FUN, "PROVIDER.NAME"); //$NON-NLS-1$
			gtwMessage.setPayload(responsePayload);

			response = service.request(gtwMessage);	
			if (response != null)
				alive = false;
		}

		return response.getPayload().getValue();
	}

	/**
	 * Crea la tabella Telbetix dall'XML.
	 *
	 * @param xml the xml
	 * @return the telbetix table
	 */
	public TelbetixTable createTable (String xml) {		
		
		// Returns null when no reader can be built or when parsing throws XMLStreamException,
		// which is logged. Every caller in this class tests the result for null before reading
		// rows.
		TelbetixTable telbetixTable = null;
		XMLEventReader reader = createXMLEventReader(xml);
		if (reader != null) {
			
			try {
				telbetixTable = XMLToTelbetixTable.toTelbetixTable(reader);	
			} catch (XMLStreamException e) {				
				service.logError(e);
			}		
		}
		
		return telbetixTable;	
	}
	
	/**
	 * Crea il reader dell'XML.
	 *
	 * @param xml the xml
	 * @return the XML event reader
	 */
	public XMLEventReader createXMLEventReader(String xml) {
		
		XMLEventReader reader = null;		
		try {
			// The string is encoded to UTF-8 bytes, and the reader is told to decode UTF-8, so the
			// two sides agree. UTF-8 is a charset every Java platform must support, so the
			// UnsupportedEncodingException branch is there only because the checked exception has
			// to be caught.
			byte[] byteArray = xml.getBytes("UTF-8"); //$NON-NLS-1$
			ByteArrayInputStream input = new ByteArrayInputStream(byteArray);
			// A new factory is obtained on each call, and the two property settings apply only to
			// readers made by this factory.
			XMLInputFactory factory = XMLInputFactory.newInstance();
			// Non risolvere DTD ed entità esterne
			factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
			factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);

			// On either caught exception the error is logged and null is returned, and createTable
			// and createTree then skip parsing.
			reader = factory.createXMLEventReader(input, "UTF-8"); //$NON-NLS-1$
		} catch (UnsupportedEncodingException e) {
			service.logError(e);
		} catch (XMLStreamException e) {			
			service.logError(e);
		}
		
		return reader;
	}

	/**
	 * Genera la configurazione.
	 *
	 * @param sezId the sez ID
	 * @param sezText the sez text
	 * @param forceWrite the force write
	 * @param type the type
	 * @return the config
	 */
	public GtwMicroserviceConfig getConfig(String sezId, String sezText, boolean forceWrite, ConfigType type) {	
		
		// Only A37 and A38 produce a configuration. Any other ConfigType falls to default and
		// returns null.
		GtwMicroserviceConfig config=null;		
		switch (type) {		
		case A37:
			config=getA37Config(sezId, sezText, forceWrite, type);	
			break;
		case A38:
			config=getA38Config(sezId, sezText, forceWrite, type);	
			break;
		default:
			break;
		}
		
		return config;
	}
	
	/**
	 * Genera la configurazione di un A37.
	 *
	 * @param sezID the sez ID
	 * @param sezText the sez text
	 * @param forceWrite the force write
	 * @param type the type
	 * @return the a 37 config
	 */
	private GtwMicroserviceConfig getA37Config(String sezID, String sezText, boolean forceWrite, ConfigType type) {
		
		service.logDebug("Configuration A37 requested for section " + sezID); //$NON-NLS-1$

		// With forceWrite false, a configuration already stored and returned by
		// yamlUtils.readConfig wins, and no function requests are sent. The configuration is
		// rebuilt only when forceWrite is true or readConfig gives null. Both write methods always
		// pass true.
		if(!forceWrite) {
			// read config
			GtwMicroserviceConfig yamlConfig = yamlUtils.readConfig(service, sezID, type);		
			if (yamlConfig != null)
				return yamlConfig;
		}
			
		// The configuration id and the Sez id are both the full sectionId, such as "N1.S1" as
		// built in writeA37Configuration.
		GtwMicroserviceConfig microserviceConfig = new GtwMicroserviceConfig();				
		microserviceConfig.setId(sezID);

		Sez sez = new Sez();	
		sez.setId(sezID);
		sez.setName(sezText);		

		// SEZ.CLS 	Class	CntGrp	CntArt	CntVer	Pgm	TOg	Ogg	PlgExt	PlgUrl	PlgPort	Log	EvtPol	EvtTTL
		service.logDebug("Read A37 SEZ.CLS"); //$NON-NLS-1$
		// SEZ.CLS is read from row 0 only. For each listed column, a non-null first cell is cast
		// to TelbetixObject and its code is copied into the matching Sez field. A null cell leaves
		// that field at whatever default Sez has.
		String confFun = A37TelbetixFun.SEZ_CLS.buildFunction(sezID);	
		String confXml = invokeFunPost(confFun);
		TelbetixTable confTable = createTable(confXml);

		// Checking for an empty row list keeps get(0) from running on an empty table. If parsing
		// fails, the Sez keeps only its id and name.
		if (confTable != null && !confTable.getRows().isEmpty() ) {	
			if (confTable.getColumnValues("Class").get(0) != null) //$NON-NLS-1$
				sez.setPluginClass(((TelbetixObject) confTable.getColumnValues("Class").get(0)).getCodice()); //$NON-NLS-1$
			if (confTable.getColumnValues("CntGrp").get(0) != null) //$NON-NLS-1$
				sez.setPluginGroup(((TelbetixObject) confTable.getColumnValues("CntGrp").get(0)).getCodice()); //$NON-NLS-1$
			if (confTable.getColumnValues("CntArt").get(0) != null) //$NON-NLS-1$
				sez.setPluginArtifact(((TelbetixObject) confTable.getColumnValues("CntArt").get(0)).getCodice()); //$NON-NLS-1$
			if (confTable.getColumnValues("CntVer").get(0) != null) //$NON-NLS-1$
				sez.setPluginVersion(((TelbetixObject) confTable.getColumnValues("CntVer").get(0)).getCodice()); //$NON-NLS-1$
			if (confTable.getColumnValues("Pgm").get(0) != null) //$NON-NLS-1$
				sez.setPgm(((TelbetixObject) confTable.getColumnValues("Pgm").get(0)).getCodice()); //$NON-NLS-1$
			if (confTable.getColumnValues("TOg").get(0) != null) //$NON-NLS-1$
				sez.setTOgg(((TelbetixObject) confTable.getColumnValues("TOg").get(0)).getCodice()); //$NON-NLS-1$
			if (confTable.getColumnValues("Ogg").get(0) != null) //$NON-NLS-1$
				sez.setOgg(((TelbetixObject) confTable.getColumnValues("Ogg").get(0)).getCodice()); //$NON-NLS-1$
			if (confTable.getColumnValues("PlgExt").get(0) != null) //$NON-NLS-1$
				sez.setPluginExternal(((TelbetixObject) confTable.getColumnValues("PlgExt").get(0)).getCodice()); //$NON-NLS-1$
			if (confTable.getColumnValues("PlgUrl").get(0) != null) //$NON-NLS-1$
				sez.setPluginUrl(((TelbetixObject) confTable.getColumnValues("PlgUrl").get(0)).getCodice()); //$NON-NLS-1$
			if (confTable.getColumnValues("PlgPort").get(0) != null) //$NON-NLS-1$
				sez.setPluginPort(((TelbetixObject) confTable.getColumnValues("PlgPort").get(0)).getCodice()); //$NON-NLS-1$
			if (confTable.getColumnValues("Log").get(0) != null) //$NON-NLS-1$
				sez.setLog(((TelbetixObject) confTable.getColumnValues("Log").get(0)).getCodice()); //$NON-NLS-1$
			if (confTable.getColumnValues("EvtPol").get(0) != null) //$NON-NLS-1$
				sez.setEvtPol(((TelbetixObject) confTable.getColumnValues("EvtPol").get(0)).getCodice()); //$NON-NLS-1$
			if (confTable.getColumnValues("EvtTTL").get(0) != null) //$NON-NLS-1$
				sez.setEvtTTL(((TelbetixObject) confTable.getColumnValues("EvtTTL").get(0)).getCodice()); //$NON-NLS-1$
		}

		// SEZ.CNF 	Name	Value
		service.logDebug("Read A37 SEZ.CNF"); //$NON-NLS-1$
		// Each SEZ.CNF row adds a Name code to Value code pair to the property table. The SezConf
		// is attached whenever a table was parsed, even an empty one, but not when createTable
		// returned null.
		SezConf sezConf = new SezConf();		
		confFun = A37TelbetixFun.SEZ_CNF.buildFunction(sezID);	
		confXml = invokeFunPost(confFun);
		confTable = createTable(confXml);

		if (confTable != null ) {			
			for (int i = 0; i < confTable.getRowCount(); i++) {
				// Unlike SEZ.CLS, these cells are not null-checked, so every row must have Name
				// and Value cells.
				String name = ((TelbetixObject) confTable.getColumnValues("Name").get(i)).getCodice(); //$NON-NLS-1$
				String value = ((TelbetixObject) confTable.getColumnValues("Value").get(i)).getCodice(); //$NON-NLS-1$
				sezConf.getPropertyTable().put(name, value);
			}
			sez.setConf(sezConf);
		}

		// SUB.LIST Cod	Txt	EvtPol	EvtTTL
		service.logDebug("Read A37 SUB.LIST"); //$NON-NLS-1$
		// Each SUB.LIST row becomes one Sub through buildA37Sub, which sends two more requests per
		// row. Cod and Txt must be present in every row. EvtPol and EvtTTL are optional and
		// default to "".
		String subListFun = A37TelbetixFun.SUB_LIST.buildFunction(sezID);	
		String subXml = invokeFunPost(subListFun);
		TelbetixTable subListTable = createTable(subXml);

		if (subListTable != null ) {

			for (int i = 0; i < subListTable.getRowCount(); i++) {
				String cod = ((TelbetixObject) subListTable.getColumnValues("Cod").get(i)).getCodice(); //$NON-NLS-1$
				String desc = ((TelbetixObject) subListTable.getColumnValues("Txt").get(i)).getCodice(); //$NON-NLS-1$
				String evtPol = ""; //$NON-NLS-1$
				if (subListTable.getColumnValues("EvtPol").get(i) != null) //$NON-NLS-1$
					evtPol = ((TelbetixObject) subListTable.getColumnValues("EvtPol").get(i)).getCodice(); //$NON-NLS-1$
				String evtTTL = ""; //$NON-NLS-1$
				if (subListTable.getColumnValues("EvtTTL").get(i) != null) //$NON-NLS-1$
					evtTTL = ((TelbetixObject) subListTable.getColumnValues("EvtTTL").get(i)).getCodice(); //$NON-NLS-1$

				// buildA37Sub sets the Sub id to sectionId + "." + cod, and that id is the key in
				// the Sez sub table. For example, section "N1.S1" and cod "X" give "N1.S1.X".
				Sub sub = buildA37Sub(sezID, cod, evtPol, evtTTL);	
				sub.setName(desc);
				sez.getSubTable().put(sub.getId(), sub);
			}
		}		

		// The Sez is attached only after every sub has been added, so the returned configuration
		// is complete when this method returns.
		microserviceConfig.setSez(sez);
		
		service.logInfo("Configurations A37 " + sezID+" was written");
		
		return microserviceConfig;
	}

	/**
	 * Genera la configurazione di un A38.
	 *
	 * @param sezID the sez ID
	 * @param sezText the sez text
	 * @param forceWrite the force write
	 * @param type the type
	 * @return the a 38 config
	 */
	private GtwMicroserviceConfig getA38Config(String sezID, String sezText, boolean forceWrite, ConfigType type) {
		
		service.logDebug("Configuration A38 requested for section " + sezID); //$NON-NLS-1$

		// Same rule as in getA37Config: stored YAML is returned unless forceWrite is true or
		// readConfig gives null.
		if(!forceWrite) {
			// read config
			GtwMicroserviceConfig yamlConfig = yamlUtils.readConfig(service, sezID, type);		
			if (yamlConfig != null)
				return yamlConfig;
		}

		GtwMicroserviceConfig microserviceConfig = new GtwMicroserviceConfig();				
		microserviceConfig.setId(sezID);

		Sez sez = new Sez();	
		sez.setId(sezID);
		sez.setName(sezText);		

		// SEZ.CLS	Class	CntGrp	CntArt	CntVer	Pgm	TOg	Ogg	PlgExt	PlgUrl	PlgPort	Log	Url	HttpMode	HttpAuth	HttpUsPw	Timeout
		service.logDebug("Read A38 SEZ.CLS"); //$NON-NLS-1$
		// A38 reads the same plugin columns as A37 from row 0, drops EvtPol and EvtTTL, and adds
		// Url, HttpMode, HttpAuth, HttpUsPw and Timeout.
		String confFun = A38TelbetixFun.SEZ_CLS.buildFunction(sezID);	
		String confXml = invokeFunPost(confFun);
		TelbetixTable confTable = createTable(confXml);

		if (confTable != null && !confTable.getRows().isEmpty() ) {			
			if (confTable.getColumnValues("Class").get(0) != null) //$NON-NLS-1$
				sez.setPluginClass(((TelbetixObject) confTable.getColumnValues("Class").get(0)).getCodice()); //$NON-NLS-1$
			if (confTable.getColumnValues("CntGrp").get(0) != null) //$NON-NLS-1$
				sez.setPluginGroup(((TelbetixObject) confTable.getColumnValues("CntGrp").get(0)).getCodice()); //$NON-NLS-1$
			if (confTable.getColumnValues("CntArt").get(0) != null) //$NON-NLS-1$
				sez.setPluginArtifact(((TelbetixObject) confTable.getColumnValues("CntArt").get(0)).getCodice()); //$NON-NLS-1$
			if (confTable.getColumnValues("CntVer").get(0) != null) //$NON-NLS-1$
				sez.setPluginVersion(((TelbetixObject) confTable.getColumnValues("CntVer").get(0)).getCodice()); //$NON-NLS-1$
			if (confTable.getColumnValues("Pgm").get(0) != null) //$NON-NLS-1$
				sez.setPgm(((TelbetixObject) confTable.getColumnValues("Pgm").get(0)).getCodice()); //$NON-NLS-1$
			if (confTable.getColumnValues("TOg").get(0) != null) //$NON-NLS-1$
				sez.setTOgg(((TelbetixObject) confTable.getColumnValues("TOg").get(0)).getCodice()); //$NON-NLS-1$
			if (confTable.getColumnValues("Ogg").get(0) != null) //$NON-NLS-1$
				sez.setOgg(((TelbetixObject) confTable.getColumnValues("Ogg").get(0)).getCodice()); //$NON-NLS-1$
			if (confTable.getColumnValues("PlgExt").get(0) != null) //$NON-NLS-1$
				sez.setPluginExternal(((TelbetixObject) confTable.getColumnValues("PlgExt").get(0)).getCodice()); //$NON-NLS-1$
			if (confTable.getColumnValues("PlgUrl").get(0) != null) //$NON-NLS-1$
				sez.setPluginUrl(((TelbetixObject) confTable.getColumnValues("PlgUrl").get(0)).getCodice()); //$NON-NLS-1$
			if (confTable.getColumnValues("PlgPort").get(0) != null) //$NON-NLS-1$
				sez.setPluginPort(((TelbetixObject) confTable.getColumnValues("PlgPort").get(0)).getCodice()); //$NON-NLS-1$
			if (confTable.getColumnValues("Log").get(0) != null) //$NON-NLS-1$
				sez.setLog(((TelbetixObject) confTable.getColumnValues("Log").get(0)).getCodice()); //$NON-NLS-1$
			if (confTable.getColumnValues("Url").get(0) != null) //$NON-NLS-1$
				sez.setUrl(((TelbetixObject) confTable.getColumnValues("Url").get(0)).getCodice()); //$NON-NLS-1$
			if (confTable.getColumnValues("HttpMode").get(0) != null) //$NON-NLS-1$
				sez.setHttpMode(((TelbetixObject) confTable.getColumnValues("HttpMode").get(0)).getCodice()); //$NON-NLS-1$
			if (confTable.getColumnValues("HttpAuth").get(0) != null) //$NON-NLS-1$
				sez.setHttpAuth(((TelbetixObject) confTable.getColumnValues("HttpAuth").get(0)).getCodice()); //$NON-NLS-1$
			if (confTable.getColumnValues("HttpUsPw").get(0) != null) //$NON-NLS-1$
				sez.setHttpUsPw(((TelbetixObject) confTable.getColumnValues("HttpUsPw").get(0)).getCodice()); //$NON-NLS-1$
			// Timeout becomes 0 when getColumnValues returns null. Otherwise the code in row 0 is
			// parsed as an int, and any exception sets 0: a null cell, non-numeric text, or a
			// value outside int range. For example, "30" gives 30 and "abc" gives 0.
			if (confTable.getColumnValues("Timeout") == null) { //$NON-NLS-1$
				sez.setTimeout(0);
			}
			else {
				try {
					sez.setTimeout(Integer.parseInt(((TelbetixObject) confTable.getColumnValues("Timeout").get(0)).getCodice())); //$NON-NLS-1$
				}
				catch (Exception e) {
					sez.setTimeout(0);
				}
			}								

		}

		// SEZ.CNF 	Name	Value
		service.logDebug("Read A38 SEZ.CNF"); //$NON-NLS-1$
		SezConf sezConf = new SezConf();		
		confFun = A38TelbetixFun.SEZ_CNF.buildFunction(sezID);	
		confXml = invokeFunPost(confFun);
		confTable = createTable(confXml);

		// Handled like the A37 SEZ.CNF step: Name and Value must be present in every row, and the
		// SezConf is attached whenever a table was parsed.
		if (confTable != null ) {			
			for (int i = 0; i < confTable.getRowCount(); i++) {
				String name = ((TelbetixObject) confTable.getColumnValues("Name").get(i)).getCodice(); //$NON-NLS-1$
				String value = ((TelbetixObject) confTable.getColumnValues("Value").get(i)).getCodice(); //$NON-NLS-1$
				sezConf.getPropertyTable().put(name, value);
			}
			sez.setConf(sezConf);
		}

		// SUB.LIST	Cod	Txt
		service.logDebug("Read A38 SUB.LIST"); //$NON-NLS-1$
		// The A38 SUB.LIST reads only Cod and Txt. buildA38Sub then sends three more requests per
		// row: SUB.MET, SUB.VAR and SUB.MSG.
		String subListFun = A38TelbetixFun.SUB_LIST.buildFunction(sezID);		
		String subXml = invokeFunPost(subListFun);
		TelbetixTable subListTable = createTable(subXml);

		if (subListTable != null ) {
			for (int i = 0; i < subListTable.getRowCount(); i++) {
				String cod = ((TelbetixObject) subListTable.getColumnValues("Cod").get(i)).getCodice(); //$NON-NLS-1$
				String desc = ((TelbetixObject) subListTable.getColumnValues("Txt").get(i)).getCodice(); //$NON-NLS-1$				
				Sub sub = buildA38Sub(sezID, cod);	
				sub.setName(desc);
				sez.getSubTable().put(sub.getId(), sub);
			}
		}		

		microserviceConfig.setSez(sez);	
		
		service.logInfo("Configurations A38 " + sezID+" was written");
		
		return microserviceConfig;
	}
	
	/**
	 * Configurazione A37Sub.
	 *
	 * @param sezID the sez ID
	 * @param subID the sub ID
	 * @param evtPol the evtPol
	 * @param evtTTL the evtTTL
	 * @return the sub
	 */
	private Sub buildA37Sub(String sezID, String subID, String evtPol, String evtTTL) {
		
		Sub sub = new Sub();	
		// The Sub id joins the section id and the sub code with a dot. The SUB.VAR and SUB.MSG
		// functions below are built from this full id, not from sezID alone.
		sub.setId(sezID + "." + subID);	 //$NON-NLS-1$
		sub.setEvtPol(evtPol);
		sub.setEvtTTL(evtTTL);

		// SUB.VAR		
		service.logDebug("Read A37 SUB.VAR"); //$NON-NLS-1$
		SubConf subConf = new SubConf();		
		String subConfFun = A37TelbetixFun.SUB_VAR.buildFunction(sub.getId());	
		String subConfXml = invokeFunPost(subConfFun);
		TelbetixTable subConfTable = createTable(subConfXml);

		if(subConfTable != null) {			
			// Each table row is turned into a Hashtable keyed by every column name, and the rows
			// are kept in table order. For example, columns [A,B] with codes "1" and "2" give
			// {A=1, B=2}.
			List<String> columnNames = subConfTable.getColumnNames();
			ArrayList<Hashtable<String, String>> confTable = new ArrayList<Hashtable<String, String>>();				
			for (int i = 0; i < subConfTable.getRowCount(); i++) {
				@SuppressWarnings("unchecked")
				Map<String, Cell> row = (Map<String, Cell>) subConfTable.getRows().get(i);
				Hashtable<String, String> rowHash = new Hashtable<String, String>();
				for (int j = 0; j < columnNames.size(); j++) {
					String columnName = columnNames.get(j);
					// Every row must hold a cell for each listed column and a non-null code. A
					// missing cell fails on getTelbetixObject, and Hashtable rejects a null value
					// with NullPointerException.
					String columnValue = row.get(columnName).getTelbetixObject().getCodice();
					rowHash.put(columnName, columnValue);			
				}
				confTable.add(rowHash);
			}
			subConf.setConfTable(confTable);
		}
		// setConf is called even when the reply could not be parsed, so the Sub always gets a
		// SubConf, possibly with no table set.
		sub.setConf(subConf);

		// SUB.MSG
		service.logDebug("Read A37 SUB.MSG"); //$NON-NLS-1$
		SubMessage subMessage = new SubMessage();		
		String subMessageFun = A37TelbetixFun.SUB_MSG.buildFunction(sub.getId());	
		String subMessageXml = invokeFunPost(subMessageFun);
		TelbetixTable subMessageTable = createTable(subMessageXml);

		// The SUB.MSG table goes through the same row-to-Hashtable conversion and carries the same
		// rule that every column needs a cell with a non-null code. It is stored on SubMessage.
		if(subMessageTable != null) {			
			List<String> columnNames = subMessageTable.getColumnNames();
			ArrayList<Hashtable<String, String>> confTable = new ArrayList<Hashtable<String, String>>();			
			for (int i = 0; i < subMessageTable.getRowCount(); i++) {
				@SuppressWarnings("unchecked")
				Map<String, Cell> row = (Map<String, Cell>) subMessageTable.getRows().get(i);
				Hashtable<String, String> rowHash = new Hashtable<String, String>();
				for (int j = 0; j < columnNames.size(); j++) {
					String columnName = columnNames.get(j);
					String columnValue = row.get(columnName).getTelbetixObject().getCodice();
					rowHash.put(columnName, columnValue);			
				}
				confTable.add(rowHash);
			}
			subMessage.setConfTable(confTable);
		}
		sub.setMessage(subMessage);	

		return sub;
	}

	/**
	 * Configurazione A38Sub.
	 *
	 * @param sezID the sez ID
	 * @param subID the sub ID
	 * @return the sub
	 */
	private Sub buildA38Sub(String sezID, String subID) {		
		
		Sub sub = new Sub();	
		// A38 subs carry no event fields. Their id follows the same sectionId.cod form as A37
		// subs.
		sub.setId(sezID + "." + subID);	 //$NON-NLS-1$

		// SUB.MET
		service.logDebug("Read A38 SUB.MET"); //$NON-NLS-1$
		SubMethod subMet = new SubMethod();		
		String subMetFun = A38TelbetixFun.SUB_MET.buildFunction(sub.getId());	
		String subMetXml = invokeFunPost(subMetFun);
		TelbetixTable subMetTable = createTable(subMetXml);

		// The SUB.MET rows are converted the same way as SUB.VAR and stored with setMetTable. The
		// method is set before conf and message, and all three are attached whether or not their
		// replies could be parsed.
		if(subMetTable != null) {				
			List<String> columnNames = subMetTable.getColumnNames();
			ArrayList<Hashtable<String, String>> confTable = new ArrayList<Hashtable<String, String>>();							
			for (int i = 0; i < subMetTable.getRowCount(); i++) {
				@SuppressWarnings("unchecked")
				Map<String, Cell> row = (Map<String, Cell>) subMetTable.getRows().get(i);
				Hashtable<String, String> rowHash = new Hashtable<String, String>();
				for (int j = 0; j < columnNames.size(); j++) {
					String columnName = columnNames.get(j);
					String columnValue = row.get(columnName).getTelbetixObject().getCodice();
					rowHash.put(columnName, columnValue);			
				}
				confTable.add(rowHash);
			}
			subMet.setMetTable(confTable);
		}
		sub.setMethod(subMet);

		// SUB.VAR		
		service.logDebug("Read A38 SUB.VAR"); //$NON-NLS-1$
		SubConf subConf = new SubConf();		
		String subConfFun = A38TelbetixFun.SUB_VAR.buildFunction(sub.getId());	
		String subConfXml = invokeFunPost(subConfFun);
		TelbetixTable subConfTable = createTable(subConfXml);

		// The same per-row conversion is used here, and each row must hold a non-null code for
		// every column.
		if(subConfTable != null) {					
			List<String> columnNames = subConfTable.getColumnNames();
			ArrayList<Hashtable<String, String>> confTable = new ArrayList<Hashtable<String, String>>();			
			for (int i = 0; i < subConfTable.getRowCount(); i++) {
				@SuppressWarnings("unchecked")
				Map<String, Cell> row = (Map<String, Cell>) subConfTable.getRows().get(i);
				Hashtable<String, String> rowHash = new Hashtable<String, String>();
				for (int j = 0; j < columnNames.size(); j++) {
					String columnName = columnNames.get(j);
					String columnValue = row.get(columnName).getTelbetixObject().getCodice();
					rowHash.put(columnName, columnValue);			
				}
				confTable.add(rowHash);
			}
			subConf.setConfTable(confTable);
		}
		sub.setConf(subConf);

		// SUB.MSG
		service.logDebug("Read A38 SUB.MSG"); //$NON-NLS-1$
		SubMessage subMessage = new SubMessage();		
		String subMessageFun = A38TelbetixFun.SUB_MSG.buildFunction(sub.getId());	
		String subMessageXml = invokeFunPost(subMessageFun);
		TelbetixTable subMessageTable = createTable(subMessageXml);

		// The message table is built like the others and attached as the last part of the A38 sub.
		if(subMessageTable != null) {				
			List<String> columnNames = subMessageTable.getColumnNames();
			ArrayList<Hashtable<String, String>> confTable = new ArrayList<Hashtable<String, String>>();						
			for (int i = 0; i < subMessageTable.getRowCount(); i++) {
				@SuppressWarnings("unchecked")
				Map<String, Cell> row = (Map<String, Cell>) subMessageTable.getRows().get(i);
				Hashtable<String, String> rowHash = new Hashtable<String, String>();
				for (int j = 0; j < columnNames.size(); j++) {
					String columnName = columnNames.get(j);
					String columnValue = row.get(columnName).getTelbetixObject().getCodice();
					rowHash.put(columnName, columnValue);			
				}
				confTable.add(rowHash);
			}
			subMessage.setConfTable(confTable);
		}
		sub.setMessage(subMessage);			

		return sub;
	}
	
	/**
	 * Recupero la lista dei servizi.
	 *
	 * @return the service list
	 */
	public Map<String, GtwMicroserviceDef> getServiceList() {
			
		// Chiedo all'Hub la lista dei servizi
		GtwMessage gtwMessage = new GtwMessage();
		// Unlike getProviderName, this sends a single SERVICE.MAP request to the hub and does not
		// retry. A null reply, a null payload, or a null or empty value all give an empty HashMap.
		gtwMessage.setFrom(service.getMicroserviceDefinition().getUuid());
		gtwMessage.setRoutingKey("HUB.in"); //$NON-NLS-1$
		
		PayloadObject responsePayload = new PayloadObject(PayloadType.FUN, "SERVICE.MAP");	 //$NON-NLS-1$
		gtwMessage.setPayload(responsePayload);
		
		GtwMessage response = service.request(gtwMessage);	
		
		Map<String, GtwMicroserviceDef> map = new HashMap<String, GtwMicroserviceDef>();
		if (response != null && response.getPayload() != null) {
			String serviceList = response.getPayload().getValue();
			if (serviceList != null && serviceList.length()>0) {
				// The TypeToken subclass captures the full generic type, so Gson builds
				// GtwMicroserviceDef values instead of generic maps. The map instance returned is
				// whatever Gson creates.
				Type typeOfHashMap = new TypeToken<Map<String, GtwMicroserviceDef>>() { }.getType();
				map = new Gson().fromJson(serviceList, typeOfHashMap);
			}	
		}
		
		return map;
	}
	
	/**
	 * Scrittura configuration A37.
	 *
	 * @param type the type
	 * @param configId the config ID
	 */
	public void writeA37Configuration(ConfigType type, String configId) {
		
		service.logInfo("Write A37 configurations");
		
		// NET.LIST
		service.logDebug("Read A37 NET.LIST"); //$NON-NLS-1$
		// The NET.LIST function is built from the provider name, so this call waits until the hub
		// answers. The reply is parsed as a tree, and the code of each direct child of the root
		// drives one SEZ.LIST request.
		String confFun = A37TelbetixFun.NET_LIST.buildFunction(getProviderName());			
		String confXml = invokeFunPost(confFun);					
		TelbetixTreeNode confTree = createTree(confXml);
		// createTree returns an empty root instead of null when parsing fails, so an unparsable
		// reply means no children and nothing is written.
		if (confTree != null && confTree.getChildren().size()>0) {
			for (int i=0; i<confTree.getChildren().size();i++) {

				String codice = ((TelbetixTreeNode)confTree.getChildren().get(i)).getUserObject().getCodice();

				// SEZ.LIST
				service.logDebug("Read A37 SEZ.LIST"); //$NON-NLS-1$
				confFun = A37TelbetixFun.SEZ_LIST.buildFunction(codice);			
				confXml = invokeFunPost(confFun);
				TelbetixTable confTable = createTable(confXml);					

				if (confTable != null) {				
					
					service.logDebug("Found "+confTable.getRowCount()+" A37 sections");
					
					for (int ii = 0; ii < confTable.getRowCount(); ii++) {
						// The section id is the trimmed child code, a dot, and the trimmed Cod
						// cell. For example, " N1 " and "S1 " give "N1.S1".
						String id = codice.trim() + "."+ ((TelbetixObject) confTable.getColumnValues("Cod").get(ii)).getCodice().trim(); //$NON-NLS-1$ //$NON-NLS-2$
						// An empty configId writes every section. Otherwise only the section whose
						// id exactly equals configId is written, so configId must be given in the
						// trimmed "child.code" form.
						if(configId.isEmpty() || configId.equals(id)) {											
							service.logDebug("Write A37 section "+id);							
							// forceWrite true makes each section rebuild from fresh function
							// requests and ignore stored YAML. The trimmed Txt cell becomes the
							// section name. getConfig dispatches on type, so type decides which
							// builder runs.
							yamlUtils.writeConfig(service, getConfig(id, ((TelbetixObject) confTable.getColumnValues("Txt").get(ii)).getCodice().trim(), true, type), type);
						}							
					}					
				}
				else
				{		
					// Only a log entry is made here; the loop goes on with the remaining children.
					service.logDebug("Cannot read A37 SEZ.LIST: invalid XML");
				}	
			}					
		}
		
		service.logInfo("Write A37 configurations completed");
	}

	/**
	 * Scrittura configuration A38.
	 *
	 * @param type the type
	 * @param configId the config ID
	 */
	public void writeA38Configuration(ConfigType type, String configId) {
		
		service.logInfo("Write A38 configurations");
		
		// NET.LIST
		service.logDebug("Read A38 NET.LIST"); //$NON-NLS-1$
		// This follows the same path as writeA37Configuration but uses the A38 functions. The type
		// passed in still decides which builder getConfig runs.
		String confFun = A38TelbetixFun.NET_LIST.buildFunction(getProviderName());			
		String confXml = invokeFunPost(confFun);					
		TelbetixTreeNode confTree = createTree(confXml);
		if (confTree != null && confTree.getChildren().size()>0) {
			for (int i=0; i<confTree.getChildren().size();i++) {

				String codice = ((TelbetixTreeNode)confTree.getChildren().get(i)).getUserObject().getCodice();

				// SEZ.LIST
				service.logDebug("Read A38 SEZ.LIST"); //$NON-NLS-1$
				confFun = A38TelbetixFun.SEZ_LIST.buildFunction(codice);			
				confXml = invokeFunPost(confFun);
				TelbetixTable confTable = createTable(confXml);					

				if (confTable != null) {					
					
					service.logDebug("Found "+confTable.getRowCount()+" A38 sections");
					
					for (int ii = 0; ii < confTable.getRowCount(); ii++) {
						// The id is built the same way as for A37: trimmed child code, dot,
						// trimmed Cod. An empty configId selects every section, and any other
						// value selects only an exact match.
						String id = codice.trim() + "."+ ((TelbetixObject) confTable.getColumnValues("Cod").get(ii)).getCodice().trim(); //$NON-NLS-1$ //$NON-NLS-2$
						if(configId.isEmpty() || configId.equals(id)) {														
							service.logDebug("Write A38 section "+id);							
							// Each selected section is rebuilt with forceWrite true and written
							// through yamlUtils using the given type.
							yamlUtils.writeConfig(service, getConfig(id, ((TelbetixObject) confTable.getColumnValues("Txt").get(ii)).getCodice().trim(), true, type), type);
						}														
					}	
				}
				else
				{
					service.logDebug("Cannot read A38 SEZ.LIST: invalid XML");
				}
			}					
		}
		
		service.logInfo("Write A38 configurations completed");
	}	
	
	/**
	 * Crea l'albero Telbetix dall'XML.
	 *
	 * @param confXml the conf xml
	 * @return the telbetix tree node
	 */
	public TelbetixTreeNode createTree (String confXml) {		
		
		// The root is created before parsing, so this method never returns null. When no reader
		// can be built, the root comes back with no children. When complete throws
		// XMLStreamException, the error is logged and the root is still returned.
		TelbetixTreeNode telbetixTreeNode = new TelbetixTreeNode();
		
		XMLEventReader reader = createXMLEventReader(confXml);
		if (reader != null) {			
			try {
				XMLToTelbetixTreeNode.complete(telbetixTreeNode, reader);
			} catch (XMLStreamException e) {
				service.logError(e);
			}					
		}
		
		return telbetixTreeNode;	
	}
}
