/*
 * Keeps the gateway-wide session identity, per-user sessions and the listing of uploaded template
 * archives. initIdSessionGateway must run first: it sets the gateway id and startup timestamp that
 * createNewSession puts into its XML reply. Each new session is stored in a concurrent map under a
 * fresh id from newIdSession and read back with getSession. The template methods build
 * TelbetixTables for the upload folder's .war and .jar files and for the upload URL.
 * removeTemplate deletes one file from that folder.
 */
package com.telbetix.gateway.resource.service;

import com.telbetix.gateway.commons.config.ConfigHelper;
import com.telbetix.gateway.models.microservice.GtwMicroserviceDef;
import com.telbetix.gateway.resource.session.GtwSession;
import com.telbetix.gateway.resource.utilities.RandomString;
import com.telbetix.internalservices.file.commons.system.OsType;

import it.smea.transformer.smeupobj.TelbetixObject;
import it.smea.transformer.table.Column;
import it.smea.transformer.table.Row;
import it.smea.transformer.table.TelbetixTable;
import it.smea.transformer.table.TelbetixTableImpl;

import java.io.File;
import java.io.FilenameFilter;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.enterprise.context.ApplicationScoped;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Session and template manager class
 *
 */
@ApplicationScoped
public class ResourceManager {

	/** Session */
	String idSessionGateway;
	String timeStampSessionGateway;
	/**
	 * A ConcurrentHashMap because this application-scoped bean is shared across requests. Keys are
	 * ids from newIdSession, and the map rejects null keys and values.
	 */
	Map<String, GtwSession> sessionsMap = new ConcurrentHashMap<>();

	/** Path: server and template */
	private static final String PATH_UPLOAD = ConfigHelper.CONFIG_BASEPLUGINSTEMPLATE;

	/** Logger component */
	private static final Logger LOGGER = LoggerFactory.getLogger(ResourceManager.class);

	/**
	 * Method that initializes session variables
	 */
	public void initIdSessionGateway() {
		// Calling this again replaces the gateway id and timestamp. That changes what later
		// createNewSession replies and TIMESTAMP and SESSIONCODE requests return.
		RandomString gen = new RandomString(32, new SecureRandom());
		this.idSessionGateway = gen.nextString();
		this.timeStampSessionGateway = getTimestampServer();

		LOGGER.info("Resource Manager init. Session start: " + this.timeStampSessionGateway);

	}

	public String getIdSessionGateway() {
		return idSessionGateway;
	}

	public String getTimeStampSessionGateway() {
		return timeStampSessionGateway;
	}

	/**
	 * Each call builds a fresh id that is not checked against sessionsMap. A repeated id would
	 * replace the earlier session when createNewSession stores it.
	 */
	public String newIdSession() {
		RandomString gen = new RandomString(14, new SecureRandom());
		return gen.nextString();
	}

	/**
	 * @param user username
	 * @return Session hash code
	 */
	public String createNewSession(String user) {

		// If initIdSessionGateway has not run, time and hash32 are null and the XML carries the
		// text null in those attributes.
		String time = getTimeStampSessionGateway();
		String hash14 = newIdSession();
		String hash32 = getIdSessionGateway();

		GtwSession session = new GtwSession();
		session.setSession(hash14);
		session.setUser(user);
		session.setDevice("");
		session.setEnvironment("");
		session.setPassword("");
		session.setServer("");

		this.sessionsMap.put(hash14, session);

		// Only the user name is XML-escaped; the generated ids and timestamp go in unchanged. A
		// user a<b appears as USER="a&lt;b".
		String xml = "<Base>\n<Oggetto Codice=\"" + hash14 + "\" J8_HASH_KEY=\"" + hash32 + "\" ProviderTime=\"" + time
				+ "\" USER=\"" + StringEscapeUtils.escapeXml(user)
				+ "\"/>\n<Messaggi>\n<Messaggio Testo=\"\" Livello=\"20\" Tipo=\"INFO\"/>\n<Messaggio Testo=\"\" Livello=\"20\" Tipo=\"INFO\"/>\n<Esito Stato=\"OK\"/>\n</Messaggi>\n</Base>";

		return xml;
	}

	/**
	 * Returns null for an unknown id; a null id throws NullPointerException, as ConcurrentHashMap
	 * does.
	 */
	public GtwSession getSession(String idSession) {
		return this.sessionsMap.get(idSession);
	}

	/*
	 * Methods for upload file.
	 */
	/**
	 * @return Path upload
	 */
	public String getUploadPath() {
		String path = PATH_UPLOAD;
		// On Windows each OsType.UNIX_LIKE separator is replaced by the WINDOWS_LIKE one. On other
		// systems the configured path is returned as is.
		if (SystemUtils.IS_OS_WINDOWS) {
			path = path.replace(OsType.UNIX_LIKE.getSeparator(), OsType.WINDOWS_LIKE.getSeparator());
		}
		return path;
	}

	/**
	 * Method which returns a list of templates uploaded on the server
	 * 
	 * @return a TelbetixTable containing file information presents on the WebApp
	 *         server
	 */
	public TelbetixTable getTemplateList() {
		// Five columns are added in this order: NAME, DATE, TIME, TYPE and SIZE. The row loop
		// reads them back with getColumn(0) to getColumn(4), so both places must change together.
		TelbetixTable table = new TelbetixTableImpl();
		Column column = null;

		// columns object is inserted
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

		// rows object is filled
		Map<String, TelbetixObject> row = null;

		table.getRows().clear();
		// Local formatters because SimpleDateFormat is not thread-safe. DATE gets yyyyMMdd and
		// TIME gets HH:mm:ss from the same lastModified value.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		SimpleDateFormat sdf1 = new SimpleDateFormat("HH:mm:ss");

		// Lists the raw CONFIG_BASEPLUGINSTEMPLATE path, not getUploadPath's converted one. A
		// missing folder gives an empty table rather than an error.
		for (File file : getFiles(ConfigHelper.CONFIG_BASEPLUGINSTEMPLATE)) {
			if (!file.isDirectory()) {
				row = new LinkedHashMap<>();
				row.put(table.getColumn(0).getCode(), new TelbetixObject(";;" + file.getName()));
				row.put(table.getColumn(1).getCode(), new TelbetixObject(";;" + sdf.format(file.lastModified())));
				row.put(table.getColumn(2).getCode(), new TelbetixObject(";;" + sdf1.format(file.lastModified())));
				row.put(table.getColumn(3).getCode(), new TelbetixObject(";;" + FilenameUtils.getExtension(file.getName())));
				// Size is whole kilobytes by integer division: 2047 bytes gives 1, and anything
				// under 1024 bytes gives 0.
				row.put(table.getColumn(4).getCode(), new TelbetixObject(";;" + file.length() / 1024));

				table.getRows().add(new Row(row));
			}
		}

		return table;
	}

	/**
	 * @param definition MS configuration
	 * @return Url upload
	 */
	public TelbetixTable getUploadPathTemplate(GtwMicroserviceDef definition) {
		TelbetixTable table = new TelbetixTableImpl();
		Column column = null;

		// columns object is inserted
		column = new Column();
		column.setCode("NAME");
		column.setText("Nome");
		column.setTip("");
		column.setLun("20");
		column.setIO("O");
		column.setDpy("");
		column.setFill("");
		column.setAut("");
		column.setOgg("");
		table.getColumnsMap().put(column.getCode(), column);

		column = new Column();
		column.setCode("VALUE");
		column.setText("Valore");
		column.setTip("");
		column.setLun("100");
		column.setIO("O");
		column.setDpy("");
		column.setFill("");
		column.setAut("");
		column.setOgg("");
		table.getColumnsMap().put(column.getCode(), column);

		// rows object is filled
		Map<String, TelbetixObject> row = null;

		table.getRows().clear();
		String ipAddress = "";
		String port = "8080";
		String envAddress = System.getenv("GTW_ADDRESS");
		String envPort = System.getenv("GTW_PORT");

		// GTW_ADDRESS and GTW_PORT count as unset when missing or empty, which gives localhost and
		// 8080. A blank but non-empty value is trimmed to nothing in the URL. With only
		// GTW_PORT=9090 set, the host part is localhost:9090, followed by
		// /gtw-resource-manager/api/services.
		if (envAddress != null && !envAddress.isEmpty()) {
			ipAddress = envAddress;
		}
		// fallback when no address is configured
		else {
			ipAddress = "localhost";
		}

		if (envPort != null && !envPort.isEmpty()) {
			port = envPort;
		}

		String url = "http://" + ipAddress.trim() + ":" + port.trim() + "/gtw-resource-manager";
		row = new LinkedHashMap<>();
		row.put(table.getColumn(0).getCode(), new TelbetixObject(";;FILEPATH"));
		row.put(table.getColumn(1).getCode(), new TelbetixObject(";;" + url + "/api/services"));

		table.getRows().add(new Row(row));

		return table;
	}

	/**
	 * @param path path
	 * @return Files in path
	 */
	private File[] getFiles(String path) {

		File folder = new File(path);

		/**
		 * FilenameFilter to select .war and .jar files
		 */
		FilenameFilter txtFileFilter = new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				// Case-insensitive match on the ending, so app.WAR and lib.Jar pass and notes.txt
				// does not.
				if (name.toUpperCase().endsWith(".WAR") || name.toUpperCase().endsWith(".JAR"))
					return true;
				else
					return false;
			}
		};

		File[] files = folder.listFiles(txtFileFilter);
		// listFiles returns null when the path is not a directory or an I/O error occurs.
		// Returning an empty array keeps getTemplateList's loop free of null checks.
		if (files == null) {
			return new File[0];
		}
		// File.compareTo orders by pathname, case-sensitively on Unix and not on Windows, which
		// sets the row order.
		Arrays.sort(files);
		return files;
	}

	/**
	 * Method that generates the current date in the format yyyyMMddHHmmss
	 * 
	 * @return current date
	 */
	private String getTimestampServer() {

		SimpleDateFormat greenwichTimeFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		Date d = new Date();
		return greenwichTimeFormat.format(d);
	}

	/**
	 * @param template template name
	 * @return Template remove flag
	 */
	public boolean removeTemplate(String template) {
		boolean ret = false;
		// only plain file names inside the upload folder can be removed
		if (template != null && (template.contains("/") || template.contains("\\") || template.contains(".."))) {
			return false;
		}
		// The name is appended to PATH_UPLOAD with no separator added, so the target lands inside
		// the folder only if that constant ends with one. The method returns false when the file
		// is missing, when delete fails or when the name was refused above.
		File wFile = new File(PATH_UPLOAD + template);
		if (wFile.exists()) {
			ret = wFile.delete();
		}
		return ret;
	}

}
