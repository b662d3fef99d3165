package com.ai.bayes.server.transport.mqtt;

import com.ai.bayes.model.Pair;
import com.ai.bayes.server.transport.proxy.ProxyBridge;

import java.util.Arrays;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * Connects, subscribes and installs the callback in the constructor; on MqttException the error is
 * logged and thrown on to the caller.
 */
public class MQTTClient implements ProxyClient{
	
	private static final Log m_log = LogFactory.getLog(MQTTClient.class);
	// Use MqttClient for blocking & callback, MqttAsyncClient for non blocking.
	MqttClient client = null;
	String server;
	String clientId;
	// topic under which the scenario topics are available - all scenario's are coming in under this topic
	// the subtopic is the scenarioID, nodeID
	public static String TOPIC = "waylay/scenarios";

	ProxyBridge proxyBridge;
	
	//Connect to the MQTT server
	public MQTTClient(String server) throws MqttException {
		this.server = server;
		clientId = MqttClient.generateClientId();
		try {
			// connect to the MQTT server.
			m_log.info("initialize MQTT client with ID " + clientId);
			client = new MqttClient(server, clientId);
			
			//  this is not a persistent session - every time the broker restarts - a new connection needs
			//  to be done
			MqttConnectOptions options = new MqttConnectOptions();
			// Clean session: subscriptions are not kept by the broker across connections.
			options.setCleanSession(true);
			// MQTT connection timeout is given in seconds, so 4000 is about 67 minutes.
			options.setConnectionTimeout(4000);
			client.connect(options);

			// only one topic to subscribe to
			client.subscribe(TOPIC+'/'+'#', 2);
			// Set the timeout of the message sending
			client.setTimeToWait(450);
			m_log.info("connected to the server " + server+", on the topic "+TOPIC);
			// callback 
			client.setCallback(new MqttCallback() {
				public void connectionLost(Throwable throwable) {
					try {
						m_log.warn("lost connection, trying to reconnect");
						// Reconnects with the same options and subscribes again, as the clean
						// session drops the subscription.
						client.connect(options);
						client.subscribe(TOPIC+'/'+'#', 2);
						m_log.info("reconnected");
					}catch (MqttException e) {
						m_log.error("failed to reconnect" + e.getMessage());
						e.printStackTrace();
					}
				}
				public void messageArrived(String topic, MqttMessage mqttMessage) {
					m_log.info("messageArrived on topic "+topic+", "+mqttMessage.toString()); 
					
					// get all the topics from the incoming topic
					if(topic.indexOf(TOPIC) == -1 ) {
						m_log.warn("topic "+topic+" not correct");
						return;
					}
			
					try {
						// A non-numeric scenario segment throws NumberFormatException here; it is
						// caught below, so it does not escape the callback.
						Pair<Long,String> scenarioNodePair = getIdsFromTopic(topic);

						// mqttMessage.toString() gives the payload decoded as a string.
						passMessage(scenarioNodePair.fst, scenarioNodePair.snd, mqttMessage.toString());
					} catch (Exception e) {
						e.printStackTrace();
						m_log.error(e.getMessage());
					}
				}

				public void deliveryComplete(IMqttDeliveryToken iMqttDeliveryToken) {
					m_log.info("deliveryComplete ["+iMqttDeliveryToken.getMessageId()+"], token "+Arrays.asList(iMqttDeliveryToken.getTopics()).toString());
				}

			});
		} catch (MqttException e) {
			m_log.error("failed to connect the client " + e.getMessage());
			e.printStackTrace();
			throw e;
		}
	}
	
	/**
	 * publish a topic with a message
	 * 
	 * @param topic
	 * @param message
	 * @throws MqttException
	 */
	public void publish(String topic, MqttMessage message) throws MqttException {
		m_log.info("publish on topic "+topic+", message "+message);
		client.publish(topic, message);
	}

	/**
	 * get scenarioID and nodeID from topic specification
	 * @param topic
	 * @return
	 */
	public static Pair<Long,String> getIdsFromTopic(String topic){
		// Example: "waylay/scenarios/42/node/temp" becomes "/42/node/temp", giving (42, "temp");
		// "waylay/scenarios/42" gives (42, "*").
		String subTopic = topic.replace(TOPIC, "");
		StringTokenizer stringTokenizer = new StringTokenizer(subTopic, "/");

		// -1 and "*" are returned when the topic has no scenario or no node part.
		Long scenarioID = -1L;
		String nodeID = "*";

		if(stringTokenizer.hasMoreTokens()) {
			// first token should be the scenario ID
			scenarioID = Long.parseLong(stringTokenizer.nextToken());
		}
		// second token should be "node", followed by the node ID
		if(stringTokenizer.hasMoreTokens()) {
			String node = stringTokenizer.nextToken();

			if(node.equals("node")) {
				// If "node" is the last segment, nextToken throws NoSuchElementException.
				nodeID = stringTokenizer.nextToken();
			}
		}
			
		return new Pair<Long,String>(scenarioID, nodeID);
	}
	
	
	public synchronized void destroy() throws MqttException {		
		m_log.info("destroy the client "+ getSupportedProtocol());
		if(client!=null) {
			client.disconnect();
		}
		// Cleared even when disconnect was skipped; any later publish on this client then fails.
		client = null;	
	}

	public void passMessage(Long scenarioID, String nodeID, String message) throws Exception {
		m_log.info("passMessage "+message);
		// Messages are dropped silently until a bridge is set.
		if (proxyBridge != null) {
			proxyBridge.passMessage(scenarioID, nodeID, message);
		}
	}

	public Protocol getSupportedProtocol() {
		return Protocol.MQTT;
	}

	/**
	 * Equality and hash depend only on the protocol, so any two MQTTClient instances are equal
	 * regardless of server or client ID.
	 */
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		} else if (o == null || getClass() != o.getClass()) {
			return false;
		}

		MQTTClient that = (MQTTClient) o;

		if(!getSupportedProtocol().equals(that.getSupportedProtocol())) {
			return false;
		}

		return true;
	}

	public int hashCode() {
		return getSupportedProtocol().hashCode();
	}

	public void setProxyBridge(ProxyBridge proxyBridge) {
		this.proxyBridge = proxyBridge;
	}

	/**
	 * Starts the proxy: listens on the broker given as first argument (e.g. tcp://localhost:1883)
	 * and forwards the messages to the configured REST server.
	 */
	public static void main(String[] args) throws MqttException {
		new MQTTClient(args[0]).setProxyBridge(new ProxyBridge());
	}
}
