package zenvizo.ui.util;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Texts of a resource bundle, looked up in a parent loader when the bundle lacks them, and the
 * key itself when no one has it.
 */
public class ResourceLoader {

	protected ResourceBundle bundle;
	protected ResourceLoader parent;

	public ResourceLoader(ResourceBundle bundle) {
		this(bundle, null);
	}

	public ResourceLoader(ResourceBundle bundle, ResourceLoader parent) {
		this.bundle = bundle;
		this.parent = parent;
	}

	/** The text of the key, or null when neither the bundle nor the parents have it. */
	public String findResourceString(String key) {
		try {
			if (bundle != null) return bundle.getString(key);
		} catch (MissingResourceException e) {
		}
		return parent != null ? parent.findResourceString(key) : null;
	}

	public String getResourceString(String key) {
		String s = findResourceString(key);
		return s != null ? s : key;
	}
}
