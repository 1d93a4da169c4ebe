package zenvizo.ui.util;

import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.HashMap;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;

/**
 * Icons named in a resource bundle (key = image file name), read from the class path under the
 * image path. An icon that can't be found is a blank 16x16 placeholder.
 */
public class IconResourceLoader extends ResourceLoader {

	private String imagePath = "";
	private final HashMap<String, ImageIcon> cache = new HashMap<String, ImageIcon>();

	public IconResourceLoader(ResourceBundle bundle) {
		super(bundle);
	}

	public void setImagePath(String path) {
		this.imagePath = path == null ? "" : path;
	}

	public synchronized ImageIcon getImageIcon(String key) {
		ImageIcon icon = cache.get(key);
		if (icon != null) return icon;
		String name = findResourceString(key);
		URL url = name == null ? null : IconResourceLoader.class.getClassLoader().getResource(imagePath + name);
		icon = url != null ? new ImageIcon(url) : new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));
		cache.put(key, icon);
		return icon;
	}
}
