/*
 * Lists the .war and .jar files of one directory as a grid rendered by a Velocity template, with
 * name, modification date and time, extension and size. postInit defines the five columns and
 * loads the template, and it must run before getXml. getXml clears the instance's single table,
 * takes the sorted file list from getFiles, adds one row per non-directory entry and renders the
 * result, so calls on one instance must not overlap.
 */
package com.telbetix.gateway.telbetix.adapter.xmlutils;

import it.smea.transformer.smeupobj.TelbetixObject;
import it.smea.transformer.table.Column;
import it.smea.transformer.table.TelbetixTable;
import it.smea.transformer.table.TelbetixTableImpl;
import it.smea.transformer.table.TelbetixTableVelocityContext;

import java.io.File;
import java.io.FilenameFilter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.apache.commons.io.FilenameUtils;
import org.apache.velocity.Template;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;

public class XmlGridTemplates {
	
	TelbetixTable table;
	Template  template_list;
	Template  template_file;

	@PostConstruct
	public void postInit() {
		
		table = new TelbetixTableImpl();
		
		//Columns creation
		Column column = null;
		
		column = new Column();
		column.setCode("NAME");
		column.setText("Name");
		column.setTip("");
		column.setLun("70");
		column.setIO("O");
		column.setDpy("");
		column.setFill("");
		column.setAut("");
		column.setOgg("");		
		table.getColumnsMap().put(column.getCode(), column);

		column = new Column();
		column.setCode("DATE");
		column.setText("Date");
		column.setTip("");
		column.setLun("10");
		column.setIO("O");
		column.setDpy("");
		column.setFill("");
		column.setAut("");
		column.setOgg("D8*YYMD");		
		table.getColumnsMap().put(column.getCode(), column);
		
		column = new Column();
		column.setCode("TIME");
		column.setText("Time");
		column.setTip("");
		column.setLun("10");
		column.setIO("O");
		column.setDpy("");
		column.setFill("");
		column.setAut("");
		column.setOgg("I12");		
		table.getColumnsMap().put(column.getCode(), column);		
		
		column = new Column();
		column.setCode("TYPE");
		column.setText("Type");
		column.setTip("");
		column.setLun("10");
		column.setIO("O");
		column.setDpy("");
		column.setFill("");
		column.setAut("");
		column.setOgg("");		
		table.getColumnsMap().put(column.getCode(), column);

		column = new Column();
		column.setCode("SIZE");
		column.setText("Size");
		column.setTip("");
		column.setLun("10");
		column.setIO("O");
		column.setDpy("");
		column.setFill("");
		column.setAut("");
		column.setOgg("NR");		
		table.getColumnsMap().put(column.getCode(), column);
		
		VelocityEngine ve = new VelocityEngine();
		ve.setProperty("resource.loader", "classpath");
		ve.setProperty( "classpath.resource.loader.class", ClasspathResourceLoader.class.getName() );
		ve.init();
		template_list = ve.getTemplate("/xmlDefaultGrid.vm", "UTF8");
	}


	public String getXml(String path) {
		Map<String,TelbetixObject> row = null;

		//reset content
		table.getRows().clear();
	        
		// Both formats apply the JVM default time zone to the millisecond value returned by
		// lastModified.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd"); 
		SimpleDateFormat sdf1 = new SimpleDateFormat("HH:mm:ss"); 
		
		for (File file : this.getFiles(path)) {
			// The filter checks only the name, so a directory ending in .jar or .war reaches this
			// point and is skipped here.
			if(!file.isDirectory()) {
				row = new LinkedHashMap<String,TelbetixObject>();
				row.put(table.getColumn(0).getCode(), new TelbetixObject(";;" + file.getName()));
				row.put(table.getColumn(1).getCode(), new TelbetixObject(";;" + sdf.format(file.lastModified())));
				row.put(table.getColumn(2).getCode(), new TelbetixObject(";;" + sdf1.format(file.lastModified())));
				// getExtension keeps the original case, so "APP.JAR" gives "JAR" and "app.war"
				// gives "war".
				row.put(table.getColumn(3).getCode(), new TelbetixObject(";;" + FilenameUtils.getExtension(file.getName())));
				// Size is in whole kilobytes by integer division: 1500 bytes gives 1, and anything
				// under 1024 bytes gives 0.
				row.put(table.getColumn(4).getCode(), new TelbetixObject(";;" + (file.length()/1024)));
				
				table.getRows().add(row);
			}
		}

		TelbetixTableVelocityContext context = TelbetixTableVelocityContext.createTelbetixTableVelocityContext(table);
		StringWriter writer = new StringWriter();
		template_list.merge(context, writer);
		return writer.toString();
	}		
	
	/**
	 * Returns the matching entries of the folder sorted by pathname, or an empty array when the
	 * path cannot be listed.
	 */
	private File[] getFiles(String path) {
        File folder = new File(path);
		    		
        //Filtro sulla estesione del file
        FilenameFilter txtFileFilter = new FilenameFilter() {
        	   public boolean accept(File dir, String name) {
        	        // The suffix test is case-insensitive: "a.Jar" and "A.WAR" match, but
        	        // "a.jar.bak" does not.
        	        if (name.toUpperCase().endsWith(".WAR") || name.toUpperCase().endsWith(".JAR")) {
        	           return true;
        	        } else return false;
        	   }
        };

        //Lista dei file
        File[] files = folder.listFiles(txtFileFilter);
        // listFiles returns null when the path is not a directory or an I/O error occurs; the
        // empty array lets getXml render a grid with no rows.
        if (files == null) {
        	return new File[0];
        }

		//Sorted files
		Arrays.sort(files);
		
		return files;
	}
}
