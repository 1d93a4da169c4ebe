package zenvizo.connector.in;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

import zenvizo.connector.convert.EscapeBytes;

/**
 * The TCP inbound adapter: listens to the spec's port; each message received (framed by header
 * and footer, or ended by a pause of readSpacing ms without footer) is handed to the endpoint and
 * its reply written back with the same framing.
 */
public class SocketResourceAdapter extends GenericResourceAdapter
{
	/**
	 * Accepts the connections of one endpoint.
	 */
	public static class SocketListener extends ListenerBase
	{
		ServerSocket serverSocket;
		SocketActivationSpec spec;

		public void initialize() throws Exception
		{
			super.initialize();
			spec = (SocketActivationSpec) getActivationSpec();
			serverSocket = new ServerSocket();
			serverSocket.setReuseAddress(true);
			int port = Integer.parseInt(spec.getPortNumber().trim());
			if (spec.getBindAddress() != null && spec.getBindAddress().trim().length() > 0) serverSocket.bind(new InetSocketAddress(spec.getBindAddress().trim(), port));
			else serverSocket.bind(new InetSocketAddress(port));
			serverSocket.setSoTimeout(1000);
		}

		public void process() throws Exception
		{
			while (isRunning())
			{
				Socket s;
				try
				{
					s = serverSocket.accept();
				}
				catch (SocketTimeoutException e)
				{
					continue;
				}
				catch (IOException e)
				{
					if (isRunning()) logError(e);
					break;
				}
				SocketProcessor p = new SocketProcessor();
				p.configure(this);
				try
				{
					scheduleWork(p, s);
				}
				catch (Exception e)
				{
					logError(e);
					try
					{
						s.close();
					}
					catch (IOException ignored)
					{
					}
				}
			}
		}

		public void release()
		{
			super.release();
			try
			{
				if (serverSocket != null) serverSocket.close();
			}
			catch (IOException ignored)
			{
			}
		}
	}

	/**
	 * Serves the messages of one connection.
	 */
	public static class SocketProcessor extends InboundProcessorBase
	{
		public void process(Object target) throws Exception
		{
			Socket s = (Socket) target;
			SocketActivationSpec spec = (SocketActivationSpec) as;
			byte[] h = EscapeBytes.convert(spec.getHeader());
			byte[] f = EscapeBytes.convert(spec.getFooter());
			String cs = spec.getCharacterSet() == null ? "ISO-8859-1" : spec.getCharacterSet();
			int max = SocketActivationSpec.toInt(spec.getMaxExchanges(), 0);
			int timeout = SocketActivationSpec.toInt(spec.getTimeout(), 0);
			int spacing = SocketActivationSpec.toInt(spec.getReadSpacing(), 500);
			try
			{
				InputStream in = s.getInputStream();
				OutputStream out = s.getOutputStream();
				for (int n = 0; max <= 0 || n < max; n++)
				{
					byte[] msg = read(s, in, h, f, timeout, spacing);
					if (msg == null) break;
					Object reply = onRequest(new String(msg, cs));
					if (reply == null) continue;
					if (h != null) out.write(h);
					out.write(reply instanceof byte[] ? (byte[]) reply : reply.toString().getBytes(cs));
					if (f != null) out.write(f);
					out.flush();
				}
			}
			finally
			{
				s.close();
			}
		}

		static byte[] read(Socket s, InputStream in, byte[] h, byte[] f, int timeout, int spacing) throws IOException
		{
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			boolean framed = f != null && f.length > 0;
			s.setSoTimeout(timeout);
			while (true)
			{
				int c;
				try
				{
					c = in.read();
				}
				catch (SocketTimeoutException e)
				{
					if (!framed && buf.size() > 0) break;
					return null;
				}
				if (c == -1)
				{
					if (buf.size() == 0) return null;
					break;
				}
				if (buf.size() == 0 && !framed) s.setSoTimeout(spacing);
				buf.write(c);
				if (framed && tail(buf.toByteArray(), f)) break;
			}
			byte[] b = buf.toByteArray();
			int from = 0;
			if (h != null && h.length > 0 && b.length >= h.length)
			{
				from = h.length;
				for (int i = 0; i < h.length; i++)
					if (b[i] != h[i]) from = 0;
			}
			int to = framed && tail(b, f) ? b.length - f.length : b.length;
			if (to < from) to = from;
			byte[] r = new byte[to - from];
			System.arraycopy(b, from, r, 0, r.length);
			return r;
		}

		static boolean tail(byte[] b, byte[] f)
		{
			if (b.length < f.length) return false;
			for (int i = 0; i < f.length; i++)
				if (b[b.length - f.length + i] != f[i]) return false;
			return true;
		}
	}
}
