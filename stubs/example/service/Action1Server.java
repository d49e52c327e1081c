// Stand-in for the app's web service (action1.php on host service.example),
// which can't be had here: a small HTTP server on 127.0.0.1 that keeps
// accounts in memory and serves the update files of a catalogue folder.
// The folder holds catalogue.txt, one line per file: "id file [zip password]".
// Requests name their action in the URL (?do=...); Login, RegisterUser and
// ChangePassword send their fields as a POST form body.
// Start: mvn -q compile exec:java -Dexec.mainClass=example.service.Action1Server -Dexec.args="FOLDER [PORT]"
package example.service;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class Action1Server {

	static class Account {
		String id, email, password, product;
		LocalDate endDate;
	}

	private final File folder;
	private final Map<String, Account> accounts = new HashMap<String, Account>();

	Action1Server(File folder) {
		this.folder = folder;
	}

	public static void main(String[] args) throws IOException {
		start(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 80);
		System.out.println("serving " + args[0]);
	}

	public static HttpServer start(File folder, int port) throws IOException {
		final Action1Server service = new Action1Server(folder);
		HttpServer server = HttpServer.create(new InetSocketAddress(
				InetAddress.getByName("127.0.0.1"), port), 0);
		server.createContext("/", exchange -> service.handle(exchange));
		server.start();
		return server;
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			if (path.startsWith("/files/")) {
				File file = catalogueFile(path.substring("/files/".length()));
				if (file == null) {
					send(exchange, 404, new byte[0], "text/plain");
				} else {
					send(exchange, 200, Files.readAllBytes(file.toPath()),
							"application/octet-stream");
				}
				return;
			}
			Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
			// passwords are taken from a POST form body only, never from the URL
			q.keySet().removeIf(name -> name.contains("password"));
			q.putAll(query(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
			JsonObject answer = answer(q, exchange.getRequestHeaders().getFirst("Host"));
			send(exchange, 200, answer.toString().getBytes(StandardCharsets.UTF_8),
					"application/json");
		} finally {
			exchange.close();
		}
	}

	JsonObject answer(Map<String, String> q, String host) throws IOException {
		String action = String.valueOf(q.get("do"));
		Account account = accounts.get(String.valueOf(q.get("email")).toLowerCase());
		switch (action) {
		case "Login":
			if (account == null || !account.password.equals(q.get("password"))) {
				return reply("0", "Invalid email or password");
			}
			JsonObject login = reply("1", "Login successful");
			login.addProperty("UserId", account.id);
			login.addProperty("expier_date", account.endDate.toString());
			login.addProperty("product", account.product);
			return login;
		case "RegisterUser":
			if (account != null) {
				return reply("0", "This email is already registered");
			}
			account = new Account();
			account.email = q.get("email").toLowerCase();
			account.password = q.get("password");
			account.product = q.get("product");
			account.endDate = date(q.get("end_date"));
			if (account.endDate == null || account.password == null) {
				return reply("0", "Invalid registration data");
			}
			account.id = String.valueOf(accounts.size() + 1);
			accounts.put(account.email, account);
			return reply("1", "Registration successful");
		case "ForgotPassword":
			return account == null ? reply("0", "No account for this email")
					: reply("1", "Password reset instructions were sent to " + account.email);
		case "ChangePassword":
			if (account == null || !account.password.equals(q.get("password"))) {
				return reply("0", "Old password is wrong");
			}
			if (q.get("newpassword") == null || !q.get("newpassword").equals(q.get("confirmnewpassword"))) {
				return reply("0", "New passwords do not match");
			}
			account.password = q.get("newpassword");
			return reply("1", "Password changed");
		case "Update_subscription":
			LocalDate end = date(q.get("edate"));
			for (Account a : accounts.values()) {
				if (a.id.equals(q.get("user_id")) && end != null) {
					a.endDate = end;
					JsonObject updated = reply("1", "Subscription updated");
					updated.addProperty("UserId", a.id);
					return updated;
				}
			}
			return reply("0", "Subscription not updated");
		case "fetch_link":
			return fetchLink(q.get("id"), host);
		case "send_update":
			return sendUpdate(q.get("data"));
		default:
			return reply("0", "Unknown request");
		}
	}

	private JsonObject fetchLink(String id, String host) throws IOException {
		JsonObject link = new JsonObject();
		String[] entry = catalogueEntry(id);
		File file = entry == null ? null : catalogueFile(entry[1]);
		link.addProperty("result", String.valueOf(file != null));
		if (file != null) {
			Date modified = new Date(file.lastModified());
			link.addProperty("update_url", "http://" + host + "/files/" + entry[1]);
			link.addProperty("file_password", entry.length > 2 ? entry[2] : "");
			link.addProperty("id", entry[0]);
			link.addProperty("url_datetime", new SimpleDateFormat("yyyy-MM-dd").format(modified));
			link.addProperty("url_time", new SimpleDateFormat("HH:mm:ss").format(modified));
		}
		JsonObject answer = new JsonObject();
		answer.add("link", link);
		return answer;
	}

	// an item is new when the catalogue's file is newer than the logged one
	private JsonObject sendUpdate(String data) throws IOException {
		JsonObject answer = new JsonObject();
		JsonArray result = new JsonArray();
		try {
			for (JsonElement e : JsonParser.parseString(data).getAsJsonObject()
					.getAsJsonArray("send_update_log")) {
				JsonObject log = e.getAsJsonObject();
				String id = log.get("update_file_id").getAsString();
				String[] entry = catalogueEntry(id);
				File file = entry == null ? null : catalogueFile(entry[1]);
				if (file == null) {
					continue;
				}
				String logged = log.get("update_file_datetime").getAsString() + " "
						+ log.get("update_file_time").getAsString();
				String current = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
						.format(new Date(file.lastModified()));
				JsonObject item = new JsonObject();
				item.addProperty("update_status", String.valueOf(current.compareTo(logged) > 0));
				item.addProperty("update_file_id", id);
				item.addProperty("update_file_name", entry[1]);
				result.add(item);
			}
		} catch (RuntimeException e) {
			answer.addProperty("status", "false");
			return answer;
		}
		answer.addProperty("status", "true");
		answer.add("result", result);
		return answer;
	}

	private String[] catalogueEntry(String id) throws IOException {
		File list = new File(folder, "catalogue.txt");
		if (id == null || !list.isFile()) {
			return null;
		}
		for (String line : Files.readAllLines(list.toPath())) {
			String[] entry = line.trim().split("\\s+");
			if (entry.length >= 2 && entry[0].equals(id)) {
				return entry;
			}
		}
		return null;
	}

	private File catalogueFile(String name) {
		File file = new File(folder, name);
		return name.contains("/") || name.contains("\\") || !file.isFile() ? null : file;
	}

	// dates come as y-m-d; a month or day past its end rolls over
	private static LocalDate date(String value) {
		try {
			String[] p = value.split("-");
			return LocalDate.of(Integer.parseInt(p[0]), 1, 1)
					.plusMonths(Integer.parseInt(p[1]) - 1)
					.plusDays(Integer.parseInt(p[2]) - 1);
		} catch (RuntimeException e) {
			return null;
		}
	}

	private static JsonObject reply(String code, String message) {
		JsonObject o = new JsonObject();
		o.addProperty("ResponseCode", code);
		o.addProperty("ResponseMsg", message);
		return o;
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<String, String>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1),
							StandardCharsets.UTF_8));
				}
			}
		}
		return q;
	}

	private static void send(HttpExchange exchange, int code, byte[] body,
			String type) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
