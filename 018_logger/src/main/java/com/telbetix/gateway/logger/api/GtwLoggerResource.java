/*
 * Exposes the logs folder over HTTP under the services path: one call returns the folder path, one
 * lists its files as a JSON table, two stream a single file back either as a download or inline as
 * UTF-8 text, and one deletes a file and answers with a JSON feedback message. The read calls take
 * the file name from the URL, append it to the folder path from LoggerManager, and open the file
 * only if it resolves to somewhere inside that folder; the delete call passes the name to
 * LoggerManager.removeLog.
 */
package com.telbetix.gateway.logger.api;

import com.telbetix.gateway.commons.api.AbstractResource;
import com.telbetix.gateway.commons.transformer.DataTransformer;
import com.telbetix.gateway.logger.service.LoggerManager;
import com.telbetix.gateway.logger.service.LoggerService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("services")
public class GtwLoggerResource extends AbstractResource {

	@Inject
	LoggerManager manager;

	@Inject
	LoggerService service;

	@Inject
	DataTransformer transformer;

	private static final Logger LOGGER = LoggerFactory.getLogger(GtwLoggerResource.class);

	@Path("/logspath")
	@GET
	public String getname() {
		return manager.getlogsPath();
	}

	@Path("/logList")
	@GET
	public void logList(@Context HttpServletRequest requestHttp, @Context HttpServletResponse responseHttp) {
		responseHttp.setStatus(HttpURLConnection.HTTP_OK);
		responseHttp.setContentType(MediaType.APPLICATION_JSON);
		try {
			// Passes the host and port the request arrived on, so the listing's download and view
			// links point back at the address the caller used.
			responseHttp.getWriter().print(transformer.TelbetixTableToJson(
					manager.getLogList(service, requestHttp.getServerName(), Integer.toString(requestHttp.getServerPort())), false));
			responseHttp.flushBuffer();
		} catch (IOException e) {
			responseHttp.setStatus(HttpURLConnection.HTTP_BAD_REQUEST);
			LOGGER.error("", e);
		}
	}

    @GET
    @Path("/getlog/{id}")
    public void getLogFile(@PathParam("id") String logFile, 
    		@Context HttpServletResponse responseHttp) throws Exception {
    	// The name is appended directly, so the logs path must end with a separator; a name such
    	// as ../conf/app.properties resolves outside the folder and is rejected below before any
    	// stream is opened.
    	String path = manager.getlogsPath() + logFile;
		File file = new File(path);
		if (!isInLogsPath(manager.getlogsPath(), file)) {
			throw new FileNotFoundException("File '" + logFile + "' does not exist");
		}
		// Headers are set only once the file has opened, so a missing file or a directory makes
		// openInputStream throw before anything is written; the try block closes the stream after
		// the copy.
		try (InputStream myStream = FileUtils.openInputStream(file)) {
		
		    responseHttp.addHeader("Content-disposition","attachment; filename=" + logFile);
		    responseHttp.setContentType("text/plain");
			IOUtils.copy(myStream, responseHttp.getOutputStream());
			responseHttp.flushBuffer();
		}
    }

	@GET
    @Path("/viewlog/{id}")
    public void viewFile(@PathParam("id") String logFile, 
    		@Context HttpServletResponse responseHttp) throws Exception {
    	String path = manager.getlogsPath() + logFile;
    	File file = new File(path);
		if (!isInLogsPath(manager.getlogsPath(), file)) {
			throw new FileNotFoundException("File '" + logFile + "' does not exist");
		}
		try (InputStream myStream = FileUtils.openInputStream(file)) {
        
		    // Same checks as getLogFile; the inline disposition and UTF-8 encoding let a browser
		    // show the text instead of saving it.
		    responseHttp.addHeader("Content-disposition","inline; filename=" + logFile);
		    responseHttp.setContentType("text/plain");
		    responseHttp.setCharacterEncoding("UTF-8");
			IOUtils.copy(myStream, responseHttp.getOutputStream());
			responseHttp.flushBuffer();
		}
    }
		
	@GET
	@Path("/deleteLogFile/{uuid}/{id}")
	public void deleteLogFile(@PathParam("uuid") String uuid, @PathParam("id") String logFile,
			@Context HttpServletResponse responseHttp) throws Exception {
		responseHttp.setStatus(HttpURLConnection.HTTP_OK);
		responseHttp.setContentType(MediaType.APPLICATION_JSON);
		try {
			responseHttp.getWriter().print(transformer.FBKToJson(manager.removeLog(uuid, logFile)));
			responseHttp.flushBuffer();
		} catch (IOException e) {
			responseHttp.setStatus(HttpURLConnection.HTTP_BAD_REQUEST);
			LOGGER.error("", e);
		}
	}

	/**
	 * Both paths are made canonical, which resolves .. parts and symbolic links, then compared by
	 * name elements: with base /data/logs, /data/logs/app.log passes, while /data/logs itself and
	 * /data/logsold/x.log fail.
	 */
	private static boolean isInLogsPath(String basePath, File file) throws IOException {
		java.nio.file.Path base = new File(basePath == null ? "" : basePath).getCanonicalFile().toPath();
		java.nio.file.Path target = file.getCanonicalFile().toPath();
		return target.startsWith(base) && !target.equals(base);
	}
		
	
}
