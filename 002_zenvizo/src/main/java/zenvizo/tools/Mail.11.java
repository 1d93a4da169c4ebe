package zenvizo.tools;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.table.TableColumn;
import zenvizo.ui.ArrayListTableModel;
import zenvizo.ui.BasicTableRenderer;
import zenvizo.ui.EnhancedComboBox;
import zenvizo.ui.JBGridLayoutPanel;
import zenvizo.ui.JBPrefs;
import zenvizo.ui.JBTextField;
import zenvizo.ui.util.UIFactory;
import zenvizo.util.ClassVersion;
import zenvizo.util.StringUtility;

@ClassVersion(
        date = {
                "11/06/2014",
                "12/08/2014",
                "21/11/2014",
                "18/05/2015",
                "07/07/2016",
                "15/09/2016",
                "26/09/2016",
                "29/11/2018",
                "06/09/2021",
                "22/09/2021"
        },
        reason = {
                "auth ntlm domain",
                "bug fixed : close socket on connection error in getSocket()",
                "replyTo + htmlContent",
                "bug fixed : traces in SmtpClient",
                "ldap",
                "? menu",
                "extends MailConsole (mail utilities) - only gui here",
                "hide passwords",
                "imap options",
                "smtpDsn + smtpAddDnt"
        }
)
public class Mail extends MailConsole implements ActionListener {

    // The message label is added only when msg is not empty. The trace button is added only when
    // trace is non-null.
    private void displayResultDialog(String title, String msg, final String trace, int typeMsg) {
        JPanel pa = new JPanel();
        pa.setLayout(new BoxLayout(pa, BoxLayout.Y_AXIS));
        if (!StringUtility.isEmpty(msg))
            pa.add(new JLabel(msg));
        if (trace != null) {
            pa.add(Box.createVerticalStrut(20));
            JButton bt = new JButton("Voir les traces");
            bt.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    JPanel p = new JPanel();
                    p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
                    JTextArea ta = new JTextArea(20, 100);
                    ta.setFont(new Font("Monospaced", Font.PLAIN, 12));
                    ta.setBackground(Color.BLACK);
                    ta.setForeground(Color.YELLOW);
                    ta.setText(trace);
                    p.add(new JScrollPane(ta));
                    // The trace dialog has a single button, labelled "Fermer".
                    JBPrefs dial = new JBPrefs(UIFactory.GetFrame(frame), "Traces", true, 1);
                    dial.setButtonText(1, "Fermer");
                    dial.setMainPanel(p);
                    UIFactory.CenterDialog(frame, dial);
                    dial.setVisible(true);
                }
            });
            pa.add(bt);
        }
        UIFactory.MessageBox(frame, " " + title + " ", pa, typeMsg);
    }


    private JTable getMailTable(final JBPrefs dialog) {
        ArrayListTableModel tm = new ArrayListTableModel(mailList) {
            public Object getValueAt(int rowIndex, int columnIndex) {
                try {
                    // A missing row or a row array shorter than five entries yields an empty cell
                    // and a printed stack trace instead of an exception.
                    return mailList.get(rowIndex)[columnIndex];
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            public void initColname() {
                // The column order matches the index in each String[] row: 0 is the mail number, 1
                // the date parsed by MailAction, 2 to 4 the text columns.
                colName = new String[5];
                colName[0] = "#";
                colName[1] = "Date";
                colName[2] = "Sujet";
                colName[3] = "Expéditeur";
                colName[4] = "Destinataire";
            }
        };
        final JTable table = new JTable(tm);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        TableColumn tc;

        table.setDefaultRenderer(Object.class, new BasicTableRenderer() {

            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int col) {
                Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, col);
                return c;
            }
        });

        // popup menu options , in JTable
        final JPopupMenu popup = new JPopupMenu();
        popup.add("Actions");
        popup.addSeparator();
        JMenuItem item1 = new JMenuItem("Voir");
        item1.setEnabled(true);
        item1.addActionListener(new MailAction("view", table));
        popup.add(item1);
        item1 = new JMenuItem("Sauver");
        item1.setEnabled(true);
        item1.addActionListener(new MailAction("save", table));
        popup.add(item1);
        item1 = new JMenuItem("Effacer");
        item1.setEnabled(true);
        item1.addActionListener(new MailAction("delete", table));
        popup.add(item1);
        item1 = new JMenuItem("Effacer les anciens mails");
        item1.setEnabled(true);
        item1.addActionListener(new MailAction("deleteBefore", table));
        popup.add(item1);

        tc = table.getColumnModel().getColumn(0);
        tc.setPreferredWidth(50);

        table.addMouseListener(new MouseAdapter() {

            public void mousePressed(MouseEvent e) {
                // Popup triggers arrive on mouse press on some platforms and on release on others,
                // so both events go through the same check.
                mouseReleased(e);
            }

            public void mouseReleased(MouseEvent e) {
                // The popup is shifted 5 pixels right of the pointer.
                if (e.isPopupTrigger()) popup.show(table, e.getPoint().x + 5, e.getPoint().y);
            }

            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2) {
                    int row = table.getSelectedRow();
                    if (row != -1) {
                        ArrayListTableModel lstModel = (ArrayListTableModel) table.getModel();
                        String[] obj = (String[]) lstModel.getDataList().get(row);
                        for (int ii = 0; ii < obj.length; ii++)
                            System.err.println("obj[" + ii + "]=[" + obj[ii] + "]");
                        ProcessMailThread process = new ProcessMailThread("POP", 0);
                        // A double-click opens the mail whose number is in column 0 of the
                        // selected row.
                        process.setMailId(Integer.parseInt(obj[0]));
                        JBPrefs dlog = process.createProgressDialog(dialog);
                        process.start();
                        dlog.setVisible(true);
                    }
                }
            }
        });
        return table;
    }


    // One instance is created per popup item. what selects the branch: "view", "save", "delete" or
    // "deleteBefore".
    private class MailAction implements ActionListener {
        String what;
        JTable table;
        long time;
        /**
         * This pattern must match the text of the Date column, both for parsing and for the
         * confirmation message.
         */
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");

        MailAction(String what, JTable table) {
            this.what = what;
            this.table = table;
        }

        public void actionPerformed(ActionEvent e) {
            int nbMail = 0;
            long t = 0;
            // Every action needs a selected row. With no selection, nothing happens.
            int row = table.getSelectedRow();
            if (row != -1) {
                ArrayListTableModel lstModel = (ArrayListTableModel) table.getModel();
                String[] obj = (String[]) lstModel.getDataList().get(row);
                // Column 0 must hold the mail number as a decimal integer, otherwise parseInt
                // throws NumberFormatException.
                nbMail = Integer.parseInt(obj[0]);
                try {
                    // If column 1 does not parse with the dd/MM/yyyy HH:mm pattern, t stays 0.
                    // deleteBefore then uses the epoch instant as its cutoff.
                    t = sdf.parse(obj[1]).getTime();
                } catch (ParseException e1) {
                    e1.printStackTrace();
                }
                if ("delete".equals(what)) {
                    // Only a return of 0 from the dialog goes ahead with the deletion.
                    if (UIFactory.YesNoDialog(frame, "Etes-vous sûr de vouloir effacer le mail " + nbMail, 0) == 0) {
                        ProcessMailThread process = new ProcessMailThread("POP", 0);
                        process.setCommand("delete");
                        process.setMailId(nbMail);
                        JBPrefs dlog = process.createProgressDialog(frame);
                        process.start();
                        dlog.setVisible(true);
                        ((ArrayListTableModel) table.getModel()).remove(row);
                        table.repaint();
                    }
                } else if ("save".equals(what)) {
                    JBGridLayoutPanel jp = new JBGridLayoutPanel();
                    jp.setFill(0);
                    jp.addLabel("Enregistrer le mail sous", true);
                    // The field is read-only, so the file name can only be set through the
                    // "choisir" chooser.
                    final JBTextField fnfld = UIFactory.CreateJBTextField(0, guifile == null ? "" : guifile.getAbsolutePath(), 30);
                    fnfld.setEditable(false);
                    jp.add(fnfld, 2, 1);

                    final JButton bt = new JButton("choisir");
                    bt.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                            File home = new File(StringUtility.parseSystemProperty("${zenvizo.home}"));
                            JFileChooser jfc = new JFileChooser(home);
                            jfc.setDialogType(JFileChooser.SAVE_DIALOG);
                            jfc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
                            jfc.setDialogTitle("Choisissez le nom du fichier");
                            if (jfc.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION) {
                                File f = jfc.getSelectedFile();
                                // ".eml" is appended only when the name has no dot at all. "mail"
                                // becomes "mail.eml", while "mail.txt" and "v1.2" are kept as they
                                // are.
                                int dot = f.getName().lastIndexOf('.');
                                if (dot == -1)
                                    f = new File(f.getParentFile(), f.getName() + ".eml");
                                // The last chosen file is kept in guifile and prefills the field
                                // on the next save, even if this dialog is then cancelled.
                                guifile = f;
                                fnfld.setText(guifile.getAbsolutePath());
                            }
                        }
                    });
                    jp.add(bt, true);
                    jp.terminate();
                    final JBPrefs dialog = JBPrefs.CreateJBPrefs(frame, "Enregistrer le mail", jp, 0, 0, 3);
                    UIFactory.CenterDialog(frame, dialog);
                    dialog.setVisible(true);
                    if (dialog.isValidated()) {
                        ProcessMailThread process = new ProcessMailThread("POP", 0);
                        process.setCommand("save");
                        process.setMailId(nbMail);
                        JBPrefs dlog = process.createProgressDialog(frame);
                        process.start();
                        dlog.setVisible(true);
                    }
                } else if ("deleteBefore".equals(what)) {
                    // The cutoff shown is formatted with the same pattern, so it has minute
                    // precision, matching the value parsed from the table.
                    if (UIFactory.YesNoDialog(frame, "Etes-vous sûr de vouloir effacer les mails antérieurs au " + sdf.format(new java.util.Date(t)), 0) == 0) {
                        ProcessMailThread process = new ProcessMailThread("POP", 0);
                        process.setCommand("deleteBefore");
                        process.setTime(t);
                        JBPrefs dlog = process.createProgressDialog(frame);
                        process.start();
                        dlog.setVisible(true);
                    }
                } else if ("view".equals(what)) {
                    stdout.println("TODO : voir le mail " + nbMail);
                }
            }
        }
    }

    // A combo box that accumulates several selections, keeping each value and its display text at
    // the same index in vl and dl.
    class MultipleComboBox extends EnhancedComboBox {
        ArrayList<String> vl = new ArrayList<String>();
        ArrayList<String> dl = new ArrayList<String>();

        public MultipleComboBox(int flags, String text, int columns) {
            super(flags, text, columns);
        }

        @Override
        public void updateValue(String value, String display) {
            // Choosing a value that is already selected removes it, so each choice toggles. vl and
            // dl must stay index-aligned, so they are always added to and removed from together.
            int idx = vl.indexOf(value);
            if (idx >= 0) {
                vl.remove(idx);
                dl.remove(idx);
            } else {
                vl.add(value);
                dl.add(display);
            }

            StringBuffer val = new StringBuffer();
            StringBuffer dis = new StringBuffer();
            // The entries are joined with ", " and no trailing separator. For example, values "a"
            // and "b" give "a, b".
            for (int j = 0; j < vl.size(); j++) {
                val.append(vl.get(j));
                dis.append(dl.get(j));
                if (j < vl.size() - 1) {
                    val.append(", ");
                    dis.append(", ");
                }
            }
            // The display text is capped at 30 characters, 27 kept plus "...". For example, a
            // 35-character list shows its first 27 characters followed by "...". The full value
            // string is never shortened.
            if (dis.length() > 27) {
                dis = dis.delete(27, dis.length());
                dis.append("...");
            }
            System.err.println("");
            System.err.println("  value:" + val.toString());
            System.err.println("display:" + dis.toString());
            super.updateValue(val.toString(), dis.toString());

        }
    }

}


// end class Mail implements ActionListener
