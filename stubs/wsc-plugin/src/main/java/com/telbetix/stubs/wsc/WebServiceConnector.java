// Stand-in for an outside A38 plug-in (a web-service connector of the Telbetix.smeui.wscspi SPI):
// the plug-in of the host data's section NET1.WSC, written from the calls of the A38 wrapper (020).
package com.telbetix.stubs.wsc;

import Telbetix.smeui.wscspi.datastructure.interfaces.SezInterface;
import Telbetix.smeui.wscspi.datastructure.interfaces.SubInterface;
import Telbetix.smeui.wscspi.datastructure.wscconnector.SPIWsCConnectorConf;
import Telbetix.smeui.wscspi.datastructure.wscconnector.SPIWsCConnectorInput;
import Telbetix.smeui.wscspi.datastructure.wscconnector.SPIWsCConnectorResponse;
import Telbetix.smeui.wscspi.interaction.interfaces.SPIWsCConnectorInterface;
import Telbetix.smeui.wscspi.interaction.interfaces.SPIWsCEventListener;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Calls the web service of its section: invoke(method, input) looks the method up in the method
 * tables of the section's subs (columns Value = method, Path), calls the section's Url + Path with
 * its HttpMode and Timeout, sending the input's data as the query (GET, DELETE) or as a JSON body,
 * and answers the body: rows when it is a JSON array of objects, else free text.
 */
public class WebServiceConnector implements SPIWsCConnectorInterface {

	private SezInterface sez;
	private SPIWsCEventListener listener;

	@Override
	public boolean init(SezInterface sez, SPIWsCConnectorConf conf) {
		this.sez = sez;
		return true;
	}

	@Override
	public void addEventListener(SPIWsCEventListener listener) {
		this.listener = listener;
	}

	@Override
	public SPIWsCConnectorResponse invoke(String method, SPIWsCConnectorInput input) {
		SPIWsCConnectorResponse response = new SPIWsCConnectorResponse();
		String path = null;
		for (SubInterface sub : sez.getSubTable().values()) {
			for (LinkedHashMap<String, String> row : sub.getMet().getMetTable()) {
				if (row.get("Value") != null && row.get("Value").trim().equalsIgnoreCase(method)) {
					path = row.get("Path").trim();
				}
			}
		}
		if (path == null) {
			response.setFreeResponse("Method " + method + " not found in section " + sez.getId());
			return response;
		}
		try {
			String body = call(path, input.getPropertyTable());
			JsonElement json = null;
			try {
				json = JsonParser.parseString(body);
			} catch (JsonParseException e) {
				// not JSON: free text
			}
			if (!isTable(json)) {
				response.setFreeResponse(body);
				return response;
			}
			for (JsonElement element : json.getAsJsonArray()) {
				HashMap<String, String> row = new LinkedHashMap<String, String>();
				for (Map.Entry<String, JsonElement> cell : element.getAsJsonObject().entrySet()) {
					JsonElement value = cell.getValue();
					row.put(cell.getKey(), value.isJsonNull() ? "" : value.isJsonPrimitive() ? value.getAsString() : value.toString());
				}
				response.getDataTable().add(row);
			}
		} catch (IOException e) {
			response.setFreeResponse("Call of " + sez.getUrl() + path + " failed: " + e);
		}
		return response;
	}

	/** A non-empty JSON array of objects. */
	private static boolean isTable(JsonElement json) {
		if (json == null || !json.isJsonArray() || json.getAsJsonArray().size() == 0) {
			return false;
		}
		for (JsonElement element : json.getAsJsonArray()) {
			if (!element.isJsonObject()) {
				return false;
			}
		}
		return true;
	}

	/** The body of the answer; an HTTP error status is an IOException with the error body. */
	private String call(String path, Map<String, String> data) throws IOException {
		String mode = sez.getHttpMode() == null || sez.getHttpMode().trim().isEmpty() ? "GET" : sez.getHttpMode().trim().toUpperCase();
		boolean query = mode.equals("GET") || mode.equals("DELETE");
		StringBuilder url = new StringBuilder(sez.getUrl().trim() + path);
		if (query && !data.isEmpty()) {
			char separator = url.indexOf("?") < 0 ? '?' : '&';
			for (Map.Entry<String, String> entry : data.entrySet()) {
				url.append(separator).append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
				separator = '&';
			}
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(url.toString()).openConnection();
		try {
			connection.setRequestMethod(mode);
			connection.setConnectTimeout(sez.getTimeout());
			connection.setReadTimeout(sez.getTimeout());
			if (!query) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
				try (OutputStream out = connection.getOutputStream()) {
					out.write(new Gson().toJson(data).getBytes(StandardCharsets.UTF_8));
				}
			}
			int status = connection.getResponseCode();
			String body = read(status < 400 ? connection.getInputStream() : connection.getErrorStream());
			if (status >= 400) {
				throw new IOException("HTTP " + status + " " + body);
			}
			return body;
		} finally {
			connection.disconnect();
		}
	}

	private static String read(InputStream in) throws IOException {
		if (in == null) {
			return "";
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		try (InputStream input = in) {
			for (int n; (n = input.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	@Override
	public boolean ping() {
		return sez != null;
	}

	@Override
	public boolean unplug() {
		sez = null;
		listener = null;
		return true;
	}
}
