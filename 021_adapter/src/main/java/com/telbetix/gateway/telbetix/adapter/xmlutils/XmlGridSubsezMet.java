/*
 * Builds a three-column grid (Value, Txt, Timeout) once in postInit. Each getListSubsezMet call
 * then clears the grid's rows, adds one row per input map in list order and returns that same
 * table instance. postInit must therefore run first, and each call replaces rows that an earlier
 * caller still holds through the returned reference.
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

public class XmlGridSubsezMet 
{
 	TelbetixTable table;
	
	/**
	 * Called by the container after construction; until it runs, table is null and
	 * getListSubsezMet throws NullPointerException.
	 */
	@PostConstruct
	public void postInit() 
	{
		table = new TelbetixTableImpl();
		
		Column column = null;
		String name = "";
		
		column = new Column();
		name = "Value";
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
		name = "Txt";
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
		name = "Timeout";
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
	
    public TelbetixTable getListSubsezMet (ArrayList<Hashtable<String,String>> tableMsg)
    {
		/*
		 * componiamo le celle
		 */
    	Map<String,TelbetixObject> row = null;
    	Iterator<Hashtable<String,String>> i;
		Hashtable<String,String> b;

		// An empty tableMsg leaves a table that has its three columns and no rows.
		table.getRows().clear();
    	
		i = tableMsg.iterator();

		while(i.hasNext())
		{
			b = i.next();
			
			row = new LinkedHashMap<String, TelbetixObject>();
			

			// Cell keys are the codes of columns 0 to 2. Each value gets a ";;" prefix and no
			// escaping, so a map with no "Txt" entry yields the cell ";;null" rather than an
			// error.
			row.put(table.getColumn(0).getCode(), new TelbetixObject(";;"+b.get("Value")));
			row.put(table.getColumn(1).getCode(), new TelbetixObject(";;"+b.get("Txt")));
			row.put(table.getColumn(2).getCode(), new TelbetixObject(";;"+b.get("Timeout")));
			
			table.getRows().add(new Row(row));		
		}
		
		return table;
    }
}
