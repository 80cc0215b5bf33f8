package chatclient;

import java.security.SecureRandom;

/**
 * Small helpers for the client.
 */
public final class Helper {

	private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * Gives a random string of letters and digits of the given length.
	 */
	public static String getRandomString(final int length) {
		final StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			// Each of the 62 characters is equally likely, so a length of 8 gives 62^8 possible
			// strings.
			sb.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
		}
		return sb.toString();
	}

	/**
	 * Escapes the characters that HTML gives a meaning, so the text shows as it is.
	 */
	public static String escapeHtml(final String text) {
		// "&" goes first; replaced later, it would turn "&lt;" into "&amp;lt;".
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}
}
