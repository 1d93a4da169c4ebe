/*
 * Port that appends one entry to a log file each time write() runs. The path comes from logPath
 * after system-property expansion, and the file is guarded by a lock keyed on its absolute path,
 * released in a finally block. If the file exists and the set rotation mode sees a change in one
 * calendar field since the file's last change, the file is renamed with a timestamp suffix and
 * older rotated copies beyond keepFile are deleted. A fresh file gets the header first; every
 * entry is a prompt built from format, then the content of the named message or variable, then the
 * separator.
 */
package zenvizo.port.file;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import javax.naming.InitialContext;

import zenvizo.port.AbstractPort;
import zenvizo.process.ProcessMessage;
import zenvizo.process.ProcessRuntime;
import zenvizo.record.cci.DomMappedRecord;
import zenvizo.server.concurrency.Lock;
import zenvizo.server.concurrency.NotLockedException;
import zenvizo.util.FileComparator;
import zenvizo.util.MethodInvisible;
import zenvizo.util.StringUtility;

/**
 * Port for log in a file. see properties description.
 */
public class Logger extends AbstractPort {

	String logPath;
	String logName;
	String format;
	String message;
	String rotateMode;
	String header;
	int keepFile;
	/**
	 * CRLF is written after the header and after every entry whatever the platform.
	 */
	String separator = "\r\n";

	public void write() throws Exception {

		File f = new File( StringUtility.parseSystemProperty( logPath ) );
		File parent = f.getParentFile();
		if( parent != null ) {
			if( !parent.exists() ) {
				parent.mkdirs();
			}
		}
		// logName is always overwritten from the path, so the filter below uses the real file name
		// and not a configured one.
		logName = f.getName();
		// The lock serialises writers of the same absolute path, so a rotation cannot run while
		// another entry is being appended.
		Lock lock = getLock( f.getAbsolutePath() );
		try {
			// check log rotate
			if( f.exists() ) {
				boolean doRotate = false;
				Calendar now = Calendar.getInstance();
				Calendar logCal = Calendar.getInstance();
				logCal.setTime( new Date( f.lastModified() ) );
				// Each mode compares a single calendar field of now with the file's last-modified
				// time; a null or unknown mode never sets doRotate.
				if( "daily".equalsIgnoreCase( rotateMode ) ) {
					if( now.get( Calendar.DAY_OF_MONTH ) != logCal.get( Calendar.DAY_OF_MONTH ) ) {
						doRotate = true;
					}
				}
				else if( "hourly".equalsIgnoreCase( rotateMode ) ) {
					if( now.get( Calendar.HOUR_OF_DAY ) != logCal.get( Calendar.HOUR_OF_DAY ) ) {
						doRotate = true;
					}
				}
				else if( "weekly".equalsIgnoreCase( rotateMode ) ) {
					if( now.get( Calendar.WEEK_OF_YEAR ) != logCal.get( Calendar.WEEK_OF_YEAR ) ) {
						doRotate = true;
					}
				}
				else if( "monthly".equalsIgnoreCase( rotateMode ) ) {
					if( now.get( Calendar.MONTH ) != logCal.get( Calendar.MONTH ) ) {
						doRotate = true;
					}
				}
				else if( "minutely".equalsIgnoreCase( rotateMode ) ) {
					if( now.get( Calendar.MINUTE ) != logCal.get( Calendar.MINUTE ) ) {
						doRotate = true;
					}
				}
				if( doRotate ) {
					System.err.println( "Logger port: rotate log..." );
					// The suffix is the file's last-modified time in year-to-minute form, so
					// "app.log" becomes "app.log-" followed by twelve digits.
					SimpleDateFormat sdf = new SimpleDateFormat( "yyyyMMddHHmm" );
					File rot;
					if( parent != null ) {
						rot = new File( parent , f.getName() + "-" + sdf.format( new Date( f.lastModified() ) ) );
					}
					else {
						rot = new File( f.getName() + "-" + sdf.format( new Date( f.lastModified() ) ) );
					}
					f.renameTo( rot );
					// keep only the most recent rotated files
					if( keepFile > 0 && parent != null ) {
						String[] list = parent.list( new FilenameFilter() {
							@Override
							public boolean accept( File dir , String name ) {
								// Matches any name starting with the log name and a dash, which
								// covers every rotated copy made above.
								if( !name.startsWith( logName + "-" ) ) {
									return false;
								}
								else {
									return true;
								}
							}
						} );
						// sort
						Arrays.sort( list , new FileComparator( parent , FileComparator.NAME_DESC ) );
						// delete
						for( int i = keepFile ; i < list.length ; i++ ) {
							File old = new File( parent , list[i] );
							old.delete();
							System.err.println( "Logger port: delete old file " + old.getAbsolutePath() );
						}
					}
				}
			}
			// Checked after rotation, so a just-rotated log leaves no file behind and the header
			// goes at the top of the new one.
			boolean exists = f.exists();
			// Append mode keeps earlier entries; bytes use the platform default charset from
			// getBytes.
			FileOutputStream out = new FileOutputStream( f , true );
			byte[] buff = new byte[8192];
			if( !exists && !StringUtility.isEmpty( header ) ) {
				out.write( header.getBytes() );
				out.write( separator.getBytes() );
			}
			InitialContext context = new InitialContext();
			// Looked up through JNDI on every call; the "Environment" message must hold a
			// DomMappedRecord whose processId fills the %s token.
			ProcessRuntime pr = ( ProcessRuntime ) context.lookup( "java:comp/env/services/processRuntime" );
			ProcessMessage pm = pr.getMessage( "Environment" );
			DomMappedRecord environment = ( DomMappedRecord ) pm.getContent();
			String sessId = ( String ) environment.getFirstValue( "processId" );
			try {
				// Only the first %d[...] and the first %s are replaced: "%d[HH:mm] %s : " becomes
				// the current hour and minute, the process id and " : ".
				String prompt = format;
				int x = prompt.indexOf( "%d[" );
				if( x != -1 ) {
					int y = prompt.indexOf( "]" , x );
					if( y > 0 ) {
						SimpleDateFormat sdf = new SimpleDateFormat( prompt.substring( x + 3 , y ) );
						prompt = prompt.substring( 0 , x ) + sdf.format( new Date() ) + prompt.substring( y + 1 );
					}
				}
				x = prompt.indexOf( "%s" );
				if( x != -1 ) {
					prompt = prompt.substring( 0 , x ) + sessId + prompt.substring( x + 2 );
				}
				out.write( prompt.getBytes() );
			}
			catch (Exception e ) {
				// Used when building the prompt throws, such as a null format or an invalid date
				// pattern; the prompt is then the time and date, " , ", the process id and " , ".
				SimpleDateFormat sdf = new SimpleDateFormat( "HH:mm:ss:SSS dd/MM/yyyy");
				String prompt = sdf.format( new Date() ) + " , " + sessId + " , ";
				out.write( prompt.getBytes() );
			}
			// The message field names a process message first and a variable second; if neither
			// exists, pm stays null and getContent throws, which propagates after the lock is
			// released.
			pm = pr.getMessage( message );
			if( pm == null ) {
				pm = pr.getVariable( message );
			}
			InputStream in = getInputStream( pm.getContent() );
			int n;
			// Copies the content in chunks of up to 8192 bytes until read returns no more data.
			while( ( n = in.read( buff ) ) > 0 ) {
				out.write( buff , 0 , n );
			}
			out.write( separator.getBytes() );
			in.close();
			out.flush();
			out.close();
		}
		catch (Exception e ) {
			// Rethrown unchanged; the catch only ensures the finally block runs to release the
			// lock.
			throw e;
		}
		finally {
			try {
				// A NotLockedException from unlock is swallowed so it cannot hide the original
				// outcome.
				if( lock != null ) lock.unlock();
			}
			catch (NotLockedException e ) {
			}
		}
	}

	@Override
	protected String getPortSignature() {
		return "logger";
	}

	@Override
	protected void setProperties(
		String filename ) {

		// nothing to do
	}

	@MethodInvisible( "true" )
	public String getLogPath() {
		return logPath;
	}

	@MethodInvisible( "true" )
	public void setLogPath( String logPath ) {
		this.logPath = logPath;
	}

	@MethodInvisible( "true" )
	public String getMessage() {
		return message;
	}

	@MethodInvisible( "true" )
	public void setMessage( String message ) {
		this.message = message;
	}

	@MethodInvisible( "true" )
	public String getRotateMode() {
		return rotateMode;
	}

	/**
	 * @param rotateMode
	 *            : daily, hourly, weekly, monthly or minutely
	 */
	@MethodInvisible( "true" )
	public void setRotateMode( String rotateMode ) {
		// Only these five values, in any case, cause rotation; any other value disables it.
		this.rotateMode = rotateMode;
	}

	@MethodInvisible( "true" )
	public String getFormat() {
		return format;
	}

	/**
	 * @param format
	 *            : line prompt; %d[...] is replaced by the date in SimpleDateFormat notation, %s by the process id
	 */
	@MethodInvisible( "true" )
	public void setFormat( String format ) {
		this.format = format;
	}

	@MethodInvisible( "true" )
	public String getHeader() {
		return header;
	}

	@MethodInvisible( "true" )
	public void setHeader( String header ) {
		this.header = header;
	}

	@MethodInvisible( "true" )
	public int getKeepFile() {
		return keepFile;
	}

	@MethodInvisible( "true" )
	public void setKeepFile( int keepFile ) {
		// Number of rotated files kept after a rotation; 0 disables deletion.
		this.keepFile = keepFile;
	}
}
