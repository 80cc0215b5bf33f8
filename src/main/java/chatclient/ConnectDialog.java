/*
 * Collects the host, port and two keys through a modal dialog. Because it is modal,
 * setVisible(true) blocks the caller until OK or Cancel disposes it, so the getters and
 * isCancelled are read after that call returns. The getters hand back the raw field text, and the
 * port is not parsed or checked.
 */
package chatclient;

import java.awt.GridLayout;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

/**
 * Modal dialog that asks for the server's host and port and the two API keys.
 */
public class ConnectDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	/**
	 * The 20 columns set the dialog's width, because GridLayout makes every cell the size of the
	 * largest preferred one.
	 */
	private final JTextField tfHost = new JTextField(20);
	private final JTextField tfPort = new JTextField();
	private final JTextField tfKey1 = new JTextField();
	private final JTextField tfKey2 = new JTextField();
	// Stays true unless OK is pressed, so closing the window cancels too.
	private boolean cancelled = true;

	public ConnectDialog() {
		setTitle("Connect");
		setModal(true);
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

		// Zero rows with two columns lets the grid grow to any number of rows, so each label sits
		// left of its field and the OK and Cancel buttons share the last row.
		final JPanel panel = new JPanel(new GridLayout(0, 2, 5, 5));
		panel.setBorder(new EmptyBorder(10, 10, 10, 10));
		panel.add(new JLabel("Host:"));
		panel.add(tfHost);
		panel.add(new JLabel("Port:"));
		panel.add(tfPort);
		panel.add(new JLabel("Key 1:"));
		panel.add(tfKey1);
		panel.add(new JLabel("Key 2:"));
		panel.add(tfKey2);

		final JButton btnOk = new JButton("OK");
		btnOk.addActionListener(e -> {
			cancelled = false;
			dispose();
		});
		final JButton btnCancel = new JButton("Cancel");
		btnCancel.addActionListener(e -> dispose());
		panel.add(btnOk);
		panel.add(btnCancel);

		setContentPane(panel);
		pack();
	}

	public String getHost() {
		return tfHost.getText();
	}

	public String getPort() {
		return tfPort.getText();
	}

	public String getKey1() {
		return tfKey1.getText();
	}

	public String getKey2() {
		return tfKey2.getText();
	}

	public boolean isCancelled() {
		return cancelled;
	}
}
