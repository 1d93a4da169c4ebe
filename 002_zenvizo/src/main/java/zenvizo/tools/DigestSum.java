/*
 * Computes a message digest of a string, byte array, file or stream, using a MessageDigest
 * algorithm named by the caller, and returns it as lowercase hex or Base64. Every path ends in
 * getSum, which reads the stream to its end and closes it. The string overloads convert the text
 * to bytes first, and main gives a small command-line front end.
 */
package zenvizo.tools;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;

import zenvizo.util.Base64Coder;
import zenvizo.util.ClassVersion;

@ClassVersion(date={"21/08/2019"},reason={"new"})
public class DigestSum 
{
	public static String sum(String str, String algorithm)
	{
		// getBytes() uses the platform default charset, so the same text can give different
		// digests on machines with different defaults; pass a charset for stable results.
		return sum(str.getBytes(), algorithm);
	}
	public static String sum(String str, String charset, String algorithm)
	{
		try
		{
			return sum(str.getBytes(charset), algorithm);
		}
		catch (UnsupportedEncodingException e)
		{
			// An unknown charset name is rethrown unchecked, so callers need no try block.
			throw new IllegalStateException(e.getMessage());
		}
	}
	public static String sumAsBase64(String str, String algorithm)
	{
		return sumAsBase64(str.getBytes(), algorithm);
	}
	public static String sumAsBase64(String str, String charset, String algorithm)
	{
		try
		{
			return sumAsBase64(str.getBytes(charset), algorithm);
		}
		catch (UnsupportedEncodingException e)
		{
			throw new IllegalStateException(e.getMessage());
		}
	}
	public static String sum(byte[] b, String algorithm)
	{
		try
		{
			return getFileSum(new ByteArrayInputStream(b), algorithm);
		}
		catch (IOException e)
		{
			throw new IllegalStateException(e.getMessage());
		}
	}
	public static String sumAsBase64(byte[] b, String algorithm)
	{
		try
		{
			byte[] sum = getSum(new ByteArrayInputStream(b), algorithm);
			// The raw digest bytes are Base64-encoded rather than hex, so a 16-byte MD5 digest
			// gives 24 characters instead of 32.
			return new String(Base64Coder.encode(sum));
		}
		catch (IOException e)
		{
			throw new IllegalStateException(e.getMessage());
		}
	}
	public static String getFileSum(File file, String algorithm) throws IOException
	{
		return getFileSum(new FileInputStream(file), algorithm);
	}
	public static String getFileSumAsBase64(File f, String algorithm) throws IOException
	{
		byte[] b = getSum(new FileInputStream(f), algorithm);
		return new String(Base64Coder.encode(b));
	}
	public static String getFileSum(InputStream is, String algorithm) throws IOException
	{
		try
		{
			byte[] b = getSum(is, algorithm);
			// Convert the byte to hex format
			String result = "";
			for (int i=0; i < b.length; i++)
			{
				// Adding 0x100 forces three hex digits, and substring(1) drops the leading 1, so
				// every byte yields exactly two digits; for example 0x0A gives 266, then "10a",
				// then "0a", and -1 gives 511, then "1ff", then "ff".
				result += Integer.toString( ( b[i] & 0xff ) + 0x100, 16).substring( 1 );
			}
			return result;
		}
		catch (IOException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e.getMessage());
		}
	}
	// The stream is read to its end and closed here, so callers must not use it afterwards.
	public static byte[] getSum(InputStream is, String algorithm) throws IOException
	{
		try
		{
			byte[] buffer = new byte[ 1024 ];
			// O algoritmo podera ser MD5 - MD2 - SHA ...
			MessageDigest complete = MessageDigest.getInstance( algorithm );
			int numRead;
	        do {
	            // read returns -1 only at end of stream; a 0 return feeds nothing and the loop
	            // continues.
	            numRead = is.read(buffer);
	            if (numRead > 0) {
	                complete.update(buffer, 0, numRead);
	            }
	        } while (numRead != -1);
	        // Close streams
			is.close();
			return complete.digest();
		}
		catch (IOException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e.getMessage());
		}
	}
	/**
	 * Prints the digest of a text, a text as base64, a file as base64 or a file as hex.
	 * @param args [text|base64|fb64] input algorithm, or file algorithm
	 * @throws Exception
	 */
	public static void main(String[] args) throws Exception 
	{
		if (args.length == 3 && "text".equals(args[0]))
		{
			System.out.println(sum(args[1], args[2]));
		}
		else if (args.length == 3 && "base64".equals(args[0]))
		{
			System.out.println(sumAsBase64(args[1], args[2]));
		}
		else if (args.length == 3 && "fb64".equals(args[0]))
		{
			File file = new File(args[1]);
			System.out.println(getFileSumAsBase64(file, args[2])+"  "+file.getName());
		}
		else if (args.length == 2)
		{
			// With two arguments, the first is a file path and the output is the hex digest, two
			// spaces and the file name.
			File file = new File(args[0]);
			System.out.println(getFileSum(file, args[1])+"  "+file.getName());
		}
	}
}
