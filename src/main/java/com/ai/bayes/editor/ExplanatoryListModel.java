package com.ai.bayes.editor;

import java.lang.reflect.InvocationTargetException;

import javax.swing.SwingUtilities;

/**
 * List model of the explanatory nodes (the "Explanatory nodes" tab).
 */
public class ExplanatoryListModel extends NodesListModel {

	/**
	 * Rebuilds the list of explanatory nodes, on the event dispatch thread.
	 */
	public void update() {
		try {
			Runnable updateModelRunnable = new Runnable() {
				public void run() {
					m_allNodes.clear();
					for (String node : getBayesianNetwork().getAllNodes()) {
						if (getBayesianNetwork().isExplanatory(node)) {
							m_allNodes.add(node);
						}
					}
					fireChange();
				}
			};
			if (SwingUtilities.isEventDispatchThread())
				updateModelRunnable.run();
			else
				SwingUtilities.invokeAndWait(updateModelRunnable);
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
	}
}
