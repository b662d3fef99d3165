package com.ai.bayes.server.resources;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

/**
 * Adds the CORS headers to every response, so browser pages of other origins may call the REST
 * API and listen to the event stream.
 */
public class HTML5CorsFilter implements Filter {

	@Override
	public void init(FilterConfig filterConfig) {
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		// The cast assumes HTTP requests only.
		HttpServletResponse httpResponse = (HttpServletResponse) response;
		// "*" allows any origin. Under the CORS rules, browsers then do not send credentials with
		// these calls.
		httpResponse.setHeader("Access-Control-Allow-Origin", "*");
		httpResponse.setHeader("Access-Control-Allow-Methods", "GET, POST, PUT, DELETE, OPTIONS");
		httpResponse.setHeader("Access-Control-Allow-Headers", "Content-Type, Accept, Origin, X-Requested-With");
		// The headers are set before the chain runs, so they are in place before any body is
		// written. OPTIONS requests are passed on like any other request.
		chain.doFilter(request, response);
	}

	@Override
	public void destroy() {
	}
}
