/*
 * Queries a whois server through the Apache Commons Net WhoisClient and turns the text reply into
 * a Properties object. Each "key: value" line in the reply becomes an entry, but only for the keys
 * listed in fields, or for every key when fields is "all" or "*". Blank lines and lines starting
 * with "%" are skipped, and only the first value of each key is kept. The server, the field list
 * and debug output can be set through setters, and main sets them from command-line flags.
 */
package zenvizo.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.StringReader;
import java.util.Properties;

import org.apache.commons.net.whois.WhoisClient;

public class Whois
{
  boolean debug;
  String serverName="whois.apnic.net";
  /**
   * Comma-separated keys to keep; "all" or "*" keeps every key found in the reply.
   */
  String fields="inetnum,netname,address,country,abuse-mailbox";

  /**
   * Query a whois service
   * @param ipaddr the ip address to query
   * @return a Properties object (first occurrence of each field). Empty not null if no information
   */
  public Properties getInfo(String ipaddr)
  {
    Properties p=new Properties();
    WhoisClient whois = new WhoisClient();
    String response="";

    // The split list is only consulted when fields is neither "all" nor "*".
    String [] tab = StringUtility.toArray(fields, ",", true);

    try 
    {
      whois.connect(serverName);
      response = whois.query(ipaddr);
      if ( debug ) System.err.println("WHOIS "+ipaddr+" response :\n"+response);

      BufferedReader br = new BufferedReader(new StringReader(response));
      String line;
      while ( (line=br.readLine()) != null) 
      {
        line = line.trim();
        if ( line.startsWith("%")) continue;
        if ( line.length() == 0 ) continue;
        int sep = line.indexOf(':');
        // A colon is needed after a non-empty key; a line starting with ":" or with no colon is
        // ignored. The value keeps any later colons, e.g. "address: 1:2 Street" gives key
        // "address", value "1:2 Street".
        if ( sep > 0 )
        {
          String key=line.substring(0,sep).trim();
          String value=line.substring(sep+1).trim();
          boolean found=false;
          if ( !("all".equals(fields) || "*".equals(fields)) )
          {
            for ( int i=0 ; i<tab.length ; i++ ) if ( tab[i].equals(key)) { found=true; break; }
          }
          else found=true;
          // Keys match exactly and case-sensitively, and a repeated key (e.g. a second inetnum
          // block) never overwrites the first value.
          if ( found && p.getProperty(key)==null) p.put(key,value);
        }
      }
    }
    catch( Exception e )
    {
      // A failed connect or query stops parsing, and whatever entries were collected so far are
      // returned, possibly none.
      if ( debug ) e.printStackTrace();
    }
    finally
    {
      // Disconnect runs on every path, and its errors are dropped so they cannot replace the
      // result.
      try { whois.disconnect(); } catch (Exception e2) { }
    }

    return p;
  }

  public boolean isDebug()
  {
    return debug;
  }

  public void setDebug(boolean debug)
  {
    this.debug = debug;
  }

  public String getServerName()
  {
    return serverName;
  }

  public void setServerName(String serverName)
  {
    this.serverName = serverName;
  }

  public String getFields()
  {
    return fields;
  }

  public void setFields(String fields)
  {
    this.fields = fields;
  }


  public static void main(String [] args)
    throws Exception
  {
    String ipaddr=null;
    File f=null;

    Whois whois = new Whois();

    for ( int i =0 ; i< args.length ; i++ )
    {
      // Options that take a value are ignored when they are the last argument.
      if ( "-s".equals(args[i]) && i<args.length-1 ) whois.setServerName(args[++i]);
      else if ( "-fld".equals(args[i]) && i<args.length-1 ) whois.setFields(args[++i]);
      else if ( "-ip".equals(args[i]) && i<args.length-1 ) ipaddr=args[++i];
      else if ( "-f".equals(args[i]) && i<args.length-1 ) f=new File(args[++i]);
      else if ( "-d".equals(args[i])) whois.setDebug(true);
    }
    // Nothing is queried or printed unless -ip was given.
    if ( ipaddr != null ) 
    {
      Properties p=whois.getInfo(ipaddr);
      System.out.println(p);
    }
  }
}
