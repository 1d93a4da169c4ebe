/*
 * Reads a log of multi-line XML events and reports, per connection name, how often it was granted,
 * closed and in error. read collects the lines from each event's opening line to its matching
 * closing tag. It converts that block into a LogEvent with XMLJava, updates the count maps and
 * prints one trace line per connection event. stat then prints the collected totals, so main runs
 * read before stat on the file given as the first argument.
 */
package zenvizo.tools;

import java.io.BufferedReader;
import java.io.FileReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import zenvizo.convert.XMLJava;
import zenvizo.server.log.LogEvent;
import zenvizo.util.StringParser;

public class ReadLog{

	/**
	 * The hour field kk runs 1 to 24; the same format parses time elements and prints dates.
	 */
	SimpleDateFormat sdf = new SimpleDateFormat("yyyy:MM:dd kk:mm:ss:SSS");
	
	/**
	 * Net instance count per connection name: +1 per grant and -1 per close, while a close with no
	 * earlier entry sets 0.
	 */
	HashMap map = new HashMap();
	/**
	 * use counts grants only; error counts connection-error events.
	 */
	HashMap use = new HashMap();
	HashMap error = new HashMap();
	
	/**
	 * Formatted time of the first and the latest grant per connection name.
	 */
	HashMap firstDate = new HashMap();
	HashMap lastDate = new HashMap();
		
	public static final void main(String[] args) throws Exception{
	
		ReadLog readLog = new ReadLog();
		readLog.read(args[0]);
		readLog.stat();
	}
	
	void stat(){
		System.out.println();
		Iterator it = map.keySet().iterator();
		while( it.hasNext() ){
			String con = (String)it.next();
			System.out.println("Connection "+con+" has "+map.get(con)+" instances");
		}
		
		System.out.println();
		it = use.keySet().iterator();
		while( it.hasNext() ){
			String con = (String)it.next();
			System.out.println("Connection "+con+" was used "+use.get(con)+" time");
			System.out.println("\t\tbetween "+firstDate.get(con));
			System.out.println("\t\tand     "+lastDate.get(con));
		}
		
		System.out.println();
		it = error.keySet().iterator();
		while( it.hasNext() ){
			String con = (String)it.next();
			System.out.println("Connection "+con+" had "+error.get(con)+" error");
		}
		
		System.out.println();
	}
	
	public void read(String file) throws Exception{

		BufferedReader in = new BufferedReader(new FileReader(file));

		StringBuffer sb = new StringBuffer();
		
		boolean beg = true;
		String firstLine = null;
		String last = null;
		
		String eventName = null;
		String level = null;
		String module = null;
		
		XMLJava x2j = new XMLJava();
		
		int nbEvt = 0;
		
		String line;
		while( (line=in.readLine()) != null ){
			
			// replacing time
			int dt,ft;
			// A line holding a time element is replaced entirely by <time>millis</time>, so the
			// converter gets epoch milliseconds; text that does not match the format throws
			// ParseException out of read.
			if( (dt = line.indexOf("<time>")) !=-1 && (ft = line.indexOf("</time>")) !=-1 ){
				String d = line.substring(dt+6, ft);
				Date date = sdf.parse(d);
				line = "<time>"+date.getTime()+"</time>";
			}
			
			// Lines are joined without separators.
			sb.append(line);
			
			StringParser sp = new StringParser(line);
			String first = sp.nextToken();
						
			// The first line of an event sets its name from the first token minus its leading
			// character, so "<connection-granted" gives the name "connection-granted" and the end
			// marker "</connection-granted>". Level and module are taken from the quoted attribute
			// values on that line, or left null.
			if( beg ){
				eventName = first.substring(1);
				firstLine = line;
				last = "</"+eventName+">";
				beg = false;

				// looking for level
				int x;
				if( (x=firstLine.indexOf("level=\"")) != -1 ){
					level = firstLine.substring(x+7);
					if( (x=level.indexOf("\""))!=-1 ) level = level.substring(0,x);
				}
				else level = null;

				// looking for module
				if( (x=firstLine.indexOf("module=\"")) != -1 ){
					module = firstLine.substring(x+8);
					if( (x=module.indexOf("\""))!=-1 ) module = module.substring(0,x);
				}
				else module = null;
			}
			else{
				// Only a line whose first token is the end marker completes the event; until then
				// lines just accumulate.
				if( first.equals(last) ){
					// we have a complete xml document, translating it to java : passing a LogEvent type 
					LogEvent le = (LogEvent)x2j.convert(sb.toString(), new LogEvent());
					le.setEventName(eventName);
					le.setEventLevel(level);
					le.setEventModule(module);
					
					nbEvt++;
					
					if( "connection-granted".equals(eventName) ){
						Integer n = (Integer)map.get(le.getName());
						if( n==null ){
							map.put(le.getName(),new Integer(1));
						}
						else{
							map.put(le.getName(),new Integer(n.intValue()+1));
						}
												
						n = (Integer)use.get(le.getName());
						if( n==null ){
							use.put(le.getName(),new Integer(1));
						}
						else{
							use.put(le.getName(),new Integer(n.intValue()+1));
						}
						
						String date = sdf.format(new Date(le.getTime()));
						if( firstDate.get(le.getName()) == null ) firstDate.put(le.getName(),date);
						lastDate.put(le.getName(),date);						
						
						System.out.println("==> "+date+" "+le.getName());
					}
					else if( "connection-closed".equals(eventName) ){
						Integer n = (Integer)map.get(le.getName());
						if( n==null ){
							map.put(le.getName(),new Integer(0));
						}
						else{
							map.put(le.getName(),new Integer(n.intValue()-1));
						}
						
						System.out.println("<== "+sdf.format(new Date(le.getTime()))+" "+le.getName());
					}
					else if( "connection-error".equals(eventName) ){
						
						Integer n = (Integer)error.get(le.getName());
						if( n==null ){
							error.put(le.getName(),new Integer(1));
						}
						else{
							error.put(le.getName(),new Integer(n.intValue()+1));
						}
						
						System.out.println("XXX "+sdf.format(new Date(le.getTime()))+" "+le.getName());
					}

					// reinitializing
					sb = new StringBuffer();
					// Every completed event, counted or not, resets the buffer so that the next
					// line starts a new event.
					beg = true;
				}
			}
		}
		
		System.err.println("\n"+nbEvt+" events");
	}
	
	
}
