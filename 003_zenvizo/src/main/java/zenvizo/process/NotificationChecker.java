/*
 * Rate-limits alert notifications by remembering, for each domain, process, alert and hashed
 * recipient, when one was last let through, and keeps per-destination debug level, batch size and
 * poll interval. A static initializer opens an in-memory HSQL database, creates both tables and
 * prepares every statement once, so all instances share one connection and one set of statements.
 * The notification methods read a timestamp and then insert or update it while holding one mutex.
 * The destination methods read, or read and then write, without that lock. Failures are printed
 * and become a false result or the caller's default.
 */
package zenvizo.process;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

import zenvizo.server.Container;
import zenvizo.tools.MD5Sum;
import zenvizo.util.ClassVersion;

/**
 * Tracks when each (domain, process, alert, recipient) notification last fired, plus per-destination
 * settings, in an in-memory HSQL database that lasts only as long as the JVM.
 */
@ClassVersion (date={"16/09/2014", "23/01/2015", "04/01/2016", "06/06/2016", "29/08/2016", "03/09/2018"}, 
               reason={"DOMAIN_NAME + h2", "DESTINATION_PARAM", "back to HSQL (lock issue in console)", "bug fixed : add DOMAIN_NAME in BPM_NOTIFICATION PK", "bug fixed : domaine can not be null", "Add RCPT_MD5SUM in BPM_NOTIFICATION table"})
public class NotificationChecker
{
  // Guards the shared notification statements, whose parameters are set call by call, so that the
  // read and the following insert or update act as one step; the destination methods do not take
  // it.
  static Object               mutex  = new Object();
  static Connection           con;
  static PreparedStatement    insert, select, selectRcpt, update, delete;
  static PreparedStatement    destInsert, destUpdate, destDelete, destDbgSelect, destPollSelect, destBatchSelect;
  
  static {
    try {
      // The driver is loaded reflectively, so a missing HSQL library surfaces here as an exception
      // caught below rather than at class-load time.
      Driver drv = (Driver)Class.forName("org.hsqldb.jdbcDriver").newInstance();
      con = drv.connect("jdbc:hsqldb:mem:memory",new Properties());
      
      // Create Table
      Statement stmt = con.createStatement();
      
      // The primary key includes RCPT_MD5SUM, so each (domain, process, alert) holds one row
      // per recipient. CDATE is in epoch milliseconds.
      stmt.executeUpdate("create table BPM_NOTIFICATION (DOMAIN_NAME VARCHAR(64),PROC_NAME VARCHAR(64),ALERT_NAME VARCHAR(128), RCPT_MD5SUM VARCHAR(64), CDATE BIGINT, PRIMARY KEY (DOMAIN_NAME, PROC_NAME, ALERT_NAME, RCPT_MD5SUM))");
      // One row per domain and destination; POLL_INTERVAL is an INTEGER column even though the
      // setter and getter work with long values.
      stmt.executeUpdate("create table DESTINATION_PARAM (DOMAIN_NAME VARCHAR(64), DESTINATION_NAME VARCHAR(128), DEBUG_LEVEL INTEGER, BATCH_SIZE INTEGER, POLL_INTERVAL INTEGER, PRIMARY KEY (DOMAIN_NAME,DESTINATION_NAME))");
      
      stmt.close();
      
      // Auto-commit is switched off only after the tables exist, so every later statement runs
      // inside an open transaction on this one connection.
      con.setAutoCommit(false);
      
      // Prepare statements
      insert = con.prepareStatement("insert into BPM_NOTIFICATION (DOMAIN_NAME,PROC_NAME,ALERT_NAME,RCPT_MD5SUM,CDATE) values(?,?,?,?,?)");
      update = con.prepareStatement("update BPM_NOTIFICATION set CDATE=? where DOMAIN_NAME=? and PROC_NAME=? and ALERT_NAME=? and RCPT_MD5SUM=?");
      delete = con.prepareStatement("delete from BPM_NOTIFICATION where DOMAIN_NAME=? and PROC_NAME=? and ALERT_NAME=? and RCPT_MD5SUM=?");
      // Matches only the row whose hash is empty, keeping recipient-less entries separate from
      // per-recipient ones for the same alert.
      select = con.prepareStatement("select CDATE from BPM_NOTIFICATION where DOMAIN_NAME=? and PROC_NAME=? and ALERT_NAME=? and RCPT_MD5SUM=''");
      selectRcpt = con.prepareStatement("select CDATE from BPM_NOTIFICATION where DOMAIN_NAME=? and PROC_NAME=? and ALERT_NAME=? and RCPT_MD5SUM=?");
      
      destDelete = con.prepareStatement("delete from DESTINATION_PARAM where DOMAIN_NAME=? and DESTINATION_NAME=?");
      destInsert = con.prepareStatement("insert into DESTINATION_PARAM (DOMAIN_NAME,DESTINATION_NAME,DEBUG_LEVEL,BATCH_SIZE,POLL_INTERVAL) values(?,?,?,?,?)");
      destUpdate = con.prepareStatement("update DESTINATION_PARAM set DEBUG_LEVEL=?,BATCH_SIZE=?,POLL_INTERVAL=? where DOMAIN_NAME=? and DESTINATION_NAME=?");
      destDbgSelect = con.prepareStatement("select DEBUG_LEVEL from DESTINATION_PARAM where DOMAIN_NAME=? and DESTINATION_NAME=?");
      destPollSelect = con.prepareStatement("select POLL_INTERVAL from DESTINATION_PARAM where DOMAIN_NAME=? and DESTINATION_NAME=?");
      destBatchSelect = con.prepareStatement("select BATCH_SIZE from DESTINATION_PARAM where DOMAIN_NAME=? and DESTINATION_NAME=?");
    }
    catch (Exception x) {
      // If setup fails, the static statements stay null; later calls then throw
      // NullPointerException inside their own try blocks and return false or the default.
      x.printStackTrace();
    }
  }
  // Takes the domain from the current thread, and stores "default" as the empty string, the same
  // mapping the destination methods use.
  public boolean checkNotify(String proc, String alert, long interval)
  {
    String dom = Container.getThreadDomain();
    
    if ("default".equals(dom)) dom = "";
    return checkNotify(dom,proc,alert,interval);
  }
  public boolean checkNotify(String domName, String proc, String alert, long interval)
  {
    // A null recipient takes the empty-hash path, sharing the row used by recipient-less calls.
    return checkNotify(domName, proc, alert, null, interval);
  }
  // Returns true when a notification may go out now, recording the time; e.g. interval 60000 and a
  // stored CDATE of 1000 gives false at 30000 (29000 < 60000) and true at 70000, which then stores
  // 70000.
  public boolean checkNotify(String domName, String proc, String alert, String rcpt, long interval)
  {
    // SQL null never matches "=", so a null domain would never be found again and is keyed as the
    // empty string instead.
    if(domName==null)
      domName="";
    
    synchronized (mutex) {
      try {
        String rv = "";
        ResultSet rs;
        
        // Without a recipient, the lookup matches the row whose RCPT_MD5SUM is empty.
        if (rcpt == null || rcpt.length() == 0) {
          select.setString(1, domName);
          select.setString(2, proc);
          select.setString(3, alert);
          rs = select.executeQuery();
        }
        else {
          // The hash is the key; rv stays empty otherwise, so the insert and update below address
          // the same row the lookup read.
          rv = MD5Sum.md5Sum(rcpt);
          selectRcpt.setString(1, domName);
          selectRcpt.setString(2, proc);
          selectRcpt.setString(3, alert);
          selectRcpt.setString(4, rv);
          rs = selectRcpt.executeQuery();
        }
        
        if (rs.next()) {
          long now = System.currentTimeMillis();
          
          // Inside the interval nothing is written, so the window keeps counting from the last
          // allowed notification, not from the last attempt.
          if (now - rs.getLong(1) < interval) return false;
          update.setLong(1, now);
          update.setString(2, domName);
          update.setString(3, proc);
          update.setString(4, alert);
          update.setString(5, rv);
          update.executeUpdate();
        }
        else {
          insert.setString(1, domName);
          insert.setString(2, proc);
          insert.setString(3, alert);
          insert.setString(4, rv);
          // A first sighting is always allowed and starts the interval from now.
          insert.setLong(5, System.currentTimeMillis());
          insert.executeUpdate();
        }
        
        return true;
      }
      catch (Exception x) {
        System.err.println("Error in checkNotify : domName=[" + domName + "] proc=[" + proc + "] alert=["
                + alert + "] rcpt=[" + rcpt + "] interval=" + interval);
        x.printStackTrace();
        
        // An error suppresses the notification rather than letting it through.
        return false;
      }
    }
  }
  // Returns true on the first sighting and while the interval is running, and false once it has
  // elapsed, restarting the clock; e.g. interval 300000: insert at 0 gives true, 100000 gives
  // true, 400000 updates and gives false, 500000 gives true again.
  public boolean checkGraceDelay(String domName, String proc, String alert, String rcpt, long interval)
  {
    if(domName==null)
      domName="";
    
    synchronized (mutex) {
      try {
        String rv = "";
        ResultSet rs;
        
        if (rcpt == null || rcpt.length() == 0) {
          select.setString(1, domName);
          select.setString(2, proc);
          select.setString(3, alert);
          rs = select.executeQuery();
        }
        else {
          rv = MD5Sum.md5Sum(rcpt);
          selectRcpt.setString(1, domName);
          selectRcpt.setString(2, proc);
          selectRcpt.setString(3, alert);
          selectRcpt.setString(4, rv);
          rs = selectRcpt.executeQuery();
        }

        if (rs.next()) {
          long now = System.currentTimeMillis();
          
          if (now - rs.getLong(1) < interval) return true;
            
          update.setLong(1, now);
          update.setString(2, domName);
          update.setString(3, proc);
          update.setString(4, alert);
          update.setString(5, rv);
          update.executeUpdate();
          return false;
        }
        
        insert.setString(1, domName);
        insert.setString(2, proc);
        insert.setString(3, alert);
        insert.setString(4, rv);
        insert.setLong(5, System.currentTimeMillis());
        insert.executeUpdate();
        
        return true;
      }
      catch (Exception x) {
        System.err.println("Error in checkGraceDelay : domName=[" + domName + "] proc=[" + proc + "] alert=["
                + alert + "] rcpt=[" + rcpt + "] interval=" + interval);
        x.printStackTrace();
        // Errors report that the grace delay has ended, the opposite of the first-sighting result.
        return false;
      }
    }
  }
  // Removing the row makes the next checkGraceDelay or checkNotify call for this key act as a
  // first sighting; if no row exists nothing happens.
  public void deleteGraceDelay(String domName, String proc, String alert, String rcpt)
  {
    if(domName==null)
      domName="";

    synchronized (mutex) {
      try {
        String rv = "";
        ResultSet rs;

        if (rcpt == null || rcpt.length() == 0) {
          select.setString(1, domName);
          select.setString(2, proc);
          select.setString(3, alert);
          rs = select.executeQuery();
        }
        else {
          rv = MD5Sum.md5Sum(rcpt);
          selectRcpt.setString(1, domName);
          selectRcpt.setString(2, proc);
          selectRcpt.setString(3, alert);
          selectRcpt.setString(4, rv);
          rs = selectRcpt.executeQuery();
        }

        if (rs.next()) {
            
          delete.setString(1, domName);
          delete.setString(2, proc);
          delete.setString(3, alert);
          delete.setString(4, rv);
          delete.executeUpdate();
        }
      }
      catch (Exception x) {
        System.err.println("Error in deleteGraceDelay : domName=[" + domName + "] proc=[" + proc + "] alert=["
                + alert + "] rcpt=[" + rcpt + "]");
        x.printStackTrace();
      }
    }
  }

  // Returns the stored debug level, or defaultValue when there is no row, the stored value is
  // negative, or the query fails; no mutex is taken.
  public int getDestinationDebugLevel(String domName, String dest, int defaultValue)
  {
    if (domName == null || "default".equals(domName)) domName = "";
    
    try {
      destDbgSelect.setString(1, domName);
      destDbgSelect.setString(2, dest);
      ResultSet rs = destDbgSelect.executeQuery();
      
      if (rs.next()) {
        int x = rs.getInt(1);
        // A negative stored value counts as unset; e.g. stored -1 with default 3 returns 3, stored
        // 0 returns 0.
        if (x >= 0) defaultValue = x;
      }
      rs.close();
    } catch (Exception e) {}
    
    return defaultValue;
  }
  public int getDestinationBatchSize(String domName, String dest, int defaultValue)
  {
    if (domName == null || "default".equals(domName)) domName = "";
    
    try {
      destBatchSelect.setString(1, domName);
      destBatchSelect.setString(2, dest);
      ResultSet rs = destBatchSelect.executeQuery();
      
      if (rs.next()) {
        int x = rs.getInt(1);
        if (x >= 0) defaultValue = x;
      }
      rs.close();
    } catch (Exception e) {}
    
    return defaultValue;
  }
  // The column is read with getInt and widened to long, so the same negative-means-unset rule
  // applies.
  public long getDestinationPollInterval(String domName, String dest, long defaultValue)
  {
    if (domName == null || "default".equals(domName)) domName = "";
    
    try {
      destPollSelect.setString(1, domName);
      destPollSelect.setString(2, dest);
      ResultSet rs = destPollSelect.executeQuery();
      
      if (rs.next()) {
        int x = rs.getInt(1);
        if (x >= 0) defaultValue = x;
      }
      rs.close();
    } catch (Exception e) {}
    
    return defaultValue;
  }
  // Upserts one destination row, using the debug-level query only to test whether the row exists;
  // all three values are replaced together.
  public void setDestinationParameters(String domName, String dest, int debugLevel, int bacthSize, long pollInterval)
  {
    if (domName == null || "default".equals(domName)) domName = "";
    
    try {
      destDbgSelect.setString(1, domName);
      destDbgSelect.setString(2, dest);
      ResultSet rs = destDbgSelect.executeQuery();
      
      if (rs.next()) {
        destUpdate.setInt(1, debugLevel);
        destUpdate.setInt(2, bacthSize);
        // setLong is bound to the INTEGER POLL_INTERVAL column.
        destUpdate.setLong(3, pollInterval);
        destUpdate.setString(4, domName);
        destUpdate.setString(5, dest);
        destUpdate.executeUpdate();
      }
      else {
        destInsert.setString(1, domName);
        destInsert.setString(2, dest);
        destInsert.setInt(3, debugLevel);
        destInsert.setInt(4, bacthSize);
        destInsert.setLong(5, pollInterval);
        destInsert.executeUpdate();
      }
      // The probe result set is closed only after the write; an exception before this point skips
      // the close.
      rs.close();
    } catch (Exception e) {
      System.err.println("error setDestinationParameters("+domName+","+dest+","+debugLevel+","+bacthSize+","+pollInterval+")");
      e.printStackTrace();
    }
  }
  // Deleting a row that does not exist changes nothing; afterwards the getters fall back to the
  // caller's defaults.
  public void removeDestinationParameters(String domName, String dest)
  {
    if (domName == null || "default".equals(domName)) domName = "";
    
    try {
      destDelete.setString(1, domName);
      destDelete.setString(2, dest);
      destDelete.executeUpdate();
    } catch (Exception e) {
      System.err.println("error removeDestinationParameters("+domName+","+dest+")");
      e.printStackTrace();
    }
  }
}
