/*
 * Connects an owning table to a foreign table, with the key column on each side. The userDefined
 * flag marks the links that Table.getLinks writes and createLink makes. clone copies the foreign
 * table as well, so clones share no tables.
 */
package zenvizo.port.dao;

/** A TableLink represents a link between two tables
**/
public class TableLink implements Cloneable
{
	boolean userDefined;
	Table foreignTable;
	String primaryKey;
	String foreignKey;
	
	public void setForeignTable(Table val)
	{
		foreignTable = val;
	}
	
	public Table getForeignTable()
	{
		return foreignTable;
	}
	
	public void setPrimaryKey(String val)
	{
		primaryKey = val;
	}
	
	public String getPrimaryKey()
	{
		return primaryKey;
	}
	
	public void setForeignKey(String val)
	{
		foreignKey = val;
	}
	
	public String getForeignKey()
	{
		return foreignKey;
	}
	
	public void setUserDefined(boolean val)
	{
		userDefined = val;
	}
	
	public boolean getUserDefined()
	{
		return userDefined;
	}

	public Object clone()
	{
		TableLink cloned = new TableLink();
		// Deep copy: cloning the foreign table also clones its own links in turn.
		cloned.setForeignTable((Table) foreignTable.clone());
		cloned.setPrimaryKey(primaryKey);
		cloned.setForeignKey(foreignKey);
		cloned.setUserDefined(userDefined);
		return cloned;
	}
	
	/**
	 * Foreign table's text joined to this link's identity text by '@'.
	 */
	public String toString()
	{
		return foreignTable+"@"+super.toString();
	}
}
