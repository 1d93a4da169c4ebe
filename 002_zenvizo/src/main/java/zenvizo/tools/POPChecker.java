/*
 * Lists the messages of a POP3 mailbox. Command-line flags are parsed into the host, port, user
 * and password, which are built into a pop3 URLName for INBOX. The tool connects, opens the folder
 * read-only, and prefetches envelope and flag data for every message in one batch. It then prints
 * each message's subject, first sender and sent date.
 */
package zenvizo.tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;

import javax.mail.FetchProfile;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.URLName;

public class POPChecker
{
  public static void main(String[] args)
    throws Exception
  {
    String host = "localhost";
    int port = 110;
    String user = null;
    String pass = null;
    // A flag takes its value only when another argument follows it. Unknown arguments and a
    // trailing flag with no value are ignored, so the defaults of localhost:110 stay in force.
    for (int i=0;i<args.length;i++)
    {
      if ("-h".equals(args[i]) && i<(args.length-1))
      {
        host = args[++i]; continue;
      }
      if ("-port".equals(args[i]) && i<(args.length-1))
      {
        // A non-numeric port ends the run with NumberFormatException.
        port = Integer.parseInt(args[++i]); continue;
      }
      if ("-u".equals(args[i]) && i<(args.length-1))
      {
        user = args[++i]; continue;
      }
      if ("-p".equals(args[i]) && i<(args.length-1))
      {
        pass = args[++i]; continue;
      }
    }
    // The host and port have defaults, but the user and password do not, so the tool stops here
    // unless both were given.
    if (user == null || pass == null)
    {
      System.err.println("usage: POPChecker <-h host> [-port port] <-u user> <-p password>");
      return;
    }
    URLName url = new URLName("pop3",host,port,"INBOX",user,pass);
    Session session = Session.getInstance(System.getProperties());
    // Session debug output is sent to a temporary file removed when the JVM exits. Debug is
    // switched off right after, so the stream is attached but not enabled.
    File popTrace = File.createTempFile("maildebug_",".tmp");
    popTrace.deleteOnExit();
    FileOutputStream osTrace = new FileOutputStream(popTrace);
    PrintStream psTrace = new PrintStream(osTrace);
    session.setDebugOut(psTrace);
    session.setDebug(false);
    Store store = session.getStore(url);
    store.connect();
    Folder folder = store.getDefaultFolder();
    folder = folder.getFolder("INBOX");
    folder.open(Folder.READ_ONLY);
    int nb = folder.getMessageCount();
    System.out.println("nbr de messages="+nb);
    if (nb > 0)
    {
      // POP3 message numbers start at 1; with nb = 3 the array is {1, 2, 3}.
      int[] messIdx = new int[nb];
      for (int i=0;i<messIdx.length;i++)
        messIdx[i] = i+1;
      Message[] msgs = folder.getMessages(messIdx);
      FetchProfile fetchProfile = new FetchProfile();
      fetchProfile.add(FetchProfile.Item.ENVELOPE);
      fetchProfile.add(FetchProfile.Item.FLAGS);
      // Fetching ENVELOPE and FLAGS for all messages up front lets the print loop read subject,
      // sender and date without a server round trip per message.
      folder.fetch(msgs,fetchProfile);
      for (int i=0;i<msgs.length;i++)
      {
        Message msg = msgs[i];
        System.out.println("-> "+(i+1)+" : Subject: [ "+msg.getSubject()+" ] - From: [ "+msg.getFrom()[0]+" ] - Date: " + msg.getSentDate());
      }
    }
    folder.close(true);
  }
}
