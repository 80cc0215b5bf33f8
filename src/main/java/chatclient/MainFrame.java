/*
 * A Swing chat client window whose Connect toggle logs in through ServerConnector and whose Send
 * button posts user messages and shows the server's replies in a scrolling panel. Connecting shows
 * a ConnectDialog, logs in, picks a random 10-character user id and calls letsChat, then adds the
 * returned messages as RemoteMessage panels. Sending adds a UserMessage panel, disables input, and
 * calls sendMessage on a background thread, whose answer is applied back on the event dispatch
 * thread through invokeLater. A null answer clicks the toggle, which deselects it and shows the
 * disconnected dialog. The static INSTANCE lets onRemoteMsgLinkClicked fill in and send a reply.
 */
package chatclient;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.BoxLayout;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;

import chatclient.ServerConnector.ApiResponse;

/**
 * The main frame of the client program.
 *
 */
public class MainFrame extends JFrame {

	private static final long serialVersionUID = 1L;

	/**
	 * Set by the constructor, so it refers to the most recently built frame;
	 * onRemoteMsgLinkClicked needs a frame to exist first.
	 */
	private static MainFrame INSTANCE;

	private ServerConnector connector = null;
	/**
	 * Chosen at random on each successful login and sent with every message of that session.
	 */
	private String userId = null;
	private JPanel contentPane;
	private JTextField tfUserMsg;
	private JPanel pnlChat;
	private JButton btnSend;
	private JToggleButton tglConnect;
	private JScrollPane spChat;
	private JProgressBar pbWait;

	/**
	 * Ids must start with "btn_snd_"; the rest becomes the reply text with underscores turned into
	 * spaces, so "btn_snd_Yes_please" sends "Yes please" through the Send button, as if the user
	 * had typed it.
	 */
	public static void onRemoteMsgLinkClicked(final String id) {
		if ((id != null) && !id.isBlank() && id.startsWith("btn_snd_")) {
			final String response = id.substring(8).replaceAll("_", " ");
			INSTANCE.tfUserMsg.setText(response);
			INSTANCE.btnSend.doClick();
		}
	}

	/**
	 * Animates the chat scroll bar down to its bottom with a 10 ms Swing timer, moving quickly at
	 * first and slowing down, and stops the timer once the bottom is reached.
	 */
	private void scrollToBottom() {

		final var timer = new Timer(10, null);				// create new timer at 10ms interval
		
		final ActionListener al = new ActionListener() {

			// A negative value marks that the step size has not been computed yet; it is set on
			// the first tick from the distance still to scroll.
			float steps = -1.0f;

			@Override
			public void actionPerformed(final ActionEvent e) {

				// Scroll chat window to bottom
				final JScrollBar bar = spChat.getVerticalScrollBar();

				final int max = bar.getMaximum() - bar.getVisibleAmount();
				if (steps < 0.0f) {
					// The division happens in int before widening, so a distance of 1000 gives 100
					// and any distance under 10 gives 0.
					steps = (max - bar.getValue()) / 10;
				}

				// Each tick shrinks the step by 0.915 before moving, so starting at 100 the bar
				// moves 92, then 84, and so on.
				bar.setValue(bar.getValue() + Math.round(steps *= 0.915f));

				// Holding the step at 1 means each later tick rounds 0.915 up to a 1-pixel move,
				// so the bar keeps moving until it reaches max and the timer stops.
				if (steps <= 1.0f) {
					steps = 1.0f;
				}

				if (bar.getValue() >= max) {
					timer.stop();
				}
			}
		};
		
		timer.addActionListener(al);
		timer.start();
	}

	/**
	 * Create the frame.
	 */
	public MainFrame() {

		INSTANCE = this;

		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setTitle("Chat4Us - Client example");
		setBounds(100, 100, 420, 600);
		contentPane = new JPanel();
		contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		setContentPane(contentPane);
		contentPane.setLayout(new BorderLayout(0, 0));

		final JToolBar toolBar = new JToolBar();
		toolBar.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
		contentPane.add(toolBar, BorderLayout.NORTH);

		tglConnect = new JToggleButton("Connect");
		tglConnect.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// A selected toggle means the user has asked to connect; a deselected one means a
				// disconnect, whether by the user or by the send thread.
				if (tglConnect.isSelected()) {
					final var dlg = new ConnectDialog();
					dlg.setLocationRelativeTo(MainFrame.this);
					dlg.setVisible(true);

					if (!dlg.isCancelled()) {
						pnlChat.removeAll();
						connector = new ServerConnector(dlg.getKey1(), dlg.getKey2(), "https://" + dlg.getHost() + ":" + dlg.getPort());
						if (connector.login()) {

							userId = Helper.getRandomString(10);
							final ApiResponse response = connector.letsChat(userId);	//  The API call (call the chatbot to let him know he should chat)
							if ((response != null) && response.isSuccess()) {
								final String[] messages = response.getMessages();			// now read the returned messages
								for (final String message:messages) {
									// Each greeting from the server becomes its own RemoteMessage
									// panel, stacked under the previous one.
									IMessagePanel panel = new RemoteMessage();
									panel.setMessage(message, System.currentTimeMillis());
									pnlChat.add((JPanel) panel);
									pnlChat.revalidate();
									pnlChat.repaint();
								}
								
								// If the chat has already ended, the text field and the Send
								// button stay disabled.
								if (!response.isChatEnded()) {
									// Enable input text field
									btnSend.setEnabled(true);
									tfUserMsg.setEnabled(true);			// enable the user text input again
									tfUserMsg.requestFocusInWindow();
								}
							} else {
								JOptionPane.showMessageDialog(MainFrame.this, "Connection failed!\nPlease try again later...", "Connection failed!", JOptionPane.ERROR_MESSAGE);
								tglConnect.setSelected(false);		// set the button back to unselected
							}
						} else {
							JOptionPane.showMessageDialog(MainFrame.this, "Connection failed!\nPlease try again later...", "Connection failed!", JOptionPane.ERROR_MESSAGE);
							tglConnect.setSelected(false);		// set the button back to unselected
						}

					}
					dlg.dispose();
				} else {
					// Disables input and hides the progress bar; the server connector is left as
					// it is.
					pnlChat.setEnabled(true);
					tfUserMsg.setEnabled(false);
					btnSend.setEnabled(false);
					pbWait.setVisible(false);
					JOptionPane.showMessageDialog(MainFrame.this, "You've been disconnected!\nPlease try again later...", "Disconnected!", JOptionPane.ERROR_MESSAGE);
				}
			}
		});
		tglConnect.setFocusable(false);
		toolBar.add(tglConnect);

		toolBar.addSeparator();

		pbWait = new JProgressBar();
		pbWait.setVisible(false);
		pbWait.setIndeterminate(true);
		toolBar.add(pbWait);

		final JPanel panel = new JPanel();
		panel.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
		contentPane.add(panel, BorderLayout.SOUTH);

		tfUserMsg = new JTextField();
		tfUserMsg.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				// Enter sends the message; a disabled button ignores doClick, so this does nothing
				// while a reply is pending.
				if(e.getKeyCode() == KeyEvent.VK_ENTER) {
					btnSend.doClick();
				}
			}
		});
		tfUserMsg.setEnabled(false);
		tfUserMsg.setColumns(10);

		btnSend = new JButton("Send");
		btnSend.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {

				// Check if the server connection is valid
				if ((connector != null) && connector.isLoggedIn()) {

					// Get the user message
					final String msg = tfUserMsg.getText();
					if (!msg.isBlank()) {

						// Clear and disable text field
						tfUserMsg.setText("");
						// Input stays locked until the background answer re-enables it, so only
						// one message is in flight at a time.
						tfUserMsg.setEnabled(false);
						btnSend.setEnabled(false);

						// Show the user message
						IMessagePanel panel = new UserMessage();
						// The user's text is HTML-escaped before display; the server's messages
						// are added as received.
						panel.setMessage(Helper.escapeHtml(msg), System.currentTimeMillis());
						pnlChat.add((JPanel)panel);
						pbWait.setVisible(true);

						pnlChat.revalidate();
						pnlChat.repaint();

						pnlChat.setEnabled(false);
						tfUserMsg.setEnabled(false);
						btnSend.setEnabled(false);
						pbWait.setVisible(true);

						// Send the API request in the background
						final Thread th = new Thread(() -> {
							// The network call runs off the event dispatch thread so the window
							// stays responsive; a null response is treated as a lost connection.
							final ApiResponse response = connector.sendMessage(userId, msg);
							if (response != null) {
								handleServerAnswer(response);
							} else {
								SwingUtilities.invokeLater(() -> {
									// The toggle is still selected here, so clicking it deselects
									// it and runs the disconnect branch.
									tglConnect.doClick();
								});
							}
						});
						th.start();
					} else {
						Toolkit.getDefaultToolkit().beep();
					}
				} else {
					tfUserMsg.setText("");			// clear the text field
					tfUserMsg.setEnabled(false);	// disable the user input
					btnSend.setEnabled(false);
				}

			}

			// Called on the worker thread, so each Swing change is queued with invokeLater and
			// runs in the order it was queued.
			private void handleServerAnswer(final ApiResponse response) {
				if ((response != null) && response.isSuccess()) {															// was the server request successful?
					
					final String[] messages = response.getMessages();														// read the returned messages
					
					
					for (final String message:messages) {
						// Blank replies are skipped and get no panel.
						if (!message.isBlank()) {
							SwingUtilities.invokeLater(() -> {
								IMessagePanel pnl = new RemoteMessage();
								pnl.setMessage(message, System.currentTimeMillis());
								// The icon follows the chat state name, for example "happy" gives
								// "/happy.png".
								pnl.setIcon("/" + response.getChatStateIconName() + ".png");
								pnlChat.add((JPanel) pnl);
							});
						}
					}
					
					// Re-enables input while the chat goes on; once it has ended, input stays
					// disabled.
					if (!response.isChatEnded()) {
						SwingUtilities.invokeLater(() -> {
							pnlChat.setEnabled(true);
							btnSend.setEnabled(true);
							pbWait.setVisible(false);
							tfUserMsg.setEnabled(true);			// enable the user text input again
							tfUserMsg.requestFocusInWindow();
							scrollToBottom();
						});
					} else {
						SwingUtilities.invokeLater(() -> {
							pnlChat.setEnabled(false);
							btnSend.setEnabled(false);
							pbWait.setVisible(false);
							tfUserMsg.setEnabled(false);			// disable the user text input
							tfUserMsg.requestFocusInWindow();
							scrollToBottom();
						});
					}
					
					
					// A waiting chatbot triggers a "..." send through the Send button.
					if (response.isChatbotWaiting()) {
						SwingUtilities.invokeLater(() -> {
							tfUserMsg.setText("...");		// write "..." into the user input
							btnSend.doClick();
						});
					}
					
					pnlChat.revalidate();
					pnlChat.repaint();
				} else if (response != null) {																				// server error?
					// Reached only for an unsuccessful but non-null response; the caller handles
					// null as a disconnect.
					SwingUtilities.invokeLater(() -> {
						IMessagePanel pnl = new ErrorMessage();
						pnl.setMessage("Error while sending the message", System.currentTimeMillis());
						pnlChat.add((JPanel) pnl);
						pnlChat.revalidate();
						pnlChat.repaint();
					});
				}
			}
		});
		btnSend.setEnabled(false);

		// The text field stretches to fill the width, and the Send button keeps its preferred size
		// on the right.
		final GroupLayout gl_panel = new GroupLayout(panel);
		gl_panel.setHorizontalGroup(
			gl_panel.createParallelGroup(Alignment.LEADING)
				.addGroup(Alignment.TRAILING, gl_panel.createSequentialGroup()
					.addGap(1)
					.addComponent(tfUserMsg, GroupLayout.DEFAULT_SIZE, 318, Short.MAX_VALUE)
					.addGap(3)
					.addComponent(btnSend)
					.addGap(1))
		);
		gl_panel.setVerticalGroup(
			gl_panel.createParallelGroup(Alignment.LEADING)
				.addGroup(gl_panel.createSequentialGroup()
					.addGroup(gl_panel.createParallelGroup(Alignment.BASELINE)
						.addComponent(tfUserMsg, GroupLayout.DEFAULT_SIZE, 23, Short.MAX_VALUE)
						.addComponent(btnSend))
					.addGap(1))
		);
		panel.setLayout(gl_panel);

		spChat = new JScrollPane();
		// With horizontal scrolling turned off, message panels must fit the viewport width.
		spChat.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		spChat.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		contentPane.add(spChat, BorderLayout.CENTER);

		pnlChat = new JPanel();
		pnlChat.setBackground(UIManager.getColor("window"));
		spChat.setViewportView(pnlChat);
		// Y_AXIS stacks message panels from top to bottom in the order they were added.
		pnlChat.setLayout(new BoxLayout(pnlChat, BoxLayout.Y_AXIS));
	}

	public static void main(final String[] args) {
		// Builds and shows the frame on the event dispatch thread, as Swing requires.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					MainFrame frame = new MainFrame();
					frame.setVisible(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
}
