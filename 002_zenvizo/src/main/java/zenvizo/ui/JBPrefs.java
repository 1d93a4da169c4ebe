package zenvizo.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * A dialog with a main panel and its buttons at the bottom. The buttons flags: 2 shows the
 * validate button (index 0, "OK"), 1 the cancel/close button (index 1, "Annuler"); 3 shows both,
 * 0 none. isValidated() tells whether the dialog was closed by the validate button.
 */
public class JBPrefs extends JDialog {

	private final JButton[] buttons = new JButton[] { new JButton("OK"), new JButton("Annuler") };
	private final JPanel content = new JPanel(new BorderLayout());
	private boolean validated;

	public JBPrefs(Component owner, String title, boolean modal, int flags) {
		super(owner == null || owner instanceof Window ? (Window) owner : SwingUtilities.getWindowAncestor(owner), title,
				modal ? ModalityType.APPLICATION_MODAL : ModalityType.MODELESS);
		content.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		JPanel south = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		for (int i = 0; i < buttons.length; i++) {
			final boolean ok = i == 0;
			buttons[i].addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					validated = ok;
					setVisible(false);
					dispose();
				}
			});
		}
		if ((flags & 2) != 0) south.add(buttons[0]);
		if ((flags & 1) != 0) south.add(buttons[1]);
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(content, BorderLayout.CENTER);
		if (flags != 0) getContentPane().add(south, BorderLayout.SOUTH);
		if ((flags & 2) != 0) getRootPane().setDefaultButton(buttons[0]);
	}

	/** A dialog showing the panel, of the given size (packed when 0). */
	public static JBPrefs CreateJBPrefs(Component owner, String title, JComponent panel, int width, int height, int flags) {
		JBPrefs d = new JBPrefs(owner, title, true, flags);
		d.setMainPanel(panel);
		if (width > 0 && height > 0) d.setSize(width, height);
		return d;
	}

	public void setMainPanel(JComponent panel) {
		content.removeAll();
		content.add(panel, BorderLayout.CENTER);
		pack();
	}

	public void setButtonText(int index, String text) { buttons[index].setText(text); }
	public boolean isValidated() { return validated; }
}
