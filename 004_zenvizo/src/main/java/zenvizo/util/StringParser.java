/*
 * Splits a text into tokens separated by a delimiter, which may be one character, a longer string,
 * the file separator or line breaks, with an optional escape character, quote character and
 * end-of-record marker. nextToken picks one of several scanners from the configuration. All of
 * them advance the shared position idx and set hasMore, lastParsedLength and tokenNumber, while
 * testEOR and findEOR report the matched marker length through eorLength. In line-break mode a
 * LineNumberReader reads one line ahead and computeConsumed tracks the offset reached. Setters
 * must run before the first nextToken, and main and processMain drive the parser from the command
 * line, printing each record's tokens to standard error.
 */
package zenvizo.util;

import java.io.File;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.Serializable;
import java.io.StringReader;
import java.util.Hashtable;

/**
 * Like StringTokenizer but separator is a delimiter string, with escape
 */
@ClassVersion(date = {"09/10/2014","14/10/2014"} , reason = {"nextTokenWithEscapeChar() utilisé à la place de nextTokenWithEscape()", "new parser for health msg (nextTokenWithHealthEscapeChar)"})
public class StringParser
implements Serializable
{
	protected String toParse;
	// Length of toParse; every method that replaces toParse updates it, since the scanners bound
	// their loops by it rather than by the string.
	protected int len;
	protected String delimiter;
	protected char delimiterChar;
	protected String escape;
	// escape written twice; nextTokenWithEscape collapses each occurrence of it back to one
	// escape.
	protected String escesc;
	// Only the first character of escape; the scanners compare single characters against it.
	protected char escapeChar;
	protected String quote;
	protected char quoteChar;
	// When false, delimiter is matched as a whole string with indexOf, and the escape and quote
	// scanners are not used.
	protected boolean oneCharDelim = true;
	// Cleared when the text ends or an end-of-record marker is reached, so one parser yields at
	// most one record.
	protected boolean hasMore = true;
	// Offset in toParse where the next token starts.
	protected int idx = 0;
	// Characters used by the last token, counting the delimiter or the whole run of end-of-record
	// markers after it; callers add these up to find where the next record starts.
	protected int lastParsedLength;
	// Set for the line-break separator; when present, nextToken and hasMoreTokens work line by
	// line and ignore the other settings.
	protected LineNumberReader lnr;
	protected String line;
	protected int lineLength;
	// Offset in toParse just past the line last read by lnr, terminator included.
	protected int consumed;
	protected String endOfRecord;
	// Set by the ${nl} marker: any single CR or LF then counts as an end-of-record character.
	protected boolean newlineEOR;
	// Length of the marker run found by the last testEOR or findEOR call; the scanners read it
	// right after those calls.
	protected int eorLength;
	
	// Chooses the character-by-character escape scanners over nextTokenWithEscape.
	protected boolean newParse = false;
	
	// Keys read here are hl7, hprim, health-delimiters, health-escape-parse and new-parse.
	protected Hashtable properties;
	protected boolean trace;
	protected boolean firstTime = true;
	
	// Count of tokens returned by the escape and quote scanners, reset by setText and init; used
	// only in trace output.
	protected int tokenNumber;
	
	protected static void usage()
	{
		System.err.println("usage: <-text string_to_parse><-f file> [-sep separator][-esc escape_char][-quote quote_char][-eor end_of_record_char]");
		System.err.println("       [-hl7 <true|false>][-hprim <true|false>][-hep (health-escape-parse) <remove|preserve>][-new][-old]");
	}
	
	public static void main(String[] args) throws Exception 
	{
		StringParser sp = new StringParser();
		if ( args.length == 0 )
		{
			usage();
			return;
		}
		sp.getOpts(args);
		if ( sp.getText() == null )
		{
			usage();
			return;
		}
		sp.processMain();
	}
	
	/**
	 *	get command line options 
	 */
	public void getOpts(String[] args) 
	{
		// Options that take a value consume the next argument through ++i; such an option given
		// last, and any unknown argument, is ignored.
		for (int i = 0; i < args.length; i++)
		{
			if ( "-text".equals(args[i]) && i < args.length-1 )
			{
				setText(args[++i]);
			}
			else if ( "-f".equals(args[i]) && i < args.length-1 )
			{
				try 
				{
					setText(FileContent.getContentAsString(args[++i]));
				}
				catch (IOException e) 
				{
					e.printStackTrace();
				}
			}
			else if ( "-sep".equals(args[i]) && i < args.length-1 )
			{
				setSeparator(args[++i]);
			}
			else if ( "-esc".equals(args[i]) && i < args.length-1 )
			{
				setEscape(args[++i]);
			}
			else if ( "-quote".equals(args[i]) && i < args.length-1 )
			{
				setQuote(args[++i]);
			}
			else if ( "-eor".equals(args[i]) && i < args.length-1 )
			{
				setEndOfRecord(args[++i]);
			}
			else if ( "-new".equals(args[i]) )
			{
				newParse = true;
			}
			else if ( "-old".equals(args[i]) )
			{
				newParse = false;
			}
			
			
			else if ( "-hl7".equals(args[i]) && i < args.length-1 )
			{
				if ( getProperties() == null )
				{
					setProperties(new Hashtable());
				}  
				getProperties().put("hl7",args[++i]);
				if ( "true".equals(getProperties().get("hl7")) )
				{
					// The five characters that processHealthEscapeSequence maps F, S, R, E and T
					// to, together with a | separator, a backslash escape and line-break records.
					getProperties().put("health-delimiters", "|^~\\&");
					setSeparator("|");
					setEscape("\\");
					setEndOfRecord("${nl}");
				}
			}
			else if ( "-hprim".equals(args[i]) && i < args.length-1 )
			{
				if ( getProperties() == null )
				{
					setProperties(new Hashtable());
				}
				getProperties().put("hprim",args[++i]);
				if ( "true".equals(getProperties().get("hprim")) )
				{
					// Same setup as -hl7.
					getProperties().put("health-delimiters", "|^~\\&");
					setSeparator("|");
					setEscape("\\");
					setEndOfRecord("${nl}");
				}
			}
			else if ( "-hep".equals(args[i]) && i < args.length-1 )
			{
				if ( getProperties() == null )
				{
					setProperties(new Hashtable());
				}
				// Any non-empty value also turns newParse on once these properties reach a parser
				// through setProperties.
				getProperties().put("health-escape-parse", args[++i]);
			}
			else if ( "-?".equals(args[i]) )
			{
				usage();
				// Stops reading options, so arguments after -? are not applied.
				return;
			}
		}
	}

	private void processMain()
	{
		System.err.print("Parsing string with separator='"+delimiter+"'");
		if ( escape != null )
		{
			System.err.print(" with escape='"+escape+"'");
		}
		if ( quote!= null )
		{
			System.err.print(" with quote='"+quote+"'");
		}
		if ( endOfRecord != null )
		{
			System.err.print(" with endOfRecord='"+endOfRecord+"'");
		}
		System.err.print(" "+(newParse?"new method":"old method"));
		// Total characters consumed over all records so far; each outer pass parses one record on
		// a fresh parser starting at that offset.
		int length  = 0;
		
		String str = toParse;
		
		String content = str;
		int toParse = content.length();
		do
		{
			if ( length > 0 )
			{
				str = content.substring(length);
			}
			
			System.err.println("\nTo parse : [ "+str+" ] ("+str.length()+" chars)");
			System.err.println();
			// A fresh parser per record is needed because a parser stops at the first
			// end-of-record marker.
			StringParser sp = new StringParser(str, delimiter);
			sp.setEndOfRecord(endOfRecord);
			sp.setEscape(escape);
			sp.setQuote(quote);
			sp.setProperties(getProperties());
			
			sp.setTrace(true);
			
			int pl = 0;
			int lastLength = length;
			StringBuilder parsed = new StringBuilder();
			while ( sp.hasMoreTokens() )
			{
				String s=sp.nextToken();
				
				if ( parsed.length() > 0 )
				{
					parsed.append(delimiter);
				}
				if ( s == null )
				{
					s = "";
				}
				parsed.append(s);
				pl = sp.getLastParsedLength();
				// A token that consumed nothing would make no progress, so the inner loop stops.
				if ( pl <= 0 )
				{
					break;
				}
				length += pl;
			}
			// Characters consumed by this record: for text a|b LF c with separator | and ${nl},
			// the first pass takes a| and b LF, giving 4, and the second pass takes c.
			pl = length-lastLength;
			System.err.println();
			System.err.println("Processed ["+str.substring(0,pl)+"] parsed length : "+pl);
			System.err.println("Parsed    ["+parsed.toString()+"]");
		}
		while (length < toParse);

		System.err.println("Total parsed length : "+length);
	}

	// hasMore starts false here, unlike the other constructors, and setText does not change it;
	// init sets it back to true.
	public StringParser()
	{
		toParse = "";
		len = 0;
		tokenNumber = 0;
		delimiter=" ";
		delimiterChar = ' ';
		hasMore = false;
	}
	
	public StringParser(String s) 
	{
		toParse=s;
		len=toParse.length();
		tokenNumber = 0;
		delimiter=" ";
		delimiterChar = ' ';
	}
	public StringParser(String s, char t)
	{
		toParse=s;
		len=toParse.length();
		tokenNumber = 0;
		delimiter=""+t;
		delimiterChar = t;
	}
	// An empty delimiter means space, ${/} means the platform file separator, and ${nl} or the
	// system line separator switches to line mode and reads the first line at once, leaving
	// delimiter unset; any other string is used as is, and a single character is compared as a
	// char.
	public StringParser(String s, String t) 
	{
		toParse=s;
		tokenNumber = 0;
		len=toParse.length();
		if ( t.length() == 0 ) 
		{
			delimiter=" ";
			delimiterChar = ' ';
		}
		else if ( "${/}".equals(t) )
		{
			delimiter = File.separator;
			delimiterChar = File.separatorChar;
		}
		else if ( "${nl}".equals(t) || t.equals(System.getProperty("line.separator")) )
		{
			lnr = new LineNumberReader(new StringReader(s));
			try
			{
				line = lnr.readLine();
				computeConsumed(line);
			}
			catch (Exception x) 
			{
				line = null;
			}
 
		}
		else 
		{
			delimiter=t;
			if ( delimiter.length() == 1 )
			{
				delimiterChar = delimiter.charAt(0);
			}
			else
			{
				oneCharDelim = false;
			}
		}
	}
	
	public void setText(String text)
	{
		toParse = text;
		len = toParse.length();
		tokenNumber = 0;
	}
	
	public String getText()
	{
		return toParse;
	}
	
	// Same rules as the string constructor, but line mode builds its reader over toParse as it is
	// now, so setText must come first.
	public void setSeparator(String t)
	{
		if ( t.length() == 0 ) 
		{
			delimiter=" ";
			delimiterChar = ' ';
		}
		else if ( "${/}".equals(t) ) 
		{
			delimiter = File.separator;
			delimiterChar = File.separatorChar;
		}
		else if ( "${nl}".equals(t) || t.equals(System.getProperty("line.separator")) )
		{
			lnr = new LineNumberReader(new StringReader(toParse));
			try 
			{
				line = lnr.readLine();
				computeConsumed(line);
			}
			catch (Exception x) 
			{
				line = null;
			}
		}
		else 
		{
			delimiter=t;
			if ( delimiter.length() == 1 )
			{
				delimiterChar = delimiter.charAt(0);
			}
			else
			{
				oneCharDelim = false;
			}
		}
	}
	
	public Hashtable getProperties() 
	{
		return properties;
	}
	
	// Any non-empty health-escape-parse or new-parse value turns newParse on; nothing here turns
	// it off.
	public void setProperties(Hashtable properties) 
	{
		this.properties = properties;
		if ( properties != null && ( ! StringUtility.isEmpty((String) properties.get("health-escape-parse")) || ! StringUtility.isEmpty((String) properties.get("new-parse")) ) )
		{
			newParse = true;
		}
	}

	public boolean isTrace() 
	{
		return trace;
	}

	public void setTrace(boolean trace) 
	{
		this.trace = trace;
	}

	// Null or empty input leaves the previous escape in place; an escape of \ gives escesc \\.
	public void setEscape(String s)
	{
		if (s != null && s.length() > 0)
		{
			escape = s;
			escapeChar = escape.charAt(0);
			StringBuilder stb = new StringBuilder(escape);
			stb.append(escape);
			escesc = stb.toString();
		}
	}
	
	// Null or empty input leaves the previous quote in place.
	public void setQuote(String s)
	{
		if (s != null && s.length() > 0)
		{
			quote = s;
			quoteChar = quote.charAt(0);
		}
	}
	
	// Only the literal ${nl} selects line-break markers; any other string is matched character for
	// character.
	public void setEndOfRecord(String s)
	{
		if (s != null && s.length() > 0)
		{
			endOfRecord = s;
			if ( "${nl}".equals(s) )
			{
				newlineEOR = true;
			}
		}
	}
	
	// In line mode there is a token as long as a line was read ahead.
	public boolean hasMoreTokens()
	{
		if ( lnr != null )
		{
			return line != null;
		}
		return hasMore;
	}
	
	// Dispatches as follows: with a one-character delimiter and an escape, the health, escape-char
	// or old escape scanner; with a quote and no escape, the quote scanner; otherwise the plain
	// scan below, which returns null for an empty token ended by a marker.
	public String nextToken() 
	{			
		int i = 0;
		
		if ( firstTime )
		{
			if ( trace )
			{
				System.err.println("SP properties : "+properties);
			}
			firstTime = false;
		} 
		
		if ( lnr != null )
		{

			// Returns the line read ahead and reads the next one; lastParsedLength takes the
			// returned line's length with its terminator, worked out when it was read. At the end
			// readLine gives null, and the catch leaves line null, which ends hasMoreTokens.
			String l = line;
			try
			{
				
				line = lnr.readLine();
				lastParsedLength = lineLength;
				idx = consumed;
				computeConsumed(line);
			}
			catch (Exception x) 
			{
				line = null;
			}
			return l;
		}
		
		String str=null;
		if (oneCharDelim && escape != null && escape.length() > 0)
		{
			if ( newParse && properties != null && ( "true".equals(properties.get("hl7")) || "true".equals(properties.get("hprim")) ) )
			{
				return nextTokenWithHealthEscapeChar();
			}
			else
			{
				if ( escape.length() == 1 && newParse )
				{
					return nextTokenWithEscapeChar();
				}
				else
				{
					return nextTokenWithEscape();
				}
			}
		}
		
		if (oneCharDelim && quote != null && quote.length() > 0)
		{
			return nextTokenWithQuote();
		}
		
		// Reset needed because the scan below may stop at a delimiter without calling testEOR, as
		// for an empty token at idx, and would otherwise reuse a stale length.
		eorLength = 0;
		if (oneCharDelim) 
		{
			for (i = idx; i<len && toParse.charAt(i) != delimiterChar && ( endOfRecord == null || endOfRecord.length() <= 0 || ! testEOR(toParse, i, len) ); i++)
			{
				;
			}
		}
		else 
		{
			// For a multi-character delimiter the token ends at the earlier of the next delimiter
			// and the next marker run; findEOR searches only up to the delimiter, or to the end
			// when there is none.
			i = toParse.indexOf(delimiter,idx);
			int ei = findEOR(toParse, idx, i);
			if ( ei != -1 && ( i == -1 || ei < i ) )
			{
				i = ei;
			}
		}
		// i is -1 or len when no delimiter or marker remains, so the rest of the text becomes the
		// last token.
		if (i>=0 && i<len) 
		{
			str = toParse.substring(idx,i);
			if ( eorLength > 0 )
			{
				lastParsedLength = i+eorLength-idx;
				idx = i+eorLength;
				hasMore = false;
				if ( str.length() == 0 )
				{
					return null;
				}
			}
			else
			{
				lastParsedLength = i+delimiter.length()-idx;
				idx = i+delimiter.length();
				hasMore = true;
			}
		}
		else 
		{
			str = toParse.substring(idx,len);
			lastParsedLength = len-idx;
			hasMore = false;
			if ( eorLength > 0 && str.length() == 0 ) 
			{
				return null;
			}
		}
		return str;
	}

	// Unparsed rest of the text, or null once the last token or a record end was returned.
	public String remains()
	{
		if ( ! hasMore )
		{
			return null;
		}
		return toParse.substring(idx);
	}
	
	// Peeks at up to x characters without moving; an x of 0 or past the end means all the rest, so
	// idx 3, len 10 and x 0 give characters 3 to 9. In line mode it peeks at the read-ahead line.
	public String viewNextToken(int x)
	{
		if ( lnr != null )
		{
			if ( line == null )
			{
				return null;
			}
			if ( x < line.length() )
			{
				return line.substring(0,x);
			}
			return line;
		}
		
		if ( x == 0 || x > len-idx )
		{
			x = len-idx;
		}
		return toParse.substring(idx,idx+x);
	}
	
	private String nextTokenWithEscape()
	{
		return nextTokenWithEscape(true);
	}
	
	// A delimiter preceded by an odd run of escape characters, counted back no further than idx,
	// belongs to the token, and scanning resumes after it. Escapes stay in the token, except that
	// doubled escapes collapse to one. With | and \, a\|b|c gives a\|b, and a\\|b gives a\.
	protected String nextTokenWithEscape(boolean initEorLength)  
	{
		int i = idx;
		boolean stay = false;
		
		if ( initEorLength )
		{
			eorLength = 0;
		}
		do 
		{ 
			for (; i<len && toParse.charAt(i) != delimiterChar && ( endOfRecord == null || endOfRecord.length() <= 0 || ! testEOR(toParse, i, len) ); i++)
			{
				; 
			}
			
			// A marker ends the record at once; escapes are checked only before delimiters.
			if ( eorLength > 0 )
			{
				break;
			}
		
			if ( i < len && i > 0 && toParse.charAt(i-1) == escapeChar )
			{
				int j = i-1;
				int k=0;
				while ( j>=idx && toParse.charAt(j) == escapeChar )
				{
					j--;
					k++;
				}
				if ( k%2 == 1 )
				{
					/* nombre impair d'escape chars précédent */
					i++;
					stay = true;
				}
				else
				{
					stay = false;
				}
			}
			else
			{
				stay = false;
			}
		}
		while ( stay );
		
		String str = null;
		if (i >= 0 && i < len)
		{
			str = toParse.substring(idx,i);
			if ( eorLength > 0 )
			{
				lastParsedLength = i+eorLength-idx;
				idx = i+eorLength;
				hasMore = false;
				if ( str.length() == 0 )
				{
					tokenNumber++;
					if ( trace )
					{
						System.err.println("SP nextTokenWE -1- returns ("+tokenNumber+") null");
					}
					return null;
				}
			}
			else
			{
				lastParsedLength = i+delimiter.length()-idx;
				idx = i+delimiter.length();
				hasMore = true;
			}
		}
		else 
		{
			str = toParse.substring(idx,len);
			lastParsedLength = len-idx;
			hasMore = false;
			if ( eorLength > 0 && str.length() == 0 ) 
			{
				tokenNumber++;
				if ( trace )
				{
					System.err.println("SP nextTokenWE -2- returns ("+tokenNumber+") null");
				}
				return null;
			}
		}
		// Collapse doubled escapes.
		if ( str.indexOf(escesc) != -1 )
		{
			str = StringUtility.replace(str,escesc,escape);
		}
		tokenNumber++;
		if ( trace )
		{
			System.err.println("SP nextTokenWE returns ("+tokenNumber+") ["+str+"]");
		}
		return str;
	}

	// Drops each escape character and keeps the next character literally, so a\|b|c gives a|b, and
	// a trailing lone escape is dropped. Unlike the other scanners, an empty token before a marker
	// comes back as an empty string, not null. testEOR returns false when no end-of-record is set.
	protected String nextTokenWithEscapeChar()
	{
		StringBuilder data = new StringBuilder();
		boolean escaping = false;
		for (int i = idx; i < len; i++)
		{
			char c = toParse.charAt(i);
			if ( escaping )
			{
				data.append(c);
				escaping = false;
			}
			else
			{
				if ( c == escapeChar )
				{
					escaping = true;
				}
				else
				{
					if ( c == delimiterChar )
					{
						lastParsedLength = i+1-idx;
						idx = i+1;
						hasMore = true;
						tokenNumber++;
						String ret = data.toString();
						if ( trace )
						{
							System.err.println("SP nextTokenWEC -1- returns ("+tokenNumber+") ["+ret+"]");
						}
						return ret;
					}
					if ( testEOR(toParse, i, len) ) 
					{
						lastParsedLength = i+eorLength-idx;
						idx = i+eorLength;
						hasMore = false;
						tokenNumber++;
						String ret = data.toString();
						if ( trace )
						{
							System.err.println("SP nextTokenWEC -2- returns ("+tokenNumber+") ["+ret+"]");
						}
						return ret;
					}
					data.append(c);
				}
			}
		}
		
		lastParsedLength = len-idx;
		idx = len;
		hasMore = false;
		tokenNumber++;
		String ret = data.toString();
		if ( trace )
		{
			System.err.println("SP nextTokenWEC -3- returns ("+tokenNumber+") ["+ret+"]");
		}
		return ret;
	}
	
	// A token that does not start with the quote character is scanned like the plain case.
	protected String nextTokenWithQuote()
	{
		String str = null;
		boolean hasQuote;
		
		if ( idx < len )
		{
			hasQuote = toParse.charAt(idx) == quoteChar;
		}
		else
		{
			hasQuote = false;
		}
		
		eorLength = 0;
		
		if ( ! hasQuote )
		{
			int i=idx;
			for (; i<len && toParse.charAt(i) != delimiterChar && ( endOfRecord == null || endOfRecord.length() <= 0 || ! testEOR(toParse, i, len) ); i++)
			{
				;
			}
			if (i >= 0 && i < len)
			{
				str = toParse.substring(idx,i);
				if ( eorLength > 0 )
				{
					lastParsedLength = i+eorLength-idx;
					idx = i+eorLength;
					hasMore = false;
					if ( str.length() == 0 )
					{
						tokenNumber++;
						if ( trace )
						{
							System.err.println("SP nextTokenWQ -1- returns ("+tokenNumber+") null");
						}
						return null;
					}
				}
				else
				{
					lastParsedLength = i+delimiter.length()-idx;
					idx = i+delimiter.length();
					hasMore = true;
				}
			}
			else 
			{
				str = toParse.substring(idx,len);
				lastParsedLength = len-idx;
				hasMore = false;
				if ( eorLength > 0 && str.length() == 0 ) 
				{
					tokenNumber++;
					if ( trace )
					{
						System.err.println("SP nextTokenWQ -2- ("+tokenNumber+") returns null");
					}
					return null;
				}
			}
			tokenNumber++;
			if ( trace )
			{
				System.err.println("SP nextTokenWQ returns -3- ("+tokenNumber+") ["+str+"]");
			}
			return str;
		}
		
		// Each quote character toggles inQuote. Delimiters inside quotes are kept, while outside
		// they end the token, and other characters outside quotes are dropped. With , and ", the
		// text "x,y"z,w gives x,y and resumes at w; "a""b" gives ab. A marker ends the token even
		// inside quotes.
		boolean inQuote = true;
		StringBuilder sb = new StringBuilder();
		int i=0;
		eorLength = 0;
		for ( i=idx+1; i<len; i++ )
		{
			char c = toParse.charAt(i);
			if ( testEOR(toParse, i, len) )
			{
				break;
			}
			
			if ( c == quoteChar )
			{
				if ( ! inQuote )
				{
					inQuote = true;
				}
				else
				{
					inQuote = false;
				}
			}
			else if ( c == delimiterChar )
			{
				if ( ! inQuote )
					break;
				else
					sb.append(c);
			}
			else if ( ! inQuote )
			{
				;
			}
			else
			{
				sb.append(c);
			}
		}
		
		// Reached when the loop broke at a delimiter or a marker.
		if (i >= 0 && i < len)
		{
			str = sb.toString();
			if ( eorLength > 0 )
			{
				lastParsedLength = i+eorLength-idx;
				idx = i+eorLength;
				hasMore = false;
				if ( eorLength > 0 && str.length() == 0 )
				{
					tokenNumber++;
					if ( trace )
					{
						System.err.println("SP nextTokenWQ -4- ("+tokenNumber+") returns null");
					}
					return null;
				}
			}
			else
			{
				lastParsedLength = i+delimiter.length()-idx;
				idx = i+delimiter.length();
				hasMore = true;
			}
		}
		else 
		{
			str = sb.toString();
			lastParsedLength = i-idx;
			hasMore = false;
			if ( eorLength > 0 && str.length() == 0 ) 
			{
				tokenNumber++;
				return null;
			}
		}
		tokenNumber++;
		if ( trace )
		{
			System.err.println("SP nextTokenWQ -5- ("+tokenNumber+") returns ["+sb.toString()+"]");
		}
		return sb.toString();
	}
	
	public int getLastParsedLength()
	{
		return lastParsedLength;
	}
	
	// Restarts on new text with a space delimiter; the escape, quote, end-of-record, properties
	// and line-mode fields keep their values.
	public void init(String s)
	{
		toParse=s;
		len=toParse.length();
		idx=0;
		hasMore = true;
		delimiter=" ";
		delimiterChar = ' ';
		oneCharDelim = true;
		tokenNumber = 0;
	}
	
	public void init(String s, char t)
	{
		toParse=s;
		len=toParse.length();
		idx=0;
		hasMore = true;
		char[] c = new char[1];
		c[0] = t;
		delimiter=new String(c);
		delimiterChar = t;
		oneCharDelim = true;
		tokenNumber = 0;
	}
	
	// Unlike setSeparator, this has no ${/} or ${nl} handling: the string is used literally, and
	// empty means space.
	public void init(String s, String t) 
	{
		toParse=s;
		len=toParse.length();
		idx=0;
		hasMore = true;
		if ( t.length() == 0 ) 
		{
			delimiter=" ";
			delimiterChar = ' ';
			oneCharDelim = true;
		}
		else 
		{
			delimiter=t;
			if ( delimiter.length() == 1 )
			{
				delimiterChar = delimiter.charAt(0);
				oneCharDelim = true;
			}
			else
			{
				oneCharDelim = false;
			}
		}
		tokenNumber = 0;
	}
	
	// Tells whether a marker starts at i, which must be below len, and sums the whole run of
	// consecutive markers into eorLength, so blank lines fold into one record end. In line-break
	// mode, CR LF CR LF X at 0 gives 4. It returns false when no end-of-record is set.
	protected boolean testEOR(String toParse, int i, int len)
	{
		eorLength = 0;
		int eorl = 0;
		do 
		{
			char c = toParse.charAt(i);
			eorl = 0;
			if ( endOfRecord != null && endOfRecord.length() > 0 )
			{
				if ( newlineEOR ) 
				{
					if ( c == '\n' || c == '\r' )
					{
						eorl = 1;
					}
				}
				else
				{
					int ei = 0;
					eorl = endOfRecord.length();
					for (; ei < eorl && i+ei < len && toParse.charAt(i+ei) == endOfRecord.charAt(ei); ei++)
					;
					if ( ei != eorl )
					{
						eorl = 0;
					}
				}
			}
			if ( eorl > 0 )
			{
				i += eorl;
				eorLength += eorl;
			}
		}
		while ( eorl != 0 && i < len);
		return eorLength > 0;
	}
	
	// Returns the position of the first run of end-of-record markers between start and end, its
	// length in eorLength, or -1. In newline mode a marker at end-1 is not counted, because its
	// neighbour cannot be checked.
	protected int findEOR(String toParse, int start, int end)
	{
		if ( endOfRecord == null || endOfRecord.length() == 0 )
		{
			return -1;
		}
		// An end of -1 means the delimiter search found nothing, so the search runs to the end of
		// the text.
		if ( end == -1 )
		{
			end = toParse.length();
		}
		eorLength = 0;
		int eorl = 0;
		int i = start;
		do
		{
			eorl = 0;
			for ( ; i < end; i++)
			{
				if ( newlineEOR ) 
				{
					char c = toParse.charAt(i);
					if ( c == '\n' || c == '\r' )
					{
						// A CR or LF followed by another one counts as a two-character step, so CR
						// LF is taken at once.
						if ( i < end-1 )
						{
							c = toParse.charAt(i+1);
							if ( c == '\n' || c == '\r' )
							{
								eorl = 2;
							}
							else
							{
								eorl = 1;
							}
						}
					}
				}
				else
				{
					int ei=0;
					eorl = endOfRecord.length();
					for ( ; ei < eorl && i+ei < len && toParse.charAt(i+ei) == endOfRecord.charAt(ei); ei++)
					;
					if ( ei != eorl )
					{
						eorl = 0;
					}
				}
				// Stops at the first marker, or at the first non-marker once a run has begun,
				// leaving i on it.
				if ( eorl != 0 || eorLength > 0 )
				{
					break;
				}
			}
			if ( eorl != 0 )
			{
				i += eorl;
				eorLength += eorl;
			}
		} 
		while ( eorl != 0 && i < end);
		if ( eorLength == 0 )
		{
			return -1;
		}
		// Start of the run, since i has moved past it.
		return i-eorLength;
	}
	
	// Adds the line's length plus its terminator (CR, LF or CR LF), looked up in toParse right
	// after the line, so consumed stays at the start of the next line. For ab CR LF cd the first
	// line gives lineLength 4 and consumed 4. line must not be null.
	protected void computeConsumed(String line)
	{
		lineLength = line.length();
		if ( lineLength + consumed < len )
		{
			char nc = toParse.charAt(lineLength+consumed);
			if ( nc == '\r' )
			{
				lineLength++;
				if ( lineLength + consumed < len )
				{
					if ( toParse.charAt(lineLength+consumed) == '\n' )
					{
						lineLength++;
					}
				}
			}
			else if ( nc == '\n' )
			{
				lineLength++;
			}
		}
		consumed += lineLength;
	}

	// Text between two escape characters is an escape sequence, translated by
	// processHealthEscapeSequence, and delimiters or markers inside it do not end the token. With
	// the hl7 settings, a\F\b|c gives a|b. An empty token before a marker comes back as null, and
	// a sequence still open at the end is put back with its escape character.
	protected String nextTokenWithHealthEscapeChar()
	{
		StringBuilder data = new StringBuilder();
		StringBuilder escseq = new StringBuilder();
		boolean escaping = false;
		for (int i = idx; i < len; i++)
		{
			char c = toParse.charAt(i);
			if ( escaping )
			{
				if ( c == escapeChar )
				{
					String s = processHealthEscapeSequence(escseq.toString());
					data.append(s);
					escaping = false;
					escseq = new StringBuilder();
				}
				else
				{
					escseq.append(c);
				}
			}
			else
			{
				if ( c == escapeChar )
				{
					escaping = true;
					escseq = new StringBuilder();
				}
				else
				{
					if ( c == delimiterChar )
					{
						lastParsedLength = i+1-idx;
						idx = i+1;
						hasMore = true;
						tokenNumber++;
						String ret = data.toString();
						if ( trace )
						{
							System.err.println("SP nextTokenWHEC -1- returns ("+tokenNumber+") ["+ret+"]");
						}
						return ret;
					}
					if ( testEOR(toParse, i, len) ) 
					{
						lastParsedLength = i+eorLength-idx;
						idx = i+eorLength;
						hasMore = false;
						tokenNumber++;
						String ret = data.toString();
						if ( ret.length() == 0 )
						{
							ret = null;
						}
						if ( trace )
						{
							System.err.println("SP nextTokenWHEC -2- returns ("+tokenNumber+") ["+ret+"]");
						}
						return ret;
					}
					data.append(c);
				}
			}
		}
		
		lastParsedLength = len-idx;
		idx = len;
		hasMore = false;
		tokenNumber++;
		if ( escseq.length() > 0 )
		{
			if ( trace )
			{
				System.err.println("SP appends remaining esc-seq ["+escseq.toString()+"] to data :-/");
			}
			data.append(escapeChar).append(escseq.toString());
		}
		String ret = data.toString();
		if ( trace )
		{
			System.err.println("SP nextTokenWHEC returns -3- ("+tokenNumber+") ["+ret+"]");
		}
		return ret;
	}

	// Requires properties holding health-delimiters of at least five characters, as set by -hl7 or
	// -hprim; sequences are rebuilt with the fourth of them, not with escapeChar. The value remove
	// drops every sequence, preserve keeps it with its escapes, and anything else translates it.
	private String processHealthEscapeSequence(String s)
	{
		String delimiters = (String) properties.get("health-delimiters");
		char escape = delimiters.charAt(3);
		String healthEscapeParse = (String) properties.get("health-escape-parse");
		if ( healthEscapeParse == null )
		{
			healthEscapeParse = "default";
		}
		String ret;
		if ( "remove".equals(healthEscapeParse) )
		{
			ret = "";
		}
		else if ( "preserve".equals(healthEscapeParse) )
		{
			ret = escape+s+escape;
		}
		else
		{
			// F, S, R, E and T give the delimiter characters at positions 0 to 4.
			if ( "F".equals(s) )
			{
				ret = ""+delimiters.charAt(0);
			}
			else if ( "S".equals(s) )
			{
				ret = ""+delimiters.charAt(1);
			}
			else if ( "R".equals(s) )
			{
				ret = ""+delimiters.charAt(2);
			}
			else if ( "E".equals(s) )
			{
				ret = ""+delimiters.charAt(3);
			}
			else if ( "T".equals(s) )
			{
				ret = ""+delimiters.charAt(4);
			}
			else if ( ".br".equals(s) || ".sp".equals(s) )
			{
				// .br and .sp sequences are kept verbatim, while other formatting commands and H
				// or N are removed.
				ret = escape+s+escape;
			}
			else if ( s.startsWith(".sp") )
			{
				ret = escape+s+escape;
			}
			else if ( ".fi".equals(s) || ".nf".equals(s) || ".ce".equals(s) || s.startsWith(".in") || s.startsWith(".ti") || s.startsWith(".sk") )
			{
				ret = "";
			}
			else if ( "H".equals(s) || "N".equals(s) )
			{
				ret = "";
			}
			
			else if ( s.startsWith("X") && StringUtility.isHexa(s.substring(1)) )
			{
				// Conversion en caractère
				String hexa = s.substring(1);
				// Hex digits are read in pairs, one char per pair, and an odd count gets a leading
				// 0: X4142 gives the chars with codes 0x41 and 0x42, and X7 gives the char with
				// code 7.
				if ( hexa.length() % 2 == 1 )
				{
					hexa = "0"+hexa;
				}
				StringBuilder sb = new StringBuilder();
				for (int i=0; i<hexa.length()-1; i+=2) 
				{
					String x = hexa.substring(i,i+2);
					sb.append((char) Integer.parseInt(x, 16));
				}
				ret = sb.toString();
			}
			else
			{
				// Unknown sequences are kept with their escapes.
				ret = escape+s+escape;
			}
		}
		
		if ( trace )
		{
			System.err.println("  SP process-health-esc-seq("+healthEscapeParse+") : ["+s+"] -> ["+ret+"]");
		}
		
		return ret;
	}
	
}
