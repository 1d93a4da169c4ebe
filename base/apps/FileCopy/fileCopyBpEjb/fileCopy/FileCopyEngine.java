package fileCopy;

import java.util.*;
import java.lang.reflect.Array;
import javax.jms.*;

import zenvizo.process.*;
import zenvizo.process.bpel.trace.*;
import zenvizo.record.cci.*;
import zenvizo.transform.Transformer;
import zenvizo.server.system.bpm.backer.*;

public class FileCopyEngine extends zenvizo.process.ProcessEngine implements zenvizo.process.ProcessEngineExecution {

	public FileCopyEngine(String name) {
		super(name);
	}

	public Object onMessage(NormalizedMessage nm) throws Exception {
		if(nm!=null) {
			context.addMessage(nm);
			receivedMessage=nm.getName();
			dispatcher.updateSequence(nm,this);
			if(stderrTrace>0)
				traceActivity("onMessage : "+nm.getName()+" content : "+(String) (nm.getContent()==null?"null":nm.getContent().getClass().getName()));
		}
		else if(stderrTrace>0)
			traceActivity("onMessage null ");
		execScope0();
		nm=context.getMessage("jeebop-bpm-reply");
		Object reply=null;
		if(nm!=null)
			reply=nm.getContent();
		return reply;
	}


	// Scope main
	void execScope0() throws Exception {
		int realSeq=getSequence();
		if(stderrTrace>0)
			traceActivity("Execute zenvizo.process.bpel.Scope seq 0, real seq "+realSeq);
		boolean commentedOut=isCommentedOut("main", false);
		if(commentedOut) {
			removeExecutedActivity(realSeq);
			if(realSeq<0 || realSeq>20)
				return;
			forceLocalSequence(0, 21);
			return;
		}
		if(realSeq<0 || realSeq>20)
			return;
		ExecEnterScope execEnter=null;
		if(traceSession!=null) {
			execEnter=(ExecEnterScope) traceSession.createExecRecord(ExecEnterScope.class);
			execEnter.fill(-1, 0, 20, "main");
			execEnter.toXml();
		}
		try {
			if(getSequence()==0) {
				context.scopeStarted(0);
				incrementSequence();
			}
			execSequence1();
			if(traceSession!=null) {
				ExecExitScope exec=(ExecExitScope) traceSession.createExecRecord(ExecExitScope.class);
			exec.setContextSequence(0);
			if(execEnter==null) {
				execEnter=(ExecEnterScope) traceSession.createExecRecord(ExecEnterScope.class);
				execEnter.fill(-1, 0, 20, "main");
			}
				exec.fill(execEnter,null);
				exec.toXml();
			}
			return;
		} catch (FaultException x) {
			recordScopeFault("main",x);
			x.printStackTrace();
			if(traceSession!=null) {
				ExecExitScope exec=(ExecExitScope) traceSession.createExecRecord(ExecExitScope.class);
			exec.setContextSequence(0);
				if(execEnter==null) {
					execEnter=(ExecEnterScope) traceSession.createExecRecord(ExecEnterScope.class);
					execEnter.fill(-1, 0, 20, "main");
				}
				exec.fill(execEnter,x);
				exec.toXml();
			}
				throw x;
		} catch (Exception x) {
			if(traceSession!=null) {
				ExecExitScope exec=(ExecExitScope) traceSession.createExecRecord(ExecExitScope.class);
			exec.setContextSequence(0);
				if(execEnter==null) {
					execEnter=(ExecEnterScope) traceSession.createExecRecord(ExecEnterScope.class);
					execEnter.fill(-1, 0, 20, "main");
				}
				exec.fill(execEnter,x);
				exec.toXml();
			}
			throw x;
		}
	}

	// Sequence steps
	void execSequence1() throws Exception {
		int realSeq=getSequence();
		if(stderrTrace>0)
			traceActivity("Execute zenvizo.process.bpel.Sequence seq 1, real seq "+realSeq);
		if(realSeq<1 || realSeq>20)
			return;
		boolean commentedOut=isCommentedOut("steps", false);
		if(commentedOut) {
			removeExecutedActivity(realSeq);
			forceSequence(21);
			return;
		}
		ExecEnterSequence execEnter=null;
		if(traceSession!=null) {
			execEnter=(ExecEnterSequence) traceSession.createExecRecord(ExecEnterSequence.class);
			execEnter.fill(0, 1, 20, "steps");
			execEnter.toXml();
		}
		if(getSequence()==1)
			incrementSequence();
		Exception error=null;
		try {
			updateTrace("outDir", -1, -1);
			checkAborted();
			setCurrentActivity("Assign");
			execAssign2();
			updateTrace("makeOut", -1, -1);
			checkAborted();
			setCurrentActivity("Invoke");
			execInvoke3();
			updateTrace("inbox", -1, -1);
			checkAborted();
			setCurrentActivity("Assign");
			execAssign4();
			updateTrace("makeIn", -1, -1);
			checkAborted();
			setCurrentActivity("Invoke");
			execInvoke5();
			updateTrace("inDir", -1, -1);
			checkAborted();
			setCurrentActivity("Assign");
			execAssign6();
			updateTrace("filter", -1, -1);
			checkAborted();
			setCurrentActivity("Assign");
			execAssign7();
			updateTrace("order", -1, -1);
			checkAborted();
			setCurrentActivity("Assign");
			execAssign8();
			updateTrace("list", -1, -1);
			checkAborted();
			setCurrentActivity("Invoke");
			execInvoke9();
			updateTrace("eachFile", -1, -1);
			checkAborted();
			setCurrentActivity("ForEach");
			execForEach10();
		} catch (Exception x) {
			error=x;
		}
		if(traceSession!=null) {
			ExecExitSequence exec=(ExecExitSequence) traceSession.createExecRecord(ExecExitSequence.class);
			exec.setContextSequence(10);
			if(execEnter==null) {
				execEnter=(ExecEnterSequence) traceSession.createExecRecord(ExecEnterSequence.class);
				execEnter.fill(0, 10, 20, "steps");
			}
			exec.fill(execEnter,error);
			exec.toXml();
		}
		if(error!=null)
			throw error;
	}

	// Assign outDir
	void execAssign2() throws Exception {
		int realSeq=getSequence();
		if(stderrTrace>0)
			traceActivity("Execute zenvizo.process.bpel.Assign seq 2, real seq "+realSeq);
		if(realSeq!=2)
			return;
		boolean commentedOut=isCommentedOut("outDir", false);
		if(commentedOut) {
			removeExecutedActivity(realSeq);
			incrementSequence();
			return;
		}
		if(stderrTrace>0)
			traceActivity("	Assign from constant:${zenvizo.base}/data/out to message-content:Dir");
		ExecAssign exec=null;
		if(traceSession!=null) {
			exec=(ExecAssign) traceSession.createExecRecord(ExecAssign.class);
		}
		incrementSequence();
		if(exec!=null) {
			zenvizo.process.bpel.Value inv=null;
			inv=new zenvizo.process.bpel.Value(2, "${zenvizo.base}/data/out", "content", null);
			zenvizo.process.bpel.Value outv=new zenvizo.process.bpel.Value(0, "Dir", "content", null);
			exec.fill(1, 2, "outDir", false, inv,outv);
		}
		NormalizedMessage to=context.getMessage("Dir");
		if(exec!=null)
			exec.setOut(to);
		if(to==null) {
			to=new NormalizedMessage();
			to.setName("Dir");
			to.setUri("java:java.lang.String");
			to.setKeep(true);
			context.addMessage(to);
		}
		to.setContent(zenvizo.transform.BaseTransformer._convertDefault_("${zenvizo.base}/data/out", null, null),-1,"null");
		if((stderrTrace&2)==2)
			traceActivity("\tAssign const '${zenvizo.base}/data/out' to 'Dir ");
		if(exec!=null) {
			exec.endFill(to);
			exec.toXml();
		}
	}

	// Invoke makeOut
	void execInvoke3() throws FaultException {
		int realSeq=getSequence();
		if(stderrTrace>0)
			traceActivity("Execute zenvizo.process.bpel.Invoke seq 3, real seq "+realSeq);
		if(realSeq!=3)
			return;
		boolean commentedOut=isCommentedOut("makeOut", false);
		if(commentedOut) {
			removeExecutedActivity(realSeq);
			incrementSequence();
			return;
		}
		ExecInvoke exec=null;
		if(traceSession!=null) {
			exec=(ExecInvoke) traceSession.createExecRecord(ExecInvoke.class);
			exec.fill(1, 3, "makeOut", "files", "mkdir", context.getMessage("Dir"));
		}
		long start=System.currentTimeMillis();
		zenvizo.cep.event.ExecutionEvent execEvt=null;
		Object provider=null;
		try {
			if(stackElement.getFault()!=null)
				throw stackElement.getFault();
			NormalizedMessage inm=context.getMessage("Dir");
			Object pars = null;
			if(inm != null) {
				pars=inm.getContent();
				if(pars instanceof BlobContainer)
					pars=inm.getExportedContent(String.class,this);
			}
			else
				pars=NormalizedMessage.createEmptyArgs("mkdir(java.lang.String)",context);
			zenvizo.port.file.FileUtil target = (zenvizo.port.file.FileUtil) context.getProvider("files", "java:zenvizo.port.file.FileUtil");
			provider = target;
			String [] cpNames={"portName", "activityName"};
			String [] cpVals={"files", "makeOut"};
			boolean debugConfigure=false;
			if((stderrTrace&2)==2)
				debugConfigure=true;
			GenUtility.configure(target,cpNames,cpVals,debugConfigure);
			GenUtility.configure(target,"sequenceNumber","3");
			execEvt=fireActivityStart("makeOut", start);
			if((stderrTrace&2)==2 && pars!=null) {
				if(pars.getClass().isArray() && pars instanceof byte[]==false) {
					for(int count=0;count<Array.getLength(pars);count++)
						traceActivity("arg-invoke-in-"+count+"="+objectToString(Array.get(pars,count)));
				}
				else
					traceActivity("arg-invoke-in="+objectToString(pars));
			}
			if(target!=null)
				context.beginTransaction(target,true);
			target.mkdir((java.lang.String) pars);
			if(provider!=null)
				try {
					context.endTransaction(provider,true);
				} catch (Exception tx) {
					FaultException tfx=new FaultException("invoke-makeOut", 3, tx.toString());
					tfx.initCause(tx);
					throw tfx;
				}
			if((stderrTrace&2)==2)
				traceActivity("	Executed invoke");
			if(exec!=null) {
				exec.endFill(null);
				exec.toXml();
				exec=null;
			}
			try {
				if (System.getProperty("TRACE_INVOKE_LAGGING_RATE")!=null) {
					long lagging=Long.parseLong(System.getProperty("TRACE_INVOKE_LAGGING_RATE"))*1000;
					if (System.getProperty("TRACE_INVOKE_LAGGING_TYPE")!=null
						&& !"java".equalsIgnoreCase(System.getProperty("TRACE_INVOKE_LAGGING_TYPE")))
						lagging=0;
					long sent=System.currentTimeMillis();
					if(lagging>0 && sent-start>lagging)
						traceActivity("Invoke lagging - java in FileCopy makeOut(3) : "+(int) (sent-start)+" (ms.)");
				}
			} catch (Throwable ignore) { }
			fireActivityEnd(execEvt,null);
			context.recordInvoke("makeOut", start);
		} catch (Throwable ex) {
			if(stderrTrace>0)
				ex.printStackTrace();
			if(exec!=null) {
				exec.endFill(ex);
				exec.toXml();
				exec=null;
			}
			logPortError("files",ex);
			if(provider!=null) {
				try {
					context.endTransaction(provider,false);
				} catch (Exception tx) {
					FaultException tfx=new FaultException("invoke-makeOut", 3, tx.toString());
					tfx.initCause(tx);
					throw tfx;
				}
			}
			processInvokeError(ex,"makeOut", 3);
		}
		incrementSequence();
	}

	// Assign inbox
	void execAssign4() throws Exception {
		int realSeq=getSequence();
		if(stderrTrace>0)
			traceActivity("Execute zenvizo.process.bpel.Assign seq 4, real seq "+realSeq);
		if(realSeq!=4)
			return;
		boolean commentedOut=isCommentedOut("inbox", false);
		if(commentedOut) {
			removeExecutedActivity(realSeq);
			incrementSequence();
			return;
		}
		if(stderrTrace>0)
			traceActivity("	Assign from constant:${zenvizo.base}/data/in to message-content:Dir");
		ExecAssign exec=null;
		if(traceSession!=null) {
			exec=(ExecAssign) traceSession.createExecRecord(ExecAssign.class);
		}
		incrementSequence();
		if(exec!=null) {
			zenvizo.process.bpel.Value inv=null;
			inv=new zenvizo.process.bpel.Value(2, "${zenvizo.base}/data/in", "content", null);
			zenvizo.process.bpel.Value outv=new zenvizo.process.bpel.Value(0, "Dir", "content", null);
			exec.fill(1, 4, "inbox", false, inv,outv);
		}
		NormalizedMessage to=context.getMessage("Dir");
		if(exec!=null)
			exec.setOut(to);
		if(to==null) {
			to=new NormalizedMessage();
			to.setName("Dir");
			to.setUri("java:java.lang.String");
			to.setKeep(true);
			context.addMessage(to);
		}
		to.setContent(zenvizo.transform.BaseTransformer._convertDefault_("${zenvizo.base}/data/in", null, null),-1,"null");
		if((stderrTrace&2)==2)
			traceActivity("\tAssign const '${zenvizo.base}/data/in' to 'Dir ");
		if(exec!=null) {
			exec.endFill(to);
			exec.toXml();
		}
	}

	// Invoke makeIn
	void execInvoke5() throws FaultException {
		int realSeq=getSequence();
		if(stderrTrace>0)
			traceActivity("Execute zenvizo.process.bpel.Invoke seq 5, real seq "+realSeq);
		if(realSeq!=5)
			return;
		boolean commentedOut=isCommentedOut("makeIn", false);
		if(commentedOut) {
			removeExecutedActivity(realSeq);
			incrementSequence();
			return;
		}
		ExecInvoke exec=null;
		if(traceSession!=null) {
			exec=(ExecInvoke) traceSession.createExecRecord(ExecInvoke.class);
			exec.fill(1, 5, "makeIn", "files", "mkdir", context.getMessage("Dir"));
		}
		long start=System.currentTimeMillis();
		zenvizo.cep.event.ExecutionEvent execEvt=null;
		Object provider=null;
		try {
			if(stackElement.getFault()!=null)
				throw stackElement.getFault();
			NormalizedMessage inm=context.getMessage("Dir");
			Object pars = null;
			if(inm != null) {
				pars=inm.getContent();
				if(pars instanceof BlobContainer)
					pars=inm.getExportedContent(String.class,this);
			}
			else
				pars=NormalizedMessage.createEmptyArgs("mkdir(java.lang.String)",context);
			zenvizo.port.file.FileUtil target = (zenvizo.port.file.FileUtil) context.getProvider("files", "java:zenvizo.port.file.FileUtil");
			provider = target;
			String [] cpNames={"portName", "activityName"};
			String [] cpVals={"files", "makeIn"};
			boolean debugConfigure=false;
			if((stderrTrace&2)==2)
				debugConfigure=true;
			GenUtility.configure(target,cpNames,cpVals,debugConfigure);
			GenUtility.configure(target,"sequenceNumber","5");
			execEvt=fireActivityStart("makeIn", start);
			if((stderrTrace&2)==2 && pars!=null) {
				if(pars.getClass().isArray() && pars instanceof byte[]==false) {
					for(int count=0;count<Array.getLength(pars);count++)
						traceActivity("arg-invoke-in-"+count+"="+objectToString(Array.get(pars,count)));
				}
				else
					traceActivity("arg-invoke-in="+objectToString(pars));
			}
			if(target!=null)
				context.beginTransaction(target,true);
			target.mkdir((java.lang.String) pars);
			if(provider!=null)
				try {
					context.endTransaction(provider,true);
				} catch (Exception tx) {
					FaultException tfx=new FaultException("invoke-makeIn", 5, tx.toString());
					tfx.initCause(tx);
					throw tfx;
				}
			if((stderrTrace&2)==2)
				traceActivity("	Executed invoke");
			if(exec!=null) {
				exec.endFill(null);
				exec.toXml();
				exec=null;
			}
			try {
				if (System.getProperty("TRACE_INVOKE_LAGGING_RATE")!=null) {
					long lagging=Long.parseLong(System.getProperty("TRACE_INVOKE_LAGGING_RATE"))*1000;
					if (System.getProperty("TRACE_INVOKE_LAGGING_TYPE")!=null
						&& !"java".equalsIgnoreCase(System.getProperty("TRACE_INVOKE_LAGGING_TYPE")))
						lagging=0;
					long sent=System.currentTimeMillis();
					if(lagging>0 && sent-start>lagging)
						traceActivity("Invoke lagging - java in FileCopy makeIn(5) : "+(int) (sent-start)+" (ms.)");
				}
			} catch (Throwable ignore) { }
			fireActivityEnd(execEvt,null);
			context.recordInvoke("makeIn", start);
		} catch (Throwable ex) {
			if(stderrTrace>0)
				ex.printStackTrace();
			if(exec!=null) {
				exec.endFill(ex);
				exec.toXml();
				exec=null;
			}
			logPortError("files",ex);
			if(provider!=null) {
				try {
					context.endTransaction(provider,false);
				} catch (Exception tx) {
					FaultException tfx=new FaultException("invoke-makeIn", 5, tx.toString());
					tfx.initCause(tx);
					throw tfx;
				}
			}
			processInvokeError(ex,"makeIn", 5);
		}
		incrementSequence();
	}

	// Assign inDir
	void execAssign6() throws Exception {
		int realSeq=getSequence();
		if(stderrTrace>0)
			traceActivity("Execute zenvizo.process.bpel.Assign seq 6, real seq "+realSeq);
		if(realSeq!=6)
			return;
		boolean commentedOut=isCommentedOut("inDir", false);
		if(commentedOut) {
			removeExecutedActivity(realSeq);
			incrementSequence();
			return;
		}
		if(stderrTrace>0)
			traceActivity("	Assign from constant:${zenvizo.base}/data/in to message-content:ListArgs[0]");
		ExecAssign exec=null;
		if(traceSession!=null) {
			exec=(ExecAssign) traceSession.createExecRecord(ExecAssign.class);
		}
		incrementSequence();
		if(exec!=null) {
			zenvizo.process.bpel.Value inv=null;
			inv=new zenvizo.process.bpel.Value(2, "${zenvizo.base}/data/in", "content", null);
			zenvizo.process.bpel.Value outv=new zenvizo.process.bpel.Value(0, "ListArgs", "content", "0");
			exec.fill(1, 6, "inDir", false, inv,outv);
		}
		NormalizedMessage to=context.getMessage("ListArgs");
		if(exec!=null)
			exec.setOut(to);
		if(to==null) {
			to=new NormalizedMessage();
			to.setName("ListArgs");
			to.setUri("args:list(java.lang.String,java.lang.String,java.lang.String)");
			to.setKeep(true);
			context.addMessage(to);
		}
		to.setContent(zenvizo.transform.BaseTransformer._convertDefault_("${zenvizo.base}/data/in", null, null),0,"null");
		if((stderrTrace&2)==2)
			traceActivity("\tAssign const '${zenvizo.base}/data/in' to 'ListArgs ");
		if(exec!=null) {
			exec.endFill(to);
			exec.toXml();
		}
	}

	// Assign filter
	void execAssign7() throws Exception {
		int realSeq=getSequence();
		if(stderrTrace>0)
			traceActivity("Execute zenvizo.process.bpel.Assign seq 7, real seq "+realSeq);
		if(realSeq!=7)
			return;
		boolean commentedOut=isCommentedOut("filter", false);
		if(commentedOut) {
			removeExecutedActivity(realSeq);
			incrementSequence();
			return;
		}
		if(stderrTrace>0)
			traceActivity("	Assign from constant:*.txt to message-content:ListArgs[1]");
		ExecAssign exec=null;
		if(traceSession!=null) {
			exec=(ExecAssign) traceSession.createExecRecord(ExecAssign.class);
		}
		incrementSequence();
		if(exec!=null) {
			zenvizo.process.bpel.Value inv=null;
			inv=new zenvizo.process.bpel.Value(2, "*.txt", "content", null);
			zenvizo.process.bpel.Value outv=new zenvizo.process.bpel.Value(0, "ListArgs", "content", "1");
			exec.fill(1, 7, "filter", false, inv,outv);
		}
		NormalizedMessage to=context.getMessage("ListArgs");
		if(exec!=null)
			exec.setOut(to);
		if(to==null) {
			to=new NormalizedMessage();
			to.setName("ListArgs");
			to.setUri("args:list(java.lang.String,java.lang.String,java.lang.String)");
			to.setKeep(true);
			context.addMessage(to);
		}
		to.setContent(zenvizo.transform.BaseTransformer._convertDefault_("*.txt", null, null),1,"null");
		if((stderrTrace&2)==2)
			traceActivity("\tAssign const '*.txt' to 'ListArgs ");
		if(exec!=null) {
			exec.endFill(to);
			exec.toXml();
		}
	}

	// Assign order
	void execAssign8() throws Exception {
		int realSeq=getSequence();
		if(stderrTrace>0)
			traceActivity("Execute zenvizo.process.bpel.Assign seq 8, real seq "+realSeq);
		if(realSeq!=8)
			return;
		boolean commentedOut=isCommentedOut("order", false);
		if(commentedOut) {
			removeExecutedActivity(realSeq);
			incrementSequence();
			return;
		}
		if(stderrTrace>0)
			traceActivity("	Assign from constant:name to message-content:ListArgs[2]");
		ExecAssign exec=null;
		if(traceSession!=null) {
			exec=(ExecAssign) traceSession.createExecRecord(ExecAssign.class);
		}
		incrementSequence();
		if(exec!=null) {
			zenvizo.process.bpel.Value inv=null;
			inv=new zenvizo.process.bpel.Value(2, "name", "content", null);
			zenvizo.process.bpel.Value outv=new zenvizo.process.bpel.Value(0, "ListArgs", "content", "2");
			exec.fill(1, 8, "order", false, inv,outv);
		}
		NormalizedMessage to=context.getMessage("ListArgs");
		if(exec!=null)
			exec.setOut(to);
		if(to==null) {
			to=new NormalizedMessage();
			to.setName("ListArgs");
			to.setUri("args:list(java.lang.String,java.lang.String,java.lang.String)");
			to.setKeep(true);
			context.addMessage(to);
		}
		to.setContent(zenvizo.transform.BaseTransformer._convertDefault_("name", null, null),2,"null");
		if((stderrTrace&2)==2)
			traceActivity("\tAssign const 'name' to 'ListArgs ");
		if(exec!=null) {
			exec.endFill(to);
			exec.toXml();
		}
	}

	// Invoke list
	void execInvoke9() throws FaultException {
		int realSeq=getSequence();
		if(stderrTrace>0)
			traceActivity("Execute zenvizo.process.bpel.Invoke seq 9, real seq "+realSeq);
		if(realSeq!=9)
			return;
		boolean commentedOut=isCommentedOut("list", false);
		if(commentedOut) {
			removeExecutedActivity(realSeq);
			incrementSequence();
			return;
		}
		ExecInvoke exec=null;
		if(traceSession!=null) {
			exec=(ExecInvoke) traceSession.createExecRecord(ExecInvoke.class);
			exec.fill(1, 9, "list", "files", "list", context.getMessage("ListArgs"));
		}
		long start=System.currentTimeMillis();
		zenvizo.cep.event.ExecutionEvent execEvt=null;
		Object provider=null;
		try {
			if(stackElement.getFault()!=null)
				throw stackElement.getFault();
			NormalizedMessage inm=context.getMessage("ListArgs");
			Object pars = null;
			if(inm != null) {
				pars=inm.getContent();
				if(pars instanceof BlobContainer)
					pars=inm.getExportedContent(String.class,this);
			}
			else
				pars=NormalizedMessage.createEmptyArgs("list(java.lang.String,java.lang.String,java.lang.String)",context);
			zenvizo.port.file.FileUtil target = (zenvizo.port.file.FileUtil) context.getProvider("files", "java:zenvizo.port.file.FileUtil");
			provider = target;
			String [] cpNames={"portName", "activityName"};
			String [] cpVals={"files", "list"};
			boolean debugConfigure=false;
			if((stderrTrace&2)==2)
				debugConfigure=true;
			GenUtility.configure(target,cpNames,cpVals,debugConfigure);
			GenUtility.configure(target,"sequenceNumber","9");
			execEvt=fireActivityStart("list", start);
			if((stderrTrace&2)==2 && pars!=null) {
				if(pars.getClass().isArray() && pars instanceof byte[]==false) {
					for(int count=0;count<Array.getLength(pars);count++)
						traceActivity("arg-invoke-in-"+count+"="+objectToString(Array.get(pars,count)));
				}
				else
					traceActivity("arg-invoke-in="+objectToString(pars));
			}
			if(target!=null)
				context.beginTransaction(target,true);
			Object result=target.list((java.lang.String) GenUtility.getAtIndex(pars,0), (java.lang.String) GenUtility.getAtIndex(pars,1), (java.lang.String) GenUtility.getAtIndex(pars,2));
			if(provider!=null)
				try {
					context.endTransaction(provider,true);
				} catch (Exception tx) {
					FaultException tfx=new FaultException("invoke-list", 9, tx.toString());
					tfx.initCause(tx);
					throw tfx;
				}
			NormalizedMessage nm=new NormalizedMessage("Found");
			nm.setContent(result);
			context.addMessage(nm);
			nm.setUri("java:java.lang.String[]");
			dispatcher.addExecProperties(nm);
			nm.setKeep(true);
			if((stderrTrace&2)==2)
				traceActivity("	Execute result "+nm);
			if(exec!=null) {
				exec.endFill(nm);
				exec.toXml();
				exec=null;
			}
			try {
				if (System.getProperty("TRACE_INVOKE_LAGGING_RATE")!=null) {
					long lagging=Long.parseLong(System.getProperty("TRACE_INVOKE_LAGGING_RATE"))*1000;
					if (System.getProperty("TRACE_INVOKE_LAGGING_TYPE")!=null
						&& !"java".equalsIgnoreCase(System.getProperty("TRACE_INVOKE_LAGGING_TYPE")))
						lagging=0;
					long sent=System.currentTimeMillis();
					if(lagging>0 && sent-start>lagging)
						traceActivity("Invoke lagging - java in FileCopy list(9) : "+(int) (sent-start)+" (ms.)");
				}
			} catch (Throwable ignore) { }
			fireActivityEnd(execEvt,null);
			context.recordInvoke("list", start);
		} catch (Throwable ex) {
			if(stderrTrace>0)
				ex.printStackTrace();
			if(exec!=null) {
				exec.endFill(ex);
				exec.toXml();
				exec=null;
			}
			logPortError("files",ex);
			if(provider!=null) {
				try {
					context.endTransaction(provider,false);
				} catch (Exception tx) {
					FaultException tfx=new FaultException("invoke-list", 9, tx.toString());
					tfx.initCause(tx);
					throw tfx;
				}
			}
			processInvokeError(ex,"list", 9,"Found");
		}
		incrementSequence();
	}

	// ForEach eachFile
	void execForEach10() throws Exception {
		int realSeq=getSequence();
		if(stderrTrace>0)
			traceActivity("Execute zenvizo.process.bpel.ForEach seq 10, real seq "+realSeq);
		if(realSeq<10 || realSeq>20)
			return;
		boolean commentedOut=isCommentedOut("eachFile", false);
		if(commentedOut) {
			removeExecutedActivity(realSeq);
			forceSequence(21);
			return;
		}
		updateReplay(10);
		if(stackElement.getReplay()==false) {
			context.removeIterator("Found");
		}
		NormalizedMessage collection=context.getMessage("Found");
		ExecEnterForEach execEnter=null;
		if(traceSession!=null) {
			execEnter=(ExecEnterForEach) traceSession.createExecRecord(ExecEnterForEach.class);
			execEnter.fill(1, 10, 20, "eachFile", "", "Found");
			execEnter.toXml();
		}
		Object next=null;
		while(stackElement.getReplay() || (next=context.getNext("Found",collection))!=null) {
		if(execEnter!=null) {
			ExecLoop exec=(ExecLoop) traceSession.createExecRecord(ExecLoop.class);
			exec.fill(execEnter,next);
			exec.toXml();
		}
			truncateStack(10);
			NormalizedMessage counter=context.getVariable("path");
			if(counter==null) {
				counter=new NormalizedMessage();
				counter.setName("path");
				context.addVariable(counter);
				counter.setKeep(false);
			}
			counter.setContent(next);
			if(getSequence()==10)
				incrementSequence();
			execSequence11();
			forceSequence(10);
			updateReplay(-1);
		}
		truncateStack(10);
		forceLocalSequence(10, 21);
		if(traceSession!=null) {
			ExecExitForEach exec=(ExecExitForEach) traceSession.createExecRecord(ExecExitForEach.class);
			exec.setContextSequence(10);
			if(execEnter==null) {
				execEnter=(ExecEnterForEach) traceSession.createExecRecord(ExecEnterForEach.class);
				execEnter.fill(1, 10, 20, "eachFile", "", "Found");
			}
			exec.fill(execEnter);
			exec.toXml();
		}
		if(stderrTrace>0)
			traceActivity("End zenvizo.process.bpel.ForEach seq 10, next seq 21");
	}

	// Sequence oneFile
	void execSequence11() throws Exception {
		int realSeq=getSequence();
		if(stderrTrace>0)
			traceActivity("Execute zenvizo.process.bpel.Sequence seq 11, real seq "+realSeq);
		if(realSeq<11 || realSeq>20)
			return;
		boolean commentedOut=isCommentedOut("oneFile", false);
		if(commentedOut) {
			removeExecutedActivity(realSeq);
			forceSequence(21);
			return;
		}
		ExecEnterSequence execEnter=null;
		if(traceSession!=null) {
			execEnter=(ExecEnterSequence) traceSession.createExecRecord(ExecEnterSequence.class);
			execEnter.fill(10, 11, 20, "oneFile");
			execEnter.toXml();
		}
		if(getSequence()==11)
			incrementSequence();
		Exception error=null;
		try {
			updateTrace("source", -1, -1);
			checkAborted();
			setCurrentActivity("Assign");
			execAssign12();
			updateTrace("asText", -1, -1);
			checkAborted();
			setCurrentActivity("Assign");
			execAssign13();
			updateTrace("encode", -1, -1);
			checkAborted();
			setCurrentActivity("Invoke");
			execInvoke14();
			updateTrace("text", -1, -1);
			checkAborted();
			setCurrentActivity("Assign");
			execAssign15();
			updateTrace("target", -1, -1);
			checkAborted();
			setCurrentActivity("Assign");
			execAssign16();
			updateTrace("write", -1, -1);
			checkAborted();
			setCurrentActivity("Invoke");
			execInvoke17();
			updateTrace("moved", -1, -1);
			checkAborted();
			setCurrentActivity("Assign");
			execAssign18();
			updateTrace("outFolder", -1, -1);
			checkAborted();
			setCurrentActivity("Assign");
			execAssign19();
			updateTrace("move", -1, -1);
			checkAborted();
			setCurrentActivity("Invoke");
			execInvoke20();
		} catch (Exception x) {
			error=x;
		}
		if(traceSession!=null) {
			ExecExitSequence exec=(ExecExitSequence) traceSession.createExecRecord(ExecExitSequence.class);
			exec.setContextSequence(20);
			if(execEnter==null) {
				execEnter=(ExecEnterSequence) traceSession.createExecRecord(ExecEnterSequence.class);
				execEnter.fill(10, 20, 20, "oneFile");
			}
			exec.fill(execEnter,error);
			exec.toXml();
		}
		if(error!=null)
			throw error;
	}

	// Assign source
	void execAssign12() throws Exception {
		int realSeq=getSequence();
		if(stderrTrace>0)
			traceActivity("Execute zenvizo.process.bpel.Assign seq 12, real seq "+realSeq);
		if(realSeq!=12)
			return;
		boolean commentedOut=isCommentedOut("source", false);
		if(commentedOut) {
			removeExecutedActivity(realSeq);
			incrementSequence();
			return;
		}
		if(stderrTrace>0)
			traceActivity("	Assign from variable-content:path to message-content:EncodeArgs[0]");
		ExecAssign exec=null;
		if(traceSession!=null) {
			exec=(ExecAssign) traceSession.createExecRecord(ExecAssign.class);
		}
		incrementSequence();
		if(exec!=null) {
			zenvizo.process.bpel.Value inv=null;
			inv=new zenvizo.process.bpel.Value(1, "path", "content", null);
			zenvizo.process.bpel.Value outv=new zenvizo.process.bpel.Value(0, "EncodeArgs", "content", "0");
			exec.fill(11, 12, "source", false, inv,outv);
		}
		NormalizedMessage to=context.getMessage("EncodeArgs");
		if(exec!=null)
			exec.setOut(to);
		if(to==null) {
			to=new NormalizedMessage();
			to.setName("EncodeArgs");
			to.setUri("args:transform(java.lang.Object,java.lang.Object)");
			to.setKeep(true);
			context.addMessage(to);
		}
		NormalizedMessage from=context.getVariable("path");
		if(exec!=null)
			exec.setInput(from);
		if(from==null) {
			to.setContent(null, 0);
			if((stderrTrace&2)==2)
				traceActivity("\tAssign null to EncodeArgs");
		}
		else {
			try {
				to.setContent((NormalizedMessage.cloneObject(from.getContent())),0);
				if((stderrTrace&2)==2)
					traceActivity("\tAssign from "+objectToString(from.getContent()));
			} catch (Throwable x) {
				FaultException fx=new FaultException("assign-source",12,x.toString());
				fx.initCause(x);
				throw fx;
			}
		}
		if(exec!=null) {
			exec.endFill(to);
			exec.toXml();
		}
	}

	// Assign asText
	void execAssign13() throws Exception {
		int realSeq=getSequence();
		if(stderrTrace>0)
			traceActivity("Execute zenvizo.process.bpel.Assign seq 13, real seq "+realSeq);
		if(realSeq!=13)
			return;
		boolean commentedOut=isCommentedOut("asText", false);
		if(commentedOut) {
			removeExecutedActivity(realSeq);
			incrementSequence();
			return;
		}
		if(stderrTrace>0)
			traceActivity("	Assign from constant:text to message-content:EncodeArgs[1]");
		ExecAssign exec=null;
		if(traceSession!=null) {
			exec=(ExecAssign) traceSession.createExecRecord(ExecAssign.class);
		}
		incrementSequence();
		if(exec!=null) {
			zenvizo.process.bpel.Value inv=null;
			inv=new zenvizo.process.bpel.Value(2, "text", "content", null);
			zenvizo.process.bpel.Value outv=new zenvizo.process.bpel.Value(0, "EncodeArgs", "content", "1");
			exec.fill(11, 13, "asText", false, inv,outv);
		}
		NormalizedMessage to=context.getMessage("EncodeArgs");
		if(exec!=null)
			exec.setOut(to);
		if(to==null) {
			to=new NormalizedMessage();
			to.setName("EncodeArgs");
			to.setUri("args:transform(java.lang.Object,java.lang.Object)");
			to.setKeep(true);
			context.addMessage(to);
		}
		to.setContent(zenvizo.transform.BaseTransformer._convertDefault_("text", null, null),1,"null");
		if((stderrTrace&2)==2)
			traceActivity("\tAssign const 'text' to 'EncodeArgs ");
		if(exec!=null) {
			exec.endFill(to);
			exec.toXml();
		}
	}

	// Invoke encode
	void execInvoke14() throws FaultException {
		int realSeq=getSequence();
		if(stderrTrace>0)
			traceActivity("Execute zenvizo.process.bpel.Invoke seq 14, real seq "+realSeq);
		if(realSeq!=14)
			return;
		boolean commentedOut=isCommentedOut("encode", false);
		if(commentedOut) {
			removeExecutedActivity(realSeq);
			incrementSequence();
			return;
		}
		ExecInvoke exec=null;
		if(traceSession!=null) {
			exec=(ExecInvoke) traceSession.createExecRecord(ExecInvoke.class);
			exec.fill(11, 14, "encode", "base64", "transform", context.getMessage("EncodeArgs"));
		}
		long start=System.currentTimeMillis();
		zenvizo.cep.event.ExecutionEvent execEvt=null;
		Object provider=null;
		try {
			if(stackElement.getFault()!=null)
				throw stackElement.getFault();
			NormalizedMessage inm=context.getMessage("EncodeArgs");
			Object pars = null;
			if(inm != null) {
				pars=inm.getContent();
				if(pars instanceof BlobContainer)
					pars=inm.getExportedContent(null,this);
			}
			else
				pars=NormalizedMessage.createEmptyArgs("transform(java.lang.Object,java.lang.Object)",context);
			zenvizo.transform.Binary2Base64Transformer target = (zenvizo.transform.Binary2Base64Transformer) context.getProvider("base64", "java:zenvizo.transform.Binary2Base64Transformer");
			provider = target;
			String [] cpNames={"portName", "activityName"};
			String [] cpVals={"base64", "encode"};
			boolean debugConfigure=false;
			if((stderrTrace&2)==2)
				debugConfigure=true;
			GenUtility.configure(target,cpNames,cpVals,debugConfigure);
			GenUtility.configure(target,"sequenceNumber","14");
			execEvt=fireActivityStart("encode", start);
			if((stderrTrace&2)==2 && pars!=null) {
				if(pars.getClass().isArray() && pars instanceof byte[]==false) {
					for(int count=0;count<Array.getLength(pars);count++)
						traceActivity("arg-invoke-in-"+count+"="+objectToString(Array.get(pars,count)));
				}
				else
					traceActivity("arg-invoke-in="+objectToString(pars));
			}
			if(target!=null)
				context.beginTransaction(target,true);
			Object result=target.transform((java.lang.Object) GenUtility.getAtIndex(pars,0), (java.lang.Object) GenUtility.getAtIndex(pars,1));
			if(provider!=null)
				try {
					context.endTransaction(provider,true);
				} catch (Exception tx) {
					FaultException tfx=new FaultException("invoke-encode", 14, tx.toString());
					tfx.initCause(tx);
					throw tfx;
				}
			NormalizedMessage nm=new NormalizedMessage("Encoded");
			nm.setContent(result);
			context.addMessage(nm);
			nm.setUri("java:java.lang.String");
			dispatcher.addExecProperties(nm);
			nm.setKeep(true);
			if((stderrTrace&2)==2)
				traceActivity("	Execute result "+nm);
			if(exec!=null) {
				exec.endFill(nm);
				exec.toXml();
				exec=null;
			}
			try {
				if (System.getProperty("TRACE_INVOKE_LAGGING_RATE")!=null) {
					long lagging=Long.parseLong(System.getProperty("TRACE_INVOKE_LAGGING_RATE"))*1000;
					if (System.getProperty("TRACE_INVOKE_LAGGING_TYPE")!=null
						&& !"java".equalsIgnoreCase(System.getProperty("TRACE_INVOKE_LAGGING_TYPE")))
						lagging=0;
					long sent=System.currentTimeMillis();
					if(lagging>0 && sent-start>lagging)
						traceActivity("Invoke lagging - java in FileCopy encode(14) : "+(int) (sent-start)+" (ms.)");
				}
			} catch (Throwable ignore) { }
			fireActivityEnd(execEvt,null);
			context.recordInvoke("encode", start);
		} catch (Throwable ex) {
			if(stderrTrace>0)
				ex.printStackTrace();
			if(exec!=null) {
				exec.endFill(ex);
				exec.toXml();
				exec=null;
			}
			logPortError("base64",ex);
			if(provider!=null) {
				try {
					context.endTransaction(provider,false);
				} catch (Exception tx) {
					FaultException tfx=new FaultException("invoke-encode", 14, tx.toString());
					tfx.initCause(tx);
					throw tfx;
				}
			}
			processInvokeError(ex,"encode", 14,"Encoded");
		}
		incrementSequence();
	}

	// Assign text
	void execAssign15() throws Exception {
		int realSeq=getSequence();
		if(stderrTrace>0)
			traceActivity("Execute zenvizo.process.bpel.Assign seq 15, real seq "+realSeq);
		if(realSeq!=15)
			return;
		boolean commentedOut=isCommentedOut("text", false);
		if(commentedOut) {
			removeExecutedActivity(realSeq);
			incrementSequence();
			return;
		}
		if(stderrTrace>0)
			traceActivity("	Assign from message-content:Encoded to message-content:PutArgs[0]");
		ExecAssign exec=null;
		if(traceSession!=null) {
			exec=(ExecAssign) traceSession.createExecRecord(ExecAssign.class);
		}
		incrementSequence();
		if(exec!=null) {
			zenvizo.process.bpel.Value inv=null;
			inv=new zenvizo.process.bpel.Value(0, "Encoded", "content", null);
			zenvizo.process.bpel.Value outv=new zenvizo.process.bpel.Value(0, "PutArgs", "content", "0");
			exec.fill(11, 15, "text", false, inv,outv);
		}
		NormalizedMessage to=context.getMessage("PutArgs");
		if(exec!=null)
			exec.setOut(to);
		if(to==null) {
			to=new NormalizedMessage();
			to.setName("PutArgs");
			to.setUri("args:put(java.lang.Object,java.lang.String)");
			to.setKeep(true);
			context.addMessage(to);
		}
		NormalizedMessage from=context.getMessage("Encoded");
		if(exec!=null)
			exec.setInput(from);
		if(from==null) {
			to.setContent(null, 0);
			if((stderrTrace&2)==2)
				traceActivity("\tAssign null to PutArgs");
		}
		else {
			try {
				to.setContent((NormalizedMessage.cloneObject(from.getContent())),0);
				if((stderrTrace&2)==2)
					traceActivity("\tAssign from "+objectToString(from.getContent()));
			} catch (Throwable x) {
				FaultException fx=new FaultException("assign-text",15,x.toString());
				fx.initCause(x);
				throw fx;
			}
		}
		if(exec!=null) {
			exec.endFill(to);
			exec.toXml();
		}
	}

	// Assign target
	void execAssign16() throws Exception {
		int realSeq=getSequence();
		if(stderrTrace>0)
			traceActivity("Execute zenvizo.process.bpel.Assign seq 16, real seq "+realSeq);
		if(realSeq!=16)
			return;
		boolean commentedOut=isCommentedOut("target", false);
		if(commentedOut) {
			removeExecutedActivity(realSeq);
			incrementSequence();
			return;
		}
		if(stderrTrace>0)
			traceActivity("	Assign from variable-content:path to message-content:PutArgs[1]");
		ExecAssign exec=null;
		if(traceSession!=null) {
			exec=(ExecAssign) traceSession.createExecRecord(ExecAssign.class);
		}
		incrementSequence();
		if(exec!=null) {
			zenvizo.process.bpel.Value inv=null;
			inv=new zenvizo.process.bpel.Value(1, "path", "content", null);
			zenvizo.process.bpel.Value outv=new zenvizo.process.bpel.Value(0, "PutArgs", "content", "1");
			exec.fill(11, 16, "target", false, inv,outv);
		}
		NormalizedMessage to=context.getMessage("PutArgs");
		if(exec!=null)
			exec.setOut(to);
		if(to==null) {
			to=new NormalizedMessage();
			to.setName("PutArgs");
			to.setUri("args:put(java.lang.Object,java.lang.String)");
			to.setKeep(true);
			context.addMessage(to);
		}
		NormalizedMessage from=context.getVariable("path");
		if(exec!=null)
			exec.setInput(from);
		if(from==null) {
			to.setContent(null, 1);
			if((stderrTrace&2)==2)
				traceActivity("\tAssign null to PutArgs");
		}
		else {
			try {
				to.setContent((NormalizedMessage.cloneObject(from.getContent())),1);
				if((stderrTrace&2)==2)
					traceActivity("\tAssign from "+objectToString(from.getContent()));
			} catch (Throwable x) {
				FaultException fx=new FaultException("assign-target",16,x.toString());
				fx.initCause(x);
				throw fx;
			}
		}
		if(exec!=null) {
			exec.endFill(to);
			exec.toXml();
		}
	}

	// Invoke write
	void execInvoke17() throws FaultException {
		int realSeq=getSequence();
		if(stderrTrace>0)
			traceActivity("Execute zenvizo.process.bpel.Invoke seq 17, real seq "+realSeq);
		if(realSeq!=17)
			return;
		boolean commentedOut=isCommentedOut("write", false);
		if(commentedOut) {
			removeExecutedActivity(realSeq);
			incrementSequence();
			return;
		}
		ExecInvoke exec=null;
		if(traceSession!=null) {
			exec=(ExecInvoke) traceSession.createExecRecord(ExecInvoke.class);
			exec.fill(11, 17, "write", "files", "put", context.getMessage("PutArgs"));
		}
		long start=System.currentTimeMillis();
		zenvizo.cep.event.ExecutionEvent execEvt=null;
		Object provider=null;
		try {
			if(stackElement.getFault()!=null)
				throw stackElement.getFault();
			NormalizedMessage inm=context.getMessage("PutArgs");
			Object pars = null;
			if(inm != null) {
				pars=inm.getContent();
				if(pars instanceof BlobContainer)
					pars=inm.getExportedContent(null,this);
			}
			else
				pars=NormalizedMessage.createEmptyArgs("put(java.lang.Object,java.lang.String)",context);
			zenvizo.port.file.FileUtil target = (zenvizo.port.file.FileUtil) context.getProvider("files", "java:zenvizo.port.file.FileUtil");
			provider = target;
			String [] cpNames={"portName", "activityName"};
			String [] cpVals={"files", "write"};
			boolean debugConfigure=false;
			if((stderrTrace&2)==2)
				debugConfigure=true;
			GenUtility.configure(target,cpNames,cpVals,debugConfigure);
			GenUtility.configure(target,"sequenceNumber","17");
			execEvt=fireActivityStart("write", start);
			if((stderrTrace&2)==2 && pars!=null) {
				if(pars.getClass().isArray() && pars instanceof byte[]==false) {
					for(int count=0;count<Array.getLength(pars);count++)
						traceActivity("arg-invoke-in-"+count+"="+objectToString(Array.get(pars,count)));
				}
				else
					traceActivity("arg-invoke-in="+objectToString(pars));
			}
			if(target!=null)
				context.beginTransaction(target,true);
			target.put((java.lang.Object) GenUtility.getAtIndex(pars,0), (java.lang.String) GenUtility.getAtIndex(pars,1));
			if(provider!=null)
				try {
					context.endTransaction(provider,true);
				} catch (Exception tx) {
					FaultException tfx=new FaultException("invoke-write", 17, tx.toString());
					tfx.initCause(tx);
					throw tfx;
				}
			if((stderrTrace&2)==2)
				traceActivity("	Executed invoke");
			if(exec!=null) {
				exec.endFill(null);
				exec.toXml();
				exec=null;
			}
			try {
				if (System.getProperty("TRACE_INVOKE_LAGGING_RATE")!=null) {
					long lagging=Long.parseLong(System.getProperty("TRACE_INVOKE_LAGGING_RATE"))*1000;
					if (System.getProperty("TRACE_INVOKE_LAGGING_TYPE")!=null
						&& !"java".equalsIgnoreCase(System.getProperty("TRACE_INVOKE_LAGGING_TYPE")))
						lagging=0;
					long sent=System.currentTimeMillis();
					if(lagging>0 && sent-start>lagging)
						traceActivity("Invoke lagging - java in FileCopy write(17) : "+(int) (sent-start)+" (ms.)");
				}
			} catch (Throwable ignore) { }
			fireActivityEnd(execEvt,null);
			context.recordInvoke("write", start);
		} catch (Throwable ex) {
			if(stderrTrace>0)
				ex.printStackTrace();
			if(exec!=null) {
				exec.endFill(ex);
				exec.toXml();
				exec=null;
			}
			logPortError("files",ex);
			if(provider!=null) {
				try {
					context.endTransaction(provider,false);
				} catch (Exception tx) {
					FaultException tfx=new FaultException("invoke-write", 17, tx.toString());
					tfx.initCause(tx);
					throw tfx;
				}
			}
			processInvokeError(ex,"write", 17);
		}
		incrementSequence();
	}

	// Assign moved
	void execAssign18() throws Exception {
		int realSeq=getSequence();
		if(stderrTrace>0)
			traceActivity("Execute zenvizo.process.bpel.Assign seq 18, real seq "+realSeq);
		if(realSeq!=18)
			return;
		boolean commentedOut=isCommentedOut("moved", false);
		if(commentedOut) {
			removeExecutedActivity(realSeq);
			incrementSequence();
			return;
		}
		if(stderrTrace>0)
			traceActivity("	Assign from variable-content:path to message-content:MoveArgs[0]");
		ExecAssign exec=null;
		if(traceSession!=null) {
			exec=(ExecAssign) traceSession.createExecRecord(ExecAssign.class);
		}
		incrementSequence();
		if(exec!=null) {
			zenvizo.process.bpel.Value inv=null;
			inv=new zenvizo.process.bpel.Value(1, "path", "content", null);
			zenvizo.process.bpel.Value outv=new zenvizo.process.bpel.Value(0, "MoveArgs", "content", "0");
			exec.fill(11, 18, "moved", false, inv,outv);
		}
		NormalizedMessage to=context.getMessage("MoveArgs");
		if(exec!=null)
			exec.setOut(to);
		if(to==null) {
			to=new NormalizedMessage();
			to.setName("MoveArgs");
			to.setUri("args:renameFile(java.lang.Object,java.lang.Object)");
			to.setKeep(true);
			context.addMessage(to);
		}
		NormalizedMessage from=context.getVariable("path");
		if(exec!=null)
			exec.setInput(from);
		if(from==null) {
			to.setContent(null, 0);
			if((stderrTrace&2)==2)
				traceActivity("\tAssign null to MoveArgs");
		}
		else {
			try {
				to.setContent((NormalizedMessage.cloneObject(from.getContent())),0);
				if((stderrTrace&2)==2)
					traceActivity("\tAssign from "+objectToString(from.getContent()));
			} catch (Throwable x) {
				FaultException fx=new FaultException("assign-moved",18,x.toString());
				fx.initCause(x);
				throw fx;
			}
		}
		if(exec!=null) {
			exec.endFill(to);
			exec.toXml();
		}
	}

	// Assign outFolder
	void execAssign19() throws Exception {
		int realSeq=getSequence();
		if(stderrTrace>0)
			traceActivity("Execute zenvizo.process.bpel.Assign seq 19, real seq "+realSeq);
		if(realSeq!=19)
			return;
		boolean commentedOut=isCommentedOut("outFolder", false);
		if(commentedOut) {
			removeExecutedActivity(realSeq);
			incrementSequence();
			return;
		}
		if(stderrTrace>0)
			traceActivity("	Assign from constant:${zenvizo.base}/data/out to message-content:MoveArgs[1]");
		ExecAssign exec=null;
		if(traceSession!=null) {
			exec=(ExecAssign) traceSession.createExecRecord(ExecAssign.class);
		}
		incrementSequence();
		if(exec!=null) {
			zenvizo.process.bpel.Value inv=null;
			inv=new zenvizo.process.bpel.Value(2, "${zenvizo.base}/data/out", "content", null);
			zenvizo.process.bpel.Value outv=new zenvizo.process.bpel.Value(0, "MoveArgs", "content", "1");
			exec.fill(11, 19, "outFolder", false, inv,outv);
		}
		NormalizedMessage to=context.getMessage("MoveArgs");
		if(exec!=null)
			exec.setOut(to);
		if(to==null) {
			to=new NormalizedMessage();
			to.setName("MoveArgs");
			to.setUri("args:renameFile(java.lang.Object,java.lang.Object)");
			to.setKeep(true);
			context.addMessage(to);
		}
		to.setContent(zenvizo.transform.BaseTransformer._convertDefault_("${zenvizo.base}/data/out", null, null),1,"null");
		if((stderrTrace&2)==2)
			traceActivity("\tAssign const '${zenvizo.base}/data/out' to 'MoveArgs ");
		if(exec!=null) {
			exec.endFill(to);
			exec.toXml();
		}
	}

	// Invoke move
	void execInvoke20() throws FaultException {
		int realSeq=getSequence();
		if(stderrTrace>0)
			traceActivity("Execute zenvizo.process.bpel.Invoke seq 20, real seq "+realSeq);
		if(realSeq!=20)
			return;
		boolean commentedOut=isCommentedOut("move", false);
		if(commentedOut) {
			removeExecutedActivity(realSeq);
			incrementSequence();
			return;
		}
		ExecInvoke exec=null;
		if(traceSession!=null) {
			exec=(ExecInvoke) traceSession.createExecRecord(ExecInvoke.class);
			exec.fill(11, 20, "move", "files", "move", context.getMessage("MoveArgs"));
		}
		long start=System.currentTimeMillis();
		zenvizo.cep.event.ExecutionEvent execEvt=null;
		Object provider=null;
		try {
			if(stackElement.getFault()!=null)
				throw stackElement.getFault();
			NormalizedMessage inm=context.getMessage("MoveArgs");
			Object pars = null;
			if(inm != null) {
				pars=inm.getContent();
				if(pars instanceof BlobContainer)
					pars=inm.getExportedContent(null,this);
			}
			else
				pars=NormalizedMessage.createEmptyArgs("renameFile(java.lang.Object,java.lang.Object)",context);
			zenvizo.port.file.FileUtil target = (zenvizo.port.file.FileUtil) context.getProvider("files", "java:zenvizo.port.file.FileUtil");
			provider = target;
			String [] cpNames={"portName", "activityName"};
			String [] cpVals={"files", "move"};
			boolean debugConfigure=false;
			if((stderrTrace&2)==2)
				debugConfigure=true;
			GenUtility.configure(target,cpNames,cpVals,debugConfigure);
			GenUtility.configure(target,"sequenceNumber","20");
			execEvt=fireActivityStart("move", start);
			if((stderrTrace&2)==2 && pars!=null) {
				if(pars.getClass().isArray() && pars instanceof byte[]==false) {
					for(int count=0;count<Array.getLength(pars);count++)
						traceActivity("arg-invoke-in-"+count+"="+objectToString(Array.get(pars,count)));
				}
				else
					traceActivity("arg-invoke-in="+objectToString(pars));
			}
			if(target!=null)
				context.beginTransaction(target,true);
			target.renameFile((java.lang.Object) GenUtility.getAtIndex(pars,0), (java.lang.Object) GenUtility.getAtIndex(pars,1));
			if(provider!=null)
				try {
					context.endTransaction(provider,true);
				} catch (Exception tx) {
					FaultException tfx=new FaultException("invoke-move", 20, tx.toString());
					tfx.initCause(tx);
					throw tfx;
				}
			if((stderrTrace&2)==2)
				traceActivity("	Executed invoke");
			if(exec!=null) {
				exec.endFill(null);
				exec.toXml();
				exec=null;
			}
			try {
				if (System.getProperty("TRACE_INVOKE_LAGGING_RATE")!=null) {
					long lagging=Long.parseLong(System.getProperty("TRACE_INVOKE_LAGGING_RATE"))*1000;
					if (System.getProperty("TRACE_INVOKE_LAGGING_TYPE")!=null
						&& !"java".equalsIgnoreCase(System.getProperty("TRACE_INVOKE_LAGGING_TYPE")))
						lagging=0;
					long sent=System.currentTimeMillis();
					if(lagging>0 && sent-start>lagging)
						traceActivity("Invoke lagging - java in FileCopy move(20) : "+(int) (sent-start)+" (ms.)");
				}
			} catch (Throwable ignore) { }
			fireActivityEnd(execEvt,null);
			context.recordInvoke("move", start);
		} catch (Throwable ex) {
			if(stderrTrace>0)
				ex.printStackTrace();
			if(exec!=null) {
				exec.endFill(ex);
				exec.toXml();
				exec=null;
			}
			logPortError("files",ex);
			if(provider!=null) {
				try {
					context.endTransaction(provider,false);
				} catch (Exception tx) {
					FaultException tfx=new FaultException("invoke-move", 20, tx.toString());
					tfx.initCause(tx);
					throw tfx;
				}
			}
			processInvokeError(ex,"move", 20);
		}
		incrementSequence();
	}

	// Default compensation for Scope main
	void scopeCompensation0() throws Exception {
		if(stderrTrace>0)
			traceActivity("Execute scopeCompensation0()");
	}
}
