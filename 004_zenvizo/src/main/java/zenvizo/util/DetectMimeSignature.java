/*
 * Guesses a MIME type from the first bytes of data by testing a table of byte signatures in order
 * and returning the type of the first one that matches. The tables sig, mime and offset are
 * parallel: entry i is a byte pattern, its MIME type and the position in the data where the
 * pattern must start. Files and streams are reduced to a byte buffer long enough for the deepest
 * pattern. Zip matches get an extra look inside the buffer to tell subtypes apart, and a main
 * method prints the table or reports the type of one file.
 */
package zenvizo.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * DetectMimeSignature - heuristics to work out the mime type from the
 * leading bytes of binary data. A signature byte of SKIP matches any value.
 */
public class DetectMimeSignature
{

	/**
	 * Lies outside 0..255, so it can never equal a real byte and serves only as a wildcard.
	 */
	final static int SKIP = 1024;
	
	/**
	 * Order matters because the first match wins: a longer pattern must come before any shorter
	 * pattern that is its prefix, as entry 3 does with entry 4. Adding an entry means adding its
	 * MIME type and offset at the same index in the other two tables.
	 */
	final static int[][] sig =
	{
		{0,0,1,186},
		{123,92,114,116,102,49},
		{219,165,45,0},
		{80,75,3,4,20,0,6,0},
		{80,75,3,4},
		{80,75,5,6},
		{80,75,7,8},
		{253,255,255,255,SKIP,0},
		{253,255,255,255,SKIP,2},
		{253,255,255,255,32,0,0,0},
		{9,8,16,0,0,6,5,0},
		{0,110,30,240},
		{15,0,232,3},
		{160,70,29,240},
		{253,255,255,255,SKIP,SKIP,0,0},
		{229,165,193,0},
		{37,80,68,70},
		{48,38,178,117,142,102,207,17,166,217,0,170,0,98,206,108},
		{69,80},
		{208,207,17,224,161,177,26,225},
		{255,216,255},
		{71,73,70,56,55,97},
		{71,73,70,56,57,97},
		{73,68,51},
		{73,73,42,0},
		{77,77,0,42},
		{77,77,0,43},
		{79,103,103,83,0,2,0,0,0,0,0,0,0,0},
		{82,73,70,70,SKIP,SKIP,SKIP,SKIP,65,86,73},
		{90,87,83},
		{67,87,83},
		{70,87,83},
		{102,116,121,112,77,83,78,86,1},
		{102,116,121,112,105,115,111,109},
		{102,116,121,112,51,103,112,53},
		{102,116,121,112,109,112,52,50},
		{102,116,121,112,77,52,65},
		{109,111,111,118},
		{102,116,121,112,113,116},
		{129,205,171},
		{137,80,78,71,13,10,26,10},
		{190,0,0,0,171,0,0,0,0,0,0,0,0},
		{56,66,80,83},
		{102,76,97,67,0,0,0,34},
		{126,66,75,0},
		{0,0,2,0,6,4,6,0,8,0,0,0,0,0},
		{0,0,26,0,0,16,4,0,0,0,0,0},
		{0,0,26,0,2,16,4,0,0,0,0,0},
		{0,0,26,0,5,16,4},
		{26,69,223,163,147,66,130,136,109,97,116,114,111,115,107,97},
		{26,69,223,163,163,66,134,129,1,66,247,129,1,66,242,129},
		{26,69,223,163},
		{31,139,8},
		{31,157},
		{31,160},
		{66,90,104},
		{67,68,48,48,49},
		{70,76,86,1},
		{0,0,0,12,106,80,32,32,13,10},
		{82,73,70,70,SKIP,SKIP,SKIP,SKIP,67,68,68},
		{82,73,70,70,SKIP,SKIP,SKIP,SKIP,87,65,86},
		{82,97,114,33,26,7},
		{87,105,110,90,105,112},
		{95,39,168,137},
		{100,110,115,46},
		{117,115,116,97,114},
		{197,208,211,198},
		{37,33,80,18,100,111,98,101},
		{37,33,80,18,100,111,98,101},
		{4,37,33,80,18,100,111,98,101},
		{66,79,79,75,77,79,66,73},
		{55,122,188,175,39,28},
		{46,82,69,67},
		{77,84,104,100},
		{112,110,111,116},
		{119,105,100,101},
		{109,100,97,116},
		{102,114,101,101},
		{115,107,105,112},
		{0,0,1,179},
		{77,83,67,70},
		{73,32,73},
		{202,254,208,13,1}
	};



	public static final String[] mime =
	{
		"video/mpeg",
		"text/rtf",
		"application/msword",
		"application/vnd.openxmlformats-officedocument",
		"application/zip",
		"application/zip",
		"application/zip",
		"application/vnd.ms-excel",
		"application/vnd.ms-excel",
		"application/vnd.ms-excel",
		"application/vnd.ms-excel",
		"application/vnd.ms-powerpoint",
		"application/vnd.ms-powerpoint",
		"application/vnd.ms-powerpoint",
		"application/vnd.ms-powerpoint",
		"application/msword",
		"application/pdf",
		"video/x-ms-wmv",
		"image/mdi",
		"application/msword",
		"image/jpeg",
		"image/gif",
		"image/gif",
		"audio/x-mpeg-3",
		"image/tiff",
		"image/tiff",
		"image/tiff",
		"audio/x-ogg",
		"video/msvideo",
		"application/x-shockwave-flash",
		"application/x-shockwave-flash",
		"application/x-shockwave-flash",
		"video/mp4",
		"video/mp4",
		"video/mp4",
		"video/x-m4v",
		"audio/x-m4a",
		"video/quicktime",
		"video/quicktime",
		"application/word-perfect",
		"image/png",
		"application/mswrite",
		"image/photoshop",
		"audio/flac",
		"image/paintshop",
		"application/lotus",
		"application/lotus",
		"application/lotus",
		"application/lotus",
		"video/mkv",
		"video/mkv",
		"video/webm",
		"application/gzip",
		"application/tarz",
		"application/tarz",
		"application/bzip2",
		"application/x-iso9660-image",
		"video/x-flv",
		"image/jp2",
		"x-content/audio-cdda",
		"audio/wav",
		"application/x-rar-compressed",
		"application/zip",
		"application/jar",
		"audio/au",
		"application/x-tar",
		"application/eps",
		"application/eps",
		"application/eps",
		"application/ps",
		"application/x-mobipocket-ebook",
		"application/x-7z-compressed",
		"video/x-pn-realaudio",
		"application/x-midi",
		"video/quicktime",
		"video/quicktime",
		"video/quicktime",
		"video/quicktime",
		"video/quicktime",
		"video/mpeg",
		"application/vnd.ms-powerpoint",
		"image/tiff",
		"application/x-java-pack200"
	};

	/**
	 * Example: an entry with offset 512 and four pattern bytes is compared against data bytes 512
	 * through 515.
	 */
	final static int[] offset = 
	{
		0,
		0,
		0,
		0,
		0,
		0,
		0,
		512,
		512,
		512,
		512,
		512,
		512,
		512,
		512,
		512,
		0,
		0,
		0,
		0,
		0,
		0,
		0,
		0,
		0,
		0,
		0,
		0,
		0,
		0,
		0,
		0,
		4,
		4,
		4,
		4,
		4,
		4,
		4,
		0,
		0,
		0,
		0,
		0,
		0,
		0,
		0,
		0,
		0,
		0,
		0,
		0,
		0,
		0,
		0,
		0,
		0,
		0,
		0,
		0,
		0,
		0,
		29,
		0,
		0,
		257,
		0,
		0,
		30,
		0,
		60,
		0,
		0,
		0,
		4,
		4,
		4,
		4,
		4,
		0,
		0,
		0,
		0
	};

	/**
	 * Returns null when the file cannot be opened or read, after printing the error to stderr; the
	 * stream is closed in every case.
	 */
	public static String detectMime(String file)
	{
		InputStream in = null;
		try
		{
			in = new FileInputStream(file);
			return detectMime(in);
		}
		catch (IOException x)
		{
			System.err.println("DetectMimeSignature.detect error : "+x.toString());
			return null;
		}
		finally
		{
			try { if (in != null) in.close(); } catch (IOException e) {}
		}
	}

	public static String detectMime(InputStream in)
	{
		// Buffer length is the largest pattern length plus offset plus one over all entries; with
		// the current tables that is 8 + 512 + 1 = 521.
		int len=0;
		for (int i=0; i<sig.length; i++)
		{
			int sum = sig[i].length+offset[i]+1;
			if (sum > len)
				len = sum;	
		}
		try
		{
			byte[] buff = new byte[len];
			// A single read may fill less than the whole buffer; unfilled slots stay zero and are
			// compared as zero.
			in.read(buff);
			return detectMime(buff);
		}
		catch (IOException x)
		{
			System.err.println("DetectMimeSignature.detect error : "+x.toString());
			return null;
		}
	}

	public static String detectMime(byte[] header)
	{
		for (int i=0;i<sig.length;i++)
		{
			int[] head = sig[i];
			int pos = 0;
			// Matching stops at the first differing byte or at the end of the data; a pattern that
			// runs past the data leaves pos short of its length and does not match.
			while (pos < head.length && (pos+offset[i]) < header.length
				&& (head[pos] == SKIP || head[pos] == (0xFF & header[pos+offset[i]])) )
				pos++;
			if (pos == head.length)
			{
				// Any entry typed as application/zip gets this extra check before its plain type
				// is returned.
				if ("application/zip".equals(mime[i]))
				{
					// check for mimetype text to distinguish jar, odt, etc
					String sheader = new String(header);
					int start = sheader.indexOf("mimetype");
					// A marker found at position 0 is not taken, since the test is greater than
					// zero.
					if (start > 0)
					{
						int end = sheader.indexOf("PK",start);
						// The returned type is the raw text between "mimetype" and the next "PK",
						// with no trimming.
						if (end > 0)
							return sheader.substring(start+"mimetype".length(),end);
					}
					if (sheader.indexOf("META-INF/MANIFEST") > 0)
						return "application/jar";
				}
				return mime[i];
			}
		}
		return null;
	}

	/**
	 * With no arguments, prints each table entry as a source-like line: bytes below 33 as numbers,
	 * backslash and quote escaped, other bytes below 127 as character literals, and the rest in
	 * hex, so SKIP shows as 0x400. With a path argument, prints the detected type to stderr.
	 */
	public static void main(String[] args)
	{
		if (args.length == 0)
		{
			for (int i=0;i<sig.length;i++)
			{
				int[] signature = sig[i];
				String mimetype = mime[i];
				int off = offset[i];
				System.out.print("\t{ {");
				for (int j=0;j<signature.length;j++)
				{
					if (j > 0)
						System.out.print(", ");
					if (signature[j] < 33)
						System.out.print(signature[j]);
					else
					if (signature[j] == '\\')
						System.out.print("'\\\\'");
					else 
					if (signature[j] == '\'')
						System.out.print("'\\''");
					else 
					if (signature[j] < 127)
						System.out.print("'"+(char)signature[j]+"'");
					else
						System.out.print("0x"+Integer.toHexString(signature[j]).toUpperCase());
				}
				System.out.println(" }, \""+mimetype+"\", "+off+" },");
			}
		}
		else
		{
			File f = new File(args[0]);
			if (f.exists() && f.isFile())
			{
				System.err.println("Mime signature for "+args[0]+" : "+detectMime(args[0]));
				
			}
			else
				System.err.println(args[0]+" not found");
		}
	}

}
