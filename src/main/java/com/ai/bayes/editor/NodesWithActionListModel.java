/*
 * Refills the inherited node list with the network's nodes that have actions, on the Swing event
 * thread, then notifies listeners.
 */
package com.ai.bayes.editor;

import java.lang.reflect.InvocationTargetException;

import javax.swing.SwingUtilities;

public class NodesWithActionListModel extends NodesListModel
{
/**
   * Rebuilds the list of nodes with actions
   */
  public void update()
	{
		try {
      Runnable updateModelRunnable = new Runnable()
		  {
        /**
         * Updates the list of nodes
         */
		    public void run()
		    {
		      // Clearing first keeps nodes from repeating across updates.
		      m_allNodes.clear();
		      m_allNodes.addAll(getBayesianNetwork().getAllNodesWithActions());
		      fireChange();
		    }
		  };

      // Calling invokeAndWait from the event thread throws, so the update runs directly there;
      // either way update returns after the list is refilled.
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
