/*
 * Opens a remote user transaction through the Acp connector and forwards each transaction
 * operation as a connector interaction. create builds a managed connection factory from the url
 * and opens a connection. It keeps the interaction, record factory and spec in fields, then sends
 * the timeout and returns the TxId from the reply, tied to this proxy. Every other method reuses
 * that state, so create has to succeed first. Every catch block turns a ResourceException into the
 * exception the transaction API declares. Each one also closes the connection unless the failure
 * is a CommException.
 */
package zenvizo.transaction;

import java.rmi.RemoteException;

import javax.resource.ResourceException;
import javax.resource.cci.ConnectionFactory;
import javax.resource.cci.Interaction;
import javax.resource.spi.CommException;
import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;

import zenvizo.connector.AcpConnection;
import zenvizo.connector.AcpIndexedRecord;
import zenvizo.connector.AcpManagedConnectionFactory;
import zenvizo.connector.AcpRecordFactory;
import zenvizo.connector.cci.AcpInteractionSpec;

public class AcpTxProxy implements TransactionFactory, TxProxy
  {
    /**
     * Connection URL passed unchanged to the managed connection factory in create.
     */
    String url;
    /**
     * Id returned by the last successful create; it holds a back reference to this proxy.
     */
    TxId txId;

    /**
     * Connection state set up by create and reused by every later call; until create has set them,
     * any other method throws NullPointerException.
     */
    Interaction interact;
    AcpRecordFactory rfact;
    AcpInteractionSpec spec;
    AcpConnection connection;

    public AcpTxProxy(String url)
      {
        this.url = url;
      }

    public Object create(long to) throws RemoteException
      {
        AcpManagedConnectionFactory fact = new AcpManagedConnectionFactory();
        fact.putSpecificProperty("persistence", new Integer(0));
        fact.setConnectionURL(url);
        fact.setDebug("file:user_transaction#1");
        try
          {
            // The CCI connection factory and connection are made here, so any ResourceException
            // from them or from the steps below is handled by the catch.
            ConnectionFactory cxf = (ConnectionFactory)fact.createConnectionFactory();
            connection = (AcpConnection)cxf.getConnection();

            interact = connection.createInteraction();
            rfact = (AcpRecordFactory)cxf.getRecordFactory();

            spec = new AcpInteractionSpec();
            spec.setFunctionName("UserTransaction.create(long)");
            spec.setInteractionVerb(1);

            // The input record carries the timeout as a Long at index 0; the reply is expected to
            // hold the new TxId at index 0, which is linked to this proxy before it is returned.
            AcpIndexedRecord war = (AcpIndexedRecord)rfact.createIndexedRecord("data");
            war.add(new Long(to));

            AcpIndexedRecord rar = (AcpIndexedRecord)interact.execute(spec, war);
            txId = (TxId)rar.get(0);
            txId.setTxProxy(this);
            return txId;
          }
        catch (ResourceException x)
          {
            // Rethrows the linked exception, or the ResourceException itself when there is none,
            // if it is a RuntimeException; anything else is wrapped in a RemoteException with an
            // empty message.
            Exception lx = x.getLinkedException();

            // A CommException leaves the connection open; any other ResourceException closes it,
            // so this proxy cannot be used afterwards.
            if (!(x instanceof CommException))
              try
                {
                  connection.close();
                }
              catch (Exception ignore) {}

            if ( lx == null )
                 lx = x;

            if ((lx instanceof RuntimeException))
              throw (RuntimeException)lx;
            else throw new RemoteException("", lx);
          }
      }

    public int getStatus() throws SystemException, RemoteException
      {
        try
          {
            // The spec made in create is reused and only its function name and verb change, so
            // calls on one proxy must not run at the same time.
            spec.setFunctionName("UserTransaction.getStatus()");
            spec.setInteractionVerb(2);
            AcpIndexedRecord rar = (AcpIndexedRecord)interact.execute(spec, null);
            // The reply holds the status as a Long at index 0, narrowed to int.
            Long st = (Long)rar.get(0);
            return st.intValue();
          }
        catch (ResourceException x)
          {
            if (!(x instanceof CommException))
              try
                {
                  connection.close();
                }
              catch (Exception ignore) {}

            Exception lx = x.getLinkedException();


            if ( lx == null )
                 lx = x;

            // A SystemException from the server is rethrown unchanged; anything else is mapped as
            // in create.
            if ((lx instanceof SystemException))
                throw (SystemException)lx;
            else if ((lx instanceof RuntimeException))
              throw (RuntimeException)lx;
            else throw new RemoteException("", lx);
          }
      }

    public void setRollbackOnly() throws SystemException, IllegalStateException, RemoteException
      {
        try
          {
            spec.setFunctionName("UserTransaction.setRollbackOnly()");
            spec.setInteractionVerb(2);
            // The reply is not read: success means no exception was thrown.
            AcpIndexedRecord record = (AcpIndexedRecord)interact.execute(spec, null);
          }
        catch (ResourceException x)
          {
            if (!(x instanceof CommException))
              try
                {
                  connection.close();
                }
            catch (Exception ignore) {}

            Exception lx = x.getLinkedException();

            if ( lx == null )
                 lx = x;

            if ((lx instanceof SystemException))
              throw (SystemException)lx;
            else if ((lx instanceof IllegalStateException))
              throw (IllegalStateException)lx;
            else if ((lx instanceof RuntimeException))
              throw (RuntimeException)lx;
            else throw new RemoteException("", lx);
          }
      }

    public void commit() throws RollbackException, HeuristicMixedException, HeuristicRollbackException, SystemException,
                                IllegalStateException, SecurityException, RemoteException
      {
        try
          {
            spec.setFunctionName("UserTransaction.commit()");
            spec.setInteractionVerb(2);
            AcpIndexedRecord record = (AcpIndexedRecord)interact.execute(spec, null);
          }
        catch (ResourceException x)
          {
            if (!(x instanceof CommException))
              try
                {
                  connection.close();
                }
            catch (Exception ignore) {}

            Exception lx = x.getLinkedException();

            // Each checked exception declared by commit is rethrown as is, so a caller catches for
            // example RollbackException directly; with no linked exception the ResourceException
            // is wrapped, as in the other methods.
            if ( lx != null )
              {
                if ((lx instanceof RollbackException))
                  throw (RollbackException)lx;
                else if ((lx instanceof HeuristicMixedException))
                  throw (HeuristicMixedException)lx;
                else if ((lx instanceof HeuristicRollbackException))
                  throw (HeuristicRollbackException)lx;
                else if ((lx instanceof SystemException))
                  throw (SystemException)lx;
                else if ((lx instanceof IllegalStateException))
                  throw (IllegalStateException)lx;
                else if ((lx instanceof SecurityException))
                  throw (SecurityException)lx;
                else if ((lx instanceof RuntimeException))
                  throw (RuntimeException)lx;
                else throw new RemoteException("", lx);
              }

            throw new RemoteException("", x);
          }
      }

    public void rollback() throws SystemException, IllegalStateException,
                                  SecurityException, RemoteException
      {
        try
          {
            spec.setFunctionName("UserTransaction.rollback()");
            spec.setInteractionVerb(2);
            AcpIndexedRecord record = (AcpIndexedRecord)interact.execute(spec, null);
          }
        catch (ResourceException x)
          {
            if (!(x instanceof CommException))
              try
                {
                  connection.close();
                }
              catch (Exception ignore) {}

            Exception lx = x.getLinkedException();

            if ( lx == null )
                 lx = x;

            if ((lx instanceof SystemException))
              throw (SystemException)lx;
            else if ((lx instanceof IllegalStateException))
              throw (IllegalStateException)lx;
            else if ((lx instanceof SecurityException))
              throw (SecurityException)lx;
            else if ((lx instanceof RuntimeException))
              throw (RuntimeException)lx;
            else throw new RemoteException("", lx);
          }
      }

    public void setTransactionTimeout(int sec) throws SystemException, RemoteException
      {
        try
          {
            // A fresh spec replaces the shared one, so later calls such as getStatus or commit
            // rename this new object instead of the one made in create.
            spec = new AcpInteractionSpec();
            spec.setFunctionName("UserTransaction.setTransactionTimeout(int)");
            spec.setInteractionVerb(1);

            AcpIndexedRecord war = (AcpIndexedRecord)rfact.createIndexedRecord("data");
            war.add(new Long(sec));
          }
        catch (ResourceException x)
          {
            if (!(x instanceof CommException))
              try
                {
                  connection.close();
                }
            catch (Exception ignore) {}

            Exception lx = x.getLinkedException();

            if ( lx == null )
                 lx = x;

            if ((lx instanceof SystemException))
              throw (SystemException)lx;
            else if ((lx instanceof RuntimeException))
              throw (RuntimeException)lx;
            else throw new RemoteException("", lx);
          }
      }

   /**
    * Runs when the garbage collector finalizes the proxy: it rolls back, ignoring every failure,
    * then releases the connection.
    */
   public void finalize()
     {
       try
         {
           rollback();
         }
       catch (Exception ignore) {}
       close();
     }

    private void close()
      {
        try
          {
            // The field is cleared only when close succeeds; any exception, including a
            // NullPointerException when no connection was ever opened, is ignored.
            connection.close();
            connection = null;
          }
        catch (Exception ignore) {}
      }
  }
