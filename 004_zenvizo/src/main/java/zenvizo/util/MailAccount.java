/*
 * Holds the settings of one mail account used to fetch new mail (protocol, server, credentials,
 * mailbox, TLS and proxy options, polling and error flags) as a serializable JAXB root element.
 * Setters store values as given, except setProto and setMbox, which reject values outside their
 * rule and keep the previous one. The toString variants render these fields as a URL-like line at
 * different levels of detail, toXml goes through JavaXML, and equals compares only a subset of the
 * connection fields. logDebug writes only while the debug flag is on, and it creates its writer
 * lazily because that writer is transient.
 */
package zenvizo.util;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.bind.annotation.XmlRootElement;

import zenvizo.convert.JavaXML;

/**
 * <pre>
 * Store the account's values to retrieve new email.
 * </pre>
 */
@ClassVersion(
  date=
  {
    "19/01/2010","30/10/2012","17/04/2013","28/09/2013","03/06/2015"
    ,"07/08/2015","02/08/2018"
    ,"23/08/2018"
    ,"10/01/2019"
    ,"16/01/2019"
    ,"06/09/2021"
    ,"02/03/2022"
  }
  ,
  reason=
  {
    "manualPause","proxy host+port + type","disableListFile","add postCommand + maildir URL","toXml with no header","startTls"
    ,"ignoreError"
    ,"setProto ignoreCase"
    ,"logDebug","bug fixed : transient PrintWriter"
    ,"options"
    ,"maxMailToRead"
  })
@XmlRootElement(name = "MailAccount",namespace="sw")
public class MailAccount implements java.io.Serializable
{
  // Explicit serial version; deserialization fails when a stream carries a different value, so it
  // must stay unchanged for serialized accounts to keep loading.
  static final long serialVersionUID = -4132334319518737134L;
  /**
  * Unique user name. Default : empty.
  */
  String uid;

  /**
  * Protocol : POP3/IMAP/maildir. Default : POP3.
  */
  String proto = "pop3";

  /**
  * Host name. Default : empty.
  */
  String host;

  /**
  * Mail account port. Default : -1.
  */
  int port = -1;

  /**
  * Mail account user name. Default : empty.
  */
  String user;

  /**
  * Mail account password. Default : empty.
  */
  String password;

  /**
  * Mail account filter to retrieve mail (INBOX/Junk mail/Sent...). Default : INBOX.
  */
  String mbox = "INBOX";

  /**
  * Sender email who filter this recipient. Default : empty.
  */
  String email;

  /**
  * Enable or not this account. Default : false.
  */
  boolean enable;

  /**
  * Auto delete gathered email from this account. Default : false.
  */
  boolean delete;

  /**
  * Thread polling frequency (in milliseconds). Default : empty.
  */
  long time;

  /**
  * Leave messages on server after email gatherer. Default : false.
  */
  boolean leaveMessagesOnServer;

  /**
  * Enable or not the SSL protocol. Default : false.
  */
  boolean ssl;

  /**
  * Enable or not the TLS protocol. Default : false.
  */
  boolean tls;
  // Only toStringClear and the full form of toString(boolean) show this flag; the masked toString
  // leaves it out and equals ignores it.
  boolean startTls;

  /**
  * Enable or not the secured authentication. Default : false.
  */
  boolean securedAuth;

  /**
  * Timeout. Default : empty.
  */
  int timeout;

  /**
  * The debug level. Default : empty.
  */
  int debugLevel;

  /**
  * Pause this thread. Default : false.
  */
  boolean pause;

  /**
  * Manual Pause this thread. Default : false.
  */
  boolean manualPause;

  /**
  * Sp4mWars User name if any. Default : empty.
  */
  String sp4mwarsUser;

  /**
  * List of fields separated by ":". Default : empty.
  */
  String info;

  // Sets the writer used by logDebug; when none is set, the first logged message falls back to an
  // auto-flushing writer on System.err.
  public void setDebugWriter(java.io.PrintWriter value)
  {
    debugWriter=value;
  }
  
  // This is the switch logDebug checks first; while it is false, every debug call returns at once.
  public void setDebug(boolean value)
  {
    debug=value;
  }

  /**
  * Last error if any. Default : empty.
  */
  String lastError;

  /**
  * Thread polling frequency (in milliseconds). Default : 0.
  */
  long pollingTimeout;

  /**
  * Thread read new emails in webmail mode. Default : false.
  */
  boolean webmailMode;

  String domainId;

  boolean deleteUselessMail;

  String specialFilter;

  boolean useJBPopClient;

  String proxyHost;
  // Takes part in equals together with proxyHost; its default is 0, not the -1 used for port.
  int proxyPort;
  String type;

  boolean disableListFile;
  
  String sslSocketFactory;
  
  String postCommand;
  
  String maildirUrl;
  
  boolean enableMailDebug;
  
  String customerDomain;
  
  String sshDomainProxy;
  
  boolean ignoreError;
  boolean deleteOnErrorIgnored;
  
  String options;
  
  // Default 0; it takes part in equals, so two accounts that differ only here are not equal.
  int maxMailToRead;
  
  // Transient, so it is not serialized and is null after deserialization until setDebugWriter or
  // the lazy default in logDebug fills it.
  transient java.io.PrintWriter debugWriter;
  boolean debug;
  
  public String getUid()
  {
    return uid;
  }

  public void setUid(String value)
  {
    uid=value;
  }

  public String getUser()
  {
    return user;
  }

  public void setUser(String value)
  {
    user=value;
  }

  public String getPassword()
  {
    return password;
  }

  public void setPassword(String value)
  {
    password=value;
  }

  public String getHost()
  {
    return host;
  }

  public void setHost(String value)
  {
    host=value;
  }

  public String getEmail()
  {
    return email;
  }

  public void setEmail(String value)
  {
    email=value;
  }

  public int getPort()
  {
    return port;
  }

  public void setPort(int value)
  {
    port=value;
  }

  public boolean getEnable()
  {
    return enable;
  }

  public void setEnable(boolean value)
  {
    enable=value;
  }

  public boolean getDelete()
  {
    return delete;
  }

  public void setDelete(boolean value)
  {
    delete=value;
  }

  public long getTime()
  {
    return time;
  }

  public void setTime(long value)
  {
    time=value;
  }

  // Accepts only pop3, imap or maildir in any letter case and stores them lower-cased, so "IMAP"
  // becomes "imap"; any other value, null included, is ignored and the previous protocol stays,
  // which is "pop3" by default.
  public void setProto(String value)
  {
    if("pop3".equalsIgnoreCase(value) || "imap".equalsIgnoreCase(value) || "maildir".equalsIgnoreCase(value)) proto=value.toLowerCase();
  }

  public String getProto()
  {
    return proto;
  }

  public String getMbox()
  {
    return mbox;
  }

  // Null or empty names are ignored, so the mailbox never becomes empty and stays "INBOX" until a
  // non-empty name is set.
  public void setMbox(String value)
  {
    if(value!=null && value.length()>0) mbox=value;
  }

  public int getDebugLevel()
  {
    return debugLevel;
  }

  public void setDebugLevel(int value)
  {
    debugLevel=value;
  }

  public boolean isPause()
  {
    return pause;
  }

  public void setPause(boolean value)
  {
    pause=value;
  }

  public String getSp4mwarsUser()
  {
    return sp4mwarsUser;
  }

  public void setSp4mwarsUser(String value)
  {
    sp4mwarsUser=value;
  }

  public boolean isLeaveMessagesOnServer()
  {
    return leaveMessagesOnServer;
  }

  public void setLeaveMessagesOnServer(boolean value)
  {
    leaveMessagesOnServer=value;
  }

  public boolean isSsl()
  {
    return ssl;
  }

  public void setSsl(boolean value)
  {
    ssl=value;
  }

  public boolean isSecuredAuth()
  {
    return securedAuth;
  }

  public void setSecuredAuth(boolean value)
  {
    securedAuth=value;
  }

  public boolean isTls()
  {
    return tls;
  }

  public void setTls(boolean value)
  {
    tls=value;
  }

  public String getInfo()
  {
    return info;
  }

  public void setInfo(String value)
  {
    info=value;
  }

  public String getLastError()
  {
    return lastError;
  }

  public void setLastError(String value)
  {
    lastError=value;
  }

  public long getPollingTimeout()
  {
    return pollingTimeout;
  }

  public void setPollingTimeout(long value)
  {
    pollingTimeout=value;
  }

  public int getTimeout() {
    return timeout;
  }

  public void setTimeout(int timeout) {
    this.timeout = timeout;
  }

  public boolean isIgnoreError()
  {
    return ignoreError;
  }

  public void setIgnoreError(boolean value)
  {
    this.ignoreError=value;
  }
  
  public boolean isDeleteOnErrorIgnored()
  {
    return deleteOnErrorIgnored;
  }

  public void setDeleteOnErrorIgnored(boolean value)
  {
    this.deleteOnErrorIgnored=value;
  }

  public int getMaxMailToRead()
  {
    return maxMailToRead;
  }

  public void setMaxMailToRead(int value)
  {
    this.maxMailToRead=value;
  }
  
  /**
   * @return a String of this account, with the password hidden.
   */
  public String toString()
  {
    StringBuilder sb = new StringBuilder();

    if(email!=null) sb.append(email).append(" : ");

    // A non-empty maildir URL replaces the whole protocol, user, password, host and port part,
    // though the mailbox suffix below still applies.
    if(!StringUtility.isEmpty(maildirUrl)) {
      sb.append(maildirUrl);
    } else {
      sb.append(proto);
      if(ssl) sb.append("s");
      sb.append("://").append(user);
      if(securedAuth) sb.append("(s)");
      if(tls) sb.append("(tls)");
      if(password!=null) {
        sb.append(":").append(StringUtility.hidePassword(password));
      }
      sb.append("@").append(host);
      // -1 is the unset default, so in that case no port is printed.
      if(port!=-1) sb.append(":").append(port);
    }
    // The test is case-sensitive: "INBOX" adds nothing, but "inbox" or "Junk" is appended as
    // /inbox or /Junk.
    if(!"INBOX".equals(mbox)) sb.append("/").append(mbox);

    return sb.toString();
  }
  
  // Uses the same layout as toString but prints the password as stored and adds a (startTls) flag;
  // it ignores maildirUrl and always prints the protocol form.
  public String toStringClear()
  {
    StringBuilder sb = new StringBuilder();

    if(email!=null) sb.append(email).append(" : ");
    sb.append(proto);
    if(ssl) sb.append("s");
    sb.append("://").append(user);
    if(securedAuth) sb.append("(s)");
    if(tls) sb.append("(tls)");
    if(startTls) sb.append("(startTls)");
    if(password!=null) sb.append(":").append(password);
    sb.append("@").append(host);
    if(port!=-1) sb.append(":").append(port);
    if(!"INBOX".equals(mbox)) sb.append("/").append(mbox);

    return sb.toString();
  }
  
  public String toStringShort()
  {
    StringBuilder sb = new StringBuilder();
    sb.append(proto);
    if(ssl) sb.append("s");
    sb.append("://").append(user);
    sb.append("@").append(host);

    return sb.toString();
  }
  
  // When full is true, this prefixes space-separated label=value pairs for state and options, then
  // always appends the masked toString, so the password never appears in clear. Unconditional
  // fields print "null" when unset, while the last six are added only when non-null.
  public String toString(boolean full)
  {
    StringBuilder sb = new StringBuilder();

    if(full) {
      sb.append("uid=").append(uid);
      sb.append(" debug=").append(debugLevel);
      sb.append(" pause=").append(pause);
      sb.append(" swu=").append(sp4mwarsUser);
      sb.append(" info=").append(info);
      sb.append(" lmos=").append(leaveMessagesOnServer);
      sb.append(" wmm=").append(webmailMode);
      sb.append(" lastError=").append(lastError);
      sb.append(" pto=").append(pollingTimeout);
      sb.append(" to=").append(timeout);
      sb.append(" dum=").append(deleteUselessMail);
      sb.append(" ssl=").append(ssl);
      sb.append(" startTls=").append(startTls);
      sb.append(" ignoreError=").append(ignoreError);
      sb.append(" maxMailToRead=").append(maxMailToRead);
      sb.append(" deleteOnErrorIgnored=").append(deleteOnErrorIgnored);
      if(sslSocketFactory!=null) sb.append(" sslSocketFactory=").append(sslSocketFactory);
      if(domainId!=null) sb.append(" domain-id=").append(domainId);
      if(postCommand!=null) sb.append(" postCommand=").append(postCommand);
      if(customerDomain!=null) sb.append(" customerDomain=").append(customerDomain);
      if(sshDomainProxy!=null) sb.append(" sshDomainProxy=").append(sshDomainProxy);
      if(options!=null) sb.append(" options=").append(options);
      // Separates the label list from the toString part.
      sb.append(" ");
    }
    sb.append(toString());

    return sb.toString();
  }
  
  public String toXml()
  {
    // Uses JavaXML with its default formatting, unlike the configurable variant below.
    return (String)new JavaXML().convert(this);
  }
  
  public String toXml(int idt)
  {
    // Keeps the XML header.
    return toXml(idt,true);
  }
  
  public String toXml(int idt,boolean setHeader)
  {
    // Options are set before convert so that they apply to this conversion; the header is dropped
    // only when setHeader is false, and idt is passed as both initial-indent and indent.
    JavaXML xmlConv=new JavaXML();
    xmlConv.setFormat("allow-java-encodings=false");
    xmlConv.setFormat("class-comments=false");
    if(!setHeader) xmlConv.setFormat("xml-header=false");
    xmlConv.setFormat("initial-indent="+idt);
    xmlConv.setFormat("indent="+idt);
    String s=(String)xmlConv.convert(this);
    // trim removes whitespace that the converter leaves around the output.
    return s.trim();
  }
  
  // Compares only host, port, user, password, proxy host and port, type, postCommand,
  // customerDomain, sshDomainProxy, options and maxMailToRead. Proto, mbox, uid and the flags are
  // ignored, so accounts that differ only in mailbox are equal. A null or non-MailAccount argument
  // gives false.
  public boolean equals(Object object)
  {
    if(!(object instanceof MailAccount)) return false;
    
    MailAccount ma=(MailAccount)object;
    
    if(!isEqual(getHost(),ma.getHost())) return false;
    if(getPort()!=ma.getPort()) return false;
    if(!isEqual(getUser(),ma.getUser())) return false;
    if(!isEqual(getPassword(),ma.getPassword())) return false;
    if(!isEqual(getProxyHost(),ma.getProxyHost())) return false;
    if(getProxyPort()!=ma.getProxyPort()) return false;
    if(!isEqual(getType(),ma.getType())) return false;
    if(!isEqual(getPostCommand(),ma.getPostCommand())) return false;
    if(!isEqual(getCustomerDomain(),ma.getCustomerDomain())) return false;
    if(!isEqual(getSshDomainProxy(),ma.getSshDomainProxy())) return false;
    if(!isEqual(getOptions(),ma.getOptions())) return false;
    if(getMaxMailToRead()!=ma.getMaxMailToRead()) return false;
    
    return true;
  }
  
  // Null-tolerant string comparison: two nulls are equal, and null against non-null is not.
  private boolean isEqual(String str1,String str2)
  {
    if(str1==null) {
      return (str2==null);
    } else {
      return (str1.equals(str2));
    }
  }
  
  public boolean isWebmailMode()
  {
    return webmailMode;
  }

  public void setWebmailMode(boolean value)
  {
    webmailMode=value;
  }

  public String getDomainId()
  {
    return domainId;
  }

  public void setDomainId(String domainId)
  {
    this.domainId = domainId;
  }

  public boolean isManualPause()
  {
    return manualPause;
  }

  public void setManualPause(boolean manualPause)
  {
    this.manualPause = manualPause;
  }

  public boolean isDeleteUselessMail()
  {
    return deleteUselessMail;
  }

  public void setDeleteUselessMail(boolean deleteUselessMail)
  {
    this.deleteUselessMail = deleteUselessMail;
  }

  public String getSpecialFilter() {
    return specialFilter;
  }

  public void setSpecialFilter(String specialFilter) {
    this.specialFilter = specialFilter;
  }

  public boolean isUseJBPopClient()
  {
    return useJBPopClient;
  }

  public void setUseJBPopClient(boolean useJBPopClient)
  {
    this.useJBPopClient = useJBPopClient;
  }
  
  public boolean isUseless(javax.mail.Message message)
  {
    return false;
  }

  public String getProxyHost()
  {
    return proxyHost;
  }

  public void setProxyHost(String proxyHost)
  {
    this.proxyHost=proxyHost;
  }

  public int getProxyPort()
  {
    return proxyPort;
  }

  public void setProxyPort(int proxyPort)
  {
    this.proxyPort=proxyPort;
  }

  public String getType()
  {
    return type;
  }

  public void setType(String type)
  {
    this.type=type;
  }

  public boolean isDisableListFile()
  {
    return disableListFile;
  }

  public void setDisableListFile(boolean disableListFile)
  {
    this.disableListFile = disableListFile;
  }

  public String getSslSocketFactory()
  {
    return sslSocketFactory;
  }

  public void setSslSocketFactory(String sslSocketFactory)
  {
    this.sslSocketFactory=sslSocketFactory;
  }
  
  public void setPostCommand(String postCommand)
  {
    this.postCommand=postCommand;
  }

  public String getPostCommand()
  {
    return postCommand;
  }
  
  public String getMaildirUrl()
  {
    return maildirUrl;
  }

  public void setMaildirUrl(String maildirUrl)
  {
    this.maildirUrl=maildirUrl;
  }
  
  public boolean isEnableMailDebug()
  {
    return enableMailDebug;
  }

  public void setEnableMailDebug(boolean enableMailDebug)
  {
    this.enableMailDebug=enableMailDebug;
  }
  
  public String getCustomerDomain()
  {
    return customerDomain;
  }

  public void setCustomerDomain(String customerDomain)
  {
    this.customerDomain=customerDomain;
  }
  
  public String getSshDomainProxy()
  {
    return sshDomainProxy;
  }

  public void setSshDomainProxy(String sshDomainProxy)
  {
    this.sshDomainProxy=sshDomainProxy;
  }
  
  public boolean isStartTls()
  {
    return startTls;
  }

  public void setStartTls(boolean startTls)
  {
    this.startTls=startTls;
  }
  
  public String getOptions()
  {
    return options;
  }

  public void setOptions(String options)
  {
    this.options=options;
  }
  
  // Shared formatter for the timestamp prefix of debug lines, with the pattern year-month-day
  // hour:minute:second.
  static SimpleDateFormat dbgsdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
  protected void logDebug(String msg)
  {
    // Passing null selects the stack-frame offset meant for calls that arrive through this
    // overload.
    logDebug(msg,null);
  }

  // Writes one debug line: prefix, optional caller location and message, then the stack trace of t
  // if one is given.
  protected void logDebug(String msg,Throwable t)
  {
    if(!debug) return;
    // Created lazily because debugWriter is transient; the true flag flushes the output on each
    // println.
    if(debugWriter==null) debugWriter = new java.io.PrintWriter(System.err, true);
    String line="";
    // Setting the system property IGNORE_MAILGW_DEBUG_LINE to "true" skips the stack walk and the
    // location part.
    if(!"true".equals(System.getProperty("IGNORE_MAILGW_DEBUG_LINE"))) {
      try {
        //******* get current line *******
          Exception e=new Exception();
          // Frame 0 is this method and frame 1 is its direct caller.
          StackTraceElement[] se=e.getStackTrace();
          if(t==null && se.length>2)
            line = " - ("+se[2].getFileName()+":"+se[2].getLineNumber()+") - ";
          else if(se.length>1)
            line = " - ("+se[1].getFileName()+":"+se[1].getLineNumber()+") - ";
      }catch(Exception ee){}
    }

    // Unless the property zenvizo.connector.standalone is "true", the line starts with the
    // timestamp and the thread name in brackets; in standalone mode it starts with just "=> ".
    if(!"true".equals(System.getProperty("zenvizo.connector.standalone")))
      debugWriter.print(dbgsdf.format(new Date())+ " - ["+Thread.currentThread().getName()+"] "+line);
    else
      debugWriter.print("=> "+line);
    debugWriter.println(msg);
    // The stack trace goes to the same writer, after the message.
    if(t!=null) t.printStackTrace(debugWriter);
  }
}
