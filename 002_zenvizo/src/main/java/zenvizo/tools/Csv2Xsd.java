/*
 * Reads only the header line of a delimited file, turns each label into a CamelCase name, and
 * writes four skeleton files named after root in the working directory. The .sql file holds drop,
 * create and insert statements, the .csv file holds the names, the .xml file is a sample document,
 * and the .xsd file is a schema. main reads -f file, -r root, -s separator and -gs, with root
 * defaulting to "root" and the separator to ",".
 */
package zenvizo.tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;

import zenvizo.connector.convert.AsciiIso88591;
import zenvizo.util.StringUtility;

public class Csv2Xsd
{
	String separator= ",";
	/**
	 * When set, every schema element gets xs:string; otherwise each gets a type named after its
	 * column with a lowercase first letter, to be found in the included types.xsd.
	 */
	boolean generateString;
	
	public static void main( String[] args) throws Exception
	{
		Csv2Xsd util= new Csv2Xsd();
		String filename= null, root= "root";
		for( int i=0; i<args.length; i++)
		{
			// A flag that needs a value is ignored when it is the last argument, and unknown
			// arguments are ignored.
			if( "-f".equals( args[i]) && i<args.length-1)
				filename= args[++i];
			else if( "-r".equals( args[i]) && i<args.length-1)
				root= args[++i];
			else if( "-s".equals( args[i]) && i<args.length-1)
				util.separator= args[++i];
			else if( "-gs".equals( args[i]))
				util.generateString= true;
		}
		util.process( filename, root);
	}
	
	public void process( String filename, String root) throws Exception
	{
		File file= new File( filename);
		if( file.exists() && file.isFile())
		{
			BufferedReader br= new BufferedReader( new InputStreamReader( new FileInputStream( file)));
			String header= br.readLine();
			br.close();
			String[] cols= StringUtility.toArray( header, separator);
			
			AsciiIso88591 converter= new AsciiIso88591();
			
			for( int i=0; i<cols.length; i++)
			{
				// Trace: "first-name  ID" becomes "first name  ID" and is converted, stripped of
				// quotes and trimmed. The first letter is uppercased and the rest lowercased with
				// runs of spaces collapsed, giving "irst name id". Each letter after a space is
				// uppercased and the space dropped, giving "FirstNameId".
				String col= cols[i].replaceAll( "-"," ");
				col= (String)converter.fromExternal( col);
				if( col.startsWith( "\""))
					col= col.substring( 1);
				if( col.endsWith( "\""))
					col= col.substring( 0, col.length()-1);
				col= col.trim();
				StringBuilder sb= new StringBuilder();
				sb.append( Character.toUpperCase( col.charAt( 0)));
				col= col.substring( 1).toLowerCase().trim().replaceAll( " +", " ");
				for( int ii=0; ii<col.length(); ii++)
					if( col.charAt( ii) == ' ' && ii < col.length()-1)
						sb.append( Character.toUpperCase( col.charAt( ++ii)));
					else
						sb.append( col.charAt( ii));
				cols[i]= sb.toString();
			}
			
			// The longest name sets the padding width so the attributes in the .xsd line up.
			int maxLength= 0;
			for( int i=0; i<cols.length; i++)
				if( cols[i].length() > maxLength)
					maxLength= cols[i].length();
			
			// Table and column names are uppercased, and every column is varchar(1024).
			PrintWriter out= new PrintWriter( root+".sql");
			out.println( "drop table if exists "+root.toUpperCase()+";");
			out.print( "create table "+root.toUpperCase()+" (");
			for( int i=0; i<cols.length; i++)
			{
				if( i>0)
					out.print( ", ");
				out.print( cols[i].toUpperCase()+" varchar(1024)");
			}
			out.println( ");");
			out.print( "insert into "+root.toUpperCase()+" (");
			for( int i=0; i<cols.length; i++)
			{
				if( i>0)
					out.print( ", ");
				out.print( cols[i].toUpperCase());
			}
			out.print( ") values (");
			for( int i=0; i<cols.length; i++)
			{
				if( i>0)
					out.print( ",");
				out.print( "?");
			}
			out.println( ");");
			out.flush();
			out.close();
			System.err.println( "SQL " + root + ".sql created");

			// This file holds the header line only.
			out= new PrintWriter( root+".csv");
			for( int i=0; i<cols.length; i++)
			{
				if( i>0)
					out.print( ",");
				out.print( cols[i]);
			}
			out.println();
			out.flush();
			out.close();
			System.err.println( "CSV " + root + ".csv created");

			out= new PrintWriter( root+".xml");
			out.println( "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>");
			out.println( "<"+root+">");
			for( int i=0; i<cols.length; i++)
				out.println( "  <"+cols[i]+"/>");
			out.println( "</"+root+">");
			out.flush();
			out.close();
			System.err.println( "XML " + root + ".xml created");

			out= new PrintWriter( root+".xsd");
			out.println( "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>");
			out.println( "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\">");
			out.println();
			out.println( "  <xs:include schemaLocation=\"types.xsd\"/>");
			out.println();
			out.println( "  <xs:complexType name=\""+root.toLowerCase()+"\">");
			out.println( "    <xs:all>");
			for( int i=0; i<cols.length; i++)
			{
				out.print( "      <xs:element name=\""+cols[i]+"\" ");
				// Pads each name to the longest: with maxLength 11, "Id" gets 9 spaces.
				for( int ii=0; ii<maxLength-cols[i].length(); ii++)
					out.print( " ");
					
				if( generateString)
					out.print( "type=\"xs:string\" ");
				else
				{
					// Type attributes get the same padding, so minOccurs lines up too.
					out.print( "type=\""+Character.toLowerCase(cols[i].charAt( 0))+cols[i].substring( 1)+"\" ");
						for( int ii=0; ii<maxLength-cols[i].length(); ii++)
							out.print( " ");
				}

				out.print( "minOccurs=\"0\"");
				out.println( " />");
			}
			out.println( "    </xs:all>");
			out.println( "  </xs:complexType>");
			out.println();
			// The root element uses the name as given, while its type is the lowercased
			// complexType above.
			out.println( "  <xs:element name=\""+root+"\" type=\""+root.toLowerCase()+"\" />");
			out.println();
			out.println( "</xs:schema>");
			out.flush();
			out.close();
			System.err.println( "XSD " + root + ".xsd created");
		}
		else
			throw new IllegalArgumentException( file.getAbsolutePath()+": can't read file");
	}
}
