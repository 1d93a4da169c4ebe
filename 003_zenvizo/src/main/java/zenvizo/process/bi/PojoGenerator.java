package zenvizo.process.bi;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import zenvizo.process.GenUtility;
import zenvizo.record.DelegateRec;
import zenvizo.record.DomMetaDataImpl;
import zenvizo.record.cci.DomData;
import zenvizo.record.cci.DomElement;
import zenvizo.record.cci.DomIndexedRecord;
import zenvizo.record.cci.DomMetaData;
import zenvizo.record.cci.DomRecord;
import zenvizo.server.deploy.runtime.ExternalConfig;
import zenvizo.tools.Javac5;
import zenvizo.util.ClassVersion;
import zenvizo.util.FileContent;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.types.FileSet;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import xdoclet.modules.hibernate.HibernateDocletTask;
import xdoclet.modules.hibernate.HibernateSubTask;
import xdoclet.template.TemplateEngine;

/**
 * <p>Description: Generates from a DomIndexedRecord object graph the POJO classes together with
 * their hibernate mappings. The output directory and the process name (or the package name)
 * should be set before calling process().
 *
 * The tree node names represent tables. A record may have the attributes:
 * <li> package: Overrides the package name of the generated classes
 * <li> table: The table the record is mapped to
 * <li> save-only: If "true" the generated merge method does nothing
 * <li> unique: If "true" a child record class extends UniqueRow
 * <li> association: (relevant only to a child record) 'one-to-one', 'one-to-many' or
 * 'many-to-many'. A many-to-many association gets an intersection table.
 *
 * The data fields may have the attributes:
 * <li> key: If "true" the field is part of the primary key. Several keys are mapped
 * to a generated composite id class
 * <li> type: The class of the data field, java.lang.String by default
 * <li> length: The length of the column
 * <li> index: If "true" an index is generated for this data field.
 * <li> unique: Copied into the unique constraint of the column.
 * <li> not-null: Copied into the not-null constraint of the column.
 * <p/>
 *
 */
@ClassVersion(date={"09/03/2011","07/02/2013","19/06/2015","30/05/2017"},reason={
        "Added the the index attribute for a column property"
        ,"Added support for blob strings with zenvizo.process.bi.StringBlobType"
    ,"Added the save-only attribute to generate the merge method to do nothing"
    ,"Added generation of xml for the bi message record. Added a static field _jb_table_name_ with the name of the table in which the pojo object is stored. Added PrameterRestrictio annotation for strings length."})
public class PojoGenerator {
    DomIndexedRecord record;
    String outputDir=".",packageName,processName;
    int defaultStringLength=64,defaultNumLength=7;
    List toCompile=new ArrayList(),hbmContent=new ArrayList();
    ExternalConfig restManagerConfig;
    int restServerPort;
    String []compErrors;

    public PojoGenerator(DomIndexedRecord rec) {
        record=rec;
        String pn=rec.getAttribute("package");
        if(pn!=null)
            setPackageName(pn);
    }
    
    /**
     * Sets the package name for all the generated java classes
     * @param s The package name
     */
    public void setPackageName(String s) {
        packageName=s;
    }
    /**
     * Retrieves the package name for all the generated java classes. When none is set it is
     * derived from the process name
     * @return String The package name
     */
    public String getPackageName() {
        if(packageName==null && processName!=null)
            packageName=GenUtility.toJavaName(processName);
        return packageName;
    }
    /**
     * Sets the process name. It is used as a prefix of the table names and, converted to a java name,
     * as the package name when none is set
     * @param s The process name
     */
    public void setProcessName(String s) {
        processName=s;
    }
    /**
     * Retrieves the process name
     * @return String The process name
     */
    public String getProcessName() {
        return processName;
    }
    /**
     * Sets the root output directory where all the files will be dumped. All the output is relative
     * to this directory
     * @param s The directory
     */
    public void setOutputDir(String s) {
        outputDir=s;
    }
    /**
     * Retrieves the output directory
     * @return String The output directory
     */
    public String getOutputDir() {
        return outputDir;
    }
    /**
     * Sets the default length of the database string columns. A pojo field may declare its length in which case
     * it takes precidence
     * @param i The length
     */
    public void setDefaultStringLength(int i) {
        defaultStringLength=i;
    }
    /**
     * Retrieves the default length of the database string columns
     * @return int The default string length
     */
    public int getDefaultStringLength() {
        return defaultStringLength;
    }
    /**
     * Sets the default length of the database number columns
     * @param i The length
     */
    public void setDefaultNumLength(int i) {
        defaultNumLength=i;
    }
    /**
     * Retrieves the default length of the database number columns
     * @return int The default number length
     */
    public int getDefaultNumLength() {
        return defaultNumLength;
    }
    /**
     * Generates the pojo java classes and the xml record, compiles the classes and then generates
     * the hibernate mappings.
     * @throws Exception If there are errors in generation
     */
    public void process() throws Exception {
        // When neither a package nor a process name is set, the package comes from the root
        // record's name.
        if(getPackageName()==null)
            packageName=GenUtility.toJavaName(record.getRecordName());
        // The order matters: the sources must exist and compile before xdoclet reads them, and the
        // content file lists names that were gathered while the beans were generated.
        generateBean(record,true);
        this.generateXmlRecord(record);
        compile(toCompile);
        generateHbm();
        generateHbmContent(record.getRecordName());
    }
    /**
     * Generates and saves all the pojo java class files involved with this DomIndexedRecord tree
     * @param record The root DomIndexedRecord being mapped to a database table. All parent/child members will
     * also be mapped to their own database table.
     * @param highest If true then this is the highest record node, the one being mapped to a database table.
     * It leads to members being added related to table generation
     * @throws IOException If there is an error accessing or creating the output directory
     */
    public void generateBean(DomIndexedRecord record,boolean highest) throws IOException {
        if(record==null)
            return;
        File dir=new File(outputDir);
        if(dir.exists()==false && dir.mkdirs()==false)
            throw new IOException("can't create "+outputDir+" directory");
        if(dir.isDirectory()==false)
            throw new IllegalArgumentException(outputDir+" is not a directory");
        File pkg=new File(outputDir,getPackageName().replace('.',File.separatorChar));
        pkg.mkdirs();
        int size=record.size();
        List keys=new ArrayList();
        final boolean saveOnly="true".equals(record.getAttribute("save-only"));
        for(int i=0;i<size;i++) {
            DomElement de=(DomElement)record.get(i);
            String key=de.getAttribute("key");
            if("true".equals(key))
                keys.add(de);
        }
        String compositeKeyClass=null;

        if(keys.size()>1)
            compositeKeyClass=generateCompositeId(pkg,keys,record.getRecordName());
        // The file name comes from upperFirst of the record name, and the same name is recorded
        // for the hbm content list, so the xdoclet output must be named after the class for the
        // content file to match.
        PrintWriter out=new PrintWriter(new FileOutputStream(new File(pkg,upperFirst(record.getRecordName())+".java")));
        hbmContent.add(upperFirst(record.getRecordName())+".hbm.xml");
        out.println("package "+getPackageName()+";");
        out.println();

        out.println("import java.util.Set;");
        out.println("import java.util.HashSet;");
        out.println();

    out.println("import com.fasterxml.jackson.annotation.JsonSetter;");
    out.println();

        out.println("import zenvizo.util.JavaElementTypeMeta;");
        out.println("import zenvizo.util.MethodInvisible;");
        out.println("import zenvizo.util.PropertyRestriction;");

        out.println("import zenvizo.process.bi.IdMark;");
        out.println();


        out.println("/**");
        out.println(" * A business entity class representing a "+record.getRecordName());
        String val=record.getAttribute("table");
        // Without a table attribute the table is the lower-cased record name, prefixed by the
        // lower-cased process name when one is set; the result also goes into the generated
        // _jb_table_name_ constant.
        if(val==null) {
            val=record.getRecordName().toLowerCase();
            if(processName!=null)
                val=processName.toLowerCase()+"_"+val;
        }
        out.println(" * @hibernate.class  table=\""+val+"\" dynamic-update=\"true\" select-before-update=\"true\"");
        out.println(" */");
        toCompile.add(outputDir+File.separator+getPackageName().replace('.',File.separatorChar)+File.separator+upperFirst(record.getRecordName())+".java");
        out.print("public class "+upperFirst(record.getRecordName()));
        if(highest)
            out.print(" extends zenvizo.process.bi.Pojo");
        else
        if("true".equals(record.getAttribute("unique")))
            out.print(" extends zenvizo.process.bi.UniqueRow");        
        out.println(" implements java.io.Serializable {");
        out.println("public static final String _jb_table_name_=\""+val+"\";");
        // With no key field a long surrogate id named "<record>_id" is declared, and with several
        // key fields the id has the generated composite class type. A single key field is itself
        // the id, so no extra field is declared.
        if(keys.size()==0)
            out.println("long "+lowerFirst(record.getRecordName())+"_id;");
        else
        if(keys.size()>1)
            out.println(compositeKeyClass+" "+lowerFirst(record.getRecordName())+"_id;");
        String parentAsso=record.getAttribute("association");
        String parent=null,parentTable=null;
        DomIndexedRecord parentRecord=null;
        List parentKeys=new ArrayList();
        // Setting inverse to "true" on every record means the inverse test below always passes, so
        // any non-root record with an association attribute gets a back reference to its parent.
        record.setAttribute("inverse","true");
        // The root record never gets a parent field, because highest is true only for the first
        // call from process().
        if(highest==false && parentAsso!=null && ("one-to-one".equals(parentAsso) || "true".equals(record.getAttribute("inverse")))) {
            // The child's association names the parent-to-child direction, so it is flipped for
            // the child side: one-to-many becomes many-to-one, and any value other than one-to-one
            // or one-to-many is treated as many-to-many.
            if("one-to-one".equals(parentAsso))
                parentAsso="one-to-one";
            else
            if("one-to-many".equals(parentAsso))
                parentAsso="many-to-one";
            else
                parentAsso="many-to-many";
            // The parent is found by walking up the raw DOM node, so a child record must still sit
            // inside its parent element in the tree.
            Node root=DelegateRec.getRaw(record);
            Element pn=(Element)root.getParentNode();
            parent=pn.getNodeName();
            parentRecord=DelegateRec.createIndexedRecord(pn);
            int psz=parentRecord.size();
            for(int i=0;i<psz;i++) {
                DomElement de=(DomElement)parentRecord.get(i);
                if("true".equals(de.getAttribute("key")))
                    parentKeys.add(de);
            }
            parentTable=pn.getAttribute("table");
            // An empty table attribute is treated like a missing one, so the derived name is used
            // instead.
            if(parentTable!=null && (parentTable.length()==0))
                parentTable=null;
            if(parentTable==null) {
                // A derived table name is the lower-cased node name with the lower-cased process
                // name and an underscore in front, e.g. process "SampleBI" and node "Order" give
                // "samplebi_order".
                parentTable=parent.toLowerCase();
                 if(processName!=null)
                    parentTable=processName.toLowerCase()+"_"+parentTable;
            }
            if("many-to-many".equals(parentAsso)) {
                out.println("Set "+lowerFirst(getJavaName(parent))+"=new HashSet();");
            } else
                out.println(upperFirst(parent)+" "+lowerFirst(getJavaName(parent))+";");        
        } else
            parentAsso=null;                                        //it is only a parent when set (generated) by the child record
        for(int i=0;i<size;i++) {
            // Nested records are told apart from data fields by instanceof DomRecord; type and
            // association are written back onto the element so the second pass over the fields
            // below can read them again.
            DomElement elem=record.getXml(i);
            String name=elem.getElementName();
            String type=elem.getAttribute("type"),asso=elem.getAttribute("association");
            String initialize="";
            if(elem instanceof DomRecord) {
                asso=elem.getAttribute("association");
                // A nested record without an association attribute is treated as one-to-one, which
                // gives a direct reference field typed by the child class.
                if(asso==null)
                    asso="one-to-one";
                if("one-to-one".equals(asso))                      //stored in a separate table with foreign key in original table
                    type=getPackageName()+"."+upperFirst(name);
                else if("many-to-many".equals(asso) || "one-to-many".equals(asso)) {
                    type="Set";
                    // One-to-many and many-to-many collections start as a BidirectionalSet tied to
                    // this object, with the lower-cased record name as the back-reference
                    // property.
                    initialize="=new zenvizo.process.bi.BidirectionalSet(this,"+"\""+lowerFirst(record.getRecordName())+"\")";
                } else {
                    type="Set";
                    initialize="=new HashSet()";
                }
                elem.setAttribute("type",type);
                elem.setAttribute("association",asso);
            } else if(asso!=null){
                type="Set";
                elem.setAttribute("type",type);
                initialize="=new HashSet()";
            } else if(type==null) {                                 //columns without a type are strings
                type="java.lang.String";
                elem.setAttribute("type",type);
            }
            else
            if("zenvizo.process.bi.StringBlobType".equals(type))
                type="java.lang.String";
            out.println(type+" "+lowerFirst(getJavaName(name))+initialize+";");
        }
		// Every generated class gets a timestamp mapped to the "cdate" column, and its getter
		// fills in the current time the first time it is read.
		out.println("java.util.Date timestamp;");
        out.println();
        out.println("	public "+upperFirst(record.getRecordName())+"() { }");
        out.println();

        // Accessors for the id are generated only for the surrogate or composite id; a single key
        // field gets its accessors from the field loop as an assigned id.
        if(keys.size()==0 || keys.size()>1) {
            String ktype="long";
            if(keys.size()>1)
                ktype=compositeKeyClass;
            if(keys.size()==0 || keys.size()>1)
                out.println("	@MethodInvisible(\"true\")");
	    String rn=record.getRecordName();
	    // A @JsonSetter with the exact name is added when the second character is upper case. For
	    // "aBc", the bean-derived property name would not match the element name, so this
	    // annotation restores it.
	    if((rn.length()>1) && Character.isUpperCase(rn.charAt(1)))
	        out.println("	@JsonSetter(\""+rn+"\")");
            out.println("	public void set"+upperFirst(rn)+"_id("+ktype+" x) { ");
            out.println("		"+lowerFirst(rn)+"_id=x;");
            // Only the root class extends Pojo, so only its setters mark the object as touched.
            if(highest)
                out.println("		touched=true;");
            out.println("	}");
            out.println("	/**");
            // Both branches emit the same native generator, so a one-to-one child still gets its
            // own generated id.
            if(keys.size()==0) {  //note that we cannot have both a unique id and a composite id
                if("one-to-one".equals(parentAsso)==false) {            //it is the parent in a many-to-one relationship
                    out.println("	 * @hibernate.id  generator-class=\"native\"");
                    out.println("	 */");
                    if(highest)
                        out.println("	@IdMark(\"generated\")");
                } else {                                                //it is the child in a many-to-one (one-to-one) relationship
                    out.println("	 * @hibernate.id  generator-class=\"native\"");
                    out.println("	 */");
                    if(highest)
                        out.println("	@IdMark(\"generated\")");
                }
            } else {
                out.println("	 * @hibernate.id  unsaved-value=\"any\"");
                out.println("	 */");
                if(highest)
                    out.println("	@IdMark(\"assigned\")");
            }
            if(keys.size()==0 || keys.size()>1)
                out.println("	@MethodInvisible(\"true\")");
            out.println("	public "+ktype+" get"+upperFirst(record.getRecordName())+"_id() { return "+lowerFirst(record.getRecordName())+"_id; }");
		}
        out.println("	@MethodInvisible(\"true\")");
		out.println("	public void setTimestamp(java.util.Date x) { timestamp=x; }");
		out.println("	/**");
		out.println("	 * @hibernate.property  column=\"cdate\"");
		out.println("	 */");
        out.println("	@MethodInvisible(\"true\")");
		out.println("	public java.util.Date getTimestamp() {");
		out.println("		if(timestamp==null)");
		out.println("			timestamp=new java.util.Date();");
		out.println("		return timestamp;");
		out.println("	}");
        if(parentAsso!=null) {      //it is the child in the relationship and we're writing the parent side
            out.println();
            if("many-to-many".equals(parentAsso)) {
                out.println("	@MethodInvisible(\"true\")");
                if((parent.length()>1) && Character.isUpperCase(parent.charAt(1)))
                    out.println("	@JsonSetter(\""+parent+"\")");
                out.println("	public void set"+upperFirst(parent)+"(Set x) {");
                out.println("		"+lowerFirst(getJavaName(parent))+"=x;");
                if(highest)
                    out.println("		touched=true;");
                out.println("	}");
                out.println("	/**");

                // For many-to-many the intersection table is "<parentTable>_<child table or
                // lower-cased name>". The parent side at line 641 builds it the same way, so both
                // ends map the same table as long as the child table attribute is the same in both
                // places; this side is marked inverse.
                val=record.getAttribute("table");
                if(val==null )
                    val=record.getRecordName().toLowerCase();
                val=parentTable+"_"+val;

                out.print("	 * @hibernate.set table=\""+val+"\" cascade=\"save-update\" inverse=\"true\"");
                out.println();

                // The foreign key columns follow the key count: "<record>_id" for a surrogate id,
                // the key field's name for one key, or one column per key for a composite id. The
                // parent's keys are used the same way for the other end.
                if(keys.size()==0)
                    out.println("	 * @hibernate.collection-key  column=\""+lowerFirst(record.getRecordName())+"_id\"");
                else
                if(keys.size()==1) {
                    DomElement de=(DomElement)keys.get(0);
                    out.println("	 * @hibernate.collection-key  column=\""+lowerFirst(de.getElementName())+"\"");
                } else {
                    out.println("	 * @hibernate.collection-key");
                    int sz=keys.size();
                    for(int j=0;j<sz;j++) {
                        DomElement de=(DomElement)keys.get(j);
                        out.println("	 * @hibernate.collection-key-column name=\""+lowerFirst(de.getElementName())+"\"");
                    }
                }
                if(parentKeys.size()==0)
                    out.println("	 * @hibernate.collection-many-to-many class=\""+getPackageName()+"."+upperFirst(parent)+"\" column=\""+lowerFirst(parent)+"_id\"");
                else
                if(parentKeys.size()==1) {
                    DomElement de=(DomElement)parentKeys.get(0);
                    out.println("	 * @hibernate.collection-many-to-many class=\""+getPackageName()+"."+upperFirst(parent)+"\" column=\""+lowerFirst(de.getElementName())+"\"");
                } else {
                    int sz=parentKeys.size();
                    out.println("	 * @hibernate.collection-many-to-many class=\""+getPackageName()+"."+upperFirst(parent)+"\"");
                    for(int j=0;j<sz;j++) {
                        DomElement de=(DomElement)parentKeys.get(j);
                        out.println("	 * @hibernate.column name=\""+lowerFirst(de.getElementName())+"\"");
                    }
                }
                out.println("	*/");
                out.println("	@MethodInvisible(\"true\")");
                out.println("	public Set get"+upperFirst(parent)+"() { return "+lowerFirst(getJavaName(parent))+"; }");
            } else
            if("many-to-one".equals(parentAsso)) {
                out.println("	@MethodInvisible(\"true\")");
                if((parent.length()>1) && Character.isUpperCase(parent.charAt(1)))
                    out.println("	@JsonSetter(\""+parent+"\")");
                out.println("	public void set"+upperFirst(parent)+"("+upperFirst(parent)+" x) {");
                out.println("		"+lowerFirst(getJavaName(parent))+"=x;");
                if(highest)
                    out.println("		touched=true;");
                out.println("	}");
                out.println("	/**");
                // The back reference to a one-to-many parent is a not-null many-to-one, so a child
                // row cannot be saved without its parent.
                if(parentKeys.size()==0 && "many-to-one".equals(parentAsso))
                    out.println("	 * @hibernate.many-to-one class=\""+getPackageName()+"."+upperFirst(parent)+"\" column=\""+lowerFirst(parent)+"_id\" table=\""+parentTable+"\" not-null=\"true\"");
                else
                if(parentKeys.size()==1 && "many-to-one".equals(parentAsso)) {
                    DomElement de=(DomElement)parentKeys.get(0);
                    out.print("	 * @hibernate.many-to-one class=\""+getPackageName()+"."+upperFirst(parent)+"\" column=\""+lowerFirst(de.getElementName())+"\" table=\""+parentTable+"\" not-null=\"true\"");
                    out.println();
                } else {
                    out.println("	 * @hibernate.many-to-one  class=\""+getPackageName()+"."+upperFirst(parent)+"\"");
                    int sz=parentKeys.size();
                    for(int j=0;j<sz;j++) {
                        DomElement de=(DomElement)parentKeys.get(j);
                        out.println("	 * @hibernate.column name=\""+lowerFirst(de.getElementName())+"\"");
                    }
                }
                out.println("	*/");
                out.println("	@MethodInvisible(\"true\")");
                out.println("	public "+upperFirst(parent)+" get"+upperFirst(parent)+"() { return "+lowerFirst(getJavaName(parent))+"; }");
            } else
            if("one-to-one".equals(parentAsso)) {
                out.println("	@MethodInvisible(\"true\")");
                if((parent.length()>1) && Character.isUpperCase(parent.charAt(1)))
                    out.println("	@JsonSetter(\""+parent+"\")");
                out.println("	public void set"+upperFirst(parent)+"("+upperFirst(parent)+" x) {");
                out.println("		"+lowerFirst(getJavaName(parent))+"=x;");
                if(highest)
                    out.println("		touched=true;");
                out.println("	}");
                out.println("	/**");
                    // For a one-to-one parent the mapping tag is written only when the parent has
                    // a composite key; otherwise the doc comment stays empty.
                    if(parentKeys.size()>1) {
                        out.println("	 * @hibernate.many-to-one  class=\""+getPackageName()+"."+upperFirst(parent)+"\"");
                        int sz=parentKeys.size();
                        for(int j=0;j<sz;j++) {
                            DomElement de=(DomElement)parentKeys.get(j);
                            out.println("	 * @hibernate.column name=\""+lowerFirst(de.getElementName())+"\"");
                        }
                    }
                out.println("	*/");
                out.println("	@MethodInvisible(\"true\")");
                out.println("	public "+upperFirst(parent)+" get"+upperFirst(parent)+"() { return "+lowerFirst(getJavaName(parent))+"; }");
            }
        }
        for(int i=0;i<record.size();i++) {
            DomElement elem=record.getXml(i);
            String name=elem.getElementName();
            String type=elem.getAttribute("type"),asso=elem.getAttribute("association");
            String key=elem.getAttribute("key");
            if("true".equals(key)==false)
                key=null;
            boolean inverse=true;

            out.println();
            if(elem instanceof DomRecord && ("one-to-one".equals(asso)==false))
                out.println("	@JavaElementTypeMeta(\""+getPackageName()+"."+upperFirst(name)+"\")");
            // beanType is what appears in the Java accessors, while type can still be
            // StringBlobType for the hibernate mapping; the flag below also keeps the blob out of
            // the length attribute.
            String beanType=("zenvizo.process.bi.StringBlobType".equals(type)? "java.lang.String":type);

            boolean stringBlobType=("zenvizo.process.bi.StringBlobType".equals(type));
            if(stringBlobType) {
                beanType="java.lang.String";
            }
            String restriction="";
            if(stringBlobType || "java.lang.String".equals(type) || type==null) {
                String len=elem.getAttribute("length");
                // Blob strings get a length restriction of 8192 unless the field sets its own
                // length, while other strings fall back to defaultStringLength.
                if(stringBlobType && (len==null))
                  len="8192";
                if(len==null)
                    len=""+defaultStringLength;
                StringBuilder sr=new StringBuilder();
                sr.append("@PropertyRestriction(type={\"length\"},");
                sr.append("value={\"").append(len).append("\"}) ");
                restriction=sr.toString();
            }
            // restriction is never null, so a non-string field writes just an indented blank line
            // here.
            if(restriction!=null)
                out.println("	"+restriction);

            if(name.length()>1 && Character.isUpperCase(name.charAt(1)))
                out.println("	@JsonSetter(\""+name+"\")");            
            out.println("	public void set"+upperFirst(name)+"("+beanType+" x) {");
            out.println("		"+lowerFirst(getJavaName(name))+"=x;");
            // With a composite id, each key setter also copies its value into the id object and
            // creates that object first if it is null, so the id always matches the key fields.
            if(key!=null && compositeKeyClass!=null) {      //can't have both a composite and a regular id for a table
                out.println("		if("+lowerFirst(record.getRecordName())+"_id==null)");
                out.println("			"+lowerFirst(record.getRecordName())+"_id=new "+upperFirst(record.getRecordName())+"Id();");
                out.println("		"+lowerFirst(record.getRecordName())+"_id.set"+upperFirst(name)+"(x);");
            }
            // Setting a one-to-one child also points the child back at this object, so the child
            // class must have a setter named after this record. A null argument would throw in the
            // generated code.
            if(elem instanceof DomRecord && ("one-to-one".equals(asso) && inverse)) {                                //link the child record back to this one
                out.println("		"+lowerFirst(getJavaName(name))+".set"+upperFirst(record.getRecordName())+"(this);");
            }
            if(highest)
                out.println("		touched=true;");
            out.println("	}");

            out.println("	/**");
            if(elem instanceof DomRecord==false) {
                if(type==null)
                    type="java.lang.String";
                if(key==null) {
                    out.print("	 * @hibernate.property type=\""+type+"\"");
                    // An indexed column gets an index named "<table>_<field>_idx", where the table
                    // is the table attribute or the lower-cased record name with no process
                    // prefix.
                    val=elem.getAttribute("index");
                    if("true".equals(val)) {
                        out.println();
                        out.println("	 * @hibernate.column name=\""+name+"\" ");
                        String tn=record.getAttribute("table");
                        if(tn==null)
                            tn=record.getRecordName().toLowerCase();
                        val=tn+"_"+name+"_idx";
                        out.print(" index=\""+val+"\"");
                    }
                    val=elem.getAttribute("length");
                    if(val==null && "java.lang.String".equals(type))
                        val=""+defaultStringLength;
                    // No length is written for blob columns, so the database column keeps its
                    // default size for that type.
                    if(val!=null && ("zenvizo.process.bi.StringBlobType".equals(type)==false))
                        out.print(" length=\""+val+"\"");
                    val=elem.getAttribute("not-null");
                    if(val!=null)
                        out.print(" not-null=\""+val+"\"");
                    val=elem.getAttribute("unique");
                    if(val!=null)
                        out.print(" unique=\""+val+"\"");
                    out.println("\n	 */");
                } else {
                    //the key field is the primary key of the table
                    if(compositeKeyClass==null) {   //can't have both composite and single keys for a table
                        // A single key field is an assigned id; its type is written only when it
                        // is not String.
                        out.print("	 * @hibernate.id  generator-class=\"assigned\"");
                        if("java.lang.String".equals(type)==false)
                            out.print(" type=\""+type+"\"");
                        val=elem.getAttribute("length");
                        if(val==null && "java.lang.String".equals(type))
                            val=""+defaultStringLength;
                        if(val!=null)
                            out.print(" length=\""+val+"\"");

                        out.println("\n	 */");
                        if(highest)
                            out.println("	@IdMark(\"assigned\")");
                    } else
                        out.println("\n	 */");
                }
            } else {
                // parentTable is reused here to hold this record's own table, which the
                // many-to-many intersection table name is built from.
                parentTable=record.getAttribute("table");
                if(parentTable==null) {
                    parentTable=record.getRecordName().toLowerCase();
                     if(processName!=null)
                         parentTable=processName.toLowerCase()+"_"+parentTable;
                }
                List subKeys=new ArrayList();
                DomIndexedRecord sub=(DomIndexedRecord)elem;
                int subSz=sub.size();
                for(int j=0;j<subSz;j++) {
                    DomElement de=(DomElement)sub.get(j);
                    if("true".equals(de.getAttribute("key")))
                        subKeys.add(de);
                }
                if("one-to-one".equals(asso)) {
                    String col=name;
                    if(subKeys.size()==0)
                        col=lowerFirst(col)+"_id";
                    else if(subKeys.size()==1) {
                        DomElement de=(DomElement)subKeys.get(0);
                        col=lowerFirst(de.getElementName());
                    }
                    if(subKeys.size()<=1)           //a single foreign key column
                        out.println("	 * @hibernate.many-to-one  class=\""+getPackageName()+"."+upperFirst(name)+"\" column=\""+lowerFirst(col)+"\" cascade=\"all\"");
                    else {
                        out.println("	 * @hibernate.many-to-one  class=\""+getPackageName()+"."+upperFirst(name)+"\" cascade=\"all\"");
                        int sz=subKeys.size();
                        for(int j=0;j<sz;j++) {
                            DomElement de=(DomElement)subKeys.get(j);
                            out.println("	 * @hibernate.column name=\""+lowerFirst(de.getElementName())+"\"");
                        }
                    }
                    out.println("	 */");
                    out.println("	@JavaElementTypeMeta(\""+getPackageName()+"."+upperFirst(name)+"\")");
                } else if("one-to-many".equals(asso)) {
                    val=elem.getAttribute("table");
                    if(val==null) {
                        val=name.toLowerCase();
                        if(processName!=null)
                             val=processName.toLowerCase()+"_"+val;
                    }
                    // A one-to-many set is always mapped as inverse, so the child's many-to-one
                    // back reference owns the foreign key column.
                    out.print("	 * @hibernate.set table=\""+val+"\" cascade=\"all\"");

                    //behave like it is always an inverse (because it is a one-to-many)
                    if(inverse)
                        out.println(" inverse=\"true\"");
                    else
                        out.println();

                    if(keys.size()==0)
                        out.println("	 * @hibernate.collection-key  column=\""+lowerFirst(record.getRecordName())+"_id\"");
                    else if(keys.size()==1) {
                        DomElement de=(DomElement)keys.get(0);
                        out.println("	 * @hibernate.collection-key  column=\""+lowerFirst(de.getElementName())+"\"");
                    } else {
                        out.println("	 * @hibernate.collection-key");
                        int sz=keys.size();
                        for(int j=0;j<sz;j++) {
                            DomElement de=(DomElement)keys.get(j);
                            out.println("	 * @hibernate.collection-key-column name=\""+lowerFirst(de.getElementName())+"\"");
                        }
                    }
                    String className=getPackageName()+"."+upperFirst(name);
                    out.println("	 * @hibernate.collection-one-to-many  class=\""+className+"\"");
                    out.println("	 */");
                    out.println("	@JavaElementTypeMeta(\""+getPackageName()+"."+upperFirst(name)+"\")");
                } else if("many-to-many".equals(asso)) {
                    val=name.toLowerCase();
                    String tn=elem.getAttribute("table");
                    if(tn==null)
                        tn=name.toLowerCase();
                    tn=parentTable+"_"+tn;

                    out.println("	 * @hibernate.set table=\""+tn+"\" cascade=\"save-update\"");
                    // The surrogate key column here is lower-cased in full, unlike the other
                    // collection keys, which only lower-case the first letter.
                    if(keys.size()==0)
                        out.println("	 * @hibernate.collection-key  column=\""+lowerFirst(record.getRecordName().toLowerCase())+"_id\"");
                    else
                    if(keys.size()==1) {
                        DomElement de=(DomElement)keys.get(0);
                        out.println("	 * @hibernate.collection-key  column=\""+lowerFirst(de.getElementName())+"\"");
                    } else {
                        out.println("	 * @hibernate.collection-key");
                        int sz=keys.size();
                        for(int j=0;j<sz;j++) {
                            DomElement de=(DomElement)keys.get(j);
                            out.println("	 * @hibernate.collection-key-column name=\""+lowerFirst(de.getElementName())+"\"");
                        }
                    }
                    String className=getPackageName()+"."+upperFirst(name);
                    sub.size();
                    if(subKeys.size()==0)
                        out.println("	 * @hibernate.collection-many-to-many class=\""+className+"\" column=\""+lowerFirst(name)+"_id\"");
                    else
                    if(subKeys.size()==1) {
                        DomElement de=(DomElement)subKeys.get(0);
                        out.println("	 * @hibernate.collection-many-to-many class=\""+className+"\" column=\""+lowerFirst(de.getElementName())+"\"");
                    } else {
                        out.println("	 * @hibernate.collection-many-to-many class=\""+className+"\"");
                    }
                    out.println("	 */");
                    out.println("	@JavaElementTypeMeta(\""+getPackageName()+"."+upperFirst(name)+"\")");
                }
            }
            // A collection getter swaps any plain Set it holds for a BidirectionalSet wrapper
            // built around the current contents, so sets assigned from outside still keep back
            // references.
            if("Set".equals(type)==false) {
                out.println("	public "+beanType+" get"+upperFirst(name)+"() { return "+lowerFirst(getJavaName(name))+"; }");
            } else {
                out.println("	public "+type+" get"+upperFirst(name)+"() {");
                out.println("		if("+lowerFirst(getJavaName(name))+"!=null && "+lowerFirst(getJavaName(name))+".getClass().equals(zenvizo.process.bi.BidirectionalSet.class)==false)");
                out.println("			"+lowerFirst(getJavaName(name))+"=new zenvizo.process.bi.BidirectionalSet(this,\""+lowerFirst(record.getRecordName())+"\", "+lowerFirst(getJavaName(name))+");");
                out.println("		return "+lowerFirst(getJavaName(name))+";");
                out.println("	}");
            }
            out.println();
        }
        out.println();
        if(highest) {
            out.println("	@MethodInvisible(\"true\")");
            out.println("	public void setTouched(boolean how) { touched=how; }");
            out.println("	@MethodInvisible(\"true\")");
            out.println("	public boolean getTouched() { return touched; }");
        }
        out.println();
        out.println("	@MethodInvisible(\"true\")");
        out.println("	public String toString() {");
        out.print("		return ");
        // toString lists the surrogate id first, then every field. The result ends with "+" after
        // the id line, so a record with no fields would produce code that does not compile.
        if(keys.size()==0)
            out.println("\""+lowerFirst(record.getRecordName())+"_id=\"+"+lowerFirst(record.getRecordName())+"_id+");
        for(int i=0;i<record.size();i++) {
            DomElement elem=record.getXml(i);
            String name=elem.getElementName();
            out.print("			\" "+lowerFirst(getJavaName(name))+"=\"+"+lowerFirst(getJavaName(name)));
            if(i<(record.size()-1))
                out.println("+");
            else
                out.println(";");
        }
        out.println("	}");
        // A save-only record overrides merge to return itself, so merging through the session
        // proxy does no work.
        if(saveOnly) {
            out.println("	public Object merge(zenvizo.process.bi.HibernateSessionProxy hibSess) {");
            out.println("		return this;");
            out.println("	}");
        }

        out.println("}");
        out.flush();
        out.close();
        //generate beans for all child records
        for(int i=0;i<record.size();i++) {
            DomElement elem=record.getXml(i);
            if(elem instanceof DomData)
                continue;
	    generateBean((DomIndexedRecord)elem,false);
        }
    }
    /**
     * Constructs the java file for CompositeId subclasses for a db table
     * @param pkg The package directory holding this file
     * @param keys The key fields of the table mapped to this class
     * @param parent The name of the record being mapped
     * @return The name of the class created
     * @throws IOException If there is a problem writing the java file
     */
    public String generateCompositeId(File pkg,List keys,String parent) throws IOException {
	// The composite id class is named "<Record>Id"; the key setters in the owning class construct
	// it by that name.
	String className=upperFirst(parent)+"Id";
	PrintWriter out=new PrintWriter(new FileOutputStream(new File(pkg,className+".java")));
	out.println("package "+getPackageName()+";");
	out.println();
	out.println("public class "+className+" extends zenvizo.process.bi.CompositeId\nimplements java.io.Serializable {");
	int size=keys.size();
	for(int i=0;i<size;i++) {
	    DomElement elem=(DomElement)keys.get(i);
            String name=elem.getElementName();
	    String type=elem.getAttribute("type");
	    if(type==null)
		type="java.lang.String";
	    out.println(type+" "+lowerFirst(getJavaName(name))+";");
	}
	out.println();
	for(int i=0;i<size;i++) {
	    DomElement elem=(DomElement)keys.get(i);
            String name=elem.getElementName();
	    String type=elem.getAttribute("type");
	    if(type==null)
		type="java.lang.String";
	    String val=elem.getAttribute("length");
	    if(val==null && "java.lang.String".equals(type))
		val=""+defaultStringLength;
	    boolean stringBlobType=("zenvizo.process.bi.StringBlobType".equals(type));
	    if(stringBlobType) {
		type="java.lang.String";
		// A blob key is forced to length 8192 whatever the length attribute says.
		val="8192";
	    }
	    String restriction="";
	    if("java.lang.String".equals(type)) {
		StringBuilder sr=new StringBuilder();
		sr.append("@PropertyRestriction(type={\"length\"},");
		sr.append("value={\"").append(val).append("\"}) ");
		restriction=sr.toString();
	    }
	    if(restriction!=null)
		out.println("	"+restriction);

	    if(name.length()>1 && Character.isUpperCase(name.charAt(1)))
	        out.println("	@JsonSetter(\""+name+"\")");
	    
	    out.println("	public void set"+upperFirst(name)+"("+type+" x) {");
	    out.println("		"+lowerFirst(getJavaName(name))+"=x;");
	    out.println("	}");
	    out.println("	/**");	
	    out.print("	 * @hibernate.property type=\""+type+"\"");
	    if(val!=null)
		out.print(" length=\""+val+"\"");
	    out.println();
	    out.println("	 */");
            String beanType=("zenvizo.process.bi.StringBlobType".equals(type)? "java.lang.String":type);
	    out.println("	public "+beanType+" get"+upperFirst(name)+"() { return "+lowerFirst(getJavaName(name))+"; }");
	    out.println();
	}
	// Equality and hash code go through toString of the id, which CompositeId is expected to build
	// from the key values.
	out.println("	public boolean equals(Object o) {");
	out.println("		if(o == null || o.getClass().equals(getClass())==false)");
	out.println("			return false;");
        out.println("		return toString().equals(o.toString());");
	out.println("	}");
	out.println("	public int hashCode() {");
	out.println("		return toString().hashCode();");
	out.println("	}");
	out.println("}");
	out.close();
	toCompile.add(outputDir+File.separator+getPackageName().replace('.',File.separatorChar)+File.separator+className+".java");
        return className;
    }
    /**
     * Writes the record as indented xml into the package directory of the generated classes.
     * @param record The BI record being worked
     * @throws IOException If there is a problem writing the xml file
     */
    private void generateXmlRecord(DomIndexedRecord record) throws IOException {
        if(record==null)
            return;
        File pkg=new File(outputDir,getPackageName().replace('.',File.separatorChar));     //should already be made
        PrintWriter out=new PrintWriter(new FileOutputStream(new File(pkg,upperFirst(record.getRecordName())+".xml")));
        DomMetaData md=record.getMetaData();
        if(md==null) {
            md=new DomMetaDataImpl();
            record.setMetaData(md);
        }
        // Indentation is switched on in the record's metadata, creating the metadata if it is
        // absent, so assemble() returns indented xml. The earlier setting is not restored.
        String previousIndent=(String)md.put("indent","true");
        md.put("initial-indent","");
        String xml=(String)record.assemble();
        out.println(xml);
        out.close();
    }
    /**
     * Compiles java files as they are collected
     * @param toCompile The list of java files to compile
     * @return boolean True if it was successful
     */
    public boolean compile(List toCompile) {
        boolean ret=true;
	try {
	    Javac5 javac=new Javac5();
	    // This cast requires the class to be loaded by a URLClassLoader. The parent's URLs come
	    // first on the classpath, then this loader's, then the output directory so the generated
	    // classes can see each other.
	    URLClassLoader cl=zenvizo.port.cxf.ServerGenerator.toURLClassLoader(getClass().getClassLoader());
            StringBuilder cp=new StringBuilder();
            if(cl.getParent() instanceof URLClassLoader) {
                URLClassLoader parent=(URLClassLoader)cl.getParent();
                URL urls[]=parent.getURLs();
                for(int i=0;i<urls.length;i++) {
                   if(i>0)
                       cp.append(File.pathSeparator);
                   // filePath drops the leading "file:" of each URL and decodes its escapes, e.g.
                   // "file:/my%20lib/a.jar" becomes "/my lib/a.jar".
                   cp.append(zenvizo.port.cxf.ServerGenerator.filePath(urls[i]));          //strips the "file:" prefix
                }
            }
	    URL urls[]=cl.getURLs();
	    for(int i=0;i<urls.length;i++) {
		cp.append(File.pathSeparator);
		cp.append(zenvizo.port.cxf.ServerGenerator.filePath(urls[i]));
	    }
	    cp.append(File.pathSeparator).append(outputDir);
	    javac.setClassPath(cp.toString());
	    // xdoclet reads the same classpath from this system property when it parses the sources
	    // later in generateHbm().
	    System.setProperty("xdoclet.class.path", cp.toString());
            compErrors=null;
            ArrayList<String> errList=new ArrayList();
	    int sz=toCompile.size();
	    for(int i=0;i<sz;i++) {
		String fileName=(String)toCompile.get(i);
		// Each file is compiled separately and every failure is collected, so one bad file does
		// not stop the rest. An IOException only prints a stack trace and still returns the
		// current result.
		if(javac.compile(fileName,null)==false && javac.getErrors()!=null) {
                    for(int j=0;j<javac.getErrors().length;j++) {
                        errList.add(javac.getErrors()[j]);
                        System.err.println(javac.getErrors()[j]);
                    }
                    ret=false;
                }
	    }
            if(errList.size()>0)
                compErrors=errList.toArray(new String[errList.size()]);
	} catch(IOException e) {
	    e.printStackTrace();
	}
        return ret;
    }
    /**
     * Retrieves the compilation errors after calling compile()
     * @return String[] The errors
     */
    public String[] getCompileErrors() {
        return compErrors;
    }
    /**
     * Runs xdoclet over the generated java sources to produce the hibernate mapping files
     * @throws Exception If there is an error
     */
    public void generateHbm() throws Exception {
        if(record==null)
            return;
        File dir=new File(outputDir);
        if(dir.exists()==false && dir.mkdirs()==false)
            throw new IOException("can't create "+outputDir+" directory");
        if(dir.isDirectory()==false)
            throw new IllegalArgumentException(outputDir+" is not a directory");
        Project project=new Project();
        HibernateDocletTask task=new HibernateDocletTask();
        task.setProject(project);
        project.init();
        task.setDestDir(dir);
        task.setExcludedTags("@version,@author,@todo");
        task.setForce(true);
        task.setVerbose(true);
        FileSet fs=new FileSet();
        fs.setDir(dir);
        // The fileset picks up every .java file in the package directory, including composite id
        // classes, and writes the hbm.xml files next to them for Hibernate 3.
        fs.setIncludes(getPackageName().replace('.','/')+"/*.java");
        task.addFileset(fs);
        HibernateSubTask hibernate=new HibernateSubTask();
        HibernateSubTask.HibernateVersion version=new HibernateSubTask.HibernateVersion();
        version.setValue("3.0");
        hibernate.setVersion(version);
        hibernate.setEngine(TemplateEngine.getEngineInstance());
        task.addSubTask(hibernate);
        task.init();
        task.execute();
    }
    /**
     * Writes the names of the generated hbm.xml files into a .content file in the package directory.
     * @param name The base name of the content file
     * @throws Exception If there is an error
     */
    public void generateHbmContent(String name) throws Exception {
        File pkg=new File(outputDir,getPackageName().replace('.',File.separatorChar));
        File cont=new File(pkg,name+".content");
        PrintWriter out=new PrintWriter(new FileOutputStream(cont));
        Iterator it=hbmContent.iterator();
        while(it.hasNext()) {
            String fn=(String)it.next();
            out.println(fn);
        }
        out.close();
    }
    /** This will convert a string to a legal java variable name
     * if the name is not a legal one.
     * @param s The name to check and convert of necessary
     * @return The parameter after replacing all illegal characters
     */
    public static String getJavaName(String s) {
        // Each illegal character is replaced everywhere it appears, e.g. "a-b c" becomes "a_b_c".
        // An empty string throws at charAt(0).
        for(int i=0;i<s.length();i++) {
            char c=s.charAt(i);
            if(Character.isJavaIdentifierPart(c)==false)
                s=s.replace(c,'_');
        }
        // A name starting with a character that cannot start an identifier gets an underscore
        // prefix, e.g. "1st" becomes "_1st".
        if(Character.isJavaIdentifierStart(s.charAt(0))==false)
            s='_'+s;
        return s;
    }
    /** This will force the first character of the name to an uppercase character
     * @param s The name to convert
     * @return The parameter with the first character uppercased
     */
    public static String upperFirst(String s) {
        // Strings shorter than two characters are returned unchanged, so a one-letter name keeps
        // its case.
        return ((s==null) || (s.length()<2))? s:(""+Character.toUpperCase(s.charAt(0))+s.substring(1));
    }
    /** This will force the first character of the name to a lowercase character
     * @param s The name to convert
     * @return The parameter with the first character lowercased
     */
    public static String lowerFirst(String s) {
        return ((s==null) || (s.length()<2))? s:(""+Character.toLowerCase(s.charAt(0))+s.substring(1));
    }
    /**
     *@param args The first parameter is the xml file name describing the structure of the generation
     */
    public static final void main(String args[])throws Throwable {
        String xml=new String(FileContent.getContent(args[0]));
        DomIndexedRecord rec=DelegateRec.createIndexedRecord();
        rec.parse(xml);
        PojoGenerator generator=new PojoGenerator(rec);
        
        String process="SampleBI";                    //used to disambiguate between processes. This is important for hibernate
        String output="/home/builder/0470/bin/SampleBI/bi";

        generator.setProcessName(process);
        generator.setOutputDir(output);

        generator.process();
    }
}
