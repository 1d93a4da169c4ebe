/*
 * Builds the identifier stamped on outgoing B2 files and extracts the '290' entry from incoming
 * ARL messages, inside a running process. The no-argument entry points call initialize. It reads
 * the process definition and the JMS server configuration once to find the sending port (gateway
 * writing to a B2Noemie endpoint) and the receiving port (gateway reading from one). They then
 * take the message bound to that port's operation and delegate to the overloads taking a message
 * name. Those fetch the content through the JNDI process runtime, convert it to a File or String,
 * and hand it to the parsing methods, which main can also drive directly from files.
 */
package zenvizo.process.eics;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.naming.InitialContext;

import zenvizo.jms.gw.B2NoemieEndpointDefinition;
import zenvizo.jms.gw.GatewayDefinition;
import zenvizo.jms.gw.SMimeUtil;
import zenvizo.jms.server.conf.JmsServer;
import zenvizo.process.BlobContainer;
import zenvizo.process.BlobMessage;
import zenvizo.process.ProcessMessage;
import zenvizo.process.ProcessRuntime;
import zenvizo.process.bpel.Port;
import zenvizo.record.DomMappedRecordImpl;
import zenvizo.record.cci.DomRecord;
import zenvizo.util.ClassVersion;
import zenvizo.util.FLOrLSBufferedReader;
import zenvizo.util.FastObjectLoader;
import zenvizo.util.FileContent;
import zenvizo.util.MethodInvisible;
import zenvizo.util.MethodParameterNames;
import zenvizo.util.MethodReturnName;
import zenvizo.util.StringUtility;

/**
 * eICS external flow class.
 * 
 */
@ClassVersion(
   date={ "21/09/2017"},
   reason={ "bug fixed : getCompostage : compteur toujours 5 car." }
)
public class ExternalFlow implements Serializable
{
	static final long serialVersionUID = -1074907648499548889L;

	// Once any public entry point sees DEBUG_DE_CNX set to "true" this becomes true and is never
	// cleared, so debug output on System.err stays on for the life of the instance.
	boolean debug = false;
	// Set only after a complete load; if loading throws, the exception is printed, the port fields
	// keep whatever was already assigned, and the next call tries again.
	boolean initialized;
	Port b2;
	Port noemie;
	GatewayDefinition b2gw;
	GatewayDefinition noemiegw;

	// Fills b2/b2gw and noemie/noemiegw from process.xml and jeefs.xml under
	// ${zenvizo.base}/apps/<process name>/META-INF.
	private void initialize()
	{
		if( initialized )
			return;

		try
		{
			StringBuilder sb = new StringBuilder( System.getProperty( "zenvizo.base" ) );
			sb.append( File.separator ).append( "apps" );
			sb.append( File.separator ).append( getProcessRuntime().getProcessName() );
			sb.append( File.separator ).append( "META-INF" );

			File processDir = new File( sb.toString() );

			zenvizo.process.bpel.Process process = new zenvizo.process.bpel.Process();
			File procfile = new File( processDir, "process.xml" );

			process.load( new String( FileContent.getContent( procfile ) ) );

			JmsServer jmssrv = new JmsServer();
			File jeefsfile = new File( processDir, "jeefs.xml" );

			jmssrv = (JmsServer) FastObjectLoader.load( jeefsfile.getAbsolutePath() );

			Port[] ports = process.getDefinitions().getPort();
			for( int i = 0; i < ports.length; i++ )
			{
				// Only gateways named "b2n:<name>" count; the 4-character prefix is stripped to
				// look the gateway up, and when several ports match, the last one of each kind in
				// port order wins.
				if( ports[ i ].getGateway() == null || !ports[ i ].getGateway().startsWith( "b2n:" ) )
					continue;

				GatewayDefinition gw = jmssrv.getGatewayDefinition( ports[ i ].getGateway().substring( 4 ) );
				if( gw.getWriteTo() != null && gw.getWriteTo() instanceof B2NoemieEndpointDefinition )
				{
					// write to -> send
					b2gw = gw;
					b2 = ports[ i ];
				}
				else if( gw.getReadFrom() != null && gw.getReadFrom() instanceof B2NoemieEndpointDefinition )
				{
					// read from -> receive
					noemiegw = gw;
					noemie = ports[ i ];
				}
			}

			initialized = true;
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}

	// A new JNDI lookup on every call; the runtime gives access to the current process's messages
	// by name.
	private ProcessRuntime getProcessRuntime() throws Exception
	{
		InitialContext ctx = new InitialContext();
		return (ProcessRuntime) ctx.lookup( "java:comp/env/services/processRuntime" );
	}

	// Uses the input message of the sending port's "send" operation, so initialize must have found
	// a b2 port.
	@MethodReturnName( "type/exercice/compostage/rang" )
	public String getB2Identifier() throws Exception
	{
		String dec = System.getProperty( "DEBUG_DE_CNX" );
		if( "true".equals( dec ) )
			debug = true;

		initialize();

		String messageName = b2.getOperation( "send" ).getInput();

		return getB2Identifier( messageName );
	}

	@MethodParameterNames( value={ "messageName" } )
	@MethodReturnName( "type/exercice/compostage/rang" )
	public String getB2Identifier( String messageName ) throws Exception
	{
		String dec = System.getProperty( "DEBUG_DE_CNX" );
		if( "true".equals( dec ) )
			debug = true;

		initialize();

		// Establishment type defaults to "FH"; the number defaults to "100500", is blanked for
		// type "IR" in any case, and a configured number overrides both, so type IR with no number
		// gives header "IR/".
		B2NoemieEndpointDefinition conf = (B2NoemieEndpointDefinition) b2gw.getWriteTo();

		String typeEtablissement = "FH";
		if( !StringUtility.isEmpty( conf.getTypeEtablissement() ) )
			typeEtablissement = conf.getTypeEtablissement();

		String numCdc = "100500";
		if( "IR".equalsIgnoreCase( typeEtablissement ) )
			numCdc = "";
		if( !StringUtility.isEmpty( conf.getNumCdc() ) )
			numCdc = conf.getNumCdc();

		String header = typeEtablissement + numCdc + "/";

		// I/ get content of message
		ProcessMessage pm = getProcessRuntime().getMessage( messageName );
		if( pm == null )
			throw new Exception( "message " + messageName + " not defined in process" );
		Object message = pm.getContent();
		if( debug )
			System.err.println( "EF getB2Identifier: message '" + messageName + "' is " + ( ( message == null ) ? "null" : message.getClass().getName() ) );
		// A message without content yields an empty identifier rather than an error.
		if( message == null )
			// w/o content !
			return "";

		// convert to File or String
		Object o = null;
		// Blobs are read from disk and text or records become a String; any other content type
		// leaves o null, which the parser answers with "?/?/?".
		if( message instanceof BlobContainer )
			o = new File( ( (BlobContainer) message ).getAbsoluteFile() );
		else if( message instanceof BlobMessage )
			o = new File( ( (BlobMessage) message ).extractToFile() );
		else if( message instanceof String )
			o = message;
		else if( message instanceof byte[] )
			o = new String( (byte[]) message );
		else if( message instanceof DomRecord )
			o = (String) ( (DomRecord) message ).assemble();
		if( debug )
			System.err.println( "EF getB2Identifier: message content is " + ( ( o == null ) ? "null" : o.getClass().getName() ) );

		// The sequence counter comes from the "counter" field of the process's "Environment"
		// message and feeds the compostage.
		ProcessMessage env = getProcessRuntime().getMessage( "Environment" );
		String counter = (String) ( (DomMappedRecordImpl) env.getContent() ).getFirstValue( "counter" );

		return header + getB2Identifier( o, counter );
	}

	// Parses fixed-position lines: a line starting "000" supplies the exercice, the 14 characters
	// at zero-based positions 5 to 18, with the last such line winning and an empty exercice if
	// none appears. Each line starting "6" adds the three-digit number at positions 10 to 12 to
	// the rang; two such lines holding "012" and "003" give rang "00015". The result is
	// exercice/compostage/rang.
	@MethodInvisible("true")
	public String getB2Identifier( Object o, String counter ) throws IOException
	{
		FLOrLSBufferedReader reader = null;

		try
		{
			if( o == null )
				return "?/?/?";

			// exercice
			String exercice = "";

			// compostage
			String compostage = getCompostage( counter );

			// rang
			String rang = "";
			String line = null;
			int count = 0;

			if( o instanceof File )
				reader = new FLOrLSBufferedReader( new FileReader( (File) o ), 128 );
			else if( o instanceof String )
				reader = new FLOrLSBufferedReader( new StringReader( (String) o ), 128 );
			else if( o instanceof byte[] )
				reader = new FLOrLSBufferedReader( new InputStreamReader( new ByteArrayInputStream( (byte[]) o ) ), 128 );

			while( ( line = reader.readLine() ) != null )
			{
				if( line.length() == 0 )
					continue;

				if( line.startsWith( "000" ) )
				{
					if( line.length() < 19 )
						throw new IOException( "bad type 000 line (" + line + ")" );

					// exercice
					exercice = line.substring( 5, 19 );
					if( debug )
						System.err.println( "execice=[ " + exercice + " ] : " + exercice.length() );
				}
				else if( line.startsWith( "6" ) )
				{
					if( line.length() < 13 )
						throw new IOException( "bad type 6 line (" + line + ")" );
					String s = line.substring( 10, 13 );
					try
					{
						count += Integer.parseInt( s );
					}
					catch( Exception e )
					{
						throw new IOException( "bad number of invoice (" + s + ")", e );
					}
				}
			}

			// Left-pads with zeros to at least five digits; a total above 99999 keeps all its
			// digits.
			rang = "" + count;
			while( rang.length() < 5 )
				rang = "0" + rang;

			return exercice + "/" + compostage + "/" + rang;
		}
		finally
		{
			if( reader != null )
				try
				{
					reader.close();
				}
				catch( Exception e )
				{
				}
		}
	}

	/**
	 * Rebuild compostage from current date 
	 * @return compostage
	 */
	private String getCompostage( String compteur )
	{
		// Builds a 19-character value: a 14-digit local timestamp followed by the counter
		// normalized to five digits. A missing or empty counter counts as 1, a longer one keeps
		// its last five digits and a shorter one is zero-padded, so "42" gives timestamp + "00042"
		// and "1234567" gives timestamp + "34567".
		SimpleDateFormat sdf = new SimpleDateFormat( "yyyyMMddHHmmss" );
		String timestamp = sdf.format( new Date() );
		if( compteur == null || compteur.length() == 0 )
			compteur = "1";
		else if( compteur.length() > 5 )
			compteur = compteur.substring( compteur.length() - 5 );
		while( compteur.length() < 5 )
			compteur = "0" + compteur;
		return timestamp + compteur;
	}

	// Uses the output message of the receiving port's "receive" operation, so initialize must have
	// found a noemie port.
	@MethodReturnName( "codification_libelle" )
	public String getARLRejetSignalement() throws Exception
	{
		String dec = System.getProperty( "DEBUG_DE_CNX" );
		if( "true".equals( dec ) )
			debug = true;

		initialize();

		String messageName = noemie.getOperation( "receive" ).getOutput();

		return getARLRejetSignalement( messageName );
	}

	/**
	 * Return : codification@libellé or libellé
	 * @param messageName
	 * @return codification@libellé or libellé
	 */
	@MethodParameterNames( value={ "messageName" } )
	@MethodReturnName( "codification_libelle" )
	public String getARLRejetSignalement( String messageName ) throws Exception
	{		
		String dec = System.getProperty( "DEBUG_DE_CNX" );
		if( "true".equals( dec ) )
			debug = true;

		initialize();

		if( debug )
		{
			try
			{
				System.err.println( "==> getARLRejetSignalement : messageName=" + messageName );
			}
			catch( Exception e )
			{
				e.printStackTrace();
			}
		}

		// I/ get content of message
		if( messageName == null )
			throw new Exception( "message not defined" );
		ProcessMessage pm = getProcessRuntime().getMessage( messageName );
		if( pm == null )
			throw new Exception( "message " + messageName + " not defined in process" );
		Object message = pm.getContent();
		if( debug )
			System.err.println( "==>   message '" + messageName + "' is " + ( ( message == null ) ? "null" : message.getClass().getName() ) );
		if( message == null )
			// w/o content !
			throw new Exception( "message " + messageName + " has null content" );

		// convert to String
		String arl = null;
		// Unlike getB2Identifier, blobs are read fully into memory and an unsupported content type
		// raises an exception instead of giving a placeholder.
		if( message instanceof BlobContainer )
			arl = new String( FileContent.getContent( new File( ( (BlobContainer) message ).getAbsoluteFile() ) ) );
		else if( message instanceof BlobMessage )
			arl = new String( FileContent.getContent( new File( ( (BlobMessage) message ).extractToFile() ) ) );
		else if( message instanceof String )
			arl = (String) message;
		else if( message instanceof byte[] )
			arl = new String( (byte[]) message );
		else if( message instanceof DomRecord )
			arl = (String) ( (DomRecord) message ).assemble();

		if( arl == null )
			// ending w/o content !
			throw new Exception( "message " + messageName + " is unsupported (" + message.getClass().getName() + ")" );

		return getARLType( arl );
	}

	// Finds the first "@290" after the start of the text; the entry runs from the character after
	// that '@' to two characters before the next '@', and it must be exactly 96 characters long.
	@MethodInvisible("true")
	public String getARLType( String arl ) throws Exception
	{
		// 290
		String rejetSignalement = null;
		int debut = arl.indexOf( "@290" );
		if( debut > 0 )
		{
			int fin = arl.indexOf( "@", debut + 1 );
			if( fin > debut )
				rejetSignalement = arl.substring( debut + 1, fin - 1 );
		}
		if( rejetSignalement == null )
			throw new Exception( "entry '290' not found" );
		if( rejetSignalement.length() != 96 )
			throw new Exception( "bad '290' length (" + rejetSignalement.length() + ") [" + rejetSignalement + "]" );

		// Codification is characters 7 to 15 and the label everything from 17, both trimmed; an
		// empty codification returns just the label, otherwise "code@label".
		String codification = rejetSignalement.substring( 7, 16 ).trim();
		String libelle = rejetSignalement.substring( 17 ).trim();
		
		if( debug )
		{
			System.err.println( "==>   290   = [" + rejetSignalement + "]" );
			System.err.println( "==>   code  = [" + codification + "]" );
			System.err.println( "==>   label = [" + libelle + "]" );
		}

		if( codification.length() == 0 )
			return libelle;

		return codification + "@" + libelle;
	}
	
	// Formats a raw ARL for reading: the first 128 characters form one line, then the rest is
	// split at each '@', and every piece is trimmed and ended with CRLF. The input must be at
	// least 128 characters long or substring throws.
	@MethodParameterNames( value={ "raw_arl" } )
	@MethodReturnName( "human_readable_arl" )
	public String beautifyARL( final String arl )
	{
		String nl = "\r\n";
		StringBuilder sb = new StringBuilder();
		sb
			.append( arl.substring( 0, 128 ).trim() )
			.append( nl )
		;
		String ar = arl.substring( 128 );
		int at;
		while( ( at = ar.indexOf( '@' ) ) != -1 )
		{
			sb
				.append( ar.substring( 0, at ).trim() )
				.append( nl )
			;
			ar = ar.substring( at + 1 );
		}
		sb
			.append( ar.trim() )
			.append( nl )
		;
		return sb.toString();
	}
	
	// Only the first line of the content is handed to SMimeUtil to extract the recipient address;
	// null input yields "?".
	@MethodInvisible("true")
	public String getRcptEmailAddress( Object o ) throws IOException
	{
		FLOrLSBufferedReader reader = null;
		try
		{
			if( o == null )
				return "?";

			if( o instanceof File )
				reader = new FLOrLSBufferedReader( new FileReader( (File) o ), 128 );
			else if( o instanceof String )
				reader = new FLOrLSBufferedReader( new StringReader( (String) o ), 128 );
			else if( o instanceof byte[] )
				reader = new FLOrLSBufferedReader( new InputStreamReader( new ByteArrayInputStream( (byte[]) o ) ), 128 );

			char[] data = reader.readLine().toCharArray();
			return SMimeUtil.getRcptEmailAddressFromB2Content( data, debug );
		}
		finally
		{
			if( reader != null )
				try
				{
					reader.close();
				}
				catch( Exception e )
				{
				}
		}
	}

	// Command-line driver: a single argument is a file whose ARL is printed beautified. Otherwise
	// -f file, -c counter and -op select the call (b2id by default, mail or comp), and an unknown
	// op prints nothing.
	@MethodInvisible("true")
	public static void main( String[] args ) throws Exception
	{
		ExternalFlow ef = new ExternalFlow();
		ef.debug = true;

		String data = null;
		String counter = "1";
		if( args.length == 1 )
		{
			data = new String( FileContent.getContent( args[ 0 ] ) );
			String arl = ef.beautifyARL( data );
			System.out.println( arl );
			return;
		}
		String op = "b2id";
		for( int i = 0; i < args.length; i++ )
		{
			if( "-f".equals( args[ i ] ) && i < args.length -1 )
				data = FileContent.getContentAsString( args[ ++i ] );
			else if( "-c".equals( args[ i ] ) && i < args.length -1 )
				counter = args[ ++i ];
			else if( "-op".equals( args[ i ] ) && i < args.length -1 )
				op = args[ ++i ];
		}
		if( "b2id".equals( op ) )
			System.out.println( ef.getB2Identifier( data, counter ) );
		else if( "mail".equals( op ) )
			System.out.println( ef.getRcptEmailAddress( data ) );
		else if( "comp".equals( op ) )
			System.out.println( ef.getCompostage( counter ) );
	}
}
