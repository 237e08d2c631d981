/*
 * Produces two kinds of template output for log files: a grid listing a folder's files, and a page
 * holding one file's text. postInit must run first; it defines eight columns on a reusable table
 * and loads both templates from the classpath. getXmlList empties the table and adds one row per
 * regular file in sorted order, with download and view links built from the gateway's address and
 * port. getXmlFile reads one file through getContent, which wraps it for embedding, and merges the
 * result into the text template.
 */
package com.telbetix.gateway.telbetix.adapter.xmlutils;

import com.telbetix.gateway.commons.microservice.impl.MicroserviceImpl;
import com.telbetix.gateway.commons.utilities.Utilities;

import it.smea.transformer.smeupobj.TelbetixObject;
import it.smea.transformer.table.Column;
import it.smea.transformer.table.TelbetixTable;
import it.smea.transformer.table.TelbetixTableImpl;
import it.smea.transformer.table.TelbetixTableVelocityContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.apache.commons.io.FilenameUtils;
import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;

public class XmlGridLogs {

	TelbetixTable table;
	/**
	 * Grid template used by getXmlList.
	 */
	Template template_list;
	/**
	 * Text template used by getXmlFile.
	 */
	Template template_file;

	/**
	 * Path segment shared by the download and view links built in getXmlList.
	 */
	private static String apiPath = "/api/services";

	@PostConstruct
	public void postInit() {
		table = new TelbetixTableImpl();

		Column col = null;
		col = new Column();
		col.setCode("NAME");
		col.setText("Name");
		col.setTip("");
		col.setLun("30");
		col.setIO("O");
		col.setDpy("");
		col.setFill("");
		col.setAut("");
		col.setOgg("");
		table.getColumnsMap().put(col.getCode(), col);

		col = new Column();
		col.setCode("DATE");
		col.setText("Date");
		col.setTip("");
		col.setLun("10");
		col.setIO("O");
		col.setDpy("");
		col.setFill("");
		col.setAut("");
		col.setOgg("D8*YYMD");
		table.getColumnsMap().put(col.getCode(), col);

		col = new Column();
		col.setCode("TIME");
		col.setText("Time");
		col.setTip("");
		col.setLun("10");
		col.setIO("O");
		col.setDpy("");
		col.setFill("");
		col.setAut("");
		col.setOgg("I12");
		table.getColumnsMap().put(col.getCode(), col);

		col = new Column();
		col.setCode("TYPE");
		col.setText("Type");
		col.setTip("");
		col.setLun("10");
		col.setIO("O");
		col.setDpy("");
		col.setFill("");
		col.setAut("");
		col.setOgg("");
		table.getColumnsMap().put(col.getCode(), col);

		col = new Column();
		col.setCode("SIZE");
		col.setText("Size");
		col.setTip("");
		col.setLun("10");
		col.setIO("O");
		col.setDpy("");
		col.setFill("");
		col.setAut("");
		col.setOgg("NR");
		table.getColumnsMap().put(col.getCode(), col);

		col = new Column();
		col.setCode("LINK");
		col.setText("Link");
		col.setTip("");
		col.setLun("100");
		col.setIO("O");
		col.setDpy("");
		col.setFill("");
		col.setAut("");
		col.setOgg("J1URL");
		table.getColumnsMap().put(col.getCode(), col);

		col = new Column();
		col.setCode("PATH");
		col.setText("Path file");
		col.setTip("");
		col.setLun("100");
		col.setIO("H");
		col.setDpy("");
		col.setFill("");
		col.setAut("");
		col.setOgg("J1PATHFILE");
		table.getColumnsMap().put(col.getCode(), col);

		col = new Column();
		col.setCode("VIEW");
		col.setText("View");
		col.setTip("");
		col.setLun("100");
		col.setIO("O");
		col.setDpy("");
		col.setFill("");
		col.setAut("");
		col.setOgg("J1URL");
		table.getColumnsMap().put(col.getCode(), col);

		// fetching template
		VelocityEngine ve = new VelocityEngine();
		ve.setProperty("resource.loader", "classpath");
		ve.setProperty("classpath.resource.loader.class", ClasspathResourceLoader.class.getName());
		ve.init();
		// Both templates come from one engine configured for the classpath and are read as UTF-8.
		template_list = ve.getTemplate("/xmlDefaultGrid.vm", "UTF8");

		template_file = ve.getTemplate("/xmlDefaultTxt.vm", "UTF8");
	}

	/**
	 * Lists the files of path as grid rows. Rows from the previous call are cleared first, since
	 * the table is shared by every call on this instance.
	 */
	public String getXmlList(MicroserviceImpl service, String path, Utilities utilities) {

		Map<String, TelbetixObject> r04 = null;

		table.getRows().clear();

		// Both formats render the file's last-modified milliseconds in the JVM's default time
		// zone. The date is eight digits, year then month then day, and the time looks like
		// 14:05:09.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd");
		SimpleDateFormat simpleTimeFormat = new SimpleDateFormat("HH:mm:ss");

		String address = "";
		String port = "8080";
		// The address comes from GTW_ADDRESS when it is non-empty, otherwise from utilities.getIp
		// for this service. The port stays 8080 unless GTW_PORT holds a non-empty value.
		String env_address = System.getenv("GTW_ADDRESS");
		String env_port = System.getenv("GTW_PORT");

		if (env_address != null && !env_address.isEmpty()) {
			address = env_address;
		} else {
			address = utilities.getIp(service);
		}
		if (env_port != null && !env_port.isEmpty()) {
			port = env_port;
		}
		// Directories are skipped, and a path that cannot be listed yields no rows rather than an
		// error.
		for (File f : this.getFiles(path)) {
			if (!f.isDirectory()) {
				r04 = new LinkedHashMap<String, TelbetixObject>();
				r04.put(table.getColumn(0).getCode(), new TelbetixObject(";;" + f.getName()));
				r04.put(table.getColumn(1).getCode(),
						new TelbetixObject(";;" + simpleDateFormat.format(f.lastModified())));
				r04.put(table.getColumn(2).getCode(),
						new TelbetixObject(";;" + simpleTimeFormat.format(f.lastModified())));
				r04.put(table.getColumn(3).getCode(), new TelbetixObject(";;" + FilenameUtils.getExtension(f.getName())));
				// Integer division gives whole kilobytes, rounded down: 1500 bytes shows 1 and 500
				// bytes shows 0.
				r04.put(table.getColumn(4).getCode(), new TelbetixObject(";;" + (f.length() / 1024)));
				r04.put(table.getColumn(5).getCode(), new TelbetixObject(";;" + "http://" + address.trim() + ":" + port.trim() + "/gtw-logger" + apiPath + "/getlog/" + f.getName()));
				r04.put(table.getColumn(6).getCode(), new TelbetixObject(";;" + f.getAbsolutePath()));
				// Uses the same base as the link column, but ends in viewlog instead of getlog.
				r04.put(table.getColumn(7).getCode(), new TelbetixObject(";;" + "http://" + address.trim() + ":" + port.trim() + "/gtw-logger" + apiPath + "/viewlog/" + f.getName()));
				table.getRows().add(r04);
			}
		}

		TelbetixTableVelocityContext context = TelbetixTableVelocityContext.createTelbetixTableVelocityContext(table);
		StringWriter writer = new StringWriter();
		template_list.merge(context, writer);
		return writer.toString();
	}
	
	/**
	 * Whatever getContent returns, including an empty string after a failure, is placed in the
	 * template under the key content.
	 */
	public String getXmlFile(MicroserviceImpl service, String pathFile) {
		VelocityContext context = new VelocityContext();	
		StringWriter writer = new StringWriter();
		context.put("content", getContent(service, pathFile));
		template_file.merge(context, writer);
		return writer.toString();
	}
	
	/**
	 * Builds a single string: a CDATA section holding an HTML pre block, with a </br> tag after
	 * each line.
	 */
	private String getContent(MicroserviceImpl service, String pathFile) {
		String content = "";
		try {
			FileInputStream fileInputStream = new FileInputStream(new File(pathFile));
			content = "<![CDATA[<html><body><pre>";
			BufferedReader bufferedReader = null;
			// No charset is given, so bytes are decoded with the platform default charset.
			bufferedReader = new BufferedReader(new InputStreamReader(fileInputStream));
			String readLine = "";
			while ((readLine = bufferedReader.readLine()) != null) {
				// keep the CDATA section intact when the log contains its terminator
				readLine = readLine.replace("]]>", "]]]]><![CDATA[>");
				content += readLine + "</br>";
			}
			content += "</pre></body></html>]]>";
			fileInputStream.close();
			bufferedReader.close();
		} catch (Exception e) {
			service.logError(e);
		}
		return content;
	}

	/**
	 * Returns the entries of path sorted by pathname. listFiles gives null when path is not a
	 * readable directory, and that becomes an empty array.
	 */
	private File[] getFiles(String path) {
		File folder = new File(path);
		File[] listOfFiles = folder.listFiles();
		if (listOfFiles == null) {
			return new File[0];
		}
		Arrays.sort(listOfFiles);
		return listOfFiles;
	}

}
