/*
 * Skips elements whose content was already returned before. It takes elements from the superclass
 * iterator and builds a text form of each one's bean properties. It hashes that text with MD5 and
 * looks up the hash in a database table keyed by thread domain, application, class name and hash.
 * An element with no matching row is returned, and its hash is inserted so later runs skip it.
 * hasNext prefetches into theNextOne and next hands that element over. A failure inside hasNext is
 * kept in error and raised by next as the cause of a NoSuchElementException.
 */
package zenvizo.port.dao;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

import zenvizo.process.bi.HibernateSessionProxy;
import zenvizo.server.Container;
import zenvizo.util.ClassVersion;
import zenvizo.util.MethodInvisible;

/** A FilteringCloningIterator is a CloningIterator that avoids returning POJOs
that are semantically equivalent to previously returned POJOs.
@version 24/07/2013, DOMAIN_NAME column added
**/
@ClassVersion(date="24/07/2013",reason="Added DOMAIN_NAME column")
public class FilteringCloningIterator<E> extends CloningIterator<E>
{
	/**
	 * Lookup statement with parameters (domain, application, class name, hash); any returned row
	 * means the element counts as seen.
	 */
	PreparedStatement getHashPs;
	PreparedStatement insertHashPs;
	String application;
	HibernateSessionProxy sess;
	Connection bpm;
	Iterator support;
	/**
	 * Objects on the current getHashSource path, by identity, cleared before hashing each candidate.
	 */
	Map diditHash = new IdentityHashMap();
	/**
	 * Element found by hasNext but not yet handed out; null means nothing is pending.
	 */
	E theNextOne;
	/**
	 * Once set, every later next() call throws with this as the cause.
	 */
	Exception error;

	public FilteringCloningIterator() {}
		
	/**
	 * The statements belong to the DaoPort and are shared; every parameter is set again before
	 * each execute, so no state is kept between calls.
	 */
	FilteringCloningIterator(Iterator it, DaoPort dao)
	{
		super(it,dao.session);
		bpm = dao.bpmConnection;
		getHashPs = dao.getHashPs;
		insertHashPs = dao.insertHashPs;
		application = dao.application;
	}
	
	public boolean hasNext() 
	{ 
		// Returning early keeps repeated hasNext calls from consuming further elements.
		if (theNextOne != null) return true;
		if (!super.hasNext()) return false;
		try
		{
			while (super.hasNext())
			{
				E candidate = super.next();
				// Each candidate starts with an empty recursion path, so no object is treated as
				// already visited.
				diditHash.clear();
				String hash = computeHash(candidate);
				// With no thread domain the first parameter is bound as SQL NULL of type VARCHAR.
				if (Container.getThreadDomain() != null) getHashPs.setString(1,Container.getThreadDomain());
				else getHashPs.setNull(1,Types.VARCHAR);
				getHashPs.setString(2,application);
				getHashPs.setString(3,candidate.getClass().getName());
				getHashPs.setString(4,hash);
				ResultSet rs = getHashPs.executeQuery();
				// No row means the hash is new: keep the candidate, record the hash and stop.
				// Otherwise the loop moves on to the next candidate.
				if (!rs.next())
				{					
					theNextOne = candidate;
					rs.close();
					// Now insert hash for this entry
					if (Container.getThreadDomain() != null) insertHashPs.setString(1,Container.getThreadDomain());
					else insertHashPs.setNull(1,Types.VARCHAR);
					insertHashPs.setString(2,application);
					insertHashPs.setString(3,candidate.getClass().getName());
					insertHashPs.setString(4,hash);
					// Insert time in epoch milliseconds.
					insertHashPs.setLong(5,new java.util.Date().getTime());
					insertHashPs.execute();
					break;
				}
				rs.getString(1);
				rs.close();
			}
		}
		catch (Exception x)
		{
			error = x;
			theNextOne = null;
			// Report an element so that next() throws with the cause
			return true;
		}
		// False when every remaining candidate was already recorded.
		return theNextOne != null;
	}
	
	public E next() 
	{ 
		if (error != null)
		{
			NoSuchElementException x = new NoSuchElementException();
			x.initCause(error);
			throw x;
		}
		// error is checked before and after this call because hasNext may set it while fetching.
		if (!hasNext()) throw new NoSuchElementException();
		if (error != null) throw (NoSuchElementException) new NoSuchElementException().initCause(error);
		E ret = theNextOne;
		// Clearing the slot makes the next hasNext fetch a fresh candidate.
		theNextOne = null;
		return ret;		
	}

	/**
	 * Hashes the default-charset bytes of the text form with MD5 and writes each byte as two
	 * lowercase hex digits, giving 32 characters; for example, bytes -1 and 10 give "ff0a".
	 */
	String computeHash(Object o)
	{
		String hashSource = getHashSource(o);
		MessageDigest md = null;
		try { md = MessageDigest.getInstance("MD5");} catch (NoSuchAlgorithmException nsae){}
		byte[] id = md.digest(hashSource.getBytes());
		StringBuilder sb = new StringBuilder();
		for (int i = 0; id != null && i < id.length; i++)
		{
			String str = Integer.toString(id[i]&0XFF,16); // Important to convert byte to unsigned byte (&0XFF)
			if (str.length() == 1) sb.append('0'); // Added zero to single digits, maintain number of digits per byte constant
			sb.append(str);
		}
		return sb.toString();
	}
	
	/**
	 * Builds a text form from sorted readable and writable properties, recursing into collections
	 * and Pojo values; returns null for an object already on the current recursion path.
	 */
	String getHashSource(Object o)
	{
		StringBuilder hash = new StringBuilder();
		StringBuilder ref = new StringBuilder(o.getClass().getName());
		ref.append('@').append(Integer.toHexString(o.hashCode()));
		if (diditHash.get(o) != null) return null; // Avoid recursive reference
		diditHash.put(o,"");
		try
		{
			// Collection elements are hashed and their texts sorted, so order does not count:
			// lists [b, a] and [a, b] both give "[a][b]". A null element gives "null" and an
			// element already on the path gives "".
			if (o instanceof Collection)
			{
				ArrayList co = new ArrayList();
				Iterator it = ((Collection) o).iterator();
				while (it.hasNext())
				{
					Object el = it.next();
					String s = el == null ? "null" : getHashSource(el);
					co.add(s == null ? "" : s);
				}
				String ch[] = (String[]) co.toArray(new String[co.size()]);
				Arrays.sort(ch);
				for (int i = 0; i < ch.length; i++)
				{
					hash.append('[').append(ch[i]).append(']');
				}
			}
			else
			{
				// Only properties with both a getter and a setter and no MethodInvisible mark take
				// part, in name order, joined by ':'. getClass has no setter, so it is skipped.
				BeanInfo bi = Introspector.getBeanInfo(o.getClass());
				PropertyDescriptor[] pd = bi.getPropertyDescriptors();
				ArrayList prop = new ArrayList();
				for (int i = 0; i < pd.length; i++) prop.add(pd[i].getName());
				String[] pn = (String[]) prop.toArray(new String[prop.size()]);
				Arrays.sort(pn);
	
				for (int j = 0; j < pn.length; j++)
				{
					// Linear search for the descriptor with the sorted name; break stops after the
					// first match.
					for (int i = 0; i < pd.length; i++)
					{
						if (pd[i].getName().equals(pn[j]))
						{
							Method rmet = pd[i].getReadMethod();
							Method wmet = pd[i].getWriteMethod();
							if (rmet == null || wmet == null) continue;
							if (rmet.getAnnotation(MethodInvisible.class) != null || wmet.getAnnotation(MethodInvisible.class) != null) continue;
							Object val = rmet.invoke(o,(Object[]) null);
							if (hash.length() > 0) hash.append(':');
							// Nested collections and Pojo values recurse. Other values append
							// their string form, and null appends "null".
							if (val instanceof Collection || val instanceof Pojo)
							{
								hash.append(getHashSource(val));
								break;
							}
							hash.append(val);
							break;
						}
					}
				}
			}
		}
		catch (Throwable x)
		{
			x.printStackTrace();
		}
		finally
		{
			// Taking o off the path means an object reached twice through sibling properties is
			// hashed each time; only a cycle yields null.
			diditHash.remove(o);
		}
		return hash.toString();
	}

	public static void main(String[] args) throws Exception
	{
	}
}
