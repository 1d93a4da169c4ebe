package zenvizo.jms.gw;

import java.io.FileReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zenvizo.util.FLOrLSBufferedReader;

/**
 * B2/Noemie files (records of 128 characters, with or without line breaks) sent by mail to the
 * health insurance: the recipient's address is the one written in the file's first record.
 */
public class B2NoemieUtil
{
	static final Pattern EMAIL = Pattern.compile("[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)+");

	/** the address written in the first record of the B2 file, null when it holds none */
	public static String getRcptEmailAddressFromB2File(String path, boolean debug) {
		try (FLOrLSBufferedReader reader = new FLOrLSBufferedReader(new FileReader(path), 128)) {
			String first = reader.readLine();
			return getRcptEmailAddressFromB2Content(first == null ? new char[0] : first.toCharArray(), debug);
		}
		catch (IOException e) {
			throw new UncheckedIOException(path, e);
		}
	}

	/** the address written in the record data (the first record of a B2 file), null when none */
	public static String getRcptEmailAddressFromB2Content(char[] data, boolean debug) {
		Matcher m = EMAIL.matcher(new String(data));
		String rcpt = m.find() ? m.group() : null;
		if (debug)
			System.err.println("B2NoemieUtil: recipient " + rcpt + " in [" + new String(data) + "]");
		return rcpt;
	}
}
