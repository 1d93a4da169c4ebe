package zenvizo.ui.util;

import java.awt.Cursor;
import java.util.ListResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.border.Border;

/**
 * Shared constants of the Swing tools: borders, cursors, the line separator and the icon
 * loaders of the widgets (UIFactory.*) and of the tools (AdtProperties.*).
 */
public class UIConstant {

	public static final String lineSeparator = System.getProperty("line.separator");
	public static final Border emptyBorder5 = BorderFactory.createEmptyBorder(5, 5, 5, 5);
	public static final Border emptyBorder10 = BorderFactory.createEmptyBorder(10, 10, 10, 10);
	public static final Cursor handCursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
	public static final Cursor waitCursor = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);

	private static ListResourceBundle empty() {
		return new ListResourceBundle() {
			protected Object[][] getContents() { return new Object[0][]; }
		};
	}

	public static final IconResourceLoader UIResLoader = new IconResourceLoader(empty());
	public static final IconResourceLoader ADTResLoader = new IconResourceLoader(empty());
}
