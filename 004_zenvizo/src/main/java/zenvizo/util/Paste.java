/*
 * Joins two text files line by line and writes the pairs to standard output, separated by the
 * third argument or by a single space, until both files are exhausted.
 */
package zenvizo.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.OutputStreamWriter;

public class Paste {

	public static void main(String[] args) throws Exception {
		BufferedReader first = new BufferedReader(new FileReader(args[0]));
		BufferedReader second = new BufferedReader(new FileReader(args[1]));
		BufferedWriter out = new BufferedWriter( new OutputStreamWriter(System.out) );
		String lineOne = null;
		String lineTwo = null;
		String sep = " ";
		if( args.length > 2 )
			sep = args[2];
		StringBuilder sb = new StringBuilder();
		while (true) {
			lineOne = first.readLine();
			lineTwo = second.readLine();
			sb.setLength(0);
			// Once the first file ends, its separator is dropped too. Once the second ends, the
			// separator stays, so a line "a" alone prints "a ".
			if(lineOne!=null)
				sb.append(lineOne).append(sep);
			if(lineTwo!=null)
				sb.append(lineTwo);
			if( lineOne == null && lineTwo == null ) {
				break;
			}
			out.write( sb.toString() );
			out.newLine();
		}
		first.close();
		second.close();
		out.close();
	}

}
