package zenvizo.connector.in;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Forwards the body of an HTTP POST to the TCP inbound port of a process (init parameter
 * portNumber, on this host) and answers with the reply read back; with externalHeader the framing
 * is sent by the HTTP client itself.
 */
public class HttpProxyServlet extends HttpServlet
{
	private static final long serialVersionUID = 1L;

	int portNumber;
	String process;
	boolean debug;

	@Override
	public void init() throws ServletException
	{
		try
		{
			portNumber = Integer.parseInt(getInitParameter("portNumber").trim());
		}
		catch (Exception e)
		{
			throw new ServletException("portNumber : " + getInitParameter("portNumber"));
		}
		process = getInitParameter("process");
		debug = "true".equals(getInitParameter("debug"));
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		byte[] body = readAll(req.getInputStream(), -1);
		if (debug) log(process + " -> localhost:" + portNumber + " " + body.length + " bytes");
		Socket s = new Socket("localhost", portNumber);
		try
		{
			OutputStream out = s.getOutputStream();
			out.write(body);
			out.flush();
			s.shutdownOutput();
			byte[] reply = readAll(s.getInputStream(), -1);
			resp.setContentType(req.getContentType() == null ? "application/octet-stream" : req.getContentType());
			resp.setContentLength(reply.length);
			resp.getOutputStream().write(reply);
		}
		finally
		{
			s.close();
		}
	}

	static byte[] readAll(InputStream in, int max) throws IOException
	{
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) != -1) b.write(buf, 0, n);
		return b.toByteArray();
	}
}
