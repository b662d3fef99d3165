/*
 * Builds the main Swing window of a belief network editor: its menus, the actions behind them, and
 * the window's saved size and position. The constructor creates every action first and then the
 * GUI that places them in menus. File actions go through the editor panel's controller. Each
 * successful open or save-as records the path in user preferences and rebuilds the recent-files
 * menu from those preferences. The remote actions stay disabled until a server ping succeeds,
 * which also sets the shared response flag. main restores the frame bounds from preferences, saves
 * them on closing, and opens a file given as the first argument.
 */
package com.ai.bayes.editor;

import com.ai.bayes.model.BayesianNetwork;
import com.ai.bayes.plugins.BNSensorPluginFactory;
import com.ai.bayes.server.servlet.BNServer;
import com.ai.util.remote.RemoteScenarioStatus;
import com.ai.util.resource.Config;
import com.ai.util.swing.SwingUtils;

import java.awt.Desktop;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.prefs.Preferences;

import javabayes.jb.io.in.ParseException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * @uml.dependency   supplier="com.ai.bayes.editor.EditorPanel"
 */
public class EditorJFrame extends JFrame {
	/**
	 * Base window title; updateTitle puts the current file's absolute path in brackets in front of
	 * it.
	 */
	private final static String TITLE = "Belief Network Designer";

	/** Logger */
	private final static Log m_log = LogFactory.getLog(EditorJFrame.class);

	/**
	 * Root of every preference key this class uses under Preferences.userRoot(); recent files are
	 * stored as PREFERENCES_KEY + "/file" + index.
	 */
	public static final String PREFERENCES_KEY = "/bayesianeditor";
	/**
	 * Frame bounds keys, such as "/bayesianeditor/frame/width"; main reads them with defaults of
	 * 640x480 at (20,20), and its closing listener writes them back.
	 */
	private final static String WIDTH = PREFERENCES_KEY + "/frame/width";
	private final static String HEIGHT = PREFERENCES_KEY + "/frame/height";
	private final static String X = PREFERENCES_KEY + "/frame/x";
	private final static String Y = PREFERENCES_KEY + "/frame/y";

	private JMenuBar m_menuBar;
	/**
	 * Rebuilt from preferences by updateRecentFilesMenu after every successful open or save-as.
	 */
	private JMenu m_menuRecentFiles;
	/**
	 * Created in buildGui and used as the content pane; almost every action reaches the model
	 * through its controller.
	 */
	EditorPanel m_editor; // main editor panel

	private Action m_actionNew;
	private Action m_actionOpen;
	private Action m_actionSave;
	private Action m_actionSaveAs;
	private Action m_actionExit;

	private Action m_connectToHTTPServer;

	private Action m_downloadScenarios;
	private Action m_downloadBifs;

	private Action m_uploadBifs;
	private Action m_uploadScenario;

	private Action m_downloadPlugins;

	/**
	 * Last name chosen in the Download network dialog; it is null when that dialog was cancelled.
	 */
	private String remoteNetworkName;

	/**
	 * True only after the last Connect to server ping succeeded. Each remote action returns at
	 * once while it is false, on top of being disabled.
	 */
	private boolean response = false;

	// menu actions for testing the Plugins
	private Action m_testPlugs;
	private Action m_actionPlugs;

	private Action m_startLocalServer;
	private Action m_stopLocalServer;

	private Action m_help;
	private Action m_about;

	// About dialog and plugin dialogs
	private AboutDialog aboutDialog;
	/**
	 * Both plugin dialogs are built in buildGui from the controller's plugin manager and refreshed
	 * by Download plugins.
	 */
	private PluginsDialog sensorDialog;
	private PluginsDialog actionDialog;

	// File filter used by JFileChooser
	FileFilter bifFilter = new FileNameExtensionFilter("BN file", "bif", "json");

	/**
	 * buildActions must run before buildGui, because buildGui adds the action fields to menus and
	 * a menu built from a null action would fail.
	 */
	public EditorJFrame() throws HeadlessException {
		super(TITLE);
		buildActions();
		buildGui();
		// Builds a throwaway JFileChooser on a background thread and discards it, so its setup
		// work is done before the user first opens a file dialog.
		Thread preloadFileChooser = new Thread() {
			public void run() {
				new JFileChooser();
			}
		};
		preloadFileChooser.start();
	}

	private void buildActions() {

		// Clears the controller's network. Save is disabled because Save writes to the current
		// file, and Save as must pick a new one first.
		m_actionNew = new AbstractAction("New") {
			public void actionPerformed(ActionEvent event) {
				m_editor.getController().clear();
				updateTitle();
				m_actionSave.setEnabled(false);
			}
		};
		m_actionNew.putValue(Action.MNEMONIC_KEY, new Integer(KeyEvent.VK_N));
		m_actionNew.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_N, InputEvent.CTRL_MASK));

		// The chooser starts from the current file's path. When there is no current file, an empty
		// path makes JFileChooser use its default directory.
		m_actionOpen = new AbstractAction("Open") {
			public void actionPerformed(ActionEvent event) {
				JFrame parent = SwingUtils.getFrame((JComponent) event.getSource());

				String path = (m_editor.getController().getCurrentFile() == null ? "" : m_editor.getController().getCurrentFile().getPath());
				JFileChooser chooser = new JFileChooser(path);

				chooser.setFileFilter(bifFilter);
				int result = chooser.showOpenDialog(parent);
				// Any result other than cancel hands the selected file to load, which registers it
				// as a recent file on success.
				if (result != JFileChooser.CANCEL_OPTION) {
					load(chooser.getSelectedFile());
				}
			}
		};
		m_actionOpen.putValue(Action.MNEMONIC_KEY, new Integer(KeyEvent.VK_O));
		m_actionOpen.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_O, InputEvent.CTRL_MASK));

		// Save only becomes enabled after load or Save as succeeds, so it always has a current
		// file to write. Failures are shown in the status bar and in a dialog.
		m_actionSave = new AbstractAction("Save") {
			public void actionPerformed(ActionEvent event) {
				try {
					m_editor.getController().save();
					m_editor.updateStatus("file saved");

				} catch (Exception ex) {
					ex.printStackTrace();
					m_editor.updateStatus("Error: file not saved " + ex.getMessage());
					JOptionPane.showMessageDialog(null, ex.getMessage());
				}
			}
		};
		m_actionSave.setEnabled(false);
		m_actionSave.putValue(Action.MNEMONIC_KEY, new Integer(KeyEvent.VK_S));
		m_actionSave.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_MASK));

		// On success, Save as records the file in the recent list, enables plain Save, and updates
		// the title. On failure, the return skips updateTitle, so the title keeps the previous
		// file.
		m_actionSaveAs = new AbstractAction("Save as...") {
			public void actionPerformed(ActionEvent event) {
				String path = (m_editor.getController().getCurrentFile() == null ? "" : m_editor.getController().getCurrentFile().getPath());
				JFileChooser chooser = new JFileChooser(path);
				chooser.setFileFilter(bifFilter);
				int result = chooser.showSaveDialog(null);
				if (result != JFileChooser.CANCEL_OPTION) {
					try {
						m_editor.getController().saveAs(chooser.getSelectedFile());

						registerFileToPreferences(chooser.getSelectedFile());
						updateRecentFilesMenu();

						m_actionSave.setEnabled(true);
						m_editor.updateStatus("file saved");

					} catch (Exception ex) {
						ex.printStackTrace();
						m_editor.updateStatus("Error: file not saved " + ex.getMessage());
						JOptionPane.showMessageDialog(null, ex.getMessage());
						return;
					}
					updateTitle();
				}
			}
		};

		// Calls each listener's windowClosing by hand so the bounds-saving listener added in main
		// runs before dispose, just as it would for the title-bar close button.
		m_actionExit = new AbstractAction("Exit") {
			public void actionPerformed(ActionEvent e) {
				// the window listeners learn of the closing as with the window's close button
				for (WindowListener listener : getWindowListeners()) {
					listener.windowClosing(new WindowEvent(EditorJFrame.this, WindowEvent.WINDOW_CLOSING));
				}
				dispose();
			}
		};
		m_actionExit.putValue(Action.MNEMONIC_KEY, new Integer(KeyEvent.VK_X));
		m_actionExit.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_X, InputEvent.CTRL_MASK));

		// Lets the user pick a scenario held on the connected server through a modal dialog, then
		// opens it in the controller.
		m_downloadScenarios = new AbstractAction("Download scenario") {
			public void actionPerformed(ActionEvent e) {
				if (response) {
					EditorJFrame parent = EditorJFrame.this;
					try {
						HttpServerDialog serverDialog = new HttpServerDialog(parent, m_editor.getController().getBnHttpClient());
						// Centres the dialog horizontally and sets its middle near the
						// golden-ratio line from the top. For a 640x480 parent at (0,0) and a
						// 300x200 dialog: x = (640-300)/2 = 170; y = (int)(480 - 480/1.618) - 100
						// = 183 - 100 = 83.
						int x = parent.getLocation().x + (parent.getWidth() - serverDialog.getWidth()) / 2;
						int y = parent.getLocation().y + (int) (parent.getHeight() - parent.getHeight() / 1.618) - serverDialog.getHeight() / 2;

						serverDialog.setLocation(x, y);
						serverDialog.setModal(true);

						serverDialog.setVisible(true);
						// A cancelled dialog, or one closed with no scenario selected, leaves the
						// editor unchanged.
						if (!serverDialog.isCancelled()) {
							RemoteScenarioStatus selectedRemoteScenarioStatus = serverDialog.getSelectedScenario();
							if (selectedRemoteScenarioStatus != null) {
								m_editor.getController().open(selectedRemoteScenarioStatus);
								m_editor.updateStatus("Remote scenario[" + selectedRemoteScenarioStatus.getId() + "] " + selectedRemoteScenarioStatus.getName());
							}
						}
					} catch (Exception e1) {
						e1.printStackTrace();
						m_log.error(e1.getMessage());
						JOptionPane.showMessageDialog(parent, e1);
					}
				}
			}
		};
		m_downloadScenarios.putValue(Action.MNEMONIC_KEY, new Integer(KeyEvent.VK_F1));
		m_downloadScenarios.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F1, InputEvent.ALT_MASK));

		m_downloadBifs = new AbstractAction("Download network") {
			public void actionPerformed(ActionEvent e) {
				if (response) {
					EditorJFrame parent = EditorJFrame.this;

					try {
						// The server's network names become the choices, with the first one
						// preselected. An empty list makes allBNNetworks[0] throw, and the catch
						// below reports that in a dialog.
						Object[] allBNNetworks = m_editor.getController().getBnHttpClient().getBNFiles().toArray();
						remoteNetworkName = (String) JOptionPane.showInputDialog(parent, "Select remote network", "Network Dialog", JOptionPane.QUESTION_MESSAGE, null, allBNNetworks,
								allBNNetworks[0]);

						if (remoteNetworkName != null) {

							BayesianNetwork remoteNetwork = m_editor.getController().getBnHttpClient().getBNFile(remoteNetworkName);
							// Replaces the editor's network with the downloaded one; the two nulls
							// are passed as they stand.
							m_editor.getController().setBayesianNetwork(remoteNetwork, null, null);
							m_editor.updateStatus("Remote network " + remoteNetworkName + " selected");

						}

					} catch (Exception e1) {
						e1.printStackTrace();
						m_log.error(e1.getMessage());
						JOptionPane.showMessageDialog(parent, e1);
					}
				}
			}
		};
		m_downloadBifs.putValue(Action.MNEMONIC_KEY, new Integer(KeyEvent.VK_F2));
		m_downloadBifs.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F2, InputEvent.ALT_MASK));

		m_uploadScenario = new AbstractAction("Upload scenario") {
			public void actionPerformed(ActionEvent e) {

				if (response) {
					EditorJFrame parent = EditorJFrame.this;
					// The warning only appears when a network exists and has no nodes; a null
					// network passes this check.
					if (m_editor.getController().getBayesianNetwork() != null && m_editor.getController().getBayesianNetwork().getAllNodes().size() == 0) {
						JOptionPane.showMessageDialog(parent, "Nothing to upload", "", JOptionPane.WARNING_MESSAGE);
						return;
					}
					// A scenario can only be uploaded when a target node is set and reports itself
					// valid. Otherwise the else branch warns the user.
					if (m_editor.getController().getTargetNode() != null && m_editor.getController().getTargetNode().isValid()) {
						try {
							StartScenarioDialog dialog = new StartScenarioDialog(parent, m_editor.getController().getTargetNode().getScenarioType(), true);
							int x = parent.getLocation().x + (parent.getWidth() - dialog.getWidth()) / 2;
							int y = parent.getLocation().y + (int) (parent.getHeight() - parent.getHeight() / 1.618) - dialog.getHeight() / 2;

							dialog.setLocation(x, y);
							dialog.setModal(true);

							dialog.setVisible(true);
							if (!dialog.isCancelled()) {

								// Copies the dialog's schedule settings into the target node's
								// scenario goal before the upload, so the goal sent to the server
								// carries them. The goal keeps these values even after upload.
								m_editor.getController().getTargetNode().getScenarioGoal().setPollingFrequency(dialog.getFreq());
								m_editor.getController().getTargetNode().getScenarioGoal().setAlwaysOn(dialog.isAlwaysOn());
								m_editor.getController().getTargetNode().getScenarioGoal().setFixedRate(dialog.isFixedRate());
								m_editor.getController().getTargetNode().getScenarioGoal().setAllInParallel(dialog.isAllInParallel());
								m_editor.getController().getTargetNode().getScenarioGoal().setCronText(dialog.getCronText());

								Long scenarioID = m_editor.getController().getBnHttpClient().uploadScenario(dialog.getName(), m_editor.getController().getBayesianNetwork(),
										m_editor.getController().getTargetNode().getScenarioGoal());

								m_log.info("upload scenario " + scenarioID);

								m_editor.updateStatus("upload scenario " + scenarioID);
							}
						} catch (Exception e1) {
							e1.printStackTrace();
							m_log.error(e1.getMessage());
							JOptionPane.showMessageDialog(parent, e1);

						}
					} else {
						JOptionPane.showMessageDialog(parent, "Nothing to upload, target node not set", "", JOptionPane.WARNING_MESSAGE);
					}
				}
			}
		};
		m_uploadScenario.putValue(Action.MNEMONIC_KEY, new Integer(KeyEvent.VK_F3));
		m_uploadScenario.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F3, InputEvent.ALT_MASK));

		m_uploadBifs = new AbstractAction("Upload network") {
			public void actionPerformed(ActionEvent e) {

				if (response) {
					EditorJFrame parent = EditorJFrame.this;
					if (m_editor.getController().getBayesianNetwork() != null && m_editor.getController().getBayesianNetwork().getAllNodes().size() == 0) {
						JOptionPane.showMessageDialog(parent, "Nothing to upload", "", JOptionPane.WARNING_MESSAGE);
						return;
					}
					try {

						// With null choices this is a free-text input; cancelling returns null and
						// nothing is uploaded.
						String network = (String) JOptionPane.showInputDialog(parent, "Enter network name", "Network Dialog", JOptionPane.QUESTION_MESSAGE, null, null, null);

						if (network != null) {
							m_log.info("upload network " + network);
							m_editor.updateStatus("upload network ...." + network); //$NON-NLS-2$
							m_editor.getController().getBnHttpClient().uploadNetwork(network, m_editor.getController().getBayesianNetwork());
							m_editor.updateStatus("upload network " + network + " OK"); //$NON-NLS-2$
						}
					} catch (Exception e1) {
						e1.printStackTrace();
						m_log.error(e1.getLocalizedMessage());
						JOptionPane.showMessageDialog(parent, e1);
						m_editor.updateStatus("upload network failed"); //$NON-NLS-2$
					}
				}
			}
		};

		m_uploadBifs.putValue(Action.MNEMONIC_KEY, new Integer(KeyEvent.VK_F4));
		m_uploadBifs.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F4, InputEvent.ALT_MASK));

		// Disables the four remote actions at start-up. It must come after they are created above,
		// because updateUIWithServerResponse calls setEnabled on each of them.
		updateUIWithServerResponse(false);

		m_connectToHTTPServer = new AbstractAction("Connect to server") {
			public void actionPerformed(ActionEvent e) {
				EditorJFrame parent = EditorJFrame.this;
				// Suggests the client's current server address as the default text. A new address
				// is stored in the controller before the ping, so a failed ping still leaves it
				// set.
				String httpServerAddress = (String) JOptionPane.showInputDialog(parent, "Enter HTTP server address", "HTTP server input", JOptionPane.QUESTION_MESSAGE, null, null,
						m_editor.getController().getBnHttpClient().httpServerAddress);

				if (httpServerAddress != null) {
					m_editor.getController().setHTTPAddress(httpServerAddress);

					// ping server
					response = m_editor.getController().pingServer();
					// The ping result both gates the remote actions through the response field and
					// enables or disables their menu items.
					updateUIWithServerResponse(response);
				}
			}
		};
		m_connectToHTTPServer.putValue(Action.MNEMONIC_KEY, new Integer(KeyEvent.VK_C));
		m_connectToHTTPServer.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.ALT_MASK));

		m_downloadPlugins = new AbstractAction("Download plugins") {
			public void actionPerformed(ActionEvent e) {
				try {
					// Loads plugins from the configured URI, then refreshes both plugin dialogs
					// from the shared plugin manager. A failure is only reported in the status bar
					// and the log.
					BNSensorPluginFactory.getPluginManager().loadFromURI(Config.getInstance().getPluginURI());
					sensorDialog.updatePlugs(BNSensorPluginFactory.getPluginManager().getMapSensorPlugs().values());
					actionDialog.updatePlugs(BNSensorPluginFactory.getPluginManager().getMapActionPlugs().values());
					m_editor.updateStatus("Plugs loaded from " + Config.getInstance().getPluginURI());
				} catch (Exception e1) {
					e1.printStackTrace();
					m_editor.updateStatus("Plugs couldn't be loaded");
					m_log.error(e1.getLocalizedMessage());
				}
			}
		};
		m_downloadPlugins.putValue(Action.MNEMONIC_KEY, new Integer(KeyEvent.VK_P));
		m_downloadPlugins.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_P, InputEvent.ALT_MASK));

		m_testPlugs = new AbstractAction("Sensors") {
			public void actionPerformed(ActionEvent e) {
				sensorDialog.setVisible(true);
			}
		};
		m_testPlugs.putValue(Action.MNEMONIC_KEY, new Integer(KeyEvent.VK_T));
		m_testPlugs.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_T, InputEvent.ALT_MASK));

		m_actionPlugs = new AbstractAction("Actions") {
			public void actionPerformed(ActionEvent e) {
				actionDialog.setVisible(true);
			}
		};
		m_actionPlugs.putValue(Action.MNEMONIC_KEY, new Integer(KeyEvent.VK_A));
		m_actionPlugs.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_A, InputEvent.ALT_MASK));

		m_startLocalServer = new AbstractAction("Start Local REST server") {
			public void actionPerformed(ActionEvent e) {
				EditorJFrame parent = EditorJFrame.this;
				// The configured port is offered as the default; cancelling returns null and the
				// server is left alone.
				final String port = (String) JOptionPane.showInputDialog(parent, "Enter port address for the local server", "REST server input", JOptionPane.QUESTION_MESSAGE, null, null,
						Config.getInstance().getPort());

				if (port != null) {

					// The server is initialised on the port here but started later on the event
					// thread, together with the button switch. Non-numeric input is reported and
					// nothing is started.
					try {
						BNServer.initServer(Integer.parseInt(port));
					} catch (NumberFormatException ex) {
						JOptionPane.showMessageDialog(parent, "Invalid port: " + port);
						return;
					}
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							try {
								BNServer.startServer();
								// switched only once the server runs, so a failed start can be retried
								m_startLocalServer.setEnabled(false);
								m_stopLocalServer.setEnabled(true);

								m_editor.updateStatus("local REST server started at http://localhost:" + port + "/rest/bn");
							} catch (Exception e1) {
								m_log.error(e1.getMessage());
								e1.printStackTrace();
								throw new RuntimeException(e1);
							}
						}
					});
				}
			}
		};

		m_stopLocalServer = new AbstractAction("Stop Local REST server") {
			public void actionPerformed(ActionEvent e) {
				SwingUtilities.invokeLater(new Runnable() {

					public void run() {
						try {
							BNServer.stopServer();
							m_editor.updateStatus("local REST server stopped");
						} catch (Exception e1) {
							m_log.error(e1.getLocalizedMessage());
							e1.printStackTrace();
							return;
						}
						m_startLocalServer.setEnabled(true);
						m_stopLocalServer.setEnabled(false);
					}
				});
			}
		};
		// Stop starts disabled; only a successful start enables it, and only a successful stop
		// switches the pair back.
		m_stopLocalServer.setEnabled(false);

		// help launches the online documentation
		m_help = new AbstractAction("Online Documentation") {
			public void actionPerformed(ActionEvent e) {
				try {
					Desktop.getDesktop().browse(new URI("https://docs.example/wiki/BN-Features"));

				} catch (Exception e1) {
					e1.printStackTrace();
					m_log.error("Unable to open the page " + e1.getMessage());
				}

			}
		};
		m_help.putValue(Action.MNEMONIC_KEY, new Integer(KeyEvent.VK_D));
		m_help.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_D, InputEvent.ALT_MASK));

		// about is a GUI element
		m_about = new AbstractAction("About") {
			public void actionPerformed(ActionEvent e) {
				aboutDialog.pack();
				aboutDialog.setVisible(true);
			}
		};
		m_about.putValue(Action.MNEMONIC_KEY, new Integer(KeyEvent.VK_B));
		m_about.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_B, InputEvent.ALT_MASK));
	}

	/**
	 * Sets the enabled state of the four remote actions from a ping result. It does not change the
	 * response field itself.
	 */
	public void updateUIWithServerResponse(boolean response) {
		m_downloadScenarios.setEnabled(response);
		m_downloadBifs.setEnabled(response);
		m_uploadBifs.setEnabled(response);
		m_uploadScenario.setEnabled(response);
	}

	/**
	 * Keeps a most-recent-first list of absolute paths. With [a,b,c,d], picking c gives [c,a,b,d];
	 * picking a new file e drops d and gives [e,a,b,c]. From a list of at most four entries, the
	 * list never grows beyond four.
	 */
	final void registerFileToPreferences(File selectedFile) {
		Preferences pref = Preferences.userRoot();

		List files = getPreviousFilesFromPreferences();
		if (files.contains(selectedFile.getAbsolutePath())) {
			// file was found, so just move it to the first position
			files.remove(selectedFile.getAbsolutePath());
			files.add(0, selectedFile.getAbsolutePath());
		} else {
			// file was not found so add it to the first position and drop the
			// last one, if necessary
			if (files.size() > 3) {
				// Only runs for a list of more than three entries, so room is made before the new
				// path goes in front.
				files.remove(files.size() - 1);
			}
			files.add(0, selectedFile.getAbsolutePath());
		}
		// Rewrites keys from file0 upward. The list is never shorter than the stored one, so every
		// old key is overwritten and no stale entry remains past the end.
		int i = 0;
		for (Iterator iterator = files.iterator(); iterator.hasNext();) {
			String s = (String) iterator.next();
			pref.put(PREFERENCES_KEY + "/file" + i, s);
			i++;
		}
	}

	/**
	 * Reads file0, file1, … and stops at the first missing key, so the stored entries must be
	 * numbered without gaps from zero.
	 */
	private List getPreviousFilesFromPreferences() {
		List files = new ArrayList();
		Preferences pref = Preferences.userRoot();

		String file = pref.get(PREFERENCES_KEY + "/file0", null);
		int i = 1;
		while (file != null) {
			files.add(file);
			file = pref.get(PREFERENCES_KEY + "/file" + i, null);
			i++;
		}
		return files;
	}

	/**
	 * Rebuilds the menu in stored order and gives the entries Ctrl+1, Ctrl+2, … by position. With
	 * at most four entries, this covers Ctrl+1 to Ctrl+4.
	 */
	private void updateRecentFilesMenu() {
		m_menuRecentFiles.removeAll();
		int i = 0;
		for (Iterator iterator = getPreviousFilesFromPreferences().iterator(); iterator.hasNext();) {
			String file = (String) iterator.next();

			FileOpenAction actionOpenFile = new FileOpenAction(file);
			actionOpenFile.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_1 + i, InputEvent.CTRL_MASK));
			m_menuRecentFiles.add(actionOpenFile);
			i++;
		}
	}

	/**
	 * The icon is loaded before the panel is built. The plugin dialogs are built from the
	 * controller's plugin manager, so they can only be created after the panel is built.
	 */
	private void buildGui() {
		final EditorJFrame parent = this;

		setIconImage(SwingUtils.createImageIconOriginalSize("bnlogo.png").getImage());

		m_editor = new EditorPanel();
		this.setContentPane(m_editor);

		aboutDialog = new AboutDialog(parent);
		// The sensor plugin dialog gets the title "Tests" and the action plugin dialog gets
		// "Actions"; each one is shown by its own Plugs menu item.
		sensorDialog = new PluginsDialog(parent, "Tests", m_editor.getController().getPluginManager().getMapSensorPlugs().values());
		actionDialog = new PluginsDialog(parent, "Actions", m_editor.getController().getPluginManager().getMapActionPlugs().values());

		// create the menubar
		m_menuBar = new JMenuBar();

		JMenu fileMenu = new JMenu("File");
		m_menuBar.add(fileMenu);

		fileMenu.add(m_actionNew);
		fileMenu.add(m_actionOpen);
		fileMenu.add(m_actionSave);
		fileMenu.add(m_actionSaveAs);
		fileMenu.addSeparator();
		this.m_menuRecentFiles = new JMenu("Recent files");
		fileMenu.add(m_menuRecentFiles);
		// Fills the recent-files submenu from preferences as soon as it exists, so earlier
		// sessions' files appear at start-up.
		updateRecentFilesMenu();
		fileMenu.addSeparator();
		fileMenu.add(m_actionExit);

		JMenu cloudMenu = new JMenu("Cloud");
		cloudMenu.add(m_connectToHTTPServer);
		cloudMenu.add(m_downloadScenarios);
		cloudMenu.add(m_downloadBifs);
		cloudMenu.add(m_uploadScenario);
		cloudMenu.add(m_uploadBifs);
		cloudMenu.add(m_startLocalServer);
		cloudMenu.add(m_stopLocalServer);

		m_menuBar.add(cloudMenu);

		JMenu plugMenu = new JMenu("Plugs");
		plugMenu.add(m_downloadPlugins);
		plugMenu.add(m_testPlugs);
		plugMenu.add(m_actionPlugs);

		m_menuBar.add(plugMenu);

		JMenu helpMenu = new JMenu("Help");
		helpMenu.add(m_help);
		helpMenu.add(m_about);

		m_menuBar.add(helpMenu);

		setJMenuBar(m_menuBar);
	}

	/**
	 * The text after the last dot in the name picks the reader: "net.v2.bif" gives "bif". A name
	 * with no dot, or whose only dot is at position 0 like ".bif", gives an empty extension.
	 */
	private void load(File file) {
		try {
			String extension = "";
			int i = file.getName().lastIndexOf('.');
			if (i > 0) {
				extension = file.getName().substring(i + 1);
			}
			// Only a successful open records the file, refreshes the recent-files menu and enables
			// Save. A missing file or a parse error is shown in a dialog and skips those steps.
			m_editor.getController().open(extension, file);
			registerFileToPreferences(file);
			updateRecentFilesMenu();
			m_actionSave.setEnabled(true);

		} catch (FileNotFoundException ex) {
			ex.printStackTrace();
			m_log.error(ex.getMessage());
			JOptionPane.showMessageDialog(null, ex.getMessage());

		} catch (ParseException ex2) {
			ex2.printStackTrace();
			m_log.error(ex2.getMessage());
			JOptionPane.showMessageDialog(null, ex2.getMessage());
		}
		// Runs after success and after a caught failure alike, so the title always shows the
		// controller's current file.
		updateTitle();
	}

	/**
	 * Shows "[absolute path] Belief Network Designer" when the controller has a current file, and
	 * the plain title otherwise.
	 */
	private void updateTitle() {
		if (m_editor.getController().getCurrentFile() != null) {
			setTitle("[" + m_editor.getController().getCurrentFile().getAbsolutePath() + "] " + TITLE);
		} else {
			setTitle(TITLE);
		}
	}

	/**
	 * Recent-files menu entry whose label is also the absolute path it opens through load.
	 */
	private class FileOpenAction extends AbstractAction {

		private String m_name;

		public FileOpenAction(String name) {
			super(name);
			m_name = name;
		}

		public void actionPerformed(ActionEvent e) {
			load(new File(m_name));
		}
	}

	/**
	 * All frame setup runs on the event dispatch thread through invokeLater.
	 */
	public static void main(String[] args) {

		SwingUtilities.invokeLater(new Runnable() {
			public void run() {

				Preferences pref = Preferences.userRoot();

				// Size and position come from preferences, falling back to 640x480 at (20,20) on a
				// first run.
				final EditorJFrame frame = new EditorJFrame();
				int width = pref.getInt(WIDTH, 640);
				int height = pref.getInt(HEIGHT, 480);
				int x = pref.getInt(X, 20);
				int y = pref.getInt(Y, 20);
				frame.setSize(width, height);
				frame.setLocation(x, y);

				frame.addWindowListener(new WindowAdapter() {
					@Override
					public void windowClosing(WindowEvent e) {
						Preferences pref = Preferences.userRoot();
						pref.putInt(WIDTH, frame.getBounds().width);
						pref.putInt(HEIGHT, frame.getBounds().height);
						pref.putInt(X, frame.getBounds().x);
						pref.putInt(Y, frame.getBounds().y);
					}
				});

				// The bounds listener above runs on windowClosing, before the exit this close
				// operation performs.
				frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

				// A file named as the first command-line argument is opened only once the window
				// is showing, through the same load path as the Open menu.
				frame.addWindowListener(new WindowAdapter() {
					@Override
					public void windowOpened(WindowEvent e) {
						if (args.length > 0) {
							frame.load(new File(args[0]));
						}
					}
				});

				frame.show();
			}
		});
	}
}
