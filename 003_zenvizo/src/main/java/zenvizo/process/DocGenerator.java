/*
 * Builds readable documentation of a deployed process from the XML descriptors under
 * <base>/apps/<name>/META-INF. It writes a PDF and, optionally, HTML and RTF through iText.
 * generate() calls init() to load the process, its linked processes, the JMS and resource files of
 * each process, the global resources, the plugins and the server settings. It then produces one
 * document for the main process and one for each linked process, each through createDocument,
 * generateDocumentation and close, in that order. The fields p, ph and list serve as shared
 * scratch buffers between the section methods. initializeResources replaces the resources, jeefs
 * and jms fields before each linked document.
 */
package zenvizo.process;
import com.lowagie.text.Document;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;

import java.awt.Color;
import java.io.File;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.ResourceBundle;

import zenvizo.convert.XMLJava;
import zenvizo.jms.server.conf.JmsServer;
import zenvizo.process.bpel.LinkedProcess;
import zenvizo.process.bpel.Port;
import zenvizo.server.deploy.runtime.ZenvizoEa;
import zenvizo.server.deploy.runtime.ZenvizoServer;
import zenvizo.server.deploy.runtime.Jms;
import zenvizo.server.deploy.runtime.Resources;
import zenvizo.sql.EjbDescr;
import zenvizo.tools.JnlpTools;
import zenvizo.util.ClassVersion;
import zenvizo.util.FileContent;
import zenvizo.util.FileUtility;
import com.lowagie.text.Chunk;
import com.lowagie.text.Element;
import com.lowagie.text.HeaderFooter;
import com.lowagie.text.Image;
import com.lowagie.text.List;
import com.lowagie.text.ListItem;
import com.lowagie.text.PageSize;
import com.lowagie.text.html.HtmlWriter;
import com.lowagie.text.html.simpleparser.HTMLWorker;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.rtf.RtfWriter2;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.net.MalformedURLException;
import java.util.Date;
import zenvizo.process.bpel.Activity;
import zenvizo.process.bpel.Notification;
import zenvizo.process.bpel.ProcessBase;
import zenvizo.process.bpel.Scope;
import zenvizo.process.bpel.Timeout;
import zenvizo.server.deploy.runtime.JmsConnectionFactory;
import zenvizo.util.URLParser;
import java.io.IOException;
import zenvizo.jms.gw.B2NoemieEndpointDefinition;
import zenvizo.jms.gw.DataQueueEndpointDefinition;
import zenvizo.jms.gw.GatewayDefinition;
import zenvizo.jms.gw.HprimNetEndpointDefinition;
import zenvizo.jms.gw.MailEndpointDefinition;
import zenvizo.jms.server.conf.QueueDefinition;
import zenvizo.process.bpel.Assign;
import zenvizo.process.bpel.Call;
import zenvizo.process.bpel.Debug;
import zenvizo.process.bpel.Empty;
import zenvizo.process.bpel.Execute;
import zenvizo.process.bpel.Fault;
import zenvizo.process.bpel.Grant;
import zenvizo.process.bpel.Invoke;
import zenvizo.process.bpel.Message;
import zenvizo.process.bpel.OnAlarm;
import zenvizo.process.bpel.OnMessage;
import zenvizo.process.bpel.Operation;
import zenvizo.process.bpel.Pick;
import zenvizo.process.bpel.PrincipalPermission;
import zenvizo.process.bpel.Receive;
import zenvizo.process.bpel.Terminate;
import zenvizo.process.bpel.Throw;
import zenvizo.process.bpel.Trace;
import zenvizo.process.bpel.Transform;
import zenvizo.process.bpel.Value;
import zenvizo.process.bpel.Wait;
import zenvizo.server.deploy.ConfigProperty;
import zenvizo.server.deploy.runtime.JmsDestination;
import zenvizo.util.DateUtil;
import zenvizo.util.StringUtility;
import zenvizo.process.bpel.BamReporter;
import zenvizo.process.bpel.BiReporter;
import zenvizo.process.bpel.ExecutionReporter;
import zenvizo.process.bpel.ReporterDefinition;
import zenvizo.process.bpel.Alert;
import zenvizo.process.bpel.CaseBranch;
import zenvizo.process.bpel.Flow;
import zenvizo.process.bpel.ForEach;
import zenvizo.process.bpel.If;
import zenvizo.process.bpel.Otherwise;
import zenvizo.process.bpel.RepeatUntil;
import zenvizo.process.bpel.Sequence;
import zenvizo.process.bpel.Switch;
import zenvizo.process.bpel.While;
import java.util.Map;
import zenvizo.server.deploy.runtime.JdbcSource;
import zenvizo.jms.gw.FtpEndpointDefinition;
import zenvizo.jms.gw.SmbEndpointDefinition;
import com.lowagie.text.DocumentException;
import java.util.Iterator;
import java.util.TreeMap;
import zenvizo.tools.SimpleExecutor;

/**
 * A partir du descripteur de processus (process.xml + resources.xml),
 * cette classe génère une documentation en PDF, HTML ou texte Word 
 * au format RTF.
 **/
@ClassVersion(
	date={
			"12/11/2009",
			"02/04/2010",
			"11/05/2010",
			"23/06/2010",
			"28/01/2011",
			"25/02/2011",
			"11/05/2012",
			"11/01/2013",
			"18/07/2013",
			"15/10/2013",
			"21/10/2014",
			"17/12/2014",
			"21/01/2015",
			"03/02/2015",
			"04/08/2016",
			"20/02/2019",
			"14/01/2021",
			"17/01/2022",
			},

	reason={ 	
			"Data Queue port",				
			"HprimNet port",
			"MessageReader / MessageWriter",
			"B2Noemie port",
			"major upgrade : all activities are processed",
			"add extra-doc.html at begining of document (if exists)", 
			"handle null condition",
			"handle error on output port with initial=true :-/",
			"more details for queues + model inserted in pdf + new activities",
			"notification list with emails", 
			"use of MyChunk, MyParagraph, MyPhrase in order to avoid NPE if null String in constructor", 
			"setOutputDir()",
			"generates documentation for every linked-process",
			"bug fixed for linked-process gw",
			"handle URLParser exception + search for global URL resources",
			"add boolean generateHtml + generateRtf (default to false) + generatePdf (default true)", 
			"correction : utilisation de ResourceBundle au lieu de zenvizo.ui.util.ResourceLoader",
			"add error source for processPorts()",
			}
)
public class DocGenerator {

	// Loaded once for the JVM default locale when the class is initialised. getString looks keys
	// up with a "DocGenerator." prefix, while getResourceString uses the key as written. If the
	// bundle cannot be found, getBundle throws MissingResourceException and the class cannot be
	// initialised at all.
	static ResourceBundle resBundle = ResourceBundle.getBundle("zenvizo.process.docgenerator", Locale.getDefault());
		
	// Paragraph that turns a null text into the empty string before it reaches the iText
	// constructor, so values read from the descriptors can be passed straight in. The Phrase-based
	// constructor passes its argument through unchanged. Because this is an inner class, it can
	// only be created from a DocGenerator instance.
	class MyParagraph extends Paragraph {
		MyParagraph() { super(); }
		MyParagraph(String s) { 
			super(s == null ? "" : s);
		}
		MyParagraph(Phrase s) { super(s); }
		MyParagraph(String s, Font font) { 
			super(s == null ? "" : s, font); 
		}
	}
	
	// Phrase counterpart of MyParagraph: a null string becomes "" whether or not a font is given.
	// Most text built by this class goes through MyPhrase and MyChunk, so a missing name,
	// description or URL produces an empty run of text rather than an exception from iText.
	class MyPhrase extends Phrase {
		MyPhrase() { super(); }
		MyPhrase(String s) { 
			super(s == null ? "" : s);
		}
		MyPhrase(String s, Font font) { 
			super(s == null ? "" : s, font); 
		}
	}

	// Main process, parsed from process.xml by init. It stays null when process.xml is absent, and
	// generate then stops early. Many sections read it directly, including the version, receives,
	// timeouts, definitions and scope, even while a linked-process document is being written.
	private zenvizo.process.bpel.Process process;
	// Holds one LinkedProcess for each linkedProcess.*.xml file found in the input directory, in
	// the order File.list returned the names. Each entry's loaded name, not its file name, selects
	// the jeefs.<name>.xml and resources.<name>.xml files and names the documentation.<name>
	// output files.
	private ArrayList<LinkedProcess> linkedProcess = new ArrayList<LinkedProcess>();
	// Server configuration read from <base>/conf/server.xml. Only its Tomcat HTTP port is used, to
	// build the URLs of web-service ports.
	ZenvizoServer jbserver;
	// JMS server definition for the document being built. It comes from jeefs.xml for the main
	// process and is replaced by jeefs.<link>.xml before each linked document. Queue and gateway
	// definitions are looked up in it.
	private JmsServer jeefs;
	// le premier (si plusieurs)
	private JmsServer initialJeefs;
	// The Jms entry named "JeeFS" in the current resources file. It maps a destination name taken
	// from a port URI to the queue definition holding the directory path. getJmsDestination skips
	// this same entry when it searches for a real connection factory.
	private Jms jms;
	// Resources for the current document: resources.xml for the main process, resources.<link>.xml
	// for a linked one. getDataBase searches it before the global resources.
	private Resources resources;
	// Global resources from <base>/conf/resources.xml, loaded once by init. They supply URL
	// resources for names that are not URLs (getGlobalUrlResource, processNotifications) and the
	// fallback JDBC sources used by getDataBase.
	private Resources jbresources;
	// Plugin catalogue from <zenvizo.home>/business-resources/plugins/plugins.xml. If loading
	// fails it stays null. Every plugin display-name lookup runs inside a try block, so the plugin
	// name is then shown as empty.
	private Resources plugins;
	// Deployment descriptor read from zenvizo-ea.xml. The service location of the first EJB of the
	// first jar of the first application is used to build the URL on which a web-service port is
	// called.
	private ZenvizoEa jeebopea;

	// Host written into generated web-service URLs. It is set with -h on the command line and is
	// localhost otherwise.
	private String zenvizoHost = "localhost";
	// Root directory that holds apps/ and conf/. When it is not set through setZenvizoBase or -d,
	// init takes it from the zenvizo.base system property.
	private String zenvizoBase;
	// Name of the process directory under <base>/apps. It must be set before generate, because
	// init builds every input path from it.
	private String processName;
	// Output directory name, used only when outputDir is null. main sets it to ".", so the command
	// line writes to the working directory unless -o is given.
	private String outputName;

	// Single XML-to-object converter reused for every descriptor this class reads through it:
	// resources, plugins, zenvizo-ea and the generate.xml files.
	private XMLJava x2j = new XMLJava();
	
	// Cache of parsed generate.xml descriptors keyed by the port's path, shared by processPorts
	// and getActivityDocumentation across all documents. EJB ports with the same path reuse one
	// parsed descriptor. The SQL wrapper branch of processPorts parses its file without this
	// cache.
	private HashMap<String, EjbDescr> ejbdescr = new HashMap<String, EjbDescr>();
	
	// Base fonts: 10 pt Helvetica in normal, bold, italic and bold italic for body text; 8 pt for
	// the header and footer; 14 pt bold for section titles; 18 pt bold for the document title and
	// the large bullet symbols.
	Font font = FontFactory.getFont("Helvetica", 10, Font.NORMAL);
	Font bold = FontFactory.getFont("Helvetica", 10, Font.BOLD);
	Font italic = FontFactory.getFont("Helvetica", 10, Font.ITALIC);
	Font bolditalic = FontFactory.getFont("Helvetica", 10, Font.BOLDITALIC);
	Font little = FontFactory.getFont("Helvetica", 8);
	Font bigBold = FontFactory.getFont("Helvetica", 14, Font.BOLD);
	Font hudge = FontFactory.getFont("Helvetica", 18, Font.BOLD);
	
	// Blue used for the 8 pt Courier font that prints the Java code of an Execute activity, and
	// for italicBlue.
	Color blue = new Color(0, 0, 255);
	Font code = FontFactory.getFont("Courier", 8, blue);
	// The green fonts mark commented-out activities and scopes, and Empty activities.
	// setCommentColor rebuilds all four. Written as a colour string, this green (71, 131, 101) is
	// "#478365".
	Color green = new Color(71, 131, 101);
	Font fontComment = FontFactory.getFont("Helvetica", 10, Font.NORMAL, green);
	Font boldComment = FontFactory.getFont("Helvetica", 10, Font.BOLD, green);
	Font italicComment = FontFactory.getFont("Helvetica", 10, Font.ITALIC, green);
	Font bolditalicComment = FontFactory.getFont("Helvetica", 10, Font.BOLDITALIC, green);
	// The red fonts mark content inside fault handlers. setErrorColor rebuilds the four error
	// fonts but leaves italicRed, which processNotifications uses to flag an address resolved from
	// a URL resource; italicBlue flags an address taken from a config parameter.
	Color red = new Color(255, 0, 0);
	Font fontError = FontFactory.getFont("Helvetica", 10, Font.NORMAL, red);
	Font boldError = FontFactory.getFont("Helvetica", 10, Font.BOLD, red);
	Font italicError = FontFactory.getFont("Helvetica", 10, Font.ITALIC, red);
	Font bolditalicError = FontFactory.getFont("Helvetica", 10, Font.BOLDITALIC, red);
	Font italicRed = FontFactory.getFont("Helvetica", 10, Font.ITALIC, red);
	Font italicBlue = FontFactory.getFont("Helvetica", 10, Font.ITALIC, blue);
	
	// Fonts for the activity type label and the activity name in the data-flow tree.
	// setActivityNameColor and setActivityTypeColor replace them.
	Color activityNameColor = new Color(0, 0, 255);
	Font activityNameFont = FontFactory.getFont("Helvetica", 10, Font.BOLD, activityNameColor);
	Color activityTypeColor = new Color(82, 40, 106);
	Font activityTypeFont = FontFactory.getFont("Helvetica", 10, Font.BOLD, activityTypeColor);
	// Condition labels use conditionFont1 (bold) and condition expressions use conditionFont2
	// (italic), for Switch branches, If, While and RepeatUntil. setConditionColor replaces both.
	Color conditionColor = new Color(139, 69, 0);
	Font conditionFont1 = FontFactory.getFont("Helvetica", 10, Font.BOLD, conditionColor);
	Font conditionFont2 = FontFactory.getFont("Helvetica", 10, Font.ITALIC, conditionColor);
		
	// Scratch objects shared between methods instead of being passed as arguments; each section
	// method reassigns p, ph and list before use. getJmsDestination appends to ph, so its caller
	// must first set ph to the phrase being built.
	MyParagraph p;
	MyPhrase ph;
	com.lowagie.text.List list;
	
	// Date formats created by createDocument from the dateFormat and longDateFormat bundle keys.
	// sdf formats the header date and longSdf formats absolute timeout dates. Both are null until
	// the first document is created.
	SimpleDateFormat sdf;
	SimpleDateFormat longSdf;

	// inputDir is <base>/apps/<name>/META-INF and holds process.xml, the linked-process, jeefs,
	// resources and zenvizo-ea files and extra-doc.html. outputDir receives the documents, and
	// close also looks there for model.png.
	File inputDir;
	File procFile;
	File outputDir;
	// File of the main PDF. createDocument records it even when PDF output is switched off; main
	// prints it and passes it to the viewer command.
	File mainPdfFile;
	
	// True when the default locale is exactly fr or fr_FR. It selects a day-first date pattern for
	// Wait timeouts and for timer start dates.
	boolean french;

	// Ports that start the process for the document being built. The list is cleared at the start
	// of generateDocumentation, filled by processPorts from isInitial(), then extended by
	// processInitialPort with the other ports of a pick.
	ArrayList<Port> initialPorts = new ArrayList<Port>();
	
	// Set by -debug. It adds progress traces on stderr, prints the stack trace of a failed linked
	// document, and makes getString return "[ key ]" for a missing key.
	boolean debug;

	// Output formats. Every enabled writer is attached to the same iText Document, so one pass of
	// the section methods feeds all formats. PDF is on by default; HTML and RTF are off.
	boolean generateHtml;
	boolean generateRtf;
	boolean generatePdf = true;

	public void setProcessName(String s) {
		processName = s;
	}

	public void setZenvizoBase(String s) {
		zenvizoBase = s;
	}

	public void setZenvizoHost(String s) {
		zenvizoHost = s;
	}

	// Replaces the four comment fonts with the given colour. It must run before generate, because
	// a font is captured in each chunk as the chunk is built. A malformed colour string makes
	// parseColor throw.
	public void setCommentColor(String c) {
		Color col = parseColor(c);
		fontComment = FontFactory.getFont("Helvetica", 10, Font.NORMAL, col);
		boldComment = FontFactory.getFont("Helvetica", 10, Font.BOLD, col);
		italicComment = FontFactory.getFont("Helvetica", 10, Font.ITALIC, col);
		bolditalicComment = FontFactory.getFont("Helvetica", 10, Font.BOLDITALIC, col);
	}

	// Replaces the four error fonts used for fault-handler content; italicRed keeps its original
	// red.
	public void setErrorColor(String c) {
		Color col = parseColor(c);
		fontError = FontFactory.getFont("Helvetica", 10, Font.NORMAL, col);
		boldError = FontFactory.getFont("Helvetica", 10, Font.BOLD, col);
		italicError = FontFactory.getFont("Helvetica", 10, Font.ITALIC, col);
		bolditalicError = FontFactory.getFont("Helvetica", 10, Font.BOLDITALIC, col);
	}

	public void setActivityTypeColor(String c) {
		activityTypeFont = FontFactory.getFont("Helvetica", 10, Font.BOLD, parseColor(c));
	}

	public void setActivityNameColor(String c) {
		activityNameFont = FontFactory.getFont("Helvetica", 10, Font.BOLD, parseColor(c));
	}

	// Both condition fonts take the same colour; parseColor is called once for each.
	public void setConditionColor(String c) {
		conditionFont1 = FontFactory.getFont("Helvetica", 10, Font.BOLD, parseColor(c));
		conditionFont2 = FontFactory.getFont("Helvetica", 10, Font.ITALIC, parseColor(c));
	}

	public File getOutputDir() {
		return outputDir;
	}

	// When set, init creates the directory if needed, and it takes priority over both outputName
	// and the input directory.
	public void setOutputDir(File outputDir) {
		this.outputDir = outputDir;
	}

	public void setGenerateHtml(boolean generateHtml) {
		this.generateHtml = generateHtml;
	}

	public void setGenerateRtf(boolean generateRtf) {
		this.generateRtf = generateRtf;
	}
	
	// PDF output can be switched off; mainPdfFile is still computed, so main can print a path.
	public void setGeneratePdf(boolean generatePdf) {
		this.generatePdf = generatePdf;
	}

	// couleur au format "#RRGGBB" ou "RRGGBB"
	private Color parseColor(String c) {
		// The optional leading '#' is dropped, then characters 0-1, 2-3 and 4-5 are read as hex:
		// "#478365" gives 71, 131 and 101, the default comment green. Characters after the sixth
		// are ignored. Fewer than six characters make substring throw, and non-hex digits make
		// parseInt throw.
		if(c.startsWith("#"))
			c = c.substring(1);
		int r = Integer.parseInt(c.substring(0, 2), 16);
		int v = Integer.parseInt(c.substring(2, 4), 16);
		int b = Integer.parseInt(c.substring(4, 6), 16);
		return new Color(r, v, b);
	}

	// Entry point. init loads all descriptors, then the main document is written and closed before
	// any linked document is started. An exception while writing the main document propagates to
	// the caller, whereas a failing linked document is skipped and reported only when debug is on.
	public void generate() throws Exception {
		Locale locale = Locale.getDefault();
		// Locale.equals compares language, country and variant, so fr_CA or fr_BE leave french
		// false; only fr and fr_FR set it. Once set, the flag is never reset to false on this
		// instance.
		if(Locale.FRANCE.equals(locale) || Locale.FRENCH.equals(locale))
			french = true;
		
		if(debug)
			System.err.println("calling init...");
		init();
		// init leaves process null when process.xml is missing, so nothing is written in that
		// case.
		if(process == null)
			return;
				
		if(debug)
			System.err.println("creating main documentation...");
		// The main document is named documentation.* and fixes mainPdfFile. close must follow
		// generateDocumentation, because it appends the model image and then closes every writer.
		Document document = createDocument(process, true);
		generateDocumentation(process, document);
		close(document);
		if(debug)
			System.err.println("main documentation created.");

		// Each linked process gets its own try block, so one broken set of linked files does not
		// stop the others. Resources and jeefs are reloaded first because every section method
		// reads them from fields; after the loop, those fields hold the values of the last linked
		// process that was loaded.
		for(int i = 0; i < linkedProcess.size(); i++) {
			try {
				if(debug)
					System.err.println("creating documentation for link "+linkedProcess.get(i).getName()+"...");
				// Must run before createDocument, because the document sections read jeefs,
				// resources and jms, which this call replaces with the linked process's files.
				initializeResources(linkedProcess.get(i).getName());
				document = createDocument(linkedProcess.get(i), false);
				generateDocumentation(linkedProcess.get(i), document);
				close(document);
				if(debug)
					System.err.println("documentation for link "+linkedProcess.get(i).getName()+" created.");
			}
			catch(Exception e) {
				if(debug) {
					System.err.println("documentation for link "+linkedProcess.get(i).getName()+" failed:");
					e.printStackTrace();
				}
			}
		}		
	}

	/**
	 * initialisation
	 * 	lecture de "process.xml"
	 * 	lecture de "resources.xml"
	 * 	lecture de "jeefs.xml"
	 * 
	 * @throws Exception
	 */
	private void init() throws Exception {
		// An explicitly set base takes priority over the "zenvizo.base" system property. If neither
		// is set, the path below begins with "null".
		if(zenvizoBase == null) 
			zenvizoBase = System.getProperty("zenvizo.base");
		
		// répertoire d'entrée
		StringBuilder sb = new StringBuilder(zenvizoBase);
		// The input directory is <base>/apps/<processName>/META-INF; for example, base /srv/z and
		// name Orders give /srv/z/apps/Orders/META-INF.
		sb.append(File.separatorChar).append("apps");
		sb.append(File.separatorChar).append(processName);
		sb.append(File.separatorChar).append("META-INF");
		this.inputDir = new File(sb.toString());
		
		procFile = new File(inputDir, "process.xml");
		// Without process.xml, init returns early and leaves process and outputDir unset.
		// generate() then stops without building any document.
		if(!procFile.exists()) {
			System.err.println("\tnot a process...");
			return;
		}
			

		// lecture du process.xml
		String xml = new String(FileContent.getContent(procFile));		
		// process.xml is decoded with the platform default charset and parsed into the main
		// process model.
		process = new zenvizo.process.bpel.Process();
		process.load(xml);
		
		// lecture des linked process (le cas échéant)
		String[] linked = inputDir.list(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				// Accepts names such as linkedProcess.Billing.xml. The filter only checks the
				// prefix and suffix, so linkedProcess.xml itself also matches. File.list returns
				// null when inputDir cannot be listed, which is why the loop below first checks
				// for null.
				return name.startsWith("linkedProcess.") && name.endsWith(".xml");
			}
			
		});
		if(linked != null) {
			for (int i = 0; i < linked.length; i++) {
				File f = new File(inputDir, linked[i]);
				xml = FileContent.getContentAsString(f);
				// The name inside the loaded linked process, not the file name, is what later
				// selects its jeefs and resources files.
				LinkedProcess lp = new LinkedProcess();
				lp.load(xml);
				linkedProcess.add(lp);
			}
		}
		
		// initialisation de l'environnement
		initializeResources(null);
		
		// récupération des plugins
		try {
			// In a JNLP environment, plugins.xml is first fetched from the server into
			// business-resources/plugins. A failed download is ignored, so any local copy is still
			// read below.
			if(JnlpTools.isJnlpEnvironment()) {
				try {
					String baseUrl = "business-resources/plugins";
					String basePath = baseUrl.replace('/', File.separatorChar);
					JnlpTools.getFileFromServer(basePath, baseUrl, "plugins.xml");
				}
				catch(Exception e) {}
			}
			// Any failure while building the path or reading plugins.xml, including an unset
			// zenvizo.home property, is printed and leaves plugins null. The later plugin lookups
			// catch the resulting exception.
			StringBuilder sb2 = new StringBuilder(System.getProperty("zenvizo.home"));
			sb2.append(File.separatorChar).append("business-resources");
			sb2.append(File.separatorChar).append("plugins");
			sb2.append(File.separatorChar).append("plugins.xml");
			plugins = (Resources) x2j.convert(new String(FileContent.getContent(new File(sb2.toString()))), new Resources());
		}
		catch(Exception e) {
			e.printStackTrace();
		}

		// lecture des informations ZENVIZO-EA
		File f = new File(inputDir, "zenvizo-ea.xml");
		// Unlike plugins.xml, a missing zenvizo-ea.xml, server.xml or conf/resources.xml makes init
		// throw.
		xml = new String(FileContent.getContent(f));
		// Converted into the deployment descriptor whose first service location is used for
		// web-service URLs.
		jeebopea = (ZenvizoEa) x2j.convert(xml, new ZenvizoEa());
		
		// lecture des informations ZENVIZO-SERVER
		StringBuilder sb3 = new StringBuilder(zenvizoBase);
		// server.xml is read through ZenvizoServer.configure, which takes a path string rather
		// than file content.
		sb3.append(File.separatorChar).append("conf");
		sb3.append(File.separatorChar).append("server.xml");
		jbserver = new ZenvizoServer();
		jbserver.configure( sb3.toString());
		
		// lecture des informations ZENVIZO-RESOURCES
		StringBuilder sb2 = new StringBuilder(zenvizoBase);
		sb2.append(File.separatorChar).append("conf");
		sb2.append(File.separatorChar).append("resources.xml");
		xml = new String(FileContent.getContent(sb2.toString()));
		jbresources = (Resources) x2j.convert(xml, new Resources());

		// définition du répertoire de sortie
		if(this.outputDir != null) {
			// Output directory priority: an explicit outputDir, then outputName, then the input
			// directory itself. The first two are created with mkdirs when absent.
			if(!outputDir.exists())
				outputDir.mkdirs();
		}
		else if(this.outputName != null) {
			this.outputDir = new File(outputName);
			if(!outputDir.exists())
				outputDir.mkdirs();
		}
		else
			this.outputDir = this.inputDir;
	}

	/**
	 * initialisation des informations principales
	 * 	- "resources.xml" (ou celui d'un linked process)
	 * 	- "jeefs.xml" (ou celui d'un linked process)
	 * 
	 * @param link
	 * @throws Exception
	 */
	private void initializeResources(String link) throws Exception {
		// Loads the JMS server and resources for one document. A null link means the main process:
		// jeefs.xml and resources.xml are read and initialJeefs is recorded. A link name L selects
		// jeefs.L.xml and resources.L.xml instead. A missing file makes FileContent throw, which
		// aborts that document.
		if(debug)
			System.err.println("initializeResources("+link+")");
		
		// lecture des JMS
	    String jeefsName = "jeefs.xml";
	    // Example: link Billing reads jeefs.Billing.xml from the same META-INF directory.
	    if(link != null) 
	    	jeefsName = "jeefs."+link+".xml";
		File f = new File(inputDir, jeefsName);
		String xml = new String(FileContent.getContent(f));
		jeefs = (JmsServer) FileUtility.FromXml(xml, new JmsServer());
		 	
		// lecture des actions ZENVIZO
		String resourceName = "resources.xml";
		// The else branch runs only for the main process, so initialJeefs is never overwritten by
		// a linked process's definitions.
		if(link != null)
			resourceName = "resources."+link+".xml";
		else 
			initialJeefs = jeefs;
		f = new File(inputDir, resourceName);
	    xml = new String(FileContent.getContent(f));
    	resources = (Resources) x2j.convert(xml, new Resources());
		// Picks the Jms entry named JeeFS from the freshly loaded resources; destination names
		// taken from port URIs are resolved against it.
		jms = resources.getJms("JeeFS");
	    // The debug listing of known destinations and gateways helps match the names used in port
	    // URIs and gateway prefixes.
	    if(debug) {
	    	if(jms.getJmsDestination() != null) {
		    	System.err.println("list of jms destination :");
		    	for (int i = 0; i < jms.getJmsDestination().length; i++) 
		    		System.err.println("\t"+i+"=["+jms.getJmsDestination()[i].getName()+"]");
	    	}
		    if(jeefs.getGatewayDefinition() != null) {
		    	System.err.println("list of jms gw :");
		    	for (int i = 0; i < jeefs.getGatewayDefinition().length; i++) 
		    		System.err.println("\t"+i+"=["+jeefs.getGatewayDefinition()[i].getName()+"]");
		    }
	    }
	 }

	// Chunk counterpart of MyParagraph: a null string becomes "", so optional descriptor values
	// can be written directly.
	class MyChunk extends Chunk {
		MyChunk(String s) {
			super(s == null ? "" : s);
		};

		MyChunk(String s, Font font) {
			super(s == null ? "" : s, font);
		};
	}

	// Creates the iText document on A4 with 50 pt margins, attaches the enabled writers and opens
	// it. It then writes the opening block: date, version, title, link information, the optional
	// extra-doc.html and the description. The caller adds the sections and then calls close.
	private Document createDocument(ProcessBase processBase, boolean mainProcess) throws Exception
	{
		Document document = new Document(PageSize.A4, 50, 50, 50, 50);
		String	s, fileName = "documentation";
		File	htmlout, rtfout, pdfout;

		// Linked documents are named documentation.<linked name>.pdf, .html or .rtf, so they sit
		// next to the main documentation files without overwriting them.
		if (!mainProcess)
			fileName = "documentation." + processBase.getName();

		// The PDF file is computed whether or not PDF output is enabled, so mainPdfFile points at
		// the expected main path in every case.
		pdfout = new File(outputDir, fileName + ".pdf");
		if (mainProcess)
			mainPdfFile = pdfout;

		if (generatePdf)
			PdfWriter.getInstance(document, new FileOutputStream(pdfout));

		HtmlWriter	html = null;
		if (generateHtml)
		{
			htmlout = new File(outputDir, fileName + ".html");
			html = HtmlWriter.getInstance(document, new FileOutputStream(htmlout));
			// Image references in the HTML get the prefix viewDoc.jsp?NAME=<main process
			// name>&IMG=, which uses the main process name even for a linked document.
			html.setImagepath("viewDoc.jsp?NAME=" + process.getName() + "&IMG=");
			html.setStandardFont(font);
		}

		if (generateRtf)
		{
			rtfout = new File(outputDir, fileName + ".rtf");
			RtfWriter2.getInstance(document, new FileOutputStream(rtfout));
		}

		// The document is opened only after all writers are attached, so each writer receives the
		// whole content.
		document.open();

		// Date patterns come from the bundle. sdf formats the process file date in the header and
		// first line; longSdf formats absolute timeout dates in the time-limit section.
		s = getString("dateFormat");
		if (s == null)
			s = "yyyy-MM-dd";
		sdf = new SimpleDateFormat(s);

		s = getString("longDateFormat");
		if (s == null)
			s = "yyyy-MM-dd HH:mm:ss";
		longSdf = new SimpleDateFormat(s);

		// The footer is the translated word for "page" followed by a space. HeaderFooter with true
		// appends the page number, and the footer is centred.
		ph = new MyPhrase(getString("page") + " ", little);
		HeaderFooter	footer = new HeaderFooter(ph, true);
		footer.setAlignment(Element.ALIGN_CENTER);
		// The HTML writer is paused while the footer is registered and resumed right after; the
		// header below gets the same treatment.
		if(html != null)
			html.pause();
		document.setFooter(footer);
		if(html != null)
			html.resume();

		// The header date is the last-modified time of the main process.xml, also for linked
		// documents. It is combined with the version as "<date> - <version label> <version>",
		// right-aligned and without a page number.
		String d = sdf.format(new java.util.Date(procFile.lastModified()));

		s = d + " - " + getString("version") + " " + process.getVersion();
		ph = new MyPhrase(s, little);
		HeaderFooter	header = new HeaderFooter(ph, false);
		header.setAlignment(Element.ALIGN_RIGHT);
		if(html != null)
			html.pause();
		document.setHeader(header);
		if(html != null)
			html.resume();

		// The date and version are repeated as right-aligned lines at the top of the first page.
		p = new MyParagraph(d, font);
		p.setAlignment(Element.ALIGN_RIGHT);
						
		document.add(p);

		p = new MyParagraph(getString("version") + " " + process.getVersion(), font);
		p.setAlignment(Element.ALIGN_RIGHT);
						
		document.add(p);
		
		// A trailing three-character suffix after an underscore is removed from the title. For
		// Orders_001, the last '_' is at index 6 and the length is 10; since 10 - 4 = 6, the title
		// becomes Orders. A name starting with '_', or with a shorter or longer suffix, is kept
		// whole.
		s = processBase.getName();
		int underscore = s.lastIndexOf('_');
		if (underscore > 0 && underscore == s.length() - 4)
			s = s.substring(0, s.length() - 4);
		p = new MyParagraph(s, hudge);
		p.setAlignment(Element.ALIGN_CENTER);
						
		document.add(p);

		// A linked document states which main process it belongs to, with the same suffix
		// trimming. The main document instead lists every linked process name, separated by
		// commas.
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
			// Example: linked processes A and B give "<processus_lie> A, B".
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

		// An optional extra-doc.html in the input directory is parsed by iText's HTMLWorker and
		// added right after the title block, before the process description.
		File	docFile = new File(inputDir, "extra-doc.html");
		if (docFile.exists())
		{
			HTMLWorker	worker = new HTMLWorker(document);
			worker.parse(new FileReader(docFile));
		}

		// Descriptions go through getDescription and are written in italics with 20 pt of space
		// after.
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
		// If the output directory contains model.png, a process-view section is added with the
		// image scaled to the usable page width minus 20 pt. On A4 (595 pt) with 50 pt margins
		// that width is 475 pt, so a 950-pixel-wide image is scaled to 50 percent. Closing the
		// document then finishes every attached writer.
		File	f = new File(outputDir, "model.png");
		if (f.exists())
		{
			p = new MyParagraph(getString("processView"), bigBold);
			p.setAlignment(Element.ALIGN_CENTER);
			p.setSpacingBefore(20);
			p.setSpacingAfter(20);
			document.add(p);
	
			Image	png = Image.getInstance(f.getAbsolutePath());
			float	scaler = ((document.getPageSize().getWidth() - document.leftMargin() - document.rightMargin() - 20) / png.getWidth()) * 100;
			png.scalePercent(scaler);
			png.setAlignment(Element.ALIGN_CENTER);
			document.add(png);
		}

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
		// Appends to the shared ph a sentence naming the JMS server and destination behind a port
		// URI, and returns whether one was found. The URI form is [jms:]factory#destination:
		// jms:OrdersCF#OrdersIn gives factory OrdersCF and destination OrdersIn. Every Jms entry
		// except JeeFS is scanned, and the first connection factory with that name wins.
		if (resources == null)
			return false;

		// The jms: prefix is optional in the URI passed in; it is stripped before the split at
		// '#'.
		if (uri.startsWith("jms:"))
			uri = uri.substring(4);
		int		hash = uri.indexOf('#');
		// A uri without '#' names no connection factory, so no JMS information is given for it.
		if (hash == -1)
			return false;
		String	fact = uri.substring(0, hash);
		String	dest = uri.substring(hash + 1);
		JmsConnectionFactory	cf[];
		Jms[]	jms = resources.getJms();

		// jms here is a local array that shadows the field of the same name.
		for (int i = 0; jms != null && i < jms.length; i++)
		{
			// On ignore la définition bidon des JeeFS utilisée pour la generation
			if ("JeeFS".equals(jms[i].getName()))
				continue;

			// Connection factories are compared by exact name with the text before '#'.
			cf = jms[i].getJmsConnectionFactory();
			if (cf != null)
				for (int j = 0; j < cf.length; j++)
				{
					if (cf[j].getName().equals(fact))
					{
						// receive selects the reception or emission wording, matching the port
						// direction that processPorts passes in.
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

	// Writes the body of one document in a fixed order: interfaced applications (ports), process
	// start, data flow, alerts, error handling, execution time limits and general characteristics.
	// initialPorts is cleared first because processPorts refills it and processInitialPort reads
	// it.
	private void	generateDocumentation(ProcessBase processBase, Document document) throws Exception
	{
		p = new MyParagraph(getString("interfacedApplication"), bigBold);
		p.setAlignment(Element.ALIGN_CENTER);
		p.setSpacingAfter(20);
		document.add(p);
		initialPorts.clear();

		// processPorts must run before processInitialPort, because it is what records the initial
		// ports. Both receive the ports of the document's own definitions.
		processPorts(document, processBase.getDefinitions().getPort());
		processInitialPort(document, processBase.getDefinitions().getPort());
		processActivities(document, processBase.getDefinitions().getPort());
		// Alerts are taken from the main process scope, because processAlerts reads the process
		// field.
		processAlerts(document);

		// *** TRAITEMENT DES ERREURS ***
		p = new MyParagraph(getResourceString("traitement_des_erreurs"), bigBold);
		p.setAlignment(Element.ALIGN_CENTER);
		p.setSpacingBefore(20);
		p.setSpacingAfter(20);

		document.add(p);

		// Error-handling bullets use the large 18 pt bullet, like the other summary lists.
		list = new List(false, 20);
		list.setListSymbol(new MyChunk("\u2022", hudge));

		// The activities that disable the process are read from the main process. Each entry is
		// trimmed, the text up to the first '-' is dropped, then the text up to the last '.'. So "
		// 3-Main.Scope.invokeStock " is shown as invokeStock.
		String[]	errors = process.getDisableOnError();
		Notification	notifications[] = processBase.getNotification();
		if (errors != null)
		{
			p = new MyParagraph(getResourceString("le_processus_est_desactive_en_cas_d_erreur_sur_les_activites_suivantes___") + " ", font);

			for (int i = 0; i < errors.length; i++)
			{
				if (i > 0)
					p.add(new MyChunk(", "));
				String	s = errors[i];
				s = s.trim();
				if (s.length() == 0)
					continue;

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

		// Notification recipients become a further item of the same list. The list is added only
		// when disable-on-error entries or notifications exist; otherwise a single sentence says
		// that no particular error handling is configured.
		processNotifications(processBase, list);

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

		// General limits come from the main scope's timeouts. forCondition is a duration in
		// milliseconds rendered by getDuration; untilCondition is an absolute epoch time rendered
		// with longSdf. Zero or negative values are not shown. The sentences for all timeouts go
		// into one paragraph, separated by spaces.
		Timeout[] timeout = process.getScope().getTimeout();
		String	s;

		// A fresh list is built for the time limits. Its first item is the general-limit
		// paragraph, added whether or not any positive value was written into it.
		list = new List(false, 20);
		list.setListSymbol(new MyChunk("\u2022", hudge));

		p = new MyParagraph("", font);
		if (timeout == null)
			p.add(new MyPhrase(getResourceString("aucune_limite_de_duree_generale_n_est_imposee_a_l_execution_du_processus")));
		else
			for (int i = 0; i < timeout.length; i++)
			{
				// Example: a forCondition of 7200000 ms is rendered as 2 followed by the bundle's
				// hour word plus s.
				if (timeout[i].getForCondition() > 0)
				{
					p.add(new MyChunk(getResourceString("le_delai_general_d_execution_est_de_") + " " ));
					s = getDuration(timeout[i].getForCondition());
					p.add(new MyChunk(s, bold));
					p.add(new MyChunk("."));
				}

				if (timeout[i].getUntilCondition() > 0)
				{
					// A space separates the deadline sentence from a preceding duration sentence
					// in the same paragraph.
					if (p.isEmpty() == false)
						p.add(new MyChunk(" "));
					
					p.add(new MyChunk(getResourceString("la_date_limite_d_execution_est_le_") + " " ));
					s = longSdf.format(new Date(timeout[i].getUntilCondition()));
					p.add(new MyChunk(s, bold));
					p.add(new MyChunk("."));
				}
			}

		list.add(new ListItem(p));

		// Reception limits: for each receive of the main process, the scope returned by
		// getHandlerScope supplies timeouts; receives without such a scope or without timeouts are
		// skipped. Each timeout that produces text becomes its own bullet, and line counts the
		// sentences written.
		Activity rcv[] = process.getReceive();
		int	line = 0;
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
				// A separate paragraph per timeout keeps each reception limit as its own bullet;
				// an empty paragraph is dropped.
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

				if (p.isEmpty() == false)
					list.add(new ListItem(p));
			}

		}

		// When no receive has any positive limit, a single bullet says that none is imposed.
		if (line == 0)
		{
			p =  new MyParagraph( getResourceString("aucune_limite_de_duree_n_est_imposee_a_aucune_reception"), font);
			list.add(new ListItem(p));
		}

		document.add(list);
		
		// The general characteristics end the document body; close adds the model image
		// afterwards.
		processGeneral(processBase, document);
	}

	/**
	 * global URL resources
	 */
	private URLParser	getGlobalUrlResource(String s, MalformedURLException mue)
	{
		// Called after URLParser rejected a string. When the message says the protocol is missing,
		// the string is treated as the JNDI name of a URL resource in the global resources, and
		// the first resource with that name is parsed instead; for example, myFtp resolves to that
		// resource's URL. Any other parse error, a failed parse of the resource URL, or no match
		// returns null, and callers then keep the original text.
		System.err.println("can't find URL [" + s + "] : " + mue.getMessage());
		if (mue.getMessage() != null && mue.getMessage().startsWith("missing protocol for URL"))
		{
			// Without URL resources in the global file nothing can be resolved, and this is
			// reported on stderr.
			if (jbresources.getUrlResource() != null)
			{
				for (int ii = 0; ii < jbresources.getUrlResource().length; ii++)
					if (jbresources.getUrlResource()[ii].getJndiName() != null && jbresources.getUrlResource()[ii].getJndiName().equals(s))
						try {
							return new URLParser(jbresources.getUrlResource()[ii].getUrl());
						}
						catch (Exception ex) {
							System.err.println("error parsing URL [" + jbresources.getUrlResource()[ii].getUrl() + "] : " + ex.getMessage());
							ex.printStackTrace();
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
    
    
    // Builds the phrase for one leaf activity: its translated type, name and description, then a
    // sentence about how data moves. Receive and Invoke are described through their port's URI
    // scheme and gateway. A Pick lists each message branch and its alarm. The other types describe
    // their own fields. Fonts depend on whether the activity is commented out or Empty, inside a
    // fault handler, or normal.
    private MyPhrase getActivityDocumentation(Activity activity, Port[] ports, boolean isfault)
    {
        Font cfont;
        Font citalic;
        Font cbold;
        Font cbolditalic;
        Font actNameFnt;
        Font actTypeFnt;
        // Commented-out and Empty activities use the green comment fonts for every part, name and
        // type included; this takes precedence over fault colouring.
        if (activity.getCommentOut() || activity instanceof Empty)
        {
            cfont = fontComment;
            citalic = italicComment;
            cbold = boldComment;
            cbolditalic = bolditalicComment;
            actNameFnt = boldComment;
            actTypeFnt = boldComment;
        }
        else
        {
            actNameFnt = activityNameFont;
            // Inside a fault handler, body text switches to the error fonts and the type label to
            // fontError, while the name keeps activityNameFont.
            if (!isfault)
            {
                cfont = font;
                citalic = italic;
                cbold = bold;
                cbolditalic = bolditalic;
                actTypeFnt = activityTypeFont;
            }
            else
            {
                cfont = fontError;
                citalic = italicError;
                cbold = boldError;
                cbolditalic = bolditalicError;
                actTypeFnt = fontError;
            }
        }
        
        // The local ph shadows the field, so building this phrase does not disturb the field
        // phrase used by processPorts.
        MyPhrase ph = new MyPhrase("", cfont);
        // The type label is the simple class name, e.g. "zenvizo.process.bpel.Receive" gives
        // "Receive", which is then replaced by its translation when getString returns one.
        String s = activity.getClass().getName();
        int dot = s.lastIndexOf('.');
        s = s.substring(dot + 1);
        String translated = getString(s);
        if (translated != null)
        {
            s = translated;
        }
        // The type label, a " - " separator, then the name: an Invoke named sendOrder reads
        // "<Invoke label> - sendOrder".
        ph.add(new MyChunk(s, actTypeFnt));
        ph.add(new MyChunk(" - "));
        ph.add(new MyChunk(activity.getName(), actNameFnt));
        if (activity.getDescription() != null)
        {
            ph.add(new MyChunk(" "));
            ph.add(new MyChunk(getDescription(activity.getDescription()), citalic));
            ph.add(new MyChunk(" "));
        }
        // Receive and Invoke find their port by name in the ports array passed in, and their
        // operation and message in the main process definitions.
        if (activity instanceof Receive || activity instanceof Invoke)
        {
            Port port = null;
            Operation[] operations;
            Operation oper;
            Message msg;
            // A Receive is described through its operation's output message, an Invoke through its
            // input message.
            if (activity instanceof Receive)
            {
                for (int i = 0; i < ports.length; i++)
                {
                    if (ports[i].getName().equals(((Receive) activity).getPortName()))
                    {
                        port = ports[i];
                        break;
                    }
                }
                
                operations = process.getDefinitions().getPort(
                                                              ((Receive) activity).getPortName()).getOperation();
                oper = process.getDefinitions().getPort(
                                                        ((Receive) activity).getPortName()).getOperation(
                                                                                                         ((Receive) activity).getOperationName());
                msg = process.getDefinitions().getMessage(oper.getOutput());
            }
            else
            {
                
                for (int i = 0; i < ports.length; i++)
                {
                    if (ports[i].getName().equals(((Invoke) activity).getPortName()))
                    {
                        port = ports[i];
                        break;
                    }
                }
                operations = process.getDefinitions().getPort(
                                                              ((Invoke) activity).getPortName()).getOperation();
                oper = process.getDefinitions().getPort(
                                                        ((Invoke) activity).getPortName()).getOperation(
                                                                                                        ((Invoke) activity).getOperationName());
                msg = process.getDefinitions().getMessage(oper.getInput());
            }
            // A missing message is only reported on stderr; the sentence is then written without a
            // message name.
            if (msg == null)
            {
                System.err.println("MSG null pour act " + activity.getName());
            }
            // JMS ports: the sentence reads roughly "the incoming/outgoing message <name> is
            // received/sent from/to <application or port>", with gateway-specific detail when the
            // port goes through a gateway.
            if (port.getUri().startsWith("jms:"))
            {
                ph.add(new MyChunk("\n" + getResourceString("NL_le_message"), cfont));
                if (activity instanceof Receive)
                {
                    ph.add(new MyChunk(getResourceString("_entrant_") + " ", cfont));
                }
                else
                {
                    ph.add(new MyChunk(getResourceString("_sortant_") + " ", cfont));
                }
                if (msg != null && msg.getUri() != null)
                {
                    // record: URIs have the form record:<key>/<record>. For
                    // record:com.x.ORDER_MSG/OrderLine, the key com.x.ORDER_MSG is cut after its
                    // last '.' to ORDER_MSG, then the _MSG suffix is removed, giving ORDER; the
                    // record is OrderLine. The record is written first, then the type word, then
                    // the key. The URI must contain '/', otherwise substring throws.
                    if (msg.getUri().startsWith("record:"))
                    {
                        s = msg.getUri().substring(7);
                        int slash = s.indexOf('/');
                        String key = s.substring(0, slash);
                        dot = key.lastIndexOf('.');
                        if (dot != -1)
                        {
                            key = key.substring(dot + 1);
                        }
                        if (key.endsWith("_MSG"))
                        {
                            key = key.substring(0, key.length() - 4);
                        }
                        String rec = s.substring(slash + 1);
                        ph.add(new MyChunk(rec, cbold));
                        ph.add(new MyChunk(getResourceString("_de_type_") + " ", cfont));
                        ph.add(new MyChunk(key, cbold));
                    }
                    else if (msg.getUri().startsWith("blob:"))
                    {
                        ph.add(new MyChunk(getResourceString("_de_type_blob_") + " ", cfont));
                        ph.add(new MyChunk(msg.getName(), cbold));
                    }
                    else if (msg.getUri().startsWith("java:"))
                    {
                        // java: message URIs are shortened to their simple class name:
                        // java:zenvizo.jms.MailMessage gives MailMessage. Any other scheme is
                        // written as the full URI.
                        s = msg.getUri();
                        dot = s.lastIndexOf('.');
                        if (dot != -1)
                        {
                            s = s.substring(dot + 1);
                        }
                        ph.add(new MyChunk(s, cbold));
                    }
                    else
                    {
                        ph.add(new MyChunk(msg.getUri(), cbold));
                    }
                }
                // _est followed by _recu or _emis completes the verb according to the direction.
                ph.add(new MyChunk(getResourceString("_est"), cfont));
                if (activity instanceof Receive)
                {
                    ph.add(new MyChunk(getResourceString("_recu"), cfont));
                }
                else
                {
                    ph.add(new MyChunk(getResourceString("_emis"), cfont));
                }
                // Without a gateway, the target is the EIS name when set, otherwise the port name.
                // The preposition depends on the direction and on whether an EIS is named:
                // receiving from an EIS uses _de and from a port _du; sending to an EIS uses _vers
                // and to a port _vers_le.
                if (port.getGateway() == null)
                {
                    s = (port.getEis() != null ? port.getEis() : port.getName());
                    if (activity instanceof Receive)
                    {
                        if (port.getEis() != null)
                        {
                            ph.add(new MyChunk(getResourceString("_de"), cfont));
                        }
                        else
                        {
                            ph.add(new MyChunk(getResourceString("_du"), cfont));
                        }
                    }
                    else if (port.getEis() != null)
                    {
                        ph.add(new MyChunk(getResourceString("_vers"), cfont));
                    }
                    else
                    {
                        ph.add(new MyChunk(getResourceString("_vers_le"), cfont));
                    }
                    if (port.getEis() != null)
                    {
                        ph.add(new MyChunk(getResourceString("_l_application_") + " ", cfont));
                    }
                    else
                    {
                        ph.add(new MyChunk(getResourceString("_port_") + " ", cfont));
                    }
                    ph.add(new MyChunk(s, cbold));
                    // The queue directory is added only when a JeeFS destination exists under the
                    // displayed EIS or port name. The destination is then looked up again by the
                    // URI text after the last '#', and its name property selects the queue
                    // definition whose path is printed.
                    if (jms.getJmsDestination(s) != null)
                    {
                        ph.add(new MyChunk(getResourceString("_dont_le_repertoire_est_") + " ", cfont));
                        s = port.getUri();
                        int sharp = s.lastIndexOf('#');
                        s = s.substring(sharp + 1);
                        JmsDestination dest = jms.getJmsDestination(s);
                        ConfigProperty[] cp = dest.getConfigProperty();
                        s = (String) ConfigProperty.getValue(
                                                             "name",
                                                             cp);
                        QueueDefinition qdef = jeefs.getQueueDefinition(s);
                        ph.add(new MyChunk(qdef.getPath(), cbold));
                    }
                }
                else
                {
                    
                    // Gateway ports: the gateway reference is <scheme>:<name>. The name is looked
                    // up first in the current jeefs and, when absent, in the main process's jeefs.
                    // A receive describes the gateway's readFrom endpoint and an invoke its
                    // writeTo endpoint.
                    if (port.getGateway().startsWith("ftp:"))
                    {
                        if (debug)
                        {
                            System.err.println("get jeefs gw '" + port.getGateway().substring(4) + "'");
                        }
                        // ftp:Name loses its four-character prefix, leaving Name.
                        GatewayDefinition gw = jeefs.getGatewayDefinition(port.getGateway().substring(4));
                        if (gw == null)
                        {
                            // Gateways defined only for the main process stay reachable from a
                            // linked process's document through initialJeefs.
                            gw = initialJeefs.getGatewayDefinition(port.getGateway().substring(4));
                        }
                        String user = "";
                        if (activity instanceof Receive)
                        {
                            ph.add(new MyChunk(getResourceString("_du"), cfont));
                            s = gw.getReadFrom().getUrl();
                            user = gw.getReadFrom().getUser();
                        }
                        else
                        {
                            ph.add(new MyChunk(getResourceString("_vers_le"), cfont));
                            s = gw.getWriteTo().getUrl();
                            user = gw.getWriteTo().getUser();
                        }
                        // A null user becomes "" so that the user chunk can still be written.
                        if (user == null)
                        {
                            user = "";
                        }
                        // The host comes from parsing the endpoint URL; a string without a
                        // protocol is resolved through a global URL resource. If neither works,
                        // the raw URL string is shown in place of the host.
                        URLParser up = null;
                        try
                        {
                            up = new URLParser(s);
                            s = up.getHost();
                        }
                        catch (MalformedURLException mue)
                        {
                            if ((up = getGlobalUrlResource(s,
                                                           mue)) != null)
                            {
                                s = up.getHost();
                            }
                        }
                        ph.add(new MyChunk(getResourceString("_serveur_ftp_a_l_adresse_") + " ", cfont));
                        ph.add(new MyChunk(s, cbold));
                        
                        // A non-empty file part of the parsed URL is shown as the directory,
                        // followed by the user; otherwise only the user account is shown, in
                        // parentheses.
                        if (up != null)
                        {
                            s = up.getFile();
                        }
                        else
                        {
                            s = "";
                        }
                        if (!StringUtility.isEmpty(s))
                        {
                            ph.add(new MyChunk(" " + getResourceString("_dans_le_repertoire_") + " ", cfont));
                            ph.add(new MyChunk(s, cbold));
                            ph.add(new MyChunk(" " + getResourceString("de_l_utilisateur") + " "));
                            ph.add(new MyChunk(user, cbold));
                        }
                        else
                        {
                            ph.add(new MyChunk(" (" + getResourceString("compte_utilisateur") + " "));
                            ph.add(new MyChunk(user, cbold));
                            ph.add(new MyChunk(")"));
                        }
                        
                    }
                    else if (port.getGateway().startsWith("smb:"))
                    {
                        
                        GatewayDefinition gw = jeefs.getGatewayDefinition(port.getGateway().substring(4));
                        if (gw == null)
                        {
                            gw = initialJeefs.getGatewayDefinition(port.getGateway().substring(4));
                        }
                        if (activity instanceof Receive)
                        {
                            ph.add(new MyChunk(getResourceString("_du"), cfont));
                            s = gw.getReadFrom().getUrl();
                        }
                        else
                        {
                            ph.add(new MyChunk(getResourceString("_vers_le"), cfont));
                            s = gw.getWriteTo().getUrl();
                        }
                        URLParser up = null;
                        try
                        {
                            up = new URLParser(s);
                            s = up.getHost();
                        }
                        catch (MalformedURLException mue)
                        {
                            if ((up = getGlobalUrlResource(s,
                                                           mue)) != null)
                            {
                                s = up.getHost();
                            }
                        }
                        ph.add(new MyChunk(getResourceString("_partage_de_fichiers_cifs_") + " ", cfont));
                        ph.add(new MyChunk(s, cbold));
                        if (up != null && (s = up.getFile()) != null)
                        {
                            ph.add(new MyChunk(getResourceString("_dans_le_repertoire_") + " ", cfont));
                            ph.add(new MyChunk(s, cbold));
                        }
                        
                    }
                    else if (port.getGateway().startsWith("dq:"))
                    {
                        // dq:Name loses its three-character prefix. The host comes from the
                        // endpoint URL and the queue path from the DataQueueEndpointDefinition;
                        // the endpoint must be of that class for the cast to succeed.
                        GatewayDefinition gw = jeefs.getGatewayDefinition(port.getGateway().substring(3));
                        if (gw == null)
                        {
                            gw = initialJeefs.getGatewayDefinition(port.getGateway().substring(3));
                        }
                        if (activity instanceof Receive)
                        {
                            s = gw.getReadFrom().getUrl();
                            URLParser up = null;
                            try
                            {
                                up = new URLParser(s);
                                s = up.getHost();
                            }
                            catch (MalformedURLException mue)
                            {
                                if ((up = getGlobalUrlResource(s,
                                                               mue)) != null)
                                {
                                    s = up.getHost();
                                }
                            }
                            // The data-queue path is named as the queue, followed by the host as
                            // the server.
                            String path = ((DataQueueEndpointDefinition) gw.getReadFrom()).getPath();
                            ph.add(new MyChunk(getResourceString("_de_la_dq_") + " ", cfont));
                            ph.add(new MyChunk(path, cbold));
                            ph.add(new MyChunk(getResourceString("_du_serveur_as400_") + " ", cfont));
                            ph.add(new MyChunk(s, cbold));
                        }
                        else
                        {
                            s = gw.getWriteTo().getUrl();
                            URLParser up = null;
                            try
                            {
                                up = new URLParser(s);
                                s = up.getHost();
                            }
                            catch (MalformedURLException mue)
                            {
                                if ((up = getGlobalUrlResource(s,
                                                               mue)) != null)
                                {
                                    s = up.getHost();
                                }
                            }
                            String path = ((DataQueueEndpointDefinition) gw.getWriteTo()).getPath();
                            ph.add(new MyChunk(getResourceString("_vers_la_dq_") + " ", cfont));
                            ph.add(new MyChunk(path, cbold));
                            ph.add(new MyChunk(getResourceString("_du_serveur_as400_") + " ", cfont));
                            ph.add(new MyChunk(s, cbold));
                        }
                        URLParser up = null;
                        try
                        {
                            up = new URLParser(s);
                            s = up.getHost();
                        }
                        catch (MalformedURLException mue)
                        {
                            if ((up = getGlobalUrlResource(s,
                                                           mue)) != null)
                            {
                                s = up.getHost();
                            }
                        }
                        
                    }
                    else if (port.getGateway().startsWith("http:"))
                    {
                        
                        GatewayDefinition gw = jeefs.getGatewayDefinition(port.getGateway().substring(5));
                        if (gw == null)
                        {
                            gw = initialJeefs.getGatewayDefinition(port.getGateway().substring(5));
                        }
                        if (activity instanceof Receive)
                        {
                            ph.add(new MyChunk(getResourceString("_du"), cfont));
                            s = gw.getReadFrom().getUrl();
                        }
                        else
                        {
                            ph.add(new MyChunk(getResourceString("_vers_le"), cfont));
                            s = gw.getWriteTo().getUrl();
                        }
                        URLParser up = null;
                        try
                        {
                            up = new URLParser(s);
                            s = up.getHost();
                        }
                        catch (MalformedURLException mue)
                        {
                            if ((up = getGlobalUrlResource(s,
                                                           mue)) != null)
                            {
                                s = up.getHost();
                            }
                        }
                        ph.add(new MyChunk(getResourceString("_serveur_http_a_l_adresse_") + " ", cfont));
                        ph.add(new MyChunk(s, cbold));
                        if (up != null && (s = up.getFile()) != null)
                        {
                            ph.add(new MyChunk(getResourceString("_dans_le_repertoire_") + " ", cfont));
                            ph.add(new MyChunk(s, cbold));
                        }
                        
                    }
                    else if (port.getGateway().startsWith("hprim:"))
                    {
                        
                        // hprim and b2n gateways are described as secured e-mail. A receive shows
                        // the endpoint's e-mail address and an invoke shows the recipient address;
                        // a null address is left out.
                        GatewayDefinition gw = jeefs.getGatewayDefinition(port.getGateway().substring(6));
                        if (gw == null)
                        {
                            gw = initialJeefs.getGatewayDefinition(port.getGateway().substring(6));
                        }
                        ph.add(new MyChunk(getResourceString("_par_e-mail_securise"), cfont));
                        if (activity instanceof Receive)
                        {
                            ph.add(new MyChunk(getResourceString("_depuis_l_adresse_") + " ", cfont));
                            s = ((HprimNetEndpointDefinition) gw.getReadFrom()).getEmailAddress();
                        }
                        else
                        {
                            ph.add(new MyChunk(getResourceString("_vers_l_adresse_") + " ", cfont));
                            s = ((HprimNetEndpointDefinition) gw.getWriteTo()).getRecipientEmailAddress();
                        }
                        if (s != null)
                        {
                            ph.add(new MyChunk(s, cbold));
                        }
                        
                    }
                    else if (port.getGateway().startsWith("b2n:"))
                    {
                        
                        GatewayDefinition gw = jeefs.getGatewayDefinition(port.getGateway().substring(4));
                        if (gw == null)
                        {
                            gw = initialJeefs.getGatewayDefinition(port.getGateway().substring(4));
                        }
                        ph.add(new MyChunk(getResourceString("_par_e-mail_securise"), cfont));
                        if (activity instanceof Receive)
                        {
                            ph.add(new MyChunk(getResourceString("_depuis_l_adresse_") + " ", cfont));
                            s = ((B2NoemieEndpointDefinition) gw.getReadFrom()).getEmailAddress();
                        }
                        else
                        {
                            ph.add(new MyChunk(getResourceString("_vers_l_adresse_") + " ", cfont));
                            s = ((B2NoemieEndpointDefinition) gw.getWriteTo()).getRecipientEmailAddress();
                        }
                        if (s != null)
                        {
                            ph.add(new MyChunk(s, cbold));
                        }
                        
                    }
                    else if (port.getGateway().startsWith("mail:"))
                    {
                        
                        // mail gateways: a receive shows user@host of the read endpoint, and an
                        // invoke shows the configured To address of the write endpoint.
                        GatewayDefinition gw = jeefs.getGatewayDefinition(port.getGateway().substring(5));
                        if (gw == null)
                        {
                            gw = initialJeefs.getGatewayDefinition(port.getGateway().substring(5));
                        }
                        ph.add(new MyChunk(getResourceString("_par_e-mail"), cfont));
                        if (activity instanceof Receive)
                        {
                            s = gw.getReadFrom().getUser() + "@" + ((MailEndpointDefinition) gw.getReadFrom()).getHost();
                            if (s != null)
                            {
                                ph.add(new MyChunk(getResourceString("_depuis_l_adresse_") + " ", cfont));
                            }
                        }
                        else
                        {
                            s = ((MailEndpointDefinition) gw.getWriteTo()).getTo();
                            if (s != null)
                            {
                                ph.add(new MyChunk(getResourceString("_vers_l_adresse_") + " ", cfont));
                            }
                        }
                        if (s != null)
                        {
                            ph.add(new MyChunk(s, cbold));
                        }
                        
                    }
                    else if (port.getGateway().startsWith("plugin:"))
                    {
                        // Plugin gateways: the pluginModel extra property is matched against each
                        // plugin's identifier or display name, and the first match supplies the
                        // display name shown. No match leaves the name empty. An exception, such
                        // as a null catalogue, is printed and also leaves it empty.
                        String pluginModel = (String) ConfigProperty.getValue(
                                                                              "pluginModel",
                                                                              port.getExtraProperties());
                        String pluginDisplayName = "";
                        try
                        {
                            for (int ii = 0; ii < plugins.getPortPlugin().length; ii++)
                            {
                                if (pluginModel.equals(plugins.getPortPlugin()[ii].getIdentifier())
                                    || pluginModel.equals(plugins.getPortPlugin()[ii].getDisplayName()))
                                {
                                    pluginDisplayName = plugins.getPortPlugin()[ii].getDisplayName();
                                    break;
                                }
                            }
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                        ph.add(new MyChunk(" " + getResourceString("par_le_protocole_du_plugin") + " "));
                        ph.add(new MyChunk(pluginDisplayName + " ", bolditalic));
                    }
                    // The closing period is written only for gateway ports; a JMS port without a
                    // gateway ends without one.
                    ph.add(new MyChunk(".", cfont));
                }
                
            }
            else if (port.getUri().startsWith("ejb:"))
            {
                // EJB ports: a generate.xml under <port path>/META-INF marks a generated
                // data-access component, which is described through its tables and database.
                // Otherwise the operation and the component are named.
                File generate = null;
                if (port.getPath() != null)
                {
                    StringBuilder sb = new StringBuilder(port.getPath());
                    sb.append(File.separatorChar).append("META-INF");
                    sb.append(File.separatorChar).append("generate.xml");
                    generate = new File(sb.toString());
                }
                if (generate != null && generate.exists())
                {
                    // Operations whose name starts with find are presented as a query that returns
                    // a collection of messages; other operations are presented as an update.
                    if (oper.getName().startsWith("find"))
                    {
                        ph.add(new MyChunk("\n" + getResourceString("NL_une_collection_de_message_") + " ", cfont));
                    }
                    else
                    {
                        ph.add(new MyChunk("\n" + getResourceString("NL_le_message_") + " ", cfont));
                    }
                    if (msg != null)
                    {
                        s = msg.getName();
                        dot = s.lastIndexOf('.');
                        if (dot != -1)
                        {
                            s = s.substring(dot + 1);
                        }
                        ph.add(new MyChunk(s, cbold));
                        ph.add(new MyChunk(" "));
                    }
                    if (oper.getName().startsWith("find"))
                    {
                        ph.add(new MyChunk(getResourceString("est_obtenue_a_travers_la_requete_de_consultation_") + " ", cfont));
                        s = oper.getName();
                        // Operation names carry their signature, and the text from '(' on is
                        // dropped: findByCustomer(String) is shown as findByCustomer.
                        int par = s.indexOf('(');
                        if (par != -1)
                        {
                            s = s.substring(
                                            0,
                                            par);
                        }
                        ph.add(new MyChunk(s, cbold));
                        ph.add(new MyChunk(getResourceString("_qui_est_executee_sur_") + " ", cfont));
                    }
                    else
                    {
                        ph.add(new MyChunk(getResourceString("met_a_jour_") + " ", cfont));
                    }
                    // generate.xml is parsed once per port path and cached in ejbdescr. An
                    // IOException is ignored and leaves descr null, in which case the table name
                    // is omitted.
                    EjbDescr descr = ejbdescr.get(port.getPath());
                    if (descr == null)
                    {
                        try
                        {
                            String xml = new String(FileContent.getContent(generate));
                            
                            descr = (EjbDescr) x2j.convert(
                                                           xml,
                                                           new EjbDescr());
                            ejbdescr.put(
                                         port.getPath(),
                                         descr);
                        }
                        catch (IOException ioe)
                        {}
                    }
                    // A comma in the table string means several tables, so the plural wording is
                    // used.
                    if (descr != null && descr.getTable().indexOf(',') != -1)
                    {
                        ph.add(new MyChunk(getResourceString("_les_tables_") + " ", cfont));
                    }
                    else
                    {
                        ph.add(new MyChunk(getResourceString("_la_table_") + " ", cfont));
                    }
                    if (descr != null)
                    {
                        ph.add(new MyChunk(descr.getTable(), bold));
                    }
                    ph.add(new MyChunk(getResourceString("_de_la_base_de_donnees_") + " ", cfont));
                    // getDataBase turns the data source's JNDI name into a database name.
                    ph.add(new MyChunk(getDataBase(descr.getDataSource()), cbold));
                    ph.add(new MyChunk(".", cfont));
                }
                else
                {
                    ph.add(new MyChunk("\n" + getResourceString("NL_le_message_") + " ", cfont));
                    if (msg != null)
                    {
                        s = msg.getName();
                        dot = s.lastIndexOf('.');
                        if (dot != -1)
                        {
                            s = s.substring(dot + 1);
                        }
                        ph.add(new MyChunk(s, cbold));
                        ph.add(new MyChunk(" "));
                    }
                    ph.add(new MyChunk(getResourceString("est_") + " "));
                    if (activity instanceof Receive)
                    {
                        ph.add(new MyChunk(getResourceString("recu_de_") + " ", cfont));
                    }
                    else
                    {
                        ph.add(new MyChunk(getResourceString("envoye_vers_") + " ", cfont));
                    }
                    ph.add(new MyChunk(getResourceString("l_operation_") + " ", cfont));
                    s = oper.getName();
                    int par = s.indexOf('(');
                    if (par != -1)
                    {
                        s = s.substring(
                                        0,
                                        par);
                    }
                    ph.add(new MyChunk(s, cbold));
                    ph.add(new MyChunk(getResourceString("_du_composant_applicatif_") + " ", cfont));
                    s = (port.getEis() != null ? port.getEis() : port.getName());
                    ph.add(new MyChunk(s, cbold));
                }
            }
            else if (port.getUri().startsWith("mdb:"))
            {
                // MDB ports describe every operation of the port, joined by _ou, each through its
                // output message. One operation gives singular wording; several give plural
                // wording.
                if (operations.length == 1)
                {
                    ph.add(new MyChunk("\n" + getResourceString("NL_le_message_entrant_") + " ", cfont));
                }
                else
                {
                    ph.add(new MyChunk("\n" + getResourceString("NL_les_messages_entrant_") + " ", cfont));
                }
                for (int j = 0; j < operations.length; j++)
                {
                    if (j > 0)
                    {
                        ph.add(new MyChunk(getResourceString("_ou"), cfont));
                    }
                    // Each operation's output message supplies the name shown.
                    String m = operations[j].getOutput();
                    msg = process.getDefinitions().getMessage(m);
                    if (msg.getUri().startsWith("record:"))
                    {
                        s = msg.getUri().substring(7);
                        int slash = s.indexOf('/');
                        String key = s.substring(0, slash);
                        dot = key.lastIndexOf('.');
                        if (dot != -1)
                        {
                            key = key.substring(dot + 1);
                        }
                        if (key.endsWith("_MSG"))
                        {
                            key = key.substring(0, key.length() - 4);
                        }
                        String rec = s.substring(slash + 1);
                        // Unlike the JMS branch, the key is written before the type word and the
                        // record after it.
                        ph.add(new MyChunk(key, cbold));
                        ph.add(new MyChunk(getResourceString("_de_type_") + " ", cfont));
                        ph.add(new MyChunk(rec, cbold));
                    }
                    else if (msg.getUri().startsWith("blob:"))
                    {
                        ph.add(new MyChunk(getResourceString("_de_type_blob_") + " ", cfont));
                        ph.add(new MyChunk(msg.getName(), cbold));
                    }
                    else
                    {
                        ph.add(new MyChunk(msg.getUri(), cbold));
                    }
                    
                }
                if (operations.length == 1)
                {
                    ph.add(new MyChunk(getResourceString("_est_recu_") + " ", cfont));
                }
                else
                {
                    ph.add(new MyChunk(getResourceString("_sont_recus_") + " ", cfont));
                }
                ph.add(new MyChunk(getResourceString("_depuis_l_application_") + " ", cfont));
                s = (port.getEis() != null ? port.getEis() : port.getName());
                ph.add(new MyChunk(s, cfont));
                ph.add(new MyChunk(getResourceString("_sur_le_port_tcp_ip_") + " ", cfont));
                
                // The listening TCP port number comes from the portNumber config property and is
                // omitted when absent.
                ConfigProperty[] cp = port.getConfigProperty();
                Object o = ConfigProperty.getValue(
                                                   "portNumber",
                                                   cp);
                if (o != null)
                {
                    ph.add(new MyChunk(o.toString(), cbold));
                }
                
            }
            else if (port.getUri().startsWith("ws:"))
            {
                
                // Web-service ports: the operation name is cut at '(', which this branch expects
                // to find in the name.
                ph.add(new MyChunk("\n" + getResourceString("NL_l_operation_") + " ", cfont));
                s = oper.getName();
                int par = s.indexOf('(');
                s = s.substring(0, par);
                ph.add(new MyChunk(s, cbold));
                
                ph.add(new MyChunk(getResourceString("_du_service_web_") + " ", cfont));
                
                if (activity instanceof Receive)
                {
                    ph.add(new MyChunk(getResourceString("_est_appellee_par_l_url_") + " ", cfont));
                    s = jeebopea.getEnterpriseApplication()[0].getRtEjbJar()[0].getRtEjb()[0].getServiceLocation();
                    s = "http://" + zenvizoHost + ":" + jbserver.getTomcatConfig().getHttpPort() + "/axis/services/" + s;
                    ph.add(new MyChunk(s, cbold));
                }
                else
                {
                    
                    // An invoked web service is named from its URI after ws:, cut after the last
                    // '.' and stripped of a WebService suffix: ws:com.x.StockWebService gives
                    // Stock.
                    s = port.getUri().substring(3);
                    dot = s.lastIndexOf('.');
                    if (dot != -1)
                    {
                        s = s.substring(dot + 1);
                    }
                    if (s.endsWith("WebService"))
                    {
                        s = s.substring(0, s.length() - 10);
                    }
                    ph.add(new MyChunk(s, cbold));
                    ph.add(new MyChunk(getResourceString("_est_invoquee"), cfont));
                }
            }
            else if (port.getUri().startsWith("java:"))
            {
                // Java ports: the message is named by the operation's typed input when set,
                // otherwise by the message name, shortened after its last '.'. For the TCP/IP
                // connector, the typed output is used for a receive and the typed input for an
                // invoke, with "" when absent.
                if (msg != null)
                {
                    ph.add(new MyChunk("\n" + getResourceString("NL_le_message_") + " ", cfont));
                    if (oper.getTypedInput() != null && oper.getTypedInput().length() > 0)
                    {
                        s = oper.getTypedInput();
                    }
                    else
                    {
                        s = msg.getName();
                    }
                    dot = s.lastIndexOf('.');
                    if (dot != -1)
                    {
                        s = s.substring(dot + 1);
                    }
                    if (port.getUri().endsWith("zenvizo.process.TcpIpConnector"))
                    {
                        if (activity instanceof Receive)
                        {
                            s = oper.getTypedOutput();
                        }
                        else
                        {
                            s = oper.getTypedInput();
                        }
                        if (s == null)
                        {
                            s = "";
                        }
                    }
                    ph.add(new MyChunk(s, cbold));
                    ph.add(new MyChunk(getResourceString("_est_") + " ", cfont));
                    if (activity instanceof Receive)
                    {
                        ph.add(new MyChunk(getResourceString("recu_") + " ", cfont));
                    }
                    else
                    {
                        ph.add(new MyChunk(getResourceString("envoye_") + " ", cfont));
                    }
                    // Subtype W4 and connector_ URIs are described as an operation of a W4 port or
                    // of a mainframe connection. The TCP/IP connector is described through its
                    // connection URL. Anything else is described as an operation of a Java or
                    // plugin port.
                    if ("W4".equals(port.getSubType()))
                    {
                        if (activity instanceof Receive)
                        {
                            ph.add(new MyChunk(getResourceString("de_") + " ", cfont));
                        }
                        else
                        {
                            ph.add(new MyChunk(getResourceString("vers_") + " ", cfont));
                        }
                        ph.add(new MyChunk(getResourceString("l_operation_") + " ", cfont));
                        s = oper.getName();
                        int par = s.indexOf('(');
                        if (par != -1)
                        {
                            s = s.substring(
                                            0,
                                            par);
                        }
                        ph.add(new MyChunk(s, cbold));

                        ph.add(new MyChunk(getResourceString("_du_port_w4_") + " ", cfont));
                        s = (port.getEis() != null ? port.getEis() : port.getName());
                        ph.add(new MyChunk(s, cbold));
                    }
                    else if (port.getUri().startsWith("java:connector_"))
                    {
                        if (activity instanceof Receive)
                        {
                            ph.add(new MyChunk(getResourceString("de_") + " ", cfont));
                        }
                        else
                        {
                            ph.add(new MyChunk(getResourceString("vers_") + " ", cfont));
                        }
                        ph.add(new MyChunk(getResourceString("l_operation_") + " ", cfont));
                        s = oper.getName();
                        int par = s.indexOf('(');
                        if (par != -1)
                        {
                            s = s.substring(
                                            0,
                                            par);
                        }
                        ph.add(new MyChunk(s, cbold));

                        ph.add(new MyChunk(getResourceString("_de_la_connexion_mainframe_") + " ", cfont));
                        s = (port.getEis() != null ? port.getEis() : port.getName());
                        ph.add(new MyChunk(s, cbold));
                    }
                    else if (port.getUri().endsWith("zenvizo.process.TcpIpConnector"))
                    {
                        ph.add(new MyChunk(getResourceString("_par_protocole_tcp_ip_") + " ", cfont));
                        if (activity instanceof Receive)
                        {
                            ph.add(new MyChunk(getResourceString("depuis_") + " ", cfont));
                        }
                        else
                        {
                            ph.add(new MyChunk(getResourceString("vers_") + " ", cfont));
                        }
                        // The connectionURL config property supplies the port and host. When it
                        // only names a global URL resource, the resolved URL is used. When neither
                        // parses, the raw string is printed without a port.
                        ConfigProperty[] cp = port.getConfigProperty();
                        s = (String) ConfigProperty.getValue(
                                                             "connectionURL",
                                                             cp);
                        URLParser up = null;
                        try
                        {
                            up = new URLParser(s);
                            ph.add(new MyChunk(getResourceString("le_port_") + " ", cfont));
                            // The parsed port number is written before the host, giving "port N of
                            // machine H".
                            ph.add(new MyChunk(up.getPort() + "", cbold));
                            ph.add(new MyChunk(getResourceString("_de_la_machine_") + " ", cfont));
                            s = up.getHost();
                        }
                        catch (MalformedURLException mue)
                        {
                            if ((up = getGlobalUrlResource(s,
                                                           mue)) != null)
                            {
                                ph.add(new MyChunk(getResourceString("le_port_") + " ", cfont));
                                ph.add(new MyChunk(up.getPort() + "", cbold));
                                ph.add(new MyChunk(getResourceString("_de_la_machine_") + " ", cfont));
                                s = up.getHost();
                            }
                        }
                        ph.add(new MyChunk(s, cbold));
                        
                    }
                    else
                    {
                        if (activity instanceof Receive)
                        {
                            ph.add(new MyChunk(getResourceString("depuis_") + " ", cfont));
                        }
                        else
                        {
                            ph.add(new MyChunk(getResourceString("vers_") + " ", cfont));
                        }
                        ph.add(new MyChunk(getResourceString("l_operation_") + " ", cfont));
                        s = oper.getName();
                        int par = s.indexOf('(');
                        if (par != -1)
                        {
                            s = s.substring(
                                            0,
                                            par);
                        }
                        ph.add(new MyChunk(s, cbold));
                        if ("PLUGIN".equals(port.getSubType()))
                        {
                            ph.add(new MyChunk(" " + getResourceString("du_port_plugin") + " ", cfont));
                            String pluginModel = (String) ConfigProperty.getValue(
                                                                                  "pluginModel",
                                                                                  port.getExtraProperties());
                            String pluginDisplayName = "";
                            try
                            {
                                for (int ii = 0; ii < plugins.getPortPlugin().length; ii++)
                                {
                                    if (pluginModel.equals(plugins.getPortPlugin()[ii].getIdentifier())
                                        || pluginModel.equals(plugins.getPortPlugin()[ii].getDisplayName()))
                                    {
                                        pluginDisplayName = plugins.getPortPlugin()[ii].getDisplayName();
                                        break;
                                    }
                                }
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                            ph.add(new MyChunk(pluginDisplayName + " ", bolditalic));
                        }
                        else
                        {
                            ph.add(new MyChunk(" " + getResourceString("du_port_Java") + " ", cfont));
                        }
                        ph.add(new MyChunk(port.getName(), cbold));
                    }
                }
            }
            else if (port.getType().equals("work"))
            {
                // Work ports: the users and groups who may fill the form are collected from grants
                // on this activity's name whose permission contains 'S'. One user gives singular
                // wording and several give plural wording; groups follow, introduced by
                // _ainsi_que_par_ when users were listed.
                ph.add(new MyChunk("\n" + getResourceString("NL_le_formulaire_html_doit_etre_rempli_par_") + " ", cfont));

                ArrayList<String> role = new ArrayList<>();
                ArrayList<String> user = new ArrayList<>();
                Grant[] grant = process.getDefinitions().getSecurity().getGrant();
                for (int j = 0; j < grant.length; j++)
                {
                    if (activity.getName().equals(grant[j].getActivity()))
                    {
                        PrincipalPermission[] pp = grant[j].getPrincipalPermission();
                        for (int ii = 0; ii < pp.length; ii++)
                        {
                            // Principals are grouped by their type: "R" goes into the role list
                            // and any other type into the user list.
                            if (pp[ii].getPermission().indexOf('S') != -1)
                            {
                                if ("R".equals(pp[ii].getType()))
                                {
                                    if (pp[ii].getPrincipal() != null)
                                    {
                                        role.add(pp[ii].getPrincipal());
                                    }
                                }
                                else
                                {
                                    if (pp[ii].getPrincipal() != null)
                                    {
                                        user.add(pp[ii].getPrincipal());
                                    }
                                }
                            }
                        }
                    }
                }
                if (user.size() == 1)
                {
                    ph.add(new MyChunk(getResourceString("l_utilisateur_") + " ", cfont));
                }
                else if (user.size() > 1)
                {
                    ph.add(new MyChunk(getResourceString("l_un_des_utilisateurs_") + " ", cfont));
                }
                for (int ii = 0; ii < user.size(); ii++)
                {
                    if (ii > 0)
                    {
                        ph.add(new MyChunk(", ", cfont));
                    }
                    ph.add(new MyChunk(user.get(ii),
                                       cbold));
                }
                if (role.size() > 0)
                {
                    if (user.size() > 0)
                    {
                        ph.add(new MyChunk(getResourceString("_ainsi_que_par_") + " ", cfont));
                    }
                    ph.add(new MyChunk(getResourceString("les_utilisateurs_") + " ", cfont));
                    
                    if (role.size() > 1)
                    {
                        ph.add(new MyChunk(getResourceString("des_groupes_") + " ", cfont));
                    }
                    else
                    {
                        ph.add(new MyChunk(getResourceString("du_groupe_") + " ", cfont));
                    }
                    
                    for (int ii = 0; ii < role.size(); ii++)
                    {
                        if (ii > 0)
                        {
                            ph.add(new MyChunk(", ", cfont));
                        }
                        ph.add(new MyChunk(role.get(ii),
                                           cbold));
                    }
                }
            }
            else
            {
                // Unrecognised port kinds are flagged with a red URI label, followed by the URI
                // and type in blue, so they stand out in the document.
                ph.add(new MyChunk(
                                   "\nURI ",
                                   FontFactory.getFont(
                                                       FontFactory.HELVETICA,
                                                       10,
                                                       Font.ITALIC,
                                                       new Color(0xFF,
                                                                 0x00,
                                                                 0x00))));
                ph.add(new MyChunk(
                                   port.getUri() + " - " + port.getType(),
                                   FontFactory.getFont(
                                                       FontFactory.HELVETICA,
                                                       10,
                                                       Font.ITALIC,
                                                       new Color(0x00,
                                                                 0x00,
                                                                 0xFF))));
            }
            // A receive with a message reader, or an invoke with a message writer, gets an extra
            // sentence that names the configured reader or writer after the multi-line reading or
            // writing label.
            if (activity instanceof Receive && !StringUtility.isEmpty(oper.getMessageReader()))
            {
                ph.add(new MyChunk(". " + getResourceString("lecture_multiligne") + " ", cfont));
                ph.add(new MyChunk(oper.getMessageReader(), citalic));
                ph.add(new MyChunk(".", cfont));
            }
            else if (activity instanceof Invoke && !StringUtility.isEmpty(oper.getMessageWriter()))
            {
                ph.add(new MyChunk(". " + getResourceString("ecriture_multiligne") + " ", cfont));
                ph.add(new MyChunk(oper.getMessageWriter(), citalic));
                ph.add(new MyChunk(".", cfont));
            }
        }
        else
        {
            // A Pick is rendered as a bullet list: one item per onMessage branch, described like a
            // receive on that branch's port, plus one item for the onAlarm with its time limits.
            if (activity instanceof Pick)
            {
                
                List list2 = new List(
                                      false,
                                      20);
                list2.setListSymbol(new MyChunk("\u2022",
                                                cbold));
                OnMessage[] onMessage = ((Pick) activity).getOnMessage();
                for (int jj = 0; onMessage != null && jj < onMessage.length; jj++)
                {
                    // Each branch gets its own phrase and list item, so branches appear as
                    // separate bullets.
                    MyPhrase ph2 = new MyPhrase("", cfont);
                    ph2.add(new MyChunk(onMessage[jj].getName(), cbolditalic));
                    
                    if (onMessage[jj].getDescription() != null)
                    {
                        ph2.add(new MyChunk(" ", cfont));
                        ph2.add(new MyChunk(getDescription(onMessage[jj].getDescription()), citalic));
                        ph2.add(new MyChunk(" ", cfont));
                    }
                    Port port = null;
                    for (int i = 0; i < ports.length; i++)
                    {
                        // Each branch looks up its own port and operation from its port and
                        // operation names; the message is the operation's output.
                        if (ports[i].getName().equals(((Pick) activity).getOnMessage()[jj].getPortName()))
                        {
                            port = ports[i];
                            break;
                        }
                    }
                    Operation[] operations = process.getDefinitions().getPort(
                                                                              ((Pick) activity).getOnMessage()[jj].getPortName()).getOperation();
                    Operation oper = process.getDefinitions().getPort(
                                                                      ((Pick) activity).getOnMessage()[jj].getPortName()).getOperation(
                                                                                                                                       ((Pick) activity).getOnMessage()[jj].getOperationName());
                    Message msg = process.getDefinitions().getMessage(oper.getOutput());
                    if (msg == null)
                    {
                        System.err.println("MSG null pour act " + activity.getName());
                    }
                    // A JMS branch reads like a receive: "the incoming message <name> is received
                    // from ...".
                    if (port.getUri().startsWith("jms:"))
                    {
                        ph2.add(new MyChunk(getResourceString("___le_message"), cfont));
                        
                        ph2.add(new MyChunk(getResourceString("_entrant_") + " ", cfont));
                        if (msg.getUri().startsWith("record:"))
                        {
                            s = msg.getUri().substring(7);
                            int slash = s.indexOf('/');
                            String key = s.substring(0, slash);
                            dot = key.lastIndexOf('.');
                            if (dot != -1)
                            {
                                key = key.substring(dot + 1);
                            }
                            if (key.endsWith("_MSG"))
                            {
                                key = key.substring(0, key.length() - 4);
                            }
                            String rec = s.substring(slash + 1);
                            ph2.add(new MyChunk(rec, cbold));
                            ph2.add(new MyChunk(getResourceString("_de_type_") + " ", cfont));
                            ph2.add(new MyChunk(key, cbold));
                        }
                        else if (msg.getUri().startsWith("blob:"))
                        {
                            ph.add(new MyChunk(getResourceString("_de_type_blob_") + " ", cfont));
                            ph.add(new MyChunk(msg.getName(), cbold));
                        }
                        else if (msg.getUri().startsWith("java:"))
                        {
                            s = msg.getUri();
                            dot = s.lastIndexOf('.');
                            if (dot != -1)
                            {
                                s = s.substring(dot + 1);
                            }
                            ph2.add(new MyChunk(s, cbold));
                        }
                        else
                        {
                            ph2.add(new MyChunk(msg.getUri(), cbold));
                        }
                        ph2.add(new MyChunk(getResourceString("_est_recu"), cfont));
                        if (port.getGateway() == null)
                        {
                            s = (port.getEis() != null ? port.getEis() : port.getName());
                            if (port.getEis() != null)
                            {
                                ph2.add(new MyChunk(getResourceString("_de"), cfont));
                            }
                            else
                            {
                                ph2.add(new MyChunk(getResourceString("_du"), cfont));
                            }
                            if (port.getEis() != null)
                            {
                                ph2.add(new MyChunk(getResourceString("_l_application_") + " ", cfont));
                            }
                            else
                            {
                                ph2.add(new MyChunk(getResourceString("_port_") + " ", cfont));
                            }
                            ph2.add(new MyChunk(s, cbold));
                            ph2.add(new MyChunk(getResourceString("_dont_le_repertoire_est_") + " ", cfont));
                            s = port.getUri();
                            int sharp = s.lastIndexOf('#');
                            s = s.substring(sharp + 1);
                            JmsDestination dest = jms.getJmsDestination(s);
                            ConfigProperty[] cp = dest.getConfigProperty();
                            s = (String) ConfigProperty.getValue(
                                                                 "name",
                                                                 cp);
                            QueueDefinition qdef = jeefs.getQueueDefinition(s);
                            s = StringUtility.parseSystemProperty(qdef.getPath());
                            ph2.add(new MyChunk(qdef.getPath(), cbold));
                        }
                        else
                        {
                            
                            if (port.getGateway().startsWith("ftp:"))
                            {
                                
                                // Pick branches look their gateways up only in the current jeefs,
                                // without the main-process fallback used for Receive and Invoke.
                                GatewayDefinition gw = jeefs.getGatewayDefinition(port.getGateway().substring(4));
                                s = gw.getReadFrom().getUrl();
                                String user = gw.getReadFrom().getUser();
                                if (user == null)
                                {
                                    user = "";
                                }
                                URLParser up = null;
                                try
                                {
                                    up = new URLParser(s);
                                    s = up.getHost();
                                }
                                catch (MalformedURLException mue)
                                {
                                    if ((up = getGlobalUrlResource(s,
                                                                   mue)) != null)
                                    {
                                        s = up.getHost();
                                    }
                                }
                                ph2.add(new MyChunk(getResourceString("_du_serveur_ftp_a_l_adresse_") + " ", cfont));
                                ph2.add(new MyChunk(s, cbold));
                                
                                if (up != null)
                                {
                                    s = up.getFile();
                                }
                                else
                                {
                                    s = "";
                                }
                                if (!StringUtility.isEmpty(s))
                                {
                                    ph2.add(new MyChunk(getResourceString("_dans_le_repertoire_") + " ", cfont));
                                    ph2.add(new MyChunk(s, cbold));
                                    ph.add(new MyChunk(" " + getResourceString("de_l_utilisateur") + " "));
                                    ph.add(new MyChunk(user, cbold));
                                }
                                else
                                {
                                    ph.add(new MyChunk(" (" + getResourceString("compte_utilisateur") + " "));
                                    ph.add(new MyChunk(user, cbold));
                                    ph.add(new MyChunk(")"));
                                }
                                
                            }
                            else if (port.getGateway().startsWith("smb:"))
                            {
                                
                                GatewayDefinition gw = jeefs.getGatewayDefinition(port.getGateway().substring(4));
                                s = gw.getReadFrom().getUrl();
                                URLParser up = null;
                                try
                                {
                                    up = new URLParser(s);
                                    s = up.getHost();
                                }
                                catch (MalformedURLException mue)
                                {
                                    if ((up = getGlobalUrlResource(s,
                                                                   mue)) != null)
                                    {
                                        s = up.getHost();
                                    }
                                }
                                ph2.add(new MyChunk(getResourceString("_du_partage_de_fichiers_cifs_") + " ", cfont));
                                ph2.add(new MyChunk(s, cbold));
                                if (up != null && (s = up.getFile()) != null)
                                {
                                    ph2.add(new MyChunk(getResourceString("_dans_le_repertoire_") + " ", cfont));
                                    ph2.add(new MyChunk(s, cbold));
                                }
                                
                            }
                            else if (port.getGateway().startsWith("dq:"))
                            {
                                GatewayDefinition gw = jeefs.getGatewayDefinition(port.getGateway().substring(3));
                                String path;
                                // activity is a Pick here, so the read endpoint of the data queue
                                // is the one described.
                                if (activity instanceof Receive || activity instanceof Pick)
                                {
                                    ph.add(new MyChunk(getResourceString("_du"), cfont));
                                    s = gw.getReadFrom().getUrl();
                                    path = ((DataQueueEndpointDefinition) gw.getReadFrom()).getPath();
                                }
                                else
                                {
                                    ph.add(new MyChunk(getResourceString("_vers_le"), cfont));
                                    s = gw.getWriteTo().getUrl();
                                    path = ((DataQueueEndpointDefinition) gw.getWriteTo()).getPath();
                                }
                                URLParser up = null;
                                try
                                {
                                    up = new URLParser(s);
                                    s = up.getHost();
                                }
                                catch (MalformedURLException mue)
                                {
                                    if ((up = getGlobalUrlResource(s,
                                                                   mue)) != null)
                                    {
                                        s = up.getHost();
                                    }
                                }
                                ph.add(new MyChunk(getResourceString("_serveur_as400_") + " ", cfont));
                                ph.add(new MyChunk(s, cbold));
                                ph.add(new MyChunk(getResourceString("_dans_la_dq_") + " ", cfont));
                                ph.add(new MyChunk(path, cbold));
                                
                            }
                            else if (port.getGateway().startsWith("http:"))
                            {
                                
                                GatewayDefinition gw = jeefs.getGatewayDefinition(port.getGateway().substring(5));
                                s = gw.getReadFrom().getUrl();
                                URLParser up = null;
                                try
                                {
                                    up = new URLParser(s);
                                    s = up.getHost();
                                }
                                catch (MalformedURLException mue)
                                {
                                    if ((up = getGlobalUrlResource(s,
                                                                   mue)) != null)
                                    {
                                        s = up.getHost();
                                    }
                                }
                                ph2.add(new MyChunk(getResourceString("_du_serveur_http_a_l_adresse_") + " ", cfont));
                                ph2.add(new MyChunk(s, cbold));
                                if (up != null && (s = up.getFile()) != null)
                                {
                                    ph2.add(new MyChunk(getResourceString("_dans_le_repertoire_") + " ", cfont));
                                    ph2.add(new MyChunk(s, cbold));
                                }
                                
                            }
                            else if (port.getGateway().startsWith("mail:"))
                            {
                                
                                GatewayDefinition gw = jeefs.getGatewayDefinition(port.getGateway().substring(5));
                                ph2.add(new MyChunk(getResourceString("_par_e-mail"), cfont));
                                ph2.add(new MyChunk(getResourceString("_depuis_l_adresse_") + " ", cfont));
                                s = gw.getReadFrom().getUser() + "@" + ((MailEndpointDefinition) gw.getReadFrom()).getHost();
                                ph2.add(new MyChunk(s, cbold));
                                
                            }
                            else if (port.getGateway().startsWith("hprim:"))
                            {
                                
                                GatewayDefinition gw = jeefs.getGatewayDefinition(port.getGateway().substring(6));
                                ph2.add(new MyChunk(getResourceString("_par_e-mail_securise"), cfont));
                                ph2.add(new MyChunk(getResourceString("_depuis_l_adresse_") + " ", cfont));
                                s = ((HprimNetEndpointDefinition) gw.getReadFrom()).getEmailAddress();
                                ph2.add(new MyChunk(s, cbold));
                                
                            }
                            else if (port.getGateway().startsWith("b2n:"))
                            {
                                
                                GatewayDefinition gw = jeefs.getGatewayDefinition(port.getGateway().substring(4));
                                ph2.add(new MyChunk(getResourceString("_par_e-mail_securise"), cfont));
                                ph2.add(new MyChunk(getResourceString("_depuis_l_adresse_") + " ", cfont));
                                s = ((B2NoemieEndpointDefinition) gw.getReadFrom()).getEmailAddress();
                                ph2.add(new MyChunk(s, cbold));
                                
                            }
                            ph2.add(new MyChunk(".", cfont));
                        }
                        
                    }
                    else if (port.getUri().startsWith("ejb:"))
                    {
                        // The EJB and other scheme branches repeat the Receive and Invoke wording,
                        // using keys that start with three underscores for the sub-list.
                        File generate = null;
                        if (port.getPath() != null)
                        {
                            StringBuilder sb = new StringBuilder(port.getPath());
                            sb.append(File.separatorChar).append("META-INF");
                            sb.append(File.separatorChar).append("generate.xml");
                            generate = new File(sb.toString());
                        }
                        if (generate != null && generate.exists())
                        {
                            if (oper.getName().startsWith("find"))
                            {
                                ph2.add(new MyChunk(getResourceString("___une_collection_de_message_") + " ", cfont));
                            }
                            else
                            {
                                ph2.add(new MyChunk(getResourceString("___le_message_") + " ", cfont));
                            }
                            if (msg != null)
                            {
                                s = msg.getName();
                                dot = s.lastIndexOf('.');
                                if (dot != -1)
                                {
                                    s = s.substring(dot + 1);
                                }
                                ph2.add(new MyChunk(s, cbold));
                                ph2.add(new MyChunk(" "));
                            }
                            if (oper.getName().startsWith("find"))
                            {
                                ph2.add(new MyChunk(getResourceString("est_obtenue_a_travers_la_requete_de_consultation_") + " ", cfont));
                                s = oper.getName();
                                int par = s.indexOf('(');
                                if (par != -1)
                                {
                                    s = s.substring(
                                                    0,
                                                    par);
                                }
                                ph2.add(new MyChunk(s, cbold));
                                ph2.add(new MyChunk(getResourceString("_qui_est_executee_sur_") + " ", cfont));
                            }
                            else
                            {
                                ph2.add(new MyChunk(getResourceString("met_a_jour_") + " ", cfont));
                            }
                            EjbDescr descr = ejbdescr.get(port.getPath());
                            if (descr == null)
                            {
                                try
                                {
                                    String xml = new String(FileContent.getContent(generate));
                                    
                                    descr = (EjbDescr) x2j.convert(
                                                                   xml,
                                                                   new EjbDescr());
                                    ejbdescr.put(
                                                 port.getPath(),
                                                 descr);
                                }
                                catch (IOException ioe)
                                {}
                            }
                            if (descr != null && descr.getTable().indexOf(',') != -1)
                            {
                                ph2.add(new MyChunk(getResourceString("_les_tables_") + " ", cfont));
                            }
                            else
                            {
                                ph2.add(new MyChunk(getResourceString("_la_table_") + " ", cfont));
                            }
                            if (descr != null)
                            {
                                ph2.add(new MyChunk(descr.getTable(), cbold));
                            }
                            ph2.add(new MyChunk(getResourceString("_de_la_base_de_donnees_") + " ", cfont));
                            ph2.add(new MyChunk(getDataBase(descr.getDataSource()), cbold));
                            ph2.add(new MyChunk(".", cfont));
                        }
                        else
                        {
                            ph2.add(new MyChunk("\n" + getResourceString("NL_le_message_") + " ", cfont));
                            if (msg != null)
                            {
                                s = msg.getName();
                                dot = s.lastIndexOf('.');
                                if (dot != -1)
                                {
                                    s = s.substring(dot + 1);
                                }
                                ph2.add(new MyChunk(s, cbold));
                            }
                            ph2.add(new MyChunk(getResourceString("_est_") + " ", cfont));
                            if (activity instanceof Receive)
                            {
                                ph2.add(new MyChunk(getResourceString("recu_de_") + " ", cfont));
                            }
                            else
                            {
                                ph2.add(new MyChunk(getResourceString("envoye_vers_") + " ", cfont));
                            }
                            ph2.add(new MyChunk(getResourceString("l_operation_") + " ", cfont));
                            s = oper.getName();
                            int par = s.indexOf('(');
                            if (par != -1)
                            {
                                s = s.substring(
                                                0,
                                                par);
                            }
                            ph2.add(new MyChunk(s, cbold));
                            ph2.add(new MyChunk(getResourceString("_du_composant_applicatif_") + " ", cfont));
                            s = (port.getEis() != null ? port.getEis() : port.getName());
                            ph2.add(new MyChunk(s, cbold));
                        }
                    }
                    else if (port.getUri().startsWith("mdb:"))
                    {
                        if (operations.length == 1)
                        {
                            ph2.add(new MyChunk(getResourceString("___le_message_entrant_") + " ", cfont));
                        }
                        else
                        {
                            ph2.add(new MyChunk(getResourceString("___les_messages_entrant_") + " ", cfont));
                        }
                        for (int j = 0; j < operations.length; j++)
                        {
                            if (j > 0)
                            {
                                ph2.add(new MyChunk(getResourceString("_ou"), cfont));
                            }
                            String m = operations[j].getOutput();
                            msg = process.getDefinitions().getMessage(m);
                            if (msg.getUri().startsWith("record:"))
                            {
                                s = msg.getUri().substring(7);
                                int slash = s.indexOf('/');
                                String key = s.substring(0, slash);
                                dot = key.lastIndexOf('.');
                                if (dot != -1)
                                {
                                    key = key.substring(dot + 1);
                                }
                                if (key.endsWith("_MSG"))
                                {
                                    key = key.substring(0, key.length() - 4);
                                }
                                String rec = s.substring(slash + 1);
                                ph2.add(new MyChunk(key, cbold));
                                ph2.add(new MyChunk(getResourceString("_de_type_") + " ", cfont));
                                ph2.add(new MyChunk(rec, cbold));
                            }
                            else
                            {
                                ph2.add(new MyChunk(msg.getUri(), cbold));
                            }
                            
                        }
                        if (operations.length == 1)
                        {
                            ph2.add(new MyChunk(getResourceString("_est_recu_") + " ", cfont));
                        }
                        else
                        {
                            ph2.add(new MyChunk(getResourceString("_sont_recus_") + " ", cfont));
                        }
                        ph2.add(new MyChunk(getResourceString("_depuis_l_application_") + " ", cfont));
                        s = (port.getEis() != null ? port.getEis() : port.getName());
                        ph2.add(new MyChunk(s));
                        ph2.add(new MyChunk(getResourceString("_sur_le_port_tcp_ip_") + " ", cfont));
                        
                        ConfigProperty[] cp = port.getConfigProperty();
                        Object o = ConfigProperty.getValue(
                                                           "portNumber",
                                                           cp);
                        if (o != null)
                        {
                            ph2.add(new MyChunk(o.toString(), cbold));
                        }
                        
                    }
                    else if (port.getUri().startsWith("ws:"))
                    {
                        
                        ph2.add(new MyChunk(getResourceString("___l_operation_") + " ", cfont));
                        s = oper.getName();
                        int par = s.indexOf('(');
                        s = s.substring(0, par);
                        ph2.add(new MyChunk(s, cbold));
                        
                        ph2.add(new MyChunk(getResourceString("_du_service_web_") + " ", cfont));
                        
                        if (activity instanceof Receive)
                        {
                            ph2.add(new MyChunk(getResourceString("_est_appellee_par_l_url_") + " ", cfont));
                            s = jeebopea.getEnterpriseApplication()[0].getRtEjbJar()[0].getRtEjb()[0].getServiceLocation();
                            s = "http://" + zenvizoHost + ":" + jbserver.getTomcatConfig().getHttpPort() + "/axis/services/" + s;
                            ph2.add(new MyChunk(s, cbold));
                        }
                        else
                        {
                            
                            s = port.getUri().substring(3);
                            dot = s.lastIndexOf('.');
                            if (dot != -1)
                            {
                                s = s.substring(dot + 1);
                            }
                            if (s.endsWith("WebService"))
                            {
                                s = s.substring(0, s.length() - 10);
                            }
                            ph2.add(new MyChunk(s, cbold));
                            ph2.add(new MyChunk(getResourceString("_est_invoquee"), cfont));
                        }
                    }
                    else if (port.getUri().startsWith("java:"))
                    {
                        ph2.add(new MyChunk(getResourceString("___le_message_") + " ", cfont));
                        s = msg.getName();
                        dot = s.lastIndexOf('.');
                        if (dot != -1)
                        {
                            s = s.substring(dot + 1);
                        }
                        if (port.getUri().endsWith("zenvizo.process.TcpIpConnector"))
                        {
                            if (activity instanceof Receive)
                            {
                                s = oper.getTypedOutput();
                            }
                            else
                            {
                                s = oper.getTypedInput();
                            }
                        }
                        ph2.add(new MyChunk(s, cbold));
                        ph2.add(new MyChunk(getResourceString("_est_") + " ", cfont));
                        if (activity instanceof Receive)
                        {
                            ph2.add(new MyChunk(getResourceString("recu_") + " ", cfont));
                        }
                        else
                        {
                            ph2.add(new MyChunk(getResourceString("envoye_") + " ", cfont));
                        }
                        if (port.getUri().startsWith("java:connector_"))
                        {
                            if (activity instanceof Receive)
                            {
                                ph2.add(new MyChunk(getResourceString("de_") + " ", cfont));
                            }
                            else
                            {
                                ph2.add(new MyChunk(getResourceString("vers_") + " ", cfont));
                            }
                            ph2.add(new MyChunk(getResourceString("l_operation_") + " ", cfont));
                            s = oper.getName();
                            int par = s.indexOf('(');
                            if (par != -1)
                            {
                                s = s.substring(
                                                0,
                                                par);
                            }
                            ph2.add(new MyChunk(s, cbold));

                            ph2.add(new MyChunk(getResourceString("_de_la_connexion_mainframe_") + " ", cfont));
                            s = (port.getEis() != null ? port.getEis() : port.getName());
                            ph2.add(new MyChunk(s, cbold));
                        }
                        else if (port.getUri().endsWith("zenvizo.process.TcpIpConnector"))
                        {
                            ph2.add(new MyChunk(getResourceString("_par_protocole_tcp_ip_") + " ", cfont));
                            if (activity instanceof Receive)
                            {
                                ph2.add(new MyChunk(getResourceString("depuis_") + " ", cfont));
                            }
                            else
                            {
                                ph2.add(new MyChunk(getResourceString("vers_") + " ", cfont));
                            }
                            ConfigProperty[] cp = port.getConfigProperty();
                            s = (String) ConfigProperty.getValue(
                                                                 "connectionURL",
                                                                 cp);
                            URLParser up = null;
                            try
                            {
                                up = new URLParser(s);
                                s = up.getHost();
                                ph2.add(new MyChunk(getResourceString("le_port_") + " ", cfont));
                                ph2.add(new MyChunk(up.getPort() + "", cbold));
                                ph2.add(new MyChunk(getResourceString("_de_la_machine_") + " ", cfont));
                            }
                            catch (MalformedURLException mue)
                            {
                                if ((up = getGlobalUrlResource(s,
                                                               mue)) != null)
                                {
                                    ph2.add(new MyChunk(getResourceString("le_port_") + " ", cfont));
                                    ph2.add(new MyChunk(up.getPort() + "", cbold));
                                    ph2.add(new MyChunk(getResourceString("_de_la_machine_") + " ", cfont));
                                    s = up.getHost();
                                }
                            }
                            ph2.add(new MyChunk(s, cbold));
                            
                        }
                    }
                    else if (port.getType().equals("work"))
                    {
                        ph2.add(new MyChunk(getResourceString("___le_formulaire_html_doit_etre_rempli_par_") + " ", cfont));
                        
                        ArrayList<String> role = new ArrayList<>();
                        ArrayList<String> user = new ArrayList<>();
                        Grant[] grant = process.getDefinitions().getSecurity().getGrant();
                        for (int j = 0; j < grant.length; j++)
                        {
                            if (activity.getName().equals(grant[j].getActivity()))
                            {
                                PrincipalPermission[] pp = grant[j].getPrincipalPermission();
                                for (int ii = 0; ii < pp.length; ii++)
                                {
                                    if (pp[ii].getPermission().indexOf('S') != -1)
                                    {
                                        if ("R".equals(pp[ii].getType()))
                                        {
                                            if (pp[ii].getPrincipal() != null)
                                            {
                                                role.add(pp[ii].getPrincipal());
                                            }
                                        }
                                        else
                                        {
                                            if (pp[ii].getPrincipal() != null)
                                            {
                                                user.add(pp[ii].getPrincipal());
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        if (user.size() == 1)
                        {
                            ph2.add(new MyChunk(getResourceString("l_utilisateur_") + " ", cfont));
                        }
                        else if (user.size() > 1)
                        {
                            ph2.add(new MyChunk(getResourceString("l_un_des_utilisateurs_") + " ", cfont));
                        }
                        for (int ii = 0; ii < user.size(); ii++)
                        {
                            if (ii > 0)
                            {
                                ph2.add(new MyChunk(", ", cfont));
                            }
                            ph2.add(new MyChunk(user.get(ii),
                                                cbold));
                        }
                        if (role.size() > 0)
                        {
                            if (user.size() > 0)
                            {
                                ph2.add(new MyChunk(getResourceString("_ainsi_que_par_") + " ", cfont));
                            }
                            ph2.add(new MyChunk(getResourceString("les_utilisateurs_") + " ", cfont));
                            
                            if (role.size() > 1)
                            {
                                ph2.add(new MyChunk(getResourceString("des_groupes_") + " ", cfont));
                            }
                            else
                            {
                                ph2.add(new MyChunk(getResourceString("du_groupe_") + " ", cfont));
                            }
                            
                            for (int ii = 0; ii < role.size(); ii++)
                            {
                                if (ii > 0)
                                {
                                    ph2.add(new MyChunk(", ", cfont));
                                }
                                ph2.add(new MyChunk(role.get(ii),
                                                    cbold));
                            }
                        }
                    }
                    else
                    {
                        ph2.add(new MyChunk(
                                            "\nURI ",
                                            FontFactory.getFont(
                                                                FontFactory.HELVETICA,
                                                                10,
                                                                Font.ITALIC,
                                                                new Color(0xFF,
                                                                          0x00,
                                                                          0x00))));
                        ph2.add(new MyChunk(
                                            port.getUri() + " - " + port.getType(),
                                            FontFactory.getFont(
                                                                FontFactory.HELVETICA,
                                                                10,
                                                                Font.ITALIC,
                                                                new Color(0x00,
                                                                          0x00,
                                                                          0xFF))));
                    }
                    
                    // Each onMessage phrase becomes one item of list2.
                    ListItem listItem = new ListItem(ph2);
                    list2.add(listItem);
                }
                // The alarm item reads "an alert <name> is issued if no message is received",
                // followed, for each timeout, by the duration after which, or the date before
                // which, it fires.
                OnAlarm onAlarm = ((Pick) activity).getOnAlarm();
                if (onAlarm != null)
                {
                    Timeout[] timeout = onAlarm.getTimeout();
                    MyPhrase ph2 = new MyPhrase(getResourceString("une_alerte_") + " ", cfont);
                    s = onAlarm.getName();
                    
                    ph2.add(new MyChunk(s, cbold));
                    ph2.add(new MyChunk(getResourceString("_est_emise_si_aucun_message_n_est_recu_") + " ", cfont));
                    if (timeout != null)
                    {
                        for (int ii = 0; ii < timeout.length; ii++)
                        {
                            if (timeout[ii].getForCondition() > 0)
                            {
                                ph2.add(new MyChunk(getResourceString("_au_bout_de_") + " ", cfont));
                                s = getDuration(timeout[ii].getForCondition());
                                ph2.add(new MyChunk(s, cbold));
                                ph2.add(new MyChunk(".", cfont));
                            }
                            if (timeout[ii].getUntilCondition() > 0)
                            {
                                ph2.add(new MyChunk(getResourceString("_avant_le_") + " ", cfont));
                                s = longSdf.format(new Date(timeout[ii].getUntilCondition()));
                                ph2.add(new MyChunk(s, cbold));
                                ph2.add(new MyChunk(".", cfont));
                            }
                        }
                    }
                    ListItem listItem = new ListItem(ph2);
                    list2.add(listItem);
                }
                // The finished sub-list is embedded in the activity phrase, so the Pick appears as
                // one item with nested bullets.
                ph.add(list2);
            }
            else if (activity instanceof Transform)
            {
                // Transform: lists each input (content or properties of a message, or a variable),
                // then the output message and the transformer. Names are shortened after their
                // last '.' and lose a _FORM_ prefix: x.y._FORM_Order gives Order.
                ph.add(new MyChunk(getResourceString("___les_donnees"), cfont));
                Value[] input = ((Transform) activity).getInput();
                if (input != null)
                {
                    ph.add(new MyChunk(getResourceString("_venant_") + " ", cfont));
                    for (int j = 0; j < input.length; j++)
                    {
                        if (j > 0)
                        {
                            ph.add(new MyChunk(", ", cfont));
                        }
                        if ("content".equals(input[j].getMessageType()))
                        {
                            ph.add(new MyChunk(getResourceString("du_contenu_") + " ", cfont));
                        }
                        else if ("properties".equals(input[j].getMessageType()))
                        {
                            ph.add(new MyChunk(getResourceString("des_proprietes_") + " ", cfont));
                        }
                        s = input[j].getMessage();
                        if (s != null)
                        {
                            ph.add(new MyChunk(getResourceString("du_message_") + " ", cfont));
                            dot = s.lastIndexOf('.');
                            if (dot != -1)
                            {
                                s = s.substring(dot + 1);
                            }
                            if (s.startsWith("_FORM_"))
                            {
                                s = s.substring(6);
                            }
                            ph.add(new MyChunk(s, cbold));
                        }
                        else
                        {
                            s = input[j].getVariable();
                            if (s != null)
                            {
                                ph.add(new MyChunk(getResourceString("de_la_variable_") + " ", cfont));
                                dot = s.lastIndexOf('.');
                                if (dot != -1)
                                {
                                    s = s.substring(dot + 1);
                                }
                                if (s.startsWith("_FORM_"))
                                {
                                    s = s.substring(6);
                                }
                                ph.add(new MyChunk(s, cbold));
                            }
                        }
                    }
                }
                ph.add(new MyChunk(getResourceString("_renseignent_") + " ", cfont));
                
                Value output = ((Transform) activity).getOutput();
                // The output part is introduced by le_contenu or les_proprietes depending on its
                // message type; other types add no qualifier.
                if ("content".equals(output.getMessageType()))
                {
                    ph.add(new MyChunk(getResourceString("le_contenu") + " ", cfont));
                }
                else if ("properties".equals(output.getMessageType()))
                {
                    ph.add(new MyChunk(getResourceString("les_proprietes") + " ", cfont));
                }
                ph.add(new MyChunk(getResourceString("_du_message_") + " ", cfont));
                s = output.getMessage();
                if (s != null)
                {
                    dot = s.lastIndexOf('.');
                    if (dot != -1)
                    {
                        s = s.substring(dot + 1);
                    }
                    if (s.startsWith("_FORM_"))
                    {
                        s = s.substring(6);
                    }
                    // An output named MailMessage_<suffix> is shown as MailMessage (<suffix>):
                    // MailMessage_Alert gives MailMessage (Alert).
                    if (s.startsWith("MailMessage_"))
                    {
                        s = "MailMessage (" + s.substring(12) + ")";
                    }
                    ph.add(new MyChunk(s, cbold));
                }
                ph.add(new MyChunk(getResourceString("_par_l_utilisation_du_transformer_") + " ", cfont));
                // The transformer is shown by its last path segment: xsl/order/toInvoice.xsl gives
                // toInvoice.xsl.
                s = ((Transform) activity).getTransformer();
                int slash = s.lastIndexOf('/');
                if (slash != -1)
                {
                    s = s.substring(slash + 1);
                }
                ph.add(new MyChunk(s, cbold));
            }
            else if (activity instanceof Assign)
            {
                
                // Assign: an iterative assignment is flagged first. The source is a single value,
                // shown like a Transform input, and the target may be a message or a variable.
                if (((Assign) activity).getIterate())
                {
                    ph.add(new MyChunk(" " + getResourceString("iterative"), cfont));
                }
                ph.add(new MyChunk(getResourceString("___les_donnees"), cfont));
                Value input = ((Assign) activity).getFrom();
                if (input != null)
                {
                    ph.add(new MyChunk(getResourceString("_venant_") + " ", cfont));
                    if ("content".equals(input.getMessageType()))
                    {
                        ph.add(new MyChunk(getResourceString("du_contenu_") + " ", cfont));
                    }
                    else if ("properties".equals(input.getMessageType()))
                    {
                        ph.add(new MyChunk(getResourceString("des_proprietes_") + " ", cfont));
                    }
                    s = input.getMessage();
                    if (s != null)
                    {
                        ph.add(new MyChunk(getResourceString("du_message_") + " ", cfont));
                        dot = s.lastIndexOf('.');
                        if (dot != -1)
                        {
                            s = s.substring(dot + 1);
                        }
                        if (s.startsWith("_FORM_"))
                        {
                            s = s.substring(6);
                        }
                        ph.add(new MyChunk(s, cbold));
                    }
                    else
                    {
                        s = input.getVariable();
                        if (s != null)
                        {
                            ph.add(new MyChunk(getResourceString("de_la_variable_") + " ", cfont));
                            dot = s.lastIndexOf('.');
                            if (dot != -1)
                            {
                                s = s.substring(dot + 1);
                            }
                            if (s.startsWith("_FORM_"))
                            {
                                s = s.substring(6);
                            }
                            ph.add(new MyChunk(s, cbold));
                        }
                    }
                }
                ph.add(new MyChunk(getResourceString("_renseignent_") + " ", cfont));
                
                Value output = ((Assign) activity).getTo();
                if ("content".equals(output.getMessageType()))
                {
                    ph.add(new MyChunk(getResourceString("le_contenu") + " ", cfont));
                }
                else if ("properties".equals(output.getMessageType()))
                {
                    ph.add(new MyChunk(getResourceString("les_proprietes") + " ", cfont));
                }
                s = output.getMessage();
                if (s != null)
                {
                    ph.add(new MyChunk(getResourceString("_du_message_") + " ", cfont));
                    dot = s.lastIndexOf('.');
                    if (dot != -1)
                    {
                        s = s.substring(dot + 1);
                    }
                    if (s.startsWith("_FORM_"))
                    {
                        s = s.substring(6);
                    }
                    if (s.startsWith("MailMessage_"))
                    {
                        s = "MailMessage (" + s.substring(12) + ")";
                    }
                    ph.add(new MyChunk(s, cbold));
                }
                else
                {
                    s = output.getVariable();
                    if (s != null)
                    {
                        ph.add(new MyChunk(getResourceString("de_la_variable_") + " ", cfont));
                        dot = s.lastIndexOf('.');
                        if (dot != -1)
                        {
                            s = s.substring(dot + 1);
                        }
                        if (s.startsWith("_FORM_"))
                        {
                            s = s.substring(6);
                        }
                        ph.add(new MyChunk(s, cbold));
                    }
                }
                
            }
            else if (activity instanceof Throw)
            {
                // Throw shows the fault name, its optional description in parentheses, and its
                // message.
                ph.add(new MyChunk(" : "));
                Fault fault = ((Throw) activity).getFault();
                ph.add(new MyChunk(fault.getName(), cbold));
                if (fault.getDescription() != null)
                {
                    ph.add(new MyChunk(" ("));
                    ph.add(new MyChunk(getDescription(fault.getDescription()), citalic));
                    ph.add(new MyChunk(") "));
                }
                ph.add(new MyChunk(" " + getResourceString("message") + " : "));
                ph.add(new MyChunk(fault.getMessage(), cfont));
                
            }
            else if (activity instanceof Terminate)
            {
                // Terminate shows its message and its variable when they are set.
                if (((Terminate) activity).getMessage() != null)
                {
                    ph.add(new MyChunk(" " + getResourceString("message") + " : "));
                    ph.add(new MyChunk(((Terminate) activity).getMessage(), cfont));
                }
                if (((Terminate) activity).getVariable() != null)
                {
                    ph.add(new MyChunk(" " + getResourceString("variable") + " : "));
                    ph.add(new MyChunk(((Terminate) activity).getVariable(), cfont));
                    
                }
                
            }
            else if (activity instanceof Wait)
            {
                // Wait lists each timeout on its own line, numbered from 1. A positive
                // forCondition is formatted through DateUtil.getDuration and a positive
                // untilCondition as a date; the two are joined by " - " when both exist.
                ph.add("\r\n");
                if (((Wait) activity).getTimeout() != null)
                {
                    for (int i = 0; i < ((Wait) activity).getTimeout().length; i++)
                    {
                        if (i > 0)
                        {
                            ph.add("\r\n");
                        }
                        ph.add(new MyChunk(" " + getResourceString("timeout") + " " + (i + 1) + " : ", cbold));
                        if (((Wait) activity).getTimeout()[i].getForCondition() > 0)
                        {
                            s = DateUtil.getDuration(((Wait) activity).getTimeout()[i].getForCondition());
                            ph.add(new MyChunk(" " + getResourceString("forCondition") + " " + s));
                        }
                        if (((Wait) activity).getTimeout()[i].getUntilCondition() > 0)
                        {
                            if (((Wait) activity).getTimeout()[i].getForCondition() > 0)
                            {
                                ph.add(" - ");
                            }
                            SimpleDateFormat sdf;
                            // The French locale uses the day-first pattern dd/MM/yyyy HH:mm and
                            // other locales yyyy/MM/dd HH:mm; the local sdf shadows the field.
                            if (french)
                            {
                                sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
                            }
                            else
                            {
                                sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
                            }
                            s = sdf.format(new Date(((Wait) activity).getTimeout()[i].getUntilCondition()));
                            ph.add(new MyChunk(" " + getResourceString("untilCondition") + " " + s));
                        }
                        
                    }
                }
            }
            else if (activity instanceof Execute)
            {
                // Execute prints its Java source on a new line in the blue Courier code font.
                ph.add(new MyChunk(" "));
                ph.add(new MyChunk(getResourceString("le_code_java_suivant_est_execute")));
                ph.add("\r\n");
                ph.add(new MyChunk(((Execute) activity).getJavaCode(),
                                   code));
            }
            
            else if (activity instanceof Call)
            {
                // Call names its target identifier in bold.
                ph.add(new MyChunk(" "));
                ph.add(new MyChunk(getResourceString("la_fonction") + " "));
                ph.add(new MyChunk(((Call) activity).getTargetId(),
                                   bold));
                ph.add(new MyChunk(" " + getResourceString("est_appellee")));
            }
            else if (activity instanceof Trace)
            {
                // Trace shows its optional condition and whether tracing is switched on or off.
                ph.add(new MyChunk(" "));
                Trace trace = (Trace) activity;
                if (!StringUtility.isEmpty(trace.getCondition()))
                {
                    ph.add(new MyChunk(getResourceString("sur_condition") + " "));
                    ph.add(new MyChunk(trace.getCondition(), italic));
                    ph.add(new MyChunk(" "));
                }
                String what = trace.getTraceOn() ? getResourceString("activee") : getResourceString("desactivee");
                ph.add(new MyChunk(getResourceString("la_trace_du_processus_est") + " ") + what);
            }
            else if (activity instanceof Debug)
            {
            }
        }
        // Debug activities reach this point with only the type, name and description header.
        return ph;
    }

	// Top-level entry for a scope. It adds a "<MainDomain> <name>" item, followed by " : " when
	// the scope or its sequence has a description, then an empty numbered list. The description
	// and reporters come from addScopeComment, and the sequence's activities are appended to
	// scopeList itself.
	private void getScopeActivities(Scope scope, Port[] ports, List scopeList, boolean isfault)
	{
		Font cbold;
		// A commented-out scope uses the comment bold font; otherwise the error or normal bold
		// font is used.
		if(scope.getCommentOut())
			cbold = boldComment;
		else
		if(isfault)
			cbold = boldError;
		else
			cbold = bold;
		
		ListItem item = new ListItem();
		item.add(new MyChunk(getString("MainDomain")+" ", cbold));
		item.add(new MyChunk(scope.getName(), cbold));
		if(!StringUtility.isEmpty(scope.getDescription()) || !StringUtility.isEmpty(scope.getSequence().getDescription()))
			item.add(" : ");
		scopeList.add(item);
		List newScope = new List(true, 15f);
		scopeList.add(newScope);
		
		addScopeComment(scope, isfault, item);
		
		getSequenceActivities(scope.getSequence(), ports, scopeList, isfault);
	}
	// Variant for nested scopes whose header item the caller has already built: only the
	// description, the reporters and the activities are added.
	private void getScopeActivities(Scope scope, Port[] ports, List scopeList, boolean isfault, ListItem item)
	{
		addScopeComment(scope, isfault, item);
		
		getSequenceActivities(scope.getSequence(), ports, scopeList, isfault);
	}
	// Appends to item the scope's description, or its sequence's description when the scope has
	// none, then one entry per reporter with its name, kind and firing moment. Fonts follow the
	// same commented-out, fault or normal choice as elsewhere.
	private void addScopeComment(Scope scope, boolean isfault, ListItem item)
	{
		Font cfont;
		Font cbold;
		Font citalic;
		Font actNameFnt;
		if(scope.getCommentOut())
		{
			cfont = fontComment;
			cbold = boldComment;
			citalic = italicComment;
			actNameFnt  = boldComment;
		}
		else
		{
			actNameFnt = activityNameFont;
			if(isfault)
			{
				cfont = fontError;
				cbold = boldError;
				citalic = italicError;
			}
			else
			{
				cfont = font;
				cbold = bold;
				citalic = italic;
			}
		}
		
		if(!StringUtility.isEmpty(scope.getDescription()))
			item.add(new MyChunk(scope.getDescription(), citalic));
		else
			if(!StringUtility.isEmpty(scope.getSequence().getDescription()))
				item.add(new MyChunk(scope.getSequence().getDescription(), citalic));

		if(scope.getReporter()!=null)
		{
			item.add(new MyChunk("\r\n"+getResourceString("reporters")+" : ", cbold));
			ReporterDefinition rd;
			for(int i=0; i<scope.getReporter().length; i++)
			{
				if(i>0)
					item.add(", ");
				item.add(new MyChunk(scope.getReporter()[i].getReporterName(), actNameFnt));
				item.add(new MyChunk(" "+getResourceString("ofType")+" ", cfont));
				// The reporter kind comes from the process definitions by reporter name; a
				// definition of another type, or none, adds no kind label.
				rd = process.getDefinitions().getReporterDefinition(scope.getReporter()[i].getReporterName());
				if(rd instanceof BiReporter)
					item.add(new MyChunk("BI", citalic));
				else
				if(rd instanceof BamReporter)
					item.add(new MyChunk("BAM", citalic));
				else
				if(rd instanceof ExecutionReporter)
					item.add(new MyChunk("EXEC", citalic));
				// fire type codes: 0 never, 1 on start, 2 at end, 4 on fault, 8 on compensate
				switch(scope.getReporter()[i].getFireType())
				{
					// Fire types other than these five values add no text.
					case 0: item.add(new MyChunk(" ("+getResourceString("neverFired")+")", cfont));break;
					case 1: item.add(new MyChunk(" ("+getResourceString("fireOnStart")+")", cfont));break;
					case 2: item.add(new MyChunk(" ("+getResourceString("fireAtEnd")+")", cfont));break;
					case 4: item.add(new MyChunk(" ("+getResourceString("fireOnFault")+")", cfont));break;
					case 8: item.add(new MyChunk(" ("+getResourceString("fireOnCompensate")+")", cfont));break;
				}
			}
		}
	}

	/**
	 * Add to the List the list of activities inside a Sequence
	 * 
	 * @param sequence
	 *            : the sequence of activities to parse to fill in the list
	 * @param ports
	 *            : the list of ports to seek in the activities
	 * @param scopeList
	 *            : the List to fill in
	 * @param isfault
	 *            : set to true if this sequence is a faultHandler
	 */
	private void getSequenceActivities(Sequence sequence, Port[] ports,
			List scopeList, boolean isfault) {
		// Recursively appends the activities of a sequence to scopeList. Each leaf activity
		// becomes one item built by getActivityDocumentation. Structured activities (Switch, If,
		// Pick, Flow, While, ForEach, RepeatUntil, Sequence, Scope) become an item with a nested
		// list filled by recursive calls. Fault handlers of nested scopes are rendered with
		// isfault true, whatever the caller passed.
		if (sequence == null)
			return;
		Activity[] activity = sequence.getActivity();

		for (int i = 0; i < activity.length; i++) {
			Font cfont;
			Font citalic;
			Font actNameFnt;
			Font actTypeFnt;
			Font conditionFnt1;
			Font conditionFnt2;
			// Fonts for structured-activity headers: a commented-out activity uses the comment
			// fonts, including for its conditions. Otherwise conditions keep their own colours,
			// and inside fault handlers the body text and type label switch to the error fonts.
			if (activity[i].getCommentOut()) {
				cfont = fontComment;
				citalic = italicComment;
				actNameFnt = boldComment;
				actTypeFnt = boldComment;
				conditionFnt1 = italicComment;
				conditionFnt2 = italicComment;
			} else {
				actNameFnt = activityNameFont;
				conditionFnt1 = conditionFont1;
				conditionFnt2 = conditionFont2;
				if (isfault) {
					cfont = fontError;
					citalic = italicError;
					actTypeFnt = boldError;
				} else {
					cfont = font;
					citalic = italic;
					actTypeFnt = activityTypeFont;
				}
			}
			// The leaf test is an explicit list of types. A type missing from this list is treated
			// as structured and, unless it matches one of the branches below, produces no item.
			if (!(activity[i] instanceof Receive)
					&& !(activity[i] instanceof Invoke)
					&& !(activity[i] instanceof Alert)
					&& !(activity[i] instanceof Assign)
					&& !(activity[i] instanceof Throw)
					&& !(activity[i] instanceof Terminate)
					&& !(activity[i] instanceof Empty)
					&& !(activity[i] instanceof Wait)
					&& !(activity[i] instanceof Execute)
					&& !(activity[i] instanceof Call)
					&& !(activity[i] instanceof Debug)
					&& !(activity[i] instanceof Trace)
					&& !(activity[i] instanceof Transform)) {

				// Switch: a header item carrying a numbered, lettered list with one entry per case
				// branch and one for Otherwise. A branch body is either a scope, with its
				// description, reporters, activities and fault handlers, or a plain sequence.
				if (activity[i] instanceof Switch) {
					List branchList = new List(true, true, 15);
					MyPhrase sp = new MyPhrase("", cfont);
					sp.add(new MyChunk(getString("Switch") + " - ", actTypeFnt));
					sp.add(new MyChunk(activity[i].getName(), actNameFnt));
					if (!StringUtility.isEmpty(activity[i].getDescription()))
						sp.add(new MyChunk(" : " + activity[i].getDescription(),
								citalic));
					ListItem branchItem = new ListItem(sp);
					// The lettered branch list is attached to the Switch item before it is filled;
					// the branches added later still appear because the same list object is
					// shared.
					branchItem.add(branchList);
					scopeList.add(branchItem);
					CaseBranch[] branch = ((Switch) activity[i])
							.getCaseBranch();
					// The branch condition is trimmed and placed on its own line, between the
					// branch name and its body.
					for (int j = 0; branch != null && j < branch.length; j++) {
						if (branch[j].getScope() != null) {
							Scope scope = branch[j].getScope();
							MyPhrase p = new MyPhrase("", cfont);
							p.add(new MyChunk(getString("Branch") + " ",
									actTypeFnt));
							p.add(new MyChunk(branch[j].getName(), actNameFnt));
							if (!StringUtility
									.isEmpty(branch[j].getDescription()))
								p.add(new MyChunk(" : "
										+ branch[j].getDescription().trim(),
										citalic));
							p.add(new MyChunk("\r\n"));
							p.add(new MyChunk(getResourceString("condition")
									+ " : ", conditionFnt1));
							p.add(new MyChunk(branch[j].getCondition().trim(),
									conditionFnt2));
							p.add(new MyChunk("\r\n"));
							p.add(new MyChunk(getString("Scope") + " ",
									actTypeFnt));
							p.add(new MyChunk(branch[j].getScope().getName(),
									actNameFnt));
							if (!StringUtility.isEmpty(scope.getDescription())
									|| !StringUtility.isEmpty(scope
											.getSequence().getDescription()))
								p.add(" : ");
							ListItem item = new ListItem(p);
							branchList.add(item);

							// The description and reporters of the branch scope go on the branch
							// item, before its list of activities.
							addScopeComment(branch[j].getScope(), isfault, item);
							List newScope = new List(true, 15);
							item.add(newScope);
							getSequenceActivities(branch[j].getScope()
									.getSequence(), ports, newScope, isfault);
							// faulthandler de el scope
							if (scope.getFaultHandler() != null) {
								// A scope's fault handlers are merged into one lettered list. Each
								// handler contributes the sequence of its scope or, without a
								// scope, its own sequence. The list is labelled FaultHandler in
								// red and appended after the scope's activities.
								List faultScope = new List(true, true, 15);
								for (int jj = 0; jj < scope.getFaultHandler().length; jj++) {
									if (scope.getFaultHandler()[jj].getScope() != null)
										getSequenceActivities(scope
												.getFaultHandler()[jj]
												.getScope().getSequence(),
												ports, faultScope, true);
									else if (scope.getFaultHandler()[jj]
											.getSequence() != null)
										getSequenceActivities(scope
												.getFaultHandler()[jj]
												.getSequence(), ports,
												faultScope, true);
								}
								MyPhrase p2 = new MyPhrase("", fontError);
								p2.add(new MyChunk(
										getString("FaultHandler"), boldError));
								ListItem item2 = new ListItem(p2);
								item2.add(faultScope);
								newScope.add(item2);
							}
						} else {
							// Without a scope, the branch body is a plain sequence: its name and
							// description are shown and its activities go into a fresh numbered
							// list.
							MyPhrase p = new MyPhrase("", cfont);
							p.add(new MyChunk(getString("Branch") + " ",
									actTypeFnt));
							p.add(new MyChunk(branch[j].getName(), actNameFnt));
							if (!StringUtility
									.isEmpty(branch[j].getDescription()))
								p.add(new MyChunk(" : "
										+ branch[j].getDescription().trim(),
										citalic));
							p.add(new MyChunk("\r\n"));
							p.add(new MyChunk(getResourceString("condition")
									+ " : ", conditionFnt1));
							p.add(new MyChunk(branch[j].getCondition().trim(),
									conditionFnt2));
							p.add(new MyChunk("\r\n"));
							p.add(new MyChunk(getString("Sequence") + " ",
									actTypeFnt));
							p.add(new MyChunk(branch[j].getSequence().getName(),
									actNameFnt));
							if (!StringUtility.isEmpty(branch[j].getSequence()
									.getDescription()))
								p.add(new MyChunk(" : "
										+ branch[j].getSequence()
												.getDescription().trim(),
										citalic));

							ListItem item = new ListItem(p);
							List newSequence = new List(true, 15);
							item.add(newSequence);
							branchList.add(item);
							getSequenceActivities(branch[j].getSequence(),
									ports, newSequence, isfault);
						}
					}
					// traitement du Otherwise
					Otherwise other = ((Switch) activity[i]).getOtherwise();
					// Otherwise is rendered like a case branch, but without a condition line.
					if (other != null) {
						if (other.getScope() != null) {
							Scope scope = other.getScope();
							MyPhrase p = new MyPhrase("", cfont);
							p.add(new MyChunk(getString("Otherwise") + " ",
									actTypeFnt));
							p.add(new MyChunk(other.getName(), actNameFnt));
							if (!StringUtility.isEmpty(other.getDescription()))
								p.add(new MyChunk(" : "
										+ other.getDescription().trim(), citalic));
							p.add(new MyChunk("\r\n"));
							p.add(new MyChunk(getString("Scope") + " ",
									actTypeFnt));
							p.add(new MyChunk(other.getScope().getName(),
									actNameFnt));
							if (!StringUtility.isEmpty(scope.getDescription()))
								p.add(" : ");
							ListItem item = new ListItem(p);
							branchList.add(item);

							addScopeComment(other.getScope(), isfault, item);

							List newScope = new List(true, 15);
							item.add(newScope);
							getSequenceActivities(other.getScope().getSequence(),
									ports, newScope, isfault);
							// faulthandler de el scope
							if (scope.getFaultHandler() != null) {
								List faultScope = new List(true, true, 15);
								for (int j = 0; j < scope.getFaultHandler().length; j++) {
									if (scope.getFaultHandler()[j].getScope() != null)
										getSequenceActivities(scope
												.getFaultHandler()[j].getScope()
												.getSequence(), ports,
												faultScope, true);
									else if (scope.getFaultHandler()[j]
											.getSequence() != null)
										getSequenceActivities(scope
												.getFaultHandler()[j]
												.getSequence(), ports,
												faultScope, true);
								}
								MyPhrase p2 = new MyPhrase("", fontError);
								p2.add(new MyChunk(
										getString("FaultHandler"), boldError));
								ListItem item2 = new ListItem(p2);
								item2.add(faultScope);
								newScope.add(item2);
							}
						} else {
							MyPhrase p = new MyPhrase("", cfont);
							p.add(new MyChunk(getString("Otherwise") + " ",
									actTypeFnt));
							p.add(new MyChunk(other.getName(), actNameFnt));
							if (!StringUtility.isEmpty(other.getDescription()))
								p.add(new MyChunk(" : "
										+ other.getDescription().trim(), citalic));
							p.add(new MyChunk("\r\n"));
							p.add(new MyChunk(getString("Sequence") + " ",
									actTypeFnt));
							p.add(new MyChunk(other.getSequence().getName(),
									actNameFnt));
							if (!StringUtility.isEmpty(other.getSequence()
									.getDescription()))
								p.add(new MyChunk(" : "
										+ other.getSequence().getDescription()
												.trim(), citalic));
							ListItem item = new ListItem(p);
							List newSequence = new List(true, 15);
							item.add(newSequence);
							branchList.add(item);
							getSequenceActivities(other.getSequence(), ports,
									newSequence, isfault);
						}
					}
				} else if (activity[i] instanceof If) {
					// If: a header with the condition, or a /!\ null /!\ marker when the condition
					// is missing, then the body scope or sequence. The body description follows "
					// : " when the If has no description of its own; when both exist, it follows
					// the condition in parentheses.
					List ifList = new List(true, 15);
					MyPhrase sp = new MyPhrase("", cfont);
					sp.add(new MyChunk(getString("If") + " - ", actTypeFnt));
					sp.add(new MyChunk(activity[i].getName(), actNameFnt));
					if (!StringUtility.isEmpty(activity[i].getDescription()))
						sp.add(new MyChunk(" : " + activity[i].getDescription(),
								citalic));
					sp.add("\r\n");
					sp.add(new MyChunk(
							getResourceString("condition") + " : ", conditionFnt1));
					if (((If) activity[i]).getCondition() != null)
						sp.add(new MyChunk(((If) activity[i]).getCondition(),
								conditionFnt2));
					else
						sp.add(new MyChunk("/!\\ null /!\\", conditionFnt2));
					ListItem ifItem = new ListItem(sp);
					scopeList.add(ifItem);
					if (((If) activity[i]).getScope() != null) {
						// if a condition + un description de If + Un desc de
						// scope
						if (!StringUtility.isEmpty(((If) activity[i]).getScope()
								.getDescription())) {
							if (!StringUtility.isEmpty(((If) activity[i])
									.getDescription()))
								ifItem.add(new MyChunk(" ("));
							else
								ifItem.add(new MyChunk(" : "));
						}
						Scope scope = ((If) activity[i]).getScope();
						getScopeActivities(scope, ports, ifList, isfault, ifItem);
						// if a condition + un description de If + Un desc de
						// scope
						if (!StringUtility.isEmpty(((If) activity[i]).getScope()
								.getDescription())
								&& !StringUtility.isEmpty(((If) activity[i])
										.getDescription()))
							ifItem.add(new MyChunk(")"));
						// The nested list is attached after the description, so the text stays on
						// the If line and the activities follow below it.
						ifItem.add(ifList);
						if (scope.getFaultHandler() != null) {
							List faultScope = new List(true, true, 15);
							for (int j = 0; j < scope.getFaultHandler().length; j++) {
								if (scope.getFaultHandler()[j].getScope() != null)
									getSequenceActivities(scope
											.getFaultHandler()[j].getScope()
											.getSequence(), ports, faultScope,
											true);
								else if (scope.getFaultHandler()[j].getSequence() != null)
									getSequenceActivities(scope
											.getFaultHandler()[j].getSequence(),
											ports, faultScope, true);
							}
							MyPhrase p2 = new MyPhrase("", fontError);
							p2.add(new MyChunk(getString("FaultHandler"), boldError));
							ListItem item2 = new ListItem(p2);
							item2.add(faultScope);
							ifList.add(item2);
						}
					} else {
						// Without a scope, the If body is a sequence; its description is written
						// directly because there is no scope comment to add.
						if (!StringUtility.isEmpty(((If) activity[i]).getSequence()
								.getDescription())) {
							if (!StringUtility.isEmpty(((If) activity[i])
									.getDescription()))
								ifItem.add(" (");
							else
								ifItem.add(" : ");
							ifItem.add(new MyChunk(((If) activity[i]).getSequence()
									.getDescription(), citalic));
							if (!StringUtility.isEmpty(((If) activity[i])
									.getDescription()))
								ifItem.add(")");
						}
						getSequenceActivities(((If) activity[i]).getSequence(),
								ports, ifList, isfault);
						ifItem.add(ifList);
					}
				} else if (activity[i] instanceof Pick) {
					// Pick: one entry per onMessage branch and one for onAlarm, each with its
					// scope or sequence body. When a branch has a description, the body
					// description starts on a new line; otherwise it follows " : ".
					List branchList = new List(true, true, 15);
					MyPhrase sp = new MyPhrase("", cfont);
					sp.add(new MyChunk(getString("Pick") + " - ", actTypeFnt));
					sp.add(new MyChunk(activity[i].getName(), actNameFnt));
					if (!StringUtility.isEmpty(activity[i].getDescription()))
						sp.add(new MyChunk(" : " + activity[i].getDescription(),
								citalic));
					ListItem branchItem = new ListItem(sp);
					branchItem.add(branchList);
					scopeList.add(branchItem);
					OnMessage[] onMessage = ((Pick) activity[i]).getOnMessage();
					for (int j = 0; onMessage != null && j < onMessage.length; j++) {
						if (onMessage[j].getScope() != null) {
							Scope scope = onMessage[j].getScope();
							MyPhrase p = new MyPhrase("", cfont);
							p.add(new MyChunk(getString("Scope") + " "
									+ getString("OnMessage") + " ",
									actTypeFnt));
							p.add(new MyChunk(onMessage[j].getScope().getName(),
									actNameFnt));
							if (!StringUtility.isEmpty(onMessage[j]
									.getDescription()))
								p.add(new MyChunk(" : "
										+ onMessage[j].getDescription(),
										citalic));
							if (!StringUtility.isEmpty(scope.getDescription())
									|| !StringUtility.isEmpty(scope
											.getSequence().getDescription())) {
								if (!StringUtility.isEmpty(onMessage[j]
										.getDescription()))
									p.add("\r\n");
								else
									p.add(" : ");
							}
							ListItem item = new ListItem(p);
							List newScope = new List(true, 15);
							item.add(newScope);
							branchList.add(item);
							getScopeActivities(onMessage[j].getScope(), ports,
									newScope, isfault, item);
							if (scope.getFaultHandler() != null) {
								List faultScope = new List(true, true, 15);
								for (int jj = 0; jj < scope.getFaultHandler().length; jj++) {
									if (scope.getFaultHandler()[jj].getScope() != null)
										getSequenceActivities(scope
												.getFaultHandler()[jj]
												.getScope().getSequence(),
												ports, faultScope, true);
									else if (scope.getFaultHandler()[jj]
											.getSequence() != null)
										getSequenceActivities(scope
												.getFaultHandler()[jj]
												.getSequence(), ports,
												faultScope, true);
								}
								MyPhrase p2 = new MyPhrase("", fontError);
								p2.add(new MyChunk(
										getString("FaultHandler"), boldError));
								ListItem item2 = new ListItem(p2);
								item2.add(faultScope);
								newScope.add(item2);
							}
						} else {
							MyPhrase p = new MyPhrase("", cfont);
							p.add(new MyChunk(getString("Sequence") + " "
									+ getString("OnMessage") + " ",
									actTypeFnt));
							p.add(new MyChunk(onMessage[j].getSequence()
									.getName(), actNameFnt));
							if (!StringUtility.isEmpty(onMessage[j]
									.getDescription()))
								p.add(new MyChunk(" : "
										+ onMessage[j].getDescription(),
										citalic));
							if (!StringUtility.isEmpty(onMessage[j]
									.getSequence().getDescription())) {
								if (!StringUtility.isEmpty(onMessage[j]
										.getDescription()))
									p.add("\r\n");
								else
									p.add(" : ");
								p
										.add(new MyChunk(onMessage[j]
												.getSequence().getDescription(),
												citalic));
							}
							ListItem item = new ListItem(p);
							List newSequence = new List(true, 15);
							item.add(newSequence);
							branchList.add(item);
							getSequenceActivities(onMessage[j].getSequence(),
									ports, newSequence, isfault);
						}
					}
					OnAlarm onAlarm = ((Pick) activity[i]).getOnAlarm();
					if (onAlarm != null) {
						if (onAlarm.getScope() != null) {
							Scope scope = onAlarm.getScope();
							MyPhrase p = new MyPhrase("", cfont);
							p.add(new MyChunk(getString("Scope") + " "
									+ getString("OnAlarm") + " ", actTypeFnt));
							p.add(new MyChunk(onAlarm.getScope().getName(),
									actNameFnt));
							if (!StringUtility.isEmpty(onAlarm.getDescription()))
								p.add(new MyChunk(" : "
										+ onAlarm.getDescription(), citalic));
							// condition d'affichage
							if (!StringUtility.isEmpty(onAlarm.getDescription())) {
								if (StringUtility.isEmpty(onAlarm
										.getDescription())
										&& StringUtility.isEmpty(onAlarm
												.getSequence().getDescription()))
									p.add(" : ");
								else
									p.add("\r\n");
							}
							ListItem item = new ListItem(p);
							List newScope = new List(true, 15);
							getScopeActivities(onAlarm.getScope(), ports, newScope,
									isfault, item);
							item.add(newScope);
							branchList.add(item);
							if (scope.getFaultHandler() != null) {
								List faultScope = new List(true, true, 15);
								for (int j = 0; j < scope.getFaultHandler().length; j++) {
									if (scope.getFaultHandler()[j].getScope() != null)
										getSequenceActivities(scope
												.getFaultHandler()[j].getScope()
												.getSequence(), ports,
												faultScope, true);
									else if (scope.getFaultHandler()[j]
											.getSequence() != null)
										getSequenceActivities(scope
												.getFaultHandler()[j]
												.getSequence(), ports,
												faultScope, true);
								}
								MyPhrase p2 = new MyPhrase("", fontError);
								p2.add(new MyChunk(
										getString("FaultHandler"), boldError));
								ListItem item2 = new ListItem(p2);
								item2.add(faultScope);
								newScope.add(item2);
							}
						} else {
							MyPhrase p = new MyPhrase("", cfont);
							p.add(new MyChunk(getString("Sequence") + " "
									+ getString("OnAlarm") + " ", actTypeFnt));
							p.add(new MyChunk(onAlarm.getSequence().getName(),
									actNameFnt));
							if (!StringUtility.isEmpty(onAlarm.getDescription()))
								p.add(new MyChunk(" : "
										+ onAlarm.getDescription(), citalic));
							if (!StringUtility.isEmpty(onAlarm.getSequence()
									.getDescription())) {
								if (!StringUtility.isEmpty(onAlarm
										.getDescription()))
									p.add("\r\n");
								else
									p.add(" : ");
								p.add(new MyChunk(onAlarm.getSequence()
										.getDescription(), citalic));
							}
							ListItem item = new ListItem(p);
							List newSequence = new List(true, 15);
							item.add(newSequence);
							branchList.add(item);
							getSequenceActivities(onAlarm.getSequence(), ports,
									newSequence, isfault);
						}
					}
				} else if (activity[i] instanceof Flow) {
					// Flow: parallel branches are listed as scopes first, then sequences. Both
					// loops run from the last index down to 0, so the branches appear in the
					// reverse of their array order.
					List branchList = new List(true, true, 15);
					MyPhrase sp = new MyPhrase("", cfont);
					sp.add(new MyChunk(getString("Flow") + " - ", actTypeFnt));
					sp.add(new MyChunk(activity[i].getName(), actNameFnt));
					if (!StringUtility.isEmpty(activity[i].getDescription()))
						sp.add(new MyChunk(" : " + activity[i].getDescription(),
								citalic));
					ListItem branchItem = new ListItem(sp);
					branchItem.add(branchList);
					scopeList.add(branchItem);
					if (((Flow) activity[i]).getScope() != null) {
						for (int j = ((Flow) activity[i]).getScope().length - 1; j >= 0; j--) {
							Scope scope = ((Flow) activity[i]).getScope()[j];
							MyPhrase p = new MyPhrase("", cfont);
							p.add(new MyChunk(getString("Scope") + " ", actTypeFnt));
							p.add(new MyChunk(
									((Flow) activity[i]).getScope()[j].getName(),
									actNameFnt));

							ListItem item = new ListItem(p);
							List newScope = new List(true, 15);
							item.add(newScope);
							branchList.add(item);
							getScopeActivities(((Flow) activity[i]).getScope()[j],
									ports, newScope, isfault, item);
							if (scope.getFaultHandler() != null) {
								List faultScope = new List(true, true, 15);
								for (int jj = 0; jj < scope.getFaultHandler().length; jj++) {
									if (scope.getFaultHandler()[jj].getScope() != null)
										getSequenceActivities(scope
												.getFaultHandler()[jj].getScope()
												.getSequence(), ports, faultScope,
												true);
									else if (scope.getFaultHandler()[jj]
											.getSequence() != null)
										getSequenceActivities(scope
												.getFaultHandler()[jj]
												.getSequence(), ports, faultScope,
												true);
								}
								MyPhrase p2 = new MyPhrase("", fontError);
								p2.add(new MyChunk(getString("FaultHandler"),
										boldError));
								ListItem item2 = new ListItem(p2);
								item2.add(faultScope);
								newScope.add(item2);
							}
						}
					}
					if (((Flow) activity[i]).getSequence() != null) {
						for (int j = ((Flow) activity[i]).getSequence().length - 1; j >= 0; j--) {
							MyPhrase p = new MyPhrase("", cfont);
							p.add(new MyChunk(getString("Sequence") + " ", actTypeFnt));
							p.add(new MyChunk(((Flow) activity[i]).getSequence()[j]
									.getName(), actNameFnt));
							if (!StringUtility.isEmpty(((Flow) activity[i])
									.getSequence()[j].getDescription())) {
								p.add(" : ");
								p.add(new MyChunk(((Flow) activity[i])
										.getSequence()[j].getDescription(),
										citalic));
							}
							ListItem item = new ListItem(p);
							List newSequence = new List(true, 15);
							item.add(newSequence);
							branchList.add(item);
							getSequenceActivities(((Flow) activity[i])
									.getSequence()[j], ports, newSequence,
									isfault);
						}
					}
				} else if (activity[i] instanceof While) {
					// While: a header with the loop condition, then the body scope or sequence,
					// with the same description and fault-handler layout as If.
					List loopList = new List(true, 15);
					MyPhrase sp = new MyPhrase("", cfont);
					sp.add(new MyChunk(getString("While") + " - ", actTypeFnt));
					sp.add(new MyChunk(activity[i].getName(), actNameFnt));
					if (!StringUtility.isEmpty(activity[i].getDescription()))
						sp.add(new MyChunk(" : " + activity[i].getDescription(),
								citalic));
					sp.add("\r\n");
					sp.add(new MyChunk(
							getResourceString("condition") + " : ", conditionFnt1));
					sp.add(new MyChunk(((While) activity[i]).getCondition(),
							conditionFnt2));

					ListItem loopItem = new ListItem(sp);
					scopeList.add(loopItem);
					if (((While) activity[i]).getScope() != null) {
						// if a condition + un description de While + Un desc de
						// scope
						if (!StringUtility.isEmpty(((While) activity[i]).getScope()
								.getDescription())) {
							if (!StringUtility.isEmpty(((While) activity[i])
									.getDescription()))
								loopItem.add(new MyChunk(" ("));
							else
								loopItem.add(new MyChunk(" : "));
						}
						Scope scope = ((While) activity[i]).getScope();
						getScopeActivities(scope, ports, loopList, isfault,
								loopItem);
						// if a condition + un description de While + Un desc de
						// scope
						if (!StringUtility.isEmpty(((While) activity[i]).getScope()
								.getDescription())
								&& !StringUtility
										.isEmpty(((While) activity[i])
												.getDescription()))
							loopItem.add(new MyChunk(")"));
						loopItem.add(loopList);
						// faulthandler de el scope
						if (scope.getFaultHandler() != null) {
							List faultScope = new List(true, true, 15);
							for (int j = 0; j < scope.getFaultHandler().length; j++) {
								if (scope.getFaultHandler()[j].getScope() != null)
									getSequenceActivities(scope
											.getFaultHandler()[j].getScope()
											.getSequence(), ports, faultScope,
											true);
								else if (scope.getFaultHandler()[j].getSequence() != null)
									getSequenceActivities(scope
											.getFaultHandler()[j].getSequence(),
											ports, faultScope, true);
							}
							MyPhrase p2 = new MyPhrase("", fontError);
							p2.add(new MyChunk(getString("FaultHandler"), boldError));
							ListItem item2 = new ListItem(p2);
							item2.add(faultScope);
							loopList.add(item2);
						}
					} else {
						if (!StringUtility.isEmpty(((While) activity[i]).getSequence()
								.getDescription())) {
							if (!StringUtility.isEmpty(((While) activity[i])
									.getDescription()))
								loopItem.add(" (");
							else
								loopItem.add(" : ");
							loopItem.add(new MyChunk(((While) activity[i])
									.getSequence().getDescription(), citalic));
							if (!StringUtility.isEmpty(((While) activity[i])
									.getDescription()))
								loopItem.add(")");
						}
						getSequenceActivities(((While) activity[i]).getSequence(),
								ports, loopList, isfault);
						loopItem.add(loopList);
					}
				} else if (activity[i] instanceof ForEach) {
					// ForEach: besides the name and description, it shows the counter with its
					// value kind and the completion condition, each on its own line when set. The
					// value kind is shown only when a counter name exists.
					List loopList = new List(true, 15);
					MyPhrase sp = new MyPhrase("", cfont);
					sp.add(new MyChunk(getString("ForEach") + " - ", actTypeFnt));
					sp.add(new MyChunk(activity[i].getName(), actNameFnt));
					if (!StringUtility.isEmpty(activity[i].getDescription()))
						sp.add(new MyChunk(" : " + activity[i].getDescription(),
								citalic));
					if (!StringUtility.isEmpty(((ForEach) activity[i])
							.getCounterName())) {
						sp.add("\r\n");
						sp.add(new MyChunk(
								getResourceString("counter") + " : ", cfont));
						sp.add(new MyChunk(
								((ForEach) activity[i]).getCounterName(), citalic));
						// value type: 1 message collection, 2 variable collection, 4 range
						switch (((ForEach) activity[i]).getValueType()) {
						case ForEach.MESSAGE_COLLECTION:
							sp.add(new MyChunk(" "
									+ getResourceString("messageCollectionType"),
									cfont));
							break;
						case ForEach.VARIABLE_COLLECTION:
							sp.add(new MyChunk(" "
									+ getResourceString("variableCollectionType"),
									cfont));
							break;
						case ForEach.RANGE:
							sp.add(new MyChunk(" "
									+ getResourceString("rangeType"), cfont));
							break;
						}
					}
					// The completion condition uses the body font, not the condition fonts used by
					// If and While.
					if (!StringUtility.isEmpty(((ForEach) activity[i])
							.getCompletionCondition())) {
						sp.add("\r\n");
						sp.add(new MyChunk(
								getResourceString("condition") + " : ", cfont));
						sp.add(new MyChunk(((ForEach) activity[i])
								.getCompletionCondition(), citalic));
					}
					ListItem loopItem = new ListItem(sp);
					scopeList.add(loopItem);
					if (((ForEach) activity[i]).getScope() != null) {
						// if a condition + un description de ForEach + Un desc de
						// scope
						if (!StringUtility.isEmpty(((ForEach) activity[i])
								.getScope().getDescription())) {
							if (!StringUtility.isEmpty(((ForEach) activity[i])
									.getDescription()))
								loopItem.add(new MyChunk(" ("));
							else
								loopItem.add(new MyChunk(" : "));
						}
						Scope scope = ((ForEach) activity[i]).getScope();
						getScopeActivities(scope, ports, loopList, isfault,
								loopItem);
						// if a condition + un description de ForEach + Un desc de
						// scope
						if (!StringUtility.isEmpty(((ForEach) activity[i])
								.getScope().getDescription())
								&& !StringUtility.isEmpty(((ForEach) activity[i])
										.getDescription()))
							loopItem.add(new MyChunk(")"));
						loopItem.add(loopList);
						// faulthandler de el scope
						if (scope.getFaultHandler() != null) {
							List faultScope = new List(true, true, 15);
							for (int j = 0; j < scope.getFaultHandler().length; j++) {
								if (scope.getFaultHandler()[j].getScope() != null)
									getSequenceActivities(scope
											.getFaultHandler()[j].getScope()
											.getSequence(), ports, faultScope,
											true);
								else if (scope.getFaultHandler()[j].getSequence() != null)
									getSequenceActivities(scope
											.getFaultHandler()[j].getSequence(),
											ports, faultScope, true);
							}
							MyPhrase p2 = new MyPhrase("", fontError);
							p2.add(new MyChunk(getString("FaultHandler"), boldError));
							ListItem item2 = new ListItem(p2);
							item2.add(faultScope);
							loopList.add(item2);
						}
					} else {
						if (!StringUtility.isEmpty(((ForEach) activity[i])
								.getSequence().getDescription())) {
							if (!StringUtility.isEmpty(((ForEach) activity[i])
									.getDescription()))
								loopItem.add(" (");
							else
								loopItem.add(" : ");
							loopItem.add(new MyChunk(((ForEach) activity[i])
									.getSequence().getDescription(), citalic));
							if (!StringUtility.isEmpty(((ForEach) activity[i])
									.getDescription()))
								loopItem.add(")");
						}
						getSequenceActivities(((ForEach) activity[i]).getSequence(),
								ports, loopList, isfault);
						loopItem.add(loopList);
					}
				} else if (activity[i] instanceof RepeatUntil) {
					// RepeatUntil is laid out like While, with its until-condition in the header.
					List loopList = new List(true, 15);
					MyPhrase sp = new MyPhrase("", cfont);
					sp.add(new MyChunk(getString("RepeatUntil") + " - ", actTypeFnt));
					sp.add(new MyChunk(activity[i].getName(), actNameFnt));
					if (!StringUtility.isEmpty(activity[i].getDescription()))
						sp.add(new MyChunk(" : " + activity[i].getDescription(),
								citalic));
					sp.add("\r\n");
					sp.add(new MyChunk(
							getResourceString("condition") + " : ", conditionFnt1));
					sp.add(new MyChunk(((RepeatUntil) activity[i]).getCondition(),
							conditionFnt2));

					ListItem loopItem = new ListItem(sp);
					scopeList.add(loopItem);
					if (((RepeatUntil) activity[i]).getScope() != null) {
						// if a condition + un description de Repeat + Un desc
						// de
						// scope
						if (!StringUtility.isEmpty(((RepeatUntil) activity[i])
								.getScope().getDescription())) {
							if (!StringUtility.isEmpty(((RepeatUntil) activity[i])
									.getDescription()))
								loopItem.add(new MyChunk(" ("));
							else
								loopItem.add(new MyChunk(" : "));
						}
						Scope scope = ((RepeatUntil) activity[i]).getScope();
						getScopeActivities(scope, ports, loopList, isfault,
								loopItem);
						// if a condition + un description de Repeat + Un desc de
						// scope
						if (!StringUtility.isEmpty(((RepeatUntil) activity[i])
								.getScope().getDescription())
								&& !StringUtility
										.isEmpty(((RepeatUntil) activity[i])
												.getDescription()))
							loopItem.add(new MyChunk(")"));
						loopItem.add(loopList);
						// faulthandler de el scope
						if (scope.getFaultHandler() != null) {
							List faultScope = new List(true, true, 15);
							for (int j = 0; j < scope.getFaultHandler().length; j++) {
								if (scope.getFaultHandler()[j].getScope() != null)
									getSequenceActivities(scope
											.getFaultHandler()[j].getScope()
											.getSequence(), ports, faultScope,
											true);
								else if (scope.getFaultHandler()[j].getSequence() != null)
									getSequenceActivities(scope
											.getFaultHandler()[j].getSequence(),
											ports, faultScope, true);
							}
							MyPhrase p2 = new MyPhrase("", fontError);
							p2.add(new MyChunk(getString("FaultHandler"), boldError));
							ListItem item2 = new ListItem(p2);
							item2.add(faultScope);
							loopList.add(item2);
						}
					} else {
						if (!StringUtility.isEmpty(((RepeatUntil) activity[i])
								.getSequence().getDescription())) {
							if (!StringUtility.isEmpty(((RepeatUntil) activity[i])
									.getDescription()))
								loopItem.add(" (");
							else
								loopItem.add(" : ");
							loopItem.add(new MyChunk(((RepeatUntil) activity[i])
									.getSequence().getDescription(), citalic));
							if (!StringUtility.isEmpty(((RepeatUntil) activity[i])
									.getDescription()))
								loopItem.add(")");
						}
						getSequenceActivities(((RepeatUntil) activity[i])
								.getSequence(), ports, loopList, isfault);
						loopItem.add(loopList);
					}
				} else if (activity[i] instanceof Sequence) {
					// A nested Sequence becomes a numbered sub-list of its activities under a
					// "Sequence - name" item.
					List loopList = new List(true, 15);
					MyPhrase sp = new MyPhrase("", cfont);
					sp.add(new MyChunk(getString("Sequence") + " - ", actTypeFnt));
					sp.add(new MyChunk(activity[i].getName(), actNameFnt));
					if (!StringUtility.isEmpty(activity[i].getDescription()))
						sp.add(new MyChunk(" : " + activity[i].getDescription(),
								citalic));
					ListItem loopItem = new ListItem(sp);
					scopeList.add(loopItem);
					getSequenceActivities((Sequence) activity[i], ports,
							loopList, isfault);
					loopItem.add(loopList);
				} else if (activity[i] instanceof Scope) {
					// A nested Scope gets a header item, then its description and reporters, its
					// activities and finally its fault handlers, all inside one numbered sub-list.
					Scope scope = (Scope) activity[i];
					MyPhrase p = new MyPhrase("", cfont);
					p.add(new MyChunk(getString("Scope") + " ", actTypeFnt));
					p.add(new MyChunk(scope.getName(), actNameFnt));
					if (!StringUtility.isEmpty(scope.getDescription()))
						p.add(new MyChunk(" : ", cfont));

					ListItem item = new ListItem(p);
					List newScope = new List(true, 15);
					getScopeActivities(scope, ports, newScope, isfault, item);
					// newScope is attached after getScopeActivities has added the description, so
					// the text comes before the nested activities.
					item.add(newScope);
					scopeList.add(item);
					// faulthandler du scope
					if (scope.getFaultHandler() != null) {
						List faultScope = new List(true, true, 15);
						for (int j = 0; j < scope.getFaultHandler().length; j++) {
							if (scope.getFaultHandler()[j].getScope() != null)
								getSequenceActivities(scope.getFaultHandler()[j]
										.getScope().getSequence(), ports,
										faultScope, true);
							else if (scope.getFaultHandler()[j].getSequence() != null)
								getSequenceActivities(scope.getFaultHandler()[j]
										.getSequence(), ports, faultScope, true);
						}
						MyPhrase p2 = new MyPhrase("", fontError);
						p2.add(new MyChunk(getString("FaultHandler"), boldError));
						ListItem item2 = new ListItem(p2);
						item2.add(faultScope);
						newScope.add(item2);
					}
				}
			} else {
				// Leaf activities are described by getActivityDocumentation with the same fault
				// flag as their enclosing sequence.
				ListItem item = new ListItem(getActivityDocumentation(
						activity[i], ports, isfault));
				scopeList.add(item);
			}
		}
	}




// Walks a sequence recursively and records Receive, Pick, Invoke, Transform and Alert activities
// in act, keyed by sequence number; a later activity with the same number replaces an earlier one.
// Structured activities are entered through their scope or sequence bodies.
private void getActivity(Sequence sequence, Map<Integer, Activity> act) {
	// A null sequence, such as an absent branch body, adds nothing.
	if (sequence == null) return;
	Activity[] activity = sequence.getActivity();
	for (int i=0; i<activity.length; i++) {
		if (activity[i] instanceof Receive) {
			act.put(activity[i].getSequenceNumber(), activity[i]);
		}
		else {
		// A Pick is recorded itself, and its message and alarm branches are walked as well.
		if (activity[i] instanceof Pick) {
			act.put(activity[i].getSequenceNumber(), activity[i]);
			OnMessage[] onMessage = ((Pick)activity[i]).getOnMessage();
			for (int j=0; onMessage!=null && j<onMessage.length; j++) {
				if (onMessage[j].getScope() != null) {
					getActivity(onMessage[j].getScope().getSequence(), act);
				}
				else {
					getActivity(onMessage[j].getSequence(), act);
				}
			}
			OnAlarm onAlarm = ((Pick)activity[i]).getOnAlarm();
			if (onAlarm != null) {
				if (onAlarm.getScope() != null) {
					getActivity(onAlarm.getScope().getSequence(), act);
				}
				else {
					getActivity(onAlarm.getSequence(), act);
				}
			}
		}
		else {
		if (activity[i] instanceof Invoke) {
			act.put(activity[i].getSequenceNumber(), activity[i]);
		}
		else {
		if (activity[i] instanceof Transform) {
			act.put(activity[i].getSequenceNumber(), activity[i]);
		}
		else {
		if (activity[i] instanceof Alert) {
			act.put(activity[i].getSequenceNumber(), activity[i]);
		}
		else {
		// Switch branches and Otherwise are walked through their scope's sequence or, without a
		// scope, through their own sequence.
		if (activity[i] instanceof Switch) {
			CaseBranch[] branch = ((Switch)activity[i]).getCaseBranch();
			for (int j=0; branch!=null && j<branch.length; j++) {
				if (branch[j].getScope() != null) {
					getActivity(branch[j].getScope().getSequence(), act);
				}
				else {
					getActivity(branch[j].getSequence(), act);
				}
			}
			Otherwise other = ((Switch)activity[i]).getOtherwise();
			if (other != null) {
				if (other.getScope() != null) {
					getActivity(other.getScope().getSequence(), act);
				}
				else {
					getActivity(other.getSequence(), act);
				}
			}
		}
		else {
		// For a Flow, the sequences are walked only when it has no scopes.
		if (activity[i] instanceof Flow) {
			if (((Flow)activity[i]).getScope() != null) {
				for (int j=0; j<((Flow)activity[i]).getScope().length; j++) {
					getActivity(((Flow)activity[i]).getScope()[j].getSequence(), act);
				}
			}
			else {
				for (int j=0; j<((Flow)activity[i]).getSequence().length; j++) {
					getActivity(((Flow)activity[i]).getSequence()[j], act);
				}
			}
		}
		else {
		if (activity[i] instanceof While) {
			if (((While)activity[i]).getScope() != null) {
				getActivity(((While)activity[i]).getScope().getSequence(), act);
			}
			else {
				getActivity(((While)activity[i]).getSequence(), act);
			}
		}
		else {
		if (activity[i] instanceof ForEach) {
			if (((ForEach)activity[i]).getScope() != null) {
				getActivity(((ForEach)activity[i]).getScope().getSequence(), act);
			}
			else {
				getActivity(((ForEach)activity[i]).getSequence(), act);
			}
		}
		else {
		if (activity[i] instanceof RepeatUntil) {
			if (((RepeatUntil)activity[i]).getScope() != null) {
				getActivity(((RepeatUntil)activity[i]).getScope().getSequence(), act);
			}
			else {
				getActivity(((RepeatUntil)activity[i]).getSequence(), act);
			}
		}
		else {
		if (activity[i] instanceof If) {
			if (((If)activity[i]).getScope() != null) {
				getActivity(((If)activity[i]).getScope().getSequence(), act);
			}
			else {
				getActivity(((If)activity[i]).getSequence(), act);
			}
		}
		else {
		if (activity[i] instanceof Scope) {
			getActivity(((Scope)activity[i]).getSequence(), act);
		}
		else {
		if (activity[i] instanceof Sequence) {
			getActivity((Sequence)activity[i], act);
		}
		}}}}}}}}}}}}
	}
}

// Returns the name of the first receive in the main process that listens on the given port, or
// null when none does. processInitialPort uses it to find which grants apply to a work port.
private String getActivity(String portName) {
	Activity[] activity = process.getReceive();
	// Only Receive entries of process.getReceive are compared, and the first whose port name
	// matches wins.
	for (int i=0; i<activity.length; i++) {
		if (activity[i] instanceof Receive) {
			Receive rcv = (Receive)activity[i];
			if (rcv.getPortName().equals(portName)) return activity[i].getName();
		}
	}
	return null;
}

private String getDataBase(String jdbc) {
	try {
		JdbcSource src = resources.getJdbcSource(jdbc);
		// The document's own resources take priority over the global resources file.
		if (src == null) src = jbresources.getJdbcSource(jdbc);
		if (src == null) return jdbc;
		ConfigProperty[] cp = src.getConfigProperty();
		String s = (String)ConfigProperty.getValue("databaseName", cp);
		if (s != null) return s;
		s = (String)ConfigProperty.getValue("url", cp);
		if (s == null) return jdbc;
		int slash = s.lastIndexOf('/');
		if (slash != -1) s = s.substring(slash + 1);
		return s;
	}
	catch (Exception e) {
		System.err.println("error getDataBase("+jdbc+")");
		e.printStackTrace();
		return jdbc;
	}
}

// Formats milliseconds as days, hours, minutes and seconds, using the bundle words and adding s to
// a count above 1; the units are appended one after another. 7200000 gives 2 and the hour word
// plus s. A value under one second, such as 500, gives 500 ms. Leftover milliseconds are dropped
// once a larger unit has been written.
private String getDuration(long t) {
	StringBuilder sb = new StringBuilder("");
	long day, hour, min, sec;

	// A day is 24*3600*1000 = 86400000 ms; this int constant fits, and the division is done in
	// long because t is long.
	day = t / (24*3600*1000);
	if (day > 0) {
		sb.append(day).append(" ").append(getString("day"));
		if (day>1) sb.append("s");
		t -= (day * (24*3600*1000));
	}

	hour = t / (3600*1000);
	if (hour > 0) {
		sb.append(hour).append(" ").append(getString("hour"));
		if (hour>1) sb.append("s");
		t -= (hour * (3600*1000));
	}

	min = t / (60*1000);
	if (min > 0) {
		sb.append(min).append(" ").append(getString("minute"));
		if (min>1) sb.append("s");
		t -= (min * (60*1000));
	}

	sec = t / 1000;
	if (sec > 0) {
		sb.append(sec).append(" ").append(getString("second"));
		if (sec>1) sb.append("s");
		t -= (sec * 1000);
	}

	// The ms fallback applies only when no unit was written, so 0 gives "0 ms".
	if (sb.length() == 0) sb.append(t).append(" ms");
	return sb.toString();
}

// Looks up DocGenerator.<key>. ResourceBundle.getString throws instead of returning null, so a
// missing key is reported on stderr and answered with the bare key, or with "[ key ]" in debug
// mode; the result is therefore never null.
private String getString(String key) {
	try {
		String ret = resBundle.getString("DocGenerator."+key);
		if (ret != null) return ret;
		else {
			System.err.println("MissingResourceException [DocGenerator."+key+"]");
			if (!debug) return key;
			return "[ "+key+" ]";
		}
	} catch (Exception e) {
		System.err.println("MissingResourceException [DocGenerator."+key+"]");
		if (debug) return "[ "+key+" ]";
		return key;
	}
}

// Looks the key up as written, with no prefix. A missing key is reported on stderr and the key
// itself becomes the text, so the keys double as fallback wording.
private String getResourceString(String key) {
	String ret = null;
	try {
		ret = resBundle.getString(key);
	} catch (Exception e) {}
	if (ret == null) {
		System.err.println("MissingResourceException [" + key + "]");
		ret = key;
	}
	return ret; 
}

// Returns the description unchanged whatever the locale. Descriptions of ports, activities, faults
// and the process pass through it.
private String getDescription(String s) {
	if (french) return s;
	return s;
}



    // Writes the interfaced-applications list: one bullet per port except timer: ports, naming the
    // application (EIS) or port and how messages are exchanged. It also records each initial port,
    // timers included, in initialPorts. Any failure is rethrown as a RuntimeException naming the
    // last port reached and, for SQL wrapper ports, the generate.xml path being read.
    private void processPorts (Document document, Port[] ports) throws Exception
    {
        String portName = null;
        String errorCause = null;
        try
        {
            // p and list are created before the loop, and each port adds one ListItem carrying its
            // phrase.
            p = new MyParagraph("", font);			// Lists
            list = new com.lowagie.text.List(false, 20);
            list.setListSymbol(new MyChunk("\u2022", hudge));


            for (int i=0 ; i<ports.length ; i++)
            {
                // Kept for the error message, in the form name (type - uri), for example orders
                // (jms - jms:CF#OrdersIn).
                portName = ports[i].getName() + " (" + ports[i].getType() + " - " + ports[i].getUri() + ")";

                if (ports[i].isInitial())
                {
                    initialPorts.add(ports[i]);
                }

                // A timer port has no application behind it, so it gets no bullet here, but it
                // still counts as an initial port.
                if ("timer:".equals(ports[i].getUri()))
                {
                    // don't care
                }
                else
                {
                    String s = ports[i].getName();
                    // The bullet starts with the EIS name when one is set and non-empty, followed
                    // by the port name in parentheses; otherwise it starts with just the port
                    // name.
                    if ((ports[i].getEis() != null) && (ports[i].getEis().length() > 0))
                    {
                        s = ports[i].getEis();
                    }

                    ListItem listItem = new ListItem();
                    // ph is the shared field because getJmsDestination appends to it.
                    ph = new MyPhrase("", font);
                    ph.add(new MyChunk(s, bold));
                    if ((ports[i].getEis() != null) && (ports[i].getEis().length() > 0))
                    {
                        ph.add(new MyChunk(" ("));
                        ph.add(new MyChunk(ports[i].getName(), bold));
                        ph.add(new MyChunk(")"));
                    }

                    // Description du port
                    if ((ports[i].getDescription() != null) && (ports[i].getDescription().length() > 0))
                    {
                        ph.add(new MyChunk(" : "));
                        ph.add(new MyChunk(getDescription(ports[i].getDescription()), italic));
                    }
                    // Port transport
                    if (ports[i].getType().equals("jms"))
                    {
                        ph.add(new MyChunk(getResourceString ("_-_le_transfert_des_messages_se_fait_par_") + " "));

                        // JMS without a gateway: getJmsDestination appends the server and
                        // destination to ph when the factory is known; otherwise a sentence about
                        // sharing files in a local directory is used. The queue path and backup
                        // directory are then added from the JeeFS destination, with errors
                        // ignored.
                        if (ports[i].getGateway() == null)
                        {
                            if (!getJmsDestination(ports[i].getUri(), ports[i].isReceive()))
                            {
                               ph.add(new MyChunk(getResourceString ("la_mise_en_commun_des_fichiers_dans_le_repertoire_local")));

                            }
                            try
                            {
                                // Information complementaire sur la destination
                                s = ports[i].getUri();
                                // The destination name is the URI text after the last '#':
                                // jms:CF#OrdersIn gives OrdersIn, and a URI without '#' yields the
                                // whole URI.
                                int sharp  = s.lastIndexOf('#');
                                s = s.substring(sharp+1);
                                if (debug)  System.err.println("port[" + i + "] : " + ports[i].getName() + " uri=[" + ports[i].getUri() + "] - destination-name=[" + s + "]");
                                JmsDestination dest = jms.getJmsDestination(s);
                                if (debug)  System.err.println("dest=" + dest);

                                if (dest != null)
                                {
                                    // Récupérer la définition de la file
                                    ConfigProperty[] cp = dest.getConfigProperty();
                                    s = (String)ConfigProperty.getValue("name", cp);
                                    QueueDefinition qdef = jeefs.getQueueDefinition(s);

                                    ph.add(new MyChunk(" "));
                                    ph.add(new MyChunk(qdef.getPath(), bold));
                                    // The backup directory is shown only when onAcknowledge is set
                                    // and is not discard.
                                    if ((!StringUtility.isEmpty(qdef.getOnAcknowledge()))  &&
                                        (!"discard".equals(qdef.getOnAcknowledge())))
                                    {
                                        ph.add(new MyChunk(" - " + getResourceString("backed_up_in") + " "));
                                        ph.add(new MyChunk(qdef.getOnAcknowledge(), italic));
                                    }
                                }
                            }
                            catch  (Exception e) {}
                        }
                        else if (ports[i].getGateway().startsWith("ftp:"))
                        {
                            ph.add(new MyChunk(getResourceString ("protocole_ftp")));
                            try
                            {
                                // On récupère l'url de la passerelle
                                s = ports[i].getGateway().substring(4);
                                GatewayDefinition gw = jeefs.getGatewayDefinition(s);
                                if (gw != null)
                                {
                                    FtpEndpointDefinition ftp;
                                    // An initial port reads from the gateway, so its readFrom
                                    // endpoint and file filters are shown; other ports show the
                                    // writeTo endpoint without filters.
                                    if (ports[i].isInitial())
                                    {
                                        ftp = (FtpEndpointDefinition)gw.getReadFrom();
                                    }
                                    else
                                    {
                                        ftp = (FtpEndpointDefinition)gw.getWriteTo();
                                    }
                                    ph.add(new MyChunk(" (URL: "));
                                    String url = ftp.getUrl();
                                    URLParser up = null;
                                    try {
                                        up = new URLParser(url);
                                    }
                                    catch (MalformedURLException mue)
                                    {
                                        // A URL that is only a resource name is replaced by the
                                        // string form of the resolved URL; otherwise the raw text
                                        // is shown.
                                        if ((up=getGlobalUrlResource(url, mue)) != null)
                                        {
                                            url = up.toString();
                                        }
                                    }
                                    ph.add(new MyChunk(url, bold));
                                    if (ports[i].isInitial())
                                    {
                                        // Ajout du filter
                                        if (ftp.getFilter() != null)
                                        {
                                            ph.add(new MyChunk(" "+getResourceString("filter")+" : "));
                                            for (int ii=0 ; ii<ftp.getFilter().length ; ii++)
                                            {
                                                if (ii > 0)
                                                {
                                                    ph.add(new MyChunk(", "));
                                                }
                                                ph.add(new MyChunk(ftp.getFilter()[ii], bold));
                                            }
                                        }
                                    }
                                    ph.add(new MyChunk(")"));
                                }
                            }
                            catch (Exception e) {}
                        }
                        else if (ports[i].getGateway().startsWith("smb:"))
                        {
                            // SMB gateways show the endpoint URL as configured, with the file
                            // filters for initial ports.
                            ph.add(new MyChunk(getResourceString ("partage_de_fichiers_cifs")));
                            try
                            {
                                // On récupère l'url de la passerelle
                                s = ports[i].getGateway().substring(4);
                                GatewayDefinition gw = jeefs.getGatewayDefinition(s);
                                if (gw != null)
                                {
                                    SmbEndpointDefinition smb;
                                    if (ports[i].isInitial())
                                    {
                                        smb = (SmbEndpointDefinition)gw.getReadFrom();
                                    }
                                    else
                                    {
                                        smb = (SmbEndpointDefinition)gw.getWriteTo();
                                    }
                                    ph.add(new MyChunk(" (URL: "));
                                    ph.add(new MyChunk(smb.getUrl(), bold));
                                    if (ports[i].isInitial())
                                    {
                                        // Ajout du filter
                                        if (smb.getFilter() != null)
                                        {
                                            ph.add(new MyChunk(" "+getResourceString("filter")+" : "));
                                            for (int ii=0 ; ii<smb.getFilter().length ; ii++)
                                            {
                                                if (ii > 0)
                                                {
                                                    ph.add(new MyChunk(", "));
                                                }
                                                ph.add(new MyChunk(smb.getFilter()[ii], bold));
                                            }
                                        }
                                    }
                                    ph.add(new MyChunk(")"));
                                }
                            }
                            catch (Exception e) {}
                        }
                        else if (ports[i].getGateway().startsWith("http:"))
                        {
                            // http, mail, smime and dq gateways get a single protocol phrase here.
                            ph.add(new MyChunk(getResourceString ("protocole_http")));
                        }
                        else if (ports[i].getGateway().startsWith("mail:"))
                        {
                            ph.add(new MyChunk(getResourceString ("e-mail")));
                        }
                        else if (ports[i].getGateway().startsWith("smime:"))
                        {
                            ph.add(new MyChunk(getResourceString ("e-mail-secured")));
                        }
                        else if (ports[i].getGateway().startsWith("hprim:") ||
                                 ports[i].getGateway().startsWith("b2n:"))
                        {
                            // Pour hprim/b2n en sortie, on regarde le mdnOnly afin de savoir
                            // si le msg est sécurisé ou non
                            if (ports[i].isInitial())
                            {
                                // An initial hprim or b2n port is presented as secured e-mail. An
                                // outgoing one is presented as plain e-mail when its write
                                // endpoint is set to MDN only, and also when the gateway cannot be
                                // read as an HPRIM endpoint.
                                ph.add(new MyChunk(getResourceString ("e-mail-secured")));
                            }
                            else
                            {
                                try
                                {
                                    // On récupère la définition de la passerelle
                                    int sc = ports[i].getGateway().indexOf(":");
                                    s = ports[i].getGateway().substring(sc+1);
                                    GatewayDefinition gw = jeefs.getGatewayDefinition(s);
                                    HprimNetEndpointDefinition mail = (HprimNetEndpointDefinition)gw.getWriteTo();

                                    if (mail.isMdnOnly())
                                    {
                                        ph.add(new MyChunk(getResourceString ("e-mail")));
                                    }
                                    else
                                    {
                                        ph.add(new MyChunk(getResourceString ("e-mail-secured")));
                                    }
                                }
                                catch (Exception e)
                                {
                                    ph.add(new MyChunk(getResourceString ("e-mail")));
                                }
                            }
                        }
                        else if (ports[i].getGateway().startsWith("dq:"))
                        {
                            ph.add(new MyChunk(getResourceString ("data-queue")));
                        }
                        else if (ports[i].getGateway().startsWith("plugin:"))
                        {
                            // Plugin gateways name the plugin by its display name, resolved as in
                            // getActivityDocumentation.
                            String pluginModel = (String)ConfigProperty.getValue("pluginModel",
                                                                   ports[i].getExtraProperties());
                            String pluginDisplayName = "";

                            try
                            {
                                for (int ii=0 ; ii<plugins.getPortPlugin().length ; ii++)
                                {
                                    if (pluginModel.equals(plugins.getPortPlugin()[ii].getIdentifier()) ||
                                        pluginModel.equals(plugins.getPortPlugin()[ii].getDisplayName()))
                                    {
                                        pluginDisplayName = plugins.getPortPlugin()[ii].getDisplayName();
                                        break;
                                    }
                                }
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                            ph.add(new MyChunk(getResourceString ("le_protocole_du_plugin")+" "));
                            ph.add(new MyChunk(pluginDisplayName, bolditalic));
                        }
                        if (ports[i].isInitial() &&
                            ports[i].getGateway() != null &&
                           (ports[i].getGateway().startsWith("mail:") ||
                            ports[i].getGateway().startsWith("hprim:") ||
                            ports[i].getGateway().startsWith("smime:") ||
                            ports[i].getGateway().startsWith("b2n:")))
                        {
                            try
                            {
                                // On récupère l'adresse / utilisateur de la passerelle
                                int sc = ports[i].getGateway().indexOf(":");
                                s = ports[i].getGateway().substring(sc+1);
                                GatewayDefinition gw = jeefs.getGatewayDefinition(s);
                                if (gw != null)
                                {
                                    MailEndpointDefinition mail = (MailEndpointDefinition)gw.getReadFrom();

                                    ph.add(new MyChunk(" (URL: "));
                                    String url = mail.getProto() + "://" + mail.getHost();
                                    if (mail.getPort() != -1)
                                    {
                                        url += ":" + mail.getPort();
                                    }
                                    ph.add(new MyChunk(url, bold));
                                    ph.add(new MyChunk(" "+getResourceString("user")+" "));
                                    ph.add(new MyChunk(mail.getUser(), bold));
                                    ph.add(new MyChunk(")"));
                                }
                            }
                            catch (Exception e) {}
                        }
                        // Ajout d'info complémentaires relatives à la file d'échange pour certains types
                        // de ports (ftp, smb, mail, hprim)
                        if ((ports[i].getGateway() != null) &&
                            (ports[i].getGateway().startsWith("ftp:") ||
                             ports[i].getGateway().startsWith("smb:") ||
                             ports[i].getGateway().startsWith("mail:") ||
                             ports[i].getGateway().startsWith("hprim:")))
                        {
                            // Gateways that drop files into a local queue (ftp, smb, mail, hprim)
                            // also describe that queue: directory, backup directory, purge delay,
                            // zip archive directory and number of archives kept, jam warning
                            // thresholds and inactivity timeouts. Each detail starts a new
                            // bulleted line inside the same item, and errors are ignored.
                            try
                            {
                                // Information complementaire sur la destination
                                s = ports[i].getUri();
                                int sharp  = s.lastIndexOf('#');
                                s = s.substring(sharp+1);
                                JmsDestination dest = jms.getJmsDestination(s);

                                if (dest != null)
                                {
                                    // Récupérer la définition de la file
                                    ConfigProperty[] cp = dest.getConfigProperty();
                                    s = (String)ConfigProperty.getValue("name", cp);
                                    QueueDefinition qdef = jeefs.getQueueDefinition(s);

                                    ph.add(new MyChunk(" " + getResourceString("dont_le_repertoire_local_est") + " "));
                                    ph.add(new MyChunk(qdef.getPath(), italic));
                                    if ((!StringUtility.isEmpty(qdef.getOnAcknowledge()))  &&
                                        (!"discard".equals(qdef.getOnAcknowledge())))
                                    {
                                        ph.add(new MyChunk(".\n\u2022 "));
                                        ph.add(new MyChunk(getResourceString("processed_files_are") + " " +
                                                           getResourceString("backed_up_in") + " "));
                                        ph.add(new MyChunk(qdef.getOnAcknowledge(), italic));
                                        // Purge and archive details are shown only when a backup
                                        // directory is configured and a trigger action exists. A
                                        // zip archive is described when the trigger action
                                        // contains zip.
                                        if (!StringUtility.isEmpty(qdef.getTriggerAction()))
                                        {
                                            ph.add(new MyChunk(".\n\u2022 "));
                                            ph.add(new MyChunk(getResourceString("dirPurged")));
                                            // The purge delay is the trigger's number of days
                                            // followed by the bundle's day word.
                                            ph.add(new MyChunk(" "+qdef.getTriggerNumberOfDays()+" "));
                                            ph.add(new MyChunk(getResourceString("day")));

                                            // Backup strategie
                                            if (qdef.getTriggerAction().indexOf("zip") != -1)
                                            {
                                                ph.add(new MyChunk(".\n\u2022 "));
                                                ph.add(new MyChunk(getResourceString("archivedInDir")));

                                                ph.add(new MyChunk(" "+qdef.getTriggerZipPath(), italic));

                                                // The number of archives kept is written only when
                                                // it is positive.
                                                if (qdef.getTriggerNumberOfBackups() > 0)
                                                {
                                                    ph.add(new MyChunk(".\n\u2022 "));
                                                    ph.add(new MyChunk(getResourceString("only")));
                                                    ph.add(new MyChunk(" "+qdef.getTriggerNumberOfBackups()+" ", bold));
                                                    ph.add(new MyChunk(getResourceString("keptFiles")));
                                                }
                                            }
                                        }
                                    }


                                    // Jam warning points
                                    if (qdef.getJamWarningPoints() != null)
                                    {
                                        ph.add(new MyChunk(".\n\u2022 "));

                                        // One warning point gives singular wording; several points
                                        // are listed, separated by " ,".
                                        if (qdef.getJamWarningPoints().length == 1)
                                        {
                                            ph.add(new MyChunk(getResourceString("jamWarningPoint")));
                                            ph.add(new MyChunk(" "+qdef.getJamWarningPoints()[0]+" ", bold));
                                            ph.add(new MyChunk(getResourceString("files")));
                                        }
                                        else
                                        {
                                            ph.add(new MyChunk(getResourceString("jamWarningPoints")));
                                            for (int ii=0 ; ii<qdef.getJamWarningPoints().length ; ii++)
                                            {
                                                if (ii > 0)
                                                {
                                                    ph.add(new MyChunk(" ,"));
                                                }

                                                ph.add(new MyChunk(" "+qdef.getJamWarningPoints()[ii], bold));
                                            }
                                            ph.add(new MyChunk(" "));
                                            ph.add(new MyChunk(getResourceString("files")));
                                        }
                                    }
                                    // Inactivity timeouts
                                    if (qdef.getInactivityTimeouts() != null)
                                    {
                                        ph.add(new MyChunk(".\n\u2022 "));
                                        // Inactivity timeouts are rendered by DateUtil.getPeriod
                                        // with the bundle's day word.
                                        if (qdef.getInactivityTimeouts().length == 1)
                                        {
                                            ph.add(new MyChunk(getResourceString("inactivityTimeout")));
                                            ph.add(new MyChunk(" "+
                                                                    DateUtil.getPeriod(
                                                                    qdef.getInactivityTimeouts()[0],
                                                                    false,
                                                                    " "+getResourceString("day")), bold));
                                        }
                                        else
                                        {
                                            ph.add(new MyChunk(getResourceString("inactivityTimeouts")));
                                            for (int ii=0 ; ii<qdef.getInactivityTimeouts().length ; ii++)
                                            {
                                                if (ii > 0)
                                                {
                                                    ph.add(new MyChunk(" ,"));
                                                }
                                                ph.add(new MyChunk(" "+
                                                                        DateUtil.getPeriod(
                                                                        qdef.getInactivityTimeouts()[ii],
                                                                        false,
                                                                        " "+getResourceString("day")), bold));
                                            }
                                        }
                                    }
                                }
                            }
                            catch  (Exception e) {}
                        }
                        // The JMS sentence ends with a period whichever gateway branch ran.
                        ph.add(new MyChunk("."));
                    }
                    else if (ports[i].getType().equals("mdb"))
                    {
                        // MDB ports are described either as a plugin protocol, named from the
                        // plugin catalogue, or as TCP/IP.
                        if ("PLUGIN".equals(ports[i].getSubType()))
                        {
                            String pluginModel = (String)ConfigProperty.getValue("pluginModel",
                                                                   ports[i].getExtraProperties());
                            String pluginDisplayName = "";

                            try
                            {
                                for (int ii=0 ; ii<plugins.getPortPlugin().length ; ii++)
                                {
                                    if (pluginModel.equals(plugins.getPortPlugin()[ii].getIdentifier()) ||
                                        pluginModel.equals(plugins.getPortPlugin()[ii].getDisplayName()))
                                    {
                                        pluginDisplayName = plugins.getPortPlugin()[ii].getDisplayName();
                                        break;
                                    }
                                }
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                            ph.add(new MyChunk(getResourceString ("_-_le_transfert_des_messages_se_fait_par_le_protocole_du_plugin")+" "));
                            ph.add(new MyChunk(pluginDisplayName, bolditalic));
                            ph.add(new MyChunk("."));
                        }
                        else
                        {
                            ph.add(new MyChunk(getResourceString ("_-_le_transfert_des_messages_se_fait_par_protocole_tcp_ip")));
                        }
                    }
                    else if (ports[i].getType().equals("websrv"))
                    {
                        // Web-service ports list their operations, with names cut at '('. Several
                        // names are joined as "a, b _et_ c": a comma follows every name except the
                        // last two, and _et_ follows the second-to-last.
                        ph.add(new MyChunk(getResourceString ("_-_l_interaction_avec_l_application_se_fait_a_travers_") + " "));
                        // getOperation searches the main process definitions by port name.
                        Operation[] op = getOperation(ports[i].getName());
                        // A single operation uses _l_operation_ and op[0]; the port is expected to
                        // have at least one operation.
                        if (op.length > 1)
                        {
                            ph.add(new MyChunk(getResourceString ("_les_operations_") + " "));
                            for (int j=0 ; j<op.length ; j++)
                            {
                                s = op[j].getName();
                                int par = s.indexOf('(');
                                if (par != -1){
                                    s = s.substring(0, par);
                                }
                                ph.add(new MyChunk(s, bold));
                                if (j < op.length-2)
                                {
                                    ph.add(new MyChunk(", "));
                                }
                                else if (j < op.length-1)
                                {
                                    ph.add(new MyChunk(getResourceString ("_et_") + " "));
                                }
                            }
                        }
                        else
                        {
                            ph.add(new MyChunk(getResourceString ("_l_operation_") + " "));
                            s = op[0].getName();
                            int par = s.indexOf('(');
                            if (par != -1)
                            {
                                s = s.substring(0,par);
                            }
                            ph.add(new MyChunk(s, bold));
                        }
                        ph.add(new MyChunk(getResourceString ("_du_service_web_") + " "));
                        // The service name is the URI text after its last ':', then after its last
                        // '.', minus WebService: ws:com.x.StockWebService gives Stock.
                        s = ports[i].getUri();
                        int col = s.lastIndexOf(':');
                        s = s.substring (col+1);
                        int dot = s.lastIndexOf('.');
                        if (dot != -1)
                        {
                            s = s.substring(dot+1);
                        }
                        if (s.endsWith("WebService"))
                        {
                            s = s.substring(0,s.length()-10);
                        }
                        ph.add(new MyChunk(s, bold));
                        ph.add(new MyChunk("."));
                    }
                    else if (ports[i].getType().equals("ejb"))
                    {
                        // EJB ports with a generate.xml are described by their tables and
                        // database. Read or parse errors here are not caught locally and end in
                        // the RuntimeException for the port.
                        ph.add(new MyChunk(getResourceString ("_-_l_interaction_avec_l_application_se_fait_") + " "));
                        File generate = null;
                        if (ports[i].getPath() != null)
                        {
                            StringBuilder sb = new StringBuilder (ports[i].getPath());
                            sb.append(File.separatorChar).append("META-INF");
                            sb.append(File.separatorChar).append("generate.xml");
                            generate = new File (sb.toString());
                        }
                        if ((generate != null) && (generate.exists()))
                        {
                            ph.add(new MyChunk(getResourceString ("_par_des_requetes_sql_sur_") + " "));
                            // Descriptors are cached by port path, as in getActivityDocumentation.
                            EjbDescr descr = ejbdescr.get(ports[i].getPath());
                            if (descr == null)
                            {
                                String xml = new String(FileContent.getContent(generate));
                                descr = (EjbDescr)x2j.convert(xml, new EjbDescr());
                                ejbdescr.put(ports[i].getPath(), descr);
                            }
                            if (descr.getTable().indexOf(',') != -1)
                            {
                                ph.add(new MyChunk(getResourceString ("_les_tables_") + " "));
                            }
                            else
                            {
                                ph.add(new MyChunk(getResourceString ("_la_table_") + " "));
                            }
                            ph.add(new MyChunk(descr.getTable(), bold));
                            ph.add(new MyChunk(getResourceString ("_de_la_base_de_donnees_") + " "));
                            ph.add(new MyChunk(getDataBase(descr.getDataSource()), bold));
                            ph.add(new MyChunk("."));
                        }
                        else
                        {
                            // A travers les operations
                            Operation[] op = getOperation(ports[i].getName());
                            if (op.length > 1)
                            {
                                ph.add(new MyChunk(getResourceString ("_a_travers_les_operations_") + " "));
                                for (int j=0 ; j<op.length ; j++)
                                {
                                    s = op[j].getName();
                                    int par = s.indexOf('(');
                                    if (par != -1){
                                        s = s.substring(0, par);
                                    }
                                    ph.add(new MyChunk(s, bold));
                                    if (j < op.length-2)
                                    {
                                        ph.add(new MyChunk(", "));
                                    }
                                    else if (j < op.length-1)
                                    {
                                        ph.add(new MyChunk(getResourceString ("_et_") + " "));
                                    }
                                }
                            }
                            else
                            {
                                ph.add(new MyChunk(getResourceString ("_a_travers_l_operation_") + " "));
                                s = op[0].getName();
                                int par = s.indexOf('(');
                                if (par != -1){
                                    s = s.substring(0, par);
                                }
                                ph.add(new MyChunk(s, bold));
                            }
                            ph.add(new MyChunk(getResourceString ("_du_composant_applicatif")));
                        }
                    }
                    else if (ports[i].getType().equals("work"))
                    {
                        // Work ports name the form: the operation of the first receive on this
                        // port, with a leading _FORM_ removed, so _FORM_Leave gives Leave.
                        ph.add(new MyChunk(getResourceString ("_-_l_interaction_avec_l_application_se_fait_a_travers_le_formulaire_") + " "));
                        Activity[] rcv = process.getReceive();
                        for (int ii=0 ; rcv!=null && ii<rcv.length ; ii++)
                        {
                            if (((Receive)rcv[ii]).getPortName().equals(ports[i].getName()))
                            {
                                s = ((Receive)rcv[ii]).getOperationName();
                                if (s.startsWith("_FORM_"))
                                {
                                    s = s.substring(6);
                                }
                                ph.add(new MyChunk(s, bold));
                                ph.add(new MyChunk(getResourceString ("_transmis_par_l_utilisateur")));
                                break;
                            }
                        }
                    }
                    else if (ports[i].getType().equals("java"))
                    {
                        try
                        {
                            // Java ports: the TCP/IP connector gets a fixed sentence. A SQL
                            // wrapper port with a generate.xml is described by its tables and data
                            // source. Others are described by their operations and a suffix naming
                            // a plugin, a W4 port, a mainframe connection or a plain Java object.
                            if (ports[i].getUri().endsWith("zenvizo.process.TcpIpConnector"))
                            {
                                ph.add(new MyChunk(getResourceString ("_-_l_interaction_avec_l_application_se_fait_par_protocole_tcp_ip")));
                            }
                            else
                            {
                                ph.add(new MyChunk(getResourceString ("_-_l_interaction_avec_l_application_se_fait")));

                                // Map sql
                                boolean done = false;
                                // The SQL wrapper's generate.xml lives in <port path>/<first URI
                                // segment>/generate.xml: java:orders.SqlWrapperPort gives <port
                                // path>/orders/generate.xml. errorCause is set before the file is
                                // read, so a parse failure reports which file was involved.
                                if (ports[i].getUri().endsWith("SqlWrapperPort") && ports[i].getUri().indexOf('.')>0)
                                {
                                    File generate = null;
                                    if (ports[i].getPath() != null)
                                    {
                                        String x = ports[i].getUri().substring(5);
                                        int dot = x.indexOf('.');
                                        x = x.substring(0, dot);
                                        StringBuilder sb = new StringBuilder (ports[i].getPath());
                                        sb.append(File.separatorChar).append(x);
                                        sb.append(File.separatorChar).append("generate.xml");

                                        generate = new File (sb.toString());
                                    }
                                    if ((generate != null) && (generate.exists()))
                                    {
                                        errorCause = "generate.xml="+generate.getAbsolutePath();
                                        ph.add(new MyChunk(getResourceString ("_par_des_requetes_sql_sur_") + " "));

                                        String xml = new String(FileContent.getContent(generate));
                                        EjbDescr descr = (EjbDescr)x2j.convert(xml, new EjbDescr());
                                        if (descr.getTable().indexOf(',') != -1)
                                        {
                                            ph.add(new MyChunk(getResourceString ("_les_tables_") + " "));
                                        }
                                        else
                                        {
                                            ph.add(new MyChunk(getResourceString ("_la_table_") + " "));
                                        }
                                        ph.add(new MyChunk(descr.getTable(), bold));
                                        ph.add(new MyChunk(getResourceString ("_de_la_base_de_donnees_") + " "));
                                        // Unlike the EJB branch, the data source name is printed
                                        // as written rather than through getDataBase, and the
                                        // descriptor is not cached.
                                        ph.add(new MyChunk(descr.getDataSource(), bold));
                                        ph.add(new MyChunk("."));
                                        done = true;
                                    }
                                }
                                if (!done)
                                {
                                    Operation[] op = getOperation(ports[i].getName());
                                    if (op.length > 1)
                                    {
                                        ph.add(new MyChunk(getResourceString ("_a_travers_les_operations_") + " "));
                                        for (int j=0 ; j<op.length ; j++)
                                        {
                                            s = op[j].getName();
                                            int par = s.indexOf('(');
                                            if (par != -1){
                                                s = s.substring(0, par);
                                            }
                                            ph.add(new MyChunk(s, bold));
                                            if (j < op.length-2)
                                            {
                                                ph.add(new MyChunk(", "));
                                            }
                                            else if (j < op.length-1)
                                            {
                                                ph.add(new MyChunk(getResourceString ("_et_") + " "));
                                            }
                                        }
                                    }
                                    else
                                    {
                                        ph.add(new MyChunk(getResourceString ("_a_travers_l_operation_") + " "));
                                        s = op[0].getName();
                                        int par = s.indexOf('(');
                                        if (par != -1){
                                            s = s.substring(0, par);
                                        }
                                        ph.add(new MyChunk(s, bold));
                                    }
                                    if ("PLUGIN".equals(ports[i].getSubType()))
                                    {
                                        ph.add(new MyChunk(getResourceString ("_d_un_port_plugin_")));

                                        String pluginModel = (String)ConfigProperty.getValue("pluginModel",
                                                                               ports[i].getExtraProperties());
                                        String pluginDisplayName = "";
                                        try
                                        {
                                            for (int ii=0 ; ii<plugins.getPortPlugin().length ; ii++)
                                            {
                                                if (pluginModel.equals(plugins.getPortPlugin()[ii].getIdentifier()) ||
                                                    pluginModel.equals(plugins.getPortPlugin()[ii].getDisplayName()))
                                                {
                                                    pluginDisplayName = plugins.getPortPlugin()[ii].getDisplayName();
                                                    break;
                                                }
                                            }
                                        }
                                        catch (Exception e)
                                        {
                                            e.printStackTrace();
                                        }
                                        ph.add(new MyChunk(pluginDisplayName, bolditalic));
                                    }
                                    else if ("W4".equals(ports[i].getSubType()))
                                    {
                                        ph.add(new MyChunk(getResourceString ("_d_un_port_w4")));
                                    }
                                    else if (ports[i].getUri().startsWith("java:connector_"))
                                    {
                                        ph.add(new MyChunk(getResourceString ("_de_la_connexion_mainframe")));
                                    }
                                    else
                                    {
                                        ph.add(new MyChunk(getResourceString ("_d_un_objet_java")));
                                    }
                                }
                            }
                        }
                        catch (Exception e)
                        {
                            // Exceptions are rethrown unchanged to the outer handler, which wraps
                            // them with the port name.
                            throw e;
                        }
                    }
                    else
                    {
                        // An unhandled port type is reported on stderr; its bullet still appears
                        // with the name and description.
                        System.err.println("Type de port oublié : " + ports[i].getType() + " URI : " + ports[i].getUri());
                    }
                    listItem.add(ph);
                    list.add(listItem);
                }
            }
            // The whole list is wrapped in one paragraph with 10 pt of space after.
            p.add(list);
            p.setSpacingAfter(10f);
            document.add(p);
        }
        catch (Exception e)
        {
            // portName holds the last port whose processing began, so the message points at that
            // port. errorCause is appended only when the SQL wrapper branch has set it.
            String msg = "Error while generating documentation for port '"+portName + "'";
            if (errorCause != null)
            {
                msg = msg + " (" +  errorCause + ")";
            }
            throw new RuntimeException(msg, e);
        }
    }

    // Returns the operations of the main-process port with the given name, or null when no port
    // has that name.
    private Operation[] getOperation(String portName)
    {
        Port[] origPorts = process.getDefinitions().getPort();  // Récupère la liste des ports
        for (int ii=0 ; ii<origPorts.length ; ii++)
        {
            if (origPorts[ii].getName().equals(portName))
            {
                return origPorts[ii].getOperation();
            }
        }
        return null;
    }

/**
* Completes the list of initial ports with the other ports of a pick
* that listens on the first initial port, then writes the section
* describing how the process is started.
*/
private void processInitialPort(Document document,Port[] ports)
throws DocumentException {
	   // Nothing is written when no port is marked initial.
	   if(initialPorts.size()>0) {
		// the other ports of a pick listening on the first initial port also start the process
		Activity[] activities=process.getScope().getSequence().getActivity();
		// Only the top-level activities of the main scope are inspected, and only the ports of
		// picks that listen on the first initial port are added.
		for(int i=0; i<activities.length; i++) {
			if(activities[i] instanceof Pick) {
				boolean found=false;
				OnMessage[] onMessage=((Pick)activities[i]).getOnMessage();
				for(int j=0; j<onMessage.length; j++)
					if( initialPorts.get(0).getName().equals(onMessage[j].getPortName()) ) {
						found=true;
						break;
					}
				if(found) {
					for(int j=0; j<onMessage.length; j++)
						if( ! initialPorts.get(0).getName().equals(onMessage[j].getPortName()) ) {
							for(int k=0; k<ports.length; k++)
								if( ports[k].getName().equals(onMessage[j].getPortName()) ) {
									initialPorts.add(ports[k]);
									break;
								}
						}
				}
			}
		}

		 // process all the Initial ports
		 p=new MyParagraph(getString("starting"),bigBold);
         p.setAlignment(Paragraph.ALIGN_CENTER);
         p.setSpacingBefore(20);
         p.setSpacingAfter(10);
         document.add(p);
         
		 MyPhrase phrase=new MyPhrase(getResourceString("le_processus_est_declenche"),font);
		 List list=null;
		 // With several initial ports, the intro ends in " :" and is followed by a bullet list
		 // with one phrase per port. With a single port, the description continues the intro
		 // phrase directly.
		 if(initialPorts.size()>1) {
			 list=new List(false,15); // numbered=false, symbolIndent=15
			 phrase.add(" :");
			 phrase.add(list);
			 ph=new MyPhrase("",font);
		 }
		 else {
			 ph=phrase;
		 }
		 for(int np=0; np<initialPorts.size(); np++) {
			Port initialPort=initialPorts.get(np);
			if(initialPorts.size()>1) {
				// In the list form, each entry starts with the port name in the activity type
				// font.
				ph.add(new MyChunk(initialPort.getName(),activityTypeFont));
				ph.add(" : ");
			}
			// JMS initial ports: the messages of all the port's operations, joined by _ou, then
			// the application or inbound port, then the gateway or queue directory.
			if(initialPort.getType().equals("jms")) {
				ph.add(new MyChunk(getResourceString("_sur_l_arrivee")));
				Operation[] op=getOperation(initialPort.getName());
				for(int j=0; op!=null && j<op.length; j++) {
					if( j>0 )
						ph.add(new MyChunk(getResourceString("_ou")));

					ph.add(new MyChunk(getResourceString("_du_message_")+" "));
					String m=op[j].getOutput();
					Message msg=process.getDefinitions().getMessage(m);
					// A message name not found in the definitions leaves only the _du_message_
					// text.
					if( msg!=null ) {
						if(msg.getUri().startsWith("record:")==true) {
							String s=msg.getUri().substring(7);
							int slash=s.indexOf('/');
							String key=s.substring(0,slash);
							int dot=key.lastIndexOf('.');
							if(dot!=-1)
								key=key.substring(dot+1);
							if( key.endsWith("_MSG") )
								key=key.substring(0,key.length()-4);
							String rec=s.substring(slash+1);
							ph.add(new MyChunk(rec,bold));
							ph.add(new MyChunk(getResourceString("_de_type_")+" "));
							ph.add(new MyChunk(key,bold));
						}
						else if(msg.getUri().startsWith("blob:")==true) {
							ph.add(new MyChunk(getResourceString("_blob_")+" "));
							ph.add(new MyChunk(msg.getName(),bold));
						}
						else if( "java:zenvizo.jms.MailMessage".equals(msg.getUri()) ) {
							// Mail messages identified by the java:zenvizo.jms.MailMessage URI are
							// called e-mail instead of showing the URI.
							ph.add(new MyChunk(getResourceString("e-mail")));
						}
						else {
							ph.add(new MyChunk(msg.getUri(),bold));
						}
					}
				}
				// The EIS name, when set, is shown as the application; otherwise the port name is
				// shown as the inbound port.
				if(initialPort.getEis()!=null)
					ph.add(new MyChunk(getResourceString("_de_l_application_")+" "));
				else
					ph.add(new MyChunk(getResourceString("_dans_le_port_entrant_")+" "));
				String s=(initialPort.getEis()!=null) ? initialPort.getEis() : initialPort.getName();
				ph.add(new MyChunk(s,bold));
				// The gateway reference splits at its first ':' into protocol and gateway name, so
				// ftp:inbound gives ftp and inbound. Only the current jeefs is searched here.
				if(initialPort.getGateway()!=null) {
                    int col=initialPort.getGateway().indexOf(':');
					String proto=initialPort.getGateway().substring(0,col);
					String gwName=initialPort.getGateway().substring(col+1);
					GatewayDefinition gw=jeefs.getGatewayDefinition(gwName);
					String url=gw.getReadFrom().getUrl();
					String user=gw.getReadFrom().getUser();
					if( user==null) user="";

					String path=null;
					if((gw.getReadFrom() instanceof MailEndpointDefinition)) {
						int port=((MailEndpointDefinition)gw.getReadFrom()).getPort();
						if( port==-1 && "pop3".equals(((MailEndpointDefinition)gw.getReadFrom()).getProto()))
							port=110;
						else if( port==-1 && "imap".equals(((MailEndpointDefinition)gw.getReadFrom()).getProto()))
							port=143;
						url=((MailEndpointDefinition)gw.getReadFrom()).getProto()+"://"+((MailEndpointDefinition)gw.getReadFrom()).getHost()+":"+port;
					}
					else if((gw.getReadFrom() instanceof DataQueueEndpointDefinition)) {
						// A data-queue endpoint sets path, which switches the wording to reading
						// messages from a data queue.
						path=((DataQueueEndpointDefinition)gw.getReadFrom()).getPath();
					}
					if( path==null ) {
						ph.add(new MyChunk(getResourceString("_qui_transfert_les_fichiers_par_")+" "));
					}
					else {ph.add(new MyChunk(getResourceString("_qui_lit_les messages_dans_la_data_queue_")+" "));}
					String host="";
					String dir="";
					// Host and directory come from the endpoint URL, or from a global URL resource
					// when the URL is only a name; otherwise both stay empty.
					if(url!=null) {
						URLParser up=null;
						try {
							up=new URLParser(url);
	
							host=up.getHost();
							dir=up.getFile();
						} catch(MalformedURLException mue) {
							if( (up=getGlobalUrlResource(url, mue))!=null ) {
								host=up.getHost();
								dir=up.getFile();
							}
						}
					}
					// FTP names the host, directory and user, or only the user account when no
					// directory is known.
					if("ftp".equals(proto))	{
						ph.add(new MyChunk("FTP",bold));
						ph.add(new MyChunk(getResourceString("_depuis_la_machine_")+" "));
						ph.add(new MyChunk(host,bold));
						if(StringUtility.isEmpty(dir)==false) {
							ph.add(new MyChunk(getResourceString("_(repertoire_")+" "));
							ph.add(new MyChunk(dir,bold));
							ph.add(new MyChunk(" "+getResourceString("de_l_utilisateur")+" "));
							ph.add(new MyChunk(user,bold));
							ph.add(new MyChunk(")"));
						}
						else {
							ph.add(new MyChunk(" ("+getResourceString("compte_utilisateur")+" "));
							ph.add(new MyChunk(user,bold));
							ph.add(new MyChunk(")"));
						}
					}
					else if("smb".equals(proto)) { // partage réseau CIFS / SMB (Common Internet File System / Session Message Block)
						ph.add(new MyChunk("CIFS",bold));
						ph.add(new MyChunk(getResourceString("_depuis_la_machine_")+" "));
						ph.add(new MyChunk(host,bold));
						if(StringUtility.isEmpty(dir)==false) {
							ph.add(new MyChunk(getResourceString("_(repertoire_")+" "));
							ph.add(new MyChunk(dir, bold));
							ph.add(new MyChunk(")"));
						}
					}
					else if("tcp".equals(proto) && path!=null) {
						// The tcp protocol with a data-queue path is shown as DQ; the path is
						// written only when the URL also has a directory part.
						ph.add(new MyChunk("DQ",bold));
						ph.add(new MyChunk(getResourceString("_depuis_la_machine_")+" "));
						ph.add(new MyChunk(host,bold));
						if(StringUtility.isEmpty(dir)==false) {
							ph.add(new MyChunk(getResourceString("_(path_")+" "));
							ph.add(new MyChunk(path, bold));
							ph.add(new MyChunk(")"));
						}
					}
					else if("http".equals(proto))	{
						// HTTP shows the endpoint URL as configured rather than the parsed host.
						ph.add(new MyChunk("HTTP",bold));
						ph.add(new MyChunk(getResourceString("_depuis_l_url")));
						ph.add(new MyChunk(gw.getReadFrom().getUrl(),bold));
					}
					else if("mail".equals(proto)) { 
						ph.add(new MyChunk(getResourceString("e-mail"),bold));
						ph.add(new MyChunk(getResourceString("_depuis_l_adresse_")+" "));
						s=gw.getReadFrom().getUser()+"@"+((MailEndpointDefinition)gw.getReadFrom()).getHost();
						ph.add(new MyChunk(s,bold));
					}
					else if("hprim".equals(proto)) { 
						ph.add(new MyChunk(getResourceString("e-mail"),bold));
						ph.add(new MyChunk(getResourceString("_depuis_l_adresse_")+" "));
						s=((HprimNetEndpointDefinition)gw.getReadFrom()).getEmailAddress();
						ph.add(new MyChunk(s,bold));
					}
					else if("b2n".equals(proto)) { 
						ph.add(new MyChunk(getResourceString("e-mail"),bold));
						ph.add(new MyChunk(getResourceString("_depuis_l_adresse_")+" "));
						s=((B2NoemieEndpointDefinition)gw.getReadFrom()).getEmailAddress();
						ph.add(new MyChunk(s,bold));
					} else if("dq".equals(proto)) { 
						// The dq protocol shows the queue path and the host of the machine.
						ph.add(new MyChunk(path, bold));
						ph.add(new MyChunk(getResourceString("_de_la_machine_")+" "));
						ph.add(new MyChunk(host,bold));
					}
					else if("plugin".equals(proto)) { 
						// The plugin protocol names the plugin by its display name, found as in
						// processPorts.
						String pluginModel=(String)ConfigProperty.getValue("pluginModel", initialPort.getExtraProperties());
						String pluginDisplayName="";
						try {
							for(int ii=0; ii<plugins.getPortPlugin().length; ii++) {
								if( pluginModel.equals(plugins.getPortPlugin()[ii].getIdentifier())
									|| pluginModel.equals(plugins.getPortPlugin()[ii].getDisplayName()) ) {
									pluginDisplayName=plugins.getPortPlugin()[ii].getDisplayName();
									break;
								}
							}
						} catch(Exception e) {e.printStackTrace();}
						ph.add(new MyChunk(" "+getResourceString("le_protocole_du_plugin")+" "));
						ph.add(new MyChunk(pluginDisplayName,bolditalic));
					}
				}
				else {
					// Without a gateway, the queue directory is shown when a JeeFS destination
					// exists for the URI text after the last '#'.
					s=initialPort.getUri();
					int sharp=s.lastIndexOf('#');
					s=s.substring(sharp+1);
	   		 		JmsDestination dest=jms.getJmsDestination(s);
					if(dest!=null){
						ConfigProperty[] cp=dest.getConfigProperty();
						s=(String)ConfigProperty.getValue("name",cp);
	   		 			QueueDefinition qdef=jeefs.getQueueDefinition(s);
	   		 			ph.add(new MyChunk(getResourceString("_dont_le_repertoire_est_")+" "));
	   		 			ph.add(new MyChunk(qdef.getPath(),bold));
					}
				}
			}
			else if(initialPort.getType().equals("timer")) {
				// Timer ports: a cronExpression config property takes precedence; otherwise the
				// interval is shown. A number above 1000 is divided by 1000 with integer division
				// and labelled in seconds, so 60000 gives 60 and 90500 gives 90. A value of 1000
				// or less is shown unchanged, still labelled in seconds. A non-numeric value is
				// shown as written with the ms label.
				ph.add(new MyChunk(getResourceString("_periodiquement")));
                ConfigProperty[] cp=initialPort.getConfigProperty();
                String s;
                if((s=(String)ConfigProperty.getValue("cronExpression",cp))!=null) {
					ph.add(new MyChunk(getResourceString("_suivant_l_expression_cron__")+" "));
					ph.add(new MyChunk(s,bold));
					ph.add(new MyChunk("\""));
                } else {
				s=(String)ConfigProperty.getValue("intervalDuration",cp);
				ph.add(new MyChunk(getResourceString("_toutes_les_")+" "));
				try {
					long t=Long.parseLong(s);
					if(t>1000) t/=1000;
					ph.add(new MyChunk(""+t,bold));
					ph.add(new MyChunk(getResourceString("_secondes")));
				} catch(Exception e) {
					ph.add(new MyChunk(s,bold));
					ph.add(new MyChunk(getResourceString("_ms")));
				}
				// initialExpiration, when present, is an epoch time in milliseconds, formatted
				// day-first for French and year-first otherwise; an unparsable value is shown as
				// written.
				s=(String)ConfigProperty.getValue("initialExpiration",cp);
				if(s!=null) {
					ph.add(new MyChunk(getResourceString("_a_partir_du_")+" "));
					try {
						long t=Long.parseLong(s);
						SimpleDateFormat sdf;
						if(french)
							sdf = new SimpleDateFormat ("dd/MM/yyyy HH:mm");
						else
							sdf = new SimpleDateFormat ("yyyy/MM/dd HH:mm");
						s=sdf.format(new Date(t));
					} catch(Exception e) {}
					ph.add(new MyChunk(s,bold));
				}
				// initialDuration follows the same rule as the interval and is presented as the
				// delay after deployment.
				s=(String)ConfigProperty.getValue("initialDuration",cp);
				if(s!=null) {
					try {
						long t=Long.parseLong(s);
						if(t>1000) t/=1000;
						ph.add(new MyChunk(", "+t,bold));
						ph.add(new MyChunk(getResourceString("_secondes")));
					} catch(Exception e) {
						ph.add(new MyChunk(", "+s,bold));
						ph.add(new MyChunk(getResourceString("_ms")));
					}
					ph.add(new MyChunk(getResourceString("_apres_le_deploiement_du_processus")));
				}
                }
			}
			else if(initialPort.getType().equals("mdb")) {
				// MDB initial ports list the output messages of their operations like JMS ports
				// do, but with the key before the type word. A plugin subtype then names the
				// plugin; otherwise the TCP port number and the port name follow.
				ph.add(new MyChunk(getResourceString("_sur_l_arrivee")));
				Operation[] op=getOperation(initialPort.getName());
				for(int j=0; op!=null && j<op.length; j++) {
					if( j>0 )
						ph.add(new MyChunk(getResourceString("_ou")));

					ph.add(new MyChunk(getResourceString("_du_message_")+" "));
					String m=op[j].getOutput();
					Message msg=process.getDefinitions().getMessage(m);
					if(msg.getUri().startsWith("record:")==true) {
						String s=msg.getUri().substring(7);
						int slash=s.indexOf('/');
						String key=s.substring(0,slash);
						int dot=key.lastIndexOf('.');
						if(dot!=-1)
							key=key.substring(dot+1);
						if( key.endsWith("_MSG") )
							key=key.substring(0,key.length()-4);
						String rec=s.substring(slash+1);
						ph.add(new MyChunk(key,bold));
						ph.add(new MyChunk(getResourceString("_de_type_")+" "));
						ph.add(new MyChunk(rec,bold));
					}
					else {
						ph.add(new MyChunk(msg.getUri(),bold));
					}
				}
				if("PLUGIN".equals(initialPort.getSubType())) {
					String pluginModel=(String)ConfigProperty.getValue("pluginModel", initialPort.getExtraProperties());
					String pluginDisplayName="";
					try {
						for(int ii=0; ii<plugins.getPortPlugin().length; ii++) {
							if( pluginModel.equals(plugins.getPortPlugin()[ii].getIdentifier())
								|| pluginModel.equals(plugins.getPortPlugin()[ii].getDisplayName()) ) {
								pluginDisplayName=plugins.getPortPlugin()[ii].getDisplayName();
								break;
							}
						}
					} catch(Exception e) {e.printStackTrace();}
					ph.add(new MyChunk(" "+getResourceString("dans_le_plugin")+" "));
					ph.add(new MyChunk(pluginDisplayName,bolditalic));
					ph.add(new MyChunk("."));
				}
				else {
					ph.add(new MyChunk(getResourceString("_sur_le_port_tcp_ip_")+" "));
                    ConfigProperty[] cp=initialPort.getConfigProperty();
                    Object o=ConfigProperty.getValue("portNumber",cp);
                    if(o!=null)
						ph.add(new MyChunk(o.toString(),bold));
					ph.add(new MyChunk(getResourceString("_du_port_")+" "));
					ph.add(new MyChunk(initialPort.getName(),bold));
				}
			}
			else if(initialPort.getType().equals("websrv")) {

				// Web-service initial ports name the first operation, cut at '(', and the endpoint
				// URL, built as in getActivityDocumentation.
				ph.add(new MyChunk(getResourceString("_par_un_appel_de_type_web_service_de_l_operation_")+" "));
				Operation[] op=getOperation(initialPort.getName());
				String s=op[0].getName();
				int par=s.indexOf('(');
				s=s.substring(0,par);
   		 		ph.add(new MyChunk(s,bold));
				ph.add(new MyChunk(getResourceString("_du_port_")+" "));
   		 		ph.add(new MyChunk(initialPort.getName(),bold));
				ph.add(new MyChunk(getResourceString("_sur_l_url_")+" "));
				s=jeebopea.getEnterpriseApplication()[0].getRtEjbJar()[0].getRtEjb()[0].getServiceLocation();
				s="http://"+zenvizoHost+":"+jbserver.getTomcatConfig().getHttpPort()+"/axis/services/"+s;
	   	 		ph.add(new MyChunk(s,bold));
			}
			else if(initialPort.getType().equals("work")) {
				// Work initial ports list the users and groups whose permission contains S on the
				// receive that listens on this port, as found by getActivity(String).
				ph.add(new MyChunk(getResourceString("_manuellement_par_les_utilisateurs_")+" "));
				ArrayList<String> role=new ArrayList<>();
	   	 		ArrayList<String> user=new ArrayList<>();
	   	 		String activity=getActivity(initialPort.getName());
   		 		Grant[] grant=process.getDefinitions().getSecurity().getGrant();
				for(int j=0; j<grant.length; j++) {
    				if(activity.equals(grant[j].getActivity())) {
        				PrincipalPermission[] pp=grant[j].getPrincipalPermission();
        				for(int ii=0; ii<pp.length; ii++) {
            				if( pp[ii].getPermission().indexOf('S')!=-1 ) {
                				// Type "R" goes to the role list and any other type to the
                				// user list.
                				if("R".equals(pp[ii].getType()))
                    				role.add(pp[ii].getPrincipal());
                				else
                    				user.add(pp[ii].getPrincipal());
            				}
        				}
    				}
				}
				for(int ii=0; ii<user.size(); ii++) {
   					 if( ii>0 ) ph.add(new MyChunk(", "));
   		 			 ph.add(new MyChunk(user.get(ii),bold));
				}
				if(role.size()>0) {
					if(user.size()>0)
						ph.add(new MyChunk(getResourceString("_ainsi_que_par_les_utilisateurs_")+" "));
					if(role.size()>1)
						ph.add(new MyChunk(getResourceString("des_groupes_")+" "));
					else
						ph.add(new MyChunk(getResourceString("du_groupe_")+" "));
					for(int ii=0; ii<role.size(); ii++) {
	   	 				if( ii>0 ) ph.add(new MyChunk(", "));
	   	 				// Null group names are not written.
	   	 				if( role.get(ii)!=null)
   					 		ph.add(new MyChunk(role.get(ii),bold));
					}
				}
				// The sentence ends by stating that the start is manual because the process
				// represents a workflow.
				ph.add(new MyChunk(getResourceString("_car_il_represente_un_work-flow")));
			}
			else if(initialPort.getType().equals("ejb")) {
				// EJB initial ports name the first operation, cut at '(', and the port.
				ph.add(new MyChunk(getResourceString("_par_un_appel_de_type_rmi_de_l_operation_")+" "));
				Operation[] op=getOperation(initialPort.getName());
				String s=op[0].getName();
				int par=s.indexOf('(');
				s=s.substring(0,par);
   		 		ph.add(new MyChunk(s,bold));
				ph.add(new MyChunk(getResourceString("_du_port_")+" "));
   		 		ph.add(new MyChunk(initialPort.getName(),bold));
			}

			// In the list form, the finished phrase becomes an item and ph starts fresh for the
			// next port.
			if(initialPorts.size()>1) {
				ListItem listitem=new ListItem(ph);
				list.add(listitem);
				ph=new MyPhrase("",font);
			}
		 }

          // phrase holds the intro and, in the list form, the list itself, so it is the single
          // paragraph added for this section.
          p=new MyParagraph(phrase);
          p.setSpacingAfter(10);
          document.add(p);
	   }
}

    // Writes the data-flow section: the main scope's activity tree in an unbulleted list, followed
    // by the main scope's fault handlers in a red FaultHandler item holding a lettered list.
    private void processActivities(Document document, Port[] ports) throws DocumentException { // activity list

        p = new MyParagraph(getString("dataFlow"),bigBold);
        p.setAlignment(Paragraph.ALIGN_CENTER);
        p.setSpacingBefore(20.0f);
        p.setSpacingAfter(20.0f);
        document.add(p);

        // setListSymbol("") removes the bullet so the top level reads as plain entries; nested
        // lists bring their own numbering.
        list = new List(false);
        list.setListSymbol("");

        getScopeActivities(process.getScope(),ports,list,false);

        // The main scope's fault handlers are listed after all its activities; for each handler,
        // its scope's sequence or its own sequence is rendered with the error fonts.
        if (process.getScope().getFaultHandler() != null) {
            List faultScope = new List(true,true,20.0f);
            for (int j=0; j<process.getScope().getFaultHandler().length; j++) {
                if (process.getScope().getFaultHandler()[j].getScope() != null) getSequenceActivities(process.getScope().getFaultHandler()[j].getScope().getSequence(),ports,faultScope,true);
                else if (process.getScope().getFaultHandler()[j].getSequence() != null) getSequenceActivities(process.getScope().getFaultHandler()[j].getSequence(),ports,faultScope,true);
            }
            MyPhrase p2 = new MyPhrase("",fontError);
            p2.add(new MyChunk(getString("FaultHandler"),boldError));
            ListItem item2 = new ListItem(p2);
            item2.add(faultScope);
            list.add(item2);
        }

        p = new MyParagraph("",font);
        p.add(list);
        p.setSpacingAfter(10.0f);
        document.add(p);
    }

    // Writes the alerts section: each Alert that getActivity collects from the main scope, in
    // ascending sequence-number order, with its description and cause. The title and list are
    // added only when at least one alert exists.
    private void processAlerts(Document document) throws DocumentException { // Alerts

        // The TreeMap orders the collected activities by sequence number; only the Alerts among
        // them are used here.
        TreeMap<Integer,Activity> act = new TreeMap<Integer,Activity>();
        getActivity(process.getScope().getSequence(),act);

        MyParagraph pa = new MyParagraph(getResourceString("alertes"),bigBold);
        pa.setAlignment(Paragraph.ALIGN_CENTER);
        pa.setSpacingBefore(20.0f);
        pa.setSpacingAfter(20.0f);

        p = new MyParagraph("",font);
        list = new List(false,20.0f);
        list.setListSymbol(new MyChunk("\u2022",bold)); // puce

        int nb = 0;
        Iterator<Integer> it = act.keySet().iterator();
        while (it.hasNext()) {
            Integer sequence = it.next();
            Activity activity = act.get(sequence);
            if (!(activity instanceof Alert)) continue;
            Alert alert = (Alert)activity;

            ph = new MyPhrase("",font);
            ph.add(new MyChunk(activity.getName(),bolditalic));
            if (activity.getDescription() != null) {
                ph.add(new MyChunk(" "));
                ph.add(new MyChunk(getDescription(activity.getDescription()),italic));
                ph.add(new MyChunk(" "));
            }
            ph.add(new MyChunk(getResourceString("_est_declenchee_sur_la_cause_")+" "));
            ph.add(new MyChunk(alert.getCauseName(),italic));
            ListItem listItem = new ListItem(ph);

            list.add(listItem);
            nb++;
        }

        p.add(list);
        p.setSpacingAfter(10.0f);
        if (nb > 0) {
            document.add(pa);
            document.add(p);
        }
    }

    // Adds one item to list describing who receives error notifications: for each notification, a
    // sub-list entry "name : address, address". Addresses given as a config-parameter reference or
    // as a URL resource name are resolved and marked in blue or red. A failure in one notification
    // is printed, and that notification is skipped.
    private void processNotifications(ProcessBase processBase,List list) {
        Notification[] notifications = processBase.getNotification();
        if (notifications != null) {
            p = new MyParagraph(getResourceString("les_erreurs_sont_notifiees_par_e-mail_aux_destinataires_suivants___")+" ",font);
            for (int i=0; i<notifications.length; i++) {
                try {
                    List l = new List(false,20.0f);
                    l.setListSymbol(new MyChunk("\u2022",bold)); // puce
                    MyParagraph pp = new MyParagraph("",font);
                    pp.add(new MyChunk(notifications[i].getName(),bold));
                    pp.add(new MyChunk(" : "));
                    // Addresses are separated by commas, and each one is resolved independently.
                    for (int j=0; j<notifications[i].getEmail().length; j++) {
                        if (j > 0) pp.add(new MyChunk(", "));
                        String email = notifications[i].getEmail()[j];
                        boolean cp = false;
                        boolean rsc = false;
                        if (email.startsWith("${configParameter/")) { // replaced by the value of the named config parameter
                            // Example: ${configParameter/opsMail} loses its 18-character prefix
                            // and final '}', leaving opsMail, and that config parameter's value
                            // replaces the address. When no such parameter exists, the reference
                            // stays as written and is shown plain.
                            String val = email.substring(18);
                            val = val.substring(0,val.length()-1);
                            for (int ii=0; ii<processBase.getConfigParameter().length; ii++) {
                                if (processBase.getConfigParameter()[ii].getName().equals(val)) {
                                      email = processBase.getConfigParameter()[ii].getValue();
                                      cp = true;
                                      break;
                                }
                            }
                        } else if (email.indexOf('@') == -1) { // no '@' : look the name up in the URL resources
                            if (jbresources.getUrlResource() != null) {
                                for (int ii=0; ii<jbresources.getUrlResource().length; ii++) {
                                    // Every matching URL resource is applied, so the last match
                                    // wins; an email: prefix on the URL is removed.
                                    if (jbresources.getUrlResource()[ii].getJndiName().equals(email)) {
                                        email = jbresources.getUrlResource()[ii].getUrl();
                                         if (email.startsWith("email:")) email = email.substring(6);
                                        rsc = true;
                                    }
                                }
                            }
                        }
                        // Config-parameter addresses are shown in blue, resource-resolved ones in
                        // red, and literal ones in plain italic.
                        if (cp) {
                            pp.add(new MyChunk(email,italicBlue));
                            pp.add(new MyChunk(" (config-param)",italicBlue));
                        } else if (rsc) {
                            pp.add(new MyChunk(email,italicRed));
                            pp.add(new MyChunk(" (resource)",italicRed));
                        } else pp.add(new MyChunk(email,italic));
                    }
                    l.add(new ListItem(pp));
                    p.add(l);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The paragraph p holds all notification sub-lists and becomes a single item of the
            // error-handling list.
            list.add(new ListItem(p));
        }
    }

    // Writes the general-characteristics list: disabled state, working calendar and cron
    // expression, ordering and parallelism, transactions, history retention and archiving.
    private void processGeneral(ProcessBase processBase,Document document) throws Exception { // caractéristiques principales

        p = new MyParagraph(getResourceString("caracteristiques_generales"),bigBold);
        p.setAlignment(Paragraph.ALIGN_CENTER);
        p.setSpacingBefore(20.0f);
        p.setSpacingAfter(20.0f);
        document.add(p);

        list = new List(false,20.0f);
        list.setListSymbol(new MyChunk("\u2022",hudge)); // puce

        // A process that is not enabled automatically is flagged first, in bold error red.
        if (!processBase.getAutoEnable()) list.add(new ListItem(getResourceString("process_disabled"),boldError));
        if (!StringUtility.isEmpty(processBase.getWorkingCalendar())) {
            p = new MyParagraph(getResourceString("workingCalendar")+" ",font);
            p.add(new MyChunk(processBase.getWorkingCalendar(),bold));
            list.add(new ListItem(p));
        }
        if (!StringUtility.isEmpty(processBase.getWorkingCronExpression())) {
            p = new MyParagraph(getResourceString("workingCronExpression")+" ",font);
            p.add(new MyChunk(processBase.getWorkingCronExpression(),bold));
            list.add(new ListItem(p));
        }
        // Ordering wording: strict order takes precedence. Otherwise, maxInstances 1 forbids
        // parallel runs; a value above 1 replaces %s in the bundle text with the count, so 3
        // yields a sentence containing 3; any other value gets the wording that admits parallel
        // runs.
        if (process.getStrictOrder()) list.add(new ListItem(getResourceString("l_execution_est_strictement_ordonnee_par_rapport_a_l_application_emettrice"),font));
        else if (process.getMaxInstances() == 1) list.add(new ListItem(getResourceString("aucun_ordre_d_execution_n_est_impose__les_executions_paralleles_sont_interdites"),font));
        else if (process.getMaxInstances() > 1) list.add(new ListItem(getResourceString("aucun_ordre_d_execution_n_etant_impose__nb_executions_paralleles_sont_admises").replaceAll("%s",""+process.getMaxInstances()),font));
        else list.add(new ListItem(getResourceString("aucun_ordre_d_execution_n_etant_impose__des_executions_paralleles_sont_admises"),font));

        if (process.getTransacted()) list.add(new ListItem(getResourceString("le_traitement_du_processus_est_transactionnel__toute_mise_a_jour_dans_des_bases_de_donnees_est_annulee_en_cas_d_erreur"),font));

        // History size is the number of executions kept. When the context size equals it,
        // processed messages are kept as well; when it is smaller but positive, its count is
        // given; otherwise the sentence simply ends.
        if (processBase.getHistorySize() > 0) {
            p = new MyParagraph(getResourceString("seuls_les_")+" ",font);
            String s = ""+processBase.getHistorySize();
            p.add(new MyChunk(s,bold));
            p.add(getResourceString("_derniers_historiques_d_execution_sont_gardes"));
            if (processBase.getHistoryContextSize() == processBase.getHistorySize()) p.add(new MyChunk(getResourceString("_ansi_que_l_historique_des_messages_traites")));
            else if (processBase.getHistoryContextSize() > 0) {
                p.add(new MyChunk(getResourceString("_les_")+" "));
                s = ""+processBase.getHistoryContextSize();
                p.add(new MyChunk(s,bold));
                p.add(new MyChunk(getResourceString("_derniers_historiques_des_messages_traites_sont_conserves_egalement")));
            }
            else p.add(new MyChunk("."));
            list.add(new ListItem(p));
        }

        // History duration is formatted by getDuration; the context duration follows the same
        // three cases as the size.
        if (processBase.getHistoryDuration() > 0) {
            p = new MyParagraph(getResourceString("l_historique_d_execution_est_garde_")+" ",font);
            String s = getDuration(processBase.getHistoryDuration());
            p.add(new MyChunk(s,bold));
            if (processBase.getHistoryDuration() == processBase.getHistoryContextDuration()) p.add(new MyChunk(getResourceString("_ansi_que_l_historique_des_messages_traites")));
            else if (processBase.getHistoryContextDuration() > 0) {
                p.add(new MyChunk(getResourceString("_les_historiques_des_messages_traites_sont_conserves_")+" "));
                s = getDuration(processBase.getHistoryContextDuration());
                p.add(new MyChunk(s,bold));
                p.add(new MyChunk("."));
            }
            else p.add(new MyChunk("."));
            list.add(new ListItem(p));
        }

        // When neither a size nor a duration is set, the history is stated as not purged
        // automatically.
        if (processBase.getHistorySize() == 0 && processBase.getHistoryDuration() == 0) list.add(new ListItem(getResourceString("l_historique_d_execution_n_est_pas_purge_automatiquement"),font));

        // Archiving names the archive directory and, when positive, the maximum number of archives
        // kept.
        if (processBase.getArchive()) {
            p = new MyParagraph(getResourceString("l_historique_purge_est_archive_dans_le_repertoire_")+" ",font);
            String s = processBase.getArchivePath();
            p.add(new MyChunk(s,bold));
            if (processBase.getMaxArchiveCount() > 0) {
                p.add(new MyChunk(getResourceString("_et_un_maximum_de_")+" "));
                s = ""+processBase.getMaxArchiveCount();
                p.add(new MyChunk(s,bold));
                p.add(new MyChunk(getResourceString("_archives_sont_gardees")));
            }
            p.add(new MyChunk("."));
            list.add(new ListItem(p));
        }
        document.add(list);
    }

    // Command-line entry point. Options: -n process name, -o output directory, -d base directory,
    // -h host for web-service URLs, -error, -comment, -an, -at and -co colours as RRGGBB, -pdf
    // viewer command, and -debug. Every option except -debug needs a following value; an option
    // given last without a value is ignored, as is any unknown argument.
    public static final void main(String[] args) throws Exception {
        DocGenerator gen = new DocGenerator();
        // outputName "." makes the working directory the default output when -o is absent.
        gen.outputName = ".";

        String pdfViewer = null;

        for (int i=0; i<args.length; i++) {
            if ("-n".equals(args[i]) && i<args.length-1) { gen.setProcessName(args[++i]); }
            else if ("-o".equals(args[i]) && i<args.length-1) { gen.setOutputDir(new File(args[++i])); }
            else if ("-d".equals(args[i]) && i<args.length-1) { gen.setZenvizoBase(args[++i]); }
            else if ("-h".equals(args[i]) && i<args.length-1) { gen.setZenvizoHost(args[++i]); }
            else if ("-error".equals(args[i]) && i<args.length-1) { gen.setErrorColor(args[++i]); }
            else if ("-comment".equals(args[i]) && i<args.length-1) { gen.setCommentColor(args[++i]); }
            else if ("-an".equals(args[i]) && i<args.length-1) { gen.setActivityNameColor(args[++i]); }
            else if ("-at".equals(args[i]) && i<args.length-1) { gen.setActivityTypeColor(args[++i]); }
            else if ("-co".equals(args[i]) && i<args.length-1) { gen.setConditionColor(args[++i]); }
            else if ("-pdf".equals(args[i]) && i<args.length-1) { pdfViewer = args[++i]; }
            else if ("-debug".equals(args[i])) { gen.debug = true; }
        }
        gen.generate();
        // The main PDF path is printed on stderr so a calling script can find the result.
        System.err.println(gen.mainPdfFile);
        if (pdfViewer != null) {
            // The viewer command is split on spaces, and the main PDF's absolute path is appended
            // as the last argument: "viewer --fullscreen" becomes viewer, --fullscreen, <output
            // dir>/documentation.pdf.
            String[] tab = StringUtility.toArray(pdfViewer, " ", true);
            final String[] tmp = new String[tab.length+1];
            for (int i=0; i<tab.length; i++) tmp[i] = tab[i];
            tmp[tab.length] = gen.mainPdfFile.getAbsolutePath();
            // SimpleExecutor runs the viewer command with the assembled arguments.
            SimpleExecutor exec = new SimpleExecutor();
            exec.execute(tmp);
        }
    }
}
