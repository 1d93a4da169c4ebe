/*
 * Holds one named configuration value. A name starting with "encrypted/" marks the value as
 * encrypted. The short name and path name are derived from the name on each call, and their
 * setters ignore what they are given. For example, the name "encrypted/pwd" yields the short name
 * "pwd" and the path "configParameter/encrypted/pwd".
 */
package zenvizo.process.bpel;

import java.io.Serializable;

public class ConfigParameter implements Serializable {
	public static final String paramNodeName="configParameter";	
	public static final String paramPrefix=paramNodeName+"/";
	public static final String encryptedNodeName="encrypted";
	public static final String encryptedPrefix=encryptedNodeName+"/"; 
	String name;
	String value;
	public void setName(String v) { name=v; }
	public String getName() { return name; }
	public void setValue(String v) { value=v; }
	public String getValue() { return value; }
	public transient String shortName;
	public transient String pathName;
	public transient boolean encrypted;
	public String getPathName() { return name!=null?(paramPrefix+name):null; }
	public void setPathName(String v) { }
	public String getShortName() { 
		if(isEncrypted())
			return name.substring(encryptedPrefix.length());
		return name; 
	}
	public void setShortName(String v) { }
	public boolean isEncrypted() { return name!=null && name.startsWith(encryptedPrefix); }
	public void setEncrypted(boolean v) { } 
	/**
	 * The copy carries only name and value.
	 */
	public Object clone() {
		ConfigParameter cp=new ConfigParameter();
		cp.setName(getName());
		cp.setValue(getValue());
		return cp;
	}
	/**
	 * Linear search by exact name, where the first match wins. It returns null for a null array, a
	 * null name or no match.
	 */
	public static ConfigParameter get(String name,ConfigParameter[] cp)
	{
		if(cp==null)
			return null;
		if(name==null)
			return null;
		for(int i=0;i<cp.length;i++)
		{
			String pname=cp[i].getName();
			if(name.equals(pname))
				return cp[i];
		}
		return null;
	}
	/**
	 * A null array gives null, and every element is cloned into a new array of the same length.
	 */
	public static ConfigParameter[] arrayClone(ConfigParameter[] array)
	{
		ConfigParameter[] cp=null;
		if(array!=null)
		{
			cp=new ConfigParameter[array.length];
			for(int i=0;i<cp.length;i++)
				cp[i]=(ConfigParameter) array[i].clone();
		}
		return cp;
	}
}
