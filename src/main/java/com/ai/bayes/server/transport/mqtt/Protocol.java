/*
 * Lists the transport protocols; each constant keeps a label equal to its name, returned by
 * getProtocol.
 */
package com.ai.bayes.server.transport.mqtt;

/**
 * Supported protocols
 * 
 */
public enum Protocol {
	MQTT("MQTT"),AMQT("AMQT"),WEBSOCKET("WEBSOCKET"),BRIDGE("BRIDGE");
	private String protocol;
	Protocol(String value) {
		protocol = value;
	}

	public String getProtocol() {
		return protocol;
	}


}
