package chatclient;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;

import com.google.gson.Gson;

/**
 * Talks to the chatbot server's HTTPS API: form fields are posted, JSON comes back. The session
 * that login opens is sent with each later call.
 */
public class ServerConnector {

	private static final Gson GSON = new Gson();

	private final HttpClient client = HttpClient.newHttpClient();
	private final String key1;
	private final String key2;
	private final String url;
	/**
	 * Null means not logged in.
	 */
	private String session = null;

	public ServerConnector(final String key1, final String key2, final String url) {
		this.key1 = key1;
		this.key2 = key2;
		this.url = url;
	}

	/**
	 * Opens a session with the two keys; false when they are refused or the server can't be
	 * reached.
	 */
	public boolean login() {
		final ApiResponse response = post("/login", "key1", key1, "key2", key2);
		// A refused login, an unreachable server or an unreadable answer all clear the session.
		session = (response != null) && response.isSuccess() ? response.session : null;
		return isLoggedIn();
	}

	public boolean isLoggedIn() {
		return session != null;
	}

	/**
	 * Asks the chatbot to start the chat with the user; null when no answer came.
	 */
	public ApiResponse letsChat(final String userId) {
		return post("/letschat", "session", session, "userId", userId);
	}

	/**
	 * Sends the user's message; null when no answer came.
	 */
	public ApiResponse sendMessage(final String userId, final String msg) {
		return post("/message", "session", session, "userId", userId, "message", msg);
	}

	// Posts the name/value pairs as a form and reads the JSON answer; null when none came.
	private ApiResponse post(final String path, final String... fields) {
		final StringBuilder form = new StringBuilder();
		// Fields alternate name and value, so their count must be even. Names go as they are and
		// values are URL-encoded, e.g. "a b&c" becomes "a+b%26c".
		for (int i = 0; i < fields.length; i += 2) {
			form.append(i == 0 ? "" : "&").append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], StandardCharsets.UTF_8));
		}
		try {
			final HttpRequest request = HttpRequest.newBuilder(URI.create(url + path))
					.header("Content-Type", "application/x-www-form-urlencoded")
					.POST(BodyPublishers.ofString(form.toString())).build();
			// The status isn't checked: a 401 or 403 whose body is {"success":false} comes back as
			// a response, not null. JSON that can't be parsed throws a RuntimeException, which
			// gives null.
			return GSON.fromJson(client.send(request, BodyHandlers.ofString()).body(), ApiResponse.class);
		} catch (IOException | RuntimeException e) {
			return null;
		} catch (InterruptedException e) {
			// Throwing cleared the interrupt flag; setting it again lets the caller still see the
			// interrupt.
			Thread.currentThread().interrupt();
			return null;
		}
	}

	/**
	 * One answer of the chatbot server.
	 */
	public static class ApiResponse {

		/**
		 * Gson fills these by field name from the JSON keys. A missing key leaves false or null,
		 * and renaming a field changes the key it reads.
		 */
		private boolean success;
		private String session;
		private String[] messages;
		private boolean chatEnded;
		private boolean chatbotWaiting;
		private String chatState;

		public boolean isSuccess() {
			return success;
		}

		public String[] getMessages() {
			return messages;
		}

		public boolean isChatEnded() {
			return chatEnded;
		}

		public boolean isChatbotWaiting() {
			return chatbotWaiting;
		}

		public String getChatStateIconName() {
			return chatState;
		}
	}
}
