package zenvizo.process;

import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.HeaderFooter;
import com.lowagie.text.Image;
import com.lowagie.text.List;
import com.lowagie.text.ListItem;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.html.HtmlWriter;
import com.lowagie.text.html.simpleparser.HTMLWorker;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.rtf.RtfWriter2;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.net.MalformedURLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import zenvizo.process.bpel.Activity;
import zenvizo.process.bpel.LinkedProcess;
import zenvizo.process.bpel.Notification;
import zenvizo.process.bpel.Port;
import zenvizo.process.bpel.ProcessBase;
import zenvizo.process.bpel.Scope;
import zenvizo.process.bpel.Timeout;
import zenvizo.server.deploy.runtime.Jms;
import zenvizo.server.deploy.runtime.JmsConnectionFactory;
import zenvizo.server.deploy.runtime.Resources;
import zenvizo.util.ClassVersion;
import zenvizo.util.URLParser;

@ClassVersion(date = {"12/11/2009", "02/04/2010", "11/05/2010", "23/06/2010", "28/01/2011", "25/02/2011", "11/05/2012", "11/01/2013", "18/07/2013", "15/10/2013", "21/10/2014", "17/12/2014", "21/01/2015", "03/02/2015", "04/08/2016", "20/02/2019", "14/01/2021", "17/01/2022"},
	reason = {"Data Queue port", "HprimNet port", "MessageReader / MessageWriter", "B2Noemie port", "major upgrade : all activities are processed", "add extra-doc.html at begining of document (if exists)", "handle null condition", "handle error on output port with initial=true :-/", "more details for queues + model inserted in pdf + new activities", "notification list with emails", "use of MyChunk, MyParagraph, MyPhrase in order to avoid NPE if null String in constructor", "setOutputDir()", "generates documentation for every linked-process", "bug fixed for linked-process gw", "handle URLParser exception + search for global URL resources", "add boolean generateHtml + generateRtf (default to false) + generatePdf (default true)", "correction : utilisation de ResourceBundle au lieu de zenvizo.ui.util.ResourceLoader", "add error source for processPorts()"})
public class DocGenerator {
	private zenvizo.process.bpel.Process	process;
	private ArrayList<LinkedProcess>	linkedProcess = new ArrayList<LinkedProcess>();
	private Jms	jms;
	private Resources	resources, jbresources;

	Font	font = FontFactory.getFont("Helvetica", 10, Font.NORMAL);
	Font	bold = FontFactory.getFont("Helvetica", 10, Font.BOLD);
	Font	italic = FontFactory.getFont("Helvetica", 10, Font.ITALIC);
	Font	little = FontFactory.getFont("Helvetica", 8);
	Font	bigBold = FontFactory.getFont("Helvetica", 14, Font.BOLD);
	Font	hudge = FontFactory.getFont("Helvetica", 18, Font.BOLD);

	MyParagraph		p;
	MyPhrase	ph;
	List	list;
	SimpleDateFormat	sdf, longSdf;
	File	inputDir, procFile, outputDir, mainPdfFile;
	ArrayList<Port>	initialPorts = new ArrayList<Port>();
	boolean	generateHtml, generateRtf, generatePdf = true;

	class MyChunk extends Chunk {
		MyChunk(String s) {
			super(s == null ? "" : s);
		};

		MyChunk(String s, Font font) {
			super(s == null ? "" : s, font);
		};
	}
	class MyParagraph extends Paragraph {
		MyParagraph() {
			super();
		};
		MyParagraph(String s) {
			super(s == null ? "" : s);
		};
		MyParagraph(Phrase s) {
			super(s);
		};
		MyParagraph(String s, Font font) {
			super(s == null ? "" : s, font);
		};
	}
	class MyPhrase extends Phrase {
		MyPhrase() {
			super();
		};
		MyPhrase(String s) {
			super(s == null ? "" : s);
		};
		MyPhrase(String s, Font font) {
			super(s == null ? "" : s, font);
		};
	}

	private Document createDocument(ProcessBase processBase, boolean mainProcess) throws Exception
	{
		Document document = new Document(PageSize.A4, 50, 50, 50, 50);
		String	s, fileName = "documentation";
		File	htmlout, rtfout, pdfout;

		// The main process writes to "documentation.*" and each linked process to
		// "documentation.<name>.*" in the same output directory, so names do not collide.
		if (!mainProcess)
			fileName = "documentation." + processBase.getName();

		pdfout = new File(outputDir, fileName + ".pdf");
		// mainPdfFile is remembered only for the main process. Linked-process documents do not
		// overwrite it.
		if (mainProcess)
			mainPdfFile = pdfout;

		// Each enabled format attaches its own writer to the same Document, so every element added
		// below goes to all of them.
		if (generatePdf)
			PdfWriter.getInstance(document, new FileOutputStream(pdfout));

		HtmlWriter	html = null;
		if (generateHtml)
		{
			htmlout = new File(outputDir, fileName + ".html");
			html = HtmlWriter.getInstance(document, new FileOutputStream(htmlout));
			// Images in the HTML output are resolved through viewDoc.jsp with the main process
			// name, even for linked-process documents.
			html.setImagepath("viewDoc.jsp?NAME=" + process.getName() + "&IMG=");
			html.setStandardFont(font);
		}

		if (generateRtf)
		{
			rtfout = new File(outputDir, fileName + ".rtf");
			RtfWriter2.getInstance(document, new FileOutputStream(rtfout));
		}

		document.open();

		// Both date formats fall back to ISO patterns when the resource string is missing.
		s = getString("dateFormat");
		if (s == null)
			s = "yyyy-MM-dd";
		sdf = new SimpleDateFormat(s);

		s = getString("longDateFormat");
		if (s == null)
			s = "yyyy-MM-dd HH:mm:ss";
		longSdf = new SimpleDateFormat(s);

		ph = new MyPhrase(getString("page") + " ", little);
		HeaderFooter	footer = new HeaderFooter(ph, true);
		footer.setAlignment(Element.ALIGN_CENTER);
		// The footer is set while the HTML writer is paused, so the page-number footer goes only
		// to PDF and RTF. Resume must follow, or the HTML output stops receiving elements.
		if(html != null)
			html.pause();
		document.setFooter(footer);
		if(html != null)
			html.resume();

		// The date shown is the last-modified time of the process file, not the time the document
		// was generated.
		String d = sdf.format(new java.util.Date(procFile.lastModified()));

		s = d + " - " + getString("version") + " " + process.getVersion();
		ph = new MyPhrase(s, little);
		HeaderFooter	header = new HeaderFooter(ph, false);
		header.setAlignment(Element.ALIGN_RIGHT);
		// Paused for the same reason as the footer: the date and version header is kept out of the
		// HTML output.
		if(html != null)
			html.pause();
		document.setHeader(header);
		if(html != null)
			html.resume();

		p = new MyParagraph(d, font);
		p.setAlignment(Element.ALIGN_RIGHT);
						
		document.add(p);

		p = new MyParagraph(getString("version") + " " + process.getVersion(), font);
		p.setAlignment(Element.ALIGN_RIGHT);
						
		document.add(p);
		
		s = processBase.getName();
		// Strips a four-character suffix that starts with an underscore, such as "order_001"
		// giving "order". An underscore at index 0 is left alone so the title is never emptied.
		int underscore = s.lastIndexOf('_');
		if (underscore > 0 && underscore == s.length() - 4)
			s = s.substring(0, s.length() - 4);
		p = new MyParagraph(s, hudge);
		p.setAlignment(Element.ALIGN_CENTER);
						
		document.add(p);

		if (!mainProcess)
		{
			s = process.getName();
			underscore = s.lastIndexOf('_');
			if (underscore > 0 && underscore == s.length() - 4)
				s = s.substring(0, s.length() - 4);

			p = new MyParagraph(getResourceString("processus_lie_a") + " " + s, font);
			p.setAlignment(Element.ALIGN_CENTER);
			p.setSpacingAfter(30);
							
			document.add(p);
		}
		else if (linkedProcess.size() > 0)
		{
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < linkedProcess.size(); i++)
			{
				if (i > 0)
					sb.append(", ");
				sb.append(linkedProcess.get(i).getName());
			}

			p = new MyParagraph(getResourceString("processus_lie") + " " + sb.toString(), font);
			p.setAlignment(Element.ALIGN_CENTER);
			p.setSpacingAfter(30);
							
			document.add(p);
		}
		else
			p.setSpacingAfter(30);

		// If an extra-doc.html exists in the input directory, it is parsed into the document after
		// the title and before the description.
		File	docFile = new File(inputDir, "extra-doc.html");
		if (docFile.exists())
		{
			HTMLWorker	worker = new HTMLWorker(document);
			worker.parse(new FileReader(docFile));
		}

		s = processBase.getDescription();
		if (s != null)
		{
			s = this.getDescription(s);
			p = new MyParagraph(s, italic);
			p.setAlignment(Element.ALIGN_LEFT);
			p.setSpacingAfter(20);
							
			document.add(p);
		}

		return document;
	}

	/*
	 * final steps
	 */
	private void	close(Document document) throws Exception
	{
		File	f = new File(outputDir, "model.png");
		// The process view section appears only when model.png already exists in the output
		// directory. Otherwise the document closes with no image.
		if (f.exists())
		{
			p = new MyParagraph(getString("processView"), bigBold);
			p.setAlignment(Element.ALIGN_CENTER);
			p.setSpacingBefore(20);
			p.setSpacingAfter(20);
			document.add(p);
	
			Image	png = Image.getInstance(f.getAbsolutePath());
			// Scales the image so its width equals the page's printable width minus 20 points.
			// scalePercent takes a percentage, hence the * 100. Example: A4 is 595 wide, minus
			// margins of 50 and 50 and a further 20, leaves 475; a 950-pixel image gets 50%.
			float	scaler = ((document.getPageSize().getWidth() - document.leftMargin() - document.rightMargin() - 20) / png.getWidth()) * 100;
			png.scalePercent(scaler);
			png.setAlignment(Element.ALIGN_CENTER);
			document.add(png);
		}

		// Closing the document flushes and closes every writer attached in createDocument.
		document.close();
	}

	/**
	 * On JMS specified at input/output
	 * 
	 * @param uri the Port JMS uri extracted from the BPEL
	 * @param receive when true, it's an input port, else an output port
	 * @return true if informations about JMS used by the Port
	 */
	private boolean	getJmsDestination(String uri, boolean receive)
	{
		if (resources == null)
			return false;

		if (uri.startsWith("jms:"))
			uri = uri.substring(4);
		int		hash = uri.indexOf('#');
		// This assumes the uri contains '#'. Without it, hash is -1 and substring(0, -1) throws
		// StringIndexOutOfBoundsException.
		String	fact = uri.substring(0, hash);
		String	dest = uri.substring(hash + 1);
		JmsConnectionFactory	cf[];
		Jms[]	jms = resources.getJms();

		for (int i = 0; jms != null && i < jms.length; i++)
		{
			// On ignore la définition bidon des JeeFS utilisée pour la generation
			if ("JeeFS".equals(jms[i].getName()))
				continue;

			cf = jms[i].getJmsConnectionFactory();
			if (cf != null)
				for (int j = 0; j < cf.length; j++)
				{
					if (cf[j].getName().equals(fact))
					{
						// Appends to the shared field ph, so the caller must have set ph to the
						// phrase being built for this port. It returns on the first factory whose
						// name matches.
						if (receive)
							ph.add(new MyChunk(getResourceString("reception")));
						else
							ph.add(new MyChunk(getResourceString("emission")));

						ph.add(new MyChunk(" " + getResourceString("dans_la_destination")) + " ");
						ph.add(new MyChunk(dest, bold));
						ph.add(new MyChunk(" " + getResourceString("du_jms")) + " ");
						ph.add(new MyChunk(jms[i].getName(), bold));
						return true;
					}
				}
		}

		return false;
	}

	private void	generateDocumentation(ProcessBase processBase, Document document) throws Exception
	{
		p = new MyParagraph(getString("interfacedApplication"), bigBold);
		p.setAlignment(Element.ALIGN_CENTER);
		p.setSpacingAfter(20);
		document.add(p);
		// The ports collected for a previous process must be cleared, because this method runs
		// once per document, main process and linked processes alike.
		initialPorts.clear();

		// The order here is the order of the sections in the document: ports, initial port,
		// activities, alerts, then errors, timeouts and general information.
		processPorts(document, processBase.getDefinitions().getPort());
		processInitialPort(document, processBase.getDefinitions().getPort());
		processActivities(document, processBase.getDefinitions().getPort());
		processAlerts(document);

		// *** TRAITEMENT DES ERREURS ***
		p = new MyParagraph(getResourceString("traitement_des_erreurs"), bigBold);
		p.setAlignment(Element.ALIGN_CENTER);
		p.setSpacingBefore(20);
		p.setSpacingAfter(20);

		document.add(p);

		list = new List(false, 20);
		list.setListSymbol(new MyChunk("\u2022", hudge));

		String[]	errors = process.getDisableOnError();
		Notification	notifications[] = processBase.getNotification();
		if (errors != null)
		{
			p = new MyParagraph(getResourceString("le_processus_est_desactive_en_cas_d_erreur_sur_les_activites_suivantes___") + " ", font);

			for (int i = 0; i < errors.length; i++)
			{
				// The separator is added before the blank check, so an empty entry still leaves a
				// doubled ", ".
				if (i > 0)
					p.add(new MyChunk(", "));
				String	s = errors[i];
				s = s.trim();
				if (s.length() == 0)
					continue;

				// Keeps only the activity name. For example "2-scope.Send" first loses the text up
				// to '-', then the text up to the last '.', giving "Send".
				int	min = s.indexOf( '-');
				if (min != -1)
					s = s.substring(min + 1);
	
				int	dot = s.lastIndexOf( '.');
				if (dot != -1)
					s = s.substring(dot + 1);
	
				p.add(new MyChunk(s));
			}
			p.add(new MyChunk("."));
			
			list.add(new ListItem(p));
		}

		processNotifications(processBase, list);

		// The list is added whenever either array is non-null, even if processNotifications added
		// nothing to it.
		if (errors == null && notifications == null)
			document.add(new MyParagraph(getResourceString("aucun_traitement_particulier_des_erreurs_n_est_prevu"), font));
		else
			document.add(list);

		// *** DELAIS D'EXECUTION ***
		p = new MyParagraph(getResourceString("delais_limite_d_execution"), bigBold);
		p.setAlignment(Element.ALIGN_CENTER);
		p.setSpacingBefore(20);
		p.setSpacingAfter(20);

		document.add(p);

		// A process-level timeout applies to the whole execution. Only positive for and until
		// values are written, so a timeout with both at 0 gives an empty first list item.
		Timeout[] timeout = process.getScope().getTimeout();
		String	s;

		list = new List(false, 20);
		list.setListSymbol(new MyChunk("\u2022", hudge));

		p = new MyParagraph("", font);
		if (timeout == null)
			p.add(new MyPhrase(getResourceString("aucune_limite_de_duree_generale_n_est_imposee_a_l_execution_du_processus")));
		else
			for (int i = 0; i < timeout.length; i++)
			{
				if (timeout[i].getForCondition() > 0)
				{
					p.add(new MyChunk(getResourceString("le_delai_general_d_execution_est_de_") + " " ));
					s = getDuration(timeout[i].getForCondition());
					p.add(new MyChunk(s, bold));
					p.add(new MyChunk("."));
				}

				if (timeout[i].getUntilCondition() > 0)
				{
					// Puts a space between the duration sentence and the deadline sentence when
					// both come from the same timeout.
					if (p.isEmpty() == false)
						p.add(new MyChunk(" "));
					
					p.add(new MyChunk(getResourceString("la_date_limite_d_execution_est_le_") + " " ));
					s = longSdf.format(new Date(timeout[i].getUntilCondition()));
					p.add(new MyChunk(s, bold));
					p.add(new MyChunk("."));
				}
			}

		list.add(new ListItem(p));

		Activity rcv[] = process.getReceive();
		// Counts the per-receive sentences written. When it stays 0, a single "no limit on any
		// reception" item stands in for them.
		int	line = 0;
		// getReceive() must not return null here; an empty array is fine.
		for (int ii = 0; ii < rcv.length; ii++)
		{
			Scope	scope = process.getHandlerScope(rcv[ii]);
			if (scope == null)
				continue;

			timeout = scope.getTimeout();
			if (timeout == null)
				continue;

			for (int i = 0; i < timeout.length; i++)
			{
				p = new MyParagraph();

				if (timeout[i].getForCondition() > 0)
				{
					p.add(new MyChunk(getResourceString("le_delai_de_reception_de_") + " "));
					p.add(new MyChunk(rcv[ii].getName(), bold));
					p.add(new MyChunk(getResourceString("_est_de_") + " "));
					s = getDuration(timeout[i].getForCondition());
					p.add(new MyChunk(s, bold));
					p.add(new MyChunk("."));
					line++;
				}

				if (timeout[i].getUntilCondition() > 0)
				{
					if (p.isEmpty() == false)
						p.add(new MyChunk(" "));
					
					p.add(new MyChunk(getResourceString("la_date_limite_de_reception_de_") + " "));
					p.add(new MyChunk(rcv[ii].getName(), bold));
					p.add(new MyChunk(getResourceString("_est_le_") + " " ));
					s = longSdf.format(new Date(timeout[i].getUntilCondition()));
					p.add(new MyChunk(s, bold));
					p.add(new MyChunk("."));
					line++;
				}

				// A timeout with neither a for nor an until condition adds no list item.
				if (p.isEmpty() == false)
					list.add(new ListItem(p));
			}

		}

		if (line == 0)
		{
			p =  new MyParagraph( getResourceString("aucune_limite_de_duree_n_est_imposee_a_aucune_reception"), font);
			list.add(new ListItem(p));
		}

		document.add(list);
		
		processGeneral(processBase, document);
	}

	/**
	 * global URL resources
	 */
	private URLParser	getGlobalUrlResource(String s, MalformedURLException mue)
	{
		System.err.println("can't find URL [" + s + "] : " + mue.getMessage());
		// Only a "missing protocol" error means s may be a JNDI name. In that case the matching
		// global URL resource is parsed and returned. Any other error is logged and returns null.
		if (mue.getMessage() != null && mue.getMessage().startsWith("missing protocol for URL"))
		{
			if (jbresources.getUrlResource() != null)
			{
				for (int ii = 0; ii < jbresources.getUrlResource().length; ii++)
					if (jbresources.getUrlResource()[ii].getJndiName() != null && jbresources.getUrlResource()[ii].getJndiName().equals(s))
						try {
							URLParser	up = new URLParser(jbresources.getUrlResource()[ii].getUrl());
							return up;
						}
						catch (Exception ex) {
							System.err.println("error parsing URL [" + jbresources.getUrlResource()[ii].getUrl() + "] : " + ex.getMessage());
							ex.printStackTrace();
							// The first matching JNDI name decides the result; a parse failure
							// there returns null without trying later entries.
							return null;
						}
			}
			else
				System.err.println("no global url resource defined...");
		}
		else
		{
			System.err.println("error parsing URL [" + s + "] : " + mue.getMessage());
			mue.printStackTrace();
		}

		return null;
	}

}
