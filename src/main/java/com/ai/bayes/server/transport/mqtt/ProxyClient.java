package com.ai.bayes.server.transport.mqtt;

/**
 * the Proxy client interface - a proxy client needs to implement this
 *
 */
public interface ProxyClient {

	/**
	 * Called with the scenario ID and node ID parsed from the topic plus the raw message text.
	 */
	public void passMessage(Long scenarioID, String nodeID, String message) throws Exception;
	public Protocol getSupportedProtocol();
}
