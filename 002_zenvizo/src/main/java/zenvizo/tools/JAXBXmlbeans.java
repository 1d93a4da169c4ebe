/*
 * Compiles one or more XSD files into XMLBeans classes, optionally packed in a jar, through the
 * XMLBeans SchemaCompiler. It then picks out the root document types and writes a filled-in sample
 * XML file for one of them. generateXmlBeans does the compiling. getMainStandaloneClass lists the
 * generated classes from the jar or the class directory, and treats a document type as a root when
 * no other generated type has a property named after its element. It also installs a context class
 * loader over the generated classes and keeps the previous one in initialClassLoader; generateXML
 * loads the root's Factory through that loader, fills every settable property through fill, strips
 * namespace prefixes with dropPrefix and restores the saved loader, so the root lookup must run
 * before sample generation.
 */
package zenvizo.tools;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import zenvizo.convert.JavaXML;
import zenvizo.convert.XMLJava;
import zenvizo.data.NDList;
import zenvizo.util.ClassVersion;
import zenvizo.util.FileContent;
import zenvizo.util.FileUtility;
import zenvizo.util.JarUtility;
import zenvizo.util.ReflectUtility;
import zenvizo.util.Utility;

import org.apache.xmlbeans.GDate;
import org.apache.xmlbeans.GDurationBuilder;
import org.apache.xmlbeans.XmlCalendar;
import org.apache.xmlbeans.XmlOptions;
import org.apache.xmlbeans.impl.common.XmlErrorPrinter;
import org.apache.xmlbeans.impl.tool.CodeGenUtil;
import org.apache.xmlbeans.impl.tool.SchemaCompiler;
import org.apache.xmlbeans.impl.values.XmlComplexContentImpl;
import org.xml.sax.InputSource;

/** 
 * Implements the interface of JAXB  for Xmlbeans
 * The implementation does not need JAXB to work, it goes as far as generating the classes,
 * it also creates a sample file.
 */
@ClassVersion(date = {"04/01/2010", "29/06/2011", "06/02/2012", "06/02/2013", "23/10/2013"},
	reason = {"Namespace droped from xml tags, xmlns declaration. ISO-8859-1 forced at xml file generation.", 
	          "Added the test endsWith(Document1) as if the type ends with Document, the generated class receives a 1",
	          "If the main class is not found, a self describing exception is thrown",
	          "Added checkValidXml in dropPrefix as ISO dates containing : corrupted the cleaned xml.",
	          "Feature : generate only classes and jar"})
public class JAXBXmlbeans extends JAXB {
   // Standard JAXP identifiers used by checkValidXml to ask the DOM parser for W3C XML Schema
   // validation.
   static final String W3C_XML_SCHEMA    = "http://www.w3.org/2001/XMLSchema";
   static final String JAXP_SCHEMA_VALIDATE  = "http://apache.org/xml/features/validation/schema";
   static final String JAXP_SCHEMA_LANGUAGE = "http://java.sun.com/xml/jaxp/properties/schemaLanguage";
   static final String JAXP_SCHEMA_SOURCE  = "http://java.sun.com/xml/jaxp/properties/schemaSource";

   // Context class loader in place before a loader over the generated classes is installed;
   // generateXML restores it in its finally block, and getMainInnerClass restores it when its
   // lookup fails.
   ClassLoader initialClassLoader;
   // Set by the constructor; when true, generateXmlBeans keeps XMLBeans' own system classpath and
   // does not point the compiler at the javac.home tools.
   boolean standalone = false;
   // generatedNodes counts calls to fill; timestamp is refreshed when generateXML starts filling
   // and after each successful setter or addNew call.
   long generatedNodes = 0;
   long timestamp=0;

   /** Debugging */
   boolean debug=true;

   public JAXBXmlbeans() {
      // Standalone mode is switched on by the mere presence of the system property, whatever its
      // value.
      standalone = (System.getProperty("zenvizo.standalone.jaxb") != null);
   }

   /** generate samples, gets one file name at a time */
   public static void main(String args[]) throws Exception {
      // Direct generation runs only when the property is exactly "true", with args[0] as the
      // schema list and args[1] as the target directory; otherwise the arguments go to execute.
      if ("true".equals(System.getProperty("zenvizo.java.jaxb"))) {
         JAXBXmlbeans gen = new JAXBXmlbeans();
         String pkg = null;
         // Without a third argument the package is the schema file name up to its first dot, so
         // "orders.v2.xsd" gives "orders"; a name starting with a dot is kept whole because dot
         // must be positive.
         if (args.length < 3) {
            File file = new File(args[0]);
            pkg = file.getName();
            int dot = pkg.indexOf(".");
            if (dot > 0) {
               pkg = pkg.substring(0, dot);
            }
         } else {
            pkg = args[2];
         }
         // Classes are compiled into a jar (classOnly false), and the root document classes found
         // in it are printed to stderr.
         String pkgDir = gen.generateXmlBeans(args[0], args[1], pkg, false);
         System.err.println("Roots :\n" + gen.getMainStandaloneClass(pkgDir));
         return;
      }
      execute(args);
   }
   
	public static String execute(String[] args) throws Exception {
		// Argument handling is left to JAXB.main, which receives this generator instance.
		return JAXB.main(args, new JAXBXmlbeans());
	}

   public void setDebug(boolean how) {
      debug = how;
   }

   public boolean getDebug() {
      return debug;
   }

   @Override
   public boolean needsClassGeneration(String schema, String pkgDir) {
      File sf = new File(schema);
      File jar = new File(pkgDir + ".jar");
      return (sf.lastModified() > jar.lastModified() || ! jar.exists());
   }

   /**
    * generate beans 
    *
    * @param  schema a schema xsd file
    *
    * @param  target a destination
    *
    * @param  pkg package name
    *
    * @return the main class
    * 
    */
   @Override
   public String generateBeans(String schema, String target, String pkg) throws Exception {
      // getMainStandaloneClass either returns a non-empty list or throws, so get(0) always has an
      // element; when several roots exist only the first is returned.
      String pkgDir = generateXmlBeans(schema, target, pkg, false);
      return (String) getMainStandaloneClass(pkgDir).get(0);
   }

   /**
    * Generates Xmlbeans classes
    *
    * @param  schema the schema file
    *
    * @param  target a destination for the classes
    *
    * @param  pkg package name
    *
    * @param  classOnly true to generate only the classes, without the jar
    *
    * @return a map with the main classes, the pkgdir and the jar
    */
   @Override
   public Map generateXmlBeansJar(final String schema, String target, final String pkg, boolean classOnly) throws Exception {
      String pkgDir = generateXmlBeans(schema, target, pkg, classOnly);
	  List roots = getMainStandaloneClass(pkgDir);
      // Keys are numbered from 0 in the order the roots were found, e.g. two roots give
      // xmlbeans-main-class-0 and xmlbeans-main-class-1; pkgdir and jar hold the output directory
      // and the jar path built from it.
      Map result = new HashMap();
	  int sz = roots.size();
	  for (int i = 0; i < sz; i++) {
         result.put("xmlbeans-main-class-" + i, roots.get(i));
	  }
      result.put("pkgdir", pkgDir);
      result.put("jar", pkgDir + ".jar");
      return result;
   }

   /**
    * generate classes and jar
    *
    * @param  schema the schema files, separated by ;
    *
    * @param  target a destination for the classes
    *
    * @param  pkg package name
    *
    * @param  classOnly true to generate only the classes, without the jar
    *
    * @return pkgdir
    */
   private String generateXmlBeans(String schema, String target, String pkg, boolean classOnly) throws Exception {

      if (debug) {
         System.err.println("SCHEMA:" + schema);
         System.err.println("TARGET:" + target);
         System.err.println("   PKG:" + pkg);
      }
      // Only the first package segment names the output directory: target "out" and pkg
      // "orders.model" give pkgDir "out/orders" and the jar "out/orders.jar" on a '/' system.
      String pkgDir = pkg;
      int point = pkgDir.indexOf(".");
      if (point > 0) {
         pkgDir = pkgDir.substring(0, point);
      }
      pkgDir = target + File.separator + pkgDir;
      String intf = target + File.separator + pkg;
      intf = intf.replace('.', File.separatorChar);

      // With a null schema nothing is compiled and only the directory path is returned, so classes
      // generated earlier are reused.
      if (schema != null) {
         FileUtility.RemoveDirectory(pkgDir, false);
         // The classes directory is created here and used as both source and class output below.
         File classes = new File(pkgDir);
         classes.mkdir();
         File jarfile = new File(pkgDir + ".jar");
         File[] classpath = CodeGenUtil.systemClasspath();
         // Schema paths are split on ';'; each token becomes one compiler input file, and each
         // .xsd token is also parsed to read its targetNamespace attribute.
         StringTokenizer st = new StringTokenizer(schema, ";");
         File[] xsdFiles = new File[st.countTokens()];
         // Namespaces in this set are passed to setMdefNamespaces, letting XMLBeans accept
         // multiple definitions of the same component there; "##local" covers components without a
         // namespace.
         HashSet mdefNamespaces = new HashSet();
         mdefNamespaces.add("##local");
         for (int i = 0; i < xsdFiles.length; i++) {
            String s = st.nextToken();
            if (s.endsWith(".xsd")) {
               XMLJava conv = new XMLJava();
               NDList os = (NDList) conv.convert(FileContent.getContent(s));
               String ns = os.getProperty("targetNamespace");
               if (ns != null) {
                  mdefNamespaces.add(ns);
               }
            }
            xsdFiles[i] = new File(s);
         }
         // When LOCAL_XSD_PATH is set, every file of that directory replaces the listed inputs,
         // while the namespace set still comes from the listed schemas.
         if (System.getProperty("LOCAL_XSD_PATH") != null) {
            File dir = new File(System.getProperty("LOCAL_XSD_PATH"));
            xsdFiles = dir.listFiles();
         }
         boolean verbose = false;
         XmlErrorPrinter err = new XmlErrorPrinter(verbose, null);
         SchemaCompiler.Parameters params = new SchemaCompiler.Parameters();
         params.setXsdFiles(xsdFiles);
         params.setClasspath(classpath);
         // Outside standalone mode this second call replaces the system classpath with the
         // application class path.
         if (!standalone) {
            params.setClasspath(buildClassPath());
         }
         // Removing a jar left by an earlier run keeps the root lookup, which lists pkgDir.jar
         // first, from reading it as the current output.
         if (classOnly) {
            jarfile.delete();
            params.setOutputJar(null);
         } else {
            params.setOutputJar(jarfile);
         }
         params.setSrcDir(classes);
         params.setClassesDir(classes);
         // Download lets imported or included schemas be fetched from their locations during
         // compilation.
         params.setDownload(true);
         if (debug) {
            params.setQuiet(false);
            params.setVerbose(true);
            params.setDebug(true);
         } else {
            params.setQuiet(true);
         }
         if (!standalone) {
            // This are set to %javac.home%/jar and %javac.home%/javac
            params.setJar(System.getProperty("javac.home") + File.separator + "jar");
            params.setCompiler(System.getProperty("javac.home") + File.separator + "javac");
         }
         // noUpa and noPvr turn off the unique particle attribution and particle valid restriction
         // checks, noVDoc skips validating documentation contents and noAnn ignores annotations,
         // so schemas that break these rules still compile.
         params.setMdefNamespaces(mdefNamespaces);
         params.setNoUpa(true);
         params.setNoPvr(true);
         params.setNoVDoc(true);
         params.setNoAnn(true);
         // XMLBeans 2 compiles for Java 1.4 by default, which the JDK's javac no longer accepts
         params.setJavaSource("1.8");
         params.setErrorListener(err);
         params.setBaseDir(classes);
         // The compiler's memory limit is the current JVM maximum heap in bytes, passed as a
         // string.
         params.setMemoryMaximumSize(Long.toString(Runtime.getRuntime().maxMemory()));
         if (debug) {
            JavaXML conv = new JavaXML("params");
            conv.setFormat("generate-all=true");
            conv.setFormat("class-comments=false");
            conv.setFormat("inden=1");
            System.err.println("Params:" + conv.convert(params));
         }
         // A false result means compilation errors reported through the error printer; it is only
         // logged here and raises no exception.
         boolean result = SchemaCompiler.compile(params);
         if (debug) {
            System.err.println("Compile result:" + result);
         }
         System.gc();
      }
      return pkgDir;
   }

   /**
    * Builds the compiler class path from the application class path
    */
   private File[] buildClassPath() {
      // Splits the path string from Utility.buildClassPath on the platform path separator into one
      // File per entry, in the same order.
      String s = Utility.buildClassPath();
      List cp = new ArrayList();
      String[] systemcp = s.split(File.pathSeparator);
      for (int i = 0; i < systemcp.length; i++) {
         cp.add(new File(systemcp[i]));
      }
      return (File[]) cp.toArray(new File[cp.size()]);
   }

   /**
    * Finds the root document classes of the generated jar
    * return List of document class names
    */
   private List getMainInnerClass(String pkgDir) throws Exception {
      // Picks candidates from jar entry names alone, then loads their inner element interfaces
      // through a loader over the jar to test their bean properties.
      List sources = JarUtility.ListJar(pkgDir + ".jar");
      int sz = sources.size();
      String source;
      String intf;
      String sysImpl = "/impl/";
      String sysSchema = "schema/";
      Map classes = new HashMap();
      int idx;
      int docLen = "Document".length();
      for (int i = 0; i < sz; i++) {
         source = (String) sources.get(i);
         // Candidates are interface entries outside /impl/ and schema/ ending in Document:
         // "a/b/OrderDocument.class" becomes "a.b.OrderDocument" with element name "Order", and is
         // kept only if the entry "a/b/OrderDocument$Order.class" also exists.
         if (source.endsWith(".class") && source.indexOf(sysImpl) <= 0 && source.indexOf(sysSchema) == -1) {
            idx = source.lastIndexOf(".");
            source = source.substring(0, idx).replace('/', '.');
            idx = source.lastIndexOf(".");
            if (source.endsWith("Document")) {
               if (debug) {
                  System.err.println("\tsource ok :<" + source + ">");
               }
               intf = source.substring(idx + 1, source.length() - docLen);
               String isf = source.replace('.', '/') + "$" + intf + ".class";
               if (sources.contains(isf)) {
                  classes.put(source, source + "$" + intf);
               }
            }
         }
      }
      // The loader over the jar becomes the context class loader and stays installed after a
      // successful return; initialClassLoader keeps the previous one.
      initialClassLoader = Thread.currentThread().getContextClassLoader();
      File jarFile = new File(pkgDir + ".jar");
      URL url = new URL("file", null, jarFile.getAbsolutePath().replace(File.separatorChar, '/'));
      URL[] urls = {url};
      ClassLoader cl = new URLClassLoader(urls, initialClassLoader);
      Thread.currentThread().setContextClassLoader(cl);
      List mainClass = new ArrayList();
      try {
         Iterator it = classes.entrySet().iterator();
         Iterator cit;
         Map.Entry ent, cent;
         Class icl;
         BeanInfo bi;
         PropertyDescriptor[] pd;
         // A candidate is a root when none of the candidates' element interfaces, its own
         // included, has a property named after its element in lower camel case, such as "order"
         // or "orderArray".
         while (it.hasNext()) {
            ent = (Map.Entry) it.next();
            String intfName = (String) ent.getValue();
            int dot = intfName.lastIndexOf("$");
            String prop = intfName.substring(dot + 1);
            prop = prop.substring(0, 1).toLowerCase() + prop.substring(1);
            String arrayProp = prop + "Array";
            boolean noMain = false;
            cit = classes.entrySet().iterator();
            while (cit.hasNext()) {
               cent = (Map.Entry) cit.next();
               icl = cl.loadClass((String) cent.getValue());
               bi = Introspector.getBeanInfo(icl);
               pd = bi.getPropertyDescriptors();
               for (int i = 0; i < pd.length; i++) {
                  if (pd[i].getName().equals(prop) || pd[i].getName().equals(arrayProp)) {
                     noMain = true;
                     break;
                  }
               }
               if (noMain) {
                  break;
               }
            }
            if (!noMain) {
               mainClass.add(ent.getKey());
            }
         }
      } catch (Exception x) {
         // On failure the previous context loader is put back before the exception is rethrown.
         x.printStackTrace();
         Thread.currentThread().setContextClassLoader(initialClassLoader);
         throw x;
      }
      if (debug) {
         System.err.println("MAIN1:" + mainClass);
      }
      return mainClass;
   }

   private void markMainStandaloneClass(String pkgDir, File jarFile, List roots) throws Exception {
   }

   /**
    * Finds the root document classes, from the jar or the class directory
    * return List of document class names
    */
   private List getMainStandaloneClass(String pkgDir) throws Exception {
      // The jar is tried first; when its listing is null, the classes directory is listed instead,
      // with entries relative to pkgDir.
      List sources = JarUtility.ListJar(pkgDir + ".jar");
	  URL url = null;
      if (sources == null) {
		 try {
		    sources = listDir(pkgDir, pkgDir);
            File jarFile = new File(pkgDir);
            // The trailing '/' makes URLClassLoader treat the URL as a directory of classes;
            // without it the URL is opened as a jar.
            url = new URL("file", null, jarFile.getAbsolutePath().replace(File.separatorChar, '/')+'/');
		 } catch (Exception e) {
		    e.printStackTrace();
		 }
	  } else {
         File jarFile = new File(pkgDir + ".jar");
         url = new URL("file", null, jarFile.getAbsolutePath().replace(File.separatorChar, '/'));
	  }
	  // Also reached when listDir failed or found no directory.
	  if (sources == null) {
		  throw new Exception("jar " + pkgDir + ".jar not found");
	  }
      int sz = sources.size();
      // The loader over the generated classes becomes the context class loader and is left in
      // place for generateXML, which restores initialClassLoader.
      initialClassLoader = Thread.currentThread().getContextClassLoader();
      URL[] urls = {url};
      ClassLoader cl = new URLClassLoader(urls, initialClassLoader);
      Thread.currentThread().setContextClassLoader(cl);
      String source;
      int idx;
      String sysImpl = "/impl/";
      String sysSchema = "schema/";
      HashMap classes = new HashMap();
      ArrayList mainBean = new ArrayList();
      ArrayList mainClass = new ArrayList();
	  // First pass: each document class outside /impl/ and schema/ is loaded and the type of its
	  // first bean property is taken as its element type; it is a root when no other generated
	  // class, Factory classes excepted, has a property named after that element.
	  for (int i = 0; i < sz; i++) {
         source = (String) sources.get(i);
         if (source.endsWith(".class") && source.indexOf(sysImpl) <= 0 && source.indexOf(sysSchema) == -1) {
	        if (debug) {
               System.err.println(i + " class:<" + source + ">");
            }
            idx = source.lastIndexOf(".");
            source = source.substring(0, idx).replace('/', '.');
            idx = source.lastIndexOf(".");
            if (source.endsWith("Document") || source.endsWith("Document1")) {
				Class icl = cl.loadClass(source);
				BeanInfo bi = Introspector.getBeanInfo(icl);
				PropertyDescriptor[] pd;
				pd = bi.getPropertyDescriptors();
				// Documents without properties, or whose first property has a java.* type, are not
				// candidates and stay out of the fallback map as well.
				if (pd.length == 0) continue;
				if (pd[0].getPropertyType().getName().startsWith("java.")) continue;
				if (debug) {
				   System.err.println(i + " source:<" + source + ">");
                }
				classes.put(source, pd[0].getPropertyType());
				Class intf = pd[0].getPropertyType();
				String intfName = intf.getName();
				// The element name is the segment after the first '$' up to the next one:
				// "a.b.OrderDocument$Order" gives "Order", "a.b.X$Y$Z" gives "Y" and a top-level
				// "a.b.OrderType" gives "OrderType"; its first letter is then lower-cased.
				int dot = intfName.indexOf("$");
				int end = -1;
				if (dot == -1) {
					dot = intfName.lastIndexOf(".");
				} else {
					end = intfName.indexOf("$", dot + 1);
				}
				String prop = null;
				if (end != -1) {
					prop = intfName.substring(dot + 1, end);
				} else {
					prop = intfName.substring(dot + 1);
				}
				prop = prop.substring(0, 1).toLowerCase() + prop.substring(1);
				boolean noMain = false;
				for (int j = 0; j < sz; j++) {
					String src = (String) sources.get(j);
					// Each other generated interface is checked with a fresh list, so
					// hasProperty's record of tried names does not carry over between classes.
					if (src.endsWith(".class") && src.indexOf(sysImpl) <= 0 && src.indexOf(sysSchema) == -1 && src.indexOf("$Factory") <= 0) {
						idx = src.lastIndexOf(".");
						src = src.substring(0, idx).replace('/', '.');
						Class toCheck = cl.loadClass(src);
						if (! toCheck.equals(icl)) {
							noMain = hasProperty(prop, toCheck, new ArrayList());
							if (noMain) {
								break;
							}
						}
					}
				}
				if (!noMain) {
					mainClass.add(source);
					mainBean.add(pd[0].getPropertyType());
				}
			}
         }
      }
      if (debug) {
         System.err.println("MAIN2:" + mainClass);
      }
      // The first pass wins whenever it finds a root; the fallback below runs only when every
      // candidate was matched somewhere.
      if (mainClass != null && mainClass.size() > 0) return mainClass;
      // Fallback pass: the element name is taken after the last '$', and every class except the
      // element type itself is searched, so here the document class is searched too.
      Iterator it = classes.entrySet().iterator();
      while (it.hasNext()) {
         Map.Entry ent = (Map.Entry) it.next();
         Class intf = (Class) ent.getValue();
         String intfName = intf.getName();
         int dot = intfName.lastIndexOf("$");
         if (dot == -1) {
			dot = intfName.lastIndexOf(".");
         }
         String prop = intfName.substring(dot + 1);
		 prop = prop.substring(0,1).toLowerCase() + prop.substring(1);
         boolean noMain = false;
	 for (int j = 0; j < sz; j++) {
            source = (String) sources.get(j);
            if (source.endsWith(".class") && source.indexOf(sysImpl) <= 0 && source.indexOf(sysSchema) == -1 && source.indexOf("$Factory") <= 0) {
               idx = source.lastIndexOf(".");
               source = source.substring(0, idx).replace('/', '.');
			   Class icl = cl.loadClass(source);
			   if (! icl.equals(ent.getValue())) {
			      noMain = hasProperty(prop, icl, new ArrayList());
				  if (noMain) break;
			   }
            }
         }
         if (! noMain) {
            mainClass.add(ent.getKey());
            mainBean.add(((Class) ent.getValue()).getName());
         }
      }
      if (debug) {
         System.err.println("MAIN-BEAN " + mainBean + " MAIN-CLASS " + mainClass);
      }
      if (debug) {
         System.err.println("MAIN:" + mainClass);
      }
      // With no root from either pass the schema is rejected with a descriptive exception.
      if (mainClass.size() == 0) {
         throw new IllegalArgumentException("Could not find the root class, maybe the xsd file is not the main one!");
      }
      return mainClass;
   }

   /**
    * Lists this dir in list of file names
    */
   private static List<String> listDir(String base, String directory) throws Exception {
      // Returns paths relative to base with '/' separators, directories included, recursing into
      // subdirectories: base "out/orders" and file "out/orders/a/B.class" give "a/B.class", the +1
      // skipping the separator after base. A missing or non-directory path gives null.
      ArrayList<String> fileList = new ArrayList<String>();
      File dir = new File(directory);
      if (! dir.exists() || ! dir.isDirectory()) return null;
      int n = new File(base).getAbsolutePath().length();
      File[] files = dir.listFiles();
      List<String> lst;
      if (files != null) {
        for (int i = 0; i < files.length; i++) {
          fileList.add(files[i].getAbsolutePath().substring(n+1).replace(File.separatorChar, '/'));
          if (files[i].isDirectory()) {
              lst = listDir(base, files[i].getAbsolutePath());
              if (lst != null && lst.size() > 0) {
                 fileList.addAll(lst);
              }
          }
        }
      }
      return fileList;
   }

   /**
    * true if the class, or one of its property types, has this property
    */
   boolean hasProperty(String prop, Class icl, List checked) {
	  // java.* types and arrays never count; checked records property names already tried in this
	  // search, so each name is tested at most once and the recursion ends.
	  if (icl.getName().startsWith("java.")) return false;
      if (icl.isArray()) return false;
      if (checked.contains(prop)) return false;
      checked.add(prop);
	  try {
	     // The name matches as given, in its "Array" form and, for names starting with "t",
	     // without that letter, so "tOrder" also matches "order".
	     String arrayProp = prop + "Array";
         String noT = null;
         if (prop.startsWith("t")) {
            noT = prop.substring(1);
            noT = noT.substring(0,1).toLowerCase() + noT.substring(1);
         }
		 BeanInfo bi = Introspector.getBeanInfo(icl);
    	     PropertyDescriptor[] pd = bi.getPropertyDescriptors();
	     for (int i = 0; i < pd.length; i++) {
				if (pd[i].getName().equals(prop) || pd[i].getName().equals(arrayProp)) {
					return true;
				}
                                if (noT != null && pd[i].getName().equals(noT)) {
                                    return true;
                                }
                                if (hasProperty(prop, pd[i].getPropertyType(), checked)) return true;
         }
	  } catch (Exception e) {
	  }
      // retry with the capitalized property name
      String preProp = prop;
      // A name that already starts upper case, or the second retry, maps to itself and is already
      // in checked, so that call returns false and ends the chain.
      preProp = preProp.substring(0, 1).toUpperCase() + preProp.substring(1);
      return hasProperty(preProp, icl, checked);
   }

   /** 
    * Generates xml
    * 
    * @return filename
    */
   @Override
   public String generateXML(String target, String mainClass) throws Exception {
      // The generated Factory is found through the context class loader set by
      // getMainStandaloneClass; the finally block then restores initialClassLoader, so a later
      // call without a new root lookup uses the original loader.
      if (mainClass == null) return null;
      try {
         ClassLoader cl = Thread.currentThread().getContextClassLoader();
         // The document is created empty through its nested Factory.newInstance, and the first
         // public method whose name starts with addNew creates its root element.
         Class fact = cl.loadClass(mainClass + "$Factory");
         Method create = fact.getMethod("newInstance", (Class[]) null);
         Object rootDoc = create.invoke(null, (Object[]) null);
         Object jaxb;
         Method[] all = rootDoc.getClass().getMethods();
         jaxb = null;
         for (int i = 0; i < all.length; i++) {
            if (all[i].getName().startsWith("addNew")) {
               jaxb = all[i].invoke(rootDoc, (Object[]) null);
               break;
            }
         }
         // The file is named after the simple class name: target "out" and mainClass
         // "a.b.OrderDocument" give "out/OrderDocument_sample.xml".
         String xmlName = mainClass;
         int dot = mainClass.lastIndexOf(".");
         xmlName = mainClass.substring(dot + 1);
         xmlName = target + File.separator + xmlName + "_sample.xml";
         timestamp = System.currentTimeMillis();
		 // implPkg is the package prefix with its trailing dot, here "a.b."; didit and filled
		 // start empty, so each sample is built from scratch.
		 fill(jaxb, mainClass.substring(0, dot + 1), "", new HashMap(), new HashMap());
         PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(xmlName)));
         // The declaration is written before the document text and names the ISO-8859-1 encoding
         // that is also requested for the text below.
         out.println("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>");
         XmlOptions opts = new XmlOptions();
         opts.setSavePrettyPrint();
         opts.setSavePrettyPrintIndent(1);
         opts.setCharacterEncoding("ISO-8859-1");
         String sample = ((XmlComplexContentImpl) rootDoc).xmlText(opts);
         
         // Namespace prefixes are removed line by line; dropPrefix keeps the original text when
         // its result would not parse.
         sample = dropPrefix(sample);
         out.print(sample);
         out.close();
         return xmlName;
      } finally {
         Thread.currentThread().setContextClassLoader(initialClassLoader);
      }
   }

   /**
    * Gets the return value of the interface ret, when possible.
    * @param ret
    * @return Object  
    */
   Object getXmlbeansValue(Class ret) throws Exception {
      // Returns a sample value for collection, Calendar, QName and some XMLBeans value types; null
      // means no direct value exists, which fill takes as a cue to create a child element through
      // addNew.
      String retName = ret.getName();
	  ClassLoader cl = Thread.currentThread().getContextClassLoader();
          if (retName.equals("java.util.List")) return new ArrayList();
          if (retName.equals("java.util.Map"))  return new HashMap();
          if (retName.equals("java.util.Set"))  return new HashSet();
          if (retName.equals("java.util.Collection")) return new HashSet();
          if (retName.equals("java.util.Calendar"))  return Calendar.getInstance();
          if (retName.equals("javax.xml.namespace.QName")) return  new QName("");
          if (retName.startsWith("org.apache.xmlbeans.")) {
             String name = retName.substring(retName.lastIndexOf(".")+1);
		     if ("GDuration".equals(name)) {
		        GDurationBuilder gdb = new GDurationBuilder();
		        gdb.setFraction(new BigDecimal(1));
		        return gdb.toGDuration();
		     }
		     if ("GDate".equals(name)) {
		        return new GDate(new Date());
		     }
		     if ("XmlCalendar".equals(name)) {
		        return new XmlCalendar(new Date());
		     }
              // Other XMLBeans types are instantiated reflectively; for an interface this throws,
              // and the exception goes to fill, whose non-array branch then tries useFactory.
              return ret.newInstance();
          }
          // Three generated enumeration types get a fixed constant through their forString method,
          // loaded through the context class loader.
          if (retName.startsWith("org.xmlsoap.schemas.")) {
		     if (retName.equals("org.xmlsoap.schemas.ws.x2003.x03.businessProcess.TBoolean$Enum")) {
   		        Class[] pars = {String.class};
                Object[] args = {"yes"};
                return cl
                   .loadClass("org.xmlsoap.schemas.ws.x2003.x03.businessProcess.TBoolean$Enum")
                   .getMethod("forString", pars)
                   .invoke(null, args);
		     }
		     if (retName.equals("org.xmlsoap.schemas.ws.x2003.x03.businessProcess.TRoles$Enum")) {
   		        Class[] pars = {String.class};
                Object[] args = {"myRole"};
                return cl
                   .loadClass("org.xmlsoap.schemas.ws.x2003.x03.businessProcess.TRoles$Enum")
                   .getMethod("forString", pars)
                   .invoke(null, args);
		     }
		     if (retName.equals("org.xmlsoap.schemas.ws.x2003.x03.businessProcess.TCorrelationWithPattern$Pattern$Enum")) {
   		        Class[] pars = {String.class};
                Object[] args = {"in"};
                return cl
                   .loadClass("org.xmlsoap.schemas.ws.x2003.x03.businessProcess.TCorrelationWithPattern$Pattern$Enum")
                   .getMethod("forString", pars)
                   .invoke(null, args);
		     }
          }
		  return null;
   }

	/** 
		Fills dummy values in a xmlBeans object. Let's call it recursively !
		@param obj to fill
		@param path to current node
	*/
        private void fill(Object obj, String implPkg, String path, Map didit, Map filled) throws Exception {
		   // Walks the bean properties of obj that have both a getter and a setter and are
		   // declared on its interfaces, and gives each one a value: a cached or sample value set
		   // directly, a two-element array for array properties, or a child element created by
		   // addNew and filled recursively.
		   generatedNodes++;
           BeanInfo bi = Introspector.getBeanInfo(obj.getClass(), Introspector.USE_ALL_BEANINFO);
           PropertyDescriptor[] pd = bi.getPropertyDescriptors();
           Class ret = null;
           Class[] allIntf = obj.getClass().getInterfaces();
           // Objects whose class implements no interfaces are left as they are.
           if (allIntf.length == 0) return;
           // Only property names found on obj's interfaces are filled, so properties that exist
           // only on the implementation class are skipped.
           String[] intfProp = getClassIntfProperties(obj.getClass(), null);
           ClassLoader cl = Thread.currentThread().getContextClassLoader();
           Method met;
           Method rm;
           Object[] pars = new Object[1];
           String pname;
		   boolean found = false;
           for (int i = 0; i < pd.length; i++) {
	          met = pd[i].getWriteMethod();
	          rm = pd[i].getReadMethod();
	          pname = pd[i].getName();
	          if (met == null || rm == null) continue;
			  found = false;
			  for (int j = 0; j < intfProp.length; j++) {
				 if (intfProp[j].equals(pname)) { 
				    found = true;
				    break;
				 } 
			  }
		   	  // A property already on the current path is skipped so recursive types do not loop:
		   	  // with path "/order/item/detail", both "detail" and "item" are skipped.
		   	  if (! found || path.endsWith("/"+pname) || path.indexOf("/" + pname + "/") > 0) {
		   	     continue;
			  }
              String newPath = path+"/"+pname;
              // didit records every path filled, so a path reached a second time is not filled
              // again.
              if (didit.get(newPath) != null) continue;
              didit.put(newPath,"");
  		      ret = rm.getReturnType();
              // filled caches one value per type name, and every later property of the same type
              // reuses it, so all String properties, for example, receive the same value.
              pars[0] = filled.get(ret.getName());
	          // Array properties get an array of two identical elements of the component type.
	          if (ret.isArray()) {
 		         ret = ret.getComponentType();
                 if (ReflectUtility.isPrimitive(ret)) {
                    Object obj2;
                    Object array;
                    if (pars[0] == null) {
                       obj2 = getDummyValue(ret);
                       pars[0] = obj2;
                       filled.put(ret.getName(), obj2);
                    }
                    array=Array.newInstance(ret,2);
                    Array.set(array,0,pars[0]);
                    Array.set(array,1,pars[0]);
                    pars[0] = array;
            		try { met.invoke(obj, pars); 
                       timestamp = System.currentTimeMillis();
                    } catch (Throwable x) {
                       if (x instanceof InvocationTargetException) {
                          ((InvocationTargetException) x).getCause();
                       }
					   System.err.println("SET-ARRAY-FAILED on " + newPath + " (" + obj.getClass() + ") ->" + met + ":" + pars[0] + " retcl:" + ret);
                    }
                 } else {
                    try {
                       if (pars[0] == null) {
                          pars[0] = getXmlbeansValue(ret);
                          if (pars[0] != null) { 
                             filled.put(ret.getName(), pars[0]);
                          }
                       }
                       if (pars[0] != null) {
                          Object array=Array.newInstance(ret,2);
                          Array.set(array,0,pars[0]);
                          Array.set(array,1,pars[0]);
                          pars[0] = array;
                          met.invoke(obj, pars);
                          timestamp = System.currentTimeMillis();
                       } else {
                          // Without a direct value the element name is cut from the setter, so
                          // "setItemArray" gives "Item". addNewItem creates one child that is
                          // filled; invoking that addNew method a second time appends another,
                          // unfilled child.
                          int arr = 0;
                          String sn = met.getName();
                          arr = sn.indexOf("Array");
                          sn = sn.substring(3, arr);
                          met = obj.getClass().getMethod("addNew" + sn, (Class[]) null);
                          pars[0] = met.invoke(obj, (Object[]) null);
                          timestamp = System.currentTimeMillis();
                          filled.put(ret.getName(), pars[0]);
                          fill(pars[0], implPkg, newPath, didit, filled);
                          met.invoke(obj, (Object[]) null);
                          timestamp = System.currentTimeMillis();
                       }
                    } catch (Throwable e) {
                       Throwable x = e;
                       x.printStackTrace();
                       if (x instanceof InvocationTargetException) {
                          x = ((InvocationTargetException)x).getCause();
                       }
                       System.err.println("ADD-ARRAY -FAILED on " + obj.getClass() + "->" + met + " " + x);
                    } 
                 }
              } else if (!ReflectUtility.isPrimitive(ret)) {
                 // The element name is the setter name without "set", so "setAddress" leads to
                 // addNewAddress when no direct value is known.
                 String sn = met.getName();
                 sn = sn.substring(3);
                 try {
                    if (pars[0] == null) {  
                       pars[0] = getXmlbeansValue(ret);
                       if (pars[0] != null) { 
                          filled.put(ret.getName(), pars[0]);
                       }
                    }
                    if (pars[0] != null) {
                       met.invoke(obj, pars);
                       timestamp = System.currentTimeMillis();
                    } else {
                       met = obj.getClass().getMethod("addNew" + sn, (Class[]) null);
                       pars[0] = met.invoke(obj, (Object[]) null);
                       timestamp = System.currentTimeMillis();
                       filled.put(ret.getName(), pars[0]);
                       fill(pars[0], implPkg, newPath, didit, filled);
                    }
                 } catch (Throwable e) {
                    Throwable x = e;
                    if (x instanceof InvocationTargetException) {
                       x = ((InvocationTargetException)x).getCause();
                    }
                    System.err.println("ADD-FAILED on " + newPath + " (" + obj.getClass() + ") ->" + met + " " + x);
                    // After a failure the setter is retried with a value from useFactory, which is
                    // then filled like a new child.
                    pars[0]= useFactory(obj, met, ret); 
                    if (pars[0] != null) {
                       filled.put(ret.getName(), pars[0]);
                       fill(pars[0], implPkg, newPath, didit, filled);
                       System.err.println("\tSuccess finally on " + newPath + " (" + obj.getClass() + ") ->" + met + " " + x);
                    }
                 }
              } else {
                 // Primitive properties take their value from getDummyValue and cache it per type
                 // like the others; a failing setter is logged and filling goes on.
                 if (pars[0] == null) {
                    pars[0] = getDummyValue(ret);
                    filled.put(ret.getName(), pars[0]);
                 }
    		     try { met.invoke(obj, pars); 
                    timestamp = System.currentTimeMillis();
                 } catch (Throwable x) {
                    if (x instanceof InvocationTargetException) {
                       ((InvocationTargetException) x).getCause();
                    }
                    System.err.println("SET-FAILED on " + newPath + " (" + obj.getClass() + ") ->" + pname + ":" + pars[0] + " retcl:" + ret);
                 }
              }
	       }
        }

        // Builds a value for intf and passes it to the setter. Generated enums use forInt(1), the
        // first constant in XMLBeans' one-based enum numbering; other types use the newInstance
        // method of a nested class whose name ends in $Factory. Returns null when neither applies
        // or a call fails.
        private Object useFactory(Object obj, Method set, Class intf) {
           Class[] pars;
           Method met;
           Object[] args;
           try {
              if (intf.getName().endsWith("$Enum")) {
                     pars = new Class[] {Integer.TYPE};
                     met = intf.getMethod("forInt", pars);
                     args = new Object[] {new Integer(1)};
                     args[0] = met.invoke(null, args);
                     set.invoke(obj, args);
                     return args[0];
              }
              Class[] member = intf.getClasses();
              for (int i = 0; i < member.length; i++) {
                 if (member[i]
                    .getName()
                    .endsWith("$Factory")) {
                    met = member[i].getMethod("newInstance", (Class[]) null);
                    Object ret = met.invoke(null, (Object[]) null);
                    args = new Object[] { ret };
                    set.invoke(obj, args);
                    return ret; 
                 }
              }
           } catch (Exception x) {
              System.err.println("\tSecond try for " + intf.getName() + " " + x);
           }
           System.err.println("\tSecond try for " + intf.getName() + " failed");
		   return null;
        }


/*
	Retrieves the list of the interface properties, the one that jaxb will accept :)
	@param clazz the class whose interfaces are inspected
	@param list the list collecting the properties, null on the first call
       @return array of string */
	private String[] getClassIntfProperties(Class clazz, List list) throws Exception {
           // The outermost call passes a null list and gets the collected names back as an array;
           // a call given a list only adds to it and returns null.
           boolean first = false;
           if (list == null) {
              list = new ArrayList();
              first = true;
           }
	   Class[] intfCl = clazz.getInterfaces();
		// For each interface clazz implements directly, its properties and those of its direct
		// superinterfaces are added; the loop ends at the first interface that has no
		// superinterfaces.
		for (int i = 0; i < intfCl.length; i++) {
			getIntfProperties(intfCl[i], list);
			Class[] sup = intfCl[i].getInterfaces();
			if (sup == null || sup.length == 0) break;
                        for (int j = 0; j < sup.length; j++) getIntfProperties(sup[j], list);
		    	}
           if (first) {
              return (String[]) list.toArray(new String[0]);
           }
           return null;
	}

        private void getIntfProperties(Class clazz, List list)  throws Exception {
   		      BeanInfo bi = Introspector.getBeanInfo(clazz);
           PropertyDescriptor[] pd = bi.getPropertyDescriptors();
           for (int j = 0; j < pd.length; j++) {
              // Only read-write properties are kept, matching fill, which needs both methods;
              // duplicates from shared superinterfaces do no harm because fill only tests
              // membership.
              if (pd[j].getWriteMethod() != null && pd[j].getReadMethod() != null) {
                 list.add(pd[j].getName());
              }
           }
        }

private String dropPrefix(String xml) {
    // Rewrites each line's first opening tag and the closing tag after it: text up to "<" is kept,
    // the part of the tag name before the first ':' is dropped, and an "xmlns:p" declaration
    // becomes a default "xmlns", so "<ns:order xmlns:ns="urn:x">" becomes "<order xmlns="urn:x">".
    StringBuffer sb = new StringBuffer();
    String nl = System.getProperty("line.separator");
    String line;
    int start=0;
    int end=0;
    int pos=0;
    int xmlns;
    boolean didit;
    try {
        BufferedReader in = new BufferedReader(new StringReader(xml));
        line=null;
        for (;;) {
            line = in.readLine();
            if (line == null) break;
                didit=false;
                start=0;
                end = 0;
                pos = 0;
                start = line.indexOf("</");
                // An opening tag is handled only when the line's first "<" does not start a
                // closing tag, and a colon counts as a prefix only when it lies before that tag's
                // ">".
                if (start == -1 || start != line.indexOf("<")) {
                  start = line.indexOf("<");
                  pos = line.indexOf(":", start);
                  end = line.indexOf(">", start);
                  if (pos != -1 && pos < end) {
                     sb.append(line.substring(0, start + 1));
                     xmlns = line.indexOf("xmlns:", start);
                     if (xmlns > 0) {
                        sb.append(line.substring(pos+1, xmlns));
                        sb.append("xmlns"); 
                        pos = line.indexOf("=",xmlns);
                        sb.append(line.substring(pos,end+1));
                     } else {
                        sb.append(line.substring(pos+1,end+1));
                     }
                     didit = true;
                  } 
                }
                // Closing tags are searched after the opening tag's ">", so "<ns:id>5</ns:id>"
                // keeps the "5" between the tags and becomes "<id>5</id>".
                if (end > 0) end++;
                start = line.indexOf("</", end);
                if (start != -1) {
                   // When the opening tag was not rewritten, copying starts at column 0, so the
                   // whole line before the closing tag is kept.
                   int from = didit ? end : 0;
                   end = line.indexOf(">", start);
                   pos = line.indexOf(":", start);
                   if (pos != -1 && pos < end) {
                      sb.append(line.substring(from, start));
                     sb.append("</");
                      sb.append(line.substring(pos + 1));
                      didit = true;
                   }
                }
                // Lines without a prefixed tag are copied unchanged.
                if (! didit) sb.append(line);
                sb.append(nl);
        }
        in.close();
    } catch (Exception x) {
        x.printStackTrace();
    }
    // A colon elsewhere, such as in an attribute value of an unprefixed tag, would be taken for a
    // prefix and cut the tag; the rewritten text is used only when it parses, otherwise the input
    // is returned.
    String processedXml = sb.toString();
    try {
       checkValidXml(processedXml);
       xml = processedXml;
    } catch (Exception x) {
       System.err.println("checkValidXml " + x);
    }
    return xml;
}

private void checkValidXml(String xml) throws Exception {
   // Parses the text with a namespace-aware, validating DOM parser set for W3C XML Schema; an
   // exception from parsing reaches dropPrefix, which then keeps the original text, while missing
   // schema-validation support is only logged.
   InputSource source = new InputSource(new StringReader(xml));
   DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
   factory.setIgnoringElementContentWhitespace(true);
   factory.setNamespaceAware(true);
   factory.setValidating(true);
   factory.setIgnoringComments(true);
   factory.setCoalescing(true);
   factory.setAttribute(JAXP_SCHEMA_LANGUAGE, W3C_XML_SCHEMA);
   try {
      factory.setAttribute(JAXP_SCHEMA_VALIDATE, Boolean.TRUE);
   } catch (IllegalArgumentException error) {
      System.err.println("JAXP implementation does not support schema validation");
   }
   DocumentBuilder parser = factory.newDocumentBuilder();
   parser.parse(source);
}

}
