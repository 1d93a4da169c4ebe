/*
 * Holds per-thread caller data for transactions: the transaction id, credentials, address,
 * protocol, an opaque context, a class loader and a session id, plus the name of the thread that
 * built it. TxContext keeps one per thread and clones it for child threads, and toString prints it
 * for tracing with the password masked.
 */
package zenvizo.transaction;

class CtxHolder implements Cloneable
  {
    /**
     * Name of the thread that ran the constructor; a clone gets the name of the thread doing the
     * cloning.
     */
    String initialThread;
    TxId txId;
    String user;
    String password;

    String protocol;
    String ipaddr;
    Object context;
    ClassLoader contextClassLoader;
    String sessId;
    /**
     * True only after propagateSessId; setSessId resets it to false.
     */
    boolean propagatedSess;

    public CtxHolder()
      {
        initialThread = Thread.currentThread().getName();
      }

    void setTxId(TxId x)
      {
        txId = x;
      }

    void setUser(String u)
      {
        user = u;
      }

    void setPassword(String p)
      {
        password = p;
      }

    void setIpaddr(String add)
      {
        ipaddr = add;
      }

    void setProtocol(String p)
      {
        protocol = p;
      }

    void setContext(Object c)
      {
        context = c;
      }

    void setContextClassLoader(ClassLoader cl)
      {
        contextClassLoader = cl;
      }

    void setSessId(String p)
      {
        sessId = p;
        propagatedSess = false;
      }

    void propagateSessId(String p)
      {
        sessId = p;
        propagatedSess = true;
      }

    boolean isSessIdPropagated()
      {
        return propagatedSess;
      }

    /**
     * The TxId is cloned so parent and copy do not share one id object, while context and class
     * loader are shared references; protocol is not copied and propagatedSess starts false in the
     * copy.
     */
    public Object clone()
      {
        CtxHolder holder = new CtxHolder();
        if (txId != null)
          {
            holder.txId = (TxId)txId.clone();
          }
        holder.setUser(user);
        holder.setPassword(password);
        holder.setIpaddr(ipaddr);
        holder.setContext(context);
        holder.setContextClassLoader(contextClassLoader);
        holder.sessId = sessId;
        return holder;
      }

    public String toString()
      {
        StringBuffer sb = new StringBuffer("CtxHolder@");
        sb.append(hashCode()).append("\n");
        // The current thread at print time, which can differ from ThreadInitial when a holder is
        // inherited or shared.
        sb.append("\tThread: ").append(Thread.currentThread().getName()).append('\n');
        sb.append("\tThreadInitial: ").append(initialThread).append('\n');
        sb.append("\tTxId: ").append(txId).append('\n');
        sb.append("\tUser: ").append(user).append('\n');
        sb.append("\tPass: ").append(hidePassword(password)).append('\n');
        sb.append("\tIpad: ").append(ipaddr).append('\n');
        sb.append("\tProt: ").append(protocol).append('\n');
        sb.append("\tCtx : ");

        if (context == null)
          sb.append("null").append('\n');
        else
          {
            sb.append(context.getClass().getName()).append('@');
            sb.append(Integer.toString(context.hashCode())).append('\n');
          }
        sb.append("\tSess: ").append(sessId).append('\n');
        sb.append("\tS-->: ").append(propagatedSess).append('\n');
        return sb.toString();
      }

    /**
     * Keeps the first and last character and replaces the rest with stars: "secret" becomes
     * "s****t", "abc" becomes "a*c", "ab" stays "ab", and a one-character, empty or null value
     * comes back unchanged.
     */
    private static String hidePassword(String pwd)
      {
        if (pwd == null || pwd.length() == 0)
          return pwd;

        StringBuilder sb = new StringBuilder();

        sb.append(pwd.charAt(0));
        if (pwd.length() > 1)
          {
            for (int i = 1; i < pwd.length() - 1; i++)
              {
                sb.append('*');
              }
            sb.append(pwd.charAt(pwd.length() - 1));
          }
        return sb.toString();
      }
  }
