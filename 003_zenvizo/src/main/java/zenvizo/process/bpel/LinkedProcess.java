/*
 * Holds a process derived from another one and records the source process name in parentProcess.
 * An instance is either loaded from an XML file or built with copyFromProcess, and main chains
 * these steps: it loads a process file, derives the linked process and saves it.
 */
package zenvizo.process.bpel;

import java.io.File;
import java.io.IOException;

import zenvizo.server.deploy.ConfigProperty;
import zenvizo.util.FileContent;
import zenvizo.util.StringUtility;

public class LinkedProcess extends ProcessBase {

	private static final long serialVersionUID = -2009250689664801364L;

	String parentProcess;
	
	public LinkedProcess() {
	}

	/**
	 * The path goes through StringUtility.parseSystemProperty before the existence check, but the
	 * error message shows the path as given.
	 */
	public LinkedProcess(String filename) throws IOException {
		File f=new File(StringUtility.parseSystemProperty(filename));
		if (!f.exists())
			throw new IOException(filename+" not found");
		load(new String(FileContent.getContent(f)));
	}
	
	public String getParentProcess() {
		return parentProcess;
	}

	public void setParentProcess(String parentProcess) {
		this.parentProcess = parentProcess;
	}
	
	/**
	 * Copies the components of a basic process into this linked process,
	 * leaving out the message and variable definitions and the port operations.
	 * 
	 * @param p The source process.
	 */
	public void copyFromProcess(Process p) {
		// Copy all applicable member attributes
		setDisplayName(p.getDisplayName());
		setName(p.getName()+"Link");
		setGroup(StringUtility.cloneStringArray(p.getGroup()));
		setFolder(p.getFolder());
		setLastModified(p.getLastModified());
		
		// Copy notifications
		if (p.getNotification()!=null) {
			// Each notification, and below each config parameter, is replaced by its clone()
			// result instead of the source array being reused.
			Notification [] n=new Notification[p.getNotification().length];
			for(int i=0; i<n.length; i++)
				n[i]=(Notification) p.getNotification()[i].clone();
			setNotification(n);
		}

		if (p.getConfigParameter()!=null) {
			ConfigParameter [] cp=new ConfigParameter[p.getConfigParameter().length];
			for(int i=0; i<cp.length; i++)
				cp[i]=(ConfigParameter) p.getConfigParameter()[i].clone();
			setConfigParameter(cp);
		}
		
		setResource(ConfigProperty.arrayClone(p.getResource()));
		setHistorySize(p.getHistorySize());
		setHistoryDuration(p.getHistoryDuration());
		setHistoryContextSize(p.getHistoryContextSize());
		setHistoryContextDuration(p.getHistoryContextDuration());
		setDeleteHistory(p.getDeleteHistory());
		setAutoEnable(p.getAutoEnable());
		setArchive(p.getArchive());
		setArchivePath(p.getArchivePath());
		setMaxArchiveCount(p.getMaxArchiveCount());
		setParentProcess(p.getName());
		setProcessType(p.getProcessType());
	
		// Copy definitions. Remove message and variable definitions
		Definitions d=(Definitions) p.getDefinitions().clone();
		d.setMessage(null);
		d.setVariable(null);
		if (d.getPort()!=null) {
			for(int i=0; i<d.getPort().length; i++) {
				d.getPort()[i].setOperation(null);
				d.getPort()[i].setUniqueId(p.getDefinitions().getPort()[i].getUniqueId());
			}
		}
		setDefinitions(d);
		setBiJdbcJndi(p.getBiJdbcJndi());
	}

	public Object clone() {
		// cloneProcessBase copies the shared process fields, and only parentProcess is added here.
		LinkedProcess lp=(LinkedProcess) cloneProcessBase(this, new LinkedProcess());
		lp.setParentProcess(getParentProcess());
		return lp;
	}
	
	/**
	 * args[0] is the source process XML path and args[1] the output path for the linked process.
	 */
	public static void main(String args []) throws Exception {
		// Load original process
		String xml=new String(FileContent.getContent(args[0]));
		Process proc=new Process();
		proc.load(xml);
		
		// Generate the linkedProcess
		LinkedProcess lp=new LinkedProcess();
		lp.copyFromProcess(proc);
		lp.save(args[1]);
	}
}
