/*
 * Reads command-line flags into an operation code and its parameters, then runs exactly one
 * operation through ZipUtility: extract, create, add an entry, list, gzip or gunzip. Flags can
 * come in any order, and when several operation flags are given, the last one wins. A flag that
 * needs a value is used only if another argument follows it; otherwise it is ignored.
 */
package zenvizo.tools;

import java.io.File;
import java.util.List;

import zenvizo.util.ZipUtility;

public class Zip 
{
	/**
	 * NOP stays in effect when no operation flag is given, which leads to the "nothing to do..."
	 * message.
	 */
	static final int NOP		=0;
	static final int CREATE	=1;
	static final int EXTRACT	=2;
	static final int ADD		=3;
	static final int LIST		=4;
	static final int GZIP		=5;
	static final int GUNZIP	=6;
	
	/**
	 * Outil en ligne de commande pour compresser/decompresser des fichiers et repertoires au format zip
	 * ou compresser/decompresser au format gzip.
	 * 
	 * @param args
	 * @throws Exception
	 */

	public static void main( String[] args )
	throws	Exception
	{
		String	zipFile	=null,file=null,dir=".",name=null;
		int		op		=NOP;
		boolean	verbose	=false;
		// Defaults to maximum compression. A -level value outside 0 to 9 stops the tool before any
		// work is done.
		int		level	=9;
		if(args.length==0)
		{
			syntax();
			return;
		}
		
		for (int i=0;i<args.length;i++)
		{
			if ( "-c".equals(args[i]) )		op	=CREATE;
			else
			if ( "-x".equals(args[i]) )		op	=EXTRACT;
			else
			if ( "-a".equals(args[i]) )		op	=ADD;
			else
			if ( "-l".equals(args[i]) )		op	=LIST;
			else
			if ( "-gzip".equals(args[i]) )	op	=GZIP;
			else
			if ( "-gunzip".equals(args[i]) )	op	=GUNZIP;
			else
			if ( "-?".equals(args[i]) )
			{
				syntax(); 
				return;
			}
			else
			if ( "-v".equals(args[i]) )		verbose	=true;
			else
			if ( "-level".equals(args[i]) && i<args.length-1 )
			{
				level=Integer.parseInt(args[++i]);
				if(level<0 || level>9)
				{
					System.err.println("bad level [0-9]");
					return;
				}
			}
			else
			if ( "-d".equals(args[i]) && i<args.length-1 )	dir	=args[++i];
			else
			if ( "-n".equals(args[i]) && i<args.length-1 )	name=args[++i];
			else
			if ( "-f".equals(args[i]) && i<args.length-1 )	zipFile	=args[++i];
			else
			if ( "-z".equals(args[i]) && i<args.length-1 )	file=args[++i];
		}
		if (op==EXTRACT)
		{
			ZipUtility.Unzip( new File(zipFile), new File(dir), verbose );
		}
		else
		if(op==CREATE)
		{
			if(zipFile==null)
			{
				// chemin canonique : un chemin relatif n'a pas de parent
				File d	=new File(dir).getCanonicalFile();
				// With no -f, the archive is placed next to the directory and named after it. For
				// example, -d /work/proj gives /work/proj.zip.
				zipFile	=d.getParent()+File.separator+d.getName()+".zip";
			}
			ZipUtility.Zip( new File(dir), zipFile, level, verbose );
		}
		else
		if(op==ADD)
		{
			ZipUtility.AddToZip( new File(file), name, new File(zipFile), verbose );
		}
		else
		if(op==LIST)
		{
			List list=ZipUtility.ListZip(new File(zipFile));
			for(int i=0;i<list.size();i++)
			{
				System.out.println(list.get(i));
			}
		}
		else
		if(op==GZIP)
		{
			File	src		=new File(zipFile);
			// The -f value is the source file here, not an archive. The .gz file is written beside
			// it, so data.tar becomes data.tar.gz.
			File	dest	=new File(src.getParentFile(),src.getName()+".gz");
			ZipUtility.Gzip( src, dest );
		}
		else
		if(op==GUNZIP)
		{
			File	src=new File(zipFile);
			String	n=src.getName();
			// Removes the 3-character ".gz" suffix, so a.txt.gz becomes a.txt. Any other name gets
			// ".nogz" appended, so the output never has the same name as the source.
			if(n.endsWith(".gz"))
			{
				n=n.substring(0,n.length()-3);
			}else
			{
				n=n+".nogz";
			}
			File	dest	=new File(src.getParentFile(),n);
			ZipUtility.Gunzip( src, dest );
		}
		else
		{
			System.out.println("nothing to do...");
		}
	}
	
	private static void syntax()
	{
		System.err.println("usage: zenvizo.tools.Zip <command> <parameters>");
		System.err.println("\textract: -x -f zipFile [-d directory][-v (verbose)]");
		System.err.println("\t   list: -l -f zipFile");
		System.err.println("\t create: -c -d directory [-f zipFile][-level 0-9][-v]");
		System.err.println("\t    add: -a -z file [-n entryName] -f zipFile [-v]");
		System.err.println("\t   gzip: <-gzip | -gunzip> -f file");
	}
}
