/*
 * Servlet that serves a fixed greeting: the text given at construction is written into an h1
 * heading on every GET.
 */
package com.ai.bayes.server.servlet;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Greeting page: answers every GET with the text it was created with.
 */
public class HelloServlet extends HttpServlet {
	private final String m_text;

	public HelloServlet(String text) {
		m_text = text;
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		response.setContentType("text/html");
		// The encoding is set before getWriter so that the writer encodes non-ASCII text as UTF-8.
		response.setCharacterEncoding("UTF-8");
		response.getWriter().println("<h1>" + m_text + "</h1>");
	}
}
