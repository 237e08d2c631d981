/*
 * Serves the HTTP endpoints under the "services" path and writes nearly every reply straight to
 * the servlet response rather than returning it. The endpoints cover four areas: session checks
 * and creation, uploads of JAR or WAR archives, handling of template files in a configured base
 * directory, and a text command passed to the file manager. Both upload flows use the same steps
 * in the same order: take the base name, require a JAR or WAR extension, refuse a name that
 * already exists in the upload path, then hand the part stream to the stream manager.
 * uploadFileProvider reports a failure by sending an HTTP error and returning false. uploadFile
 * instead gathers feedback messages, which uploadTemplate turns into JSON. writeConfigTable
 * renders a microservice's settings as an HTML form.
 */
package com.telbetix.gateway.resource.api;

import com.google.gson.JsonObject;
import com.telbetix.gateway.commons.api.AbstractResource;
import com.telbetix.gateway.commons.config.ConfigHelper;
import com.telbetix.gateway.commons.microservice.impl.MicroserviceImpl;
import com.telbetix.gateway.commons.transformer.DataTransformer;
import com.telbetix.gateway.resource.service.FileManager;
import com.telbetix.gateway.resource.service.ResourceManager;
import com.telbetix.internalservices.file.commons.system.SystemEnv;
import com.telbetix.internalservices.file.handler.StreamManager;

import it.smea.loocup.connector.reader.TelbeTixMessage;
import it.smea.transformer.fbk.FBKData;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("services")
public class GtwResource extends AbstractResource {

	/**
	 * Supplies new sessions, the template list, template removal and the upload directory used by
	 * both upload flows.
	 */
	@Inject
	ResourceManager manager;

	/**
	 * Used only by testFun.
	 */
	@Inject
	FileManager fileManager;

	/**
	 * Writes each accepted upload stream into the manager's upload directory under the sanitized
	 * name.
	 */
	@Inject
	private StreamManager streamManager;

	/**
	 * Converts the template table and the upload feedback into JSON text.
	 */
	@Inject
	private DataTransformer transformer;

	private static final Logger LOGGER = LoggerFactory.getLogger(GtwResource.class);

	/**
	 * Has two modes: a non-blank "check" parameter gets a bare "OK", and any other request creates
	 * a session and receives its XML.
	 */
	@Path("/AuthenticateService")
	@GET
	public void authenticateService(@Context HttpServletRequest requestHttp, @Context HttpServletResponse responseHttp) {
		ServletOutputStream outputStream = null;
		String sessionCode = requestHttp.getParameter("check");
		// A "check" value of only spaces counts as absent and falls through to session creation.
		if (sessionCode != null && !sessionCode.trim().isEmpty()) {
			try {
				outputStream = responseHttp.getOutputStream();
				outputStream.print("OK");
				outputStream.flush();
			} catch (IOException e) {
				GtwResource.LOGGER.error("", e);
			} finally {
				if (outputStream != null) {
					try {
						outputStream.close();
					} catch (IOException e) {
						GtwResource.LOGGER.error("", e);
					}
				}
			}
			// Returning here keeps a check request from also creating a session.
			return;
		}
		String user = requestHttp.getParameter("usr");
		// A missing "usr" is passed to createNewSession as null; otherwise the name is
		// upper-cased, so "abc" becomes "ABC".
		if (user != null) {
			user = user.toUpperCase();
		}
		String xml = manager.createNewSession(user);

		responseHttp.setContentType("application/xml");
		try {
			outputStream = responseHttp.getOutputStream();
			outputStream.print(xml);
			outputStream.flush();
		} catch (IOException e) {
			GtwResource.LOGGER.error("", e);
		} finally {
			// The stream stays null if getOutputStream threw, so it is closed only when it was
			// actually obtained.
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException e) {
					GtwResource.LOGGER.error("", e);
				}
			}
		}
	}

	/**
	 * On a false result the helper has already sent a 400 error, so nothing more may be written
	 * here.
	 */
	@Path("/UploadService")
	@POST
	public void uploadService(@Context HttpServletRequest requestHttp, @Context HttpServletResponse responseHttp) {
		ServletOutputStream outputStream = null;

		if (!uploadFileProvider(requestHttp, responseHttp))
			return;

		// Success reply: the declared encoding is ISO-8859-1 and Tipo is "OK"; every other message
		// attribute is empty.
		String xml = getXmlMessage("ISO-8859-1", "File caricato", "", "", "OK", "", "");
		responseHttp.setStatus(200);
		responseHttp.setContentType("application/xml");
		try {
			outputStream = responseHttp.getOutputStream();
			outputStream.print(xml);
			outputStream.flush();
		} catch (IOException e) {
			GtwResource.LOGGER.error("", e);
		} finally {
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException e) {
					GtwResource.LOGGER.error("", e);
				}
			}
		}
	}

	@Path("/listTemplates")
	@GET
	public void listTemplates(@Context HttpServletResponse responseHttp) {
		responseHttp.setStatus(200);
		responseHttp.setContentType("application/json");
		try {
			// The false flag is passed unchanged to the transformer together with the manager's
			// template table.
			responseHttp.getWriter().print(transformer.TelbetixTableToJson(manager.getTemplateList(), false));
			responseHttp.flushBuffer();
		} catch (IOException e) {
			// By the servlet API, a status set after the body has been committed is ignored, so
			// this 400 applies only if nothing was flushed yet.
			responseHttp.setStatus(400);
			GtwResource.LOGGER.error("", e);
		}
	}

	/**
	 * The status is 400 when any feedback message has ERROR gravity, but the FBK JSON body is
	 * written either way.
	 */
	@Path("/uploadTemplate")
	@POST
	public void uploadTemplate(@Context HttpServletRequest requestHttp, @Context HttpServletResponse responseHttp) {
		responseHttp.setStatus(200);
		responseHttp.setContentType("application/json");
		FBKData fbk = new FBKData();
		try {
			fbk.setMessages(uploadFile(requestHttp, responseHttp));
			for (TelbeTixMessage messageRec : fbk.getMessages()) {
				// One ERROR is enough to decide, so the loop stops there; an empty message list
				// leaves the status at 200.
				if (messageRec.getGravity().equals(TelbeTixMessage.Gravity.ERROR)) {
					responseHttp.setStatus(400);
					break;
				}
			}
			responseHttp.getWriter().print(transformer.FBKToJson(fbk));
			responseHttp.flushBuffer();

		} catch (Exception e) {
			responseHttp.setStatus(400);
			GtwResource.LOGGER.error("", e);
		}

	}

	/**
	 * Maps the boolean from removeTemplate to 200 with message "OK" or 400 with "KO".
	 */
	@Path("/deleteTemplate/{template}")
	@GET
	public void deleteTemplate(@PathParam("template") String template, @Context HttpServletResponse responseHttp) {

		JsonObject jsonObject = new JsonObject();
		if (manager.removeTemplate(template)) {
			responseHttp.setStatus(200);
			jsonObject.addProperty("message", "OK");
		} else {
			responseHttp.setStatus(400);
			jsonObject.addProperty("message", "KO");
		}
		responseHttp.setContentType("application/json");
		try {
			responseHttp.getWriter().print(jsonObject);
			responseHttp.flushBuffer();
		} catch (IOException e) {
			responseHttp.setStatus(400);
			GtwResource.LOGGER.error("", e);
		}
	}

	@GET
	@Path("/downloadTemplate/{template}")
	public void downloadTemplate(@PathParam("template") String template, @Context HttpServletResponse responseHttp)
			throws Exception {

		// The template name is appended directly to the base directory constant, so the result
		// depends on how that constant ends.
		String path = ConfigHelper.CONFIG_BASEPLUGINSTEMPLATE + template;
		File file = new File(path);
		// Containment is checked before existence, so a name such as "../x" is reported as not
		// valid without revealing whether that file exists.
		if (!isInsideBase(new File(ConfigHelper.CONFIG_BASEPLUGINSTEMPLATE), file)) {
			responseHttp.setStatus(400);
			responseHttp.flushBuffer();
			LOGGER.error("Template " + template + " not valid!");
			return;
		}
		if (!file.exists()) {
			responseHttp.setStatus(400);
			responseHttp.flushBuffer();
			LOGGER.error("Template " + template + " not exist!");
			return;
		}
		// Status and headers are set before the copy, because once the body is written and
		// committed they can no longer change; try-with-resources closes the file.
		try (InputStream myStream = FileUtils.openInputStream(file)) {
			responseHttp.setStatus(200);
			responseHttp.addHeader("Content-disposition", "attachment; filename=" + template);
			responseHttp.setContentType("text/plain");

			IOUtils.copy(myStream, responseHttp.getOutputStream());
			responseHttp.flushBuffer();
		}

	}

	/**
	 * True only when the file's canonical path lies strictly below the base. Canonical form
	 * resolves ".." and symbolic links before the comparison.
	 */
	private static boolean isInsideBase(File base, File file) throws IOException {
		String basePath = base.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		// The trailing separator stops a sibling from matching: for base /t and file /t2/a, the
		// prefix "/t/" fails. The base itself ("/t") also fails.
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return filePath.startsWith(prefix);
	}

	/**
	 * Each part must be an archive. At the first failure the method returns the messages gathered
	 * so far plus one error. Parts stored before that stay stored.
	 */
	private List<TelbeTixMessage> uploadFile(HttpServletRequest requestHttp, HttpServletResponse responseHttp) {

		List<TelbeTixMessage> messages = new ArrayList<TelbeTixMessage>();
		String fileName = "";
		try {

			// Non-multipart or unreadable requests make this call throw; the catch blocks below
			// turn that into one ERROR message.
			Collection<Part> fileParts = requestHttp.getParts();

			for (Part filePart : fileParts) {

				fileName = filePart.getSubmittedFileName();
				// Decoding comes before getName, so an encoded separator such as %2F is already a
				// real "/" when the directory part is stripped.
				fileName = URLDecoder.decode(fileName, "UTF-8");
				// Keep only the base name so the upload cannot leave the upload directory
				fileName = FilenameUtils.getName(fileName);
				String ext = FilenameUtils.getExtension(fileName);
				// Upper-casing accepts "jar", "Jar" or "WAR". A name without an extension yields
				// "" and is rejected with the text "."
				if (ext.toUpperCase().equals("JAR") || ext.toUpperCase().equals("WAR")) {

					File file = new File(manager.getUploadPath(), fileName);
					// An existing file is never overwritten; the method returns at once and any
					// later parts go unprocessed.
					if (file.exists()) {

						TelbeTixMessage message = new TelbeTixMessage(90, "INFO", "ERROR - File already exists", "");
						message.setMode(TelbeTixMessage.Mode.TN);
						message.setGravity(TelbeTixMessage.Gravity.ERROR);
						messages.add(message);
						return messages;
					}

					try {
						InputStream inputStream = filePart.getInputStream();
						this.streamManager.sendStream(new SystemEnv(), inputStream, manager.getUploadPath(), fileName);
						// Success messages use code 50 with INFO gravity; every failure path here
						// uses code 90 with ERROR gravity.
						TelbeTixMessage message = new TelbeTixMessage(50, "INFO", "File " + fileName + " is uploaded", "");
						message.setMode(TelbeTixMessage.Mode.TN);
						message.setGravity(TelbeTixMessage.Gravity.INFO);
						messages.add(message);

					} catch (Exception e) {
						GtwResource.LOGGER.error("", e);
						TelbeTixMessage message = new TelbeTixMessage(90, "INFO", "Error SENDING FILE " + fileName, "");
						message.setMode(TelbeTixMessage.Mode.TN);
						message.setGravity(TelbeTixMessage.Gravity.ERROR);
						messages.add(message);
						return messages;
					}

				} else {
					TelbeTixMessage message = new TelbeTixMessage(90, "INFO",
							"ERROR - File extension not valid: --> " + "." + ext, "");
					message.setMode(TelbeTixMessage.Mode.TN);
					message.setGravity(TelbeTixMessage.Gravity.ERROR);
					messages.add(message);
					return messages;
				}
			}
		} catch (ServletException e) {
			GtwResource.LOGGER.error("", e);
			TelbeTixMessage message = new TelbeTixMessage(90, "INFO", "ERROR - " + e.getMessage(), "");
			message.setMode(TelbeTixMessage.Mode.TN);
			message.setGravity(TelbeTixMessage.Gravity.ERROR);
			messages.add(message);
			return messages;
		} catch (IOException e) {
			GtwResource.LOGGER.error("", e);
			TelbeTixMessage message = new TelbeTixMessage(90, "INFO", "ERROR - " + e.getMessage(), "");
			message.setMode(TelbeTixMessage.Mode.TN);
			message.setGravity(TelbeTixMessage.Gravity.ERROR);
			messages.add(message);
			return messages;
		}
		return messages;
	}

	/**
	 * Reads only the part named "WTX_FILE". It returns true only after the stream has been handed
	 * to the stream manager; every other path sends a 400 and returns false.
	 */
	private boolean uploadFileProvider(HttpServletRequest requestHttp, HttpServletResponse responseHttp) {
		Part filePart = null;
		String fileName = "";
		try {
			// By the servlet API getPart returns null for a missing part. The next line then
			// throws, which the catch below turns into a 400.
			filePart = requestHttp.getPart("WTX_FILE");
			fileName = filePart.getSubmittedFileName();
			fileName = URLDecoder.decode(fileName, "UTF-8");
			// Keep only the base name so the upload cannot leave the upload directory
			fileName = FilenameUtils.getName(fileName);
		} catch (Exception e2) {
			GtwResource.LOGGER.error("", e2);
			responseHttp.setContentType("text/html;charset=" + Charset.defaultCharset().name());
			try {
				// fileName holds whatever was set before the failure, so it is "" when the part
				// itself could not be read.
				responseHttp.sendError(HttpServletResponse.SC_BAD_REQUEST, "ERROR - " + e2.getMessage() + " " + fileName);
			} catch (Exception e) {
				GtwResource.LOGGER.error("", e);
			}
			return false;
		}

		String ext = FilenameUtils.getExtension(fileName);
		// The empty branch means an accepted extension simply falls through to the existence
		// check.
		if (ext.toUpperCase().equals("JAR") || ext.toUpperCase().equals("WAR")) {
		} else {
			responseHttp.setContentType("text/html;charset=" + Charset.defaultCharset().name());
			try {
				responseHttp.sendError(HttpServletResponse.SC_BAD_REQUEST, "ERROR - File extension not valid: --> " + "." + ext);
			} catch (Exception e) {
				GtwResource.LOGGER.error("", e);
			}
			return false;
		}

		File file = new File(manager.getUploadPath(), fileName);
		if (file.exists()) {
			responseHttp.setContentType("text/html;charset=" + Charset.defaultCharset().name());
			try {
				responseHttp.sendError(HttpServletResponse.SC_BAD_REQUEST, "ERROR - File already exists");
			} catch (Exception e) {
				GtwResource.LOGGER.error("", e);
			}
			return false;
		}

		try {
			InputStream inputStream = filePart.getInputStream();
			this.streamManager.sendStream(new SystemEnv(), inputStream, manager.getUploadPath(), fileName);
			return true;
		} catch (Exception e) {
			GtwResource.LOGGER.error("", e);
			responseHttp.setContentType("text/html;charset=" + Charset.defaultCharset().name());
			try {
				responseHttp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Error SENDING FILE " + fileName);
			} catch (IOException e1) {
				GtwResource.LOGGER.error("", e1);
			}
			return false;
		}
	}

	/**
	 * Inserts each argument as given into one Messaggio element. The encoding argument changes
	 * only the XML declaration, not how the string is encoded.
	 */
	private String getXmlMessage(String encoding, String testo, String testoCompleto, String livello, String tipo, String gravity,
			String mode) {
		String xml = "<?xml version=\"1.0\" encoding=\"" + encoding + "\"?>\n" + "<UiTelbetix Testo=\"\">\n"
				+ "<Service Titolo1=\"\" Titolo2=\"\" Funzione=\"\" Servizio=\"\" TSep=\".\" DSep=\",\"/>\n" + "<Messaggi>\n"
				+ "<Messaggio Testo=\"" + testo + "\" " + "TestoCompleto=\"" + testoCompleto + "\" " + "Livello=\"" + livello + "\" "
				+ "Tipo=\"" + tipo + "\" " + "Gravity=\"" + gravity + "\" " + "Mode=\"" + mode + "\"/>\n" + "</Messaggi>\n"
				+ "</UiTelbetix>\n";
		return xml;
	}

	@Path("/testFun")
	@GET
	public String testFun(@Context HttpServletRequest requestHttp, @Context HttpServletResponse responseHttp) {
		String fun = requestHttp.getParameter("fun");
		// The text returned by the file manager becomes the response body directly.
		return fileManager.exec(fun);
	}

	/**
	 * Writes a form that posts to "setconfig". Its rows are fixed Id, Url and Routing key rows,
	 * then the existing binding keys, then three blank binding slots. After those come the
	 * non-path values, the path values in sorted order, and three blank path slots.
	 */
	public void writeConfigTable(PrintWriter out, MicroserviceImpl service, String serverName) {
		if (service == null || service.getMicroserviceDefinition() == null) {
			out.println("<p>Microservice not initialized</p>");
			return;
		}
		out.println("<form action=\"setconfig\" method=\"POST\">");
		out.println("<table width=100% border=0>");
		out.println("<tr>");
		out.println("<td align=left><h3>Configurable properties for microservice: " + service.getMicroserviceDefinition().getUuid()
				+ "</h3></td>");
		out.println("</tr>");
		out.println("</table>");

		out.println("<table width=100% border=0>");
		out.println("<tr>");
		out.println("<td align=left><h3>Key</<h3></td>");
		out.println("<td align=left><h3>Value</<h4></t3> ");
		out.println("</tr>");

		writeConfigRow(out, "Id", "gtwMicroservice.UUID", service.getMicroserviceDefinition().getUuid(), false);
		writeConfigRow(out, "Url", "gtwMicroservice.URL", service.getMicroserviceDefinition().getUrl(), true);
		writeConfigRow(out, "Routing key", "gtwMicroservice.routingKey", service.getMicroserviceDefinition().getRoutingKey(), false);

		int i = 1;
		// After this loop i is the key count plus one; with two keys it is 3.
		for (String key : service.getMicroserviceDefinition().getBindingKeys()) {
			writeConfigRow(out, "BindingKey" + i, "gtwMicroservice.bindingKey" + i, key, false);
			i++;
		}

		// j runs from 1 to 3, so the blank slots are numbered i to i+2, for example BindingKey3 to
		// BindingKey5.
		for (int j = 1; j < 4; j++) {
			writeConfigRow(out, "BindingKey" + (i + j - 1), "gtwMicroservice.bindingKey" + (i + j - 1), "", true);
		}

		// Path keys are skipped here and listed later in sorted order; these rows follow the map's
		// own iteration order.
		for (Map.Entry<String, String> mapValue : service.getMicroserviceDefinition().getOtherValues().entrySet()) {
			if (mapValue.getKey().startsWith("gtwMicroservice.path"))
				continue;
			writeConfigRow(out, mapValue.getKey(), mapValue.getKey(), mapValue.getValue(), true);
		}

		// TreeMap sorts the keys as strings, so "gtwMicroservice.path10" comes before
		// "gtwMicroservice.path2".
		TreeMap<String, String> treeMap = new TreeMap<String, String>(service.getMicroserviceDefinition().getOtherValues());

		// i now counts the path entries. The blank path slots are numbered from that count, not
		// from the existing suffixes: with two path keys they are path3 to path5.
		i = 1;
		for (Map.Entry<String, String> mapValue : treeMap.entrySet()) {
			if (!mapValue.getKey().startsWith("gtwMicroservice.path"))
				continue;
			writeConfigRow(out, mapValue.getKey(), mapValue.getKey(), mapValue.getValue(), true);
			i++;
		}

		for (int j = 1; j < 4; j++) {
			writeConfigRow(out, "gtwMicroservice.path" + (i + j - 1), "gtwMicroservice.path" + (i + j - 1), "", true);
		}

		out.println("<tr></tr>");
		out.println("<tr><td></td><td><input type=\"submit\" value=\"Submit\"><td></tr>");

		out.println("</table>");
		out.println("</form>");
	}

}
