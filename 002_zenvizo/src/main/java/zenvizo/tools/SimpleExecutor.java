package zenvizo.tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs an outside command, waits for its end and keeps its output: as one string (lines joined
 * by the separator) or, with outputInArray, as an array of lines. Standard error is merged into
 * the output unless redirectErr is off; then it is read apart, and printed when printErr is on.
 */
public class SimpleExecutor {

	private boolean debug;
	private boolean outputInArray;
	private boolean redirectErr = true;
	private boolean printErr;
	private String outputCharset;
	private String separator = System.getProperty("line.separator");
	private String output;
	private String[] outputArray;

	public int execute(String[] cmd) throws IOException, InterruptedException {
		return execute(cmd, null);
	}

	/** Runs the command in the given folder (the current one when null); returns its exit value. */
	public int execute(String[] cmd, File dir) throws IOException, InterruptedException {
		if (debug) System.err.println("SimpleExecutor: " + java.util.Arrays.toString(cmd));
		ProcessBuilder pb = new ProcessBuilder(cmd);
		if (dir != null) pb.directory(dir);
		pb.redirectErrorStream(redirectErr);
		final Process p = pb.start();
		p.getOutputStream().close();
		Thread err = null;
		if (!redirectErr) {
			err = new Thread() {
				public void run() {
					try {
						for (String l : readLines(p.getErrorStream())) if (printErr || debug) System.err.println(l);
					} catch (IOException e) {
					}
				}
			};
			err.start();
		}
		List<String> lines = readLines(p.getInputStream());
		int exit = p.waitFor();
		if (err != null) err.join();
		outputArray = outputInArray ? lines.toArray(new String[lines.size()]) : null;
		StringBuilder sb = new StringBuilder();
		for (String l : lines) sb.append(sb.length() > 0 ? separator : "").append(l);
		output = sb.toString();
		if (debug) System.err.println("SimpleExecutor: exit=" + exit + " output=[" + output + "]");
		return exit;
	}

	private List<String> readLines(InputStream is) throws IOException {
		BufferedReader br = new BufferedReader(outputCharset == null ? new InputStreamReader(is) : new InputStreamReader(is, outputCharset));
		List<String> l = new ArrayList<String>();
		String line;
		while ((line = br.readLine()) != null) l.add(line);
		br.close();
		return l;
	}

	public String getOutput() { return output; }
	public String[] getOutputArray() { return outputArray; }
	public void setDebug(boolean debug) { this.debug = debug; }
	public void setOutputInArray(boolean b) { this.outputInArray = b; }
	public void setRedirectErr(boolean b) { this.redirectErr = b; }
	public void setPrintErr(boolean b) { this.printErr = b; }
	public void setOutputCharset(String charset) { this.outputCharset = charset; }
	public void setSeparator(String separator) { this.separator = separator; }
}
