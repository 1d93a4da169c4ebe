/*
 * Holds a working table list and a committed snapshot in initialTables. getLinks writes
 * user-defined links as lines of the form "table#key=foreign#foreignKey". setLinks parses such
 * text, rebuilds the working list from clones of the snapshot and attaches the linked tables under
 * their sources. commit replaces the snapshot with clones of the working list, so a later setLinks
 * starts from that state.
 */
package zenvizo.port.dao;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

public class Schema
{
	List tables = new ArrayList();
	/**
	 * Snapshot written only by commit; setLinks clones it each time, so links set before are
	 * discarded.
	 */
	List initialTables = new ArrayList();
	
	public List getTables()
	{
		return tables;
	}
	
	public String getLinks()
	{
		StringBuilder sb = new StringBuilder();
		int sz = tables.size();
		for (int i = 0; i < sz; i++)
		{
			Table tbl = (Table) tables.get(i);
			tbl.getLinks(sb);
		}
		return sb.toString();
	}
	
	/**
	 * Blank lines are dropped; reading from a StringReader does not fail in practice, so the empty
	 * catch is never reached.
	 */
	public void setLinks(String val)
	{
		ArrayList list = new ArrayList();
		BufferedReader in = new BufferedReader(new StringReader(val));
		String line = null;
		try
		{
			while ((line = in.readLine()) != null) if (line.trim().length() > 0) list.add(line);
		}
		catch (IOException e) { }
		tables.clear();
		int sz = initialTables.size();
		for (int i = 0; i < sz; i++)
		{
			Table tbl = (Table) initialTables.get(i);
			tables.add(tbl.clone());
		}
		setLinks(tables,list);
	}
	
	/**
	 * Repeats until a pass consumes no link, so links whose source table was just attached still
	 * resolve; each matched link string is consumed.
	 */
	void setLinks(List tables, List links)
	{
		// Example "A#id=B#aid" links table A on key "id" to table B on key "aid". Tables attached
		// this way are removed from the top-level list only at the end, so they can still be
		// matched as sources in later passes.
		int szt = tables.size();
		List removed = new ArrayList();
		boolean didit = false;
		do
		{
			didit = false;
			for (int i = 0; i < szt; i++)
			{
				Table tbl = (Table) tables.get(i);
				int szl = links.size();
				// No links left, so no table can match.
				if (szl == 0) break;
				for (int j = 0; j < szl; j++)
				{
					String lnk = (String) links.get(j);
					int eq = lnk.indexOf("=");
					int sep1 = lnk.indexOf("#");
					String tn = lnk.substring(0,sep1);
					if (tbl.getName().equals(tn))
					{
						int sep2 = lnk.lastIndexOf("#");
						tn = lnk.substring(eq+1,sep2);
						// The link is removed at once, so the indices shift and the inner loop
						// must stop after it.
						links.remove(j);
						didit = true;
						for (int k = 0; k < szt; k++)
						{
							Table lt = (Table) tables.get(k);
							if (lt.getName().equals(tn))
							{
								removed.add(lt);
								TableLink link = new TableLink();
								link.setForeignTable(lt);
								link.setPrimaryKey(lnk.substring(sep1+1,eq));
								link.setForeignKey(lnk.substring(sep2+1));
								link.setUserDefined(true);
								tbl.getLinkedTables().add(link);
								didit = true;
								break;
							}
						}		
						break;				
					}
				}
			}
		}
		while (didit);
		// Each table attached as a foreign table now appears only beneath its source.
		szt = removed.size();
		for (int i = 0; i < szt; i++) tables.remove(removed.get(i));
	}
	
	void commit()
	{
		initialTables.clear();
		int sz = tables.size();
		for (int i = 0; i < sz; i++)
		{
			Table tbl = (Table) tables.get(i);
			initialTables.add(tbl.clone());
		}
	}
}
