package zenvizo.connector.convert;

import java.io.ByteArrayOutputStream;

/**
 * Turns a text with escapes (\n, \r, \t, \f, \b, \0, \\, \xHH, backslash u HHHH, \NNN octal) into the bytes
 * it stands for; other characters are taken as ISO-8859-1.
 */
public class EscapeBytes
{
	public static byte[] convert(String s)
	{
		if (s == null) return null;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int len = s.length();
		for (int i = 0; i < len; i++)
		{
			char c = s.charAt(i);
			if (c != '\\' || i == len - 1)
			{
				out.write(c);
				continue;
			}
			char n = s.charAt(++i);
			switch (n)
			{
			case 'n': out.write('\n'); break;
			case 'r': out.write('\r'); break;
			case 't': out.write('\t'); break;
			case 'f': out.write('\f'); break;
			case 'b': out.write('\b'); break;
			case '\\': out.write('\\'); break;
			case 'x':
			case 'u':
			{
				int max = n == 'x' ? 2 : 4;
				int j = i + 1;
				while (j < len && j - i - 1 < max && Character.digit(s.charAt(j), 16) >= 0) j++;
				if (j == i + 1)
				{
					out.write('\\');
					out.write(n);
					break;
				}
				out.write(Integer.parseInt(s.substring(i + 1, j), 16));
				i = j - 1;
				break;
			}
			default:
				if (n >= '0' && n <= '7')
				{
					int j = i;
					while (j < len && j - i < 3 && s.charAt(j) >= '0' && s.charAt(j) <= '7') j++;
					out.write(Integer.parseInt(s.substring(i, j), 8));
					i = j - 1;
				}
				else
				{
					out.write('\\');
					out.write(n);
				}
			}
		}
		return out.toByteArray();
	}
}
