/*
 * Describes a database table: schema, catalog, name, type, columns and a list of TableLink
 * objects. Each TableLink points to another Table, so the links form a tree. getLinks writes the
 * user-defined links of the tree in the line format that Schema.setLinks parses.
 * getHierarchyString prints the whole tree indented. clone copies the link tree deeply but shares
 * the columns list.
 */
package zenvizo.port.dao;

import java.util.ArrayList;
import java.util.List;

public class Table implements Cloneable
{
	String schema;
	String catalog;
	String name;
	String type;
	List linkedTables = new ArrayList();
	List columns = new ArrayList();
	public transient String hierarchyString;
	
	public void setSchema(String val)
	{
		schema = val;
	}
	
	public String getSchema()
	{
		return schema;
	}
	
	public void setCatalog(String val)
	{
		catalog = val;
	}
	
	public String getCatalog()
	{
		return catalog;
	}
	
	public void setName(String val)
	{
		name = val;
	}
	
	public String getName()
	{
		return name;
	}
	
	public void setType(String val)
	{
		type = val;
	}
	
	public String getType()
	{
		return type;
	}
	
	public List getLinkedTables()
	{
		return linkedTables;
	}
	
	public void setLinkedTables(List val)
	{
		linkedTables = val;
	}
	
	public List getColumns()
	{
		return columns;
	}
	
	public void setColumns(List val)
	{
		columns = val;
	}
	
	/**
	 * Returns "" when there are no links; otherwise includes links of nested foreign tables too.
	 */
	public String getLinks()
	{
		if (linkedTables.size() == 0) return "";
		StringBuilder sb = new StringBuilder();
		getLinks(sb);
		return sb.toString();
	}
	
	/**
	 * Marking the link user-defined makes getLinks write it out.
	 */
	public void createLink(String key, Table foreign, String foreignKey)
	{
		TableLink link = new TableLink();
		link.setUserDefined(true);
		link.setForeignTable(foreign);
		link.setForeignKey(foreignKey);
		link.setPrimaryKey(key);
		linkedTables.add(link);
	}
	
	/**
	 * Writes one line per user-defined link, such as "ORDERS#id=LINES#order_id", then recurses
	 * into that foreign table. Other links and their subtrees are left out.
	 */
	void getLinks(StringBuilder sb)
	{
		int sz = linkedTables.size();
		for (int i = 0; i < sz; i++)
		{
			TableLink link = (TableLink) linkedTables.get(i);
			if (link.getUserDefined())
			{
				Table foreign = link.getForeignTable();
				sb.append(name).append('#').append(link.getPrimaryKey());
				sb.append('=').append(foreign.getName()).append('#');
				sb.append(link.getForeignKey()).append('\n');
				foreign.getLinks(sb);
			}
		}
	}
	
	/**
	 * Table name joined to Object's identity text by '#'.
	 */
	public String toString()
	{
		return name+"#"+super.toString();
	}
	
	/**
	 * Lists every link regardless of the user-defined flag. For A linked to B, and B linked to C,
	 * the lines are "Hierarchy :", "A", " B", "  C".
	 */
	public String getHierarchyString()
	{
		StringBuilder sb = new StringBuilder("Hierarchy :");
		sb.append(System.getProperty("line.separator"));
		sb.append(name).append(System.getProperty("line.separator"));
		int sz = linkedTables.size();
		for (int i = 0; i < sz; i++)
		{
			TableLink link = (TableLink) linkedTables.get(i);
			getHierarchyString(sb," ",link.getForeignTable());
		}
		return sb.toString();
	}
	
	private void getHierarchyString(StringBuilder sb, String indent, Table tbl)
	{
		sb.append(indent).append(tbl.getName());
		sb.append(System.getProperty("line.separator"));
		List list = tbl.getLinkedTables();
		int sz = list.size();
		for (int i = 0; i < sz; i++)
		{
			TableLink link = (TableLink) list.get(i);
			getHierarchyString(sb,indent+" ",link.getForeignTable());
		}	
	}
	
	/**
	 * Links are cloned, and each link clones its foreign table, so the tree is copied depth-first.
	 * The columns list is shared with the original.
	 */
	public Object clone()
	{
		Table cloned = new Table();
		cloned.setSchema(schema);
		cloned.setCatalog(catalog);
		cloned.setName(name);
		cloned.columns = columns;
		cloned.setType(type);
		ArrayList clonedlinks = new ArrayList();
		int sz = linkedTables.size();
		for (int i = 0 ; i < sz; i++)
		{
			TableLink link = (TableLink) linkedTables.get(i);
			clonedlinks.add(link.clone());
		}
		cloned.linkedTables = clonedlinks;
		return cloned;
	}
	
}
