package zenvizo.util;

import java.io.Serializable;

/**
 * The changed packages of a jar between two version beans (none for a jar the older side
 * lacks).
 */
public class JarDiff implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String name;
	private PackageDiff[] packageDiff;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public PackageDiff[] getPackageDiff() {
		return packageDiff;
	}

	public void setPackageDiff(PackageDiff[] packageDiff) {
		this.packageDiff = packageDiff;
	}

	public String toString() {
		StringBuilder sb = new StringBuilder(String.valueOf(name));
		if (packageDiff == null) return sb.append(" (new)").toString();
		for (PackageDiff p : packageDiff) sb.append("\n  ").append(String.valueOf(p).replace("\n", "\n  "));
		return sb.toString();
	}
}
