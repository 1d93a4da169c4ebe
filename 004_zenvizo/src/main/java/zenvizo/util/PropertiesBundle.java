package zenvizo.util;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

/**
 * Holds one Properties per locale for a single base name, plus a tree of all keys split on
 * periods. Every change fires a PropertyChangeEvent named by one of the constants below.
 */
public class PropertiesBundle
{
	public static final String MODIFIED = "bundleModified";
	public static final String ADD_LANGUAGE = "addLanguage";
	public static final String REMOVE_LANGUAGE = "removeLanguage";
	public static final String RENAME_KEY = "renameKey";
	public static final String ADD_KEY = "addKey";
	public static final String REMOVE_KEY = "removeKey";
	public static final String BASE_NAME = "baseName";
	public static final String BASE_DIR = "baseDir";

	/**
	 * Locale to loaded or new Properties; its key set is the bundle's language list.
	 */
	HashMap<Locale,Properties> propMap = new HashMap();
	/**
	 * Locales removed since the last store; their files are deleted on store, and
	 * addProperties(Locale) restores from here first.
	 */
	HashMap<Locale,Properties> removedMap = new HashMap();
	/**
	 * Per-locale dirty flags. A locale missing from this map counts as unmodified.
	 */
	HashMap<Locale,Boolean> modifiedMap = new HashMap();

	File baseDir;
	String baseName;
	Locale defaultLocale;

	// keys nested by the period-separated segments of each key
	TreeMap<String,Object> keysMap = getNewKeyMap();

	PropertyChangeSupport change;
	boolean isNew;

	/**
	 * Builds an unsaved bundle with only the root locale. defaultLocale is set again here, after
	 * initBundle has already added the root locale, so addProperties(defaultLocale) swaps in a
	 * fresh empty Properties.
	 */
	public PropertiesBundle(String baseName)
	{
		this(null, baseName);
		defaultLocale = new Locale("");
		addProperties(defaultLocale);
	}
	public PropertiesBundle(File baseDir, String baseName)
	{
		change = new PropertyChangeSupport(this);
		initBundle(baseDir, baseName);
	}

	/**
	 * Strips the name first because getPropertiesFile rebuilds the file name from baseName. For
	 * example, "msgs_fr_CA.properties" becomes "msgs".
	 */
	void initBundle(File baseDir, String baseName)
	{
		this.baseDir = baseDir;
		this.baseName = baseName;
		// strip any locale and extension info that may have been included in name
		if (this.baseName != null)
		{
			int n = this.baseName.lastIndexOf('.');
			if (n >= 0)
			{
				// strip off extension
				this.baseName = this.baseName.substring(0,n);
			}
			// Cuts at the first underscore that starts a locale the JVM knows, so "my_msgs_fr_CA"
			// becomes "my_msgs" and a base name that itself holds an underscore is kept whole.
			List<String> locs = new ArrayList<String>();
			for (Locale loc : Locale.getAvailableLocales())
			{
				locs.add(loc.toString());
			}
			n = this.baseName.indexOf('_');
			while (n >= 0 && !locs.contains(this.baseName.substring(n+1)))
			{
				n = this.baseName.indexOf('_', n+1);
			}
			if (n >= 0)
			{
				// strip off locale info
				this.baseName = this.baseName.substring(0,n);
			}
		}

		if (this.baseDir == null)
		{
			// this is a new bundle with no associated files
			isNew = true;
		}
		else
		{
			// Probes a file for the root locale and for every locale the JVM knows. Files for
			// other locales are never loaded.
			Locale[] locales = Locale.getAvailableLocales();
			// add root locale
			Locale[] locos = new Locale[locales.length+1];
			locos[0] = new Locale("");
			for (int i=1; i<locos.length; ++i)
			{
				locos[i] = locales[i-1];
			}

			for (int i=0; i<locos.length; ++i)
			{
				Locale loc = locos[i];
				File f = getPropertiesFile(loc, getBaseDir(), getBaseName());
				FileInputStream fis = null;
				try
				{
					// A file that cannot be read or parsed is skipped silently, and its locale is
					// not added.
					if (f.exists() && f.isFile())
					{
						Properties prop = new SortedProperties();
						fis = new FileInputStream(f);
						prop.load(fis);
						addProperties(loc, prop);
						if ("".equals(loc.toString()))
						{
							defaultLocale = loc;
						}
					}
				}
				catch (Exception e)
				{
				}
				finally
				{
					if (fis != null)
					{
						try
						{
							fis.close();
						}
						catch (Exception e)
						{
						}
					}
				}
			}
		}
		// Ensures the bundle always holds at least the root locale, so defaultLocale is never null
		// after construction.
		if (propMap.size() == 0)
		{
			// if no properties were loaded, make sure an instance of the
			// default properties class is present
			defaultLocale = new Locale("");
			addProperties(defaultLocale);
		}
		// Built only after all locales are loaded so the key tree covers the union of their keys.
		// setModified(false) then clears the flags set by addProperties during loading.
		initKeysMap();
		setModified(false);
	}

	/////////////////////////////////////////////////////////////////////////
	// Locale (Properties) access
	/////////////////////////////////////////////////////////////////////////

	public Locale getDefaultLocale()
	{
		return defaultLocale;
	}

	public boolean isNew()
	{
		return isNew;
	}

	/////////////////////////////////////////////////////////////////////////
	// Key mapping
	/////////////////////////////////////////////////////////////////////////

	// fill the key hierarchy with the keys of all locales
	void initKeysMap()
	{
		// getKeySet is sorted, so keys are inserted and ADD_KEY is fired in that order.
		for (Iterator iter = getKeySet().iterator(); iter.hasNext();)
		{
			addKey((String)iter.next());
		}
	}

	///////////////////////////////////
	// debugging functions
	void printKeysMap()
	{
		Utility.PrintErrln("---------------------------------------------------------");
		for (Iterator iter = keysMap.keySet().iterator(); iter.hasNext();)
		{
			printKeysMap(keysMap, (String)iter.next(), 0);
		}
		Utility.PrintErrln("---------------------------------------------------------");
	}
	void printKeysMap(Map kmap, String key, int tab)
	{
		Utility.PrintErr(true);
		for (int i=0; i<tab; ++i)
		{
			Utility.PrintErr("    ", false);
		}
		Utility.PrintErr("<"+key+">", false);
		Object obj = kmap.get(key);
		if (obj instanceof Map)
		{
			Utility.PrintErrln(false);
			Map map = (Map)obj;
			int t = tab+1;
			for (Iterator iter = map.keySet().iterator(); iter.hasNext();)
			{
				String s = (String)iter.next();
				printKeysMap(map, s, t);
			}
		}
		else
		{
			Utility.PrintErrln("\t*", false);
		}
	}
	// end of debugging functions
	///////////////////////////////////

	/////////////////////////////////////////////////////////////////////////
	// Properties access
	/////////////////////////////////////////////////////////////////////////

	public void addProperties(Locale loc)
	{
		Properties prop = removedMap.remove(loc);
		if (prop != null)
		{
			addProperties(loc, prop);
		}
		else
		{
			addProperties(loc, new SortedProperties());
			setModified(loc, false);
		}
	}

	/**
	 * A caller-supplied or restored Properties marks the locale modified. Only a newly created
	 * empty one does not.
	 */
	public void addProperties(Locale loc, Properties prop)
	{
		// no assumption is made about whether this is an add or restore.
		// if the provided properties are null, the removedMap will be
		// queried.  If that is also empty, a new object is instantiated.
		boolean isModification = true;
		if (prop == null)
		{
			prop = removedMap.remove(loc);
			if (prop == null)
			{
				prop = new SortedProperties();
				isModification = false;
			}
		}
		removedMap.remove(loc);
		propMap.put(loc, prop);
		setModified(loc, isModification);
		firePropertyChange(ADD_LANGUAGE, null, loc);
	}

	/**
	 * The Properties is kept in removedMap, so isModified() stays true and the next store deletes
	 * its file.
	 */
	public void removeProperties(Locale loc)
	{
		try
		{
			Properties prop = propMap.remove(loc);
			if (prop != null)
			{
				modifiedMap.remove(loc);
				removedMap.put(loc, prop);
				firePropertyChange(REMOVE_LANGUAGE, null, loc);
			}
		}
		catch (Exception e)
		{
		}
	}

	public void removeProperty(String key)
	{
		for (Iterator iter = propMap.keySet().iterator(); iter.hasNext();)
		{
			removeProperty((Locale)iter.next(), key);
		}
	}
	/**
	 * An unknown locale throws NullPointerException, which is caught and printed.
	 */
	public void removeProperty(Locale loc, String key)
	{
		try
		{
			if (propMap.get(loc).remove(key) != null)
			{
				setModified(loc, true);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Walks a subtree of the key map and removes every leaf key, building each full path from the
	 * period-joined segments. A null path means the root.
	 */
	public void removePropertySet(String path, Map map)
	{
		Iterator iter = map.entrySet().iterator();
		while (iter.hasNext())
		{
			Map.Entry entry = (Map.Entry)iter.next();
			// map key is the name of the property
			String key = (String)entry.getKey();
			String newPath = (path != null) ? (path + "." + key) : key;
			Object val = entry.getValue();
			if (val instanceof Map)
			{
				removePropertySet(newPath, (Map)val);
			}
			else
			{
				removeProperty(newPath);
			}
		}
	}

	/**
	 * Values are copied before addKey so that ADD_KEY listeners can already read the new key's
	 * values.
	 */
	public void duplicateProperty(String key, String newKey, boolean duplicateValue)
	{
		if (duplicateValue)
		{
			// if value is to be duplicated for each locale, add new value
			// before adding key to keyMap
			for (Iterator iter = propMap.keySet().iterator(); iter.hasNext();)
			{
				duplicateProperty((Locale)iter.next(), key, newKey);
			}
		}
		addKey(newKey);
	}

	public void duplicateProperty(Locale loc, String key, String newKey)
	{
		try
		{
			Properties prop = propMap.get(loc);
			if (prop != null)
			{
				String val = prop.getProperty(key);
				if (val != null)
				{
					setProperty(loc, newKey, val);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Mirrors the subtree under newKey. For example, path "a.b" with child "c" copies "a.b.c" to
	 * newKey + ".c".
	 */
	public void duplicatePropertySet(String path, String newKey, Map map, boolean duplicateValue)
	{
		Iterator iter = map.entrySet().iterator();
		while (iter.hasNext())
		{
			Map.Entry entry = (Map.Entry)iter.next();
			// map key is the name of the property
			String key = (String)entry.getKey();
			String newPath = (path != null) ? (path + "." + key) : key;
			String newKeyPath = newKey + "." + key;
			Object val = entry.getValue();
			if (val instanceof Map)
			{
				duplicatePropertySet(newPath, newKeyPath, (Map)val, duplicateValue);
			}
			else
			{
				duplicateProperty(newPath, newKeyPath, duplicateValue);
			}
		}
	}

	/**
	 * RENAME_KEY is fired even when no locale held the key.
	 */
	public void renameProperty(String key, String newKey)
	{
		// use propMap instead of keysMap so that languages missing the key
		// will not have the key added.
		for (Iterator iter = propMap.keySet().iterator(); iter.hasNext();)
		{
			renameProperty((Locale)iter.next(), key, newKey);
		}
		firePropertyChange(RENAME_KEY, key, newKey);
	}

	public void renameProperty(Locale loc, String key, String newKey)
	{
		try
		{
			Properties prop = propMap.get(loc);
			if (prop != null)
			{
				// A non-String value from remove throws ClassCastException, which is caught, and
				// then the key stays removed.
				String val = (String)prop.remove(key);
				if (val != null)
				{
					setProperty(loc, newKey, val);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public void renamePropertySet(String path, String newKey, Map map)
	{
		Iterator iter = map.entrySet().iterator();
		while (iter.hasNext())
		{
			Map.Entry entry = (Map.Entry)iter.next();
			// map key is the name of the property
			String key = (String)entry.getKey();
			String newPath = (path != null) ? (path + "." + key) : key;
			String newKeyPath = newKey + "." + key;
			Object val = entry.getValue();
			if (val instanceof Map)
			{
				renamePropertySet(newPath, newKeyPath, (Map)val);
			}
			else
			{
				renameProperty(newPath, newKeyPath);
			}
		}
	}

	public void setProperty(Locale loc, String key, String value)
	{
		try
		{
			Properties prop = propMap.get(loc);
			// A null value throws NullPointerException, which is caught and printed. Setting an
			// equal value leaves the modified flag untouched.
			if (prop != null && (!value.equals(prop.getProperty(key))))
			{
				prop.setProperty(key, value);
				setModified(loc, true);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public String getProperty(Locale loc, String key)
	{
		try
		{
			return propMap.get(loc).getProperty(key);
		}
		catch (Exception e)
		{
		}
		return null;
	}

	/**
	 * Lookup order is the JVM default locale, then its language alone, then the bundle's default
	 * locale. Returns null if none has the key.
	 */
	public String getDefaultProperty(String key)
	{
		String value = null;
		try
		{
			Locale loc = Locale.getDefault();
			if (propMap.get(loc) != null)
			{
				value = propMap.get(loc).getProperty(key);
			}
			if (value != null)
			{
				return value;
			}
			// if a country code was included, check use only base language
			if (loc.getCountry() != null)
			{
				loc = new Locale(loc.getLanguage());
				if (propMap.get(loc) != null)
				{
					value = propMap.get(loc).getProperty(key);
				}
				if (value != null)
				{
					return value;
				}
			}
			if (defaultLocale != null && propMap.get(defaultLocale) != null)
			{
				value = propMap.get(defaultLocale).getProperty(key);
			}
		}
		catch (Exception e)
		{
		}
		return value;
	}

	/**
	 * True when the key is present in every locale or in none. With no locales it is true.
	 */
	public boolean checkProperties(String key)
	{
		// return true (success) if ALL properties return null, or ALL
		// properties return non-null values.
		Set<Locale> set = getLocaleSet();
		int max = 0;
		int count = 0;
		for (Iterator iter = set.iterator(); iter.hasNext();)
		{
			max++;
			Locale loc = (Locale)iter.next();
			if (getProperty(loc, key) == null)
			{
				count++;
			}
		}
		return (count == 0 || count == max);
	}

	/////////////////////////////////////////////////////////////////////////
	// Key access
	/////////////////////////////////////////////////////////////////////////

	public void addKey(String key)
	{
		if (key == null)
		{
			return;
		}
		addKey(keysMap, null, key);
	}

	/**
	 * Add a key and all subkeys nesting a partial key into the nodes
	 * of the map based on periods in the key string.  The end element
	 * is marked with a Boolean.
	 *
	 * @param map	map to receive nested nodes
	 * @param parent	current parent path key
	 * @param key	uncompleted key to be segmented at first period character
	 */
	public void addKey(Map map, String parent, String key)
	{
		// Intermediate segments map to child TreeMaps. A leaf maps to Boolean true. If a segment
		// is already a leaf, it is replaced by an empty child map, so that key's leaf marker is
		// lost.
		int n;
		if ((n=key.indexOf('.')) >= 0)
		{
			// initial portion of name gets added to current set
			String prefix = key.substring(0,n);
			// remainder gets recursively added to new child map
			String suffix = key.substring(n+1);
			// adjust parent receiving node's name
			String newParent;
			if (parent != null)
			{
				newParent = parent + "." + prefix;
			}
			else
			{
				newParent = prefix;
			}
			// add leading node and recursively split remaining string
			Object object = map.get(prefix);
			TreeMap<String,Object> newMap;
			if (object != null && !(object instanceof Boolean))
			{
				// key has already been added
				newMap = (TreeMap<String,Object>)object;
			}
			else
			{
				newMap = getNewKeyMap();
				map.put(prefix, newMap);
			}
			addKey(newMap, newParent, suffix);
		}
		else
		{
			Object object = map.get(key);
			// ADD_KEY fires only for a new leaf. A key that already exists as a branch is not
			// re-marked.
			if (object == null)
			{
				String newParent = (parent == null) ? key : parent + "." + key;
				map.put(key, true);
				firePropertyChange(ADD_KEY, null, newParent);
			}
		}
	}

	/** create a new Map ordered structure for use in key hierarchy. */
	static private TreeMap<String,Object> getNewKeyMap()
	{
		// Every level of the key tree uses the same comparator, so ordering is the same at each
		// depth.
		return new TreeMap<String,Object>(new StringComparator(true));
	}

	public void duplicateKey(String currentKey, String newKey, boolean duplicateValues)
	{
		if (newKey == null || currentKey == null)
		{
			return;
		}
		duplicateKey(keysMap, null, currentKey, newKey, duplicateValues);
	}

	/**
	 * duplicate a subset of the key hierarchy.
	 *
	 * @param map	root map to search for key
	 * @param path	current parent path
	 * @param key	partial or full key used to find desired map
	 * @param newKey	new key used in place of last node in the selected key
	 */
	public void duplicateKey(Map map, String path, String key, String newKey, boolean duplicateValues)
	{
		// newKey replaces only the last segment. For example, "a.b.c" with newKey "d" duplicates
		// to "a.b.d" along with any subkeys.
		int n;
		if ((n=key.indexOf('.')) >= 0)
		{
			// initial portion of name locates node in current set
			String prefix = key.substring(0,n);
			// remainder gets recursively used to locate matching key
			String suffix = key.substring(n+1);
			Object object = map.get(prefix);
			String newPath = path != null ? path + "." + prefix : prefix;
			if (object instanceof Map)
			{
				duplicateKey((Map)object, newPath, suffix, newKey, duplicateValues);
			}
		}
		else
		{
			Object object = map.get(key);
			if (object != null)
			{
				String newPath = (path != null) ? (path + "." + key) : key;
				String newKeyPath = (path != null) ? (path + "." + newKey) : newKey;
				// The node's own value is copied first, then every descendant under the new path.
				duplicateProperty(newPath, newKeyPath, duplicateValues);
				if (object instanceof Map)
				{
					duplicatePropertySet(newPath, newKeyPath, (Map)object, duplicateValues);
				}
			}
		}
	}

	public void renameKey(String oldKey, String newKey)
	{
		if (newKey == null || oldKey == null)
		{
			return;
		}
		renameKey(keysMap, null, oldKey, newKey);
	}

	/**
	 * Rename a key and all subkeys nesting a partial key into the nodes
	 * of the map based on periods in the key string.
	 *
	 * @param map	map containing nested nodes
	 * @param path	current parent path
	 * @param key	uncompleted key to be segmented at first period character
	 * @param newKey	replacement for the last node of the key
	 */
	public void renameKey(Map map, String path, String key, String newKey)
	{
		int n;
		if ((n=key.indexOf('.')) >= 0)
		{
			// initial portion of name locates node in current set
			String prefix = key.substring(0,n);
			// remainder gets recursively used to locate matching key
			String suffix = key.substring(n+1);
			Object object = map.get(prefix);
			String newPath = path != null ? path + "." + prefix : prefix;
			if (object instanceof Map)
			{
				renameKey((Map)object, newPath, suffix, newKey);
			}
		}
		else
		{
			Object object = map.get(key);
			if (object != null)
			{
				// The tree node is moved after the node's own value is renamed. The values of its
				// subtree are renamed afterwards, using the same child map object.
				String newPath = (path != null) ? (path + "." + key) : key;
				String newKeyPath = (path != null) ? (path + "." + newKey) : newKey;
				renameProperty(newPath, newKeyPath);
				map.remove(key);
				map.put(newKey, object);
				if (object instanceof Map)
				{
					renamePropertySet(newPath, newKeyPath, (Map)object);
				}
			}
		}
	}

	public void removeKey(String key)
	{
		if (key == null)
		{
			return;
		}
		removeKey(keysMap, null, key);
	}

	/**
	 * Remove a key and all subkeys.
	 *
	 * @param map	map containing nested nodes
	 * @param path	current parent path
	 * @param key	uncompleted key to be segmented at first period character
	 */
	public void removeKey(Map map, String path, String key)
	{
		int n;
		if ((n=key.indexOf('.')) >= 0)
		{
			// initial portion of name locates node in current set
			String prefix = key.substring(0,n);
			// remainder gets recursively used to locate matching key
			String suffix = key.substring(n+1);
			Object object = map.get(prefix);
			String newPath = (path != null) ? (path + "." + prefix) : prefix;
			if (object instanceof Map)
			{
				removeKey((Map)object, newPath, suffix);
			}
		}
		else
		{
			Object object = map.get(key);
			if (object != null)
			{
				String newPath = (path != null) ? (path + "." + key) : key;
				// REMOVE_KEY fires before the values are removed, so listeners can still read
				// them.
				map.remove(key);
				firePropertyChange(REMOVE_KEY, null, newPath);
				removeProperty(newPath);
				if (object instanceof Map)
				{
					removePropertySet(newPath, (Map)object);
				}
			}
		}
	}

	/////////////////////////////////////////////////////////////////////////
	// State access
	/////////////////////////////////////////////////////////////////////////

	public String getBaseName()
	{
		return baseName;
	}

	void setBaseName(String name)
	{
		String old = getBaseName();
		baseName = name;
		firePropertyChange(BASE_NAME, old, getBaseName());
	}

	public File getBaseDir()
	{
		return baseDir;
	}

	void setBaseDir(File dir)
	{
		File old = getBaseDir();
		baseDir = dir;
		firePropertyChange(BASE_DIR, old, getBaseDir());
	}

	/**
	 * Returns the live map, not a copy.
	 */
	public Map<Locale,Properties> getPropertiesMap()
	{
		return propMap;
	}

	public Properties getProperties(Locale loc)
	{
		try
		{
			return propMap.get(loc);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}

	public Set<Locale> getLocaleSet()
	{
		return propMap.keySet();
	}

	/**
	 * The union of keys across all locales, sorted and without duplicates.
	 */
	public ArrayList<String> getKeySet()
	{
		// TODO: optimize better than an integrated collection of all keys
		TreeMap<String,Boolean> map = new TreeMap();
		for (Iterator iter = propMap.values().iterator(); iter.hasNext();)
		{
			Properties prop = (Properties)iter.next();
			for (Iterator iter2 = prop.keySet().iterator(); iter2.hasNext();)
			{
				map.put((String)iter2.next(), true);
			}
		}
		return new ArrayList(map.keySet());
	}

	/**
	 * Any removed locale counts as a pending change.
	 */
	public boolean isModified()
	{
		if (removedMap.size() > 0)
		{
			return true;
		}
		for (Iterator iter = modifiedMap.values().iterator(); iter.hasNext();)
		{
			if ((Boolean)iter.next())
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Only clears or sets locales that already have a flag. Always fires MODIFIED with the old
	 * overall state.
	 */
	void setModified(boolean b)
	{
		boolean old = isModified();
		for (Iterator iter = modifiedMap.keySet().iterator(); iter.hasNext();)
		{
			try
			{
				modifiedMap.put((Locale)iter.next(), b);
			}
			catch (Exception e)
			{
			}
		}
		firePropertyChange(MODIFIED, old, b);
	}

	/**
	 * Unboxing a missing entry throws NullPointerException, which is caught and reported as false.
	 */
	public boolean isModified(Locale loc)
	{
		try
		{
			return modifiedMap.get(loc);
		}
		catch (Exception e)
		{
		}
		return false;
	}

	void setModified(Locale loc, boolean b)
	{
		boolean old = isModified();
		try
		{
			modifiedMap.put(loc, b);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		firePropertyChange(MODIFIED, old, isModified());
	}

	public boolean isDefaultLocale(Locale loc)
	{
		return (loc != null && loc.equals(defaultLocale));
	}

	/////////////////////////////////////////////////////////////////////////
	// File support
	/////////////////////////////////////////////////////////////////////////

	public File getBasePropertiesFile()
	{
		if (getBaseDir() != null && getBaseName() != null && (!getBaseName().equals("")))
		{
			return new File(getBaseDir(), getBaseName() + ".properties");
		}
		return null;
	}

	/**
	 * The root locale maps to base.properties; others map to base_<locale>.properties.
	 */
	public File getPropertiesFile(Locale loc, File folder, String baseName)
	{
		if (loc == null)
		{
			return null;
		}
		StringBuilder buff = new StringBuilder(baseName);
		if (!"".equals(loc.toString()))
		{
			buff.append("_");
			buff.append(loc.toString());
		}
		buff.append(".properties");
		return new File(folder, buff.toString());
	}

	public List getPropertiesFiles()
	{
		ArrayList list = new ArrayList();
		for (Iterator iter = getLocaleSet().iterator(); iter.hasNext();)
		{
			Locale loc = (Locale)iter.next();
			File f = getPropertiesFile(loc, getBaseDir(), getBaseName());
			if (f.exists())
			{
				list.add(f);
			}
		}
		return list;
	}

	/**
	 * Rejects an empty name or a folder that does not exist. Otherwise it rebinds the bundle and
	 * writes every locale.
	 */
	public void saveAs(File folder, String baseName)
	{
		if (baseName == null || baseName.length() == 0)
		{
			return;
		}
		if (folder == null || (!folder.exists()) || (!folder.isDirectory()))
		{
			return;
		}
		setBaseDir(folder);
		setBaseName(baseName);
		store(true);
	}

	public void save()
	{
		store(false);
	}

	public void store(boolean storeAll)
	{
		for (Iterator iter = getLocaleSet().iterator(); iter.hasNext();)
		{
			Locale loc = (Locale)iter.next();
			if (storeAll || isModified(loc))
			{
				store(loc);
			}
		}
		// A removed locale is forgotten only after its file is deleted. If deletion fails, the
		// locale stays pending for the next store.
		for (Iterator iter = removedMap.keySet().iterator(); iter.hasNext();)
		{
			Locale loc = (Locale)iter.next();
			File f = getPropertiesFile(loc, getBaseDir(), getBaseName());
			if (f != null)
			{
				try
				{
					FileUtility.DeleteFile(f);
					iter.remove();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		if (!modifiedMap.containsValue(true))
		{
			setModified(false);
		}
		isNew = false;
	}

	/**
	 * Errors are swallowed. On failure the locale stays modified, which is the only sign that the
	 * write did not happen.
	 */
	public void store(Locale loc)
	{
		try
		{
			Properties prop = propMap.get(loc);
			File f = getPropertiesFile(loc, getBaseDir(), getBaseName());
			if (f != null)
			{
				FileOutputStream fos = null;
				try
				{
					fos = new FileOutputStream(f);
					prop.store(fos, loc.toString());
					setModified(loc, false);
					fos.close();
				}
				catch (Exception ex)
				{
					try
					{
						if (fos != null)
						{
							fos.close();
						}
					}
					catch (Exception e)
					{
					}
				}
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Returns null rather than an empty list when none of this bundle's locale files exist at that
	 * location.
	 */
	public ArrayList<String> fileExists(File dir, String baseName)
	{
		ArrayList<String> lst = null;
		for (Iterator iter = getLocaleSet().iterator(); iter.hasNext();)
		{
			Locale loc = (Locale)iter.next();
			File f = getPropertiesFile(loc, dir, baseName);
			if (f != null && f.exists())
			{
				if (lst == null)
				{
					lst = new ArrayList<String>();
				}
				lst.add(f.getName());
			}
		}
		return lst;
	}

	/////////////////////////////////////////////////////////////////////////
	// Listener support
	/////////////////////////////////////////////////////////////////////////

	public void addPropertyChangeListener(PropertyChangeListener x)
	{
		// Creates the support lazily, since clone and subclasses may reach here before the
		// constructor sets it.
		if (change == null)
		{
			change = new PropertyChangeSupport(this);
		}
		change.addPropertyChangeListener(x);
	}

	public void addPropertyChangeListener(String prop, PropertyChangeListener x)
	{
		if (change == null)
		{
			change = new PropertyChangeSupport(this);
		}
		change.addPropertyChangeListener(prop, x);
	}

	public void removePropertyChangeListener(PropertyChangeListener x)
	{
		if (change == null)
		{
			change = new PropertyChangeSupport(this);
		}
		change.removePropertyChangeListener(x);
	}

	public void removePropertyChangeListener(String prop, PropertyChangeListener x)
	{
		if (change == null)
		{
			change = new PropertyChangeSupport(this);
		}
		change.removePropertyChangeListener(prop, x);
	}

	protected void firePropertyChange(String key, Object old, Object value)
	{
		if (change == null)
		{
			change = new PropertyChangeSupport(this);
		}
		change.firePropertyChange(key, old, value );
	}

	protected void firePropertyChange(String key, String old, String value)
	{
		if (change == null)
		{
			change = new PropertyChangeSupport(this);
		}
		change.firePropertyChange(key, old, value );
	}

	/////////////////////////////////////////////////////////////////////////
	// Cloning support
	/////////////////////////////////////////////////////////////////////////

	@Override
	public Object clone()
	{
		return new PropertiesBundle(getBaseDir(), getBaseName());
	}
}
