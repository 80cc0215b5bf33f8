/*
 * Starts a local HTTPS chat server as a separate Java process, opens the client through
 * MainFrame.main and works it as a user would, with clicks and typing run on the Swing event
 * thread. Private widgets are reached by reflection and nested components by a depth-first search,
 * and results that arrive later are polled for. The server process and its port are static and
 * shared by all tests, while the frame is built anew and disposed for each test. A test that stops
 * the server leaves the restart to the next test's setup.
 */
package chatclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Drives the frame that main() builds against the stand-in server in stubs/.
 */
class MainFrameTest {

	private static int port;
	private static Process server;
	private MainFrame frame;

	@BeforeEach
	void start() throws Exception {
		// The server starts before the first test and is started again here after a test has
		// stopped it.
		if ((server == null) || !server.isAlive()) {
			startServer();
		}
		MainFrame.main(new String[0]);
		// This empty task runs only after the event-thread tasks already queued, such as any that
		// main() scheduled, so INSTANCE is read once they are done.
		SwingUtilities.invokeAndWait(() -> {});
		frame = get("INSTANCE");
	}

	@AfterEach
	void close() {
		frame.dispose();
	}

	@AfterAll
	static void stopServer() throws Exception {
		server.destroy();
		// Waiting for the process to exit frees the port before startServer reuses it.
		server.waitFor();
	}

	// Starts the stand-in (again on the same port) and waits until it listens.
	private static void startServer() throws Exception {
		if (port == 0) {
			// Port 0 lets the system pick a free port. The socket is closed at once and the number
			// is kept, so restarts and every connect use the same port.
			try (ServerSocket socket = new ServerSocket(0)) {
				port = socket.getLocalPort();
			}
		}
		// The keys k1 and k2 are the ones connect types into the dialog. Merging stderr into
		// stdout means the readLine below also returns if the server fails at startup.
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ChatServer.java", "" + port, "k1", "k2").redirectErrorStream(true).start();
		new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
	}

	@SuppressWarnings("unchecked")
	private <T> T get(final String field) throws Exception {
		final var f = MainFrame.class.getDeclaredField(field);
		f.setAccessible(true);
		// For INSTANCE, frame is still null here, which Field.get accepts only for a static field.
		return (T) f.get(frame);
	}

	/**
	 * This is a depth-first search in component order, so the index-based lookups below depend on
	 * the order in which the widgets were added. It does not look inside a component that already
	 * matches.
	 */
	private static <T> List<T> all(final Container container, final Class<T> type) {
		final List<T> found = new ArrayList<>();
		for (final Component c : container.getComponents()) {
			if (type.isInstance(c)) {
				found.add(type.cast(c));
			} else if (c instanceof Container) {
				found.addAll(all((Container) c, type));
			}
		}
		return found;
	}

	// Polls for up to ten seconds until the value is there (not null, not false).
	private static <T> T await(final Callable<T> value) throws Exception {
		// The loop polls 100 times at 100 ms each. A null or Boolean.FALSE counts as not there
		// yet.
		for (int i = 0; i < 100; i++) {
			final T t = value.call();
			if ((t != null) && !Boolean.FALSE.equals(t)) {
				return t;
			}
			Thread.sleep(100);
		}
		// fail throws, so nothing is returned; its generic type only lets the line compile as T.
		return fail("timed out");
	}

	private static Dialog dialog(final String title) throws Exception {
		return await(() -> Arrays.stream(Window.getWindows()).filter(w -> w.isShowing() && (w instanceof Dialog) && title.equals(((Dialog) w).getTitle()))
				.map(w -> (Dialog) w).findFirst().orElse(null));
	}

	private static void dismiss(final String title) throws Exception {
		// dialog waits until the window is showing, and the dispose runs on the event thread.
		SwingUtilities.invokeLater(dialog(title)::dispose);
	}

	// Each chat entry as its class name and shown text, one a line.
	private String chat() throws Exception {
		final StringBuilder sb = new StringBuilder();
		for (final Component c : this.<JPanel>get("pnlChat").getComponents()) {
			// The document text is the plain shown text, without HTML tags. strip trims the line
			// breaks around it.
			final var doc = all((Container) c, JEditorPane.class).get(0).getDocument();
			sb.append(c.getClass().getSimpleName()).append(':').append(doc.getText(0, doc.getLength()).strip()).append('\n');
		}
		return sb.toString();
	}

	private boolean inputEnabled() throws Exception {
		return this.<JTextField>get("tfUserMsg").isEnabled();
	}

	private void connect(final String key2) throws Exception {
		// invokeLater is used because the click opens the modal Connect dialog, which blocks the
		// click until it closes; invokeAndWait would hang this thread.
		SwingUtilities.invokeLater(this.<JToggleButton>get("tglConnect")::doClick);
		final Dialog dlg = dialog("Connect");
		SwingUtilities.invokeAndWait(() -> {
			// The fields come in the order ConnectDialog adds them: host, port, key 1, key 2. OK
			// is its first button.
			final List<JTextField> fields = all(dlg, JTextField.class);
			fields.get(0).setText("localhost");
			fields.get(1).setText("" + port);
			fields.get(2).setText("k1");
			fields.get(3).setText(key2);
			all(dlg, JButton.class).get(0).doClick();
		});
	}

	private void connected() throws Exception {
		connect("k2");
		await(() -> chat().startsWith("RemoteMessage:Hello!") && inputEnabled());
	}

	private void send(final String msg) throws Exception {
		final JTextField input = get("tfUserMsg");
		final JButton btnSend = get("btnSend");
		SwingUtilities.invokeAndWait(() -> {
			input.setText(msg);
			btnSend.doClick();
		});
	}

	@Test
	void connectShowsGreetingAndEnablesInput() throws Exception {
		connected();
	}

	@Test
	void wrongKeyFailsAndDeselectsToggle() throws Exception {
		connect("wrong");
		dismiss("Connection failed!");
		// The server answers the wrong key with success false, so login fails.
		await(() -> !this.<JToggleButton>get("tglConnect").isSelected());
	}

	@Test
	void sendsTwoMessagesAndShowsTheAnswers() throws Exception {
		connected();
		send("<b>hi</b>");
		await(() -> chat().contains("RemoteMessage:You said: <b>hi</b>") && inputEnabled());
		send("there");
		await(() -> chat().endsWith("UserMessage:there\nRemoteMessage:You said: there\n") && inputEnabled());
		// The tags show as literal text, so the user's message is displayed as typed and not
		// rendered as HTML.
		assertTrue(chat().contains("UserMessage:<b>hi</b>\n"));
		// Index 0 is the greeting, so entries 1 and 2 are the two answers. Each answer's first
		// JLabel is the icon label, which MessagePanel adds before the time.
		for (final RemoteMessage answer : all(get("pnlChat"), RemoteMessage.class).subList(1, 3)) {
			assertNotNull(all(answer, JLabel.class).get(0).getIcon());
		}
	}

	@Test
	void errorAnswerShowsErrorMessage() throws Exception {
		connected();
		// The restarted server has no sessions, so the old session is refused with success false.
		stopServer();
		startServer();
		send("hello");
		await(() -> chat().endsWith("ErrorMessage:Error while sending the message\n"));
	}

	@Test
	void waitingChatbotBringsTheAwaitedAnswer() throws Exception {
		connected();
		send("wait");
		await(() -> chat().contains("RemoteMessage:Thanks for waiting: here is my answer.") && inputEnabled());
		// The "..." goes out once: a second one would get its own answer before the next message's.
		send("done");
		await(() -> chat().endsWith("UserMessage:...\nRemoteMessage:Thanks for waiting: here is my answer.\nUserMessage:done\nRemoteMessage:You said: done\n"));
	}

	@Test
	void endOfChatLeavesInputDisabled() throws Exception {
		connected();
		send("bye");
		await(() -> chat().endsWith("RemoteMessage:Goodbye!\n"));
		// This lets the event thread finish any updates queued after the goodbye appears before
		// input is checked.
		SwingUtilities.invokeAndWait(() -> {});
		assertFalse(inputEnabled());
	}

	// Clicks the link with that text in the greeting, as a user's mouse click arrives.
	private void click(final String link) throws Exception {
		final JEditorPane pane = all(get("pnlChat"), JEditorPane.class).get(0);
		SwingUtilities.invokeAndWait(() -> {
			try {
				// The offset one past the link's first character falls inside the link, so the
				// centre of its rectangle lands on the link.
				final var at = pane.modelToView2D(pane.getDocument().getText(0, pane.getDocument().getLength()).indexOf(link) + 1);
				// dispatchEvent delivers the click synchronously on the event thread, so link
				// handling has run by the time invokeAndWait returns.
				pane.dispatchEvent(new MouseEvent(pane, MouseEvent.MOUSE_CLICKED, 0, 0, (int) at.getCenterX(), (int) at.getCenterY(), 1, false, MouseEvent.BUTTON1));
			} catch (BadLocationException e) {
				fail(e);
			}
		});
	}

	@Test
	void replyLinkSendsItsText() throws Exception {
		connected();
		click("help");
		// The help link is expected to add no entry, whereas a btn_snd_ link sends its text.
		assertEquals(1, this.<JPanel>get("pnlChat").getComponentCount());
		click("yes please");
		await(() -> chat().endsWith("UserMessage:yes please\nRemoteMessage:You said: yes please\n"));
	}

	@Test
	void disconnectDisablesInput() throws Exception {
		connected();
		SwingUtilities.invokeLater(this.<JToggleButton>get("tglConnect")::doClick);
		dismiss("Disconnected!");
		// Input is expected to be disabled by the time the Disconnected! dialog shows.
		assertFalse(inputEnabled());
	}

	@Test
	void lostConnectionEndsInDisconnect() throws Exception {
		connected();
		// The server is not restarted here; the next test's setup starts it again.
		stopServer();
		send("hello");
		dismiss("Disconnected!");
		assertFalse(this.<JToggleButton>get("tglConnect").isSelected());
		assertFalse(this.<JProgressBar>get("pbWait").isVisible());
		assertFalse(inputEnabled());
	}
}
