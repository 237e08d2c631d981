/*
 * Builds a fixed seven-column grid (Name, Value, Txt, TpDato, TpVar, DftVal, Ptr) and fills it
 * with one row per string-map record, read by the same names. postInit creates the table that
 * every getlistSubsez call clears, refills and returns. The same instance is shared, so a
 * previously returned table changes on the next call. Each cell is the record value passed through
 * xmlUtils.escapeString and prefixed with ";;".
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
import javax.inject.Inject;

public class XmlGridA38SubsezVar {

	/**
	 * Shared across calls; its columns are fixed in postInit and its rows are replaced on each
	 * getlistSubsez call.
	 */
	TelbetixTable table; 
	@Inject
	XmlUtils xmlUtils;


	/**
	 * All seven columns get the same attributes, length "30" and Ogg "O" with the rest empty, and
	 * use the name as both code and text. The order of the puts fixes the positions that
	 * getlistSubsez reads by index.
	 */
	@PostConstruct
	public void postInit() {

		this.table = new TelbetixTableImpl();
		Column column=null;
		String name = "";

		column = new Column();
		name = "Name";
		column.setCode(name);
		column.setText(name);
		column.setTip("");
		column.setLun("30");
		column.setIO("");
		column.setDpy("");
		column.setFill("");
		column.setAut("");
		column.setOgg("O");
		this.table.getColumnsMap().put(column.getCode(),column);

		column = new Column();
		name = "Value";
		column.setCode(name);
		column.setText(name);
		column.setTip("");
		column.setLun("30");
		column.setIO("");
		column.setDpy("");
		column.setFill("");
		column.setAut("");
		column.setOgg("O");
		this.table.getColumnsMap().put(column.getCode(),column);
		
		column = new Column();
		name = "Txt";
		column.setCode(name);
		column.setText(name);
		column.setTip("");
		column.setLun("30");
		column.setIO("");
		column.setDpy("");
		column.setFill("");
		column.setAut("");
		column.setOgg("O");
		this.table.getColumnsMap().put(column.getCode(),column);	
		
		column = new Column();
		name = "TpDato";
		column.setCode(name);
		column.setText(name);
		column.setTip("");
		column.setLun("30");
		column.setIO("");
		column.setDpy("");
		column.setFill("");
		column.setAut("");
		column.setOgg("O");
		this.table.getColumnsMap().put(column.getCode(),column);

		column = new Column();
		name = "TpVar";
		column.setCode(name);
		column.setText(name);
		column.setTip("");
		column.setLun("30");
		column.setIO("");
		column.setDpy("");
		column.setFill("");
		column.setAut("");
		column.setOgg("O");
		this.table.getColumnsMap().put(column.getCode(),column);

		column = new Column();
		name = "DftVal";
		column.setCode(name);
		column.setText(name);
		column.setTip("");
		column.setLun("30");
		column.setIO("");
		column.setDpy("");
		column.setFill("");
		column.setAut("");
		column.setOgg("O");
		this.table.getColumnsMap().put(column.getCode(),column);
		
		column = new Column();
		name = "Ptr";
		column.setCode(name);
		column.setText(name);
		column.setTip("");
		column.setLun("30");
		column.setIO("");
		column.setDpy("");
		column.setFill("");
		column.setAut("");
		column.setOgg("O");
		this.table.getColumnsMap().put(column.getCode(),column);


	}

	public TelbetixTable getlistSubsez(ArrayList<Hashtable<String, String>> tableVar) {

		Map<String, TelbetixObject> row = null;

		// Clearing first keeps rows from an earlier call out of the reused table; an empty
		// tableVar then yields the columns and no rows.
		this.table.getRows().clear();

		Iterator<Hashtable<String, String>> iterator = tableVar.iterator();
		while (iterator.hasNext()) {
			Hashtable<String, String> record = iterator.next();

			row = new LinkedHashMap<>();	
			// Indexes 0 to 6 must match the postInit order, because the key comes by position and
			// the value by name. A record with Name "x" and Ptr "y" gives ";;" plus the escaped
			// "x" under Name and ";;" plus the escaped "y" under Ptr.
			row.put(this.table.getColumn(0).getCode(), new TelbetixObject(";;"+xmlUtils.escapeString(record.get("Name"))));
			row.put(this.table.getColumn(1).getCode(), new TelbetixObject(";;"+xmlUtils.escapeString(record.get("Value"))));
			row.put(this.table.getColumn(2).getCode(), new TelbetixObject(";;"+xmlUtils.escapeString(record.get("Txt"))));
			row.put(this.table.getColumn(3).getCode(), new TelbetixObject(";;"+xmlUtils.escapeString(record.get("TpDato"))));
			row.put(this.table.getColumn(4).getCode(), new TelbetixObject(";;"+xmlUtils.escapeString(record.get("TpVar"))));
			row.put(this.table.getColumn(5).getCode(), new TelbetixObject(";;"+xmlUtils.escapeString(record.get("DftVal"))));
			row.put(this.table.getColumn(6).getCode(), new TelbetixObject(";;"+xmlUtils.escapeString(record.get("Ptr"))));
			
			this.table.getRows().add(new Row(row));

		}				
		return this.table;
	}



}
