/*
 * Assembles the record in the first input slot into a string and asks the data engine, looked up
 * through JNDI, whether that string is a duplicate for the current process within the configured
 * duration. It returns that answer as a Boolean. The duration comes from a plain string or from
 * property configuration.
 */
package zenvizo.transform;

import javax.naming.Context;
import javax.naming.InitialContext;

import zenvizo.process.ProcessMessage;
import zenvizo.process.ProcessRuntime;
import zenvizo.record.cci.DataEngine;
import zenvizo.record.cci.DomMappedRecord;
import zenvizo.server.deploy.ConfigProperty;

public class CheckDuplicate implements Transformer {

	/**
	 * Parsed with Long.parseLong on every call, so a non-numeric value only fails during
	 * transform, as a wrapped RuntimeException.
	 */
	String duration = "28800000"; // 8 heures

	public void setDuration(String d) {
		this.duration = d; 
	}

	public String getDuration() {
		return this.duration;
	}

	public Object transform(Object inputRef, Object outputRef) {
		// Expects an Object[] whose first element is a DomMappedRecord. These casts sit outside
		// the try, so a wrong shape throws ClassCastException unwrapped.
		Object[] param_in = (Object[])inputRef;
		DomMappedRecord dmr = (DomMappedRecord)param_in[0];
		String seg = (String)dmr.assemble();

		boolean ret = false;

		try {

			Context ctx = new InitialContext();
			DataEngine engine = (DataEngine) ctx.lookup("java:comp/env/services/dataEngine");
			
			ProcessRuntime pr = (ProcessRuntime) ctx.lookup("java:comp/env/services/processRuntime");
			// The process name comes from the first "processName" value of the "Environment"
			// message. It scopes the duplicate check to this process.
			ProcessMessage pm = pr.getMessage("Environment");
			DomMappedRecord environment = (DomMappedRecord) pm.getContent();
			String processName = (String)environment.getFirstValue("processName");

			long d = Long.parseLong(duration);
			ret = engine.isDuplicate(seg, processName, d, true);
		}
		catch(Exception e) {
			throw new RuntimeException(e);
		}

		return ret;
	}


	public void setDataEngine(DataEngine de) {
	}


	@Override
	public void configure(TransformerDefinition def) {
		Object conf = def.getConfiguration();
		// A plain string replaces the duration directly, without validation.
		if(conf instanceof String && conf != null) {
			duration = (String)conf;
		}
		else if(conf instanceof ConfigProperty[]) {
			try {ConfigProperty.configure(this, ((ConfigProperty[])conf), true);}catch(Exception e){}
		}
	}

}
