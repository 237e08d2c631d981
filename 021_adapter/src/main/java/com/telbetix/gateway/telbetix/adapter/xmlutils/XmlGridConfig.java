/*
 * Builds a three-column code, label and value grid describing a configuration: ten fixed rows
 * taken from known keys of mapConfig, followed by one row for each extra property. postInit
 * creates the table and its columns once. getlistConfig clears the rows, refills them and returns
 * that same instance on each call, so earlier results are overwritten. Cell values are written as
 * ";;" plus the text, without escaping.
 */
package com.telbetix.gateway.telbetix.adapter.xmlutils;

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

public class XmlGridConfig {

	/**
	 * Reused by every getlistConfig call; postInit must create it first.
	 */
	TelbetixTable table; 

	/**
	 * COD and NAME are output columns (IO "O") of length 15 and 30; VAL has length 255 and an
	 * empty IO. getlistConfig addresses them by positions 0, 1 and 2, in this order.
	 */
	@PostConstruct
	public void postInit() {

		this.table = new TelbetixTableImpl();
		Column column=null;

		column = new Column();
		column.setCode("COD");
		column.setText("Cod");
		column.setTip("");
		column.setLun("15");
		column.setIO("O");
		column.setDpy("");
		column.setFill("");
		column.setAut("");
		column.setOgg("");
		this.table.getColumnsMap().put(column.getCode(),column);

		column = new Column();
		column.setCode("NAME");
		column.setText("Name");
		column.setTip("");
		column.setLun("30");
		column.setIO("O");
		column.setDpy("");
		column.setFill("");
		column.setAut("");
		column.setOgg("");
		this.table.getColumnsMap().put(column.getCode(),column);

		column = new Column();
		column.setCode("VAL");
		column.setText("Value");
		column.setTip("");
		column.setLun("255");
		column.setIO("");
		column.setDpy("");
		column.setFill("");
		column.setAut("");
		column.setOgg("");
		this.table.getColumnsMap().put(column.getCode(),column);

	}

	/**
	 * Produces 10 + property.size() rows: SEZ, NAME, CLS, GRP, ART, VER, TYP, TOG, OGG and PGM in
	 * that order, then the properties.
	 */
	public TelbetixTable getlistConfig(Map<String, String> mapConfig, HashMap<String, String> property) {

		Map<String, TelbetixObject> row = null;

		// Without this clear, each call would append another ten rows onto the reused table.
		this.table.getRows().clear();

		row = new LinkedHashMap<>(); //useful to preserve order 						
		row.put(this.table.getColumn(0).getCode(), new TelbetixObject(";;SEZ"));
		row.put(this.table.getColumn(1).getCode(), new TelbetixObject(";;Sez"));
		// String concatenation turns a missing mapConfig entry into the text "null", so an absent
		// configSez gives the cell ";;null"; only TOG and OGG below check for null.
		row.put(this.table.getColumn(2).getCode(), new TelbetixObject(";;"+(mapConfig.get("configSez"))));
		this.table.getRows().add(new Row(row));

		row = new LinkedHashMap<>(); //useful to preserve order 						
		row.put(this.table.getColumn(0).getCode(), new TelbetixObject(";;NAME"));
		row.put(this.table.getColumn(1).getCode(), new TelbetixObject(";;Name"));		
		row.put(this.table.getColumn(2).getCode(), new TelbetixObject(";;"+(mapConfig.get("configName"))));
		this.table.getRows().add(new Row(row));

		row = new LinkedHashMap<>(); //useful to preserve order 						
		row.put(this.table.getColumn(0).getCode(), new TelbetixObject(";;CLS"));
		row.put(this.table.getColumn(1).getCode(), new TelbetixObject(";;Class"));
		row.put(this.table.getColumn(2).getCode(), new TelbetixObject(";;"+(mapConfig.get("configClass"))));
		this.table.getRows().add(new Row(row));

		row = new LinkedHashMap<>(); //useful to preserve order 						
		row.put(this.table.getColumn(0).getCode(), new TelbetixObject(";;GRP"));
		row.put(this.table.getColumn(1).getCode(), new TelbetixObject(";;Connector group"));
		row.put(this.table.getColumn(2).getCode(), new TelbetixObject(";;"+(mapConfig.get("configConnectorGroup"))));
		this.table.getRows().add(new Row(row));

		row = new LinkedHashMap<>(); //useful to preserve order 						
		row.put(this.table.getColumn(0).getCode(), new TelbetixObject(";;ART"));
		row.put(this.table.getColumn(1).getCode(), new TelbetixObject(";;Connector artifact"));
		row.put(this.table.getColumn(2).getCode(), new TelbetixObject(";;"+(mapConfig.get("configConnectorArtifact"))));
		this.table.getRows().add(new Row(row));

		row = new LinkedHashMap<>(); //useful to preserve order 						
		row.put(this.table.getColumn(0).getCode(), new TelbetixObject(";;VER"));
		row.put(this.table.getColumn(1).getCode(), new TelbetixObject(";;Connector version"));
		row.put(this.table.getColumn(2).getCode(), new TelbetixObject(";;"+(mapConfig.get("configConnectorVersion"))));
		this.table.getRows().add(new Row(row));

		row = new LinkedHashMap<>(); //useful to preserve order 						
		row.put(this.table.getColumn(0).getCode(), new TelbetixObject(";;TYP"));
		row.put(this.table.getColumn(1).getCode(), new TelbetixObject(";;Type"));
		row.put(this.table.getColumn(2).getCode(), new TelbetixObject(";;"+(mapConfig.get("configType"))));
		this.table.getRows().add(new Row(row));

		row = new LinkedHashMap<>(); //useful to preserve order 						
		row.put(this.table.getColumn(0).getCode(), new TelbetixObject(";;TOG"));
		row.put(this.table.getColumn(1).getCode(), new TelbetixObject(";;TOg"));
		// An absent configTOgg gives ";;" rather than ";;null".
		if(mapConfig.get("configTOgg")!=null) {
			row.put(this.table.getColumn(2).getCode(), new TelbetixObject(";;"+(mapConfig.get("configTOgg"))));
		}else{
			row.put(this.table.getColumn(2).getCode(), new TelbetixObject(";;"));
		}
		this.table.getRows().add(new Row(row));
		
		row = new LinkedHashMap<>(); //useful to preserve order 						
		row.put(this.table.getColumn(0).getCode(), new TelbetixObject(";;OGG"));
		row.put(this.table.getColumn(1).getCode(), new TelbetixObject(";;Ogg"));
		// Same fallback as TOG: an absent configOgg leaves nothing after ";;".
		if(mapConfig.get("configOgg")!=null) {
			row.put(this.table.getColumn(2).getCode(), new TelbetixObject(";;"+(mapConfig.get("configOgg"))));
		}else{
			row.put(this.table.getColumn(2).getCode(), new TelbetixObject(";;"));
		}
		this.table.getRows().add(new Row(row));
		
		row = new LinkedHashMap<>(); //useful to preserve order 						
		row.put(this.table.getColumn(0).getCode(), new TelbetixObject(";;PGM"));
		row.put(this.table.getColumn(1).getCode(), new TelbetixObject(";;Pgm"));
		row.put(this.table.getColumn(2).getCode(), new TelbetixObject(";;"+(mapConfig.get("configPgm"))));
		this.table.getRows().add(new Row(row));



		// Property rows follow the HashMap's iteration order, which is not fixed, and repeat the
		// key as both code and label. For example, timeout=30 gives ";;timeout", ";;timeout",
		// ";;30".
		for (Map.Entry<String, String> prop : property.entrySet()){
			row = new LinkedHashMap<>(); //useful to preserve order 						
			row.put(this.table.getColumn(0).getCode(), new TelbetixObject(";;"+(prop.getKey())));
			row.put(this.table.getColumn(1).getCode(), new TelbetixObject(";;"+(prop.getKey())));

			row.put(this.table.getColumn(2).getCode(), new TelbetixObject(";;"+(prop.getValue())));

			this.table.getRows().add(new Row(row));
		}
		// An empty property map leaves just the ten fixed rows.
		return this.table;
	}
}
