/*
 * Generates the Java source of a transformer class from a TransformerDefinition, writes it as a
 * .java file under its package directory, and compiles it against a classpath built from a class
 * loader chain. generate() fills the sources and destinations maps, writes the class header,
 * constructor and transform(), then walks the mapping tree three times. addDeclare declares every
 * local variable at the top of _transform_, printMapping writes the body, and printMethod appends
 * conversion code. printMapping recurses through printSources, printDestination, printDataMapping,
 * printAssignNode and printSubTransform. These share the declared, declaredSize, consumed,
 * insuredCollections, loops and methods bookkeeping, so a name is declared once and a capacity is
 * insured once during a run.
 */
package zenvizo.transform;

import java.io.File;
import java.io.PrintWriter;
import java.lang.reflect.Array;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import zenvizo.convert.XMLJava;
import zenvizo.record.DomMappedRecordImpl;
import zenvizo.tools.Javac5;
import zenvizo.util.ClassVersion;
import zenvizo.util.DebuggedOutputStream;
import zenvizo.util.FileContent;
import zenvizo.util.StringUtility;

@ClassVersion(
        date = {"30/06/2009", "15/03/2010", "02/02/2011", "22/03/2011", "02/05/2011", "30/06/2011",
                "11/10/2011", "12/12/2011", "17/04/2012", "01/06/2012", "06/06/2012", "12/11/2013",
                "05/02/2014", "26/02/2014", "28/02/2014", "13/03/2015", "16/03/2015", "07/07/2016",
                "19/10/2016", "21/11/2016", "02/03/2017"},
        reason = {
                "Added byte[] and char[] types support for method parameters.",
                "Changed get() to getXml(key,true) to always return a Record even if the node is empty",
                "The dao Set type property didn't increase the collectioncapacity",
                "A loop on a root node (collection) when there was just 1 element didn't work as treated as a collection",
                "For Dao objects, fixed the collection set in looops, simple or consolidated",
                "In add declare out I just processed the first dst-xpath so for the other ones, the compilation failed with a symbol not found",
                "fixed : had bad index in generating sources types array",
                "collectionIn - bad mix between map.getIndex() and argIdx. Replaced with map.getIndex() only. demoConsoalidation, if EmpBean collectyion had the index 1, compilation error. falgged with Robin col",
                "in getObjectName(), for xml with namespaces added getPath(xml), marked Robin namespace",
                "added isConstantPrimitive() test so that primitive sources which are not constants are not dropped",
                "modified the capacity (marked Robin capacity) as it seems that capacity was always 1, changed Array.get() to getArrayElement() for debug traces",
                "In toJavaClass the dot is also replaced $ for xml records with tags containing dots",
                "Added formatConvertDefault to replace $ with . for inner classes (used by org.apache.xmlbeans",
                "When using a mapplet to a bean property, with an composed path (use/value) the target was bad - added a 26/02/2014 comment. (2) when setting on an array in a parent loop, the capacity, index where those of the parent end not 1, 0 and also the array variable was not set to null at the end of each loop",
                "Bug introduced with formatConvertDefault, it contained the ; and sometimes we needed an extra ) before. The target for setBeanValue-4 was computed with a substring(i and not substring(0",
                "Added generation of sourceId for eliminating at runtime the constants",
                "Moved isConstantPrimitive to TransUtility and added integer suffix name test. This allows to get rid of the tests in BaseTransformer.prepareArgs",
                "Made compile() static with a ClassLoader additional parameter, for external use",
                "When generating _newDestination_ the destination type was passed even for records",
                "Using Mapping.labelSeparator instead of : to allow processing XML records with namespace prefix",
                "When insuring capacity on a bean destination, if the loop was not donne on his immediate parent, the capacity must stay at 1. Added a test on initialTokens for this."
        }
)
public class TransformerGenerator {
    // Argument type codes set on each Argument from the "primitive@", "record@" or "bean@" prefix
    // of its declared type; getArgType returns them and the switches in printSources and
    // printDestination branch on them.
    static final int PRIMITIVE = 1;
    static final int RECORD = 2;
    static final int BEAN = 3;

    // Both map an argument name to an Argument holding its class, its position in the definition's
    // array and its type code. generate fills both before any mapping is printed, and every
    // getArg* lookup reads them, so no print method may run before generate has built them.
    HashMap sources, destinations;
    // Names of generated "consumedX" int counters already declared by addConsumedLine.
    // printDestination uses membership to choose a capacity of "consumedX+maxCount" or plain
    // maxCount, and resetConsumedLine only resets counters found here.
    List consumed = new ArrayList();
    // Names of generated locals (inN..., outN...) already emitted by addDeclare, so each is
    // declared once at the top of _transform_. printMapping also scans it to null out per-element
    // variables after a bean loop, and getParentTarget looks prefixes up in it.
    List declared = new ArrayList();
    // Generated "sz..." size variables already declared; the first emission is prefixed with "int
    // " and later ones are plain reassignments, because redeclaring a local in the same method
    // would make the generated class fail to compile.
    List declaredSize = new ArrayList();
    // Maps a generated target expression to the array index expression used for it, so the index
    // chosen on first use ("0" or a parent loop counter) is reused by later path segments.
    // printDestination may overwrite a bean entry with "consumed...+countN" when another loop
    // takes the same target over.
    HashMap loops = new HashMap();
    // Conversion code blocks already appended by printMethod, keyed by the code text, so identical
    // blocks shared by several mappings are written once.
    HashMap methods = new HashMap();
    // "outN..." variables for which an _insureCapacity_ call has been emitted, so the same
    // capacity is not insured twice; entries starting with a bean loop target are dropped when a
    // different loop reuses that target.
    List insuredCollections = new ArrayList();

    // Loader used to load bean argument classes; compile also walks its parent chain to collect
    // classpath entries.
    ClassLoader classLoader;

    private transient boolean debug;
    private transient boolean verbose;

    // When true (unless the definition asks for no reflection) bean reads and writes are emitted
    // as _getBeanValue_ and _setBeanValue_ calls; when false they are emitted as direct casts with
    // getX() and setX() calls, which need the bean classes at compile time.
    boolean reflection = true;

    // Full path of the .java file written by the last generate call.
    String transformerClass;

    private TransformerDefinition tdef;

    public void setDebug(boolean val) {
        debug = val;
    }

    public boolean getDebug() {
        return debug;
    }

    public void setVerbose(boolean val) {
        verbose = val;
    }

    public boolean getVerbose() {
        return verbose;
    }

    public String getTransformerClass() {
        return transformerClass;
    }

    // Returns the compiler's error lines, or null when the generated class compiled. Example: with
    // no class name, key "my-key", name "map" and path "gen", the class becomes usermap.MyKeyMap,
    // written to gen/usermap/MyKeyMap.java and compiled with gen/ and gen/usermap on the
    // classpath. The definition is stored in tdef and its class name is written back when derived.
    public String[] generate(TransformerDefinition def, String path, ClassLoader ucl) throws Exception {

        tdef = def;

        // Debug and verbose are also pushed into the static TransUtility state; only the debug
        // flag is switched off again after the source is written.
        setDebug(def.getDebug());
        setVerbose(def.getVerbose());
        TransUtility.setDebug(def.getDebug());
        TransUtility.setVerbose(def.getVerbose());

        reflection = !def.getNoReflection();

        // Without an explicit loader, bean argument classes are loaded through the loader of this
        // generator class.
        if (ucl == null) {
            classLoader = getClass().getClassLoader();
        } else {
            classLoader = ucl;
        }

        // The derived name is stored back in the definition so callers can find the generated
        // class afterwards; toJavaClass capitalises each "/", "-" or "@" separated part, so
        // "my-key" gives "MyKey".
        if (def.getTransformerClassName() == null) {
            StringBuffer sb = new StringBuffer("usermap.");
            sb.append(toJavaClass(def.getKey()));
            sb.append(toJavaClass(def.getName()));
            def.setTransformerClassName(sb.toString());
        }

        StringBuffer sb = new StringBuffer();
        if (path != null) {
            sb.append(path).append('/');
        }

        // Every dotted token except the last becomes a directory, joined with "/" and later turned
        // into the platform separator; "usermap.MyKeyMap" under "gen" gives "gen/usermap".
        StringTokenizer st = new StringTokenizer(def.getTransformerClassName(), ".");

        int nt = st.countTokens() - 1;
        for (int i = 0; i < nt; i++) {
            if (i > 0) {
                sb.append("/");
            }
            sb.append(st.nextToken());
        }

        // The last token is the simple class name, used for the file name, the class declaration
        // and the constructor.
        String name = st.nextToken(); // name now is the class name

        String packageName = null;
        // A name with no dot has nt equal to 0, so no package line is written and the file lands
        // directly in path.
        if (nt > 0) {
            packageName = def.getTransformerClassName().substring(0, def.getTransformerClassName().lastIndexOf("."));
        }

        path = sb.toString().replace('/', File.separatorChar);
        File file = new File(path);
        // The result of mkdirs is not checked; if the directory cannot be made, the failure shows
        // when the writer opens the file.
        file.mkdirs();

        sb = new StringBuffer(path);
        sb.append(File.separator).append(name).append(".java");

        transformerClass = sb.toString();

        if (debug) {
            System.err.println("FILE " + sb.toString());
        }

        String sourcePath = sb.toString();

        // The generated text goes to the file at sb; in debug mode System.err is also handed to
        // the stream, otherwise null.
        PrintWriter out = new PrintWriter(new DebuggedOutputStream(sb.toString(), debug ? System.err : null));

        if (packageName != null) {
            out.println("package " + packageName + ";");
            out.println();
        }

        // Imports of the generated class; the util import is only needed for the debug-only
        // printMessage constructor code.
        out.println("import java.util.*;");
        out.println("import java.lang.reflect.*;");
        out.println();

        out.println("import zenvizo.record.cci.*;");
        out.println("import zenvizo.transform.*;");
        if (debug) {
            out.println("import zenvizo.util.*;");
        }
        out.println();

        out.println("public class " + name + " extends BaseTransformer {");

        String[] types = def.getSourceType();
        String[] sn = def.getSource();

        boolean setTypes = true;

        int typesLen = 0;

        if (debug) System.err.println("CheckTypes all types " + types.length);

        for (int i = 0; i < types.length; i++) {
            if (types[i].startsWith("primitive@")) {
                if (debug) System.err.println("\t" + types[i] + " isConstant " + TransUtility.isConstantPrimitive(sn[i], def));
                if (TransUtility.isConstantPrimitive(sn[i], def)) {
                    continue;
                }
            } else if (debug) System.err.println("\t" + types[i]);

            typesLen++;
        }

        if (debug) System.err.println("CheckTypes non constant types " + typesLen);

        if (setTypes) {
            if (debug) System.err.println("SetTypes true, generating constructor");
            
            // The generated constructor stores every source name in sourceId and only the
            // non-constant types in sourceTypes; j is the compacted index, so sourceTypes[k] may
            // belong to a later source than sourceId[k].
            out.println(" public " + name + "() {");
            
            out.println("  sourceId=new String[" + sn.length + "];");
            for (int i = 0; i < sn.length; i++) {
                out.println("  sourceId[" + i + "]=\"" + sn[i] + "\";");
            }

            out.println("  sourceTypes=new String[" + typesLen + "];");
            int j = 0;
            for (int i = 0; i < types.length; i++) {
                if (types[i].startsWith("primitive@") && TransUtility.isConstantPrimitive(sn[i], def)) {
                    continue;
                }
                out.println("  sourceTypes[" + j++ + "]=\"" + types[i] + "\";");
            }
            if (debug) {
                out.println("  setDebug(true);");
                out.println("  if (getDebug())");
                out.println("    DomainProxyMapper.printMessage(\"" + packageName + "." + name + "\");");
            }
            out.println(" }");
            out.println();
        } else if (debug) {
            if (debug) System.err.println("debug true, generating constructor");
            
            out.println(" public " + name + "() {");
            out.println("  setDebug(true);");
            out.println("  if (getDebug())");
            out.println("    DomainProxyMapper.printMessage(\"" + packageName + "." + name + "\");");
            out.println(" }");
            out.println();
        }

        // The generated transform() prepares both arguments, runs _transform_, optionally calls a
        // post processor, then validates the output; any Throwable is rethrown as an
        // IllegalArgumentException whose cause is the original.
        out.println(" public Object transform(Object input, Object output) {");
        out.println("  try {");
        out.println("   _transform_(prepareArgs(input),prepareArgs(output));");
        // A post processor is only emitted when its class name is non-null and non-empty; the
        // generated code instantiates it by reflection on every transform call.
        if (def.getPostProcessor() != null && !"".equals(def.getPostProcessor())) {
            out.println("   PostProcessor proc=(PostProcessor) getClass().forName(\"" + def.getPostProcessor() + "\").newInstance();");
            out.println("   proc.postProcess(input,output);");
        }
        // The generated method returns the first element of the inherited output field whenever
        // the caller's object is not that same field.
        out.println("   if(output!=this.output)");
        out.println("    output=this.output[0];");
        out.println("   _validate_(output);");
        out.println("  } catch (Throwable x) {");
        out.println("   IllegalArgumentException iax=new IllegalArgumentException(x.toString());");
        out.println("   iax.initCause(x);");
        out.println("   throw iax;");
        out.println("  }");
        out.println("  return output;");
        out.println(" }");
        out.println();

        // The mapping tree roots; the loops below test it for null, so a definition with no
        // mappings still yields an empty _transform_.
        Mapping[] mapping = def.getMapping();

        if (getDebug()) {
            System.err.println(":::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::");

            for (int i = 0; i < mapping.length; i++) {
                System.err.println();
                System.err.println(mapping[i]);
            }
        }

        // preprocess mapping to get sources and destinations

        String[] targ = def.getSource();
        String[] targType = def.getSourceType();

        // Each source becomes an Argument keyed by its name; the key must match the names the
        // mappings use, because getArgIndex and getArgType look them up by that string.
        sources = new HashMap();
        for (int i = 0; i < targ.length; i++) {
            if (getDebug()) {
                System.err.println("SOURCE[" + i + "]:<" + targ[i] + ">");
            }
            
            out.println("// in  " + i + " - " + targ[i]);

            Class cls = null;
            int at = -1;
            if (targType[i].startsWith("bean@")) {

                String tt = targType[i].substring(5);
                // An object array type "[Lcom.x.A;" is cut to "com.x.A", loaded, and an empty
                // array of it gives the array class; other bean types are loaded as given.
                if (tt.startsWith("[L")) {
                    cls = Array.newInstance(classLoader.loadClass(tt.substring(2, tt.length() - 1)), 0).getClass();
                } else {
                    cls = classLoader.loadClass(targType[i].substring(5));
                }

                at = BEAN;
            } else if (targType[i].startsWith("record@")) {
                // Every record argument is modelled by DomMappedRecordImpl, whatever its record
                // name.
                cls = DomMappedRecordImpl.class;
                at = RECORD;

                // A "{...}" suffix is cut off so the map key is the bare name; a "{" at position 0
                // is kept because idx must be greater than 0.
                int idx = targ[i].indexOf("{");
                if (idx > 0) {
                    targ[i] = targ[i].substring(0, idx);
                }
            } else if (targType[i].startsWith("primitive@")) {
                // Primitive classes go through Class.forName on this class's own loader, not
                // through classLoader.
                cls = Class.forName(targType[i].substring(10));
                at = PRIMITIVE;

                int idx = targ[i].indexOf("{");
                if (idx > 0) {
                    targ[i] = targ[i].substring(0, idx);
                }
            }

            // The index is the argument's position in the definition, which the generated code
            // uses as source[index]; a repeated name replaces the earlier map entry.
            Argument arg = new Argument(targ[i], cls, i);
            arg.setArgType(at);
            sources.put(targ[i], arg);
        }

        targ = def.getDestination();
        targType = def.getDestinationType();

        // Destinations also accept byte[] ("[B") and char[] ("[C"), and keep their full type name
        // for _newDestination_; an unknown prefix leaves cls null and the destination is not
        // registered.
        destinations = new HashMap();
        for (int i = 0; i < targ.length; i++) {
            
            out.println("// out " + i + " - " + targ[i]);
            
            Class cls = null;
            int at = -1;

            if (targType[i].startsWith("bean@")) {
                String tt = targType[i].substring(5);
                if (tt.startsWith("[L")) {
                    cls = Array.newInstance(classLoader.loadClass(tt.substring(2, tt.length() - 1)), 0).getClass();
                } else if (tt.startsWith("[B")) {
                    cls = new byte[0].getClass();
                } else if (tt.startsWith("[C")) {
                    cls = new char[0].getClass();
                } else {
                    cls = classLoader.loadClass(targType[i].substring(5));
                }
                at = BEAN;
            } else if (targType[i].startsWith("record@")) {
                cls = DomMappedRecordImpl.class;
                at = RECORD;
            } else if (targType[i].startsWith("primitive@")) {
                cls = Class.forName(targType[i].substring(10));
                at = PRIMITIVE;
            }

            if (getDebug()) {
                System.err.println("DESTINATION " + i + ":" + targ[i] + " TYPE:" + targType[i] + " CLASS:" + cls);
            }

            if (cls != null) {
                Argument arg = new Argument(targ[i], cls, i);
                arg.setArgType(at);
                arg.setArgTypeName(targType[i]);
                destinations.put(targ[i], arg);
            }
        }

        // The $$BEGIN and $$END comment lines delimit the generated _transform_ method in the
        // output file.
        out.println("// $$BEGIN _transform_");
        out.println(" void _transform_(Object [] source, Object [] destination) throws Throwable {");

        int i = 0;
        try {

            // The declaration pass runs over the whole tree first, so every local is declared at
            // the top of _transform_ before any mapping code refers to it.
            for (; mapping != null && i < mapping.length; i++) {
                addDeclare(mapping[i], out, declared);
            }

            // The body pass; consumed counters, sizes and loops are emitted while walking each
            // root's subtree recursively.
            for (int i1 = 0; mapping != null && i1 < mapping.length; i1++) {
                printMapping(mapping[i1], out, "  ");
            }

            out.println(" }");
            
            out.println("// $$END _transform_");

            // Conversion code blocks are written as members after _transform_ and before the
            // class's closing brace.
            for (int i1 = 0; mapping != null && i1 < mapping.length; i1++) {
                printMethod(mapping[i1], out);
            }

            out.println("}");

        } finally {
            // The writer is closed even when generation throws, which leaves a partial source file
            // behind and skips compilation.
            out.close();
        }

        // Only the debug flag of TransUtility is reset; the verbose flag set at the start stays as
        // it was.
        TransUtility.setDebug(false);

        // path is now the package directory, which compile adds to the classpath together with its
        // parent.
        String[] errs = compile(path, sourcePath);

        if (debug) {
            System.err.println("FILE " + sb.toString());
        }

        return errs;
    }

    // Emits the code for one mapping and, through recursion, its children. A data mapping copies
    // values and returns after printDataMapping; a loop mapping emits a counting pre-loop, an
    // unbounded for loop whose body holds the children, and post-loop bookkeeping; any other node
    // runs a sub-transformer or assigns a whole node. The "End Mapping first/second/third"
    // comments in the output show which exit was taken.
    void printMapping(Mapping map, PrintWriter out, String indent) throws Exception {
        Map data = new HashMap();

        Mapping parent = map.getParent();

        if (getDebug()) {
            System.err.println("PRINT-MAPPING " + map.getName() + " --------------------------");
        }

        out.println(indent + "// Mapping " + map.getName() + " " + map.getIndex());

        // A root declares the consumed counters of its whole subtree; a child of a loop resets
        // them at each iteration unless it writes exactly the same destinations as the parent.
        if (parent == null) {
            addConsumedLine(map, out);
        } else if (parent.getLoop()) {
            if (!sameDestinations(map, parent)) {
                resetConsumedLine(map, out, indent);
            }
        }

        // Outside a loop the destination capacity is one element; a loop replaces it with its
        // generated maxLoopN variable.
        String maxCount = "1";
        String loopCount = null;

        // prepare srcRelXpath which contain xpath with constants
        // after an unescaped / for evaluation of the constant
        if (map.getDataMapping()) {

            // A "/" inside a constant would be taken as a path separator by the tokenizers in
            // printSources. Example: "a/{x/y}" gives constValue "{x/y}"; escapeChar replaces each
            // "/" and the final "}" with the lowest char code the constant lacks, and unescapeChar
            // later gives back "x/y". The rewritten entry is stored in the array returned by
            // getSrcRelXpath.
            String[] xpath = map.getSrcRelXpath();

            if (xpath != null) {
                for (int j = 0; j < xpath.length; j++) {

                    String constValue = null;

                    if ((xpath[j] != null) && (xpath[j].indexOf("{") != -1)) {
                        int sep = xpath[j].indexOf("{");
                        constValue = xpath[j].substring(sep);

                        // has a >1 property with unescaped /
                        if (constValue.indexOf("/") != -1) {
                            constValue = escapeChar(constValue, '/');
                            xpath[j] = xpath[j].substring(0, sep) + constValue;
                        }
                    }
                }
            }
        }

        // we first print the sources, the ones which are on the same level, them we the children if dataMapping
        printSources(data, map, out, indent);

        if (map.getDataMapping()) {

            // A root data mapping has no enclosing loop to size its destination, so it insures its
            // own capacity of one.
            if (parent == null) {
                printDestination(map, "1", out, indent);
            }

            // A bean destination with a nested relative path needs its intermediate objects
            // created before the leaf property can be set; a root may reach both calls, and
            // insuredCollections keeps the second from repeating an _insureCapacity_ line.
            if (getArgType(destinations, map.getDstRelName()[0]) == BEAN && map.getDstRelXpath()[0].indexOf('/') != -1) {
                printDestination(map, "1", out, indent);
            }

            printDataMapping(data, map, out, indent);

            out.println(indent + "// End Mapping first " + map.getName() + " " + map.getIndex());
            return;
        }

        if (map.getLoop()) {
            // N is the mapping index, so nested loops get distinct countN and maxLoopN variables.
            loopCount = "count" + map.getIndex();
            maxCount = "maxLoop" + map.getIndex();

            // the iterator name prefix is the actual argument name
            String[] name = map.getSrcRelName();
            String[] xpath = map.getSrcRelXpath();

            out.println(indent + "// count maximum number of loops");
            
            // The generated pre-loop raises maxLoopN while at least one source still has more
            // elements than maxLoopN; a "stopNoMore" source breaks as soon as its size is reached,
            // and a "[" behaviour counts as having elements whatever its size. Example: two plain
            // sources of sizes 3 and 5 give maxLoopN 5; with the first set to stopNoMore it stops
            // at 3.
            out.println(indent + "int " + maxCount + "=0;");
            out.println(indent + "if(collectionIn" + map.getIndex() + "==false) {");
            out.println(indent + " for( ; ; " + maxCount + "++) {");

            if (!map.getStopNoMore()) {
                out.println(indent + "  boolean set=false;");
            }

            String[] behave = map.getSrcBehaviour();

            for (int i = 0; i < name.length; i++) {
                int argIdx = getArgIndex(sources, name[i]);

                if ("stopNoMore".equals(behave[i])) {
                    String szname = getObjectName(name[i], xpath[i]);
                    out.println(indent + "  if(sz" + argIdx + szname + " <= " + maxCount + ")");
                    out.println(indent + "   break;");
                } else if (!map.getStopNoMore()) {
                    if (behave[i].startsWith("[")) {
                        out.println(indent + "  set=true;");
                    } else {
                        out.println(indent + "  if(sz" + argIdx + getObjectName(name[i], xpath[i]) + " > " + maxCount + ")");
                        out.println(indent + "   set=true;");
                    }
                }
            }

            if (!map.getStopNoMore()) {
                out.println(indent + "  if(set==false)");
                out.println(indent + "   break;");
            }

            out.println(indent + " }");
            out.println(indent + "}");
        }

        // The destination is sized to maxCount before the loop, so each iteration can write its
        // element by index.
        printDestination(map, maxCount, out, indent);

        boolean subTrans = map.getTransformer() != null;

        if (map.getLoop()) {
            boolean inBeanCollection = false;

            // The sub-transformer is created once before the loop and reused by every iteration.
            if (subTrans) {
                printSubTransformInit(map, out, indent);
            }

            // The loop has no condition; it ends only through the break statements generated
            // below.
            out.println(indent + "for(int " + loopCount + "=0 ; ; " + loopCount + "++) {");

            // When collectionInN is false, the loop runs maxLoopN times. When true, every
            // collection source is advanced with _getNext_ and an exhausted or null source adds to
            // nullIn, unless its behaviour starts with "[" or it is stopNoMore, which breaks at
            // once. Example: two sources both exhausted make nullIn 2, which equals the source
            // count and ends the loop.
            if (map.hasCollectionInput()) {
                String[] name = map.getSrcRelName();
                String[] behave = map.getSrcBehaviour();
                String[] xpath = map.getSrcXpath();

                out.println(indent + " if(collectionIn" + map.getIndex() + " == false) {");
                out.println(indent + "  if(" + loopCount + " == " + maxCount + ")");
                out.println(indent + "   break;");
                int argIdx = getArgIndex(sources, name[0]);
                
                out.println(indent + " }");
                out.println(indent + " else if(collectionIn" + map.getIndex() + ") {");
                out.println(indent + "  boolean insure=false;");
                out.println(indent + "  int nullIn=0;");
                for (int i = 0; i < name.length; i++) {
                    argIdx = getArgIndex(sources, name[i]);

                    if (map.isCollectionInput(i)) {
                        out.println(indent + "  if(source[" + argIdx + "]!=null && source[" + argIdx + "] instanceof java.util.Collection || collectionIn" + map.getIndex() + ") {");
                        out.println(indent + "   insure=true;");
                        out.println(indent + "   in" + argIdx + "=_getNext_(\"in" + argIdx + "\");");
                        out.println(indent + "  if(destination[0] instanceof java.util.Collection)");
                        out.println(indent + "   insure=true;");
                        out.println(indent + "   if(in" + argIdx + "==null)");

                        if ("stopNoMore".equals(behave[i])) {
                            out.println(indent + "    break;");
                        } else if (!behave[i].startsWith("[")) {
                            out.println(indent + "    nullIn++;");
                        }

                        out.println(indent + "  }");
                        out.println(indent + "  else if(source[" + argIdx + "]==null)");

                        if ("stopNoMore".equals(behave[i])) {
                            out.println(indent + "   break;");
                        } else if (!behave[i].startsWith("[")) {
                            out.println(indent + "   nullIn++;");
                        }
                        out.println(indent + "  else {");

                        out.println(indent + "   if(" + loopCount + ">=sz" + argIdx + ")");

                        if ("stopNoMore".equals(behave[i])) {
                            out.println(indent + "    break;");
                        } else if (!behave[i].startsWith("[")) {
                            out.println(indent + "    nullIn++;");
                        }

                        out.println(indent + "  }");
                    } else {
                        out.println(indent + "  if(" + loopCount + ">=sz" + argIdx + getObjectName(name[i], xpath[i]) + ")");

                        if ("stopNoMore".equals(behave[i])) {
                            out.println(indent + "  break;");
                        } else if (!behave[i].startsWith("[")) {
                            out.println(indent + "  nullIn++;");
                        }
                    }
                }

                // nullIn is compared with the number of source xpaths, so the loop only ends this
                // way when every non-"[" source is exhausted.
                out.println(indent + "  if(nullIn==" + map.getSrcXpath().length + ")");
                out.println(indent + "   break;");

                out.println(indent + "  if(insure)");

                // The first destination then grows one element per iteration, from countN to
                // countN+1. Example: destination path "orders/item" gives cur "item", target
                // out{idx}Orders, and an emitted line
                // out{idx}OrdersItem=_insureCapacity_(out{idx}Orders,"item",countN,countN+1).
                String dst = map.getDstRelName()[0];
                argIdx = getArgIndex(destinations, dst);
                String xp = map.getDstRelXpath()[0];
                String ins = "out" + argIdx + getObjectName(dst, xp);

                int slash = xp.indexOf("/");
                String cur = xp;

                if (slash != -1) {
                    cur = xp.substring(slash + 1);
                }

                out.print(indent + "   " + ins + "=_insureCapacity_(");

                int type = getArgType(destinations, dst);
                boolean containerArray = false;

                // Record paths always treat a nested parent as a container array, while for beans
                // the parent property's class is checked with reflection.
                if (type == RECORD) {
                    cur = toXmlTag(cur);

                    if (slash != -1) {
                        containerArray = true;
                    }
                } else if (slash != -1) {
                    // we test the target parent

                    Class sdClass = getArgClass(destinations, dst);
                    int ls = xp.lastIndexOf("/");

                    containerArray = getTargetClass(sdClass, xp.substring(0, ls)).isArray();
                }

                String target = "destination[0]";
                String par;

                if (slash != -1) { // the case when we fill an array inside an object
                    par = xp.substring(0, slash);
                    target = "out" + argIdx + getObjectName(dst, par);
                }

                // When the parent is an array, its element at index 0 receives the capacity call.
                if (!containerArray) {
                    out.print(target);
                } else {
                    out.print("_getArrayElement_(" + target + ",0)");
                }

                out.println(",\"" + cur + "\"," + loopCount + "," + loopCount + "+1);");
                out.println(indent + " }");

                if (debug) {
                    System.err.println("_insureCapacity_2(" + cur + "\"," + loopCount + "," + loopCount + "+1);");
                }
            } else {
                // Without collection input the loop is either iterator-driven, when TransUtility
                // finds the input is a bean collection, or count-driven up to maxLoopN.
                inBeanCollection = TransUtility.isInputBeanCollection(sources, map, null);

                if (inBeanCollection) {
                    inBeanCollection = true;
                    String[] xpath = map.getSrcXpath();
                    
                    // The iterator variable is named from the first absolute source xpath, and the
                    // loop ends at the first null returned by _getNext_.
                    out.println(indent + " in0" + toJavaClass(xpath[0]) + "=_getNext_(\"in0" + toJavaClass(xpath[0]) + "\");");

                    out.println(indent + " if(in0" + toJavaClass(xpath[0]) + "==null)");
                    out.println(indent + "  break;");
                } else {
                    out.println(indent + " if(" + loopCount + " == " + maxCount + ")");
                    out.println(indent + "  break;");
                }

                // Collection outputs get a fresh destination object per iteration, created from
                // the record name or the bean type name kept on the destination Argument.
                if (map.hasCollectionOutput()) {
                    String[] dstName = map.getDstName();

                    for (int i = 0; i < dstName.length; i++) {
                        if (map.isCollectionOutput(i)) {
                            int argIdx = getArgIndex(destinations, map.getDstRelName()[i]);

                            out.print(indent + " out" + argIdx + "=_newDestination_(\"");

                            if (dstName[i].startsWith("record")) {
                                out.print(dstName[i]);
                            } else { 
                                out.print(getArg(destinations, dstName[i]).getArgTypeName());
                            }

                            out.println("\"," + argIdx + ");");
                        }
                    }
                } else {
                    String[] name = map.getDstRelName();
                    String[] xpath = map.getDstRelXpath();

                    // For each non-empty destination that is a bean Collection property, or for
                    // every destination when the input is a bean collection, an _insureCapacity_
                    // line grows the destination inside the loop.
                    for (int j = 0; j < xpath.length; j++) {
                        if ("".equals(map.getDstXpath()[j])) {
                            continue;
                        }

                        int type = getArgType(destinations, name[j]);
                        boolean collection = false;

                        if (type == BEAN) {
                            Class sdClass = getArgClass(destinations, name[j]);
                            Class tc = getTargetClass(sdClass, xpath[j]);

                            collection = Collection.class.isAssignableFrom(tc);
                        }

                        if (collection || inBeanCollection) {
                            int argIdx = getArgIndex(destinations, name[j]);

                            String target = null;
                            String realPath = xpath[j];

                            StringTokenizer st = new StringTokenizer(xpath[j], "/");
                            int tokens = st.countTokens();

                            // A name containing ";" depends on a parent node, so the target is the
                            // parent's outN variable: the bare one when the parent writes a
                            // collection, a path variable otherwise.
                            if (parent != null && ((name[j]).indexOf(";") != -1)) {
                                if (isParentOutputCollection(parent, map.getDstName()[j])) {
                                    target = "out" + argIdx;
                                } else if (tokens > 0) {
                                    if (!inBeanCollection) {
                                        target = "out" + argIdx + getObjectName(name[j], null);
                                    } else {
                                        int slash = xpath[j].lastIndexOf("/");
                                        String rp = null;

                                        if (slash > 0) { // note slash 0 is a collection property (/collectionName) which does not have a nested path
                                            realPath = xpath[j].substring(slash + 1);
                                            rp = xpath[j].substring(0, slash);
                                        }

                                        target = "out" + argIdx + getObjectName(name[j], rp);
                                    }
                                } else {
                                    String pn = name[j].substring(0, name[j].lastIndexOf("/"));

                                    target = "out" + argIdx + toJavaClass(getPath(pn));
                                }
                            } else if (inBeanCollection && (tokens != 1)) {
                                if (tokens > 0) {
                                    int slash = xpath[j].lastIndexOf("/");
                                    String rp = xpath[j];

                                    if (slash > 0) { // note slash 0 is a collection property (/collectionName) which does not have a nested path
                                        realPath = xpath[j].substring(slash + 1);
                                        rp = xpath[j].substring(0, slash);
                                    }

                                    target = "out" + argIdx + getObjectName(name[j], rp);
                                } else {
                                    String pn = name[j].substring(0, name[j].lastIndexOf("/"));

                                    target = "out" + argIdx + toJavaClass(getPath(pn));
                                }
                            } else if (!isParentOutputCollection(parent, map.getDstName()[j])) {
                                target = "destination[" + argIdx + "]";
                            } else {
                                target = "out" + argIdx;
                            }

                            // With a bean collection input the element count is unknown in
                            // advance, so capacity grows to consumedX+1 each iteration; otherwise
                            // it is maxLoopN, for example "maxLoop4" with start index "count4".
                            String padLimit = null;

                            if (inBeanCollection) { // produce an array
                                padLimit = "consumed" + getObjectName(map.getDstName()[j], map.getDstXpath()[j]) + "+1";
                            } else {
                                padLimit = "maxLoop" + map.getIndex();
                            }

                            String ins = "out" + argIdx + getObjectName(name[j], xpath[j]);

                            out.print(indent + " " + ins + "=_insureCapacity_(");

                            // realPath differs from xpath[j] by reference only when it was cut to
                            // its last segment above; then, or under a parent, a record target is
                            // reached through the parent loop's element or element 0.
                            if ((type == RECORD) && ((parent != null) || (realPath != xpath[j]))) {
                                out.print("_getArrayElement_(");
                            }
                            out.print(target);

                            if ((type == RECORD) && ((parent != null) || (realPath != xpath[j]))) {
                                if ((parent != null) && parent.getLoop()) {
                                    out.print(",count" + parent.getIndex() + ")");
                                } else {
                                    out.print(",0)");
                                }
                            }

                            String startIdx = "0";

                            if (padLimit.startsWith("maxLoop")) {
                                startIdx = "count" + padLimit.substring("maxLoop".length());
                            }

                            out.println(",\"" + realPath + "\"," + startIdx + "," + padLimit + ");");

                            if (debug) {
                                System.err.println("_insureCapacity_3(" + target + ",\"" + realPath + "\"," + startIdx + "," + padLimit + "); inBeanCollection " + inBeanCollection);
                            }
                        }
                    }
                }
            }

            // The sub-transformer runs once per iteration with the current source and destination
            // values.
            if (subTrans) {
                printSubTransform(map, out, indent + " ");
            }

            Mapping[][] next = map.getNext();

            if ((next == null) && !subTrans) {
                if (getDebug()) {
                    System.err.println("END-PRINT-MAPPING " + map.getName() + " --------------------------");
                }
                
                out.println(indent + "// End Mapping second " + map.getName() + " " + map.getIndex());
                return;
            }

            // Children are emitted inside the loop body one indent deeper; with a sub-transformer
            // they are not printed, since it handles the whole node.
            if (!subTrans) {
                for (int i = 0; i < next.length; i++) {
                    for (int j = 0; j < next[i].length; j++) {
                        printMapping(next[i][j], out, indent + " ");
                    }
                }
            }

            // With iterator-driven input, the consumed counter advances by one per element taken.
            if (inBeanCollection) {
                out.println(indent + " consumed" + getObjectName(map.getDstName()[0], map.getDstXpath()[0]) + "+=1;");
            }

            if (map.getLoop() && !map.getConsolidate() && map.getDstName()[0].startsWith("bean@")) {
                // we preset the list elements to null, so that it does not try to set the properties
                // of an already existing list element

                String loopVar = "out0" + getObjectName(map.getDstName()[0], map.getDstXpath()[0]);

                // Example: loopVar "out0Items" clears a declared "out0ItemsName" but not
                // "out0Items" itself, so the next iteration creates new child objects.
                for (int i = 0; i < declared.size(); i++) {
                    String decl = (String) declared.get(i);

                    if (!decl.equals(loopVar) && decl.startsWith(loopVar)) {
                        out.println(indent + " " + decl + "=null;");
                    }
                }
            }

            out.println(indent + "}");

            // After the loop, iterator instances of child data mappings that call a method are
            // dropped. The method text is cut at "(" and a leading "_" removed, so
            // "_toUpper(String)" removes the key "toUpper".
            for (int i = 0; i < next.length; i++) {
                for (int j = 0; j < next[i].length; j++) {
                    if (next[i][j].getDataMapping() && next[i][j].getMethod() != null) {
                        String mt = next[i][j].getMethod();
                        int brack = mt.indexOf("(");

                        if (brack > 0) {
                            mt = mt.substring(0, brack);
                        }

                        if (mt.charAt(0) == '_') {
                            mt = mt.substring(1);
                        }

                        out.println(indent + "getIterInstances().remove(\"" + mt + "\");");
                    }
                }
            }

            String[] dx = map.getDstXpath();

            // After a count-driven loop, each consumed counter advances by maxLoopN so a later
            // loop on the same destination appends. Example: a loop writing 3 elements leaves
            // consumedX at 3, and the next loop's capacity becomes consumedX+maxLoopM.
            for (int i = 0; !inBeanCollection && i < dx.length; i++) {
                if (!"".equals(dx[i])) {
                    out.println(indent + "consumed" + getObjectName(map.getDstName()[i], dx[i]) + "+=" + maxCount + ";");
                }
            }
        } else {
            // A non-loop node with a sub-transformer creates and runs it in place.
            if (subTrans) {
                printSubTransformInit(map, out, indent);
                printSubTransform(map, out, indent);
            } else {
                // before assigning nodes, be sure that it is not an intermediary node
                boolean hasNext = false;

                if (map.getNext() != null) {
                    Mapping[][] next = map.getNext();

                    for (int i = 0; i < next.length; i++) {
                        if (next[i] == null) {
                            continue;
                        }

                        for (int j = 0; j < next[i].length; j++) {
                            if (next[i][j] == null) {
                                continue;
                            }

                            hasNext = true;
                            break;
                        }

                        if (hasNext) {
                            break;
                        }
                    }
                }

                // Only a node without any non-null child copies its source node into the
                // destination; an intermediate node leaves its children to fill it.
                if (!hasNext) {
                    printAssignNode(map, out, indent);
                }
            }
        }

        if (getDebug()) {
            System.err.println("END-PRINT-MAPPING " + map.getName() + " --------------------------");
        }

        out.println(indent + "// End Mapping third " + map.getName() + " " + map.getIndex());
    }

    // stores in data the generated expressions for the sources
    void printSources(Map data, Mapping map, PrintWriter out, String indent) throws Exception {
        HashMap got = new HashMap();

        Mapping parent = map.getParent();

        String name[] = map.getSrcRelName();

        String absName[] = map.getSrcName();

        if (name == null) {
            return;
        }

        String[] xpath = map.getSrcRelXpath();

        String[] absXpath = map.getSrcXpath();

        // Counter name of the enclosing loop, or null outside a loop; used as the first index into
        // an array source.
        String parentLoopCount = getParentLoopCount(map, parent);

        // collectionInN is declared only for loops; it starts true for a root loop whose first
        // source xpath is blank, meaning the input itself is the collection.
        if (map.getLoop()) {
            if (debug) {
                System.err.println("Source loop absXpath [" + absXpath[0] + "] parent " + parent + " mapIdx " + map.getIndex());
            }

            // if the parent loop is on a collection, like /* then the input is this way, on the first source element
            if ((parent == null) && (absXpath[0].trim().length() == 0)) {
                out.println(indent + "boolean collectionIn" + map.getIndex() + "=true;");
            } else {
                out.println(indent + "boolean collectionIn" + map.getIndex() + "=false;");
            }
        }

        for (int j = 0; j < name.length; j++) {
            int argIdx = getArgIndex(sources, name[j]);

            // Null xpaths produce no code and no data entry.
            if (xpath[j] != null) {
                // An alien path "deb#fin" names a node read by an ancestor mapping. In a data
                // mapping, if the parent already holds that value as a leaf (or deb equals fin),
                // the data entry points at the parent's variable and no code is emitted. Example:
                // fin "person@id" drops the attribute part and gives "in0Person".
                if (isAlien(absXpath[j])) {
                    int sharp = absXpath[j].indexOf("#");
                    String deb = absXpath[j].substring(0, sharp);
                    String fin = absXpath[j].substring(sharp + 1);

                    String dname = null;

                    if (map.getDataMapping() && (parent != null)) {
                        boolean leaf = false;

                        int pi = parent.getSrcParent(absName[j], fin);

                        if (pi != -1) {
                            leaf = parent.getSrcLeaf()[pi];
                        }

                        if ((!leaf || (pi == -1)) && deb.equals(fin)) { // cannot search >1 parents after loops- it can mess up things
                            // it may be a leaf set on the parent
                            if (pi != -1) {
                                parent.getSrcLeaf()[pi] = true;
                            }

                            leaf = true;
                        }

                        if (leaf) {
                            int at = fin.indexOf("@");

                            if (at == -1) {
                                dname = "in" + argIdx + getObjectName(fin, null);
                            } else {
                                dname = "in" + argIdx + getObjectName(fin.substring(0, at), null);
                            }

                            data.put(getSrcLabel(map, j), dname);
                            continue;
                        }
                    }
                } else if (absXpath[j].startsWith("/")) {
                    continue;
                }

                int type = getArgType(sources, name[j]);

                Class sdClass = getArgClass(sources, name[j]);
                String cast = sdClass.getName();

                boolean attribute = xpath[j].indexOf("@") != -1;

                StringTokenizer st = null;
                boolean leaf = map.getSrcLeaf()[j];

                // A leaf path is split only on "/", so "a/b@c" gives "a" and "b@c"; otherwise "/@"
                // is used and gives "a", "b" and "c", with the "@" restored later for records.
                if (leaf) {
                    st = new StringTokenizer(xpath[j], "/");
                } else {
                    st = new StringTokenizer(xpath[j], "/@");
                }

                int tokens = st.countTokens();

                StringBuffer sb = new StringBuffer();

                String target = null;

                if (getDebug()) {
                    System.err.println("PROCESS " + name[j] + " path [" + xpath[j] + "] count " + tokens + " sdClass " + sdClass + " map " + map.getIndex() + " (" + map.getName() + ") ");

                    if (parent != null) {
                        System.err.println("\tPARENT " + parent.getIndex() + " (" + parent.getName() + ") ");
                    } else {
                        System.err.println("\tPARENT null, root element");
                    }
                }

                // A root reads source[N]. A child on a single segment reads inN when the parent
                // iterates that source as a collection, else source[N]. An alien path uses the
                // ancestor found by findSourceParent. A name with ";" reads the parent's path
                // variable.
                if (parent == null) {
                    target = "source[" + argIdx + "]";
                } else if ((absXpath[j] != null) && (absXpath[j].length() > 0) && (absXpath[j].indexOf("/") == -1) && (absXpath[j].indexOf("@") == -1)) {
                    if (isParentInputCollection(parent, map.getSrcName()[j])) {
                        target = "in" + argIdx;
                    } else {
                        target = "source[" + argIdx + "]";
                    }
                } else if (isAlien(absXpath[j])) { // we search a parent of the parent which contains the source
                    Mapping sp = findSourceParent(map, j);

                    // if the source is a constant or a leaf we do not use an iterator
                    if (sp == null) {
                        target = "source[" + argIdx + "]";
                    } else if (isParentInputCollection(parent, map.getSrcName()[j])) {
                        target = "in" + argIdx;
                    } else { // using ; as separator, all right, no problem with name separator
                        target = "in" + argIdx + getObjectName(name[j], null);
                    }
                } else if (isParentInputCollection(parent, map.getSrcName()[j])) {
                    target = "in" + argIdx;
                } else if (name[j].indexOf(";") != -1) { // a dependency to a parent - data to process in intermedaite node
                    target = "in" + argIdx + getObjectName(name[j], null);
                } else {
                    target = "source[" + argIdx + "]";
                }

                if (debug) {
                    System.err.println("TARGET " + target);
                }

                String res = null;

                // The first segment indexes into the source only when the source class is an array
                // and the target is not the per-element iterator variable.
                boolean containerArray = !target.equals("in" + argIdx) && isArgClassArray(sources, name[j]);

                boolean beanCollection = false;

                int tokenNum = 0;
                // Each pass extends sb by one segment, sets res to the variable suffix, and makes
                // the next target the previous level's variable. Example: "order/lines" on bean
                // source 0 reads in0Order from source[0], then in0OrderLines from in0Order.
                while (st.hasMoreTokens()) {
                    beanCollection = false;

                    String cur = null;

                    String lastCur = sb.toString();

                    if (sb.length() > 0) {
                        sb.append("/");
                    }

                    cur = st.nextToken();
                    sb.append(cur);

                    String oldRes = res;

                    if (debug) {
                        System.err.println("CUR " + cur + " data " + map.getDataMapping() + " more " + st.hasMoreTokens());
                    }

                    // A primitive has no path variable, and a path holding a constant keeps the
                    // whole xpath, so the switch below sees the "{".
                    if (type == PRIMITIVE) {
                        res = "";
                    } else if (xpath[j].indexOf("{") == -1) {
                        res = getObjectName(name[j], sb.toString());
                    } else {
                        res = xpath[j];
                    }

                    if (oldRes != null) {
                        target = "in" + argIdx + oldRes;
                    }

                    // An explicit "[n]" on the current segment fixes the index, so "lines[2]"
                    // gives 2; otherwise an array container reuses the index stored in loops for
                    // the target.
                    int index = getIndex(sb.toString());
                    String arrayIndex = null;
                    boolean array = false; // the array is the element we are going to return

                    if (type == RECORD) {
                        array = true;
                    } else {
                        Class tc = getTargetClass(sdClass, sb.toString());
                        if (tc != null) {
                            array = tc.isArray();
                        }
                    }

                    if (index == -1) {
                        if (containerArray) {
                            arrayIndex = (String) loops.get(target);

                            if (arrayIndex == null) {
                                index = 0;
                                arrayIndex = "0";

                                // On first use the index is 0, or the parent loop counter for the
                                // first segment, such as "count3"; storing it makes later reads of
                                // the same target agree.
                                if (parentLoopCount != null && tokenNum == 0) {
                                    arrayIndex = parentLoopCount;
                                }

                                loops.put(target, arrayIndex);
                            }
                        }
                    } else {
                        arrayIndex = Integer.toString(index);
                    }

                    if (debug) {
                        System.err.println("SRC map " + map.getIndex() + " (" + map.getName() + ") " + target + " name " + name[j] + " on " + getObjectName(name[j], null) +
                                " RES [" + res + "]" + " CAST " + cast + " index " + index + " arrayIdx " + arrayIndex +
                                " array " + array + " container-array " + containerArray +
                                " isArgClassArray " + isArgClassArray(sources, name[j]) + " parent-loop " + parentLoopCount + " current path-elem " + cur + " type " + type);
                    }

                    switch (type) {
                        case BEAN:
                            // A constant becomes a Java string literal in data: unescapeChar
                            // restores any "/" hidden by escapeChar and drops the braces, then
                            // quotes, newlines, tabs and backslashes are escaped.
                            if (res.indexOf("{") != -1) {
                                String constValue = unescapeChar(res.substring(res.indexOf("{")), '/');
                                constValue = escapeStringConstant(constValue);
                                data.put(getSrcLabel(map, j), "\"" + constValue + "\"");
                                break;
                            }

                            // it is a function call
                            if (res.length() > 0 && res.charAt(0) == '(') {
                                String func = res.substring(1, res.length() - 1);

                                if (func.indexOf("(") == -1) {
                                    func += "()";
                                }

                                data.put(getSrcLabel(map, j), func);
                                break;
                            }

                            beanCollection = TransUtility.isInputBeanCollection(sources, map, sb.toString());

                            // Each generated variable is read once per call, even when several
                            // sources share a path prefix.
                            if (got.get("in" + argIdx + res) != null) {
                                break;
                            }

                            got.put("in" + argIdx + res, new Boolean(true));

                            String arrayGet = "_getArrayElement_(";

                            if (data.get("in" + argIdx + res) == null) {
                                // A dynamic index under a parent is also bounds-checked against
                                // the parent level's size variable; index "0" only gets a null
                                // check.
                                if ((arrayIndex != null) && !"0".equals(arrayIndex) && (parent != null)) { // 0 is static loops, index is dynamic in the container
                                    out.println(indent + "if(" + target + "!=null && " + arrayIndex + "<sz" + argIdx + getObjectName(name[j], lastCur) + ")");
                                } else {
                                    out.println(indent + "if(" + target + "!=null)");
                                }

                                // Without reflection the getter name comes from the last segment
                                // with any "[n]" removed, so "order/lines[2]" emits .getLines() on
                                // a cast to the current level's class.
                                if (!reflection) {
                                    out.print(indent + " in" + argIdx + res + "=((" + cast + ") ");

                                    if (arrayIndex == null) {
                                        out.println(target + ").get" + toJavaClass(getLastName(sb.toString())) + "();");
                                    } else {
                                        out.println(arrayGet + target + "," + arrayIndex + ")).get" + toJavaClass(getLastName(sb.toString())) + "();");

                                        // When the array target is null, the parent's behaviour
                                        // for this source decides: stopNoMore breaks the enclosing
                                        // loop, anything else sets the variable to null. An
                                        // unknown parent index falls back to 0.
                                        if (parent != null) {
                                            out.println(indent + "else");

                                            String[] behaviour = parent.getSrcBehaviour();

                                            int pi = parent.getSrcParent(absName[j], absXpath[j]);

                                            if (pi == -1) {
                                                pi = 0;
                                            }

                                            if ("stopNoMore".equals(behaviour[pi])) {
                                                out.println(indent + " break;");
                                            } else {
                                                out.println(indent + " in" + argIdx + res + "=null;");
                                            }
                                        }
                                    }
                                } else if (beanCollection) {
                                    out.println(indent + " _initIterator_(\"in" + argIdx + res + "\",_getBeanValue_(" + target + ",\"" + getLastName(sb.toString()) + "\"));");
                                    out.println(indent + "int sz" + argIdx + res + "=0;");

                                    if (debug) {
                                        System.err.println("int sz_5 " + argIdx + res + "=0;");
                                    }
                                } else {
                                    out.print(indent + " in" + argIdx + res + "=_getBeanValue_(");

                                    if (arrayIndex == null) {
                                        out.println(target + ",\"" + getLastName(sb.toString()) + "\");");
                                    } else {
                                        out.println(arrayGet + target + "," + arrayIndex + "),\"" + getLastName(sb.toString()) + "\");");

                                        if (parent != null) {
                                            out.println(indent + "else");

                                            String[] behaviour = parent.getSrcBehaviour();

                                            int pi = parent.getSrcParent(absName[j], absXpath[j]);

                                            if (pi == -1) {
                                                pi = 0;
                                            }

                                            if ("stopNoMore".equals(behaviour[pi])) {
                                                out.println(indent + " break;");
                                            } else {
                                                out.println(indent + " in" + argIdx + res + "=null;");
                                            }
                                        }
                                    }
                                }

                                // The first segment of a source the parent iterates as a
                                // collection also gets a size variable for the loop bounds.
                                if ((tokenNum == 0) && isParentInputCollection(parent, map.getSrcName()[j]) && !beanCollection) {
                                    String sizeName = "sz" + argIdx + res;

                                    if (!declaredSize.contains(sizeName)) {
                                        declaredSize.add(sizeName);
                                        out.print(indent + "int ");
                                    } else {
                                        out.print(indent);
                                    }

                                    out.println(sizeName + "=_getArrayLength_(in" + argIdx + res + ");");

                                    if (debug) System.err.println("int sz_2 " + sizeName + "=_getArrayLength_(in" + argIdx + res + ");");
                                }

                                // we do not process the next
                                if (!st.hasMoreTokens() && map.getDataMapping()) {
                                    data.put(getSrcLabel(map, j), "in" + argIdx + res);
                                }
                            }

                            break;
                        case RECORD:
                            // Records follow the bean steps: constants and function calls go into
                            // data, and the got check prevents a second read.
                            if (res.indexOf("{") != -1) {
                                String constValue = unescapeChar(res.substring(res.indexOf("{")), '/');
                                constValue = escapeStringConstant(constValue);
                                data.put(getSrcLabel(map, j), "\"" + constValue + "\"");
                                break;
                            }

                            // it is a function call
                            if ((res.length() > 0) && (res.charAt(0) == '(')) {
                                String func = res.substring(1, res.length() - 1);

                                if (func.indexOf("(") == -1) {
                                    func += "()";
                                }

                                data.put(getSrcLabel(map, j), func);
                                break;
                            }
                            if (got.get("in" + argIdx + res) != null) {
                                break;
                            }

                            String arrayGet1 = "_getArrayElement_(";

                            if (data.get("in" + argIdx + res) == null) {
                                if (arrayIndex != null && !"0".equals(arrayIndex) && parent != null) {
                                    out.println(indent + "if(" + target + "!=null && " + arrayIndex + "<sz" + argIdx + getObjectName(name[j], lastCur) + ")");
                                } else {
                                    out.println(indent + "if(" + target + "!=null)");
                                }

                                out.print(indent + " in" + argIdx + res + "=");

                                if (arrayIndex == null) {
                                    // The final segment of a data mapping reads a value with
                                    // _getRecordValue_; earlier segments fetch a child record with
                                    // getXml, cast to the current record class.
                                    if (!st.hasMoreTokens() && map.getDataMapping()) {
                                        out.print("_getRecordValue_(" + target + ",\"");

                                        // The "/@" tokenizer removed the "@", so it is put back:
                                        // non-leaf "item@id" reads
                                        // _getRecordValue_(in{idx}Item,"@id").
                                        if (attribute && !leaf) {
                                            out.print("@");
                                        }

                                        out.println(cur + "\");");
                                    } else {
                                        out.print("((" + cast + ") ");
                                        out.println(target + ").getXml(\"" + cur + "\",true);");
                                    }
                                } else {
                                    if (!st.hasMoreTokens() && map.getDataMapping()) {
                                        out.print("_getRecordValue_(" + arrayGet1 + target + "," + arrayIndex + "),\"");

                                        if (attribute && !leaf) {
                                            out.print("@");
                                        }

                                        out.println(cur + "\");");
                                    } else {
                                        out.print("((" + cast + ") ");
                                        out.println(arrayGet1 + target + "," + arrayIndex + ")).getXml(\"" + cur + "\",true);");
                                    }

                                    if (parent != null) {
                                        out.println(indent + "else");

                                        String[] behaviour = parent.getSrcBehaviour();

                                        int pi = parent.getSrcParent(absName[j], absXpath[j]);

                                        if (pi == -1) {
                                            pi = 0;
                                        }

                                        if ("stopNoMore".equals(behaviour[pi])) {
                                            out.println(indent + " break;");
                                        } else {
                                            out.println(indent + " in" + argIdx + res + "=null;");
                                        }
                                    }
                                }

                                // Records also get a size variable on the first segment under a
                                // parent input collection, with declaredSize preventing a second
                                // declaration.
                                if ((tokenNum == 0) && isParentInputCollection(parent, map.getSrcName()[j])) {
                                    String sizeName = "sz" + argIdx + res;

                                    if (!declaredSize.contains(sizeName)) {
                                        declaredSize.add(sizeName);
                                        out.print(indent + "int ");
                                    } else {
                                        out.print(indent);
                                    }

                                    out.println(sizeName + "=_getArrayLength_(in" + argIdx + res + ");");

                                    if (debug) System.err.println("int sz_3 " + sizeName + "=_getArrayLength_(in" + argIdx + res + ");");
                                }

                                // we do not process the next
                                if (!st.hasMoreTokens() && map.getDataMapping()) {
                                    data.put(getSrcLabel(map, j), "in" + argIdx + res);
                                }
                            }

                            // Unlike the bean case, the got mark is set after the code is emitted.
                            got.put("in" + argIdx + res, new Boolean(true));

                            break;
                        case PRIMITIVE:
                            // A primitive is either a constant literal or the whole source value
                            // copied once into inN; later primitive sources with the same index
                            // reuse it.
                            if (xpath[j].indexOf("{") != -1) {
                                String constValue = unescapeChar(xpath[j].substring(xpath[j].indexOf("{")), '/');
                                constValue = escapeStringConstant(constValue);
                                data.put(getSrcLabel(map, j), "\"" + constValue + "\"");
                                break;
                            }

                            if (data.get("in" + argIdx) == null) {
                                out.println(indent + "in" + argIdx + "=" + target + ";");
                                data.put(getSrcLabel(map, j), "in" + argIdx);
                            }

                            break;
                    }

                    // Primitives have no path, so one pass ends the segment walk.
                    if (type == PRIMITIVE) {
                        break;
                    }

                    // The cast for the next segment becomes the class reached so far: always
                    // DomMappedRecordImpl for records, the property's class or array component for
                    // beans.
                    if (st.hasMoreTokens()) {
                        if (type == RECORD) {
                            cast = "zenvizo.record.DomMappedRecordImpl";
                        } else {
                            cast = getTargetFullClassName(sdClass, sb.toString());
                        }
                    }

                    // Whether this level is an array decides whether the next segment indexes into
                    // it.
                    containerArray = array;

                    tokenNum++;
                }

                // Non-data mappings that loop, or that have a non-constant path, need the size of
                // what they read: a bean collection switches the loop to iterator mode instead.
                if (!map.getDataMapping() && (map.getLoop() || ((xpath[j].length() > 0) && (xpath[j].indexOf("}") == -1)))) {
                    if (res != null) {
                        if (beanCollection) {
                            out.println(indent + "collectionIn" + map.getIndex() + "=true;");
                        } else {
                            String sizeName = "sz" + argIdx + res;

                            if (!declaredSize.contains(sizeName)) {
                                declaredSize.add(sizeName);
                                out.print(indent + "int ");
                            } else {
                                out.print(indent);
                            }                            
                            out.println(sizeName + "=_getArrayLength_(in" + argIdx + res + ");");

                            if (debug) System.err.println("int sz_1 " + sizeName + "=_getArrayLength_(in" + argIdx + res + ");");
                        }
                    } else {
                        out.println(indent + "int sz" + argIdx + "=_getArrayLength_(source[" + argIdx + "]);");
                        out.println(indent + "if(source[" + argIdx + "] instanceof java.util.Collection || collectionIn" + map.getIndex() + ") {");
                        out.println(indent + " _initIterator_(\"in" + argIdx + "\",source[" + argIdx + "]);");
                        out.println(indent + " collectionIn" + map.getIndex() + "=true;");
                        out.println(indent + "}");
                    }
                }
            }
        }
    }

    // called when there is no data mapping (children); this just assign source node to output node
    void printAssignNode(Mapping map, PrintWriter out, String indent) throws Exception {
        // Copies a whole source node into the destination for a leaf that is not a data mapping.
        // Inside a parent loop the element index is the loop counter, plus the consumed counter
        // unless the input is a bean collection. Example: parent loop 2 and destination
        // "record@Out;items" give "count2+consumedItems".
        Mapping parent = map.getParent();
        String parentLoopCount = getParentLoopCount(map, parent);

        String[] srn = map.getSrcRelName();
        String[] sabsXp = map.getSrcXpath();
        String[] drn = map.getDstRelName();
        String[] dabsXp = map.getDstXpath();

        int srcIdx = getArgIndex(sources, srn[0]);
        int dstIdx = getArgIndex(destinations, drn[0]);

        String arrayIndex = null;

        if (parentLoopCount != null) {
            String consName = "consumed" + getObjectName(drn[0], null);

            if (isParentOutputCollection(parent, map.getDstName()[0])) {
                consName = "consumed" + dstIdx;
            }

            if (TransUtility.isInputBeanCollection(sources, map, null)) {
                arrayIndex = parentLoopCount;
            } else {
                arrayIndex = parentLoopCount + "+" + consName; 
            }
        }

        String srcNode = null;

        // An empty source path means the whole input variable; otherwise the node's path variable
        // is used, read at the element index when inside a loop.
        if ((sabsXp[0] == null) || (sabsXp[0].length() == 0)) {
            srcNode = "in" + srcIdx;
        } else {
            srcNode = "in" + srcIdx + getObjectName(sabsXp[0], null);
        }

        if (arrayIndex != null) {
            srcNode = "_getArrayElement_(" + srcNode + "," + arrayIndex + ")";
        }

        String dstNode = null;
        String dstNodeName = null;

        // An empty destination path replaces destination[N] itself; otherwise _setNode_ gets the
        // text after the first "/", so "a/b/c" passes "b/c", and index -1 outside a loop.
        if ((dabsXp[0] == null) || (dabsXp[0].length() == 0)) {
            dstNode = "destination[" + dstIdx + "]";
            dstNodeName = "";
        } else {
            dstNode = "out" + dstIdx + getObjectName(dabsXp[0], null);

            int slash = dabsXp[0].indexOf("/");
            if (slash != -1) {
                dstNodeName = dabsXp[0].substring(slash + 1);
            } else {
                dstNodeName = dabsXp[0];
            }
        }

        if (arrayIndex == null) {
            arrayIndex = "-1";
        }

        if (dstNodeName.length() == 0) { // we assign instead of using _setNode_
            Class cls = getArgClass(destinations, drn[0]);
            out.println(indent + dstNode + "=" + srcNode + ";");
        } else {
            out.println(indent + "_setNode_(" + dstNode + ",\"" + dstNodeName + "\"," + srcNode + "," + arrayIndex + ");");
        }
    }

    // Emits the value copy for a data mapping. Without a method, the single source expression from
    // data is converted with _convertDefault_ to the destination's class and stored. With a
    // method, the sources are packed into an Object array, the method's result is converted, and
    // it is stored in one or more destinations. Target variables and indices follow the same
    // naming as printDestination, so the declarations from addDeclare match.
    void printDataMapping(Map data, Mapping map, PrintWriter out, String indent) throws Exception {
        Mapping parent = map.getParent();
        String parentLoopCount = getParentLoopCount(map, parent);

        String[] rn = map.getDstRelName();
        String[] xp = map.getDstRelXpath();
        String[] absXp = map.getDstXpath();
        String[] absNa = map.getDstName();

        int type = getArgType(destinations, rn[0]);
        int argIdx = getArgIndex(destinations, rn[0]);
        String className = "java.lang.String";
        Class sdClass = getArgClass(destinations, rn[0]);

        String method = map.getMethod();
        String convParam = map.getConvParam();

        // this is the case of a many to one map
        if (method == null && rn.length > 1) {
            method = "_duplicateValue_(Object,String)";
            convParam = Integer.toString(rn.length);
        }

        // Index "0" is the default; under a parent loop it becomes "countP" for bean collection
        // input, else "countP+consumedX".
        String arrayIndex = "0";
        String consName = null;

        if (parentLoopCount != null) {
            consName = "consumed" + getObjectName(rn[0], null);

            if (isParentOutputCollection(parent, map.getDstName()[0])) {
                consName = "consumed" + argIdx;
            }

            if (TransUtility.isInputBeanCollection(sources, parent, null)) {
                arrayIndex = parentLoopCount;
            } else {
                arrayIndex = parentLoopCount + "+" + consName;
            }
        }

        String target = null;

        if (getDebug()) {
            System.err.println("PRINT-DATA-MAPPING--------------------- " + map.getName() + " " + map.getIndex() + " xp " + xp[0] + " arrayIndex " + arrayIndex + " consName " + consName + " sdClass " + sdClass + " type " + type + " method " + method + " data " + data + " realDestName " + rn[0] + " parent " + parent);
        }

        // The conversion class is the bean property's class, the primitive's class, or String for
        // records.
        if (type == BEAN) {
            className = TransUtility.getTargetClassName(sdClass, xp[0]);
        } else if (type == PRIMITIVE) {
            className = getArgClassName(destinations, rn[0]);
        } else if (type == RECORD) {
            className = "java.lang.String";
        }

        if (getDebug()) {
            System.err.println("\tTargetClass " + className);
        }

        if (method == null) // method not called - one to one mapping
        {
            String sx = map.getSrcXpath()[0];
            String src = (String) data.get(getSrcLabel(map, 0));

            // for source nodes which are arrays
            boolean decl = false;

            String beh = null;

            // For an alien source whose ancestor container is an array, the value is read at an
            // index from the parent's behaviour: the text between the leading "[" and the last two
            // characters, or the source parent's loop counter, or "0".
            if (isAlien(sx)) {
                String sn = map.getSrcName()[0];
                int sharp = sx.indexOf("#");
                int pi = parent.getSrcParent(sn, sx);

                if (pi == -1) {
                    pi = 0;
                }

                beh = parent.getSrcBehaviour()[pi]; // 0 is the most far away and more specific than stopMoreThan, count, stopNoMore

                String index = null;

                if (isArgClassArray(sources, sn + ";" + sx.substring(sharp + 1))) {
                    if (beh.startsWith("[")) {
                        index = beh.substring(1, beh.length() - 2);
                    } else {
                        Mapping sp = findSourceParent(map, 0);

                        if (sp != null) {
                            index = "count" + sp.getIndex();
                        } else {
                            index = "0";
                        }
                    }
                }

                if (index != null) {
                    decl = true;

                    // A leaf attribute path is read with _getArrayAttribute using the text after
                    // "@"; other values use _getArrayValue_, and stopNoMore breaks the loop on
                    // null.
                    if (map.getSrcLeaf()[pi] && sx.indexOf("@") != -1) {
                        out.println(indent + "Object result" + map.getIndex() + "=_getArrayAttribute(" + data.get(getSrcLabel(map, 0)) + ", " + index + ", \"" + sx.substring(sx.indexOf("@") + 1) + "\");");
                    } else {
                        out.println(indent + "Object result" + map.getIndex() + "=_getArrayValue_(" + data.get(getSrcLabel(map, 0)) + ", " + index + ");");

                        if ("stopNoMore".equals(beh)) {
                            out.println(indent + "if(result" + map.getIndex() + "==null)");
                            out.println(indent + " break;");
                        }
                    }

                    src = "result" + map.getIndex();
                }
            } else { // it is a local node
                String srn = map.getSrcRelName()[0];

                // A bean source with an empty path and no data entry is the whole input argument.
                if (src == null && sx.length() == 0 && getArgType(sources, srn) == BEAN) {
                    src = "source[" + getArgIndex(sources, srn) + "]";
                }
            }

            // The result variable is declared here unless the array read above already declared
            // it.
            if (!decl) {
                out.print(indent + "Object result" + map.getIndex());
            } else {
                out.print(indent + "result" + map.getIndex());
            }

            // Example: src in0Name, String class and no parameter give _convertDefault_(in0Name,
            // java.lang.String.class, null); a null convParam appears as the text null.
            out.println("=" + formatConvertDefault(src, className, map.getConvParam()) + ";");

            boolean leaf = false;

            if (type == BEAN) {
                // The index is dropped when the property's container is not an array, and array
                // destinations are cast to their component class.
                if (!getContainerClass(sdClass, xp[0]).isArray()) {
                    arrayIndex = null;
                }

                if (sdClass.isArray()) {
                    sdClass = sdClass.getComponentType();
                }

                // Under a parent with a single-segment path: a collection output writes into outN,
                // a destination the parent does not hold writes into destination[N], and otherwise
                // the parent's path variable is used at a loop index.
                if ((parent != null) && (xp[0].indexOf('/') == -1)) {
                    if (isParentOutputCollection(parent, map.getDstName()[0])) {
                        target = "out" + argIdx;
                        arrayIndex = null;
                    } else if ((parent.getDstParent(absNa[0], absXp[0]) == -1) && (absXp[0].indexOf("/") == -1)) { // absNa+absXp gives the absoulte dest parent node
                        target = "destination[" + argIdx + "]";
                        arrayIndex = null;
                    } else { // leaf case
                        target = "out" + argIdx + getObjectName(rn[0], null);

                        int pi = parent.getDstParent(absNa[0], absXp[0]);

                        if (pi == -1) {
                            if (TransUtility.isInputBeanCollection(sources, parent, null)) {
                                arrayIndex = "count" + findDestinationParent(map, 0).getIndex();
                            } else {
                                arrayIndex = "count" + findDestinationParent(map, 0).getIndex() + "+" + consName;
                            }
                        } else if (xp[0].indexOf("@") == -1 && parent.getDstLeaf()[pi]) {
                            leaf = true;
                        }
                    }
                } else if (xp[0].length() != 0 && !xp[0].equals(getLastName(xp[0]))) { // xp.length is zero when we set the collection
                    // Example: absolute path "order/customer/name" drops "name" and gives target
                    // out{idx}OrderCustomer.
                    target = "out" + argIdx + toJavaClass(absXp[0].substring(0, absXp[0].length() - getLastName(absXp[0]).length()));

                    if (xp[0].indexOf('/') != -1) {
                        arrayIndex = null;
                    }
                } else {
                    target = "destination[" + argIdx + "]";
                    arrayIndex = null;
                }

                out.println(indent + "if(result" + map.getIndex() + "!=null)");

                // Without reflection a typed setter is called on the target, or on its element at
                // the index.
                if (!reflection) {
                    if (arrayIndex == null) {
                        out.println(indent + " ((" + sdClass.getName() + ") " + target + ").set" + toJavaClass(getLastName(xp[0])) + "((" + className + ") result" + map.getIndex() + ");");
                    } else {
                        out.println(indent + " ((" + sdClass.getName() + ") _getArrayElement_(" + target + "," + arrayIndex + ")).set" + toJavaClass(getLastName(xp[0])) + "((" + className + ") result" + map.getIndex() + ");");
                    }
                } else {
                    String rootClass = null;

                    // When the target is the root destination, the _setBeanValue_ result is
                    // assigned back to destination[N] and the root class name is passed as the
                    // last argument.
                    if (target.startsWith("destination[")) {
                        rootClass = getArgClassName(destinations, absNa[0]);
                    }

                    if (!leaf) {
                        if (arrayIndex == null) {
                            // An empty relative path means the collection itself is being set, so
                            // the result replaces the target variable directly.
                            if (xp[0].length() == 0) {
                                out.println(indent + " " + target + "=result" + map.getIndex() + ";");
                            } else {
                                if (rootClass != null) {
                                    out.print(indent + " " + target + "=");
                                } else {
                                    out.print(indent + " ");
                                }

                                out.print("_setBeanValue_(" + target + ",\"" + getLastName(xp[0]) + "\", result" + map.getIndex());

                                if (getDebug()) {
                                    System.err.println("\t _setBeanValue-1 " + target + " xpath " + xp[0]);
                                }

                                if (rootClass != null) {
                                    out.println(",\"" + rootClass + "\");");
                                } else {
                                    out.println(");");
                                }
                            }
                        } else {
                            if (rootClass != null) {
                                out.print(indent + " " + target + "=");
                            } else {
                                out.print(indent + " ");
                            }

                            out.print("_setBeanValue_(_getArrayElement_(" + target + "," + arrayIndex + "),\"" + getLastName(xp[0]) + "\", result" + map.getIndex());

                            if (getDebug()) {
                                System.err.println("\t _setBeanValue-2 " + target + " xpath " + xp[0]);
                            }

                            if (rootClass != null) {
                                out.println(",\"" + rootClass + "\");");
                            } else {
                                out.println(");");
                            }
                        }
                    } else {
                        // A leaf set on the parent passes the array index as an extra argument
                        // instead of wrapping the target in _getArrayElement_.
                        if (rootClass != null) {
                            out.print(indent + " " + target + "=");
                        } else {
                            out.print(indent + " ");
                        }

                        out.print("_setBeanValue_(" + target + ",\"" + getLastName(xp[0]) + "\", result" + map.getIndex() + ", " + arrayIndex);

                        if (getDebug()) {
                            System.err.println("\t _setBeanValue-3 " + target + " xpath " + xp[0]);
                        }

                        if (rootClass != null) {
                            out.println(",\"" + rootClass + "\");");
                        } else {
                            out.println(");");
                        }
                    }
                }
            } else if (type == RECORD) {
                // A root record writes into destination[N] unless its name holds ";", in which
                // case the variable for the path without its last segment is used.
                if (parent == null) {
                    if (rn[0].indexOf(";") == -1) {
                        target = "destination[" + argIdx + "]";
                        arrayIndex = null;
                    } else {
                        target = "out" + argIdx + toJavaClass(xp[0].substring(0, xp[0].length() - getLastName(xp[0]).length()));
                    }
                } else if (isParentOutputCollection(parent, map.getDstName()[0])) {
                    target = "out" + argIdx;
                    arrayIndex = null;
                } else if (parent.getDstParent(absNa[0], absXp[0]) == -1 && (absXp[0].indexOf("/") == -1 && absXp[0].indexOf("@") == -1 || getParentTarget("out" + argIdx, absXp[0]) == null)) { // absNa+absXp gives the absoulte dest parent node
                    target = "destination[" + argIdx + "]";
                    arrayIndex = null;
                } else { // leaf case
                    target = "out" + argIdx + getObjectName(rn[0], null);

                    int pi = parent.getDstParent(absNa[0], absXp[0]);

                    if (pi == -1) {
                        if (TransUtility.isInputBeanCollection(sources, parent, null)) {
                            arrayIndex = "count" + findDestinationParent(map, 0).getIndex();
                        } else {
                            arrayIndex = "count" + findDestinationParent(map, 0).getIndex() + "+" + consName;
                        }
                    } else if ((xp[0].indexOf("@") == -1) && parent.getDstLeaf()[pi]) {
                        leaf = true;
                        // For a leaf held by the parent, the target is the variable of the
                        // destination parent's own path, or destination[N] when none is found.
                        Mapping dp = findDestinationParent(parent, pi);

                        if (dp == null) {
                            target = "destination[" + argIdx + "]";
                        } else {
                            pi = dp.getDstParent(absNa[0], absXp[0]);
                            target = "out" + argIdx + toJavaClass(dp.getDstXpath()[pi]);
                        }
                    }
                }

                if (getDebug()) {
                    System.err.println("RECORD parent " + (parent != null ? parent.getName() : "NULL") + " rn " + rn[0] + " target " + target + " slash " + (new StringTokenizer(rn[0], "/")).countTokens() + " xp " + xp[0]);
                    System.err.println("SET-REC-VAL no method " + xp[0] + " idx " + arrayIndex + " targ " + target + " dst-parent " + (parent == null ? "" : Integer.toString(parent.getDstParent(absNa[0], absXp[0]))));
                }

                out.println(indent + "if(result" + map.getIndex() + "!=null)");

                if (leaf) {
                    out.print(indent + " _setRecordValue_(" + target + ",\"" + xp[0] + "\", result" + map.getIndex() + ", " + arrayIndex + ");");
                } else if (arrayIndex == null) {
                    out.print(indent + " _setRecordValue_(" + target + ",\"" + xp[0] + "\", result" + map.getIndex() + ");");
                } else {
                    out.println(indent + " _setRecordValue_(_getArrayElement_(" + target + "," + arrayIndex + ", false),\"" + xp[0] + "\", result" + map.getIndex() + ");");
                }
            } else if (type == PRIMITIVE) {
                // A primitive result is converted with the mapping's parameter and stored into the
                // destination array at the argument index.
                out.println(indent + "if(result" + map.getIndex() + "!=null)");

                out.println(indent + " result" + map.getIndex() + "=" + formatConvertDefault("result" + map.getIndex(), className, map.getConvParam()) + ";");
                out.println(indent + " Array.set(destination," + argIdx + ",result" + map.getIndex() + ");");
            }
        } else { // we are using a method call
            // The parameter count is the number of comma-separated parts of the signature.
            // Example: "f(Object,String)" gives 2, so convParam or null is passed; "f()" gives 0;
            // a bare name gives 1 unless data is empty.
            int bra = method.indexOf("(");

            int npars = 1;

            if (method.indexOf("()") != -1 || bra == -1 && data.size() == 0) {
                npars = 0;
            }

            if (bra != -1) {
                npars = method.indexOf("()") != -1 ? 0 : (new StringTokenizer(method, ",")).countTokens(); // now we support conv parameters
                method = method.substring(0, bra);
            }

            // Every source becomes one element of argN, read at an array index when its ancestor
            // container is an array, or taken as is from data.
            if (map.getSrcXpath() != null && map.getSrcXpath().length > 0) {
                String[] sx = map.getSrcXpath();
                String[] sn = map.getSrcName();

                out.println(indent + "Object [] arg" + map.getIndex() + "= new Object[" + sx.length + "];");

                int nd = data.size();
                for (int i = 0; i < sx.length; i++) {
                    String index = null;
                    String beh = null;
                    int pi = -1;

                    if (isAlien(sx[i])) {
                        pi = parent.getSrcParent(sn[i], sx[i]);

                        if (pi == -1) {
                            pi = 0;
                        }

                        beh = parent.getSrcBehaviour()[pi]; // 0 is the most far away and more specific than stopMoreThan, count, stopNoMore

                        if (isArgClassArray(sources, sn[i] + ";" + sx[i].substring(sx[i].indexOf("#") + 1))) {
                            if (beh.startsWith("[")) {
                                index = beh.substring(1, beh.length() - 2);
                            } else {
                                Mapping sp = findSourceParent(map, i);

                                if (sp != null) {
                                    index = "count" + sp.getIndex();
                                } else {
                                    index = "0";
                                }
                            }
                        }
                    }

                    if (index != null) {
                        out.print(indent + "arg" + map.getIndex() + "[" + i + "]=");

                        if (pi != -1 && map.getSrcLeaf()[pi] && sx[i].indexOf("@") != -1) {
                            out.println("_getArrayAttribute(" + data.get(getSrcLabel(map, i)) + ", " + index + ", \"" + sx[i].substring(sx[i].indexOf("@") + 1) + "\");");
                        } else {
                            out.println("_getArrayValue_(" + data.get(getSrcLabel(map, i)) + ", " + index + ");");
                            if ("stopNoMore".equals(beh)) {
                                out.println(indent + "if(arg" + map.getIndex() + "[" + i + "]==null)");
                                out.println(indent + " break;");
                            }
                        }
                    } else {
                        String src = (String) data.get(getSrcLabel(map, i));
                        String srn = map.getSrcRelName()[i];

                        // an intermediary node, containing user domain beans
                        if (src == null && sx[i].length() == 0 && getArgType(sources, srn) == BEAN) {
                            src = "source[" + getArgIndex(sources, srn) + "]";
                        }

                        out.println(indent + "arg" + map.getIndex() + "[" + i + "]=" + src + ";");
                    }
                }

                // The method receives argN, plus convParam when it takes more than one parameter.
                out.print(indent + "Object result" + map.getIndex() + "=" + method + "(arg" + map.getIndex());

                if (npars > 1) {
                    if (convParam != null) {
                        out.print(",\"" + convParam + "\"");
                    } else {
                        out.print(",null");
                    }
                }

                out.println(");");
            } else if (map.getSrcXpath() != null && map.getSrcXpath().length == 1) { // for conections from a mapplet in a collection, if an arg is sent, form an object array
                out.println(indent + "Object result" + map.getIndex() + "=null;");

                if (data.get(getSrcLabel(map, 0)) != null && ((String) data.get(getSrcLabel(map, 0))).charAt(0) != '"') {
                    out.println(indent + "if(" + data.get(getSrcLabel(map, 0)) + "==null || " + data.get(getSrcLabel(map, 0)) + " instanceof Object []) {");

                    out.print(indent + " result" + map.getIndex() + "=" + method + "((Object []) " + data.get(getSrcLabel(map, 0)));

                    if (npars > 1) {
                        if (convParam != null) {
                            out.print(",\"" + convParam + "\"");
                        } else {
                            out.print(",null");
                        }
                    }

                    out.println(");");

                    out.println(indent + "}");
                    out.println(indent + "else {");
                    out.println(indent + " Object [] arg" + map.getIndex() + "=new Object[1];");
                    String sx = map.getSrcXpath()[0];
                    String index = null;
                    String beh = null;

                    if (isAlien(sx)) {
                        String sn = map.getSrcName()[0];
                        int pi = parent.getSrcParent(sn, sx);

                        if (pi == -1) {
                            pi = 0;
                        }

                        beh = parent.getSrcBehaviour()[pi]; // 0 is the most far away and more specific than stopMoreThan, count, stopNoMore

                        if (isArgClassArray(sources, sn + ";" + sx.substring(sx.indexOf("#") + 1))) {
                            if (beh.startsWith("[")) {
                                index = beh.substring(1, beh.length() - 2);
                            } else {
                                index = parentLoopCount;
                            }
                        }
                    }

                    if (index != null) {
                        out.println(indent + " arg" + map.getIndex() + "[0]=_getArrayValue_(" + data.get(getSrcLabel(map, 0)) + ", " + index + ");");
                        if ("stopNoMore".equals(beh)) {
                            out.println(indent + " if(arg" + map.getIndex() + "[0]==null)");
                            out.println(indent + "  break;");
                        }
                    } else {
                        out.println(indent + " arg" + map.getIndex() + "[0]=" + data.get(getSrcLabel(map, 0)) + ";");
                    }

                    out.print(indent + " result" + map.getIndex() + "=" + method + "(arg" + map.getIndex());

                    if (npars > 1) {
                        if (convParam != null) {
                            out.print(",\"" + convParam + "\"");
                        } else {
                            out.print(",null");
                        }
                    }

                    out.println(");");
                    out.println(indent + "}");
                } else {
                    out.println(indent + "Object [] arg" + map.getIndex() + "=new Object[1];");
                    out.println(indent + "arg" + map.getIndex() + "[0]=" + data.get(getSrcLabel(map, 0)) + ";");
                    out.print(indent + "result" + map.getIndex() + "=" + method + "(arg" + map.getIndex());

                    if (npars > 1) {
                        if (convParam != null) {
                            out.print(",\"" + convParam + "\"");
                        } else {
                            out.print(",null");
                        }
                    }

                    out.println(");");
                }
            } else {
                // A method with no sources is called with only the conversion parameter, or with
                // nothing.
                out.print(indent + "Object result" + map.getIndex() + "=" + method + "(");

                if (npars == 1) {
                    if (convParam != null) {
                        out.print("\"" + convParam + "\"");
                    } else {
                        out.print("null");
                    }
                }

                out.println(");");
            }

            // The result fans out: with one destination it is used whole, with several it is
            // treated as an array whose element i goes to destination i.
            out.println(indent + "if(result" + map.getIndex() + "!=null) {");

            for (int i = 0; i < xp.length; i++) {
                boolean leaf = false;

                type = getArgType(destinations, rn[i]);
                argIdx = getArgIndex(destinations, rn[i]);
                className = "java.lang.String";

                arrayIndex = "0";

                // Method results always use "countP+consumedX" under a parent loop; the data-only
                // path above drops the consumed part for bean collection input.
                if (parentLoopCount != null) {
                    consName = "consumed" + getObjectName(rn[i], null);
                    arrayIndex = parentLoopCount + "+" + consName;
                }

                sdClass = getArgClass(destinations, rn[i]);

                if (type == BEAN) {
                    if (!getContainerClass(sdClass, xp[i]).isArray()) {
                        arrayIndex = null;
                    }

                    if (sdClass.isArray()) {
                        sdClass = sdClass.getComponentType();
                    }

                    className = TransUtility.getTargetClassName(sdClass, xp[i]);

                    if (xp.length == 1) {
                        // The result is converted in place to the property class; several
                        // destinations convert each array element in place with Array.set.
                        out.println(indent + " result" + map.getIndex() + "=" + formatConvertDefault("result" + map.getIndex(), className, "null") + ";");
                    } else {
                        out.println(indent + " Array.set(result" + map.getIndex() + "," + i + "," + formatConvertDefault("_getArrayElement_(result" + map.getIndex() + "," + i + ", false)", className, "null") + ");");
                    }

                    // Targets are chosen as in the one-to-one bean case, but per destination index
                    // i.
                    if (parent != null && xp[i].indexOf('/') == -1) {
                        if (isParentOutputCollection(parent, map.getDstName()[i])) {
                            target = "out" + argIdx;
                            arrayIndex = null;
                        } else if (parent.getDstParent(absNa[i], absXp[i]) == -1 && (absXp[i].indexOf("/") == -1)) { // absNa+absXp gives the absoulte dest parent node
                            target = "destination[" + argIdx + "]";
                            arrayIndex = null;
                        } else { // leaf case
                            target = "out" + argIdx + getObjectName(rn[i], null);

                            int pi = parent.getDstParent(absNa[i], absXp[i]);

                            if (pi == -1) {
                                if (TransUtility.isInputBeanCollection(sources, parent, null)) {
                                    arrayIndex = "count" + findDestinationParent(map, 0).getIndex();
                                } else {
                                    arrayIndex = "count" + findDestinationParent(map, i).getIndex() + "+" + consName;
                                }
                            } else if ((xp[i].indexOf("@") == -1) && parent.getDstLeaf()[pi]) {
                                leaf = true;
                            }
                        }
                    } else if (xp[i].length() != 0 && !xp[i].equals(getLastName(xp[i]))) { // xp.length is zero when we set the collection
                        target = "out" + argIdx + toJavaClass(absXp[i].substring(0, absXp[i].length() - getLastName(absXp[i]).length()));

                        // The index is dropped when this destination's path is nested.
                        if (xp[i].indexOf('/') != -1) {
                            arrayIndex = null;
                        }
                    } else {
                        target = "destination[" + argIdx + "]";
                        arrayIndex = null;
                    }

                    // Without reflection a typed setter is called, with a null guard on the
                    // element when there are several destinations.
                    if (!reflection) {
                        if (arrayIndex == null) {
                            out.print(indent + " ((" + sdClass.getName() + ") " + target + ").set" + toJavaClass(getLastName(xp[i])) + "((" + className + ") ");
                        } else { // the case when we have a collection
                            if (xp.length > 1) {
                                out.println(indent + " if(_getArrayElement_(result" + map.getIndex() + "," + i + ")!=null)");
                            }
                            out.print(indent + "  ((" + sdClass.getName() + ") _getArrayElement_(" + target + "," + arrayIndex + ")).set" + toJavaClass(getLastName(xp[i])) + "((" + className + ") ");
                        }

                        if (xp.length == 1) {
                            out.println("result" + map.getIndex() + ");");
                        } else {
                            out.println("_getArrayElement_(result" + map.getIndex() + "," + i + "));");
                        }
                    } else {
                        String rootClass = null;

                        if (target.startsWith("destination[")) {
                            rootClass = getArgClassName(destinations, absNa[i]);
                        }

                        boolean root = false;

                        // With no index, an empty path assigns the target directly; otherwise
                        // _setBeanValue_ sets the last segment's property, reassigning
                        // destination[N] when it is the root.
                        if (arrayIndex == null) {
                            if (xp[i].length() == 0) {
                                out.print(indent + " " + target + "=(");
                            } else {
                                if (rootClass != null) {
                                    root = true;
                                    out.print(indent + " " + target + "=");
                                } else {
                                    out.print(indent + " ");
                                }

                                out.print("_setBeanValue_(" + target + ", \"" + getLastName(xp[i]) + "\", ");

                                if (getDebug()) {
                                    System.err.println("\t _setBeanValue-4 " + target + " xpath " + xp[i]);
                                }
                            }
                        } else { // the case when we have a collection
                            if (xp.length > 1) {
                                out.println(indent + " if(_getArrayElement_(result" + map.getIndex() + "," + i + ")!=null)");
                            }

                            if (rootClass != null) {
                                root = true;
                                out.print(indent + " " + target + "=");
                            } else {
                                out.print(indent + " ");
                            }

                            out.print("_setBeanValue_(_getArrayElement_(" + target + "," + arrayIndex + ", true), \"" + getLastName(xp[i]) + "\", ");

                            if (getDebug()) {
                                System.err.println("\t _setBeanValue-5 " + target + " xpath " + xp[i]);
                            }
                        }

                        // A leaf also passes the array index after the value.
                        if (!leaf) {
                            if (xp.length == 1) {
                                out.print("result" + map.getIndex());
                            } else {
                                out.print("_getArrayElement_(result" + map.getIndex() + "," + i + ")");
                            }

                            if (root) {
                                out.println(",\"" + rootClass + "\");");
                            } else {
                                out.println(");");
                            }
                        } else {
                            if (xp.length == 1) {
                                out.print("result" + map.getIndex() + ", " + arrayIndex);
                            } else {
                                out.print("_getArrayElement_(result" + map.getIndex() + "," + i + ", " + arrayIndex + ")");
                            }

                            if (root) {
                                out.println(",\"" + rootClass + "\");");
                            } else {
                                out.println(");");
                            }
                        }
                    }
                } else if (type == RECORD) {
                    // Record results are converted to String before being stored.
                    className = "java.lang.String";

                    if (xp.length == 1) {
                        out.println(indent + " result" + map.getIndex() + "=" + formatConvertDefault("result" + map.getIndex(), className, "null") + ";");
                    } else {
                        out.println(indent + " Array.set(result" + map.getIndex() + "," + i + "," + formatConvertDefault("_getArrayElement_(result" + map.getIndex() + "," + i + ", false)", className, "null") + ");");
                    }

                    // Record targets are chosen as in the one-to-one record case.
                    if (parent == null) {
                        if (rn[i].indexOf(";") == -1) {
                            target = "destination[" + argIdx + "]";
                            arrayIndex = null;
                        } else {
                            target = "out" + argIdx + toJavaClass(xp[i].substring(0, xp[i].length() - getLastName(xp[i]).length()));
                        }
                    } else if (isParentOutputCollection(parent, map.getDstName()[i])) {
                        target = "out" + argIdx;
                        arrayIndex = null;
                    } else if (parent.getDstParent(absNa[i], absXp[i]) == -1 && (absXp[i].indexOf("/") == -1 && absXp[i].indexOf("@") == -1 || getParentTarget("out" + argIdx, absXp[i]) == null)) { // absNa+absXp gives the absoulte dest parent node
                        target = "destination[" + argIdx + "]";
                        arrayIndex = null;
                    } else { // leaf case
                        target = "out" + argIdx + getObjectName(rn[i], null);

                        int pi = parent.getDstParent(absNa[i], absXp[i]);

                        if (pi == -1) {
                            if (TransUtility.isInputBeanCollection(sources, parent, null)) {
                                arrayIndex = "count" + findDestinationParent(map, 0).getIndex();
                            } else {
                                arrayIndex = "count" + findDestinationParent(map, i).getIndex() + "+" + consName;
                            }
                        } else if ((xp[i].indexOf("@") == -1) && parent.getDstLeaf()[pi]) {
                            leaf = true;
                            Mapping dp = findDestinationParent(parent, pi);

                            if (dp == null) {
                                target = "destination[" + argIdx + "]";
                            } else {
                                pi = dp.getDstParent(absNa[i], absXp[i]);
                                target = "out" + argIdx + toJavaClass(dp.getDstXpath()[pi]);
                            }
                        }
                    }

                    if (getDebug()) {
                        System.err.println("SET-REC-VAL method " + method + " " + xp[i] + " idx " + arrayIndex + " targ " + target + " dst-parent " + (parent == null ? "" : Integer.toString(parent.getDstParent(absNa[i], absXp[i]))) + " data " + data);
                    }

                    // Without an index, or for a leaf, the value is set on the target directly;
                    // otherwise on its element at the index, guarded for null when there are
                    // several destinations.
                    if ((arrayIndex == null) || leaf) {
                        out.print(indent + " _setRecordValue_(" + target + ",\"" + xp[i] + "\",");
                    } else {
                        if (xp.length > 1) {
                            out.println(indent + " if(_getArrayElement_(result" + map.getIndex() + "," + i + ")!=null)");
                        }
                        out.print(indent+"  _setRecordValue_(_getArrayElement_("+target+","+arrayIndex+", false),\""+xp[i]+"\",");
                    }

                    if (!leaf) {
                        if (xp.length == 1) {
                            out.println("result" + map.getIndex() + ");");
                        } else {
                            out.println("_getArrayElement_(result" + map.getIndex() + "," + i + "));");
                        }
                    } else {
                        if (xp.length == 1) {
                            out.println("result" + map.getIndex() + ", " + arrayIndex + ");");
                        } else {
                            out.println("_getArrayElement_(result" + map.getIndex() + "," + i + "), " + arrayIndex + ");");
                        }
                    }
                } else if (type == PRIMITIVE) {
                    // A primitive uses the destination's class; with several destinations only
                    // element i is converted and stored.
                    className = getArgClassName(destinations, rn[i]);

                    if (xp.length == 1) {
                        out.println(indent + " result" + map.getIndex() + "=" + formatConvertDefault("result" + map.getIndex(), className, map.getConvParam()) + ";");
                        out.println(indent + " Array.set(destination," + argIdx + ",result" + map.getIndex() + ");");
                    } else {
                        out.println(indent + " Array.set(destination," + argIdx + "," + formatConvertDefault("_getArrayElement_(result" + map.getIndex() + "," + i + ", false)", className, "null") + ");");
                    }
                }
            }

            out.println(indent + "}");
        }
    }

    // name is not null or xpath null (root element)
    // we assume this is not called for leaves as this creates a destination
    void printDestination(Mapping map, String maxCount, PrintWriter out, String indent) throws Exception {
        // Walks each destination path segment by segment and emits _insureCapacity_ calls so every
        // intermediate node exists and, at the last segment, can hold capacity elements. Each pass
        // computes the variable suffix res, the target holding the previous level, its array index
        // and the capacity. insuredCollections keeps each variable to one call, and loops keeps
        // indices consistent across mappings.
        Mapping parent = map.getParent();

        String parentLoopCount = getParentLoopCount(map, parent);

        String name[] = map.getDstRelName();
        String xpath[] = map.getDstRelXpath();

        if (getDebug()) {
            System.err.println("printDestination " + map.getName() + " " + map.getIndex());
        }

        // An empty absolute destination path is the whole destination and needs no node.
        for (int j = 0; j < xpath.length; j++) {
            if ("".equals(map.getDstXpath()[j])) {
                continue;
            }

            StringTokenizer st = new StringTokenizer(xpath[j], "/");
            int tokens = st.countTokens();
            // tokens is set to -1 after each pass, so the original count is kept for the capacity
            // rule below.
            int initialTokens = tokens;

            StringBuffer sb = new StringBuffer();

            Class sdClass = getArgClass(destinations, name[j]);
            int type = getArgType(destinations, name[j]);

            if (getDebug()) {
                System.err.println("DST [" + name[j] + "] [" + xpath[j] + "] type " + type + " tokens " + tokens + " has parent " + (parent != null) + " dataMapping " + map.getDataMapping() + " parentLoopCount " + parentLoopCount + " isLoop " + map.getLoop());
            }

            int argIdx = getArgIndex(destinations, name[j]);
            String cast = sdClass.getName();

            String target = null;

            if (parent == null) {
                target = "destination[" + argIdx + "]";
            }

            // A name without ";" is a top-level destination unless the parent writes it as a
            // collection; otherwise the target is outN, a path variable, or the variable for the
            // name's parent path when the path is empty.
            if ((name[j].indexOf(";") == -1) && !isParentOutputCollection(parent, map.getDstName()[j])) {
                target = "destination[" + argIdx + "]";
            } else {
                if (isParentOutputCollection(parent, map.getDstName()[j])) { // collections comes first
                    target = "out" + argIdx;
                } else if (tokens > 0) {
                    target = "out" + argIdx + getObjectName(name[j], null);
                } else {
                    String pn = name[j].substring(0, name[j].lastIndexOf("/"));

                    target = "out" + argIdx + toJavaClass(getPath(pn));
                }
            }

            if (debug) {
                System.err.println("printDestination() DST [" + name[j] + "] [" + xpath[j] + "] type " + type + " [" + map.getDstXpath()[j] + "] target " + target);
            }

            String res = null;
            String start = "0";
            int tokenNum = 0;
            while ((tokens == 0) || st.hasMoreTokens()) {
                boolean containerArray = false;

                // After the first segment, the previous level decides: records always count as
                // arrays, and beans check the class reached so far.
                if (res != null) {
                    if (type == RECORD) {
                        containerArray = true;
                    } else {
                        containerArray = getTargetClass(sdClass, sb.toString()).isArray();
                    }
                } else if (tokens != 0) {
                    containerArray = isArgClassArray(destinations, name[j]);
                } else {
                    String pn = name[j].substring(0, name[j].lastIndexOf("/"));
                    containerArray = isArgClassArray(destinations, pn);
                }

                if (sb.length() > 0) {
                    sb.append("/");
                }

                String cur = null;

                // An empty path makes one pass using the last part of the argument name as the
                // node name.
                if (tokens != 0) {
                    cur = st.nextToken();
                    sb.append(cur);
                } else {
                    cur = getLastName(name[j]);
                }

                if (debug) {
                    System.err.println("DST LOOP start tokens " + tokens + " hasMore " + st.hasMoreTokens() + " res " + res + " type " + type + " contArray " + containerArray + " cur " + cur);
                }

                String oldRes = res;

                if (type == PRIMITIVE) {
                    res = "";
                } else if (tokens != 0) {
                    res = getObjectName(name[j], sb.toString());
                } else {
                    res = toJavaClass(getPath(name[j]));
                }

                if (oldRes != null) {
                    target = "out" + argIdx + oldRes;
                }

                int index = getIndex(sb.toString());

                boolean array = false; // the array is the element we are going to return
                boolean collection = false;

                if (type == BEAN) {
                    Class tc = TransUtility.getTargetClass(sdClass, sb.toString(), true);

                    array = tc.isArray();

                    collection = Collection.class.isAssignableFrom(TransUtility.getTargetClass(sdClass, sb.toString(), false)); // we do not to change array to its component class
                } else if (type == RECORD) {
                    array = true;
                }

                String arrayIndex = null;

                if (debug) {
                    System.err.println("ARRAY-INDEX index " + index + " container " + containerArray + " loops " + loops + " insuredCollections " + insuredCollections);
                }

                // When a bean loop reuses a target indexed by another loop's counter, the index
                // becomes "consumed<res>+countN" and that target's insured entries are dropped, so
                // capacity is insured again. Example: loops holds "count2" for out0Items and
                // mapping 5 stores "consumedItems+count5".
                if (type == BEAN && map.getLoop()) {
                    String tg = "out0" + res;
                    String count = (String) loops.get(tg);

                    if (debug) {
                        System.err.println("TG=" + tg + " count " + count);
                    }

                    if ((count != null) && (count.indexOf("count") != -1)) {
                        StringTokenizer cst = new StringTokenizer(count, " +");
                        boolean change = true;
                        String thisCount = "count" + map.getIndex();

                        while (cst.hasMoreTokens()) {
                            if (cst.nextToken().equals(thisCount)) {
                                change = false;
                                break;
                            }
                        }

                        if (change) {
                            Iterator it = insuredCollections.iterator();

                            while (it.hasNext()) {
                                String sic = (String) it.next();

                                if (debug) {
                                    System.err.println("\tcleaning insuredCollections for [" + tg + "] [" + sic + "]");
                                }

                                if (sic.startsWith(tg)) {
                                    it.remove();
                                }
                            }

                            String consName = "consumed" + res;
                            String idx = consName + "+" + thisCount;

                            loops.put(tg, idx);

                            if (debug) {
                                System.err.println("CLEANED insuredCollections for [" + tg + "] " + insuredCollections + " loops " + loops + " consumed " + consumed);
                            }
                        }
                    }
                }

                // As in printSources, the index is an explicit "[n]", the stored loop index, or
                // "0" or the parent loop counter on first use.
                if (index == -1) {
                    if (containerArray) {
                        arrayIndex = (String) loops.get(target);

                        if (arrayIndex == null) {
                            index = 0;
                            arrayIndex = "0";

                            if (parentLoopCount != null && tokenNum == 0) {
                                arrayIndex = parentLoopCount;
                            }

                            // we do not loop here, if it is an array map it under a sub node
                            loops.put(target, arrayIndex);
                        }
                    }
                } else {
                    arrayIndex = Integer.toString(index);
                }

                // Capacity stays 1 except at the last segment, or the second-last for a bean data
                // mapping; a bean data mapping with more than two segments keeps 1 at that
                // second-last segment.
                String capacity = "1";

                if (!(type == BEAN && map.getDataMapping() && (initialTokens > 2) && (st.countTokens() == 1))) {
                    // this is assigned the end of a node so the capacity matters
                    if (!st.hasMoreTokens() || map.getDataMapping() && (st.countTokens() == 1) && (type == BEAN)) {
                        String consName = null;

                        // Inside a parent loop the start index is the parent counter, but a bean
                        // path starts at 0.
                        if (parentLoopCount != null) {
                            start = parentLoopCount;

                            // this is treating the insure capacity in a parent loop when we actually treat the children (parent does not mapplets, maps childrend to desti. params)
                            if (type == BEAN && tokens > 0) {
                                start = "0";
                            }
                        }

                        if (map.getLoop()) {
                            consName = "consumed" + res;
                        } else if (tokens > 0) { // a parent +getObject(parent,ppath)
                            consName = "consumed" + getObjectName(name[j], sb.toString());
                        } else { // a parent: "consumed"+getPath(parent), which is a one element array decl : consumedJ??
                            consName = "consumed" + getObjectName(name[j], null);
                        }

                        // Example: with "consumedItems" declared and maxCount "maxLoop3", capacity
                        // becomes "consumedItems+maxLoop3"; otherwise just "maxLoop3".
                        if (consumed.contains(consName)) {
                            capacity = consName + "+" + maxCount;
                        } else {
                            capacity = maxCount;
                        }

                        if (debug) {
                            System.err.println("CAPACITY " + capacity + " MAP " + map.getIndex() + " tokens " + tokens + " moreTokens " + st.hasMoreTokens() + " consName " + consName + " consumed " + consumed);
                        }
                    }
                }

                if (debug) {
                    System.err.print("DST " + target + " RES " + res + " CAST " + cast + " CONT-ARRAY " + containerArray + " SD-CLASS " + sdClass + " cur " + cur + " hasMoreTok " + st.hasMoreTokens() + " tokens " + tokens + " countTokens " + st.countTokens() + " tokenNum " + tokenNum + " capacity " + capacity + " maxCount " + maxCount + " collection " + collection);
                    if (parent == null) {
                        System.err.println(" parent null");
                    } else {
                        System.err.println(" parent " + parent.getName());
                    }
                }

                boolean insure = true;
                Mapping[][] next = map.getNext();

                switch (type) {
                    case BEAN:
                    case RECORD: {
                        // No capacity call is emitted for a collection filled by a record loop or
                        // by a single-segment child of a loop, for the last node of a data
                        // mapping, or for a last node that a child mapping also writes.
                        if (collection) {
                            if (!map.getDataMapping() && map.getLoop() && (type != BEAN)) {
                                if (debug) System.err.println("INSURE FALSE 1");
                                insure = false;
                            }

                            if ((parent != null) && parent.getLoop() && (map.getDstRelXpath()[0].indexOf('/') == -1)) {
                                insure = false;
                                if (debug) System.err.println("INSURE FALSE 2");
                            }
                        } else if (map.getDataMapping() && ((type == RECORD) || !st.hasMoreTokens())) {
                            insure = false;
                            if (debug) System.err.println("INSURE FALSE 3");
                        } else if ((next != null) && !st.hasMoreTokens()) { // see if any sibling is using the same node; if yes, we set insure to false
                            for (int k = 0; k < next.length; k++) {
                                for (int i = 0; i < next[k].length; i++) {
                                    if (sameDestinations(map, next[k][i])) {
                                        insure = false;
                                        if (debug) System.err.println("INSURE FALSE 4");
                                        break;
                                    }
                                }

                                if (!insure) {
                                    break;
                                }
                            }
                        }

                        if (debug) {
                            System.err.println("INSURE " + insure + " insuredCollections " + insuredCollections);
                        }

                        if (insure && !insuredCollections.contains("out" + argIdx + res)) // do not insure same capacity twice
                        {
                            insuredCollections.add("out" + argIdx + res);

                            // At the last segment of a loop the call is guarded by collectionIn
                            // being false, since collection input grows the destination one
                            // element per iteration instead.
                            if (map.getLoop() && !st.hasMoreTokens()) {
                                out.println(indent + "if(collectionIn" + map.getIndex() + "==false)");
                            }

                            String ins = "out" + argIdx + res;

                            out.print(indent + " " + ins + "=_insureCapacity_(");

                            // toXmlTag lets subclasses turn the node name into a record tag; here
                            // it is unchanged.
                            if (type == RECORD) {
                                cur = toXmlTag(cur);
                            }

                            if (!containerArray) {
                                out.print(target);
                            } else {
                                out.print("_getArrayElement_(" + target + "," + arrayIndex + ")");
                            }

                            out.println(",\"" + cur + "\"," + start + "," + capacity + ");");

                            if (debug) {
                                if (!containerArray) {
                                    System.err.println("_insureCapacity_1(\"" + target + "\"," + cur + "\"," + start + "," + capacity + ");");
                                } else {
                                    System.err.println("_insureCapacity_1(_getArrayElement_(" + target + "," + arrayIndex + "),\"" + cur + "\"," + start + "," + capacity + ");");
                                }
                            }
                        }
                        break;
                    }
                }

                // tokens=-1 ends the single pass made for an empty path
                tokens = -1;
                tokenNum++;
            }
        }

        if (getDebug()) {
            System.err.println("end printDestination " + map.getName() + " " + map.getIndex());
        }
    }

    // A transformer name "key/name" is looked up with dataEngine.getTransformer("key","name"); any
    // other name is instantiated as a class.
    void printSubTransformInit(Mapping map, PrintWriter out, String indent) throws Exception {
        if (map.getTransformer() == null) {
            return;
        }

        String trans = map.getTransformer();

        int slash = trans.indexOf("/");

        if (slash > 0) {
            out.println(indent + "zenvizo.transform.Transformer transformer" + map.getIndex() + " = dataEngine.getTransformer(\"" + trans.substring(0, slash) + "\",\"" + trans.substring(slash + 1) + "\");");
        } else {
            out.println(indent + "zenvizo.transform.Transformer transformer" + map.getIndex() + " = (zenvizo.transform.Transformer) getClass().forName(\"" + trans + "\").newInstance();");
        }
    }

    // Builds argN and resN, single objects or arrays, from the source and destination path
    // variables, read at index 0 or countN when the container is an array. A constant last segment
    // "{x}" is passed as the literal "x". Then calls transform on the sub-transformer created by
    // printSubTransformInit.
    void printSubTransform(Mapping map, PrintWriter out, String indent) throws Exception {
        String[] absname = map.getSrcName();
        String[] name = map.getSrcRelName();
        String[] xpath = map.getSrcRelXpath();

        if (name.length == 1) {
            out.print(indent + "Object arg" + map.getIndex() + "=");

            int argIdx = getArgIndex(sources, name[0]);

            boolean containerArray = isArgClassArray(sources, absname[0] + ";" + xpath[0]);
            String arrayIndex = null;

            if (containerArray) {
                if (!map.getLoop()) {
                    arrayIndex = "0";
                } else {
                    arrayIndex = "count" + map.getIndex();
                }
            }

            if (!getLastName(xpath[0]).startsWith("{")) { // not a constant
                if (arrayIndex == null) {
                    out.println("in" + argIdx + getObjectName(name[0], xpath[0]) + ";");
                } else {
                    out.println("_getArrayElement_(in" + argIdx + getObjectName(name[0], xpath[0]) + "," + arrayIndex + ");");
                }
            } else {
                String cst = getLastName(xpath[0]);
                cst = cst.substring(1, cst.length() - 1);
                out.println("\"" + cst + "\";");
            }
        } else {
            out.println(indent + "Object [] arg" + map.getIndex() + "=new Object[" + name.length + "];");

            for (int i = 0; i < name.length; i++) {
                out.print(indent + "arg" + map.getIndex() + "[" + i + "]=");

                int argIdx = getArgIndex(sources, name[i]);

                boolean containerArray = isArgClassArray(sources, absname[i] + ";" + xpath[i]);
                String arrayIndex = null;

                if (containerArray) {
                    if (!map.getLoop()) {
                        arrayIndex = "0";
                    } else {
                        arrayIndex = "count" + map.getIndex();
                    }
                }

                if (!getLastName(xpath[i]).startsWith("{")) { // not a constant
                    if (arrayIndex == null) {
                        out.println("in" + argIdx + getObjectName(name[i], xpath[i]) + ";");
                    } else {
                        out.println("_getArrayElement_(in" + argIdx + getObjectName(name[i], xpath[i]) + "," + arrayIndex + ");");
                    }
                } else {
                    String cst = getLastName(xpath[i]);
                    cst = cst.substring(1, cst.length() - 1);
                    out.println("\"" + cst + "\";");
                }
            }
        }

        absname = map.getDstName();
        name = map.getDstRelName();
        xpath = map.getDstRelXpath();

        if (name.length == 1) {
            out.print(indent + "Object res" + map.getIndex() + "=");

            int argIdx = getArgIndex(destinations, name[0]);

            boolean containerArray = isArgClassArray(destinations, absname[0] + ";" + xpath[0]);
            String arrayIndex = null;

            if (containerArray) {
                if (!map.getLoop()) {
                    arrayIndex = "0";
                } else {
                    arrayIndex = "count" + map.getIndex();
                }
            }

            if (!getLastName(xpath[0]).startsWith("{")) { // not a constant
                if (arrayIndex == null) {
                    out.println("out" + argIdx + getObjectName(name[0], xpath[0]) + ";");
                } else {
                    out.println("_getArrayElement_(out" + argIdx + getObjectName(name[0], xpath[0]) + "," + arrayIndex + ");");
                }
            } else {
                String cst = getLastName(xpath[0]);
                cst = cst.substring(1, cst.length() - 1);
                out.println("\"" + cst + "\";");
            }
        } else {
            out.println(indent + "Object [] res" + map.getIndex() + "=new Object[" + name.length + "];");

            for (int i = 0; i < name.length; i++) {
                out.print(indent + "res" + map.getIndex() + "[" + i + "]=");

                int argIdx = getArgIndex(destinations, name[i]);

                boolean containerArray = isArgClassArray(destinations, absname[i] + ";" + xpath[i]);
                String arrayIndex = null;

                if (containerArray) {
                    if (!map.getLoop()) {
                        arrayIndex = "0";
                    } else {
                        arrayIndex = "count" + map.getIndex();
                    }
                }

                if (!getLastName(xpath[i]).startsWith("{")) { // not a constant
                    if (arrayIndex == null) {
                        out.println("out" + argIdx + getObjectName(name[i], xpath[i]) + ";");
                    } else {
                        out.println("_getArrayElement_(out" + argIdx + getObjectName(name[i], xpath[i]) + "," + arrayIndex + ");");
                    }
                } else {
                    String cst = getLastName(xpath[i]);
                    cst = cst.substring(1, cst.length() - 1);
                    out.println("\"" + cst + "\";");
                }
            }
        }

        out.println(indent + "transformer" + map.getIndex() + ".transform(arg" + map.getIndex() + ",res" + map.getIndex() + ");");
    }

    // Walks the tree depth-first and appends each mapping's conversion code the first time that
    // exact text is met.
    void printMethod(Mapping map, PrintWriter out) throws Exception {
        if ((map.getConvCode() != null) && (methods.get(map.getConvCode()) == null)) {
            out.println(map.getConvCode());
            methods.put(map.getConvCode(), Boolean.TRUE);
        }

        Mapping[][] next = map.getNext();

        if (next == null) {
            return;
        }

        for (int i = 0; i < next.length; i++) {
            for (int j = 0; j < next[i].length; j++) {
                printMethod(next[i][j], out);
            }
        }
    }

    // Throws if the name is unknown, since getArg's result is dereferenced.
    int getArgIndex(Map args, String name) {
        if (debug) {
            System.err.println("\tGET-ARG-INDEX in <" + args + "> name:<" + name + "> getArg:<" + getArg(args, name) + ">");
        }

        return getArg(args, name).getArgIndex();
    }

    Argument getArg(Map args, String name) {
        return TransUtility.getArg(args, name);
    }

    Class getArgClass(Map args, String name) {
        if (getDebug()) {
            System.err.println("\tgetArgClass for " + name + " in " + args);
        }

        return TransUtility.getArgClass(args, name);
    }

    String getArgClassName(Map args, String name) {
        return TransUtility.getArgClassName(args, name);
    }

    // returns true if the arg container is an array
    boolean isArgClassArray(Map args, String name) {
        // A name "arg;path" is resolved to the class of that property path; any exception from the
        // lookup leaves cls null.
        Argument arg = getArg(args, name);
        Class cls = null;

        if (name.indexOf(";") == -1) {
            cls = arg.getArgClass();
        } else if (arg.getArgType() != RECORD) {
            name = name.substring(name.indexOf(";") + 1);

            try {
                cls = getTargetClass(arg.getArgClass(), name);
            } catch (Exception e) {
            }
        }

        // it is for a an array of records aproached with a single name, arreay of records are marked as arrays
        if (cls == null && arg.getArgType() == RECORD) {
            return true;
        }

        return cls.isArray();
    }

    int getArgType(Map args, String name) {
        if (getDebug()) {
            System.err.println("getArgType:name:<" + name + ">");
        }

        return getArg(args, name).getArgType();
    }

    // Example: a property of type java.util.Date[] gives "Date"; a primitive "int" has no dot and
    // is returned as is.
    String getTargetClassName(Class src, String name) throws Exception {
        Class cl = getTargetClass(src, name);

        if (cl.isArray()) // returns the component for an array
        {
            cl = cl.getComponentType();
        }

        // always the class: if it is not primitive, then get the class name without package name
        String full = cl.getName();
        int dot = full.lastIndexOf(".");

        if (dot == -1) {
            return full;
        }

        return full.substring(dot + 1);
    }

    String getTargetFullClassName(Class src, String name) throws Exception {
        Class cl = getTargetClass(src, name);

        if (cl.isArray()) { // returns the component for an array
            cl = cl.getComponentType();
        }

        return cl.getName();
    }

    // returns the class holding the last element of the path
    Class getContainerClass(Class src, String name) throws Exception {
        // A constant "{...}" or a single-segment path belongs to src itself; "a/b" returns the
        // class of property "a".
        if (name.startsWith("{"))
            return src;
        int slash = name.lastIndexOf("/");

        if (slash == -1) {
            return src;
        }

        return getTargetClass(src, name.substring(0, slash));
    }

    Class getTargetClass(Class src, String name) throws Exception {
        if (getDebug()) {
            System.err.println("\tgetTargetClass for " + src + " name " + name);
        }

        Class tc = TransUtility.getTargetClass(src, name);

        if (getDebug()) {
            System.err.println("\t\tgetTargetClass returns " + tc);
        }

        return tc;
    }

    // returns the array index of the last path element, -1 if there is none
    int getIndex(String path) {
        // Example: "a/b[3]" gives 3, "a/b" gives -1, "b[x]" fails to parse and gives -1, and an
        // empty path has no token and gives -1.
        StringTokenizer st = new StringTokenizer(path, "/");
        String name = null;

        while (st.hasMoreTokens()) {
            name = st.nextToken();
        }

        if (name == null) {
            return -1;
        }

        int bracket = name.indexOf("[");

        if (bracket == -1) {
            return -1;
        }

        name = name.substring(bracket + 1);

        bracket = name.indexOf("]");

        if (bracket == -1) {
            return -1;
        }

        try {
            return Integer.parseInt(name.substring(0, bracket));
        } catch (Exception e) {
        }

        return -1;
    }

    // Returns null outside a loop; getAddLoops returns false in this class, so unless overridden
    // the result is "count" plus the parent index.
    String getParentLoopCount(Mapping map, Mapping parent) {
        if (parent == null || !parent.getLoop()) {
            return null;
        }

        if (getAddLoops(parent)) {

            Mapping[][] pnext = parent.getNext();

            for (int i = 0; i < pnext.length; i++) {
                for (int j = 0; j < pnext[i].length; j++) {
                    if (pnext[i][j] == map) {
                        return "count" + parent.getIndex() + "_" + i;
                    }
                }
            }
        }

        return "count" + parent.getIndex();
    }

    boolean getAddLoops(Mapping map) {
        return false;
    }

    // Keeps the part after ";", maps ":" to "_" and "." to "$", then capitalises and joins the
    // parts split on "/", "-" and "@". Example: "ns:order/line-item" gives "Ns_orderLineItem";
    // StringTokenizer skips empty parts, so charAt(0) always has a character.
    static String toJavaClass(String cl) {
        StringBuffer sb = new StringBuffer();

        int col = cl.indexOf(";");

        if (col != -1) {
            cl = cl.substring(col + 1);
        }

        cl = cl.replace(':', '_');

        cl = cl.replace('.', '$');

        StringTokenizer st = new StringTokenizer(cl, "/-@");

        while (st.hasMoreTokens()) {
            cl = st.nextToken();

            sb.append(Character.toUpperCase(cl.charAt(0)));
            sb.append(cl.substring(1));
        }

        return sb.toString();
    }

    // Declares an int counter for each destination of every loop in the subtree, stopping at data
    // mappings. Example: destination path "items" gives consumedItems, and an empty path gives
    // consumedN with the destination's argument index.
    void addConsumedLine(Mapping map, PrintWriter out) {
        if (map == null) {
            return;
        }

        if (map.getLoop()) {
            String[] dst = map.getDstXpath();

            for (int i = 0; i < dst.length; i++) {

                String consName = "consumed" + toJavaClass(dst[i]);

                if ("".equals(dst[i])) {
                    consName = "consumed" + getArgIndex(destinations, map.getDstName()[i]);
                }

                if (!consumed.contains(consName)) {

                    out.println("  int " + consName + "=0;");
                    consumed.add(consName);
                }
            }
        }

        if (map.getDataMapping()) {

            return;
        }

        Mapping[][] next = map.getNext();

        if (next == null) {
            return;
        }

        for (int i = 0; i < next.length; i++) {
            for (int j = 0; j < next[i].length; j++) {
                addConsumedLine(next[i][j], out);
            }
        }
    }

    // adds declarations for iterators in
    void addDeclare(Mapping map, PrintWriter out, List declared) {
        // Declares as Object, initialised to null, every input and output variable the mapping and
        // its subtree use, once each by way of declared. Constants, null paths and absolute paths
        // are skipped, and a primitive source gets a single inN.
        if (debug) {
            System.err.println("ADD-DECLARE mapping " + map.getName() + " idx " + map.getIndex());
        }

        String name[] = map.getSrcRelName();
        String absName[] = map.getSrcName();
        String xpath[] = map.getSrcRelXpath();
        if (xpath == null) {
            return;
        }

        String[] absXpath = map.getSrcXpath();

        // add declaring in objects
        for (int i = 0; i < xpath.length; i++) {
            if ((xpath[i] == null) || (xpath[i].indexOf("{") != -1) || xpath[i].startsWith("/")) {
                continue;
            }

            if (name[i].startsWith("primitive@")) {
                String decl = "in" + getArgIndex(sources, name[i]);

                if (!declared.contains(decl)) {

                    out.println("  Object " + decl + "=null;");
                    declared.add(decl);

                    continue;
                }
            }

            String path = absXpath[i];

            // For an alien path the name entry is rewritten in place to "absName;relXpath" of the
            // source parent, so getArgIndex resolves against that parent's path; only the part
            // after "#" is tokenized.
            if (isAlien(absXpath[i])) {
                int sharp = absXpath[i].indexOf("#");
                String deb = absXpath[i].substring(0, sharp);
                String fin = absXpath[i].substring(sharp + 1);

                path = fin;

                if (!deb.equals(fin)) {
                    Mapping sp = findSourceParent(map, i);

                    if (sp == null) {
                        name[i] = absName[i];
                    } else {
                        int spi = sp.getSrcParent(absName[i], fin);

                        name[i] = absName[i] + ";" + sp.getSrcRelXpath()[spi];
                    }
                }
            }

            StringTokenizer st = new StringTokenizer(path, "/@");
            int tokens = st.countTokens();

            if (debug) {
                System.err.println("\tADD-DECLARE in [" + xpath[i] + "] tokens " + tokens);
            }

            int idx = getArgIndex(sources, name[i]);

            StringBuffer sb = new StringBuffer();

            // Example: path "order/lines" on source 0 declares in0Order and in0OrderLines; an
            // empty path declares in0.
            if (tokens == 0) {
                String decl = "in" + idx;

                if (!declared.contains(decl)) {

                    out.println("  Object " + decl + "=null;");
                    declared.add(decl);
                }
            } else {
                for (int j = 0; st.hasMoreTokens(); j++) {
                    String tok = st.nextToken();

                    if (j > 0) {
                        sb.append("/");
                    }

                    sb.append(tok);

                    String decl = null;

                    decl = "in" + idx + getObjectName(sb.toString(), null);

                    if (!declared.contains(decl)) {
                        out.println("  Object " + decl + "=null;");
                        declared.add(decl);
                    }
                }
            }
        }

        xpath = map.getDstRelXpath();
        name = map.getDstRelName();

        for (int i = 0; i < xpath.length; i++) {
            int type = getArgType(destinations, name[i]);

            if (debug) {
                System.err.println("ADD-DECLARE out " + name[i] + " [" + xpath[i] + "] data " + map.getDataMapping() + " type " + type);
            }

            // records with data mappings and primitives get no declarations
            if ((map.getDataMapping() && (type == RECORD)) || (type == PRIMITIVE)) {
                continue;
            }

            StringTokenizer st = new StringTokenizer(xpath[i], "/");

            int idx = getArgIndex(destinations, name[i]);
            int tokens = st.countTokens();

            if (debug) {
                System.err.println("\ttokens " + tokens);
            }

            StringBuffer sb = new StringBuffer();

            // An empty destination path declares outN initialised from destination[0]; a data
            // mapping skips its last segment because it is a property set on the parent, not a
            // node.
            if (tokens == 0) {
                String decl = "out" + idx;

                if (!declared.contains(decl)) {
                    out.println("  Object " + decl + "=destination[0];");
                    declared.add(decl);
                }
            } else {
                for (int j = 0; st.hasMoreTokens(); j++) {
                    if (map.getDataMapping() && (j == (tokens - 1))) {
                        break;
                    }

                    String tok = st.nextToken();

                    if (j > 0) {
                        sb.append("/");
                    }

                    sb.append(tok);

                    String decl = "out" + idx + getObjectName(name[i], sb.toString());

                    if (debug) {
                        System.err.println("\tdecl " + decl);
                    }

                    if (!declared.contains(decl)) {
                        out.println("  Object " + decl + "=null;");
                        declared.add(decl);
                    }
                }
            }
        }

        Mapping[][] next = map.getNext();

        if (next == null) {
            return;
        }

        for (int i = 0; i < next.length; i++) {
            for (int j = 0; j < next[i].length; j++) {
                addDeclare(next[i][j], out, declared);
            }
        }
    }

    // For each loop, counters that exist are set back to 0 at the start of every parent iteration,
    // unless a child writes the same destinations and keeps accumulating. Non-loop, non-data nodes
    // pass the reset down to their children.
    void resetConsumedLine(Mapping map, PrintWriter out, String indent) {
        if (map.getLoop()) {
            String[] dst = map.getDstXpath();

            for (int i = 0; i < dst.length; i++) {

                String consName = "consumed" + toJavaClass(dst[i]);

                if (consumed.contains(consName)) {
                    Mapping[][] next = map.getNext();
                    boolean reset = true;

                    if (next != null) {
                        for (int k = 0; k < next.length; k++) {
                            for (int j = 0; j < next[k].length; j++) {
                                if (sameDestinations(map, next[k][j])) {
                                    reset = false;
                                    break;
                                }
                            }

                            if (!reset) {
                                break;
                            }
                        }
                    }

                    if (reset) {
                        out.println(indent + consName + "=0;");
                    }
                }
            }

            return;
        }

        if (map.getDataMapping()) {
            return;
        }

        Mapping[][] next = map.getNext();

        for (int i = 0; i < next.length; i++) {
            // Every child of every row of the child array is visited.
            for (int j = 0; j < next[i].length; j++) {
                resetConsumedLine(next[i][j], out, indent);
            }
        }
    }

    // True only when both mappings have the same number of sources and every name and xpath match
    // pairwise.
    boolean sameSources(Mapping m1, Mapping m2) {
        String[] sn1 = m1.getSrcName();
        String[] sx1 = m1.getSrcXpath();
        String[] sn2 = m2.getSrcName();
        String[] sx2 = m2.getSrcXpath();

        if (sn1.length != sn2.length) {
            return false;
        }

        for (int i = 0; i < sn1.length; i++) {
            if (!sn1[i].equals(sn2[i]) || !sx1[i].equals(sx2[i])) {
                return false;
            }
        }

        return true;
    }

    // True only when both mappings have the same number of destinations and every name and xpath
    // match pairwise.
    boolean sameDestinations(Mapping m1, Mapping m2) {
        String[] dn1 = m1.getDstName();
        String[] dx1 = m1.getDstXpath();
        String[] dn2 = m2.getDstName();
        String[] dx2 = m2.getDstXpath();

        if (dn1.length != dn2.length) {
            return false;
        }

        for (int i = 0; i < dn1.length; i++) {
            if (!dn1[i].equals(dn2[i]) || !dx1[i].equals(dx2[i])) {
                return false;
            }
        }

        return true;
    }

    // True when any child writes exactly the same destinations as m.
    boolean sameNextDestinations(Mapping m) {
        Mapping[][] next = m.getNext();

        if (next == null) {
            return false;
        }

        for (int i = 0; i < next.length; i++) {
            for (int j = 0; j < next[i].length; j++) {
                if (sameDestinations(next[i][j], m)) {
                    return true;
                }
            }
        }

        return false;
    }

    // Example: "record@X;a/b[2]" gives "b": the part after ";" is split on "/" and the last part
    // loses any "[n]".
    String getLastName(String path) {
        int column = path.indexOf(";");

        if (column != -1) {
            path = path.substring(column + 1);
        }

        StringTokenizer st = new StringTokenizer(path, "/");
        String name = null;

        while (st.hasMoreTokens()) {
            name = st.nextToken();
        }

        int bracket = name.indexOf("[");

        if (bracket != -1) {
            name = name.substring(0, bracket);
        }

        return name;
    }

    // Returns the part after the first ";", or the whole string.
    String getPath(String path) {
        int column = path.indexOf(";");

        if (column != -1) {
            return path.substring(column + 1);
        }

        return path;
    }

    // Without xp the name's path is used. A name without ";" uses xp alone, otherwise the name's
    // path joined to xp. Example: ("bean@X;order", "lines") gives "OrderLines".
    String getObjectName(String name, String xp) {
        String result = null;

        if (xp == null) // for collection properties
        {
            result = toJavaClass(getPath(name)); // we take the path (doing this at compile time)
        } else if (name.indexOf(";") == -1) {
            result = toJavaClass(getPath(xp));
        } else {
            result = toJavaClass(getPath(name) + "/" + xp);
        }

        return result;
    }

    // to be overriden in subclasses
    String toXmlTag(String name) {
        return name;
    }

    // The first parent source with this name decides; null parent, names or name give false.
    boolean isParentInputCollection(Mapping parent, String name) {
        if (parent == null) {
            return false;
        }

        String[] sn = parent.getSrcName();

        if (sn == null) {
            return false;
        }

        if (name == null) {
            return false;
        }

        boolean ret = false;

        for (int i = 0; i < sn.length; i++) {
            if (name.equals(sn[i])) {
                ret = parent.isCollectionInput(i);
                break;
            }
        }

        return ret;
    }

    // The first parent destination with this name decides; null parent, names or name give false.
    boolean isParentOutputCollection(Mapping parent, String name) {
        if (parent == null) {
            return false;
        }

        String[] dn = parent.getDstName();

        if (dn == null) {
            return false;
        }

        if (name == null) {
            return false;
        }

        boolean ret = false;

        for (int i = 0; i < dn.length; i++) {
            if (name.equals(dn[i])) {
                ret = parent.isCollectionOutput(i);
                break;
            }
        }

        return ret;
    }

    // we search a parent of the parent which contains the source
    static Mapping findSourceParent(Mapping map, int idx) {
        // Finds the ancestor mapping that reads the path containing this source. Example: path
        // "order/lines/qty" with relative path "qty" gives prefix "order/lines", and the ancestors
        // are searched for it; null if none has it.
        String dn = map.getSrcName()[idx];
        String dp = map.getSrcXpath()[idx];

        // for relXpath we do need to count the paths
        int sharp = dp.indexOf("#");

        if (sharp != -1) {
            dp = dp.substring(sharp + 1);
        }

        String rdp = map.getSrcRelXpath()[idx];
        int i = dp.indexOf(rdp);

        String pp = dp;

        if (i == 0 && (sharp == -1 || dp.equals(map.getSrcXpath()[idx].substring(0, sharp)))) { // direct child of parent
            return map.getParent();
        }

        if (i > 0) {
            pp = dp.substring(0, i - 1);
        }

        Mapping par = map;

        while ((par = par.getParent()) != null) {
            int sp = par.getSrcParent(dn, pp);
            if (sp != -1) {
                return par;
            }
        }

        return null;
    }

    // we search a parent of the parent which contains the destination
    static Mapping findDestinationParent(Mapping map, int idx) {
        // Like findSourceParent but for destinations. For an attribute, dp "item@id" and rdp "@id"
        // give index 4, which becomes 5, so the prefix is "item" rather than "ite".
        String dn = map.getDstName()[idx];
        String dp = map.getDstXpath()[idx];
        String rdp = map.getDstRelXpath()[idx];

        int i = dp.indexOf(rdp);

        if (i == 0) { // direct child of parent
            return map.getParent();
        }

        if (rdp.charAt(0) == '@') {
            i++;
        }

        String pp = dp.substring(0, i - 1);

        Mapping par = map;

        while ((par = par.getParent()) != null) {
            String[] pna = par.getDstName();
            String[] pxp = par.getDstXpath();

            for (i = 0; i < pna.length; i++) {
                if (pna[i].equals(dn) && pxp[i].equals(pp)) {
                    return par;
                }
            }
        }

        // shouldn't happen
        return map.getParent();
    }

    // Compiles with the loader kept from the last generate call.
    public String[] compile(String path, String src) throws Exception {
        return compile(path, src, classLoader);
    }

    // returns null if compilation is successful
    public static String[] compile(String path, String src, ClassLoader cl) throws Exception {
        // The classpath joins the file URLs of every URLClassLoader in the chain (without the
        // "file:" prefix), java.class.path, the prefix of path up to its last "/", and path
        // itself. Example: "gen/usermap" adds "gen/" and "gen/usermap".
        Javac5 comp = new Javac5();

        StringBuffer cp = new StringBuffer();

        while (cl != null) {
            if (!(cl instanceof URLClassLoader)) {
                cl = cl.getParent();
                continue;
            }
            URL[] urls = ((URLClassLoader) cl).getURLs();

            for (int i = 0; i < urls.length; i++) {
                String u = urls[i].toString();
                if (u.startsWith("file:")) {
                    u = u.substring(5);
                }
                cp.append(u).append(File.pathSeparator);
            }

            cl = cl.getParent();
        }

        // since Java 9 the application class loader is no URLClassLoader: its path is java.class.path
        cp.append(System.getProperty("java.class.path")).append(File.pathSeparator);
        int sep = path.lastIndexOf("/");
        cp.append(path.substring(0, sep + 1)).append(File.pathSeparator);
        cp.append(path);

        comp.setClassPath(cp.toString());

        if (!comp.compile(src)) {
            return comp.getErrors();
        }

        return null;
    }

    // Accumulates pref plus path tokens and returns the path prefix of the last combination found
    // in declared, or null when none matches.
    String getParentTarget(String pref, String xpath) {
        StringBuffer sb = new StringBuffer(pref);
        StringBuffer sbp = new StringBuffer();

        StringTokenizer st = new StringTokenizer(xpath);
        int count = st.countTokens();

        String found = null;

        for (int i = 0; i < count - 1; i++) {
            if (i > 0) {
                sb.append('/');
                sbp.append('/');
            }

            sb.append(st.nextToken());
            sbp.append(st.nextToken());

            if (declared.contains(sb.toString())) {
                found = sbp.toString();
            }
        }

        return found;
    }

    // Returns the constant unchanged when it lacks ch; otherwise ch and the last character become
    // the first char code from 0 up that the constant does not contain, and null is returned when
    // all codes below 127 are used.
    String escapeChar(String constant, char ch) {
        int sep = constant.indexOf(Character.toString(ch));

        if (sep == -1) {
            return constant;
        }

        for (int i = 0; i < 127; i++) {
            String esc = Character.toString((char) i);

            if (constant.indexOf(esc) == -1) // the escape char is not used in constant
            {
                char cc[] = constant.toCharArray();

                for (int j = 0; j < cc.length; j++) {
                    if (cc[j] == ch) {
                        cc[j] = (char) i;
                    }
                }

                cc[cc.length - 1] = (char) i; // we mark the end

                return new String(cc);
            }
        }

        return null;
    }

    // Reverses escapeChar: when the constant does not end with "}", the last character is the
    // marker, each marker from position 1 becomes ch, and the leading "{" and the marker are
    // dropped; otherwise only the braces are dropped.
    String unescapeChar(String constant, char ch) {
        String unescaped = null;
        if (!constant.endsWith("}")) // not converted
        {
            char cc[] = constant.toCharArray();
            char old = cc[cc.length - 1]; // we have marked it with the last char

            for (int i = 1; i < cc.length; i++) {
                if (cc[i] == old) {
                    cc[i] = ch; // unescape
                }
            }

            unescaped = new String(cc, 1, cc.length - 2);
        } else {
            unescaped = constant.substring(1, constant.length() - 1);
        }

        return unescaped;
    }

    // if src contains quotes then escape them so it does not break the generated code
    String escapeStringConstant(String src) {
        // Example: a"b followed by a lone backslash becomes a\"b followed by two backslashes, so
        // the text stays valid inside a generated string literal.
        if (src == null) return "";

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < src.length(); i++) {
            char c = src.charAt(i);
            if (c == '"') {
                sb.append('\\');
                sb.append('"');
            }
            else if (c == '\n') {
                sb.append("\\n");
            }
            else if (c == '\r') {
                sb.append("\\r");
            }
            else if (c == '\t') {
                sb.append("\\t");
            }
            else if (c == '\\' && (i == src.length() - 1 || src.charAt(i + 1) != '\\')) {
                sb.append(c).append('\\'); // append double slash (slash at end)
            }
            else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    // The key under which printSources stores a source's expression in data, "name;xpath" with the
    // absolute path.
    String getSrcLabel(Mapping map, int idx) {
        return map.getSrcName()[idx] + ";" + map.getSrcXpath()[idx];
    }

    String getDstLabel(Mapping map, int idx) {
        return map.getDstName()[idx] + ";" + map.getDstXpath()[idx];
    }

    private boolean isAlien(String path) {
        // True for a non-empty path that does not start with "{" and contains "#"; printSources,
        // printDataMapping and addDeclare resolve such paths against an ancestor mapping.
        return path == null || path.length() == 0 ? false : path.charAt(0) != '{' && path.indexOf("#") != -1;
    }

    // Example: ("in0Name", "a.Outer$Inner", "null") gives "_convertDefault_(in0Name,
    // a.Outer.Inner.class, null)", since "$" is not accepted in a class literal.
    private String formatConvertDefault(String src, String className, String param) {
        StringBuilder sb = new StringBuilder("_convertDefault_(");

        sb.append(src).append(", ");

        className = StringUtility.replace(className, "$", "."); // protect for inner classes, like org.apache.xmlbeans

        sb.append(className).append(".class, ");
        sb.append(param).append(")");

        return sb.toString();
    }

    public static void main(String args[]) throws Exception {
        // Reads the definition file named by args[0], converts it with XMLJava using the two
        // package formats, prints its mappings, and generates under "mapper" with this class's
        // loader, printing any compile errors.
        TransformerDefinition tdef = new TransformerDefinition();

        XMLJava inconv = new XMLJava();
        inconv.setFormat("package.1=zenvizo.transform");
        inconv.setFormat("package.2=zenvizo.server.deploy");

        inconv.convert(FileContent.getContent(args[0]), tdef);

        TransformerGenerator gen = new TransformerGenerator();

        Mapping[] m = tdef.getMapping();
        for (int i = 0; i < m.length; i++) {
            System.err.println(m[i]);
        }

        String[] errs = gen.generate(tdef, "mapper", null);
        if (errs != null) {
            for (int i = 0; i < errs.length; i++) {
                System.err.println(errs[i]);
            }
        }
    }
}
