package com.ai.bayes.server.token;

import com.ai.util.resource.Config;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * holds the token store, seeded with the master token from the configuration,
 * and removes expired tokens
 */

public class TokenProvider {
	/**
	 * Tokens live in one static store, and expiry values are compared against epoch seconds.
	 */
	private static final Log m_log = LogFactory.getLog(TokenProvider.class);
	private static final Token tokenInstance = new Token();
	
	static {
		// The master token is added only when configured; 31536000 s = 365 days.
		if(Config.getInstance().getMasterToken()!= null ){
			// add master token valid for one year (in seconds)
			tokenInstance.addToken(Config.getInstance().getMasterToken(), 31536000);
		}
		// Daemon timer, so it does not keep the JVM alive; the first sweep runs at once and then
		// every 60000 ms.
		new Timer(true).scheduleAtFixedRate(new TimerTask() { 
	         public void run() { 
		         m_log.debug("check expired tokens"); 
		         // get current time
				 Long currentTime = System.currentTimeMillis()/1000; 
				 for(Map.Entry<String, Long> entry: tokenInstance.getEntries()) {
					 // A token whose stored expiry is before the current second is removed.
					 if(entry.getValue()< currentTime) {
						 tokenInstance.removeToken(entry.getKey());
					 }
				 }
	         } 
	      }, 0, 60*1000); // this will check for tokens to remove every minute
	}
	
	public static Token getInstance() {
		return tokenInstance;
	}
	
	private TokenProvider() {
		
	}
	
	
}
