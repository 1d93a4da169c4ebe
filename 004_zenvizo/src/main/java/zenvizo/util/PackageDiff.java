package zenvizo.util;

import java.io.Serializable;

/**
 * The changed classes of a package between two version beans (none for a package the older
 * side lacks).
 */
public class PackageDiff implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String name;
	private ClassDiff[] classDiff;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public ClassDiff[] getClassDiff() {
		return classDiff;
	}

	public void setClassDiff(ClassDiff[] classDiff) {
		this.classDiff = classDiff;
	}

	public String toString() {
		StringBuilder sb = new StringBuilder(String.valueOf(name));
		if (classDiff == null) return sb.append(" (new)").toString();
		for (ClassDiff c : classDiff) sb.append("\n  ").append(String.valueOf(c).replace("\n", "\n  "));
		return sb.toString();
	}
}
