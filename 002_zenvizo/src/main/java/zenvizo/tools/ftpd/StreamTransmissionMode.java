/*
 * Copies file bytes between a local stream and a data-connection socket in 1024-byte chunks,
 * reading or writing the socket through the given Representation; each method closes only its
 * socket-side stream, leaving the local stream to the caller.
 */
package zenvizo.tools.ftpd;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/** Implementation of STREAM-file transfer mode. */
public class StreamTransmissionMode extends TransmissionMode 
{
    private static final int BUFSIZ = 1024;
    StreamTransmissionMode() { 
	// Passing 'S' registers this instance in TransmissionMode's table, so
	// TransmissionMode.get('S') returns it.
	super ('S'); 
    }
    public void sendFile(InputStream in, Socket s, Representation representation) throws IOException { 
	OutputStream out = representation.getOutputStream(s);
	byte buf[] = new byte[BUFSIZ];
	int nread;
	while ((nread = in.read(buf)) > 0) {
	    out.write(buf, 0, nread);
        }
	out.close();
    }
    public void receiveFile(Socket s, OutputStream out, Representation representation) 
	throws IOException
    { 
	InputStream in = representation.getInputStream(s);
	byte buf[] = new byte[BUFSIZ];
	int nread;
	while ((nread = in.read(buf, 0, BUFSIZ)) > 0) {
	    out.write(buf, 0, nread);
	}
	in.close();
    }
}
