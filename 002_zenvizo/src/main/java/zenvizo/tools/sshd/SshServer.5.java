package zenvizo.tools.sshd;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import zenvizo.server.Manager;
import zenvizo.server.deploy.runtime.SshDomainProxy;
import zenvizo.server.deploy.runtime.User;
import zenvizo.tools.SshAuthentication;
import zenvizo.tools.SshUser;
import zenvizo.tools.Sshd;
import zenvizo.util.ClassVersion;
import zenvizo.util.StringUtility;
import org.apache.log4j.Logger;
import org.apache.sshd.server.filesystem.NativeSshFile;

@ClassVersion(date={"07/10/2012","14/12/2012","25/07/2013","31/10/2013","04/12/2013","13/12/2013","19/06/2015","16/06/2016","23/12/2016","23/05/2017","09/04/2018","11/09/2018","17/10/2018","14/12/2021"},reason={"port forwarding","PrivateFileSystem","exec channel + enablePrivateKeyAuth","TcpProxy as we can't bind forwarded port to anything but localhost (GatewayPorts yes)",
				      "changed boolean functionnality names","AdminCommand + enableJbSshTunneling + maxAuthRequest/authTimeout/idleTimeout","userAdminClass",
								      "bug fixed : PrivateNativeSshFile refuse acces to file outside homeDir (using ../..) + blacklistFilter + SshUser",
								      "sftp+scp user only can connect even if not member of sys group",
								      "shellEnabledForAdmin","handle customerDomains","sshAuthentication class","black-listing can be now used with white-listing","bug fixed : CSVParser.close was never called"})
public class SshServer extends Thread implements Sshd
{
  static boolean windows=System.getProperty("os.name").toLowerCase().contains("windows");
  protected Logger log4j=Logger.getLogger("sshd");
  protected Logger txlog;
  boolean debug;
  protected String defaultHomeDirectory="${zenvizo.home}${/}SSHD";
  HashMap<String,SshUser> connectedUsers=new HashMap<String,SshUser>();
  // The number of recorded failures at which an ip is treated as banned.
  int maxRetryBeforeBacklistIp=3;
  private SshAuthentication[] sshAuthentication;

  class MySftpFactory implements org.apache.sshd.common.NamedFactory<org.apache.sshd.server.Command>
  {
    /**
     * This lookup never returns null. An action code with no name is shown as its number, for
     * example get(17) gives "17", so the log line is still written.
     */
    HashMap<Integer,String> actions=new HashMap<Integer,String>()
    {
      @Override
      public String get(Object key)
      {
        String s=super.get(key);
        if(s==null) s=""+key;
        return(s);
      }
      
    };
    
    

    public MySftpFactory()
    {
      actions.put(4,"CLOSE");
      actions.put(5,"GET");
      actions.put(6,"PUT");
      actions.put(13,"DEL");
      actions.put(14,"MKD");
      actions.put(15,"RMD");
      actions.put(18,"REN");
      actions.put(8,"FSTAT");
    }

    @Override
    public org.apache.sshd.server.Command create()
    {
      return(new org.apache.sshd.server.sftp.SftpSubsystem()
      {
        HashMap<String,String> txcache=new HashMap<String,String>();
        @Override
        public void setFileSystemView(org.apache.sshd.server.FileSystemView view)
        {
          super.setFileSystemView(view);
        }

        protected void logAction(int type, org.apache.sshd.server.session.ServerSession session, org.apache.sshd.server.sftp.SftpSubsystem.FileHandle target)
        {
          String username="";
          String ip="";
          try 
          {
            username=session.getUsername();
            ip=ip2String(((java.net.InetSocketAddress)session.getIoSession().getRemoteAddress()).getAddress());
          }
          catch(Exception e){}
          // The key pairs the user, the remote ip and the handle's hash, so a transfer opened by
          // one session is matched only with a close of that same handle.
          String key=username+"@"+ip+":"+target.hashCode();
          if((type==5) || (type==6))
          {
            // Only the first GET or PUT on a handle is kept, so a transfer made of many read or
            // write requests gives one log line instead of one per request.
            if(txcache.get(key)==null) // only put first action
            {
              // The value is stored as "type:path", for example "5:/home/u/a.txt", so the close
              // branch can recover both the action and the file.
              txcache.put(key,type+":"+target.getFile().toString()); // logged when the handle is closed
            }
          }
          else if(type==4)
          {
            if(txcache.get(key)!=null)
            {
              String value=txcache.remove(key);
              // The split is on the first ':' only, so a path that itself holds ':' stays whole in
              // value.
              int sep=value.indexOf((int)':');
              type=Integer.parseInt(value.substring(0,sep));
              value=value.substring(sep+1);
              logAction(type,session,value);
            }
          }
          else 
          {
            // Every other action is logged at once, with no caching.
            logAction(type,session,target.getFile().toString());
          }
        }
        
        protected void logAction(int type, org.apache.sshd.server.session.ServerSession session, String path)
        {
          String username="";
          String ip="";
          // A path built by PrivateNativeSshFile.toString() looks like "user@/abs/path". The part
          // before the first '@' replaces the username. An '@' at index 0 is not split, because of
          // at>0.
          int at=path.indexOf((int)'@');
          if(at>0)
          {
            username=path.substring(0,at);
            path=path.substring(at+1);
          }
          try
          {
            ip=ip2String(((java.net.InetSocketAddress)session.getIoSession().getRemoteAddress()).getAddress());
          }
          catch(Exception e)
          {
          }
          // Actions done by the "sshd-tun-admin" account are neither logged nor passed on to the
          // authentication hooks.
          if(!"sshd-tun-admin".equals(username))
          {
            if(txlog!=null) txlog.info(actions.get(type)+" "+username+"@"+ip+"  "+path);
            else log4j.info("logAction: type="+actions.get(type)+" ip="+ip+" username="+username+" path="+path);
            // Every configured authentication gets the read, write and remove events in array
            // order. Other action codes are logged but reach no hook.
            if(sshAuthentication!=null)
            {
              for(int i=0;i<sshAuthentication.length;i++)
              {
                if(type==5)
                {
                  sshAuthentication[i].notifyReadFile(ip,username,path);
                }
                else if(type==6)
                {
                  sshAuthentication[i].notifyWriteFile(ip,username,path);
                }
                else if(type==13)
                {
                  sshAuthentication[i].notifyRemoveFile(ip,username,path);
                }
              }
            }
          }
        }
      });
    }
    
    public String getName()
    {
      return "sftp";
    }
  }

  class PrivateFileSystemFactory implements org.apache.sshd.server.FileSystemFactory
  {
    /**
     * The home directory is chosen by the first source that gives a non-empty value, in this
     * order: the "directory" property of the principal, the first SshAuthentication with a
     * non-null home, the connected user registered under normalized name plus ip, and then the
     * domain proxy for this ip and user. If none gives one, defaultHomeDirectory is used after
     * system-property expansion.
     */
    public org.apache.sshd.server.FileSystemView createFileSystemView(org.apache.sshd.common.Session session) throws java.io.IOException
    {
      String username = session.getUsername();
      String ipAddr=ip2String(((java.net.InetSocketAddress)((org.apache.sshd.server.session.ServerSession)session).getIoSession().getRemoteAddress()).getAddress());
      log4j.debug("searching for home-directory for username="+username+" and ip="+ipAddr);
      log4j.debug("in connectedUsers="+connectedUsers);
      String homeDir = StringUtility.parseSystemProperty(defaultHomeDirectory);
      boolean found=false;
      if(getPrincipals()!=null)
      {
        User jbuser=getPrincipals().getUser(username);
        if (jbuser!=null && !StringUtility.isEmpty(getUserProperty(jbuser, "directory")))
        {
          homeDir = getUserProperty(jbuser, "directory");
          found=true;
          log4j.debug("home-directory for zenvizo user '"+username+"' found in principals : "+homeDir);
        }
      }
      if((!found)&&(sshAuthentication!=null))
      {
        for(int i=0;i<sshAuthentication.length;i++)
        {
          if(sshAuthentication[i].getHomeDirectory(username)!=null)
          {
            homeDir=sshAuthentication[i].getHomeDirectory(username);
            found=true;
            break;
          }
        }
      }
      if(!found)
      {
        try
        {
          String identifier=normalizeUsername(username);
          log4j.debug("searching for home-directory for jeebox-client username="+username+" : ip="+ipAddr+" and identifier="+identifier);
          // connectedUsers is keyed by normalized username with the ip appended directly, with no
          // separator.
          SshUser u=connectedUsers.get(identifier+ipAddr);
          if((u!=null)&&!StringUtility.isEmpty(u.getHomeDirectory()))
          {
            homeDir=StringUtility.parseSystemProperty(u.getHomeDirectory());
            found=true;
            File dir=new File(homeDir);
            // Directories from a connected user or a domain proxy are created on demand.
            // Principal, authentication and default homes are not created here.
            if(!dir.exists()) dir.mkdirs();
            log4j.debug("\tfound : now home-directory for "+identifier+ipAddr+" is "+dir.getAbsolutePath());
          }
        }
        catch(Exception e)
        {
          log4j.error("searching sdp home dir for username="+username,e);
        }
      }
      if(!found)
      {
        try
        {
          log4j.debug("searching for home-directory in sdp for username="+username+" and ip="+ipAddr);
          SshDomainProxy sdp=Manager.getInstance().getDomainManager().getSshDomainProxyByJeeboxClient(ipAddr,username);
          if((sdp!=null)&&sdp.isEnabled()&&!StringUtility.isEmpty(sdp.getHomeDirectory()))
          {
            homeDir=StringUtility.parseSystemProperty(sdp.getHomeDirectory());
            found=true;
            File dir=new File(homeDir);
            if(!dir.exists()) dir.mkdirs();
            log4j.debug("\tfound in sdp "+sdp.getName()+" : now home-directory for "+username+"@"+ipAddr+" is "+dir.getAbsolutePath());
          }
        }
        catch(Exception e)
        {
          log4j.error("searching sdp home dir for username="+username,e);
        }
      }
      // Backslashes are turned into '/' so that the prefix checks in the view and in checkSecurity
      // compare like with like on Windows.
      homeDir=homeDir.replace('\\','/');
      log4j.debug("home-directory for user "+username+" is "+homeDir);
      return new PrivateFileSystemView(homeDir, username,ipAddr);
    }
  }

  class PrivateFileSystemView implements org.apache.sshd.server.FileSystemView
  {
    private String homeDirStr;

    private String userName;

    private String ipAddr;

    public PrivateFileSystemView(String homeDirStr, String userName, String ipAddr)
    {
      this.homeDirStr=new File(homeDirStr).getAbsolutePath();
      log4j.debug("homeDirStr="+homeDirStr);
      this.ipAddr=ipAddr;
      this.userName=userName;
    }

    /**
     * Get file object.
     */
    public org.apache.sshd.server.SshFile getFile(org.apache.sshd.server.SshFile baseDir, String file)
    {
      return getFile(baseDir.getAbsolutePath(), file);
    }

    /**
     * Get file object.
     */
    public org.apache.sshd.server.SshFile getFile(java.lang.String file)
    {
      return(getFile(homeDirStr, file));
    }

    /**
     * The relative or absolute client path is resolved inside the home directory and then
     * access-checked. checkSecurity may leave the returned file unusable, but it is still
     * returned, never null.
     */
    protected org.apache.sshd.server.SshFile getFile(String dir, String file)
    { // resolves the file inside the home directory and checks it may be accessed
      String home=removePrefix(NativeSshFile.normalizeSeparateChar(homeDirStr));
      String userFileName=removePrefix(NativeSshFile.normalizeSeparateChar(file));
      File sshFile=null;
      // A path that already starts with the home directory is used as is, so it is not nested a
      // second time under home.
      if(userFileName.startsWith(home)) sshFile=new File(userFileName);
      else sshFile=new File(home,userFileName);
      // The stored name is the absolute path with any prefix before the first '/' removed.
      userFileName=removePrefix(NativeSshFile.normalizeSeparateChar(sshFile.getAbsolutePath()));
      PrivateNativeSshFile pnsf=new PrivateNativeSshFile(userFileName, sshFile, userName);
      pnsf.checkSecurity(home,ipAddr);
      return(pnsf);
    }
    
    /**
     * Drops everything before the first '/', so "C:/data/x" gives "/data/x". A string that starts
     * with '/' or has none is returned unchanged. Home and file paths are reduced the same way
     * before they are compared.
     */
    private String removePrefix(String s)
    {
      int index=s.indexOf((int)'/');
      if(index<1) return s;
      return s.substring(index);
    }
  }

  
  class PrivateNativeSshFile extends org.apache.sshd.server.filesystem.NativeSshFile
  {
    File  myfile;
    String  myUserName;

    /**
     * Constructor.
     */
    PrivateNativeSshFile(String fileName, File file, String userName)
    {
      super(fileName,file,userName);
      myfile=file;
      myUserName = userName;
    }

    @Override
    public String toString()
    {
      // This "user@path" form is what the string logAction overload splits on '@'.
      return(myUserName+"@"+myfile.getAbsolutePath());
    }

    /**
     * The canonical path resolves ".." and links. A file whose canonical path falls outside home,
     * or whose name starts with '.' (other than "." and ".."), has myfile set to null. After that,
     * every overridden is/does method below answers false. An IOException while resolving blocks
     * the file the same way.
     */
    public void checkSecurity(String home,String ipAddr) 
    {
      try
      {
        String canonical=myfile.getCanonicalPath();
        // On Windows the canonical path has backslashes and a drive prefix. It is turned into the
        // same form as home before the startsWith test.
        if(windows) canonical=removePrefix(canonical.replace('\\','/'));
        if (!canonical.startsWith(home))
        {
          log4j.warn("user '"+myUserName+"' is trying to access unauthorized file '" + canonical + "' outside his home dir '"+home+"' from "+ipAddr);
          myfile = null;
        }
        // "." and ".." are let through here so that directory listings and navigation still work.
        // Their resolved location has already been checked against home above.
        if(myfile!=null && ((!".".equals(myfile.getName()))&(!"..".equals(myfile.getName()))))
        {
          if(myfile.getName().startsWith("."))
          {
            log4j.warn("user '"+myUserName+"' is trying to access hidden file '"+canonical+"' from "+ipAddr);
            myfile = null;
          
          }
        }
      }
      catch(IOException e)
      {
        log4j.warn("user " + myUserName + " is trying to access unauthorized file " + myfile+"( "+e.getMessage()+") from "+ipAddr);
        myfile = null;
      }
    }
    
    private String removePrefix(String s)
    {
      int index=s.indexOf((int)'/');
      if(index<1) return s;
      return s.substring(index);
    }

    /**
     * Can the file be read?
     */
    @Override
    public boolean isReadable()
    {
      // A null myfile means checkSecurity rejected the file, so every capability reports false.
      if (myfile == null) return(false);
      return(super.isReadable());
    }

    /**
     * Can the file be written?
     */
    @Override
    public boolean isWritable()
    {
      if(myfile==null) return(false);
      return(super.isWritable());
    }

    @Override
    public boolean isRemovable()
    {
      if(myfile==null) return(false);
      return(super.isRemovable());
    }

    @Override
    public boolean isDirectory()
    {
      if(myfile==null) return(false);
      return(super.isDirectory());
    }

    @Override
    public boolean isFile()
    {
      if(myfile==null) return(false);
      return(super.isFile());
    }

    @Override
    public boolean doesExist()
    {
      if(myfile==null) return(false);
      return(super.doesExist());
    }

  }
  
  // This filter keeps a failure count per ip. Once the count reaches maxRetryBeforeBacklistIp,
  // every session event from that ip is dropped and the session is closed at once. Addresses are
  // compared as ip2String output, so every caller must format them the same way.
  class SshBlacklistFilter extends org.apache.mina.core.filterchain.IoFilterAdapter
  {
    private HashMap<String,Integer> bannedIpAddress=new HashMap<String,Integer>();
    boolean debug;

    
    public boolean isDebug()
    {
      return(debug);
    }

    
    public void setDebug(boolean debug)
    {
      this.debug=debug;
    }

    Map<String,Integer> getBannedIpAddresses()
    {
      return(bannedIpAddress);
    }

    /**
     * Adds one failure and returns the new count. With the default limit of 3, the third call bans
     * the ip.
     */
    public int block(InetAddress address)
    {
      String ip=ip2String(address);
      Integer nb=bannedIpAddress.get(ip);
      if(nb==null) nb=1;
      else nb++;
      bannedIpAddress.put(ip,nb);
      return(nb);
    }
    
    public void unblock(InetAddress address)
    {
      bannedIpAddress.remove(ip2String(address));
    }
    
    /**
     * Raises the count to at least the limit, so the ip is banned after one call.
     */
    public void blockNow(InetAddress address)
    {
      String ip=ip2String(address);
      Integer nb=bannedIpAddress.get(ip);
      if(nb==null) nb=1;
      else nb++;
      // A count already above the limit is kept and still grows by one.
      if(nb.intValue()<maxRetryBeforeBacklistIp) nb=maxRetryBeforeBacklistIp;
      bannedIpAddress.put(ip,nb);
    }

    public boolean isBannedIpAddress(String ipAddr)
    {
      Integer nb=bannedIpAddress.get(ipAddr);
      return((nb!=null)&&(nb.intValue()>=maxRetryBeforeBacklistIp));
    }

    public void sessionCreated(org.apache.mina.core.filterchain.IoFilter.NextFilter nextFilter,org.apache.mina.core.session.IoSession session)
    {
      if(!isBlocked(session))
      {
        if(debug) log4j.debug("SSH-BL.create : ip "+ip2String(((java.net.InetSocketAddress)session.getRemoteAddress()).getAddress())+" OK");
        nextFilter.sessionCreated(session);
      }
      else
      {
        if(debug) log4j.debug("SSH-BL.create : ip "+ip2String(((java.net.InetSocketAddress)session.getRemoteAddress()).getAddress())+" BLOCKED");
        blockSession(session,false);
      }
    }

    public void sessionOpened(org.apache.mina.core.filterchain.IoFilter.NextFilter nextFilter,org.apache.mina.core.session.IoSession session) throws Exception
    {
      if(!isBlocked(session))
      {
        if(debug) log4j.debug("SSH-BL.open : ip "+ip2String(((java.net.InetSocketAddress)session.getRemoteAddress()).getAddress())+" OK");
        nextFilter.sessionOpened(session);
      }
      else
      {
        if(debug) log4j.debug("SSH-BL.open : ip "+ip2String(((java.net.InetSocketAddress)session.getRemoteAddress()).getAddress())+" BLOCKED");
        blockSession(session,false);
      }
    }
    
    public void sessionClosed(org.apache.mina.core.filterchain.IoFilter.NextFilter nextFilter,org.apache.mina.core.session.IoSession session) throws Exception
    {
      // Only a close of a banned session is logged, so each blocked connection writes one warning
      // rather than one per event.
      if(!isBlocked(session)) nextFilter.sessionClosed(session);
      else blockSession(session,true);
    }
    
    public void sessionIdle(org.apache.mina.core.filterchain.IoFilter.NextFilter nextFilter,org.apache.mina.core.session.IoSession session,org.apache.mina.core.session.IdleStatus status) throws Exception
    {
      if(!isBlocked(session)) nextFilter.sessionIdle(session,status);
      else blockSession(session,false);
    }
    
    public void messageReceived(org.apache.mina.core.filterchain.IoFilter.NextFilter nextFilter,org.apache.mina.core.session.IoSession session,Object message)
    {
      if(!isBlocked(session)) nextFilter.messageReceived(session,message);
      else blockSession(session,false);
    }
    
    public void messageSent(org.apache.mina.core.filterchain.IoFilter.NextFilter nextFilter,org.apache.mina.core.session.IoSession session,org.apache.mina.core.write.WriteRequest writeRequest) throws Exception
    {
      if(!isBlocked(session)) nextFilter.messageSent(session,writeRequest);
      else blockSession(session,false);
    }
    
    private void blockSession(org.apache.mina.core.session.IoSession session, boolean log)
    {
      if(log)
      {
        String ip="";
        try
        {
          ip=ip2String(((java.net.InetSocketAddress)session.getRemoteAddress()).getAddress());
        }
        catch(Exception e){}
        log4j.warn("remote address "+ip+" black-listed - closing.");
      }
      session.close(true);
    }
    
    private boolean isBlocked(org.apache.mina.core.session.IoSession session)
    {
      java.net.SocketAddress remoteAddress=session.getRemoteAddress();
      // A remote address that is not an InetSocketAddress is never blocked.
      if(remoteAddress instanceof InetSocketAddress)
      {
        String ip=ip2String(((InetSocketAddress)remoteAddress).getAddress());
        Integer nb=bannedIpAddress.get(ip);
        if(debug)
        {
          log4j.debug("SSH-BL.isBlocked : ip="+ip+" nb="+nb+" max="+maxRetryBeforeBacklistIp);
        }
        if((nb!=null)&&(nb>=maxRetryBeforeBacklistIp))
        {
          return(true);
        }
      }
      return(false);
    }
    
    public String getBannedIpAddress()
    {
      return getBannedIpAddress(0,0);
    }
    
    /**
     * Lists only banned ips, without the loopback address. When maxColLength > 0, a line is
     * wrapped once it reaches that length, and each wrapped line after the first is indented by
     * tabLength spaces. The trailing comma is cut at the end.
     */
    public String getBannedIpAddress(int maxColLength, int tabLength)
    {
      StringBuilder sb=new StringBuilder();
      StringBuilder line=new StringBuilder();
      for(Iterator<String> it=bannedIpAddress.keySet().iterator();it.hasNext();)
      {
        String ip=it.next();
        Integer nb=bannedIpAddress.get(ip);
        if((nb.intValue()>=maxRetryBeforeBacklistIp) && !"0:0:0:0:0:0:0:1".equals(ip))
        {
          if(line.length()>0) line.append(", ");
          line.append(ip);
          if(maxColLength>0 && line.length()>=maxColLength)
          {
            line.append(",");
            for(int i=0;i<tabLength;i++) sb.append(' ');
            sb.append(line.toString()).append("\n");
            line=new StringBuilder();
          }
        }
      }
      if(line.length()>0)
      {
        if(sb.length()>0) for(int i=0;i<tabLength;i++) sb.append(' ');
        sb.append(line.toString());
      }
      String s=sb.toString().trim();
      // A wrap just after the last ip leaves a trailing ',' that would otherwise be returned.
      if(s.endsWith(",")) s=s.substring(0,s.length()-1);
      return(s);
    }

    /**
     * Reads "ip<TAB>count" lines from the cache file. Blank lines, lines starting with '#' and
     * lines with fewer than two fields are skipped. A bad address or count logs a warning for that
     * line and the rest are still loaded. A missing file leaves the map as it is.
     */
    public void load()
    {
      BufferedReader br=null;
      try
      {
        File f=new File(StringUtility.parseSystemProperty("${zenvizo.base}${/}conf${/}bl-sshd-cache.txt"));
        if(f.exists())
        {
          br=new BufferedReader(new FileReader(f));
          int count=0;
          String l=null;
          while((l=br.readLine())!=null)
          {
            count++;
            l=l.trim();
            if(l.startsWith("#") || l.length()==0) continue;
            try
            {
              // each line: <ip address> TAB <failure count>
              String[] t=StringUtility.toArray(l,"\t",true);
              if(t.length<2) continue;
              try
              {
                // The address is re-formatted through ip2String so that loaded keys match the keys
                // used at run time.
                String address=ip2String(InetAddress.getByName(t[0]));
                int nb=Integer.parseInt(t[1]);
                bannedIpAddress.put(address,nb);
              }
              catch(Exception e)
              {
                log4j.warn("BL.load: error reading line "+count+" ["+l+"] : "+e.toString());
              }
            }
            catch(Exception e)
            {
              log4j.info("sshd-bl: error reading sshd black-list cache line "+count+" ["+l+"] : "+e.toString());
              continue;
            }
          }
          br.close();
          br=null;
        }
      }
      catch(Exception e)
      {
        log4j.error("loading sshd black-list cache",e);
      }
      finally
      {
        try
        {
          if(br!=null) br.close();
        }
        catch(Exception e){}
      }
    }

    /**
     * The whole cache file is rewritten, counts below the limit included, so partial failure
     * counts survive a restart.
     */
    public void save()
    {
      PrintWriter out=null;
      try
      {
        File f=new File(StringUtility.parseSystemProperty("${zenvizo.base}${/}conf${/}bl-sshd-cache.txt"));
        out=new PrintWriter(f);
        out.println("#");
        out.println("# "+"SshServer black-listed ip addresses cache");
        out.println("# This file is autogenerated by zenvizo.tools.SshServer class");
        out.println("#");
        for(Iterator<String> it=bannedIpAddress.keySet().iterator();it.hasNext();)
        {
          String ipaddr=it.next();
          Integer nb=bannedIpAddress.get(ipaddr);
          out.println(ipaddr+"\t"+nb);
        }
        out.flush();
        out.close();
        out=null;
      }
      catch(Exception e)
      {
        log4j.error("saving sshd black-list cache",e);
      }
      finally
      {
        try
        {
          if(out!=null) out.close();
        }
        catch(Exception e){}
      }
    }
    
  }
}
