package zenvizo.transform;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

import zenvizo.util.ClassVersion;

/**
* Defines elementary transformation between output values and one or
* more input values.
*
* The source fields are always defined with an implied semantic assignment:
*
* single, multiple and collection.
*
*/
@ClassVersion(date="21/11/2016", reason="Defined labelSeparator at ; instead of : to allow processing XML records with namespace prefix.")
public class Mapping  implements Serializable {
	static final long serialVersionUID = 1623119345641395278L;
	static final String[] instructionName = {"D", "L", "P", "I"};
	/** possible transformation engine behaviour for current Mapping */
	public static final String[] behaviour = {"stopNoMore", "default"};
	/** Consume a leaf only once e.g. surname has one surname if you have multiple occurrences of this surname use this option */
	static final int DEFAULT = 0;

	/** Consume a standard collection iterator, present only once if you have multiple occurrences of this leaf use this option */
	static final int LOOP = 1;

	/** Always consume the leaf, for instance "hobby" feeds hobby list */
	static final int PASS = 2;

	/** Never consume but pass */
	static final int IGNORE = 3;
	static final String labelSeparator = ";";

	String name;
	String index; // Index admin values
	Object[] srcValue;
	String[] srcName; // The source field name for this conversion

	/** The source xpath for the conversion */
	String[] srcXpath;

	/** behaviour of the engine for this source leaf */
	String[] srcBehaviour;

	/** true is this source xpath leads to a leaf in the source object
	 * - not a direct leaf - a tab is also a leaf - see getRel methods */
	boolean[] srcLeaf;

	/** the name of destination for the value */
	String[] dstName;

	/** the destination xpath for this conversion */
	String[] dstXpath;

	/** true is this destination field is to be set (or added in case of list)
	 * - not a direct leaf - a tab is also a leaf - see getRel methods */
	boolean[] dstLeaf;
	String transformer; // The transformer this Mapping is part of
	int[][] instruction; // The instruction set for the for source/destination loop
	boolean[] last; // tell this source field is the last in this loop for this destination

	/** the list of next mapping to do after this one in an energy cycle */
	Mapping[][] next;

	/** loop the destination list and take values from source List. The source
	xpath has a xpath ended by "/" and a list of leaf containing values, each
	being the beginning of a tag */
	boolean loop;

	/** A mapping source has a list flag (loop) this flag stops the xpath analysis to go further */
	boolean stopNoMore;
	boolean dataMapping;

	/** Including the map process for either input or output */
	private boolean consolidate;

	/** in loop processes, gives the name of directing element definition. i.e. the driver*/
	String loopSource;
	String method; // The method to apply in the supervising class
	String convCode; // The code of a converter class

	/** parameters of conversion code */
	String convParam;

	Mapping parent; // The parent Mapping of this Mapping instance

	/** The convert objet applying the mapping. */
	public transient Class convClass;
	public transient Object converter;
	public transient Method convMethod;

	/** The relative destination of source - relativ to parent mapping if any */
	String[] srcRelName;

	/** The relative xpath of source related to parent mapping */
	String[] srcRelXpath;

	/** The relative destination */
	String[] dstRelName;

	/** The relative destination xpath */
	String[] dstRelXpath;

	public transient String[] srcType;
	public transient String[] dstType;

	/**
	 * Set the display name of this mapping.
	 *
	 * @param val the display name
	 */
	public void setName(String val) {
		name = val;
	}
	public String getName() {
		return name;
	}

	/**
	 * Set the index in the ordered list of mappings for this transformer
	 *
	 * @param val index , used by Pivot pattern and other utilities
	 */
	public void setIndex(String val) {
		index = val;
	}
	public String getIndex() {
		return index;
	}

	/**
	 * Get the source value of the i-th operand
	 *
	 * @param idx the index of the loop for multi-value conversion iterator
	 * @return the source value after (normalization)
	 */
	public Object getSrcValue(int idx) {
		// A null array gives null. Otherwise idx must be within the array's bounds.
		if (srcValue != null)
			return srcValue[idx];
		return null;
	}

	public void setSrcValue(Object[] val) {
		srcValue = val;
	}
	public Object[] getSrcValue() {
		return srcValue;
	}

	/**
	 * Set the list of class names where to find source fields
	 *
	 * @param val a list of class name
	 */
	public void setSrcName(String[] val) {
		srcName = val;
	}
	public String[] getSrcName() {
		return srcName;
	}

	/**
	 * Set the xpath of source fields, Iterator loops are ended by the "/" char
	 *
	 * @param val a list of values
	 */
	public void setSrcXpath(String[] val) {
		srcXpath = val;

		if (srcName != null && dstXpath != null)
			computeInstruction();
	}
	public String[] getSrcXpath() {
		return srcXpath;
	}

	/**
	 * Set the engine behaviour for all the source xpath
	 *
	 * @param val the behaviour mode
	 */
	public void setSrcBehaviour(String[] val) {
		srcBehaviour = val;
	}
	public String[] getSrcBehaviour() {
		return srcBehaviour;
	}

	/**
	 * Mark the leaf in the Source xpath
	 * @param val mark the leaf in the source xpath
	 */
	public void setSrcLeaf(boolean[] val) {
		srcLeaf = val;
	}
	public boolean[] getSrcLeaf() {
		return srcLeaf;
	}

	/**
	 * Set the list of field class name for all the destination xpath
	 *
	 * @param val a list of destination class names
	 */
	public void setDstName(String[] val) {
		dstName = val;
	}
	public String[] getDstName() {
		return dstName;
	}

	/**
	 * Set the list of destination xpath, one xpath for each destination field.
	 * If this is an iterator, it ends with "/" char, nevertheless the field name
	 * is set short, i.e. just last tag. Path level is analysed qith "/" count.
	 *
	 * @param val a list of destination xpath
	 */
	public void setDstXpath(String[] val) {
		dstXpath = val;

		// Compute the instructions only once the source description is set
		if (srcXpath != null && srcName != null)
			computeInstruction();

	}
	public String[] getDstXpath() {
		return dstXpath;
	}


	/**
	 * Mark the leaf in the Destination xpath
	 * @param val mark the leaf in the destination xpath
	 */
	public void setDstLeaf(boolean[] val) {
		dstLeaf = val;
	}
	public boolean[] getDstLeaf() {
		return dstLeaf;
	}

	/**
	 * Set the flag indicated the destination field is an iterator (i.e. List)
	 *
	 * @param how the Mapping is repeated for N different Destination
	 */
	public void setLoop(boolean how) {
		loop = how;
		if (srcXpath != null && srcName != null && dstXpath != null)
			computeInstruction();
	}
	public boolean getLoop() {
		return loop;
	}

	/**
	 * the source for which this mapping is defined.
	 * @param val the parent for this loop
	 */
	public void setLoopSource(String val) {
		loopSource = val;
	}
	public String getLoopSource() {
		return loopSource;
	}

	/**
	 * Set the behaviour for each xpath.
	 *
	 * @param how all the xpath for this mapping are taking the loop behaviour
	 */
	public void setStopNoMore(boolean how) {
		stopNoMore = how;
	}
	public boolean getStopNoMore() {
		// True when the flag is set or any source behaviour equals "stopNoMore".
		if (stopNoMore) return stopNoMore;

		if (srcBehaviour != null)
			for (int i = 0; i < srcBehaviour.length; i++)
				if (behaviour[0].equals(srcBehaviour[i])) return true;

		return false;
	}

	/**
 	* When true, means this is a mapping which reproduce structure, so no special method
 	* has to be called for this mapping.
 	*/
	public void setDataMapping(boolean how) {
		dataMapping = how;
	}
	public boolean getDataMapping() {
		return dataMapping;
	}

	/**
	 * Set the consolidate flag for this Mapping.
	 * @param how is this Mapping consolidated
	 */
	public void setConsolidate(boolean how) {
		consolidate = how;
	}
	public boolean getConsolidate() {
		return consolidate;
	}

	/**
	 * Set the transformer containing this mapping. THis is a java class.
	 *
	 * @param val the class name for this transformer
	 */
	public void setTransformer(String val) {
		transformer = val;
	}
	public String getTransformer() {
		return transformer;
	}

	/**
	 * The method to be used for the convertion code. This has to be a method
	 * defined in the supervisor class or in the converter class.
	 *
	 * @param val the method name for the conversion code
	 */
	public void setMethod(String val) {
		method = val;
	}
	public String getMethod() {
		return method;
	}

	public void setConvCode(String val) {
		convCode = val;
	}
	public String getConvCode() {
		return convCode;
	}

	/**
	 * Set the parameters for convert methods.
	 *
	 * @param val the string of parameters
	 */
	public void setConvParam(String val) {
		convParam = val;
	}
	public String getConvParam() {
		return convParam;
	}

	/**
	 * set the entire parent, used in case of Mapping sharing parts (i.e. gender used outside context.
	 *
	 * @param val the father of this Mapping
	 */
	public void setParent(Mapping val) {
		parent = val;
	}
	public Mapping getParent() {
		return parent;
	}

	/**
	 * Change the type of destination - for pivot pattern
	 * @param val the new class name - when allowed by JLS
	 */
	public void setDstType(String[] val) {
		dstType = val;
	}
	public String[] getDstType() {
		return dstType;
	}

	/**
	 * Set the source class - for pivot pattern
	 * @param val the name of new source class
	 */
	public void setSrcType(String[] val) {
		srcType = val;
	}
	public String[] getSrcType() {
		return srcType;
	}


	/** set the right convert method from convCode, method and converter
	Class
	*/
	void computeConvertMethod() throws Exception {

		// The resolved method is cached, so later changes to method or convClass have no effect
		// once it is set.
		if (convMethod != null) return;

		if (convClass != null) {
			if (method != null)
				convMethod = BaseTransformer.findMethod(convClass, method);
			else {
				// Without a method name the converter must expose convert(Object, Class, String).
				Class[] pars = new Class[3];
				pars[0] = Object.class;
				pars[1] = Class.class;
				pars[2] = String.class;

				convMethod = convClass.getMethod("convert", pars);
			}
		}
	}

	/**
	 * Compute the relative Destination and relative xpath of the source(s)
	 * for this mapping
	 *
	 * @param map the parent map used to relativize the relative path
	 */
	void computeRel(Mapping map, int idx) {

		// Depth is 1 when no instruction table exists.
		int depth = getInstructionDepth();

		int sz = 0;
		if (srcName != null) {
			sz = srcName.length;
			srcRelName = new String[sz];
			srcRelXpath = new String[sz];
		}
		// With no parent mapping this is the root: destinations keep their absolute names and
		// paths. A source with LOOP or DEFAULT at cycle k > 0 is made relative to the previous
		// source, named "previousName;previousXpath".
		if (map == null) {

			// Anyway compute such a property for code edition

			for (int j=0; j < sz; j++)
				// Compute destination related from instruction
				for (int k = 0; k < depth; k++) {
					if (getInstruction(j, k) == LOOP || getInstruction(j, k) == DEFAULT)
						if (k == 0) {
							srcRelName[j] = srcName[j];
							srcRelXpath[j] = srcXpath[j];
						} else {
							// Assumes srcXpath[j] starts with the xpath of the source just before
							// it in sorted order plus one separator character.
							int p = srcPrevious(j);
							srcRelXpath[j] = srcXpath[j].substring(srcXpath[p].length()+1);
							srcRelName[j] = srcName[p]+labelSeparator+srcXpath[p];
						}
				}

			sz = dstName.length;
			dstRelName = new String[sz];
			dstRelXpath = new String[sz];

			for (int j=0; j < sz; j++) {
				dstRelName[j] = dstName[j];
				dstRelXpath[j] = dstXpath[j];
			}
			// Relative paths of every next mapping are computed against this one, recursing
			// through the whole next tree.
			if (next != null) {
				for (int i = 0; i < next.length; i++)
					for (int j = 0; j < next[i].length; j++)
						next[i][j].computeRel(this, i);
			}

			return;
		}

		// for each source field, the longer leaf matching the source path in
		// the tree having parent of current element is the related value.

		// For relative source, associate the longest source field in the list
		// of parent source (one level),
		// i.e. x.toto.foo and x.toto would give x;x.toto and foo

		srcRelName = new String[sz];
		srcRelXpath = new String[sz];

		// Scan all the source paths
		String[] parName = map.getSrcName();
		String[] parXpath = map.getSrcXpath();
		for (int i=0; i < srcName.length; i++) {

			// Search the path in the parent mapping that is the first parent in the longer source xpath
			for (int j = parName.length-1; j >= 0; j--)

				// find first allowed parent for current source field xpath
				if (srcName[i].equals(parName[j])
					&&  srcXpath[i].startsWith(parXpath[j]) &&
					( srcXpath[i].equals(parXpath[j])
					|| srcXpath[i].charAt(parXpath[j].length()) == '/'
					|| srcXpath[i].charAt(parXpath[j].length()) == '#'
					|| parXpath[j].length() == 0
					|| srcXpath[i].charAt(parXpath[j].length()) == '@')) {

					// and is the related field of current source
					srcRelName[i] = parName[j]+labelSeparator+parXpath[j];
					// An exact match gives an empty relative path. After '@' the separator is
					// dropped and "@" is put back in front. After '#' only the text past it is
					// kept.
					if (srcXpath[i].equals(parXpath[j]))
						srcRelXpath[i] = "";
					else if (srcXpath[i].charAt(parXpath[j].length()) == '@')
						if (parXpath[j].length() == 0)
							srcRelXpath[i] = srcXpath[i];
						else
							srcRelXpath[i] = "@"+srcXpath[i].substring(parXpath[j].length()+1);
					else if (srcXpath[i].charAt(parXpath[j].length()) == '#')
						srcRelXpath[i] = srcXpath[i].substring(parXpath[j].length()+1);

					else if (parXpath[j].length() == 0)
						srcRelXpath[i] = srcXpath[i];
					else
						srcRelXpath[i] = srcXpath[i].substring(parXpath[j].length()+1);

					break;
				}
		}

		// Sources with no matching parent keep their absolute name, with any text up to and
		// including the first '#' removed from the path.
		for (int i = 0; i < srcRelName.length; i++) {
			if (srcRelName[i] == null) {
				srcRelName[i] = srcName[i];
				srcRelXpath[i] = srcXpath[i];

				// remove xsl couple directive
				int sep = srcRelXpath[i].indexOf("#");
				if (sep != -1)
					srcRelXpath[i] = srcRelXpath[i].substring(sep+1);
			}
		}


		// same for destination, useful only once the attributes are taken into account

		// For relative destination, associate the longest destination field in the list
		// of parent destination (one level),
		// i.e. x.toto.foo and x.toto would give x;x.toto and foo
		dstRelName = new String[dstName.length];
		dstRelXpath = new String[dstXpath.length];

		// Scan all the destination paths
		parName = map.getDstName();
		parXpath = map.getDstXpath();
		for (int i=0; i < dstName.length; i++) {

			// Search the path in the parent mapping that is the first parent in the longer destination xpath
			for (int j = parName.length-1; j >= 0; j--)

				// find first allowed parent for current destination field xpath
				if (dstName[i].equals(parName[j])
					&&  dstXpath[i].startsWith(parXpath[j]) &&
					( dstXpath[i].equals(parXpath[j])
					|| dstXpath[i].charAt(parXpath[j].length()) == '@'
					|| dstXpath[i].charAt(parXpath[j].length()) == '/')) {

					// and is the related field of current destination
					dstRelName[i] = parName[j]+labelSeparator+parXpath[j];
					if (dstXpath[i].length() == parXpath[j].length()) {
						if (map.getDstLeaf()[j])
							dstRelXpath[i] = map.getDstRelXpath()[j];
						else
							dstRelXpath[i] = "";
					}
					else if (dstXpath[i].charAt(parXpath[j].length()) == '@')
						dstRelXpath[i] = "@"+dstXpath[i].substring(parXpath[j].length()+1);
					else
						dstRelXpath[i] = dstXpath[i].substring(parXpath[j].length()+1);
					break;
				}
		}

		// Unmatched destinations keep their absolute name and path.
		for (int i = 0; i < dstRelName.length; i++) {
			if (dstRelName[i] == null) {
				dstRelName[i] = dstName[i];
				dstRelXpath[i] = dstXpath[i];
			}
		}

		if (next != null) {
			for (int i = 0; i < next.length; i++)
				for (int j = 0; j < next[i].length; j++)
					next[i][j].computeRel(this, i);
		}
	}

	/** index of the source whose "name;xpath" key comes just before the one of source j in sorted order */
	private int srcPrevious(int j) {
		String cn = srcName[j]+labelSeparator+srcXpath[j];
		String best = null;
		int prev = -1;
		for (int i = 0; i < srcXpath.length; i++) {
			String ci = srcName[i]+labelSeparator+srcXpath[i];
			if (ci.compareTo(cn) < 0 && (best == null || ci.compareTo(best) > 0)) {
				best = ci;
				prev = i;
			}
		}
		return prev;
	}

	void setSrcRelName(String[] val) {
		srcRelName = val;
	}
	String[] getSrcRelName() {
		return srcRelName;
	}

	void setSrcRelXpath(String[] val) {
		srcRelXpath = val;
	}
	String[] getSrcRelXpath() {
		return srcRelXpath;
	}

	void setDstRelName(String[] val) {
		dstRelName = val;
	}
	String[] getDstRelName() {
		return dstRelName;
	}

	void setDstRelXpath(String[] val) {
		dstRelXpath = val;
	}
	String[] getDstRelXpath() {
		return dstRelXpath;
	}

	/**
	 * return the instruction for a given source field during the cycle cyc.
	 *
	 * @param i the source field index
	 * @param cyc the cycle index
	 * @return LOOP or PASS or DEFAULT or IGNORE
	 */
	int getInstruction(int i, int cyc) {
		// With no instruction table every source behaves as one cycle: LOOP when looping,
		// otherwise DEFAULT.
		if (instruction == null) {
			if (loop) return LOOP;
			return DEFAULT;
		}
		return instruction[i][cyc];
	}

	/**
	 * return the number of cycle to make for this Mapping
	 *
	 * @return the depth of the iterator list
	 */
	int getInstructionDepth() {
		if (instruction == null) return 1;
		return instruction[0].length;
	}

	/**
	 * tell in the source field name for the current source field is the last in
	 * this loop. definition. This allows to erase any candiate source field in
	 * case of an entire loop has been done but the counterpart destination field
	 * has not been set because the destination value pointed by the destination
	 * xpath does not exist.
	 *
	 * @return an array of booleans that give similar information as instruction
	 */
	boolean[] getLast() {
		return last;
	}

	/**
	 * Compute the son element of current source wrt to the source path.
	 *
	 * @param name source class name
	 * @param parent xpath of the parent element for the desired child
	 * @return the index of the first child found
	 */
	int getSrcChild(String name, String parent) {
		// The trailing '/' means a parent "x" matches "x/y" but not "xy".
		parent += "/";
		for (int i = 0; i < srcXpath.length; i++) {
			if (srcName[i].equals(name))
				if (srcXpath[i].startsWith(parent))
					return i;
		}
		return -1;
	}

	/**
	 * Compute the destination son element of destination wrt. to the destination path.
	 *
	 * @param name destination class name
	 * @param parent xpath of the parent element for the desired child
	 * @return the index of the first child found
	 */
	int getDstChild(String name, String parent) {
		String pp = parent+"/";
		for (int i = 0; i < dstXpath.length; i++) {
			if (dstName[i].equals(name))
				if (dstXpath[i].startsWith(pp))
					return i;
		}
		return -1;
	}

	/**
	 * Compute the source parent element of source wrt. to the source path.
	 *
	 * @param name source class name
	 * @param child xpath of the child element for the desired parent
	 * @return the index of the first parent found
	 */
	int getSrcParent(String name, String child) {
		// Returns the first source of that name that equals the child or is followed in it by '/',
		// '#' or '@'. An empty source path matches any child.
		for (int i = 0; i < srcXpath.length; i++) {
			if (srcName[i].equals(name))
				if (child.equals(srcXpath[i]) ||
				child.startsWith(srcXpath[i]) &&
					(child.charAt(srcXpath[i].length()) == '/'
					|| child.charAt(srcXpath[i].length()) == '#'
					|| srcXpath[i].length() == 0
					|| child.charAt(srcXpath[i].length()) == '@'))
					return i;
		}
		return -1;
	}

	int getDstParent(String name, String child) {
		// We remove any xsl attribute at the end of xpath
		int sharp = child.indexOf("#");
		if (sharp != -1)
			child = child.substring(sharp+1);
		for (int i = 0; i < dstXpath.length; i++) {
			if (dstName[i].equals(name))
				if (child.equals(dstXpath[i]) ||
				child.startsWith(dstXpath[i]) &&
					(child.charAt(dstXpath[i].length()) == '/'
					|| child.charAt(dstXpath[i].length()) == '@'))
					return i;
		}
		return -1;
	}

	/**
	 * Set the next mapping(s) to apply for this one
	 *
	 * @param map the mapping linked to current
	 * @param key the key to the source xpath that has to be run in conjunction with current
	 */
	void setNext(Mapping map, String key) {
		// The key is "name;xpath" split at the last separator, so a name may contain ';' but an
		// xpath may not. The ';' separator keeps namespace prefixes written with ':' intact.
		int column = key.lastIndexOf(labelSeparator);

		String name = key.substring(0, column);
		String xpath = key.substring(column+1);

		// Requires the next table built by computeInstruction. The mapping is appended to the row
		// of the first source whose name and xpath both match, and becomes its parent. With no
		// match nothing is linked.
		for (int i=0; i < srcXpath.length; i++) {
			if (srcName[i].equals(name) && srcXpath[i].equals(xpath)) {
				Mapping[] nm = new Mapping[next[i].length+1];
				nm[next[i].length] = map;
				// Adjust parent when it was not set
				map.setParent(this);
				if (next[i].length > 0)
					System.arraycopy(next[i], 0, nm, 0, next[i].length);
				next[i]  = nm;
				return;
			}
		}
	}

	Mapping[][] getNext() {
		return next;
	}

	/**
	 * True when at least one source row has a linked next mapping.
	 */
	boolean hasNext() {
		if (next == null) return false;
		else
			for (int i = 0; i < srcXpath.length; i++) {
				if (next[i].length > 0) return true;
			}
		return false;
	}

	/** tell whether m is reachable through the next mappings of this one */
	boolean hasNext(Mapping m) {
		// Searches depth-first through every next mapping, recursively.
		if (next == null) return false;
		else
			for (int i = 0; i < next.length; i++) {
				for (int j = 0; j < next[i].length; j++) {
					if (next[i][j] == m || next[i][j].hasNext(m))
					return true;
				}
			}
		return false;
	}

	/**
	 * Compute the run instruction set for this Mapping.
	 *
	 * Each source field is defined with a different
	 * semantic: <br>
	 * - single: one value <br>
	 * - multiple: one or more values, intitialized at each cycle <br>
	 * - collection: one of more, one value at each cycle, no reinitialization <br>
	 */
	private void computeInstruction() {
		// Rebuilt by setSrcXpath, setDstXpath and setLoop once srcName, srcXpath and dstXpath are
		// all set. It replaces the next table with empty rows, so links added through setNext
		// before a later call to one of these setters are dropped.
		instruction = new int[srcXpath.length][];
		last = new boolean[srcXpath.length];

		// Initialize the next table
		next = new Mapping[srcXpath.length][0];

		// Cas special des convertisseurs  boolean input array en un seul output primitif
		if (srcXpath.length != 1 && dstXpath.length <= 1 && loop) {

			// Build the sorted list
			ArrayList xpaths = new ArrayList();

			// Insertion sort of "name;xpath" keys in ascending String order, so a path sits
			// directly before the paths nested under it.
			for (int i = 0; i < srcXpath.length; i++) {
				int sz = xpaths.size();
				String cn = srcName[i]+labelSeparator+srcXpath[i];
				boolean done = false;
				for (int j = 0; j < sz; j++) {
					if (cn.compareTo(((String) xpaths.get(j))) < 0) {
						xpaths.add(j, cn);
						done = true;
						break;
					}
				}
				if (!done)
					xpaths.add(cn);
			}

			/*
			Now compute the number of descendant leaf for each mapping in order to
			create the instruction array for each mapping. This allows to keep
			single source value as long as necessary.
			*/

			// For each sorted path, count the following paths nested below it
			int[] depth = new int[srcXpath.length];
			int max = 0;
			for (int i = 0; i < srcXpath.length; i++) {
				int j = 0;
				// Counts the run of following sorted keys where each one extends the previous by
				// '/' or '\t'. For example "a;x", "a;x/y", "a;x/y/z" give depths 3, 2, 1, so max
				// is 3.
				for (j = i; j < srcXpath.length-1; j++) {
					String xj1 = ((String) xpaths.get(j+1));
					String xj = ((String) xpaths.get(j));
					if (!xj1.startsWith(xj) ||
						(xj1.charAt(xj.length()) != '/' && xj1.charAt(xj.length()) != '\t'))
						break;
				}

				// The minimum depth is 1: the path itself.
				depth[i] = j - i + 1;
				if (depth[i] > max) max = depth[i];
			}

			for (int i = 0; i < srcXpath.length; i++) {
				instruction[i] = new int[max];

				// With no nesting every source keeps a single cycle and is the last of its loop.
				if (max == 1) {
					// Then instruction has to be [L] or [1]
					last[i] = true;
					if (loop) instruction[i][0] = LOOP;
					else instruction[i][0] = DEFAULT;
				}
			}
			// Job is done when no multiple field exists...
			if (max == 1) return;

			/*
			Now compare aech element to all the other in order to instante cycle to passive
			*/
			for (int i = 0; i < srcXpath.length; i++) {
				String cn = srcName[i]+labelSeparator+srcXpath[i];
				int idx = xpaths.indexOf(cn);

				//determine last level at whih we have to populate element
				int parent = 0;

				// parent is the number of deeper entries directly before this one in sorted order,
				// stopping at the first depth-1 entry. It is the cycle at which this source is
				// looped.
				if (idx > 0 && depth[idx] != max) {
					for (int j = idx-1; j >= 0; j--) {
						if (depth[j] == 1) break;
						parent++;
					}
				}

				//determine last level at which we have to propagate a depth for it
				int son = 0;
				// son counts this entry and the nested ones after it. Zero means nothing is nested
				// below, so the source ends its loop.
				if (idx != (srcXpath.length-1) && depth[idx] > 1) {
					son = 1;
					for (int j = idx+1; j < srcXpath.length; j++) {
						if (depth[j] == 1) break;
						son++;
					}
				}
				if (son == 0) last[i] = true;

				// Cycles before parent and cycles of sources with nested followers are IGNORE.
				// Cycles after parent for a source with nothing nested below are PASS.
				for (int j = 0; j < max; j++) {
					if (parent == j) {
						// This is the cycle to populate this value element
						instruction[i][j] = LOOP;
					} else if (j < parent) {
						// This is high level consumed leaf
						// when a source field is followed by a leaf as last this leaf
						// must be recycled untill end cycle or end of this several field loop.
						instruction[i][j] = IGNORE;
					} else if (son == 0 && j > parent) {
						// This is low level leaf of a lone leaf element
						instruction[i][j] = PASS;
					} else {
						// This is low level leaf of a silbing leaf element, silbings are shared among
						// all siblings, the instruction is IGNORE b4 parent LOOP
						instruction[i][j] = IGNORE;
					}
				}
			}

		} else {
			for (int i = 0; i < srcXpath.length; i++) {
				instruction[i] = new int[1];
				last[i] = true;
				if (loop) instruction[i][0] = LOOP;
				else instruction[i][0] = DEFAULT;
			}
		}
	}

	/**
	 * Convert a value(object) to a new class according to the convert mode defined.
	 *
	 * @param in the input property
	 * @param clout the class targeted by out put
	 * @return the converted property
	 */
	public Object convertValue(Object in, Class clout) throws Exception {
		// A null input is returned as null without calling any converter.
		if (in == null) return null;

		Object result = null;
		try {
			if (convMethod != null) {
				// Arguments follow the method's parameter count: value, then target class, then
				// convParam.
				Class[] at = convMethod.getParameterTypes();
				Object[] args = new Object[at.length];
				args[0] = in;
				if (at.length > 1) args[1] = clout;
				if (at.length > 2) args[2] = convParam;
				result = convMethod.invoke(converter, args);
			} else {
				// Without a resolved method the default conversion of BaseTransformer is used.
				result = BaseTransformer._convertDefault_(in, clout, convParam);
			}
		} catch (InvocationTargetException x) {
			Throwable tx = x.getTargetException();
			if (tx instanceof Exception) throw (Exception) tx;
			Exception nx = new Exception(tx.toString());
			nx.initCause(tx);
			throw nx;
		}
		return result;
	}

	@Override
	public String toString() {
		return toString(null, true);
	}

	String toString(String parent, boolean showNext) {
		StringBuffer sb = new StringBuffer(" <Mapping name=\"");
		sb.append(name);
		// Any exception while building the text is swallowed, and the text built so far is
		// returned.
		try {
			if (parent != null)
				sb.append("\" parent=\"").append(parent);
			sb.append("\" index=\"").append(getIndex());
			sb.append("\" />\n");

			if (srcName != null)
				for (int i=0; i < srcName.length; i++) {
					sb.append("  <source name=\"").append(srcName[i]).append("\" xpath=\"");
					sb.append(srcXpath[i]);
					if (srcRelName != null) {
						sb.append("\" rel-name=\"").append(srcRelName[i]);
						sb.append("\" rel-xpath=\"").append(srcRelXpath[i]);
					}
					if (srcLeaf != null) {
						sb.append("\" src-leaf=\"").append(srcLeaf[i]);
					}
					sb.append("\" />\n");
				}

			if (dstName != null)
				for (int i=0; i < dstName.length; i++) {
					sb.append("  <destination name=\"").append(dstName[i]).append("\" xpath=\"");
					if (dstXpath[i] == null) sb.append("null");
					else sb.append(dstXpath[i]);
					if (dstRelName != null) {
						sb.append("\" rel-name=\"").append(dstRelName[i]);
						sb.append("\" rel-xpath=\"").append(dstRelXpath[i]);
					}
					if (dstLeaf != null) {
						sb.append("\" dst-leaf=\"").append(dstLeaf[i]);
					}
					sb.append("\" />\n");
				}

	   		sb.append("  <loop>").append(loop).append("</loop>\n");
	   		sb.append("  <data-mapping>").append(dataMapping).append("</data-mapping>\n");
	   		sb.append("  <stop-no-more>").append(stopNoMore).append("</stop-no-more>\n");
	   		sb.append("  <consolidate>").append(consolidate).append("</consolidate>\n");

			if (method != null)
				sb.append("  <method>").append(method).append("</method>\n");

			if (convCode != null)
				sb.append("  <conv-code>\n").append(convCode).append("\n </conv-code>\n");

			if (convParam != null)
				sb.append("  <conv-param>").append(convParam).append("</conv-param>\n");

			sb.append(" </mapping>\n");

			if (showNext && next != null)
				for (int i=0; i < srcXpath.length; i++) {
					for (int j=0; j < next[i].length; j++)
						sb.append(next[i][j].toString(srcName[i]+" "+srcXpath[i], showNext));
				}
		} catch (Exception e) {
		}
		return sb.toString();
	}

	/**
	 * Create a new Mapping with the same properties than this one's.
	 *
	 * @return a new instance of map
	 */
	@Override
	public Object clone() {

		Mapping mapping = new Mapping();
		mapping.setName(getName());
		mapping.setIndex(getIndex());

		// The source value array, parent and types are shared or copied as shown. The next table,
		// relative paths and transient converter fields are not copied.
		mapping.setSrcValue(getSrcValue());

		if (getSrcName() == null)
			;
		else {
			String[] str = new String[getSrcName().length];
			for (int i = 0; i < getSrcName().length; i++) {
				try {
					str[i] = new String(getSrcName()[i]);
				} catch (Exception e) {
				}
			}
			mapping.setSrcName(str);
		}

		if (getSrcXpath() == null)
			;
		else {
			String[] str = new String[getSrcXpath().length];
			for (int i = 0; i < getSrcXpath().length; i++) {
				try {
					str[i] = new String(getSrcXpath()[i]);
				} catch (Exception e) {
				}
			}
			// Source xpath is set after source name and before destination xpath. setDstXpath then
			// builds the instructions, and setLoop rebuilds them with the copied loop flag.
			mapping.setSrcXpath(str);
		}

		if (getSrcBehaviour() == null)
			;
		else {
			String[] str = new String[getSrcBehaviour().length];
			for (int i = 0; i < getSrcBehaviour().length; i++) {
				try {
					str[i] = new String(getSrcBehaviour()[i]);
				} catch (Exception e) {
				}
			}
			mapping.setSrcBehaviour(str);
		}

		if (getDstName() == null)
			;
		else {
			String[] str = new String[getDstName().length];
			for (int i = 0; i < getDstName().length; i++) {
				try {
					str[i] = new String(getDstName()[i]);
				} catch (Exception e) {
				}
			}
			mapping.setDstName(str);
		}

		if (getDstXpath() == null)
			;
		else {
			String[] str = new String[getDstXpath().length];
			for (int i = 0; i < getDstXpath().length; i++) {
				try {
					str[i] = new String(getDstXpath()[i]);
				} catch (Exception e) {
				}
			}
			mapping.setDstXpath(str);
		}

		mapping.setLoop(getLoop());
		// getStopNoMore folds the source behaviours in, so the copy's flag can be true when this
		// mapping's flag is false.
		mapping.setStopNoMore(getStopNoMore());
		mapping.setDataMapping(getDataMapping());
		mapping.setConsolidate(getConsolidate());

		mapping.setTransformer(getTransformer());

		mapping.setMethod(getMethod());

		mapping.setConvCode(getConvCode());
		mapping.setConvParam(getConvParam());

		mapping.setParent(getParent());
		mapping.setLoopSource(getLoopSource());

		if (getDstType() == null)
			;
		else {
			String[] str = new String[getDstType().length];
			for (int i = 0; i < getDstType().length; i++) {
				try {
					str[i] = new String(getDstType()[i]);
				} catch (Exception e) {
				}
			}
			mapping.setDstType(str);
		}

		if (getSrcType() == null)
			;
		else {
			String[] str = new String[getSrcType().length];
			for (int i = 0; i < getSrcType().length; i++) {
				try {
					str[i] = new String(getSrcType()[i]);
				} catch (Exception e) {
				}
			}
			mapping.setSrcType(str);
		}

		if (getDstLeaf() == null)
			;
		else {
			boolean[] lf = new boolean[getDstLeaf().length];
			for (int i = 0; i < getDstLeaf().length; i++) {
				try {
					lf[i] = getDstLeaf()[i];
				} catch (Exception e) {
				}
			}
			mapping.setDstLeaf(lf);
		}


		if (getSrcLeaf() == null)
			;
		else {
			boolean[] lf = new boolean[getSrcLeaf().length];
			for (int i = 0; i < getSrcLeaf().length; i++) {
				try {
					lf[i] = getSrcLeaf()[i];
				} catch (Exception e) {
				}
			}
			mapping.setSrcLeaf(lf);
		}

		return mapping;
	}

	/**
	 * Iterators may reside in the path without each "/" separator as "Tab".
	 *
	 * @return given the fact that a mapping is looping on its destination, does  this mapping also manage a [] in its input
	 */
	public boolean hasCollectionInput() {
		if (srcXpath == null) return false;
		if (!loop) return false;

		for (int i = 0; i < srcXpath.length; i++) {
			// A collection input is a source with an empty xpath whose name does not start with
			// "primitive", and only when loop is set.
			if (!"".equals(srcXpath[i]) || srcName[i].startsWith("primitive")) continue;
			return true;
		}

		return false;
	}

	/**
	 * Indicate an XPAth is a collection iterator
	 *
	 * @return true if this XPath is a collection iterator
	 */
	public boolean isCollectionInput(int i) {
		if (srcXpath == null) return false;
		if (!loop) return false;
		if (i >= srcXpath.length) return false;

		if (!("".equals(srcXpath[i])) || srcName[i].startsWith("primitive")) return false;
		return true;
	}

	/** list destination elements present as collection (i.e. occurrences and nested). It does not target attributes */
	public boolean hasCollectionOutput() {
		if (dstXpath == null) return false;
		if (!loop) return false;

		for (int i = 0; i < dstXpath.length; i++) {
			// Same rule as for inputs, applied to destinations.
			if (!"".equals(dstXpath[i]) || dstName[i].startsWith("primitive")) continue;
			return true;
		}

		return false;
	}

	/**
	 * Indicate an output XPAth is a collection iterator
	 *
	 * @return true if this XPath is a collection iterator
	 */
	public boolean isCollectionOutput(int i) {
		if (dstXpath == null) return false;
		if (!loop) return false;
		if (i >= dstXpath.length) return false;

		if (!("".equals(dstXpath[i])) || dstName[i].startsWith("primitive")) return false;
		return true;
	}

}// Mapping
