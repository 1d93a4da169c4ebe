/*
 * Generates Java source text for the runtime method that carries out one invoke activity of a
 * process. generate() writes a method named execInvoke plus the activity's sequence number. That
 * method checks that it is this activity's turn, opens an optional trace record, emits transport
 * code for the port type (jms, ejb, java or websrv), and routes every Throwable to one catch
 * block. printCall writes the shared call-and-result section, while printConfigure and the Axis
 * and CXF helpers add configuration, SOAP headers and attachments. Each helper looks up the port
 * and operation again from portName and operationName. The text they print uses variables such as
 * target, pars, stub, exec, start and provider that earlier emitted lines declare, so the order of
 * the helper calls in generate() must be kept.
 */
package zenvizo.process.bpel;

import java.io.PrintWriter;
import java.net.MalformedURLException;

import zenvizo.process.GenUtility;
import zenvizo.process.ProcessGenerator;
import zenvizo.server.deploy.ConfigProperty;
import zenvizo.util.ClassVersion;
import zenvizo.util.URLParser;


@ClassVersion(date={"02/06/2008", "09/10/2008", "30/09/2009", "15/03/2010",
	"10/05/2010", "24/08/2010", "15/10/2010",
	"15/12/2010", "07/03/2011", "12/04/2011", "27/04/2011", "06/06/2011",
	"12/12/2011", "15/05/2012",
	"08/06/2012", "20/03/2013", "25/11/2013", "29/04/2015", "10/11/2015", "26/10/2017",
	"01/12/2017", "04/10/2018", "16/01/2019", "11/06/2010", "23/06/2020"},
	reason={"New trace added for an invoke without return.",
	"For TcpIpConnector the timeout property management was added",
	"The creation of empty args for ejb/java/websrv was fixed",
	"For JMS, the messageId property is set after send from getJMSMessageID()",
	"Transaction support for java ports if they implement beginTransaction()",
	"For output ws attachments, the comment for the stub declaration was BAD and shadowed the next line.",
	"Management of the keep flag for the attachment and output messages",
	"Added UDDI lookup (getUddiBinding())",
	"For java ports, the constants in cpVals were not escaped",
	"Added checkRetry for an ejb/jdbc port which faults with java.rmi.NoSuchObjectException: no such object in table to tryOnceMore with a newly created provider",
	"Added for java: ports 2 properties, if present : portName, activityName",
	"Added for java and websrv ports GenUtility.setRuntimeValues() for runtime values from Environment",
	"It seems that for WebService if the provided url contained ${...} the provArg set was not properely done.",
	"added cep fireActivityStart(), fireActivityEnd()",
	"Added GenUtility.setRuntimeValues() for the SOAP header",
	"'Invoke lagging' trace relies on TRACE_INVOKE_LAGGING_RATE (in seconds) and TRACE_INVOKE_LAGGING_TYPE system properties",
	"Added GenUtility.setRuntimeValues() for websrv user and password",
	"Bug in GenUtility.setRuntimeValues() for websrv user and password, extra quotes added arround GenUtility.setRuntimeValues()",
	"The syntax of setHeader when a namesapce is set, was wrong",
	"Added stderr trace for webservice provider.",
	"Added support for CXF web service. Created separate methods for printing web service invokation.",
	"For a TCP port if the content is null a timeout exception is thrown to avoid a NullPointerException. Added the property sendOnly.",
	"The last fixe, the test to throw a Receive timeout was done if getBestOutput() was null, or for a tcp port is never null as it's the return of the invoke method. A test was added to see if the sendOnly property is set.",
	"For websrv ports and shared resource, printConfigure() will not add the port ConfigProperty properties as they were already set by ProcessContext.getProvider() from the ServiceResource",
	"Addapted for the JAXWS web service calls."}
)
public class Invoke extends Activity {
	// Port name as defined in the process definitions; every generator method resolves the Port
	// through process.getDefinitions().getPort with it.
	String portName;
	// Operation name looked up with port.getOperation; the operation supplies the input and output
	// message names, signature, parameter types and flags.
	String operationName;
	// Correlations for this invoke. Entries with pattern "in" or "in-out" and initiate set emit
	// initializeCorrelation on the input message before the call; "out" or "in-out" entries do the
	// same on the output message after it. Null emits neither.
	Correlation [] correlation;

	public Invoke() {
	}

	public void setPortName(String val) {
		portName=val;
	}

	public String getPortName() {
		return(portName);
	}

	public void setOperationName(String val) {
		operationName=val;
	}

	public String getOperationName() {
		return(operationName);
	}

	// Keeps the caller's array reference as is, so later changes to that array are seen at
	// generation time.
	public void setCorrelation(Correlation [] val) {
		correlation=val;
	}

	public Correlation[] getCorrelation() {
		return(correlation);
	}

	// Writes the whole execInvoke method to out. The emitted body is a guard on the sequence, then
	// a commented-out check, then a trace record. After that comes a try block holding the
	// transport-specific call, then a catch that closes the trace and reports the error.
	// Correlation setup, a scope timer and incrementSequence follow. For ejb: URIs the try/catch
	// sits inside a retry loop.
	public void generate(PrintWriter out, Process process)
		throws Exception {
		// The sequence number serves three purposes: the method-name suffix, the value compared
		// with the runtime sequence, and the number attached to emitted faults.
		int sn=getSequenceNumber();

		out.println();
		out.println("	// Invoke " + getName());
		out.println("	void execInvoke" + sn + "() throws FaultException {");
		out.println("		int realSeq=getSequence();");
		out.println("		if(stderrTrace>0)");
		out.println("			traceActivity(\"Execute "+getClass().getName()+" seq "
			+ sn +", real seq \"+realSeq);");
		// The emitted method does nothing unless the runtime sequence equals this number. For
		// example, with sn 7 and getSequence() returning 6 it returns at once, so only the
		// activity whose turn it is runs.
		out.println("		if(realSeq!=" + sn + ")");
		out.println("			return;");
		out.println("		boolean commentedOut=isCommentedOut(\""
			+ getName() + "\", " + getCommentOut() + ");");
		// A commented-out activity is dropped from the executed list and the sequence is advanced,
		// so the next activity can still run even though this one is skipped.
		out.println("		if(commentedOut) {");
		out.println("			removeExecutedActivity(realSeq);");
		out.println("			incrementSequence();");
		out.println("			return;");
		out.println("		}");

		// The port type picks the transport branch below, and the port URI picks the ejb retry
		// loop and java transaction handling.
		Port	port=process.getDefinitions().getPort(getPortName());
		Operation op=port.getOperation(getOperationName());

		int parentSeq=getParentActivitySequence();
		// exec is only created when a trace session exists. Every later emitted use checks
		// exec!=null and sets it to null after toXml, so the record is written at most once.
		out.println("		ExecInvoke exec=null;");
		out.println("		if(traceSession!=null) {");
		out.println("			exec=(ExecInvoke) traceSession.createExecRecord(ExecInvoke.class);");
		// With an input message, the trace record starts with that message's current runtime
		// content; without one it gets null.
		if(op.getBestInput()!=null)
			out.println("			exec.fill(" + parentSeq + ", "
				+ sn + ", \"" + getName() + "\", \""
				+ portName + "\", \"" + operationName
				+ "\", context.getMessage(\"" + op.getBestInput() + "\"));");
		else	out.println("			exec.fill(" + parentSeq + ", "
				+ sn + ", \"" + getName() + "\", \""
				+ portName + "\", \"" + operationName
				+ "\", null);");
		out.println("		}");

		// start is taken before any message assembly, so the lagging trace and recordInvoke
		// measure assembling plus calling.
		out.println("		long start=System.currentTimeMillis();");
		out.println("		zenvizo.cep.event.ExecutionEvent execEvt=null;");
		// provider is declared outside the try so the catch block can still end the transaction on
		// it.
		out.println("		Object provider=null;");


		// For ejb: URIs the try/catch is wrapped in a do loop that runs while tryOnceMore is true.
		// The loop closes after the catch, further down.
		if(port.getUri().startsWith("ejb:")) {
			out.println("		boolean tryOnceMore=false;");
			out.println("		do {");
		}

		out.println("		try {");

		// A fault already pending on the stack element is rethrown inside the try, so it follows
		// the same catch path as a failed call.
		out.println("			if(stackElement.getFault()!=null)");
		out.println("				throw stackElement.getFault();");

		Message msg;
		// Input-side correlation is only emitted when the operation has an input message and
		// correlations are set.
		if(op.getBestInput()!=null && correlation!=null) {
			msg=process.getDefinitions().getMessage(op.getBestInput());
			CorrelationMap [] cm=msg.getCorrelationMap();

			for(int i=0;i<correlation.length;i++) {
				// Skips correlations whose pattern is neither "in" nor "in-out"; a null pattern is
				// skipped too, since the literal is the receiver of equals.
				if(("in".equals(correlation[i].getPattern())
					|| "in-out".equals(correlation[i].getPattern()))
					== false)
					continue;
				if(correlation[i].getInitiate()==true) {
					String actCor=correlation[i].getCorrelationSetName();
					// One initializeCorrelation call is emitted for each correlation map entry of
					// the input message whose set name matches. Two matching entries give two
					// calls.
					for(int j=0;j<cm.length;j++) {
						if(cm[j].getCorrelationSetName().equals(actCor)==false)
							continue;
						out.println("			dispatcher.initializeCorrelation(context.getMessage(\""
							+op.getBestInput()
							+"\"),\""+actCor+"\",\"" + cm[j].getTransformer()+"\",true);");
					}
				}
			}
		}

		// JMS branch: sends the input message as a JMS message, or hands it to a named message
		// writer as a chunk.
		if(port.getType().equals("jms")) {
			String msgWriter=op.getMessageWriter();
			// A writer name made only of blanks is treated as no writer.
			if(msgWriter!=null && msgWriter.trim().length()==0)
				msgWriter=null;
			out.println("			NormalizedMessage nm=context.getMessage(\""+op.getBestInput()+"\");");
			out.println("			if((stderrTrace&2)==2)");
			out.println("				traceActivity(\"Execute arg \"+nm);");

			// With validation on, a validation failure becomes a MessageContentException named
			// "validate-" plus the input message name. The trace record is closed with that
			// message before the throw, and exec is nulled so the catch block does not fill it a
			// second time.
			if(op.getValidate()==true) {
				out.println("			try {");
				out.println("				nm.validate();");
				out.println("			} catch (Exception vx) {");
				out.println("				MessageContentException fx=new MessageContentException(\"validate-"
					+op.getBestInput()
		                        +"\", " + sn + ", vx.toString());");
				out.println("				fx.initCause(vx);");
				out.println("				if(exec!=null) {");
				out.println("					exec.endFill(nm,fx);");
				out.println("					exec.toXml();");
				out.println("					exec=null;");
				out.println("				}");
				out.println("				throw fx;");
				out.println("			}");
			}

			out.println("			JmsMessageContext jms=(JmsMessageContext) context.getProvider(\""
				+ port.getName() + "\",\"" + port.getUri() + "\");");
			// Without a writer, the normalized message is exported to a javax.jms.Message through
			// the JMS context and sent. GenUtility.setMessageId then copies the message id back
			// onto the normalized message.
			if(msgWriter==null) {
				out.println("			javax.jms.Message msg=(javax.jms.Message) nm.getExportedContent(jms,this);");
				// assembled splits the lagging trace into assembling time (assembled minus start)
				// and sending time (sent minus assembled).
				out.println("			long assembled=System.currentTimeMillis();");
				out.println("			execEvt=fireActivityStart(\""+ getName()+"\",start);");
				out.println("			jms.sendMessage(msg);");
				out.println("			GenUtility.setMessageId(nm,msg);");
				out.println("			try {");
				// Lagging trace: the rate property is in seconds, so "2" gives 2000 ms. If the
				// type property is set and differs, ignoring case, from this port type, lagging
				// becomes 0 and nothing is traced. Otherwise a trace is printed when sent-start
				// exceeds the limit. Throwable is caught so a bad number never fails the invoke.
				out.println("				if (System.getProperty(\"TRACE_INVOKE_LAGGING_RATE\")!=null) {");
				out.println("					long lagging=Long.parseLong(System.getProperty(\"TRACE_INVOKE_LAGGING_RATE\"))*1000;");
				out.println("					if (System.getProperty(\"TRACE_INVOKE_LAGGING_TYPE\")!=null");
				out.println("						&& !\"" + port.getType() + "\".equalsIgnoreCase(System.getProperty(\"TRACE_INVOKE_LAGGING_TYPE\")))");
				out.println("						lagging=0;");
				out.println("					long sent=System.currentTimeMillis();");
				out.println("					if(lagging>0 && sent-start>lagging)");
				// These prints build one string literal across several calls. The escaped quotes
				// close and reopen the emitted string around the runtime arithmetic, so the pieces
				// must stay in this order.
				out.print("						traceActivity(\"Invoke lagging - ");
				out.print(port.getType()+" in ");
				out.print(getProcess().getName()+" "+getName()+"("+sn+") : ");
				out.print("assembling \"+(int) (assembled-start)+\" sending");
				out.print(" \"+(int) (sent-assembled)+\" all \"+(int) ");
				out.println("(sent-start)+\" (ms.)\");");
				out.println("				}");
				out.println("			} catch (Throwable ignore) { }");
			} else if(port.getOperation().length==1) {
				out.println("			jms.setMessageWriter(\""+msgWriter+"\");");
				out.println("			jms.sendChunk(nm);");
			} else {
				out.println("			jms.setMessageWriter(\""+msgWriter+"\", \""+op.getName()+"\");");
				out.println("			jms.sendChunk(nm, \""+op.getName()+"\");");
			}
			// addHistory refers to the msg variable, which is declared only in the branch without
			// a writer.
			if(msgWriter==null)
				out.println("			addHistory(msg);");

			out.println("			if(exec!=null) {");
			if(msgWriter==null) {
				// Unless the content is a BlobContainer, the message is exported again before the
				// trace record is filled. The JMS body is cleared after being recorded.
				out.println("				if(nm!=null && nm.getContent() instanceof BlobContainer == false)");
				out.println("					msg=(javax.jms.Message) nm.getExportedContent(jms,this);");
				out.println("				exec.endFill(msg);");
				out.println("				msg.clearBody();");
			} else	out.println("				exec.endFill(nm);");
			out.println("				exec.toXml();");
			out.println("				exec=null;");
			out.println("			}");
			out.println("			fireActivityEnd(execEvt, null);");

		} else if(port.getType().equals("ejb")) {
			String homeName=(String) ConfigProperty.getValue("home", port.getConfigProperty());
			String remoteName=(String) ConfigProperty.getValue("remote", port.getConfigProperty());

			String [] parsType=op.getParametersType();

			// When the operation has no parameter types, no pars variable is emitted; printCall
			// only refers to pars when parsType is non-null.
			if(parsType!=null) {
				String args=op.getBestInput();
				String sign=op.getSignature();

				out.println("			NormalizedMessage inm=context.getMessage(\""
					+ args + "\");");
				out.println("			Object pars = null;");
				out.println("			if(inm != null) {");
				out.println("				pars=inm.getContent();");
				out.println("				if(pars instanceof BlobContainer)");
				// If the first parameter type is String, BlobContainer content is exported as a
				// String; otherwise it is exported with a null target type. A missing input
				// message gets arguments built by createEmptyArgs from the signature.
				if("java.lang.String".equals(parsType[0]))
					out.println("					pars=inm.getExportedContent(String.class,this);");
				else	out.println("					pars=inm.getExportedContent(null,this);");
				out.println("			}");
				out.println("			else");
				out.println("				pars=NormalizedMessage.createEmptyArgs(\"" + sign+"\",context);");
			}
			// Home-interface calls look the home up in JNDI. The name is the URI after "ejb:", cut
			// after the next colon if there is one. For example, "ejb:app:OrderHome" gives
			// "app:OrderHome", the colon is at 3, so the lookup is java:comp/env/OrderHome.
			if("home".equals(op.getIntf())) {
				String jndi=port.getUri().substring(4);

				if(jndi.indexOf(":")>0) jndi=jndi.substring(jndi.indexOf(":")+1);
				// For the two URI prefixes tested here, the lookup result goes through
				// PortableRemoteObject.narrow; other prefixes use a plain cast.
				if(port.getUri().startsWith("ejb:ibm") || port.getUri().startsWith("ejb:bea"))
					out.println("			"+homeName+" target = (" + homeName + ") " +
						"javax.rmi.PortableRemoteObject.narrow(context.getInitialContext().lookup(\"java:comp/env/" +
						jndi +"\"), "+homeName+".class);");
				else	out.println("			"+homeName+" target = (" + homeName + ") " +
						"context.getInitialContext().lookup(\"java:comp/env/" +
						jndi + "\");");
				out.println("			provider = target;");
			} else {
				out.println("			"+remoteName+" target = (" +
					remoteName + ") context.getProvider(\"" +
					port.getName() + "\",\"" + port.getUri() + "\");");
				out.println("			provider = target;");
			}

			// The start event is fired just before the call, so the event covers the call itself
			// and not argument assembly.
			out.println("			execEvt=fireActivityStart(\"" + getName() + "\", start);");
			printCall(out, process,parsType);
			out.println("			try {");
			out.println("				if (System.getProperty(\"TRACE_INVOKE_LAGGING_RATE\")!=null) {");
			out.println("					long lagging=Long.parseLong(System.getProperty(\"TRACE_INVOKE_LAGGING_RATE\"))*1000;");
			out.println("					if (System.getProperty(\"TRACE_INVOKE_LAGGING_TYPE\")!=null");
			out.println("						&& !\"" + port.getType() + "\".equalsIgnoreCase(System.getProperty(\"TRACE_INVOKE_LAGGING_TYPE\")))");
			out.println("						lagging=0;");
			out.println("					long sent=System.currentTimeMillis();");
			out.println("					if(lagging>0 && sent-start>lagging)");
			out.print ("						traceActivity(\"Invoke lagging - ");
			out.print(port.getType()+" in ");
			out.print(getProcess().getName()+" "+getName()+"("+sn+") : \"+");
			out.println("(int) (sent-start)+\" (ms.)\");");
			out.println("				}");
			out.println("			} catch (Throwable ignore) { }");
			out.println("			fireActivityEnd(execEvt,null);");
		} else if(port.getType().equals("java")) {
			// Java branch: the target is an instance of the class named in the URI, or a new
			// instance when the operation creates one.
			String [] parsType=op.getParametersType();

			if(parsType!=null) {
				String args=op.getBestInput();
				String sign=op.getSignature();

				out.println("			NormalizedMessage inm=context.getMessage(\""
					+ args + "\");");
				out.println("			Object pars = null;");
				out.println("			if(inm != null) {");
				out.println("				pars=inm.getContent();");
				out.println("				if(pars instanceof BlobContainer)");
				if("java.lang.String".equals(parsType[0]))
					out.println("					pars=inm.getExportedContent(String.class,this);");
				else	out.println("					pars=inm.getExportedContent(null,this);");
				out.println("			}");
				out.println("			else");
				out.println("				pars=NormalizedMessage.createEmptyArgs(\"" + sign+"\",context);");
			}
			// For createInstance no target is declared; printCall loads and constructs the class
			// and registers the result as the port's provider.
			if(op.getCreateInstance()==true) {
			} else {
				// The class name is the URI after the five-character "java:" prefix. For example,
				// "java:a.b.Foo" gives a.b.Foo, used both as the declared type and as the cast.
				String uri=port.getUri().substring(5);
				out.println("			"+uri+" target = (" +
					port.getUri().substring(5)
					+ ") context.getProvider(\""
                                	+ port.getName() + "\", \"" + port.getUri()
                                	+ "\");");
				out.println("			provider = target;");
				// The TCP connector is set up from the port properties only while isConfigured()
				// is false. maxExchanges is inserted as raw code, while the header, footer and
				// character-set strings are escaped as literals.
				if("zenvizo.process.TcpIpConnector".equals(uri)) {
					out.println("			if(target.isConfigured()==false) {");
					out.println("				target.setPortName(\""+port.getName()+"\");");
					String val=(String) ConfigProperty.getValue("maxExchanges", port.getConfigProperty());
					if(val!=null)
					out.println("				target.setMaxExchanges("+val+");");
					val=(String) ConfigProperty.getValue("removeHeader", port.getConfigProperty());
					if(val!=null)
					out.println("				target.setRemoveHeader(\""+GenUtility.escapeStringConstant(val)+"\");");
					val=(String) ConfigProperty.getValue("removeFooter", port.getConfigProperty());
					if(val!=null)
					out.println("				target.setRemoveFooter(\""+GenUtility.escapeStringConstant(val)+"\");");
					String cs=(String) ConfigProperty.getValue("characterSet", port.getConfigProperty());
					if(cs!=null)
		out.println("				target.setCharacterSet(\""+GenUtility.escapeStringConstant(cs)+"\");");
					val=(String) ConfigProperty.getValue("timeout", port.getConfigProperty());
					// The timeout is emitted only when it parses as an int; any other value is
					// dropped without a message.
					if(val!=null) {
						try {
							Integer.parseInt(val);
						out.println("				target.setTimeout("+val+");");
						} catch (Exception ignore) { }
					}
					val=(String) ConfigProperty.getValue("sendOnly", port.getConfigProperty());
					// sendOnly is only applied for the exact string "true". printCall checks the
					// same property to skip building the output message.
					if("true".equals(val))
						out.println("				target.setSendOnly(true);");
					out.println("			}");
				} else if("zenvizo.process.eics.EICSConnector".equals(uri)) {
					out.println("			if(target.isConfigured()==false) {");
					out.println("				target.setIcName(\""+(String) ConfigProperty.getValue("icName", port.getConfigProperty())+"\");");
					out.println("				target.setMethodName(\""+(String) ConfigProperty.getValue("methodName", port.getConfigProperty())+"\");");
					out.println("			}");
				} else {
					// Any other class is set up with printConfigure, which passes all non-blank
					// port properties plus portName and activityName.
					printConfigure(out, port);
				}
			}
			out.println("			execEvt=fireActivityStart(\""+ getName()+"\", start);");
			printCall(out, process,parsType);
			out.println("			try {");
			out.println("				if (System.getProperty(\"TRACE_INVOKE_LAGGING_RATE\")!=null) {");
			out.println("					long lagging=Long.parseLong(System.getProperty(\"TRACE_INVOKE_LAGGING_RATE\"))*1000;");
			out.println("					if (System.getProperty(\"TRACE_INVOKE_LAGGING_TYPE\")!=null");
			out.println("						&& !\"" + port.getType() + "\".equalsIgnoreCase(System.getProperty(\"TRACE_INVOKE_LAGGING_TYPE\")))");
			out.println("						lagging=0;");
			out.println("					long sent=System.currentTimeMillis();");
			out.println("					if(lagging>0 && sent-start>lagging)");
			out.print ("						traceActivity(\"Invoke lagging - ");
			out.print(port.getType()+" in ");
			out.print(getProcess().getName()+" "+getName()+"("+sn+") : \"+");
			out.println("(int) (sent-start)+\" (ms.)\");");
			out.println("				}");
			out.println("			} catch (Throwable ignore) { }");
			out.println("			fireActivityEnd(execEvt,null);");
		} else if(port.getType().equals("websrv")) {
			// The subtype selects the stub style: SOAP_CXF, SOAP_JAXWS, or the Axis path for
			// anything else. The "port" property gives the type name used to declare target.
			boolean isCxf="SOAP_CXF".equals(port.getSubType());
			boolean isJaxws="SOAP_JAXWS".equals(port.getSubType());

			ConfigProperty [] cp=port.getConfigProperty();
			String portName=(String) ConfigProperty.getValue("port", cp);

			String [] parsType=op.getParametersType();


			if(parsType!=null) {
				String args=op.getBestInput();
				String sign=op.getSignature();

				out.println("			NormalizedMessage inm=context.getMessage(\""
					+ args + "\");");
				out.println("			Object pars = null;");
				out.println("			if(inm != null) {");
				out.println("				pars=inm.getContent();");
				out.println("				if(pars instanceof BlobContainer)");
				if("java.lang.String".equals(parsType[0]))
					out.println("					pars=inm.getExportedContent(String.class,this);");
				else	out.println("					pars=inm.getExportedContent(null,this);");
				// At trace level 2 the input arguments are also printed before the call.
				out.println("				if((stderrTrace&2)==2)");
				out.println("					traceActivity(\"invoke-in=[\"+objectToString(pars)+\"]\");");
				out.println("			}");
				out.println("			else");
				out.println("				pars=NormalizedMessage.createEmptyArgs(\"" + sign+"\",context);");
			}


			// The provider is chosen in this order: an explicit url property, then a uddi
			// property, then the port URI alone.
			Object val=ConfigProperty.getUsefulValue("url", cp);

			if(val==null) {
				val=ConfigProperty.getUsefulValue("uddi", cp);
				if(val==null) {
					// Provider key: the first three URI characters are dropped, then anything up
					// to the first slash found after position 0, and "ws:" is put back. For
					// example, "ws:dom/Svc" gives "dom/Svc", the slash is at 3, so the key is
					// "ws:Svc".
					String noDomain=port.getUri().substring(3);
					int slash=noDomain.indexOf("/");
					if(slash>0)
						noDomain=noDomain.substring(slash+1);
					noDomain="ws:"+noDomain;
					out.println("			"+portName+" target = (" + portName +
						") context.getProvider(\""
                                		+ port.getName() + "\",\"" + noDomain
                                		+ "\");");
				} else if("true".equals(val)) {
					cp=port.getConfigProperty();
					boolean coma=false;
					out.print("			String [] cpNames={");
					int i;
					// Both loops apply the same blank-value skip, which keeps cpNames[i] and
					// cpVals[i] matched.
					for(i=0;i<cp.length;i++) {
						String sval=null;
						if(cp[i].getConfigPropertyValue()!=null)
							sval=cp[i].getConfigPropertyValue().toString();

						if(sval==null || sval.trim().length()==0)
							continue;

						// The coma flag writes ", " before every element except the first.
						if(coma==false)
							coma=true;
						else	out.print(", ");
						out.print("\""+cp[i].getConfigPropertyName()+"\"");
					}
					out.println("};");
		
					coma=false;
					out.print("			String [] cpVals={");
					for(i=0;i<cp.length;i++) {
						String sval=null;
						if(cp[i].getConfigPropertyValue()!=null)
							sval=cp[i].getConfigPropertyValue().toString();

						if(sval==null || sval.trim().length()==0)
							continue;

						if(coma==false)
							coma=true;
						else	out.print(", ");
						out.print("\""+sval+"\"");
					}
					out.println("};");
		
					out.println("			String uddiUrl=getUddiBinding(cpNames,cpVals);");
					out.println("			"+portName+" target = null;");
					out.println("			if(uddiUrl==null)");
					out.println("				target = (" + portName +
						") context.getProvider(\""
                                		+ port.getName() + "\",\"" + port.getUri()
                                		+ "\");");
					out.println("			else {");
					out.println("				Object [] provArgs=new Object[1];");
					out.println("				provArgs[0]=uddiUrl;");
					out.println("				target = (" + portName +
						") context.getProvider(\""
                                		+ port.getName() + "\",\"" + port.getUri()
						+ "\",null,provArgs);");
					out.println("			}");
				}
			} else {
				// With a url, provArgs holds the url in slot 0 and, if sshDomainProxy is set, the
				// proxy in slot 1, so its size is 1 or 2.
				String ssh=(String)ConfigProperty.getUsefulValue("sshDomainProxy", cp);
				int	size=1;
				if(ssh!=null)
					size++;

				out.println("			Object [] provArgs=new Object["+size+"];");
				// A url starting with "${" is emitted as a setRuntimeValues call, which resolves
				// it when the process runs; any other url is emitted as a quoted literal.
				if(((String)val).startsWith("${")) {
					val="GenUtility.setRuntimeValues(\""+ val+ "\", false)";
					out.println("			provArgs[0]="+val+";");
				} else	out.println("			provArgs[0]=\""+val+"\";");
				if(ssh!=null)
					out.println("			provArgs[1]=\""+ssh+"\";");

				String noDomain=port.getUri().substring(3);
				int slash=noDomain.indexOf("/");
				if(slash>0)
					noDomain=noDomain.substring(slash+1);
				noDomain="ws:"+noDomain;
	
				out.println("			"+portName+" target = (" + portName +
					") context.getProvider(\""
                                       	+ port.getName() + "\",\"" + noDomain
					+ "\",null,provArgs);");
			}

			out.println("			if((stderrTrace&2)==2)");
			out.println("				traceActivity(\"provider=[\"+target+\"]\");");
			// Axis prepares the stub (which declares stub), sets headers, fires the start event
			// and calls. CXF configures the target first, then prepares, sets headers, fires and
			// calls. JAX-WS only configures and calls, so its execEvt is still null when
			// fireActivityEnd runs.
			if(isCxf==false && isJaxws==false) {
				printAxisPrepareCall(out, port);
				printAxisSoapHeader(out, port.getConfigProperty());
				out.println("			execEvt=fireActivityStart(\""+ getName()+"\", start);");
				printCall(out, process, parsType);
			} else if(isCxf) {
				printConfigure(out, port);
				printCxfPrepareCall(out, port);
				printCxfSoapHeader(out, port.getConfigProperty());
				out.println("			execEvt=fireActivityStart(\""+ getName()+"\", start);");
				printCall(out, process,parsType);
			} else if(isJaxws) {
				printConfigure(out, port);
				printCall(out, process,parsType);
			}
			out.println("			try {");
			out.println("				if (System.getProperty(\"TRACE_INVOKE_LAGGING_RATE\")!=null) {");
			out.println("					long lagging=Long.parseLong(System.getProperty(\"TRACE_INVOKE_LAGGING_RATE\"))*1000;");
			out.println("					if (System.getProperty(\"TRACE_INVOKE_LAGGING_TYPE\")!=null");
			out.println("						&& !\"" + port.getType() + "\".equalsIgnoreCase(System.getProperty(\"TRACE_INVOKE_LAGGING_TYPE\")))");
			out.println("						lagging=0;");
			out.println("					long sent=System.currentTimeMillis();");
			out.println("					if(lagging>0 && sent-start>lagging)");
			out.print ("						traceActivity(\"Invoke lagging - ");
			out.print(port.getType()+" in ");
			out.print(getProcess().getName()+" "+getName()+"("+sn+") : \"+");
			out.println("(int) (sent-start)+\" (ms.)\");");
			out.println("				}");
			out.println("			} catch (Throwable ignore) { }");
			out.println("			fireActivityEnd(execEvt, null);");

			// Both attachment helpers emit nothing when the operation has no output attachments.
			// JAX-WS ports take neither branch, as no stub variable is declared for them.
			if(isCxf==false && isJaxws==false)
				printAxisCheckAttachments(out, process, port);
			else if(isCxf)
				printCxfCheckAttachments(out, process, port);
		}

		// recordInvoke is reached only when the whole branch ran without throwing.
		out.println("			context.recordInvoke(\""+name+"\", start);");

		// Catching Throwable sends pending faults, call failures, validation errors and runtime
		// exceptions down one path.
		out.println("		} catch (Throwable ex) {");


		// oldTryOnceMore records whether this attempt was already a retry. checkRetry decides
		// whether to try again with the provider; if so, continue re-enters the do loop. A failure
		// on the retry is traced as a give-up and falls through to normal error handling.
		if(port.getUri().startsWith("ejb:")) {
			out.println("			boolean oldTryOnceMore=tryOnceMore;");
			out.println("			tryOnceMore=checkRetry(ex,\""+port.getName()+"\",\"" +port.getUri() + "\",tryOnceMore);");
			out.println("			if(tryOnceMore) {");
			out.println("				traceActivity(\"Invoke"+sn+" tryOnceMore \"+ex);");
			out.println("				continue;");
			out.println("			}");
			out.println("			else if(oldTryOnceMore)");
			out.println("				traceActivity(\"Invoke"+sn+" tryOnceMore failed twice, giving up !\");");
			out.println("			fireActivityEnd(execEvt,ex.toString());");
		}

		// At any trace level the stack trace is printed, and an open trace record is closed with
		// the exception.
		out.println("			if(stderrTrace>0)");
		out.println("				ex.printStackTrace();");
		out.println("			if(exec!=null) {");
		out.println("				exec.endFill(ex);");
		out.println("				exec.toXml();");
		out.println("				exec=null;");
		out.println("			}");

		// For java: ports the error is logged for the port. For the SQL subtype, logging and
		// rollback only happen when isSqlError(ex) is true.
		if(port.getUri().startsWith("java:")) {

			if("SQL".equals(port.getSubType()))
				out.println("			if(isSqlError(ex)==true) {");
			out.println("			logPortError(\""+port.getName()+"\",ex);");
			// Without a process transaction, the transaction begun in printCall is ended with
			// false. A failure there becomes a FaultException named "invoke-" plus the activity
			// name and is thrown instead of the original error.
			if(process.getTransacted()==false) {
				out.println("			if(provider!=null) {");
				out.println("				try {");
				out.println("					context.endTransaction(provider,false);");
				out.println("				} catch (Exception tx) {");
				out.println("					FaultException tfx=new FaultException(\"invoke-"+name
					+"\", " + sn + ", tx.toString());");
				out.println("					tfx.initCause(tx);");
				out.println("					throw tfx;");
				out.println("				}");
				out.println("			}");
			}
			if("SQL".equals(port.getSubType()))
				out.println("			}");
		}
		
		// The output message name is passed to processInvokeError only when it is non-empty.
		if(op.getBestOutput()!=null && op.getBestOutput().length()>0)	
			out.println("			processInvokeError(ex,\"" + name + "\", " + sn + ",\"" + op.getBestOutput() + "\");");
		else	out.println("			processInvokeError(ex,\"" + name + "\", " + sn + ");");

		out.println("		}");

		// Closes the retry loop opened for ejb: ports; a success resets tryOnceMore so the loop
		// ends.
		if(port.getUri().startsWith("ejb:"))
			out.println("		} while(tryOnceMore);");

		// Output-side correlation is emitted after the try/catch and works on the output message
		// that printCall added to the context.
		if(op.getBestOutput()!=null && correlation!=null) {
			msg=process.getDefinitions().getMessage(op.getBestOutput());

			for(int i=0;i<correlation.length;i++) {
				if(("out".equals(correlation[i].getPattern()) ||
					"in-out".equals(correlation[i].getPattern()))
					== false)
					continue;

				if(correlation[i].getInitiate()==true) {
					CorrelationMap [] cm=msg.getCorrelationMap();
					String actCor=correlation[i].getCorrelationSetName();
					for(int j=0;j<cm.length;j++) {
						if(cm[j].getCorrelationSetName().equals(actCor)==false)
							continue;

						out.println("			dispatcher.initializeCorrelation(context.getMessage(\""
							+ op.getBestOutput()+"\"),\""+actCor+"\",\""
							+ cm[j].getTransformer()+"\",true);");
					}
				}
			}
		}

		// If an enclosing scope has a timeout, code for that scope's timer is emitted before the
		// sequence advances.
		Scope sc=process.getParentScopeWithTimeout(this);
		if(sc!=null)
			ProcessGenerator.setTimer(out, sc.getSequenceNumber(), true, false, "		");

		// Advancing the sequence is what lets the next activity's guard pass.
		out.println("		incrementSequence();");
		out.println("	}");
	}

	// Writes the call itself and the handling of its result. It relies on target, pars, provider,
	// exec, start and, for ejb ports, tryOnceMore, all declared by code that generate() emitted
	// before calling it.
	void printCall(PrintWriter out, Process process, String [] parsType) throws Exception {
		Port port=process.getDefinitions().getPort(getPortName());
		Operation op=port.getOperation(getOperationName());

		// Reflection is used when any parameter type is primitive, and for every websrv call. The
		// reflective path calls GenUtility.invoke with the signature and pars as an Object array.
		boolean reflect=false;
		if(parsType!=null) {
			for(int i=0;i<parsType.length;i++) {
				if(GenUtility.isPrimitive(parsType[i])) {
					reflect=true;
					break;
				}
			}
			if(port.getType().equals("websrv"))
				reflect=true;
			// At trace level 2, an array argument is traced element by element, except byte[],
			// which is traced whole.
			out.println("			if((stderrTrace&2)==2 && pars!=null) {");
			out.println("				if(pars.getClass().isArray() && pars instanceof byte[]==false) {");
			out.println("					for(int count=0;count<Array.getLength(pars);count++)");
			out.println("						traceActivity(\"arg-invoke-in-\"+count+\"=\"+objectToString(Array.get(pars,count)));");
			out.println("				}");
			out.println("				else");
			out.println("					traceActivity(\"arg-invoke-in=\"+objectToString(pars));");
			out.println("			}");
		}

		// For java: ports with an existing target, a transaction is begun before the call; it is
		// ended after the call, or in the catch block.
		if(port.getUri().startsWith("java:") && op.getCreateInstance()==false) {
			out.println("			if(target!=null)");
			out.println("				context.beginTransaction(target,true);");
		}

		if(reflect==false) {
			// Direct construction loads the URI class through the context class loader and calls
			// newInstance with the arguments written below.
			if(op.getCreateInstance()==true && port.getUri().startsWith("java:")) {
				out.print("Object result=context.getClassLoader().loadClass(\""
					+ port.getUri().substring(5)
					+"\").newInstance(");
			} else	if(op.getBestOutput()==null && op.getCreateInstance()==false) {
				out.print("			target."+op.getMethodName()+"(");
			} else {
				out.print("			Object result=target."+op.getMethodName()+"(");
			}

			if(parsType!=null) {
			        // A single parameter whose input message URI does not start with "args:" is
			        // cast and passed whole. Otherwise element i is fetched with
			        // GenUtility.getAtIndex and cast to its wrap type; for two parameters that
			        // gives two such casts joined by a comma.
			        if(parsType.length==1 && process.getDefinitions().getMessage(op.getBestInput()).getUri().startsWith("args:")==false) {
			                out.print("("+parsType[0]+") pars");
			        } else	{
					for(int i=0;i<parsType.length;i++) {
				                if(i>0) out.print(", ");
	
				                out.print("("+GenUtility.getWrapType(parsType[i])+") GenUtility.getAtIndex(pars,"+i+")");
				        }
				}
			}

			out.println(");");

			// A successful ejb call clears tryOnceMore so the enclosing do loop ends.
			if(port.getUri().startsWith("ejb:")) {
				out.print("			tryOnceMore=false;");
			}
		} else {
			// On the reflective path, result is declared only when it will be used: for an output
			// message or a created instance.
			if(op.getBestOutput()!=null || op.getCreateInstance()==true)
				out.print("			Object result=");

			// Reflective construction finds a constructor from the simplified signature and passes
			// pars as its arguments.
			if(op.getCreateInstance()==true && port.getUri().startsWith("java:")) {
				out.println("GenUtility.getConstructor(\""
					+ port.getUri() + "\",\""
					+ GenUtility.simplifySignature(op.getSignature())
					+"\",context.getClassLoader())"
					+".newInstance((Object []) pars);");
			} else	out.println("			GenUtility.invoke(target, \"" + op.getSignature() + "\", (Object []) pars);");
		}

		// Without a process transaction, java: ports end the transaction with true after a
		// successful call. A failure while ending it is thrown as a FaultException.
		if(process.getTransacted()==false && port.getUri().startsWith("java:")) {
			out.println("			if(provider!=null)");
			out.println("				try {");
			out.println("					context.endTransaction(provider,true);");
			out.println("				} catch (Exception tx) {");
			out.println("					FaultException tfx=new FaultException(\"invoke-"+name
                                              +"\", " + getSequenceNumber() + ", tx.toString());");
                                out.println("					tfx.initCause(tx);");
                                out.println("					throw tfx;");
                                out.println("				}");
		}


		// The output message is built only when the operation has one and sendOnly is not "true";
		// otherwise the else branch below runs.
		if(op.getBestOutput()!=null && "true".equals(ConfigProperty.getValue("sendOnly", port.getConfigProperty()))==false) {
			out.println("			NormalizedMessage nm=new NormalizedMessage(\""+op.getBestOutput()+"\");");

			String uri;

			// uri here is the port URI minus five characters; only a java: port naming the TCP
			// connector class matches the test below.
			uri=port.getUri().substring(5);
			out.println("			nm.setContent(result);");

			if("zenvizo.process.TcpIpConnector".equals(uri)) {
				// The TCP connector path treats a null result as a receive timeout. Otherwise it
				// parses the raw result with the output message's URI and, when validation is on,
				// validates it the same way as JMS input.
				out.println("			if(nm.getContent()==null) {");
				out.println("				FaultException tfx=new FaultException(\"invoke-"+name
                                              +"\", " + getSequenceNumber() + ",\"Receive timeout\");");
				out.println("				throw tfx;");
				out.println("			}");

				Message outMsg=process.getDefinitions().getMessage(op.getBestOutput());
				uri=outMsg.getUri();

				out.println("			dispatcher.parse(nm,\""+uri+"\");");
				if(op.getValidate()==true) {
					out.println("			try {");
					out.println("				nm.validate();");
					out.println("			} catch (Exception vx) {");
					out.println("				MessageContentException fx=new MessageContentException(\"validate-"
						+op.getBestOutput()
			                        +"\", " + getSequenceNumber() + ", vx.toString());");
					out.println("				fx.initCause(vx);");
					out.println("				if(exec!=null) {");
					out.println("					exec.endFill(nm,fx);");
					out.println("					exec.toXml();");
					out.println("					exec=null;");
					out.println("				}");
					out.println("				throw fx; ");
					out.println("			}");
				}
			}

			// The result message is added to the context, then given its data URI when the process
			// defines one, then given the dispatcher's exec properties and the keep flag from its
			// message definition.
			out.println("			context.addMessage(nm);");

			if(process.getDataURI(op.getBestOutput(),false)!=null)
				out.println("			nm.setUri(\""+process.getDataURI(op.getBestOutput(),false)+"\");");

			out.println("			dispatcher.addExecProperties(nm);");
			Message omsg=process.getDefinitions().getMessage(op.getBestOutput());
			if(omsg.getKeep()==false)
				out.println("			nm.setKeep(false);");
			else	out.println("			nm.setKeep(true);");

			out.println("			if((stderrTrace&2)==2)");
			out.println("				traceActivity(\"	Execute result \"+nm);");
			out.println("			if(exec!=null) {");
			out.println("				exec.endFill(nm);");
			out.println("				exec.toXml();");
			out.println("				exec=null;");
			out.println("			}");
		} else {
			// A created instance is registered as the port's provider, so later invokes on this
			// port get it from context.getProvider.
			if(op.getCreateInstance()==true) {
				out.println("			context.addProvider(\""
					+ port.getName() + "\",result);");
			} else {
				out.println("			if((stderrTrace&2)==2)");
				out.println("				traceActivity(\"	Executed invoke\");");
				out.println("			if(exec!=null) {");
				out.println("				exec.endFill(null);");
				out.println("				exec.toXml();");
				out.println("				exec=null;");
				out.println("			}");
			}
		}
	}

	// Emits cpNames and cpVals arrays and the GenUtility.configure calls on target. Two properties
	// are appended: portName, the port's name, and activityName, this activity's name. For a
	// websrv url that URLParser rejects, only those two are emitted, because the port's own
	// properties are then treated as shared.
	private void printConfigure(PrintWriter out, Port port) {
		String type=port.getType();
		ConfigProperty cp[]=port.getConfigProperty();

		boolean shared=false;
		if(type.equals("websrv")) {
			String url=(String) ConfigProperty.getValue("url", cp);
			if(url!=null && url.trim().length()>0)
				try {
					URLParser parser=new URLParser(url);
				} catch (MalformedURLException mx) {
					shared=true;
				}
		}

		int	sz, idx;
		// The new array has two extra slots. The port's properties are copied into a new array, so
		// the port's own array is not changed by the appended entries.
		if(cp==null || shared==true) {
			sz=2;
			cp=new ConfigProperty[sz];
			idx=0;
		} else {
			sz=cp.length+2;
			idx=cp.length;
			ConfigProperty [] ncp=new ConfigProperty[sz];
			System.arraycopy(cp, 0, ncp, 0, cp.length);
			cp=ncp;
		}

		// idx++ on the first appended entry puts activityName in the last slot.
		cp[idx]=new ConfigProperty();
		cp[idx].setConfigPropertyName("portName");
		cp[idx++].setConfigPropertyValue(port.getName());
		cp[idx]=new ConfigProperty();
		cp[idx].setConfigPropertyName("activityName");
		cp[idx].setConfigPropertyValue(getName());

		boolean	coma=false;

		// Properties whose names start with "soap.header" are left out here; printCxfSoapHeader
		// emits them.
		String [] skip={ "soap.header" };
		out.print("			String [] cpNames={");
		for(int i=0;i<cp.length;i++) {
			String val=null;
			if(cp[i].getConfigPropertyValue()!=null)
				val=cp[i].getConfigPropertyValue().toString();

			// Both loops skip blank values and soap.header names in the same way, which keeps the
			// name and value arrays matched.
			if(val==null || val.trim().length()==0)
				continue;

			boolean doit=true;
			for(String sk:skip)
				if(cp[i].getConfigPropertyName().startsWith(sk)) {
					doit=false;
					break;
				}
			if(doit==false)
				continue;

			if(coma==false)
				coma=true;
			else	out.print(", ");
			out.print("\""+cp[i].getConfigPropertyName()+"\"");
		}
		out.println("};");

		coma=false;
		out.print("			String [] cpVals={");
		for(int i=0;i<cp.length;i++) {
			String val=null;
			if(cp[i].getConfigPropertyValue()!=null)
				val=cp[i].getConfigPropertyValue().toString();

			if(val==null || val.trim().length()==0)
				continue;

			boolean doit=true;
			for(String sk:skip)
				if(cp[i].getConfigPropertyName().startsWith(sk)) {
					doit=false;
					break;
				}
			if(doit==false)
				continue;

			// Values starting with "${" are emitted as unquoted setRuntimeValues calls; all other
			// values are escaped and quoted.
			if(val.startsWith("${")) {
				val="GenUtility.setRuntimeValues(\""+ val +"\", false)";

				if(coma==false)
					coma=true;
				else	out.print(", ");

				out.print(val);
			} else {
				val=GenUtility.escapeStringConstant(val,true);
				if(coma==false)
					coma=true;
				else	out.print(", ");

				out.print("\""+val+"\"");
			}
		}
		out.println("};");

		out.println("			boolean debugConfigure=false;");
		out.println("			if((stderrTrace&2)==2)");
		out.println("				debugConfigure=true;");
		// Debug output of configure is switched on only at trace level 2. The activity's sequence
		// number is then set as a separate string property.
		out.println("			GenUtility.configure(target,cpNames,cpVals,debugConfigure);");
		out.println("			GenUtility.configure(target,\"sequenceNumber\",\""+getSequenceNumber()+"\");");
	}

	// Needs header.namespace; without it nothing is written. With header.localname, one
	// SOAPHeaderElement gets one child per header.element property, named by the property type,
	// with a text value resolved at runtime. Without a localname, each such property becomes a
	// separate stub.setHeader call. Uses stub, so it must follow printAxisPrepareCall.
	void printAxisSoapHeader(PrintWriter out, ConfigProperty [] cp) {
		String val=(String) ConfigProperty.getUsefulValue("header.namespace", cp);
		if(val==null)
			return;
		String valn=(String) ConfigProperty.getUsefulValue("header.localname", cp);
		if(valn!=null) {
			out.println("			org.apache.axis.message.SOAPHeaderElement head=new org.apache.axis.message.SOAPHeaderElement(\""
				+ val +"\", \"" + valn + "\");");
			int j=0;
			for(int i=0;i<cp.length;i++) {
				if(cp[i].getConfigPropertyName().startsWith("header.element")) {
					val=cp[i].getConfigPropertyType();
					// j counts the children written so far, so the elem variable is declared on
					// the first child and only reassigned after that.
					if(j==0)
						out.print("			javax.xml.soap.SOAPElement ");
					else	out.print("			");
					j++;
					out.println("elem=head.addChildElement(\""+val+"\");");
					val=(String) cp[i].getConfigPropertyValue();
					val="GenUtility.setRuntimeValues(\""+ val
						+ "\", false)";
					out.println("			elem.addTextNode("+val+");");
				}
			}
			out.println("			stub.setHeader(head);");
		} else {
			for(int i=0;i<cp.length;i++) {
				if(cp[i].getConfigPropertyName().startsWith("header.element")) {
					String	hn=cp[i].getConfigPropertyType();
					String hv=(String) cp[i].getConfigPropertyValue();
					hv="GenUtility.setRuntimeValues(\""+ hv
						+ "\", false)";
					out.println("			stub.setHeader(\"" + val + "\", \""+hn+"\", "+hv+");");
				}
			}
		}
	}

	// Each soap.header property value is resolved at runtime and split, and parts 0 to 3 build one
	// header added to target. The headParts variable is declared only on the first match.
	void printCxfSoapHeader(PrintWriter out, ConfigProperty [] cp) {
		boolean declared=false;
		for(int i=0;i<cp.length;i++) {
			if(cp[i].getConfigPropertyName().startsWith("soap.header")==false)
				continue;
			String val=(String) cp[i].getConfigPropertyValue();
			val="GenUtility.setRuntimeValues(\""+ val
				+ "\", false)";
			if(declared==false) {
				out.print("			String [] ");
				declared=true;
			} else	out.print("			");
			out.println("headParts=zenvizo.port.cxf.SoapHeader.split("+val+");");
			out.println("			target.addSoapHeader(new zenvizo.port.cxf.SoapHeader(headParts[0],headParts[1],headParts[2],headParts[3]));");
		}
	}

	// Sets the outgoing username, and the password only when a username is set. Then sets the
	// attachment directory and adds each non-empty input attachment. DomRecord or String content
	// is sent as data; other content is restored as a BlobContainer and sent as a file; both are
	// tagged with the operation signature.
	void printCxfPrepareCall(PrintWriter out, Port port) {
		ConfigProperty [] cp=port.getConfigProperty();
		String	val=null;
		val=(String) ConfigProperty.getUsefulValue("outUsername", cp);
		if(val!=null) {
			val="GenUtility.setRuntimeValues(\""+ val
				+ "\", false)";
			out.println("			target.setOutUsername("+val+");");
			val=(String) ConfigProperty.getUsefulValue("outPassword", cp);
			if(val!=null) {
				val="GenUtility.setRuntimeValues(\""+ val
					+ "\", false)";
				out.println("			target.setOutPassword("+val+");");
			}
		}

		Operation op=port.getOperation(getOperationName());
		Attachment [] att=op.getInputAttachment();
		out.println("			target.setAttachmentDir(getProcessSessionDir());");
		for(int i=0;att!=null && i<att.length;i++) {
			// anm is declared on the first attachment and reused after that, so the emitted code
			// has one variable however many attachments there are.
			if(i==0)
				out.print("			NormalizedMessage ");
			else	out.print("			");
			out.println("anm=context.getMessage(\""+att[i].getMessageName()+"\");");
			out.println("			if(anm!=null && anm.getContent()!=null) {");
			out.println("				Object content=anm.getContent();");
			out.println("				if(content instanceof DomRecord || content instanceof String) {");
			out.println("					String doc=(String) anm.getExportedContent(null,this);");
			out.println("					target.addOutAttachmentData(doc, \""+op.getSignature()+"\");");
			out.println("				}");
			out.println("				else {");
			out.println("					BlobContainer bc=(BlobContainer) content;");
			out.println("					bc.fromStorage(this);");
			out.println("					String fn=bc.getAbsoluteFile();");
			out.println("					target.addOutAttachment(new zenvizo.port.cxf.OutAttachment(fn, \""+op.getSignature()+"\"));");
			out.println("				}");
			out.println("			}");
		}
	}

	// Always declares stub as target cast to the Axis stub type, since the headers and output
	// attachments use it. Returns early when there are no input attachments, no user and no
	// timeout. The password is only set with a user, and the timeout is inserted as raw code.
	void printAxisPrepareCall(PrintWriter out, Port port) {
		ConfigProperty [] cp=port.getConfigProperty();

		Operation op=port.getOperation(getOperationName());

		out.println("			zenvizo.server.resource.AxisStub stub=(zenvizo.server.resource.AxisStub) target;");

		if(op.getInputAttachment()==null &&
			ConfigProperty.getUsefulValue("user", cp)==null &&
			ConfigProperty.getUsefulValue("timeout", cp)==null)
			return;

		Object val=ConfigProperty.getUsefulValue("user", cp);
		if(val!=null) {
			val="GenUtility.setRuntimeValues(\""+ val
			+ "\", false)";
			out.println("			stub.setUsername("+val+");");
			val=ConfigProperty.getUsefulValue("password", cp);
			if(val!=null) {
				val="GenUtility.setRuntimeValues(\""+ val
					+ "\", false)";
				out.println("			stub.setPassword("+val+");");
			}
		}
		val=ConfigProperty.getUsefulValue("timeout", cp);
		if(val!=null)
			out.println("			stub.setTimeout("+val+");");

		Attachment [] att=op.getInputAttachment();
		for(int i=0;att!=null && i<att.length;i++) {
			if(i==0)
				out.print("			NormalizedMessage ");
			else	out.print("			");
			out.println("anm=context.getMessage(\""+att[i].getMessageName()+"\");");
			out.println("			if(anm!=null && anm.getContent()!=null) {");
			out.println("				Object content=anm.getContent();");
			out.println("				org.apache.axis.attachments.AttachmentPart ap=null;");
			// Text content becomes a text/plain DataHandler. Other content is restored as a
			// BlobContainer and wrapped as a file, with its file name set as the "name" MIME
			// header.
			out.println("				if(content instanceof DomRecord || content instanceof String) {");
			out.println("					String doc=(String) anm.getExportedContent(null,this);");
			out.println("					ap=new org.apache.axis.attachments.AttachmentPart(new javax.activation.DataHandler(doc,\"text/plain\"));");
			out.println("				}");
			out.println("				else {");
			out.println("					BlobContainer bc=(BlobContainer) content;");
			out.println("					bc.fromStorage(this);");
			out.println("					javax.activation.FileDataSource fds=new javax.activation.FileDataSource(new java.io.File(bc.getAbsoluteFile()));");
			out.println("					javax.activation.DataHandler dh=new javax.activation.DataHandler(fds);");
			out.println("					ap=new org.apache.axis.attachments.AttachmentPart();");
			out.println("					ap.setDataHandler(dh);");
			out.println("					ap.setMimeHeader(\"name\",bc.getFileName());");
			out.println("				}");
			out.println("				stub.addAttachment(ap);");
			out.println("			}");
		}
	}

	// Copies returned Axis attachments into the output attachment messages in order: aps[i] goes
	// to attachment i. A message missing from the context is created and added. anm is declared
	// here only when printAxisPrepareCall did not already declare it.
	private void printAxisCheckAttachments(PrintWriter out, Process process, Port port) {
		Operation op=port.getOperation(getOperationName());
		if(op.getOutputAttachment()==null)
			return;


		if(op.getOutputAttachment()!=null) {
			Attachment []	att=op.getOutputAttachment();

			out.println("			Object [] aps=stub.getAttachments();");


			out.println("			if(aps!=null && aps.length>0) {");
			for(int i=0;i<att.length;i++) {
				if(i==0 && op.getInputAttachment()==null)
					out.print("				NormalizedMessage ");
				else	out.print("				");
				out.println("anm=context.getMessage(\""+att[i].getMessageName()+"\");");
				out.println("				if(anm==null) {");
				out.println("					anm=new NormalizedMessage(\""+att[i].getMessageName()+"\");");
				out.println("					context.addMessage(anm);");
				out.println("				}");
				// The first attachment is guarded only by aps.length>0. Each later one gets its
				// own length check, so two defined attachments with one returned fill only the
				// first.
				if(i==0)
					out.print("				org.apache.axis.attachments.AttachmentPart ");
				else {
					out.println("				if(aps.length>"+i+") {");
					out.print("					");
				}
				
				out.println("ap=(org.apache.axis.attachments.AttachmentPart) aps["+i+"];");

				Message amsg=process.getDefinitions().getMessage(att[i].getMessageName());
				String uri=amsg.getUri();

				if(i>0)
					out.print("	");
				// Content is built from the attachment message's URI, and its keep flag is copied
				// from the message definition.
				out.println("				anm.createContent(\""+uri+"\",context,false,ap);");
				if(amsg.getKeep()==false)
					out.println("				anm.setKeep(false);");
				else	out.println("				anm.setKeep(true);");

				if(i>0)
					out.println("				}");
			}
			out.println("			}");
		}
	}

	// Same mapping as the Axis version, but the attachments are read as DataHandler objects from
	// target.getInAttachment.
	private void printCxfCheckAttachments(PrintWriter out, Process process, Port port) {
		Operation op=port.getOperation(getOperationName());
		if(op.getOutputAttachment()==null)
			return;


		if(op.getOutputAttachment()!=null) {
			Attachment []	att=op.getOutputAttachment();

			out.println("			Object [] aps=target.getInAttachment(target);");

			out.println("			if(aps!=null && aps.length>0) {");
			for(int i=0;i<att.length;i++) {
				if(i==0 && op.getInputAttachment()==null)
					out.print("				NormalizedMessage ");
				else	out.print("				");
				out.println("anm=context.getMessage(\""+att[i].getMessageName()+"\");");
				out.println("				if(anm==null) {");
				out.println("					anm=new NormalizedMessage(\""+att[i].getMessageName()+"\");");
				out.println("					context.addMessage(anm);");
				out.println("				}");
				// As in the Axis version, ap is declared for index 0, and each later index is
				// wrapped in its own aps.length check.
				if(i==0)
					out.print("				javax.activation.DataHandler ");
				else {
					out.println("				if(aps.length>"+i+") {");
					out.print("					");
				}
				
				out.println("ap=(javax.activation.DataHandler) aps["+i+"];");

				Message amsg=process.getDefinitions().getMessage(att[i].getMessageName());
				String uri=amsg.getUri();

				if(i>0)
					out.print("	");
				out.println("				anm.createContent(\""+uri+"\",context,false,ap);");
				if(amsg.getKeep()==false)
					out.println("				anm.setKeep(false);");
				else	out.println("				anm.setKeep(true);");

				if(i>0)
					out.println("				}");
			}
			out.println("			}");
		}
	}
}
