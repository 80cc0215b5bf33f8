package chatclient;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.ImageIcon;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * Base of the chat entry panels: an HTML message with an optional icon and its time below.
 */
public class MessagePanel extends JPanel implements IMessagePanel {

	private static final long serialVersionUID = 1L;

	/**
	 * The pane renders HTML, so plain text must be escaped first, or a "<" in it starts a tag.
	 */
	protected final JEditorPane text = new JEditorPane("text/html", "");
	private final JLabel lblIcon = new JLabel();
	private final JLabel lblTime = new JLabel();

	public MessagePanel(final Color background) {
		super(new BorderLayout(5, 0));
		setBorder(new EmptyBorder(5, 5, 5, 5));
		setBackground(background);
		text.setEditable(false);
		// Transparent, so the panel's background color shows behind the text.
		text.setOpaque(false);
		add(lblIcon, BorderLayout.WEST);
		add(text, BorderLayout.CENTER);
		add(lblTime, BorderLayout.SOUTH);
	}

	@Override
	public void setMessage(final String msg, final long timestamp) {
		text.setText(msg);
		// The timestamp is in milliseconds since the epoch and shows in local time, e.g. "14:05".
		lblTime.setText(new SimpleDateFormat("HH:mm").format(new Date(timestamp)));
	}

	@Override
	public void setIcon(final String iconPath) {
		// The path resolves against this class's package unless it starts with "/".
		lblIcon.setIcon(new ImageIcon(getClass().getResource(iconPath)));
	}

	@Override
	public void onShown() {
	}

	// Wraps the message at the chat's visible width, so it reads without horizontal scrolling.
	@Override
	public Dimension getPreferredSize() {
		final JViewport viewport = (JViewport) SwingUtilities.getAncestorOfClass(JViewport.class, this);
		if (viewport == null) {
			return super.getPreferredSize();
		}
		final Insets insets = getInsets();
		// A fixed width lets the pane work out its wrapped height. For example, a viewport of 400,
		// insets of 5 and 5, an icon of 32 and a gap of 5 leave 353.
		text.setSize(viewport.getWidth() - insets.left - insets.right - lblIcon.getPreferredSize().width - 5, Short.MAX_VALUE);
		return new Dimension(viewport.getWidth(), super.getPreferredSize().height);
	}

	// Keeps the height, so the chat's layout doesn't stretch a few messages over the whole view.
	@Override
	public Dimension getMaximumSize() {
		return new Dimension(Integer.MAX_VALUE, getPreferredSize().height);
	}
}
