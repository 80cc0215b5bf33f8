package chatclient;

import java.awt.Color;

/**
 * An error shown in the chat.
 */
public class ErrorMessage extends MessagePanel {

	private static final long serialVersionUID = 1L;

	public ErrorMessage() {
		// Light red sets errors apart from user and chatbot messages.
		super(new Color(255, 215, 215));
	}
}
