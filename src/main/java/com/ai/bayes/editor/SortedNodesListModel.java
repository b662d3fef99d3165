/*
 * Rebuilds a node list ordered by a sorting strategy chosen from the target node's scenario type,
 * name and condition, then notifies listeners through fireChange. update does nothing when no
 * target node is set, or when a diagnosis or troubleshooting scenario has no target name yet.
 * Otherwise the rebuild runs on the Swing event thread and finishes before update returns, so the
 * list is refilled by then. m_allNodes, m_bayesianNetwork and fireChange are used from the
 * NodesListModel superclass.
 */
package com.ai.bayes.editor;

import com.ai.bayes.model.Condition;
import com.ai.bayes.model.ScenarioFactory;
import com.ai.bayes.model.SortingStrategy;
import com.ai.bayes.scenario.ScenarioType;

import java.lang.reflect.InvocationTargetException;

import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * List model for nodes.
 */
public class SortedNodesListModel extends NodesListModel {

    private static final Log m_log = LogFactory.getLog(SortedNodesListModel.class);

    /**
     * Target whose scenario type, name and condition drive the sort; it stays null until
     * setTargetNode is called, and update returns early while it is null.
     */
    private TargetNode m_targetNode;

    public TargetNode getTargetNode() {
        return m_targetNode;
    }

    public void setTargetNode(TargetNode targetNode) {
        m_targetNode = targetNode;
    }

    public void update() {
        String methodWithParams = "update()";
        m_log.debug(methodWithParams);
        if (m_targetNode == null) {
            return;
        }
        // Diagnosis and troubleshooting sorts need a target name, so with no name the current list
        // is left as it was rather than cleared.
        if (m_targetNode.getName() == null && (
                m_targetNode.getScenarioType().equals(ScenarioType.DIAGNOSIS) || getTargetNode().getScenarioType().equals(ScenarioType.TROUBLESHOOTING))) {
            m_log.debug("target not yet set, nothing to sort");
            return;
        }
        try {
            Runnable updateModelRunnable = new Runnable() {
                public void run() {
                    // Clearing, refilling and fireChange run together in one event-thread task, so
                    // the change is announced only after the new contents are in place.
                    m_allNodes.clear();
                    // When the target lacks a name or condition, the factory gets an empty name
                    // and a null condition instead.
                    String name = "";
                    if (m_targetNode != null && m_targetNode.getName() != null) {
                        name = m_targetNode.getName();
                    }
                    Condition condition = null;
                    if (m_targetNode != null && m_targetNode.getCondition() != null) {
                        condition = m_targetNode.getCondition();
                    }
                    SortingStrategy sortingStrategy = ScenarioFactory.getSortingStrategy(getTargetNode().getScenarioType(), name, condition);
                    m_allNodes.addAll(sortingStrategy.getNextActions(m_bayesianNetwork));
                    fireChange();
                }
            };

            // Runs directly when already on the event thread, because invokeAndWait throws an
            // Error if called from that thread.
            if (SwingUtilities.isEventDispatchThread()) {
                updateModelRunnable.run();
            } else {
                SwingUtilities.invokeAndWait(updateModelRunnable);
            }
        } catch (InterruptedException e) {
            // Interruption while waiting, or an exception thrown by the runnable and wrapped in
            // InvocationTargetException, is logged and not rethrown.
            m_log.error(methodWithParams + ": " + e, e);
        } catch (InvocationTargetException e) {
            m_log.error(methodWithParams + ": " + e, e);
        }
    }

}
