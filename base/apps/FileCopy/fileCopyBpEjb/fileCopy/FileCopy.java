package fileCopy;

import java.util.*;
import javax.ejb.*;

import zenvizo.process.*;
import zenvizo.record.cci.DomMappedRecord;
import zenvizo.process.bpel.*;
import zenvizo.process.bpel.trace.*;
import zenvizo.server.system.bpm.backer.*;
import zenvizo.server.TimerServiceImpl;
import zenvizo.util.ParameterRestriction;

public class FileCopy extends zenvizo.process.Dispatcher implements javax.ejb.SessionBean, javax.ejb.TimedObject {
static final String allMsgDefinition [][] = {
	{"Dir", "java:java.lang.String"},
	{"ListArgs", "args:list(java.lang.String,java.lang.String,java.lang.String)"},
	{"Found", "java:java.lang.String[]"},
	{"EncodeArgs", "args:transform(java.lang.Object,java.lang.Object)"},
	{"Encoded", "java:java.lang.String"},
	{"PutArgs", "args:put(java.lang.Object,java.lang.String)"},
	{"MoveArgs", "args:renameFile(java.lang.Object,java.lang.Object)"}
};
static final String allVarDefinition [][] = {
	{"path", "java:java.lang.String"}
};
	public FileCopy() {
		mainProcessName="FileCopy";
		version=1;
		trace=0;
		tracePerSession=false;
		transacted=false;
		transactionTimeout=0;
		generateCepEvent=false;

		invokeMessageDetail=new MessageDetail[8];
		{
		String [] msgCorr=null;
		String [] msgCorrPatt=null;
		String [] msgCorrTrans=null;
		boolean [] initCorr=null;
		invokeMessageDetail[0]=new MessageDetail(3,"Dir","java:java.lang.String",false,false,null,null,null,null,null,null);
		invokeMessageDetail[0].setStrictParse(false);
		}
		{
		String [] msgCorr=null;
		String [] msgCorrPatt=null;
		String [] msgCorrTrans=null;
		boolean [] initCorr=null;
		invokeMessageDetail[1]=new MessageDetail(5,"Dir","java:java.lang.String",false,false,null,null,null,null,null,null);
		invokeMessageDetail[1].setStrictParse(false);
		}
		{
		String [] msgCorr=null;
		String [] msgCorrPatt=null;
		String [] msgCorrTrans=null;
		boolean [] initCorr=null;
		invokeMessageDetail[2]=new MessageDetail(9,"ListArgs","args:list(java.lang.String,java.lang.String,java.lang.String)",false,false,null,null,null,null,null,null);
		invokeMessageDetail[2].setStrictParse(false);
		}
		{
		String [] msgCorr=null;
		String [] msgCorrPatt=null;
		String [] msgCorrTrans=null;
		boolean [] initCorr=null;
		invokeMessageDetail[3]=new MessageDetail(9,"Found","java:java.lang.String[]",true,false,null,null,null,null,null,null);
		invokeMessageDetail[3].setStrictParse(false);
		}
		{
		String [] msgCorr=null;
		String [] msgCorrPatt=null;
		String [] msgCorrTrans=null;
		boolean [] initCorr=null;
		invokeMessageDetail[4]=new MessageDetail(14,"EncodeArgs","args:transform(java.lang.Object,java.lang.Object)",false,false,null,null,null,null,null,null);
		invokeMessageDetail[4].setStrictParse(false);
		}
		{
		String [] msgCorr=null;
		String [] msgCorrPatt=null;
		String [] msgCorrTrans=null;
		boolean [] initCorr=null;
		invokeMessageDetail[5]=new MessageDetail(14,"Encoded","java:java.lang.String",true,false,null,null,null,null,null,null);
		invokeMessageDetail[5].setStrictParse(false);
		}
		{
		String [] msgCorr=null;
		String [] msgCorrPatt=null;
		String [] msgCorrTrans=null;
		boolean [] initCorr=null;
		invokeMessageDetail[6]=new MessageDetail(17,"PutArgs","args:put(java.lang.Object,java.lang.String)",false,false,null,null,null,null,null,null);
		invokeMessageDetail[6].setStrictParse(false);
		}
		{
		String [] msgCorr=null;
		String [] msgCorrPatt=null;
		String [] msgCorrTrans=null;
		boolean [] initCorr=null;
		invokeMessageDetail[7]=new MessageDetail(20,"MoveArgs","args:renameFile(java.lang.Object,java.lang.Object)",false,false,null,null,null,null,null,null);
		invokeMessageDetail[7].setStrictParse(false);
		}
		processName="FileCopy";
		processDescription="Process J2ee application for FileCopy";
		engineClass=fileCopy.FileCopyEngine.class;

	}

	public boolean isStartable() {
		return true;
	}

	public void deploy() throws Exception {
		undeploy();
		deployResources();
		TimerServiceImpl ts=(TimerServiceImpl) ejbContext.getTimerService();
		if(ts.getTimers().iterator().hasNext())
			return;
		if("FileCopy".equals(processName)) {
			ts.createTimer("0/2 * * * * ?", processName);
		}
	}

	public void undeploy() throws Exception {
		super.undeploy();
	}


	public void setSessionContext(javax.ejb.SessionContext ctx) {
		setEJBContext(ctx);
	}

	public void ejbActivate() { }

	public void ejbPassivate() { }
}
