/*
 * Stores the string properties of a bean subclass as rows of field name and value in a table,
 * keyed by a process name or, for global messages, the message name. A subclass supplies the
 * message type, names and three SQL texts, then configureSql prepares statements on a connection
 * that is either passed in or looked up from a JNDI data source. load runs the select and pushes
 * each value through the setter that introspection finds for its label. save walks the names in
 * _modifiedFields_, reads each through its getter, and tries an update before falling back to an
 * insert. Both wrap the database work in a write lock taken from a JNDI lock factory.
 */
package zenvizo.process;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import zenvizo.server.concurrency.NotLockedException;
import zenvizo.util.ClassVersion;

@ClassVersion(date={"07/03/2012","04/04/2012", "16/08/2012", "24/07/2013", "22/05/2014", "11/06/2014", "22/09/2015", "06/03/2019"},
        reason={
              "use repository database, not bpm",
              "Force first character of argument to lowercase when setting or getting a value by introspection",
              "Added setProcessName() and the process name as a parameter in the sql statements for linked processes",
              "Added domain name",
              "Added messageToSave()",
              "In messageToSave() and toString() if a read method was null, break instead of continue, so all the properties were not present",
              "bug fixed : DOMAIN_NAME cannot be null",
              "ajout d'un constructeur dummy pour eviter d'initialiser la connexion. Pour utilisation depuis ProcessBuilder"
})
public class PersistMessage implements Serializable{

	// These are bit flags tested with &, so _messageType_ can carry both; for example 3 is global
	// and writable, while 1 is global but is skipped by save(false).
	public static int TYPE_GLOBAL=1;
	public static int TYPE_READ_WRITE=2;

	public int _messageType_;
	protected String _messageName_;
	protected String _processName_;
	protected String _domainName_;
	// Holds the names of properties whose setters were called; save writes only these keys and
	// ignores the values. Nothing here removes entries, so each later save rewrites every field
	// set since construction.
	protected Map _modifiedFields_=new HashMap();
	// Filled in by a subclass before configureSql. Parameter order, as load and save bind it: the
	// select takes the key and returns field name then value; the update takes value, time, key
	// and field name; the insert takes key, field name, value and time.
	protected String _sqlLoadFields_;
	protected String _sqlUpdateField_;
	protected String _sqlCreateField_;
	// Passed to the lock factory when lock() first creates the lock.
	protected String _lockName_;
	// These transient members are not serialized, so after deserialization they are null; load,
	// exists and save reopen the connection and statements lazily.
	private transient zenvizo.server.concurrency.Lock _instanceLock_;
	private transient Connection _dbConnection_;
	private transient PreparedStatement _select_;
	private transient PreparedStatement _update_;
	private transient PreparedStatement _insert_;
	private transient boolean _debug_;

	// Builds an instance without touching JNDI or the database; nothing is prepared until load,
	// exists or save runs.
	public PersistMessage(String dummy) {}

	// Looks up the data source at once, so construction fails with NamingException where that JNDI
	// name is not bound.
	public PersistMessage() throws NamingException,SQLException{
		getConnection();
	}

	public PersistMessage(Connection con) throws SQLException {
		_dbConnection_=con;
	}

	public void setDebugOn(){
		_debug_=true;
	}

	public void setDebugOff(){
		_debug_=false;
	}


	public void setProcessName(String val) {
		_processName_=val;
	}

	// The SQL fields must already hold the subclass's statements. A NamingException is rewrapped
	// as SQLException with its cause kept, so callers handle only one exception type.
	protected void configureSql() throws SQLException {
		if(_dbConnection_==null)
			try {
				getConnection();
			}catch(NamingException nex){
				SQLException sex = new SQLException(nex.toString());
				sex.initCause(nex);
				throw sex;
			}
		_select_=_dbConnection_.prepareStatement(_sqlLoadFields_);
		_update_=_dbConnection_.prepareStatement(_sqlUpdateField_);
		_insert_=_dbConnection_.prepareStatement(_sqlCreateField_);
	}

	// On first use this connects and prepares the statements. Each returned label is matched
	// case-insensitively against bean property names, and the first match wins. A property without
	// a setter is skipped, and a label with no matching property is ignored. A setter failure is
	// printed and only that row is lost. For example, the row ("amount","12") calls
	// setAmount("12").
	public void load() throws SQLException {
		if(_select_==null) {
			try {
				getConnection();
			}catch(NamingException nx){
				SQLException sx = new SQLException(nx.toString());
				sx.initCause(nx);
				throw sx;
			}
			configureSql();
		}

		BeanInfo bi=null;
		try {
			bi=Introspector.getBeanInfo(getClass());
		}catch(IntrospectionException x) {
			x.printStackTrace();
		}
		PropertyDescriptor[] pd=bi.getPropertyDescriptors();

		// The lock covers only the query and setter calls; the finally block releases it even if
		// the query throws.
		lock();
		try {
			if(_debug_)
				System.err.println("PersistMessage.load("+_processName_+"/"+_messageName_+" : "+_select_);
			// Key choice: with message "order" and process "p1", type 3 queries with "order" and
			// type 2 queries with "p1".
			String _pn_=_processName_;
			if((_messageType_&TYPE_GLOBAL)==TYPE_GLOBAL)
				_pn_=_messageName_;
			_select_.setString(1,_pn_);
			ResultSet rs=_select_.executeQuery();
			while(rs.next()) {
				String label=rs.getString(1);
				for(int i=0; i<pd.length; i++) {
					if(pd[i].getName().equalsIgnoreCase(label)) {
						Method met=pd[i].getWriteMethod();
						if(met==null)
							break;
						String val=rs.getString(2);
						Object[] args={val};
						try {
							met.invoke(this, args);
						}catch(Exception x) {
							x.printStackTrace();
						}
						break;
					}
				}
			}
			rs.close();
		}finally{
			unlock();
		}
	}


	// Returns true as soon as the select returns any row for the key, that is, when at least one
	// field is stored. No lock is taken here.
	public boolean exists() throws SQLException {
		boolean exists=false;

		if(_select_==null) {
			try {
				getConnection();
			}catch(NamingException nx){
				SQLException sx = new SQLException(nx.toString());
				sx.initCause(nx);
				throw sx;
			}
			configureSql();
		}

		String _pn_=_processName_;
		if((_messageType_&TYPE_GLOBAL)==TYPE_GLOBAL)
			_pn_=_messageName_;

		_select_.setString(1,_pn_);
		ResultSet rs=_select_.executeQuery();
		if(rs.next())
			exists=true;
		rs.close();

		return exists;
	}

	public boolean save() throws SQLException {
		return save(false);
	}

	public boolean save(boolean forceWrite) throws SQLException {
		if(_debug_)
			System.err.println("PersistMessage.save("+_processName_+"/"+_messageName_+" force "+forceWrite+
				" type "+_messageType_);
		// Without forceWrite, a type lacking the TYPE_READ_WRITE bit is not written. For example,
		// 1 & 2 = 0 returns false, while 3 & 2 = 2 proceeds.
		if(!forceWrite && (_messageType_&TYPE_READ_WRITE)==0) {
			return false;
		}

		BeanInfo bi=null;
		try {
			bi=Introspector.getBeanInfo(getClass());
		}catch(IntrospectionException x) {
			x.printStackTrace();
		}

		// configureSql also opens the connection when it is absent.
		if(_update_==null || _insert_==null) {
			configureSql();
		}

		boolean saved=false;
		PropertyDescriptor[] pd=bi.getPropertyDescriptors();
		lock();

		if(_debug_)
			System.err.println("\tmodified "+_modifiedFields_);

		try {
			String val=null;
			String _pn_=_processName_;
			if((_messageType_&TYPE_GLOBAL)==TYPE_GLOBAL)
				_pn_=_messageName_;

			Iterator it=_modifiedFields_.keySet().iterator();
			// For each modified name, the first property matching case-insensitively is read
			// through its getter, which must return String. The update runs first, and if it
			// touched any row that field is done. Otherwise the row is inserted, with a null value
			// stored as SQL NULL. One timestamp taken per field is shared by both statements. An
			// exception from the update is printed and the code falls through to the insert; one
			// from the insert propagates after unlock.
			for(String label=null; it.hasNext(); ) {
				label=(String)it.next();
				long now = System.currentTimeMillis();
				for(int i=0; i<pd.length; i++) {
					if(pd[i].getName().equalsIgnoreCase(label)) {
						Method met=pd[i].getReadMethod();
						if(met==null)
							break;
						val=null;
						try {
							val=(String)met.invoke(this, (Object[])null);
							if(val==null) {
								_update_.setNull(1, Types.VARCHAR);
							}else{
								_update_.setString(1,val);
							}
							_update_.setString(2, GenUtility.formatTime(now,null));
							_update_.setString(3, _pn_);
							_update_.setString(4, label);

							int didit=_update_.executeUpdate();
							if(_debug_)
								System.err.println("\t\t"+_update_+" "+didit);
							if(didit>0) {
								saved=true;
								break;
							}
						}catch(Exception x) {
							x.printStackTrace();
						}

						_insert_.setString(1,_pn_);
						_insert_.setString(2,label);
						if(val==null) {
							_insert_.setNull(3, Types.VARCHAR);
						}else{
							_insert_.setString(3,val);
						}
						_insert_.setString(4, GenUtility.formatTime(now,null));
						_insert_.executeUpdate();

						if(_debug_)
							System.err.println("\t\t"+_insert_);

						saved=true;
						break;
					}
				}
			}
			// Commits only when auto-commit is off; otherwise each statement is already committed.
			if(!_dbConnection_.getAutoCommit())
				_dbConnection_.commit();
		}finally{
			unlock();
		}
		return saved;
	}


	// Prepares one delete per call on the current connection, which must already be open through a
	// constructor, load, exists or save. Global messages bind a single space as the process name,
	// and a missing domain binds an empty string.
	public void destroy() throws SQLException {
		StringBuilder sb = new StringBuilder("delete from ZENVIZO_BPM_PERSISTENCE");
		sb.append(" where PROCESS_NAME=? and MSG_NAME=? and DOMAIN_NAME=?");
		String pn = _processName_;
		if((_messageType_&TYPE_GLOBAL)==TYPE_GLOBAL)
			pn=" ";
		String dn;
		if(_domainName_!=null)
			dn=_domainName_;
		else dn="";

		lock();
		try {
			PreparedStatement stat = _dbConnection_.prepareStatement(sb.toString());
			stat.setString(1, pn);
			stat.setString(2, _messageName_);
			stat.setString(3, dn);
			stat.executeUpdate();
			stat.close();
		}finally{
			unlock();
		}
	}

	// Appends ", name=value" to Object's default string for every readable property except class.
	// A getter that throws is printed and shows as null.
	public String toString() {
		StringBuilder sb=new StringBuilder(super.toString());
		sb.append(' ');
		BeanInfo bi=null;
		try {
			bi=Introspector.getBeanInfo(getClass());
		}catch(IntrospectionException x) {
			x.printStackTrace();
		}

		PropertyDescriptor[] pd=bi.getPropertyDescriptors();
		for(int i=0; i<pd.length; i++) {
			if("class".equals(pd[i].getName()))
				continue;
			Method met=pd[i].getReadMethod();
			if(met==null)
				continue;
			String val=null;
			try {
				val=(String)met.invoke(this, (Object[])null);
			}catch(Exception x) {
				x.printStackTrace();
			}
			sb.append(", ").append(pd[i].getName()).append('=');
			sb.append(val);
		}
		return sb.toString();
	}

	public String messageToSave() {
		StringBuilder sb=new StringBuilder();
		BeanInfo bi=null;
		try {
			bi=Introspector.getBeanInfo(getClass());
		}catch(IntrospectionException x) {
			x.printStackTrace();
		}

		PropertyDescriptor[] pd=bi.getPropertyDescriptors();
		for(int i=0; i<pd.length; i++) {
			if("class".equals(pd[i].getName()))
				continue;
			Method met=pd[i].getReadMethod();
			if(met==null)
				continue;
			String val=null;
			try {
				val=(String)met.invoke(this, (Object[])null);
			}catch(Exception x) {}		
			if(sb.length()>0)
				sb.append((char)0x1);
			sb.append(pd[i].getName()).append((char)0x2).append(val);
		}
		return sb.toString();
	}

	// Creates the lock lazily from the JNDI factory. Any lookup or creation failure is swallowed,
	// which leaves the field null, so the caller proceeds unlocked and the lookup is retried on
	// the next call.
	void lock() {
		if(_instanceLock_==null) {
			try {
				InitialContext initialContext = new InitialContext();
				zenvizo.server.concurrency.LockFactory lf = (zenvizo.server.concurrency.LockFactory)initialContext.lookup("java:/comp/env/services/lockFactory");
				
				if(lf!=null) {
					_instanceLock_=lf.create(_lockName_);
				}
			}catch(Exception x) {
			}
		}
		if(_instanceLock_!=null) {
			_instanceLock_.lock(zenvizo.server.concurrency.Mode.Write);
		}
	}

	// A NotLockedException is ignored, so calling this without holding the lock is harmless.
	public void unlock() {
		try {
			if(_instanceLock_!=null)
				_instanceLock_.unlock();
		}catch(NotLockedException nlx) {
		}
	}

	// Returns at once when a connection exists, so one passed to the constructor is kept.
	private void getConnection() throws NamingException, SQLException {
		if(_dbConnection_!=null)
			return;

		InitialContext initialContext = new InitialContext();

		DataSource ds = (DataSource) initialContext.lookup("java:comp/env/jdbc/repository");
		_dbConnection_ = ds.getConnection();
	}

	// Releases the statements and connection when the collector finalizes an instance that was
	// never closed.
	public void finalize() {
		close();
	}


	public void close() {
		// _select_ serves as the "prepared" marker. Once it is null, only a connection still open
		// is closed, so a second close() does nothing.
		if(_select_==null) {
			try {
				if(_dbConnection_!=null)
					_dbConnection_.close();
			}catch(Exception e){}
			_dbConnection_=null;
			return;
		}

		// The closes run in sequence inside one try, so an exception from one silently skips the
		// rest.
		try {
			_select_.close();
			_select_=null;
			_update_.close();
			_insert_.close();
			_dbConnection_.close();
			_dbConnection_=null;
		}catch(Exception e){}
	}


	// Lowercases only the first character to match bean property names: "Amount" becomes "amount",
	// and the rest must match exactly. The "no such field" exception is caught below and rewrapped
	// as "error reading field" with it as cause. An empty name fails on charAt(0) and is wrapped
	// the same way, while a null name throws before the try.
	public String getValue(String name){
		String nm=name.toLowerCase().charAt(0)+name.substring(1);

		try{
			BeanInfo bi=Introspector.getBeanInfo(getClass());
			PropertyDescriptor[] pd=bi.getPropertyDescriptors();
			for(int i=0; i<pd.length; i++) {
				if(nm.equals(pd[i].getName())){
					Method met=pd[i].getReadMethod();
					return (String)met.invoke(this,(Object[])null);
				}
			}
			throw new IllegalArgumentException(nm+": no such field");
		}catch(Exception x) {
			x.printStackTrace();
			throw new IllegalArgumentException("error reading field '"+nm+"'", x);
		}
	}

	// Matches names the same way as getValue. A property without a setter yields a null method,
	// whose invoke failure is also wrapped as "error writing field".
	public void setValue(String name, String value){
		String nm=name.toLowerCase().charAt(0)+name.substring(1);

		try{
			BeanInfo bi=Introspector.getBeanInfo(getClass());
			PropertyDescriptor[] pd=bi.getPropertyDescriptors();
			for(int i=0; i<pd.length; i++) {
				if(nm.equals(pd[i].getName())){
					Method met=pd[i].getWriteMethod();
					Object[] param=new Object[1];
					param[0]=value;
					met.invoke(this,param);
					return;
				}
			}
			throw new IllegalArgumentException(nm+": no such field");
		}catch(Exception x) {
			x.printStackTrace();
			throw new IllegalArgumentException("error writing field '"+nm+"'", x);
		}
	}
}
