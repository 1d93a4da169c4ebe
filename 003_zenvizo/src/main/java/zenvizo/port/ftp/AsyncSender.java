/*
 * Polls a directory for control files ending ".ctrl", parses each from XML into an FtpParam that
 * names a data file in the same directory, uploads that file with SyncFtpClient, then deletes both
 * files. Failures are printed and leave the files for the next pass. The poll interval comes from
 * delay via DateUtil.getDuration. The directory must be set before the thread starts, because run
 * uses it at once.
 */
package zenvizo.port.ftp;

import java.io.File;
import java.io.FilenameFilter;

import zenvizo.convert.XMLJava;
import zenvizo.util.DateUtil;
import zenvizo.util.FileContent;

public class AsyncSender extends Thread
{
   	File directory;
   	boolean running = true;
    String delay = "60s";
    XMLJava x2j = new XMLJava();

	public File getDirectory()
	{
		return directory;
	}

	public void setDirectory(File directory)
	{
		this.directory = directory;
	}

	public String getDelay()
	{
		return delay;
	}

	public void setDelay(String delay)
	{
		this.delay = delay;
	}

   	public void run()
   	{
   		if(!directory.exists())
   			directory.mkdirs();
   		
   		// An unparsable delay falls back to 60000 ms.
   		long pause = 60*1000;
   		try
   		{
   			pause = DateUtil.getDuration(delay);
   		}
   		catch(Exception e)
   		{
   			pause = 60*1000;
   		}
   		
    	while(running)
    	{
       		String[] list = directory.list(
        		new FilenameFilter()
        		{
        			public boolean accept(File dir, String name)
        			{
        				return name.endsWith(".ctrl");
        			}
        		}
        	);
        	for(int i = 0; i < list.length; i++)
        	{
                File ctrl = new File(directory, list[i]);
                try
                {
	   				FtpParam params =(FtpParam) x2j.convert(FileContent.getContentAsString(ctrl), new FtpParam());
	    			File data = new File(directory, params.getDataName());
	    			if(!data.exists())
	                {
	    				// A control file whose data file is missing is dropped so it is not
	    				// retried on every pass.
	    				ctrl.delete();
	                }
	    			else
	    			{
		   				SyncFtpClient ftp = new SyncFtpClient();
		    			ftp.setFtpParam(params);
		    			ftp.putFile(data.getAbsolutePath(), data.getName());
		    			ftp.disconnect();
		        		
		    			data.delete();
		    			ctrl.delete();
	    			}
                }
                catch(Exception e)
                {
                	e.printStackTrace();
                }
        	}
        	try
        	{
        		sleep(pause);
        	}
        	catch(Exception e)
        	{
        	}
        }
       }
}
