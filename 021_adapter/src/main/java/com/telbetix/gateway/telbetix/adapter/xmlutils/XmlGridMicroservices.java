/*
 * Turns a map of GtwMicroserviceDef entries into a grid rendered by a Velocity template, with one
 * row per service: its id, a debug-page URL and two status icons. postInit must run first, because
 * it defines the four columns and loads the template. Each getXml call clears and refills the
 * single table held by the instance, sorts services by id, then merges the table into the
 * template, so two calls on the same instance must not run at once.
 */
package com.telbetix.gateway.telbetix.adapter.xmlutils;

import com.telbetix.gateway.models.microservice.GtwMicroserviceDef;

import it.smea.transformer.smeupobj.TelbetixObject;
import it.smea.transformer.table.Column;
import it.smea.transformer.table.TelbetixTable;
import it.smea.transformer.table.TelbetixTableImpl;
import it.smea.transformer.table.TelbetixTableVelocityContext;

import java.io.StringWriter;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;

import javax.annotation.PostConstruct;

import org.apache.velocity.Template;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;

public class XmlGridMicroservices {
	
	/**
	 * Columns are fixed in postInit; rows are replaced on every getXml call.
	 */
	TelbetixTable table;
	Template  template;
	private static String apiPath = "/api/services";

	@PostConstruct
	public void postInit() {
		
		table = new TelbetixTableImpl();
		
		//Columns creation
		Column column = null;
		
		column = new Column();
		column.setCode("IDMIC");
		column.setText("Id");
		column.setTip("");
		column.setLun("20");
		column.setIO("O");
		column.setDpy("");
		column.setFill("");
		column.setAut("");
		column.setOgg("");		
		table.getColumnsMap().put(column.getCode(), column);

		column = new Column();
		column.setCode("DEBUG");
		column.setText("Debug page");
		column.setTip("");
		column.setLun("100");
		column.setIO("O");
		column.setDpy("");
		column.setFill("");
		column.setAut("");
		column.setOgg("J1URL");		
		table.getColumnsMap().put(column.getCode(), column);
		
		column = new Column();
		column.setCode("ACTIVE");
		column.setText("Active");
		column.setTip("");
		column.setLun("10");
		column.setIO("");
		column.setDpy("");
		column.setFill("");
		column.setAut("");
		column.setOgg("J4ICO");		
		table.getColumnsMap().put(column.getCode(), column);

		column = new Column();
		column.setCode("READY");
		column.setText("Ready");
		column.setTip("");
		column.setLun("10");
		column.setIO("");
		column.setDpy("");
		column.setFill("");
		column.setAut("");
		column.setOgg("J4ICO");		
		table.getColumnsMap().put(column.getCode(), column);
        
		VelocityEngine ve = new VelocityEngine();
		ve.setProperty("resource.loader", "classpath");
		ve.setProperty( "classpath.resource.loader.class", ClasspathResourceLoader.class.getName() );
		ve.init();
		// Loaded from the classpath root through the loader set just above; Velocity throws here
		// if the resource is missing, so the failure shows up in postInit.
		template = ve.getTemplate("/xmlDefaultGrid.vm", "UTF8");
	}

	public String getXml(Map<String, GtwMicroserviceDef> services) {
		
		Map<String,TelbetixObject> row = null;

		//reset content
		table.getRows().clear();

		//Use the treeMap to order services by id
        Map<String, GtwMicroserviceDef> treeMap = new TreeMap<String, GtwMicroserviceDef>(services);
		// Iterating the TreeMap copy gives rows in natural string order of the ids; a null map or
		// a null key throws NullPointerException.
		Iterator<Entry<String, GtwMicroserviceDef>> iterator = treeMap.entrySet().iterator();
		while ( iterator.hasNext() ){
			Map.Entry<String, GtwMicroserviceDef> microservice = iterator.next();
			
			// Both icons start with the same code, and each switches to the other code only when
			// its flag is set.
			String ico01 = "VO;COD_AGG;000011";
			String ico02 = "VO;COD_AGG;000011";
			if (microservice.getValue().isActive()) {
				ico01 = "VO;COD_AGG;000012";
			}
			
			if (microservice.getValue().isReady()) {
				ico02 = "VO;COD_AGG;000012";
			}
		
			String ipAddress = "";
			String port = "8080";
			
			// GTW_ADDRESS and GTW_PORT override the localhost and 8080 parts of the service URL;
			// when unset or empty, the URL keeps them.
			String envAddress = System.getenv("GTW_ADDRESS");
			String envPort = System.getenv("GTW_PORT");
			
			if ((envAddress != null) && !envAddress.isEmpty()) {
				ipAddress = envAddress;
			} else {
				ipAddress = "localhost";
			}
			
			if ((envPort != null) && !envPort.isEmpty()) {
				port = envPort;
			}
			
			String server = microservice.getValue().getUrl().trim().replaceAll("localhost", ipAddress);
			server = server.replace("8080", port);
			String url = server + apiPath + "/debug";
			
			row = new LinkedHashMap<String,TelbetixObject>();
			// Values are keyed by the code of the column at each position, so they must stay in
			// the same order as the columns built in postInit.
			row.put(table.getColumn(0).getCode(), new TelbetixObject(";;" + microservice.getKey()));
			row.put(table.getColumn(1).getCode(), new TelbetixObject(";;" + url));
			row.put(table.getColumn(2).getCode(), new TelbetixObject(";;" + ico01));
			row.put(table.getColumn(3).getCode(), new TelbetixObject(";;" + ico02));

			table.getRows().add(row);
		}

		TelbetixTableVelocityContext context = TelbetixTableVelocityContext.createTelbetixTableVelocityContext(table);
		StringWriter writer = new StringWriter();
		template.merge(context, writer);
		return writer.toString();
	}

}
