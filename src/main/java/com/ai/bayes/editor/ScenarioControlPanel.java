/*
 * Builds the Swing side panel that starts, stops, exports and types Bayesian-network scenarios
 * through a ModelController. Toolbar actions call the controller and the EditorPanel's plot. The
 * radio buttons write the chosen ScenarioType into the controller's target node, then clear
 * observations and reset the plot. Four callbacks keep the widgets in step. The target node
 * observer and the graph model listener reselect the type button from the scenario goal. The
 * scenario listener enables run and stop from the commands the status allows. The remote listener
 * updates those buttons and the connection icon. Widget changes made from these callbacks are
 * posted with invokeLater.
 */
package com.ai.bayes.editor;

import com.ai.bayes.scenario.ScenarioCommand;
import com.ai.bayes.scenario.ScenarioStatus;
import com.ai.bayes.scenario.ScenarioType;
import com.ai.bayes.server.json.JSONBayesUtil;
import com.ai.util.swing.SwingUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Observable;
import java.util.Observer;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jgraph.event.GraphModelEvent;
import org.jgraph.event.GraphModelListener;
import org.json.simple.JSONObject;

/**
 * Creates a scenario panel.
 */
public class ScenarioControlPanel extends JPanel {
    private static final Log m_log = LogFactory.getLog(ScenarioControlPanel.class);

    /**
     * Holds the scenario-control toolbar until the constructor reassigns it to the scenario-type
     * toolbar; both stay in the layout.
     */
    private JToolBar m_toolBar;
    private Action m_actionClearObservations;
    private Action m_actionRunScenario;
    Action m_actionStopScenario;
	private Action m_actionShowResult;
	private Action m_actionExportScenario;

	private JRadioButton m_checkTroubleShooting;
	private JRadioButton m_checkDiagnosis;
	private JRadioButton m_checkSnapshot;
	private JRadioButton m_checkScheduled;

	private ModelController m_controller;
    private TargetNode m_targetNode;
    private BayesianNetworkGraphModel bayesianNetworkGraphModel;
    private EditorPanel  m_editorPanel;
    
    JLabel connectionLabel = new JLabel();
	private ImageIcon remoteConnectionOn = SwingUtils.createImageIcon("link_sticker.png", 32, 32);
	private ImageIcon remoteConnectionOff = SwingUtils.createImageIcon("link-broken_sticker.png", 32, 32);
	
	/**
	 * Flipped on each press of the plot button and passed to showBNPlot; it starts false, so the
	 * first press passes true.
	 */
	protected boolean hidePlot = false;

	public ScenarioControlPanel(final EditorPanel editorPanel, final ModelController controller, final TargetNode targetNode, BayesianNetworkGraphModel graphModel) {
		this.m_controller = controller;
		this.m_targetNode = targetNode;
		this.bayesianNetworkGraphModel = graphModel;
		
		this.m_editorPanel = editorPanel;
		
		// Both this observer and the graph listener below reselect the type button only when a
		// scenario goal exists, but they repaint either way.
		m_targetNode.addObserver(new Observer() {
			public void update(Observable o, Object arg) {
				if (m_targetNode != null && m_targetNode.getScenarioGoal() != null )
					updateScenarioTypeCommand(m_targetNode.getScenarioGoal().getScenarioType());
				repaint();
				revalidate();
			} });
		
		bayesianNetworkGraphModel.addGraphModelListener(new GraphModelListener() {
			public void graphChanged(GraphModelEvent graphModelEvent) {
				if (m_targetNode != null && m_targetNode.getScenarioGoal() != null )
					updateScenarioTypeCommand(m_targetNode.getScenarioGoal().getScenarioType());
				repaint();	
				revalidate();
			}
		});

        // run
		m_actionRunScenario = new AbstractAction("",
				SwingUtils.createImageIcon("button-play_sticker.png", 32, 32))
		{
			public void actionPerformed(final ActionEvent e) {
				// Only a local network asks for settings first; a cancelled or refused dialog
				// aborts the run. A remote network skips the dialog.
				if(m_controller.isRemoteNetwork() == false)
				{
					if(updateScenarioSettings() == false)
						return; // if scenario not updated, do not start a new one
				}
				
				if (m_controller.isRemoteNetwork()) {
					// A remote run opens a new plot before resetting it, then polls the server
					// instead of starting a local scenario.
					m_editorPanel.createNewPlot(true);
					m_editorPanel.resetBNPlot(); 	
					m_controller.startPollingRemoteServer();
					
				} else {
					m_editorPanel.resetBNPlot(); 
					m_controller.startScenario();
				} 
			}
		};
		
		// stop
		m_actionStopScenario = new AbstractAction("",
				SwingUtils.createImageIcon("button-stop_sticker.png", 32, 32))
		{
			public void actionPerformed(ActionEvent actionEvent) {
				//set enabled through scenario listeners
				try {
					// Any shutdown failure is logged and swallowed, so the observations below are
					// cleared even when stopping fails.
					m_controller.shutdown();
				} catch (Exception e) {
					e.printStackTrace();
					m_log.error("error in stopping scenario: " + e.getLocalizedMessage());
				}

				// clear all observed values after scenario is stopped.
				m_controller.clearObservations();	
            }
		};
		// Starts disabled; updateStatus or the remote listener enables it once a scenario can be
		// stopped.
		m_actionStopScenario.setEnabled(false);

		// clear observations
		m_actionClearObservations = new AbstractAction("",
				SwingUtils.createImageIcon("button-cross_sticker.png", 32, 32))
		{
			public void actionPerformed(ActionEvent e) {
				m_controller.clearObservations();	
				// Re-enables run whatever the current scenario status, after observations and plot
				// are cleared.
				m_actionRunScenario.setEnabled(true);
				m_editorPanel.resetBNPlot();
			}
		};

		// plot result
		m_actionShowResult = new AbstractAction("",
				SwingUtils.createImageIcon("oscilloscope_sticker.png", 32, 32))
		{
			public void actionPerformed(ActionEvent actionEvent) {
				hidePlot = !hidePlot;
				m_editorPanel.showBNPlot(hidePlot);
            }
		};
		
		m_actionExportScenario = new AbstractAction("",
				SwingUtils.createImageIcon("document-edit_sticker.png", 32, 32))
		{
			public void actionPerformed(ActionEvent actionEvent) {
				// A config is built from the settings dialog only when none exists yet; cancelling
				// the dialog returns without showing anything.
				if(m_controller.getScenarioConfig() == null)
				{
					if(updateScenarioSettings() == false)
						return;
					m_controller.createScenarioFromSettings();
				}
					
				JSONObject scenarioJSON = JSONBayesUtil.getScenarioConfigAsJSON(m_controller.getScenarioConfig(), true);
				
				JPanel panel = new JPanel();
				panel.setLayout(new BorderLayout());
				
				// Create a textarea to display the scenario JSON data 
		        JTextArea jsonTxt = new JTextArea(30,50); 
		        jsonTxt.setText(scenarioJSON.toJSONString());
		        jsonTxt.setLineWrap(true); 
		        panel.add(jsonTxt);
		        
		        // Create a frame to show the textarea; it is disposed when the user closes it
		        JFrame frameInfo = new JFrame("Scenario in JSON");
		        frameInfo.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		        // jsonTxt is wrapped in a JScrollPane, which moves it out of the panel above
		        JScrollPane scrollPane = new JScrollPane(jsonTxt);
		        
		        // Center the frame horizontally over the main frame
		        JFrame mainFrame = SwingUtils.getFrame(ScenarioControlPanel.this);
		        // Like the dialog in updateScenarioSettings, frameInfo is sized (packed) before its
		        // location is computed, so its centre lands on the computed point.
		        frameInfo.add(scrollPane);
		        frameInfo.pack();
		        // Example: a main frame 1200 wide and a packed frame 400 wide give an offset of
		        // (1200 - 400) / 2 = 400 from the main frame's left edge.
		        int x = mainFrame.getLocation().x + (mainFrame.getWidth() - frameInfo.getWidth())/2;
		        // The centre sits about 38% down the main frame: height 1000 gives (int)(1000 -
		        // 618.05) = 381, and a frame 200 high subtracts 100, so the top lands 281 below
		        // the main frame's top.
		        int y = mainFrame.getLocation().y + (int)(mainFrame.getHeight() - mainFrame.getHeight()/1.618) - frameInfo.getHeight()/2;          
		        frameInfo.setLocation(x,y);
		        
		        frameInfo.setVisible(true);
		        
		        m_log.debug(scenarioJSON);

            }
		};
		

		// troubleshooting scenario
		m_checkTroubleShooting = new JRadioButton("Maint");
		// Each type button follows the same steps: set the type, then clear observations and reset
		// the plot so old evidence does not carry into the new type.
		m_checkTroubleShooting.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				m_controller.getTargetNode().setScenarioType(ScenarioType.TROUBLESHOOTING);
				
				// clear all observed values when the scenario type changes
				m_controller.clearObservations();	
				m_editorPanel.resetBNPlot();
			}
		});
		// Initial selection mirrors the target node's current type; a type matching none of the
		// four leaves all buttons unselected.
		m_checkTroubleShooting.setSelected(m_controller.getTargetNode().getScenarioType().equals(ScenarioType.TROUBLESHOOTING));

		// diagnosis scenario
		m_checkDiagnosis = new JRadioButton("Diag");
		m_checkDiagnosis.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				m_controller.getTargetNode().setScenarioType(ScenarioType.DIAGNOSIS);
				// clear all observed values when the scenario type changes
				m_controller.clearObservations();	
				m_editorPanel.resetBNPlot();
			}
		});
		m_checkDiagnosis.setSelected(m_controller.getTargetNode().getScenarioType().equals(ScenarioType.DIAGNOSIS));
		
		// snapshot based scenario
		m_checkSnapshot = new JRadioButton("Snapshot");
		m_checkSnapshot.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				m_controller.getTargetNode().setScenarioType(ScenarioType.SNAPSHOT);
				// clear all observed values when the scenario type changes
				m_controller.clearObservations();	
				m_editorPanel.resetBNPlot();
			}
		});
		m_checkSnapshot.setSelected(m_controller.getTargetNode().getScenarioType().equals(ScenarioType.SNAPSHOT));
		
		
		// timer scheduled scenario CRON style
		m_checkScheduled = new JRadioButton("Cron");
		m_checkScheduled.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				m_controller.getTargetNode().setScenarioType(ScenarioType.SCHEDULED);
				// clear all observed values when the scenario type changes
				m_controller.clearObservations();	
				m_editorPanel.resetBNPlot();
			}
		});
		m_checkScheduled.setSelected(m_controller.getTargetNode().getScenarioType().equals(ScenarioType.SCHEDULED));
		
		
		// The group keeps at most one type selected, so setSelected(true) in
		// updateScenarioTypeCommand clears the others.
		ButtonGroup bg = new ButtonGroup();
		bg.add(m_checkDiagnosis); bg.add(m_checkTroubleShooting);
		bg.add(m_checkSnapshot);
		bg.add(m_checkScheduled);
		
		
        // init layout
		setLayout(new BorderLayout());
		Box content = Box.createVerticalBox();
		add(content, BorderLayout.CENTER);

		// add scenario set button bar
		JLabel labelTop = new JLabel("Scenario Control");
		labelTop.setOpaque(true);
		labelTop.setBackground(Color.BLACK);
		labelTop.setForeground(Color.WHITE);
		labelTop.setAlignmentX(Component.LEFT_ALIGNMENT);
		// A zero maximum height with unbounded width keeps the vertical box from giving this row
		// extra height while letting it span the panel.
		labelTop.setMaximumSize(new Dimension(Integer.MAX_VALUE, 0));
		labelTop.setBorder(BorderFactory.createRaisedBevelBorder());
		content.add(labelTop);

        
		m_toolBar = new JToolBar();
		m_toolBar.setFloatable(false);
		content.add(m_toolBar);
		
		m_toolBar.add(m_actionRunScenario);
		m_toolBar.add(m_actionStopScenario);
		
		m_toolBar.add(m_actionClearObservations);
		m_toolBar.add(m_actionShowResult);
		m_toolBar.add(m_actionExportScenario);
		
		// display remote connection status
		connectionLabel.setIcon(remoteConnectionOff);
		m_toolBar.add(connectionLabel);
		
		m_toolBar.setAlignmentX(Component.LEFT_ALIGNMENT);
		m_toolBar.setMaximumSize(new Dimension(Integer.MAX_VALUE, 0));
		
		// scenario type selection
		content.add(new JSeparator());
		labelTop = new JLabel("Scenario Type");
		content.add(labelTop);
		// The field now points to the second toolbar; the first is still shown because it was
		// already added to the box.
		m_toolBar = new JToolBar();
		m_toolBar.setFloatable(false);
		content.add(m_toolBar);
		m_toolBar.add(m_checkDiagnosis);
		m_toolBar.add(m_checkTroubleShooting);
		m_toolBar.add(m_checkSnapshot);
		m_toolBar.add(m_checkScheduled);
		m_toolBar.setAlignmentX(Component.LEFT_ALIGNMENT);
		m_toolBar.setMaximumSize(new Dimension(Integer.MAX_VALUE, 0));

		// add scenario listener
		m_controller.addScenarioListener(createScenarioListener());
		
		// add remote scenario listener
		m_controller.addRemoteScenarioListener(new RemoteScenarioListener() {
			@Override
			public void updateRemoteScenario(ScenarioType scenarioType,
					ScenarioStatus scenarioStatus, boolean connected) {
				// Only the type, not the status, decides any widget here; the status is only
				// logged. Run and stop are both enabled whenever a remote update arrives.
				m_log.debug("updateRemoteScenario " + scenarioType + ", " + scenarioStatus + ", " + connected);
				updateScenarioTypeCommand(scenarioType);
				
				// enable run and stop controls
				javax.swing.SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						m_actionRunScenario.setEnabled(true);
						m_actionStopScenario.setEnabled(true);
					}});
				
				// set image icon for connection icon label
				if(connected == true)
				{
					javax.swing.SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							connectionLabel.setIcon(remoteConnectionOn);
						}});
					
				} else {
					javax.swing.SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							connectionLabel.setIcon(remoteConnectionOff);
						}});
				}
				
			}
			
		});
		
		setPreferredSize(new Dimension(250, 100));
		setMaximumSize(new Dimension(Short.MAX_VALUE, Short.MAX_VALUE));
		repaint();
		revalidate();
		
	}
	
	/**
	 * Returns false if the target node is invalid or the dialog is cancelled, in which case the
	 * scenario goal is left unchanged. Otherwise it copies the dialog's frequency, always-on,
	 * fixed-rate, parallel and cron settings into the target node's scenario goal and returns
	 * true.
	 */
	private boolean updateScenarioSettings() {
		if(m_controller.getTargetNode().isValid() == false)
		{
			JOptionPane.showMessageDialog(SwingUtils.getFrame(this), "target node not selected");
			return false;
		}
		
		// To show a dialog to allow user set initial BN settings
		JFrame mainFrame = SwingUtils.getFrame(this);
		StartScenarioDialog startScenarioDlg = new StartScenarioDialog(mainFrame, m_controller.getTargetNode().getScenarioType());
        // center the dialog horizontally over the main frame
        int x = mainFrame.getLocation().x + (mainFrame.getWidth() - startScenarioDlg.getWidth())/2;
        // Same golden-ratio placement as the export frame, computed from the dialog's width and
        // height as they are at this point.
        int y = mainFrame.getLocation().y + (int)(mainFrame.getHeight() - mainFrame.getHeight()/1.618) - startScenarioDlg.getHeight()/2;           
        startScenarioDlg.setLocation(x,y);
        // Modality must be set before setVisible, which then blocks until the dialog closes, so
        // isCancelled below reads the user's final choice.
        startScenarioDlg.setModal(true);
        startScenarioDlg.setVisible(true);
	        
        if(startScenarioDlg.isCancelled() == false) 
        {
        	// Assumes the target node has a scenario goal once it is valid; each setting is read
        	// from the closed dialog.
        	m_controller.getTargetNode().getScenarioGoal().setPollingFrequency(startScenarioDlg.getFreq());
        	m_controller.getTargetNode().getScenarioGoal().setAlwaysOn(startScenarioDlg.isAlwaysOn());
        	m_controller.getTargetNode().getScenarioGoal().setFixedRate(startScenarioDlg.isFixedRate());
        	m_controller.getTargetNode().getScenarioGoal().setAllInParallel(startScenarioDlg.isAllInParallel());
        	m_controller.getTargetNode().getScenarioGoal().setCronText(startScenarioDlg.getCronText());
	            		
        	return true;
        } 
     
        return false;
	}
	
	/**
	 * The listener ignores the reported type and only forwards the status to updateStatus.
	 */
	private ScenarioListener createScenarioListener() {
		return new ScenarioListener() {
			public void updateScenario(final ScenarioType scenarioType, ScenarioStatus scenarioStatus) {
				m_log.debug("updateScenario " + scenarioType);
				updateStatus(scenarioStatus);
			}
		};
	}

	private void updateStatus(ScenarioStatus scenarioStatus) {
		// A null status changes nothing, so the buttons keep their previous enabled state.
		if (scenarioStatus == null) return;
        
		// Each button is enabled exactly when its command appears in the commands possible for
		// this status, e.g. stop is enabled only if STOP is listed. The changes are posted so they
		// run on the Swing event thread whichever thread calls the listener.
		m_log.debug("status update " + scenarioStatus);

		// set status of scenario control buttons
		if(ScenarioCommand.getPossibleCommands(scenarioStatus).contains(ScenarioCommand.STOP))
		{
			javax.swing.SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					m_actionStopScenario.setEnabled(true);
				}});
		} else {
			javax.swing.SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					m_actionStopScenario.setEnabled(false);
				}});
		}
		
		if(ScenarioCommand.getPossibleCommands(scenarioStatus).contains(ScenarioCommand.START))
		{
			javax.swing.SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					m_actionRunScenario.setEnabled(true);
				}});
		} else {
			javax.swing.SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					m_actionRunScenario.setEnabled(false);
				}});
		}
		
		repaint();
		revalidate();
	}

	// selects the radio button matching the given scenario type
	public void updateScenarioTypeCommand( ScenarioType scenarioType) {
		// A null type is ignored, so the current selection stays.
		if (scenarioType == null) return;
		m_log.debug("updateScenarioTypeCommand " + scenarioType);
		
        if (scenarioType.equals(ScenarioType.DIAGNOSIS)) {
			javax.swing.SwingUtilities.invokeLater(new Runnable() {
				public void run() {
		        	m_checkDiagnosis.setSelected(true);
				}});
		
		} else if (scenarioType.equals(ScenarioType.TROUBLESHOOTING)) {
			javax.swing.SwingUtilities.invokeLater(new Runnable() {
				public void run() {
		        	m_checkTroubleShooting.setSelected(true);
				}});
		
		} else if (scenarioType.equals(ScenarioType.SNAPSHOT)) {
			javax.swing.SwingUtilities.invokeLater(new Runnable() {
				public void run() {
		        	m_checkSnapshot.setSelected(true);
				}});
		}
		
        // Checked separately from the chain above. A type outside the four known values posts
        // nothing and leaves the current selection.
        if (scenarioType.equals(ScenarioType.SCHEDULED)) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
		        	m_checkScheduled.setSelected(true);
				}});
		
		}

		repaint();
		revalidate();
	}

	
}
