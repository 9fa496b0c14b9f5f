package com.gd.web;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;

/**
 * The host's part (a stand-in for the Magic framework's web entry): runs MagicServlet in Jetty on 127.0.0.1 over the deploy folder of -Dmagic.deploy
 * (the port is the first argument, 8080 when none).
 */
public class Main {

	public static Server start(int port) throws Exception {
		Server server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		connector.setPort(port);
		server.addConnector(connector);
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.setContextPath("/");
		context.addServlet(MagicServlet.class, "/*");
		context.addServlet(net.sf.jasperreports.j2ee.servlets.ImageServlet.class, "/jasper/image");
		server.setHandler(context);
		server.start();
		return server;
	}

	public static void main(String[] args) throws Exception {
		// A non-numeric port argument throws NumberFormatException before the server starts.
		Server server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		// Printing the connector's local port also shows the assigned port when 0 was passed.
		System.out.println("Magic host on http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/");
		server.join();
	}
}
