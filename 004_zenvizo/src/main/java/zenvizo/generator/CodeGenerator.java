/*
 * Generates Java, XML and JSP sources from the screen qualifiers stored in a RAR file, either for
 * a session bean or for a plain port class that drives a terminal-style resource adapter. The
 * constructor prepares two scratch directories beside the RAR. load() unpacks the RAR, resolves
 * the runtime settings of the named connection factory and groups the deserialized screen
 * qualifiers by operation. setInOut() then derives, for each operation, the input and output
 * identifiers and the field-to-array mappings, which every generate method reads to build source
 * text. The output-class generators fill arrayResult and generateRemote fills signatureMap, so
 * they must run before the bean, port or JSP code and before saveDescription.
 */
package zenvizo.generator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.resource.ResourceException;

import zenvizo.connector.DelegateCon;
import zenvizo.connector.TerminalIndexedRecord;
import zenvizo.connector.TerminalMetaData;
import zenvizo.connector.data.ScreenQualifier;
import zenvizo.convert.JavaXML;
import zenvizo.convert.XMLJava;
import zenvizo.server.deploy.ConfigProperty;
import zenvizo.server.deploy.Connector;
import zenvizo.server.deploy.DeployDescriptor;
import zenvizo.server.deploy.EjbJar;
import zenvizo.server.deploy.Resourceadapter;
import zenvizo.server.deploy.runtime.ZenvizoRa;
import zenvizo.server.deploy.runtime.RtConnector;
import zenvizo.tools.Generator;
import zenvizo.tools.Javac5;
import zenvizo.util.ClassVersion;
import zenvizo.util.FileContent;
import zenvizo.util.FileUtility;
import zenvizo.util.JarUtility;
import zenvizo.util.Serialization;

@ClassVersion (
  date={"29/06/2009","26/04/2010","02/07/2010","12/10/2011","13/04/2012","22/01/2013","28/03/2013","03/10/2014"},
  reason={
  "Correction : allowing a record to be part of different distinct operations (method load())",
  "add execute(Bean Input) for each operation",
  "use TerminalConnection.isEndOfPhaseReached() to avoid looping",
  "do not generate execute methods if nb param > MAX_ALLOWED_PARAMETERS (which is 255 actualy)",
  "generate for each output field a _screenNumber field",
  "userExecute() + keepSpaces + repositoryName (version 46)",
  "bug fixed : bad generation happen if MQ starts with digit and have string[] (fields ending by .digit) - see line 1877",
  "executePhaseTimeOut (config-property 'executeTimeout')"
})
public class CodeGenerator extends BaseGenerator
{
  // Bit flags for the generate field. GENERATE_BOTH is GENERATE_APP|GENERATE_W2H (1|2=3), so
  // load() tests the W2H bit with a mask. GENERATE_PORT (4) shares no bit with the others and is
  // compared by equality in the save and compile paths.
  public static int GENERATE_APP  = 1;
  public static int GENERATE_W2H  = 2;
  public static int GENERATE_BOTH = 3;
  public static int GENERATE_PORT = 4;
  // Selected generation mode; it starts as the application (bean) output.
  int generate=GENERATE_APP;
  
  // Upper bound on the String parameters of the generated flat-argument method. An operation with
  // more input identifiers gets only a placeholder comment for that method, but still gets its
  // Input-bean method and its process methods.
  int MAX_ALLOWED_PARAMETERS=255;

  // Platform line separator, appended after every line of generated source.
  static String nl=System.getProperty("line.separator");
  protected boolean debug=false;

  String srcRar;
  String tmpDirectory;
  String archDirectory;
  String outputDirectory;
  String packageName;
  String beanName;
  
  // Read timeout in milliseconds, written as a literal into each generated setExecutionTimeout
  // call. load() replaces it with the defaultReadTo property and falls back to 10000 when the
  // value is absent, unparsable or zero.
  int defaultExecutionTimeout=10000;
  int executionTimeOut=defaultExecutionTimeout;
  String resRefName="eis/connector";

  String appName;
  String jndiName;
  String remote;
  String cfName;

  String jarName;
  String rarName;
  String rarPath;
  String warName;

  String beanDir;
  String warDir;
  String connDir;
  String repositoryName;
  // When true, identifiers are prefixed with the screen qualifier name and an underscore
  // (SQ1_NAME). Equal field names on different screens then no longer clash, and the
  // duplicate-name check is skipped.
  boolean fullName=false;
  // JSP layout switches. They group form and result rows under a header per screen qualifier, show
  // result rows whose value is empty, and sort result rows by name; sorting is only honoured when
  // displaySqName is false.
  boolean displaySqName=true;
  boolean displayEmptyFields=false;
  boolean sortDisplay=true;
  boolean generateArray=true; // if true, mapping done between fld.[0-999] 
                              // fields and a single array field.
  
  boolean keepSpaces=false;

  // Timestamp format used in the header comment of each generated file.
  SimpleDateFormat dateFormat=new SimpleDateFormat("yyyy/MM/dd HH:mm");
  XMLJava xj=new XMLJava();

  RtConnector rtConnector;
  Resourceadapter ra;
  String ejbJarFile;
  // Name of the single generated business method when the RAR defines no operations. With
  // operations, each method instead takes the operation name with its first letter lowercased.
  String methodName="execute";
  // Result class name for the case without operations. setInOut() replaces it with void or String
  // for zero or one output, and otherwise keeps a preset value or falls back to RecordOut.
  String outputClassName;

  // Every screen qualifier that has a grid record, as read by load(), in the enumeration order of
  // dataManager.properties.
  ArrayList sqList=new ArrayList();
  // The per-operation maps below are keyed by operation name, or by "all" when the RAR has no
  // operations. operations holds the ScreenQualifier list, and operInput and operOutput hold the
  // ordered identifier lists. operFld2ident holds the identifiers already used, and operIdent2fld
  // maps "SQName_fieldName" to the identifier chosen for that field.
  HashMap operations=new HashMap();
  HashMap operInput=new HashMap();
  HashMap operOutput=new HashMap();
  HashMap operFld2ident=new HashMap();
  HashMap operIdent2fld=new HashMap();
  // For each operation, mapArray maps an output field name such as fld.3 (SQ1_fld.3 under
  // fullName) to the array it belongs to. arrayMap maps each array key to its bare array name.
  HashMap mapArray=new HashMap();   // To map ArrayList
  HashMap arrayMap=new HashMap();   // To fill String[] fields in OutputClass

  // <className, "true"> for classes holding String[] fields
  HashMap arrayResult=new HashMap();
    
  // When set, load() keeps only the qualifiers of the listed operations; null keeps every
  // operation.
  String[] requiredOperations;
  boolean hasOperations=false;
  int persistence;

  // Set when the EAR target given to the constructor is an existing directory.
  boolean explodeEar=false;
  File earFile;
  // Built by generateRemote(): a sorted map from a method signature such as execute(String,String)
  // to the list of its parameter identifiers. saveDescription() serializes it.
  Map signatureMap;
  // When true, the System.err.println trace lines in generated methods are emitted live; otherwise
  // each is prefixed with // so it compiles as a comment.
  boolean traces;
  
  // Upper bound in milliseconds on the generated dialog loop, written into the generated code as a
  // constant. load() reads it from the executeTimeout property with the same fallback for a zero
  // or unparsable value, here 300000.
  long defaultExecutePhaseTimeout=300000;
  long executePhaseTimeOut=defaultExecutePhaseTimeout;

  // Derives all working paths from the RAR location. For /work/app.rar the scratch directories
  // become /work/TMP1_app/ and /work/TMP2_app/, both created and emptied; connDir becomes app and
  // rarPath becomes /work/TMP2_app/app.rar. The output directory is the EAR's parent, or the
  // current directory, with a trailing separator. appName is the EAR name without its extension.
  CodeGenerator(File rarFile, File earFile) throws IOException
  {
    String d=rarFile.getParent();
    // A bare file name has no parent, so the current directory is used.
    if (d==null) d=".";
    String n=rarFile.getName();
    int idx;
    // Only a dot after the first character counts as an extension, so a name such as .rar keeps
    // its dot.
    if ((idx=n.lastIndexOf('.'))>0) n=n.substring(0, idx);
    String tmp=d+File.separator+"TMP1_"+n;
    String tmp2=d+File.separator+"TMP2_"+n;
    setTmpDirectory(tmp);
    setArchDirectory(tmp2);
    
    this.earFile=earFile;
    if (earFile!=null && earFile.isDirectory()) explodeEar=true;
    if (earFile!=null) outputDirectory=earFile.getParent(); 
    if (outputDirectory==null) outputDirectory=".";
    if (!outputDirectory.endsWith(File.separator))
      outputDirectory+=File.separator;
    File fd=new File(outputDirectory);
    fd.mkdirs();
    
    if (earFile!=null) {
      appName=earFile.getName();
      if ((idx=appName.lastIndexOf('.'))>0)
        appName=appName.substring(0, idx);
    }
    srcRar=rarFile.getAbsolutePath();
    rarName=rarFile.getName();
    int pos=rarName.lastIndexOf(".");
    if (pos>0) connDir=rarName.substring(0, pos);
    rarPath=archDirectory+rarName;
    // If the system property cannot be read, for example under a security restriction, traces
    // stays false.
    try {
      traces="true".equals(System.getProperty("GENERATE_TRACES_IN_PORT"));
    } catch (Exception e) { }
  }

  // Must be called after cfName and repositoryName are set. Unpacks the RAR and its repository
  // jar, picks the runtime connector named cfName, merges its config values into ra.xml and reads
  // the timeouts. It then deserializes every execute-phase screen qualifier and assigns it to
  // operations. It throws IllegalArgumentException when no END_OP qualifier exists overall
  // (without operations) or for any kept operation.
  void load() throws IOException
  {
    if (debug) System.err.println("loading...");

    // This is checked first, so nothing is unpacked when the factory name is missing.
    if (cfName==null)
      throw new IllegalArgumentException("No Connection Factory defined");
    DeployDescriptor.setXCatalog(null);
    // Both archives are unpacked into the same scratch directory, so every later read addresses
    // one merged tree.
    JarUtility.ExplodeJar(srcRar, tmpDirectory, false);
    JarUtility.ExplodeJar(tmpDirectory+repositoryName+".jar", tmpDirectory, false);

    byte[] buff=FileContent.getContent
      (tmpDirectory+"META-INF"+File.separator+"zenvizo-ra.xml");
    ZenvizoRa zenvizoRa=(ZenvizoRa)xj.convert(buff, new ZenvizoRa());
    // A runtime descriptor that lists several runtime connectors is searched for the one whose
    // name equals cfName. Otherwise the whole descriptor is read as a single RtConnector and
    // cfName is not compared.
    if (zenvizoRa.getRtConnector()!=null) {
      boolean found=false;
      for (int i=0; i<zenvizoRa.getRtConnector().length; i++)
        if (zenvizoRa.getRtConnector()[i].getName().equals(cfName)) {
          rtConnector=zenvizoRa.getRtConnector()[i];
          found=true;
          break;
        }
      if (!found) 
        throw new IllegalArgumentException(cfName+": RtConnector not found");
    }
    else rtConnector=(RtConnector)xj.convert(buff, new RtConnector());
    persistence=rtConnector.getPersistence();

    buff=FileContent.getContent
      (tmpDirectory+"META-INF"+File.separator+"ra.xml");
    Connector conn=(Connector)xj.convert(buff, new Connector());
    ra=conn.getResourceadapter();
    ConfigProperty[] racf=ra.getConfigProperty();
    ConfigProperty[] jracf=rtConnector.getConfigProperty();
    // Overrides each ra.xml config value with the runtime connector's value of the same name.
    // Properties without a match keep their ra.xml value, and the first match wins if a name
    // repeats.
    for (int i=0; i<racf.length; i++) {
      String name=racf[i].getConfigPropertyName();
      for (int j=0; j<jracf.length; j++) {
        if (name.equals(jracf[j].getConfigPropertyName())) {
          racf[i].setConfigPropertyValue(jracf[j].getConfigPropertyValue());
          break;
        }
      }
    }

    String xml=FileUtility.ToStdXml(conn);
    // True for GENERATE_W2H (2&2) and GENERATE_BOTH (3&2), false for GENERATE_APP and
    // GENERATE_PORT. In the first two modes load() returns inside this block, before timeouts and
    // qualifiers are read.
    if ((generate & GENERATE_W2H)==GENERATE_W2H) {
      // W2H-only mode adds a _W2H suffix to the runtime connector's JNDI name and regenerates the
      // runtime descriptor and two vendor descriptors from it. The RAR is then backed up to .save
      // and rebuilt from the scratch directory; any failure is only printed.
      if (generate==GENERATE_W2H) {
        try {
          rtConnector.setJndiName(rtConnector.getJndiName()+"_W2H");
          JavaXML jx=new JavaXML();
          jx.setFormat("class-comments=false");
          jx.setFormat("allow-java-encodings=false");
          jx.setFormat("indent=2");
          xml=(String)jx.convert(zenvizoRa, null);
          saveXml(xml, "zenvizo-ra.xml", false);
          xml=ExternalGenerator.generWeblogicRaXml
                (zenvizoRa.getRtConnector(), false);
          saveXml(xml, "weblogic-ra.xml", false);
          xml=ExternalGenerator.generOc4jRaXml
                (zenvizoRa.getRtConnector());
          saveXml(xml, "oc4j-ra.xml", false);
          clearDirectory(tmpDirectory+cfName);
          FileUtility.CopyFile(srcRar, srcRar+".save");
          JarUtility.CreateJar(srcRar, tmpDirectory);
        } catch (Exception e) { e.printStackTrace(); }
      }
      clearDirectory(tmpDirectory);
      return;
    }

    // An absent property yields null, which parseInt rejects, so the catch restores the default. A
    // value of 0 is also treated as unset.
    String s1=getConfigValue("defaultReadTo");
    try {
      executionTimeOut=Integer.parseInt(s1);
      if (executionTimeOut==0) 
        executionTimeOut=defaultExecutionTimeout;
    } 
    catch (Exception e) {
      executionTimeOut=defaultExecutionTimeout;
    }
    s1=getConfigValue("executeTimeout");
    try {
      // The value is parsed as an int and widened to long, so a value above Integer.MAX_VALUE
      // fails to parse and falls back to the default.
      executePhaseTimeOut=Integer.parseInt(s1);
      if (executePhaseTimeOut==0) 
        executePhaseTimeOut=defaultExecutePhaseTimeout;
    } 
    catch (Exception e) {
      executePhaseTimeOut=defaultExecutePhaseTimeout;
    }

    // The repository folder defaults to data, and qualifiers are read from its execute subfolder.
    String repository=getConfigValue("repository");
    if (repository==null) repository="data";
    String dir=tmpDirectory+repository+File.separator;
    if (debug) System.err.println("dir="+dir);

    // A missing or unreadable operations.properties is printed and leaves hasOperations false, so
    // all qualifiers then form a single operation.
    Properties oper=null;
    try {
      FileInputStream fis=new FileInputStream(dir+"operations.properties");
      oper=new Properties();            
      oper.load(fis);
      hasOperations=oper.size()>0;
      fis.close();
    } catch (Exception e) { e.printStackTrace(); }
    if (debug) System.err.println("hasOperations="+hasOperations);

    // Unlike operations.properties, a missing dataManager.properties aborts load() with the
    // IOException.
    FileInputStream fis=
      new FileInputStream(dir+"dataManager.properties");
    Properties prop=new Properties();
    prop.load(fis);
    fis.close();
    dir=dir+"execute"+File.separator;

    boolean hasEndOp=false;
    HashMap map=new HashMap();
    // Groups qualifier names by operation: the key up to its first dot is the operation, and the
    // value without a .ser suffix is a qualifier name. For op.1=SQ1.ser and op.2=SQ2 the map
    // becomes op -> [SQ1, SQ2].
    if (hasOperations) {
      Enumeration en2=oper.keys();
      while (en2.hasMoreElements()) {
        String kop=(String)en2.nextElement();
        String val=(String) oper.get(kop);
        int pos;
        if ((pos=kop.indexOf("."))>0) kop=kop.substring(0, pos);
        if (val.endsWith(".ser")) val=val.substring(0, val.length()-4);
        ArrayList list2=(ArrayList)map.get(kop);
        if (list2==null) {
          list2=new ArrayList();
          map.put(kop, list2);
        }
        list2.add(val);
      }
    }

    // Only keys that begin with execute name serialized qualifiers; each value is a file under the
    // execute folder.
    Enumeration en=prop.keys();
    while (en.hasMoreElements()) {
      String key=(String)en.nextElement();
      if (key.startsWith("execute")) {
        // A qualifier that fails to deserialize or cast is printed and skipped, and loading
        // carries on with the next key.
        try {
          ScreenQualifier sq=(ScreenQualifier)
            Serialization.readObject(dir+prop.get(key));
          // Qualifiers without a grid record are ignored entirely, including by the END_OP check.
          if (sq.getGridRecord()==null) continue;
          sqList.add(sq);
          if (hasOperations) {
            String kop=null;
            boolean found=false;
            // The loop does not stop at the first match, so a qualifier listed under several
            // operations is added to each of them.
            Iterator iter=map.entrySet().iterator();
            while (iter.hasNext()) {
              Map.Entry entry=(Map.Entry)iter.next();
              kop=(String)entry.getKey();
              ArrayList list2=(ArrayList)entry.getValue();
              if (list2!=null && list2.contains(sq.getName())) {
                // With a filter, an operation that is not in requiredOperations is skipped for
                // this qualifier; the continue moves on to the next operation entry.
                if (requiredOperations!=null) {
                  found=false;
                  for (int i=0; i<requiredOperations.length; i++) {
                    if (kop.equals(requiredOperations[i])) {
                      found=true;
                      break;
                    }
                  }
                  if (!found) continue;
                }
                ArrayList lsq;
                if ((lsq=(ArrayList)operations.get(kop))==null) {
                  lsq=new ArrayList();
                  operations.put(kop, lsq);
                }
                lsq.add(sq);
              }
            }
          }
          if (sq.getOperationMark()==2) // END_OP mark
            hasEndOp=true;
        } catch (Exception e) { e.printStackTrace(); }
      }
    }
    // Without operations, at least one loaded qualifier must carry the END_OP mark.
    if (!hasOperations && !hasEndOp)
      throw new IllegalArgumentException
        ("This connection factory has no END_OP");

    // With operations, each operation that kept qualifiers needs its own END_OP qualifier. An
    // operation dropped by requiredOperations never enters the map, so it is not checked.
    if (hasOperations) {
      Iterator it=operations.keySet().iterator();
      while (it.hasNext()) {
        String o=(String)it.next();
        ArrayList lst=(ArrayList)operations.get(o);
        hasEndOp=false;
        for (int i=0; i<lst.size(); i++) {
          ScreenQualifier sq=(ScreenQualifier)lst.get(i);
          if (sq.getOperationMark()==2) { // END_OP mark
            hasEndOp=true;
            break;
          }
        }
        if (!hasEndOp) 
          throw new IllegalArgumentException
            ("This connection factory has no END_OP for operation "+o);
      }
    }

    // Empties the directory named after repositoryName. Except in port mode, it then copies the
    // RAR to a .save file and rebuilds it from the scratch tree.
    clearDirectory(tmpDirectory+repositoryName);
    if (generate!=GENERATE_PORT) {
      FileUtility.CopyFile(srcRar, srcRar+".save");
      JarUtility.CreateJar(srcRar, tmpDirectory);
    }
    // The scratch directory is emptied in every mode, so later generation steps start from an
    // empty tree.
    clearDirectory(tmpDirectory);
  }
  
  // Fills the per-operation input, output and mapping tables. Without operations, every qualifier
  // is registered under the single key all and outputClassName is derived from the output count.
  // With operations, it first checks that no operation repeats a field name, unless fullName is
  // set, and then builds each operation's tables separately. Identifiers therefore only need to be
  // unique within one operation.
  void setInOut() 
  {
    if (debug) System.err.println("setInOut "+hasOperations);
    if (!hasOperations) {
      String s;
      // With short names, two qualifiers exposing the same field name would collide, so this is
      // refused unless fullName prefixes the names.
      if (!fullName && (s=checkDuplicateName(sqList))!=null)
        throw new IllegalArgumentException(s+": duplicate name");
      ArrayList in=new ArrayList();
      ArrayList out=new ArrayList();
      HashMap f2i=new HashMap();
      HashMap i2f=new HashMap();
      HashMap ma=new HashMap();
      HashMap am=new HashMap();
      setInOut(sqList, in, out, f2i, i2f, ma, am);
      // The single pseudo-operation all uses sqList itself as its qualifier list.
      String oper="all";
      operations.put(oper, sqList);
      operInput.put(oper, in);
      operOutput.put(oper, out);
      operFld2ident.put(oper, f2i);
      operIdent2fld.put(oper, i2f);
      mapArray.put(oper, ma);
      arrayMap.put(oper, am);
      
      // Assign outputClassName
      if (out.size()==0) outputClassName="void";
      else if (out.size()==1) outputClassName="String";
      else if (outputClassName==null) outputClassName="RecordOut";
      
    }
    else {
      if (!fullName) {
        Iterator it=operations.keySet().iterator();
        while (it.hasNext()) {
          String oper=(String)it.next();
          ArrayList lst=(ArrayList)operations.get(oper);
          String s;
          if ((s=checkDuplicateName(lst))!=null)
            throw new IllegalArgumentException
              (s+": duplicate field name (in operation "+oper+")");
        }
      }
      Iterator it=operations.keySet().iterator();
      while (it.hasNext()) {
        String oper=(String)it.next();
        ArrayList lst=(ArrayList)operations.get(oper);
        ArrayList in=new ArrayList();
        ArrayList out=new ArrayList();
        HashMap f2i=new HashMap();
        HashMap i2f=new HashMap();
        HashMap ma=new HashMap();
        HashMap am=new HashMap();
        setInOut(lst, in, out, f2i, i2f, ma, am);
        operInput.put(oper, in);
        operOutput.put(oper, out);
        operFld2ident.put(oper, f2i);
        operIdent2fld.put(oper, i2f);
        mapArray.put(oper, ma);
        arrayMap.put(oper, am);
      }
    }
  }

  // Returns the first field name seen twice among fields that are transmittable inputs or outputs,
  // scanning qualifiers in list order; returns null when all names are distinct. Output fields
  // count even when they are not transmittable. A single field that is both input and output is
  // counted once.
  String checkDuplicateName(ArrayList lst)
  {
    HashMap map=new HashMap();
    for (int i=0; i<lst.size(); i++) {
      ScreenQualifier sq=(ScreenQualifier)lst.get(i);
      TerminalIndexedRecord tir;
      TerminalMetaData tmd;
      if ((tir=(TerminalIndexedRecord)sq.getGridRecord())!=null &&
        (tmd=tir.getMetaData())!=null) {

        for (int j=0; j<tir.size(); j++) {
          if ((tmd.isTransmitable(j) &&
            DelegateCon.isInput(tmd, j)) || DelegateCon.isOutput(tmd, j)) {
            if (map.get(tmd.getName(j))!=null)
              return tmd.getName(j);
            map.put(tmd.getName(j), tmd.getName(j));
          }
        }
      }
    }
    return null;
  }
    
  // Walks each qualifier's fields in order, appending transmittable input fields to in and output
  // fields to out. f2i is shared by both lists, so an identifier is unique across inputs and
  // outputs: a second NAME becomes NAME_2 and a third NAME_3. i2f records the chosen identifier
  // under the key SQName_fieldName, which process methods and JSP pages later use to find a
  // field's parameter or setter.
  void setInOut(ArrayList lst, ArrayList in, ArrayList out, 
    HashMap f2i, HashMap i2f, HashMap mapArray, HashMap arrayMap) 
  {
    for (int i=0; i<lst.size(); i++) {
      ScreenQualifier sq=(ScreenQualifier)lst.get(i);
      TerminalIndexedRecord tir;
      TerminalMetaData tmd;
      if ((tir=(TerminalIndexedRecord)sq.getGridRecord())!=null &&
        (tmd=tir.getMetaData())!=null) {
        for (int j=0; j<tir.size(); j++) {
          if (tmd.isTransmitable(j) && DelegateCon.isInput(tmd, j)) {
            String s;
            if (fullName) s=sq.getName()+"_"+tmd.getName(j);
            else s=tmd.getName(j);
            // An empty name cannot become a Java identifier, so generation is refused.
            if (s.length()==0) 
              throw new IllegalArgumentException
                (sq.getName()+" contains field with empty name" );
            String ss=s; int k=2;
            while (f2i.get(ss)!=null) ss=s+"_"+k++;
            in.add(ss);
            f2i.put(ss, ss);
            i2f.put(sq.getName()+"_"+tmd.getName(j), ss);
          }
          // The output test is independent of the input test, so one field can land in both lists;
          // its second entry then gets a numeric suffix.
          if (DelegateCon.isOutput(tmd, j)) {
            String s;
            if (fullName) s=sq.getName()+"_"+tmd.getName(j);
            else s=tmd.getName(j);
            if (s.length()==0) 
              throw new IllegalArgumentException
                (sq.getName()+" contains field with empty name" );
            String ss=s; int k=2;
            while (f2i.get(ss)!=null) ss=s+"_"+k++;
            out.add(ss);
            f2i.put(ss, ss);
            i2f.put(sq.getName()+"_"+tmd.getName(j), ss);
            
            // A field named fld.99 (a number after the dot) is mapped
            // to the single array field fld
            int pos;
            // Only names with a dot after the first character and an integer suffix qualify; fld.x
            // throws in parseInt and stays a plain field. Keys use the raw field name, not the
            // deduplicated identifier. Under fullName the key carries the qualifier prefix
            // (SQ1_fld.12 -> SQ1_fld), while arrayMap maps SQ1_fld to fld.
            if (generateArray && (pos=tmd.getName(j).indexOf("."))>0) {
              try {
                String tab=tmd.getName(j).substring(0, pos);
                Integer.parseInt(tmd.getName(j).substring(pos+1));
                if (fullName) {
                mapArray.put(sq.getName()+"_"+tmd.getName(j),sq.getName()+"_"+tab);
                arrayMap.put(sq.getName()+"_"+tab, tab);
                }
                else {
                  mapArray.put(tmd.getName(j), tab);
                  arrayMap.put(tab, tab);
                }
              }
              catch (Exception e) { }
            }
          }
        }
      }
    }
  }

  // Ensures the path ends with a separator, creates it and deletes anything left inside, so each
  // run starts with an empty scratch directory. Other paths are built by plain concatenation and
  // rely on that trailing separator.
  void setTmpDirectory(String d)
  {
    tmpDirectory=d;
    if (!tmpDirectory.endsWith(File.separator))
      tmpDirectory+=File.separator;
    File tmp=new File(tmpDirectory);
    tmp.mkdirs();
    clearDirectory(tmpDirectory);
  }

  void setArchDirectory(String d)
  {
    archDirectory=d;
    if (!archDirectory.endsWith(File.separator))
      archDirectory+=File.separator;
    File tmp=new File(archDirectory);
    tmp.mkdirs();
    clearDirectory(archDirectory);
  }

  // Deletes the regular files directly inside dir, then removes each subdirectory; dir itself is
  // kept.
  protected void clearDirectory(String dir)
  {
    ArrayList l;

    l=FileUtility.listFiles(dir);
    for (int i=0; i<l.size(); i++)
      FileUtility.DeleteFile((String)l.get(i));
    
    l=FileUtility.listDirs(dir);
    for (int i=0; i<l.size(); i++)
      FileUtility.RemoveDirectory((String)l.get(i));
  }

  // Convenience overloads that pass no extra class path and select the bean sources rather than
  // the port.
  boolean compileClass() throws IOException { return compileClass(null); }

  boolean compileClass(String classPath) throws IOException 
  { return compileClass(classPath, false); }

  // Compiles every generated source from the scratch tree into tmpDirectory and returns false if
  // any file failed. It continues after a failure, so all errors are printed. For each operation,
  // the result class is compiled only when there is more than one output, and the Input class
  // always. Then either the five bean sources or, with isPort, the port class are compiled.
  boolean compileClass(String classPath, boolean isPort) throws IOException 
  {
    boolean ret=true;
    Javac5 javac=new Javac5(true, false);
    String dir=tmpDirectory;
    javac.setDestinationPath(dir);
    // The class path starts with a separator, then lists the scratch root and its src folder, so
    // classes compiled earlier are visible to later compilations. Any extra class path is appended
    // last.
    StringBuffer clp=new StringBuffer(File.pathSeparator+dir);
    clp.append(File.pathSeparator).
      append((new File(dir, "src")).getAbsolutePath());
    
    if (classPath!=null) 
      clp.append(File.pathSeparator).append(classPath);
    javac.setClassPath(clp.toString());

    // Sources sit directly under the scratch root in port mode and under src otherwise, matching
    // where saveCode wrote them.
    if (generate==GENERATE_PORT) dir=tmpDirectory;
    else dir=tmpDirectory+File.separator+"src";
    if (packageName!=null) dir+=(File.separator+packageName+File.separator);
    else dir+=File.separator;
    javac.setSourcePath(dir);
    Iterator it=operations.keySet().iterator();
    while (it.hasNext()) {
      String oper=(String)it.next();
      if (((ArrayList)operOutput.get(oper)).size()>1) {
        String className;
        // Class names follow the same rule as the generators: outputClassName without operations,
        // otherwise the operation name with an uppercased first letter plus Record.
        if (!hasOperations) className=outputClassName;
        else className=upperFirst(oper)+"Record";
        if (!javac.compile(dir+className+".java")) {
          for (int i=0; i<javac.getErrors().length; i++)
            System.err.println(javac.getErrors()[i]); 
          ret=false;
        }
      }
      String className;
      if (!hasOperations) className=outputClassName;
      else className=upperFirst(oper)+"Record";
      if (!javac.compile(dir+className+"Input.java")) {
        for (int i=0; i<javac.getErrors().length; i++)
          System.err.println(javac.getErrors()[i]);
        ret=false;
      }
    }

    if (!isPort) {
      if (!javac.compile(dir+beanName+".java")) {
        for (int i=0; i<javac.getErrors().length; i++)
          System.err.println(javac.getErrors()[i]); 
        ret=false;
      }
      if (!javac.compile(dir+beanName+"Description.java")) {
        for (int i=0; i<javac.getErrors().length; i++)
          System.err.println(javac.getErrors()[i]); 
        ret=false;
      }
      if (!javac.compile(dir+beanName+"Home.java")) {
        for (int i=0; i<javac.getErrors().length; i++)
          System.err.println(javac.getErrors()[i]);
        ret=false;
      }
      if (!javac.compile(dir+beanName+"EJB.java")) {
        for (int i=0; i<javac.getErrors().length; i++)
          System.err.println(javac.getErrors()[i]);
        ret=false;
      }
      if (!javac.compile(dir+beanName+"Client.java")) {
        for (int i=0; i<javac.getErrors().length; i++)
          System.err.println(javac.getErrors()[i]);
        ret=false;
      }
    }
    else { 
      if (debug) System.err.println("compileClass:COMPILING.....:<"+dir+beanName+"Port.java>");
      if (!javac.compile(dir+beanName+"Port.java")) {
        for (int i=0; i<javac.getErrors().length; i++)
          System.err.println(javac.getErrors()[i]);
        ret=false;
      }
    }
    if (debug) System.err.println("compileClass:RETURN:<"+ret+">");
    return ret;
  }

  void generateStub() throws IOException { generateStub(null); }

  // Runs the stub generator for the JRMP protocol over the compiled classes, reading the
  // deployment descriptor whose path saveXml stored in ejbJarFile. saveXml with saveEjb true must
  // therefore run first. Any failure is printed and rethrown as an IOException, keeping the
  // original exception when it already is one.
  void generateStub(String classPath) throws IOException
  {
    Generator generator=new Generator("jrmp");
    // In debug mode the generator's intermediate sources are kept.
    if (debug) generator.setKeep(true);
    generator.setSourcePath(tmpDirectory);
    StringBuffer clp=new StringBuffer(tmpDirectory);
    clp.append(File.pathSeparator).
      append((new File(tmpDirectory, "src")).getAbsolutePath());
    
    if (classPath!=null) clp.append(File.pathSeparator).append(classPath);
    generator.setClassPath(clp.toString());
    generator.setDestinationPath(tmpDirectory);
    if (packageName!=null) generator.setPackageName(packageName);
    byte[] buff=FileContent.getContent(ejbJarFile);
    EjbJar ejb=(EjbJar)(new XMLJava()).convert(buff, new EjbJar());
    generator.setEjbJar(ejb);
    try { generator.process(); }
    catch (Exception e) { e.printStackTrace();
      if (e instanceof IOException) throw (IOException)e; 
      throw new IOException(e.getMessage());
    }
  }

  void generateJavadoc()
  {
  }

  // Packs every file under the scratch directory into the named jar, passing archDirectory as the
  // root, then deletes those files and the scratch subdirectories.
  void makeArchive(String name) throws IOException
  {
    ArrayList l=FileUtility.listFiles(tmpDirectory);
    String root=archDirectory;
    JarUtility.CreateJar(name, l, root);
    FileUtility.removeFiles(l);
    l=FileUtility.listDirs(tmpDirectory);
    FileUtility.removeFiles(l);
  }

  // Writes name.java under src, or under the package folder inside src, in bean mode, and directly
  // under the scratch root in port mode. The package folder is created under the scratch root
  // first. Write errors are swallowed.
  void saveCode(String javaCode, String name)
  {
    try {
      String dir=null;
      if (packageName!=null) {
        dir=tmpDirectory+"/"+packageName;
        File d=new File(dir.replace('/', File.separatorChar));
        d.mkdirs();
        if (generate==GENERATE_PORT) dir=tmpDirectory+"/"+packageName;
        else dir=tmpDirectory+"/src/"+packageName;
      }
      else {
        if (generate!=GENERATE_PORT) dir=tmpDirectory+"/src";
      }
      save(javaCode, name+".java", dir);
    } catch (Exception e) { }
  }

  // Serializes the signature map to a file in the package folder, or in the scratch root when
  // there is no package. generateRemote() must run first because it is what fills signatureMap.
  // Errors are swallowed.
  void saveDescription(String name)
  {
    try {                      
      byte[] buff=Serialization.getByteBuffer(signatureMap);
      String dir=null;
      if (packageName!=null) dir=tmpDirectory+"/"+packageName;
      else dir=tmpDirectory;
      File d=new File(dir.replace('/', File.separatorChar));
      d.mkdirs();
      FileOutputStream fos=new FileOutputStream(new File(d, name));
      fos.write(buff);
      fos.flush();
      fos.close();
    } catch (Exception e) { }
  }

  // Writes into the scratch META-INF folder. With saveEjb, the file path is kept in ejbJarFile for
  // generateStub().
  void saveXml(String xml, String name, boolean saveEjb)
  {
    try {
      String dir=tmpDirectory+"META-INF";
      if (saveEjb) ejbJarFile=dir+File.separator+name;
      save(xml, name, dir );
    } catch (Exception e) { }
  }

  // Builds the serializable result class for one operation: a cursor position field, plus a String
  // field and an int screen-number field with setters and getters for each output identifier. With
  // generateArray, all identifiers that ma maps to the same array collapse into one String[] field
  // and one int[] field, emitted at the first occurrence. Example: outputs NAME, fld.1 and fld.2,
  // with both fld entries mapped to fld, give String NAME, int NAME_screenNumber, String fld[] and
  // int fld_screenNumber[].
  String generateOutputClass(String className, ArrayList out, HashMap ma)
  {
    String f=null;
    boolean hasArray=false;
    StringBuffer sb=new StringBuffer();
    generateHeader(sb, className);
    if (packageName!=null) 
      sb.append("package ").append(packageName).append(";").append(nl).append(nl);
    sb.append("/**").append(nl);
    sb.append(" * ").append(className).append(" represents the output Object of the ").
      append(beanName).append(" EJB.").append(nl);
    sb.append(" * <br>It was generated from the ").
      append(repositoryName).append(" ConnectionFactory (contained in the ").
      append(rarName).append(" RAR file) by the Zenvizo EJB generator.").append(nl);
    sb.append(" */").append(nl);
    sb.append("public class ").append(className);
    sb.append(" implements java.io.Serializable {").append(nl);
    sb.append("int _cursorPosition_;").append(nl);
    HashMap fields=new HashMap();
    for (int i=0; i<out.size(); i++) {
      String s;
      if (!generateArray) s=validJavaIdentifier((String)out.get(i));
      else {
        s=(String)out.get(i);
        // f is reassigned on every pass, so it is null for identifiers without an array mapping,
        // and the [] suffix below is added only for mapped ones.
        if ((f=(String)ma.get(s))!=null) {
          s=f;
          if (fields.get(f)!=null) continue;
          fields.put(f, f);
        }
        s=validJavaIdentifier(s);
      }
      sb.append("String ").append(s);
      if (generateArray && f!=null) { sb.append("[]"); hasArray=true; }
      sb.append(";").append(nl);
      // Add screen number field for String or String[] fields
      sb.append("int ").append(s).append("_screenNumber"); 
      if (generateArray && f!=null) { sb.append("[]"); hasArray=true; }
      sb.append(";").append(nl);
    }
    sb.append(nl);
    sb.append("\tpublic ").append(className).append("() { }").append(nl);
    // The set of emitted arrays is reset because the accessor pass repeats the same collapse logic
    // over the same list.
    fields=new HashMap();
    sb.append(nl);
    sb.append("\tpublic void set_cursorPosition_(int x) { _cursorPosition_=x; }").append(nl);
    sb.append("\tpublic int get_cursorPosition_() { return _cursorPosition_; }").append(nl);
    for (int i=0; i<out.size(); i++) {
      String s;
      if (!generateArray) s=validJavaIdentifier((String)out.get(i));
      else {
        s=(String)out.get(i);
        if ((f=(String)ma.get(s))!=null) {
          s=f;
          if (fields.get(f)!=null) continue;
          fields.put(f, f);
        }
        s=validJavaIdentifier(s);
      }
      String m=upperFirst(s);
      sb.append(nl);
      sb.append("\tpublic void set").append(m).append("(String");
      if (generateArray && f!=null) sb.append("[]");
      sb.append(" s)").append(" { ");
      sb.append(s).append("=s; }").append(nl);
      sb.append("\tpublic void set").append(m).append("_screenNumber(int");
      if (generateArray && f!=null) sb.append("[]");
      sb.append(" x)").append(" { ");
      sb.append(s).append("_screenNumber=x; }").append(nl);
      sb.append("\tpublic String");
      if (generateArray && f!=null) sb.append("[]");
      sb.append(" get").append(m).append("()").append(" { return ");
      sb.append(s).append("; }").append(nl);
      sb.append("\tpublic int");
      if (generateArray && f!=null) sb.append("[]");
      sb.append(" get").append(m).append("_screenNumber()").append(" { return ");
      sb.append(s).append("_screenNumber; }").append(nl);
    }
    sb.append("}");
    // Records that the class has array fields. generatePart1, generateBody and verticalOuput test
    // this entry, so output classes must be generated before the bean, port or JSP code.
    if (hasArray) arrayResult.put(className, "true");
    return sb.toString();
  }

  // Builds the serializable className+Input bean used by the Input-bean methods. It has one String
  // field per input identifier (String[] when ma maps it to an array) with a setter and getter.
  // Array members collapse as in the output class; there are no screen numbers and no cursor
  // position.
  String generateInputClass(String className, ArrayList in, HashMap ma)
  {
    String f=null;
    boolean hasArray=false;
    StringBuffer sb=new StringBuffer();
    generateHeader(sb, className+"Input");
    if (packageName!=null) 
      sb.append("package ").append(packageName).append(";").append(nl).append(nl);
    sb.append("/**").append(nl);
    sb.append(" * ").append(className).append(" represents the input Object of the ").
      append(beanName).append(" EJB.").append(nl);
    sb.append(" * <br>It was generated from the ").
      append(repositoryName).append(" ConnectionFactory (contained in the ").
      append(rarName).append(" RAR file) by the Zenvizo EJB generator.").append(nl);
    sb.append(" */").append(nl);
    sb.append("public class ").append(className).append("Input");
    sb.append(" implements java.io.Serializable {").append(nl);
    HashMap fields=new HashMap();
    for (int i=0; i<in.size(); i++) {
      String s;
      if (!generateArray) s=validJavaIdentifier((String)in.get(i));
      else {
        s=(String)in.get(i);
        if ((f=(String)ma.get(s))!=null) {
          s=f;
          if (fields.get(f)!=null) continue;
          fields.put(f, f);
        }
        s=validJavaIdentifier(s);
      }
      sb.append("String ").append(s);
      if (generateArray && f!=null) { sb.append("[]"); hasArray=true; }
      sb.append(";").append(nl);
    }
    sb.append(nl);
    sb.append("\tpublic ").append(className).append("Input() { }").append(nl);
    fields=new HashMap();
    for (int i=0; i<in.size(); i++) {
      String s;
      if (!generateArray) s=validJavaIdentifier((String)in.get(i));
      else {
        s=(String)in.get(i);
        if ((f=(String)ma.get(s))!=null) {
          s=f;
          if (fields.get(f)!=null) continue;
          fields.put(f, f);
        }
        s=validJavaIdentifier(s);
      }
      String m=upperFirst(s);
      sb.append(nl);
      sb.append("\tpublic void set").append(m).append("(").append("String");
      if (generateArray && f!=null) sb.append("[]");
      sb.append(" s) { ");
      sb.append(s).append("=s; }").append(nl);
      sb.append("\tpublic String");
      if (generateArray && f!=null) sb.append("[]");
      sb.append(" get").append(m).append("() { return ");
      sb.append(s).append("; }").append(nl);
    }
    sb.append("}");
    if (hasArray) arrayResult.put(className+"Input", "true");
    return sb.toString();
  }

  // Builds the remote interface with one method per operation. Each method takes one String per
  // input identifier and returns void, String or the result class for 0, 1 or more outputs. The
  // annotations list the parameter names separated by spaces, and the qualified return type. It
  // also replaces signatureMap with a sorted map, e.g. execute(String,String) -> [ACCOUNT, CODE],
  // which saveDescription() later writes.
  String generateRemote()
  {
    StringBuffer sb=new StringBuffer();
    generateHeader(sb, beanName);
    if (packageName!=null) 
      sb.append("package ").append(packageName).append(";").append(nl).append(nl);
    sb.append("import java.rmi.RemoteException;").append(nl);
    sb.append("import javax.resource.ResourceException;").append(nl);
    sb.append("import javax.ejb.EJBObject;").append(nl);
    sb.append(nl);
    sb.append("import zenvizo.util.MethodParameterNames;").append(nl);
    sb.append("import zenvizo.util.MethodReturnName;").append(nl);
    sb.append(nl);
    sb.append("/**").append(nl);
    sb.append(" * ").append(beanName).append(" represents the remote interface of the EJB.").append(nl);
    sb.append(" * <br>It was generated from the ").
      append(repositoryName).append(" ConnectionFactory (contained in the ").
      append(rarName).append(" RAR file) by the Zenvizo EJB generator.").append(nl);
    sb.append(" */").append(nl);
    sb.append("public interface ").append(beanName);
    sb.append(" extends EJBObject {").append(nl);
    Iterator it=operations.keySet().iterator();
    signatureMap=new TreeMap();
    while (it.hasNext()) {
      sb.append(nl);
      String oper=(String)it.next();
      ArrayList in=(ArrayList)operInput.get(oper);
      ArrayList out=(ArrayList)operOutput.get(oper);
      String className;
      if (!hasOperations) className=outputClassName;
      else className=upperFirst(oper)+"Record";
      if (out.size()==0) className="void";
      else if (out.size()==1) className="String";
      String methName;
      if (!hasOperations) methName=methodName;
      else methName=lowerFirst(oper);
      sb.append("\t/**").append(nl);
      sb.append("\t * Represents the method of the ").append(methName).append(" operation.").append(nl);
      for (int i=0; i<in.size(); i++) {
        String s=validJavaIdentifier((String)in.get(i));
        sb.append("\t * @param ").append(s).append(" ").append(i+1);
        if (i==0) sb.append("st");
        else if (i==1) sb.append("sd");
        else if (i==2) sb.append("rd");
        else sb.append("th");
        sb.append(" parameter of the operation.").append(nl);
      }
      if (out.size()!=0) {
        sb.append("\t * @return ");
        if (out.size()==1) sb.append(" the output String of the operation.").append(nl);
        else sb.append(" the {@link ").append(className).append("} output object of the operation.").append(nl);
      }
      sb.append("\t */").append(nl);
      sb.append("\t@MethodParameterNames(\"");
      for (int i=0; i<in.size(); i++) {
        String s=validJavaIdentifier((String)in.get(i));
        if (i!=0) sb.append(" ");
        sb.append(s);
      }
      sb.append("\")").append(nl);
      sb.append("\t@MethodReturnName(\"");
      // Only a real result class is package-qualified; void and String are not.
      if (packageName!=null && out.size()>1) sb.append(packageName).append(".");
      sb.append(className).append(" ");
      sb.append("\")").append(nl);
      sb.append("\tpublic ");
      if (packageName!=null && out.size()>1) sb.append(packageName).append(".");
      sb.append(className).append(" ");
      sb.append(methName).append("(");
      StringBuffer signature=new StringBuffer(methName);
      signature.append("(");
      ArrayList l=new ArrayList();
      for (int i=0; i<in.size(); i++) {
        String s=validJavaIdentifier((String)in.get(i));
        sb.append("String ").append(s);
        signature.append("String");
        l.add(s);
        if (i<in.size()-1) { sb.append(", "); signature.append(","); }
      }
      sb.append(")").append(nl);
      sb.append("\tthrows RemoteException, ResourceException;").append(nl);
      signature.append(")");
      signatureMap.put(signature.toString(), l);
    }
    sb.append("}");
    return sb.toString();
  }

  // Builds an interface that holds, for each operation, a static String array of its parameter
  // identifiers in declaration order, named after the bean and the method.
  String generateDescription()
  {
    StringBuffer sb=new StringBuffer();
    generateHeader(sb, beanName+"Description");
    if (packageName!=null) 
      sb.append("package ").append(packageName).append(";").append(nl).append(nl);
    sb.append(nl);
    sb.append("/**").append(nl);
    sb.append(" * ").append(beanName).append(" represents the description of the remote interface.").append(nl);
    sb.append(" * <br>It was generated from the ").
      append(repositoryName).append(" ConnectionFactory (contained in the ").
      append(rarName).append(" RAR file) by the Zenvizo EJB generator.").append(nl);
    sb.append(" */").append(nl);
    sb.append("public interface ").append(beanName).append("Description {");
    Iterator it=operations.keySet().iterator();
    while (it.hasNext()) {
      sb.append(nl);
      String oper=(String)it.next();
      ArrayList in=(ArrayList)operInput.get(oper);
      ArrayList out=(ArrayList)operOutput.get(oper);
      String className;
      if (!hasOperations) className=outputClassName;
      else className=upperFirst(oper)+"Record";
      if (out.size()==0) className="void";
      else if (out.size()==1) className="String";
      String methName;
      if (!hasOperations) methName=methodName;
      else methName=lowerFirst(oper);
      sb.append("static String[] ");
      sb.append(beanName).append("Descripton_").append(methName).append("={");
      for (int i=0; i<in.size(); i++) {
        String s=validJavaIdentifier((String)in.get(i));
        sb.append("\"").append(s).append("\"");
        if (i<in.size()-1) sb.append(", ");        
      }
      sb.append("};").append(nl);
    }
    sb.append("}");
    return sb.toString();
  }
  
  // Builds the home interface, whose single no-argument create() returns the remote interface.
  String generateHome()
  {
    StringBuffer sb=new StringBuffer();
    generateHeader(sb, beanName+"Home");
    if (packageName!=null) 
      sb.append("package ").append(packageName).append(";").append(nl).append(nl);
    sb.append("import java.rmi.RemoteException;").append(nl);
    sb.append("import javax.ejb.CreateException;").append(nl);
    sb.append("import javax.ejb.EJBHome;").append(nl);
    sb.append(nl);
    sb.append("/**").append(nl);
    sb.append(" * ").append(beanName).append("Home represents the home interface of the EJB.").append(nl);
    sb.append(" * <br>It was generated from the ").
      append(repositoryName).append(" ConnectionFactory (contained in the ").
      append(rarName).append(" RAR file) by the Zenvizo EJB generator.").append(nl);
    sb.append(" */").append(nl);
    sb.append("public interface ").append(beanName).append("Home extends EJBHome {").append(nl);
    sb.append("\t");
    if (packageName!=null) sb.append(packageName).append(".");
    sb.append(beanName).append(" create() throws CreateException, RemoteException;").append(nl);
    sb.append("}");
    return sb.toString();
  }
  
  // Builds the session bean class from the fields of generatePart1 and the business and process
  // methods of generatePart2. Its ejbCreate() looks up the connection factory at
  // java:comp/env/eis/ plus repositoryName and caches the factory's record factory. Lookup and
  // resource failures surface as CreateException; the other lifecycle callbacks are empty.
  String generateEJB()
  {
    StringBuffer sb=new StringBuffer();
    generateHeader(sb, beanName+"EJB");
    if (packageName!=null) 
      sb.append("package ").append(packageName).append(";").append(nl).append(nl);
    // java.util is imported only when arrays may be used, for the generated ArrayList and HashMap
    // code that collects array results.
    if (generateArray)
      sb.append("import java.util.*;").append(nl);
    sb.append("import javax.ejb.*;").append(nl);
    sb.append("import javax.resource.cci.*;").append(nl);
    sb.append("import javax.resource.spi.*;").append(nl);
    sb.append("import javax.naming.*;").append(nl);
    sb.append("import javax.resource.ResourceException;").append(nl);
    sb.append(nl);
    sb.append("import zenvizo.connector.cci.SynchroInteractionSpec;").append(nl);
    sb.append("import zenvizo.connector.cci.TerminalRecordUtility;").append(nl);
    sb.append(nl);
    sb.append("import zenvizo.util.MethodParameterNames;").append(nl);
    sb.append("import zenvizo.util.MethodReturnName;").append(nl);
    sb.append(nl);
    sb.append("/**").append(nl);
    sb.append(" * ").append(beanName).append("EJB represents the ejb implementation class of the EJB.").append(nl);
    sb.append(" * <br>It was generated from the ").
      append(repositoryName).append(" ConnectionFactory (contained in the ").
      append(rarName).append(" RAR file) by the Zenvizo EJB generator.").append(nl);
    sb.append(" */").append(nl);
    sb.append("public class ").append(beanName).append("EJB implements SessionBean {").append(nl);
    generatePart1(sb, false);
    sb.append(nl);
    sb.append("\tpublic ").append(beanName).append("EJB() throws javax.naming.NamingException { }").append(nl);
    sb.append(nl);
    sb.append("\tpublic void ejbCreate() throws CreateException {").append(nl);
    sb.append("\t\ttry {").append(nl);
    sb.append("\t\t\tContext ctx=new javax.naming.InitialContext();").append(nl);
    sb.append("\t\t\ttry {").append(nl);
    sb.append("\t\t\t\tString jndiName=\"java:comp/env/eis/").append(repositoryName).append("\";").append(nl);
    sb.append("\t\t\t\t_connectionFactory_=(ConnectionFactory)ctx.lookup(jndiName);").append(nl);
    sb.append("\t\t\t\t_recordFactory_=_connectionFactory_.getRecordFactory();").append(nl);
    sb.append("\t\t\t} catch (javax.resource.ResourceException e) {").append(nl);
    sb.append("\t\t\t\tthrow new CreateException(e.getMessage());").append(nl);
    sb.append("\t\t\t}").append(nl);
    sb.append("\t\t} catch (javax.naming.NamingException e) {").append(nl);
    sb.append("\t\t\tthrow new CreateException(e.getMessage());").append(nl);
    sb.append("\t\t}").append(nl);
    sb.append("\t}").append(nl);
    sb.append(nl);
    sb.append("\tpublic void ejbActivate() { }").append(nl);
    sb.append("\tpublic void ejbPassivate() { }").append(nl);
    sb.append("\tpublic void ejbRemove() { }").append(nl);
    sb.append("\tpublic void setSessionContext(SessionContext sc) { }").append(nl);
    generatePart2(sb, false);
    sb.append("}");
    return sb.toString();
  }

  // Builds a serializable port class with the same business and process methods as the bean, but
  // without cached factory fields; each generated method looks up the connection factory itself. A
  // second generatePart2 pass adds the userExecute variants, which delegate to a class loaded by
  // reflection.
  String generateJavaPort()
  {
    StringBuffer sb=new StringBuffer();
    generateHeader(sb, beanName+"Port");
    if (packageName!=null) 
      sb.append("package ").append(packageName).append(";").append(nl).append(nl);
    if (generateArray)
      sb.append("import java.util.*;").append(nl);
    sb.append("import javax.resource.cci.*;").append(nl);
    sb.append("import javax.resource.spi.*;").append(nl);
    sb.append("import javax.naming.*;").append(nl);
    sb.append("import java.lang.reflect.Method;").append(nl);
    sb.append("import javax.resource.ResourceException;").append(nl);
    sb.append(nl);
    sb.append("import zenvizo.connector.cci.SynchroInteractionSpec;").append(nl);
    sb.append("import zenvizo.connector.cci.TerminalRecordUtility;").append(nl);
    sb.append(nl);
    sb.append("import zenvizo.connector.*;").append(nl);
    sb.append(nl);
    sb.append("import zenvizo.util.MethodParameterNames;").append(nl);
    sb.append("import zenvizo.util.MethodReturnName;").append(nl);
    sb.append(nl);
    sb.append("/**").append(nl);
    sb.append(" * ").append(beanName).append("Port represents the ERP implementation of the RAR.").append(nl);
    sb.append(" * <br>It was generated from the '").append(repositoryName).append("' ConnectionFactory").append(nl);
    sb.append(" * contained in the '").append(rarName).append("' file").append(nl);
    sb.append(" * by the Zenvizo ERP generator.").append(nl);
    sb.append(" */").append(nl).append(nl);
    sb.append("public class ").append(beanName).append("Port implements java.io.Serializable {").append(nl);
    generatePart1(sb, true);
    sb.append("\tpublic ").append(beanName).append("Port() { }").append(nl);
    generatePart2(sb, true);
    generatePart2(sb, true, true); // userExecute
    sb.append("}");
    return sb.toString();
  }

  // Emits the fields shared by all generated methods: the connection factory, record factory and
  // warning fields (bean only) and the current MappedRecord. Each operation with outputs also gets
  // a result field, named result or <oper>Result and typed String or the result class. An
  // operation whose result class has array fields gets a HashMap named mapArray plus the class
  // name, which generateBody fills with ArrayLists.
  void generatePart1(StringBuffer sb, boolean isPort)
  {
    if (!isPort) {
      sb.append("private ConnectionFactory _connectionFactory_;").append(nl);
      sb.append("private RecordFactory _recordFactory_;").append(nl);
      sb.append("private ResourceWarning _rw_;").append(nl);
    }
    sb.append("private MappedRecord _mr_;").append(nl);
    sb.append(nl);
    Iterator it=operations.keySet().iterator();
    while (it.hasNext()) {
      String oper=(String)it.next();
      ArrayList out=(ArrayList)operOutput.get(oper);
      // Operations without output need no result field.
      if (out.size()==0) continue;
      sb.append("// Result object");
      if (hasOperations) sb.append(" for '").append(oper).append("' operation");
      sb.append(nl);
      String className;
      if (hasOperations) className=upperFirst(oper)+"Record";
      else className=outputClassName;
      if (out.size()>1) { sb.append("private ").append(className); }
      else if (out.size()==1) { sb.append("private String"); }
      String s;
      if (hasOperations) s=lowerFirst(oper)+"Result";
      else s="result";
      sb.append(" ").append(s).append(";").append(nl);
      if (generateArray && out.size()>1 && arrayResult.get(className)!=null) {
        sb.append("// HashMap of ArrayList to fill ").
          append(className).append(" String[] fields").append(nl);
        sb.append("private HashMap mapArray").append(className).
          append("=new HashMap();").append(nl);
        sb.append(nl);
      }
    }
    sb.append(nl);
  }

  void generatePart2(StringBuffer sb, boolean isPort)
  { generatePart2(sb, isPort, false); }

  // For each operation, emits up to three kinds of members. The first is a method taking the Input
  // bean; it is skipped when DISABLE_BEAN_INPUT_GEN is true and replaced by userExecute when
  // requested. The second takes one String per input, unless there are more than
  // MAX_ALLOWED_PARAMETERS. The third is a private process method per qualifier that copies inputs
  // into _mr_ and outputs into the result. The first two share their body through generateBody.
  void generatePart2(StringBuffer sb, boolean isPort, boolean userExecute)
  {
    String upperOper="";
    String lowerOper="";
    Iterator it=operations.keySet().iterator();
    while (it.hasNext()) {
      String oper=(String)it.next();
      ArrayList list=(ArrayList)operations.get(oper);
      ArrayList in=(ArrayList)operInput.get(oper);
      ArrayList out=(ArrayList)operOutput.get(oper);
      HashMap i2f=(HashMap)operIdent2fld.get(oper);
      HashMap ma=(HashMap)mapArray.get(oper);
      HashMap am=(HashMap)arrayMap.get(oper);

      // Without operations, upperOper and lowerOper stay empty strings, so process methods are
      // named process plus the qualifier name only.
      if (hasOperations) {
        upperOper=upperFirst(oper);
        lowerOper=lowerFirst(oper);
      }
      String className;
      if (!hasOperations) className=outputClassName;
      else className=upperOper+"Record";
      if (out.size()==0) className="void";
      else if (out.size()==1) className="String";
      String methName;
      if (!hasOperations) methName=methodName;
      else methName=lowerOper;
      String resName;
      if (!hasOperations) resName="result";
      else resName=lowerOper+"Result";
      sb.append(nl);
      // The banner listing an operation's qualifiers is written in the normal pass only, not again
      // in the userExecute pass.
      if (hasOperations && !userExecute) {
        sb.append("\t/* *****************************************************************").append(nl);
        sb.append("\t * ").append(oper).append(" operation ScreenQualifiers:").append(nl);
        for (int i=0; i<list.size(); i++) {
          ScreenQualifier sq=(ScreenQualifier)list.get(i);
          // Warning (4) and Error (8) SQs are not listed
          if (sq.getOperationMark()!=4 &&
             sq.getOperationMark()!=8) 
            sb.append("\t *\t").append(sq.getName()).append(nl);
        }
        sb.append("\t * *****************************************************************/").append(nl);
      }

      // Generate:
      //    public myOutput oper(myInput _inputData_)
      {
        boolean generateBean=true;
        try {
          // Setting the DISABLE_BEAN_INPUT_GEN system property to true suppresses the Input-bean
          // method; failing to read the property leaves it enabled.
          if ("true".equals(System.getProperty("DISABLE_BEAN_INPUT_GEN")))
            generateBean=false;
        }
        catch (Exception e) { }
        if (generateBean) {
          sb.append("\tpublic ");
          if (packageName!=null && out.size()>1) 
            sb.append(packageName).append(".");
          sb.append(className).append(" ").append(userExecute?"userExecute":methName).append("(");
          if (packageName!=null) sb.append(packageName).append(".");
          sb.append(className).append("Input _inputData_");
          sb.append(") throws ResourceException {").append(nl);
          sb.append(nl);
          if (!traces) sb.append("// ");
          sb.append("System.err.println(\"==> ").append(userExecute?"userExecute":methName).append("(");
          if (packageName!=null) sb.append(packageName).append(".");
          sb.append(className).append("Input _inputData_) :\");").append(nl);

          // To allow user execute() class
          if (userExecute) {
            if ("void".equals(className))
              try { throw new ResourceException(); }
              catch (ResourceException e) { e.printStackTrace(); }
            // The generated userExecute body loads repositoryName.UserExecute, calls its
            // execute(Object) with the input bean and casts the result to the return type. A
            // caught Throwable that is a ResourceException is rethrown unchanged; anything else is
            // wrapped in a ResourceException naming the class.
            sb.append("\t\t// Invoque user-execute class using reflexion").append(nl);
            sb.append("\t\ttry {").append(nl);
            sb.append("\t\t\tClass clazz=Class.forName(\"")
              .append(repositoryName).append(".UserExecute\");").append(nl);
            sb.append("\t\t\tMethod execute=clazz.getMethod(\"execute\", Object.class);").append(nl);
            sb.append("\t\t\tObject target=clazz.newInstance();").append(nl);
            sb.append("\t\t\tObject [] args=new Object[1];").append(nl);
            sb.append("\t\t\targs[0]=_inputData_;").append(nl);
            if ("void".equals(className))
              sb.append("\t\t\texecute.invoke(target, args);").append(nl);
            else {
              String resOut="";
              if (packageName!=null) resOut=packageName+".";
              resOut+=className;
              sb.append("\t\t\tObject res=execute.invoke(target, args);").append(nl);
              sb.append("\t\t\treturn (").append(resOut).append(")res;").append(nl);
            }
            sb.append("\t\t} catch (Throwable t) {").append(nl);
            sb.append("\t\t\tif (t instanceof ResourceException)").append(nl);
            sb.append("\t\t\t\tthrow (ResourceException)t;").append(nl);
            sb.append("\t\t\tthrow new ResourceException(\"Error invoking "+repositoryName+".UserExecute(Object) operation\",t);").append(nl);  
            sb.append("\t\t}").append(nl);
            sb.append("\t}").append(nl);
            sb.append(nl);
            return;
          }
          generateBody(true, sb, isPort, oper, in, out, resName, className,
            upperOper, list, i2f, am);
          sb.append("\t}").append(nl);
          sb.append(nl);
        }  
      }
      
      // Generate:
      //    public myOutput oper(Property fld1, ..., Property fldN)
      if (in.size()>MAX_ALLOWED_PARAMETERS) {
        // Beyond 255 input identifiers, only this comment is emitted in place of the flat-argument
        // method.
        sb.append("\t// Method ").append(methName).
          append("() has too much parameters ("+in.size()+") and thus will be NOT generated ;-)").append(nl);
      }  
      else {
        sb.append("\t@MethodParameterNames(\"");
        for (int i=0; i<in.size(); i++) {
          String s=validJavaIdentifier((String)in.get(i));
          if (i!=0) sb.append(" ");
          sb.append(s);
        }
        sb.append("\")").append(nl);
        sb.append("\t@MethodReturnName(\"");
        if (packageName!=null && out.size()>1) sb.append(packageName).append(".");
        sb.append(className);
        sb.append("\")").append(nl);
        sb.append("\tpublic ");
        if (packageName!=null && out.size()>1) sb.append(packageName).append(".");
        sb.append(className).append(" ").append(methName).append("(");
        for (int i=0; i<in.size(); i++) {
          String s=validJavaIdentifier((String)in.get(i));
          // With more than four parameters, each parameter starts on a new indented line of the
          // generated source.
          if (in.size()>4) sb.append(nl).append("\t\t\t");
          sb.append("String ").append(s);
          if (i<in.size()-1) sb.append(",");
        }
        sb.append(") throws ResourceException {").append(nl);
        sb.append(nl);
        if (!traces) sb.append("// ");
        sb.append("System.err.println(\"==> "+methName+"(");
        if (packageName!=null) sb.append(packageName).append(".");
        sb.append(className).append(") :\");").append(nl);
        generateBody(false, sb, isPort, oper, in, out, resName, className,
          upperOper, list, i2f, am);
        sb.append("\t}").append(nl);
      }
      
      // Generate:
      //    private void process[Oper]XX(String fld1, ..., String fldN)
      //
      // XX is the SQ name as Java identifier with first letter in upper case
      for (int i=0; i<list.size(); i++) {
        // Process methods take only the qualifier's transmittable input fields, named by the
        // identifiers that i2f assigned, in field order; generateBody passes its arguments in that
        // same order.
        ScreenQualifier sq=(ScreenQualifier)list.get(i);
        // Warning (4) and Error (8) SQs have no process method
        if (sq.getOperationMark()==4 || 
            sq.getOperationMark()==8) continue;
        TerminalIndexedRecord tir=(TerminalIndexedRecord)sq.getGridRecord();
        TerminalMetaData tmd=tir.getMetaData();
        sb.append(nl);
        String n=validJavaIdentifier(sq.getName());
        String m=upperFirst(n);
        sb.append("\tprivate void process");
        if (hasOperations) sb.append(upperOper);
        sb.append(m).append("(");
        boolean firstParam=true;
        int count=0;
        // Inputs are counted first only to choose the one-per-line layout used for more than four
        // parameters.
        for (int j=0; j<tir.size(); j++) {
          if (tmd.isTransmitable(j) && DelegateCon.isInput(tmd, j)) 
            count++;
        }
        for (int j=0; j<tir.size(); j++) {
          if (tmd.isTransmitable(j) && DelegateCon.isInput(tmd, j)) {
            String f=validJavaIdentifier((String)i2f.get(sq.getName()+"_"+tmd.getName(j)));
            if (!firstParam) sb.append(",");
            if (count>4) sb.append(nl).append("\t\t");
            sb.append("String ").append(f);
            firstParam=false;
          }
        }
        sb.append(") {").append(nl);
        if (count>4) sb.append(nl);
        if (!traces) sb.append("// ");
        sb.append("System.err.println(\"==> process");
        if (hasOperations) sb.append(upperOper);
        sb.append(m).append("() :\");").append(nl);
        for (int j=0; j<tir.size(); j++) {
          if (tmd.isTransmitable(j) && DelegateCon.isInput(tmd, j)) {
            String f=validJavaIdentifier((String)i2f.get(sq.getName()+"_"+tmd.getName(j)));
            if (!traces) sb.append("// ");
            sb.append("System.err.println(\"\\tField '"+tmd.getName(j)+"' set to [\"+("+f+"!=null?"+f+":\"Null\")+\"]\");").append(nl);
          }
        }
        boolean hasInput=false;
        boolean hasOutput=false;
        for (int j=0; j<tir.size(); j++) {
          if (tmd.isTransmitable(j) && DelegateCon.isInput(tmd, j)) {
            String f=validJavaIdentifier((String)i2f.get(sq.getName()+"_"+tmd.getName(j)));
            if (!hasInput) {
              sb.append("\t\t// Set input data").append(nl);
              hasInput=true;
            }
            // Inputs are stored in _mr_ under the raw screen field name, not under the Java
            // identifier.
            sb.append("\t\t_mr_.put(\"");
            sb.append(tmd.getName(j));
            sb.append("\",");
            sb.append(f);
            sb.append(");").append(nl);
          }
        }
        for (int j=0; j<tir.size(); j++) {
          if (DelegateCon.isOutput(tmd, j)) {
            String s;
            if (fullName) s=sq.getName()+"_"+tmd.getName(j);
            else s=tmd.getName(j);
            String x;
            // Array-mapped outputs are appended to their array's ArrayList in mapArray plus class
            // name, one element per processed screen, so repeated screens accumulate entries. The
            // list becomes a String[] after the dialog loop. s is built with or without the
            // qualifier prefix so that it matches the keys setInOut put into ma.
            if (generateArray && out.size()>1 && 
              arrayResult.get(className)!=null &&
              (x=(String)ma.get(s))!=null) {
              if (!hasOutput) {
                if (hasInput) sb.append(nl);
                sb.append("\t\t// Set output data").append(nl);
                hasOutput=true;
              }
              sb.append("\t\t((ArrayList)mapArray").append(className);
              sb.append(".get(\"");
              sb.append(x);
              sb.append("\")).add((String)_mr_.get(\"");
              sb.append(tmd.getName(j));
              sb.append("\"));").append(nl);
            }
            else {
              // Other outputs find their setter through i2f; a field without an identifier there
              // is skipped.
              s=sq.getName()+"_"+tmd.getName(j);
              String n2=tmd.getName(j);
              String f=(String)i2f.get(s);
              if (f==null) continue;
              f=validJavaIdentifier(f);
              String m2=upperFirst(f);
              if (!hasOutput) {
                if (hasInput) sb.append(nl);
                sb.append("\t\t// Set output data").append(nl);
                // The cursor position is stored once per process method, before the first output
                // is copied.
                if (out.size()>1) sb.append("\t\t").append(resName).append(".set_cursorPosition_(").
                  append("((TerminalMetaData)((TerminalMappedRecord)_mr_).getMetaData()).getCursorPosition()").
                  append(");").append(nl);
                hasOutput=true;
              }
              // With a result class, both the value and the field's screen number are copied. With
              // a single output, the String result is simply overwritten, so the last processed
              // screen wins.
              if (out.size()>1) {
                sb.append("\t\t").append(resName).append(".set").append(m2);
                sb.append("((String)_mr_.get(\"").append(n2).append("\"));").append(nl);
                sb.append("\t\t").append(resName).append(".set").append(m2).append("_screenNumber");
sb.append("(((ScreenField)((TerminalMetaData)((TerminalMappedRecord)_mr_).getMetaData()).getField(\"").append(n2).append("\")).getScreenNumber());").append(nl);
              }
              else if (out.size()==1) {
                sb.append("\t\t");
                sb.append(resName);
                sb.append("=(String)_mr_.get(\"");
                sb.append(n2);
                sb.append("\");");
                sb.append(nl);
              }
            }
          }
        }
        if (!hasInput && !hasOutput)
          sb.append("\t\t// Nothing to do: SQ has no input nor output field").append(nl);
        sb.append("\t}").append(nl);
      }
    }
  }
  
  // hasBeanArg selects whether process-method arguments come from the _inputData_ getters or from
  // the method's own String parameters. isPort selects a local factory lookup in each call, and
  // ResourceException instead of EJBException for the timeout and for warnings.
  private void generateBody(boolean hasBeanArg, StringBuffer sb, 
    boolean isPort, String oper, ArrayList in, ArrayList out, String resName, 
    String className, String upperOper, ArrayList list, HashMap i2f, HashMap am)
  {
    // Generated body:
    // - (port only) look up the ConnectionFactory and RecordFactory
    // - open a connection and extract the initial ScreenQualifier
    //   (SYNC_RECEIVE)
    // - dialog loop in SYNC_SEND_RECEIVE calling the process method of
    //   each recognized ScreenQualifier, until the end of phase is reached
    //   or the execute phase timeout expires
    // - copy array results, close the connection and return the result
    //   if any
    if (isPort) {
      // The port has no factory fields, so each generated call performs its own JNDI lookup and
      // turns a naming failure into a ResourceException.
      sb.append("\t\tContext ctx;").append(nl);
      sb.append("\t\tConnectionFactory _connectionFactory_;").append(nl);
      sb.append("\t\ttry {").append(nl);
      sb.append("\t\t\tctx=new javax.naming.InitialContext();").append(nl);
      sb.append("\t\t\tString jndiName=\"java:comp/env/eis/").append(repositoryName).append("\";").append(nl);
      sb.append("\t\t\t_connectionFactory_=(ConnectionFactory)ctx.lookup(jndiName);").append(nl);
      sb.append("\t\t} catch (javax.naming.NamingException e) {").append(nl);
      sb.append("\t\t\tthrow new ResourceException(e.getMessage());").append(nl);
      sb.append("\t\t}").append(nl);
      sb.append("\t\tRecordFactory _recordFactory_=_connectionFactory_.getRecordFactory();").append(nl);
      sb.append("\t\tResourceWarning _rw_;").append(nl);
    }
    sb.append("\t\tConnection _connection_=_connectionFactory_.getConnection();").append(nl);
    sb.append("\t\tInteraction _interaction_=_connection_.createInteraction();").append(nl);
    sb.append("\t\tSynchroInteractionSpec _spec_=new SynchroInteractionSpec();").append(nl);
    sb.append("\t\t_mr_=_recordFactory_.createMappedRecord(null);").append(nl);
    // The initial receive names the operation in the function name, extractSQ(oper), and the
    // dialog loop names it in the synchro constraint, doRecognize(oper); without operations both
    // names are bare.
    sb.append("\t\t_spec_.setFunctionName(\"extractSQ");
    if (hasOperations) sb.append("(").append(oper).append(")");
    sb.append("\");").append(nl);
    sb.append("\t\t_spec_.setInteractionVerb(InteractionSpec.SYNC_RECEIVE);").append(nl);
    // Both timeouts are copied into the generated source as literal numbers, so a later change to
    // the connector properties takes effect only after regeneration.
    sb.append("\t\t_spec_.setExecutionTimeout(").append(executionTimeOut).append(");").append(nl);
    sb.append("\t\tif ((_mr_=(MappedRecord)_interaction_.execute(_spec_,_mr_))==null) {").append(nl);
    sb.append("\t\t\tString s;").append(nl);
    sb.append("\t\t\tif ((_rw_=_interaction_.getWarnings())!=null) {").append(nl);
    sb.append("\t\t\t\tfor (s=\"\"; _rw_!=null; _rw_=_rw_.getLinkedWarning())").append(nl);
    sb.append("\t\t\t\t\ts=s+System.getProperty(\"line.separator\")+_rw_.getMessage();").append(nl);
    sb.append("\t\t\t}").append(nl);
    sb.append("\t\t\telse").append(nl);
    sb.append("\t\t\t\ts=\"Initial ScreenQualifier not found\";").append(nl);
    sb.append("\t\t\t_connection_.close();").append(nl);
    sb.append("\t\t\tthrow new ResourceException(s);").append(nl);
    sb.append("\t\t}").append(nl);
    // Unless keepSpaces is set, trimming applies to the first record and again after every
    // exchange inside the loop.
    if (!keepSpaces) {
      sb.append("\t\t// Remove all spaces in record String").append(nl);
      sb.append("\t\tTerminalRecordUtility.trim(_mr_);").append(nl);
    }
    sb.append(nl);
    // Only a real result class is instantiated; a single String result is assigned in the process
    // method, and void needs no result.
    if (out.size()>1) {
      sb.append("\t\t").append(resName).append("=new ").
        append(className).append("();").append(nl);
      sb.append(nl);
    }
    sb.append("\t\t_spec_.setFunctionName(null);").append(nl);
    sb.append("\t\t_spec_.setInteractionVerb(InteractionSpec.SYNC_SEND_RECEIVE);").append(nl);
    sb.append("\t\t_spec_.setSynchroConstraint(\"doRecognize"); 
    if (hasOperations) sb.append("(").append(oper).append(")");
    sb.append("\");").append(nl);
    sb.append("\t\t_spec_.setExecutionTimeout(").append(executionTimeOut).append(");").append(nl);
    sb.append(nl);
    // Each array key gets a fresh ArrayList on every call, so one call's results never carry over
    // into the next even though the map is a field.
    if (generateArray && out.size()>1 && arrayResult.get(className)!=null) {
      Iterator iter=am.keySet().iterator();
      while (iter.hasNext()) {
        String l=(String)iter.next();
        sb.append("\t\tmapArray");
        sb.append(className).append(".put(\"");
        sb.append(l);
        sb.append("\",new ArrayList());").append(nl);
      }
      sb.append(nl);
    }
    sb.append(nl);
    sb.append("\t\tlong startExecuteTime=System.currentTimeMillis();").append(nl);
    sb.append(nl);
    sb.append("\t\tdo {").append(nl);
    sb.append(nl);
    sb.append("\t\t\t// To avoid infinite looping :-(").append(nl);
    // The elapsed-time check runs at the top of each iteration, so a loop over unrecognized
    // screens ends after executePhaseTimeOut milliseconds.
    sb.append("\t\t\tif (System.currentTimeMillis()-startExecuteTime > "+executePhaseTimeOut+") {").append(nl);
    if (isPort) sb.append("\t\t\t\tthrow new ResourceException(\"EXECUTE phase timeout ("+executePhaseTimeOut+"ms) reached\");").append(nl);
    else sb.append("\t\t\t\tthrow new EJBException(\"EXECUTE phase timeout ("+executePhaseTimeOut+"ms) reached\");").append(nl);
    sb.append("\t\t\t}").append(nl);
    sb.append(nl);
    sb.append("\t\t\t// Use all ScreenQualifiers in EXECUTE phase").append(nl);
    // An if/else-if chain on the record name dispatches to the matching qualifier's process
    // method. Warning and error qualifiers match but do nothing, and a record name that matches no
    // qualifier does nothing either.
    for (int i=0; i<list.size(); i++) {
      ScreenQualifier sq=(ScreenQualifier)list.get(i);
      TerminalIndexedRecord tir=(TerminalIndexedRecord)sq.getGridRecord();
      TerminalMetaData tmd=tir.getMetaData();
      String n=validJavaIdentifier(sq.getName());
      String m=upperFirst(n);
      sb.append("\t\t\t");
      if (i>0) sb.append("else ");
      sb.append("if (\"");
      sb.append(sq.getName());
      sb.append("\".equals(_mr_.getRecordName())) {").append(nl);
      if (sq.getOperationMark()==4) 
        sb.append("\t\t\t\t// Nothing to do because this SQ is declared as Warning").append(nl);
      else if (sq.getOperationMark()==8) 
        sb.append("\t\t\t\t// Nothing to do because this SQ is declared as Error").append(nl);
      else {
        sb.append("\t\t\t\tprocess");
        if (hasOperations) sb.append(upperOper);
        sb.append(m).append("(");
        boolean firstParam=true;
        int count=0;
        for (int j=0; j<tir.size(); j++) {
          if (tmd.isTransmitable(j) && DelegateCon.isInput(tmd, j)) 
            count++;
        }
        for (int j=0; j<tir.size(); j++) {
          if (tmd.isTransmitable(j) && DelegateCon.isInput(tmd, j)) {
            if (!firstParam) sb.append(",");
            if (count>4) sb.append(nl).append("\t\t\t\t\t");
            // The Input-bean form calls the getter named after the identifier with an uppercased
            // first letter, matching the accessors of the Input class.
            if (hasBeanArg) {
              sb.append("_inputData_.get");
              String mn;
              if (fullName) mn=validJavaIdentifier((String)i2f.get(sq.getName()+"_"+tmd.getName(j)));
              else mn=validJavaIdentifier((String)i2f.get(sq.getName()+"_"+tmd.getName(j)));
              mn=Character.toUpperCase(mn.charAt(0))+mn.substring(1);
              sb.append(mn).append("()");
            }
            else {
              if (fullName) sb.append(validJavaIdentifier((String)i2f.get(sq.getName()+"_"+tmd.getName(j))));
              else sb.append(validJavaIdentifier((String)i2f.get(sq.getName()+"_"+tmd.getName(j))));
            }
            firstParam=false;
          }
        }
        sb.append(");").append(nl);
      }
      sb.append("\t\t\t}").append(nl);
    }
    sb.append("\t\t\t// To avoid looping :-)").append(nl);
    // The end-of-phase test comes after the current record is processed and before anything is
    // sent. The last screen is therefore still processed, and nothing is sent once the phase has
    // ended.
    sb.append("\t\t\tif (((TerminalConnection)_connection_).isEndOfPhaseReached()) {").append(nl);
    sb.append("\t\t\t\t// Dynamic 'End Of Phase' has been reached").append(nl);
    sb.append("\t\t\t\tbreak;").append(nl);
    sb.append("\t\t\t}").append(nl);
    sb.append(nl);
    sb.append("\t\t\t// Send and receive data to/from connector").append(nl);
    // A null reply closes the connection and throws with the concatenated warning messages, or
    // with a fixed text when there are none.
    sb.append("\t\t\tif ((_mr_=(MappedRecord)_interaction_.execute(_spec_,_mr_))==null) {").append(nl);
    sb.append("\t\t\tString s;").append(nl);
    sb.append("\t\t\t\tif ((_rw_=_interaction_.getWarnings())!=null) {").append(nl);
    sb.append("\t\t\t\t\tfor (s=\"\"; _rw_!=null; _rw_=_rw_.getLinkedWarning())").append(nl);
    sb.append("\t\t\t\t\t\ts=s+System.getProperty(\"line.separator\")+_rw_.getMessage();").append(nl);
    sb.append("\t\t\t\t}").append(nl);
    sb.append("\t\t\t\telse").append(nl);
    sb.append("\t\t\t\t\ts=\"Missing or bad defined ScreenQualifier\";").append(nl);
    sb.append("\t\t\t\t_connection_.close();").append(nl);
    sb.append("\t\t\t\tthrow new ResourceException(s);").append(nl);
    sb.append("\t\t\t}").append(nl);
    sb.append(nl);
    sb.append("\t\t\t// Send EJBException on ResourceWarning").append(nl);
    // Any warning on an otherwise successful exchange also aborts the call, after closing the
    // connection.
    sb.append("\t\t\tif ((_rw_=_interaction_.getWarnings())!=null) {").append(nl);
    sb.append("\t\t\t\tString s;").append(nl);
    sb.append("\t\t\t\tfor (s=\"\"; _rw_!=null; _rw_=_rw_.getLinkedWarning())").append(nl);
    sb.append("\t\t\t\t\ts=s+System.getProperty(\"line.separator\")+_rw_.getMessage();").append(nl);
    sb.append("\t\t\t\t_connection_.close();").append(nl);
    if (isPort) sb.append("\t\t\t\tthrow new ResourceException(s);").append(nl);
    else sb.append("\t\t\t\tthrow new EJBException(s);").append(nl);
    sb.append("\t\t\t}").append(nl);
    sb.append(nl);
    if (!keepSpaces) {
      sb.append("\t\t\t// Remove all leading spaces in record String").append(nl);
      sb.append("\t\t\tTerminalRecordUtility.trim(_mr_);").append(nl);
      sb.append(nl);
    }
    sb.append("\t\t} while (true);").append(nl);
    sb.append(nl);
    // After the loop, each collected list becomes the String[] passed to the setter named after
    // the array key with an uppercased first letter; for example, key fld calls setFld.
    if (generateArray && out.size()>1 && arrayResult.get(className)!=null) {
      sb.append("\t\t// Copy ArrayList of result in output object").append(nl);
      sb.append("\t\tArrayList al;").append(nl);
      Iterator iter=am.keySet().iterator();
      while (iter.hasNext()) {
        String l=(String)iter.next();
        sb.append("\t\tal=(ArrayList)mapArray").append(className).append(".get(\"");
        sb.append(l);
        sb.append("\");").append(nl);
        sb.append("\t\t").append(resName).append(".set");
        l=upperFirst(l);
        l=validJavaIdentifier(l);
        sb.append(l);
        sb.append("(");
        sb.append("(String[])al.toArray(new String[al.size()]));").append(nl);
        sb.append(nl);
      }
    }
    sb.append("\t\t// Close the connection to free gently resource").append(nl);
    sb.append("\t\t_connection_.close();").append(nl);
    sb.append(nl);
    // void methods get no return statement.
    if (out.size()>0)
      sb.append("\t\treturn ").append(resName).append(";").append(nl);
  }
  
  // Builds a command-line client that looks up the home at jndiName through an explicit JNDI
  // environment, creates the bean, calls one method and prints its result. With operations,
  // args[0] selects the operation and its parameters start at args[1]; without operations they
  // start at args[0]. For example, operation pay with inputs A and B calls ejb.pay(args[1],
  // args[2]).
  String generateClient()
  {
    StringBuffer sb=new StringBuffer();
    generateHeader(sb, beanName+"Client");
    if (packageName!=null) 
      sb.append("package ").append(packageName).append(";").append(nl).append(nl);
    sb.append("import java.util.Hashtable;").append(nl);
    sb.append("import javax.naming.*;").append(nl);
    sb.append(nl);
    sb.append("/*").append(nl);
    sb.append(" * Standalone Client for ").append(beanName).append(" EJB").append(nl);
    if (hasOperations) {
      Iterator it=operations.keySet().iterator();
      while (it.hasNext()) {
        String oper=(String)it.next();
        sb.append(" *   args[0] = ").append(oper).append(" :").append(nl);
        ArrayList input=(ArrayList)operInput.get(oper);
        for (int i=0; i<input.size(); i++) {
          String s=validJavaIdentifier((String)input.get(i));
          sb.append(" *      args[").append(i+1).append("] = ").append(s).append(nl);
        }
      }
    }
    sb.append(" *").append("/").append(nl);
    sb.append("public class ").append(beanName).append("Client {").append(nl);
    sb.append("\tpublic static void main(String args[]) throws Exception {").append(nl);
    sb.append("\t\tHashtable env=new Hashtable();").append(nl);
    sb.append("\t\t// Check the JRMP port of the Zenvizo server").append(nl);
    sb.append("\t\tenv.put(\"java.naming.provider.url\",\"jbrmi://localhost:1099\");").append(nl);
    sb.append("\t\tenv.put(\"java.naming.factory.initial\",\"zenvizo.client.ClientInitialContextFactory\");").append(nl);
    sb.append("\t\tenv.put(\"java.naming.security.principal\",\"anonymous\");").append(nl);
    sb.append("\t\tenv.put(\"java.naming.security.credentials\",\"\");").append(nl);
    sb.append(nl);
    sb.append("\t\tContext initialNamingContext=new InitialContext(env);").append(nl);
    sb.append("\t\tObject obj=initialNamingContext.lookup(\"");
    sb.append(jndiName);
    sb.append("\");").append(nl);
    sb.append("\t\t").append(beanName).append("Home home=(").append(beanName).append("Home)");
    sb.append(nl).append("\t\t\tjavax.rmi.PortableRemoteObject.narrow(obj,");
    sb.append(beanName).append("Home.class);").append(nl);
    sb.append(nl);
    sb.append("\t\t").append(beanName).append(" ejb=(").append(beanName).append(")home.create();").append(nl);
    sb.append(nl);
    Iterator it=operations.keySet().iterator();
    int op=0;
    while (it.hasNext()) {
      String oper=(String)it.next();
      ArrayList input=(ArrayList)operInput.get(oper);
      ArrayList output=(ArrayList)operOutput.get(oper);
      String className;
      if (!hasOperations) className=outputClassName;
      else className=upperFirst(oper)+"Record";
      // Unlike generateRemote, zero outputs keep the class name here, but no result variable is
      // declared in that case.
      if (output.size()==1) className="String";
      String methName;
      if (!hasOperations) methName=methodName;
      else methName=lowerFirst(oper);
      sb.append("\t\t");
      if (hasOperations) {
        if (op>0) sb.append("else ");
        sb.append("if (\"");
        sb.append(oper).append("\".equals(args[0])) {").append(nl);
        sb.append("\t\t\t");
      }
      if (output.size()==1)
        sb.append(className).append(" res=");
      else if (output.size()>1)
        sb.append(className).append(" res").append("=");
      sb.append("ejb.").append(methName).append("(");
      int idx=0;
      if (hasOperations) idx++;
      for (int i=0; i<input.size(); i++) {
        sb.append("args[").append(idx).append("]");
        if (i<input.size()-1) sb.append(", ");
        idx++;
      }
      sb.append(");").append(nl);
      if (hasOperations) sb.append("\t");
      if (output.size()>1) sb.append("\t\tSystem.out.println(res").append(".toString());").append(nl);
      else if (output.size()==1) sb.append("\t\tSystem.out.println(res);").append(nl);
      else sb.append("\t\tSystem.out.println(\"done.\");").append(nl);
      if (hasOperations) sb.append("\t\t}").append(nl);
      op++;
    }
    sb.append(nl);
    sb.append("\t\tejb.remove();").append(nl);
    sb.append("\t}").append(nl);
    sb.append("}");
    return sb.toString();
  }
  
  // Replaces every character that may not appear in a Java identifier with an underscore, and
  // prefixes an underscore when the first character cannot start one. Null and empty strings are
  // returned unchanged. Examples: fld.3 becomes fld_3, and 1st-name becomes _1st_name.
  String validJavaIdentifier(String s)
  {
    if (s==null || s.length()==0) return s;
    for (int i=0; i<s.length(); i++) {
      char c=s.charAt(i);
      if (!Character.isJavaIdentifierPart(c)) s=s.replace(c, '_');
    }
    if (!Character.isJavaIdentifierStart(s.charAt(0)))
      s='_'+s;
    return s;
  }
  
  // Writes the comment block that opens each generated Java file. It contains the file name with
  // the current time formatted by dateFormat, the source RAR name and, with operations, one line
  // per operation name.
  private void generateHeader(StringBuffer sb, String name)
  {
    sb.append("/*").append(nl);
    sb.append(" * @(#)").append(name).append(".java 1.0 ");
    sb.append(dateFormat.format(new Date())).append(nl);
    sb.append(" *").append(nl);
    sb.append(" * Generated from ").append(rarName).append(" RAR file");
    if (hasOperations) {
      sb.append(" for operation(s):").append(nl);
      Iterator it=operations.keySet().iterator();
      while (it.hasNext()) {
        String oper=(String)it.next();
        sb.append(" *    ").append(oper).append(nl);
      }
    }
    sb.append(" *").append(nl);
    sb.append(" * Copyright (c) 2003 Sample Systems Corp.").append(nl);
    sb.append(" * All Rights Reserved.").append(nl);
    sb.append(" *").append(nl);
    sb.append(" */").append(nl);
  }

  // Builds a JSP for one operation. If the request lacks the first input parameter, it renders a
  // form with one text field per input identifier and returns. Otherwise it looks up the bean at
  // java:comp/env/ plus beanName and calls the operation with the request parameters in input
  // order. It then removes the bean, renders remote, connector and other exceptions as HTML, and
  // appends the result table from verticalOuput. An operation without inputs skips the form.
  String generateJsp(String oper)
  {
    ArrayList list=(ArrayList)operations.get(oper);
    ArrayList input=(ArrayList)operInput.get(oper);
    ArrayList output=(ArrayList)operOutput.get(oper);
    HashMap ident2fld=(HashMap)operIdent2fld.get(oper);
    String upperOper=upperFirst(oper);
    String lowerOper=lowerFirst(oper);
    StringBuffer sb=new StringBuffer();
    sb.append("<html><head><title>");
    sb.append(beanName);
    sb.append("</title></head>").append(nl);
    sb.append("<body bgcolor=#4fb7c9>").append(nl);
    sb.append(nl);
    sb.append("<%@ page language=\"java\" import=\"java.io.*,java.rmi.*\" %>").append(nl);
    sb.append("<%@ page import=\"javax.naming.*,javax.ejb.*"); 
    if (packageName!=null) sb.append(",").append(packageName).append(".*");
    sb.append("\" %>");
    sb.append(nl);
    sb.append("<%").append(nl);
    if (input.size()>0) {
      sb.append("\tif (request.getParameter(\"");
      sb.append(validJavaIdentifier((String)input.get(0)));
      sb.append("\")==null) {");
      sb.append(nl);
      sb.append("%>").append(nl);
      sb.append("\t\t<center><br>").append(nl);
      sb.append("\t\t<h2>Fill input data for '").append(beanName);
      sb.append("' bean call");
      if (hasOperations) sb.append(" (method ").append(oper).append(")");
      sb.append("</h2>").append(nl);
      sb.append("\t\t<form method=post>").append(nl);
      sb.append("\t\t<table border width=50%>").append(nl);
      String lastScreen="";
      boolean hasMandatory=false;
      for (int i=0; i<input.size(); i++) {
        String s=validJavaIdentifier((String)input.get(i));
        String n=upperFirst(s);
        String sqName=n;
        sb.append("\t\t<tr>");
        // Finds the SQName_fieldName key that i2f mapped to this identifier and splits it at the
        // first underscore, so SCREEN1_NAME gives header SCREEN1 and label NAME. A header row is
        // emitted whenever the screen differs from the previous input's screen.
        if (displaySqName) {
          String x=(String)input.get(i);
          String l,v; int pos;
          Iterator iter=ident2fld.keySet().iterator();
          while (iter.hasNext()) { l=(String)iter.next();
            if ((v=(String)ident2fld.get(l))!=null && v.equals(x)) {
              if ((pos=l.indexOf("_"))>0) {
                sqName=l.substring(pos+1);
                l=l.substring(0, pos);
              }
              if (!lastScreen.equals(l)) {
                sb.append("<th colspan=2 bgcolor=#339999><font color=#EAFFFF>&nbsp;").append(l).append("</font></th></tr>").append(nl);
                sb.append("\t\t<tr>");
                lastScreen=l;
              }
              break;
            }
          }
        }
        sb.append("<th>");
        if (displaySqName) sb.append(upperFirst(sqName));
        else sb.append(n);
        // Size and the mandatory flag come from the screen field metadata, looked up by the screen
        // name and raw field name found above. getSize falls back to 20 and isMandatory to false
        // when nothing matches.
        int size=getSize(list, lastScreen, sqName);
        boolean mandatory=isMandatory(list, lastScreen, sqName);
        sb.append("</th><td><input name=\"");
        sb.append(s);
        sb.append("\" size=");
        sb.append(size).append(">");
        if (mandatory) { sb.append(" *"); hasMandatory=true; }
        sb.append("</td></tr>").append(nl);
      }
      if (hasMandatory)
        sb.append("\t\t<tr><td colspan=2><font size=-1>&nbsp;(* = mandatory)</font></td></tr>").append(nl);
      sb.append("\t\t<tr height=40><th colspan=2><input type=submit value=\"");
      String s;
      if (!hasOperations) s=upperFirst(methodName);
      else s=upperOper;
      sb.append(s).append("\"></th></tr>").append(nl);
      sb.append("\t\t</form>").append(nl);
      sb.append("\t\t</table>").append(nl);
      sb.append("\t\t<table width=50%><tr><td><a href='javascript:history.go(-1)'>Back</a></td></tr></table>").append(nl);
      sb.append("\t\t</center>").append(nl);
      sb.append("<%").append(nl);
      sb.append("\t\treturn;").append(nl);
      sb.append("\t}").append(nl);
    }
    // The result type follows the output count as in the remote interface, except that zero
    // outputs declare no res variable.
    String className;
    if (!hasOperations) className=outputClassName;
    else className=upperOper+"Record";
    if (output.size()==1) className="String";
    if (output.size()>0)
      sb.append("\t").append(className).append(" res=null;").append(nl);
    sb.append("\tboolean seeAll=false;").append(nl);
    sb.append("\ttry {").append(nl);
    sb.append("\t\tContext ctx=new InitialContext();").append(nl);
    sb.append("\t\t").append(beanName).append("Home home=(");
    sb.append(beanName).append("Home)ctx.lookup(\"java:comp/env/");
    sb.append(beanName).append("\");").append(nl);
    sb.append("\t\t").append(beanName).append(" ejb=(").append(beanName);
    sb.append(")home.create();").append(nl);
    sb.append("\t\t");
    if (output.size()>0) sb.append("res=");
    sb.append("ejb.");
    if (!hasOperations) sb.append(methodName);
    else sb.append(lowerOper);
    sb.append("(");
    for (int i=0; i<input.size(); i++) {
      if (i>0) sb.append(", ");
      sb.append("request.getParameter(\"");
      sb.append(validJavaIdentifier((String)input.get(i)));
      sb.append("\")");
    }
    sb.append(");").append(nl);
    sb.append("\t\tejb.remove();").append(nl);
    sb.append("\t} catch (RemoteException e) {").append(nl);
    sb.append("\t\tif ((e.detail instanceof RemoteException) &&").append(nl);
    sb.append("\t\t\t(((RemoteException)e.detail).detail instanceof EJBException)) {").append(nl);
    sb.append("%>").append(nl);
    sb.append("\t\t<center><font size=5 color=red>").append(nl);
    sb.append("\t\t\tMessage from application:<br>").append(nl);
    sb.append("\t\t\t<i><%=((RemoteException)e.detail).detail.getMessage()%></i>").append(nl);
    sb.append("\t\t</font></center>").append(nl);
    sb.append("<%").append(nl);
    sb.append("\t\t} else {").append(nl);
    sb.append("\t\t\tByteArrayOutputStream bos=new ByteArrayOutputStream();").append(nl);
    sb.append("\t\t\te.printStackTrace(new PrintWriter(bos,true));").append(nl);
    sb.append("\t\t\tString stackTrace=bos.toString();").append(nl);
    sb.append("\t\t\t%><pre><%=stackTrace%></pre><%").append(nl);
    sb.append("\t\t}").append(nl);
    sb.append("\t\t%><a href='javascript:history.go(-1)'>Back</a><%").append(nl);
    sb.append("\t\treturn;").append(nl);
    sb.append("\t} catch (javax.resource.ResourceException e) {").append(nl);
    sb.append("%>").append(nl);
    sb.append("\t\t<center><font size=5 color=red>").append(nl);
    sb.append("\t\t\tError in connector use:<br>").append(nl);
    sb.append("\t\t\t<i><%=e.getMessage()%></i>").append(nl);
    sb.append("\t\t</font></center>").append(nl);
    sb.append("\t\t<a href='javascript:history.go(-1)'>Back</a>").append(nl);
    sb.append("<%").append(nl);
    sb.append("\t\treturn;").append(nl); 
    sb.append("\t} catch (Exception e) {").append(nl);
    sb.append("\t\tByteArrayOutputStream bos=new ByteArrayOutputStream();").append(nl);
    sb.append("\t\te.printStackTrace(new PrintWriter(bos,true));").append(nl);
    sb.append("\t\tString stackTrace=bos.toString();").append(nl);
    sb.append("\t\t%><pre><%=stackTrace%></pre><%").append(nl);
    sb.append("\t\t%><a href='javascript:history.go(-1)'>Back</a><%").append(nl);
    sb.append("\t\treturn;").append(nl);
    sb.append("\t}").append(nl);
    sb.append("%>").append(nl);
    sb.append(verticalOuput(oper, className));
    sb.append("</body></html>");
    return sb.toString();
  }
  
  // Builds the result table for one operation with one row per output identifier; array-mapped
  // outputs are shown once, as a nested table of their elements. Unless displayEmptyFields is set,
  // each row is wrapped in a JSP condition that hides empty values, and the generated seeAll flag
  // overrides that condition. Rows follow output order, or are collected in a TreeMap and emitted
  // sorted by identifier when sortDisplay is set and displaySqName is not.
  private String verticalOuput(String oper, String className)
  {
    ArrayList output=(ArrayList)operOutput.get(oper);
    HashMap ident2fld=(HashMap)operIdent2fld.get(oper);
    HashMap ma=(HashMap)mapArray.get(oper);
    StringBuffer sb=new StringBuffer();
    sb.append("<center><br>").append(nl);
    sb.append("<h2>Display data from '").append(beanName).append("' bean");
    if (hasOperations) sb.append(" (method ").append(oper).append(")");
    sb.append("</h2>").append(nl);
    sb.append(nl);
    sb.append("<table width=80%><tr><td><a href=index.jsp>Index</a></td><td align=right><a href='javascript:history.go(-1)'>Back</a></td></tr></table>").append(nl);
    sb.append(nl);
    sb.append("<table border width=80%>").append(nl);
    TreeMap map=new TreeMap();
    String lastScreen="";
    HashMap alreadyDone=new HashMap();
    for (int i=0; i<output.size(); i++) {
      StringBuffer buf=new StringBuffer();
      String x=(String)output.get(i);
      String s=validJavaIdentifier(x);
      s=upperFirst(s);
      String sqName=s;
      if (displaySqName) {
        String l,v; int pos;
        Iterator iter=ident2fld.keySet().iterator();
        while (iter.hasNext()) { l=(String)iter.next();
          if ((v=(String)ident2fld.get(l))!=null && v.equals(x)) {
            if ((pos=l.indexOf("_"))>0) {
              sqName=l.substring(pos+1);
              sqName=upperFirst(sqName);
              l=l.substring(0, pos);
            }
            if (!lastScreen.equals(l)) {
              sb.append("\t<tr>").append(nl);
              sb.append("\t\t<td colspan=2 bgcolor=#339999><font color=#EAFFFF>").
                append(l).append("</font></td>").append(nl);
              sb.append("\t</tr>").append(nl);
              lastScreen=l;
            }
            break;
          }
        }
      }
      String z; 
      // The array form applies only when the result class really has array fields. z is the
      // uppercased array name, and later members of the same array are skipped through
      // alreadyDone.
      if (generateArray && output.size()>1 && 
          arrayResult.get(className)!=null &&
          (z=(String)ma.get(x))!=null) {
        z=upperFirst(z);
        if (alreadyDone.get(z)!=null) continue;
        alreadyDone.put(z, z);
      }
      else z=null;
      if (!displayEmptyFields) {
        if (className.equals("String"))
          buf.append("\t<%if (seeAll || (res!=null && res.length()>0)) {%>").append(nl);
        else if (z!=null)
          buf.append("\t<%if (seeAll || (res.get").append(z).
            append("()!=null && res.get").append(z).
            append("().length>0)) {%>").append(nl);
        else
          buf.append("\t<%if (seeAll || (res.get").append(s).
            append("()!=null && res.get").append(s).
            append("().length()>0)) {%>").append(nl);
      }
      buf.append("\t<tr height=40>").append(nl);
      buf.append("\t\t<th align=right width=20%>");
      // For array rows the label drops the index, so Fld.3 is shown as Fld.
      if (z!=null && sqName.indexOf(".")>0)
        buf.append(sqName.substring(0,sqName.indexOf(".")));
      else buf.append(sqName);
      buf.append("</th>").append(nl);
      buf.append("\t\t<td align=left>");
      if (!className.equals("String")) {
        if (z!=null) {
          buf.append(nl).append("\t\t\t<table>").append(nl);
          buf.append("\t\t\t\t<%for (int i=0; res.get").
            append(z).append("()!=null && i<res.get").
            append(z).append("().length; i++) {%>").append(nl);
          buf.append("\t\t\t\t<tr><td><%=res.get").append(z).append("()[i]%></td></tr>").append(nl);
          buf.append("\t\t\t\t<%}%>").append(nl);
          buf.append("\t\t\t</table>").append(nl);
          buf.append("\t\t");
        }
        else buf.append("&nbsp;<%=res.get").append(s).append("()%>");
      }
      else buf.append("&nbsp;<%=res%>");
      buf.append("</td>").append(nl);
      buf.append("\t</tr>").append(nl);
      if (!displayEmptyFields) buf.append("\t<%}%>").append(nl);
      if (sortDisplay && !displaySqName) map.put(s, buf.toString());
      else sb.append(buf.toString());
    }
    if (sortDisplay && !displaySqName) {
      Iterator iter=map.keySet().iterator();
      while (iter.hasNext()) { String l=(String)iter.next(); 
        String v=(String)map.get(l);
        sb.append(v);
      }
    }
    if (output.size()==0) 
      sb.append("\t<tr><td>This operation has no output data</td></tr>").append(nl);
    sb.append("</table>").append(nl);
    sb.append(nl);
    sb.append("<table width=80%><tr><td><a href=index.jsp>Index</a></td><td align=right><a href='javascript:history.go(-1)'>Back</a></td></tr></table>").append(nl);
    sb.append(nl);
    sb.append("</center>").append(nl);
    return sb.toString();
  }
  
  // Looks up a config property by name in four places, in order: the runtime connector's own
  // properties, its outbound properties, the ra.xml adapter properties, and the first connection
  // definition of the outbound adapter. The first match is returned as a String, and null means
  // the name was found nowhere. Failures while reaching the connection definition, such as a
  // missing outbound section, are swallowed.
  String getConfigValue(String label)
  {
    ConfigProperty[] cf;
    
    cf=rtConnector.getConfigProperty();
    for (int i=0; cf!=null && i<cf.length; i++) {
      if (label.equals(cf[i].getConfigPropertyName()))
        return cf[i].getConfigPropertyValue().toString();
    }
    
    cf=rtConnector.getOutboundConfigProperty().getConfigProperty();
    for (int i=0; cf!=null && i<cf.length; i++) {
      if (label.equals(cf[i].getConfigPropertyName()))
        return cf[i].getConfigPropertyValue().toString();
    }
    
    cf=ra.getConfigProperty();
    for (int i=0; cf!=null && i<cf.length; i++) {
      if (label.equals(cf[i].getConfigPropertyName()))
        return cf[i].getConfigPropertyValue().toString();
    }
    try  {
      cf=ra.getOutboundResourceadapter()
             .getConnectionDefinition()[0].getConfigProperty();
      for (int i=0; cf!=null && i<cf.length; i++) {
        if (label.equals(cf[i].getConfigPropertyName()))
          return cf[i].getConfigPropertyValue().toString();
      }
    }
    catch (Exception e) { }
    return null;
  }
  
  // Uppercases only the first character; null and empty strings pass through unchanged.
  public static String upperFirst(String s)
  {
    if (s==null || s.length()<1) return s;
    else return Character.toUpperCase(s.charAt(0))+s.substring(1);
  }
  
  // Lowercases the first character only for strings of at least two characters, so a one-letter
  // name keeps its case: Pay becomes pay, but P stays P.
  public static String lowerFirst(String s)
  {
    if (s==null || s.length()<2) return s;
    else return Character.toLowerCase(s.charAt(0))+s.substring(1);
  }

  // Returns the screen length of field fld in the first qualifier named s that has metadata, or 20
  // when there is no such qualifier or the field is absent from it. Only that first matching
  // qualifier is searched.
  private int getSize(ArrayList list, String s, String fld)
  {
    TerminalIndexedRecord tir;
    TerminalMetaData tmd;
    for (int i=0; i<list.size(); i++) {
      ScreenQualifier sq=(ScreenQualifier)list.get(i);
      if ((tir=(TerminalIndexedRecord)sq.getGridRecord())!=null &&
          (tmd=tir.getMetaData())!=null &&
          sq.getName().equals(s)) {
        for (int j=0; j<tmd.size(); j++) {
          if (fld.equals(tmd.getName(j))) {
            return tmd.getLength(j);
          }
        }
        break;
      }
    }
    return 20;
  }

  // Returns the mandatory flag of field fld in the first qualifier named s that has metadata, or
  // false when there is no such qualifier or the field is absent from it.
  private boolean isMandatory(ArrayList list, String s, String fld)
  {
    TerminalIndexedRecord tir;
    TerminalMetaData tmd;
    for (int i=0; i<list.size(); i++) {
      ScreenQualifier sq=(ScreenQualifier)list.get(i);
      if ((tir=(TerminalIndexedRecord)sq.getGridRecord())!=null &&
          (tmd=tir.getMetaData())!=null &&
          sq.getName().equals(s)) {
        for (int j=0; j<tmd.size(); j++) {
          if (fld.equals(tmd.getName(j))) {
            return tmd.getField(j).isMandatory();
          }
        }
        break;
      }
    }
    return false;
  }

  // Builds a JSP that browses stored print outputs through the bean bound at
  // java:comp/env/PrintBean_ plus cfName. Without a cdate parameter it lists the entries for the
  // Token parameter, each shown as a date with a view link and a Remove button. With cdate it
  // shows that entry's content, and a REMOVE parameter deletes the entry and falls back to the
  // list. Labels switch to French for French locales.
  String generateListPrintJsp(String cfName)
  {
    StringBuffer sb=new StringBuffer();
    sb.append("<html><body bgcolor=#4fb7c9>").append(nl);
    sb.append("<%@ page language=\"java\" import=\"java.util.*,java.text.*,java.rmi.*,javax.naming.*,javax.ejb.*,zenvizo.web2host.*\" %>").append(nl);
    sb.append("<%!").append(nl);
    // The generated escapeHtml replaces the five HTML-special characters with entities and returns
    // null for null; request values, entry content and error messages pass through it before
    // output.
    sb.append("\tprivate static String escapeHtml(String s) {").append(nl);
    sb.append("\t\tif (s==null) return null;").append(nl);
    sb.append("\t\tStringBuffer b=new StringBuffer(s.length());").append(nl);
    sb.append("\t\tfor (int i=0; i<s.length(); i++) {").append(nl);
    sb.append("\t\t\tchar c=s.charAt(i);").append(nl);
    sb.append("\t\t\tif (c=='<') b.append(\"&lt;\");").append(nl);
    sb.append("\t\t\telse if (c=='>') b.append(\"&gt;\");").append(nl);
    sb.append("\t\t\telse if (c=='&') b.append(\"&amp;\");").append(nl);
    sb.append("\t\t\telse if (c=='\"') b.append(\"&quot;\");").append(nl);
    sb.append("\t\t\telse if (c=='\\'') b.append(\"&#39;\");").append(nl);
    sb.append("\t\t\telse b.append(c);").append(nl);
    sb.append("\t\t}").append(nl);
    sb.append("\t\treturn b.toString();").append(nl);
    sb.append("\t}").append(nl);
    sb.append("%>").append(nl);
    sb.append("<%").append(nl);
    sb.append("\tSimpleDateFormat dateFormat=new SimpleDateFormat(\"dd/MM/yyyy HH:mm:ss\");").append(nl);
    sb.append("\tboolean fr=false;").append(nl);
    sb.append("\tif (Locale.FRENCH.equals(request.getLocale()) || Locale.FRANCE.equals(request.getLocale()))").append(nl);
    sb.append("\t\tfr=true;").append(nl);
    sb.append("\ttry {").append(nl);
    sb.append("\t\tString token=request.getParameter(\"Token\");").append(nl);
    sb.append("\t\tString cdate=request.getParameter(\"cdate\");").append(nl);
    sb.append("\t\tString remove=request.getParameter(\"REMOVE\");").append(nl);
    sb.append("\t\tContext ctx=new InitialContext();").append(nl);
    sb.append("\t\tPrintHome home=(PrintHome)ctx.lookup(\"java:comp/env/PrintBean_");
    sb.append(cfName);
    sb.append("\");").append(nl);
    sb.append("\t\tPrint ejb=(Print)home.create();").append(nl);
    sb.append("\t\tif (remove!=null) {").append(nl);
    sb.append("\t\t\tejb.delete(cdate);").append(nl);
    sb.append("\t\t\tcdate=null;").append(nl);
    sb.append("\t\t}").append(nl);
    sb.append("\t\tif (cdate==null) {").append(nl);
    sb.append("\t\t\tString list[]=ejb.list(token,null,null);").append(nl);
    sb.append("\t\t\t%><center><br><br><%").append(nl);
    sb.append("\t\t\t%><table border width=60%><%").append(nl);
    sb.append("\t\t\t%><tr bgcolor=#339999 height=50><th colspan=2><font color=#EAFFFF><%").append(nl);
    sb.append("\t\t\tif (fr) {").append(nl);
    sb.append("\t\t\t%>Liste des impressions<%").append(nl);
    sb.append("\t\t\t} else {").append(nl);
    sb.append("\t\t\t%>List of Printings<%").append(nl);
    sb.append("\t\t\t}").append(nl);
    sb.append("\t\t\t%></font></th></tr><%").append(nl);
    sb.append("\t\t\tfor (int i=0; list!=null && i<list.length; i++) {").append(nl);
    // Entry identifiers are parsed as epoch milliseconds; a non-numeric entry throws, and the
    // whole page then falls into the error branch.
    sb.append("\t\t\t\tlong l=Long.parseLong(list[i]);").append(nl);
    sb.append("\t\t\t\tString s=dateFormat.format(new java.util.Date(l));").append(nl);
    sb.append("%>").append(nl);
    sb.append("\t\t\t\t<tr height=40>").append(nl);
    sb.append("\t\t\t\t\t<td align=center><a href=\"listPrint.jsp?Token=<%=escapeHtml(token)%>&cdate=<%=escapeHtml(list[i])%>\"><%=escapeHtml(s)%></a></td>").append(nl);
    sb.append("\t\t\t\t\t<form>").append(nl);
    sb.append("\t\t\t\t\t<input type=hidden name=Token value=\"<%=escapeHtml(token)%>\">").append(nl);
    sb.append("\t\t\t\t\t<input type=hidden name=cdate value=\"<%=escapeHtml(list[i])%>\">").append(nl);
    sb.append("\t\t\t\t\t<td align=center>").append(nl);
    sb.append("\t\t\t\t\t\t<% if (fr) { %>").append(nl);
    sb.append("\t\t\t\t\t\t<input type=submit name=REMOVE value=Effacer>").append(nl);
    sb.append("\t\t\t\t\t\t<% } else { %>").append(nl);
    sb.append("\t\t\t\t\t\t<input type=submit name=REMOVE value=Remove>").append(nl);
    sb.append("\t\t\t\t\t\t<% } %>").append(nl);
    sb.append("\t\t\t\t\t</td>").append(nl);
    sb.append("\t\t\t\t\t</form>").append(nl);
    sb.append("\t\t\t\t</tr><%").append(nl);
    sb.append("\t\t\t}").append(nl);
    sb.append("\t\t\t%></table><%").append(nl);
    sb.append("\t\t\t%></center><%").append(nl);
    sb.append("\t\t}").append(nl);
    sb.append("\t\telse {").append(nl);
    sb.append("\t\t\tString txt=ejb.getContent(token,null,null,cdate);").append(nl);
    sb.append("\t\t\t%><pre><%").append(nl);
    sb.append("\t\t\t%><%=escapeHtml(txt)%><%").append(nl);
    sb.append("\t\t\t%></pre><%").append(nl);
    sb.append("\t\t\t%><a href='javascript:history.go(-1)'>Back</a><%").append(nl);
    sb.append("\t\t}").append(nl);
    sb.append("\t\tejb.remove();").append(nl);
    sb.append("\t} catch (Exception e) {").append(nl);
    sb.append("%>").append(nl);
    sb.append("\t\t<font size=5 color=red>").append(nl);
    sb.append("\t\t\tAn error occurs<br>").append(nl);
    sb.append("\t\t\t<%=escapeHtml(e.getMessage())%>").append(nl);
    sb.append("\t\t</font>").append(nl);
    sb.append("<%").append(nl);
    sb.append("\t}").append(nl);
    sb.append("%>").append(nl);
    sb.append("</center>").append(nl);
    sb.append("</body></html>").append(nl);
    return sb.toString();
  }
  
}
