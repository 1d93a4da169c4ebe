/*
 * Serializable bean holding fourteen package-private fields, some text and some numeric, each with
 * a plain getter and setter and no validation. Its string form is XML: toString delegates to
 * toXml, which builds a fresh JavaXML converter on each call, sets a fixed list of format options
 * one by one, and converts the bean itself. Any string concatenation or logging of an instance
 * therefore runs a full XML conversion of every field.
 */
package zenvizo.port.exec;

import java.io.Serializable;

import zenvizo.convert.JavaXML;
import zenvizo.util.MethodInvisible;

public class BeanProcess implements Serializable {

	private static final long serialVersionUID = 3430775094614670262L;

	/**
	 * Fields have package access, so classes in zenvizo.port.exec can fill them directly without
	 * the setters; unset numbers stay 0 and unset strings stay null.
	 */
	String imageName;
	long pid;
	String sessionName;
	int sessionNumber;
	String status;
	String userName;
	String startTime;
	String arguments;
	String windowTitle;
	/**
	 * Kept separately from cpuPercent; nothing in this class derives one from the other.
	 */
	long cpuTotalTime;
	double cpuPercent;
	long memSize;
	long ppid;
	long threads;

	public String getImageName() {
		return imageName;
	}

	public void setImageName( String imageN ) {
		imageName = imageN;
	}

	public long getPid() {
		return pid;
	}

	public void setPid( long pid ) {
		this.pid = pid;
	}

	public String getSessionName() {
		return sessionName;
	}

	public void setSessionName( String sessionN ) {
		sessionName = sessionN;
	}

	public int getSessionNumber() {
		return sessionNumber;
	}

	public void setSessionNumber( int sessionNumber ) {
		this.sessionNumber = sessionNumber;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus( String status ) {
		this.status = status;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName( String userN ) {
		userName = userN;
	}

	public String getWindowTitle() {
		return windowTitle;
	}

	public void setWindowTitle( String windowT ) {
		windowTitle = windowT;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime( String startTime ) {
		this.startTime = startTime;
	}

	public String getArguments() {
		return arguments;
	}

	public void setArguments( String arguments ) {
		this.arguments = arguments;
	}

	@Override
	@MethodInvisible( "true" )
	public String toString() {
		return toXml();
	}

	public long getCpuTotalTime() {
		return cpuTotalTime;
	}

	public void setCpuTotalTime( long cpuTotalTime ) {
		this.cpuTotalTime = cpuTotalTime;
	}

	public long getMemSize() {
		return memSize;
	}

	public void setMemSize( long memSize ) {
		this.memSize = memSize;
	}

	public long getPpid() {
		return ppid;
	}

	public void setPpid( long ppid ) {
		this.ppid = ppid;
	}

	public double getCpuPercent() {
		return cpuPercent;
	}

	public void setCpuPercent( double cpuPercent ) {
		this.cpuPercent = cpuPercent;
	}

	public long getThreads() {
		return threads;
	}

	public void setThreads( long threads ) {
		this.threads = threads;
	}

	@MethodInvisible( "true" )
	public String toXml() {
            // A new converter per call means no format state is shared between calls or threads.
            JavaXML xmlConv = new JavaXML();
            // The option strings are handed to JavaXML verbatim and all of them are set before
            // convert runs.
            xmlConv.setFormat( "allow-java-encodings=false" );
            xmlConv.setFormat( "class-comments=false" );
            xmlConv.setFormat( "use-cdata=true" );
            xmlConv.setFormat( "generate-all=true" );
            xmlConv.setFormat( "condensed=true" );
            xmlConv.setFormat( "xml-header=false" );
            xmlConv.setFormat( "indent=2" );
            // The cast relies on convert returning a String for a bean input; any other result
            // type would raise ClassCastException here.
            return ( String ) xmlConv.convert( this );
	}
}
