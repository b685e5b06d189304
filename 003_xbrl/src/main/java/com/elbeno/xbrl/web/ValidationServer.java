package com.elbeno.xbrl.web;

import java.io.File;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Serves the validation web application (web.xml, index.html and the upload servlet) with Jetty
 * on 127.0.0.1 only.
 * <p>
 * Arguments: [port [webAppFolder]]. The port defaults to 8080 (0 picks a free one). The folder is
 * the unpacked web application; by default 003_xbrl/src/main/webapp, or src/main/webapp when
 * started inside the module folder. It must be a real folder because the servlet resolves its
 * files with getRealPath and stores uploads in its temp folder.
 */
public class ValidationServer {

	private final Server server;

	public ValidationServer(int port, File webAppFolder) {
		// the upload folder named by web.xml (incomingFolder) must exist
		new File(webAppFolder, "temp").mkdirs();
		server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		connector.setPort(port);
		server.addConnector(connector);
		WebAppContext context = new WebAppContext();
		context.setContextPath("/");
		context.setResourceBase(webAppFolder.getAbsolutePath());
		context.setDescriptor(new File(webAppFolder, "WEB-INF/web.xml").getAbsolutePath());
		// The servlet classes come from this process's class path.
		context.setParentLoaderPriority(true);
		context.setThrowUnavailableOnStartupException(true);
		server.setHandler(context);
	}

	public void start() throws Exception {
		server.start();
	}

	public void stop() throws Exception {
		server.stop();
	}

	public void join() throws InterruptedException {
		server.join();
	}

	/**
	 * The port actually listened on (useful after starting on port 0).
	 */
	public int getPort() {
		return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	public static File defaultWebAppFolder() {
		File f = new File("003_xbrl/src/main/webapp");
		if (!f.isDirectory()) {
			f = new File("src/main/webapp");
		}
		return f;
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		File folder = args.length > 1 ? new File(args[1]) : defaultWebAppFolder();
		if (!new File(folder, "WEB-INF/web.xml").isFile()) {
			System.err.println("No web application at " + folder.getAbsolutePath() + " (WEB-INF/web.xml is missing)");
			System.err.println("Usage: ValidationServer [port [webAppFolder]]");
			System.exit(1);
		}
		ValidationServer vs = new ValidationServer(port, folder);
		vs.start();
		System.out.println("XBRL validation service on http://127.0.0.1:" + vs.getPort() + "/");
		vs.join();
	}
}
