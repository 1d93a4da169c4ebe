package zenvizo.transform;

import java.io.Serializable;

import zenvizo.util.ClassVersion;

/**
 * A mapplet is defined by its raw source code in
 * this bean. It also interfaces this code with the
 * rest of the mapping by exposing a list of inputs
 * and a list of outputs.
 * A mapplet's definition also specifies some metadata
 * that is "constant" for a given map, for example, the
 * name of an extracted field when a tokenizing
 * mapplet is called to perform some extraction.
 * <br><br>
 * A same mapplet definition may be used to create several
 * instances for one mapping.
 */
@ClassVersion(date="04/01/2018",reason="shared mapplets")
public class MappletDefinition implements Serializable {
	
	/**
	 * This is the serialization identity. Changing it makes previously serialized definitions
	 * unreadable.
	 */
	static final long serialVersionUID = -4612255333370246609L;

	/** Definition of a mapplet made from a DT **/
	final public static int CATEGORY=-2;
	/** Definition is undefined for now **/
	final public static int UNDEFINED=-1;
	
	/** User defined mapplet **/
	final public static int USERDEF=0;
	/** System embedded mapplet **/
	final public static int SYSTEM=1;
	
	int category;
	
	/**
	 * An id of the mapplet, useful to reload it
	 * for further registration on a mapping. Must be
	 * set by the transformer that instantiates this
	 * definition.
	 */
	String key;

	/**
	 * A short name for the mapplet, not unique and
	 * not necessarily the same as the class name of
	 * the user-defined mapplet or as the class name of
	 * the mapplet objects extract from this definition.
	 */
	String name;
	
	/**
	 * A class name for the mapplet if it's of customized type.
	 * Mandatory at time of compilation.
	 */
	String className;
	
	/**
	 * A package name for the mapplet if it's of
	 * customized type.
	 * Mandatory at time of compilation.
	 */
	String packageName;
	
	/**
	 * A uuid signature to identify unambiguously a
	 * user-defined mapplet (that has no other clue
	 * to be found than inside the mapping).<br>
	 * It should not be used for embedded mapplets.
	 */
	String signature;

	/**
	 * An optional description of the mapplet, can be
	 * long but not compulsory.
	 */
	String desc;

	/**
	 * The raw source code of the mapplet, in Java
	 * programming language.
	 */
	String srcCode;
	
	/**
	 * The type of the mapplet (system, user-defined, ...)<br>
	 * <i>Non mappable to database</i>.
	 * @see #SYSTEM
	 * @see #USERDEF
	 */
	int mappletType;

	/**
	 * The names of the inputs of the mapplet.
	 */
	String[] inputNames;

	/**
	 * The classes of the inputs of the mapplet.
	 */
	String[] inputClasses;

	/**
	 * The classes of the outputs of the mapplet.
	 */
	String[] outputClasses;

	/**
	 * The names of the outputs of the mapplet.
	 */
	String[] outputNames;
	
	/**
	 * The imports declared and required by the mapplet :
	 * At the minimum the java.lang package must be listed
	 * (accepted format : "java.lang.*" or "java.lang.String").
	 * There can be extra values with Usercode mapplet compiled
	 * with function like "external.symbols", "format" and class
	 * like "Locale","SimpleDateFormat"... (not exhaustive list!)
	 */
	String[] imports;

	/** A place to specify the metadata of the mapplet */
	String[] metaParam;

	String[] classVarNames;
	String[] classVarClasses;
	int[] derivativeParamsCount;
	int[] derivativeOutputCount;
	
	String derivativeName;
	
	/**
	 * The compiled class of the mapplet that was defined
	 * by the user.
	 * A zero-length array or a null array means there
	 * is no compiled code for this mapplet, it has to be
	 * compiled on-demand from its source.
	 */
	byte[] mappletClassContent;
	
	boolean isIterative;
	
	/**
	 * Provides a constant which gives the type of the mapplet
	 * 
	 * @param val
	 */
	public void setCategory(int val) {
		this.category = val;
	}
	/**
	 * Provides a constant which gives the type of the mapplet
	 * 
	 * @return the category
	 */
	public int getCategory() {
		return category;
	}
	
	/**
	 * An id of the mapplet, useful to reload it
	 * for further registration on a mapping. Must be
	 * set by the transformer that instantiates this
	 * definition.
	 */
	public void setKey(String val) {
    	// A fresh String copy is stored, so the field never shares an instance with the caller.
    	if(val != null) {
    		this.key = new String(val);
    	}
    	else {
    		this.key = null;
    	}
	}
	/**
	 * An id of the mapplet, useful to reload it
	 * for further registration on a mapping. Must be
	 * set by the transformer that instantiates this
	 * definition.
	 */
	public String getKey() {
		return key;
	}
	
	/**
	 * A short name for the mapplet, not unique and
	 * not necessarily the same as the class name of
	 * the mapplet objects extract from this definition.
	 */
	public void setName(String s) {
		if (s!=null){
			this.name = new String(s);
		}
		else{
			this.name=null;
		}
	}
	/**
	 * A short name for the mapplet, not unique and
	 * not necessarily the same as the class name of
	 * the mapplet objects extract from this definition.
	 */
	public String getName() {
		return name;
	}
	
	public void setDerivativeName(String s) {
		if (s!=null){
			this.derivativeName = new String(s);
		}
		else{
			this.derivativeName=null;
		}
	}

	public String getDerivativeName() {
		return derivativeName;
	}
	
	/**
	 * The array is stored as given, not copied, so later changes by the caller show through.
	 */
	public void setDerivativeParamsCount(int[] s) {
			this.derivativeParamsCount = s;
	}

	public int[] getDerivativeParamsCount() {
		return derivativeParamsCount;
	}
	
	public void setDerivativeOutputCount(int[] s) {
			this.derivativeOutputCount = s;
	}

	public int[] getDerivativeOutputCount() {
		return derivativeOutputCount;
	}
	
	/**
	 * A simple (not fully qualified) class name for the mapplet if
	 * it's of customized type.
	 */
	public void setClassName(String s) {
		if (s!=null){
			this.className = new String(s);
		}
		else{
			this.className=null;
		}
	}
	/**
	 * A simple (not fully qualified) class name for the mapplet if
	 * it's of customized type.
	 * If no class name is set, the name of the mapplet is used.
	 */
	public String getClassName() {
		// This getter has a side effect: an empty className is replaced by name and stored. A
		// later setName does not update it.
		if (className==null||className.length()==0){
			// we set the className according to the name
			
    		setClassName(name);
		}
		return className;
	}
	
	/**
	 * Only the zenvizo.transform.mapplets and shared.mapplets packages
	 * are accepted, other values are ignored.
	 */
	public void setPackageName(String s) {
	    // Any other package, including null, is ignored and the previous value is kept.
	    if ("zenvizo.transform.mapplets".equals(s)||"shared.mapplets".equals(s)){
	        this.packageName = new String(s);
	    }
	}
	/**
	 * Full package name of the mapplet class: the package name if
	 * it is set, otherwise mapplets if the key is not set, otherwise
	 * the package is (ex getKey=abc):
	 * mapplets.abc
	 */
	public String getPackageName() {
	    // if the package name is set we send it.
	    if (packageName!=null && packageName.length()>0) return packageName;
	    
	    if (getKey()==null) {
	        return "mapplets";
	    }
		// Each '@' in the key becomes a package separator. For example key "abc@v2" gives
		// "mapplets.abc.v2".
		return "mapplets."+getKey().replace('@', '.');
	}
	
	/**
	 * A uuid signature to identify unambiguously a
	 * user-defined mapplet (that has no other clue
	 * to be found than inside the mapping).<br>
	 * It should not be used for embedded mapplets.
	 */
	public void setSignature(String s) {
		if(s!=null) {
			this.signature = new String(s);
		}
		else{
			this.signature=null;
		}
	}
	/**
	 * The signature identifying the mapplet.
	 */
	public String getSignature() {
		return signature;
	}

	/**
	 * An optional description of the mapplet, can be
	 * long but not compulsory.
	 */
	public void setDescription(String s) {
		// An empty description is stored as null, so getDescription never returns "".
		if (s!=null&&!"".equals(s)){
			this.desc = new String(s);
		}
		else {
			this.desc=null;
		}
	}
	/**
	 * An optional description of the mapplet, can be
	 * long but not compulsory.
	 */
	public String getDescription() {
		return desc;
	}

	/**
	 * The raw source code of the mapplet, in Java
	 * programming language.
	 */
	public void setMappletSource(String s) {
		if(s!=null) {
			this.srcCode = new String(s);
		}
		else{
			this.srcCode=null;
		}
	}
	/**
	 * The raw source code of the mapplet, in Java
	 * programming language.
	 */
	public String getMappletSource() {
		return srcCode;
	}

	/**
	 * The compiled class content of the mapplet that was defined
	 * by the user.
	 */
	public void setMappletClassContent(byte[] val) {
		this.mappletClassContent = val;
	}
	/**
	 * The compiled class content of the mapplet that was defined
	 * by the user.
	 * 
	 */
	public byte[] getMappletClassContent() {
		return mappletClassContent;
	}

	/**
	 * Specify if the mapplet is iterative.
	 * 
	 * @param b
	 */
	public void setIterative(boolean b){
	    isIterative=b;
	}
	
	/**
	 * Indicates if the mapplet must be iterated (each
	 * symbol is transformerd at once, one by one).
	 * 
	 * @return boolean
	 */
	public boolean isIterative(){
	    return isIterative;
	}
	
	/**
	 * Provides a constant which gives the type of the mapplet
	 * 
	 * @param t
	 */
	public void setMappletType(int t) {
		this.mappletType = t;
	}
	/**
	 * Provides a constant which gives the type of the mapplet
	 * 
	 * @return the mapplet type
	 */
	public int getMappletType() {
		return mappletType;
	}

	/**
	 * Sets the names of the mapplet inputs
	 *
	 * @param s
	 */
	public void setInputNames(String[] s) {
		inputNames=s;
	}
	/**
	 * Returns the names of the mapplet inputs
	 */
	public String[] getInputNames() {
		return inputNames;
	}

	/**
	 * Sets the classes of the mapplet inputs
	 *
	 * @param s
	 */
	public void setInputClasses(String[] s) {
		inputClasses=s;
	}
	/**
	 * Returns the classes of the mapplet inputs
	 */
	public String[] getInputClasses() {
		return inputClasses;
	}

	/**
	 * Sets the classes of the mapplet outputs
	 *
	 * @param s
	 */
	public void setOutputClasses(String[] s) {
		outputClasses=s;
	}
	/**
	 * Returns the classes of the mapplet outputs
	 */
	public String[] getOutputClasses() {
		return outputClasses;
	}

	/**
	 * The names of the outputs of the mapplet.
	 */
	public void setOutputNames(String[] s) {
		outputNames = s;
	}
	/**
	 * The names of the outputs of the mapplet.
	 */
	public String[] getOutputNames() {
		return outputNames;
	}
	
	/**
	 * The imports declared and required by the mapplet :
	 * At the minimum the java.lang package must be listed
	 * (accepted format : "java.lang.*" or "java.lang.String").
	 * There can be extra values with Usercode mapplet compiled
	 * with function like "external.symbols", "format" and class
	 * like "Locale","SimpleDateFormat"... (not exhaustive list!)
	 * 
	 * @param s the list of package or classes to be imported in a String[].
	 */
	public void setImports(String[] s) {
		this.imports = s;
	}
	/**
	 * The imports declared and required by the mapplet :
	 * At the minimum the java.lang package must be listed
	 * (accepted format : "java.lang.*" or "java.lang.String").
	 * There can be extra values with Usercode mapplet compiled
	 * with function like "external.symbols", "format" and class
	 * like "Locale","SimpleDateFormat"... (not exhaustive list!)
	 * 
	 * @return the list of package or classes to be imported in a String[].
	 */
	public String[] getImports() {
		return imports;
	}
	
	/** 
	 * A place to specify additional metadata relating to the
	 * mapplet : this is "static" metadata in that it cannot
	 * be modified after the definition of the mapplet for a
	 * given mapping. The meaning of these values is
	 * mapplet-dependent, i.e. a mapplet must define these
	 * values by itself. However it's recommended to index the
	 * metadata strings with some integers (same way as for
	 * mapplet fields in mapping.dat file).
	 *
	 * @param val
	 */
	public void setMetaParam(String[] val) {
		this.metaParam = val;
	}
	/** 
	 * A place to specify additional metadata relating to the
	 * mapplet : this is "static" metadata in that it cannot
	 * be modified after the definition of the mapplet for a
	 * given mapping. The meaning of these values is
	 * mapplet-dependent, i.e. a mapplet must define these
	 * values by itself. However it's recommended to index the
	 * metadata strings with some integers (same way as for
	 * mapplet fields in mapping.dat file).
	 */
	public String[] getMetaParam() {
		return metaParam;
	}

	/**
	 * Set the name of the mapplet's class variables.
	 * 
	 * @param s	
	 *
	 */
	public void setClassVariableNames(String[] s) {
		classVarNames = s;
	}
	/**
	 * Return the name of mapplet's class variables.
	 * 
	 * @return	array of String
	 *
	 */
	public String[] getClassVariableNames() {
		return classVarNames;
	}

	/**
	 * set the classes of mapplet's class variables.
	 * 
	 * @param s	
	 *
	 */
	public void setClassVariableClasses(String[] s) {
		classVarClasses = s;
	}
	/**
	 * Return the classes of mapplet's class variables.
	 * 
	 * @return	array of String
	 *
	 */
	public String[] getClassVariableClasses() {
		return classVarClasses;
	}
	
	/** 
	 * {@inheritDoc}
	 *
	 *  @see java.lang.Object#clone()
	 */
	public Object clone() {
    	// The copy is built through the setters, so getPackageName's derived value passes through
    	// setPackageName. A derived name such as "mapplets.abc" is dropped there, and the copy
    	// derives it again from its own key.
    	MappletDefinition mDef = new MappletDefinition();
    	mDef.setCategory(this.getCategory());
    	mDef.setName(this.getName());
    	mDef.setPackageName(this.getPackageName());
    	mDef.setKey(this.getKey());
    	// getClassName may first fill this.className from name, so cloning can change the source
    	// object.
    	mDef.setClassName(this.getClassName());
    	mDef.setDescription(this.getDescription());
    	mDef.setMappletType(this.getMappletType());
    	mDef.setSignature(this.getSignature());
    	mDef.setMappletSource(this.getMappletSource());
    	// The compiled bytes array is not deep-copied here.
    	mDef.setMappletClassContent(this.getMappletClassContent());
    	mDef.setDerivativeName(this.getDerivativeName());
    	mDef.setDerivativeOutputCount(this.derivativeOutputCount==null?null:this.derivativeOutputCount.clone());
    	mDef.setOutputNames(this.outputNames==null?null:this.outputNames.clone());
    	mDef.setIterative(this.isIterative);    	
    	// Each array is copied element by element. A null element stays null in the copy because
    	// its copy attempt throws and is caught.
    	if(this.inputNames!=null) {
    		String[] str = new String[this.inputNames.length];
    		for(int i=0; i<this.inputNames.length; i++) {
    			try { str[i] = new String(this.inputNames[i]);} catch (Exception e) {}
    		}
    		mDef.setInputNames(str);
    	}
    	if (this.inputClasses!=null) {
    		String[] str = new String[this.inputClasses.length];
    		for(int i=0; i<this.inputClasses.length; i++) {
    			try { str[i] = new String(this.inputClasses[i]);} catch (Exception e) {}
    		}
    		mDef.setInputClasses(str);
    	}
    	if (this.outputClasses!=null) {
    		String[] str = new String[this.outputClasses.length];
    		for(int i=0; i<this.outputClasses.length; i++) {
    			try { str[i] = new String(this.outputClasses[i]);} catch (Exception e) {}
    		}
    		mDef.setOutputClasses(str);
    	}
    	if (this.imports!=null) {
    		String[] str = new String[this.imports.length];
    		for(int i=0; i<this.imports.length; i++) {
    			try { str[i] = new String(this.imports[i]);} catch (Exception e) {}
    		}
    		mDef.setImports(str);
    	}
    	if (this.metaParam!=null) {
    		String[] str = new String[this.metaParam.length];
    		for(int i=0; i<this.metaParam.length; i++) {
    			try { str[i] = new String(this.metaParam[i]);} catch (Exception e) {}
    		}
    		mDef.setMetaParam(str);
    	}
		if (this.classVarNames!=null) {
    		String[] str = new String[this.classVarNames.length];
    		for(int i=0; i<this.classVarNames.length; i++) {
    			try { str[i] = new String(this.classVarNames[i]);} catch (Exception e) {}
    		}
    		mDef.setClassVariableNames(str);
    	}
		if (this.classVarClasses!=null) {
    		String[] str = new String[this.classVarClasses.length];
    		for(int i=0; i<this.classVarClasses.length; i++) {
    			try { str[i] = new String(this.classVarClasses[i]);} catch (Exception e) {}
    		}
    		mDef.setClassVariableClasses(str);
    	}
		if (this.derivativeParamsCount!=null) {
    		int[] idx = new int[this.derivativeParamsCount.length];
    		for(int i=0; i<this.derivativeParamsCount.length; i++) {
    			try { idx[i] = this.derivativeParamsCount[i];} catch (Exception e) {}
    		}
    		mDef.setDerivativeParamsCount(idx);
    	}
    	return mDef;
    }
	
	/**
	 * {@inheritDoc}
	 *
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		String ls = System.getProperty("line.separator");
		StringBuffer buff = new StringBuffer();
		buff.append("category:").append(getCategory()).append(ls);
		buff.append("key:").append(getKey()).append(ls);
		buff.append("name:").append(getName()).append(ls);
		buff.append("class name:").append(getClassName()).append(ls);
		buff.append("package:").append(getPackageName()).append(ls);
		buff.append("signature:").append(getSignature()).append(ls);
		buff.append("description:").append(getDescription()).append(ls);
		buff.append("source:").append(getMappletSource()).append(ls);
		buff.append("mtype:").append(getMappletType()).append(ls);
		// Arrays are appended with their default toString, which gives the type and hash, not
		// their contents.
		buff.append("inname:").append(getInputNames()).append(ls);
		buff.append("inclass:").append(getInputClasses()).append(ls);
		buff.append("metaparam:").append(getMetaParam()).append(ls);
		buff.append("outclass:").append(getOutputClasses()).append(ls);
		// Only whether compiled content exists is printed, not the bytes.
		buff.append("compiled:").append(getMappletClassContent()==null?"Null":"Not Null").append(ls);
		return buff.toString();
	}
}
