/*
 * Base class for serializable beans: toString renders the subclass as XML through JavaXML, with
 * two-space indent, no header or class comments, and ISO date-times.
 */
package zenvizo.port.dmp.dmputil;

import java.io.Serializable;

import zenvizo.convert.JavaXML;

public class BaseBean implements Serializable {

	private static final long serialVersionUID = -7824631606351257812L;

	/**
	 * True only for a non-null empty string; null gives false.
	 */
	protected boolean isBlank(String s) {
		if (s != null && s.length() == 0)
			return true;
		return false;
	}	
	
	public String toString() {
		JavaXML j2x = new JavaXML();
		j2x.setFormat("class-comments=false");
		j2x.setFormat("allow-java-encodings=false");
		j2x.setFormat("indent=2");
		j2x.setFormat("xml-header=false");
		j2x.setFormat("date-time=iso");
		return (String)j2x.convert(this);
	}
	



}
