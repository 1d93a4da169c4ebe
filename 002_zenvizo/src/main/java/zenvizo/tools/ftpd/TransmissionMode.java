package zenvizo.tools.ftpd;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Hashtable;

/**
 * Class represents file transfer modes. Each mode is represented by a single character:
 * <dl>
 * <dt> {@link #STREAM}<dd> STREAM mode
 * </dl>
 */
public abstract class TransmissionMode {
    /**
     * This field must be declared before STREAM. Static fields initialize in textual order, so the
     * table has to exist before STREAM's constructor registers into it.
     */
    private static Hashtable transmissionModes = new Hashtable();

    /**
     * Returns the instance of this class that uniquely represents transmission mode associated with given character, code.
     * 
     * @param code
     * the transmission mode's code
     * @return the instance of this class representing given transmission mode or null in case of invalid code
     */
    public static TransmissionMode get(char code) {
        // Returns null for an unregistered code. STREAM ('S') is registered as soon as this class
        // is initialized.
        return (TransmissionMode) transmissionModes.get(new Character(code));
    }

    /** STREAM transmission mode */
    public static final TransmissionMode STREAM = new StreamTransmissionMode();

    /**
     * Instance constructor, relates the transmission mode represented by the class instance with specified character.
     * 
     * @param code
     * the code representing described transmission mode
     */
    protected TransmissionMode(char code) {
        this.code = code;
        // Registration happens inside the constructor, so every instance is findable by get(). A
        // later instance with the same code replaces the earlier entry.
        transmissionModes.put(new Character(code), this);
    }

    /**
     * Returns the character that uniquely represents described transmission mode.
     * 
     * @return the character representing described transmission mode
     */
    public final char getCode() {
        return code;
    }

    /**
     * Outputs file to a socket, using transmission mode. The method must be defined by subclasses to perform the transmission
     * according to selected transmission mode.
     * 
     * @param in
     * the input stream with the file data
     * @param s
     * socket connection
     * 
     * @param representation
     * @throws IOException
     */
    public abstract void sendFile(InputStream in, Socket s, Representation representation) throws IOException;

    /**
     * Writes received data to a file, using transmission mode. The method must be defined by subclasses to perform the
     * transmission according to selected transmission mode.
     * 
     * @param s
     * socket connection
     * @param out
     * the output stream the received data will be written to
     * @param representation
     * @throws IOException
     */
    public abstract void receiveFile(Socket s, OutputStream out, Representation representation) throws IOException;

    private char code;
}
