package zenvizo.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.junit.Test;

/** The servlets of zenvizo.util hosted in Jetty (the server registers web.xml servlets but hosts none over HTTP), called over HTTP. */
public class ServletsTest {
	/** The servlet initialized with params and served at http://127.0.0.1:port/; the server is returned. */
	static Server host(final HttpServlet servlet, final Map<String, String> params) throws Exception {
		final ContextHandler ctx = new ContextHandler("/");
		ctx.setHandler(new AbstractHandler() {
			public void handle(String target, Request base, HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException {
				servlet.service(req, res);
				base.setHandled(true);
			}
		});
		Server jetty = new Server();
		ServerConnector c = new ServerConnector(jetty);
		c.setHost("127.0.0.1");
		jetty.addConnector(c);
		jetty.setHandler(ctx);
		jetty.start();
		servlet.init(new ServletConfig() {
			public String getServletName() { return "test"; }
			public ServletContext getServletContext() { return ctx.getServletContext(); }
			public String getInitParameter(String n) { return params.get(n); }
			public Enumeration<String> getInitParameterNames() { return Collections.enumeration(params.keySet()); }
		});
		return jetty;
	}

	/** "code body" of a GET. */
	static String get(Server jetty, String path, String authorization) throws Exception {
		HttpURLConnection h = (HttpURLConnection) new URL("http://127.0.0.1:" + ((ServerConnector) jetty.getConnectors()[0]).getLocalPort() + path).openConnection();
		if (authorization != null) h.setRequestProperty("Authorization", authorization);
		int code = h.getResponseCode();
		InputStream in = code < 400 ? h.getInputStream() : h.getErrorStream();
		return code + " " + (in == null ? "" : new String(in.readAllBytes(), "UTF-8"));
	}

	@Test
	public void downloadServletDecryptsAndStaysInItsRoot() throws Exception {
		File root = Files.createTempDirectory("dl").toFile();
		// "hello aes" under WaitedToolsTest's key, as AesEncryption -e and openssl enc -aes-128-cbc give it
		Files.write(new File(root, "a.aes").toPath(), java.util.Base64.getDecoder().decode("6DQBsVQHed9cDhi19gtpgQ=="));
		Map<String, String> params = new HashMap<String, String>();
		params.put("enable", "true");
		params.put("root", root.getPath());
		params.put("aesKey", WaitedToolsTest.KEY);
		params.put("aesIv", WaitedToolsTest.IV);
		Server jetty = host(new DownloadServlet(), params);
		try {
			assertEquals("200 hello aes", get(jetty, "/download?file=a.aes", null));
			assertTrue(get(jetty, "/download?file=../../etc/hostname", null).startsWith("404 "));
		} finally {
			jetty.stop();
		}
	}

	@Test
	public void downloadServletTakesTheRemoteValueAsText() throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		params.put("enable", "true");
		params.put("txparam", "scp://user@127.0.0.1:1/data?pp=%h"); // the remote value in the url as it is; no ssh server on port 1, so the download fails
		Server jetty = host(new DownloadServlet(), params);
		try {
			String r = get(jetty, "/download?file=a.txt&remote=" + java.net.URLEncoder.encode("pass$1", "UTF-8"), null);
			assertTrue(r, r.startsWith("500 ") && r.contains("pass$1 : can") && r.contains("t download file"));
		} finally {
			jetty.stop();
		}
	}

	/** The request traces (of the server's servlets and of ServletUtility) hide the session cookie, as they hide the credentials. */
	@Test
	public void requestTracesHideTheSessionCookie() throws Exception {
		java.io.ByteArrayOutputStream err = new java.io.ByteArrayOutputStream();
		java.io.PrintStream stderr = System.err;
		Server jetty = host(new zenvizo.jms.gw.AbstractServlet() {
			protected void service(HttpServletRequest req, HttpServletResponse res) throws IOException {
				printRequest(req, null);
				ServletUtility.printRequest(req);
			}
		}, new HashMap<String, String>());
		System.setErr(new java.io.PrintStream(err, true));
		try {
			HttpURLConnection h = (HttpURLConnection) new URL("http://127.0.0.1:" + ((ServerConnector) jetty.getConnectors()[0]).getLocalPort() + "/").openConnection();
			h.setRequestProperty("Cookie", "JSESSIONID=s3cr3t");
			assertEquals(200, h.getResponseCode());
		} finally {
			System.setErr(stderr);
			jetty.stop();
		}
		assertTrue(err.toString(), err.toString().contains("1 cookie(s) found") && !err.toString().contains("s3cr3t"));
	}

	/** HttpGateway, the base of OAuthSendFileServlet, names each file it receives by its fileName, %3d a counter on 3 digits. */
	@Test
	public void httpGatewayNumbersTheFilesItReceives() throws Exception {
		File dir = Files.createTempDirectory("httpgw").toFile();
		Map<String, String> params = new HashMap<String, String>();
		params.put("fileName", "order_%3d.json");
		params.put("directory", dir.getPath());
		Server jetty = host(new zenvizo.jms.gw.HttpGateway(), params);
		try {
			for (String n : new String[] {"001", "002"}) {
				HttpURLConnection h = (HttpURLConnection) new URL("http://127.0.0.1:" + ((ServerConnector) jetty.getConnectors()[0]).getLocalPort() + "/").openConnection();
				h.setDoOutput(true);
				h.getOutputStream().write("{}".getBytes("UTF-8"));
				assertEquals("1 file received (order_" + n + ".json)", new String(h.getInputStream().readAllBytes(), "UTF-8"));
			}
			assertEquals("{}", new String(Files.readAllBytes(new File(dir, "order_002.json").toPath()), "UTF-8"));
		} finally {
			jetty.stop();
		}
	}

	/** The servlet gives a bearer to a known user only, and answers a preflight (OPTIONS) without credentials. */
	@Test
	public void authenticationServletGivesABearerToAKnownUser() throws Exception {
		File base = Files.createTempDirectory("authbase").toFile();
		new File(base, "conf").mkdirs();
		Files.write(new File(base, "conf/auth_servlet.txt").toPath(), "hello;bob;bobpw\n".getBytes());
		Files.write(new File(base, "conf/resources.xml").toPath(), ("<resources><jdbc-resource><name>h2</name><driver>org.h2.Driver</driver><jdbc-source>"
				+ "<jndi-name>jdbc/work</jndi-name><config-property><config-property-name>url</config-property-name><config-property-value>jdbc:h2:${zenvizo.base}"
				+ "/work</config-property-value></config-property><config-property><config-property-name>user</config-property-name>"
				+ "<config-property-value>sa</config-property-value></config-property></jdbc-source></jdbc-resource></resources>").getBytes());
		String oldBase = System.getProperty("zenvizo.base"), oldStandalone = System.getProperty("zenvizo.connector.standalone");
		System.setProperty("zenvizo.base", base.getPath());
		System.setProperty("zenvizo.connector.standalone", "true");
		Map<String, String> params = new HashMap<String, String>();
		params.put("logger", "auth"); // the user and address of each request go to the log context
		Server jetty = host(new AuthenticationServlet(), params);
		try {
			String ok = get(jetty, "/hello/items", "Basic " + Base64Coder.encode("bob:bobpw"));
			assertTrue(ok, ok.startsWith("200 ") && ok.contains("\"token_type\": \"bearer\"") && ok.contains("\"access_token\": \""));
			assertTrue(new File(base, "work.h2.db").exists()); // the tokens in the base's own database
			assertTrue(get(jetty, "/hello/items", "Basic " + Base64Coder.encode("bob:wrong")).contains("\"error\": \"not allowed\""));
			assertTrue(get(jetty, "/hello/items", "Basic " + Base64Coder.encode("bob:BOBPW")).contains("\"error\": \"not allowed\""));
			HttpURLConnection h = (HttpURLConnection) new URL("http://127.0.0.1:" + ((ServerConnector) jetty.getConnectors()[0]).getLocalPort() + "/hello/items").openConnection();
			h.setRequestMethod("OPTIONS"); // a preflight, without credentials
			assertEquals(200, h.getResponseCode());
		} finally {
			jetty.stop();
			restore("zenvizo.base", oldBase);
			restore("zenvizo.connector.standalone", oldStandalone);
		}
	}

	@Test
	public void authenticationServletKnowsItsUsersWhileReloading() throws Exception {
		File base = Files.createTempDirectory("authbase").toFile(), conf = new File(base, "conf/auth_servlet.txt");
		conf.getParentFile().mkdirs();
		Files.write(conf.toPath(), "hello;bob;bobpw\n".getBytes());
		String oldBase = System.getProperty("zenvizo.base");
		System.setProperty("zenvizo.base", base.getPath());
		try {
			AuthenticationServlet as = new AuthenticationServlet();
			as.reloadCache();
			conf.delete();
			new ProcessBuilder("mkfifo", conf.getPath()).start().waitFor(); // the next reload reads the users from this pipe while bob logs in
			Thread reload = new Thread(as::reloadCache);
			reload.start();
			try (java.io.OutputStream w = new java.io.FileOutputStream(conf)) { // opened once the reload has opened it
				assertTrue(as.checkAuth("hello", "bob", "bobpw", null, false));
				w.write("hello;bob;bobpw\n".getBytes());
			}
			reload.join();
		} finally {
			restore("zenvizo.base", oldBase);
		}
	}

	static void restore(String key, String value) {
		if (value == null) System.clearProperty(key);
		else System.setProperty(key, value);
	}

	/** The JAX-RS resource class of the test's process: its @Path ends the REST server's address. */
	@javax.ws.rs.Path("/api/")
	public static class Api {
	}

	@Test
	public void restAuthServletForwardsToTheProcessRestServer() throws Exception {
		com.sun.net.httpserver.HttpServer backend = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
		backend.createContext("/rest/api/items", ex -> { // the process's REST server, at its url + the provider's @Path
			byte[] b = "[{\"id\":1}]".getBytes();
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		backend.start();
		zenvizo.rest.Server srv = new zenvizo.rest.Server(); // as Manager.startExternal registers a process's REST server
		srv.setUrl("http://127.0.0.1:" + backend.getAddress().getPort() + "/rest");
		srv.setProviderClass(Api.class.getName());
		zenvizo.bsup.rest.LifeCycleManager.register("hello", srv);
		Server jetty = host(new RestAuthServlet(), new HashMap<String, String>());
		try {
			assertEquals("200 [{\"id\":1}]", get(jetty, "/hello/items", null));
			assertTrue(get(jetty, "/nope/items", null).startsWith("404 no rest service found for service 'nope'"));
		} finally {
			jetty.stop();
			backend.stop(0);
		}
	}

	@Test
	public void restAuthServletForwardsARequestOnItsMappedPathAlone() throws Exception {
		com.sun.net.httpserver.HttpServer backend = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
		backend.createContext("/rest/api/", ex -> { // answers the path it is asked
			byte[] b = ex.getRequestURI().getPath().getBytes();
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		backend.start();
		zenvizo.rest.Server srv = new zenvizo.rest.Server();
		srv.setUrl("http://127.0.0.1:" + backend.getAddress().getPort() + "/rest");
		srv.setProviderClass(Api.class.getName());
		zenvizo.bsup.rest.LifeCycleManager.register("solo", srv);
		Server jetty = new Server(new java.net.InetSocketAddress("127.0.0.1", 0));
		org.eclipse.jetty.servlet.ServletContextHandler ctx = new org.eclipse.jetty.servlet.ServletContextHandler();
		ctx.addServlet(new org.eclipse.jetty.servlet.ServletHolder(new RestAuthServlet()), "/solo/*"); // "/solo": the process in the servlet path, no path info
		jetty.setHandler(ctx);
		jetty.start();
		try {
			assertEquals("200 /rest/api/", get(jetty, "/solo", null));
		} finally {
			jetty.stop();
			backend.stop(0);
		}
	}

	/** "code [Who headers]" that the OAuthServlet answers to an OPTIONS sent with X-Who: who. */
	static String options(Server jetty, String who) throws Exception {
		HttpURLConnection h = (HttpURLConnection) new URL("http://127.0.0.1:" + ((ServerConnector) jetty.getConnectors()[0]).getLocalPort() + "/who/items").openConnection();
		h.setRequestMethod("OPTIONS");
		h.setRequestProperty("X-Who", who);
		return h.getResponseCode() + " " + h.getHeaderFields().get("Who");
	}

	/** first is held (counting down held) until second has been answered (counting down answered); each gets its own Who. */
	static void race(Server jetty, String first, CountDownLatch held, String second, CountDownLatch answered) throws Exception {
		FutureTask<String> f = new FutureTask<String>(() -> options(jetty, first));
		new Thread(f).start();
		held.await();
		assertEquals("200 [" + second + "]", options(jetty, second));
		answered.countDown();
		assertEquals("200 [" + first + "]", f.get());
	}

	@Test
	public void oauthServletKeepsTheHeadersOfEachClient() throws Exception {
		final CountDownLatch aHeld = new CountDownLatch(1), bAnswered = new CountDownLatch(1), cHeld = new CountDownLatch(1), dAnswered = new CountDownLatch(1);
		com.sun.net.httpserver.HttpServer backend = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
		backend.setExecutor(Executors.newCachedThreadPool());
		backend.createContext("/rest/api", ex -> { // answers Who: the X-Who it is sent; a is held here, after its call
			String who = ex.getRequestHeaders().getFirst("X-Who");
			if ("a".equals(who)) try { aHeld.countDown(); bAnswered.await(); } catch (InterruptedException e) { }
			ex.getResponseHeaders().add("Who", who);
			ex.sendResponseHeaders(200, -1);
			ex.close();
		});
		backend.start();
		zenvizo.rest.Server srv = new zenvizo.rest.Server() {
			public String getProviderClass() { // c is held here, before its headers are forwarded
				if (bAnswered.getCount() == 0 && cHeld.getCount() > 0) try { cHeld.countDown(); dAnswered.await(); } catch (InterruptedException e) { }
				return super.getProviderClass();
			}
		};
		srv.setUrl("http://127.0.0.1:" + backend.getAddress().getPort() + "/rest");
		srv.setProviderClass(Api.class.getName());
		zenvizo.bsup.rest.LifeCycleManager.register("who", srv);
		Server jetty = host(new OAuthServlet(), new HashMap<String, String>());
		try {
			race(jetty, "a", aHeld, "b", bAnswered);
			race(jetty, "c", cHeld, "d", dAnswered);
		} finally {
			jetty.stop();
			backend.stop(0);
		}
	}
}
