package zenvizo.tools;

/**
 * simple number and string formatting helper
 */
public class Formatter {
	
	private Formatter() {}
	
	/**
	 * formatter
	 * @param l long
	 * @param width minimal width
	 * @param precision minimal number of digits
	 * @param left align left (only when padding with spaces)
	 * @param plus show "+" for positive values
	 * @param pad padding char
	 * @param radix radix
	 * @return String
	 */
	public static String format(long l,int width,int precision,boolean left,boolean plus,char pad,int radix) {
		String res;
		int i;
		
		//si radix - 8,10,16
		res=Long.toString(Math.abs(l),radix);
		
		//construction precision
		if (precision>res.length()) {
			int nb=precision-res.length();
			String c="";
			for (i=0;i<nb;i++)
				c+='0';
			res=c+res;
		}
		//signe
		if (plus && l>0)
			res='+'+res;
		else if (l<0)
			res='-'+res;
		//construction width
		if (res.length()<width) {
			int nb=width-res.length();
			String c="";
			for (i=0;i<nb;i++)
				c+=pad;
			// Left alignment only applies to space padding; any other pad char always goes in
			// front; "0" padding goes after the sign, e.g. -5 at width 4 gives "-005".
			if (left && pad==' ')
				res+=c;
			else if (pad=='0' && (l<0 || (plus && l>0)))
				res=res.charAt(0)+c+res.substring(1);
			else
				res=c+res;
		}
		return res;
	}
	
	public static String format(String str,int width,boolean left,char pad) {
		String res;
		int i;
		
		res=str;
		
		//construction width
		if (res.length()<width) {
			int nb=width-res.length();
			String c="";
			for (i=0;i<nb;i++)
				c+=pad;
			if (left && pad==' ')
				res+=c;
			else
				res=c+res;
		}
		return res;
	}
	
	/**
	 * basic printf
	 * @param l long
	 * @param format - [%][-]<width>[.<precision>][x|o]
	 * @return String
	 */
	public static String printf(long l,String format) {
		String s = format,w,p;
		int precision=0;
		int width=-1,radix=10;
		boolean left=false,plus=false;
		char pad=' ';
		
		if (s.charAt(0)=='%') s=s.substring(1);
		if (s.charAt(0)=='-') {
			left=true;
			s=s.substring(1);
		}
		if (s.toUpperCase().endsWith("X"))
			radix=16;
		else if (s.toUpperCase().endsWith("O"))
			radix=8;
		
		int pos=s.indexOf(".");
		if (pos!=-1) {
			try {
				// The last character is taken as the conversion letter and cut off, so a format
				// must end with one, e.g. "8.3d"; a malformed number leaves the default.
				p=s.substring(pos+1,s.length()-1);
				precision=Integer.parseInt(p);
			} catch (Exception e) {
			}
			try {
				w=s.substring(0,pos);
				width=Integer.parseInt(w);
			} catch (Exception e) {
			}
		} else {
			try {
				w=s.substring(0,s.length()-1);
				// A width starting with '0' pads with zeros, e.g. "%05d" of 42 gives "00042"; this
				// only applies when there is no precision part.
				if (w.startsWith("0")) pad='0';
				width=Integer.parseInt(w);
			} catch (Exception e) {
			}
		}
		return format(l,width,precision,left,plus,pad,radix);
	}
	
	/**
	 * basic printf
	 * @param str String
	 * @param format - [%][-]<width>[.<precision>]
	 * @return String
	 */
	public static String printf(String str,String format) {
		String s = format,w;
		int width=-1;
		boolean left=false;
		char pad=' ';
		
		if (s.charAt(0)=='%') s=s.substring(1);
		if (s.charAt(0)=='-') {
			left=true;
			s=s.substring(1);
		}
		
		int pos=s.indexOf(".");
		if (pos!=-1) {
			try {
				s.substring(pos+1,s.length()-1);
			} catch (Exception e) {
			}
			try {
				w=s.substring(0,pos);
				width=Integer.parseInt(w);
			} catch (Exception e) {
			}
		} else {
			try {
				w=s.substring(0,s.length()-1);
				width=Integer.parseInt(w);
			} catch (Exception e) {
			}
		}
		return format(str,width,left,pad);
	}
	
	public static void main(String args[]) {
		try {
			// A first argument that is not a long falls back to string formatting.
			long l=Long.valueOf(args[0]);
			System.out.println("<"+printf(l,args[1])+">");
		} catch (Exception err) {
			System.out.println(err.getMessage());
			System.out.println("<"+printf(args[0],args[1])+">");
		}
	}
	
}
