/*
 * Builds and keeps named Logback loggers that write to rolling files in one logs folder, and
 * serves listing and deletion of that folder's files. init must run first: it reads the folder,
 * file names, pattern and rolling limits from properties, resets the shared logger map and creates
 * the default, error and warning loggers. getLogger then returns a logger from the map or creates
 * one on first use, while getLogList and removeLog read and change the same folder the rolling
 * appenders write to.
 */
package com.telbetix.gateway.logger.service;

import ch.qos.logback.classic.AsyncAppender;
import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.ConsoleAppender;
import ch.qos.logback.core.rolling.FixedWindowRollingPolicy;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.SizeBasedTriggeringPolicy;
import ch.qos.logback.core.util.FileSize;

import com.telbetix.gateway.commons.utilities.Utilities;

import it.smea.loocup.connector.reader.TelbeTixMessage;
import it.smea.transformer.fbk.FBKData;
import it.smea.transformer.smeupobj.TelbetixObject;
import it.smea.transformer.table.Column;
import it.smea.transformer.table.Row;
import it.smea.transformer.table.TelbetixTable;
import it.smea.transformer.table.TelbetixTableImpl;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.LoggerFactory;

@ApplicationScoped
public class LoggerManager {

	/**
	 * Static and keyed by lowercased, trimmed name; init replaces it with an empty map, so loggers
	 * made before are no longer found through it.
	 */
	private static Map<String, Logger> LOGGER_MAP;
	private String default_path;
	private String default_logName;
	private String default_errorName;
	private String default_warningName;
	private String patternAppender;
	/**
	 * Megabytes as text, joined with MB when the triggering policy is built; maxBackup is the
	 * highest index a rolled file gets.
	 */
	private String maxSize;
	private int maxBackup; 
	
    @Inject
    private Utilities utilities;
	
	public String getlogsPath() {
		return default_path;
	}
	
	public Logger getLogger() {
		return getLogger("");
	}

	public Logger getLogger(String name) {
		// This flag is true on every path, so loggers made through getLogger also print to the
		// console, unlike the three made directly in init.
		boolean consoleBoolean = true;
		// Names are normalized so that App and app with surrounding spaces map to one logger and
		// one file.
		name = name.toLowerCase().trim();
		name = name.trim();
		if (name.isEmpty()) {
			// init has already lowercased and trimmed the default names.
			name = default_logName;
			consoleBoolean = true;
		}
		
		Logger logger = null;

		// Lookup and creation share one lock, so two first calls for the same name cannot both
		// build appenders for it.
		synchronized (this) {
			logger = LOGGER_MAP.get(name);
			if (logger == null) {
				logger = createLogger(name, consoleBoolean);
			}
		}
		return logger;
	}

	/**
	 * The uuid selects an existing logger to record the request, else the default logger is
	 * used. A path outside the logs folder, or a
	 * failed delete, gives an error toast instead of an exception.
	 */
	public FBKData removeLog(String uuid, String file) {

		// A null uuid throws here; the request is logged before the path check, so refused deletes
		// are recorded too.
		Logger uuidLogger = LOGGER_MAP.get(uuid.toLowerCase().trim());
		(uuidLogger != null ? uuidLogger : getLogger()).info("Remove log file " + file);
	
		File logFile = new File(default_path + file);
		FBKData fbk = new FBKData();
		List<TelbeTixMessage> messages = new ArrayList<TelbeTixMessage>();

		// The && means delete runs only for a file inside the logs folder; a name resolving
		// elsewhere and a delete that fails both yield false and the error toast.
		boolean del = isInLogsPath(logFile) && logFile.delete();
		if (del) {
			// TOAST
			TelbeTixMessage message = new TelbeTixMessage(50, "INFO", "File log " + file + " removed", "");
			message.setMode(TelbeTixMessage.Mode.TN);
			message.setGravity(TelbeTixMessage.Gravity.INFO);
			messages.add(message);
		} else {
			// TOAST
			TelbeTixMessage message = new TelbeTixMessage(90, "INFO", "Error to remove file log " + file + ", consult the logs", "");
			message.setMode(TelbeTixMessage.Mode.TN);
			message.setGravity(TelbeTixMessage.Gravity.ERROR);
			messages.add(message);
		}

		fbk.setMessages(messages);
		
		return fbk;
	}
	
	private Logger createLogger(String name, boolean consoleBoolean) {
		
		LoggerContext lc = (LoggerContext) LoggerFactory.getILoggerFactory();
		Logger logger = (Logger) LoggerFactory.getLogger(name);

		// Console lines get the logger name in front, e.g. name app and pattern %msg%n give [app]
		// %msg%n, so output from several loggers can be told apart; the file encoder keeps the
		// bare pattern because each file belongs to one name.
		String PATTERN = "[" + name +  "] " + patternAppender;
		PatternLayoutEncoder consoleEncoder = new PatternLayoutEncoder();

		consoleEncoder.setPattern(PATTERN);
		consoleEncoder.setContext(lc);
		consoleEncoder.setCharset(StandardCharsets.UTF_8);
		// Each encoder is started before an appender uses it, as Logback requires.
		consoleEncoder.start();
		
		PatternLayoutEncoder fileEncoder = new PatternLayoutEncoder();
		fileEncoder.setPattern(patternAppender);
		fileEncoder.setContext(lc);
		fileEncoder.setCharset(StandardCharsets.UTF_8);
		fileEncoder.start();
		
		logger.addAppender(getRollingFileAppender(name, lc, fileEncoder));
		// TRACE lets every level through, and turning additivity off keeps events from also
		// reaching the root logger's appenders.
		logger.setLevel(Level.TRACE);
		logger.setAdditive(false);
		
		if (consoleBoolean) {
			logger.addAppender(getConsoleAppender(name, lc, consoleEncoder));
			logger.setLevel(Level.TRACE);
			logger.setAdditive(false);
		}
		// Stored before the first entry is written, so a later getLogger for this name returns it
		// instead of creating another.
		LOGGER_MAP.put(name, logger);
		logger.info("Logger creation: " + name.trim() + ".log");
		return logger;
	}

	/**
	 * Receives the console encoder from createLogger, the one with the name prefix.
	 */
	private ConsoleAppender<ILoggingEvent> getConsoleAppender(String name, LoggerContext lc, PatternLayoutEncoder fileEncoder) {

		ConsoleAppender<ILoggingEvent> consoleAppender = new ConsoleAppender<ILoggingEvent>();
		consoleAppender.setName(name);
		consoleAppender.setEncoder(fileEncoder);
		consoleAppender.setContext(lc);
		consoleAppender.start();
		
		return consoleAppender;
	}

	@SuppressWarnings("unused")
	private AsyncAppender getAsyncAppender(String name, LoggerContext lc) {
		
		AsyncAppender asyncAppender = new AsyncAppender();
		asyncAppender.setName(name);
		asyncAppender.setContext(lc);
		asyncAppender.start();
	
		return asyncAppender;
		
	}

	private RollingFileAppender<ILoggingEvent> getRollingFileAppender(String name, LoggerContext lc, PatternLayoutEncoder fileEncoder) {

		RollingFileAppender<ILoggingEvent> fileAppender = new RollingFileAppender<ILoggingEvent>();
		// The active file is the logs path plus name plus .log, e.g. /opt/app/logs/app.log, which
		// is why the path needs a trailing separator.
		fileAppender.setFile(default_path + name.trim() + ".log");
		fileAppender.setName(name);
		fileAppender.setEncoder(fileEncoder);
		fileAppender.setContext(lc);

		// On rollover the window shifts: with maxBackup 3, app.log becomes app.log.1, .1 becomes
		// .2, .2 becomes .3 and the old .3 is deleted.
		FixedWindowRollingPolicy fixedPolicy = new FixedWindowRollingPolicy();
		fixedPolicy.setFileNamePattern(default_path + name.trim() + ".log.%i");
		// The policy takes the active file name from its parent appender and is started before
		// that appender.
		fixedPolicy.setParent(fileAppender);
		fixedPolicy.setContext(lc);
		fixedPolicy.setMinIndex(1);
		fixedPolicy.setMaxIndex(maxBackup);
		fixedPolicy.start();

		SizeBasedTriggeringPolicy<ILoggingEvent> triggerPolicy = new SizeBasedTriggeringPolicy<>();
		triggerPolicy.setContext(lc);
		// Rolls when the active file passes this size, e.g. maxSize 10 gives 10MB.
		triggerPolicy.setMaxFileSize(FileSize.valueOf(maxSize + "MB"));
		triggerPolicy.start();

		fileAppender.setRollingPolicy(fixedPolicy);
		fileAppender.setTriggeringPolicy(triggerPolicy);
		fileAppender.start();

		return fileAppender;
	}

	public void init(Properties properties) {
		
        LOGGER_MAP = new ConcurrentHashMap<String, ch.qos.logback.classic.Logger>();
        
        // A path starting with $ names a system property: with $app.home set to /opt/app the path
        // becomes /opt/app/logs/; other values are used as given and must end with a separator. A
        // missing property throws NullPointerException here.
        if (properties.getProperty("gtwMicroservice.defaultLogPath").startsWith("$")) {
            default_path = System.getProperty(properties.getProperty("gtwMicroservice.defaultLogPath").substring(1)) + "/logs/";	
        } else {
        	default_path = properties.getProperty("gtwMicroservice.defaultLogPath");
        }
            
        // Lowercased and trimmed the same way getLogger normalizes names, so later lookups find
        // these loggers.
        default_logName = properties.getProperty("gtwMicroservice.defaultLogName").toLowerCase().trim();
        default_errorName = properties.getProperty("gtwMicroservice.defaultErrorName").toLowerCase().trim();
        default_warningName = properties.getProperty("gtwMicroservice.defaultWarningName").toLowerCase().trim();
        patternAppender =  properties.getProperty("gtwMicroservice.patternFileAppender");
        maxSize = properties.getProperty("gtwMicroservice.maxSizeFileAppender");
        // A value that is not an integer throws NumberFormatException and init stops before any
        // logger exists.
        maxBackup = Integer.parseInt(properties.getProperty("gtwMicroservice.maxBackupFileAppender"));
			
		// The three defaults are built directly with the console off; getLogger("") then finds the
		// default one already in the map.
		createLogger(default_logName, false);
		getLogger("").info("Set stdout");

		createLogger(default_errorName, false);
		getLogger(default_errorName).error("Set stderr");

		createLogger(default_warningName, false);
		getLogger(default_warningName).warn("Set stdwarn");
	}

	public TelbetixTable getLogList(LoggerService service, String requestHost, String requestPort) {
		
		Column column = null;
		TelbetixTable table = new TelbetixTableImpl();

		
		column = new Column();
		column.setCode("NAME");
		column.setText("Name");
		column.setTip("");
		column.setLun("50");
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

		column = new Column();
		column.setCode("LINK");
		column.setText("Link");
		column.setTip("");
		column.setLun("100");
		column.setIO("O");
		column.setDpy("");
		column.setFill("");
		column.setAut("");
		column.setOgg("J1URL");
		table.getColumnsMap().put(column.getCode(), column);

		column = new Column();
		column.setCode("PATH");
		column.setText("Path file");
		column.setTip("");
		column.setLun("100");
		column.setIO("H");
		column.setDpy("");
		column.setFill("");
		column.setAut("");
		column.setOgg("J1PATHFILE");
		table.getColumnsMap().put(column.getCode(), column);		

		column = new Column();
		column.setCode("VIEW");
		column.setText("View");
		column.setTip("");
		column.setLun("100");
		column.setIO("O");
		column.setDpy("");
		column.setFill("");
		column.setAut("");
		column.setOgg("J1URL");
		table.getColumnsMap().put(column.getCode(), column);
				
		Map<String, TelbetixObject> row = null;
		table.getRows().clear();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		SimpleDateFormat sdf1 = new SimpleDateFormat("HH:mm:ss");
		String ipAddress = "";
		String port = "8080";
		String envAddress = System.getenv("GTW_ADDRESS");
		String envPort = System.getenv("GTW_PORT");
		// The host comes from the request when given, else from GTW_ADDRESS when set and
		// non-empty, else from Utilities.getIp; the port likewise from the request, then GTW_PORT,
		// then 8080.
		if (requestHost != null) {
            ipAddress = requestHost;
		} else if (!(envAddress == null) && !(envAddress.isEmpty())) {
			ipAddress = envAddress;
		} else {
	        ipAddress = utilities.getIp(service);
		}
        if (requestPort != null) {
            port = requestPort;
        } else if (!(envPort == null) && !(envPort.isEmpty())) {
			port = envPort;
        } 

		// Only plain files become rows; directories in the folder are skipped.
		for (File file : getFiles(getlogsPath())) {
			if(!file.isDirectory()) {

				row = new LinkedHashMap<String, TelbetixObject>();

				// getColumn is read by index, so these eight puts must stay in the same order as
				// the column definitions above.
				row.put(table.getColumn(0).getCode(), new TelbetixObject(";;" + file.getName()));
				// Date and time come from lastModified, formatted in the JVM's default time zone.
				row.put(table.getColumn(1).getCode(), new TelbetixObject(";;" + sdf.format(file.lastModified())));
				row.put(table.getColumn(2).getCode(), new TelbetixObject(";;" + sdf1.format(file.lastModified())));
				// Rolled files show their index as the type, e.g. app.log.1 gives 1.
				row.put(table.getColumn(3).getCode(), new TelbetixObject(";;" + FilenameUtils.getExtension(file.getName())));
				// Integer division to whole KB: 1536 bytes gives 1, and files under 1024 bytes
				// give 0.
				row.put(table.getColumn(4).getCode(), new TelbetixObject(";;" + file.length() / 1024));
				// The link joins host, port, the gtw-logger services getlog prefix and the file
				// name; the VIEW column below builds the same link with viewlog.
				row.put(table.getColumn(5).getCode(), new TelbetixObject(";;" + "http://" + ipAddress.trim() + ":" + port.trim() + 
						"/gtw-logger" + "/api/services" + "/getlog/" + file.getName()));
				row.put(table.getColumn(6).getCode(), new TelbetixObject(";;" + file.getAbsolutePath()));
				row.put(table.getColumn(7).getCode(), new TelbetixObject(";;" + "http://" + ipAddress.trim() + ":" + port.trim() + 
						"/gtw-logger" + "/api/services" + "/viewlog/" + file.getName()));
											
				table.getRows().add(new Row(row));

			}
		}

		return table;
	}
	

	/**
	 * Same containment rule as the resource's check, but a canonicalization failure counts as
	 * outside, so removeLog refuses the delete.
	 */
	private boolean isInLogsPath(File file) {
		try {
			Path base = new File(default_path == null ? "" : default_path).getCanonicalFile().toPath();
			Path target = file.getCanonicalFile().toPath();
			return target.startsWith(base) && !target.equals(base);
		} catch (IOException e) {
			return false;
		}
	}

	private File[] getFiles(String path) {
		File folder = new File(path);
		// listFiles gives null when the path is not a readable folder, and the sort then throws
		// NullPointerException; otherwise files sort by path name, so app.log comes before
		// app.log.1.
		File[] files = folder.listFiles();
		Arrays.sort(files);

		return files;
	}
		
}
