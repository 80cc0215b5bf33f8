package chatclient;

import java.awt.Color;

/**
 * A message of the user.
 */
public class UserMessage extends MessagePanel {

	private static final long serialVersionUID = 1L;

	public UserMessage() {
		// Light blue tells the user's own messages apart from the chatbot's.
		super(new Color(210, 230, 255));
	}
}
