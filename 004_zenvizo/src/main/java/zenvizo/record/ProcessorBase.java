/*
 * Provides helpers for record processors working on DOM-backed indexed records marked with xmd-*
 * attributes. getEmptySubRecord finds or creates the sub-record where the next data for a given
 * name and key should go. It relies on the xmd-touched marks to tell which occurrences already
 * hold data, and on the DataEngine for fresh copies. isEmpty and checkSkip test recursively
 * whether components hold any value, and trace dumps a record tree to standard error.
 */
package zenvizo.record;

import zenvizo.record.cci.DataEngine;
import zenvizo.record.cci.DomData;
import zenvizo.record.cci.DomElement;
import zenvizo.record.cci.DomIndexedRecord;
import zenvizo.record.cci.DomMetaData;
import zenvizo.util.ClassVersion;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

@ClassVersion (date = { "16/12/2009", "16/12/2009", "19/01/2010", "01/03/2010", "13/01/2014" },
		       reason = { "When a group or segment is added in getEmptySubRecord, the DataEngine is used to have the original one with "+
		       		"all the fields and not an existing one which was eventually trimmed",
		       		"Added maxOccurs processing (see GroupDelimiterParser)",
		       		"adoptElement() used the record name and not the element name",
		       		"checkSkip() tests if no value is present so records with default values are no more skiped. Added isEmpty()",
		       		"added resetTouched() one every now record from the dataEngine"})
public class ProcessorBase
{
	/**
	 * Used internally, allows to search in a given record an empty record where to write data.
	 * The name may be in the form: record/key
	 */
	public DomIndexedRecord getEmptySubRecord(DomIndexedRecord rec, String name, String key, DataEngine de)
	{
		return getEmptySubRecord(rec, name, key, de, false);
	}
	
	public DomIndexedRecord getEmptySubRecord(DomIndexedRecord rec, String name, String key, 
			DataEngine de, boolean trace)
	{
		// A name of the form record/key overrides the key argument; e.g. "GRP/A1" searches record
		// GRP with key A1.
		int slash = name.indexOf("/");
		if (slash > 0)
		{
			key = name.substring(slash+1);
			name = name.substring(0, slash);
		}
		
		if (trace)
			System.err.println("GetEmptySubRecord in "+rec.getRecordName()+" for "+key+"/"+name);
		
		
		String elementName = null;
		
		int sz = 0;
		int lt = 0;
		Element exists = null, node;
		int existsHere = -1;
		
		DomListIterator lit = (DomListIterator)rec.iterator();
		
		node = null;
		boolean found = false;
		int hasAlready = 0;
		
		int i = 0;
		
		// Every component is counted in i, but only sub-records are inspected; lt ends as the
		// index of the last touched one, or 0 if none is touched.
		while ((node = (Element)lit.nextNode())!= null)
		{
			if (DomElementImpl.getElementType(node) == DomElementImpl.DATA)
			{
				i++;
				continue;
			}
			
			boolean touched = "true".equals(node.getAttribute("xmd-touched"));
			
			if (touched) lt = i;
			
			if (name.equals(DomRecordImpl.getRecordName(node)) &&
					key.equals((node.getAttribute("xmd-recordKey"))))
			{
				elementName = node.getNodeName();
				if (trace)
				{
					System.err.println("GetEmptySubRecord for "+key+"/"+name+
							" found "+
							node.getAttribute("xmd-recordKey")+"/"+name+
							" node "+elementName+" at "+i + " touched " +
							node.getAttribute("xmd-touched")+
							" lastTouched "+lt+" "+
							rec.getRecordName()+"-size "+rec.size()+
							" maxOccurs "+node.getAttribute("xmd-maxOccurs"));
				}
				found = true;
				// An untouched match is still free, so it is returned as is.
				if (!touched)
				{
					DomIndexedRecord added = (DomIndexedRecord)DomElementImpl.createDomElement(node, true);
					if (trace)
						System.err.println("GetEmptySubRecord "+" for "+key+"/"+name+" "+
							"return existing at "+i);
					return added;
				}
				else
				{
					hasAlready ++;
					
					// check maxOccurs
					int max = 0;
					
					// maxOccurs is read from the plain attribute, then from xmd-maxOccurs; an
					// absent or unparsable value leaves 0, meaning no limit. Once that many
					// touched matches have been seen, null is returned.
					String smax = node.getAttribute("maxOccurs");
					
					if (smax == null || smax.length() == 0)
						smax = node.getAttribute("xmd-maxOccurs");
					
					if (smax != null && smax.length() > 0)
					{
						try
						{
							max = Integer.parseInt(smax);
						} catch (Exception e)
						{
						}
						
					}
					
					if (max > 0 && hasAlready >= max)
					{
						if (trace)
							System.err.println("GetEmptySubRecord "+" for "+key+"/"+name+" "+
								"maxOccurs reached "+max+" returns null ");
						return null;
					}
					// exists ends on the last touched match, which is where a new copy will be
					// placed.
					exists = node;
					existsHere = i;
				}
			}
			i++;
		}
		
		sz = i;
		
		if (found)
		{
			// If a sub-record after the last match was already touched, adding another occurrence
			// would go backwards in the record, so null is returned.
			if (lt > existsHere)
			{
				if (trace)
					System.err.println("GetEmptySubRecord "+" for "+key+"/"+name+" "+
							"can't get back to a previous record type, return null ");
				return null;
			}
			
			if (trace)
				System.err.println("GetEmptySubRecord "+" for "+key+"/"+name+" "+
					"getting new node, size "+exists.getChildNodes().getLength());
			
			// A fresh record is taken from the DataEngine rather than copying a used one, and is
			// adopted into this document under the matched element name.
			Node copy = ((DomIndexedRecordImpl)rec).adoptDomElement(
					(DomElementImpl)de.getIndexedRecord(name, key), elementName);

			Node root = (Node)((DomIndexedRecordImpl)rec).getRaw();
			
			// The copy goes right after the last match: it is appended when that match is the last
			// component, and otherwise inserted before its next sibling.
			if (existsHere == sz - 1)
			{
				root.appendChild(copy);
				if (trace)
					System.err.println("GetEmptySubRecord "+" for "+key+"/"+name+" "+
							"added a new one to the end of the parent record ");
				
			}
			else
			{
				// the only save way is to insert before exists sibling
				root.insertBefore(copy, exists.getNextSibling());
				if (trace)
					System.err.println("GetEmptySubRecord "+" for "+key+"/"+name+" "+
							"inserted a new one at "+(i+1)+" index ");				
			}
			// The new occurrence has its touched marks cleared, so later calls treat it as free.
			DomIndexedRecord added = (DomIndexedRecord)DomElementImpl.createDomElement(copy, true);
			
			((DomRecordImpl)added).resetTouched();
			
			if (trace)
			{
				System.err.println("	GetEmptySubRecord "+" for "+key+"/"+name+" "+
						"new size before clear "+added.size());
			}
			
			return added;
		}
		else
		{
			// With no match, a new record is appended only if no component before the last one is
			// the last touched; e.g. with 3 components and lt 2 it is added at index 3, while with
			// lt 0 null is returned. An empty parent receives it at index 0.
			if (lt < sz - 1)
			{
				if (trace)
					System.err.println("GetEmptySubRecord "+" for "+key+"/"+name+" "+
							"no such record found in the parent structure");
				return null;
			}
			else
			{
				if (trace)
					System.err.println("GetEmptySubRecord "+" for "+key+"/"+name+" "+
							"added new record as the parent structure is not specified");
				
				rec.add(de.getIndexedRecord(name, key));
				return (DomIndexedRecord)rec.get(sz);
			}			
		}		
	}

	public int lastTouchedIndex(DomIndexedRecord rec)
	{
		int sz = rec.size();
		
		// Scanning from the end returns the highest touched index; -1 when no component is
		// touched.
		for (int i=sz - 1; i>= 0; i--)
		{
			DomElementImpl el = (DomElementImpl)rec.get(i);
			
			if ("true".equals(el.getAttribute("xmd-touched")))
				return i;
		}
		
		return -1;
	}
	
	// returns true if there is no value in the indexed record
	boolean isEmpty(DomIndexedRecordImpl xir)
	{
		// A null record counts as empty; any non-null data value, at any depth, makes it
		// non-empty.
		if (xir == null)
			return true;
		
		int sz = xir.size();
		Element node = null;
		for (int i=0; i<sz; i++)
		{
			node = (Element)xir.getNode(i);
			
			if (DomElementImpl.getElementType(node) == DomElementImpl.DATA)
			{
				if (DomDataImpl.getValue(node) != null)
					return false;
			}
			else
			{
				DomIndexedRecordImpl dir = (DomIndexedRecordImpl)xir.get(i);
				
				if (dir != null)
				{
					dir.size();
					if (!isEmpty(dir))
						return false;
				}
			}
		}
		
		return true;
	}
	
	boolean checkSkip(DomIndexedRecordImpl xir, int idx, int sz)
	{
		if (xir == null)
			return true;
		
		Element node = null;
		// Only components after idx and before sz are checked; the result is true when none of
		// them holds a value, and a null record is also treated as skippable.
		for (int i=idx + 1; i<sz; i++)
		{
			node = (Element)xir.getNode(i);
			if (DomElementImpl.getElementType(node) == DomElementImpl.DATA)
			{
				if (DomDataImpl.getValue(node) != null)
					return false;
			}
			else
			{
				DomIndexedRecordImpl dir = (DomIndexedRecordImpl)xir.get(i);
				if (!isEmpty(dir))
					return false;
			}
				
		}
		
		return true;
	}
	
	static void trace(DomElement el, String indent)
	{
		if (el instanceof DomData)
		{
			DomData dd = (DomData)el;
			System.err.println(indent+" "+dd.getName()+" ["+dd.getValue()+"]");
		}
		else if (el instanceof DomIndexedRecord)
		{
			DomIndexedRecord rec = (DomIndexedRecord)el;
			int sz = rec.size();
			
			for (int i=0; i<sz; i++)
			{
				DomElement item = (DomElement)rec.get(i);
				
				if (item instanceof DomIndexedRecord)
				{
					DomIndexedRecord sub = (DomIndexedRecord)item;
					String delim = null;
					DomMetaData dmd = sub.getMetaData();
					String key = "";
					
					if (dmd != null)
					{
						// The delimiter metadata is a String array and is printed joined by single
						// spaces.
						String[] d = (String[])dmd.get("delimiter");
						if (d != null)
						{
							StringBuffer sb = new StringBuffer();
							for (int j=0; j<d.length; j++)
							{
								if (j>0)
									sb.append(' ');
								sb.append(d[j]);
							}
							delim = sb.toString();
						}
						key = dmd.getRecordKey();
					}
					
					System.err.println(indent+"SUB-PB "+key+"/"+sub.getRecordName()+" delim ["+delim+
							"] index "+rec.indexOf(sub));
				}
				
				// Every item, whether sub-record or field, is printed one level deeper through
				// recursion.
				trace(item, indent+" ");
			}
			
		}
		
	}
	
}
