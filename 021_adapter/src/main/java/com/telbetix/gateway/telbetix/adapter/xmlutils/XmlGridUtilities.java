/*
 * Renders a map of name/value text pairs as a two-column grid through a Velocity template, sorted
 * by name. postInit must run first to build the columns and load the template. Each getXml call
 * then clears the one shared table, adds a row per entry and merges the table into the template.
 */
package com.telbetix.gateway.telbetix.adapter.xmlutils;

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

public class XmlGridUtilities {
	
	/**
	 * Rows are rebuilt on every getXml call, so calls on the same instance must not overlap.
	 */
	TelbetixTable table;
	Template  template;

	@PostConstruct
	public void postInit() {
		
		//Tabella smup
		table = new TelbetixTableImpl();
		
		//Column creation
		Column column = null;
		
		column = new Column();
		column.setCode("NAME");
		column.setText("Nome");
		column.setTip("");
		column.setLun("20");
		column.setIO("O");
		column.setDpy("");
		column.setFill("");
		column.setAut("");
		column.setOgg("");		
		table.getColumnsMap().put(column.getCode(), column);

		column = new Column();
		column.setCode("VALUE");
		column.setText("Valore");
		column.setTip("");
		column.setLun("100");
		column.setIO("O");
		column.setDpy("");
		column.setFill("");
		column.setAut("");
		column.setOgg("");		
		table.getColumnsMap().put(column.getCode(), column);

		VelocityEngine ve = new VelocityEngine();
		ve.setProperty("resource.loader", "classpath");
		ve.setProperty( "classpath.resource.loader.class", ClasspathResourceLoader.class.getName() );
		ve.init();
		template = ve.getTemplate("/xmlDefaultGrid.vm", "UTF8");
	}


	public String getXml(Map<String, String> values) {
		
		Map<String,TelbetixObject> row = null;

		//reset content
		table.getRows().clear();
		
		//Use the treeMap to order values by name
        Map<String, String> treeMap = new TreeMap<String, String>(values);
		// The TreeMap copy gives rows in natural key order; a null key throws
		// NullPointerException, and the concatenation writes a null value as the text "null".
		Iterator<Entry<String, String>> iterator = treeMap.entrySet().iterator();
		while ( iterator.hasNext() ){
			Map.Entry<String, String> value = iterator.next();
			row = new LinkedHashMap<String,TelbetixObject>();
			// Column 0 receives the name and column 1 the value, matching the order in which
			// postInit adds them.
			row.put(table.getColumn(0).getCode(), new TelbetixObject(";;" + value.getKey()));
			row.put(table.getColumn(1).getCode(), new TelbetixObject(";;" + value.getValue()));
			table.getRows().add(row);
		}
		
		TelbetixTableVelocityContext context = TelbetixTableVelocityContext.createTelbetixTableVelocityContext(table);
		StringWriter writer = new StringWriter();
		
		// An empty map still renders, giving a grid with columns and no rows.
		template.merge(context, writer);
		return writer.toString(); 
	}

}
