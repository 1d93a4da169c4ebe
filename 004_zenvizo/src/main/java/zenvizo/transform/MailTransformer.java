package zenvizo.transform;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.util.Date;

import zenvizo.jms.MailMessage;
import zenvizo.record.cci.DataEngine;
import zenvizo.server.deploy.ConfigProperty;
import zenvizo.util.ClassVersion;
import zenvizo.util.StringUtility;

@ClassVersion(date={"21/11/2014","26/11/2014"},reason={"replyTo","bug fixed : empty to/cc/bcc and %n in rcpt"})
public abstract class MailTransformer implements Transformer {
	String from;
	String rcpt;
	String cc;
	String bcc;
	String replyTo;
	String subject;
	boolean overideDateWithCurrent;
	String headers;
	
	boolean debug;
	
	boolean debugInString;
	// Debug output goes to stderr unless configure switches it to the in-memory buffer.
	protected PrintWriter debugWriter=new PrintWriter(System.err,true);
	protected ByteArrayOutputStream baos;
	
	public MailTransformer() {
		super();
	}

	/** 
	 * Applies the configuration properties of the definition and
	 * sets up the debug writer.
	 */
	public void configure(TransformerDefinition def) {
		// Only a ConfigProperty[] configuration is applied. A failure is printed and the
		// transformer goes on with whatever was set before the failure.
		Object conf=def.getConfiguration();
		if (conf instanceof ConfigProperty[]){
			try{
				ConfigProperty.configure(
					this,
					(ConfigProperty[])conf,
					true);
			}
			catch(Exception x){
				x.printStackTrace();
			}
		}
		
		// debugInString has no setter here, so only the configuration step above can turn it on.
		// That step must run first for this check to see the value.
		if (debugInString){
			try{
				baos = new ByteArrayOutputStream();
				debugWriter=new PrintWriter(baos,true);
			}
			catch(Exception e){
				debugWriter=new PrintWriter(System.err,true);
			}
    	}
	}

	/**
	 * Unknown configuration properties are only reported in debug mode.
	 */
	public void setConfigProperty(ConfigProperty cf) {
		// This only prints when debug is on, so unknown properties are otherwise silently dropped.
		printDebug("==> MailTransformer additionnal property ignored: name="+cf.getConfigPropertyName()+" type="+cf.getConfigPropertyType()+" value="+cf.getConfigPropertyValue());
	}

	/**
	 * @see zenvizo.transform.Transformer#setDataEngine(zenvizo.record.cci.DataEngine)
	 */
	public void setDataEngine(DataEngine de) {
		// method unused
	}
	
	// Applies the configured overrides to the message in a fixed order: from, to, cc, bcc,
	// subject, date, headers, reply-to. An empty setting leaves that part as it is. For address
	// settings, a leading '+' means append to the existing list instead of rewriting each entry.
	protected void finalizeTransform(MailMessage mm){
		if (!StringUtility.isEmpty(from)){
			// %n : name of the sender
			// %u : user of the sender
			// %d : domain of the sender
			if (!StringUtility.isEmpty(mm.getFromAddress())){
				String name=getEmailName(mm.getFromAddress());
				String user=getEmailUser(mm.getFromAddress());
				String domain=getEmailDomain(mm.getFromAddress());
				String s=from;
				s=s.replaceAll("%n", name).replaceAll("%u", user).replaceAll("%d", domain);
				mm.setFromAddress(s.trim());
			}
			else{
				mm.setFromAddress(from.trim());
			}
		}
		
		if (!StringUtility.isEmpty(rcpt)){
			if (mm.getTo()==null){
				// no recipient, we take this
				String s=rcpt;
				// A leading '+' only matters when a recipient already exists. With no recipient,
				// the '+' is stripped and the rest is used as a literal address.
				if (s.startsWith("+")){
					// missing recipient
					s=s.substring(1);
				}
				
				// A template that still holds %n, %u or %d has nothing to take its values from
				// here, so the message is left without a recipient instead of carrying the raw
				// placeholders.
				if (!foundPattern(s)){
					mm.setToAddress(s.trim());
				}
				//else not doing anything, there is a matchin pattern
			}
			else if(!rcpt.startsWith("+")){
				// if recipient starts with + it is appended instead of rewriting the recipients.
				for(int i=0;i<mm.getTo().length;i++){
					// %n : name of the recipient
					// %u : user of the recipient
					// %d : domain of the recipient
					String name=getEmailName(mm.getTo()[i]);
					String user=getEmailUser(mm.getTo()[i]);
					String domain=getEmailDomain(mm.getTo()[i]);
					String s=rcpt;
					s=s.replaceAll("%n", name).replaceAll("%u", user).replaceAll("%d", domain);
					mm.getTo()[i]=s.trim();
				}
			}
			else{
				// added recipient
				String s=mm.getToAddress()+","+rcpt.substring(1);
				mm.setToAddress(s.trim());
			}
		}
		
		
		if (!StringUtility.isEmpty(cc)){
			// Unlike rcpt, an empty cc array counts as missing, the same as null.
			if (mm.getCc()==null||mm.getCc().length==0){
				String s=cc;
				if (s.startsWith("+")){
					// missing cc
					s=s.substring(1);
				}
				
				if (!foundPattern(s)){
					mm.setCcAddress(s.trim());
				}
				//else not doing anything, there is a matchin pattern
			}
			else if(!cc.startsWith("+")){
				// if cc starts with + it is appended instead of rewriting the cc.
				for(int i=0;i<mm.getCc().length;i++){
					String name=getEmailName(mm.getCc()[i]);
					String user=getEmailUser(mm.getCc()[i]);
					String domain=getEmailDomain(mm.getCc()[i]);
					String s=cc;
					s=s.replaceAll("%n", name).replaceAll("%u", user).replaceAll("%d", domain);
					mm.getCc()[i]=s.trim();
				}
			}
			else{
				// added cc
				String s=mm.getCcAddress()+","+cc.substring(1);
				mm.setCcAddress(s.trim());
			}
		}
		
		if (!StringUtility.isEmpty(bcc)){
			// Same rule as cc: a null or empty bcc array counts as missing.
			if (mm.getBcc()==null||mm.getBcc().length==0){
				String s=bcc;
				if (s.startsWith("+")){
					// missing bcc
					s=s.substring(1);
				}
				
				if (!foundPattern(s)){
					mm.setBccAddress(s.trim());
				}
				//else not doing anything, there is a matchin pattern
			}
			else if(!bcc.startsWith("+")){
				// if bcc starts with + it is appended instead of rewriting the bcc.
				for(int i=0;i<mm.getBcc().length;i++){
					String name=getEmailName(mm.getBcc()[i]);
					String user=getEmailUser(mm.getBcc()[i]);
					String domain=getEmailDomain(mm.getBcc()[i]);
					String s=bcc;
					s=s.replaceAll("%n", name).replaceAll("%u", user).replaceAll("%d", domain);
					mm.getBcc()[i]=s.trim();
				}
			}
			else{
				// added bcc
				String s=mm.getBccAddress()+","+bcc.substring(1);
				mm.setBccAddress(s.trim());
			}
		}
		
		if(!StringUtility.isEmpty(subject)){
			String s=subject;
			if (!StringUtility.isEmpty(mm.getSubject())){
				// replace %s with the initial subject
				s=s.replace("%s", mm.getSubject());
			}
			mm.setSubject(s.trim());
		}
		
		// This runs after the address rules, so the date set here is the one the message keeps.
		if(overideDateWithCurrent){
			mm.setDate(new Date());
		}
		
		if (!StringUtility.isEmpty(headers)){
			//An headers could be : X-DataType=Orders,X-Country=France
			try{
				// The list is split on every ',', so a header value cannot itself contain a comma.
				// Entries with no '=' are skipped.
				String[] header=headers.split(",");
	
				for(int i=0;i<header.length;i++){
					// A bad entry is caught on its own so the remaining headers are still applied.
					try{
						int eq=header[i].indexOf('=');
						if (eq!=-1){
							mm.setHeader(header[i].substring(0, eq).trim(), header[i].substring(eq+1).trim());
						}
					}
					catch(Exception eq){
						eq.printStackTrace();
					}
					
				}
			}
			catch(Exception htpe){
				htpe.printStackTrace();
			}
		}
		
		if(!StringUtility.isEmpty(replyTo)){
			// "_from_" builds the reply-to from the configured from template, substituted with the
			// final sender. The from block above has already run, so it sees the rewritten sender.
			// If from is unset, the final sender itself is used.
			if ("_from_".equals(replyTo)){
				
				//the replyTo is THE from address
				if (!StringUtility.isEmpty(mm.getFromAddress())){
					String name=getEmailName(mm.getFromAddress());
					String user=getEmailUser(mm.getFromAddress());
					String domain=getEmailDomain(mm.getFromAddress());
					String s=StringUtility.isEmpty(from)?mm.getFromAddress():from;
					s=s.replaceAll("%n", name).replaceAll("%u", user).replaceAll("%d", domain);
					if (mm.getReplyTo()==null){
						// no reply to, we take this sender
						mm.setReplyToAddress(s.trim());
					}
					else {
						// This append neither trims the value nor strips a '+'.
						mm.setReplyToAddress(mm.getReplyToAddress()+","+s);
					}
				}
				
			}
			else if (mm.getReplyTo()==null){
				// no reply to, we take this
				String s=replyTo;
				if (s.startsWith("+")){
					// missing reply to
					s=s.substring(1);
				}
				//see the from
				String from=mm.getFromAddress();
				if (StringUtility.isEmpty(from)){
					// no sender: same rule as a missing recipient
					if (!foundPattern(s)) mm.setReplyToAddress(s.trim());
					return;
				}
				String name=getEmailName(from);
				String user=getEmailUser(from);
				// A sender is present here, so these three values are set.
				String domain=getEmailDomain(from);
				
				// %n : name of the sender
				// %u : user of the sender
				// %d : domain of the sender
				// can be used for rebuild a replyTo different from the from!!
				
				s=s.replaceAll("%n", name).replaceAll("%u", user).replaceAll("%d", domain);
				mm.setReplyToAddress(s.trim());
			}
			else if(!replyTo.startsWith("+")){
				// if reply to starts with + it is appended instead of rewriting the reply to.
				for(int i=0;i<mm.getReplyTo().length;i++){
					String name=getEmailName(mm.getReplyTo()[i]);
					String user=getEmailUser(mm.getReplyTo()[i]);
					String domain=getEmailDomain(mm.getReplyTo()[i]);
					String s=replyTo;
					s=s.replaceAll("%n", name).replaceAll("%u", user).replaceAll("%d", domain);
					mm.getReplyTo()[i]=s.trim();
				}
			}
			else{
				// added reply to
				String s=mm.getReplyToAddress()+","+replyTo.substring(1);
				mm.setReplyToAddress(s.trim());
			}
		}
	}
	
	/**
	 * test if there are substitution characters in a given string
	 * @param s : the String to test
	 * @return boolean : true if there are, false if there are not
	 */
	private boolean foundPattern(String s){
		// True as soon as any one of the three placeholders occurs anywhere in s.
		boolean b= s.indexOf("%n")!=-1; //check for %n
		if(!b){
			b= s.indexOf("%u")!=-1; //check for %u if b is false
		}
		if(!b){
			b= s.indexOf("%d")!=-1; //check for %d if b is false
		}
		return b;
	}
	
	private String getEmailUser(String s){
		// Lower-cased, quote-free address. The user part is everything before the first '@', or
		// the whole address if there is no '@'.
		s=getEmailAddress(s);
		int x=s.indexOf('@');
		if (x!=-1){
			s=s.substring(0,x);
		}
		
		return s;
	}
	
	private String getEmailDomain(String s){
		// The domain is everything after the first '@'. With no '@', the whole address is
		// returned.
		s=getEmailAddress(s);
		int x=s.indexOf('@');
		if (x!=-1){
			s=s.substring(x+1);
		}
		
		return s;
	}
	
	private String getEmailAddress(String s){
		if (s==null) return null;
		int x=s.indexOf('<');
		
		if (x!=-1){
			s=s.substring(x+1);
		}
		
		x=s.indexOf('>');
		
		if (x!=-1){
			s=s.substring(0,x);
		}
		
		s=s.replaceAll("\"", "").trim();
		return s.toLowerCase();
	}
	
	// The display name is the text before '<' with quotes removed and case kept. A bare address
	// has no name and gives "".
	private String getEmailName(String s){
		if (s==null) return null;
		int x=s.indexOf('<');
		if (x!=-1){
			s=s.substring(0,x);
		}
		else{
			return "";
		}
		s=s.replaceAll("\"", "").trim();
		return s;
	}

	protected void printDebug(String msg){
		if (!debug) return;
		debugWriter.println(msg);
	}
	
	protected void printDebug(Throwable t){
		if (!debug) return;
		if (t!=null)t.printStackTrace(debugWriter);
	}
	
	protected void printDebug(String msg, Throwable t){
		if (!debug) return;
		debugWriter.println(msg);
		if (t!=null)t.printStackTrace(debugWriter);
	}
		
	/**
	 * @return the from
	 */
	public String getFrom() {
		return from;
	}

	/**
	 * @param from the from to set
	 */
	public void setFrom(String from) {
		this.from = from;
	}

	/**
	 * @return the rcpt
	 */
	public String getRcpt() {
		return rcpt;
	}

	/**
	 * @param rcpt the rcpt to set
	 */
	public void setRcpt(String rcpt) {
		this.rcpt = rcpt;
	}

	/**
	 * @return the cc
	 */
	public String getCc() {
		return cc;
	}

	/**
	 * @param cc the cc to set
	 */
	public void setCc(String cc) {
		this.cc = cc;
	}

	/**
	 * @return the bcc
	 */
	public String getBcc() {
		return bcc;
	}

	/**
	 * @param bcc the bcc to set
	 */
	public void setBcc(String bcc) {
		this.bcc = bcc;
	}

	/**
	 * @return the replyTo
	 */
	public String getReplyTo() {
		return replyTo;
	}

	/**
	 * @param replyTo the replyTo to set
	 */
	public void setReplyTo(String replyTo) {
		this.replyTo = replyTo;
	}

	/**
	 * @return the subject
	 */
	public String getSubject() {
		return subject;
	}

	/**
	 * @param subject the subject to set
	 */
	public void setSubject(String subject) {
		this.subject = subject;
	}

	/**
	 * @return the headers
	 */
	public String getHeaders() {
		return headers;
	}

	/**
	 * @param headers the headers to set
	 */
	public void setHeaders(String headers) {
		this.headers = headers;
	}

	/**
	 * @return the overideDateWithCurrent
	 */
	public boolean isOverideDateWithCurrent() {
		return overideDateWithCurrent;
	}

	/**
	 * @param overideDateWithCurrent the overideDateWithCurrent to set
	 */
	public void setOverideDateWithCurrent(boolean overideDateWithCurrent) {
		this.overideDateWithCurrent = overideDateWithCurrent;
	}

	/**
	 * @return the debug
	 */
	public boolean isDebug() {
		return debug;
	}

	/**
	 * @param debug the debug to set
	 */
	public void setDebug(boolean debug) {
		this.debug = debug;
	}
}
