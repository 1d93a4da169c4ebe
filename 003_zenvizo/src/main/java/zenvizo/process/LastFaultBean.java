package zenvizo.process;

import java.io.Serializable;

/**
 * The last fault of a process instance, as kept in its Environment message (last-fault).
 */
public class LastFaultBean implements Serializable
{
    static final long serialVersionUID = 1L;

    String scope;
    String type;
    String sequence;
    String name;
    String message;
    String causeType;
    String causeMessage;
    String stackTrace;

    public void setScope( String v ) { scope = v; }
    public String getScope() { return scope; }
    public void setType( String v ) { type = v; }
    public String getType() { return type; }
    public void setSequence( String v ) { sequence = v; }
    public String getSequence() { return sequence; }
    public void setName( String v ) { name = v; }
    public String getName() { return name; }
    public void setMessage( String v ) { message = v; }
    public String getMessage() { return message; }
    public void setCauseType( String v ) { causeType = v; }
    public String getCauseType() { return causeType; }
    public void setCauseMessage( String v ) { causeMessage = v; }
    public String getCauseMessage() { return causeMessage; }
    public void setStackTrace( String v ) { stackTrace = v; }
    public String getStackTrace() { return stackTrace; }
}
