package zenvizo.util;

/**
 * What the version beans of a class, a package, a jar and the whole product have in common, as
 * the version tools compare them.
 */
public interface VersionBean
{
	/** The name of the class, package or jar, or "zenvizo" for the product. */
	String getName();

	/** The version number: the count of recorded changes. */
	int getVersion();
}
