package zenvizo.util;

import java.io.Serializable;

/**
 * The changed jars between two installations' version beans.
 */
public class ZenvizoVersionDiff implements Serializable
{
	private static final long serialVersionUID = 1L;

	private JarDiff[] jarDiff;

	public JarDiff[] getJarDiff() {
		return jarDiff;
	}

	public void setJarDiff(JarDiff[] jarDiff) {
		this.jarDiff = jarDiff;
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		if (jarDiff != null) for (JarDiff j : jarDiff) sb.append(j).append('\n');
		return sb.toString();
	}
}
