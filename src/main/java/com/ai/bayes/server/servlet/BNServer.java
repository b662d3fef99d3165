package com.ai.bayes.server.servlet;

import com.ai.bayes.server.resources.HTML5CorsFilter;
import com.ai.util.resource.Config;
import com.sun.jersey.spi.container.servlet.ServletContainer;

import java.util.EnumSet;

import javax.servlet.DispatcherType;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * Holds one shared Jetty server per JVM; all lifecycle methods are synchronized on the class so
 * init, start and stop do not interleave.
 */
public class BNServer {
	private static final Log m_log = LogFactory.getLog(BNServer.class);
	private static Server server = null;
	private static int serverPort;

	/**
	 * init the server and create all services
	 * 
	 * @param port
	 */
	public synchronized static void initServer(int port) {
		// A server that is starting, started or running is left untouched, so a new port given
		// here is ignored until stopServer is called.
		if(server != null && (server.isRunning() || server.isStarting() || server.isStarted())) {
			m_log.warn("server already started on the port "+serverPort); 
			return;
		}
		// A stopped server built for the same port is reused; a different port builds a fresh
		// Server and drops the old one.
		if(server != null && port == serverPort) {
			m_log.warn("server is already initialised");
		}else {
			serverPort=port;
			
			m_log.info("setup the server on the port: "+port);
			// The port is bound only when start() is called, not here, so a port conflict shows up
			// in startServer.
			server = new Server(port);
		    
			//setup rest service
			ServletHolder sh = new ServletHolder(ServletContainer.class);
	        // Jersey is given the REST class by name (its package scan cannot read Java 17 class
	        // files); Debug and Trace are switched on for every request.
	        sh.setInitParameter(
	                "com.sun.jersey.config.property.resourceConfigClass",
	                "com.sun.jersey.api.core.ClassNamesResourceConfig");
	        sh.setInitParameter("com.sun.jersey.config.property.classnames",
	                "com.ai.bayes.server.resources.ScenarioResources"); 
	        sh.setInitParameter("com.sun.jersey.config.feature.Debug", "true");
	        sh.setInitParameter("com.sun.jersey.config.feature.Trace", "true");
			        
	        // create the root servlet and set other servlets
			ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
			server.setHandler(context);
			context.setContextPath("/");
			
			FilterHolder holderCross = new FilterHolder(HTML5CorsFilter.class);
		    context.addFilter( holderCross, "/*", EnumSet.of(DispatcherType.REQUEST) );
	       
		    context.addServlet(new ServletHolder(new HelloServlet("BN server v1.1")), "/*");
			context.addServlet(new ServletHolder(new HelloServlet("Test page")), "/test/*");
			context.addServlet(new ServletHolder(new ScenarioEventServlet()), "/events/*");
			context.addServlet(sh, "/rest/*");
			
		}
		

	}

	/**
	 * start server and block the thread
	 * 
	 * @throws Exception
	 */
	public synchronized static void startServerAndBlock() throws Exception {

		// startServer calls initServer with the last port if no server exists yet; that port is 0
		// if initServer was never called.
		startServer();

		// blocking call to join the server
		server.join();
	}

	/**
	 * start server
	 * 
	 * @throws Exception
	 */
	public synchronized static void startServer() throws Exception {
		if(server == null ) {
			// start server
			initServer(serverPort);
		}
		// start() failures are logged and thrown on, so callers can tell a failed start from a
		// successful one.
		if(server.isRunning() || server.isStarting() || server.isStarted()) {
			m_log.warn("server is already started on port: "+serverPort);
		}else {	
			m_log.info("start the server on the port: "+serverPort);
	        try {
	        	server.start();
	        } catch (Exception e) {
	            e.printStackTrace();
	            m_log.error(e.getLocalizedMessage());
	            throw e;
	        }
		}
		
	}

	/**
	 * stop server
	 * 
	 * @throws Exception
	 */
	public synchronized static void stopServer() throws Exception {
		m_log.info("stop the server");
		if(server != null && (server.isRunning() || server.isStarting() || server.isStarted())) {
			// The server object is kept after stop, so a later startServer restarts the same
			// instance on the same port.
			server.stop();
		}else {
			m_log.warn("server is already stopped");
		}
	}

	
	public static void main(String[] args) throws Exception {
		
		// Standalone entry point that builds its own local Server from the configured port,
		// separate from the shared static instance.
		Server server = new Server(Config.getInstance().getPort());
	    
		ServletHolder sh = new ServletHolder(ServletContainer.class);
        sh.setInitParameter(
                "com.sun.jersey.config.property.resourceConfigClass",
                "com.sun.jersey.api.core.ClassNamesResourceConfig");
        sh.setInitParameter("com.sun.jersey.config.property.classnames",
                "com.ai.bayes.server.resources.ScenarioResources"); 
        sh.setInitParameter("com.sun.jersey.config.feature.Debug", "true");
        sh.setInitParameter("com.sun.jersey.config.feature.Trace", "true");
		        
        // create the root servlet and set other servlets
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		server.setHandler(context);
		context.setContextPath("/");
	 	FilterHolder holderCross = new FilterHolder(HTML5CorsFilter.class);
	    context.addFilter( holderCross, "/*", EnumSet.of(DispatcherType.REQUEST) );
       
	    context.addServlet(new ServletHolder(new HelloServlet("BN server v1.1")), "/*");
		context.addServlet(new ServletHolder(new HelloServlet("Test page")), "/test/*");
		context.addServlet(new ServletHolder(new ScenarioEventServlet()), "/events/*");
		context.addServlet(sh, "/rest/*");
		
		server.start();
		// blocking call to join the server
		server.join(); 
	}
}
