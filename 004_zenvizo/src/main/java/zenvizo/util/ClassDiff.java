package zenvizo.util;

import java.io.Serializable;

/**
 * The changes of a class between two version beans: the version numbers, dates and reasons of
 * the entries that the newer history adds (all null for a class the older side lacks).
 */
public class ClassDiff implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String name;
	private int[] version;
	private String[] date;
	private String[] reason;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int[] getVersion() {
		return version;
	}

	public void setVersion(int[] version) {
		this.version = version;
	}

	public String[] getDate() {
		return date;
	}

	public void setDate(String[] date) {
		this.date = date;
	}

	public String[] getReason() {
		return reason;
	}

	public void setReason(String[] reason) {
		this.reason = reason;
	}

	public String toString() {
		StringBuilder sb = new StringBuilder(String.valueOf(name));
		if (version == null) return sb.append(" (new)").toString();
		for (int i = 0; i < version.length; i++)
			sb.append("\n\t").append(version[i]).append('\t').append(date[i]).append('\t').append(reason[i]);
		return sb.toString();
	}
}
