/*
 * Forwards bridge-protocol messages to an HTTP server. passMessage parses the message text as a
 * JSON object, reads its runtime_property and runtime_data strings, and sends them with the
 * scenario and node IDs through a BNHttpClient. That client is created once per bridge from the
 * address in the shared Config.
 */
package com.ai.bayes.server.transport.proxy;

import com.ai.bayes.server.transport.mqtt.Protocol;
import com.ai.bayes.server.transport.mqtt.ProxyClient;
import com.ai.util.remote.BNHttpClient;
import com.ai.util.resource.Config;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class ProxyBridge implements ProxyClient {

    private static final Log m_log = LogFactory.getLog(ProxyBridge.class);
    /**
     * Built when the bridge is constructed, so the configured server address is read once and not
     * re-read for later messages.
     */
    private BNHttpClient client= new BNHttpClient(Config.getInstance().getHttpServerAddress());
    @Override
    public void passMessage(Long scenarioID, String nodeID, String message) throws Exception {
        m_log.info("postMessage "+scenarioID+", "+nodeID+", "+message);
        JSONParser parser = new JSONParser();
        // Malformed text makes parse throw a ParseException, and valid JSON that is not an object
        // makes this cast throw. Both propagate to the caller, and nothing is sent.
        JSONObject jsonObject = (JSONObject)parser.parse(message);
     
        // A missing key yields null, and that null is passed on to sendRuntimeData unchanged.
        String runtimeProperty=(String)jsonObject.get("runtime_property");
        String runtimeData=(String)jsonObject.get("runtime_data");
        String applicationKey=(String)jsonObject.get("API_KEY");
        
        
        client.sendRuntimeData(scenarioID,nodeID, runtimeProperty, runtimeData);
    }

    @Override
    public Protocol getSupportedProtocol() {
        return Protocol.BRIDGE;
    }

}
