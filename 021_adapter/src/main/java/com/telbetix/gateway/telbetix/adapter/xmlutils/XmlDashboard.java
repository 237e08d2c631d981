/*
 * Builds a fixed-layout grid describing the gateway's state and renders it through a Velocity
 * template into a string. After construction, postInit defines eight columns, builds thirteen
 * template rows and loads the template once from the classpath. Each call to
 * getXmlDashboardProviderGrid rebuilds those rows, writes values from the supplied map into the
 * third and fourth columns by row position, and appends one row per service in three groups sorted
 * by key. The table and template are shared fields, so postInit must run before any grid request,
 * and the grid method is synchronized because it clears and refills the shared table.
 */
package com.telbetix.gateway.telbetix.adapter.xmlutils;

import com.telbetix.gateway.models.microservice.GtwMicroserviceDef;

import it.smea.transformer.smeupobj.TelbetixObject;
import it.smea.transformer.table.Column;
import it.smea.transformer.table.TelbetixTable;
import it.smea.transformer.table.TelbetixTableImpl;
import it.smea.transformer.table.TelbetixTableVelocityContext;

import java.io.StringWriter;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;

import javax.annotation.PostConstruct;

import org.apache.velocity.Template;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;

/**
 * Keeps a single mutable table that every render reuses, so rendered output depends on the rows
 * being rebuilt at the start of each call.
 */
public class XmlDashboard {
	/**
	 * Created in postInit and cleared and refilled on every call to getXmlDashboardProviderGrid;
	 * it is not copied per request.
	 */
	TelbetixTable table;
	/**
	 * Loaded once in postInit and reused for every merge; it stays null until postInit has run.
	 */
	Template template;
	
	/**
	 * Runs once after construction. It registers the eight columns, builds the template rows, then
	 * configures a Velocity engine. The column setup has to come first because prepareTableRows
	 * looks up column codes through the table.
	 */
	@PostConstruct
	public void postInit() {
		// A fresh table is created here, so calling postInit again discards any rows and columns
		// already present.
		table = new TelbetixTableImpl();
		Column column = null;
		column = new Column();
		column.setCode("£OAVIN"); 
		column.setText("Significato"); 
		column.setTip("");
		column.setLun("35");
		column.setIO(""); 
		column.setDpy("R"); 
		column.setFill(""); 
		column.setAut(""); 
		column.setOgg(""); 
		// Columns are keyed by their code, so registering two columns with the same code would
		// replace the earlier one rather than add a ninth.
		table.getColumnsMap().put(column.getCode(), column);
		column = new Column();
		column.setCode("£OAVOT"); 
		column.setText("Tipo oggetto"); 
		column.setTip(""); 
		column.setLun("12"); 
		column.setIO("H"); 
		column.setDpy(""); 
		column.setFill(""); 
		column.setAut(""); 
		// Columns with IO set to H also carry an object code in setOgg, with the exception of the
		// category and authorisation columns, which leave it empty.
		column.setOgg("OG");
		table.getColumnsMap().put(column.getCode(), column);
		column = new Column();
		column.setCode("£OAVOV"); 
		column.setText("Valore"); 
		column.setTip("");
		column.setLun("25"); 
		column.setIO(""); 
		column.setDpy(""); 
		column.setFill(""); 
		column.setAut(""); 
		// The value column's object setting names the type column's code in brackets instead of a
		// fixed object code.
		column.setOgg("[£OAVOT]");
		table.getColumnsMap().put(column.getCode(), column);
		column = new Column();
		column.setCode("£OAVSI"); 
		column.setText("Decodifica"); 
		column.setTip(""); 
		column.setLun("35"); 
		column.setIO("");
		column.setDpy(""); 
		column.setFill(""); 
		column.setAut(""); 
		column.setOgg("");
		table.getColumnsMap().put(column.getCode(), column);
		column = new Column();
		column.setCode("£OAVON"); 
		column.setText("Numero"); 
		column.setTip("");
		column.setLun("15");
		column.setIO("H"); 
		column.setDpy("");
		column.setFill(""); 
		column.setAut(""); 
		column.setOgg("NR");
		table.getColumnsMap().put(column.getCode(), column);
		
		column = new Column();
		column.setCode("£OAVAT"); 
		column.setText("Attributo"); 
		column.setTip("");
		column.setLun("15");
		column.setIO("H"); 
		column.setDpy("");
		column.setFill(""); 
		column.setAut(""); 
		column.setOgg("OAAR");
		table.getColumnsMap().put(column.getCode(), column);

		column = new Column();
		column.setCode("£OAVCT"); 
		column.setText("Categoria"); 
		column.setTip("");
		column.setLun("10");
		column.setIO("H"); 
		column.setDpy("");
		column.setFill(""); 
		column.setAut(""); 
		column.setOgg("");
		table.getColumnsMap().put(column.getCode(), column);
		
		column = new Column();
		column.setCode("£OAVAU"); 
		column.setText("Autorizzazione"); 
		column.setTip("");
		column.setLun("2");
		column.setIO("H"); 
		column.setDpy("");
		column.setFill(""); 
		column.setAut(""); 
		column.setOgg("");
		table.getColumnsMap().put(column.getCode(), column);
		
		// Rows are built only after all eight columns exist, since each row looks up column codes
		// by position 0 to 7.
		prepareTableRows();
		
		// Setting the resource loader to classpath with ClasspathResourceLoader makes getTemplate
		// resolve the name against the application classpath instead of the file system.
		VelocityEngine ve = new VelocityEngine();
		ve.setProperty("resource.loader", "classpath");
		ve.setProperty("classpath.resource.loader.class", ClasspathResourceLoader.class.getName());
		ve.init();
		// The template is read with UTF8 encoding. If it cannot be found, the Velocity exception
		// propagates out of postInit.
		template = ve.getTemplate("/xmlDashboardProviderGrid.vm", "UTF8");
		
	
	}

	/**
	 * Appends exactly thirteen rows in a fixed order: seven general rows, three writer database
	 * rows and three dispatcher queue rows. getXmlDashboardProviderGrid fills them by index 0 to
	 * 12, so adding, removing or reordering a row here shifts every value written there.
	 */
	private void prepareTableRows() {
		// row for general info.
		Map<String, TelbetixObject> row = null; 
		// Each row is a LinkedHashMap, so its entries keep the column order in which they are put,
		// and every row sets all eight columns.
		row = new LinkedHashMap<>();
		// Columns 1 and 5 carry a fixed code for each row. Columns 2 and 3 stay empty here and are
		// overwritten per request.
		row.put(table.getColumn(0).getCode(), new TelbetixObject(";;Sme.UP Gateway version"));
		row.put(table.getColumn(1).getCode(), new TelbetixObject(";;J1STR"));
		row.put(table.getColumn(2).getCode(), new TelbetixObject(";;"));
		row.put(table.getColumn(3).getCode(), new TelbetixObject(";;"));
		row.put(table.getColumn(4).getCode(), new TelbetixObject(";;"));
		row.put(table.getColumn(5).getCode(), new TelbetixObject(";;J/01"));
		row.put(table.getColumn(6).getCode(), new TelbetixObject(";;"));
		row.put(table.getColumn(7).getCode(), new TelbetixObject(";;"));
		table.getRows().add(row); 
		row = new LinkedHashMap<>();
		row.put(table.getColumn(0).getCode(), new TelbetixObject(";;Indirizzo"));
		row.put(table.getColumn(1).getCode(), new TelbetixObject(";;J1URL"));
		row.put(table.getColumn(2).getCode(), new TelbetixObject(";;"));
		row.put(table.getColumn(3).getCode(), new TelbetixObject(";;"));
		row.put(table.getColumn(4).getCode(), new TelbetixObject(";;"));
		row.put(table.getColumn(5).getCode(), new TelbetixObject(";;J/02"));
		row.put(table.getColumn(6).getCode(), new TelbetixObject(";;"));
		row.put(table.getColumn(7).getCode(), new TelbetixObject(";;"));
		table.getRows().add(row); 
		row = new LinkedHashMap<>();
		row.put(table.getColumn(0).getCode(), new TelbetixObject(";;Nome Server - coda"));
		row.put(table.getColumn(1).getCode(), new TelbetixObject(";;"));
		row.put(table.getColumn(2).getCode(), new TelbetixObject(";;"));
		row.put(table.getColumn(3).getCode(), new TelbetixObject(";;"));
		row.put(table.getColumn(4).getCode(), new TelbetixObject(";;"));
		row.put(table.getColumn(5).getCode(), new TelbetixObject(";;J/03"));
		row.put(table.getColumn(6).getCode(), new TelbetixObject(";;"));
		row.put(table.getColumn(7).getCode(), new TelbetixObject(";;"));
		table.getRows().add(row); 
		row = new LinkedHashMap<>();
		row.put(table.getColumn(0).getCode(), new TelbetixObject(";;Data avvio"));
		row.put(table.getColumn(1).getCode(), new TelbetixObject(";;D8*YYMD"));
		row.put(table.getColumn(2).getCode(), new TelbetixObject(";;"));
		row.put(table.getColumn(3).getCode(), new TelbetixObject(";;"));
		row.put(table.getColumn(4).getCode(), new TelbetixObject(";;"));
		row.put(table.getColumn(5).getCode(), new TelbetixObject(";;J/11"));
		row.put(table.getColumn(6).getCode(), new TelbetixObject(";;"));
		row.put(table.getColumn(7).getCode(), new TelbetixObject(";;"));
		table.getRows().add(row); 
		row = new LinkedHashMap<>();
		row.put(table.getColumn(0).getCode(), new TelbetixObject(";;Ora avvio"));
		row.put(table.getColumn(1).getCode(), new TelbetixObject(";;I12"));
		row.put(table.getColumn(2).getCode(), new TelbetixObject(";;"));
		row.put(table.getColumn(3).getCode(), new TelbetixObject(";;"));
		row.put(table.getColumn(4).getCode(), new TelbetixObject(";;"));
		row.put(table.getColumn(5).getCode(), new TelbetixObject(";;J/12"));
		row.put(table.getColumn(6).getCode(), new TelbetixObject(";;"));
		row.put(table.getColumn(7).getCode(), new TelbetixObject(";;"));
		table.getRows().add(row); 
		row = new LinkedHashMap<>();
		row.put(table.getColumn(0).getCode(), new TelbetixObject(";;Codice sessione"));
		row.put(table.getColumn(1).getCode(), new TelbetixObject(";;"));
		row.put(table.getColumn(2).getCode(), new TelbetixObject(";;"));
		row.put(table.getColumn(3).getCode(), new TelbetixObject(";;"));
		row.put(table.getColumn(4).getCode(), new TelbetixObject(";;"));
		row.put(table.getColumn(5).getCode(), new TelbetixObject(";;J/13"));
		row.put(table.getColumn(6).getCode(), new TelbetixObject(";;"));
		row.put(table.getColumn(7).getCode(), new TelbetixObject(";;"));
		table.getRows().add(row); 
		row = new LinkedHashMap<>();
		row.put(table.getColumn(0).getCode(), new TelbetixObject(";;Status"));
		row.put(table.getColumn(1).getCode(), new TelbetixObject(";;V2SI/NO"));
		row.put(table.getColumn(2).getCode(), new TelbetixObject(";;"));
		row.put(table.getColumn(3).getCode(), new TelbetixObject(";;"));
		row.put(table.getColumn(4).getCode(), new TelbetixObject(";;"));
		row.put(table.getColumn(5).getCode(), new TelbetixObject(";;J/04"));
		row.put(table.getColumn(6).getCode(), new TelbetixObject(";;"));
		row.put(table.getColumn(7).getCode(), new TelbetixObject(";;"));
		table.getRows().add(row); 
		// record section: database
		row = new LinkedHashMap<>();
		row.put(table.getColumn(0).getCode(), new TelbetixObject(";;AS400(Writer)"));
		row.put(table.getColumn(1).getCode(), new TelbetixObject(";;"));
		row.put(table.getColumn(2).getCode(), new TelbetixObject(";;"));
		row.put(table.getColumn(3).getCode(), new TelbetixObject(";;"));
		row.put(table.getColumn(4).getCode(), new TelbetixObject(";;"));
		row.put(table.getColumn(5).getCode(), new TelbetixObject(";;J/05"));
		row.put(table.getColumn(6).getCode(), new TelbetixObject(";;"));
		row.put(table.getColumn(7).getCode(), new TelbetixObject(";;"));
		table.getRows().add(row); 
		row = new LinkedHashMap<>();
		row.put(table.getColumn(0).getCode(), new TelbetixObject(";;Utente"));
		row.put(table.getColumn(1).getCode(), new TelbetixObject(";;OJ*USRPRF"));
		row.put(table.getColumn(2).getCode(), new TelbetixObject(";;"));
		row.put(table.getColumn(3).getCode(), new TelbetixObject(";;"));
		row.put(table.getColumn(4).getCode(), new TelbetixObject(";;"));
		row.put(table.getColumn(5).getCode(), new TelbetixObject(";;J/06"));
		row.put(table.getColumn(6).getCode(), new TelbetixObject(";;"));
		row.put(table.getColumn(7).getCode(), new TelbetixObject(";;"));
		table.getRows().add(row); 
		row = new LinkedHashMap<>();
		row.put(table.getColumn(0).getCode(), new TelbetixObject(";;Ambiente"));
		row.put(table.getColumn(1).getCode(), new TelbetixObject(";;IUPRVC01"));
		row.put(table.getColumn(2).getCode(), new TelbetixObject(";;"));
		row.put(table.getColumn(3).getCode(), new TelbetixObject(";;"));
		row.put(table.getColumn(4).getCode(), new TelbetixObject(";;"));
		row.put(table.getColumn(5).getCode(), new TelbetixObject(";;J/07"));
		row.put(table.getColumn(6).getCode(), new TelbetixObject(";;"));
		row.put(table.getColumn(7).getCode(), new TelbetixObject(";;"));
		table.getRows().add(row);
		// record section: queue
		row = new LinkedHashMap<>();
		row.put(table.getColumn(0).getCode(), new TelbetixObject(";;AS400(Dispatcher)"));
		row.put(table.getColumn(1).getCode(), new TelbetixObject(";;"));
		row.put(table.getColumn(2).getCode(), new TelbetixObject(";;"));
		row.put(table.getColumn(3).getCode(), new TelbetixObject(";;"));
		row.put(table.getColumn(4).getCode(), new TelbetixObject(";;"));
		row.put(table.getColumn(5).getCode(), new TelbetixObject(";;J/08"));
		row.put(table.getColumn(6).getCode(), new TelbetixObject(";;"));
		row.put(table.getColumn(7).getCode(), new TelbetixObject(";;"));
		table.getRows().add(row); 
		row = new LinkedHashMap<>();
		row.put(table.getColumn(0).getCode(), new TelbetixObject(";;Utente"));
		row.put(table.getColumn(1).getCode(), new TelbetixObject(";;OJ*USRPRF"));
		row.put(table.getColumn(2).getCode(), new TelbetixObject(";;"));
		row.put(table.getColumn(3).getCode(), new TelbetixObject(";;"));
		row.put(table.getColumn(4).getCode(), new TelbetixObject(";;"));
		row.put(table.getColumn(5).getCode(), new TelbetixObject(";;J/09"));
		row.put(table.getColumn(6).getCode(), new TelbetixObject(";;"));
		row.put(table.getColumn(7).getCode(), new TelbetixObject(";;"));
		table.getRows().add(row); 
		row = new LinkedHashMap<>();
		row.put(table.getColumn(0).getCode(), new TelbetixObject(";;Ambiente"));
		row.put(table.getColumn(1).getCode(), new TelbetixObject(";;IUPRVC01"));
		row.put(table.getColumn(2).getCode(), new TelbetixObject(";;"));
		row.put(table.getColumn(3).getCode(), new TelbetixObject(";;"));
		row.put(table.getColumn(4).getCode(), new TelbetixObject(";;"));
		row.put(table.getColumn(5).getCode(), new TelbetixObject(";;J/10"));
		row.put(table.getColumn(6).getCode(), new TelbetixObject(";;"));
		row.put(table.getColumn(7).getCode(), new TelbetixObject(";;"));
		table.getRows().add(row);
		
	}
	
	/**
	 * Returns the rendered grid for one request. Synchronization keeps concurrent callers from
	 * clearing and refilling the shared table while another call is still filling or merging it.
	 */
	public synchronized String getXmlDashboardProviderGrid(Map<String, String> mapOav, Map<String, GtwMicroserviceDef> services,
			Map<String, GtwMicroserviceDef> mapA37Sez, Map<String, GtwMicroserviceDef> mapA38Sez,
			String projectVersion) {
		// order for alphabetical display
		Map<String, GtwMicroserviceDef> treeServices = new TreeMap<>(services);
		// TreeMap sorts keys in natural String order, which puts uppercase before lowercase:
		// "Zeta" sorts before "alpha". A null map, or a null key in any of the three maps, makes
		// this constructor throw.
		Map<String, GtwMicroserviceDef> treeMapA37Sez = new TreeMap<>(mapA37Sez);
		Map<String, GtwMicroserviceDef> treeMapA38Sez = new TreeMap<>(mapA38Sez);
		// nn walks the thirteen template rows in the order prepareTableRows appended them and ends
		// at 12.
		int nn = 0; // first row
		
		// compose first section
		String date = ""; String time = "";
		// A non-empty timestamp is split at character 8, so it must have at least eight characters
		// or substring throws. For example, a 14-character value gives an 8-character date and a
		// 6-character time. A missing or empty timestamp leaves both parts empty.
		if ((mapOav.get("timestamp") != null) && !mapOav.get("timestamp").isEmpty()) {
			date = mapOav.get("timestamp").substring(0, 8);
			time = mapOav.get("timestamp").substring(8);
		}
		// fill rows fields using map
		table.getRows().clear();
		// Rows are rebuilt only after clearing, so each call starts from the thirteen template
		// rows. Without the clear, service rows appended by the previous call would remain and
		// pile up.
		prepareTableRows();
		
		// general info.
		table.getRows().get(nn).put(table.getColumn(2).getCode(), new TelbetixObject(";;" + projectVersion));
		table.getRows().get(nn).put(table.getColumn(3).getCode(), new TelbetixObject(";;" + projectVersion));
		nn++;
		
		// Every template row gets the same value in columns 2 and 3. A key absent from mapOav is
		// concatenated by Java as the text null, giving ";;null".
		table.getRows().get(nn).put(table.getColumn(2).getCode(), new TelbetixObject(";;" + mapOav.get("providerAddress")));
		table.getRows().get(nn).put(table.getColumn(3).getCode(), new TelbetixObject(";;" + mapOav.get("providerAddress")));
		nn++;
		table.getRows().get(nn).put(table.getColumn(2).getCode(), new TelbetixObject(";;" + mapOav.get("providerName")));
		table.getRows().get(nn).put(table.getColumn(3).getCode(), new TelbetixObject(";;" + mapOav.get("providerName")));
		nn++;
		table.getRows().get(nn).put(table.getColumn(2).getCode(), new TelbetixObject(";;" + date));
		table.getRows().get(nn).put(table.getColumn(3).getCode(), new TelbetixObject(";;" + date));
		nn++;
		table.getRows().get(nn).put(table.getColumn(2).getCode(), new TelbetixObject(";;" + time));
		table.getRows().get(nn).put(table.getColumn(3).getCode(), new TelbetixObject(";;" + time));
		nn++;
		table.getRows().get(nn).put(table.getColumn(2).getCode(), new TelbetixObject(";;" + mapOav.get("sessioncode")));
		table.getRows().get(nn).put(table.getColumn(3).getCode(), new TelbetixObject(";;" + mapOav.get("sessioncode")));
		nn++;
		// The status row always receives "1", whatever the map contains.
		table.getRows().get(nn).put(table.getColumn(2).getCode(), new TelbetixObject(";;" + "1"));
		table.getRows().get(nn).put(table.getColumn(3).getCode(), new TelbetixObject(";;" + "1")); 
		nn++;
		// writer db section
		table.getRows().get(nn).put(table.getColumn(2).getCode(), new TelbetixObject(";;" + mapOav.get("serverName")));
		// Rows 7 to 9 take the writer server's name, user and environment.
		table.getRows().get(nn).put(table.getColumn(3).getCode(), new TelbetixObject(";;" + mapOav.get("serverName")));
		nn++;
		table.getRows().get(nn).put(table.getColumn(2).getCode(), new TelbetixObject(";;" + mapOav.get("serverUser")));
		table.getRows().get(nn).put(table.getColumn(3).getCode(), new TelbetixObject(";;" + mapOav.get("serverUser")));
		nn++;
		table.getRows().get(nn).put(table.getColumn(2).getCode(), new TelbetixObject(";;" + mapOav.get("serverEnv")));
		table.getRows().get(nn).put(table.getColumn(3).getCode(), new TelbetixObject(";;" + mapOav.get("serverEnv")));
		nn++;
		
		// dispatcher queue section
		table.getRows().get(nn).put(table.getColumn(2).getCode(), new TelbetixObject(";;" + mapOav.get("serverNameD")));
		// Rows 10 to 12 take the dispatcher values from the keys ending in D. nn is not advanced
		// after row 12 because the rows that follow are appended, not addressed by index.
		table.getRows().get(nn).put(table.getColumn(3).getCode(), new TelbetixObject(";;" + mapOav.get("serverNameD")));
		nn++;
		table.getRows().get(nn).put(table.getColumn(2).getCode(), new TelbetixObject(";;" + mapOav.get("serverUserD")));
		table.getRows().get(nn).put(table.getColumn(3).getCode(), new TelbetixObject(";;" + mapOav.get("serverUserD")));
		nn++;
		table.getRows().get(nn).put(table.getColumn(2).getCode(), new TelbetixObject(";;" + mapOav.get("serverEnvD")));
		table.getRows().get(nn).put(table.getColumn(3).getCode(), new TelbetixObject(";;" + mapOav.get("serverEnvD")));
		
		
		
		// i counts only the rows actually added in the current group, so the group label lands on
		// the first row written, not on the first key visited.
		int i = 0;
		Map<String, TelbetixObject> row = null;
		// Iterates services in sorted key order. Each row written repeats the row layout used in
		// prepareTableRows, with the service key in column 2 and its active flag in column 3.
		for (Entry<String, GtwMicroserviceDef> service : treeServices.entrySet()) {
			// A service whose key is also in the A37 or A38 map is left out here and appears only
			// in that map's group. For example, with services a, b and c, and a present in A37, a
			// is skipped, b gets the "Servizi registrati" label and c gets a blank label.
			if (!mapA37Sez.containsKey(service.getKey()) && !mapA38Sez.containsKey(service.getKey())) {
				row = new LinkedHashMap<>();
				// Only the first row of a group shows the group label. Later rows get an empty
				// first column, so the label reads as a heading over the group.
				if (i > 0) {
					row.put(table.getColumn(0).getCode(), new TelbetixObject(";;"));
				} else {
					row.put(table.getColumn(0).getCode(), new TelbetixObject(";;Servizi registrati"));
				}
				row.put(table.getColumn(1).getCode(), new TelbetixObject(";;"));
				row.put(table.getColumn(2).getCode(), new TelbetixObject(";;" + service.getKey()));
				// isActive is concatenated as text, so column 3 reads ";;true" or ";;false".
				row.put(table.getColumn(3).getCode(), new TelbetixObject(";;" + service.getValue().isActive()));
				row.put(table.getColumn(4).getCode(), new TelbetixObject(";;"));
				row.put(table.getColumn(5).getCode(), new TelbetixObject(";;J/90"));
				row.put(table.getColumn(6).getCode(), new TelbetixObject(";;"));
				row.put(table.getColumn(7).getCode(), new TelbetixObject(";;"));
				table.getRows().add(row);
				i++;
			}
		}
		// A37 services are listed even when they are missing from services. The label counter is
		// reset so this group gets its own heading.
		if (!mapA37Sez.isEmpty()) {
			i = 0;
			for (Entry<String, GtwMicroserviceDef> a37Service : treeMapA37Sez.entrySet()) {
				row = new LinkedHashMap<>();
				if (i > 0) {
					row.put(table.getColumn(0).getCode(), new TelbetixObject(";;"));
				} else {
					row.put(table.getColumn(0).getCode(), new TelbetixObject(";;Microservice A37"));
				}
				row.put(table.getColumn(1).getCode(), new TelbetixObject(";;"));
				row.put(table.getColumn(2).getCode(), new TelbetixObject(";;" + a37Service.getKey()));
				row.put(table.getColumn(3).getCode(), new TelbetixObject(";;" + a37Service.getValue().isActive()));
				row.put(table.getColumn(4).getCode(), new TelbetixObject(";;"));
				row.put(table.getColumn(5).getCode(), new TelbetixObject(";;J/91"));
				row.put(table.getColumn(6).getCode(), new TelbetixObject(";;"));
				row.put(table.getColumn(7).getCode(), new TelbetixObject(";;"));
				table.getRows().add(row);
				i++;
			}
		}
		// Same layout as the A37 group, using the A38 label and its own counter reset. It also
		// writes J/91 into column 5.
		if (!mapA38Sez.isEmpty()) {
			i = 0;
			for (Entry<String, GtwMicroserviceDef> a38Service : treeMapA38Sez.entrySet()) {
				row = new LinkedHashMap<>();
				if (i > 0) {
					row.put(table.getColumn(0).getCode(), new TelbetixObject(";;"));
				} else {
					row.put(table.getColumn(0).getCode(), new TelbetixObject(";;Microservice A38"));
				}
				row.put(table.getColumn(1).getCode(), new TelbetixObject(";;"));
				row.put(table.getColumn(2).getCode(), new TelbetixObject(";;" + a38Service.getKey()));
				row.put(table.getColumn(3).getCode(), new TelbetixObject(";;" + a38Service.getValue().isActive()));
				row.put(table.getColumn(4).getCode(), new TelbetixObject(";;"));
				row.put(table.getColumn(5).getCode(), new TelbetixObject(";;J/91"));
				row.put(table.getColumn(6).getCode(), new TelbetixObject(";;"));
				row.put(table.getColumn(7).getCode(), new TelbetixObject(";;"));
				table.getRows().add(row);
				i++;
			}
		}		

		// The context is built from the table after all rows are in place, so the template sees
		// the thirteen fixed rows followed by the service groups.
		TelbetixTableVelocityContext context = TelbetixTableVelocityContext.createTelbetixTableVelocityContext(table);
		// The provider name is also exposed to the template as providername. Unlike the cell
		// values, it is passed as the raw map value, which may be null.
		context.put("providername", mapOav.get("providerName"));
		StringWriter writer = new StringWriter();
		// Merge output accumulates in an in-memory StringWriter, so the whole rendered document is
		// held as one string before it is returned.
		template.merge(context, writer);
		return writer.toString();
		
	}
	
	
	/**
	 * Returns a fixed literal and reads none of the table or request data.
	 */
	public String getProviderName() {
		return "pippo";
	}
	/**
	 * Returns a constant empty string regardless of any request data.
	 */
	public String getProviderUrl() {
		return "";
	}
}
