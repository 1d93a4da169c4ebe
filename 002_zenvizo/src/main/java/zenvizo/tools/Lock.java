/*
 * Holds an exclusive lock on an existing file for a set number of seconds, then releases it. main
 * fills the fields from its arguments and calls run on the current thread. run hands the fields to
 * the static lockFile and drops any exception it throws, so a failure to open or lock the file
 * ends without output.
 */
package zenvizo.tools;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

/**
 * This class extends the <code>java.lang.Thread</code> class and
 * locks a file for a given number of seconds. 
* 
*/
public class Lock extends Thread
{
   String filename;
   /**
    * Seconds to hold the lock, which lockFile multiplies by 1000 for Thread.sleep. how is the
    * RandomAccessFile mode, and tryLock throws on a channel opened without write access.
    */
   int timeout = 20;
   String how = "rw";
   boolean verbose;
   
   private static void usage()
   {
      System.err.println("usage : ...");
   }
   
   public static void main(String[] args) throws Exception
   {
      if (args.length == 0)
      {
         usage();
         return;
      }
      Lock lock = new Lock();
   	lock.setVerbose(true);
      // A single argument is taken as the file name. Otherwise flags are scanned, and unknown
      // flags or a trailing flag with no value are ignored.
      if (args.length == 1)
      {
         lock.setFilename(args[0]);
      }
      else
      {
         for (int i = 0 ; i < args.length ; i++)
         {
            if ("-f".equals(args[i]) && i < (args.length - 1))
            {
               lock.setFilename(args[++i]);
            }
            else if ("-t".equals(args[i]) && i < (args.length - 1))
            {
               lock.setTimeout(Integer.parseInt(args[++i]));
            }
  		      else if ("-how".equals(args[i]) && i < (args.length - 1))
  		      {
  		         lock.setHow(args[++i]);
  		      }
  		      else if ("-v".equals(args[i]))
  		      {
  		      	lock.setVerbose(true);
  		      }
  		      else if ("-q".equals(args[i]))
  		      {
  		      	lock.setVerbose(false);
  		      }
         }
      }
      // Called directly rather than through start, so the process waits until the lock is
      // released.
      lock.run();
   }
   
   public Lock()
   {
   }
   
   /**
    * Creates a lock on the given file for the given number of seconds.
    * @param filename
    * @param timeout
    */
   public Lock(String filename, int timeout)
   {
      this.filename = filename;
      this.timeout = timeout;
   }
   
   /**
    * Locks the file.
    * @see java.lang.Runnable#run()
    */
   public void run()
   {
      try
      {
         lockFile(filename, how, timeout, verbose);
      }
      catch (Exception e)
      {
      }
   }

   public static void lockFile(String filename, String how, int timeout, boolean verbose) throws IOException
	{
		File file = new File(filename);
		// Checked first because RandomAccessFile in a writable mode would otherwise create an
		// empty file just to lock it.
		if (!file.exists())
      {
         if (verbose) System.err.println("file " + filename + " not found");
         return;
      }
		RandomAccessFile raf = new RandomAccessFile(file, how);
		FileChannel channel = raf.getChannel();
		// tryLock returns null when another process already holds an overlapping lock; the file
		// is then closed and the method returns.
		FileLock lock = channel.tryLock();
      if (lock == null)
      {
         if (verbose) System.err.println("file " + filename + " already locked");
         channel.close();
         return;
      }
      if (verbose) System.err.println("file " + file.getName() + " locked in mode " + how + " for " + timeout + " seconds");
      try
      {
         // With the default of 20, this sleeps 20000 ms. An interrupt ends the wait early, and the
         // lock is then released at once.
         Thread.sleep(timeout * 1000);
      }
      catch (InterruptedException e)
      {
      }
      lock.release();
      if (verbose) System.err.println("file " + file.getName() + " locked released");
      channel.close();
	}

   
   
	public String getFilename()
	{
		return filename;
	}

	public void setFilename(String filename)
	{
		this.filename = filename;
	}

	public int getTimeout()
	{
		return timeout;
	}

	public void setTimeout(int timeout)
	{
		this.timeout = timeout;
	}

	public String getHow()
	{
		return how;
	}

	public void setHow(String how)
	{
		this.how = how;
	}

	public boolean isVerbose()
	{
		return verbose;
	}

	public void setVerbose(boolean verbose)
	{
		this.verbose = verbose;
	}

}
