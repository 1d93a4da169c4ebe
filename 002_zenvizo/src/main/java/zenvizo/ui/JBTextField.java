package zenvizo.ui;

import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * A text field; a NUMBERED_FIELD takes digits only.
 */
public class JBTextField extends JTextField {

	public static final int NUMBERED_FIELD = 1;

	private final int type;

	public JBTextField(int type, String text, int columns) {
		super(columns);
		this.type = type;
		if ((type & NUMBERED_FIELD) != 0) setDocument(new PlainDocument() {
			public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
				if (str != null && str.matches("[0-9]*")) super.insertString(offs, str, a);
			}
		});
		setText(text);
	}

	public int getType() { return type; }
}
