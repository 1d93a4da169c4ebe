package zenvizo.transform;

import java.io.File;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import zenvizo.process.bpel.LocalStringBundle;
import zenvizo.util.ClassVersion;
import zenvizo.util.FileContent;
import zenvizo.util.FileUtility;

/**
 * This class contains the Transformer configuation as it was exported by the
 * mapping tool
 */
@ClassVersion (
   date ={ "15/12/2010",
           "09/05/2011",
           "17/09/2013",
           "06/10/2016",
           "21/11/2016",
           "25/01/2017",
           "25/02/2020" 
   },
   reason = {
      "Feature : localized comments",
      "Added loopSource in Mapping to specify the loop source for an alient mapping",
      "stop using File.deleteOnExit()",
      "error code",
      "Using Mapping.labelSeparator instead of : to allow processing XML records with namespace prefix",
      "Forgot to replace some : with Mapping.labelSeparator",
      "Added the case where several sources path are ther same (loop and value set for a data property).  This was needed for FHIR"
   }
)

 public class TransformerDefinition implements Serializable {
    static final long serialVersionUID = 1623119345641395278L;
    /**
     * unique key (machine generated)
     */
    String key;
    /**
     * user provided name
     */
    String name;
    /**
     * user provided comment (in one language)
     */
    String comments;
    /**
     * user provided comment (in severel languages)
     */
    LocalStringBundle commentsBundle;
    /**
     *  if true, some information metrics are printed
     *  in the standard out
     */
    boolean verbose;
    /**
     *  if true, do not use reflection to do the mapping 
     */
    boolean  noReflection;
    /**
     * this is the JavaBean used to define the mapping
     * It is normally set after we parse an user generated
     * mapping XML file
     */
    public Object configuration;
    /**
     * this is the mapping tree built from the source in
     * the mapping XML file
     */
    Mapping[] mapping;
    /**
     * this is the fully qualified class name of the class
     * generated for this mapping
     */
    String transformerClassName;
    byte[] transformerClassContent;
    byte[] postProcessorClassContent;
    /**
     * these are the root source statment of
     * the mapping trees
     * 
     */
    public String[] source;
    public String[] sourceType;

    /**
     * these are tghe root destination statments
     * of the mapping trees
     */
    public String[] destination;
    public String[] destinationType;
    public String postProcessor;
    /**
     * In case a transformer cannot do the work, holds the error code.
     */
    private int errorCode;
    /**
     * This is the object used to do the
     * actual mapping at runtime.
     */
    public transient Transformer transformer;
    Object mapContext;
     /**
     * this field contains the mapplet the user added
     * (and coded) to the mapping
     * If there is no mapplet for this mapping, this field is null
     */
    public String[] usersMapplets;

    /**
     * This is normally set when testing  a mapping
     * it specifies which endPoint  should be called
     * for the transformation.
     */
     String endPoint;
     /**
      * the bpel variable for the input
      */
    public String[] bpelInput;
    public String bpelOutput;
    private boolean debug;
    @Override
    public String toString() {
        StringBuilder sb=new StringBuilder("TransformerDefinition:");
        sb.append(" key=").append(key);
        sb.append(" name=").append(name);
        if (commentsBundle != null && !commentsBundle.isEmpty()) {
            sb.append(" comments=").append(commentsBundle.toString());
        } else if (comments !=  null) {
            sb.append(" comments=").append(comments);
        }
        if (configuration != null) {
            sb.append(" configuration=").append(configuration.getClass().getName());
             if (configuration.getClass().isArray());
        }
        if (transformerClassName != null) {
            sb.append(" transformerClassName=").append(transformerClassName);
        }
        if (postProcessor != null) {
            sb.append(" postProcessor=").append(postProcessor);
        }
        // The identity hash code tells apart definitions that share a key and name.
        sb.append(" hashCode=").append(hashCode());
        return sb.toString();
    }
    /**
     * Set to true to enable debugging messages.
     * @param val
     */
    public void setDebug(boolean val) {
        this.debug = val;
    }
    
    public boolean getDebug() {
        return this.debug;
    }
     /**
     * Set to true to not use java reflection.
     * @param val
     */
    public void setNoReflection(boolean val) {
        this.noReflection = val;
    }
    
    public boolean getNoReflection() {
        return this.noReflection;
    }
    
    /**
     * set the unique key as a String
     * @param val
     */
    public void setKey(String val) {
        if (val!= null) {
            // A null key is ignored and the previous key is kept.
            key = new String(val);
        }
    }

    /**
     * returns the unique key of this object.
     * @return
     */
    public String getKey() {
        return key;
    }
    /**
     * if there is an error while doing a transformation, return
     * the code in this value.
     * @param e
     */
    public void setErrorCode(int e) {
         errorCode= e;
    }
    /**
     * if there was an error the last transformation operation
     * return the error code in this value.
     */
    public int getErrorCode() {
        return errorCode;
    }

    /**
     * set the value of the comments as a String
     * @param val
     */
    public void setComments(String val) {
        // An empty string is stored as null, so getComments never returns "" from this setter.
        if (val != null && !("".equals(val))) {
            comments = new String(val);
        } else {
            comments = null;
        }
    }

    /**
     * returns the current comments value as a String
     */
    public String getComments() {
        return getComments(null);
    }
    /**
     * set value of comment for the locale given in
     * parameter
     * @param locale - the locale for the given comment, if null
     *   any value called with this method overwrite the value of
     *   comment set by the two arguments setComments method
     * @param val - the comment in the given locale
     */
    public void setComments(String locale, String val) {
       // No bundle is created just to store an empty or null value. Once a bundle exists, such
       // values are still passed on to it.
       if (commentsBundle == null && 
               (val == null || "".equals(val))) { // nothing to do
           return;
       }
       if (commentsBundle == null) {
           commentsBundle = new LocalStringBundle();
       }
       commentsBundle.setString(locale, val);
    }
    /**
     * returns the current comments value (for the given locale) as a String
     * If a comment in this language is not available or if locale is null,
     * returns the comment set by the one argument set method 
     * @param locale - the locale for the desired comment, if null
     *   or if the comments in that language is not set, 
     *   returns the comment set by the one argument set method. 
     */
    public String getComments(String locale) {
        // A bundle entry for the locale wins. When there is none, the plain comments string is
        // returned, which may be null.
        if (commentsBundle != null) {
            String d = commentsBundle.getString(locale);
            if (d != null) {
                return d;
            }
        }
        return comments;
    }
    /**
     * returns the commentBundle for this mapping
     * might be null if no comment was entered 
     */
    public LocalStringBundle getCommentsBundle() {
        return  commentsBundle;
    }
    /**
     * Set or override the commentBundle for this mapping
     * This method will overwrite this mapping commentBundle
     * with the one given to as an argument.
     * @param bundle  
     */
    public void setCommentsBundle(LocalStringBundle bundle) {
        this.commentsBundle  = bundle;
        /*
         * Depending on whether this bundle is set after
         * or before setComments, if comments is not null
         * commentBundle[default] might not have the proper
         * value
         *  If the string is not null
         *     If the default comment is not set
         *        use comments value to set it
         */
        if (commentsBundle != null && comments != null) {
            // A comment set before the bundle becomes the bundle's default (null locale) entry,
            // but never replaces a default that already exists.
            if (commentsBundle.getStringForLocale(null) == null) {
                commentsBundle.setString(null, comments);
            }
        }
    }
    
     /**
     * set the verbose flag attribute. If true some information
     * metrics are printed in the standard out
     * @param val
     */

    public void setVerbose(boolean val) {
        this.verbose = val;
    }
    /**
     * true is metric information should be go to standarad out
     * @return
     */

    public boolean getVerbose() {
        return this.verbose;
    }
    /**
     * set end point when testing. no meaning for runtime.
     * @param val
     */

    public void setEndPoint(String val) {
        this.endPoint = val;
    }
    /**
     * return  end point when testing. no meaning for runtime.
     */

    public String getEndPoint() {
        return this.endPoint;
    }
    /**
     * set the full qualified Java class name.
     * @param val
     */
    public void setTransformerClassName(String val) {
        transformerClassName= val;
    }

    /**
     * returns the full qualified Java class name.
     */
    public String getTransformerClassName() {
        return transformerClassName;
    }

    /**
     * Sets the class content.
     * @param val
     */

    public void setTransformerClassContent(byte[] val) {
        this.transformerClassContent = val;
    }
    /**
     * Returns the class value. If value is null,
     * using the classname forces the loading from the
     * resources
     */
    public byte[] getTransformerClassContent() {
        if (transformerClassContent == null) {
            try {
                String cn = getTransformerClassName();

                // The resource is looked up under the class name with dots turned into slashes,
                // relative to this class. If loading fails for any reason, the content stays null.
                cn = cn.replace('.', '/');
                InputStream in = getClass().getResourceAsStream(cn);
                transformerClassContent = FileContent.getContent(in);
                try {
                    in.close();
                } catch (Exception e) {
                }
            } catch (Exception ex) {
                // do nothing
            }
        }
        return transformerClassContent;
    }

    /**
     * Get the bpel variable names for the input
     * @return the names or null if not BPEL
     */
    public String[] getBpelInput() {
        return bpelInput;
    }

    public void setBpelInput(String[] bpelInput) {
        this.bpelInput = bpelInput;
    }

    public String getBpelOutput() {
        return bpelOutput;
    }

    public void setBpelOutput(String bpelOutput) {
        this.bpelOutput = bpelOutput;
    }

    /**
     * set the name for this mapping
     * @param val
     */
    public void setName(String val) {
        name= val;
    }
    
    /*
     * get the name for this
     */
    public String getName() {
       return name;
    }

    /**
     * set value of input sources names
     * @param val
     */
    public void setSource(String[] val) {
        source = val;
    }

    public String[] getSource() {
        return source;
    }

    /**
     * set value of input source types
     * @param val
     */
    public void setSourceType(String[] val) {
        sourceType = val;
    }

    public String[] getSourceType() {
        return sourceType;
    }

    /**
     * set value of destination names
     * @param val
     */
    public void setDestination(String[] val) {
        destination = val;
    }

    public String[] getDestination() {
        return destination;
    }

    /**
     * set value of destination types
     * @param val
     */
    public void setDestinationType(String[] val) {
        destinationType = val;
    }

    public String[] getDestinationType() {
        return destinationType;
    }
    /**
     * set value of mapplets
     * @param val
     */
    public void setUsersMapplets(String[] val) {
        usersMapplets = val;
    }

     public String[] getUsersMapplets() {
        return usersMapplets;
    }
    /**
     * Set the MapContext.
     * @param mc
     */
    public void setMapContext(Object mc) {
        mapContext = mc;
    }
    
    public  Object getMapContext() {
        return mapContext;
    }

    /**
     * Set the optional post processor
     * @param val
     */
    public void setPostProcessor(String val) {
        this.postProcessor = val;
    }
    
    public String getPostProcessor() {
        return this.postProcessor;
    }

    public void setPostProcessorClassContent(byte[] val) {
         this.postProcessorClassContent = val;
    }
    public byte[] getPostProcessorClassContent() {
        return this.postProcessorClassContent;
    }
    
    /**
     * set the mapping array that was extracted
     * from the XML file during a load. Any previously
     * saved mapping is overwritten
     * @param val
     */
    public void setMapping(Mapping[] val) {
        if (val == null) {
            return;
        }
        // Sorting happens in place on the caller's array, before the clones are taken, so the
        // saved configuration and the tree share the same order.
        Arrays.sort(val, new UIMappingComparator());
        // The configuration keeps copies made before createTree renames, indexes and fills leaf
        // and behaviour data on the originals in val.
        Mapping[] save = new Mapping[val.length];
        for (int i = 0; i < val.length; i++) {
            save[i] = (Mapping) val[i].clone();
        }
        configuration = save;
        // The tree is built from the originals, so the Mapping objects passed in become nodes of
        // this definition.
        mapping = createTree(val);
    }

    /**
     * Returns the array af Mapping that was
     * extracted from the XML file.
     */
    public Mapping[] getMapping() {
        return mapping;
    }

    /**
     * Set the JavaBean to be used when exporting
     * this Object in XML.
     * @param val
     */
    public void setConfiguration(Object val) {
        // An array of Mapping goes through setMapping so that the tree is rebuilt. Any other
        // object is only stored for XML export and leaves mapping unchanged.
        if (val instanceof Mapping[]) {
            setMapping((Mapping[]) val);

        } else {
            configuration = val;
        }
    }

    /**
     * return the instance of the Object
     * that can be exported to XML
     */
    public Object getConfiguration() {
        return configuration;
    }

    /**
     * This is to load a mapping at runtime
     * The transformerClassName is the class to load
     */
    public void initialize() throws Exception {
        // With no class name set, the name is built as "usermap." followed by the converted key
        // and name.
        if (getTransformerClassName() == null) {
            StringBuffer sb = new StringBuffer("usermap.");
            sb.append(TransformerGenerator.toJavaClass(getKey()));
            sb.append(TransformerGenerator.toJavaClass(getName()));
            setTransformerClassName(sb.toString());
        }
        // The class must be loadable by name and have an accessible no-argument constructor.
        // configure receives this definition after the instance is created.
        transformer = (Transformer)Class.forName(getTransformerClassName()).newInstance();
        transformer.configure(this);
    }

    public Transformer getTransformer() {
        return transformer;
    }
    /**
     * create fast mapping routing map The source mapping is an
     * array of object as found in the XML configuration file. In that
     * top level of the resulting mapping (the sub structure is obtained by
     * navigating thru the structure) contains an unique set of top level mapping
     * with a route pointing to the Mapping object that has the data mapping
     */
    Mapping[] createTree(Mapping[] map) {
        // Every entry of the work list has the form "srcName;srcXpath<TAB>index". For example,
        // name "in", xpath "/a/b" and map index 3 give "in;/a/b\t3". Sorting these strings puts
        // each parent path before the paths below it.
        int i = 0;
        ArrayList mapl = new ArrayList();
        for (i = 0; i < map.length; i++) {
            String[] name = map[i].getSrcName();
            String[] src = map[i].getSrcXpath();

            // A mapping with no name is named after its position, for example "4".
            if (map[i].getName() == null) {
                // dummy
                map[i].setName(Integer.toString(i));
            }

            // The index is set to the position in the sorted input array, not to the position
            // after the later re-sort.
            map[i].setIndex(Integer.toString(i));
            if (map[i].getDataMapping()) { // no loop information
                // save the source
                if (src == null) {
                    // A data mapping without a source xpath still needs one list entry to be kept.
                    // Its key is unique per index, for example "primitive@dummy;2\t2".
                    String val = "primitive@dummy;" + i + "\t" + i;
                    mapl.add(val);
                } else {
                    // Each source of a data mapping adds its own entry, so a mapping with several
                    // sources may appear several times in the work list.
                    for (int j = 0; j < src.length; j++) {
                        String val = name[j] + ";" + src[j] + "\t" + i;
                        mapl.add(val);
                    }

                    // Leaf flags are defaulted only when the source leaves are unset. All sources
                    // and destinations of a data mapping are then treated as leaves.
                    if (map[i].getSrcLeaf() == null) {
                        // do all of them
                        int len = src.length;
                        boolean[] leaf = new boolean[len];

                        for (int j = 0; j < len; j++) {
                            leaf[j] = true;
                        }

                        map[i].setSrcLeaf(leaf);
                        len = map[i].getDstName().length;
                        leaf = new boolean[len];

                        for (int j = 0; j < len; j++) {
                            leaf[j] = true;
                        }

                        map[i].setDstLeaf(leaf);
                    }
                }
            } else { // complex
                // Complex (loop) mappings default every source and destination to non-leaf.
                if (map[i].getSrcLeaf() == null) {
                    int len = src.length;
                    boolean[] leaf = new boolean[len];

                    for (int j = 0; j < len; j++) {
                        leaf[j] = false;
                    }

                    map[i].setSrcLeaf(leaf);
                    len = map[i].getDstName().length;
                    leaf = new boolean[len];

                    for (int j = 0; j < len; j++) {
                        leaf[j] = false;
                    }

                    map[i].setDstLeaf(leaf);
                }

                boolean[] last = map[i].getLast();
                boolean setBehaviour=false;
                String[] behaviour = map[i].getSrcBehaviour();
                // A behaviour array is created only when none exists. In that case every source
                // gets "stopNoMore" when getStopNoMore is set, and "" otherwise.
                if (behaviour == null) {
                    setBehaviour = true;
                    behaviour = new String[src.length];
                    map[i].setSrcBehaviour(behaviour);
                }
                for (int j = 0; j < src.length; j++) {
                    if (setBehaviour) {
                        if (map[i].getStopNoMore()) {
                            behaviour[j]="stopNoMore";
                        }
                        else {
                            behaviour[j]="";
                        }
                    }
                    // Only the sources flagged in last are registered as keys, so a loop mapping
                    // is reachable only through those paths.
                    if (last[j]) {
                        String val = name[j] + ";" + src[j] + "\t" + i;
                        mapl.add(val);
                    }
                }
            }
        }

        Object[] mapnam = mapl.toArray(new Object[0]);
        // This sort fixes the order that the parent search below depends on. Earlier entries are
        // the candidate parents of later ones.
        Arrays.sort(mapnam, new MappingComparator());

        /*
         * build the relations before removing the branches
         */
        Mapping[] newMap = new Mapping[mapnam.length];
        String[] allKeys = new String[mapnam.length];

        for (i = 0; i < mapnam.length; i++) {
            String sn = (String) mapnam[i];
            // The text before the tab is the key and the text after it is the index into map.
            // newMap can hold the same Mapping at several positions.
            int tab = sn.indexOf("\t");
            allKeys[i] = sn.substring(0, tab);
            newMap[i] = map[Integer.parseInt(sn.substring(tab + 1))];
            if (getDebug()) {
                System.err.println("TransformerDefinition KEY " + allKeys[i]);
            }
        }

        // From here on map is aligned with allKeys, and not with the input order.
        map = newMap;

        for (i = 0; i < allKeys.length; i++) {
            // The key is compared in normalized form, while allKeys[j] is used as stored.
            String key = MappingComparator.normalize(allKeys[i]);
            // Entry 0 is searched for a parent only when it has a non-blank loop source. Every
            // other non-null entry is always searched.
            if (i > 0 && map[i] != null || map[i] != null && map[i].getLoopSource()!=null && map[i].getLoopSource().trim().length()>0 ) {
                boolean testAll = false;
                /*
                 * Detect if the alien loop key contains '#'.
                 * If so, do not test in the same tree but in the others
                 */
                if (map[i].getLoopSource()!=null && map[i].getLoopSource().trim().length()>0 && key.indexOf("#")!=-1) {
                    testAll= true;  
                    // must replace keys found in the same list with loopSource
                    int sep =  key.lastIndexOf(";");
                    key = map[i].getLoopSource()+key.substring(sep);
                }
                int j=0;
                if (testAll) {
                    // With testAll the search starts from the last entry. Otherwise it walks back
                    // from the entry just before i, so the nearest enclosing path is found first.
                    j=allKeys.length-1;
                } else {
                    j=i - 1;
                }

                for (; j >= 0; j--) { 
                    // Only loop (non-data) mappings can be parents. Entries that were already
                    // attached are null and are skipped.
                    if (map[j] != null && !map[j].getDataMapping()) {
                        if (getDebug()) {
                            System.err.println("TransformerDefinition Processing "+key+" count "+j);
                            System.err.println("TransformerDefinition allKeys[j] "+allKeys[j]);
                            System.err.println("\tstarts "+key.startsWith(allKeys[j]));
                            if (key.length() > allKeys[j].length()) {
                                System.err.println("\tcharAt ["+key.charAt(allKeys[j].length())+"]");
                            } else {
                              System.err.println("\tkey and allKeys[j] are the same");
                            }
                        }
                        // A prefix match alone is not enough. The key must equal the candidate,
                        // continue with '/', '#' or '@' right after it, or the candidate must end
                        // with ';'. This stops "/ab" from matching "/a".
                        if (key.startsWith(allKeys[j])) {
                            if (key.equals(allKeys[j]) || 
                                    key.charAt(allKeys[j].length()) == '/' || 
                                        key.charAt(allKeys[j].length()) == '#' ||
                                            allKeys[j].charAt(allKeys[j].length() - 1) == ";".charAt(0) ||
                                                key.charAt(allKeys[j].length())=='@')
                            { // it's a match
                                // In alien mode only a candidate followed by '#' is accepted, so
                                // parents that lie on the same path hierarchy are ignored.
                                if (!testAll || key.charAt(allKeys[j].length()) == '#') { // do no test alien loop path that's in the same hierarchy
                                    // A data mapping is attached once. Its other positions in map
                                    // are cleared so that a mapping with several equal sources is
                                    // not linked twice.
                                    if (map[i].getDataMapping()) { // must remove all other and only keep the last one for this xpath!!!
                                        if (i<(map.length-1)) {
                                            for (int k=i+1;k<map.length;k++) {
                                                if (map[k]==map[i])
                                                    map[k]=null;
                                            }
                                        }
                                        map[j].setNext(map[i], allKeys[j]); 
                                        // Clearing the entry keeps an attached data mapping out of
                                        // the root list built below.
                                        map[i] = null;
                                        break;
                                    } else {
                                        // A loop mapping stays in map so that it can still parent
                                        // later entries. It is linked only if no entry at or
                                        // before j already links to it.
                                        boolean setNext=true;
                                        for (int k=j;k>=0;k--) {
                                            if (map[k]!=null && map[k].hasNext(map[i])) {
                                                setNext=false;
                                                break;
                                            }
                                        }
                                        if (setNext) {
                                            map[j].setNext(map[i], allKeys[j]);
                                        }
                                        break;
                                    }
                                }
                            }
                        } 
                    }
                }
            }
        }

        ArrayList lst = new ArrayList();
        for (i = 0; i < map.length; i++) {
            // Only candidates are kept: entries that have children, data mappings, mappings with
            // their own transformer, or non-loop mappings. The same object is never added twice,
            // and neither is one already reachable from a kept entry.
            if (map[i] != null && (map[i].hasNext() || map[i].getDataMapping() || map[i].getTransformer() != null || !map[i].getLoop())) {
                boolean add = true;
                int sz = lst.size();
                for (int j = 0; j < sz; j++) {
                    Mapping m = (Mapping) lst.get(j);
                    if (map[i] == m || m.hasNext(map[i])) {
                        add = false;
                        break;
                    }
                }
                if (add) {
                    lst.add(map[i]);
                }
            }
        }


        // needs to orphanate all branches when the Mapping as a next
        Iterator it = lst.iterator();
        // A kept entry that any other kept entry points to is a branch and not an origin, so it is
        // dropped. What remains are the tree roots.
        while (it.hasNext()) {
            Mapping m1 = (Mapping) it.next();
            boolean remove = false;
            // if there is another match in the list
            // this is not a origin and needs to be removed
            // it has a next. So if we do the iterator loop
            // as we traverse, we will delete them
            int sz = lst.size();
            for (int j = 0; j < sz; j++) {
                Mapping m2 = (Mapping) lst.get(j);
                if (m2.hasNext(m1)) {
                    remove = true;
                    break;
                }
            }

            if (remove) {
                it.remove();
            }
        }

        //optimization. compute relation between mapping, once
        //for all
        int size = lst.size();
        // computeRel runs once per root on the finished tree, so it must come after every setNext
        // call above.
        for (i = 0; i < size; i++) {
            Mapping m = (Mapping) lst.get(i);
            m.computeRel(null, 0);
        }
        return (Mapping[]) lst.toArray(new Mapping[0]);
    }

    /**
     * Tells if the source at the given row is mapped from a constant.
     * @param idx is the row in this mapping
     */
    public boolean isConstant(int idx) {
        try {
            String nm = source[idx];

            for (int i = 0; i < getMapping().length; i++) {
                for (int j = 0; j < getMapping()[i].getSrcName().length; j++) {
                    // A source whose xpath ends with '}' counts as a constant. Any failure, such
                    // as idx outside source, is printed and reported as false.
                    if (nm.equals(getMapping()[i].getSrcName()[j]) && getMapping()[i].getSrcXpath()[j].endsWith("}")) {
                        return true;
                    }
                }
            }
            return false;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    
    }
    /**
     * Recursive function that's used to remove alien #
     */
    void replaceLoopXpath(Mapping map) {
        if (map.getDataMapping()) {
            String[] xpath=map.getSrcXpath();
            if (xpath!=null) {
                for (int i=0;i<xpath.length;i++) {
                    // Everything up to and including the first '#' is removed, so "a#/b" becomes
                    // "/b". This changes the xpath array of the mapping in place.
                    int sharp = xpath[i].indexOf("#");
                    if (sharp!=-1) {
                        xpath[i]= xpath[i].substring(sharp+1);
                    }
                }
            }
        } else {
            Mapping[][] next=map.getNext();
            for (int i=0;i<next.length;i++) {
                if (next[i]!=null) {
                    for (int j=0;j<next[i].length;j++) {
                        if (next[i][j]!=null) {
                            replaceLoopXpath(next[i][j]);
                        }
                    }
                }
            }
        }
    }
        
    /**
     * clone (deep copy) a transformerDefinition using
     * serialization on a temporary file
     * @return the clone of this object
     */
    @Override
    public Object clone() {
        File tmp=null;
        try {
            // The copy is a full serialization round trip, so transient fields such as transformer
            // are not carried over. The temp file is deleted in every case, and null is returned
            // on failure.
            tmp = File.createTempFile("transdef", null);
            FileUtility.WriteSerialized(tmp,this);
            return (TransformerDefinition)FileUtility.ReadSerialized(tmp);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (tmp != null) {
                tmp.delete();
            }
        }
        return null;
    }
}
