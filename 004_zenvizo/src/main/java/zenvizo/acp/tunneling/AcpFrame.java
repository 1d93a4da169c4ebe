package zenvizo.acp.tunneling;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Socket;

/**
 * One ACP frame read from a stream and written to another: the tunnel reads the frames
 * of the client from the HTTP request and those of the server from its socket, and
 * passes them on whole. Reading a frame also decodes what the tunnel needs: the session
 * id the server returns, the service a client calls, and the type of the message.
 */
class AcpFrame implements AcpConstants {

    Socket socket;
    DataInputStream in;
    DataOutputStream out;

    byte[] frame = new byte[HEADER_LENGTH];
    int frameLen;
    int type;
    int next;
    String sid;
    String service;
    boolean decomposeCall;

    /** A frame of the client side; its streams are given for each request. */
    AcpFrame() {
    }

    /** A frame of the server side. */
    AcpFrame(Socket socket, DataInputStream in, DataOutputStream out) {
        this.socket = socket;
        this.in = in;
        this.out = out;
    }

    void setInOut(DataInputStream in, DataOutputStream out) {
        this.in = in;
        this.out = out;
    }

    /**
     * The calls are those of the server's own connector: the service is the called
     * function ("bean.method(types)") rather than the service of an ALPAGE login.
     */
    void setDecomposeCall(boolean how) {
        decomposeCall = how;
    }

    /**
     * Reads the next frame.
     * @return its length, or -1 when the stream ends before it
     */
    int read() throws IOException {
        int first = in.read();
        if (first < 0) {
            frameLen = 0;
            return -1;
        }
        byte[] header = new byte[HEADER_LENGTH];
        header[0] = (byte) first;
        in.readFully(header, 1, HEADER_LENGTH - 1);
        int raw = ((header[0] & 0xff) << 24) | ((header[1] & 0xff) << 16) | ((header[2] & 0xff) << 8) | (header[3] & 0xff);
        if (raw < 0 || raw > MAX_FRAME)
            throw new IOException("Invalid frame length " + raw);
        frameLen = HEADER_LENGTH + raw;
        if (frame.length < frameLen)
            frame = new byte[frameLen];
        System.arraycopy(header, 0, frame, 0, HEADER_LENGTH);
        in.readFully(frame, HEADER_LENGTH, raw);
        decode();
        return frameLen;
    }

    /** Decodes the type, the session id and the service of the frame read. */
    void decode() throws IOException {
        int count = u16(4);
        int t = u16(6);
        type = t & 0xff;
        next = (t >> 8) & 0xff;
        service = null;
        int p = HEADER_LENGTH;
        for (int i = 0; i < count; i++) {
            if (p + 4 > frameLen)
                throw new IOException("Truncated frame at element " + i);
            int len = u16(p);
            int et = u16(p + 2);
            int pad = (et & ODD_FLAG) != 0 ? 2 : 1;
            int dlen = len - pad;
            if (dlen < 0 || p + 4 + len > frameLen)
                throw new IOException("Invalid element length " + len + " at element " + i);
            String val = (et & NULL_FLAG) != 0 ? null : text(p + 4, dlen);
            char c = (char) (et & 0xff);
            if (c == SESSION_ID && val != null)
                sid = val;
            else if (service == null && val != null) {
                if (decomposeCall) {
                    if (val.indexOf('(') > 0 && val.endsWith(")"))
                        service = val;
                }
                else if ((type == MSG_CALL || type == MSG_CALL_DATA) && i == CALL_SERVICE)
                    service = val;
            }
            p += 4 + len;
        }
    }

    int u16(int at) {
        return ((frame[at] & 0xff) << 8) | (frame[at + 1] & 0xff);
    }

    String text(int at, int len) {
        try {
            return new String(frame, at, len, "ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            return new String(frame, at, len);
        }
    }

    int getFrameLen() {
        return frameLen;
    }

    /** The buffer holding the frame, of which getFrameLen() bytes are the frame. */
    byte[] getFrame() {
        return frame;
    }

    byte[] toByteArray() {
        byte[] b = new byte[frameLen];
        System.arraycopy(frame, 0, b, 0, frameLen);
        return b;
    }

    /** The service (or function) the client frame calls, or null. */
    String getService() {
        return service;
    }

    /** The session id last returned by the server, or null. */
    String getSid() {
        return sid;
    }

    /** The server goes on sending after this frame. */
    boolean hasMoreFrames() {
        return !isEnd() && !isError() && (next == NEXT_RECEIVE || next == NEXT_RECEIVE_MORE);
    }

    /** The server ended the dialog. */
    boolean isEnd() {
        return type == MSG_LOGOUT || type == MSG_DATA_END || type == MSG_STATUS_END;
    }

    /** The server answered an error. */
    boolean isError() {
        return type == MSG_ERROR;
    }

    void write(byte[] b, int len) throws IOException {
        out.write(b, 0, len);
    }

    /** Tells the client whether another frame follows in this answer. */
    void write(boolean more) throws IOException {
        out.writeBoolean(more);
    }

    void flush() throws IOException {
        out.flush();
    }

    /** Answers the client an error message (code and text) as the last frame. */
    void writeError(int code, String message) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bo);
        int raw = element(d, 'I', Integer.toString(code)) + element(d, 'C', message);
        out.writeInt(raw);
        out.writeShort(2);
        out.writeShort(MSG_ERROR);
        out.writeShort(0);
        out.writeShort(0);
        out.write(bo.toByteArray());
        out.writeBoolean(false);
        out.flush();
    }

    static int element(DataOutputStream d, char c, String val) throws IOException {
        byte[] b = val == null ? new byte[0] : val.getBytes("ISO-8859-1");
        boolean odd = b.length % 2 == 0;
        int len = b.length + (odd ? 2 : 1);
        d.writeShort(len);
        d.writeShort(c | (odd ? ODD_FLAG : 0) | (val == null ? NULL_FLAG : 0));
        d.write(b);
        d.write(new byte[odd ? 2 : 1]);
        return 4 + len;
    }
}
