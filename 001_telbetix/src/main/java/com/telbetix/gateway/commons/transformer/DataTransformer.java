/*
 * Converts feedback data, tables, trees and HTML content between Gson JSON objects, the Telbetix
 * domain objects and XML strings. FBKData and TelbetixTable can be converted to JSON and back,
 * while the XML writers only produce output. Most XML is built by string concatenation, with
 * escapeXml applied to each attribute value. Tables are instead rendered through a Velocity
 * template that getTemplate loads on first use and caches in the template field. Tree XML comes
 * from readTree and writeNode calling each other recursively, and every XML writer puts the
 * ENCODING value into its declaration.
 */
package com.telbetix.gateway.commons.transformer;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.telbetix.telbetix.connector.fun.FUN;
import com.telbetix.telbetix.connector.fun.FUNParser;

import it.smea.loocup.connector.reader.Action;
import it.smea.loocup.connector.reader.TelbeTixMessage;
import it.smea.setup.TelbetixVariables;
import it.smea.transformer.fbk.FBKData;
import it.smea.transformer.htm.TelbetixHtm;
import it.smea.transformer.htm.TelbetixHtmImpl;
import it.smea.transformer.smeupobj.TelbetixObject;
import it.smea.transformer.table.Cell;
import it.smea.transformer.table.Column;
import it.smea.transformer.table.Row;
import it.smea.transformer.table.TelbetixTable;
import it.smea.transformer.table.TelbetixTableImpl;
import it.smea.transformer.table.TelbetixTableVelocityContext;
import it.smea.transformer.tree.TelbetixTreeNode;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.velocity.Template;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.log.Log4JLogChute;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;

public class DataTransformer {
	/**
	 * Stays null until the first TelbetixTableToXml call, when getTemplate builds it. That
	 * instance is then reused for every later table conversion made by this object.
	 */
	private Template template= null;
	/** Encoding */
	public String ENCODING 				= "ISO-8859-1";
	
	
	/**
	 * Generic FBKData TO JSONObject
	 * 
	 * @param fbkData
	 * @return
	 */
	public JsonObject FBKToJson(FBKData fbkData) {
		// Adds fun, messages and actions only when the source value is non-null. A null list
		// therefore produces no key at all, while an empty list produces an empty array.
		JsonObject jsonResp   = new JsonObject();
				
		if (fbkData.getFun()!=null) {
			jsonResp.addProperty("fun", fbkData.getFun().toString());
		}
		
		JsonArray jMessages   = new JsonArray();
	
		if (fbkData.getMessages()!=null) {
			//Messages
			Iterator<TelbeTixMessage> messagesIterator = fbkData.getMessages().iterator();
			while (messagesIterator.hasNext()) {
				TelbeTixMessage message = messagesIterator.next();
			
  			JsonObject jMessage = new JsonObject();
  			// Gravity and mode are converted with toString, so a message whose gravity or mode is
  			// null throws a NullPointerException here.
  			jMessage.addProperty("gravity", message.getGravity().toString());
  			jMessage.addProperty("text", message.getMessage());
  			jMessage.addProperty("fullText", message.getFullMessage());
  			jMessage.addProperty("level", message.getLivello());
  			jMessage.addProperty("type", message.getTipo());
  			jMessage.addProperty("mode", message.getMode().toString());
  			
  			//Add all messages
  			jMessages.add(jMessage);
			}
			
			//Add messages to jsonResp
			jsonResp.add("messages",jMessages);
		}
		
		if (fbkData.getActions()!=null) {
			//Actions
			JsonArray jActions   					= new JsonArray();
			Iterator<Action> actionsIterator = fbkData.getActions().iterator();
			while (actionsIterator.hasNext()) {
				Action action = actionsIterator.next();
				JsonObject jAction = new JsonObject();
	  		jAction.addProperty("exec", action.getExec());
	  		jAction.addProperty("type", action.getType());
	  		
	 			// Add all actions
	  		jActions.add(jAction);
			}
			
			jsonResp.add("actions",jActions);
		}
		return jsonResp;
	}	
	
	/**
	 * json to fbkData
	 * 
	 * @param jsonData
	 * @return
	 */
	public FBKData JsonToFBK(JsonObject jsonData) {
		// Keys that are missing from the JSON leave the matching FBKData field unset. Inside each
		// message or action, every key that is read must be present, or get(...) returns null and
		// the getAs call throws.
		FUNParser funParser	  = new FUNParser();
		FBKData fbk						= new FBKData();
		FUN fun = null;
		// Creo la FUN
		if(jsonData.get("fun")!=null) {
			fun 	= funParser.parse(jsonData.get("fun").getAsString());
			fbk.setFun(fun);
		}
		
		//Creo l'array dei Messages
		List<TelbeTixMessage> messages				= new ArrayList<TelbeTixMessage>();
		JsonArray array   								= jsonData.getAsJsonArray("messages");
		if(array!=null) {
			for (JsonElement element : array) {
				// The cast requires each array element to be a JSON object. A primitive or nested
				// array throws a ClassCastException.
				JsonObject object = (JsonObject)element;
				TelbeTixMessage message 	= new TelbeTixMessage(object.get("level").getAsInt(),
						object.get("type").getAsString(),
						object.get("text").getAsString(),
						object.get("fullText").getAsString());
				// Mode and gravity are always set to TN and INFO. The gravity and mode written by
				// FBKToJson are not read back.
				message.setMode(TelbeTixMessage.Mode.TN);
				message.setGravity(TelbeTixMessage.Gravity.INFO);
				messages.add(message);
			}
			fbk.setMessages(messages);
		}
		
		//Creo l'array delle Actions
		List<Action> actions	= new ArrayList<Action>();
		array   							= jsonData.getAsJsonArray("actions");
		if (array!=null) {
			for (JsonElement element : array) {
				JsonObject object = (JsonObject)element;
				Action action 				= new Action();
				action.setExec(object.get("exec").getAsString());
				action.setType(object.get("type").getAsString());
				actions.add(action);
			}
			fbk.setActions(actions);
		}
		
		return fbk;
	}
	
	/**
	 * Create the JSON Object from the TelbetixTable
	 * (# : element added to the jsonDataFile)
	 * 
	 * @param table
	 * @return
	 */
	public JsonObject TelbetixTableToJson(TelbetixTable table, boolean internal) {
		// With internal set, each column also gets obj, size and visible, and each cell gets a
		// text copy of its value. Without it, only name and title are written, and COD_AGG codes
		// in cell values become "true" or "false" through valueTransformer.
		JsonObject jsonResp   = new JsonObject();
		
		//#
		if (table.getFun()!=null) {
			jsonResp.addProperty("fun", table.getFun().toString());
		}
		
		//#
		JsonArray jColumns   		= new JsonArray();
		Iterator<Column> iterCol = table.getColumns().iterator();
		
		//#
		Map<Integer,Column> columnMap = new HashMap<Integer, Column>();
		int i = 0;
		//#
		while (iterCol.hasNext()) {
			Column col 			= iterCol.next();
			JsonObject jColumn  = new JsonObject();
			
  		//#
			jColumn.addProperty("name", col.getCode());
  		jColumn.addProperty("title",col.getText());
  		
  		//#
  		String type = "";
  		String parameter = "";
  		
  		// The first two characters of Ogg become the type and the rest becomes the parameter, so
  		// "CNCLI" gives t "CN" and p "CLI". A non-empty Ogg must have at least two characters for
  		// substring(0, 2) to succeed. An empty Ogg gives empty t and p.
  		if (!col.getOgg().isEmpty()) {
  			type = col.getOgg().substring(0, 2);
  			parameter=col.getOgg().substring(2);
  		}
  		
  		if (internal) {
  			JsonObject object = new JsonObject();
    		
    		object.addProperty("t", type);
    		object.addProperty("p", parameter);
    		
    		jColumn.add("obj", object);
    			
    		jColumn.addProperty("size", col.getLun());
    		
    		// Only IO "H" marks a column as hidden. Any other IO value is reported as visible.
    		if (col.getIO().equals("H")) {
    			jColumn.addProperty("visible",false);
    		}
    		else {
    			jColumn.addProperty("visible",true);
    		}
  		}
  		
  		//# Add jColumn to the jarray of Columns
  		jColumns.add(jColumn);
  		//# Save col object to create rows
  		columnMap.put(i, col);
  		// columnMap keys each column by its position. The row loop uses this to pair cells with
  		// columns by order.
  		i++;
		}
		//# Add jColumn to the json file
		jsonResp.add("columns",jColumns);
		
		//JSON ROWS
		//#
		JsonArray jRows   				= new JsonArray();
		Iterator<Row> iterRow 		= table.getRows().iterator();
	
		//#
		while (iterRow.hasNext()) {
			Row row 				= iterRow.next();
			JsonObject jRow = new JsonObject();
			
			//#JSON CELLS
			JsonObject jCells   			= new JsonObject();
			Set<Map.Entry<String, Cell>> elementMap = row.entrySet();
			
			// Cells are paired with columns by position: the i-th entry of the row's entry set
			// uses the i-th column. The output key is that column's code, not the row's own map
			// key. This relies on the row iterating in column order, and a row with more entries
			// than columns gets a null column and fails on col.getCode().
			i = 0;
			for (Map.Entry<String, Cell> record : elementMap) {
				Column col       = columnMap.get(i);
				JsonObject jCell = new JsonObject();
				
				//#JSON CELL
				jCell.addProperty("value", valueTransformer(record.getValue().getTelbetixObject().getCodice(), internal));
				
				if (internal) {
					// The text property holds the same transformed code as value. No separate
					// description is taken from the cell.
					jCell.addProperty("text",valueTransformer(record.getValue().getTelbetixObject().getCodice(), internal));
				}
				
				//#Add jCell to the jCells
				jCells.add(col.getCode(), jCell);
				
				i++;
			}
			//#Add jCells to the jRow
			jRow.add("cells",jCells);
			//#Add jRow
			jRows.add(jRow);
		}
		
		//# Add jRows to the json
		jsonResp.add("rows",jRows);
		return jsonResp;
	}
	


	/**
	 * JsonToTelbetixTable
	 * 
	 * @param jsonData
	 * @return
	 */
	public TelbetixTable JsonToTelbetixTable(JsonObject jsonData) {
		// Each column object must contain name, title, size, visible and obj, and obj must contain
		// t and p. A missing key makes the matching get(...) call return null, and reading it then
		// throws.
		FUNParser funParser	  = new FUNParser();
		TelbetixTable table      = new TelbetixTableImpl();
		FUN fun 							= null;
				
		//Check if the json has the property fun
		//Creo la FUN
		if (jsonData.get("fun")!=null) {
			fun = funParser.parse(jsonData.get("fun").getAsString());
			table.setFun(fun);
		}
		
		
		//Creo l'array delle colonne
		JsonArray columns  		 = jsonData.getAsJsonArray("columns");
		Column column          = null;
		if (columns!=null) {
  		for (JsonElement element : columns) {
  			JsonObject object = (JsonObject)element;
  			column = new Column();
  			
  			column.setCode(object.get("name").getAsString());
  			column.setText(object.get("title").getAsString());
  			column.setTip("");
  			// Size is read as a string, so both a JSON number and a numeric string are accepted.
  			column.setLun(object.get("size").getAsString());
  			
  			// Visible maps to IO "O" and hidden to "H". Any IO other than "H" that
  			// TelbetixTableToJson reported as visible therefore comes back as "O".
  			if (object.get("visible").getAsBoolean()) {
  				column.setIO("O");
    		}
    		else {
    			column.setIO("H");
    		}
  			
  			column.setDpy("");
  			column.setFill("");
  			column.setAut("");
  			
  			JsonObject jsonObject = (JsonObject) object.get("obj");
  			
  			// Rebuilds Ogg as t+p, the reverse of the split in TelbetixTableToJson.
  			column.setOgg(jsonObject.get("t").getAsString()+jsonObject.get("p").getAsString());
  			
  			
  			// Columns are registered under their code, so a repeated name replaces the earlier
  			// column with the same code.
  			table.getColumnsMap().put(column.getCode(), column);
  		}
		}
		
		
		//Creo l'array delle rows
		
		Map<String, TelbetixObject> row = null;
		
		// Existing rows are cleared first, so the returned table holds only the rows from this
		// JSON.
		table.getRows().clear();
		JsonArray rows         = jsonData.getAsJsonArray("rows");
		if (rows!=null) {
  		for (JsonElement element : rows) {
  			JsonObject object = (JsonObject)element;
  			
  			JsonObject cells = (JsonObject) object.get("cells");
  			
  			int i=0;
  			
  			row = new LinkedHashMap<String, TelbetixObject>();
  			
  			Set<Map.Entry<String, JsonElement>> elementMap = cells.entrySet();
  			// Each cell's JSON key and any text property are ignored. The column comes from
  			// table.getColumn(i) by position, so cells must appear in the same order as the
  			// columns.
  			for (Map.Entry<String, JsonElement> elementChild : elementMap) {
  				JsonObject elementCell = (JsonObject)elementChild.getValue();
  				
  				row.put(
  						table.getColumn(i).getCode(),
  						new TelbetixObject(";;"+elementCell.get("value").getAsString())
		  				);
  				i++;
  			}
  			// Each row is a new LinkedHashMap, which keeps the cell insertion order that
  			// TelbetixTableToJson later relies on.
  			table.getRows().add(new Row(row));
  		}
		}
		return table;
	}
	
	/**
	 * JsonToHtm
	 * 
	 * @param jsonData
	 * @return
	 */
	public TelbetixHtm JsonToHtm(JsonObject jsonData) {
		// The whole JSON object, serialized, becomes the HTM data. No messages are set on the
		// result.
		TelbetixHtm htm    = new TelbetixHtmImpl();
		htm.setData(jsonData.toString());
		return htm;
	}
	
	
	/**
	 * TelbetixTableToXml 
	 * @param table
	 * @param fun
	 * @return
	 */
	public String TelbetixTableToXml(TelbetixTable table,FUN fun) {
  	// The Velocity context is built from the table plus two extra keys, fun and programma. Both
  	// are read from fun, so fun must be non-null.
  	String xml 								       = "";
  	TelbetixTableVelocityContext context= TelbetixTableVelocityContext.createTelbetixTableVelocityContext(table);    
    StringWriter writer 				     = new StringWriter();
  	context.put("fun", fun.toString());
  	context.put("programma", fun.getProgramma());
  	 
  	// getTemplate is called here so that the Velocity engine is only set up when a table is first
  	// rendered.
  	this.getTemplate().merge(context, writer);
    xml = writer.toString();						
		return xml;
	}
	
	/**
	 * FBKToXml
	 * @param fbk
	 * @param fun
	 * @return
	 */
	public String FBKToXml(FBKData fbk, FUN fun) {
		// Unlike FBKToJson, the message list is iterated without a null check, and actions are not
		// written to the XML at all.
		String xml = "<?xml version=\"1.0\" encoding=\"" + ENCODING +"\"?>\n";
		xml= xml + "<UiTelbetix Testo=\"\">\n";
		// The Service element carries the escaped FUN string and program, plus fixed separators:
		// "." for thousands and "," for decimals.
		xml= xml + "<Service Titolo1=\"\" Titolo2=\"\" Funzione=\"" +escapeXml(fun.toString()) + "\" Servizio=\"" + escapeXml(fun.getProgramma())+"\" TSep=\".\" DSep=\",\"/>\n";
		xml= xml + "<Messaggi>\n";
		Iterator<TelbeTixMessage> it = fbk.getMessages().iterator();			
		while (it.hasNext()) {
			TelbeTixMessage message = it.next();
			xml= xml + "<Messaggio Testo=\"" +escapeXml(message.getMessage())+ "\" TestoCompleto=\"" +escapeXml(message.getFullMessage())+ "\" Livello=\"" + escapeXml(message.getLivello())+"\" Tipo=\"" +escapeXml(message.getTipo())+ "\" Gravity=\"" +escapeXml(message.getGravity())+ "\" Mode=\"" +escapeXml(message.getMode())+ "\"/>\n";
		}			  
		xml= xml + "</Messaggi>\n";
		xml= xml + "</UiTelbetix>\n";
		
		return xml;
	}
	
	/**
	 * TelbetixTreeToXML
	 * @param tree
	 * @param fun
	 * @return
	 */
	public String TelbetixTreeToXML(TelbetixTreeNode tree, FUN fun) {
		// The root node itself is not written. Only its children are emitted as Oggetto elements,
		// through readTree.
		String xml = "<?xml version=\"1.0\" encoding=\"" + ENCODING +"\"?>\n";
		xml = xml + "<Base Testo=\"  - \"> \n";
		xml= xml + "<Service Titolo1=\"\" Titolo2=\"\" Funzione=\"" +escapeXml(fun.toString()) + "\" Servizio=\"" + escapeXml(fun.getProgramma())+"\" TSep=\".\" DSep=\",\"/>\n";
		xml = xml + this.readTree(tree, "");			
		TelbetixVariables variables = tree.getVariables();
		// A missing variables object is replaced by a fresh TelbetixVariables. The Variables
		// element is therefore written for every tree.
		if (variables == null) {
			variables = new TelbetixVariables();
		}
		Iterator<String> comIterator = variables.getComExpressions().iterator();
		Iterator<String> secIterator = variables.getSecExpressions().iterator();
		Iterator<String> looIterator = variables.getLooExpressions().iterator();
		Iterator<String> schIterator = variables.getSchExpressions().iterator();
		Iterator<String> sscIterator = variables.getSscExpressions().iterator();			  
		xml = xml + "<Variables> \n";			
		// SetVar groups are written in the order Com, Loo, Sch, Ssc, Sec. This differs from the
		// order in which the iterators are created, and it is the order that appears in the
		// output.
		while (comIterator.hasNext()) {
			String value = comIterator.next();
			xml= xml + "<SetVar Com.Var=\"" +escapeXml(value) +"\"/>\n";
		}
		while (looIterator.hasNext()) {
			String value = looIterator.next();
			xml= xml + "<SetVar Loo.Var=\"" +escapeXml(value) +"\"/>\n";
		}	
		while (schIterator.hasNext()) {
			String value = schIterator.next();
			xml= xml + "<SetVar Sch.Var=\"" +escapeXml(value) +"\"/>\n";
		}		
		while (sscIterator.hasNext()) {
			String value = sscIterator.next();
			xml= xml + "<SetVar Ssc.Var=\"" +escapeXml(value) +"\"/>\n";
		}			
		while (secIterator.hasNext()) {
			String value = secIterator.next();
			xml= xml + "<SetVar Sec.Var=\"" +escapeXml(value) +"\"/>\n";
		}		
		xml= xml + "</Variables> \n";			
		
		// The Messaggi element is written only when the tree has a message list.
		if (tree.getMessages()!=null){
			xml= xml + "<Messaggi>\n";
			Iterator<TelbeTixMessage> it = tree.getMessages().iterator();			
			while (it.hasNext()) {
				TelbeTixMessage message = it.next();
				xml= xml + "<Messaggio Testo=\"" +escapeXml(message.getMessage())+ "\" TestoCompleto=\"" +escapeXml(message.getFullMessage())+ "\" Livello=\"" + escapeXml(message.getLivello())+"\" Tipo=\"" +escapeXml(message.getTipo())+ "\" Gravity=\"" +escapeXml(message.getGravity())+ "\" Mode=\"" +escapeXml(message.getMode())+ "\"/>\n";
			}			  
			xml= xml + "</Messaggi>\n";			
		}
		
		xml = xml + "</Base>";
		
		return xml;
	
	}
	
	/**
	 * HtmToXml
	 * @param htm
	 * @param fun
	 * @return
	 */
	public String HtmToXml(TelbetixHtm htm, FUN fun) {
		String xml = "<?xml version=\"1.0\" encoding=\"" + ENCODING +"\"?>\n";
		xml = xml + "<UiTelbetix Testo=\"\">\n";
		xml= xml + "<Service Titolo1=\"\" Titolo2=\"\" Funzione=\"" +escapeXml(fun.toString()) + "\" Servizio=\"" + escapeXml(fun.getProgramma())+"\" TSep=\".\" DSep=\",\"/>\n";		
		if (htm.getMessages()!=null){
			xml= xml + "<Messaggi>\n";
			Iterator<TelbeTixMessage> it = htm.getMessages().iterator();			
			while (it.hasNext()) {
				TelbeTixMessage message = it.next();
				xml= xml + "<Messaggio Testo=\"" +escapeXml(message.getMessage())+ "\" TestoCompleto=\"" +escapeXml(message.getFullMessage())+ "\" Livello=\"" + escapeXml(message.getLivello())+"\" Tipo=\"" +escapeXml(message.getTipo())+ "\" Gravity=\"" +escapeXml(message.getGravity())+ "\" Mode=\"" +escapeXml(message.getMode())+ "\"/>\n";
			}			  
			xml= xml + "</Messaggi>\n";
		}
		// Newlines become "<br/>" before the content goes into CDATA. Each "]]>" is split across
		// two CDATA sections so that it cannot end the section early: "a]]>b" becomes
		// "a]]]]><![CDATA[>b", which a parser reads back as "a]]>b".
		xml= xml + "<Contenuto><![CDATA[";
		String data = htm.getData().replaceAll("\n", "<br/>").replace("]]>", "]]]]><![CDATA[>");
	 	xml= xml + data;
	 	xml= xml + "]]></Contenuto>\n";			
		xml= xml + "</UiTelbetix>";	
		return xml;
	}
	
	 /**
   * getTemplate
   * @return Template
   */
  private Template getTemplate(){
  	// The engine resolves templates from the classpath and sends its logging to Log4J. These
  	// properties must be set before init is called. The template is read as UTF8, independently of
  	// the ENCODING written into the XML declarations.
  	if (template == null) {
  		VelocityEngine ve = new VelocityEngine();
			ve.setProperty("resource.loader", "classpath");
			ve.setProperty("classpath.resource.loader.class", ClasspathResourceLoader.class.getName());
			ve.setProperty("runtime.log.logsystem.class", Log4JLogChute.class.getName());
			ve.init();					
	    template  = ve.getTemplate("/xmlDefaultGrid.vm", "UTF8");
  	}  	
    return template;
  }

  /**
   * readTree 
   * @param tree : radice
   * @param xml : stringa in formato xml
   * @return stringa in formato xml
   */
  private String readTree (TelbetixTreeNode tree, String xml) {	 
		// Each child's XML is appended to the xml argument and the result is returned. writeNode
		// calls this with an empty string, so nested content is built separately and then wrapped
		// in the parent element.
		for (int i = 0 ; i < tree.getChildren().size();i++) {
	   	TelbetixTreeNode node = (TelbetixTreeNode)tree.getChildren().get(i);
	   	xml= writeNode(node,xml);
	   
	  }
		return xml;
	}

  /**
   * writeNode 
   * @param node : radice
   * @param xml : stringa in formato xml
   * @return stringa in formato xml
   */
	private String writeNode(TelbetixTreeNode node, String xml) {
		 String tipo 	 = node.getUserObject().getTipo();
		 String parametro = node.getUserObject().getParametro();		 
		 String codice 	 = node.getUserObject().getCodice();		 
		 String testo 	 = node.getUserObject().getTesto();
		 String exec 	 = node.getUserObject().getExec();		 
		 String leaf 	 = node.getUserObject().getLeaf();		
		 
		 // A node with children becomes an open element containing its nested children, followed
		 // by a closing tag, while a leaf becomes a self-closing element. In both cases the i and
		 // Fld attributes are written empty.
		 if (node.getChildren().size()>0) {
			 xml= xml + "<Oggetto Tipo=\"" +escapeXml(tipo)+ "\" Parametro=\"" +escapeXml(parametro)+ "\" Codice=\"" +escapeXml(codice)+ "\" Testo=\"" + escapeXml(testo)+ "\" Exec=\"" +escapeXml(exec)+ "\" i=\"\" Fld=\"\" Leaf=\"" + escapeXml(leaf)+"\">\n";
		     xml = xml+ this.readTree(node,"");
		     xml= xml + "</Oggetto>\n";
		 } else {
			 xml= xml + "<Oggetto Tipo=\"" +escapeXml(tipo)+ "\" Parametro=\"" +escapeXml(parametro)+ "\" Codice=\"" +escapeXml(codice)+ "\" Testo=\"" + escapeXml(testo)+ "\" Exec=\"" +escapeXml(exec)+ "\" i=\"\" Fld=\"\" Leaf=\"" + escapeXml(leaf)+"\"/>\n";
		 }
		return xml;
	}
	
	/**
	 * Escape a value for use as XML attribute content
	 * 
	 * @param value
	 * @return String
	 */
	private String escapeXml(Object value) {
		// "&" must be replaced first. Otherwise the ampersands of the entities added afterwards
		// would be escaped again, so "<" would end up as "&amp;lt;". A null value is written as
		// "null".
		return String.valueOf(value)
				.replace("&", "&amp;")
				.replace("<", "&lt;")
				.replace(">", "&gt;")
				.replace("\"", "&quot;")
				.replace("'", "&apos;");
	}
	
	/**
	 * Value Transformer....replace COD_AGG value to boolean
	 * 
	 * @param value
	 * @return String
	 */
	private String valueTransformer(String value, boolean internal) {
		// In internal mode the code is returned unchanged. Otherwise exactly "VO;COD_AGG;000011"
		// maps to "false", "VO;COD_AGG;000012" maps to "true", and any other code passes through
		// unchanged. A null code reaching the switch throws a NullPointerException.
		String newValue = "";
		
		if (!internal) {
			switch (value) {
				case "VO;COD_AGG;000011":
					newValue = "false";
					break;
				case "VO;COD_AGG;000012":
					newValue = "true";
					break;
				default:
					newValue = value;
			}
		}
		else {
			newValue = value;
		}
		return newValue;
	}
}
