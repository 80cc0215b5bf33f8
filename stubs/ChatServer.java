// Stand-in for the chatbot server, not the real one: a plain HTTPS server on loopback that speaks
// the client's API (form fields posted to /login, /letschat and /message; JSON answers), so the
// client can be tried and tested. Start from the project's root:
//   java stubs/ChatServer.java <port> <key1> <key2>
// Rules: "wait" makes the chatbot wait, and the next "..." gets the awaited answer; "bye" ends the chat.

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class ChatServer {

	private static final String GREETING = "Hello! I am the stand-in chatbot. Shall we chat?<br>"
			+ "<a href='#' id='btn_snd_yes_please'>yes please</a> <a href='#' id='btn_snd_no_thanks'>no thanks</a> "
			+ "<a href='#' id='help'>help</a>";

	private static final Set<String> sessions = new HashSet<>();
	// Users whose awaited answer is due on their next "...".
	private static final Set<String> waiting = new HashSet<>();

	public static void main(final String[] args) throws Exception {
		final char[] password = "changeit".toCharArray();
		final KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(KeyStore.getInstance(new File("stubs/localhost.p12"), password), password);
		final SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);

		final HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", exchange -> {
			final Map<String, String> form = new HashMap<>();
			for (final String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
				final String[] nameValue = pair.split("=", 2);
				form.put(nameValue[0], URLDecoder.decode(nameValue.length > 1 ? nameValue[1] : "", StandardCharsets.UTF_8));
			}
			final String path = exchange.getRequestURI().getPath();
			final String user = form.get("userId");
			final String msg = form.getOrDefault("message", "");
			if (path.equals("/login")) {
				if (args[1].equals(form.get("key1")) && args[2].equals(form.get("key2"))) {
					final String session = UUID.randomUUID().toString();
					sessions.add(session);
					send(exchange, 200, "{\"success\":true,\"session\":\"" + session + "\"}");
				} else {
					send(exchange, 403, "{\"success\":false}");
				}
			} else if (!sessions.contains(form.get("session"))) {
				send(exchange, 401, "{\"success\":false}");
			} else if (path.equals("/letschat")) {
				answer(exchange, GREETING, "happy", false, false);
			} else if (msg.equals("...") && waiting.remove(user)) {
				answer(exchange, "Thanks for waiting: here is my answer.", "happy", false, false);
			} else if (msg.equalsIgnoreCase("wait")) {
				waiting.add(user);
				answer(exchange, "Let me think about it...", "thinking", false, true);
			} else if (msg.equalsIgnoreCase("bye")) {
				answer(exchange, "Goodbye!", "sad", true, false);
			} else {
				answer(exchange, "You said: " + msg.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"), "happy", false, false);
			}
		});
		server.start();
		System.out.println("Stand-in chat server listening on https://localhost:" + args[0]);
	}

	private static void answer(final HttpExchange exchange, final String message, final String state, final boolean ended, final boolean waits) throws IOException {
		send(exchange, 200, "{\"success\":true,\"messages\":[\"" + message.replace("\\", "\\\\").replace("\"", "\\\"")
				+ "\"],\"chatState\":\"" + state + "\",\"chatEnded\":" + ended + ",\"chatbotWaiting\":" + waits + "}");
	}

	private static void send(final HttpExchange exchange, final int status, final String json) throws IOException {
		final byte[] body = json.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
