package zenvizo.process;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.junit.Test;

import zenvizo.server.DynamicWebAppManager;
import zenvizo.server.deploy.ServletConf;
import zenvizo.server.deploy.ServletMapping;
import zenvizo.server.deploy.WebApp;

/**
 * WebAppsServlet hosted in Jetty lists the servlet paths that the deployed applications registered
 * (DynamicWebAppManager, as the deployer does for a web module) and refuses POST.
 */
public class WebAppsServletTest {
	@Test
	public void listsTheRegisteredServlets() throws Exception {
		ServletConf s = new ServletConf();
		s.setServletName("echo");
		s.setServletClass("x.Echo");
		ServletMapping m = new ServletMapping();
		m.setServletName("echo");
		m.setUrlPattern("/FileCopy/echo");
		WebApp app = new WebApp();
		app.setServlet(new ServletConf[] {s});
		app.setServletMapping(new ServletMapping[] {m});
		DynamicWebAppManager.register("FileCopy", app);
		final WebAppsServlet servlet = new WebAppsServlet();
		Server jetty = new Server();
		ServerConnector connector = new ServerConnector(jetty);
		connector.setHost("127.0.0.1");
		jetty.addConnector(connector);
		jetty.setHandler(new AbstractHandler() {
			public void handle(String target, Request base, HttpServletRequest req, HttpServletResponse res) throws IOException, javax.servlet.ServletException {
				servlet.service(req, res);
				base.setHandled(true);
			}
		});
		jetty.start();
		try {
			URL url = new URL("http://127.0.0.1:" + connector.getLocalPort() + "/apps");
			String page = read((HttpURLConnection) url.openConnection());
			assertTrue(page, page.contains("<title>Servlets for Zenvizo Processes</title>") && page.contains("<li><a href=\"FileCopy/echo\">FileCopy/echo</a></li>"));
			HttpURLConnection post = (HttpURLConnection) url.openConnection();
			post.setDoOutput(true);
			post.getOutputStream().write('x');
			assertEquals("POST is not supported.", read(post));
		} finally {
			jetty.stop();
			DynamicWebAppManager.unregister("FileCopy");
		}
	}

	static String read(HttpURLConnection c) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		try (InputStream in = c.getInputStream()) {
			for (int n; (n = in.read()) != -1;) b.write(n);
		}
		return b.toString("UTF-8");
	}
}
