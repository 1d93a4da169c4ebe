/*
 * Runs the DomDataEngineManagerEJB logic outside a container. initialize builds a
 * DomDbManagerRepository on the inherited conn in standalone mode and loads its message qualifiers
 * into the DomMessageManager; reloadDE resets that manager and repeats initialize. The EJBObject
 * methods are inert: isIdentical returns true, handle, key and home are null, and remove does
 * nothing.
 */
package zenvizo.tools;

import java.io.PrintWriter;

import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.ejb.Handle;
import javax.resource.spi.ResourceAllocationException;

import zenvizo.connector.data.ManagerRepository;
import zenvizo.connector.data.MessageManager;
import zenvizo.record.DomDbManagerRepository;
import zenvizo.record.DomMessageManager;
import zenvizo.server.system.data.DomDataEngineManager;
import zenvizo.server.system.data.DomDataEngineManagerEJB;

public class StandaloneDomDataEngineManager extends DomDataEngineManagerEJB implements DomDataEngineManager{

	DomMessageManager messageManager=new DomMessageManager();

	public void setDebug(boolean debug){
		this.debug=debug;
	}

	public void setDebugWriter(PrintWriter pw){
		// A null writer is ignored, keeping the previous one.
		if(pw!=null) debugWriter=pw;
	}

	/**
	 * Reads conn at call time, so each call builds a new repository on whatever connection is then
	 * set.
	 */
	public void initialize() throws ResourceAllocationException {
		ManagerRepository mr=new DomDbManagerRepository(conn);
		((DomDbManagerRepository)mr).setStandalone(true);
		messageManager.setManagerRepository(mr);
		messageManager.setStandaloneMap(mr.readMessageQualifier());
	}

	public MessageManager getMessageManager() {
		return messageManager;
	}

	/**
	 * If initialize fails, the error is printed and the manager stays in its reset state.
	 */
	public void reloadDE(){
		this.messageManager.resetStandalone();
		try {
			initialize();
		} catch (ResourceAllocationException e) {
			e.printStackTrace();
		}
	}

	public boolean isIdentical(EJBObject ejb){ return true; }

	public Handle getHandle(){ return null; }

	public void remove(){}

	public Object getPrimaryKey(){ return null; }

	public EJBHome getEJBHome(){ return null; }
}
