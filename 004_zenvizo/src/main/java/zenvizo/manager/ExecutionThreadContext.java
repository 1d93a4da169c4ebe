package zenvizo.manager;

import javax.security.auth.Subject;

/**
 * What the pool manager keeps for one execution: its container, the thread running it,
 * the subject it runs for and its start time.
 */
public class ExecutionThreadContext
{
    ContainerResources container;
    Thread thread;
    Subject subject;
    long startTime;

    /** A context for the container, bound to the current thread. */
    public ExecutionThreadContext(ContainerResources container)
    {
        this.container = container;
        thread = Thread.currentThread();
        startTime = System.currentTimeMillis();
    }

    public ContainerResources getContainer()
    {
        return container;
    }

    public Thread getThread()
    {
        return thread;
    }

    public void setThread(Thread thread)
    {
        this.thread = thread;
    }

    public Subject getSubject()
    {
        return subject;
    }

    public void setSubject(Subject subject)
    {
        this.subject = subject;
    }

    public long getStartTime()
    {
        return startTime;
    }
}
