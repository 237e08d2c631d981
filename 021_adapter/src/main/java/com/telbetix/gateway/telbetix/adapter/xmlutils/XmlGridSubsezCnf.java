/*
 * Lists a section configuration's property table as a two-column name and value grid, with one row
 * per entry. postInit defines the columns once. getlistSubsez clears the reused table, refills it
 * and returns that same instance, so an earlier result is overwritten by the next call.
 */
package com.telbetix.gateway.telbetix.adapter.xmlutils;

import com.telbetix.gateway.models.config.SezConf;

import it.smea.transformer.smeupobj.TelbetixObject;
import it.smea.transformer.table.Column;
import it.smea.transformer.table.Row;
import it.smea.transformer.table.TelbetixTable;
import it.smea.transformer.table.TelbetixTableImpl;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.PostConstruct;

/**
 * Classe che trasforma la configurazione in una griglia XML con colonne chiave-valore
 */

public class XmlGridSubsezCnf {

	TelbetixTable table; 

	@PostConstruct
	public void postInit() {

		this.table = new TelbetixTableImpl();
		Column column=null;

		column = new Column();
		column.setCode("NAME");
		column.setText("Name");
		column.setTip("");
		column.setLun("30");
		column.setIO("");
		column.setDpy("");
		column.setFill("");
		column.setAut("");
		column.setOgg("O");
		this.table.getColumnsMap().put(column.getCode(),column);

		column = new Column();
		column.setCode("VAL");
		column.setText("Value");
		column.setTip("");
		column.setLun("30");
		column.setIO("");
		column.setDpy("");
		column.setFill("");
		column.setAut("");
		column.setOgg("O");
		this.table.getColumnsMap().put(column.getCode(),column);

	}

	public TelbetixTable getlistSubsez(SezConf sezConf) {

		HashMap<String, String> tableMsg=sezConf.getPropertyTable();

		Map<String, TelbetixObject> row = null;

		this.table.getRows().clear();

		// Rows follow the HashMap's iteration order, which is not fixed, and an empty property
		// table yields no rows. Key and value are prefixed with ";;" and not escaped, and a null
		// value becomes the text "null".
		for (Map.Entry<String, String> record: tableMsg.entrySet()) {
			Map.Entry<String, String> entry = record;

			row = new LinkedHashMap<>(); //useful to preserve order 						

			row.put(this.table.getColumn(0).getCode(), new TelbetixObject(";;"+entry.getKey()));
			row.put(this.table.getColumn(1).getCode(), new TelbetixObject(";;"+entry.getValue()));
			this.table.getRows().add(new Row(row));

		}

		return this.table;
	}
}
