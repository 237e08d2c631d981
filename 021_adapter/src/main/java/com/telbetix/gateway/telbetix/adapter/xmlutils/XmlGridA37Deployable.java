/*
 * Renders a grid of A37 plugin deployables as text through a Velocity template. postInit runs once
 * after construction; it defines ten columns on a reusable table and loads the template from the
 * classpath, and getXml depends on both. Each getXml call empties the table and adds one row per
 * deployable in key order. Each row's status cells come from the matching service definition and
 * the WAR-existence map, and the filled table is merged into the template. The columns added in
 * postInit and the positions 0 to 9 read in getXml must change together.
 */
package com.telbetix.gateway.telbetix.adapter.xmlutils;

import com.telbetix.gateway.models.config.GtwMicroserviceConfig;
import com.telbetix.gateway.models.microservice.GtwMicroserviceDef;

import it.smea.transformer.smeupobj.TelbetixObject;
import it.smea.transformer.table.Column;
import it.smea.transformer.table.TelbetixTable;
import it.smea.transformer.table.TelbetixTableImpl;
import it.smea.transformer.table.TelbetixTableVelocityContext;

import java.io.StringWriter;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.annotation.PostConstruct;

import org.apache.velocity.Template;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;

public class XmlGridA37Deployable {

	/**
	 * Shared between postInit, which defines its columns, and getXml, which replaces all of its
	 * rows on every call.
	 */
	TelbetixTable table;
	/**
	 * Loaded once in postInit and merged again on each getXml call.
	 */
	Template template;

	/**
	 * Runs after the container constructs the bean; getXml dereferences both fields and throws a
	 * NullPointerException if this has not run.
	 */
	@PostConstruct
	public void postInit() {
		table = new TelbetixTableImpl();

		Column col = null;
		col = new Column();
		col.setCode("CONF");
		col.setText("Plugin");
		col.setTip("");
		col.setLun("10");
		col.setIO("O");
		col.setDpy("");
		col.setFill("");
		col.setAut("");
		col.setOgg("SESEZ.A37");
		// Columns are keyed by code, so a second column with the same code would replace the first
		// in the map.
		table.getColumnsMap().put(col.getCode(), col);

		col = new Column();
		col.setCode("TEXT");
		col.setText("Text");
		col.setTip("");
		col.setLun("50");
		col.setIO("O");
		col.setDpy("");
		col.setFill("");
		col.setAut("");
		col.setOgg("");
		table.getColumnsMap().put(col.getCode(), col);

		col = new Column();
		col.setCode("ARTIF");
		col.setText("Artifact");
		col.setTip("");
		col.setLun("50");
		col.setIO("O");
		col.setDpy("");
		col.setFill("");
		col.setAut("");
		col.setOgg("");
		table.getColumnsMap().put(col.getCode(), col);

		col = new Column();
		col.setCode("VERS");
		col.setText("Version");
		col.setTip("");
		col.setLun("50");
		col.setIO("O");
		col.setDpy("");
		col.setFill("");
		col.setAut("");
		col.setOgg("");
		table.getColumnsMap().put(col.getCode(), col);

		col = new Column();
		col.setCode("STATUS");
		col.setText("Status");
		col.setTip("");
		col.setLun("10");
		col.setIO("");
		col.setDpy("");
		col.setFill("");
		col.setAut("");
		col.setOgg("J4ICO");
		table.getColumnsMap().put(col.getCode(), col);

		col = new Column();
		col.setCode("ONLINE");
		col.setText("On-line");
		col.setTip("");
		col.setLun("10");
		col.setIO("");
		col.setDpy("");
		col.setFill("");
		col.setAut("");
		col.setOgg("J4ICO");
		table.getColumnsMap().put(col.getCode(), col);

		col = new Column();
		col.setCode("READY");
		col.setText("Registered");
		col.setTip("");
		col.setLun("10");
		col.setIO("");
		col.setDpy("");
		col.setFill("");
		col.setAut("");
		col.setOgg("J4ICO");
		table.getColumnsMap().put(col.getCode(), col);

		col = new Column();
		col.setCode("WAR");
		col.setText("File");
		col.setTip("");
		col.setLun("10");
		col.setIO("");
		col.setDpy("");
		col.setFill("");
		col.setAut("");
		col.setOgg("J4ICO");
		table.getColumnsMap().put(col.getCode(), col);

		col = new Column();
		col.setCode("EXT");
		col.setText("External");
		col.setTip("");
		col.setLun("10");
		col.setIO("");
		col.setDpy("");
		col.setFill("");
		col.setAut("");
		col.setOgg("V2SI/NO");
		table.getColumnsMap().put(col.getCode(), col);

		col = new Column();
		col.setCode("DELO");
		col.setText("Delocalized");
		col.setTip("");
		col.setLun("10");
		col.setIO("");
		col.setDpy("");
		col.setFill("");
		col.setAut("");
		col.setOgg("V2SI/NO");
		table.getColumnsMap().put(col.getCode(), col);

		// fetching template
		VelocityEngine ve = new VelocityEngine();
		// Templates are resolved from the classpath, so the leading slash in the template name is
		// a classpath location, not a file-system path.
		ve.setProperty("resource.loader", "classpath");
		ve.setProperty("classpath.resource.loader.class", ClasspathResourceLoader.class.getName());
		ve.init();

		// The template is read as UTF-8; a missing template makes Velocity throw here at startup
		// rather than on the first request.
		template = ve.getTemplate("/xmlDefaultGrid.vm", "UTF8");

	}

	/**
	 * deployables gives one row per key, services is looked up by that key prefixed with A37-, and
	 * warsExist is looked up by the trimmed key. An empty deployables map renders the template
	 * with no rows.
	 */
	public String getXml(Map<String, GtwMicroserviceConfig> deployables, Map<String, GtwMicroserviceDef> services,
			Map<String, Boolean> warsExist) {

		Map<String, TelbetixObject> r04 = null;

		table.getRows().clear();

		// Copying into a TreeMap orders the rows by key in natural string order and leaves the
		// caller's map untouched.
		Map<String, GtwMicroserviceConfig> dep = new TreeMap<>(deployables);

		for (Map.Entry<String, GtwMicroserviceConfig> e : dep.entrySet()) {

			// Each status cell starts at this code and switches to the second code only when its
			// check below passes.
			String actIco = "VO;COD_AGG;000011";
			String onlIco = "VO;COD_AGG;000011";
			String regIco = "VO;COD_AGG;000011";
			String warIco = "VO;COD_AGG;000011";

			String extIco = "";
			String delocIco = "";

			// For key ABC the lookup is A37-ABC; with no definition, the three service-driven
			// cells keep their defaults.
			GtwMicroserviceDef smdef = services.get("A37-" + e.getKey());

			if (smdef != null) {
				// Activated
				if (smdef.isActive()) {
					actIco = "VO;COD_AGG;000012";
				}
				// On-line
				onlIco = "VO;COD_AGG;000012";
				// Registered
				if (smdef.isReady()) {
					// The isReady result goes into the Registered column at position 6, while the
					// WAR check below feeds the File column at position 7.
					warIco = "VO;COD_AGG;000012";
				}
			}

			// The key is trimmed only for this lookup; the services lookup above uses the
			// untrimmed key.
			String fId = e.getKey().trim();

			// A key absent from warsExist keeps the default code, the same result as a false
			// entry.
			if (warsExist.containsKey(fId)) {
				boolean warExists = warsExist.get(fId);
				if (warExists) {
					regIco = "VO;COD_AGG;000012";
				}
			}

			// Only the exact string 1 marks a plugin as external; any other value leaves the cell
			// empty.
			if (e.getValue().getSez().getPluginExternal().equals("1")) {
				extIco = "1";
			}

			// A non-empty URL that does not contain localhost counts as delocalized; an empty URL
			// or one containing localhost leaves the cell empty.
			if (!(e.getValue().getSez().getPluginUrl().isEmpty()
					|| e.getValue().getSez().getPluginUrl().contains("localhost"))) {
				delocIco = "1";
			}

			r04 = new LinkedHashMap<String, TelbetixObject>();

			// Positions 0 to 3 carry the deployable key and its section's name, artifact and
			// version.
			r04.put(table.getColumn(0).getCode(), new TelbetixObject(";;" + e.getKey()));
			r04.put(table.getColumn(1).getCode(), new TelbetixObject(";;" + e.getValue().getSez().getName()));
			r04.put(table.getColumn(2).getCode(), new TelbetixObject(";;" + e.getValue().getSez().getPluginArtifact()));
			r04.put(table.getColumn(3).getCode(), new TelbetixObject(";;" + e.getValue().getSez().getPluginVersion()));

			r04.put(table.getColumn(4).getCode(), new TelbetixObject(";;" + actIco));
			r04.put(table.getColumn(5).getCode(), new TelbetixObject(";;" + onlIco));
			r04.put(table.getColumn(6).getCode(), new TelbetixObject(";;" + warIco));
			r04.put(table.getColumn(7).getCode(), new TelbetixObject(";;" + regIco));

			r04.put(table.getColumn(8).getCode(), new TelbetixObject(";;" + extIco));
			r04.put(table.getColumn(9).getCode(), new TelbetixObject(";;" + delocIco));

			table.getRows().add(r04);
		}

		TelbetixTableVelocityContext xmlGridContext = TelbetixTableVelocityContext.createTelbetixTableVelocityContext(table);
		xmlGridContext.put("providername", "");
		xmlGridContext.put("loa37", "");
		xmlGridContext.put("loSez", "");
		StringWriter writer = new StringWriter();

		template.merge(xmlGridContext, writer);

		return writer.toString();
	}
}
