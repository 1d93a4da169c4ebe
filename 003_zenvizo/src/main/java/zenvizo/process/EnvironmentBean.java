package zenvizo.process;

import java.io.Serializable;

import zenvizo.convert.JavaXML;

/**
 * this class is the environment referenced from the dispatcher fields like source="@env.locale"
 * or as part of the pin variable like <@env from="(var,$)@env.locale"
 * or in a rule switch value=expr
 *
 *   @env.executionId               gets the execution id if set
 *   @env.host                      gets the host it is running on if set
 *   @env.zenvizoServer              gets the name of app server if set
 *   @env.processName               gets the name of the process if set
 *   @env.processId                 unique id of the running process
 *   @env.locale                    gets the name of the locale dispatcher is running in or not set
 *   @env.startTime                 gets the time when the start activity completed
 *   @env.counter                   gets the number of instances run
 *   @env.lastInputActivityName     gets the name of the activity most recently attempted
 *   @env.lastInputActivityType     gets the type of the activity most recently attempted
 *   @env.lastInputStartTime        gets the time when the activity most recently retrieved input from user
 *   @env.lastInputEndTime          gets the time when the activity most recently finished
 *   @env.lastInputDuration         gets the time between start and finish
 *   @env.lastFault.code            gets the code
 *   @env.lastFault.type            gets the type
 *   @env.lastFault.message         gets the message
 *   @env.lastFault.stackTrace      gets the stacktrace
 *   @env.lastFault.activityName    gets the name of the activity that was executing
 *   @env.lastFault.activityType    gets the type of the activity that was executing
 *   @env.lastFault.activityRetries gets the number of retries in the activity if any were specified
 *   
 */

public class EnvironmentBean implements Serializable
{
    /**
     * Every field is a String, so times, durations and the counter are kept in text form, as set
     * by whoever fills the bean.
     */
    String executionId;
    String host;
    String zenvizoServer;
    String processName;
    String processVersion;
    String processId;
    String startTime;
    String locale;
    String counter;


    String lastInputActivityName;
    String lastInputActivityType;
    String lastInputStartTime;
    String lastInputEndTime;
    String lastInputDuration;

    LastFaultBean lastFault;

    /**
     * These invoke fields mirror the last input fields for the most recent invoke activity.
     */
    String lastInvokeActivityName;
    String lastInvokeActivityType;
    String lastInvokeStartTime;
    String lastInvokeEndTime;
    String lastInvokeDuration;

    public String getExecutionId()
    { return executionId; }
    public void setExecutionId(String executionId)
    { this.executionId = executionId; }

    public String getHost()
    { return host; }
    public void setHost(String host)
    { this.host = host; }

    public String getZenvizoServer()
    { return zenvizoServer; }

    public void setZenvizoServer(String zenvizoServer)
    { this.zenvizoServer = zenvizoServer; }

    public String getProcessName()
    { return processName; }

    public void setProcessName(String processName)
    { this.processName = processName; }

    public String getProcessVersion() {
        return processVersion;
    }

    public void setProcessVersion(String processVersion) {
        this.processVersion = processVersion;
    }

    public String getProcessId()
    { return processId; }
    public void setProcessId(String processId)
    { this.processId = processId; }

    public String getStartTime()
    { return startTime; }
    public void setStartTime(String startTime)
    { this.startTime = startTime; }

    public String getLocale()
    { return locale; }
    public void setLocale(String locale)
    { this.locale = locale; }

    public String getCounter()
    {return counter;}
    public void setCounter(String counter)
    {this.counter = counter;}

    public String getLastInputActivityName()
    { return lastInputActivityName; }
    public void setLastInputActivityName(String lastInputActivityName)
    { this.lastInputActivityName = lastInputActivityName; }

    public String getLastInputActivityType()
    { return lastInputActivityType; }
    public void setLastInputActivityType(String lastInputActivityType)
    { this.lastInputActivityType = lastInputActivityType; }

    public String getLastInputStartTime() {
        return lastInputStartTime;
    }
    public void setLastInputStartTime(String lastInputStartTime) {
        this.lastInputStartTime = lastInputStartTime;
    }
    public String getLastInputEndTime() {
        return lastInputEndTime;
    }
    public void setLastInputEndTime(String lastInputEndTime) {
        this.lastInputEndTime = lastInputEndTime;
    }
    public String getLastInputDuration() {
        return lastInputDuration;
    }
    public void setLastInputDuration(String lastInputDuration) {
        this.lastInputDuration = lastInputDuration;
    }

    public LastFaultBean getLastFault() {
        return lastFault;
    }
    public void setLastFault(LastFaultBean lastFault) {
        this.lastFault = lastFault;
    }

    public String getLastInvokeActivityName() {
        return lastInvokeActivityName;
    }
    public void setLastInvokeActivityName(String lastInvokeActivityName) {
        this.lastInvokeActivityName = lastInvokeActivityName;
    }
    public String getLastInvokeActivityType() {
        return lastInvokeActivityType;
    }
    public void setLastInvokeActivityType(String lastInvokeActivityType) {
        this.lastInvokeActivityType = lastInvokeActivityType;
    }
    public String getLastInvokeStartTime() {
        return lastInvokeStartTime;
    }
    public void setLastInvokeStartTime(String lastInvokeStartTime) {
        this.lastInvokeStartTime = lastInvokeStartTime;
    }
    public String getLastInvokeEndTime() {
        return lastInvokeEndTime;
    }
    public void setLastInvokeEndTime(String lastInvokeEndTime) {
        this.lastInvokeEndTime = lastInvokeEndTime;
    }

    public String getLastInvokeDuration() {
        return lastInvokeDuration;
    }
    public void setLastInvokeDuration(String lastInvokeDuration) {
        this.lastInvokeDuration = lastInvokeDuration;
    }

    @Override
    public String toString()
    {
        // A new converter is built on every call, so toString creates its formatting from scratch
        // each time.
        JavaXML j2x = new JavaXML();
        // The formats are applied one at a time, each as a single key=value string.
        j2x.setFormat( "indent=2" );
        j2x.setFormat( "class-comments=false" );
        j2x.setFormat( "xml-header=false" );
        j2x.setFormat( "condensed=true" );
        // These settings give compact, indented XML with no header and no class comments, suited
        // to logs and display.
        j2x.setFormat( "generate-all=false" );
        // The result is cast to String, so this relies on convert returning a String for a bean.
        return( (String)j2x.convert(this) );
    }
}
