/*
 * Copies each file that the base sender picks up into every folder listed, comma-separated, in
 * output. setProperties turns that list into outputdirs and creates missing folders, put copies
 * the file into each of them, and connect and disconnect do nothing.
 */
package zenvizo.hub;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import zenvizo.util.FileUtility;
import zenvizo.util.StringUtility;

public class FileSender extends AbstractSender {

	String output;
	File[] outputdirs;

	public static void main(String[] args) throws Exception {
		FileSender test = new FileSender();
		test.setPropFile(args[0]);
		test.run();
	}

	@Override
	public void setProperties(Properties p) {
		super.setProperties(p);
		// Entries may hold system-property placeholders; each one becomes a folder, created with
		// its parents if absent.
		String[] tab = StringUtility.toArray(output, ",", true);
		outputdirs = new File[tab.length];
		for (int i = 0; i < tab.length; i++) {
			outputdirs[i] = new File(StringUtility.parseSystemProperty(tab[i]));
			if (!outputdirs[i].exists())
				outputdirs[i].mkdirs();
		}
	}

	public String getOutput() {
		return output;
	}

	public void setOutput(String output) {
		this.output = output;
	}

	@Override
	public void configure() {
		super.configure(); // its file's lines through setProperties, which makes the output folders
	}
	
	@Override
	public void connect() throws IOException {
		// nothing
	}

	@Override
	public void disconnect() {
		// nothing
	}

	@Override
	public void put(File f) throws IOException {
		// The first failed copy stops the loop and is rethrown as an IOException, so earlier
		// folders keep their copy and the source stays in place for the next poll.
		for (int i=0;i<outputdirs.length; i++) {
			try {
				FileUtility.CopyFile(f,outputdirs[i],true);
			} catch (Exception e) {
				throw new IOException("error copying src file " + f + " in "+outputdirs[i],e);
			}
		}
	}
	
	@Override
	public boolean putLink(File link,File root) throws IOException {
		put(link);
		// Returning true lets processFile delete the linked file after copying it.
		return true;
	}
	 

	@Override
	public String getSenderName() {
		return "FileSender";
	}

	@Override
	public String getDestination() {
		// For example, three output entries give "3 directories".
		return ""+outputdirs.length+" directories";
	}

	@Override
	public String getFullDestination() {
		return getDestination();
	}

	@Override
	public String checkConnection() {
		return "?";
	}

	
}
