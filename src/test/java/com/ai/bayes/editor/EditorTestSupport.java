package com.ai.bayes.editor;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Drives the editor as a user would, on the event thread: menus, buttons, and modal dialogs
 * answered from a second thread.
 */
abstract class EditorTestSupport {

	/**
	 * The path is relative, so it resolves against the working directory and the tests must run
	 * from the project root.
	 */
	static final File DIAG = new File("src/test/resources/diag.bif");

	/** Keeps the plug-in and backup directories and the preferences of the tests out of the work tree. */
	static void settings() throws Exception {
		File dir = Files.createTempDirectory("editor").toFile();
		System.setProperty("java.util.prefs.userRoot", new File(dir, "prefs").getPath());
		System.setProperty("pluginDirectory", new File(dir, "plugins").getPath() + "/");
		System.setProperty("backupDirectory", new File(dir, "backup").getPath() + "/");
	}

	/**
	 * Only the two directory properties are cleared; the preferences root stays set for the rest
	 * of the JVM.
	 */
	@org.junit.AfterClass
	public static void clearSettings() {
		System.clearProperty("pluginDirectory");
		System.clearProperty("backupDirectory");
	}

	static EditorJFrame newFrame() throws Exception {
		// A one-element array lets the anonymous Runnable hand back the frame it builds on the
		// event thread.
		final EditorJFrame[] frame = new EditorJFrame[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				frame[0] = new EditorJFrame();
				frame[0].setSize(900, 600);
				frame[0].setVisible(true);
			}
		});
		return frame[0];
	}

	/**
	 * Returns only after the runnable and whatever it queued with invokeLater have run, since the
	 * empty second call waits behind them. Never call this from the event thread: invokeAndWait
	 * throws there.
	 */
	static void onEdt(Runnable runnable) throws Exception {
		SwingUtilities.invokeAndWait(runnable);
		// later work posted by the runnable
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
			}
		});
	}

	/** Clicks the menu item at this path of menus; a modal dialog it opens must be answered first. */
	static void menu(final JFrame frame, final String... path) throws Exception {
		onEdt(new Runnable() {
			public void run() {
				Component[] items = frame.getJMenuBar().getComponents();
				for (int p = 0; p < path.length; p++) {
					JMenuItem found = null;
					for (Component c : items) {
						// No break, so if several entries share a text, the last one wins.
						if (c instanceof JMenuItem && ((JMenuItem) c).getText().equals(path[p])) {
							found = (JMenuItem) c;
						}
					}
					if (found == null) {
						throw new IllegalArgumentException(java.util.Arrays.toString(path));
					}
					if (p == path.length - 1) {
						found.doClick(0);
					} else {
						// Every name but the last must be a JMenu, or the cast fails.
						items = ((JMenu) found).getMenuComponents();
					}
				}
			}
		});
	}

	/** Clicks the item at this path of the popup menu. */
	static void popup(final javax.swing.JPopupMenu popup, final String... path) throws Exception {
		onEdt(new Runnable() {
			public void run() {
				Component[] items = popup.getComponents();
				for (int p = 0; p < path.length; p++) {
					// Unlike menu, an unmatched name is skipped silently and the next name is
					// tried at the same level. The first match wins.
					for (Component c : items) {
						if (c instanceof JMenuItem && ((JMenuItem) c).getText().equals(path[p])) {
							if (p == path.length - 1) {
								((JMenuItem) c).doClick(0);
							} else {
								items = ((JMenu) c).getMenuComponents();
							}
							break;
						}
					}
				}
			}
		});
	}

	static void click(final javax.swing.AbstractButton button) throws Exception {
		onEdt(new Runnable() {
			public void run() {
				button.doClick(0);
			}
		});
	}

	/** The n-th component of this type under the container, depth first. */
	static <T> T find(Container container, Class<T> type, int n) {
		for (Component c : container.getComponents()) {
			if (type.isInstance(c) && n-- == 0) {
				return type.cast(c);
			}
			if (c instanceof Container) {
				int count = count((Container) c, type);
				if (n < count) {
					return find((Container) c, type, n);
				}
				n -= count;
			}
		}
		return null;
	}

	private static int count(Container container, Class<?> type) {
		int count = 0;
		for (Component c : container.getComponents()) {
			count += (type.isInstance(c) ? 1 : 0) + (c instanceof Container ? count((Container) c, type) : 0);
		}
		return count;
	}

	/**
	 * Waits on another thread for the next modal dialog and answers it: a file chooser gets the
	 * text as file; otherwise a list gets its first entry selected, the text goes into the combo
	 * first text field or else the combo box, and the default (OK) button is pressed.
	 */
	static void answer(final String text) {
		// Start this before the click that opens the dialog, because that click blocks until fill
		// closes it. Polling has no time limit, and being a daemon the thread never holds the JVM
		// open.
		Thread thread = new Thread() {
			public void run() {
				try {
					while (true) {
						// The first showing modal dialog is taken, so a modal dialog that is
						// already open would be answered instead of the new one.
						for (final Window w : Window.getWindows()) {
							if (w instanceof JDialog && w.isShowing() && ((JDialog) w).isModal()) {
								// fill runs on the event thread, which keeps dispatching while the
								// modal dialog is open.
								SwingUtilities.invokeLater(new Runnable() {
									public void run() {
										fill((JDialog) w, text);
									}
								});
								return;
							}
						}
						Thread.sleep(50);
					}
				} catch (InterruptedException e) {
				}
			}
		};
		thread.setDaemon(true);
		thread.start();
	}

	private static void fill(JDialog dialog, String text) {
		JFileChooser chooser = find(dialog, JFileChooser.class, 0);
		if (chooser != null) {
			chooser.setSelectedFile(new File(text));
			chooser.approveSelection();
			return;
		}
		// The first list entry is selected whatever the text is.
		JList list = find(dialog, JList.class, 0);
		if (list != null) {
			list.setSelectedIndex(0);
		}
		JTextField field = find(dialog, JTextField.class, 0);
		// With a null text nothing is typed, but the default button is still pressed.
		if (text != null && field != null) {
			field.setText(text);
		} else if (text != null) {
			// A dialog without a text field must hold a combo box, or this throws.
			find(dialog, JComboBox.class, 0).setSelectedItem(text);
		}
		// Every dialog answered this way needs a default button.
		dialog.getRootPane().getDefaultButton().doClick(0);
	}

	/** The vertex of the node. */
	static org.jgraph.graph.DefaultGraphCell cell(BayesianNetworkGraphModel model, String node) {
		return (org.jgraph.graph.DefaultGraphCell) ((org.jgraph.graph.DefaultPort) model.getPort(node)).getParent();
	}

	/** The showing window of this type (and frame title), or null. */
	static <T extends Window> T window(Class<T> type, String title) {
		for (Window w : Window.getWindows()) {
			// A non-null title needs the window to be a JFrame, because it is cast to read the
			// title.
			if (type.isInstance(w) && w.isShowing() && (title == null || title.equals(((JFrame) w).getTitle()))) {
				return type.cast(w);
			}
		}
		return null;
	}

	/** Waits up to 10 s for the condition. */
	static boolean waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
		// 200 tries of 50 ms give the 10 s. The final call decides the result.
		for (int i = 0; i < 200 && !condition.call(); i++) {
			Thread.sleep(50);
		}
		return condition.call();
	}
}
