package chatclient;

import java.awt.Color;

/**
 * A message of the chatbot.
 */
public class RemoteMessage extends MessagePanel {

	private static final long serialVersionUID = 1L;

	public RemoteMessage() {
		super(new Color(235, 235, 235));
	}
}
