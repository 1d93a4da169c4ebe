package zenvizo.process;

/**
 * What the Dispatcher runs: the engine that ProcessGenerator writes for a process
 * (&lt;Name&gt;Engine extends ProcessEngine implements ProcessEngineExecution). onMessage adds the
 * message to the context, runs the process from its current sequence and returns the reply
 * (the content of the jeebop-bpm-reply message), or null.
 */
public interface ProcessEngineExecution
{
    public Object onMessage( NormalizedMessage nm ) throws Exception;

    public ProcessContext getProcessContext();

    public void setDispatcher( Dispatcher disp );
}
