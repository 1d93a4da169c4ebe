/*
 * Snapshot of one process instance's descriptive data, copied from a ProcessEngine and its
 * ProcessContext into plain fields that callers read through getters. The engine constructor and
 * setProcessEngine both copy the name, id, last message, timing, state, sequence, version, replay
 * count and execution report. They then collect the name/value pairs under the execStatus element
 * of the Environment message into executionStatus. The no-argument constructor plus setters lets
 * callers fill the fields by hand; timeout, lastModified and hasContext can only be set that way.
 * hasCorrelations is taken only in the engine constructor, so it stays readable after the engine
 * reference is later set to null.
 */
package zenvizo.process;

import java.util.HashMap;
import java.util.Map;

import zenvizo.record.DelegateRec;
import zenvizo.record.cci.DomData;
import zenvizo.record.cci.DomElement;
import zenvizo.record.cci.DomIndexedRecord;
import zenvizo.record.cci.DomMappedRecord;
import zenvizo.record.cci.DomRecord;
import zenvizo.server.Container;
import zenvizo.util.ClassVersion;

/**
 * <P>Information related with a process instance, filled from its
 * ProcessEngine and ProcessContext.</P>
 *
 */
@ClassVersion(date = {"26/03/2010", "21/02/2011", "25/09/2019"}, reason = {
        "Added executionReport and executionStatus for the superviser",
        "Filled the executionStatus on setProcessEngine",
        "Added getHasCorrelations() for the case that the engine is set to null for discardContext."})

public class ProcessDescription {

    String name;
    String lastMessage;
    String sessId;
    int version;
    int replayed;
    long start;
    long end;
    long timeout;
    String state;
    int stateId;
    int sequence;
    long lastModified;
    String hasContext;
    ProcessEngine processEngine;
    // Starts true and is only ever cleared, when the context was replayed and the replay is not
    // useful; nothing in this class sets it back to true.
    boolean saveNeeded = true;
    Object executionReport;
    // Maps execStatus data names to their values; entries are only added, so refilling from an
    // engine overwrites same-named entries and keeps all others.
    Map executionStatus = new HashMap();
    boolean hasCorrelations;


    public ProcessDescription() {
    }

    // pe must not be null. setProcessEngine already fills the same fields, so the copies that
    // follow write the same values again; only hasCorrelations is recorded here alone.
    public ProcessDescription(ProcessEngine pe) {
        setProcessEngine(pe);
        ProcessContext ctx = pe.getProcessContext();
        setName(ctx.getName());
        setSessId(ctx.getProcessId());
        setLastMessage(pe.getDispatcher().getLastMessage());
        setStart(ctx.getStartTime());
        setEnd(ctx.getEndTime());
        setState(ctx.getStateString());
        setStateId(ctx.getState());
        setSequence(ctx.getSequence());
        setVersion(ctx.getVersion());
        setReplayed(ctx.getReplayed());
        setExecutionReport(pe.getExecutionReport());
        // Captured only in this constructor, so the value survives a later setProcessEngine(null).
        hasCorrelations = pe.getDispatcher().hasCorrelations();


        // The context must hold an Environment message whose content is a DomMappedRecord;
        // otherwise this throws NullPointerException or ClassCastException.
        DomMappedRecord rec = (DomMappedRecord)ctx.getMessage("Environment").getContent();
        DomElement elem = (DomElement)rec.getFirst("execStatus");
        // Only a mapped-record execStatus is read; if it is absent or of another element type,
        // executionStatus stays unchanged.
        if (elem != null && elem instanceof DomMappedRecord) {
            // The record is viewed by position so its children can be walked; each child is cast
            // to DomData, so a nested record child would throw ClassCastException.
            DomIndexedRecord ir = DelegateRec.createIndexedRecord((DomRecord) elem);
            int sz = ir.size();
            for (int i = 0; i < sz; i++) {
                DomData data = (DomData) ir.get(i);
                executionStatus.put(data.getName(), data.getValue());
            }
        }
        
        // For example, replayed 2 with isReplayUseful false clears saveNeeded, while replayed 0
        // keeps it true whatever isReplayUseful says.
        if (ctx.getReplayed() > 0 && !ctx.isReplayUseful())
            this.saveNeeded = false;
        
    }

    public void setName(String v) {
        this.name = v;
    }

    public String getName() {
        return name;
    }

    // Not stored in any field, so the result depends on the calling thread's domain; the "default"
    // domain is reported as null.
    public String getDomain() {
        String dom = Container.getThreadDomain();
        if ("default".equals(dom))
            dom = null;
        return dom;
    }
    
    public void setLastMessage(String v) {
        this.lastMessage = v;
    }

    public String getLastMessage() {
        return lastMessage;
    }

    public void setSessId(String v) {
        this.sessId = v;
    }

    public String getSessId() {
        return sessId;
    }

    public void setStart(long v) {
        this.start = v;
    }

    public long getStart() {
        return start;
    }

    public void setEnd(long v) {
        this.end = v;
    }
    
    public long getEnd() {
        return end;
    }

    public void setTimeout(long v) {
        this.timeout = v;
    }

    public long getTimeout() {
        return timeout;
    }

    public void setState(String v) {
        this.state = v;
    }

    public String getState() {
        return state;
    }

    public void setStateId(int v) {
       this.stateId = v;
    }
    
    public int getStateId() {
        return stateId;
    }
    
    public void setSequence(int v) {
        this.sequence = v;
    }
    
    public int getSequence() {
        return sequence;
    }
    
    public void setVersion(int v) {
        this.version = v;
    }

    public int getVersion() {
        return version;
    }
    
    public void setReplayed(int v) {
        this.replayed = v;
    }
    
    public int getReplayed() {
        return replayed;
    }
    
    public boolean getHasCorrelations() {
        return hasCorrelations;
    }
    
    public boolean isSaveNeeded() {
        return this.saveNeeded;
    }
        
    public void setLastModified(long v) {
        this.lastModified = v;
    }
    
    public long getLastModified() {
        return lastModified;
    }
    
    public void setExecutionReport(Object v) {
        this.executionReport = v;
    }
    
    public Object getExecutionReport() {
        return executionReport;
    }
    
    public void setHasContext(String v) {
        hasContext = v;
    }
    
    public String getHasContext() {
        return hasContext;
    }
    
    public Map getExecutionStatus() {
        return executionStatus;
    }
    
    // A null engine only clears the reference and keeps every previously copied value, including
    // executionStatus entries.
    public void setProcessEngine(ProcessEngine pe) {

        this.processEngine = pe;
        if (pe == null)
            return;

        ProcessContext ctx = pe.getProcessContext();
        setName(ctx.getName());
        setSessId(ctx.getProcessId());
        setLastMessage(pe.getDispatcher().getLastMessage());
        setStart(ctx.getStartTime());
        setEnd(ctx.getEndTime());
        setState(ctx.getStateString());
        setStateId(ctx.getState());
        setSequence(ctx.getSequence());
        setVersion(ctx.getVersion());
        setReplayed(ctx.getReplayed());
        setExecutionReport(pe.getExecutionReport());

        DomMappedRecord rec = (DomMappedRecord)ctx.getMessage("Environment").getContent();
        DomElement elem = (DomElement)rec.getFirst("execStatus");
        if (elem != null && elem instanceof DomMappedRecord) {
            DomIndexedRecord ir = DelegateRec.createIndexedRecord((DomRecord) elem);
            int sz = ir.size();
            for (int i = 0; i < sz; i++) {
                DomData data = (DomData) ir.get(i);
                executionStatus.put(data.getName(), data.getValue());
            }
        }

        if (ctx.getReplayed() > 0 && !ctx.isReplayUseful())
            this.saveNeeded = false;

    }
        
    public ProcessEngine getProcessEngine() {
        return processEngine;
    }
}
