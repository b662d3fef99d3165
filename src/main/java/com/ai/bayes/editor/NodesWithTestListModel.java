package com.ai.bayes.editor;

import java.lang.reflect.InvocationTargetException;

import javax.swing.SwingUtilities;

/**
 * List model of the nodes with a sensor (the "Sensors" tab).
 */
public class NodesWithTestListModel extends NodesListModel
{
/**
   * Rebuilds the list of nodes with tests
   */
  public void update()
	{
		// Rebuilds the list from the network's nodes that have tests and notifies listeners on
		// the event dispatch thread.
		try {
      Runnable updateModelRunnable = new Runnable()
		  {
        /**
         * Updates the list of nodes
         */
		    public void run()
		    {
		      m_allNodes.clear();
		      m_allNodes.addAll(getBayesianNetwork().getAllNodesWithTests());
		      fireChange();
		    }
		  };

      // Runs inline on the EDT, because invokeAndWait called from the EDT throws an Error.
      if(SwingUtilities.isEventDispatchThread())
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
