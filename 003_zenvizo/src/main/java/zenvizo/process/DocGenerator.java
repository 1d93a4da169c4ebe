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

	static ResourceBundle resBundle = ResourceBundle.getBundle("zenvizo.process.docgenerator", Locale.getDefault());
		
	// Paragraph subclass that maps a null String to "" before calling the iText constructor, so a
	// missing descriptor value prints as empty text.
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
	
	// Phrase subclass with the same rule: a null String becomes "" before it reaches the Phrase
	// constructor.
	class MyPhrase extends Phrase {
		MyPhrase() { super(); }
		MyPhrase(String s) { 
			super(s == null ? "" : s);
		}
		MyPhrase(String s, Font font) { 
			super(s == null ? "" : s, font); 
		}
	}

	private zenvizo.process.bpel.Process process;
	private ArrayList<LinkedProcess> linkedProcess = new ArrayList<LinkedProcess>();
	ZenvizoServer jbserver;
	private JmsServer jeefs;
	// le premier (si plusieurs)
	private JmsServer initialJeefs;
	private Jms jms;
	private Resources resources;
	private Resources jbresources;
	private Resources plugins;
	private ZenvizoEa jeebopea;

	private String zenvizoHost = "localhost";
	private String zenvizoBase;
	private String processName;
	private String outputName;

	private XMLJava x2j = new XMLJava();
	
	private HashMap<String, EjbDescr> ejbdescr = new HashMap<String, EjbDescr>();
	
	Font font = FontFactory.getFont("Helvetica", 10, Font.NORMAL);
	Font bold = FontFactory.getFont("Helvetica", 10, Font.BOLD);
	Font italic = FontFactory.getFont("Helvetica", 10, Font.ITALIC);
	Font bolditalic = FontFactory.getFont("Helvetica", 10, Font.BOLDITALIC);
	Font little = FontFactory.getFont("Helvetica", 8);
	Font bigBold = FontFactory.getFont("Helvetica", 14, Font.BOLD);
	Font hudge = FontFactory.getFont("Helvetica", 18, Font.BOLD);
	
	Color blue = new Color(0, 0, 255);
	Font code = FontFactory.getFont("Courier", 8, blue);
	Color green = new Color(71, 131, 101);
	Font fontComment = FontFactory.getFont("Helvetica", 10, Font.NORMAL, green);
	Font boldComment = FontFactory.getFont("Helvetica", 10, Font.BOLD, green);
	Font italicComment = FontFactory.getFont("Helvetica", 10, Font.ITALIC, green);
	Font bolditalicComment = FontFactory.getFont("Helvetica", 10, Font.BOLDITALIC, green);
	Color red = new Color(255, 0, 0);
	Font fontError = FontFactory.getFont("Helvetica", 10, Font.NORMAL, red);
	Font boldError = FontFactory.getFont("Helvetica", 10, Font.BOLD, red);
	Font italicError = FontFactory.getFont("Helvetica", 10, Font.ITALIC, red);
	Font bolditalicError = FontFactory.getFont("Helvetica", 10, Font.BOLDITALIC, red);
	Font italicRed = FontFactory.getFont("Helvetica", 10, Font.ITALIC, red);
	Font italicBlue = FontFactory.getFont("Helvetica", 10, Font.ITALIC, blue);
	
	Color activityNameColor = new Color(0, 0, 255);
	Font activityNameFont = FontFactory.getFont("Helvetica", 10, Font.BOLD, activityNameColor);
	Color activityTypeColor = new Color(82, 40, 106);
	Font activityTypeFont = FontFactory.getFont("Helvetica", 10, Font.BOLD, activityTypeColor);
	Color conditionColor = new Color(139, 69, 0);
	Font conditionFont1 = FontFactory.getFont("Helvetica", 10, Font.BOLD, conditionColor);
	Font conditionFont2 = FontFactory.getFont("Helvetica", 10, Font.ITALIC, conditionColor);
		
	MyParagraph p;
	MyPhrase ph;
	com.lowagie.text.List list;
	
	SimpleDateFormat sdf;
	SimpleDateFormat longSdf;

	File inputDir;
	File procFile;
	File outputDir;
	File mainPdfFile;
	
	boolean french;

	ArrayList<Port> initialPorts = new ArrayList<Port>();
	
	boolean debug;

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

	// Replaces all four comment fonts with new 10pt Helvetica fonts in the parsed color. The fonts
	// already placed in a document keep the old color.
	public void setCommentColor(String c) {
		Color col = parseColor(c);
		fontComment = FontFactory.getFont("Helvetica", 10, Font.NORMAL, col);
		boldComment = FontFactory.getFont("Helvetica", 10, Font.BOLD, col);
		italicComment = FontFactory.getFont("Helvetica", 10, Font.ITALIC, col);
		bolditalicComment = FontFactory.getFont("Helvetica", 10, Font.BOLDITALIC, col);
	}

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

	public void setConditionColor(String c) {
		conditionFont1 = FontFactory.getFont("Helvetica", 10, Font.BOLD, parseColor(c));
		// parseColor runs twice here, so both condition fonts get the same color from the same
		// string.
		conditionFont2 = FontFactory.getFont("Helvetica", 10, Font.ITALIC, parseColor(c));
	}

	public File getOutputDir() {
		return outputDir;
	}

	public void setOutputDir(File outputDir) {
		this.outputDir = outputDir;
	}

	public void setGenerateHtml(boolean generateHtml) {
		this.generateHtml = generateHtml;
	}

	public void setGenerateRtf(boolean generateRtf) {
		this.generateRtf = generateRtf;
	}
	
	public void setGeneratePdf(boolean generatePdf) {
		this.generatePdf = generatePdf;
	}

	// couleur au format "#RRGGBB" ou "RRGGBB"
	private Color parseColor(String c) {
		if(c.startsWith("#"))
			c = c.substring(1);
		int r = Integer.parseInt(c.substring(0, 2), 16);
		int v = Integer.parseInt(c.substring(2, 4), 16);
		int b = Integer.parseInt(c.substring(4, 6), 16);
		return new Color(r, v, b);
	}

	public void generate() throws Exception {
		// Only Locale.FRANCE and Locale.FRENCH set french. Other French locales such as fr_CA or
		// fr_BE leave it false, and it is never reset to false.
		Locale locale = Locale.getDefault();
		if(Locale.FRANCE.equals(locale) || Locale.FRENCH.equals(locale))
			french = true;
		
		if(debug)
			System.err.println("calling init...");
		// init() must run before any document is built, because it loads the process, the linked
		// processes, the resources and the output directory.
		init();
				
		if(debug)
			System.err.println("creating main documentation...");
		// The main process is documented first with initial=true. Linked processes follow with
		// initial=false.
		Document document = createDocument(process, true);
		generateDocumentation(process, document);
		close(document);
		if(debug)
			System.err.println("main documentation created.");

		// A failure on one linked process is caught so the others are still documented. The
		// failure is reported only when debug is set.
		for(int i = 0; i < linkedProcess.size(); i++) {
			try {
				if(debug)
					System.err.println("creating documentation for link "+linkedProcess.get(i).getName()+"...");
				// This replaces the shared jeefs, resources and jms fields with the files of this
				// link. Those fields keep the values of the last link loaded after the loop.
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
		sb.append(File.separatorChar).append("apps");
		sb.append(File.separatorChar).append(processName);
		sb.append(File.separatorChar).append("META-INF");
		this.inputDir = new File(sb.toString());
		
		procFile = new File(inputDir, "process.xml");
		// Without process.xml, init returns early and leaves process and outputDir unset.
		// generate() still goes on to createDocument with these unset fields.
		if(!procFile.exists()) {
			System.err.println("\tnot a process...");
			return;
		}
			

		// lecture du process.xml
		String xml = new String(FileContent.getContent(procFile));		
		process = new zenvizo.process.bpel.Process();
		process.load(xml);
		
		// lecture des linked process (le cas échéant)
		String[] linked = inputDir.list(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.startsWith("linkedProcess.") && name.endsWith(".xml");
			}
			
		});
		// File.list returns null on an I/O error or when the path is not a directory, so no linked
		// process is loaded in that case.
		if(linked != null) {
			for (int i = 0; i < linked.length; i++) {
				File f = new File(inputDir, linked[i]);
				xml = FileContent.getContentAsString(f);
				LinkedProcess lp = new LinkedProcess();
				lp.load(xml);
				linkedProcess.add(lp);
			}
		}
		
		// initialisation de l'environnement
		initializeResources(null);
		
		// récupération des plugins
		try {
			// Under JNLP, plugins.xml is first fetched from the server into the local
			// business-resources/plugins folder. A failed fetch is ignored, and the local read
			// below then decides.
			if(JnlpTools.isJnlpEnvironment()) {
				try {
					String baseUrl = "business-resources/plugins";
					String basePath = baseUrl.replace('/', File.separatorChar);
					JnlpTools.getFileFromServer(basePath, baseUrl, "plugins.xml");
				}
				catch(Exception e) {}
			}
			StringBuilder sb2 = new StringBuilder(System.getProperty("zenvizo.home"));
			sb2.append(File.separatorChar).append("business-resources");
			sb2.append(File.separatorChar).append("plugins");
			sb2.append(File.separatorChar).append("plugins.xml");
			// A missing or unreadable plugins.xml is only printed, so plugins stays null and the
			// documentation goes on without it.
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
		jeebopea = (ZenvizoEa) x2j.convert(xml, new ZenvizoEa());
		
		// lecture des informations ZENVIZO-SERVER
		StringBuilder sb3 = new StringBuilder(zenvizoBase);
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
		if(debug)
			System.err.println("initializeResources("+link+")");
		
		// lecture des JMS
	    String jeefsName = "jeefs.xml";
	    // For a link named "x", the files read are jeefs.x.xml and resources.x.xml in the same
	    // META-INF directory.
	    if(link != null) 
	    	jeefsName = "jeefs."+link+".xml";
		File f = new File(inputDir, jeefsName);
		String xml = new String(FileContent.getContent(f));
		jeefs = (JmsServer) FileUtility.FromXml(xml, new JmsServer());
		 	
		// lecture des actions ZENVIZO
		String resourceName = "resources.xml";
		if(link != null)
			resourceName = "resources."+link+".xml";
		else 
			initialJeefs = jeefs;
		f = new File(inputDir, resourceName);
	    xml = new String(FileContent.getContent(f));
    	resources = (Resources) x2j.convert(xml, new Resources());
		// The "JeeFS" JMS entry must exist in the resources file when debug is on, since jms is
		// dereferenced right below without a null check.
		jms = resources.getJms("JeeFS");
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
}
