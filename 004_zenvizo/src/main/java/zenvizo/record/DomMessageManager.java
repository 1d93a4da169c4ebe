/*
 * Keeps the pool of message qualifiers, grouped by key, whose records are DOM records, and
 * prepares those records when the pool is loaded or changed. Loading goes through realSetMap. It
 * builds each record's document, loads missing keys from the repository and retries, rewrites
 * metadata when some record lacks raw content, stamps every record with one timestamp and drops
 * disabled qualifiers. update and remove change the shared map while holding a lock on it, and
 * update also pushes a new record's metadata into every record that nests it. Outside standalone
 * mode, map changes also reset the regressed state of the server's data engine.
 */
package zenvizo.record;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.resource.cci.IndexedRecord;
import javax.resource.spi.ResourceAllocationException;

import zenvizo.connector.data.AbstractManagerRepository;
import zenvizo.connector.data.ManagerRepository;
import zenvizo.connector.data.MessageManager;
import zenvizo.connector.data.MessageQualifier;
import zenvizo.record.cci.DomElement;
import zenvizo.record.cci.DomIndexedRecord;
import zenvizo.server.Manager;

import org.xml.sax.SAXParseException;

public class DomMessageManager extends MessageManager
{
	/**
	 * Keys found missing while documents are built; realSetMap starts with a fresh map, while
	 * reset and resetStandalone set it to null.
	 */
	HashMap  missingKey = new HashMap();
	/**
	 * Number of setTime calls during the last realSetMap, nested records included.
	 */
	int nbRec;
	
	public void setManagerRepository(ManagerRepository managerRepository)
	{
		super.setManagerRepository(managerRepository);
		// Hands this manager to JeediEntityResolver every time a repository is set.
		JeediEntityResolver.setMessageManager(this);
	}
	
	public IndexedRecord getRecord(String name, String key)
	{
		IndexedRecord rec = super.getRecord(name, key);
		// Only DOM records are rebuilt and then cloned, so the caller gets its own copy; other
		// record types are returned as stored.
		if(rec != null && rec instanceof DomRecordImpl)
		{
			((DomRecordImpl)rec).createEmptyDocument();
			rec = (IndexedRecord)((DomRecordImpl)rec).clone();
		}
		return(rec);
	}

	/**
	 * The full preparation runs only when a data engine is available; in standalone mode only the
	 * superclass map is set, unlike setStandaloneMap.
	 */
	public void setMap(Map qualifiers)
	{
		super.setMap(qualifiers);
		DataEngineImpl de = getDataEngine();
		if(de == null)
			return;
		de.resetRegressed();
		realSetMap(qualifiers);
	}

	public void setStandaloneMap(Map qualifiers)
	{
		super.setMap(qualifiers);
		realSetMap(qualifiers);
	}
	
	public void realSetMap(Map qualifiers)
	{
		missingKey = new HashMap();
		ArrayList triedToLoad = new ArrayList();
		int reSaveMeta = 0;
		
		boolean needsReload = true;
		// Whole passes repeat until a pass leaves no untried key in missingKey; triedToLoad
		// records each key once loaded, so each key is fetched at most once and the loop ends.
		while(needsReload)
		{
			for(Iterator it = qualifiers.keySet().iterator(); 
				it.hasNext();)
			{
				String key = (String)it.next();
				
				List l = (List)qualifiers.get(key);
				if(l == null)
					continue;
				
				for(Iterator l2 = l.iterator(); 
					l2.hasNext();)
				{
					MessageQualifier mq = (MessageQualifier)l2.next();
					
					DomRecordImpl domr = 
						(DomRecordImpl)mq.getRecord();
					// Records with no raw content are counted; any such record makes every
					// qualifier's metadata be rewritten after loading.
					if(domr.getRaw() == null)
						reSaveMeta++;
					try
					{
						domr.createEmptyDocument();
						domr.afterSerialization();
					}
					catch(Exception x)
					{
						Throwable cause = x.getCause();
						// An entity-not-found failure is tolerated the first time: the system id's
						// parent directory name is taken as the key, e.g. "base/orders/item.xml"
						// gives "orders". The qualifier stays in its list for the next pass unless
						// that key was already tried, in which case it is reported and dropped.
						if(cause instanceof SAXParseException &&
							"Entity not found".equals(cause.getMessage()))
						{
							SAXParseException pax = (SAXParseException)cause;
							String sid = pax.getSystemId();
							
							int slash = sid.lastIndexOf("/");
							int slash2 = sid.lastIndexOf("/", slash - 1);
							
							String ekey = sid.substring(slash2 + 1, slash);
							sid.substring(slash + 1);
							if(triedToLoad.contains(ekey))
							{
								StringBuffer sb = new StringBuffer(key);
								sb.append('/').append(mq.getName());
								sb.append(" : ").append(x.toString());
								String err = sb.toString();
								managerRepository.getErrors().add(err);
								x.printStackTrace();
								l2.remove();
							}
						}
						else
						{
							// Any other failure is added to the repository's error list as
							// "key/name : exception", and the qualifier is removed from its list.
							StringBuffer sb = new StringBuffer(key);
							sb.append('/').append(mq.getName());
							sb.append(" : ").append(x.toString());
							managerRepository.getErrors().add(sb.toString());
							x.printStackTrace();
							l2.remove();
						}
					}
				}
			}
			needsReload = false;
			if(!missingKey.isEmpty())
			{
				for(Iterator mk = missingKey.keySet().iterator();
					mk.hasNext();)
				{
					String k = (String)mk.next();
					if(triedToLoad.contains(k))
						continue;
					needsReload = true;
					triedToLoad.add(k);
					try
					{
						// Adds the qualifiers read for the missing key to the map; a failed read
						// is ignored, and the key still counts as tried.
						Map map = managerRepository.readMessageQualifier(k);
						qualifiers.put(k, map.get(k));
					}
					catch(Exception x)
					{}
				}
			}
		}
		
		// One timestamp shared by every record stamped below.
		long time = System.currentTimeMillis();
		
		if(reSaveMeta > 0)
		{
			for(Iterator it = qualifiers.keySet().iterator(); 
				it.hasNext();)
			{
				String key = (String)it.next();
				
				List l = (List)qualifiers.get(key);
				if(l == null)
					continue;
				
				for(Iterator l2 = l.iterator(); 
					l2.hasNext();)
				{
					MessageQualifier mq = (MessageQualifier)l2.next();
					DomRecordImpl dr = (DomRecordImpl)mq.getRecord();
					// beforeSerialization runs before writeMQ and afterSerialization after it,
					// around each write; a write failure is only printed.
					dr.beforeSerialization();
					try
					{
						((AbstractManagerRepository)managerRepository).writeMQ(key, mq.getName(), mq);
					}
					catch(ResourceAllocationException wx)
					{
						wx.printStackTrace();
					}
					dr.afterSerialization();
				}
			}
		}

		nbRec = 0;
		for(Iterator it = qualifiers.keySet().iterator(); 
			it.hasNext();)
		{
			String key = (String)it.next();
			
			List l = (List)qualifiers.get(key);
			if(l == null)
				continue;
			
			for(Iterator l2 = l.iterator(); l2.hasNext();)
			{
				MessageQualifier mq = (MessageQualifier)l2.next();
				// Disabled qualifiers leave the map only here, after their documents were built
				// and possibly written.
				if(!mq.getEnable())
				{
					l2.remove();
					continue;
				}
				setTime((DomIndexedRecordImpl)mq.getRecord(), time);
			}
		}
		System.err.println("There are " + nbRec + " records in qualifiers");
	}
	
	/**
	 * Stamps the record and, depth first, each nested DomIndexedRecordImpl it holds, adding one to
	 * nbRec per call; children of other kinds are not visited.
	 */
	public void setTime(DomIndexedRecordImpl dir, long t)
	{
		nbRec++;
		dir.setLastModified(t);
		for(int i = 0; i < dir.size(); i++)
		{
			Object o = dir.get(i);
			if(o instanceof DomIndexedRecordImpl)
			{
				((DomIndexedRecordImpl)o).setLastModified(t);
				setTime((DomIndexedRecordImpl)o, t);
			}
		}
	}
	
	/**
	 * Clears missingKey, then resets the data engine unless running standalone.
	 */
	public void reset()
	{
		resetStandalone();
		DataEngineImpl de = getDataEngine();
		if(de == null)
			return;
		de.resetRegressed();
	}

	public void resetStandalone()
	{
		missingKey = null;
	}
	
	/**
	 * key[i], name[i] and mq[i] describe one qualifier, so the arrays need equal lengths. The map
	 * receives a clone of each qualifier holding a cloned record, whose XML structure is set from
	 * the record's string form. toSave collects "key/name" labels of every qualifier touched,
	 * without duplicates, and each one's document is rebuilt at the end.
	 */
	public void update(String[] key, String[] name,
		MessageQualifier[] mq, List toSave)
	{
		Map qualifiers = getMap();
		synchronized(qualifiers)
		{
			List pool = null;
			for(int i = 0; i < key.length; i++)
			{
				pool = (List)qualifiers.get(key[i]);
				if(pool == null)
				{
					pool = new ArrayList();
					qualifiers.put(key[i], pool);
				}
				MessageQualifier newMq = (MessageQualifier)mq[i].clone();
				DomIndexedRecordImpl newDom = 
					(DomIndexedRecordImpl)mq[i].getRecord();
				newDom = (DomIndexedRecordImpl)newDom.clone();
				newDom.getMetaData().setXmlStructure(newDom.toString());
				newMq.setRecord(newDom);
				/* reset the root document kept by the clone */
				newDom.setRaw(null);
				newDom.createEmptyDocument();
				
				// A qualifier with the same name in the pool is replaced in place; otherwise the
				// new one is appended.
				boolean updated = false;
				for(int j = 0, psz = pool.size(); j < psz; j++)
				{
					MessageQualifier q = (MessageQualifier)pool.get(j);
					if(q.getName().equals(name[i]))
					{
						updated = true;
						pool.set(j, newMq);
						break;
					}
				}
				if(!updated)
					pool.add(newMq);
				
				String label = key[i] + "/" + name[i];
				if(!toSave.contains(label))
					toSave.add(label);
				
				// Now replace anywhere <included> with that dom
				for(Iterator it = qualifiers.keySet().iterator();
					it.hasNext();)
				{
					label = (String)it.next();
					pool = (List)qualifiers.get(label);
					if(pool == null)
						continue;
					for(Iterator iq = pool.iterator(); iq.hasNext();)
					{
						MessageQualifier mqual = (MessageQualifier)iq.next();
						updateContent((DomIndexedRecord)mqual.getRecord(),
							newDom, toSave, 0);
					}
				}
			}
			
			for(Iterator it = toSave.iterator(); it.hasNext();)
			{
				String label = (String)it.next();
				// Labels are split at the first slash into key and name; a label with no matching
				// qualifier is reported and skipped.
				int slash = label.indexOf("/");
				MessageQualifier mqual = getMessageQualifier(label.substring(slash + 1),
					label.substring(0, slash));
				if(mqual == null)
				{
					System.err.println("DomMessageManager.update:<" + label + ">:MQ not found");
					continue;
				}
				DomIndexedRecordImpl dom = (DomIndexedRecordImpl)mqual.getRecord();
				// Raw content is cleared before each saved document is rebuilt, as for the new
				// record above.
				dom.setRaw(null);
				try
				{
					dom.createEmptyDocument();
				}
				catch(Exception x)
				{
					x.printStackTrace();
				}
			}
		}
		
		DataEngineImpl de = getDataEngine();
		if(de == null)
			return;
		de.resetRegressed();
	}
	
	/**
	 * Walks existing's children recursively. Any nested DomIndexedRecordImpl whose record key and
	 * name equal newDom's gets newDom's metadata, and the label of the record directly holding it
	 * is added to toSave. A record with newDom's own name and key is skipped entirely, so the new
	 * record is not rewritten inside itself.
	 */
	private void updateContent(DomIndexedRecord existing, DomIndexedRecord newDom, 
		List toSave, int tab)
	{
		String name = newDom.getRecordName();
		String key = newDom.getMetaData().getRecordKey();
		if(name.equals(existing.getRecordName()) &&
			key.equals(existing.getMetaData().getRecordKey()))
		{
			return;
		}
		
		for(int i = 0, sz = existing.size(); i < sz; i++)
		{
			DomElement de = (DomElement)existing.get(i);
			if(de instanceof DomIndexedRecordImpl)
			{
				DomIndexedRecordImpl dom = (DomIndexedRecordImpl)de;
				/* replace with name and key */
				if(key.equals(dom.getMetaData().getRecordKey()) &&
					name.equals(dom.getRecordName()))
				{
					dom.setMetaData(newDom.getMetaData());
					String label = existing.getMetaData().getRecordKey() +
						"/" + existing.getRecordName();
					if(!toSave.contains(label))
						toSave.add(label);
				}
				else
				{
					/* search the nested records */
					updateContent(dom, newDom, toSave, tab + 1);
				}
			}
		}
	}
	
	/**
	 * A null name removes the whole key; otherwise only the first qualifier with that name is
	 * removed, and an emptied pool is dropped from the map. An unknown key does nothing.
	 */
	public void remove(String key, String name)
	{
		Map qualifiers = getMap();
		/*
		 * sync the map to avoid concurrent threads removing
		 * qualifiers at the same time
		 */
		synchronized(qualifiers)
		{
			List pool = (List)qualifiers.get(key);
			if(pool == null)
				return;
			
			if(name == null)
			{
				qualifiers.remove(key);
				return;
			}
			
			for(Iterator it = pool.iterator(); it.hasNext();)
			{
				MessageQualifier mq = (MessageQualifier)it.next();
				if(mq.getName().equals(name))
				{
					it.remove();
					break;
				}
			}
			if(pool.size() == 0)
				qualifiers.remove(key);
		}
	}

	/**
	 * Returns null when either standalone system property is "true", which callers use to skip
	 * data engine resets.
	 */
	private DataEngineImpl getDataEngine()
	{
		if("true".equals(System.getProperty("zenvizo.connector.standalone")) ||
			"true".equals(System.getProperty("zenvizo.standalone")))
		{
			return(null);
		}

		Manager mgr = Manager.getInstance();
		return((DataEngineImpl)mgr.getDataEngine());
	}
}
