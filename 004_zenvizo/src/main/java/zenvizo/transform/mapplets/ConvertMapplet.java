package zenvizo.transform.mapplets;

import zenvizo.util.StringUtility;

/**
 * The "Convert" system mapplets: conversions of a value into another form.
 */
public class ConvertMapplet {

	public static String toAscii_Param1 = "str";

	/**
	 * The ASCII form of a text: accented letters lose their accents (as StringUtility.toAscii).
	 */
	public static String toAscii(String str) {
		if (str == null)
			return null;
		return StringUtility.toAscii(str);
	}
}
