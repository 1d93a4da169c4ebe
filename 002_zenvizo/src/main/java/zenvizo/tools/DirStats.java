package zenvizo.tools;

import com.Ostermiller.util.CSVParser;
import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.HeaderFooter;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.PdfWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;

import zenvizo.jms.MailMessage;
import zenvizo.jms.server.conf.JmsServer;
import zenvizo.server.Manager;
import zenvizo.util.BeanProperties;
import zenvizo.util.ClassVersion;
import zenvizo.util.FileComparator;
import zenvizo.util.FileContent;
import zenvizo.util.FileUtility;
import zenvizo.util.StringUtility;

import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * This class "explore" a directory hierarchy displaying different stats.
 * <p>
 * It displays the number of directories and files checked, and the
 * disk size used. It makes it possible to restrict the folders looked at with filters on their names.
 * <p> 
 * It may also display the oldest and the newest modified file for each folder, and the result 
 * may be displayed as a PDF.
 * <p>
 * DirStats runs on a directory or on the paths of the JMS Queues defined in the JEEFS configuration file. 
 */
@ClassVersion(date={"13/10/2020", "14/12/2021"},reason={"filters + jms", "bug fixed : CSVParser.close was never called"})
public class DirStats extends TimerTask implements Job
{
	private SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH'h'mm");
	private Font font = FontFactory.getFont("Helvetica", 10, Font.NORMAL);
	private Font bold = FontFactory.getFont("Helvetica", 12, Font.BOLD);
	private File dir;
	private PrintWriter out = new PrintWriter(System.out, true);
	private Document document;
	private int totalDir;
	private long totalSize;
	private int totalNumber;
	private ArrayList<Pattern> patterns = new ArrayList<Pattern>();
	private boolean closed;
	// properties
	private String output;
	private String directory;
	private int minimumNumberOfFiles;
	private int minimumSize;
	private boolean seeDate = true;
	private boolean pdf;
	private String filters;
	private boolean debug;
	private boolean jms;
	private boolean outputOnly;
	private boolean ignoreEmpty;
	private String from;
	private String rcpt;
	private String subject;
	private String text;
	private String smtp;
	/**
	 * Command method. Takes options; run without options to display the syntax.
	 * @param args an array of strings containing options
	 * @throws Exception
	 */
	public static void main(String[] args) throws Exception
	{
		if (args.length==0)
		{
			syntax();
			return;
		}
		DirStats ds = new DirStats();
		if (args.length==1)
		{
			if ("-jms".equals(args[0]))
			{
				ds.setJms(true);
			}
			else
			{
				ds.setDirectory(args[0]);
			}
		}
		else
		{
			for (int i=0; i < args.length; i++)
			{
				if ("-prop".equals(args[i])&&i<args.length-1)
				{
					BeanProperties.setProperties(StringUtility.parseSystemProperty(args[++i]), ds);
				}
				else if ("-d".equals(args[i])&&i<args.length-1)
				{
					ds.setDirectory(args[++i]);
				}
				else if ("-filter".equals(args[i])&&i<args.length-1)
				{
					ds.addFilter(args[++i]);
				}
				else if ("-size".equals(args[i])&&i<args.length-1)
				{
					ds.setMinimumSize(Integer.parseInt(args[++i]));
				}
				else if ("-nbr".equals(args[i])&&i<args.length-1)
				{
					ds.setMinimumNumberOfFiles(Integer.parseInt(args[++i]));
				}
				else if (("-o".equals(args[i]) || "-out".equals(args[i])) && i<args.length-1)
				{
					ds.setOutput(args[++i]);
				}
				else if ("-nd".equals(args[i]))
				{
					ds.setSeeDate(false);
				}
				else if ("-pdf".equals(args[i]))
				{
					ds.setPdf(true);
				}
				else if ("-jms".equals(args[i]))
				{
					ds.setJms(true);
				}
				else if ("-oo".equals(args[i]))
				{
					ds.setOutputOnly(true);
				}
				else if ("-ii".equals(args[i]))
				{
					ds.setIgnoreEmpty(true);
				}
				else if ("-from".equals(args[i])&&i<args.length-1)
				{
					ds.setFrom(args[++i]);
				}
				else if ("-rcpt".equals(args[i])&&i<args.length-1)
				{
					ds.setRcpt(args[++i]);
				}
				else if ("-subject".equals(args[i])&&i<args.length-1)
				{
					ds.setSubject(args[++i]);
				}
				else if ("-smtp".equals(args[i])&&i<args.length-1)
				{
					ds.setSmtp(args[++i]);
				}
				else if ("-debug".equals(args[i]))
				{
					ds.setDebug(true);
				}
				else if ("-?".equals(args[i]))
				{
					syntax();
					return;
				}
			}
		}
		if (ds.getDirectory()==null && ds.isJms() == false)
		{
			syntax();
			return;
		}
		// execute the process
		ds.process();
		ds.flush();
		ds.close();
	}
	private static void syntax()
	{
		System.err.println("syntax: DirStats <-d directory | -jms> [-o output file]" +
            "[-filter filter][-size min_size][-nbr min_nbr]");
		System.err.println("        [-nd (no date)][-pdf (produces PDF)][-debug]");
	}
	/**
	 * @return the directory to look for
	 */
	public String getDirectory()
	{
		return directory;
	}
	/**
	 * Set the directory.
	 * @param directory the directory
	 */
	public void setDirectory(String directory)
	{
		this.directory= directory;
	}
	private void setOutput(String output) throws IOException
	{
		this.output = StringUtility.parseSystemProperty(output);
		// When pdf is already set, no writer is opened here and process writes the PDF to this
		// path; because -o is read before -pdf only if it comes later in the arguments, the order
		// matters.
		if (!pdf) out = new PrintWriter(new FileOutputStream(this.output));
	}
	/**
	 * @return the output
	 */
	public String getOutput()
	{
		return output;
	}
	/**
	 * @param pdf if <b>true</b>, display result as <b>pdf</b>
	 */
	public void setPdf(boolean pdf)
	{
		this.pdf = pdf;
	}
	/**
	 * @return if result should be displayed as <b>pdf</b>
	 */
	public boolean isPdf()
	{
		return pdf;
	}
	/**
	 * @return if result should look for JMS Queues
	 */
	public boolean isJms()
	{
		return jms;
	}
	/**
	 * @param jms if <b>true</b>, look for JMS Queues
	 */
	public void setJms(boolean jms)
	{
		this.jms = jms;
	}
	/**
	 * @return <b>true</b> if DirStats should run on JMS Output Queues only
	 */
	public boolean isOutputOnly()
	{
		return outputOnly;
	}
	/**
	 * @param outputOnly true if DirStats should run on JMS Output Queues only
	 */
	public void setOutputOnly(boolean outputOnly)
	{
		this.outputOnly = outputOnly;
	}
	/**
	 * @return true if file dates should be displayed
	 */
	public boolean isSeeDate()
	{
		return seeDate;
	}
	/**
	 * @param seeDate if true, latest created files and oldest created files dates will be displayed
	 */	
	public void setSeeDate(boolean seeDate)
	{
		this.seeDate= seeDate;
	}
	/**
	 * @return the minimum number of files for to be displayed
	 */
	public int getMinimumNumberOfFiles()
	{
		return minimumNumberOfFiles;
	}
	/**
	 * @param minimumNumberOfFiles the minimum number of files in to be displayed
	 */
	public void setMinimumNumberOfFiles(int minimumNumberOfFiles)
	{
		this.minimumNumberOfFiles= minimumNumberOfFiles;
	}
	/**
	 * @return the minimum folder size to be displayed
	 */
	public int getMinimumSize()
	{
		return minimumSize;
	}
	/**
	 * @param minimumSize the minimum folder size to be displayed
	 */
	public void setMinimumSize(int minimumSize)
	{
		this.minimumSize= minimumSize;
	}
	/**
	 * @return the files filter
	 */
	public String getFilters()
	{
		return filters;
	}
	/**
	 * @param filters the strings that are used to filter folders. Multiple filters may be used, separated by a ';' character
	 */
	public void setFilters(String filters)
	{
		this.filters= filters;
		// manage separated ;
		CSVParser csvp = null;
		try
		{
			csvp = new CSVParser(new StringReader(getFilters()), ';');
			String[][] values = csvp.getAllValues();
			for (int i=0; i < values.length; i++)
			{
				for (int j=0; j < values[i].length; j++)
				{
					addFilter(values[i][j]);
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				if (csvp != null) csvp.close();
			}
			catch(Exception e)
			{
				
			}
		}
	}
	/**
	 * Add a filter. This is called internally from <i>setFilters</i>.
	 * A filter prefixed with <i>regex=</i> is compiled as a regular expression : 
	 * <pre>
	 *     -filter regex=.+
	 * </pre>
	 * <p> 
	 * @param filter a string or a regex.
	 * @throws Exception
	 */
	public void addFilter(String filter) throws Exception
	{
		Pattern pattern;
		if (filter.startsWith("regex="))
		{
			pattern = Pattern.compile(filter.substring(6), 0);
		}
		else
		{
			pattern = StringUtility.getPattern(filter, true);
		}
		if (pattern!=null) patterns.add(pattern);
	}
	/**
	 * @return true if debug messages are displayed
	 */
	public boolean isDebug()
	{
		return debug;
	}
	/**
	 * @param debug if true, debug messages are displayed
	 */
	public void setDebug(boolean debug)
	{
		this.debug= debug;
	}
	/**
	 * @return the DirStats writer
	 */
	public PrintWriter getOut()
	{
		return out;
	}
	/**
	 * @param out the DirStats writer
	 */
	public void setOut(PrintWriter out)
	{
		this.out= out;
	}
	/**
	 * @return the address that is set as '<b>from</b>' when mail is sent to a recipient with the result of DirStats scanning.
	 */
	public String getFrom()
	{
		return from;
	}
	/**
	 * @param from the address that will be set as '<b>from</b>' when mail is sent to a recipient with the result of DirStats scanning.
	 */
	public void setFrom(String from)
	{
		this.from= from;
	}
	/**
	 * @return the address that is set as '<b>rcpt</b>' when mail is sent with the report
	 */
	public String getRcpt()
	{
		return rcpt;
	}
	/**
	 * @param rcpt the address that will be set as '<b>rcpt</b>' when mail is sent to a recipient with the result of DirStats scanning.
	 * It is manadatory to enable the 'mail' function.
	 */
	public void setRcpt(String rcpt)
	{
		this.rcpt= rcpt;
	}
	/**
	 * @return true if a mail report should not be sent if DirStats number 
	 * of entries equals 0.
	 */
	public boolean isIgnoreEmpty()
	{
		return ignoreEmpty;
	}
	/**
	 * @param ignoreEmpty true if mail report should not be sent
	 */
	public void setIgnoreEmpty(boolean ignoreEmpty)
	{
		this.ignoreEmpty= ignoreEmpty;
	}
	/**
	 * @return the mail subject.
	 */
	public String getSubject()
	{
		return subject;
	}
	/**
	 * @param subject is set to the mail subject when a report is sent to a recipient with the result of DirStats scanning.
	 */
	public void setSubject(String subject)
	{
		this.subject= subject;
	}
	/**
	 * @return the mail text body
	 */
	public String getText()
	{
		return text;
	}
	/**
	 * @param text is set to the mail body when a report is sent 
	 * to a recipient with the result of DirStats scanning. If "pdf=true", 
	 * the report is added to the mail as an attachment.
	 */
	public void setText(String text)
	{
		this.text= text;
	}
	/**
	 * @return an URL to a SmtpServer
	 */
	public String getSmtp()
	{
		return smtp;
	}
	/**
	 * Set the URL of a SmtpServer. This is used when testing DirStats in a
	 * non ZENVIZO environment. To work inside a daemon, this should not be set.
	 * @param smtp an URL to a SmtpServer
	 */
	public void setSmtp(String smtp)
	{
		this.smtp = smtp;
	}
	/**
	 * Called to run with default settings :
	 * <ul>
	 * <li>if no ouput file is set, create a file named DirStats.pdf (or DirStats.txt if pdf is false)
	 *     in zenvizo.home</li>
	 * <li>if directory is null or empty and jms is not set, then set directory to JEEFS home</li>
	 * </ul>
	 * @throws Exception
	 */
	public void process() throws Exception
	{
		// Only for a non-JMS run; in JMS mode directory may stay empty and dir stays null.
		if (isJms() == false && StringUtility.isEmpty(directory)) setDirectory("${jeefs.home}");
		if (StringUtility.isEmpty(getOutput()))
		{
			if (isPdf())
			{
				setOutput("${zenvizo.home}${/}DirStats.pdf");
			}
			else
			{
				setOutput("${zenvizo.home}${/}DirStats.txt");
			}
		}
		if (!StringUtility.isEmpty(directory)) dir = new File(StringUtility.parseSystemProperty(directory));
		if (pdf)
		{
	        document = new Document();
            // The PDF is written to output, so setOutput must have run before this point.
            PdfWriter.getInstance(document, new FileOutputStream(output));
            document.open();
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH'h'mm");
			StringBuilder sb = new StringBuilder();
			if (dir != null)
			{
				sb.append("Examen du dossier ").append(dir.getAbsolutePath());
			}
			else if (jms)
			{
				sb.append("Examen des dossiers JMS ");
			}
			sb.append(" - ").append(sdf.format(new Date()));
			Phrase ph = new Phrase(sb.toString(), font);
            HeaderFooter header = new HeaderFooter(ph, false);
            header.setAlignment(Element.ALIGN_LEFT);
            document.setHeader(header);
            // The filter list goes into the centered title paragraph but not into the page header,
            // which was built from sb before this append.
            if (patterns.size() > 0)
            {
            	sb.append("\nFiltres :\n");
            	for (int i = 0 ; i < patterns.size(); i ++)
            	{
            		sb.append(" ").append(patterns.get(i).toString()).append("\n");
            	}
            }
            Paragraph p = new Paragraph(sb.toString() + "\n\n", bold);
            p.setAlignment(Paragraph.ALIGN_CENTER);
            p.setSpacingBefore(20);
            document.add(p);
		}
		if (jms)
		{
			File cf = new File(StringUtility.parseSystemProperty("${zenvizo.base}${/}conf${/}jeefs.xml"));
			JmsServer srv = (JmsServer)FileUtility.ReadFromXml(cf, new JmsServer());
			if (srv.getQueueDefinition() != null)
			{
				for (int i=0; i < srv.getQueueDefinition().length; i ++)
				{
					if (!StringUtility.isEmpty(srv.getQueueDefinition()[i].getPath()))
					{
						// With outputOnly set, only queue definitions flagged outputOnly are
						// scanned; otherwise every queue with a path is scanned.
						if (isOutputOnly() == false || srv.getQueueDefinition()[i].getOutputOnly() == true)
						{
							File d = new File(StringUtility.parseSystemProperty(srv.getQueueDefinition()[i].getPath()));
							// look at the Directory
							if (d.exists()) listDir(d, d.getAbsolutePath().length() + 1, minimumNumberOfFiles, minimumSize, false);
						}
					}
				}
			}
		}
		else if (dir != null)
		{
			// look at the Directory and its subfolders
			listDir(dir, dir.getAbsolutePath().length()+1, minimumNumberOfFiles, minimumSize, true);
		}
		println("Nombre total de dossiers : " + totalDir);
		println("Taille totale occupee    : " + humanReadableByteCount(totalSize, true));
		println("Nombre total de fichiers : " + totalNumber);
		if (patterns.size() > 0)
		{
			println("Filtre(s) :");
			for (int i = 0 ; i < patterns.size(); i ++)
			{
				println(" " + patterns.get(i).toString());
			}
		}
		if (debug)
		{
			// In JMS mode dir may be null, so the label comes from the jms flag rather than dir.
			System.err.println("DirStats on '" + (jms ? "JEEFS" : dir.getAbsolutePath()) + "' : " + 
				"totalDir=" + totalDir + " totalSize=" + humanReadableByteCount(totalSize, true) + " totalNumber="+totalNumber);
		}
	}
	/**
	 * Run DirStats and output results to a String
	 * @return run result
	 * @throws Exception
	 */
	public String processString() throws Exception
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Replaces the writer set by setOutput; in pdf mode this buffer stays empty because
		// println writes to the document.
		out = new PrintWriter(baos, true);
		// Default output path is set here without opening a writer, so the buffer stays in use.
		if (StringUtility.isEmpty(output)) output = StringUtility.parseSystemProperty(pdf ? "${zenvizo.home}${/}DirStats.pdf" : "${zenvizo.home}${/}DirStats.txt");
		process();
		return baos.toString();
	}
	private void listDir(File d, int len, final int min, final int minSize, final boolean recursive)
	{
		boolean doList = true;
		if (patterns.size() > 0)
		{
			doList = false;
			for (int i = 0; i < patterns.size(); i++)
			{
				Matcher pm = patterns.get(i).matcher(d.getName());
				boolean found = pm.find();
				if (debug)
				{
					System.err.println("pattern [ " + patterns.get(i) + " ] checking dir name [ " + d.getName() + " ] returns " + found);
				}
				if (found)
				{
					doList = true;
					break;
				}
			}
		}
		// A folder whose name matches no filter reports no files itself, but with recursive set
		// its subfolders are still visited and checked on their own names.
		final boolean ignoreAll = !doList;
		// possible only files
		String[] files = d.list(new FilenameFilter()
		{
			@Override
			public boolean accept(File dir, String name)
			{
				// Matching is on the folder name only, using find, so a plain filter may match
				// anywhere in the name.
				if (ignoreAll) return false;
				File	f = new File(dir, name);
				return f.isFile();
			}
			});
		if (files == null) return;
		// Sorting puts the oldest file first and the newest last, which the "Plus vieux" and "Plus
		// recent" lines depend on.
		if (seeDate) Arrays.sort(files, new FileComparator(d, FileComparator.DATE_ASC));
		long size = 0;
		for (int i = 0; i < files.length; i++)
		{
			File f = new File(d, files[i]);
			size += f.length();
		}
		// report only folders that contain files
		if (files.length > 0)
		{
			boolean display = true;
			// A threshold of 0 or less disables that check; a folder must pass both checks to
			// count in the totals.
			if (minSize > 0 && size < minSize) display = false;
			if (min > 0 && files.length < min) display = false;
			if (display)
			{
				totalDir++;
				totalSize += size;
				totalNumber += files.length;
				String n = d.getAbsolutePath();
				// Strips the root path and its separator, so the root folder itself prints its
				// full path.
				if (n.length() > len) n = n.substring(len);
				String fichier = "fichier";
				if (files.length > 1) fichier += "s";
				println(n + " : " + files.length + " " + fichier + " - espace occupe : " + humanReadableByteCount(size, true));
				if (seeDate)
				{
					File first = new File(d, files[0]);
					println("        Plus vieux  : " + first.getName() + " " + sdf.format(new Date(first.lastModified())) + 
						" - " + humanReadableByteCount(first.length(), true));
					if (files.length > 1)
					{
						File last = new File(d, files[files.length - 1]);
						println("        Plus recent : " + last.getName() + " " + sdf.format(new Date(last.lastModified())) + 
							" - " + humanReadableByteCount(last.length(), true));
					}
				}
				println();
			}
		}
		// look at folders
		if (recursive)
		{
			String[] directories = d.list(new FilenameFilter()
			{
				@Override
				public boolean accept(File dir, String name)
				{
					File	f = new File(dir, name);
					return f.isDirectory();
				}
			});
			for (int i = 0; i < directories.length; i++)
			{
				// call recursive to look inside subfolder
				listDir(new File(d, directories[i]), len, min, minSize, recursive);
			}
		}
		Arrays.sort(files, new FileComparator(d, FileComparator.NAME_ASC));
	}
	private String humanReadableByteCount(long bytes, boolean si)
	{
		int unit = si ? 1000 : 1024;
		if (bytes < unit) return bytes + " B";
		// exp is the largest power of unit not above bytes; 1,500,000 with si gives exp 2 and "1.5
		// MB".
		int exp = (int) (Math.log(bytes) / Math.log(unit));
		// exp-1 indexes the prefix letters, so exp 1 picks 'k' or 'K'; binary units add "i", as in
		// "KiB".
		String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp-1) + (si ? "" : "i");
		return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
	}
	private void println()
	{
		if (!pdf)
			out.println();
		else
		{
			Paragraph p = new Paragraph("\n");
			try
			{
				// Failures to add to the PDF are ignored, so the report may lose lines silently.
				document.add(p);
			}
			catch(DocumentException e)
			{
			}
		}
	}
	private void println(String s)
	{
		if (!pdf)
			out.println(s);
		else
		{
			Phrase ph = new Phrase("", font);
			ph.add(new Chunk(s, font));
			Paragraph p = new Paragraph("");
			p.add(ph);
			try
			{
				document.add(p);
			}
			catch(DocumentException e)
			{
			}
		}
	}
	/**
	 * Method that makes DirStats flush its output.
	 * <p>This is the first method to call to close to finalize process.
	 */
	private void flush()
	{
		if (!pdf) out.flush();
	}
	/**
	 * Close the output file used as writer.
	 */
	private void close()
	{
		// The closed flag makes close idempotent, since run calls it again in finally.
		if (closed) return;
		if (!pdf)
		{
			// System.out is never closed; the writer is closed only when an output file was
			// opened.
			if (output != null) out.close();
		}
		else
		{
			document.close();
		}
		closed = true;
	}
	/**
	 * Quartz Job entry point. Properties are read from the merged JobDataMap, then DirStats runs.
	 * <ul>
	 * <li><b>configFile</b>: the name of a property file</li>
	 * <li><b>directory</b>: the directory to lookup.</li>
	 * <li><b>output</b>: the output file name</li>
	 * <li><b>filters</b>: filters as a String</li>
	 * <li><b>jms</b>: flag that tells DirStats to look for JMS queues</li>
	 * <li><b>outputOnly</b>: flag that tells DirStats to lookup for JMS output queues only</li>
	 * <li><b>ignoreEmpty</b>: flag that tells DirStats not to send mail report if no files are scanned.</li>
	 * <li><b>debug</b>: if true, display debug messages</li>
	 * </ul> 
	 */
	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException
	{
		try
		{
			JobDataMap jdm = context.getMergedJobDataMap();
			if (!StringUtility.isEmpty(jdm.getString("configFile")))
			{
				BeanProperties.setProperties(StringUtility.parseSystemProperty(jdm.getString("configFile")), this);
			}
			// Overwrites any directory read from configFile only when the key is present.
			if (!StringUtility.isEmpty(jdm.getString("directory"))) this.setDirectory(jdm.getString("directory"));
			// output is set before pdf is read from the map, so with pdf=true a text writer is
			// still opened on the output path.
			if (!StringUtility.isEmpty(jdm.getString("output"))) setOutput(jdm.getString("output"));
			if (!StringUtility.isEmpty(jdm.getString("filters"))) setFilters(jdm.getString("filters"));
			if (jdm.get("minimumSize") != null) setMinimumSize(jdm.getInt("minimumSize"));
			if (jdm.get("minimumNumberOfFiles") != null) setMinimumNumberOfFiles(jdm.getInt("minimumNumberOfFiles"));
			if (jdm.get("seeDate") != null) setSeeDate(jdm.getBoolean("seeDate"));
			if (jdm.get("pdf") != null) setPdf(jdm.getBoolean("pdf"));
			if (jdm.get("jms") != null) setJms(jdm.getBoolean("jms"));
			if (jdm.get("outputOnly") != null) setOutputOnly(jdm.getBoolean("outputOnly"));
			if (jdm.get("ignoreEmpty") != null) setIgnoreEmpty(jdm.getBoolean("ignoreEmpty"));
			this.setFrom(jdm.getString("from"));
			this.setRcpt(jdm.getString("rcpt"));
			this.setSubject(jdm.getString("subject"));
			this.setText(jdm.getString("text"));
			this.setSmtp(jdm.getString("smtp"));
			if (jdm.get("debug") != null) setDebug(jdm.getBoolean("debug"));
			run();
		}
		catch (Exception e)
		{
			if (isDebug())
			{
				System.err.println("DirStats ERROR :");
				e.printStackTrace();
			}
		}
	}
	/**
	 * What DirStats process does when run asynchronously.
	 */
	@Override
	public void run()
	{
		try
		{
			process();
			flush();
			close();
			// may send an email
			if (!StringUtility.isEmpty(getRcpt()) && (totalNumber > 0 || isIgnoreEmpty() == false))
			{
				MailMessage mm = new MailMessage();
				mm.setFromAddress(getFrom());
				mm.setToAddress(getRcpt());
				String subject = getSubject();
				if (StringUtility.isEmpty(subject))
				{
					if (isJms()) 
					{
						subject = "DirStats des dossiers JEEFS du %d";
					}
					else
					{
						subject = "DirStats dossier %D du %d";
					}
				}
				SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH'h'mm");
				// %d becomes the current date and %D the scanned folder; in JMS mode %D stays as
				// written.
				subject = StringUtility.replace(subject, "%d", sdf.format(new Date()));
				if (dir != null)
				{
					subject = StringUtility.replace(subject, "%D", dir.getAbsolutePath());
				}
				// look for system properties
				mm.setSubject(StringUtility.parseSystemProperty(subject));
				File report = new File(output);
				if (isPdf())
				{
					if (!StringUtility.isEmpty(getText())) mm.setText(StringUtility.parseSystemProperty(StringUtility.escape(getText())));
					mm.addAttachment(report);
				}
				else
				{
					StringBuilder sb = new StringBuilder();
					if (!StringUtility.isEmpty(getText())) sb.append(StringUtility.parseSystemProperty(getText())).append("\n\n");
					// The text report is read back from the output file, so close must have run
					// before this point to flush it.
					sb.append(FileContent.getContentAsString(report));
					mm.setText(sb.toString());
				}
				// use the server mail session unless standalone or an SMTP URL is given
				Session session;
				// A standalone connector or an explicit SMTP URL uses a local SMTP client;
				// otherwise the server's mail session is used.
				if ("true".equals(System.getProperty("zenvizo.connector.standalone")) || !StringUtility.isEmpty(getSmtp()))
				{
					SmtpClient smtpClient = new SmtpClient();
					smtpClient.setUrl(getSmtp());
					session = smtpClient.getMailSession();
				}
				else
				{
					session = Manager.getInstance().getMailSession();
				}
				Message message = mm.getMimeMessage(session);
				Transport.send(message);
				if (debug) System.err.println("DirStats: mail report sent.");
				// The report file is deleted only after a successful send, so a failed send leaves
				// it on disk.
				report.delete();
			}
		}
		catch (Exception e)
		{
			System.err.println("DirStats error : ");
			e.printStackTrace();
		}
		finally
		{
			try
			{
				// A second close is harmless because of the closed flag, and any error it raises
				// is ignored.
				close();
			}
			catch(Exception e)
			{
			}
		}
	}
}
