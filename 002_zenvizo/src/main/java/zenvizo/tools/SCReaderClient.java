/*
 * Client for a smart-card reader service that returns health-insurance (Vitale) and professional
 * (CPS) card data as XML. It reaches the reader either over TCP, using a length-prefixed and
 * optionally ciphered line protocol, or, in standalone mode, by running a local executable and
 * capturing its output. Callers set the connection settings, then call connect, which does the
 * handshake, or let sendReceive connect lazily. Each card read parses the reply into the shared
 * record field, which the accessors (identity, error, subjects, INSC) then query, so they reflect
 * only the most recent read. Other methods keep reader host settings in a ZENVIZO_CPS_READER
 * database table and manage accounts through Manager, and main offers all of this from the command
 * line, including replay of saved XML files.
 */
package zenvizo.tools;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import zenvizo.convert.XMLJava;
import zenvizo.im.pojo.AdditionalInfo;
import zenvizo.im.pojo.Address;
import zenvizo.im.pojo.AddressPart;
import zenvizo.im.pojo.Administrative;
import zenvizo.im.pojo.ExtendedIdentity;
import zenvizo.im.pojo.InstanceIdentifier;
import zenvizo.im.pojo.NamePart;
import zenvizo.im.pojo.PersonName;
import zenvizo.im.pojo.Subject;
import zenvizo.im.util.InscGenerator;
import zenvizo.record.DelegateRec;
import zenvizo.record.DomMetaDataImpl;
import zenvizo.record.XmlAssembler;
import zenvizo.record.XmlParser;
import zenvizo.record.cci.DomData;
import zenvizo.record.cci.DomElement;
import zenvizo.record.cci.DomMappedRecord;
import zenvizo.server.Manager;
import zenvizo.server.deploy.runtime.Group;
import zenvizo.server.deploy.runtime.User;
import zenvizo.util.Base64Coder;
import zenvizo.util.Cipher;
import zenvizo.util.FileContent;
import zenvizo.util.Serialization;
import zenvizo.util.StringUtility;

/**
 * Instances hold per-connection state (socket, streams, cipher key) plus the last parsed reply in
 * record, so each read overwrites what the previous one left for the accessors.
 */
public class SCReaderClient
{
    /**
     * Null until a TCP connect succeeds; disconnect closes it and sets it back to null.
     */
    Socket socket;
    /**
     * Raw socket input that read() consumes in exact byte counts rather than by lines.
     */
    InputStream sin;
    /**
     * Created with autoflush, so each println in write() goes out immediately as one protocol
     * message.
     */
    PrintWriter sout;
    /**
     * Set only after the full handshake, or in standalone mode once the executable is found;
     * sendReceive calls connect whenever this is false.
     */
    boolean connected;
    boolean hasReadSomething;
    String host;
    /**
     * Tried before host by connect; if connecting through it fails for any reason, connect falls
     * back to host.
     */
    String ipaddr;
    int port = 8888;
    String user;
    String password;
    /**
     * Milliseconds, used both as the connect timeout and as the socket read timeout; the
     * greeting-timeout message divides it by 1000 to report seconds.
     */
    int cnxTimeout = 30000; // 30 secondes
    /**
     * Sent to the server as "timeout N" during every handshake, and the server must answer "ok".
     */
    int cardTimeout = 1;
    boolean debug;
    boolean useCps;
    /**
     * Zero means no PIN: readCpsInfo and main only send a "pin" command when this is greater than
     * 0.
     */
    int pinCode;
    /**
     * Unless staticCipherKey is set, connect replaces this with the decimal local port of the new
     * socket, so the key changes with every connection.
     */
    String cipherKey;
    /**
     * Set to true by setCipherKey when given a non-empty key; no method shown here sets it back to
     * false.
     */
    boolean staticCipherKey;
    /**
     * Defaults to true: write() encrypts each outgoing line and read() decrypts each incoming
     * block with cipherKey.
     */
    boolean crypted = true;
    /**
     * Passed through StringUtility.parseSystemProperty before use, both for the existence check in
     * connect and as the command in readFromExec.
     */
    String readerExecPath;
    /**
     * When true there is no socket at all: read() returns null, write() does nothing, and card
     * reads run the executable instead.
     */
    boolean standaloneMode;
    
    /**
     * Last parsed reply; set to null when parsing or validation of a reply fails, so callers test
     * getRecord() for null to detect that case.
     */
    DomMappedRecord record;

    /**
     * Column definitions only; checkTable prefixes "create [cached] table". Column order matters,
     * because readFromDatabase and getDeclaredHosts read columns 1 to 5 by position and
     * recordClient inserts values positionally.
     */
    public static String cpsTable = "ZENVIZO_CPS_READER (HOSTNAME varchar(64) NOT NULL,HOSTADDR varchar(64) NOT NULL,PORT varchar(5) NOT NULL,USERNAME varchar(20),PASSWORD varchar(20),PRIMARY KEY (HOSTNAME,HOSTADDR))";

    public String getHost()
    {
        return host;
    }
    
    public void setHost(String host)
    {
        this.host = host;
    }

    public String getIpaddr()
    {
        return ipaddr;
    }

    public void setIpaddr(String ipaddr)
    {
        this.ipaddr = ipaddr;
    }

    public int getPort()
    {
        return port;
    }
    
    public void setPort(int port)
    {
        this.port = port;
    }
    
    /**
     * A null or non-numeric value is ignored and leaves the current port as it was, e.g. "abc"
     * keeps 8888.
     */
    public void setPort(String port)
    {
        try { this.port = Integer.parseInt(port); } catch(Exception ex) { }
    }

    public int getCnxTimeout()
    {
        return cnxTimeout;
    }
    
    public void setCnxTimeout(int cnxTimeout)
    {
        this.cnxTimeout = cnxTimeout;
    }

    public int getCardTimeout()
    {
        return cardTimeout;
    }

    public void setCardTimeout(int timeout)
    {
        this.cardTimeout = timeout;
    }
    
    /**
     * As with setPort(String), a value that does not parse leaves the current timeout unchanged.
     */
    public void setCardTimeout(String timeout)
    {
        try { this.cardTimeout = Integer.parseInt(timeout); } catch(Exception ex) { }
    }
    
    public String getUser()
    {
        return user;
    }
    
    public void setUser(String user)
    {
        this.user = user;
    }
    
    public String getPassword()
    {
        return password;
    }
    
    public void setPassword(String password)
    {
        this.password = password;
    }
    
    public boolean isUseCps()
    {
        return useCps;
    }
    
    public void setUseCps(boolean useCps)
    {
        this.useCps = useCps;
    }
    
    public int getPinCode()
    {
        return pinCode;
    }
    
    public void setPinCode(int pinCode)
    {
        this.pinCode = pinCode;
    }
    
    /**
     * A value that does not parse leaves the previous PIN in place, which may be the default 0
     * meaning no PIN.
     */
    public void setPinCode(String pinCode)
    {
        try { this.pinCode = Integer.parseInt(pinCode); } catch(Exception ex) { }
    }

    public String getCipherKey()
    {
        return cipherKey;
    }

    /**
     * A null or empty key is stored but does not mark the key static, so the next connect
     * overwrites it with the local port; once static, a later empty key still leaves the flag set.
     */
    public void setCipherKey(String cipherKey)
    {
        // Une cle fournie remplace la cle derivee du port local
        this.cipherKey = cipherKey;
        if (!StringUtility.isEmpty(cipherKey))
            this.staticCipherKey = true;
    }

    public boolean isCrypted()
    {
        return crypted;
    }

    public void setCrypted(boolean crypted)
    {
        this.crypted = crypted;
    }

    public boolean isDebug()
    {
        return debug;
    }
    
    public void setDebug(boolean debug)
    {
        this.debug = debug;
    }

    public String getReaderExecPath()
    {
        return readerExecPath;
    }
    
    public void setReaderExecPath(String readerExecPath)
    {
        this.readerExecPath = readerExecPath;
    }
    
    public boolean isStandaloneMode()
    {
        return standaloneMode;
    }
    
    public void setStandaloneMode(boolean standaloneMode)
    {
        this.standaloneMode = standaloneMode;
    }
    
    /**
     * Network form is user@host:port, e.g. "u@reader:8888"; ipaddr is not shown even when it is
     * used to connect.
     */
    @Override
    public String toString()
    {
    	if (!this.standaloneMode) return user + "@" + host + ":" + port;
    	else return readerExecPath;
    }
    
    /**
     * Order matters here: open the socket, set the read timeout, derive the key, and only then
     * read the greeting, because read() decrypts with cipherKey. The handshake expects the
     * greeting "jbscr", then optional user/pass, then the card timeout, and every reply is
     * compared case-insensitively.
     */
    public void connect() throws java.io.IOException
    {
    	if (standaloneMode)
    	{
    		// Only checks that the file exists; no process is started until a card read calls
    		// readFromExec.
    		File exec = new File(StringUtility.parseSystemProperty(readerExecPath));
    		if (exec.exists())
            {
            	if (debug) System.err.println("SCReaderClient: standaloneMode using exec "+readerExecPath);
            	connected = true;
            	return;
            }
    		else
    		{
    			// Thrown before the try block, so no socket exists yet and nothing needs closing.
    			throw new IllegalArgumentException(readerExecPath+": reader exec not found");
    		}
    	}
        try
        {
            String who = "";
            // Essai en ip s'il y en a une
            if (this.ipaddr != null)
            {
                try
                {
                    InetAddress addr = InetAddress.getByName(ipaddr);
                    InetSocketAddress iaddr = new InetSocketAddress(addr, port);
                    socket = new Socket();
                    socket.connect(iaddr, cnxTimeout);
                    who = ipaddr;
                }
                catch(Exception ex)
                {
                    // socket may still be null if getByName threw before it was created; the
                    // resulting exception is ignored.
                    try { socket.close(); } catch(Exception ign) { }
                    socket = null;
                }
            }
            if (socket == null)
            {
                // Essai en nom d'hote
                InetAddress addr = InetAddress.getByName(host);
                InetSocketAddress iaddr = new InetSocketAddress(addr, port);
                socket = new Socket();
                try
                {
                    socket.connect(iaddr, cnxTimeout);
                }
                catch(NoRouteToHostException nrth)
                {
                    // Both cases are rethrown with host:port in the message so the user can see
                    // which target failed; the outer catch then turns them into
                    // SmartCardException.
                    throw new ConnectException(host + ":" + port + " : " + nrth.getMessage());
                }
                catch(ConnectException ce)
                {
                    throw new ConnectException(host + ":" + port + " : " + ce.getMessage());
                }
                who = host;
            }
            // The same value bounds every later read, so a card operation that takes longer than
            // cnxTimeout ends in SocketTimeoutException.
            socket.setSoTimeout(cnxTimeout);
            // The local port exists only after connecting, hence this step comes here; a local
            // port of 51234 gives the key "51234".
            if (!staticCipherKey) this.cipherKey = ""+socket.getLocalPort();
            if (debug) System.err.println("SCReaderClient: cipherKey="+cipherKey);
            sin = socket.getInputStream();
            sout = new PrintWriter(socket.getOutputStream(), true);
            String s;
            try
            {
                // The greeting already goes through read(), so it is decrypted when crypted is
                // true.
                s = read();
            }
            catch(SocketTimeoutException sto)
            {
            	// A server that accepts the connection but sends no 6-byte header in time is
            	// reported as probably the wrong port.
            	throw new ConnectException("serveur '"+who+"' contact\u00e9, mais ne r\u00e9pond pas au bout de "+(cnxTimeout/1000)+" secondes (mauvais port ?)");
            }
            catch(IOException ioe)
            {
            	// read() builds messages as "read bad block [header]"; substring(15) keeps
            	// everything from the bracket, e.g. "read bad block [abcdef]" becomes "[abcdef]".
            	if (ioe.getMessage().startsWith("read bad block ["))
            	{
            		String s1 = ioe.getMessage().substring(15);
            		throw new ConnectException(host + ":" + port + " : ce serveur n'est pas un lecteur de carte "+s1);
            	}
            	else throw ioe;
            }
            // The server signals a rejected client address with the greeting "connexion refusee"
            // instead of "jbscr".
            if ( ! s.equalsIgnoreCase("jbscr") )
            {
                if ( s.equalsIgnoreCase("connexion refusee") )
                    throw new ConnectException("connection refus\u00e9e (votre adresse IP n'est pas autoris\u00e9e \u00e0 utiliser ce service)");
                else
                    throw new IllegalArgumentException("erreur de protocole (en-t\u00eate invalide)");
            }
            // Authentication happens only when user is set: the server must ask for "pass" and
            // then confirm with "ok"; "authentification incorrecte" is passed on as the error
            // text.
            if (user != null)
            {
	            write("user "+user);
	            s = read();
	            if ( ! s.equalsIgnoreCase("pass") )
	                throw new IllegalArgumentException("erreur de protocole (utilisateur obligatoire)");
	            write("pass "+password);
	            s = read();
	            if ( ! s.equalsIgnoreCase("ok") )
	            {
	                if ( s.equalsIgnoreCase("authentification incorrecte") )
	                    throw new IllegalArgumentException(s);
	                else
	                    throw new IllegalArgumentException("erreur de protocole (mot de passe obligatoire)");
	            }
            }
            // Sent on every connection, with or without authentication.
            write("timeout "+cardTimeout);
            s = read();
            if ( ! s.equalsIgnoreCase("ok") )
                throw new IllegalArgumentException("erreur de protocole (timeout)");
            // Reached only when every handshake step succeeded, so connected never reflects a
            // half-open session.
            connected = true;
        }
        catch(ConnectException ce)
        {
            // Connection failures, including the rewrapped no-route and refused cases and a
            // refused greeting, surface as SmartCardException carrying the same message.
            throw new SmartCardException(ce.getMessage());
        }
        catch(IOException ioe)
        {
            // Other I/O and protocol failures close the socket and rethrow the original exception;
            // connected stays false, so the next sendReceive retries the whole handshake.
            try { socket.close(); } catch(Exception ign) { }
            throw ioe;
        }
        catch(IllegalArgumentException iae)
        {
            try { socket.close(); } catch(Exception ign) { }
            throw iae;
        }
    }
    
    /**
     * Best effort: it sends "quit", and the finally block still closes and resets the socket even
     * when the write throws, because the return inside catch does not skip finally.
     */
    public void disconnect()
    {
    	if (standaloneMode) return;
        try
        {
            write("quit");
        }
        catch(Exception ex)
        {
            return;
        }
        finally
        {
            try { if (socket != null) socket.close(); } catch(Exception ign) { }
            socket = null;
            connected = false;
        }
    }
    
    /**
     * Lecture des informations carte CPS
     *
     * @return le record de resultat sous forme XML
     * @exception java.io.IOException en cas d'erreur
     */
    public String readCpsInfo() throws java.io.IOException
    {
    	// In standalone mode the PIN always goes on the executable command line, even 0 as "0";
    	// over the network it is sent first only when it is positive, and setPincode throws
    	// IllegalArgumentException if the server rejects it.
    	String s;
    	if (standaloneMode)
    	{
    		s = readFromExec("cps",""+getPinCode());
    	}
    	else
    	{
        	if (getPinCode() > 0) this.setPincode(getPinCode());
        	s = sendReceive("cps_info");
    	}
        // A reply that is not XML is rejected here; in standalone mode an executable that prints
        // nothing yields an empty string and fails this check.
        if ( ! s.startsWith("<?xml") )
        {
            throw new IllegalArgumentException("result is not xml : '"+s+"'");
        }
        try
        {
            // The record is replaced before parsing, so no accessor can see data from a previous
            // read once this point is passed.
            record = DelegateRec.createMappedRecord();
            XmlParser parser = new XmlParser();
            parser.parse(s, record, new Properties());
            record.setMetaData(new DomMetaDataImpl());
            record.getMetaData().putProperty("indent","true");
            record.getMetaData().putProperty("tab","2");
            // CPS errors arrive as a child element named error; its first entry, when it is a
            // record, supplies message, cause and codeRetour, while operation is taken from the
            // top level.
            DomElement[] err = (DomElement[]) record.get("error");
            if (err != null && err[0] instanceof DomMappedRecord)
            {
                DomMappedRecord error = (DomMappedRecord)err[0];
                throw new SmartCardException((String)error.getFirstValue("message"),
                        (String)error.getFirstValue("cause"),
                        (String)error.getFirstValue("codeRetour"),
                        (String)record.getFirstValue("operation")
                    );
            }
        }
        catch(IOException ioe)
        {
            // IOException subtypes propagate with the record left as parsed; anything else raised
            // while parsing is swallowed, record becomes null and the raw XML is still returned.
            throw ioe;
        }
        catch(Exception ex)
        {
            record = null;
        }
        return s;
    }
    
    /**
     * Recyclage code porteur
     *
     * @param superPin supervisor pin
     * @param newPin nouveau code porteur
     * @return le record de resultat sous forme string XML
     * @exception java.io.IOException en cas d'erreur
     */
    public String recyclePin(String superPin, String newPin) throws java.io.IOException
    {
        // Superviser PIN and new PIN travel space-separated in one command; unlike readCpsInfo, no
        // PIN is sent first and the reply is not checked for an error element.
        String s = sendReceive("cps_recycle "+superPin+" "+newPin);
        if ( ! s.startsWith("<?xml") )
        {
            throw new IllegalArgumentException("result is not xml : '"+s+"'");
        }
        try
        {
            record = DelegateRec.createMappedRecord();
            XmlParser parser = new XmlParser();
            parser.parse(s, record, new Properties());
            record.setMetaData(new DomMetaDataImpl());
            record.getMetaData().putProperty("indent","true");
            record.getMetaData().putProperty("tab","2");
        }
        catch(Exception ex)
        {
            record = null;
        }
        return s;
    }

    public String getCpsIdentity()
    {
    	return getCpsIdentity(null);
    }
    
    /**
     * If fld names a child of infoPorteur that is present, its value is returned; otherwise the
     * result is "civilite prenomUsuel nom", e.g. "M P N", with any missing part printed as "null".
     */
    public String getCpsIdentity(String fld)
    {
        if (record == null) return null;
        DomElement[] de = (DomElement[]) record.get("infoPorteur");
        if (de != null && de.length > 0 && de[0] instanceof DomMappedRecord)
        {
            DomMappedRecord ip = (DomMappedRecord) de[0];
            if (fld != null && fld.length() > 0 && ip.getFirstValue(fld) != null) return (String)ip.getFirstValue(fld);
            String civilite = (String)ip.getFirstValue("civilite");
            String nom = (String)ip.getFirstValue("nom");
            String prenom = (String)ip.getFirstValue("prenomUsuel");
            return civilite + " " + prenom + " " + nom;
        }
        return null;
    }

    /**
     * Returns -1 when there is no record or when statutCarte/nbrEssaisSaisieCodePorteur is missing
     * or not numeric.
     */
    public int getCpsNbEssais()
    {
        if (record == null) return -1;
        int nbEssai = -1;
        try
        {
            nbEssai = Integer.parseInt((String) record.getFirstValue("statutCarte/nbrEssaisSaisieCodePorteur"));
        }
        catch(Exception ex) { }
        return nbEssai;
    }
    
    /**
     * True only when statutCarte/presentationCode is exactly "true"; a missing value or any failed
     * lookup gives false.
     */
    public boolean isCpsIdentified()
    {
        if (record == null) return false;
        try
        {
            return "true".equals((String)record.getFirstValue("statutCarte/presentationCode"));
        }
        catch(Exception ex) { return false; }
    }
    
    public String getCpsError()
    {
    	return getCpsError(null);
    }

    /**
     * Order of preference: the requested field, then message, then cause, then operation, each of
     * the last two followed by " (codeRetour)" when present. For example, no message, cause "C"
     * and codeRetour "12" give "C (12)". Here operation comes from the error element itself.
     */
    public String getCpsError(String fld)
    {
        if (record == null) return null;
        DomElement[] de = (DomElement[]) record.get("error");
        if (de != null && de.length > 0 && de[0] instanceof DomMappedRecord)
        {
            DomMappedRecord err = (DomMappedRecord) de[0];
            if (fld != null && fld.length() > 0 && err.getFirstValue(fld) != null) return (String)err.getFirstValue(fld);
            String message = (String)err.getFirstValue("message");
            if (message != null) return message;
            String codeRetour = (String)err.getFirstValue("codeRetour");
            if (codeRetour == null) codeRetour = "";
            else codeRetour = " (" + codeRetour + ")";
            String cause = (String)err.getFirstValue("cause");
            if (cause != null) return cause + codeRetour;
            String operation = (String)err.getFirstValue("operation");
            return operation + codeRetour;
        }
        return null;
    }

    /**
     * The type is appended to the command name, e.g. "S" sends "cps_x509_S"; main uses "S" and
     * "A". The reply is returned raw, without any XML check.
     */
    public String readCpsX509(String type) throws java.io.IOException
    {
    	return sendReceive("cps_x509_"+type);
    }
    
    /**
     * Wraps the reply in PEM markers and breaks it every 64 characters: j counts 0 to 63, a
     * newline follows the 64th character and j restarts via -1. neednl adds a final newline only
     * for a partial last line, so 130 characters give lines of 64, 64 and 2, while exactly 128
     * give no blank line.
     */
    public void saveCpsX509(String type, String filename) throws java.io.IOException
    {
    	String pem = readCpsX509(type);
    	PrintWriter out = new PrintWriter(filename);
    	out.println("-----BEGIN CERTIFICATE-----");
    	boolean neednl = false;
    	for (int i=0,j=0; i < pem.length(); i++,j++)
    	{
    		out.print(pem.charAt(i));
    		neednl = true;
    		if (j == 63)
    		{
    			out.println();
    			j = -1;
    			neednl = false;
    		}
    	}
    	if (neednl) out.println();
    	out.println("-----END CERTIFICATE-----");
    	out.flush();
    	out.close();
    }
    
    /**
     * Lance l'executable lecteur et retourne sa sortie
     *
     * @param what operation demandee (option -what)
     * @param param parametre optionnel
     * @return la sortie de l'executable
     * @exception java.io.IOException en cas d'erreur
     */
    private String readFromExec(String what, String param) throws java.io.IOException
    {
    	// Two arguments without a parameter, three with one; e.g. ("cps","0") runs "<exec> -cps
    	// 0".
    	String[] args = new String[param == null ? 2 : 3];
    	args[0] = StringUtility.parseSystemProperty(readerExecPath);
    	args[1] = "-"+what;
    	if (param != null) args[2] = param;
    	ProcessBuilder launcher = new ProcessBuilder();
    	launcher.command(args);
    	// Standard error is merged into the captured output, so any error text the executable
    	// prints becomes part of the result and fails the "<?xml" check in the callers.
    	launcher.redirectErrorStream(true);
		// The executable runs in the JVM's current directory, so relative paths it uses resolve
		// from there.
		File directory = new File(System.getProperty("user.dir"));
		launcher.directory(directory);
		if (debug) System.err.println("directory is "+directory.getAbsolutePath());
		Process process = launcher.start();
		BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));
		String line;
		StringBuffer sb = new StringBuffer();
		while ((line = br.readLine()) != null) sb.append(line);
		String output = sb.toString();
		try
		{
			// An interrupt is only logged in debug mode, and the exit value is only printed;
			// neither changes the returned output.
			process.waitFor();
		}
		catch(InterruptedException ie)
		{
			if (debug) ie.printStackTrace();
		}
		int ret = process.exitValue();
		if (debug) System.err.println("exit value="+ret);
		return output;
    }
    
    /**
     * The network command is "vitalecps" when useCps is set and "vitale" otherwise; in standalone
     * mode the executable runs with "-vitale" and no parameter.
     */
    public String readVitale() throws java.io.IOException
    {
    	String s;
    	if (standaloneMode)
    	{
    		s = readFromExec("vitale",null);
    	}
    	else
    	{
        	s = sendReceive(useCps ? "vitalecps" : "vitale");
    	}
        if ( ! s.startsWith("<?xml") )
        {
            throw new IllegalArgumentException("result is not xml : '"+s+"'");
        }
        try
        {
            record = DelegateRec.createMappedRecord();
            XmlParser parser = new XmlParser();
            parser.parse(s, record, new Properties());
            record.setMetaData(new DomMetaDataImpl());
            record.getMetaData().putProperty("indent","true");
            record.getMetaData().putProperty("tab","2");
            if (debug) System.err.println("recordName="+record.getRecordName());
            // Vitale errors use the whole document as an element named error, unlike the CPS
            // layout, and also carry codeErreur.
            if ("error".equals(record.getRecordName()))
            {
                throw new SmartCardException((String)record.getFirstValue("message"),
                    					(String)record.getFirstValue("codeErreur"),
                        				(String)record.getFirstValue("codeRetour"),
                        				(String)record.getFirstValue("operation"));
            }
    		// Each beneficiary with an amo block is enriched with labels from "code" lookups made
    		// over the same connection: table 06 for qualBenef, 01 for codeRegime, 03 for
    		// codeGestion, 18 for codeService, and 02 for regime, caisse and centre concatenated.
    		// For example "01", "234" and "5678" send "code 02012345678".
    		DomElement[] benef = (DomElement[]) record.get("listeBenef/element");
    		if (benef != null)
    		{
				for (int i = 0; i < benef.length; i++)
				{
					DomMappedRecord amo = (DomMappedRecord)((DomMappedRecord) benef[i]).getFirstValue("amo");
					if (amo != null)
					{
						String code = (String)amo.getFirstValue("qualBenef");
						// In standalone mode read() returns null, so every added label holds null.
						String value = sendReceive("code 06"+code);
						DomData dd = amo.addData("nomQualBenef");
						dd.setValue(value);
						
						code = (String)amo.getFirstValue("codeRegime");
						value = sendReceive("code 01"+code);
						dd = amo.addData("nomRegime");
						dd.setValue(value);
						
						code = (String)amo.getFirstValue("codeGestion");
						value = sendReceive("code 03"+code);
						dd = amo.addData("nomGestion");
						dd.setValue(value);
						
						code = (String)amo.getFirstValue("codeRegime")+amo.getFirstValue("caisse")+amo.getFirstValue("centreGestion");
						value = sendReceive("code 02"+code);
						dd = amo.addData("nomCaisse");
						dd.setValue(value);
						
						DomMappedRecord service = (DomMappedRecord)amo.getFirstValue("service");
						if (service != null)
						{
							code = (String)service.getFirstValue("codeService");
							value = sendReceive("code 18"+code);
							dd = service.addData("nomService");
							dd.setValue(value);
						}
					}
				}
    		}
        }
        catch(IOException ioe)
        {
            // An I/O failure in a lookup propagates after sendReceive has disconnected; other
            // failures print a stack trace only in debug mode, null the record, and still return
            // the raw XML.
            throw ioe;
        }
        catch(Exception ex)
        {
        	if (debug) ex.printStackTrace();
            record = null;
        }
        return s;
    }
    
    /**
     * Lecture des informations INSC
     *
     * @return le record de resultat sous forme XML
     * @exception java.io.IOException en cas d'erreur
     */
	public String readInsc() throws java.io.IOException
	{
		// Builds on the record that readVitale just stored, so the INSC result always reflects a
		// fresh card read.
		readVitale();
		return readInsc(getRecord());
	}
	
	/**
	 * Builds a listeInscVitale document by string concatenation, one element per beneficiary
	 * followed by a single numSerie. A beneficiary gets an insc only when it has a certified NIR,
	 * or when it is the insured person (qualBenef "0"), which falls back to the NIR read from the
	 * card.
	 */
	public String readInsc(DomMappedRecord rec) throws java.io.IOException
	{
		// An error record is turned into IOException "message (codeErreur)" before any beneficiary
		// is processed.
		if ("error".equals(rec.getRecordName())) throw new IOException((String)rec.getFirstValue("message")+" ("+(String)rec.getFirstValue("codeErreur")+")");
		String nl = System.getProperty("line.separator");
		StringBuilder sb = new StringBuilder("<listeInscVitale>");
        sb.append(nl);
		DomElement[] de = (DomElement[]) rec.get("listeBenef/element");
		for (int i = 0; i < de.length; i++)
		{
			DomMappedRecord benef = (DomMappedRecord) ((DomMappedRecord) de[i]).getFirstValue("ident");
			DomMappedRecord amo = (DomMappedRecord) ((DomMappedRecord) de[i]).getFirstValue("amo");
			String qualBenef = (String)amo.getFirstValue("qualBenef");
			String nom = (String)benef.getFirstValue("nomUsuel");
			String nomPatronymique = (String)benef.getFirstValue("nomPatronymique");
			if (nomPatronymique != null) nomPatronymique = nomPatronymique.trim();
			String prenom = (String)benef.getFirstValue("prenomUsuel");
			// The on-card date is used as is; otherwise an 8-digit ddMMyyyy date is converted,
			// e.g. "25121980" becomes "801225". A parse error is only printed and leaves the
			// 8-digit form, and other lengths pass through unchanged.
			String dateNaissance = (String)benef.getFirstValue("naissance/dateEnCarte");
			if (dateNaissance == null)
			{
				// date complete ddMMyyyy convertie en yyMMdd
				dateNaissance = (String)benef.getFirstValue("naissance/date");
				if (dateNaissance.length() == 8)
				{
					SimpleDateFormat sdf0 = new SimpleDateFormat("ddMMyyyy");
		        	SimpleDateFormat sdf1 = new SimpleDateFormat("yyMMdd");
        		    try
		        	{
						dateNaissance = sdf1.format(sdf0.parse(dateNaissance));
					}
					catch (ParseException e)
					{
						e.printStackTrace();
					}
				}
			}
			String nir = (String)benef.getFirstValue("nirCertifie");
			String nirLu = (String)benef.getFirstValue("nir");
			String cleNir = "";
			// This fallback applies only to the insured person; other beneficiaries without a
			// certified NIR get the read NIR in a nir element and no insc.
			if (StringUtility.isEmpty(nir) && "0".equals(qualBenef))
			{
				// pas de nir certifie => on prend le nir lu (faute de mieux)
				nir = nirLu;
			}
			// insc inappliquable pour les ayants-droits sans nir certifie
			sb.append("  <element>").append(nl);
			sb.append("    <nomUsuel>").append(nom).append("</nomUsuel>").append(nl);
			if (!StringUtility.isEmpty(nomPatronymique)) sb.append("    <nomPatronymique>").append(nomPatronymique).append("</nomPatronymique>").append(nl);
			sb.append("    <prenomUsuel>").append(prenom).append("</prenomUsuel>").append(nl);
			sb.append("    <dateNaissance>").append(dateNaissance).append("</dateNaissance>").append(nl);
			if (!StringUtility.isEmpty(nir))
			{
				sb.append("    <nir>").append(nir).append(" ").append(cleNir).append("</nir>").append(nl);
				// separation de la cle si necessaire
				int space = nir.indexOf(' ');
				if (space != -1)
				{
					cleNir = nir.substring(space+1);
					nir = nir.substring(0,space);
				}
				// The first two entries returned by InscGenerator.computeINSC are joined with no
				// separator to form the insc value.
				String[] myinsc = InscGenerator.computeINSC(prenom, dateNaissance, nir, cleNir);
				sb.append("    <insc>").append(myinsc[0]+myinsc[1]).append("</insc>").append(nl);
			}
			else sb.append("    <nir>").append(nirLu).append("</nir>").append(nl);
			sb.append("  </element>").append(nl);
		}
		// tech/numSerie is read from the top-level record and written once, after all
		// beneficiaries.
		sb.append("  <numSerie>").append(rec.getFirstValue("tech/numSerie")).append("</numSerie>").append(nl);
		sb.append("</listeInscVitale>");
		return sb.toString();
	}
    
    /**
     * Maps every beneficiary that has an ident block to a Subject built from the current record. A
     * missing beneficiary list throws IllegalStateException with the record's message, or "pas de
     * beneficiaire" when there is none. Each label lookup goes over the connection.
     */
    public Subject[] getSubject() throws java.lang.Exception
    {
    	if (record == null) return null;
		ArrayList<Subject> list = new ArrayList<Subject>();
		DomElement[] benef = (DomElement[]) record.get("listeBenef/element");
		if (benef == null)
		{
			String errorMessage = (String)record.getFirstValue("message");
			if (errorMessage != null && errorMessage.length() > 0) throw new IllegalStateException(errorMessage);
			else throw new IllegalStateException("pas de beneficiaire");
		}
		SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd");
		SimpleDateFormat sdf2 = new SimpleDateFormat("ddMMyyyy");
		for (int i = 0; i < benef.length; i++)
		{
			DomMappedRecord ident = (DomMappedRecord) ((DomMappedRecord) benef[i]).getFirstValue("ident");
			if (ident != null)
			{
				Subject sub = new Subject();
				sub.setAdministrative(new Administrative());

				// A 6-character on-card date is parsed as yyMMdd, otherwise an 8-character
				// naissance/date as ddMMyyyy; neither leaves the birth time unset. With yy,
				// SimpleDateFormat picks the century so that the year falls within 80 years before
				// and 20 after the current date.
				String naiss = (String)ident.getFirstValue("naissance/dateEnCarte");
				if (naiss != null && naiss.length() == 6)
				{
					Date birthDate = sdf.parse(naiss);
					sub.setBirthTime(birthDate);
				}
				else
				{
					naiss = (String)ident.getFirstValue("naissance/date");
					if (naiss != null && naiss.length() == 8)
					{
						Date birthDate = sdf2.parse(naiss);
						sub.setBirthTime(birthDate);
					}
				}
				
				// One PersonName with two parts: family name ("F"), taken from the trimmed
				// nomPatronymique when present or from nomUsuel otherwise, then given name ("G").
				// A blank but non-null nomPatronymique stays blank and does not fall back.
				PersonName pn = new PersonName();
				sub.getPersonName().add(pn);
				NamePart np = new NamePart();
				pn.getNamePart().add(np);
				String name = (String)ident.getFirstValue("nomPatronymique");
				if (name != null) name = name.trim();
				else name = (String)ident.getFirstValue("nomUsuel");
				if (name != null) name = name.trim();
				np.setPartValue(name);
				np.setPartType("F");

				np = new NamePart();
				pn.getNamePart().add(np);
				np.setPartValue((String)ident.getFirstValue("prenomUsuel"));
				np.setPartType("G");
				
				// Sex is derived only for the insured person (qualBenef "0"): a NIR starting with
				// 1 gives "M", one starting with 2 gives "F", and every other case, including all
				// dependants, gives "U".
				String nir = (String)ident.getFirstValue("nir");
				if (nir.startsWith("1") && "0".equals(((DomMappedRecord)benef[i]).getFirstValue("amo/qualBenef")))
					sub.setSex("M");
				else if (nir.startsWith("2") && "0".equals(((DomMappedRecord)benef[i]).getFirstValue("amo/qualBenef")))
					sub.setSex("F");
				else sub.setSex("U");
				
				// on va chercher le libelle du code regime dans les tables edi
				AdditionalInfo ai = new AdditionalInfo();
				sub.setAdditionalInfo(ai);
				// The regime label from table 01 goes into remarks; a failed lookup is only
				// printed and leaves remarks unset.
				try
				{
					ai.setRemarks(sendReceive("code 01"+((DomMappedRecord)benef[i]).getFirstValue("amo/codeRegime")));
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}

				// Identifier of type "SS" holding the NIR exactly as read, key included if the
				// card gives one.
				InstanceIdentifier ii = new InstanceIdentifier();
				ii.setType("SS");
				ii.setValue(nir);
				
				//	on va chercher le nom de la caisse dans les tables edi...
				String caisse = (String)((DomMappedRecord)benef[i]).getFirstValue("amo/caisse");
				try
				{
					// Only an all-digit caisse code is replaced by its label from table 02; any
					// other value, or one whose lookup fails, is kept raw as the issuer.
					if (StringUtility.isDigit(caisse))
					{
						caisse = sendReceive("code 02"+
								((DomMappedRecord)benef[i]).getFirstValue("amo/codeRegime")+
								((DomMappedRecord)benef[i]).getFirstValue("amo/caisse")+
								((DomMappedRecord)benef[i]).getFirstValue("amo/centreGestion"));
					}
				}
				catch(Exception ex) { }
				ii.setIssuedBy(caisse);
				
				// Validity dates come from the first rights period; a missing or unparsable start
				// or end is skipped silently and leaves that date unset.
				Date date = null;
				try
				{
					String s = (String)((DomMappedRecord)benef[i]).getFirstValue("amo/listePeriodesDroits/element/debut");
					date = sdf2.parse(s);
					ii.setEffectiveDate(date);
				}
				catch(Exception ex) { }
				try
				{
					String s = (String)((DomMappedRecord)benef[i]).getFirstValue("amo/listePeriodesDroits/element/fin");
					date = sdf2.parse(s);
					ii.setExpirationDate(date);
				}
				catch(Exception ex) { }
				
				ai.getInstanceIdentifier().add(ii);
				
				ExtendedIdentity ext = new ExtendedIdentity();
				sub.setExtendedIdentity(ext);
				
				DomElement[] addre = (DomElement[]) ident.get("adresse");
				if (addre != null && addre.length == 1 && addre[0] instanceof DomMappedRecord)
				{
					DomMappedRecord addr = (DomMappedRecord)addre[0];
					String ligne[] = new String[5];
					for (int j = 0; j < 5; j++)
					{
						ligne[j] = ((String)addr.getFirstValue("ligne"+(j+1))).trim();
					}					
					
					List al = ext.getAddress();
					Address adr = new Address();
					if (!StringUtility.isEmpty(ligne[0]))
					{
						AddressPart ap = new AddressPart();
						ap.setPartType("A");
						ap.setDelimiter("$nl");
						ap.setPartValue(ligne[0]);
						adr.getAddressPart().add(ap);
					}
					if (!StringUtility.isEmpty(ligne[1]))
					{
						AddressPart ap = new AddressPart();
						ap.setPartType("A");
						ap.setDelimiter("$nl");
						ap.setPartValue(ligne[1]);
						adr.getAddressPart().add(ap);
					}
					if (!StringUtility.isEmpty(ligne[2]))
					{
						AddressPart ap = new AddressPart();
						ap.setPartType("S");
						ap.setDelimiter("$nl");
						ap.setPartValue(ligne[2]);
						adr.getAddressPart().add(ap);
					}
					if (!StringUtility.isEmpty(ligne[3]))
					{
						AddressPart ap = new AddressPart();
						ap.setPartType("P");
						ap.setDelimiter("$nl");
						ap.setPartValue(ligne[3]);
						adr.getAddressPart().add(ap);
					}
					int sep = ligne[4].indexOf(" ");
					if (sep != -1)
					{
						AddressPart ap = new AddressPart();
						ap.setPartType("Z");
						ap.setDelimiter(" ");
						ap.setPartValue(ligne[4].substring(0,sep));
						adr.getAddressPart().add(ap);
						ap = new AddressPart();
						ap.setPartType("T");
						ap.setDelimiter("$nl");
						ap.setPartValue(ligne[4].substring(sep+1));
						adr.getAddressPart().add(ap);
					}
					// The Address is added even when every line was empty and it has no parts.
					al.add(adr);
				}
				list.add(sub);
			}
		}
		return list.toArray(new Subject[list.size()]);
    }
    
    /**
     * In standalone mode nothing is sent and "ok" is returned. Over the network the reply must be
     * exactly "ok", compared case-sensitively unlike the handshake replies, or
     * IllegalArgumentException is thrown.
     */
    public String setPincode(int pinCode) throws java.io.IOException
    {
    	if (standaloneMode) return "ok";
        String ret = sendReceive("pin "+pinCode);
        if ( ! "ok".equals(ret) )
        {
            throw new IllegalArgumentException("code porteur invalide");
        }
        return ret;
    }
    
    /**
     * Sends "debug=N" as a raw command and returns the reply without checking it.
     */
    public String setDebugMode(int mode) throws java.io.IOException
    {
    	return sendReceive("debug="+mode);
    }
    
    public String restartCardServer() throws java.io.IOException
    {
    	return sendReceive("restart");
    }

    /**
     * Retourne le dernier record lu (null si erreur).
     */
    public DomMappedRecord getRecord()
    {
        return record;
    }

    /**
     * Retourne le chemin XML sous le record (null si erreur).
     */
    public String getRecordPath(String path)
    {
        // A missing path, or a value that is not a String, gives null instead of an exception.
        if (record == null) return null;
        try { return (String)record.getFirstValue(path); } catch(Exception ex) { return null; }
    }
    
    /**
     * Looks the table up under the upper-case name and then the lower-case one, since metadata
     * name matching can be case-sensitive, and creates it only when both lookups are empty. When
     * the driver name contains "hsql" or ".h2." the statement becomes "create  cached  table ...";
     * the extra spaces are harmless. Any failure is only printed.
     */
    public void checkTable(Connection conn)
    {
        try
        {
            DatabaseMetaData dbmd = conn.getMetaData();
            String driver = dbmd.getDriverName().toLowerCase(); // jdbc:hsqldb:file:... ou HSQL JDBC Driver

            ResultSet rs = dbmd.getTables(null,null,"ZENVIZO_CPS_READER",null);
            if ( ! rs.next())
            {
                rs.close();
                rs = dbmd.getTables(null,null,"zenvizo_cps_reader",null);
                if ( ! rs.next())
                {
	                // Cachee si hypersonic
            		Statement stmt = conn.createStatement();
            		StringBuilder sb = new StringBuilder("create ");
            		if (driver.indexOf("hsql") >= 0 || driver.indexOf(".h2.") >= 0)
		            {
            		    sb.append(" cached ");
		            }
            		sb.append(" table ").append(cpsTable);
            		stmt.executeUpdate(sb.toString());
            		stmt.close();
                }
            }
            // Closes whichever result set is current: the first one was already closed before the
            // second lookup replaced it.
            rs.close();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }
    
    /**
     * Loads this client's settings from the first row whose hostname or address matches, reading
     * the five columns by position and the port through the lenient string setter. Returns true
     * only when a row was found; failures are printed and give false.
     */
    public boolean readFromDatabase(Connection conn, String hostName, String ipAddr)
    {
    	checkTable(conn);
    	boolean initialized = false;
        try
        {
            // Without an address, the resolved address of hostName is used, or hostName itself if
            // resolution fails, so the query always has two non-null parameters.
            if (ipAddr == null)
            {
                ipAddr = hostName;
                try
                {
                     // crashera si pas de reseau, mais ce n'est pas grave
                     InetAddress addr = InetAddress.getByName(hostName);
                     ipAddr = addr.getHostAddress();
                }
                catch(Exception ex) { ex.printStackTrace(); }
            }

            PreparedStatement ps = conn.prepareStatement("select * from "+
                "ZENVIZO_CPS_READER where HOSTNAME=? or HOSTADDR=?");
            ps.setString(1,hostName);
            ps.setString(2,ipAddr);
            ResultSet rs = ps.executeQuery();
            if (rs.next())
            {
                this.setHost(rs.getString(1));
                this.setIpaddr(rs.getString(2));
                this.setPort(rs.getString(3));
                this.setUser(rs.getString(4));
                this.setPassword(rs.getString(5));                
                initialized = true;
            }
            rs.close();
            ps.close();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return initialized;
    }

    /**
     * Inserts or updates the row for this client. The update's where clause uses the hostname and
     * address read from the matched row, so a row found through only one of them gets both columns
     * rewritten. SQL errors are ignored without output, and other errors are printed.
     */
    public void recordClient(Connection conn)
    {
    	checkTable(conn);
        try
        {
            if (this.ipaddr == null)
            {
                try
                {
                     // crashera si pas de reseau, mais ce n'est pas grave
                     InetAddress addr = InetAddress.getByName(this.host);
                     this.ipaddr = addr.getHostAddress();
                }
                catch(Exception ex) { ex.printStackTrace(); }
            }
            
            PreparedStatement ps = conn.prepareStatement("select HOSTNAME,HOSTADDR from "+
                "ZENVIZO_CPS_READER where HOSTNAME=? or HOSTADDR=?");
            ps.setString(1,host);
            ps.setString(2,ipaddr);
            ResultSet rs = ps.executeQuery();
            // Only the first matching row is used, even if hostname and address match different
            // rows.
            boolean found = rs.next();
            String hn = null;
            String ha = null;
            if (found)
            {
                hn = rs.getString(1);
                ha = rs.getString(2);
            }
            rs.close();
            ps.close();
            
            if ( ! found)
            {
                ps = conn.prepareStatement("insert into ZENVIZO_CPS_READER values(?,?,?,?,?)");
                ps.setString(1,host);
                ps.setString(2,ipaddr);
                ps.setString(3,""+port);
                ps.setString(4,user);
                ps.setString(5,password);
            }
            else
            {
                ps = conn.prepareStatement("update ZENVIZO_CPS_READER set "+
                    "HOSTNAME=?,HOSTADDR=?,PORT=?,USERNAME=?,PASSWORD=? where HOSTNAME=? and HOSTADDR=?");
                ps.setString(1,host);
                ps.setString(2,ipaddr);
                ps.setString(3,""+port);
                ps.setString(4,user);
                ps.setString(5,password);
                ps.setString(6,hn);
                ps.setString(7,ha);
            }
            ps.executeUpdate();
            ps.close();
        }
        catch(SQLException sqle)
        {
        	// erreurs SQL ignorees
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }
    
    public String[] getDeclaredHosts(Connection conn)
    {
        checkTable(conn);
        ArrayList<String> list = new ArrayList<String>();
        try
        {
            PreparedStatement ps = conn.prepareStatement(
                "select HOSTNAME,HOSTADDR from ZENVIZO_CPS_READER ORDER by HOSTNAME");
            ResultSet rs = ps.executeQuery();
            while (rs.next())
            {
                String h = rs.getString(1);
                String a = rs.getString(2);
                list.add(h+" ("+a+")");
            }
            rs.close();
            ps.close();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return list.toArray(new String[list.size()]);
    }

    /**
     * Skipped when the system property zenvizo.connector.standalone is "true"; otherwise it
     * borrows the "jdbc/work" connection from Manager and always closes it, with a null connection
     * handled by the ignored exception.
     */
    public void recordClient()
    {
    	if ("true".equals(System.getProperty("zenvizo.connector.standalone")))
    	{
    		System.err.println("standalone mode - skipping recordClient");
    		return;
    	}
        Connection conn = null;
        try
        {
            conn = Manager.getInstance().getConnection("jdbc/work");
            this.recordClient(conn);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            try { conn.close(); } catch(Exception ign) { }
        }
    }
    
    /**
     * One tab-separated line per row with hostname, address, port, user and password. Returns null
     * in standalone mode and the rows collected so far on error.
     */
    public String[] getDeclaredHosts()
    {
    	if ("true".equals(System.getProperty("zenvizo.connector.standalone")))
    	{
    		System.err.println("standalone mode - skipping getDeclaredHosts");
    		return null;
    	}
        ArrayList<String> list = new ArrayList<String>();
        Connection conn = null;
        try
        {
            conn = Manager.getInstance().getConnection("jdbc/work");
            checkTable(conn);
            PreparedStatement ps = conn.prepareStatement(
                "select * from ZENVIZO_CPS_READER ORDER by HOSTNAME");
            ResultSet rs = ps.executeQuery();
            while (rs.next())
            {
            	list.add(rs.getString(1)+"\t"+
            			 rs.getString(2)+"\t"+
            			 rs.getString(3)+"\t"+
            			 rs.getString(4)+"\t"+
            			 rs.getString(5));
            }
            rs.close();
            ps.close();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            try { conn.close(); } catch(Exception ign) { }
        }
        return list.toArray(new String[list.size()]);
    }

    /**
     * Returns the first row matching the host or the address in the same tab-separated format, or
     * null when nothing matches, on error, or in standalone mode.
     */
    public String getDeclaredHosts(String host, String ipaddr)
    {
    	if ("true".equals(System.getProperty("zenvizo.connector.standalone")))
    	{
    		System.err.println("standalone mode - skipping getDeclaredHosts");
    		return null;
    	}
    	String ret = null;
        Connection conn = null;
        try
        {
            conn = Manager.getInstance().getConnection("jdbc/work");
            checkTable(conn);
            PreparedStatement ps = conn.prepareStatement(
                "select * from ZENVIZO_CPS_READER where HOSTNAME=? or HOSTADDR=?");
            ps.setString(1,host);
            ps.setString(2,ipaddr);
            ResultSet rs = ps.executeQuery();
            if (rs.next())
            {
            	ret = rs.getString(1)+"\t"+
                	  rs.getString(2)+"\t"+
			 		  rs.getString(3)+"\t"+
			 		  rs.getString(4)+"\t"+
			 		  rs.getString(5);
            }
            rs.close();
            ps.close();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            try { conn.close(); } catch(Exception ign) { }
        }
        return ret;
    }

    /**
     * Null in standalone mode and on any failure, including a missing principals store.
     */
    public User getZenvizoUser(String uid)
    {
    	if ("true".equals(System.getProperty("zenvizo.connector.standalone")))
    	{
    		System.err.println("standalone mode - skipping getZenvizoUser("+uid+")");
    		return null;
    	}
    	try
    	{
    		return Manager.getInstance().getPrincipals().getUser(uid);
    	}
    	catch(Exception ex)
    	{
    		return null;
    	}
    }
    
    /**
     * Creates the account only if uid is unknown: it gets a random encrypted password and
     * "cps-name=<name>" as its only parameter, and is added to group "system" when isAdmin,
     * otherwise "superviser", which is created if missing. Everything is persisted by one save at
     * the end. It returns false for an existing user, standalone mode or any failure.
     */
    public boolean createZenvizoUser(String uid, String name, boolean isAdmin)
    {
    	if ("true".equals(System.getProperty("zenvizo.connector.standalone")))
    	{
    		System.err.println("standalone mode - skipping createZenvizoUser("+uid+","+name+","+isAdmin+")");
    		return false;
    	}
    	try
    	{
    		User user = Manager.getInstance().getPrincipals().getUser(uid);
    		if (user != null) return false; // deja defini
    		user = new User();
    		user.setName(uid);
    		
    		// Password
    		SecureRandom rnd = new SecureRandom();
    		char[] pass = new char[12];
    		// Each character is 'a' plus 0 to 25, so the password is 12 lowercase letters; the
    		// clear text is neither stored nor returned.
    		for (int i = 0; i < pass.length; i++)
    			pass[i] = (char)('a' + rnd.nextInt(26));
    		user.setEncryptedPassword(user.encrypt(new String(pass)));
    		
    		// Parameters
    		user.setParameters(new String[1]);
    		user.getParameters()[0] = "cps-name="+name;
    		
    		// Creation du compte
    		Manager.getInstance().getPrincipals().add(user);
    		
    		// Groupes
    		String grpName = isAdmin ? "system" : "superviser";
    		Group group = Manager.getInstance().getPrincipals().getGroup(grpName);
    		if (group == null)
    		{
    			group = new Group();
    			group.setName(grpName);
    			Manager.getInstance().getPrincipals().add(group);
    		}
    		if (! group.hasMember(uid))
    		{
    			// Membre de groupe
    			String[] oldmembers = group.getMember();
    			// Appends to a copy of the member array, e.g. ["a","b"] becomes ["a","b",uid]; a
    			// null member list counts as empty.
    			int nbu = oldmembers == null ? 0 : oldmembers.length;
    			String[] members = new String[nbu+1];
    			if (oldmembers != null) System.arraycopy(oldmembers,0,members,0,oldmembers.length);
    			members[nbu] = uid;
    			group.setMember(members);
    		}
    		// Enregistrement des comptes
    		Manager.getInstance().getPrincipals().save();
    		return true;
    	}
    	catch(Exception ex)
    	{
    		return false;
    	}
    }

    /**
     * True only when the user belongs to group "system"; a missing group raises
     * NullPointerException, which is caught and gives false.
     */
    public boolean isAdmin(String userName)
    {
    	if ("true".equals(System.getProperty("zenvizo.connector.standalone")))
    	{
    		System.err.println("standalone mode - skipping isAdmin("+userName+")");
    		return false;
    	}
    	try
    	{
    		Group admin = Manager.getInstance().getPrincipals().getGroup("system");
    		return admin.hasMember(userName);
    	}
    	catch(Exception ex)
    	{
    		return false;
    	}
    }
    
    /**
     * The first member of "superviser"; a missing group or an empty member list throws inside the
     * try, and the method returns null.
     */
    public User getDefaultUser()
    {
    	if ("true".equals(System.getProperty("zenvizo.connector.standalone")))
    	{
    		System.err.println("standalone mode - skipping getDefaultUser");
    		return null;
    	}
    	try
    	{
    		Group admin = Manager.getInstance().getPrincipals().getGroup("superviser");
    		return Manager.getInstance().getPrincipals().getUser(admin.getMember()[0]);
    	}
    	catch(Exception ex)
    	{
    		return null;
    	}
    }
    
    /**
     * Lists "uid<TAB>name" for users whose first parameter starts with "cps-name=", the format
     * createZenvizoUser writes; substring(9) strips that 9-character prefix.
     */
    public String[] getZenvizoUser()
    {
    	if ("true".equals(System.getProperty("zenvizo.connector.standalone")))
    	{
    		System.err.println("standalone mode - skipping getZenvizoUser");
    		return null;
    	}
    	try
    	{
    		ArrayList<String> list = new ArrayList<String>();
    		User[] users = Manager.getInstance().getPrincipals().getUser();
    		for (int i = 0; i < users.length; i++)
    			if (users[i].getParameters() != null && users[i].getParameters().length > 0 && users[i].getParameters()[0].startsWith("cps-name="))
    				list.add(users[i].getName()+"\t"+users[i].getParameters()[0].substring(9));
    		return list.toArray(new String[list.size()]);
    	}
    	catch(Exception ex)
    	{
    		return null;
    	}
    }

    /**
     * Connects lazily, then sends one line and reads one reply. Any IOException disconnects before
     * rethrowing, so the next call does a complete new handshake instead of reusing a socket whose
     * state is unknown.
     */
    private String sendReceive(String oper) throws IOException
    {
        try
        {
            if ( ! connected) connect();
            write(oper);
            return read();
        }
        catch(IOException ioe)
        {
            disconnect();
            throw ioe;
        }
    }
    
    /**
     * Each reply is a 6-byte ASCII decimal length followed by exactly that many bytes, e.g. header
     * "000042" means a 42-byte body. Both loops repeat because a single stream read may return
     * fewer bytes than asked.
     */
    private String read() throws java.io.IOException
    {
    	if (standaloneMode) return null;
        int len = 0;
        int size = 6;
        byte[] buff = new byte[size];
        if (debug) System.err.println("SCReaderClient: waiting for data from server");
        while (len < size)
        {
            int n = sin.read(buff,len,size-len);
            // End of stream in the middle of a header or body is reported as the server closing
            // the connection.
            if (n < 0) throw new EOFException("connexion fermee par le serveur");
            len += n;
        }
        size = 0;
    	String s = null;
        try
        {
        	s = new String(buff,0,len);
            // The header must parse as an integer; anything else becomes "read bad block
            // [header]", the form connect recognises to report a non-reader server.
            size = Integer.parseInt(s);
        }
        catch(NumberFormatException nfe)
        {
        	throw new IOException("read bad block ["+s+"]",nfe);
        }
        catch(Exception ex)
        {
        	throw new IOException("read bad block ["+s+"]",ex);
        }
        // A negative length such as "-00001" parses but is rejected, because it cannot size the
        // body buffer; 0 gives an empty body.
        if (size < 0)
        {
        	throw new IOException("read bad block ["+s+"]");
        }
        if (debug) System.err.println("SCReaderClient: -> must read "+size+" bytes ("+new String(buff,0,len)+")");
        len = 0;
        buff = new byte[size];
        while (len < size)
        {
            int n = sin.read(buff,len,size-len);
            if (n < 0) throw new EOFException("connexion fermee par le serveur");
            len += n;
        }
        if (debug) System.err.println("SCReaderClient: -> read "+len+" bytes");
        // The length counts bytes, and the body is decoded with the platform default charset.
        s = new String(buff,0,size);
        if (debug) System.err.println("SCReaderClient: -> read crypted ["+s+"]");
        // A decryption failure is only printed, and the text is returned still enciphered.
        if (crypted)
        {
	        try
	        {
	        	s = Cipher.decrypt(cipherKey,s);
	        }
	        catch(Exception ex)
	        {
	        	ex.printStackTrace();
	        }
        }
        // Debug output prints XML replies raw and passes other replies through
        // StringUtility.humanReadable.
        if (debug && ! s.startsWith("<?xml"))
        	System.err.println("SCReaderClient: -> read ["+StringUtility.humanReadable(s)+"]");
        else if (debug && s.startsWith("<?xml"))
        	System.err.println("SCReaderClient: -> read XML [ "+s+" ]");
        return s;
    }
    
    private void write(String s) throws java.io.IOException
    {
    	if (standaloneMode) return;
        if (debug) System.err.println("SCReaderClient: -> send ["+s+"]");
    	// Encrypts only when crypted is set and a key exists; if encryption throws, the error is
    	// printed and the message is sent as plain text.
    	if (crypted && cipherKey != null)
    	{
    		try
    		{
    			s = Cipher.crypt(cipherKey, s);
    		}
    		catch(Exception ex)
    		{
    			System.err.println("SCReaderClient: Error while crypting : "+ex.toString());
    		}
    	}
        // Each message is one println line ending with the platform line separator and flushed by
        // autoflush.
        sout.println(s);
        if (debug) System.err.println("SCReaderClient: -> sent ["+s+"]");
    }
        
    public static void usage()
    {
        System.out.println("usage: <-h host>[-port port][-u user][-p password][-to cnx_timeout]");
        System.out.println("       [-t card_timeout][-o output][-debug <0|1>][-restart][-d (debug)][-format][-noformat]");
        System.out.println(" pour VITALE : [-usecps][-pin code_pin][-insc][-nisc]");
        System.out.println(" pour CPS    : -cpsinfo [-pin code_pin][-x509][-x509pk]");
    }
    
    /**
     * Parses all options in one pass: unknown options are ignored, options that need a value are
     * ignored when they come last, and later options override earlier ones. Then it either replays
     * a saved XML file or connects and runs the first action requested, in this order: recycle,
     * pin, debug mode, code, restart, subject, cpsinfo, x509, x509pk, insc, nisc, and by default a
     * Vitale read.
     */
    public static final void main(String[] args) throws Exception
    {
        String output = null;
        String testFile = null;
        int debugMode = -1;
        boolean restart = false;
        boolean subject = false;
        boolean cpsinfo = false;
        boolean record = false;
        boolean x509 = false;
        boolean x509PK = false;
        boolean formatXml = true;
        String typeX509 = "S";
        
        String superpin = null;
        String newpin = null;
        boolean recycle = false;
        String field = null;
        String className = null;
        String code = null;
        boolean insc = false;
        boolean auto = false;
        boolean nisc = false;
        boolean quiet = false;
        
        // Port, user and password get defaults before parsing, and "-u" can only replace the user
        // with another string, so live runs always include the user/pass handshake.
        SCReaderClient client = new SCReaderClient();
        client.setPort(8888);
        client.setUser("administrateur");
        client.setPassword("secret");
        
        for (int i = 0; i < args.length; i++)
        {
            if ("-h".equals(args[i]) && i<args.length-1)
            {
                client.setHost(args[++i]);
            }
            else if ("-port".equals(args[i]) && i<args.length-1)
            {
                // Numeric options use Integer.parseInt directly, so a bad value ends main with
                // NumberFormatException instead of being ignored as in the string setters.
                client.setPort(Integer.parseInt(args[++i]));
            }
            else if ("-u".equals(args[i]) && i<args.length-1)
            {
                client.setUser(args[++i]);
            }
            else if ("-p".equals(args[i]) && i<args.length-1)
            {
                client.setPassword(args[++i]);
            }
            else if ("-to".equals(args[i]) && i<args.length-1)
            {
                client.setCnxTimeout(Integer.parseInt(args[++i]));
            }
            else if ("-t".equals(args[i]) && i<args.length-1)
            {
                client.setCardTimeout((Integer.parseInt(args[++i])));
            }
            else if ("-usecps".equals(args[i]))
            {
                client.setUseCps(true);
            }
            else if ("-pin".equals(args[i]) && i<args.length-1)
            {
                client.setPinCode(Integer.parseInt(args[++i]));
            }
            else if ("-cipher".equals(args[i]) && i<args.length-1)
            {
                client.setCipherKey(args[++i]);
            }
            else if ("-nocrypt".equals(args[i]))
            {
                client.setCrypted(false);
            }
            else if ("-d".equals(args[i]))
            {
                client.setDebug(true);
            }
            else if ("-q".equals(args[i]))
            {
                quiet = true;
            }
            else if ("-clear".equals(args[i]))
            {
                // Same effect as -nocrypt.
                client.setCrypted(false);
            }
            else if ("-o".equals(args[i]) && i<args.length-1)
            {
                output = args[++i];
            }
            else if ("-f".equals(args[i]) && i<args.length-1)
            {
                testFile = args[++i];
            }
            else if ("-debug".equals(args[i]) && i<args.length-1)
            {
                debugMode = Integer.parseInt(args[++i]);
            }
            else if ("-restart".equals(args[i]))
            {
                restart = true;
            }
            else if ("-insc".equals(args[i]))
            {
                insc = true;
            }
            else if ("-nisc".equals(args[i]))
            {
                nisc = true;
            }
            else if ("-subject".equals(args[i]))
            {
                subject = true;
            }
            else if ("-cpsinfo".equals(args[i]))
            {
                cpsinfo = true;
            }
            else if ("-recycle".equals(args[i]))
            {
                recycle = true;
            }
            else if ("-sp".equals(args[i]) && i<args.length-1)
            {
                superpin = args[++i];
            }
            else if ("-np".equals(args[i]) && i<args.length-1)
            {
                newpin = args[++i];
            }
            else if ("-field".equals(args[i]) && i<args.length-1)
            {
                field = args[++i];
            }
            else if ("-rec".equals(args[i]))
            {
                record = true;
            }
            else if ("-x509".equals(args[i]))
            {
                x509 = true;
            }
            else if ("-x509pk".equals(args[i]))
            {
                x509PK = true;
            }
            else if ("-format".equals(args[i]))
            {
                formatXml = true;
            }
            else if ("-noformat".equals(args[i]))
            {
                formatXml = false;
            }
            else if ("-auto".equals(args[i]))
            {
            	// -auto also forces formatting, because automatic output naming needs the
            	// reassembled record.
            	formatXml = true;
            	auto = true;
            }
            else if ("-type".equals(args[i]) && i<args.length-1)
            {
                typeX509 = args[++i];
            }
            else if ("-class".equals(args[i])  && i<args.length-1)
            {
                className = args[++i];
            }
            else if ("-code".equals(args[i])  && i<args.length-1)
            {
                code = args[++i];
            }
            else if ("-exec".equals(args[i])  && i<args.length-1)
            {
                // Choosing an executable also switches to standalone mode, so no host is needed.
                client.setReaderExecPath(args[++i]);
                client.setStandaloneMode(true);
            }
            else if ("-?".equals(args[i]))
            {
                // Prints usage and exits at once, ignoring the options already parsed.
                usage();
                return;
            }
        }

        // Test de rejeu de fichier contenant du xml
        if (testFile != null)
        {
            // Replay mode works on a saved XML file with no connection: it handles subject,
            // cpsinfo or insc and ignores any other action. The file is decoded with the platform
            // default charset, and main returns afterwards in every case.
            String xml = new String(FileContent.getContent(testFile));
            if (subject)
            {
                client.record = DelegateRec.createMappedRecord();
                XmlParser parser = new XmlParser();
                parser.parse(xml, client.record, new Properties());
                client.record.setMetaData(new DomMetaDataImpl());
                client.record.getMetaData().putProperty("indent","true");
                client.record.getMetaData().putProperty("tab","2");
                Subject[] sub = client.getSubject();
                for (int i = 0; i < sub.length; i++)
                {
                    System.err.println(sub[i]);
                }
            }
            else if (cpsinfo)
            {
                // Prints the error summary, the holder identity, the remaining PIN tries and the
                // ATR, without touching client.record.
                DomMappedRecord rec = DelegateRec.createMappedRecord();
                XmlParser parser = new XmlParser();
                parser.parse(xml, rec, new Properties());
                DomElement[] de = (DomElement[]) rec.get("error");
                if (de != null && de.length > 0 && de[0] instanceof DomMappedRecord)
                {
                    DomMappedRecord err = (DomMappedRecord) de[0];
                    String operation = (String)err.getFirstValue("operation");
                    String codeRetour = (String)err.getFirstValue("codeRetour");
                    String cause = (String)err.getFirstValue("cause");
                    System.out.println("erreur: op='"+operation+"' ret='"+codeRetour+"' cause='"+cause+"'");
                }
                else
                {
                    System.out.println("pas d'erreur...");
                }
                de = (DomElement[]) rec.get("infoPorteur");
                if (de != null && de.length > 0 && de[0] instanceof DomMappedRecord)
                {
                    DomMappedRecord ip = (DomMappedRecord) de[0];
                    String civilite = (String)ip.getFirstValue("civilite");
                    String nom = (String)ip.getFirstValue("nom");
                    String prenom = (String)ip.getFirstValue("prenomUsuel");
                    System.out.println(civilite + " " + prenom + " " + nom);
                }
                String atr = (String) rec.getFirstValue("ATR");
                int nbEssai = -1;
                try
                {
                    nbEssai = Integer.parseInt((String) rec.getFirstValue("statutCarte/nbrEssaisSaisieCodePorteur"));
                }
                catch(Exception ex) { }
                System.out.println("nbEssai="+nbEssai+" - atr="+atr);
            }
            else if (insc)
            {
                // Applies the same INSC rules as the nisc action and also prints each field to
                // stderr; dependants without a certified NIR are reported as IMPOSSIBLE unless -q
                // is given.
                client.record = DelegateRec.createMappedRecord();
                XmlParser parser = new XmlParser();
                parser.parse(xml, client.record, new Properties());
                client.record.setMetaData(new DomMetaDataImpl());
                client.record.getMetaData().putProperty("indent","true");
                client.record.getMetaData().putProperty("tab","2");
                DomMappedRecord rec = client.getRecord();
                DomElement[] de = (DomElement[]) rec.get("listeBenef/element");
                for (int i = 0; i < de.length; i++)
                {
					DomMappedRecord benef = (DomMappedRecord) ((DomMappedRecord) de[i]).getFirstValue("ident");
					DomMappedRecord amo = (DomMappedRecord) ((DomMappedRecord) de[i]).getFirstValue("amo");
					String qualBenef = (String)amo.getFirstValue("qualBenef");
					String nom = (String)benef.getFirstValue("nomUsuel");
					String prenom = (String)benef.getFirstValue("prenomUsuel");
					String nir = (String)benef.getFirstValue("nirCertifie");
					String dateNaissance = (String)benef.getFirstValue("naissance/dateEnCarte");
					if (dateNaissance == null)
					{
						// date complete ddMMyyyy convertie en yyMMdd
						dateNaissance = (String)benef.getFirstValue("naissance/date");
						if (dateNaissance.length() == 8)
						{
							SimpleDateFormat sdf0 = new SimpleDateFormat("ddMMyyyy");
				        	SimpleDateFormat sdf1 = new SimpleDateFormat("yyMMdd");
							dateNaissance = sdf1.format(sdf0.parse(dateNaissance));
						}
					}

					System.err.println("qualBenef="+qualBenef);
					System.err.println("nom="+nom);
					System.err.println("prenom="+prenom);
					System.err.println("dateNaissance="+dateNaissance);
					if (StringUtility.isEmpty(nir))
					{
						if (! "0".equals(qualBenef))
						{
					    	if (! quiet) System.out.println((i+1)+" "+nom+"/"+prenom+"/"+dateNaissance+" : IMPOSSIBLE (pas de nirCertifie pour ayant-droit)");
							continue;
						}
						// assure sans nir certifie : on prend le nir lu
						nir = (String)benef.getFirstValue("nir");
					}
					System.err.println("nir="+nir);
					String cleNir = "";
					// separation de la cle si necessaire
					int space = nir.indexOf(' ');
					if (space != -1)
					{
						cleNir = nir.substring(space+1);
						nir = nir.substring(0,space);
					}
					String[] myinsc = InscGenerator.computeINSC(prenom, dateNaissance, nir, cleNir);
			    	System.out.println((i+1)+" "+nir+"/"+cleNir+"/"+nom+"/"+prenom+"/"+dateNaissance+" : "+myinsc[0]+" "+myinsc[1]);
                }
            }
            return;
        }
        
        // A host is required except in standalone mode.
        if (client.getHost() == null && ! client.isStandaloneMode())
        {
            usage();
            return;
        }
        
        String ret = null;
        // Connecting explicitly first makes handshake failures end the run before any card action.
        client.connect();
        
        // Runs only when -recycle, -sp and -np are all given; it prints the card status and then
        // the reply, reassembled from the record when formatting is on and parsing succeeded.
        if (recycle && superpin != null && newpin != null)
        {
            ret = client.recyclePin(superpin,newpin);
            System.err.println("identity="+client.getCpsIdentity());
            System.err.println("nb essai="+client.getCpsNbEssais());
            System.err.println("identified="+client.isCpsIdentified());
            System.err.println("error="+client.getCpsError());
            if (formatXml && client.getRecord() != null)
                ret = (String) new XmlAssembler().assemble(client.getRecord(), null, null);
            System.out.println(ret);
            client.disconnect();
            return;
        }
        
        // Sent before the later actions; a rejected PIN throws and ends main.
        if (client.getPinCode() > 0)
        {
            ret = client.setPincode(client.getPinCode());
            System.err.println("pin ret="+ret);
        }
        
        // Only positive debug modes are sent; the default -1 sends nothing.
        if (debugMode > 0)
        {
            ret = client.setDebugMode(debugMode);
            System.err.println("debug ret="+ret);
        }
        
		// Sends a raw table lookup, e.g. "-code 01xx" sends "code 01xx"; main can call the private
		// sendReceive because it belongs to the same class.
		if (code != null)
		{
			ret = client.sendReceive("code "+code);
			System.err.println("ret=["+ret+"]");
			client.disconnect();
			return;
		}
        
        if (restart)
        {
        	ret = client.restartCardServer();
        	System.err.println(ret);
            client.disconnect();
            return;
        }
        
        // The raw XML goes to stderr and the Subject listing to stdout; a mapping failure is
        // printed and the client still disconnects.
        if (subject)
        {
            String xml = client.readVitale();
            System.err.println(xml);
            try
            {
                Subject[] sub = client.getSubject();
                System.out.println("Subjects :");
                for (int i = 0; i < sub.length; i++)
                {
                    System.out.println("subject["+i+"] : --------");
                    System.out.println(sub[i].toString());
                }
            }
            catch(Exception ngme)
            {
                ngme.printStackTrace();
            }
            client.disconnect();
            return;
        }
        
        if (cpsinfo)
        {
            try
            {
                ret = client.readCpsInfo();
                if (formatXml && client.getRecord() != null)
                    ret = (String) new XmlAssembler().assemble(client.getRecord(), null, null);
                // Batch mode prints the card and issuer identifiers and the status to stderr, and
                // with -x509 saves both certificates as "<idCarte>-Sign.pem" and
                // "<idCarte>-Auth.pem".
                if (record)
                {
                    // batch mode
                    if (client.getRecord() == null)
                    {
                        System.out.println("record is null : ");
                        System.out.println(ret);
                        return;
                    }
                    String idCarte = (String) client.record
                            .getFirstValue("infoCarte/identifiantCarte");
                    System.err.println("id carte=" + idCarte);
                    System.err.println("id emetteur="
                            + client.record
                                    .getFirstValue("infoCarte/identifiantEmetteur"));
                    System.err.println("identity=" + client.getCpsIdentity());
                    System.err.println("nb essai=" + client.getCpsNbEssais());
                    System.err.println("identified="
                            + client.isCpsIdentified());
                    System.err.println("error=" + client.getCpsError());
                    if (field != null)
                    {
                        System.err.println("error." + field + "="
                                + client.getCpsError(field));
                        System.err.println("field " + field + "="
                                + client.getRecord().getFirstValue(field));
                    }
                    if (x509)
                    {
                        client.saveCpsX509("S", idCarte + "-Sign.pem");
                        System.err.println("PEM file " + idCarte + "-Sign.pem created...");
                        client.saveCpsX509("A", idCarte + "-Auth.pem");
                        System.err.println("PEM file " + idCarte + "-Auth.pem created...");
                    }
                    return;
                }
                else if (className != null)
                {
                	// Instantiates the named class with its no-argument constructor and lets
                	// XMLJava fill it from the reply.
                	Class c = Class.forName(className);
                	Object container = c.newInstance();
                	Object obj = new XMLJava().convert(ret,container);
                	System.err.println("container is "+container.getClass().getName()+" = [ "+container+" ]");
                	System.err.println("obj is "+obj.getClass().getName()+" = [ "+obj+" ]");
                	return;
                }
            }
            catch(java.io.IOException ioe)
            {
                System.err.println(ioe.toString() + " =========================");
                if (formatXml && client.getRecord() != null)
                    ret = (String) new XmlAssembler().assemble(client.getRecord(), null, null);
                else
                    ret = ioe.getMessage();
            }
        }
        else if (x509)
        {
            // The Base64 reply is decoded to a String and turned back into bytes with the default
            // charset before CertificateFactory parses it; the certificate is written serialized
            // to cps_cert.ser and in its encoded form to cps_cert.cer, both in the current
            // directory.
            ret = client.readCpsX509(typeX509);
            ret = Base64Coder.decode(ret);
        	CertificateFactory cf = CertificateFactory.getInstance("X.509");
            InputStream inStream = new ByteArrayInputStream(ret.getBytes());
            X509Certificate cert = (X509Certificate) cf.generateCertificate(inStream);
            inStream.close();
            System.err.println("cert object is " + cert.getClass().getName());
            System.err.println("cert type is " + cert.getType());
            System.err.println("cert OIDs is " + cert.getCriticalExtensionOIDs());
        	Serialization.writeObject(cert,"cps_cert.ser");
        	FileOutputStream fos = new FileOutputStream("cps_cert.cer");
        	fos.write(cert.getEncoded());
        	fos.flush();
        	fos.close();
        	return;
        }
        else if (x509PK)
        {
            // Like the x509 action, but it keeps only the public key, saved serialized and in the
            // encoded form named by getFormat.
            ret = client.readCpsX509(typeX509);
            System.out.println("readCpsX509 ret=["+ret+"]");
            ret = Base64Coder.decode(ret);
        	CertificateFactory cf = CertificateFactory.getInstance("X.509");
            InputStream inStream = new ByteArrayInputStream(ret.getBytes());
            X509Certificate cert = (X509Certificate) cf.generateCertificate(inStream);
            inStream.close();
            PublicKey pk = cert.getPublicKey();
            System.err.println("PublicKey format=["+pk.getFormat()+"] Algorithm=["+pk.getAlgorithm()+"]");
        	Serialization.writeObject(pk,"cps_cert_public_key.ser");
        	FileOutputStream fos = new FileOutputStream("cps_cert_public_key.cer");
        	fos.write(pk.getEncoded());
        	fos.flush();
        	fos.close();
        	System.err.println("PublicKey=["+pk+"]");
        	return;
        }
        else if (insc)
        {
			// Prints the listeInscVitale document built from a fresh Vitale read.
			ret = client.readInsc();
			System.out.println(ret);
        	client.disconnect();
        	return;
        }
        else if (nisc)
        {
			// Cas d'un test de production d'insc basé sur le NIR
			ret = client.readVitale();
			DomMappedRecord rec = client.getRecord();
			DomElement[] de = (DomElement[]) rec.get("listeBenef/element");
			for (int i = 0; i < de.length; i++)
			{
				DomMappedRecord benef = (DomMappedRecord) ((DomMappedRecord) de[i]).getFirstValue("ident");
				DomMappedRecord amo = (DomMappedRecord) ((DomMappedRecord) de[i]).getFirstValue("amo");
				String qualBenef = (String)amo.getFirstValue("qualBenef");
				String nom = (String)benef.getFirstValue("nomUsuel");
				String prenom = (String)benef.getFirstValue("prenomUsuel");
				String nir = (String)benef.getFirstValue("nirCertifie");
				String dateNaissance = (String)benef.getFirstValue("naissance/dateEnCarte");
				if (dateNaissance == null)
				{
					// date complete ddMMyyyy convertie en yyMMdd
					dateNaissance = (String)benef.getFirstValue("naissance/date");
					if (dateNaissance.length() == 8)
					{
						SimpleDateFormat sdf0 = new SimpleDateFormat("ddMMyyyy");
			        	SimpleDateFormat sdf1 = new SimpleDateFormat("yyMMdd");
						dateNaissance = sdf1.format(sdf0.parse(dateNaissance));
					}
				}
				if (StringUtility.isEmpty(nir))
				{
					if (! "0".equals(qualBenef))
					{
				    	if (! quiet) System.out.println((i+1)+" "+nom+"/"+prenom+"/"+dateNaissance+" : IMPOSSIBLE (pas de nirCertifie pour ayant-droit)");
						continue;
					}
					// assure sans nir certifie : on prend le nir lu
					nir = (String)benef.getFirstValue("nir");
				}
				String cleNir = "";
				// separation de la cle si necessaire
				int space = nir.indexOf(' ');
				if (space != -1)
				{
					cleNir = nir.substring(space+1);
					nir = nir.substring(0,space);
				}
				String[] myinsc = InscGenerator.computeINSC(prenom, dateNaissance, nir, cleNir);
		    	System.out.println((i+1)+" "+nir+"/"+cleNir+"/"+nom+"/"+prenom+"/"+dateNaissance+" : "+myinsc[0]+" "+myinsc[1]);
			}
        	client.disconnect();
        	return;
        }
        else
        {
            try
            {
                // Default action: read the Vitale card and reassemble the XML when formatting is
                // on. With -auto and no -o, the output file is named after the first beneficiary's
                // NIR with spaces replaced by underscores, e.g. "123 45" gives "123_45.xml".
                ret = client.readVitale();
                if (formatXml && client.getRecord() != null)
                {
                    ret = (String) new XmlAssembler().assemble(client.getRecord(), null, null);
                    if (output==null && auto)
                    {
                    	DomMappedRecord rec = client.getRecord();
                    	DomElement[] de = (DomElement[]) rec.get("listeBenef/element");
                    	DomMappedRecord benef = (DomMappedRecord) ((DomMappedRecord) de[0]).getFirstValue("ident");
                    	String nir = (String)benef.getFirstValue("nir");
                    	nir = nir.replace(' ','_');
                    	output = nir+".xml";
                    }
                }
                else if (className != null)
                {
                	Class c = Class.forName(className);
                	Object container = c.newInstance();
                	Object obj = new XMLJava().convert(ret,container);
                	System.err.println("container is "+container.getClass().getName()+" = [ "+container+" ]");
                	System.err.println("obj is "+obj.getClass().getName()+" = [ "+obj+" ]");
                	return;
                }
            }
            catch(java.io.IOException ioe)
            {
                System.err.println(ioe.toString() + " =========================");
                if (formatXml && client.getRecord() != null)
                    ret = (String) new XmlAssembler().assemble(client.getRecord(), null, null);
                else
                    ret = ioe.getMessage();
            }
        }
        
        // The result goes to the named file, written with the default charset, or else to stdout;
        // the confirmation message names Vitale even when the CPS action produced the content.
        if (output != null)
        {
            File f = new File(output);
            FileWriter fw = new FileWriter(f);
            fw.write(ret);
            fw.flush();
            fw.close();
            System.err.println("Vitale content saved in "+f.getAbsolutePath());
        }
        else
        {
            System.out.println(ret);
        }
        client.disconnect();
    }
    
}
