package zenvizo.port.file;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

import javax.naming.InitialContext;

import zenvizo.port.AbstractPort;
import zenvizo.process.ProcessMessage;
import zenvizo.process.ProcessRuntime;
import zenvizo.process.bpel.trace.TraceSession;
import zenvizo.record.cci.DomMappedRecord;
import zenvizo.util.MethodInvisible;
import zenvizo.util.MethodParameterNames;
import zenvizo.util.StringUtility;
import zenvizo.util.ZipUtility;

/**
 * This class is useful to port the state of a business process into a file.
 * <ul>
 * <li>The "dumpProcessData" dumps the content of variables and messages. It is
 * the recommended method to use.</li>
 * <li>The "dump" methods dump the messages and variable into a file left in
 * default state (not closed).</li>
 * </ul>
 * Relative file names are resolved under "{zenvizo.base}/logs".
 */
public class ProcessDumpUtility extends AbstractPort {
	/**
	 * Name of the file where to write the data dump.
	 */
	String fileName;

	/**
	 * If true, the dump file will be zipped to another file.
	 */
	boolean compress;

	/**
	 * True once the opening processData tag has been written by this instance.
	 */
	private boolean headerWritten;

	/**
	 * Main method to create the dump. Output is a complete XML file.
	 * @param fileName name of the file where to write the message and variables.
	 * It can be an absolute or a relative path. A relative path is placed under
	 * "{zenvizo.base}/logs".
	 * @param dumpOptions 0 = variable and messages (default), 1 = messages only,
	 * 2 = variables only.
	 * @param compress zip the file.
	 */
	@MethodParameterNames(value = "fileName dumpOptions compress")
	public void dumpProcessData(String fileName, int dumpOptions, boolean compress) {
		System.err.println("ProcessDumpUtility.dumpProcessData(" + fileName + ", "
				+ dumpOptions + " ," + compress + ")");
		// Option 0 becomes 3 so that both bit tests below pass; 1 sets only the messages bit and 2
		// only the variables bit.
		if (dumpOptions == 0)
			dumpOptions = 3;
		// A null argument keeps the configured name; any other value goes through setFileName,
		// which resolves relative paths under "{zenvizo.base}/logs".
		if (fileName == null)
			fileName = this.fileName;
		else
			setFileName(fileName);
		// Reads back the resolved name, so f below uses the logs path and not the raw argument.
		fileName = this.fileName;
		File f = new File(fileName);
		File fp = f.getParentFile();
		// Creates missing parent directories so that opening the FileWriter does not fail on a new
		// relative path.
		if (fp != null && !fp.exists())
			fp.mkdirs();
		try {
			// Opens without append, so each call replaces any earlier dump in this file.
			PrintWriter out = new PrintWriter(new FileWriter(f));
			InitialContext context = new InitialContext();
			ProcessRuntime pr = (ProcessRuntime) context.lookup(
					"java:comp/env/services/processRuntime");

			// The "Environment" message must exist and hold a DomMappedRecord with "processId";
			// otherwise the cast or null access throws and the catch below swallows it.
			ProcessMessage pm = pr.getMessage("Environment");
			DomMappedRecord environment = (DomMappedRecord) pm.getContent();
			String sessId = (String) environment.getFirstValue("processId");
			out.print("<processDump name=\"");
			out.print(pr.getProcessName());
			out.print("\" id=\"");
			out.print(sessId);

			// The time written is the process start time, not the moment of the dump.
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
			out.print("\" time=\"");
			out.print(sdf.format(new Date(pr.getStartTime())));
			out.println("\">");

			TraceSession trace = new TraceSession(null);
			Object content;
			String xml;
			// One map is reused for every entry; each entry overwrites "name" before dataToXml is
			// called.
			HashMap extra = new HashMap();
			if ((dumpOptions & 1) == 1) {
				out.println(" <messages>");
				for (Iterator it = pr.messageIterator(); it.hasNext();) {
					pm = (ProcessMessage) it.next();
					extra.put("name", pm.getName());
					content = pm.getContent();
					xml = trace.dataToXml(content, "message", extra, "  ");
					out.print(xml);
				}
				out.println(" </messages>");
			}
			if ((dumpOptions & 2) == 2) {
				out.println(" <variables>");
				for (Iterator it = pr.variableIterator(); it.hasNext();) {
					pm = (ProcessMessage) it.next();
					content = pm.getContent();
					extra.put("name", pm.getName());
					xml = trace.dataToXml(content, "variable", extra, "  ");
					out.print(xml);
				}
				out.println(" </variables>");
			}
			out.println("</processDump>");
			out.close();
			// The zip goes next to the file with ".zip" appended, for example "run.xml" becomes
			// "run.xml.zip", and the plain file is deleted afterwards.
			if (compress) {
				File of = new File(f.getAbsolutePath() + ".zip");
				ZipUtility.Zip(f, of);
				f.delete();
			}
		} catch (Exception x) {
			// Every failure is only printed, so callers never see an exception and may be left
			// with a partial or empty file.
			x.printStackTrace();
		}
	}

	/**
	 * Dump variables and messages into a file. The file is not closed.
	 */
	@MethodParameterNames(value = "messagesNames variablesNames")
	public void dump(String messagesNames, String variablesNames) {
		System.err.println("ProcessDumpUtility.dump(" + messagesNames + ", "
				+ variablesNames + ")");
		// Messages are written before variables; both append to the same open file, and only
		// close() adds the end tag.
		dumpMessages(messagesNames);
		dumpVariables(variablesNames);
	}

	/**
	 * Dump messages into a file. The file is not closed.
	 */
	@MethodParameterNames(value = "messagesNames")
	public void dumpMessages(String messagesNames) {
		System.err.println("ProcessDumpUtility.dumpMessages(" + messagesNames + ")");
		try {
			InitialContext context = new InitialContext();
			ProcessRuntime pr = (ProcessRuntime) context.lookup(
					"java:comp/env/services/processRuntime");
			PrintWriter out = manageFile();
			ProcessMessage pm = null;
			TraceSession trace = new TraceSession(null);
			Object content;
			String xml;
			HashMap extra = new HashMap();
			// Null or "*" selects every message; otherwise names are separated by ';' and unknown
			// names are skipped.
			if (messagesNames != null && !"*".equals(messagesNames)) {
				StringTokenizer st = new StringTokenizer(messagesNames, ";");
				while (st.hasMoreTokens()) {
					String msgName = st.nextToken();
					pm = pr.getMessage(msgName);
					if (pm == null)
						continue;
					extra.put("name", pm.getName());
					content = pm.getContent();
					xml = trace.dataToXml(content, "message", extra, " ");
					out.print(xml);
				}
			} else {
				for (Iterator it = pr.messageIterator(); it.hasNext();) {
					pm = (ProcessMessage) it.next();
					extra.put("name", pm.getName());
					content = pm.getContent();
					xml = trace.dataToXml(content, "message", extra, " ");
					out.print(xml);
				}
			}
			// Closes only the writer; the processData element stays open until close().
			out.close();
		} catch (Exception x) {
			x.printStackTrace();
		}
	}

	/**
	 * Dump variables into a file. The file is not closed.
	 */
	@MethodParameterNames(value = "variablesNames")
	public void dumpVariables(String variablesNames) {
		System.err.println("ProcessDumpUtility.dumpVariables(" + variablesNames + ")");
		try {
			InitialContext context = new InitialContext();
			ProcessRuntime pr = (ProcessRuntime) context.lookup(
					"java:comp/env/services/processRuntime");
			PrintWriter out = manageFile();
			ProcessMessage pm = null;
			TraceSession trace = new TraceSession(null);
			Object content;
			String xml;
			HashMap extra = new HashMap();
			// Null or "*" selects every variable; otherwise names are separated by ';' and unknown
			// names are skipped.
			if (variablesNames != null && !"*".equals(variablesNames)) {
				StringTokenizer st = new StringTokenizer(variablesNames, ";");
				while (st.hasMoreTokens()) {
					String varName = st.nextToken();
					pm = pr.getVariable(varName);
					if (pm == null)
						continue;
					extra.put("name", pm.getName());
					content = pm.getContent();
					xml = trace.dataToXml(content, "variable", extra, " ");
					out.print(xml);
				}
			} else {
				for (Iterator it = pr.variableIterator(); it.hasNext();) {
					pm = (ProcessMessage) it.next();
					extra.put("name", pm.getName());
					content = pm.getContent();
					xml = trace.dataToXml(content, "variable", extra, " ");
					out.print(xml);
				}
			}
			out.close();
		} catch (Exception x) {
			x.printStackTrace();
		}
	}

	/**
	 * Opens the dump file for the dump methods. The first call creates the file and writes the
	 * opening processData tag; later calls append. This depends on fileName being set, since new
	 * File(null) throws.
	 */
	private PrintWriter manageFile() throws Exception {
		File f = new File(fileName);
		PrintWriter out = null;
		// A file left from an earlier run, with no header written since the last close, is
		// replaced.
		if (!headerWritten || !f.exists()) {
			out = new PrintWriter(new FileWriter(f));
			InitialContext context = new InitialContext();
			ProcessRuntime pr = (ProcessRuntime) context.lookup(
					"java:comp/env/services/processRuntime");

			ProcessMessage pm = pr.getMessage("Environment");
			DomMappedRecord environment = (DomMappedRecord) pm.getContent();
			String sessId = (String) environment.getFirstValue("processId");
			out.print("<processData name=\"");
			out.print(pr.getProcessName());
			out.print("\" id=\"");
			out.print(sessId);

			SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
			out.print("\" time=\"");
			out.print(df.format(new Date(pr.getStartTime())));
			out.println("\">");
			headerWritten = true;
		} else {
			out = new PrintWriter(new FileWriter(f, true));
		}
		return out;
	}

	/**
	 * This method closes the file.
	 */
	@MethodInvisible(value = "true")
	public void close() {
		System.err.println("ProcessDumpUtility.close()");
		headerWritten = false;
		// Does nothing when no file was configured or when no dump has created the file.
		if (fileName == null)
			return;
		File f = new File(fileName);
		if (f.exists()) {
			try {
				PrintWriter out = new PrintWriter(new FileWriter(f, true));
				// Writes the end tag that matches the header written by manageFile.
				out.println("</processData>");
				out.close();
				if (compress) {
					File of = new File(f.getAbsolutePath() + ".zip");
					ZipUtility.Zip(f, of);
					f.delete();
				}
			} catch (Exception x) {
				x.printStackTrace();
			}
		}
	}

	/**
	 * Not used.
	 */
	@Override
	@MethodInvisible(value = "true")
	public void setProperties(String file) {
	}

	/**
	 * Return "processDumpUtility".
	 */
	@Override
	@MethodInvisible(value = "true")
	public String getPortSignature() {
		return "processDumpUtility";
	}

	/**
	 * Configure the fileName to write the dump.
	 * @param fileName file where to write the dump. May not be created yet at
	 * startup because it is created by a dump.
	 * It can be an absolute or a relative path. A relative path is placed under
	 * "{zenvizo.base}/logs".
	 * @param compress compress the data dump to a ".zip" file with same name.
	 */
	@MethodParameterNames(value = "fileName compress")
	public void configure(String val, boolean how) {
		System.err.println("ProcessDumpUtility.configure(" + val + ", " + how + ")");
		setFileName(val);
		setCompress(how);
	}

	/**
	 * Configure the fileName to write the dump.
	 * @param fileName file where to write the dump. May not be created yet at
	 * startup because it is created by a dump.
	 * It can be an absolute or a relative path. A relative path is placed under
	 * "{zenvizo.base}/logs".
	 */
	@MethodInvisible(value = "true")
	public void setFileName(String val) {
		if (val == null) {
			this.fileName = null;
			return;
		}
		// System properties are expanded before the path is tested for being absolute.
		val = StringUtility.parseSystemProperty(val);
		File f = new File(val);
		if (!f.isAbsolute()) {
			// If "zenvizo.base" is not set, the StringBuilder constructor throws
			// NullPointerException.
			StringBuilder sb = new StringBuilder(System.getProperty("zenvizo.base"));
			sb.append("/logs/").append(val);
			// Separators are normalized for the platform; for example "a/b.xml" becomes
			// "{base}\logs\a\b.xml" on Windows.
			this.fileName = sb.toString().replace('/', File.separatorChar);
		} else {
			this.fileName = val;
		}
	}

	/**
	 * Return the dump file name.
	 * @return the dump filename
	 */
	@MethodInvisible(value = "true")
	public String getFileName() {
		return this.fileName;
	}

	/**
	 * Compress or not the data dump.
	 * @param compress zip the file into a file with same name
	 */
	@MethodInvisible(value = "true")
	public void setCompress(boolean val) {
		this.compress = val;
	}

	/**
	 * Return if dump file will be compressed.
	 * @return zip the file into a file with same name
	 */
	@MethodInvisible(value = "true")
	public boolean getCompress() {
		return this.compress;
	}
}
