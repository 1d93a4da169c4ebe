/*
 * Pads numbers and strings to printf-style widths. Each printf parses a small spec (optional %,
 * optional -, width, optional .precision, final conversion letter) and hands the values to the
 * matching format, which does the padding.
 */
package zenvizo.util;

public class Formatter
{
	private Formatter() {}

	public static String format(long l, int width, int precision, boolean alignLeft, boolean usePlus, char pad, int radix)
	{
		// Digits come from the magnitude so the sign can go in front after the precision zeros: -5
		// with precision 3 gives "005", then "-005".
		String s = Long.toString(Math.abs(l), radix);
		if (precision > s.length())
		{
			int padLength = precision - s.length();
			String zeroes = "";
			for (int i = 0; i < padLength; i++)
			{
				zeroes += '0';
			}
			s = zeroes + s;
		}
		if (usePlus && (l > 0))
		{
			s = '+' + s;
		}
		else if (l < 0)
		{
			s = '-' + s;
		}
		if (s.length() < width)
		{
			int padLength = width - s.length();
			String padding = "";
			for (int i = 0; i < padLength; i++)
			{
				padding += pad;
			}
			// Left alignment only applies with space padding; zero padding always goes on the
			// left, after the sign.
			if (alignLeft && (pad == ' '))
			{
				s += padding;
			}
			else if ((pad == '0') && ((l < 0) || (usePlus && (l > 0))))
			{
				// Zero padding goes between the sign and the digits, so format(-5, 6, 0, false,
				// false, '0', 10) gives "-00005", not "0000-5".
				s = s.charAt(0) + padding + s.substring(1);
			}
			else
			{
				s = padding + s;
			}
		}

		return s;
	}

	public static String format(String str, int width, boolean alignLeft, char pad)
	{
		String s = str;
		if (s.length() < width)
		{
			int padLength = width - s.length();
			String padding = "";
			for (int i = 0; i < padLength; i++)
			{
				padding += pad;
			}
			if (alignLeft && (pad == ' '))
			{
				s += padding;
			}
			else
			{
				s = padding + s;
			}
		}

		return s;
	}

	public static String printf(long l, String s)
	{
		int width = -1;
		int precision = 0;
		int radix = 10;
		boolean alignLeft = false;
		boolean usePlus = false;
		char pad = ' ';

		// An empty spec or a lone "%" makes charAt throw. Parse failures below are swallowed and
		// leave width at -1, which means no padding.
		if (s.charAt(0) == '%')
		{
			s = s.substring(1);
		}
		if (s.charAt(0) == '-')
		{
			alignLeft = true;
			s = s.substring(1);
		}

		if (s.toUpperCase().endsWith("X"))
		{
			radix = 16;
		}
		else if (s.toUpperCase().endsWith("O"))
		{
			radix = 8;
		}
		// In this branch a leading zero in the width is not checked, so pad stays a space; "%6.3d"
		// on -5 gives "  -005".
		int period = s.indexOf(".");
		if (period != -1)
		{
			try
			{
				String prec = s.substring(period + 1, s.length() - 1);
				precision = Integer.parseInt(prec);
			}
			catch (Exception e)
			{}
			;
			try 
			{
				String w = s.substring(0, period);
				width = Integer.parseInt(w);
			}
			catch (Exception e)
			{}
			;
		}
		else try
		{
			// The last character is taken as the conversion letter and dropped; "%08x" on 42 gives
			// radix 16, pad '0' and width 8, so "0000002a".
			String w = s.substring(0, s.length() - 1);
			if (w.startsWith("0"))
			{
				pad = '0';
			}
			width = Integer.parseInt(w);
		}
		catch (Exception e)
		{}
		;

		return format(l, width, precision, alignLeft, usePlus, pad, radix);
	}

	public static String printf(String value, String format)
	{
		int width = -1;
		boolean alignLeft = false;
		char pad = ' ';

		if (format.charAt(0) == '%')
		{
			format = format.substring(1);
		}
		if (format.charAt(0) == '-')
		{
			alignLeft = true;
			format = format.substring(1);
		}

		int period = format.indexOf(".");
		if (period != -1)
		{
			try
			{
				String prec = format.substring(period + 1, format.length() - 1);
			}
			catch (Exception e)
			{}
			;
			try 
			{
				String w = format.substring(0, period);
				// Unlike the numeric printf, a leading zero sets zero padding even when a period
				// is present.
				if (w.startsWith("0"))
				{
					pad = '0';
				}
				width = Integer.parseInt(w);
			}
			catch (Exception e)
			{}
			;
		}
		else
		{
			try
			{
				String w = format.substring(0, format.length() - 1);
				if (w.startsWith("0"))
				{
					pad = '0';
				}
				width = Integer.parseInt(w);
			}
			catch (Exception e)
			{}
		}
		return format(value, width, alignLeft, pad);
	}

	public static void main(String[] args)
	{
		try
		{
			// If the first argument is not a whole number, parsing fails and the catch formats it
			// as a string instead.
			long l = Long.valueOf(args[0]);
			System.out.println("<" + printf(l, args[1]) + ">");;
		}
		catch (Exception err)
		{
			System.out.println(err.getMessage());
			System.out.println("<" + printf(args[0], args[1]) + ">");
		}
	}
}
