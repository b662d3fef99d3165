/*
 * Builds a panel of four tabs, each holding a single-selection list over a list model supplied by
 * the caller and drawn by StatesListCellRenderer. The Sensors and Node Order lists open a popup
 * menu when the platform signals a popup trigger, acting on the currently selected node. The
 * Sensors popup hands tests and repair actions to the stored controller. The Node Order popup
 * builds one check-box item per state of the node's variable to set its observed state. The
 * Actions and Explanatory nodes lists only display their models.
 */
package com.ai.bayes.editor;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javabayes.jb.graph.ContentsChanceNode;
import javabayes.jb.graph.Node;

import javax.swing.Box;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.ListSelectionModel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ScenarioNodePanel extends JPanel {

    private static final Log m_log = LogFactory.getLog(ScenarioNodePanel.class);
	
	/**
	 * Backs the Node Order tab over the sorted nodes model; its popup edits observed states rather
	 * than running actions.
	 */
	private JList m_listNextActions;
    private JList m_listNodesWithTests;
    private JList m_listNodesWithActions;
    private JList m_listExplanatoryNodes;
    
    /**
     * Read by the popup listeners each time a menu item fires or a menu is built, so they act on
     * the controller's network as it is at that moment.
     */
    private ModelController m_controller;
	
    
	public ScenarioNodePanel( 
			final ModelController controller,
	        SortedNodesListModel sortedNodesListModel,
			NodesWithTestListModel nodesWithTestListModel,
			NodesWithActionListModel nodesWithActionListModel,
			ExplanatoryListModel explanatoryListModel
	) {
		
		m_controller = controller;
    	
		// initialise panel
        setLayout(new BorderLayout());

        // Vertical box for main panel
        Box content = Box.createVerticalBox();
        add(content, BorderLayout.CENTER);

        JTabbedPane tabbedPane = new JTabbedPane();
        tabbedPane.setAlignmentX(Component.LEFT_ALIGNMENT);
        // An unbounded maximum size lets the vertical box stretch the tabbed pane to fill the
        // centre of the panel.
        tabbedPane.setMaximumSize(new Dimension(Integer.MAX_VALUE,Integer.MAX_VALUE));
        content.add(tabbedPane);

        // List of nodes with tests
        m_listNodesWithTests = new JList(nodesWithTestListModel);
        m_listNodesWithTests.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        m_listNodesWithTests.setCellRenderer(new StatesListCellRenderer());
        // The popup uses the list's current selection, not the row under the pointer, and shows
        // nothing when no row is selected.
        m_listNodesWithTests.addMouseListener(new MouseAdapter () {
            // Some platforms flag the popup trigger on press, others on release.
            public void mousePressed (MouseEvent e) { mouseReleased(e); }
            public void mouseReleased (MouseEvent e) {
                if (e.isPopupTrigger()) {
                    // Declared final so the anonymous listeners below can capture it.
                    final Node node = (Node) m_listNodesWithTests.getSelectedValue();
                    if (node != null) {
                        JPopupMenu menu = new JPopupMenu();
                        JMenuItem menuItem = new JMenuItem("Execute sensor");
                        menuItem.addActionListener(new ActionListener() {
                            public void actionPerformed (ActionEvent e) {
                                // Passes this panel to the controller along with the node's name.
                                m_controller.testNode(node.getName(), ScenarioNodePanel.this);
                            }
                        });
                        menu.add(menuItem);

                        // Checked each time the menu is built, so "Execute action" appears only
                        // while the network reports repair actions for this node.
                        if (m_controller.getBayesianNetwork().hasRepairActions(node.getName())) {
                            JMenuItem actionItem = new JMenuItem("Execute action");
                            actionItem.addActionListener(new ActionListener() {
                                public void actionPerformed (ActionEvent e) {
                                    m_controller.executeAction(node.getName());
                                }
                            });
                            menu.add(actionItem);
                        }

                        // The coordinates come from the mouse event on this list, so the menu
                        // opens at the pointer.
                        menu.show(m_listNodesWithTests, e.getX(), e.getY());
                    }
                }
            }
        });
        
        JScrollPane scroll = new JScrollPane(m_listNodesWithTests);
        tabbedPane.add("Sensors", scroll);

        // List of nodes with actions
        m_listNodesWithActions = new JList(nodesWithActionListModel);
        m_listNodesWithActions.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        m_listNodesWithActions.setCellRenderer(new StatesListCellRenderer());
        // This tab adds no mouse listener, so right-clicking here does nothing.
        scroll = new JScrollPane(m_listNodesWithActions);
        tabbedPane.add("Actions", scroll);

        // List of nodes in sorted order; popup sets the observed state
        m_listNextActions = new JList(sortedNodesListModel);
        m_listNextActions.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        m_listNextActions.setCellRenderer(new StatesListCellRenderer());
        m_listNextActions.addMouseListener(new MouseAdapter () {
            public void mousePressed (MouseEvent e) { mouseReleased(e); }
            public void mouseReleased (MouseEvent e) {
                if (e.isPopupTrigger()) {
                    Node node = (Node) m_listNextActions.getSelectedValue();
                    if (node != null) {
                        JPopupMenu menu = new JPopupMenu();
                        // Assumes every node in the sorted model holds chance-node contents; any
                        // other contents throw ClassCastException here.
                        ContentsChanceNode chn = (ContentsChanceNode) node.getContents();
                        String[] states = chn.getVariable().getCategories();
                        for (int i = 0; i < states.length; i++) {
                            // One action per category, so a variable with the two categories "ok"
                            // and "faulty" gets two check items.
                            SetObservedStateAction action = new SetObservedStateAction(m_controller, node, states[i]);
                            JCheckBoxMenuItem item = new JCheckBoxMenuItem(action);
                            // The check mark is read once, when the menu is built, so each item
                            // shows whether its state was observed at popup time.
                            item.setSelected(action.isObserved());
                            menu.add(item);
                        }

                        menu.show(m_listNextActions, e.getX(), e.getY());
                    }
                }
            }
        });
        scroll = new JScrollPane(m_listNextActions);
        tabbedPane.add("Node Order", scroll);
        
        // List of explanatory nodes
        m_listExplanatoryNodes = new JList(explanatoryListModel);
        m_listExplanatoryNodes.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        m_listExplanatoryNodes.setCellRenderer(new StatesListCellRenderer());
        // Like the Actions tab, this list only displays its model and has no popup.
        scroll = new JScrollPane(m_listExplanatoryNodes);
        tabbedPane.add("Explanatory nodes", scroll);

		
	}
	
	
}
