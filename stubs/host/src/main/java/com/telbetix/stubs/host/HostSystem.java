// Stand-in of the ERP host system (an IBM i, which these machines cannot have); not the real host.
package com.telbetix.stubs.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.telbetix.gateway.commons.transformer.DataTransformer;
import com.telbetix.telbetix.connector.fun.FUN;
import com.telbetix.telbetix.connector.fun.FUNParser;

import it.smea.loocup.connector.reader.TelbeTixMessage;
import it.smea.transformer.fbk.FBKData;
import it.smea.transformer.smeupobj.TelbetixObject;
import it.smea.transformer.table.Column;
import it.smea.transformer.table.TelbetixTable;
import it.smea.transformer.table.TelbetixTableImpl;
import it.smea.transformer.tree.TelbetixTreeNode;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Signs users on and answers the FUN texts that the gateway sends, from a data file of its own:
 * <pre>
 * description &lt;text&gt;                             what a sign-on answers
 * user &lt;name&gt; &lt;password&gt;                       a user that may sign on
 * [&lt;funzione&gt;|&lt;metodo&gt;|&lt;tag&gt;|&lt;object 1&gt;]      a table: the next line holds its column codes, each
 *                                               further line a row (values separated by |); a blank
 *                                               line ends it
 * </pre>
 * A FUN {@code F(prg;funzione;metodo) 1(t;p;c) P(Tag(tag) K(filter))} is answered with the table
 * whose header names its funzione, metodo, tag and object 1 ({@code t;p;c}): the rows containing the
 * filter K (any case); as a tree of Oggetto (columns Tipo,
 * Parametro, Codice, Testo, Exec, Leaf, and Parent: the Codice of an earlier row the node goes under)
 * when the program is TRE or XML, else as a grid. A table the data lacks
 * for a function it knows is empty; a function it does not know gets an error message. SND.MSG and
 * SND.ERR (events and notices) are appended to the received file and acknowledged.
 * <p>
 * It also stands for the remote HTTP endpoint of gtw-a37-http-dispatcher: a POST to {@code /events}
 * (no sign-on) is appended to the received file as {@code HTTP <X-A37-Message-Type> <body>} and
 * answered 200.
 * <p>
 * HTTP: {@code GET /signon} and {@code POST /fun} (the FUN text), with Basic authentication; 401 when the
 * user is refused. Arguments: data file, received file, port [, TLS port, PKCS12 key store, password].
 */
public class HostSystem {

	private static final Pattern PART = Pattern.compile("(Tag|K)\\(([^)]*)\\)");

	final Map<String, String> users = new LinkedHashMap<String, String>();
	final Map<String, List<String[]>> tables = new LinkedHashMap<String, List<String[]>>();
	String description = "host";
	private final Path received;
	private final DataTransformer transformer = new DataTransformer();

	HostSystem(List<String> data, Path received) {
		this.received = received;
		List<String[]> table = null;
		for (String line : data) {
			if (line.startsWith("#")) {
				continue;
			}
			if (table != null && !line.trim().isEmpty()) {
				table.add(line.split("\\|", -1));
			} else if (line.startsWith("[") && line.endsWith("]")) {
				table = new ArrayList<String[]>();
				tables.put(line.substring(1, line.length() - 1), table);
			} else if (line.startsWith("user ")) {
				String[] words = line.split(" ", 3);
				users.put(words[1], words[2]);
			} else if (line.startsWith("description ")) {
				description = line.substring(12);
			} else {
				table = null;
			}
		}
	}

	/** The host's description, or null when the user may not sign on. */
	String signon(String user, String password) {
		return password != null && password.equals(users.get(user)) ? description + ", user " + user : null;
	}

	/** The XML answer to a FUN. */
	String answer(String text) throws IOException {
		FUN fun = new FUNParser().parse(text);
		String funzione = fun.getFunzione().trim();
		String metodo = fun.getMetodo().trim();
		if (metodo.equals("SND.MSG") || metodo.equals("SND.ERR")) {
			record(text);
			return message(fun, 0, "INFO", "Message received");
		}
		if (!knows(funzione + "|" + metodo + "|")) {
			return message(fun, 80, "ERROR", "Function " + funzione + " " + metodo + " not found");
		}
		Map<String, String> parts = new LinkedHashMap<String, String>();
		for (Matcher m = PART.matcher(fun.getParametro()); m.find();) {
			parts.put(m.group(1), m.group(2).trim());
		}
		String object = fun.getTelbetixObjs(0) == null ? "" : fun.getTelbetixObjs(0).getCanonicalForm();
		String tag = parts.containsKey("Tag") ? parts.get("Tag") : "";
		List<String[]> rows = tables.get(funzione + "|" + metodo + "|" + tag + "|" + object);
		List<String[]> answer = new ArrayList<String[]>();
		if (rows != null) {
			answer.add(rows.get(0));
			String filter = parts.containsKey("K") ? parts.get("K").toLowerCase() : "";
			for (String[] row : rows.subList(1, rows.size())) {
				if (String.join("|", row).toLowerCase().contains(filter)) {
					answer.add(row);
				}
			}
		}
		String program = fun.getProgramma().trim();
		return program.equals("TRE") || program.equals("XML") ? tree(fun, answer) : grid(fun, answer);
	}

	private void record(String text) throws IOException {
		Files.write(received, Collections.singletonList(LocalDateTime.now() + " " + text), StandardCharsets.UTF_8,
				StandardOpenOption.CREATE, StandardOpenOption.APPEND);
	}

	private boolean knows(String prefix) {
		for (String key : tables.keySet()) {
			if (key.startsWith(prefix)) {
				return true;
			}
		}
		return false;
	}

	private String grid(FUN fun, List<String[]> rows) {
		TelbetixTable table = new TelbetixTableImpl();
		String[] codes = rows.isEmpty() ? new String[0] : rows.get(0);
		for (String code : codes) {
			Column column = new Column();
			column.setCode(code);
			column.setText(code);
			table.getColumnsMap().put(code, column);
		}
		for (String[] row : rows.subList(Math.min(1, rows.size()), rows.size())) {
			Map<String, TelbetixObject> values = new LinkedHashMap<String, TelbetixObject>();
			for (int i = 0; i < codes.length; i++) {
				values.put(codes[i], new TelbetixObject("", "", i < row.length ? row[i] : ""));
			}
			table.getRows().add(values);
		}
		return transformer.TelbetixTableToXml(table, fun);
	}

	private String tree(FUN fun, List<String[]> rows) {
		TelbetixTreeNode root = new TelbetixTreeNode();
		Map<String, TelbetixTreeNode> nodes = new LinkedHashMap<String, TelbetixTreeNode>();
		for (String[] row : rows.subList(Math.min(1, rows.size()), rows.size())) {
			Map<String, String> cells = new LinkedHashMap<String, String>();
			for (int i = 0; i < rows.get(0).length && i < row.length; i++) {
				cells.put(rows.get(0)[i], row[i]);
			}
			TelbetixObject object = new TelbetixObject(cells.get("Tipo"), cells.get("Parametro"), cells.get("Codice"));
			object.setTesto(cells.get("Testo"));
			object.setExec(cells.get("Exec"));
			object.setLeaf(cells.get("Leaf"));
			TelbetixTreeNode node = new TelbetixTreeNode();
			node.setUserObject(object);
			TelbetixTreeNode parent = nodes.get(cells.get("Parent"));
			(parent == null ? root : parent).getChildren().add(node);
			nodes.put(cells.get("Codice"), node);
		}
		return transformer.TelbetixTreeToXML(root, fun);
	}

	private String message(FUN fun, int level, String type, String text) {
		FBKData feedback = new FBKData();
		feedback.setMessages(Collections.singletonList(new TelbeTixMessage(level, type, text, text)));
		return transformer.FBKToXml(feedback, fun);
	}

	public static void main(String[] args) throws Exception {
		HostSystem host = new HostSystem(Files.readAllLines(Paths.get(args[0]), StandardCharsets.UTF_8), Paths.get(args[1]));
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[2])), 0);
		host.serve(server);
		if (args.length > 5) {
			KeyStore keys = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(args[4])) {
				keys.load(in, args[5].toCharArray());
			}
			KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keyManagers.init(keys, args[5].toCharArray());
			SSLContext tls = SSLContext.getInstance("TLS");
			tls.init(keyManagers.getKeyManagers(), null, null);
			HttpsServer secure = HttpsServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[3])), 0);
			secure.setHttpsConfigurator(new HttpsConfigurator(tls));
			host.serve(secure);
		}
		System.out.println("host stand-in listening on port " + args[2]);
	}

	private void serve(HttpServer server) {
		server.createContext("/", this::handle);
		server.start();
	}

	private void handle(HttpExchange exchange) throws IOException {
		String[] credentials = { "", "" };
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		if (authorization != null && authorization.startsWith("Basic ")) {
			credentials = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8)
					.split(":", 2);
		}
		String signon = credentials.length == 2 ? signon(credentials[0], credentials[1]) : null;
		String path = exchange.getRequestURI().getPath();
		String body;
		int status = 200;
		if (path.equals("/events") && exchange.getRequestMethod().equals("POST")) {
			try (InputStream in = exchange.getRequestBody()) {
				record("HTTP " + exchange.getRequestHeaders().getFirst("X-A37-Message-Type") + " "
						+ new String(in.readAllBytes(), StandardCharsets.UTF_8));
			}
			body = "";
		} else if (signon == null) {
			status = 401;
			body = "sign-on refused";
		} else if (path.equals("/signon")) {
			body = signon;
		} else if (path.equals("/fun") && exchange.getRequestMethod().equals("POST")) {
			try (InputStream in = exchange.getRequestBody()) {
				body = answer(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			}
		} else {
			status = 404;
			body = "not found";
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}
}
