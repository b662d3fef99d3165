package com.ai.bayes.editor;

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
    // The contents and order are exactly what the network returns.
    update(getBayesianNetwork().getAllNodesWithTests());
  }
}
