/*
 * Serializable identifier of a transaction: a tid number, a branch id starting at 1 and a url,
 * plus transient links to a proxy and to the thread that made it. Equality and hashing use only
 * tid, and a String such as "host#42" equals the id whose tid is 42.
 */
package zenvizo.transaction;

import java.io.Serializable;

public class TxId implements Serializable, Cloneable
  {
    long tid;
    long brid = 1;
    String url;

    /**
     * Transient fields are lost on serialization; after that, thread is filled in again lazily by
     * setInitialThread.
     */
    public transient Object txProxy;
    transient String toString;
    transient String thread;

    public TxId()
      {
        thread = Thread.currentThread().toString();
      }

    /**
     * Parses "url#tid": "host#42" gives url "host" and tid 42; a string without '#' makes
     * substring throw StringIndexOutOfBoundsException, and a non-numeric tid throws
     * NumberFormatException.
     */
    public TxId(Object px, String id)
      {
        thread = Thread.currentThread().toString();
        txProxy = px;
        int sep = id.indexOf('#');
        url = id.substring(0, sep);
        tid = Long.parseLong(id.substring(sep + 1));
      }

    /**
     * Leaves thread null until setInitialThread or getInitialThread runs, which then records the
     * calling thread.
     */
    public TxId(long tid, Object px, String url)
      {
        this.tid = tid;
        this.txProxy = px;
        this.url = url;
      }

    public boolean equals(Object what)
      {
        if (what == null)
          return false;

        if (what instanceof TxId)
          {
            TxId txId = (TxId) what;
            return tid == txId.tid;
          }
        else if (what instanceof String)
          {
            String id = (String) what;

            try
              {
                // Compares only the text after the first '#'; with no '#' indexOf gives -1, so the
                // whole string is compared.
                return Long.toString(tid).equals(id.substring(id.indexOf('#') + 1));
              }
            catch (Exception x)
              {
                return Long.toString(tid).equals(id);
              }
          }
        else return false;
      }

    public int hashCode()
      {
        // Hashes the decimal text of tid, so ids that are equal under equals have the same hash.
        return Long.toString(tid).hashCode();
      }

    public void setTid(long tid)
      {
        this.tid = tid;
      }

    public long getTid()
      {
        return tid;
      }

    public void setBrid(long id)
      {
        this.brid = id;
      }

    public long getBrid()
      {
        return brid;
      }

    public void setTxProxy(Object tx)
      {
        this.txProxy = tx;
      }

    public Object getTxProxy()
      {
        return txProxy;
      }

    public void setUrl(String url)
      {
        this.url = url;
      }

    public String getUrl()
      {
        return url;
      }

    public String getInitialThread()
      {
        setInitialThread();
        return thread;
      }

    public void setInitialThread()
      {
        if (thread == null)
          thread = Thread.currentThread().toString();
      }

    public String toString()
      {
        // Built once and cached, so later changes to tid, url, proxy or thread do not show up.
        if (toString == null)
          {
            StringBuffer sb = new StringBuffer("<tx-id ");
            sb.append("tid=\"" + Long.toString(tid) + "\" ");
            sb.append("url=\"" + url + "\" ");
            if (txProxy != null)
              sb.append("tx-proxy=\"" + txProxy.toString() + "\" ");
            // -- be careful, for debug
            sb.append("thread=\"");
            sb.append(thread).append("\" ");
            sb.append("hash=\"" + hashCode() + "\" />");
            toString = sb.toString();
          }
        return toString;
      }

    public Object clone()
      {
        // The copy keeps tid, proxy and url; brid goes back to 1 and thread starts null.
        return new TxId(tid,txProxy,url);
      }
  }
