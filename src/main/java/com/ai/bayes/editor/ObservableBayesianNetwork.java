package com.ai.bayes.editor;

import com.ai.bayes.model.BayesianNetwork;

import java.util.Observable;

/**
 * Holds the editor's current network and notifies its observers when it is replaced.
 */
public class ObservableBayesianNetwork extends Observable {

	private BayesianNetwork m_network;

	public BayesianNetwork getNetwork() {
		return m_network;
	}

	public void setNetwork(BayesianNetwork network) {
		m_network = network;
		// Without setChanged, notifyObservers does nothing. Observers are notified even when the
		// same network is set again.
		setChanged();
		notifyObservers();
	}
}
