package zenvizo.util;

/**
 * Class to encode Strings in hexadecimal format and vice-versa
 * 
 */
public class HexaString {
	
	/**
	 * @param val string to encode
	 * @return encoded string, null if input value is null
	 */
	public static String toHexa(String val)
	{
		if (val == null) return null;
		StringBuffer sb = new StringBuffer();
		for (int i=0;i<val.length();i++) {
			int x = val.charAt(i);
			if (x < 16) sb.append("0");	
			sb.append(Integer.toHexString(x));
		}
		return sb.toString();
	}
	
	/**
	 * @param hexa string to be decoded
	 * @return decoded string, null if input value is null
	 */
	public static String fromHexa(String hexa)
	{
		if (hexa == null) return null;

		// Pairs decode to chars 0..255, so only the output of toHexa for Latin-1 text round-trips.
		if (hexa.length()%2 == 1) hexa = "0"+hexa;
		StringBuffer sb = new StringBuffer();
		for (int i=0;i<hexa.length();i+=2) {
			int x = Integer.parseInt(hexa.substring(i,i+2),16);
			sb.append((char)x);
		}
		return sb.toString();
	}

	/**
	 * @param val string to encode and display on stdout
	 */
	public static void printHexa(String val)
	{
		System.out.println();
		if (val == null) return;

		int c = 0;
		StringBuilder s = new StringBuilder();
		StringBuilder a = new StringBuilder();
		for (int i=0;i<val.length();i++) {
			String x = ""+Integer.toHexString(val.charAt(i));
			char ch = val.charAt(i);
			if (ch < 32 || ch > 126) ch = '.';
			if (x.length() == 1) x = "0"+x;
			s.append(x).append(" ");
			a.append(ch);
			// A row is printed after the 17th char, because c is reset to -1 and then incremented;
			// later rows also hold 17 chars.
			if (c > 15) {
				System.out.println(s.toString()+"    "+a.toString());
				s = new StringBuilder();
				a = new StringBuilder();
				c = -1;
			}
			c++;
		}
		if (s.length() > 0) {
			String x = s.toString();
			// The last short row is padded to 50 columns so its text column lines up with the full
			// rows above.
			while (x.length() < 50) {
				x = x + " ";
			}
			System.out.println(x+"    "+a.toString());
		}
		System.out.println();
	}

    public static void main(String[] args) throws Exception {

		String cmd = null;
		String value = "coucou\ttintin";
		String file = null;

		for (int i=0;i<args.length;i++) {
			if ("-e".equals(args[i])) {
				cmd = "encode";
			} else if ("-d".equals(args[i])) {
				cmd = "decode";
			} else if ("-v".equals(args[i]) && i < args.length-1) {
				value = args[++i];
			} else if ("-f".equals(args[i]) && i < args.length-1) {
				file = args[++i];
			}
		}

		if (file != null) {
			printHexa(zenvizo.util.FileContent.getContentAsString(file));
		} else {
			if ("encode".equals(cmd)) {
				System.out.println(toHexa(value));
			} else if ("decode".equals(cmd)) {
				System.out.println(new String(fromHexa(value)));
			}
		}
	}

}
