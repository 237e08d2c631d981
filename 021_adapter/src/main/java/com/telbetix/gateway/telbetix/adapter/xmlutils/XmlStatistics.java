/*
 * Renders StatisticBean counters per key as a grid through a Velocity template, showing either all
 * entries in key order or only the one with the highest key. postInit must run first, because it
 * defines the seven columns and loads the template. getXml clears the single table held by the
 * instance, picks the entries, skips those whose counters and time value are all non-positive, and
 * merges the table into the template, so calls on one instance must not overlap.
 */
package com.telbetix.gateway.telbetix.adapter.xmlutils;

import com.telbetix.gateway.commons.statistics.StatisticBean;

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

public class XmlStatistics {
	
	/**
	 * Columns are fixed in postInit; rows are replaced on every getXml call.
	 */
	TelbetixTable table;
	Template  template;

	@PostConstruct
	public void postInit() {
		
		table = new TelbetixTableImpl();
		
		//Columns creation
		Column column = null;
		
		column = new Column();
		column.setCode("TIME");
		column.setText("Timestamp");
		column.setTip("");
		column.setLun("30");
		column.setIO("O");
		column.setDpy("");
		column.setFill("");
		column.setAut("");
		column.setOgg("");		
		table.getColumnsMap().put(column.getCode(), column);

		column = new Column();
		column.setCode("IN");
		column.setText("Incoming");
		column.setTip("");
		column.setLun("10");
		column.setIO("O");
		column.setDpy("");
		column.setFill("");
		column.setAut("");
		column.setOgg("NR");		
		table.getColumnsMap().put(column.getCode(), column);
        
		column = new Column();
		column.setCode("CONS");
		column.setText("Consumed");
		column.setTip("");
		column.setLun("10");
		column.setIO("O");
		column.setDpy("");
		column.setFill("");
		column.setAut("");
		column.setOgg("NR");		
		table.getColumnsMap().put(column.getCode(), column);		
		
		column = new Column();
		column.setCode("OUT");
		column.setText("Outgoing");
		column.setTip("");
		column.setLun("10");
		column.setIO("O");
		column.setDpy("");
		column.setFill("");
		column.setAut("");
		column.setOgg("NR");		
		table.getColumnsMap().put(column.getCode(), column);		
		
		column = new Column();
		column.setCode("ERR");
		column.setText("Error");
		column.setTip("");
		column.setLun("10");
		column.setIO("O");
		column.setDpy("");
		column.setFill("");
		column.setAut("");
		column.setOgg("NR");		
		table.getColumnsMap().put(column.getCode(), column);		
		
		column = new Column();
		column.setCode("QUEUE");
		column.setText("Coda attuale");
		column.setTip("");
		column.setLun("10");
		column.setIO("O");
		column.setDpy("");
		column.setFill("");
		column.setAut("");
		column.setOgg("NR");		
		table.getColumnsMap().put(column.getCode(), column);		

		column = new Column();
		column.setCode("EVTTIME");
		column.setText("Tempo server");
		column.setTip("");
		column.setLun("10;2");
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
		// Loaded once from the classpath root; Velocity throws during postInit if the resource is
		// missing.
		template = ve.getTemplate("/xmlDefaultGrid.vm", "UTF8");
	}


	public String getXml(Map<String, StatisticBean> statistics, boolean last) {
		
		Map<String,TelbetixObject> row = null;
	
		//reset content
		table.getRows().clear();

		//Use the treeMap to order statistics by key
		Map<String, StatisticBean> treeMap = new TreeMap<String, StatisticBean>();

		// With last set, the loop below overwrites treeMap on every step, so only the final entry
		// of the sorted copy survives: keys "a", "b" and "c" leave only "c", and an empty map
		// leaves treeMap empty.
		if (last) {
			//Keep only the entry with the highest key
			Map<String, StatisticBean> tempTreeMap = new TreeMap<String, StatisticBean>();
			tempTreeMap = new TreeMap<String, StatisticBean>(statistics);
			Iterator<Entry<String, StatisticBean>> iterator = tempTreeMap.entrySet().iterator();
			while ( iterator.hasNext() ){
				Map.Entry<String, StatisticBean> stat = iterator.next();
				treeMap.clear();
				treeMap.put(stat.getKey(), stat.getValue());
			}
		}
		else {
			// Without last, every entry is rendered in natural string order of its key; a null map
			// throws NullPointerException.
			treeMap = new TreeMap<String, StatisticBean>(statistics);
		}
  	  
		Iterator<Entry<String, StatisticBean>> iterator = treeMap.entrySet().iterator();
		while ( iterator.hasNext() ){
			Map.Entry<String, StatisticBean> stat = iterator.next();
            
            // A row map is created for every entry, but it is added to the table only when the
            // filter below passes.
            row = new LinkedHashMap<String,TelbetixObject>();
			
            long incoming = stat.getValue().getIncoming();
            long consumed = stat.getValue().getConsumed();
            long outgoing = stat.getValue().getOutgoing();
            long error = stat.getValue().getError();
            long queue = stat.getValue().getQueueCounter();
            Long numberLong = new Long(stat.getValue().getAs400Time());
            
            // The time value is divided by 1000 and printed with a decimal comma: 1500 gives
            // "1,5", 250 gives "0,25", and 0 gives "0,0".
            double numberDouble = (numberLong.doubleValue()/1000);
            String as400time = Double.toString(numberDouble);
            as400time = as400time.replace(".", ",");
            
            // An entry is kept when any counter or the time value is positive; entries whose six
            // values are all zero or negative produce no row, so the grid can be empty even when
            // the map is not.
            if (incoming > 0 || consumed > 0 || outgoing > 0 || error > 0 || queue > 0 || numberLong > 0 ) {
            	
	        	// Values are keyed by the code of the column at positions 0 to 6, so this order
	        	// must match the column order built in postInit; the map key itself fills the
	        	// first column.
	        	row.put(table.getColumn(0).getCode(), new TelbetixObject(";;" + stat.getKey()));
				row.put(table.getColumn(1).getCode(), new TelbetixObject(";;" + incoming));
				row.put(table.getColumn(2).getCode(), new TelbetixObject(";;" + consumed));
				row.put(table.getColumn(3).getCode(), new TelbetixObject(";;" + outgoing));
				row.put(table.getColumn(4).getCode(), new TelbetixObject(";;" + error));
				row.put(table.getColumn(5).getCode(), new TelbetixObject(";;" + queue));
				row.put(table.getColumn(6).getCode(), new TelbetixObject(";;" + as400time));
				
				table.getRows().add(row);		
            }
		}
		
		TelbetixTableVelocityContext context = TelbetixTableVelocityContext.createTelbetixTableVelocityContext(table);
		StringWriter writer = new StringWriter();
		template.merge(context, writer);
		return writer.toString();
	}

}
