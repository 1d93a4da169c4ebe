/*
 * Bean with a table name and an array of linked tables; the setter stores the array it is given.
 */
package zenvizo.port.dao;

public class MainTable
{
	String name;
	LinkedTable[] linkedTable;

	public void setName(String val)
	{
		name = val;
	}
	
	public String getName()
	{
		return name;
	}
	
	public void setLinkedTable(LinkedTable[] val)
	{
		linkedTable = val;
	}
	
	public LinkedTable[] getLinkedTable()
	{
		return linkedTable;
	}
}
