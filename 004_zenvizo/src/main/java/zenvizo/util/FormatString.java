/*
 * Single-method contract for turning one string into its formatted form.
 */
package zenvizo.util;

public interface FormatString
{
	public String format(String s);
}
