/*
 * Generates the Java source of one execReceive<n> method for a receive activity and prints it to
 * the given writer. The generated method acts only when the runtime sequence equals this
 * activity's number, then looks up the expected message in the context. If no usable message is
 * there yet, it either records work or correlation state and leaves with an "async" exit, or, in
 * memory, waits on a JMS provider kept in the context, bounded by an enclosing scope's time limit.
 * With a message in hand it records the receive, may validate it, clears receivedMessage and
 * advances the sequence.
 */
package zenvizo.process.bpel;

import java.io.PrintWriter;

import zenvizo.process.ProcessGenerator;
import zenvizo.server.deploy.ConfigProperty;
import zenvizo.util.ClassVersion;

@ClassVersion(date = { "02/04/2008","08/10/2010","22/06/2013","05/07/2016","27/12/2016" }, reason = {
	"The scope left timeout (if any) is used for the synchronous receive",
	"If stderr trace on second receive of a correlation type process -> nullPointer at trace printing",
	"Added receive duration recording : recordIO() in the Environment",
	"For jms synchronous, the provider JmsMessageContext is kept with the providers, which allows to chain several receive "
	+"and read non-durable topics by keeping the consumer",
	"When a JmsMessageContext is kept with the providers, the ProcessGenerator.setRuntimeJmsSelector() is called to set the runtime selector from the Environment, "
	+"so that its value can be changed."
})
public class Receive extends Activity {

	String portName, operationName;
	// interactive is also set to true by generate for a "work" port, so that value stays on this
	// object after generation.
	boolean createInstance, interactive;
	Correlation[] correlation;
	// Async mode is chosen when both this flag and the process's in-memory flag are false, or when
	// interactive is set.
	boolean inMemory;

	public void setPortName(String val) { portName=val;	}
	public String getPortName() { return portName; }
	public void setOperationName(String val) { operationName=val; }
	public String getOperationName() { return operationName; }
	public void setCreateInstance(boolean val) { createInstance=val; }
	public boolean getCreateInstance()  { return createInstance; }
	public void setInteractive(boolean val) { interactive=val; }
	public boolean getInteractive() { return interactive; }
	public void setCorrelation(Correlation[] val) { correlation=val; }
	public Correlation[] getCorrelation() { return correlation; }
	public void setInMemory(boolean val) { inMemory=val; }
	public boolean getInMemory() { return inMemory;	}

	// Precondition: the process definitions must hold the port named portName with the named
	// operation, since both lookups below are used directly.
	public void generate(PrintWriter out,Process process)
		throws Exception {
		int sn=getSequenceNumber();
		// -----  Part 1 : messages and receive execution
		out.println();
		out.println("	// Receive "+getName());
		out.println("	void execReceive"+sn+"() throws Exception {");
		// The generated guard makes the method return without effect unless the runtime sequence
		// is exactly sn.
		out.println("		int realSeq=getSequence();");
		out.println("		if(stderrTrace>0)");
		out.println("			traceActivity(\"Execute "+getClass().getName()+" seq "+sn+", real seq \"+realSeq);");
		out.println("		if(realSeq!="+sn+")");
		out.println("			return;");
		// A commented-out receive is dropped from the executed activities and the sequence is
		// advanced, so the next activity runs instead.
		out.println("		boolean commentedOut=isCommentedOut(\""+getName()+"\", "+getCommentOut()+");");
		out.println("		if(commentedOut) {");
		out.println("			removeExecutedActivity(realSeq);");
		out.println("			incrementSequence();");
		out.println("			return;");
		out.println("		}");

		String pn=getPortName();
		Port port=process.getDefinitions().getPort(pn);
		String on=getOperationName(),mn=null;
		boolean session=true;
		Operation oper=port.getOperation(on);
		// For ejb and websrv ports the operation's input message is expected and session stays
		// true; any other port type expects the output message with session false.
		if(port.getType().equals("ejb") || port.getType().equals("websrv"))
			mn=oper.getBestInput();
		else {
			// Opening : for a "work" port, request interactive processing
			if("work".equals(port.getType()))
				interactive=true;
			mn=oper.getBestOutput();
			session=false;
		}

		out.println("		if(stderrTrace>0)");
		out.println("			traceActivity(\"Execute receive "+getName()+" message "+mn+"\");");
		// Only in session mode can a missing message name end generation early: the emitted method
		// just advances the sequence and closes.
		if(mn==null && session) {
			out.println("		incrementSequence();");
			out.println("	};");
			return;
		}
		Message msg=process.getDefinitions().getMessage(mn);
		out.println("		NormalizedMessage nm=context.getMessage(\""+mn+"\");");
		out.println("		if((stderrTrace&2)==2)");
		out.println("			traceActivity(\"Received [\"+receivedMessage+\"] \"+nm);");
		String asyncMode="false";
		// Example: process not in memory and this receive not in memory gives "true"; both in
		// memory and not interactive gives "false".
		if(interactive || !process.getInMemory() && !getInMemory())
			asyncMode="true";
		out.println("		ExecReceive execRcv=null;");
		// In a flow with async mode, this printed if guards the trace-record block below, so the
		// record is only created once the expected message has arrived with content.
		if(isInFlow() && "true".equals(asyncMode))
			out.println("		if(nm!=null && nm.getContent()!=null && nm.getName().equals(receivedMessage))");
		out.println("		if(traceSession!=null) {");
		out.println("			execRcv=(ExecReceive) traceSession.createExecRecord(ExecReceive.class,"+sn+");");
		int parentSeq=getParentActivitySequence();
		out.println("			execRcv.fill("+parentSeq+", "+sn+", "
			+"\""+getName()+"\", \""+port.getName()+"\", \""+oper.getName()+"\", \""+mn+"\", "+asyncMode+");");
		out.println("			execRcv.toXml();");
		out.println("		}");
		// start is the value later passed to every recordIO call so receive durations are measured
		// from it.
		out.println("		long start=getDispatcher().getSessionInterruptionTime();");
		// The emitted test treats the message as not yet usable when it is absent, has no content,
		// or has a different name than receivedMessage while not replaying.
		out.println("		if(nm==null || (nm.getName().equals(receivedMessage)==false && isReplaying()==false) || nm.getContent()==null) {");
		out.println("			if((stderrTrace&2)==2) {");
		out.println("				traceActivity(\"Async exit : nm null \"+(nm==null));");
		out.println("			if(nm!=null)");
		out.println("				traceActivity(\"    wrong received message \"+(nm.getName().equals(receivedMessage)==false)"
			+"+\" replaying \"+isReplaying()+\" content null \"+(nm.getContent()==null));");
		out.println("		}");
		// The async branch always ends the emitted block by throwing ExitException("async"); the
		// else branch emits the in-memory JMS wait instead.
		if(interactive || (!process.getInMemory() && !getInMemory()) || process.getFirstReceive()==this) {
			if(interactive) {
				// When the grant for this activity has lastUser set, the emitted work item gets
				// autoNext and the current work permissions.
				Grant grant=process.getDefinitions().getSecurity().getGrant(getName(),null);
				out.println("			ActivityBacker ab=new ActivityBacker();");
				out.println("			ab.setProcess(\""+process.getName()+"\");");
				out.println("				ab.setProcessVersion(context.getVersion());");
				out.println("			ab.setActivity(\""+getName()+"\");");
				out.println("			ab.setSessid(context.getProcessId());");
				out.println("			ab.setUser(context.getWorkUser());");
				if(grant!=null && grant.getLastUser()) {
					out.println("			ab.setAutoNext(true);");
					out.println("			ab.setPermissions(context.getWorkPermissions());");
				}
				out.println("			ab.setDue(getTimeLimit("+sn+"));");
				out.println("			addHumanWork(ab,nm);");
				out.println("			context.recordIO(\""+name+"\", \"receive\", start);");
			}
			else if(process.getFirstReceive()==this) {
				out.println("			context.recordIO(\""+name+"\", \"receive\", start);");
				// For the first receive, a missing message while another one was received becomes
				// a CorrelationViolationException naming the expected message mn.
				out.println("			if(nm==null && receivedMessage!=null)");
				out.println("				throw new CorrelationViolationException(\""+getName()+"\", "+sn+","
					+" \"Wrong message, waiting "+mn+" got \"+receivedMessage);");
			}

			out.println("			throw new ExitException(\"async\");");
		} // end if interactive , ...
		else {
			// In memory 
			// Here is the part for JMS interaction directly by the receive

			out.println("			try {");

			// A fault already held by the stack element is rethrown before any wait starts.
			out.println("				if(stackElement.getFault()!=null)");
			out.println("					throw stackElement.getFault();");
			out.println("				updateReplay("+sn+");");
			// The JmsMessageContext is kept in the context under the port name; only the first
			// receive creates and configures it, later ones reuse it and only re-evaluate the
			// runtime selector.
			out.println("				JmsMessageContext jmc=(JmsMessageContext) context.getProvider(\""+port.getName()+"\");");
			out.println("				if(jmc==null) {");
			out.println("					jmc=new JmsMessageContext(context,\""+mn+"\");");
			out.println("					jmc.setMessageName(\""+msg.getUri()+"\");");
			
			ConfigProperty cp[]=port.getConfigProperty();
			if(cp!=null) {
				// An identity is emitted only when a userName property is configured on the port.
				String user=ConfigProperty.getStringValue("userName",cp);
				String pass=ConfigProperty.getStringValue("password",cp);
				if(user!=null)
					out.println("					jmc.setIdentity(\""+user+"\", \""+pass+"\");");
			}
			
			ProcessGenerator.configureJms(out,port,"jmc","					");
			out.println("					context.addProvider(\""+port.getName()+"\", jmc);");
			out.println("				}");
			// Already kept provider : evaluate the runtime selector
			out.println("				else {");
			ProcessGenerator.setRuntimeJmsSelector(out,"jmc","					");
			out.println("				}");
			out.println("				JmsPicker jpk = new JmsPicker();");
			out.println("				jpk.addJmsMessageContext(jmc);");

			// Without an enclosing scope with a timeout the wait is 5*60000 = 300000 ms; otherwise
			// it is the scope's time limit minus the current time, e.g. a limit 12 s ahead gives
			// 12000 ms.
			Scope tosc=process.getParentScopeWithTimeout(this);
			if(tosc==null) {
				out.println("				if((stderrTrace&2)==2)");
				out.println("					traceActivity(\"Wait to receive for 300s\");");
				out.println("				nm=jpk.receive(5*60000);");
			}
			else {
				out.println("				if((stderrTrace&2)==2)");
				out.println("					traceActivity(\"Wait to receive for \"+(getTimeLimit("
					+tosc.getSequenceNumber()+")-System.currentTimeMillis())/1000);");
				out.println("				nm=jpk.receive((int) (getTimeLimit("
					+tosc.getSequenceNumber()+")-System.currentTimeMillis()));");
			}

			out.println("				if((stderrTrace&2)==2)");
			out.println("					traceActivity(\"Received sync [\"+receivedMessage+\"]\"+nm);");
			out.println("				context.recordIO(\""+name+"\", \"receive\", start);");
			// A null result from the picker is treated as a timeout: the exec record is closed
			// with nulls and a ProcessTimeoutException is thrown.
			out.println("				if(nm==null) { ");
 			out.println("					if(execRcv!=null) {");
			out.println("						execRcv.endFill(null,null);");
			out.println("						execRcv.toXml();");
			out.println("					}");
			out.println("					throw new ProcessTimeoutException(\"timedout-receive-"+getName()+"\", "+sn+", \""+getName()+"\");");
			out.println("				} ");
			out.println("				else {");
 			// The message is renamed to mn before being stored, so later lookups by that name find
 			// it.
 			out.println("					nm.setName(\""+mn+"\");");
			out.println("					context.addMessage(nm);");
			out.println("					dispatcher.addExecProperties(nm);");


			// Initialize correlation sets
			if(correlation!=null) {
				Operation op=port.getOperation(getOperationName());
				for(int i=0; i<correlation.length; i++) {
					if(("in".equals(correlation[i].getPattern()) || "in-out".equals(correlation[i].getPattern()))
						&& correlation[i].getInitiate()) {
						CorrelationMap cm[]=msg.getCorrelationMap();
						String actCor=correlation[i].getCorrelationSetName();
						for(int j=0; j<cm.length; j++) {
							String cmCor=cm[j].getCorrelationSetName();
							if(cmCor.equals(actCor)) {
								out.println("					dispatcher.initializeCorrelation("
									+"context.getMessage(\""+op.getBestOutput()+"\"),"
									+"\""+actCor+"\",\""+cm[j].getTransformer()+"\",true);");
							}
						}
					}
				}
			}
			out.println("					if(execRcv!=null) {");
			out.println("						execRcv.endFill(nm,nm.getRawContent());");
			out.println("						execRcv.toXml();");
			out.println("					}");
			// Raw content is dropped only after the exec record has captured it.
			out.println("					nm.setRawContent(null);");
			Scope sc=process.getParentScopeWithTimeout(this);
			// When the enclosing scope has a timeout, a timer for that scope's sequence number is
			// emitted after the receive completes.
			if(sc!=null && sc.getTimeout()!=null)		
				ProcessGenerator.setTimer(out,sc.getSequenceNumber(),true,true,"					");

			out.println("				}");

			// Any failure during the wait becomes a FaultException named receive-<name> with the
			// cause kept; an existing FaultException is rethrown unchanged.
			out.println("			} catch (Exception ex) {");
			out.println("				FaultException fx=null;");
			out.println("				if(ex instanceof FaultException)");
			out.println("					fx=(FaultException) ex;");
			out.println("				else {");
			out.println("					fx=new FaultException(\"receive-"+name+"\", "+sn+", ex.toString());");
			out.println("					fx.initCause(ex);");
			out.println("				}");
			out.println("				throw fx;");
			out.println("			}");
		}
		out.println("		}");
		// This branch, shared by async and in-memory modes, runs when the message was already
		// present on entry.
		out.println("		else {");
		// both
		out.println("				context.recordIO(\""+name+"\", \"receive\", start);");
		out.println("			if(execRcv!=null) {");
		out.println("				execRcv.endFill(nm,nm.getRawContent());");
		out.println("				execRcv.toXml();");
		out.println("			}");
		out.println("			nm.setRawContent(null);");
		// Validation is emitted when the operation asks for it, except for an instance-creating
		// receive on a jms port; a failure becomes a MessageContentException recorded in execRcv.
		if(oper.getValidate() && !(getCreateInstance() && "jms".equals(port.getType()))) {
			port.getOperation(getOperationName());
			out.println("			try {");
			out.println("				nm.validate();");
			out.println("			} catch (Exception vx) {");
			out.println("				MessageContentException fx=new MessageContentException(\"validate-"+mn+"\", "+sn+", vx.toString());");
			out.println("				if(execRcv!=null) {");
			out.println("					execRcv.endFill(fx,null);");
			out.println("					execRcv.toXml();");
			out.println("				}");
			out.println("				fx.initCause(vx);");
			out.println("				throw fx; ");
			out.println("			}");
		}
		out.println("		}");
		// Clearing receivedMessage before advancing the sequence stops the next receive from
		// comparing against this message's name.
		out.println("		receivedMessage=null;");
		out.println("		incrementSequence();");
		out.println("	}");
	}
}
