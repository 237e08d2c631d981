/*
 * Keeps a three-column grid (IO, Name, Ogg) that postInit builds once and getXmlSubsezProviderGrid
 * refills. Each fill clears the rows, adds one row per input map in list order and returns the
 * same table each time. Because the instance is shared, a later call changes the rows of a table
 * that an earlier caller received.
 */
package com.telbetix.gateway.telbetix.adapter.xmlutils;

import it.smea.transformer.smeupobj.TelbetixObject;
import it.smea.transformer.table.Column;
import it.smea.transformer.table.Row;
import it.smea.transformer.table.TelbetixTable;
import it.smea.transformer.table.TelbetixTableImpl;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.PostConstruct;

public class XmlGridSubsezMsg 
{
 	/**
 	 * Null until postInit runs, so getXmlSubsezProviderGrid depends on the container having called
 	 * it.
 	 */
 	TelbetixTable table;
	
	@PostConstruct
	public void postInit() 
	{
		table = new TelbetixTableImpl();
		
		Column column = null;
		String name = "";
		
		column = new Column();
		name = "IO";
		column.setCode(name);
		column.setText(name);
		column.setTip(name);
		column.setLun("30");
		column.setIO("");
		column.setDpy("");
		column.setFill("");
		column.setAut("");
		column.setOgg("O");
		table.getColumnsMap().put(column.getCode(), column);
		
		column = new Column();
		name = "Name";
		column.setCode(name);
		column.setText(name);
		column.setTip(name);
		column.setLun("30");
		column.setIO("");
		column.setDpy("");
		column.setFill("");
		column.setAut("");
		column.setOgg("O");
		table.getColumnsMap().put(column.getCode(), column);
		
		column = new Column();
		name = "Ogg";
		column.setCode(name);
		column.setText(name);
		column.setTip(name);
		column.setLun("30");
		column.setIO("");
		column.setDpy("");
		column.setFill("");
		column.setAut("");
		column.setOgg("O");
		table.getColumnsMap().put(column.getCode(), column);
		
	}
	
    public TelbetixTable getXmlSubsezProviderGrid (ArrayList<Hashtable<String,String>> tableMsg)
    {
		/*
		 * componiamo le celle
		 */
    	Map<String,TelbetixObject> row = null;
    	Iterator<Hashtable<String,String>> i;
		Hashtable<String,String> b;

		// Clearing first keeps rows from piling up across calls; an empty list gives a table with
		// columns only.
		table.getRows().clear();
    	
		i = tableMsg.iterator();

		while(i.hasNext())
		{
			b = i.next();
			
			row = new LinkedHashMap<String, TelbetixObject>();
			
			// Row keys come from the column codes by position. Values are copied with a ";;"
			// prefix and no escaping, so a missing "Ogg" entry becomes ";;null".
			row.put(table.getColumn(0).getCode(), new TelbetixObject(";;"+b.get("IO")));
			row.put(table.getColumn(1).getCode(), new TelbetixObject(";;"+b.get("Name")));
			row.put(table.getColumn(2).getCode(), new TelbetixObject(";;"+b.get("Ogg")));	
			
			table.getRows().add(new Row(row));		
		}
		
		return table;
    }
}
