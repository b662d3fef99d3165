package com.ai.bayes.server.token;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Token store: each token with its expiry in epoch seconds. Tokens may be removed while the
 * entries are iterated.
 */
public class Token {
	private final Map<String, Long> m_tokens = new ConcurrentHashMap<String, Long>();

	/**
	 * @param seconds how long the token stays valid from now
	 */
	public void addToken(String token, long seconds) {
		// For example, a current time of 1000 s with 3600 s gives 4600. Adding an existing token
		// resets its expiry.
		m_tokens.put(token, System.currentTimeMillis() / 1000 + seconds);
	}

	public Iterable<Map.Entry<String, Long>> getEntries() {
		// A live view of the entries. ConcurrentHashMap iteration allows removal without a
		// ConcurrentModificationException.
		return m_tokens.entrySet();
	}

	public void removeToken(String token) {
		m_tokens.remove(token);
	}
}
