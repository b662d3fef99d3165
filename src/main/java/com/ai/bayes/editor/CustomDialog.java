package com.ai.bayes.editor;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * Dialog with a body panel for the subclass and an OK/Cancel bar. OK calls buttonOkPressed, which
 * disposes the dialog on success; Cancel and closing the window leave it cancelled.
 */
public class CustomDialog extends JDialog {

	private final JPanel m_body = new JPanel();
	/**
	 * Starts true, so a dialog closed without a successful OK counts as cancelled.
	 */
	private boolean m_cancelled = true;

	public CustomDialog(JFrame parent, String title) {
		super(parent, title);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		JButton ok = new JButton("OK");
		ok.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Cleared before the hook runs. A hook that keeps the dialog open leaves it false
				// until Cancel or closing sets it back.
				m_cancelled = false;
				buttonOkPressed(e);
			}
		});
		JButton cancel = new JButton("Cancel");
		cancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				m_cancelled = true;
				dispose();
			}
		});
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				// DISPOSE_ON_CLOSE disposes the window afterwards, so only the flag is set here.
				m_cancelled = true;
			}
		});
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(ok);
		buttons.add(cancel);
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(m_body, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		// Enter in the dialog triggers OK.
		getRootPane().setDefaultButton(ok);
	}

	/** The client area the subclass lays out and fills. */
	public JPanel getBody() {
		return m_body;
	}

	/** The OK hook; subclasses read their fields and dispose on success. */
	protected void buttonOkPressed(ActionEvent event) {
		dispose();
	}

	/** False after a successful OK, true after Cancel or closing the window. */
	public boolean isCancelled() {
		return m_cancelled;
	}
}
