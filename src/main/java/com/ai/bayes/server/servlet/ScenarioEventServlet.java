package com.ai.bayes.server.servlet;

import com.ai.bayes.scenario.ScenarioConfig;
import com.ai.bayes.server.cache.ScenarioCacheFactory;
import com.ai.bayes.server.cache.ScenarioConfigCache;
import com.ai.bayes.server.json.JSONBayesUtil;
import com.ai.util.resource.Config;

import java.io.IOException;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.jetty.servlets.EventSource;
import org.eclipse.jetty.servlets.EventSourceServlet;

/**
 * this servlet is used to create server-sent events
 *  that contain the scenarios in the broadcast list,
 *  sent out at most once per polling period
 *
 */
public class ScenarioEventServlet extends EventSourceServlet {
	/**
	 * Logs under the EventSourceServlet category, not this class.
	 */
	private static final Log m_log = LogFactory.getLog(EventSourceServlet.class);
	
	ScenarioConfigCache scenarioConfigCache = ScenarioCacheFactory.getScenarioCache(); 
	Set<Long> broadcastEvents = ScenarioCacheFactory.getBroadcastList();
	
	final String eventName = "event-";
	/**
	 * Static, so the throttle is shared by every servlet instance and every connection; values are
	 * in seconds.
	 */
	static Long lastTimeFired = System.currentTimeMillis()/1000; 
	Long currentTime;
	/**
	 * Polling period in seconds, overridable with the "eventPeriod" init parameter; a non-numeric
	 * value makes init fail with NumberFormatException.
	 */
	int period = Config.getInstance().getDefaultPollingFrequency();
	
	@Override
	public void init() throws ServletException {
		super.init();
		
		String eventPeriodParam = getServletConfig().getInitParameter("eventPeriod");
		if (eventPeriodParam != null) {
			period = Integer.parseInt(eventPeriodParam);
		}
		
	}
	
	@Override
	protected EventSource newEventSource(HttpServletRequest request) {
		return new EventSource() {
			@Override
			public void onOpen(Emitter emitter) throws IOException {
				// Only a connection opened at least one period after the last one sends anything;
				// other connections get no events.
				currentTime = System.currentTimeMillis()/1000; 
				if( (currentTime - lastTimeFired) < period) {
					return;
				}else {
					lastTimeFired = currentTime;
				}
				
				m_log.debug("check if there are events to broadcast");
				
				// make a copy - so the original list is unchanged 
				Long[] list = broadcastEvents.toArray(new Long[broadcastEvents.size()]);
				
				// The loop walks a copy, so removing an entry from broadcastEvents inside it is
				// allowed.
				for(Long event: list) {
					try {
						// use the event ID to get the whole scenario
						ScenarioConfig scenario = (ScenarioConfig) scenarioConfigCache.getObject(event);
						// send out the whole scenario
						String data = JSONBayesUtil.getScenarioConfigAsJSON(scenario).toJSONString();
						// Event names take the form "event-<scenario ID>", letting clients listen
						// per scenario.
						String name = eventName+scenario.getID();
						m_log.debug("sending event "+name+": "+data);
						emitter.event(name, data);
						
					} catch (IOException e) {
						// the connection failed, the scenario stays in the list for the other clients
						throw e;
					} catch (Exception e) {
						m_log.error(e.getMessage());
						m_log.warn("removing event ["+event+"] from the list");
						// Any other failure, including a scenario missing from the cache, removes
						// that ID for good, so it is never broadcast again.
						broadcastEvents.remove(event);
					}
				}
			};

			@Override
			public void onClose() {
			};
		};
	}

}
