package chatclient;

import java.awt.Color;

import javax.swing.event.HyperlinkEvent;
import javax.swing.text.AttributeSet;
import javax.swing.text.html.HTML;

/**
 * A message of the chatbot; a clicked link hands its id to MainFrame.
 */
public class RemoteMessage extends MessagePanel {

	private static final long serialVersionUID = 1L;

	public RemoteMessage() {
		super(new Color(235, 235, 235));
		text.addHyperlinkListener(e -> {
			// Only clicks count; hovering fires ENTERED and EXITED, which are skipped.
			if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
				// The link's id, not its href, goes on; a link without an id gives null.
				final AttributeSet link = (AttributeSet) e.getSourceElement().getAttributes().getAttribute(HTML.Tag.A);
				MainFrame.onRemoteMsgLinkClicked((String) link.getAttribute(HTML.Attribute.ID));
			}
		});
	}
}
