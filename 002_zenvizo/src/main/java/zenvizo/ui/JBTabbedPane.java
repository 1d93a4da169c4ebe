package zenvizo.ui;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * A tabbed pane whose tabs have a close button; closeTabComponent(component) decides whether the
 * tab goes (true by default).
 */
public class JBTabbedPane extends JTabbedPane {

	public void addTab(String title, Icon icon, final Component comp) {
		super.addTab(title, icon, comp);
		JPanel tab = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 0));
		tab.setOpaque(false);
		tab.add(new JLabel(title, icon, JLabel.LEFT));
		JButton close = new JButton("x");
		close.setMargin(new Insets(0, 2, 0, 2));
		close.setBorderPainted(false);
		close.setContentAreaFilled(false);
		close.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (closeTabComponent(comp)) remove(comp);
			}
		});
		tab.add(close);
		setTabComponentAt(indexOfComponent(comp), tab);
	}

	public boolean closeTabComponent(Component comp) {
		return true;
	}
}
