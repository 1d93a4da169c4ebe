package zenvizo.superviser;

import javax.swing.ImageIcon;

import zenvizo.ui.util.UIConstant;

/**
 * The supervisor console's shared resources: its icons, named "Superviser.<name>" in the UI
 * resource bundle.
 */
public class Superviser
{
	public static ImageIcon getImageIcon(String name)
	{
		return UIConstant.UIResLoader.getImageIcon("Superviser." + name);
	}
}
