/*
 * Reverse-engineers Hibernate mapping files and Java classes from a database through the Hibernate
 * tool Ant tasks, then compiles them and edits the generated mappings. The setters fill the
 * connection, filter, link and key-generator fields, and generate() turns them into a temporary
 * hibernate.cfg.xml and, when needed, a reveng.xml, runs the mapping and class exporters into
 * destination, fixes type names and compiles each generated source. After compilation,
 * getTopLevelClasses() loads the classes from destination to find those no other class refers to,
 * searchCascade() walks their properties to collect Class.property pairs, and setCascade() writes
 * cascade attributes into the matching .hbm.xml files. Each step builds its paths from destination
 * and packageName, so both must be set first, and main chains the last three in that order.
 */
package zenvizo.port.dao;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import zenvizo.convert.JavaXML;
import zenvizo.convert.LocalEntityResolver;
import zenvizo.process.bi.HibernateDialect;
import zenvizo.tools.Javac5;
import zenvizo.util.ClassVersion;
import zenvizo.util.FileContent;
import zenvizo.util.FileUtility;
import zenvizo.util.JavaElementTypeMeta;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.types.Path;
import org.hibernate.tool.ant.ExporterTask;
import org.hibernate.tool.ant.HibernateToolTask;
import org.hibernate.tool.ant.JDBCConfigurationTask;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * It uses the classes provided in Hibernate tool to reverse engineer such java classes.
 * This reverse engineer the classes from database and calls the generator to generate the sources matching the database.
 */
@ClassVersion( date={"02/02/2011","14/04/2011","29/08/2017"},
               reason={"Added FixTypeName to fix the collection bean class name for classes ending in se like Adresse",
                       "Added setEntityResolver(new LocalEntityResolver()) to use local dtds",
                       "In Java 8 the setAttribute with indent-number generated Unknown attribute, changed in indent-amount. "
                       + "Added setMainTableList containing the parent tables for dao generation."})
public class Reverse {
        // Table name patterns that are excluded only when the driver name contains "oracle".
        // createControlFile writes each pattern twice, once as given and once lower-cased, each
        // time as a table-filter with exclude="true".
        static final String [] oracleExclude = new String [] {
                "OT_.*", "BIN$.*", ".*$.*", "_.*", "ALL_.*", "USER_.*", "TM_.*", "RE_.*", "BA_.*" };
        String schema ;
        String catalog ;
        String [] tables ;
        // Each entry has the form foreign table#columns=local table#columns. createControlFile
        // turns each entry into a table element for the local table that holds one foreign-key
        // element.
        String [] links ;
        // Entries of the form table=key column#generator class[;param=value...], read by
        // setIdGenerator(PrintWriter,String) both for link tables and on their own.
        String [] idGenerator ;
        // When true, every table-filter built from tables gets exclude="true", so the list names
        // tables to skip rather than tables to keep.
        boolean exclude ;
        String driver ;
        // Never set directly; setDriver looks it up from the driver class name.
        String dialect ;
        String connectionUrl ;
        String userName ;
        String password ;
        String packageName ;
        String destination ;
        // Names of the tables whose primary-key block is already in the control file, keyed and
        // valued by the table name. A table named both by a link and by an idGenerator entry
        // therefore gets a single primary-key block.
        Map pkGenOk = new HashMap();
        // Holds Table objects. Only the first one is written, by setCascade, as tables.xml.
        List mainTableList ;
        String portName ;
        String processName ;
        int restPort ;

        public Reverse() {
        }

        /**
         * Sets the package name used by the references tables
         */
        public void setPackageName(String val) {
                // destination and packageName make up every path used later. With destination gen
                // and package a.b, the sources and mapping files are expected in gen/a/b.
                this.packageName = val ;
        }

        /**
         * Sets the directory in wich the hibernate classes will be saved
         */
        public void setDestination(String val) {
                this.destination = val ;
        }

        /**
         * Sets the driver to use to access the database. This value is mandatory in order to generate the configuration file for the classes later on
         */
        public void setDriver(String val) {
                // The dialect is derived as soon as the driver is set, so createConfigurationFile
                // can write both without a separate dialect setter.
                this.dialect = HibernateDialect.getDialect(val) ;
                this.driver = val ;
        }

        /**
         * Sets the connection url of the database. This value is mandatory in order to generate the configuration file for the classes later on
         */
        public void setConnectionUrl(String val) {
                this.connectionUrl = val ;
        }

        /**
         * Sets the user name to connect to the database. This value is mandatory in order to generate the configuration file for the classes later on
         */
        public void setUserName(String val) {
                this.userName = val ;
        }

        /**
         * Sets the user password to connect to the database. This value is mandatory in order to generate the configuration file for the classes later on
         */
        public void setPassword(String val) {
                this.password = val ;
        }

        /**
         * Sets the schema to use to find the tables
         */
        public void setSchema(String val) {
                // Schema and catalog go into the configuration file as defaults and into every
                // table-filter of the control file as match attributes.
                this.schema = val ;
        }

        /**
         * Sets the catalog to use to find the tables
         */
        public void setCatalog(String val) {
                this.catalog = val ;
        }

        /**
         * Sets the list of the tables to generate
         */
        public void setTables(String [] val) {
                this.tables = val ;
        }

        /**
         * Sets the list of the tables to generate.
         * One by line
         */
        public void setTables(String val) {
                // A null value keeps the tables set before. Blank lines are dropped, but the kept
                // lines are not trimmed, so the text "A", empty line, " B" gives the entries "A"
                // and " B", with the space going into the match-name pattern.
                if ( val == null ) return ;
                ArrayList list = new ArrayList();
                BufferedReader in = new BufferedReader(new StringReader(val)) ;
                String line = null ;
                try {
                        while ( ( line = in.readLine() ) != null ) {
                                if ( line.trim().length() > 0 ) list.add(line);
                        }
                        // The list is turned into the array only after the whole text has been
                        // read. The empty catch only satisfies the checked exception of readLine.
                        tables = (String []) list.toArray(new String [list.size()]);
                }
                catch(IOException e) {
                }
        }

        /**
         * Sets the list of the links to generate
         */
        public void setLinks(String val) {
                // Splits the text the same way as setTables: one link per non-blank line, kept
                // untrimmed, and a null value keeps the earlier links.
                if ( val == null ) return ;
                ArrayList list = new ArrayList();
                BufferedReader in = new BufferedReader(new StringReader(val)) ;
                String line = null ;
                try {
                        while ( ( line = in.readLine() ) != null ) {
                                if ( line.trim().length() > 0 ) list.add(line);
                        }
                        links = (String []) list.toArray(new String [list.size()]);
                }
                catch(IOException e) {
                }
        }

        /**
         * Sets the list of string describing links between the tables in the form :
         * &lt;foreign table&gt;#&lt;foreign columns&gt;(in "," format)=&lt;local table&gt;#&lt;local columns&gt;(in "," format)
         */
        public void setLinks(String [] val) {
                this.links = val ;
        }

        /**
         * Sets to true to exclude listed tables or columns
         */
        public void setExclude(boolean val) {
                this.exclude = val ;
        }


        /**
         * Sets the primary key generators, one per entry in the form :
         * &lt;table&gt;=&lt;key column&gt;#&lt;generator class&gt;[;&lt;param&gt;=&lt;value&gt;...]
         */
        public void setIdGenerator(String [] val) {
                this.idGenerator = val ;
        }


        // The list is stored as given, and each element must be a Table or the cast fails. Each
        // Table, converted to XML through JavaXML, is printed to standard error.
        public void setMainTableList(List list) {
                mainTableList = list ;
                JavaXML conv = new JavaXML();
                int sz = mainTableList.size();
                for ( int i = 0 ; i < sz ; i++ ) {
                        Table t = (Table) mainTableList.get(i);
                        System.err.println(conv.convert(t));
                }
        }

        public List getMainTableList() {
                return mainTableList ;
        }


        public void setPortName(String val) {
                this.portName = val ;
        }

        public void setProcessName(String val) {
                this.processName = val ;
        }

        public void setRestPort(int val) {
                this.restPort = val ;
        }

        /**
         * This creates the hibernate mapping files and java classes from database and compiles them
         */
        public void generate()
                throws java.lang.Exception {
                System.err.println("Dest "+destination);
                // The package directory under destination is deleted first, so old classes of
                // removed tables do not stay. The zenvizo.home property must be set, because it
                // gives the template path.
                StringBuilder sb = new StringBuilder(destination);
                sb.append(File.separator).append(packageName.replace('.',File.separatorChar));
                String dir = sb.toString();
                // Both separators are normalised to the platform one, because destination may have
                // been given with forward slashes.
                dir = dir.replace('/',File.separatorChar);
                FileUtility.DeleteDirectory(dir);
                HibernateToolTask task = new HibernateToolTask();
                Project project = new Project () ;
                task.setProject(project);
                project.init();
                sb = new StringBuilder(System.getProperty("zenvizo.home"));
                sb.append("/classes");
                String path = sb.toString();
                System.err.println("TemplatePath "+path);
                path = path.replace('/',File.separatorChar);
                Path templatePath = new Path(project,path);
                task.setTemplatePath(templatePath);
                // The JDBC configuration reads the database schema. Many-to-many detection is
                // turned on, and the classes are generated in packageName.
                JDBCConfigurationTask jdbc = task.createJDBCConfiguration();

                jdbc.setDetectManyToMany(true);
                jdbc.setPackageName(packageName);

                // The configuration file holds the dialect, the connection values and the optional
                // default schema and catalog. The control file is null when nothing needs
                // filtering, linking or an Oracle exclusion, and then no reveng file is passed to
                // the task.
                File props = createConfigurationFile();
                jdbc.setConfigurationFile(props);
                File ctrl = createControlFile();
                if ( ctrl != null ) jdbc.setRevEngFile(new Path(project,ctrl.getAbsolutePath()));
                // Two exporters share one task. hbm2hbmxml writes the mapping files and hbm2java
                // writes the classes, both into destination, and the second also uses the
                // templates found under templatePath.
                ExporterTask export = task.createHbm2HbmXml();

                File dest = new File(destination);
                // mkdir creates only the last directory level, and its boolean result is not
                // checked.
                dest.mkdir();

                System.err.println("props:<"+props+">");
                System.err.println("ctrl:<"+ctrl+">");
                System.err.println("dest:<"+dest+">");
                System.err.println("dest.isDirectory:<"+dest.isDirectory()+">");
                System.err.println("dest.exists:<"+dest.exists()+">");

                export.setDestdir(dest);

                export = task.createHbm2Java();
                export.setDestdir(dest);
                export.setTemplatePath(templatePath);

                // init must run before execute, which connects to the database and runs both
                // exporters in one pass.
                task.init();
                task.execute();

                // The temporary files are removed right after the run. Both were also marked
                // deleteOnExit when created, which covers the case where execute throws first.
                props.delete();
                if ( ctrl != null ) ctrl.delete();
                // FixTypeName rewrites the generated sources in the package directory before
                // compile() builds each .java file there. The class-loading steps that follow need
                // those compiled classes to be reachable from destination.
                FixTypeName fix = new FixTypeName();
                fix.fixTypeName(destination,packageName);
                compile();
        }

        /**
         * Identify the top java classes based on the fact that other classes are referencing them
         * with a set collection of this class. The top classes are those that have no classes referencing them
         */
        public String [] getTopLevelClasses()
                throws java.lang.Exception {
                // The context loader is replaced by a URLClassLoader rooted at destination, with
                // the original loader as its parent, so the generated classes and their
                // dependencies can both be loaded.
                ClassLoader initialClassLoader = Thread.currentThread().getContextClassLoader();
                StringBuilder sb = new StringBuilder(destination);
                sb.append(File.separator).append(packageName.replace('.',File.separatorChar));
                File dir = new File(sb.toString());
                // dir.list() gives null when the package directory does not exist, so generate()
                // or an earlier run must already have produced it.
                String [] source = dir.list();
                dir = new File(destination);
                URL url = dir.toURI().toURL();
                URL [] urls = { url } ;
                ClassLoader cl = new URLClassLoader(urls,initialClassLoader);
                Thread.currentThread().setContextClassLoader(cl);
                List list = new ArrayList();
                for ( int i = 0 ; i < source.length ; i++ ) {
                        // Each .java file name becomes a class name. For Adresse.java in package
                        // pkg, src is first pkg.Adresse.java, and cutting at the last dot leaves
                        // pkg.Adresse.
                        if ( source[i].endsWith(".java") == false ) continue ;
                        String src = packageName+"."+source[i] ;
                        int idx = src.lastIndexOf(".");
                        src = src.substring(0,idx);
                        list.add(src);
                }
                System.err.println("Sources:"+list);
                int sz = list.size();
                List mainClass = new ArrayList();
                // Every ordered pair of classes is tested, so the work grows with the square of
                // the number of sources.
                for ( int i = 0 ; i < sz ; i++ ) {
                        String src = (String) list.get(i);
                        Class icl = cl.loadClass(src);
                        boolean firstLevel = true ;
                        for ( int j = 0 ; j < sz ; j++ ) {
                                if ( i == j ) continue ;
                                String parent = (String) list.get(j);
                                Class pc = cl.loadClass(parent);
                                // checkParent(pc, icl) asks whether pc refers to icl. One
                                // referring class is enough to drop icl from the top-level list.
                                if ( checkParent(pc,icl) == true ) {
                                        firstLevel = false ;
                                        break ;
                                }
                        }
                        if ( firstLevel == true ) {
                                mainClass.add(src);
                        }
                }
                // The original context loader is put back before the names are returned.
                Thread.currentThread().setContextClassLoader(initialClassLoader);
                System.err.println("TopClasses "+mainClass);
                return (String []) mainClass.toArray(new String[mainClass.size()]);
        }

        /**
         * Mark this collection to be cascaded in the provided list
         */
        public void setCascade(String [] val)
                throws java.lang.Exception {
                System.err.println("setCascade");
                // A null array does nothing, and in that case no tables.xml is written either.
                // Each value is split at its first dot into a simple class name and a property,
                // and the properties are grouped without duplicates: Order.lines, Order.customer
                // and Order.lines give Order -> [lines, customer].
                if ( val == null ) return ;
                Map cascades = new HashMap();
                for ( int i = 0 ; i < val.length ; i++ ) {
                        int dot = val[i].indexOf(".");
                        String clazz = val[i].substring(0,dot);
                        System.err.println("\tval "+val[i]+" clazz "+clazz);
                        List which = (List) cascades.get(clazz);
                        if ( which == null ) {
                                which = new ArrayList();
                                cascades.put(clazz,which);
                        }
                        String child = val[i].substring(dot+1);
                        if ( which.contains(child) == false ) {
                                which.add(child);
                        }
                }
                System.err.println("cascades "+cascades);

                Iterator it = cascades.entrySet().iterator();
                while ( it.hasNext() ) {
                        Map.Entry entry = (Map.Entry) it.next() ;
                        String clazz = (String) entry.getKey();
                        List which = (List) entry.getValue();
                        System.err.println("\tcascades clazz "+clazz+" list "+which);
                        StringBuilder sb = new StringBuilder(destination);
                        sb.append(File.separator).append(packageName.replace('.',File.separatorChar));
                        sb.append(File.separator).append(clazz).append(".hbm.xml");
                        File hbm = new File(sb.toString());
                        System.err.println("\t\t"+hbm);
                        // Classes without a mapping file in the package directory are skipped.
                        if (hbm.exists() == false ) {
                                continue ;
                        }

                        InputSource source = new InputSource(new FileReader(hbm));
                        Document document = parseXml(source);
                        Node root = document.getDocumentElement();
                        XPath xpath = XPathFactory.newInstance().newXPath();
                        // A one-to-one element whose name equals a listed property gets
                        // cascade="all", but only when it is not constrained. Constrained
                        // one-to-one elements are never changed.
                        NodeList nl = (NodeList) xpath.evaluate("//one-to-one",root,XPathConstants.NODESET);
                        int len = nl.getLength();
                        int sz = which.size();
                        boolean changed = false ;
                        for ( int i = 0 ; i < len ; i++ ) {
                                Element res = (Element) nl.item(i);
                                String name = res.getAttribute("name");
                                System.err.println("\t\t"+name);
                                if ( "true".equals(res.getAttribute("constrained")) == false ) {
                                        for ( int j = 0 ; j < sz ; j++ ) {
                                                String prop = (String) which.get(j);
                                                System.err.println("\t\t\tsearch "+prop);
                                                if ( name.equals(prop) == true ) {
                                                        System.err.println("\t\t\t\tfound it, adding cascade");
                                                        res.setAttribute("cascade","all");
                                                        changed = true ;
                                                        break ;
                                                }
                                        }
                                }
                        }
                        nl = (NodeList) xpath.evaluate("//set",root,XPathConstants.NODESET);
                        len = nl.getLength();
                        System.err.println("\tset "+len);
                        for ( int i = 0 ; i < len ; i++ ) {
                                Element res = (Element) nl.item(i);
                                String name = res.getAttribute("name");
                                System.err.println("\t\t"+name);
                                for ( int j = 0 ; j < sz ; j++ ) {
                                        String prop = (String) which.get(j);
                                        System.err.println("\t\t\tsearch "+prop);
                                        // Set elements are matched by prefix, not by equality: a
                                        // listed property lines also marks a set named
                                        // linesArchive, and that set gets
                                        // cascade="merge,all-delete-orphan".
                                        if ( name.indexOf(prop) == 0 ) {
                                                System.err.println("\t\t\t\tfound it adding cascade");
                                                res.setAttribute("cascade","merge,all-delete-orphan");
                                                changed = true ;
                                                break ;
                                        }
                                }
                        }
                        // The file is rewritten only when at least one attribute was set, because
                        // saveXml reformats the whole document.
                        if ( changed == false ) continue ;
                        saveXml(document,hbm);
                }
                // The table structure is saved only when a table list was set (the main sets none).
                if ( mainTableList != null )
                        saveTableStructure(destination+File.separatorChar+packageName.replace('.',File.separatorChar),(Table) mainTableList.get(0));
        }

        // Decides whether posParent refers to target. A property typed exactly as target counts
        // only when target's own mapping file holds a constrained one-to-one, whichever class that
        // element names. A Set property counts when its setter carries a JavaElementTypeMeta whose
        // value is target's full class name.
        private boolean checkParent(Class posParent, Class target)
                throws java.lang.Exception {
                boolean parent = false ;
                BeanInfo bi = Introspector.getBeanInfo(posParent);
                PropertyDescriptor [] pd = bi.getPropertyDescriptors();
                for ( int i = 0 ; i < pd.length ; i++ ) {
                        Class propClass = pd[i].getPropertyType();
                        if ( propClass.equals(target))  {
                                StringBuilder sb = new StringBuilder(destination);
                                sb.append(File.separator).append(packageName.replace('.',File.separatorChar));
                                int dot = target.getName().lastIndexOf(".");
                                sb.append(File.separator);
                                sb.append(target.getName().substring(dot+1));
                                sb.append(".hbm.xml");
                                File hbm = new File(sb.toString());
                                // Without target's mapping file, this property is passed over and
                                // the search goes on with the next property.
                                if (hbm.exists() == false ) {
                                        continue ;
                                }
                                InputSource source = new InputSource(new FileReader(hbm));
                                Document document = parseXml(source);
                                Node root = document.getDocumentElement();
                                XPath xpath = XPathFactory.newInstance().newXPath();
                                NodeList nl = (NodeList) xpath.evaluate("//one-to-one",root,XPathConstants.NODESET);
                                int len = nl.getLength();
                                for ( int j = 0 ; j < len ; j++ ) {
                                        Element res = (Element) nl.item(j);
                                        if ( "true".equals(res.getAttribute("constrained")) == true ) {
                                                parent = true ;
                                                break ;
                                        }
                                }
                                // The loop stops at the first property whose type is target,
                                // whether or not a constrained one-to-one was found in the file.
                                break ;
                        }
                        else if ( Set.class.isAssignableFrom(propClass) == true )  {
                                Method wm = pd[i].getWriteMethod();
                                if ( wm != null ) {
                                        JavaElementTypeMeta an = wm.getAnnotation(JavaElementTypeMeta.class);
                                        if ( an != null && target.getName().equals(an.value()) == true ) {
                                                parent = true ;
                                                break ;
                                        }
                                }
                        }
                }
                return parent ;
        }

        // Writes a temporary hibernate.cfg.xml with the dialect, driver class, URL, user and
        // password. default_schema and default_catalog are written only when they are set. The
        // file is then read back and printed, with the password masked, and returned for the JDBC
        // configuration.
        private File createConfigurationFile()
                throws IOException {
                File props = File.createTempFile("hibernate",".cfg.xml");
                props.deleteOnExit();
                PrintWriter writer = new PrintWriter(props);
                writer.println("<?xml version=\"1.0\" encoding=\"ISO-8859-1\" ?>");
                writer.println("<!DOCTYPE hibernate-configuration");
                writer.println("\tPUBLIC \"-//Hibernate/Hibernate Configuration DTD//EN\"");
                writer.println("\t\"http://hibernate.sourceforge.net/hibernate-configuration-3.0.dtd\">");
                writer.println("<hibernate-configuration>");
                writer.println("<session-factory name=\"HibernateSessionFactory\">");
                writer.print("<property name=\"dialect\">");
                writer.print(dialect);
                writer.println("</property>");
                writer.print("<property name=\"connection.driver_class\">");
                writer.print(driver);
                writer.println("</property>");
                writer.print("<property name=\"connection.url\">");
                writer.print(connectionUrl);
                writer.println("</property>");
                writer.print("<property name=\"connection.username\">");
                writer.print(userName);
                writer.println("</property>");
                writer.print("<property name=\"connection.password\">");
                writer.print(password);
                writer.println("</property>");
                if ( schema != null ) {
                        writer.print("<property name=\"default_schema\">");
                        writer.print(schema);
                        writer.println("</property>");
                }
                if ( catalog != null ) {
                        writer.print("<property name=\"default_catalog\">");
                        writer.print(catalog);
                        writer.println("</property>");
                }
                writer.println("</session-factory>");
                writer.println("</hibernate-configuration>");
                writer.close();
                String content = new String(FileContent.getContent(props));
                // keep the password out of the log
                if ( password != null && password.length() > 0 ) content = content.replace(password,"****");
                System.err.println(content);
                return props ;
        }

        // Collects every Class.property path reachable from the given top-level classes, using the
        // same class loader swap as getTopLevelClasses. Each root starts with a fresh visited map,
        // so parts shared by several roots are walked again, but each pair is added to result only
        // once.
        public String [] searchCascade(String [] top)
                throws java.lang.Exception {
                List result = new ArrayList();
                ClassLoader initialClassLoader = Thread.currentThread().getContextClassLoader();
                File dir = new File(destination);
                URL url = dir.toURI().toURL();
                URL [] urls = { url } ;
                ClassLoader cl = new URLClassLoader(urls,initialClassLoader);
                Thread.currentThread().setContextClassLoader(cl);
                for ( int i = 0 ; i < top.length ; i++ ){
                        System.err.println("searchCascade "+top[i]);
                        Class clazz = cl.loadClass(top[i]);
                        searchCascade(clazz,result,new HashMap(),cl);
                }
                Thread.currentThread().setContextClassLoader(initialClassLoader);
                return (String []) result.toArray(new String[result.size()]);
        }

        // Depth-first walk over the bean properties of where. The visited key joins the owning
        // class, the property type and the property name, so each property is followed at most
        // once per root, which stops loops between classes that refer to each other.
        private void searchCascade(Class where, List result, Map didit, ClassLoader loader)
                throws java.lang.Exception {
                BeanInfo bi = Introspector.getBeanInfo(where);
                PropertyDescriptor [] pd = bi.getPropertyDescriptors();
                int dot = where.getName().lastIndexOf(".");
                System.err.println("\tsearchCascade on "+where.getName());
                // Result entries use the simple class name, for example Order.lines, which is the
                // form setCascade splits at the dot.
                String cname = where.getName().substring(dot+1);
                propLoop:
                for ( int i = 0 ; i < pd.length ; i++ ) {
                        String prop = pd[i].getName();
                        // Properties whose name starts with nolink are neither followed nor
                        // reported.
                        if ( prop.startsWith("nolink") == true ) {
                                continue ;
                        }
                        System.err.println("\t\tcheck "+prop+"\t"+pd[i].getPropertyType());
                        Class propClass = pd[i].getPropertyType();
                        // For a Set property lines of class pkg.Order, the key is
                        // pkg.Order:java.util.Set:lines.
                        String didName = where.getName()+":"+propClass.getName()+":"+prop;
                        System.err.println("\t\tdidit for "+didName);
                        // This check only logs. The test below is what skips a property already
                        // visited.
                        if ( didit.get(didName) != null ) {
                                System.err.println("\t\t\tskip");
                        }

                        if ( didit.get(didName) == null ) {
                                if ( Pojo.class.isAssignableFrom(propClass) == true ) {
                                        didit.put(didName,"");
                                        // The pair is recorded before the recursion, so a parent's
                                        // property appears in result before the properties of the
                                        // classes it leads to.
                                        if ( result.contains(cname+"."+prop) == false ) result.add(cname+"."+prop);
                                        searchCascade(propClass,result,didit,loader);
                                }
                                else if ( Set.class.isAssignableFrom(propClass) == true ) {
                                        Method wm = pd[i].getWriteMethod();
                                        if ( wm == null ) continue propLoop ;
                                        JavaElementTypeMeta an = wm.getAnnotation(JavaElementTypeMeta.class);
                                        // For a Set, the element class comes from the setter's
                                        // JavaElementTypeMeta annotation and is loaded through the
                                        // given loader. A Set property without a setter is
                                        // skipped.
                                        propClass = loader.loadClass( an.value() );
                                        didit.put(didName,"");
                                        if ( result.contains(cname+"."+prop) == false ) result.add(cname+"."+prop);
                                        searchCascade(propClass,result,didit,loader);
                                }
                        }
                }
        }

        // Builds a temporary reveng.xml, or returns null when schema, catalog, tables and links
        // are all null and the driver is not Oracle. It writes, in order, one table-filter per
        // tables entry, the Oracle exclusions, one table element per link, and then table elements
        // for the idGenerator entries not already written for a link. The driver must be set.
        private File createControlFile()
                throws IOException {
                if ( this.schema == null && catalog == null && tables == null && links == null && driver.indexOf("oracle") == -1 ) return null ;
                File props = File.createTempFile("hibernate",".reveng.xml");
                props.deleteOnExit();
                PrintWriter writer = new PrintWriter(props);
                writer.println("<?xml version=\"1.0\" encoding=\"ISO-8859-1\" ?>");
                writer.println("<!DOCTYPE hibernate-reverse-engineering");
                writer.println("\tPUBLIC \"-//Hibernate/Hibernate Reverse Engineering DTD 3.0//EN\"");
                writer.println("\t\"http://hibernate.sourceforge.net/hibernate-reverse-engineering-3.0.dtd\">");
                writer.println("<hibernate-reverse-engineering>");
                int loops = 0 ;
                if ( tables != null ) {
                        loops = tables.length ;
                }
                // Each table-filter gets match-schema and match-catalog only when those are set,
                // plus the entry itself as the match-name pattern.
                for ( int i = 0 ; i < loops ; i++ ) {
                        writer.print(" <table-filter ");
                        if ( this.schema != null ) {
                                writer.print("match-schema=\"");
                                writer.print(schema);
                                writer.print("\" ");
                        }
                        if ( catalog != null ) {
                                writer.print("match-catalog=\"");
                                writer.print(catalog);
                                writer.print("\" ");
                        }
                        if ( tables != null ) {
                                writer.print("match-name=\"");
                                writer.print(tables[i]);
                                writer.print("\" ");
                        }
                        else {
                                writer.print("match-name=\".*\" ");
                        }
                        if ( this.exclude == true ) {
                                writer.print("exclude=\"true\" ");
                        }
                        writer.println("/>");
                }
                String [] exclude = null ;
                if ( driver.indexOf("oracle") != -1 ) {
                        exclude = oracleExclude ;
                }
                // Two passes write each Oracle pattern, first as given and then lower-cased, so
                // tables are matched whichever case the names come back in.
                for ( int both = 0 ; both < 2 ; both++ ) {
                        for ( int i = 0 ; exclude != null && i < exclude.length ; i++ ) {
                                writer.print(" <table-filter ");
                                if ( this.schema != null ) {
                                        writer.print("match-schema=\"");
                                        writer.print(schema);
                                        writer.print("\" ");
                                }
                                if ( catalog != null ) {
                                        writer.print("match-catalog=\"");
                                        writer.print(catalog);
                                        writer.print("\" ");
                                }
                                writer.print("match-name=\"");
                                if ( both == 0 ) {
                                        writer.print(exclude[i]);
                                }
                                else {
                                        writer.print(exclude[i].toLowerCase());
                                }
                                writer.println("\" exclude=\"true\" />");
                        }
                }
                if ( links != null ) {
                        for ( int i = 0 ; i < links.length ; i++ ){
                                // foreign table#columns=local table#columns
                                int sep = links[i].indexOf("=");
                                // For ORDERS#ID=LINES#ORDER_ID, one is ORDERS#ID and two is
                                // LINES#ORDER_ID. The table element is LINES, the constraint is
                                // named ORDERS_LINES, the foreign table is ORDERS, and the local
                                // column ORDER_ID refers to ID.
                                String one = links[i].substring(0,sep) ;
                                String two = links[i].substring(sep+1);
                                sep = one.indexOf('#');
                                int sep2 = two.indexOf('#');
                                writer.print(" <table name=\"");
                                String tableName = two.substring(0,sep2) ;
                                writer.print(tableName);
                                writer.println("\">");
                                // Inside the link's table element, a primary-key block is written
                                // only when idGenerator has an entry for this table that was not
                                // written before. The table tag itself is opened here, not by
                                // setIdGenerator.
                                setIdGenerator(writer,tableName);
                                writer.print("  <foreign-key constraint-name=\"");
                                writer.print(one.substring(0,sep)+"_"+two.substring(0,sep2));
                                writer.print("\" foreign-table=\"");
                                writer.print(one.substring(0,sep));
                                writer.println("\">");
                                String [] cols2 = null ;
                                String [] cols1 = null ;
                                StringTokenizer st = new StringTokenizer(two.substring(sep2+1),",");
                                List cols = new ArrayList();
                                while ( st.hasMoreTokens() ) {
                                        cols.add(st.nextToken());
                                }
                                cols2 = (String []) cols.toArray(new String[cols.size()]);
                                cols.clear();
                                st = new StringTokenizer(one.substring(sep+1),",");
                                while ( st.hasMoreTokens() ) {
                                        cols.add(st.nextToken());
                                }
                                cols1 = (String []) cols.toArray(new String[cols.size()]);

                                // Columns are paired by position, the local ones from the right
                                // side and the foreign ones from the left. The right side must not
                                // list more columns than the left.
                                for ( int j = 0 ; j < cols2.length ; j++ ) {
                                        writer.print("   <column-ref local-column=\"");
                                        writer.print(cols2[j]);
                                        writer.print("\" foreign-column=\"");
                                        writer.print(cols1[j]);
                                        writer.println("\" />");
                                }
                                writer.println("  </foreign-key>");
                                writer.println(" </table>");
                        }
                }
                if ( idGenerator != null ) {
                        for ( int i = 0 ; i < idGenerator.length ; i++ ) {
                                // A true result means setIdGenerator opened a table element, which
                                // is closed here. Tables already handled through a link return
                                // false and get no second element.
                                if ( setIdGenerator(writer,idGenerator[i]) == true ) {
                                        writer.println(" </table>");
                                }
                        }
                }
                writer.println("</hibernate-reverse-engineering>");
                writer.close();
                System.err.println("Ctrl file \n"+new String(FileContent.getContent(props)));
                return props ;
        }

        // Takes either a bare table name, used for links, or a full "table=key#generator[;p=v...]"
        // entry. A bare name returns false unless idGenerator has an entry for that table, and
        // only a full entry writes the opening table tag. The caller closes the tag.
        private boolean setIdGenerator(PrintWriter writer, String line) {
                String table = null ;
                int tsep = line.indexOf("=");

                if ( tsep == -1 ) {
                        table = line ;
                        String start = table+"=" ;
                        boolean found = false ;
                        for ( int i = 0 ; idGenerator != null && i < idGenerator.length ; i++ ) {
                                if ( idGenerator[i].startsWith(start) == true ) {
                                        found = true ;
                                        break ;
                                }
                        }
                        if ( found == false ) return false ;
                }
                else {
                        table = line.substring(0,tsep);
                }

                // pkGenOk makes sure each table gets its primary-key block at most once, whether
                // it is reached through links or through idGenerator entries.
                if ( pkGenOk.get(table) != null ) {
                        return false ;
                }
                pkGenOk.put(table,table);

                if ( tsep != -1 ) {
                        writer.print(" <table name=\"");
                        writer.print(table);
                        writer.println("\">");
                }
                String start = table+"=" ;
                for ( int i = 0 ; i < idGenerator.length ; i++ ) {
                        if ( idGenerator[i].startsWith(start) == true ) {
                                tsep = idGenerator[i].indexOf("=");
                                int sep = idGenerator[i].indexOf("#");
                                // For CUSTOMER=ID#sequence;sequence=CUST_SEQ, key is ID, and gen
                                // is first sequence;sequence=CUST_SEQ and then cut to sequence.
                                // The text after the first semicolon is then split on semicolons,
                                // giving one param named sequence with the value CUST_SEQ.
                                String key = idGenerator[i].substring(tsep+1,sep) ;
                                String gen = idGenerator[i].substring(sep+1);
                                int sep2 = gen.indexOf(";");
                                if ( sep2 != -1 ) gen = gen.substring(0,sep2);
                                writer.println("  <primary-key>");
                                writer.print("   <generator class=\"");
                                writer.print(gen);
                                if ( sep2 == -1 ) {
                                        writer.println("\" />");
                                }
                                else {
                                        sep2 = idGenerator[i].indexOf(";");
                                        gen = idGenerator[i].substring(sep2+1);
                                        writer.println("\" >");
                                        StringTokenizer st = new StringTokenizer(gen,";");
                                        while ( st.hasMoreTokens() ) {
                                                String par = st.nextToken();
                                                sep = par.indexOf('=');
                                                writer.print("    <param name=\"");
                                                writer.print(par.substring(0,sep));
                                                writer.print("\">");
                                                writer.print(par.substring(sep+1));
                                                writer.println("</param>");
                                        }
                                        writer.println("   </generator>");
                                }
                                writer.print("   <key-column name=\"");
                                writer.print(key);
                                // The key column type is always written as long, whatever the
                                // database column is.
                                writer.print("\" type=\"long\"");
                                writer.println(" />");
                                writer.println("  </primary-key>");

                        }

                }
                return true ;
        }

        // Compiles each generated .java file in the package directory, one at a time, with Javac5.
        // The classpath is made of the parent loader's URLs, then this class loader's URLs, then
        // destination.
        private void compile()
                throws java.lang.Exception {
                StringBuilder sb = new StringBuilder(destination);
                sb.append(File.separator).append(packageName.replace('.',File.separatorChar));
                File dir = new File(sb.toString());
                System.err.println("dir:<"+dir+">");
                String [] source = dir.list();
                System.err.println("source:<"+source+">");
                List list = new ArrayList();
                for ( int i = 0 ; i < source.length ; i++ ) {
                        if ( source[i].endsWith(".java") == false ) continue ;
                        list.add(dir.toString()+File.separator+source[i]);
                }
                try {
                        Javac5 javac = new Javac5();
                        URLClassLoader cl = zenvizo.port.cxf.ServerGenerator.toURLClassLoader(this.getClass().getClassLoader()) ;
                        StringBuilder cp = new StringBuilder();
                        // The parent's URLs are added only when the parent is itself a
                        // URLClassLoader.
                        if ( cl.getParent() instanceof URLClassLoader ) {
                                URLClassLoader parent = (URLClassLoader) cl.getParent();
                                URL [] urls = parent.getURLs();
                                for ( int i = 0 ; i < urls.length ; i++  ){
                                        if ( i > 0 ) cp.append(File.pathSeparator);
                                        // A file URL is turned into its path, escaped characters
                                        // such as %20 decoded.
                                        cp.append(zenvizo.port.cxf.ServerGenerator.filePath(urls[i]));
                                }
                        }
                        URL [] urls = cl.getURLs();
                        for ( int i = 0 ; i < urls.length ; i++  ){
                                cp.append(File.pathSeparator);
                                cp.append(zenvizo.port.cxf.ServerGenerator.filePath(urls[i]));
                        }
                        // destination, with a trailing separator, is appended last, so the
                        // generated package is on the classpath while the files are compiled one
                        // by one.
                        cp.append(File.pathSeparator).append(destination);
                        cp.append(File.separator);
                        javac.setClassPath(cp.toString());
                        int sz = list.size();
                        for (int i = 0 ; i < sz ; i++ ) {
                                String file = (String) list.get(i) ;
                                System.err.println("Compile ["+file+"]");
                                // A file that fails only has its errors printed. Compilation goes
                                // on with the next file, and the caller is not told of the
                                // failure.
                                if ( javac.compile(file,null) == false && javac.getErrors() != null ) {
                                        for ( int j = 0 ; j < javac.getErrors().length ; j++ ) {
                                                System.err.println(javac.getErrors()[j]);
                                        }
                                }
                        }
                }
                catch(IOException e) {
                        // An IOException is printed and ends the loop without being passed on.
                        e.printStackTrace();
                }
        }

        // Parses with DTD validation on and with LocalEntityResolver resolving the DTD references.
        // With validation on, whitespace-only element content can be dropped; comments are dropped
        // too, and CDATA sections are merged into the surrounding text.
        public static Document parseXml(InputSource source)
                throws Exception {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                factory.setIgnoringElementContentWhitespace(true);
                factory.setValidating(true);
                factory.setIgnoringComments(true);
                factory.setCoalescing(true);
                DocumentBuilder parser = null ;
                parser = factory.newDocumentBuilder() ;
                // Fatal errors are printed with their identifiers and position. Validation errors
                // and warnings are ignored, so a well-formed file that breaks its DTD still
                // parses.
                parser.setErrorHandler(new DefaultHandler() {
                                               public void fatalError(SAXParseException e) throws SAXException {
                                                      System.err.println("FATAL ERROR:"+e+" pid "+e.getPublicId()+" sid "+e.getSystemId()
                                                                         +" embed "+e.getException()+" line "+e.getLineNumber()+" col "+e.getColumnNumber());
                                               }
                                               public void error(SAXParseException e) throws SAXException {
                                               }
                                               public void warning(SAXParseException e) throws SAXException {
                                               }
                                       });
                parser.setEntityResolver(new LocalEntityResolver());
                return parser.parse(source);
        }

        // Rewrites the whole mapping file, indented by two spaces, as XML.
        private void saveXml(Document doc, File hbm)
                throws Exception {
                System.err.println("SaveXml "+hbm);
                TransformerFactory transfac = TransformerFactory.newInstance();
                Transformer transformer = transfac.newTransformer();
                transformer.setOutputProperty(OutputKeys.INDENT, "yes");
                transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
                transformer.setOutputProperty(OutputKeys.METHOD, "xml");
                transformer.setOutputProperty(OutputKeys.MEDIA_TYPE, "text/xml");
                // The public and system doctype identifiers are copied from the parsed document so
                // the rewritten file keeps its DTD reference. doc.getDoctype() must therefore be
                // non-null.
                String type = doc.getDoctype().getPublicId();
                transformer.setOutputProperty(OutputKeys.DOCTYPE_PUBLIC, type);
                type = doc.getDoctype().getSystemId();
                transformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, type);
                Source ds = new DOMSource(doc);

                FileOutputStream out = new FileOutputStream(hbm);
                Result output = new StreamResult(out);
                transformer.transform(ds, output);
                out.close();
        }

        // Converts the Table through JavaXML with class-comments=true and writes the text to
        // tables.xml inside dir.
        private void saveTableStructure(String dir, Table tbl)
                throws IOException {
                JavaXML conv = new JavaXML();
                conv.setFormat("class-comments=true");
                String xml = (String) conv.convert(tbl);
                StringBuilder sb = new StringBuilder(dir);
                sb.append(File.separator).append("tables.xml");
                FileContent.setContent(sb.toString(), xml, null);
        }


        // Runs only the steps that follow compilation, on a package generated earlier: it finds
        // the top-level classes, collects their cascade paths and then applies them to the mapping
        // files. mainTableList stays null, so no tables.xml is written.
        public static void main(String [] args)
                throws Exception {
                Reverse reverse = new Reverse();
                reverse.setDestination("classes");
                // This second call replaces the destination set just before it.
                reverse.setDestination("/home/user/project/bin/transform/classes");
                reverse.setPackageName("dmi");
                System.err.println("Will generate...");
                String [] top = reverse.getTopLevelClasses();
                System.err.println("Top : "+top.length);
                for ( int i = 0 ; i < top.length ; i++ ) {
                        System.err.println("\t"+top[i]);
                }
                String [] cascade = reverse.searchCascade(top);
                System.err.println("Cascade : "+cascade.length);
                for ( int i = 0 ; i < cascade.length ; i++ ) {
                        System.err.println("\t"+cascade[i]);
                }
                reverse.setCascade(cascade);
        }
}
