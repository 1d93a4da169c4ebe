package zenvizo.port.exec;

import java.io.Serializable;

/**
 * The result of the last command run by SystemExecute: exit value, status (e.g. "TIMED OUT",
 * "FAILED-EXIT-VALUE", "FAILED"), error, and the text of its standard output and error.
 */
public class ResultBean implements Serializable {

	private static final long serialVersionUID = 1L;

	int exitValue;
	String status;
	String error;
	String stdout;
	String stderr;

	public void setExitValue(int val) { exitValue = val; }
	public int getExitValue() { return exitValue; }
	public void setStatus(String val) { status = val; }
	public String getStatus() { return status; }
	public void setError(String val) { error = val; }
	public String getError() { return error; }
	public void setStdout(String val) { stdout = val; }
	public String getStdout() { return stdout; }
	public void setStderr(String val) { stderr = val; }
	public String getStderr() { return stderr; }
}
