/*
 * Polls a file on its own thread and hands each newly appended line to the registered listeners,
 * like tail -f. Unless startAtBeginning is set, run first replays the last nbLastLine lines of the
 * existing file, but only when the file is shorter than MAX_SIZE. It then loops: it checks the
 * length, restarts at offset 0 when the file shrank, reads from the saved offset to the end, and
 * sleeps sampleInterval. run reads reusefile at several points, so set it, nbLastLine and debug
 * before start(). stopTailing ends the loop once the current pass or sleep finishes.
 */
package zenvizo.tools;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import zenvizo.util.ClassVersion;

/**
 * tail like manager
 */

@ClassVersion(date = {"27/10/2011","05/12/213"},reason = {"close and open logfile each time","sampleInterval when catching exception + don't display IOExceptions"})
public class FileTailer extends Thread {
	
	// Lines containing this marker are skipped by the polling loop and reach neither the listeners
	// nor the history.
	public static final String MAGIC_DATA=">> NOLOG <<";
	
	// Pause in milliseconds between polls, also applied after a failed poll.
	private long sampleInterval=5000;
	private File logfile;
	private boolean startAtBeginning=false;
	private volatile boolean tailing=true;
	private int nbLastLine=10;
	// Copy-on-write set, so listeners can be added or removed from other threads while
	// fireNewLogFileLine iterates; adding the same listener twice stores it once.
	private Set<TailListener> listeners=new CopyOnWriteArraySet<TailListener>();
	// Size limit in bytes: the replay of trailing lines at startup happens only for files shorter
	// than this.
	long MAX_SIZE=1024000;
	// Bounded history: after each add, the oldest entry is dropped once the size exceeds
	// nbLastLine.
	private ArrayDeque<String> last=new ArrayDeque<String>();
	boolean debug;
	
	boolean reusefile;


	/**
	 * Create tail
	 * @param fd file
	 */
	public FileTailer(File fd) {
		logfile=fd;
	}
	
	/**
	 * Create tail
	 * @param fd file
	 * @param delayMS delay in ms between logfile polling
	 * @param atStart start at the begenning of file
	 */
	public FileTailer(File fd,long delayMS,boolean atStart) {
		logfile=fd;
		sampleInterval=delayMS;
		startAtBeginning=atStart;
	}
	
	/**
	 * set nb last line(s) to keep
	 * @param n
	 */
	public void setNbLastLine(int n) {
		nbLastLine=n;
	}
	
	/**
	 * set usage of file open in random - else open/read/close fd every loop
	 * @param b
	 */
	public void setReuseFile(boolean b) {
		reusefile=b;
	}
	
	/**
	 * Add listener
	 * @param l TailListener
	 */
	public void addLogFileTailerListener(TailListener l) {
		listeners.add(l);
	}

	/**
	 * remove listener
	 * @param l TailListener
	 */
	public void removeLogFileTailerListener(TailListener l) {
		listeners.remove(l);
	}
	
	/**
	 * nb listener(s)
	 * @return nb listener
	 */
	public int getLogFileTailerListenerNumber() {
		return listeners.size();
	}
	
    /**
     * listener notifier
     * @param s
     */
	protected void fireNewLogFileLine(String s) {
		// Each listener is called in turn; a Throwable from one is swallowed so the others still
		// receive the line.
		Iterator<TailListener> it=listeners.iterator();
		TailListener ll;
		while (it.hasNext()) {
			try {
				ll=it.next();
				ll.writeLine(s);
			} catch (Throwable exc) {
			}
		}
	}

	/**
	 * stop tail
	 */
	public void stopTailing() {
		tailing=false;
	}
	

	public void run() {
		long filePointer=0;
		String line;
		RandomAccessFile file;
		long fileLength;
		
		if (debug)
			System.err.println("FileTailer ["+logfile.getAbsolutePath()+"] starting - reusefile="+reusefile);
		
		if (startAtBeginning) {
			filePointer=0;
		} else {
			// Tailing starts at the current end, e.g. a 500-byte file puts the pointer at 500, so
			// only bytes written later count as new lines.
			filePointer=logfile.length();
			if (filePointer<MAX_SIZE) {
				try {
					file = new RandomAccessFile(logfile,"r");
					while ((line = file.readLine()) != null) {
						last.addLast(line);
						if (last.size()> nbLastLine)
							last.removeFirst();
					}
					file.close();
					Iterator<String> it=last.iterator();
					while (it.hasNext())
						fireNewLogFileLine(it.next());
				} catch (Exception exc) {
				}
			}
		}
		file=null;
		try {
			if (reusefile)
				file = new RandomAccessFile(logfile,"r");
			while (tailing) {
				try {
					fileLength=logfile.length();
					// A length below the saved offset means the file was truncated or replaced, so
					// reading restarts at 0; with reusefile the handle is reopened so it points at
					// the current file.
					if (fileLength<filePointer) {
						if (reusefile) {
							file.close();
							file = new RandomAccessFile(logfile,"r");
						}
						filePointer=0;
					}
					// Without reusefile the file is opened and closed on every poll.
					if (!reusefile)
						file = new RandomAccessFile(logfile,"r");
					if (fileLength>filePointer) {
						file.seek(filePointer);
						while ((line = file.readLine()) != null) {
							//avoid to log log
							if (line.indexOf(MAGIC_DATA)!=-1)
								continue;
							fireNewLogFileLine(line);
							last.addLast(line);
							if (last.size()>nbLastLine)
								last.removeFirst();
						}
						// Offset just past the last line read, where the next poll resumes.
						filePointer = file.getFilePointer();
					}
					if (!reusefile)
						file.close();
					try {
						Thread.currentThread();
						Thread.sleep(sampleInterval);
					} catch (Exception ie) {
					}
				} catch (IOException ioe) {
					//try recovering ...
					try {	
						// An IOException, for example a missing file, is retried silently after
						// the usual pause; other exceptions are printed first.
						Thread.currentThread();
						Thread.sleep(sampleInterval);
					} catch (Exception ie) {
					}
				} catch (Exception exc) {
					exc.printStackTrace();
					try {
						Thread.currentThread();
						Thread.sleep(sampleInterval);
					} catch (Exception ie) {
					}
				}
			}
			if (debug)
				System.err.println("FileTailer ["+logfile.getAbsolutePath()+"] stopped...");
			if (reusefile)
				file.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	// Copy of the history, oldest line first.
	public String[] getLastLines() {
		return last.toArray(new String[last.size()]);
	}

	public void setDebug(boolean b) {
		debug=b;
	}

}
