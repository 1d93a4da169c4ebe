/*
 * Appends content to a file whose path may contain system property references, creating parent
 * directories as needed. Appends and line counts hold a write lock from the JNDI lock factory
 * named "FileAppender:" plus the unexpanded path, so callers using the same path string run one at
 * a time; delete takes no lock. Failures while appending or deleting are wrapped in a
 * FaultException carrying the original as cause.
 */
package zenvizo.process.eics;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.LineNumberReader;

import javax.naming.InitialContext;

import zenvizo.connector.convert.EscapeBytes;
import zenvizo.process.BlobContainer;
import zenvizo.process.BlobMessage;
import zenvizo.process.FaultException;
import zenvizo.process.ProcessMessage;
import zenvizo.process.ProcessRuntime;
import zenvizo.record.cci.DomRecord;
import zenvizo.server.concurrency.Lock;
import zenvizo.server.concurrency.LockFactory;
import zenvizo.server.concurrency.Mode;
import zenvizo.server.concurrency.NotLockedException;
import zenvizo.util.ClassVersion;
import zenvizo.util.MethodInvisible;
import zenvizo.util.StringUtility;

@ClassVersion(
   date={ "07/03/2011", "31/03/2011"},
   reason={ "create parent dir if not exists + appendLine", "appendLine + getNumberOfLines + delete" }
)
public class FileAppender
{
	// Path as configured, expanded on each use; it must be set before any other call since it also
	// names the lock.
	String file;
	boolean debug;

	@MethodInvisible("true")
	public String getFile()
	{
		return file;
	}

	@MethodInvisible("true")
	public void setFile( String val )
	{
		file = val;
	}

	public void append( DomRecord rec ) throws FaultException
	{
		if( rec == null )
			return;
		append( rec.assemble() );
	}

	public void append( Object obj ) throws FaultException
	{
		realAppend( obj, false, null );
	}

	// Uses the platform line separator as the separator bytes.
	public void appendLine( Object obj ) throws FaultException
	{
		realAppend( obj, true, System.getProperty( "line.separator" ).getBytes() );
	}

	// The separator passes through EscapeBytes.convert before use; a null separator gives null
	// separator bytes.
	public void appendLine( Object obj, String separator ) throws FaultException
	{
		byte[] sep = null;
		if( separator != null )
			sep = EscapeBytes.convert( separator );
		realAppend( obj, true, sep );
	}

	// The separator is written before the content, and only when the file already holds data whose
	// last byte is neither '\n' nor '\r'; a new or empty file gets none. Appending "a" then "b"
	// with appendLine leaves "a<sep>b" with no trailing separator.
	@MethodInvisible("true")
	public void realAppend( Object obj, boolean addLineSeparator, byte[] separator ) throws FaultException
	{
		if( obj == null )
			return;

		BufferedOutputStream out = null;
		Lock instanceLock = null;

		try
		{
			InitialContext ctx = new InitialContext();

			LockFactory lf = (LockFactory) ctx.lookup( "java:/comp/env/services/lockFactory" );
			instanceLock = lf.create( "FileAppender:" + file );
			instanceLock.lock( Mode.Write );

			File f = new File( StringUtility.parseSystemProperty( file ) );
			File dir = f.getParentFile();
			if( dir != null && !dir.exists() )
				dir.mkdirs();

			// out
			if( !f.exists() || f.length() == 0 )
				out = new BufferedOutputStream( new FileOutputStream( f ) );
			else
			{
				// Reads just the last byte by skipping to length - 1, closing that stream before
				// the file is reopened for appending.
				int last = -1;
				if( addLineSeparator )
				{
					FileInputStream fis = new FileInputStream( f );
					fis.skip( f.length() -1 );
					last = fis.read();
					fis.close();
				}

				out = new BufferedOutputStream( new FileOutputStream( f, true ) );
				
				if( addLineSeparator && last != '\n' && last != '\r' )
					out.write( separator );
			}

			byte[] content = null;
			if( obj instanceof String )
				content = ( (String) obj ).getBytes();
			else if( obj instanceof byte[] )
				content = (byte[]) obj;
			else if( obj instanceof DomRecord )
				content = ( (String) ( (DomRecord) obj ).assemble() ).getBytes();
			else if( obj instanceof BlobContainer )
			{
				// get name of message
				String messageName = ( ( (BlobContainer) obj ) ).getName();
				// The container's name is used to fetch the process message, whose blob is
				// extracted to a file and copied in 4096-byte chunks; the early return still runs
				// the finally block that releases the lock.
				ProcessRuntime runtime = (ProcessRuntime) ctx.lookup( "java:comp/env/services/processRuntime" );
				ProcessMessage pm = runtime.getMessage( messageName );
				BlobMessage blob = (BlobMessage) pm.getContent();
				String bf = blob.extractToFile();

				BufferedInputStream in = new BufferedInputStream( new FileInputStream( bf ) );
				int got = 0;
				byte[] buffer = new byte[ 4096 ];
				while( ( got = in.read( buffer, 0, buffer.length ) ) > 0 )
					out.write( buffer, 0, got );
				in.close();

				out.flush();
				out.close();
				return;
			}
			else
				content = obj.toString().getBytes();
			out.write( content, 0, content.length );

			out.flush();
			out.close();
		}
		catch( Throwable th )
		{
			try { out.close(); } catch( Exception ex ) { }
			if( th instanceof FaultException )
				throw (FaultException) th;

			FaultException fx = new FaultException( "FileAppender", -1, th.toString() );
			fx.initCause( th );
			throw fx;
		}
		finally
		{
			try
			{
				if( instanceLock != null )
					instanceLock.unlock();
			}
			catch( NotLockedException ex )
			{
			}
		}
	}

	// Removes the file without taking the lock; a missing file is not an error.
	public void delete() throws FaultException
	{
		try
		{
			File f = new File( StringUtility.parseSystemProperty( file ) );
			if( f.exists() )
				f.delete();
		}
		catch( Throwable th )
		{
			if( th instanceof FaultException )
				throw (FaultException) th;

			FaultException fx = new FaultException( "FileAppender", -1, th.toString() );
			fx.initCause( th );
			throw fx;
		}
	}

	// Counts lines under the same write lock as appends; returns 0 when the file does not exist or
	// on any exception, which is only printed.
	public int getNumberOfLines()
	{
		Lock instanceLock = null;
		try
		{
			InitialContext ctx = new InitialContext();

			LockFactory lf = (LockFactory) ctx.lookup( "java:/comp/env/services/lockFactory" );
			instanceLock = lf.create( "FileAppender:" + file );
			instanceLock.lock( Mode.Write );

			File f = new File( StringUtility.parseSystemProperty( file ) );
			if( !f.exists() )
				return 0;

			int nb = 0;
			LineNumberReader reader = new LineNumberReader( new FileReader( f ) );
			String line;
			while( ( line = reader.readLine() ) != null )
				nb++;
			reader.close();
			return nb;
		}
		catch( Exception ex )
		{
			ex.printStackTrace();
		}
		finally
		{
			try
			{
				if( instanceLock != null )
					instanceLock.unlock();
			}
			catch( NotLockedException ex )
			{
			}
		}
		return 0;
	}
}
