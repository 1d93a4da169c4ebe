package zenvizo.tools;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import zenvizo.record.DelegateRec;
import zenvizo.record.cci.DomIndexedRecord;
import zenvizo.record.DomMetaDataImpl;
import zenvizo.record.DomRecordImpl;
import zenvizo.util.FileContent;

/**
 * The HprimNet tool of the Mail utility: a window that reads an HPRIM file (the content of an
 * HprimNet mail) with HprimMedCodec and shows its records as XML. Its images are also the icons
 * of the Mail utility's tool bar. dontExit: closing the window ends only the window.
 */
public class HprimNet {

	final boolean dontExit;

	public HprimNet(boolean dontExit) {
		this.dontExit = dontExit;
	}

	public void displayMain() {
		final JFrame frame = new JFrame("HprimNet");
		frame.setDefaultCloseOperation(dontExit ? JFrame.DISPOSE_ON_CLOSE : JFrame.EXIT_ON_CLOSE);
		final JTextArea ta = new JTextArea(30, 90);
		ta.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
		JButton bt = new JButton("Lire un fichier HPRIM");
		bt.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JFileChooser jfc = new JFileChooser();
				if (jfc.showOpenDialog(frame) != JFileChooser.APPROVE_OPTION) return;
				File f = jfc.getSelectedFile();
				try {
					DomIndexedRecord rec = DelegateRec.createIndexedRecord();
					DomMetaDataImpl md = new DomMetaDataImpl();
					rec.setMetaData(md);
					md.setParser("zenvizo.record.HprimMedCodec");
					md.setAssembler("zenvizo.record.HprimMedCodec");
					md.put("indent", "true");
					rec.parse(new String(FileContent.getContent(f.getAbsolutePath())));
					ta.setText((String) ((DomRecordImpl) rec).toXml());
				} catch (Exception ex) {
					ta.setText("Le fichier " + f + " n'a pu être lu : " + ex);
				}
			}
		});
		JPanel p = new JPanel(new BorderLayout());
		p.add(bt, BorderLayout.NORTH);
		p.add(new JScrollPane(ta), BorderLayout.CENTER);
		frame.setContentPane(p);
		frame.pack();
		frame.setVisible(true);
	}
}
