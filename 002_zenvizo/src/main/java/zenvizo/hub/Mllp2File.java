/*
 * Receives framed messages over TCP, writes each one to a new file in a directory and answers the
 * sender with an acknowledgement. run binds a server socket, loops on accept and starts one
 * MllpConnection thread for each authorized client. Each thread reads bytes up to the footer,
 * strips the header and footer, decodes the text, passes it through optional content filters and
 * hands it to put. put creates a uniquely named file and asks the positive AckBuilder for the
 * reply. configure must run first, since it loads the properties, address list, filters and ack
 * builders that the threads read; all threads share the agent's fields, including lastFilename.
 */
package zenvizo.hub;

import com.Ostermiller.util.CSVParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Pattern;

import zenvizo.jms.filter.DestinationFileFilter;
import zenvizo.util.AckBuilder;
import zenvizo.util.BeanProperties;
import zenvizo.util.CharsetDetector;
import zenvizo.util.ClassVersion;
import zenvizo.util.HexaString;
import zenvizo.util.Hl7AckOk;
import zenvizo.util.StringUtility;

import org.apache.commons.net.util.SubnetUtils;

/**
 * Listening agent whose configuration comes from bean properties set by configure; the annotation
 * records the disableAck option and the CSVParser close in configure's finally block.
 */
@ClassVersion(date = {"04/09/2019","14/12/2021"}, reason = { "disableAck","bug fixed : CSVParser.close was never called"})
public class Mllp2File extends AbstractAgent 
{
	private ServerSocket 		server;
	private String[] 			authIp;
	private String				lastFilename;
	// Stays null when negativeResponseBuilder is empty; the content filters and the negative
	// replies on put failure are then skipped.
	private AckBuilder			errAckBuilder;
	private AckBuilder			okAckBuilder;
	// Raw framing bytes built from the header and footer hex strings in run; headerBuff stays null
	// when no header is configured, while footBuff always gets a value.
	private byte[] 				headerBuff = null;
	private byte[] 				footBuff = null;

	boolean multipleSend;
	boolean disableAck;
	int 	port;
	String	bindAddress;
	// Seconds, used both as the accept wake-up period and as the read timeout on each client
	// socket; the default 10 gives 10000 ms.
	int 	timeout = 10;
	String 	authorizedIp;
	String 	header = "0B";
	String 	footer = "1C0D";
	String 	positiveResponseBuilder = "zenvizo.util.Hl7AckOk(\"checkFile=true\")";
	String	negativeResponseBuilder = "zenvizo.util.Hl7AckErr";
	boolean showMessageOnError = true;
	boolean displayData;
	String 	inputCharset;
	String 	outputCharset;
	int 	pause = 500; 	// delay in millisec after each message
	String	prefix;
	String 	suffix;
	
	// Timestamp pattern used by createFile, so a file name carries the date down to the
	// millisecond.
	static SimpleDateFormat fsdf = new SimpleDateFormat("yyyyMMddHHmmssSSSS");
	
	// Expects the properties file path as the first argument; run then blocks in the accept loop
	// until running is cleared.
	public static void main(String[] args) throws Exception
	{
		Mllp2File test = new Mllp2File();
		test.setPropFile(args[0]);
		test.run();
	}

	@Override
	public void configure()
	{
		// Properties are applied onto this bean's setters, so every field with a setter below can
		// be configured from the file.
		if ( !StringUtility.isEmpty(propFile)) {
			BeanProperties.setProperties(StringUtility.parseSystemProperty(propFile), this, false);
		}
		if ( !StringUtility.isEmpty(authorizedIp)) {
			// Comma-separated list of exact addresses or subnets, later checked by
			// acceptInetAddress.
			authIp = StringUtility.toArray(authorizedIp, ",", true);
		}
	    if ( !StringUtility.isEmpty(getFilters()))
	    {
	    	CSVParser  csvp = null;
	        try {
	        	ArrayList<Pattern> list = new ArrayList<Pattern>();
	        	ArrayList<DestinationFileFilter> cflist = new ArrayList<>();
	        	// The filter string is read as ';'-separated values; only entries starting with
	        	// "class=" are used, e.g. "class=a.B;class=c.D" yields two DestinationFileFilter
	        	// instances tried in that order.
	        	csvp = new CSVParser(new StringReader(getFilters()),';');
	            String[][] values = csvp.getAllValues();
	            for ( int i=0; i<values.length; i++ ) {
	            	for ( int j=0; j<values[i].length; j++ ) {
	            		printDebug(getSenderName()+": configuring filter ["+values[i][j]+"] :");
	            		if ( values[i][j].startsWith("class=") ) {
	            			DestinationFileFilter cf = null;
	            			try {
	                        	// Drops the six characters of "class=" and lets BeanProperties
	                        	// build and initialize the named class; a failing entry is logged
	                        	// and skipped, so the other filters still load.
	                        	cf = (DestinationFileFilter)BeanProperties.GetInitializedObject(values[i][j].substring(6));
	                        	printDebug("classFilter '"+cf.getClass().getName()+"' configured");
	                        	cflist.add(cf);
	            			}
	            			catch(Throwable t) {
	                    		printDebug(getSenderName()+": error configuring classFilter '"+cf+"' : "+t.toString(), true);
	                    		logtx.error(getSenderName()+": error configuring classFilter '"+cf+"'", t);
	            			}
	            		}
	            	}
	            }
	            if ( list.size() > 0 ) {
	            	patterns = list.toArray(new Pattern[list.size()]);
	            }
	            if ( cflist.size() > 0 ) {
	            	classFilter = cflist.toArray(new DestinationFileFilter[cflist.size()]);
	            }
	        }
	        catch(Exception e) {
	    		logtx.error(getSenderName()+": error configuring filters", e);
	        }
	        finally {
	        	try {csvp.close();}catch(Exception e){}
	        }
	    }
		// The default builder spec carries an argument string; an explicitly empty value falls
		// back to a plain Hl7AckOk, and a spec that cannot be built stops configuration with a
		// RuntimeException.
		if ( !StringUtility.isEmpty(positiveResponseBuilder) ) {
			try {
				okAckBuilder = (AckBuilder)BeanProperties.GetInitializedObject(positiveResponseBuilder);
			} catch (Throwable t) {
				throw new RuntimeException("can't instanciate OK-AckBuilder '"+positiveResponseBuilder+"'", t);
			}
		}
		else {
			okAckBuilder = new Hl7AckOk();
		}
		if ( !StringUtility.isEmpty(negativeResponseBuilder) ) {
			try {
				errAckBuilder = (AckBuilder)BeanProperties.GetInitializedObject(negativeResponseBuilder);
			} catch (Throwable t) {
				throw new RuntimeException("can't instanciate ERR-AckBuilder '"+negativeResponseBuilder+"'", t);
			}
		}
		// Defaults give file names such as data_<timestamp>.tmp once put adds the dot.
		if ( StringUtility.isEmpty(prefix) ) {
			prefix = "data_";
		}
		if ( StringUtility.isEmpty(suffix) ) {
			suffix = "tmp";
		}
		printDebug("Mllp2File: config : "+toString());
	}
	
	@Override
	public String checkConnection() {
		return null;
	}
	
	@Override
	public boolean initialize() {
		if ( initialized) {
			return true;
		}
		if ( !super.initialize()) {
			return false;
		}
		if ( StringUtility.isEmpty(dirname)) {
			printDebug("ERROR : "+getSenderName()+" : directory is not defined - exiting", true);
			return false;
		}
		directory = new File(StringUtility.parseSystemProperty(dirname));
	    if ( !directory.exists()) {
	    	boolean b = directory.mkdirs();
	    	if ( !b ) {
	            printDebug("ERROR : "+getSenderName()+" : can't create directory '"+dirname+"' - exiting", true);
	            return false;
	    	}
	    }
	    initialized = true;
	    return true;
	}

	@Override
	public void run()
	{
		// Order matters: configure fills the fields that initialize and the socket setup below
		// read.
		configure();
		initialize();
		if ( disabled ) {
			logtx.warn("Mllp2File is disabled - exiting");
			return;
		}
		if ( port == 0) {
			printDebug("ERROR : Mllp2File: port is not defined - exiting", true);
			return;
		}
		try
		{
	    	// Without a bind address the server socket listens on all local interfaces.
	    	if ( bindAddress != null ) 
	    	{
	            server = new ServerSocket();
        		InetSocketAddress bind = new InetSocketAddress(bindAddress, port);
	            server.bind(bind);
	            printDebug("Mllp2File bound to "+bind, true);
	    	}
	    	else {
	            server = new ServerSocket(port);
	            printDebug("Mllp2File listening on port "+port, true);
	    	}
            // Makes accept time out periodically so the loop can see running turn false and leave.
            server.setSoTimeout(timeout*1000);
		}
		catch (IOException e) {
        	printDebug("Mllp2File: error: cannot create server socket ("+e.getMessage()+")", true);
	    	return;
		}
		if ( !StringUtility.isEmpty(header) ) {
			headerBuff = HexaString.fromHexa(header).getBytes();
		}
		if ( !StringUtility.isEmpty(footer) ) {
			footBuff = HexaString.fromHexa(footer).getBytes();
		}
		else {
	        // Fallback end-of-frame bytes 28 and 13, i.e. 0x1C 0x0D, the same value as the default
	        // footer string.
	        footBuff = new byte[] {28,13};
		}
		running = true;
		while (running)
		{
		    Socket socket;
		    try
		    {
		        // Each accepted client gets its own thread, so messages from several senders are
		        // handled in parallel.
		        socket = server.accept();
		        if ( acceptInetAddress(socket.getInetAddress()) )
		        {
		        	socket.setSoTimeout(timeout*1000);
		            printDebug("Mllp2File accepted connection from "+socket.getInetAddress().getHostAddress(), true);
		            MllpConnection srv = new MllpConnection(socket);
		            srv.start();
		        }
		        else 
		        {
		        	// A refused client gets one text line naming its address before the socket is
		        	// closed; write errors are ignored.
		        	try {
			            String msg = "IP "+socket.getInetAddress().getHostAddress()+" not authorized - bye\r\n";
		        		socket.getOutputStream().write(msg.getBytes());
		        		socket.getOutputStream().flush();
			            socket.close();
		        	}
		        	catch(Exception e) {}
		        }
		    }
		    catch (SocketTimeoutException ste)
		    {
		        // A timeout is the normal idle case; the loop only ends here once running has been
		        // cleared.
		        if ( !running )
		        {
		        	break;
		        }
		    }
		    catch (Exception ex)
		    {
		        if ( running )
		        {
	                printDebug("Mllp2File error: accept connection failed : ", ex, true);
		        }
		        else
		        {
		        	break;
		        }
		    }
		}
	}

	// Reloads the properties, ignoring any error, and prints the port and target directory to
	// standard error.
	public void getMessage()
	{
		try {
	    	if ( !StringUtility.isEmpty(propFile)) {
    			BeanProperties.setProperties(StringUtility.parseSystemProperty(propFile), this, false);
	    	}
		}
		catch(Exception e){}
		
    	System.err.println("Mllp2File started on port "+port+" - writing files in "+StringUtility.parseSystemProperty(dirname));
	}
	
    private boolean acceptInetAddress(InetAddress addr )
    {
    	// No authorizedIp configured means every client is accepted.
    	if (authIp == null)
        	return true;

        String ip = addr.getHostAddress();

        for(int i=0; i<authIp.length; i++)
        {
            if ( authIp[i].indexOf('/') > 0 ) // subnet
            {
            	try
            	{
	            	SubnetUtils utils = new SubnetUtils(authIp[i]);
	            	SubnetUtils.SubnetInfo info = utils.getInfo();
	            	if (info.isInRange(ip) )
	            		return true;
            	}
            	catch(Exception e) {
            		printDebug("Mllp2File: incorrect submissionIpAuth definition '"+authIp[i]+"' : "+e.toString(), true);
            	}
            }
            else if(authIp[i].equals(ip))
            {
            	return true;
            }
            else if("127.0.0.1".equals(authIp[i]) && ip.startsWith("0:0:0:0:0:0:0:1"))
            {
            	return true;
            }
        }

        // Reached only when no entry matched.
        printDebug("Mllp2File: ip address "+ip+" refused", true);
        return false;
    }

    // Handles one client socket on its own thread; with multipleSend it keeps reading messages on
    // the same connection, otherwise it stops after the first.
    class MllpConnection extends Thread
    {
        Socket socket;

        MllpConnection(Socket cessocket)
        {
        	socket = cessocket;
        }

        @Override
        public void run()
        {
        	String	receivedData = "";
        	String 	content = null;
        	// Counts finished messages so errors on a later message of a persistent connection are
        	// not reported as a failed transfer.
        	int nbMsgProcessed = 0;
        	try {
                setName("Mllp2File-"+getName());
            }
            catch (Exception ex)
            {}
            try
            {
            	long t0 = System.currentTimeMillis();
                InputStream in = socket.getInputStream();
                OutputStream out = socket.getOutputStream();
                while(true)
                {
                	// State is reset for each message so an error report never shows data from the
                	// previous one.
                	receivedData = "";
                	content = null;
                	ByteArrayOutputStream baos = new ByteArrayOutputStream();
		            int x;
                    int idx = 0;
                    // read until the footer sequence is found; an end of stream before it ends the connection
                    while( (x = in.read()) >= 0)
                    {
                        baos.write(x);
                        // idx counts how many footer bytes have matched in a row; the read stops
                        // once the last footer byte matches, and the footer itself stays in baos.
                        if ( x == footBuff[idx] ) {
                        	if ( idx == footBuff.length - 1 ) {
    	                    	break;
                        	}
                        	idx++;
                        }
                        else {
                        	idx = 0;
                        	if ( x == footBuff[idx] ) {
                        		idx++;
                        		if ( idx == footBuff.length - 1 ) {
                        			break;
                        		}
                        	}
                        }
	                }
	                // End of stream with nothing buffered is a normal close between messages; with
	                // a partial message it is an error.
	                if ( x < 0 ) {
	                	if ( baos.size() > 0 ) {
	                		throw new IOException("connection closed before end of message");
	                	}
	                	break;
	                }
	                byte[] input = baos.toByteArray();
	                baos.close();
	                // Log-friendly copy of the whole raw frame, also printed on error when nothing
	                // was processed yet.
	                receivedData = StringUtility.humanReadable(new String(input), false);
	        		printDebug("Mllp2File: got "+input.length+" bytes");
	        		if ( displayData ) {
		        		printDebug("received data=["+ receivedData +"]",true);
	        		}
	    			// Strips the header only when every header byte matches the start of the data
	    			// and the data is longer than the header.
	    			if ( headerBuff != null && input != null && headerBuff.length < input.length ) {
		                int offset = 0;
		                for ( int i=0; i<headerBuff.length; i++ ) {
		                	if ( headerBuff[i] == input[i] ) {
		                		offset++;
		                	}
		                }
		                if ( offset == headerBuff.length ) {
		                    byte[] tmp = new byte[input.length-headerBuff.length];
		                    System.arraycopy(input, headerBuff.length, tmp, 0, input.length-headerBuff.length);
		                    input = tmp;
		                    printDebug("Mllp2File: header suppressed - now data is "+input.length+" bytes");
		                }
	    			}
	    			// The footer is normally present since reading stopped on it; e.g. a 10-byte
	    			// frame with a 1-byte header and 2-byte footer leaves 7 bytes.
	    			if ( input != null && footBuff.length < input.length ) {
		                int offset = 0;
		                for ( int i=0; i<footBuff.length; i++ ) {
		                	if ( footBuff[i] == input[input.length-footBuff.length+i] ) {
		                		offset++;
		                	}
		                }
		                if ( offset == footBuff.length ) {
		                    byte[] tmp = new byte[input.length-footBuff.length];
		                    System.arraycopy(input, 0, tmp, 0, input.length-footBuff.length);
		                    input = tmp;
		                    printDebug("Mllp2File: footer suppressed - now data is "+input.length+" bytes");
		                }
	    			}
	                if ( !StringUtility.isEmpty(inputCharset) ) {
	                	// "auto" guesses the encoding from the bytes; any other value must be a
	                	// charset name, and an unknown name raises an IOException that ends the
	                	// connection.
	                	if ( "auto".equalsIgnoreCase(inputCharset)) {
							CharsetDetector csd = new CharsetDetector(input, input.length);
							String charset = csd.guessEncoding().toString();
							printDebug("guessed charset="+charset);
		                	content = new String(input, charset);
	                	}
	                	else {
		                	content = new String(input, inputCharset);
	                	}
	                }
	                else {
	                	content = new String(input);
	                }
					printDebug("inputCharset="+inputCharset+" - content=["+StringUtility.humanReadable(content, false)+"]");
	    			boolean send = true;
	                byte[] response = null;
					IOException ioexception = null;
	    			// With acks disabled this whole block is skipped, so neither the filters nor
	    			// put run and no reply is written.
	    			if ( !disableAck ) 
	    			{
						// check content if needed
		    			if ( classFilter != null && errAckBuilder != null )
		    			{
							boolean ok = false;
			    			for ( int i=0; i<classFilter.length; i++ )
			    			{
			    				try
			    				{
			    					String value = classFilter[i].accepted(content);
									printDebug("classFilter ("+classFilter[i].getClass().getName()+") accept returns ["+value+"]");
									if ( value  != null ) {
										ok = true;
										break;
			    					}
			    				} catch(Exception e) {
			    					printDebug("error in classFilter "+classFilter[i].getClass().getName()+" : "+e.toString(), true);
			    				}
			    			}

			    			// Refused content is answered with a negative ack and never written to
			    			// disk.
			    			if ( !ok ) {
		    					send = false;
		            			response = errAckBuilder.buildResponse(content, "Transfert refusé.", debug);
		                		logtx.info("PUT ("+input.length+" bytes) : content was dismissed (content didn't match any content-filter)");
			    			}
		    			}
		    			if ( send ) {
							try {
								// With an input charset the decoded text is re-encoded, in
								// outputCharset or the platform default; without one the raw bytes
								// are written unchanged.
								if ( !StringUtility.isEmpty(inputCharset)) {
									if ( !StringUtility.isEmpty(outputCharset)) {
				        				response = put(content.getBytes(outputCharset));
									}
									else {
				        				response = put(content.getBytes());
									}
								}
								else {
	    		    				response = put(input);
								}
								String resp = "";
								if ( response != null ) {
									resp = response.length+" bytes";
								}
								else {
									resp = "null...";
								}
								printDebug("Mllp2File: put returns "+resp);
							}
							catch(IOException ioe) {
								ioexception = ioe;
								if ( errAckBuilder != null ) {
									try {
										response = errAckBuilder.buildResponse(content, ioe.getMessage(), debug);
									} catch(Exception e) {
										printDebug("error in errAckBuilder : "+e.toString(), true);
									}
								}
							}
		    			}
						// Without any reply to send the error is raised at once and the client
						// gets no answer.
						if (response == null && ioexception != null ) {
							throw ioexception;
						}
						// The reply is framed like the request: header when configured, body, then
						// footer.
						int length = response.length + footBuff.length;
			            if (headerBuff != null) {
							length += headerBuff.length;
							out.write(headerBuff);
			            }
			            out.write(response);
			            out.write(footBuff);
		            	out.flush();
		        		printDebug("response message of "+length+" bytes sent");
	    			}
	    			nbMsgProcessed++;
                    // In single-message mode the output is closed right after the reply, which
                    // also closes the socket.
                    if ( !multipleSend) {
                    	out.close();
                    	out = null;
                    }
    				// The pause runs after each message, before the next read on a persistent
    				// connection.
    				if ( pause > 0 ) {
    					try{Thread.sleep(pause);}catch(Exception e){}
    				}
	        		if ( displayData && response != null) {
	            		String data = new String(response);
			            if (headerBuff != null) {
			            	data = new String(headerBuff)+data;
			            }
			            data += new String(footBuff);
		        		printDebug("response data=["+StringUtility.humanReadable(data, false)+"]",true);
	        		}
					// Rethrown only after the negative ack went out, so a failed put still ends
					// the connection.
					if (ioexception != null ) {
						throw ioexception;
					}
	        		printDebug("Mllp2File: cnx processed in "+(System.currentTimeMillis()-t0)+" ms.");
	        		if ( send ) {
	            		logtx.info("PUT ("+input.length+" bytes) to "+lastFilename);
	        		}
					// A successful message clears any error state the agent reported before.
					resetInError();
					if ( !multipleSend ) {
						if (out != null) {
	            			out.close();
						}
						in.close();
	                    break;
	                }
	            }
            }
            catch (IOException e)
            {
       			printDebug("IO error : "+e.getMessage(), true);
       			// Received data is shown on error only for the first message and when it was not
       			// already displayed.
       			if ( nbMsgProcessed == 0 && !displayData && ( showMessageOnError || debug)) {
	                printDebug("on content=["+ receivedData +"]", true);
       			}
       			if ( nbMsgProcessed == 0 ) {
	                reportError( "Une erreur est intervenue lors de l'envoi d'un message vers le serveur "+dirname, e);
	        		if ( debug ) {
	        			e.printStackTrace();
	        		}
       			}
            }
            catch( Exception e) {
            	printDebug("general mllp error", e);
            }
            finally{
                // The socket is closed on every exit path, normal or not.
                try{socket.close();}catch(Exception e){}
            }
        }
    }
    
    /**
     * put data into destination file
     */
	private byte[] put(byte[] in) throws IOException
	{
		String mysuffix = suffix;
		// Accepts a suffix with or without its leading dot, so "tmp" and ".tmp" give the same
		// name.
		if ( !mysuffix.startsWith("."))
		{
			mysuffix = "."+mysuffix;
		}
		File dest = createFile(prefix, mysuffix, directory);
		// Shared by all connection threads; the log line after each message reads it to name the
		// file written.
		lastFilename = dest.getAbsolutePath();
		FileOutputStream fos = new FileOutputStream(dest);
		fos.write(in);
		fos.flush();
		fos.close();
		printDebug("Mllp2File: data wrote in file "+dest);
		// The control file reuses the data file's name with its extension replaced, e.g.
		// data_X.tmp with controlFile ".ok" gives data_X.ok in the same directory.
		if ( !StringUtility.isEmpty(controlFile) )
		{
			String cf = dest.getName();
			int dot = cf.lastIndexOf('.');
			if ( dot > 0 )
			{
				cf = cf.substring(0, dot);
			}
			cf += controlFile;
			File ct = new File(directory, cf);
			boolean b = ct.createNewFile();
			printDebug("Mllp2File: ctrl-file "+ct+" created : "+b);
			logtx.info("CTRL-FILE created in "+ct);
		}
		String content = new String(in);
		try {
			// The ack builder gets the content and the absolute file path.
			return okAckBuilder.buildResponse(content, dest.getAbsolutePath(), false);
		}
		catch( RuntimeException e) {
			dest.delete();
			throw new IOException(e.getMessage());
		}
	}

	// createNewFile creates the file only if no file with that name exists, so names are never
	// reused; on a clash a counter is appended, e.g. data_<ts>.tmp, then data_<ts>-1.tmp, then
	// data_<ts>-2.tmp, each try taking a new timestamp.
	private File createFile(String prefix, String suffix, File directory) throws IOException 
	{
		int c =0;
		String count = "";
		while (true)
		{
			if ( c > 0 ) {
				count = "-"+c;
			}
			File f = new File(directory, prefix+fsdf.format(new Date())+count+suffix);
			c++;
			if ( f.createNewFile() )
				return f;
		}
	}

	
	@Override
	public void connect() throws IOException {}
	@Override
	public void disconnect() {}
	@Override
	public String getSenderName() {
		return "Mllp2File";
	}

	public String getDestination() {
		return dirname;
	}
	
	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getBindAddress() {
		return bindAddress;
	}

	public void setBindAddress(String bindAddress) {
		this.bindAddress = bindAddress;
	}

	public String getAuthorizedIp() {
		return authorizedIp;
	}

	public void setAuthorizedIp(String authorizedIp) {
		this.authorizedIp = authorizedIp;
	}

	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public boolean isMultipleSend() {
		return multipleSend;
	}

	public void setMultipleSend(boolean multipleSend) {
		this.multipleSend = multipleSend;
	}

	public boolean isDisableAck() {
		return disableAck;
	}
	public void setDisableAck(boolean disableAck) {
		this.disableAck = disableAck;
	}
	public String getHeader() {
		return header;
	}
	// Hex string, turned into raw bytes when run starts, so a change only takes effect on the next
	// run.
	public void setHeader(String isp) {
		this.header = isp;
	}
	public String getFooter() {
		return footer;
	}
	public void setFooter(String fsp) {
		this.footer = fsp;
	}
	public String getPrefix() {
		return prefix;
	}
	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}
	public String getSuffix() {
		return suffix;
	}
	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}
	public String getNegativeResponseBuilder() {
		return negativeResponseBuilder;
	}
	public void setNegativeResponseBuilder(String negativeResponseBuilder) {
		this.negativeResponseBuilder = negativeResponseBuilder;
	}
	public String getPositiveResponseBuilder() {
		return positiveResponseBuilder;
	}
	public void setPositiveResponseBuilder(String positiveResponseBuilder) {
		this.positiveResponseBuilder = positiveResponseBuilder;
	}
	public String getInputCharset() {
		return inputCharset;
	}
	public void setInputCharset(String charset) {
		this.inputCharset = charset;
	}
	public String getOutputCharset() {
		return outputCharset;
	}
	public void setOutputCharset(String outputCharset) {
		this.outputCharset = outputCharset;
	}
	public boolean isDisplayData() {
		return displayData;
	}
	public void setDisplayData(boolean displayData) {
		this.displayData = displayData;
	}
	public boolean isShowMessageOnError() {
		return showMessageOnError;
	}
	public void setShowMessageOnError(boolean showMessageOnError) {
		this.showMessageOnError = showMessageOnError;
	}
	public int getPause() {
		return pause;
	}
	// Milliseconds to wait after each message; zero or less disables the wait.
	public void setPause(int pause) {
		this.pause = pause;
	}

}
