/*
 * Turns a line-oriented XML process-execution trace into a stream of Exec objects, and locates and
 * lists trace files under the logs directory of the base given by the zenvizo.base system
 * property. read() regroups the file's lines into chunks: first the header, then one whole record
 * per call, with any overflow carried over in rest. readRecord() builds an instance of the Exec
 * subclass named after each record's tag, fills it through XMLJava, and attaches payload sections
 * parsed as DomIndexedRecord. mark() and reset() re-read the file from its start to return to a
 * remembered record. The static methods resolve paths, keep them inside the logs directory and
 * match a file to a process by reading its first 512 characters.
 */
package zenvizo.process.bpel.trace;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import zenvizo.convert.Converter;
import zenvizo.convert.JavaXML;
import zenvizo.convert.XMLJava;
import zenvizo.record.DelegateRec;
import zenvizo.record.cci.DomIndexedRecord;
import zenvizo.server.deploy.runtime.DeployedModules;
import zenvizo.server.deploy.runtime.DeployedObject;
import zenvizo.util.ClassVersion;
import zenvizo.util.DynamicConfigProperties;
import zenvizo.util.FileUtility;
import zenvizo.util.StringUtility;

/**
 * Acts as a Reader whose read() yields whole records instead of raw characters, so callers
 * normally go through readRecord() rather than reading characters directly.
 */
@ClassVersion(
	date = {"10/06/2013", "22/01/2014", "11/02/2014","17/06/2014","01/07/2014","23/01/2015", "29/07/2021"},
	reason = {
		"bug fixed  : catch all exceptions in getTrace()",
		"<!DOCTYPE ...> eliminated in jb-content as it generated a parse error",
		"ExecExecute",
		"Traces by session are now written in a directory having the process name.",
		"Bug for traces by session are now written in a directory, all the files names were concatenated",
		"Improvment : list trace files for existing processes only (listTraced) + correction in listTraced and listTraces in pathes including customer domains",
		"Improvment : getTrace(domain, proc, sid) reads only 2 files : sid.xml and proc.xml (checks content) - DynamicConfigProperties can reverse to old method + traces"
	})
public class TraceReader extends Reader {
	BufferedReader input;
	// Record remembered by mark(); reset() searches for a record with the same id and sequence.
	Exec execMark;
	// Last record returned by readRecord(); mark() copies it into execMark.
	Exec lastExec;
	// Record found by reset(); the next readRecord() returns it before reading anything else.
	Exec resetedMark;
	String traceName;
	// Lazily allocated 16384-char chunk buffer reused by readRecord().
	char[] buffer=null;
	// Counts header lines seen (XML declaration, stylesheet instruction, exec-process root); at 2,
	// read() sends the header and starts on records.
	int rootTags=0;
	// Part of the last chunk that did not fit in the caller's buffer; delivered alone by the next
	// read().
	String rest=null;
	Converter toJava;
	// Set when the file ended inside a record; readRecord() then leaves the record open and
	// extracts no payload.
	boolean truncated=false;
	// When true, read() puts a line separator after each line; readRecord() strips it from
	// state-change lines.
	boolean breakLines=false;
	static String nl=System.getProperty("line.separator");


	// Opens the file at once, so a missing trace fails in the constructor with the FileReader
	// exception.
	public TraceReader(String tr) throws Exception {
		traceName=tr;
		open();
	} // TraceReader
	
	
	@Override
	public void close() throws IOException {
		if (input != null) {
			try {
				input.close();
			} finally {
				input=null;
			}
		}
	} // close
	
	public void setBreakLines(boolean how) {
		breakLines=how;
	} // setBreakLines
	
	@Override
	public int read(char[] cbuf, int off, int len) throws IOException  {
		// first deliver what did not fit in the previous call
		if (rest != null) {
			int rl=rest.length();
			if (rl <= len) {
				rest.getChars(0,rl,cbuf,0);
				rest = null;
				return rl;
			} else {
				rest.getChars(0,len,cbuf,0);
				rest = rest.substring(len);
				return len;
			}
		}
		
		String line=null;
		String name=null;
		StringBuilder sb = new StringBuilder();
		String tag=null;
		boolean eof=true;
		boolean something=false;
		
		// Each line is trimmed, so record tags must begin a line for the startsWith tests to
		// match.
		while ((line = input.readLine()) != null) {
			line = line.trim();
		
			if (tag == null) {
				// Header lines are merged into a single chunk; for example, an XML declaration
				// followed by an exec-process line ends the header chunk on its second line.
				if (rootTags < 2) {
					sb.append(line);
					if (breakLines) sb.append(nl);
					if (line.startsWith("<?xml ")) {
						rootTags++;
					} else if (line.startsWith("<exec-process")) {
						rootTags++;
					} else if (line.startsWith("<?xml-stylesheet ")) {
						rootTags++;
					}
					
					something=true;
					if (rootTags == 2) {
						eof=false;
						break;
					}
					continue;
				}
				something=true;
				// State-change lines are single-line records and are returned at once, without
				// going through sb or rest.
				if (line.startsWith("<passivated>") || line.startsWith("<activated>")) {
					eof=false;
					if (breakLines) line=line+nl;
					line.getChars(0,line.length(),cbuf,0);
					return line.length();
				}
			
				// The tag name runs from after '<' to the first space; with no space, the last
				// character is cut off, so "<exec-wait>" gives "exec-wait".
				int end=line.indexOf(" ");
				if (end == -1) name = line.substring(1,line.length()-1);
				else name = line.substring(1,end);
				tag="</"+name+">";
			}
			sb.append(line);
			if (breakLines) sb.append(nl);
			if (line.startsWith(tag)) {
				eof=false;
				break;
			}
			
			// Reaching the root end tag also ends the chunk, so readRecord() can detect end of
			// trace by the text before it.
			if (line.startsWith("</exec-process>")) {
				eof=false;
				break;
			}
		}
		
		// Nothing read means end of file right after a previous record.
		if (!something) return 0;
		
		// unterminated record : close it as a pending execution
		if (eof) {
			// The end of the file came before the closing tag. The record is closed artificially
			// with a pending flag, its own end tag and the root end tag, so the converter still
			// gets well-formed XML.
			sb.append("<execution-pending>true</execution-pending>");
			if (breakLines) sb.append(nl);
			sb.append(tag);
			if (breakLines) sb.append(nl);
			sb.append("</exec-process>");
			truncated=true;
		}
		
		// A chunk at least as long as len is split. The caller gets exactly len characters and the
		// tail waits in rest.
		if (sb.length() < len) {
			rest=null;
			sb.getChars(0,sb.length(),cbuf,0);
			return sb.length();
		} else {
			sb.getChars(0,len,cbuf,0);
			rest=sb.substring(len);
			return len;
		}
	} // read
	

	/**
	Read the trace and return the next <CODE>Exec</CODE> object,
	whose class is derived from the tag name of the record.
	*/
	public Exec readRecord() throws IOException {
		// After reset() the matched record is handed out once, then reading continues from the
		// file.
		if (resetedMark != null) {
			Exec exec = resetedMark;
			resetedMark = null;
			return exec;
		}
		
		String line;
		if (buffer==null) buffer = new char[16384];
		StringBuilder sb = null;
		String name=null;
		String tagName=null;
		while (true) {
			line = null;
			// A full buffer means read() split the record, so later chunks are appended to sb
			// until a chunk comes back shorter or the text ends with the record's closing tag.
			int len = read(buffer,0,buffer.length);
			if (len > 0) {
				line = new String(buffer,0,len);
				// Header chunks carry no record and are skipped.
				if (line.startsWith("<?xml ") || line.startsWith("<exec-process") || line.startsWith("<?xml-stylesheet ")) {
					continue;
				} else if (line.startsWith("<passivated>") || line.startsWith("<activated>")) {
					if (line.endsWith(nl)) line = line.substring(0,line.length()-nl.length());
					ExecStateChange sc = new ExecStateChange();
					String stateTag=null;
					if (line.startsWith("<passivated>")) stateTag="<passivated>";
					else stateTag="<activated>";
					sc.setStatus( stateTag.substring(1,stateTag.length()-1) );
					// The date lies between the start tag and the end tag, which is one character
					// longer than the start tag. For "<activated>X</activated>" (24 chars) this
					// takes substring(11, 24-11-1=12), giving "X".
					sc.setDate( line.substring(stateTag.length(),line.length()-stateTag.length()-1) );
					sc.setClosed(true);
					return sc;
				}
			}
			if (len > 0) {
				if (sb != null) {
					sb.append(new String(buffer,0,len));
					line = sb.toString();
				} else line = new String(buffer,0,len);
			} else {
				if (sb == null) return null;
				else line = sb.toString();
			}
			if (name == null) {
				// The tag name is the first token up to '>' or a space, minus the leading '<'.
				StringTokenizer st = new StringTokenizer(line,"> ");
				name=st.nextToken();
				name=name.substring(1);
				tagName="</"+name+">";
			}
			if (len != buffer.length || line.endsWith(tagName)) break;
			else sb = new StringBuilder(line);
		}

		// Text from the root end tag on is dropped; if nothing comes before it, the trace is
		// finished and null is returned.
		int end = line.indexOf("</exec-process>");
		if (end != -1) {
			line=line.substring(0,end);
			if (line.trim().length()==0) return null;
		}
		
		// tag name "exec-xxx-yyy" gives class zenvizo.process.bpel.trace.ExecXxxYyy
		StringBuilder csb = new StringBuilder("zenvizo.process.bpel.trace.");
		// Each dash-separated part is capitalised and joined, so "exec-enter-pick" maps to
		// ExecEnterPick. An unknown tag makes the lookup or cast fail, and readRecord() returns
		// null just as at end of trace.
		StringTokenizer st = new StringTokenizer(name,"-");
		while (st.hasMoreTokens()) {
			String tok = st.nextToken();
			csb.append(Character.toUpperCase(tok.charAt(0))).append(tok.substring(1));
		}
		name=csb.toString();
		
		int sep = name.lastIndexOf(".");
		name.substring(sep+1);
		Exec exec=null;
		
		try {
			exec=(Exec)Class.forName(name).newInstance();
		} catch (Exception x) {
			x.printStackTrace();
			return null;
		}
		
		// remove <!DOCTYPE ...> as it generates a parse error
		line = line.replaceAll("(?s)<!DOCTYPE[^\\[>]*(\\[.*?\\])?\\s*>","");
		// The converter is created once per reader and reused for every record.
		if (toJava==null) toJava = new XMLJava();
		toJava.convert(line,exec);
		
		// Kept so a later mark() can remember this record.
		lastExec=exec;
		
		DomIndexedRecord dir;
		// Payload extraction needs a complete record; a truncated record keeps only the fields the
		// converter set.
		if (!truncated) {
			exec.setClosed(true);
			String raw;
			if (exec instanceof ExecReceive) {
				dir = extractMessage(line,"jb-message");
				if (dir != null) exec.addData("message",dir);
				raw = extractRawMessage(line);
				((ExecReceive)exec).setRawMessage(raw);
			} else if (exec instanceof ExecEnterPick) {
				dir = extractMessage(line,"jb-message");
				if (dir != null) exec.addData("message",dir);
				raw = extractRawMessage(line);
				((ExecEnterPick)exec).setRawMessage(raw);
			} else if (exec instanceof ExecTransform) {
				// "in" is handled specially by extractMessage, which gathers every element whose
				// name starts with "in-".
				dir = extractMessage(line,"in");
				if (dir != null) exec.addData("input",dir);
				
				dir = extractMessage(line,"jb-out");
				if (dir != null) exec.addData("output",dir);
				
				dir = extractMessage(line,"jb-result");
				if (dir != null) exec.addData("result",dir);
				
			} else if (exec instanceof ExecAssign) {
				dir = extractMessage(line,"jb-from");
				if (dir != null) exec.addData("input",dir);
				
				dir = extractMessage(line,"jb-to");
				if (dir != null) exec.addData("output",dir);
				
				dir = extractMessage(line,"jb-result");
				if (dir != null) exec.addData("result",dir);
			} else if (exec instanceof ExecInvoke) {
				dir = extractMessage(line,"jb-argument");
				if (dir != null) exec.addData("input",dir);
				
				dir = extractMessage(line,"jb-result");
				if (dir != null) exec.addData("jb-result",dir);
				
				raw = extractRawMessage(line);
				if (raw != null) ((ExecInvoke)exec).setRawMessage( raw );
			}
			
			// Checked separately from the previous chain, so one record may get both a group of
			// entries above and one of these.
			if (exec instanceof ExecLoop) {
				dir = extractMessage(line,"counter-value");
				if (dir != null) exec.addData("counter-value",dir);
			} else if (exec instanceof ExecEnd) {
				dir = extractMessage(line,"jb-reply");
				if (dir != null) {
					exec.addData("reply",dir);
					// The reply and everything after it are cut off, so the jb-content search
					// below cannot pick up content nested inside the reply.
					int idx = line.lastIndexOf("<jb-reply>");
					line = line.substring(0,idx);
				} 
				
				dir = extractMessage(line,"jb-content");
				if (dir != null) exec.addData("content",dir);
			} else if (exec instanceof ExecExecute) {
				dir = extractMessage(line,"jb-result");
				if (dir != null) exec.addData("result",dir);
			}
		}
		return exec;
	} // readRecord

	
	@Override
	public boolean markSupported() {
		return true;
	} // markSupported
	
	
	@Override
	public void mark(int readAheadLimit) throws IOException {
		// Only a record read since the previous mark replaces the stored mark; a second mark()
		// with no read in between keeps the earlier one.
		if (lastExec != null) execMark=lastExec;
		lastExec=null;
	} // mark
	
	
	@Override
	public void reset() throws IOException {
		// The file is reopened and scanned from the start, so a reset costs a full re-read up to
		// the marked record; readAheadLimit plays no part. With no mark set, reset() only rewinds
		// to the first record.
		close();
		open();
		if (execMark != null) {
			Exec exec=null;
			while ((exec = readRecord()) != null) {
				if (execMark.getId().equals(exec.getId())
						&& execMark.getSequence() == exec.getSequence() ) {
					resetedMark=exec;
					execMark=null;
					return;
				}
			}
			// The mark is cleared on failure too, so a second reset() just rewinds.
			execMark=null;
			throw new IOException("reset() to last mark failed : mark not found");
		}
	} // reset
	
	
	public static String[] listTraced(String domain) {
		// "default" and null both mean the logs root with undomained process names.
		if ("default".equals(domain)) domain = null;
		StringBuilder sb =new StringBuilder(System.getProperty("zenvizo.base"));
		sb.append("/conf/modules.xml");
		String dirName=sb.toString().replace('/',File.separatorChar);
		
		File dir = new File(dirName);
		
		sb =new StringBuilder(System.getProperty("zenvizo.base"));
		sb.append("/apps/");
		File appsDir = new File(sb.toString().replace('/',File.separatorChar));
		
		List<String> applicationlist = null;
		
		try {
			// Deployed modules narrow the result to processes that still exist. If reading them
			// throws, the exception is swallowed, applicationlist stays null and every traced
			// process is listed.
			DeployedModules modules = (DeployedModules)FileUtility.ReadFromXml(dir);
			DeployedObject[] objs=modules.getDeployedObject();
			
			if (objs != null) {
				for (int i=0; i < objs.length; i++) {
					String path=objs[i].getPath();
					if (path.startsWith("zenvizo/server/system")) continue;
					if (objs[i].getType().equals( DeployedObject.supportedTypes[0] )) {
						// The last path segment is either "name" or "domain name". Only names
						// whose domain matches the requested one (or no domain when domain is
						// null) are kept.
						int idx = path.lastIndexOf("/");
						String objName = path.substring(idx+1);
						idx = objName.lastIndexOf(" ");
						String procName=null;
						if (idx < 0) {
							if (domain == null) procName = objName;
						} else {
							String dom = objName.substring(0,idx);
							if (domain != null && domain.equals(dom))
								procName = objName.substring(idx+1);
						}
						
						if (procName!=null) {
							if (applicationlist == null)
								applicationlist = new ArrayList<String>();
							applicationlist.add(procName);
								
							File metaDir=new File(appsDir,objName);
							metaDir=new File(metaDir,"META-INF");
							File[] ft = metaDir.listFiles();
							if (ft != null) {
								for (int j=0; j < ft.length; j++) {
									// A file META-INF/linkedProcess.X.xml in the application
									// directory adds process X to the allowed names.
									if (ft[j].getName().startsWith("linkedProcess.")
											&& ft[j].getName().endsWith(".xml")) {
												procName = ft[j].getName().substring("linkedProcess.".length());
												procName = procName.substring(0,procName.length()-".xml".length());
												applicationlist.add(procName);
											}
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
		}
		
		sb=new StringBuilder(System.getProperty("zenvizo.base"));
		sb.append("/logs");
		
		if (domain != null) sb.append('/').append(domain);
		
		dirName=sb.toString().replace('/',File.separatorChar);
		dir = new File(dirName);
		
		ArrayList list = new ArrayList();
		// Rejects a domain that resolves outside the logs directory, for example one containing
		// "..".
		if (!isWithin(logsBase(), dir)) return new String[0];
		listTracedInDir(dir, list, applicationlist);
		return (String[])list.toArray(new String[0]);
	} // listTraced
	
	static void listTracedInDir(File dir, List list, List applicationlist) {
		// Walks subdirectories recursively. Each matching file adds its process name once, so a
		// name can appear many times in the result.
		String[] file = dir.list();
		
		if (file != null) {
			String path=dir.getAbsolutePath();
			char[] buf = new char[512];
			for (int i=0; i < file.length; i++) {
				File ft = new File(path+File.separatorChar+file[i]);
				if (ft.isDirectory()) {
					listTracedInDir(ft,list,applicationlist);
				} else {
					try {
						BufferedReader in = new BufferedReader(new FileReader(ft));
						
						int len = in.read(buf,0,buf.length);
						if (len > 0) {
							String header=new String(buf,0,len);
							int start = header.indexOf("<exec-process");
							// The process name is the first quoted value after "<exec-process"
							// within the first 512 characters. The tag has to appear after some
							// leading text, such as the XML declaration, to be counted.
							if (start > 0) {
								start = header.indexOf("\"",start);
								int end = header.indexOf("\"",start+1);
								String proc=header.substring(start+1,end);
								if (applicationlist==null || applicationlist.contains(proc)) {
									list.add(proc);
								}
							}
						}
						in.close();
					} catch (IOException iox) {
						System.err.println(iox);
					}
				}
			}
		}
	}
	
	
	public static String[] listTraces(String domain, String proc) {
		StringBuilder sb =new StringBuilder(System.getProperty("zenvizo.base"));
		
		sb.append("/logs");
		
		if (domain != null) sb.append('/').append(domain);
		
		String dirName=sb.toString().replace('/',File.separatorChar);
		File dir = new File(dirName);
		
		if (!isWithin(logsBase(), dir)) return new String[0];
		
		String[] file = dir.list();
		if (file == null) return new String[0];
		
		ArrayList list = new ArrayList();
		String path=dir.getAbsolutePath();
		for (int i=0; i < file.length; i++) {
			// A name-prefix match only preselects files; checkTrace then requires an exact process
			// name, so "Order" does not return "OrderArchive" traces. Subdirectories are searched
			// one level deep.
			if (!file[i].startsWith(proc)) continue;
			File ft = new File(path+File.separatorChar+file[i]);
			if (ft.isDirectory()) {
				String[] itr = ft.list();
				if (itr == null || itr.length==0) continue;
				for (String sft : itr) {
					File ftone = new File(ft.getAbsolutePath()+File.separatorChar+sft);
					if (checkTrace(proc,null,ftone)) {
						list.add(ftone.getAbsolutePath());
					}
				}
			} else if (checkTrace(proc,null,ft)) {
				list.add(ft.getAbsolutePath());
			}
		}
		return (String[])list.toArray(new String[list.size()]);
	} // listTraces


	// Reads only the first 512 characters, so the process attribute and, when sid is given, the
	// session-id element must both lie within them. Any read error gives false.
	static boolean checkTrace(String proc, String sid, File ft) {
		char[] buf = new char[512];
		BufferedReader in = null;
		try {
			in = new BufferedReader(new FileReader(ft));
			
			int len = in.read(buf,0,buf.length);
			if (len <= 0) return false;
			
			String header=new String(buf,0,len);
			int start = header.indexOf("<exec-process");
			
			if (start <= 0) return false;
			
			start = header.indexOf("\"",start);
			int end = header.indexOf("\"",start+1);
			
			String pn=header.substring(start+1,end);
			if (!pn.equals(proc)) return false;
			if (sid != null) {
				start = header.indexOf("<session-id>");
				if (start == -1) return false;
				end = header.indexOf("</session-id>",start);
				String sessId=header.substring(start+"<session-id>".length(),end);
				if (!sessId.equals(sid)) return false;
			}
			return true;
		} catch (IOException iox) {
			System.err.println(iox);
		} finally {
			try {
				in.close();
			} catch(Exception _x) {}
		}
		return false;
	} // checkTrace
	

	public static String getTrace(String proc, String sid) {
		return getTrace(null,proc,sid);
	} // getTrace


	public static String getTrace(String domain, String proc, String sid) {
		long t0 = System.currentTimeMillis();
		
		String processName=proc;
		// Only the part before the first '_' selects the debug switch, so "Order_v2" is debugged
		// by server.admin.enable-traces-debug=Order.
		int sep=processName.indexOf('_');
		if (sep > 0) processName=processName.substring(0,sep);
		boolean toDebug=DynamicConfigProperties.condition("server.admin.enable-traces-debug="+processName);
		
		StringBuilder sb = new StringBuilder(System.getProperty("zenvizo.base"));
		sb.append("/logs");
		
		if (!StringUtility.isEmpty(domain)) sb.append('/').append(domain).append('/');
		
		String dirName=sb.toString().replace('/',File.separatorChar);
		File dir = new File(dirName);

		if (toDebug) {
			System.err.println("TraceReader.getTrace: domain="+domain+" proc="+proc+" sid="+sid+" dir="+dir.getAbsolutePath()+" exists="+dir.exists());
		}
		
		if (!isWithin(logsBase(), dir)) return null;
		
		// The logs (or domain) directory must exist and be listable even for the direct lookups
		// below.
		String[] file = dir.list();
		if (file == null) {
			if (toDebug) System.err.println("TraceReader.getTrace: no file ("+(System.currentTimeMillis()-t0)+" ms)");
			return null;
		}
		
		// zenvizo/logs/PROC/SESSION
		File f = new File(dirName+File.separatorChar+proc+File.separatorChar+sid+".xml");
		// A per-session file in the process directory is taken without checking its content.
		if (f.exists() && isWithin(dir, f)) {
			if (toDebug) System.err.println("TraceReader.getTrace: found (n1) trace "+f.getAbsolutePath()+" ("+(System.currentTimeMillis()-t0)+" ms)");
			return f.getAbsolutePath();
		}

		// zenvizo/logs/PROC.xml
		f = new File(dirName+File.separatorChar+proc+".xml");
		
		// check exists and exec-process process="PROC" ; check the session too if sid != null
		if (f.exists() && isWithin(dir, f) && checkTrace(proc,sid,f)) {
			if (toDebug) System.err.println("TraceReader.getTrace: found (n2) trace "+f.getAbsolutePath()+" ("+(System.currentTimeMillis()-t0)+" ms)");
			return f.getAbsolutePath();
		}
		
		// option to fall back to old method
		if (!"true".equals( DynamicConfigProperties.getProperty("server.admin.enable-old-trace-search") )) {
			if (toDebug) System.err.println("TraceReader.getTrace: no trace (n3) ("+(System.currentTimeMillis()-t0)+" ms)");
			return null;
		}

		String path=dir.getAbsolutePath();
		// Old method: same prefix scan as listTraces, but it returns the first file whose process
		// and session both match.
		for (int i=0; i < file.length; i++) {
			if (!file[i].startsWith(proc)) {
				if (toDebug) System.err.println("TraceReader.getTrace: trace file "+file[i]+" ignored...");
				continue;
			}
			File ft = new File(path+File.separatorChar+file[i]);
			if (ft.isDirectory()) {
				if (toDebug) System.err.println("TraceReader.getTrace: individual traces in directory "+ft);
				String[] itr = ft.list();
				if (itr == null || itr.length==0) {
					if (toDebug) System.err.println("TraceReader.getTrace: nothing in directory "+ft);
					continue;
				}
				for (String sft : itr) {
					File ftone = new File(ft.getAbsolutePath()+File.separatorChar+sft);
					if (checkTrace(proc,sid,ftone)) {
						if (toDebug) System.err.println("TraceReader.getTrace: found trace "+ftone.getAbsolutePath()+" ("+(System.currentTimeMillis()-t0)+" ms)");
						return ftone.getAbsolutePath();
					}
				}
			} else if (checkTrace(proc,sid,ft)) {
				if (toDebug) System.err.println("TraceReader.getTrace: found trace "+ft.getAbsolutePath()+" ("+(System.currentTimeMillis()-t0)+" ms)");
				return ft.getAbsolutePath();
			}
		}
		if (toDebug) System.err.println("TraceReader.getTrace: no trace ("+(System.currentTimeMillis()-t0)+" ms)");
		return null;
	} // getTrace

	
	private static File logsBase() {
		return new File((System.getProperty("zenvizo.base")+"/logs").replace('/',File.separatorChar));
	} // logsBase
	
	
	private static boolean isWithin(File base, File f) {
		try {
			String b = base.getCanonicalPath();
			String p = f.getCanonicalPath();
			if (p.equals(b)) return true;
			// A separator is appended before the prefix test, so "/base/logs2" is not taken to be
			// inside "/base/logs". Canonical paths resolve ".." and links first.
			return p.startsWith(b.endsWith(File.separator) ? b : b + File.separator);
		} catch (IOException iox) {
			return false;
		}
	} // isWithin
	
	
	private void open() throws IOException {
		// Resets all parsing state so reset() starts again at the header.
		truncated=false;
		rootTags = 0;
		rest = null;
		File traceFile = new File(traceName);
	
		if (!traceFile.isAbsolute()) {
			StringBuilder sb = new StringBuilder(System.getProperty("zenvizo.base"));
			sb.append("/logs/");
			sb.append(traceName);
			// traceName is rewritten to the absolute path, so later calls to open() from reset()
			// use it as is.
			traceName = sb.toString().replace('/',File.separatorChar);
		}
		
		traceFile = new File(traceName);
		
		input = new BufferedReader(new FileReader(traceFile));
	} // open
	
	
	private DomIndexedRecord extractMessage(String record, String tag) {
		DomIndexedRecord rec = DelegateRec.createIndexedRecord();
		// For "in", the wrapped text runs from the first "<in-" to the end of the last "</in-..."
		// tag, so several input elements are parsed under one <input> root.
		if ("in".equals(tag) || "argument".equals(tag)) {
			String startTag="<"+tag;
			String endTag="</"+tag;

			if ("in".equals(tag)) {
				startTag = startTag + "-";
				endTag = endTag + "-";
			}
			StringBuilder sb = new StringBuilder("<input>");
			int start = record.indexOf(startTag);
			if (start == -1) return null;

			int end = record.lastIndexOf(endTag);
			end = record.indexOf(">",end) + 1;

			sb.append( record.substring(start,end) );
			sb.append("</input>");
			rec.parse(sb.toString());
		} else {
			// Other tags take the text from the first start tag to the first matching end tag
			// after it. The tag must appear with no attributes to be found.
			String startTag="<"+tag+">";
			String endTag="</"+tag+">";
			int start = record.indexOf(startTag);
			if (start == -1) return null;
			int end = record.indexOf(endTag,start);
			record = record.substring(start,end+endTag.length());
			rec.parse(record);
		}
		return rec;
	} // extractMessage
	
	
	// Returns the CDATA text inside jb-raw-message, looking inside a jb-content wrapper when there
	// is one. Returns null if there is no raw message or no CDATA section.
	private String extractRawMessage(String record) {
		int start = record.indexOf("<jb-raw-message>");
		if (start == -1) return null;
		int end = record.lastIndexOf("</jb-raw-message>");
		record = record.substring(start+"<jb-raw-message>".length(),end);
		start = record.indexOf("<jb-content>");
		if (start != -1) {
			end = record.lastIndexOf("</jb-content>");
			record = record.substring(start+"<jb-content>".length(),end);
		}
		
		start = record.indexOf("<![CDATA[");
		if (start != -1) {
			end = record.lastIndexOf("]]>");
			return record.substring(start+"<![CDATA[".length(),end);
		}
		return null;
	} // extractRawMessage
	
	
	// Prints every record of the trace named by the first argument, as XML followed by its data
	// map, one record after another.
	public static void main(String[] args) throws Exception {
		System.err.println("TraceReader for "+args[0]);
		TraceReader tr = new TraceReader(args[0]);
		tr.setBreakLines(true);
		
		Converter toXml = new JavaXML();
		Exec exec=null;
		while ((exec=tr.readRecord()) != null) {
			System.err.println(toXml.convert(exec));
			System.err.println("------------------------------------");
			System.err.println("DATA "+exec.getData());
			System.err.println("------------------------------------");
			if (exec instanceof ExecInvoke)
				System.err.println("RAW "+((ExecInvoke)exec).getRawMessage());
			
			System.err.println("------------------------------------");
		}
		tr.close();
	} // main
	
} // TraceReader
