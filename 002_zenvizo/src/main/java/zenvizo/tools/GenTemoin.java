/*
 * Creates a marker file next to each file of a directory that matches an optional wildcard filter.
 * Each marker takes the source's name with its last extension replaced by a suffix, and can hold
 * text in which %D, %f, %d and %x are substituted. Settings live in plain fields, filled by main
 * from command-line options or by the Swing form, whose listeners write each edit straight back
 * into the matching field. process() reads those fields, builds regular expressions from the
 * filter, sorts the names with FileComparator, writes up to max markers and records their paths in
 * result. The form must be built by createPanel() before a GUI run, because that sets guidir,
 * which then overrides directory.
 */
package zenvizo.tools;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;

import zenvizo.ui.JBGridLayoutPanel;
import zenvizo.ui.JBPrefs;
import zenvizo.ui.JBTextField;
import zenvizo.ui.util.UIFactory;
import zenvizo.util.BeanProperties;
import zenvizo.util.FileComparator;
import zenvizo.util.StringUtility;

public class GenTemoin {
  String directory;
  String filter;
  /**
   * Extension given to every marker file. When a filter is set, names already ending in it are
   * skipped, so markers are not marked again.
   */
  String suffix = "ok";
  /**
   * SimpleDateFormat pattern used for both %d and %x. If it does not parse, neither token is
   * replaced.
   */
  String dateFormat = "yyyyMMddHHmmss";
  String content;
  /**
   * Zero or any negative value, such as the default -1, means no limit: process() then handles the
   * whole listing.
   */
  int max = -1;
  /**
   * FileComparator mode index, and also the index of the GUI order combo box. process() only
   * honours 1 to 7; any other value, 0 included, sorts by FileComparator.DATE_ASC.
   */
  int orderBy = 3;
  boolean sameDate;
  boolean verbose;
  /**
   * Characters escaped with a backslash inside a bracket class in getPattern(). '-' is absent, so
   * ranges such as [a-z] keep working.
   */
  private static String escIn = "[]\\*.{}+^&?";
  /**
   * Characters escaped outside brackets. '*', '?' and '[' are handled before this set is checked.
   */
  private static String escOut = "\\.{}+^&";
  boolean gui;
  private JFrame frame;
  /**
   * Folder picked in the form. When non-null it takes precedence over directory in process().
   */
  private File guidir;
  /**
   * Absolute paths of the markers written by the latest process() call. The list is replaced at
   * the start of each call.
   */
  ArrayList<String> result = new ArrayList<String>();
  boolean forceDir;
  /**
   * One compiled expression per tab-separated filter entry, built by getPattern().
   */
  private Pattern[] patterns;

  public String getDirectory() {
    return directory;
  }

  public void setDirectory(String directory) {
    this.directory = directory;
  }

  public String getFilter() {
    return filter;
  }

  public void setFilter(String filter) {
    this.filter = filter;
  }

  public String getSuffix() {
    return suffix;
  }

  public void setSuffix(String suffix) {
    this.suffix = suffix;
  }

  public String getContent() {
    return content;
  }

  public void setContent(String content) {
    this.content = content;
  }

  public int getMax() {
    return max;
  }

  public void setMax(int max) {
    this.max = max;
  }

  public int getOrderBy() {
    return orderBy;
  }

  public void setOrderBy(int orderBy) {
    this.orderBy = orderBy;
  }

  public boolean isSameDate() {
    return sameDate;
  }

  public void setSameDate(boolean sameDate) {
    this.sameDate = sameDate;
  }

  public String getDateFormat() {
    return dateFormat;
  }

  public void setDateFormat(String dateFormat) {
    this.dateFormat = dateFormat;
  }

  public boolean isVerbose() {
    return verbose;
  }

  public void setVerbose(boolean verbose) {
    this.verbose = verbose;
  }

  public boolean isGui() {
    return gui;
  }

  public void setGui(boolean gui) {
    this.gui = gui;
  }

  public boolean isForceDir() {
    return forceDir;
  }

  public void setForceDir(boolean forceDir) {
    this.forceDir = forceDir;
  }

  /**
   * Returns the number of markers written. An exception at any point ends the loop, returns the
   * count reached so far, and prints a stack trace only when verbose is set.
   */
  public int process() {
    int ret = 0;
    result = new ArrayList<String>();
    try {
      File dir = null;
      // The directory text goes through StringUtility.parseSystemProperty before use, the same
      // call createPanel() makes with "${zenvizo.home}".
      if (!StringUtility.isEmpty(directory))
        dir = new File(StringUtility.parseSystemProperty(directory));
      if (guidir != null)
        dir = guidir;
      // A missing folder or a plain file is not an error: the call returns 0 and only explains why
      // when verbose.
      if (dir == null || !dir.exists() || !dir.isDirectory()) {
        if (verbose) {
          if (dir == null) System.err.println("directory not set");
          else {
            System.err.println(dir.getAbsolutePath() + " not found or not a directory");
          }
        }
        return 0;
      }
      // After StringUtility.escape, the filter is split on tabs, so "*.xml<tab>*.csv" accepts a
      // name matching either pattern.
      String[] filters = StringUtility.toArray(StringUtility.escape(filter), "\t", true);
      if (filters != null) {
        patterns = new Pattern[filters.length];
        for (int i = 0; i < filters.length; i++) {
          patterns[i] = getPattern(filters[i]);
        }
      }
      String[] list = null;
      // With no filter every entry is taken, subdirectories and existing markers included. The
      // suffix check below only runs in the filtered branch.
      if (StringUtility.isEmpty(filter))
        list = dir.list();
      else list = dir.list(new FilenameFilter() {

        @Override
        public boolean accept(File dir, String name) {
          // dot > 0 means a name that only starts with a dot has no extension. With suffix "ok",
          // "data.ok" is rejected but ".ok" goes on to the patterns.
          int dot = name.lastIndexOf('.');
          if (dot > 0) {
            String suf = name.substring(dot + 1);
            if (suffix.equals(suf)) return false;
          }
          if (patterns == null) return true;
          for (int i = 0; i < patterns.length; i++) {
            Matcher pm = patterns[i].matcher(name);
            // find() acts as a whole-name match here, because getPattern() anchors each expression
            // with ^ and $.
            if (pm.find()) {
              return true;
            }
          }
          return false;
        }
      });

      if (orderBy > 0 && orderBy <= 7)
        Arrays.sort(list, new FileComparator(dir, orderBy));
      else Arrays.sort(list, new FileComparator(dir, FileComparator.DATE_ASC));
      // A local max that shadows the field: the configured limit when positive, otherwise the
      // listing length.
      int max = this.max > 0 ? this.max : list.length;
      SimpleDateFormat sdf = null;
      String date = null;
      // An invalid pattern leaves sdf and date null. %d is then left as typed, and the %x block
      // fails inside its own catch, so %x stays too.
      try {
        sdf = new SimpleDateFormat(dateFormat);
        date = sdf.format(new Date());
      }
      catch (Exception ex) {}

      for (int i = 0; i < max && i < list.length; i++) {
        File f = new File(dir, list[i]);
        String n = f.getName();
        // Only the last extension is replaced: "report.v2.xml" gives "report.v2.ok", "README"
        // gives "README.ok", and ".profile" (dot at 0) gives ".profile.ok".
        int dot = n.lastIndexOf('.');
        if (dot > 0) n = n.substring(0, dot);
        n = n + "." + suffix;
        File ok = new File(dir, n);
        // An existing marker of the same name is overwritten. With no content the marker is
        // created empty.
        FileOutputStream fos = new FileOutputStream(ok);
        if (!StringUtility.isEmpty(content)) {
          String s = content;
          // Each loop runs until no token of its kind is left. All occurrences are replaced,
          // including any that a substitution itself brings in. The file-name token is replaced
          // in a single pass, so a "%f" inside the file name itself stays as is.
          while (s.indexOf("%D") != -1)
            s = StringUtility.replace(s, "%D", dir.getAbsolutePath());
          if (s.indexOf("%f") != -1)
            s = s.replace("%f", f.getName());
          if (date != null) {
            while (s.indexOf("%d") != -1)
              s = StringUtility.replace(s, "%d", date);
          }
          try {
            String fdate = sdf.format(new Date(f.lastModified()));
            while (s.indexOf("%x") != -1)
              s = StringUtility.replace(s, "%x", fdate);
          } catch (Exception ex) {}
          // Escaping runs after every substitution, so it also applies to inserted paths, names
          // and dates. getBytes() uses the platform default charset.
          s = StringUtility.escape(s);
          fos.write(s.getBytes());
        }
        // The stream is closed before the time is copied, so no later write changes the timestamp
        // set just below.
        fos.flush();
        fos.close();
        // When sameDate is set, the marker gets the source file's modification time, not the
        // creation time.
        if (sameDate) ok.setLastModified(f.lastModified());
        if (verbose) System.err.println("file " + ok.getAbsolutePath() + " created");
        result.add(ok.getAbsolutePath());
        ret++;
      }
    }
    catch (Exception ex) {
      if (verbose) ex.printStackTrace();
    }
    return ret;
  }

  public List<String> getResult() {
    return result;
  }

  /**
   * Joins the paths with "\n" and adds no trailing newline. Returns "" when nothing was created.
   */
  public String getResultAsString() {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < result.size(); i++) {
      if (i > 0) sb.append("\n");
      sb.append(result.get(i));
    }
    return sb.toString();
  }

  /**
   * Turns a shell-style wildcard into an anchored regular expression: '*' becomes ".*", '?'
   * becomes ".{1}", and a [...] class is kept with its special characters escaped and "{1}" added.
   * For example, "data?.[xy]ml" becomes "^data.{1}\.[xy]{1}ml$". Returns null for an empty entry
   * or when the result does not compile, such as "[ab" with no closing bracket.
   */
  private Pattern getPattern(String pat) {
    Pattern pattern = null;
    if (pat == null || pat.length() == 0) { return null; }
    StringBuffer sb = new StringBuffer("^");
    int len = pat.length();
    boolean in = false;
    for (int i = 0; i < len; i++) {
      char c = pat.charAt(i);
      // Inside brackets '*' and '?' are literal characters, not wildcards, because escIn escapes
      // them.
      if (in) {
        if (c == ']') {
          sb.append(c).append("{1}");
          in = false;
        }
        else if (escIn.indexOf(Character.toString(c)) != -1)
          sb.append("\\").append(c);
        else sb.append(c);
      }
      else {
        if (c == '[') {
          sb.append(c);
          in = true;
        }
        else if (c == '*') sb.append(".*");
        else if (c == '?') sb.append(".{1}");
        else if (escOut.indexOf(Character.toString(c)) != -1)
          sb.append("\\").append(c);
        else sb.append(c);
      }
    }
    sb.append("$");
    pat = sb.toString();
    try {
      pattern = java.util.regex.Pattern.compile(pat);
    }
    catch (java.util.regex.PatternSyntaxException ex) {}
    return pattern;
  }

  /**
   * Builds the main window: the form from createPanel(), an execute button that runs processGui(),
   * and a menu with help and quit. Closing the window ends the JVM. If the look and feel cannot be
   * set, the default one stays.
   */
  private void gui() {
    try {
      UIManager.setLookAndFeel("de.muntjak.tinylookandfeel.TinyLookAndFeel");
    }
    catch (Exception ex) {}
    frame = new JFrame();
    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    frame.setTitle("GenTemoin");
    JPanel jp = new JPanel();
    jp.setLayout(new BorderLayout());
    frame.setContentPane(jp);
    jp.add(createPanel(), BorderLayout.CENTER);
    JPanel bp = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    JButton btn = new JButton("Exécuter");
    btn.addActionListener(new ActionListener() {

      @Override
      public void actionPerformed(ActionEvent e) {
        processGui();
      }
    });
    bp.add(btn);
    jp.add(bp, BorderLayout.SOUTH);
    JMenuBar mb = new JMenuBar();
    JMenu menu = new JMenu("Fichier");
    JMenuItem item = new JMenuItem("Aide");
    item.setActionCommand("help");
    item.addActionListener(new ActionListener() {

      @Override
      public void actionPerformed(ActionEvent e) {
        showHelp(frame);
      }
    });
    menu.add(item);
    menu.addSeparator();
    item = new JMenuItem("Quitter");
    item.setActionCommand("exit");
    item.addActionListener(new ActionListener() {

      @Override
      public void actionPerformed(ActionEvent e) {
        // Quit only ends the program when the system property zenvizo.connector.standalone is
        // "true"; otherwise the item does nothing.
        if ("true".equals(System.getProperty("zenvizo.connector.standalone")))
          System.exit(0);
      }
    });
    menu.add(item);
    mb.add(menu);
    frame.setJMenuBar(mb);
    frame.pack();
    UIFactory.CenterDialog(null, frame);
    frame.setVisible(true);
  }

  /**
   * Shows a fixed nine-line French help text listing the options and the %f, %d, %x and %D tokens.
   */
  public void showHelp(Component parent) {
    String[] mess = new String[9];
    mess[0] = "Cet utilitaire permet de créer des fichiers témoins";
    mess[1] = "pour les fichiers contenus dans le dossier spécifié.";
    mess[2] = " ";
    mess[3] = "Vous pouvez définir un filtre sur certains fichiers seulement (par exemple \"*.xml\"),";
    mess[4] = "le suffixe du fichier témoin (par défaut \"ok\"),";
    mess[5] = "le contenu du fichier, en utilisant les jokers %f (nom du fichier),";
    mess[6] = "%d (date courante), %x (date du fichier), %D (nom du dossier),";
    mess[7] = "un nombre de fichiers max à traiter,";
    mess[8] = "ainsi que l'ordre de traitement (par défaut date ascendante)";
    UIFactory.MessageBox(parent, "Aide", mess, 1);
  }

  /**
   * Runs process() on the event thread, then shows the count and the folder used. A detail button
   * opens a modal dialog listing every created path from getResultAsString().
   */
  protected void processGui() {
    int x = process();
    JBGridLayoutPanel jp = new JBGridLayoutPanel();
    jp.setFill(GridBagConstraints.NONE);
    jp.add(new JLabel(x + " fichier(s) témoins créé(s)"));
    jp.changeLine();
    // guidir is never null here, since createPanel() always sets it before the window can be
    // shown.
    jp.add(new JLabel("dans le dossier " + guidir.getAbsolutePath()));
    jp.changeLine();
    jp.addVerticalStrut(10);
    jp.changeLine();
    new JPanel(new FlowLayout(FlowLayout.RIGHT));
    JButton btn = new JButton("Détail");
    btn.addActionListener(new ActionListener() {

      @Override
      public void actionPerformed(ActionEvent e) {
        JPanel p = new JPanel();
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
        JTextArea ta = new JTextArea(20, 100);
        ta.setFont(new Font("Monospaced", Font.PLAIN, 12));
        ta.setBackground(Color.BLACK);
        ta.setForeground(Color.ORANGE);
        ta.setText(getResultAsString());
        p.add(new JScrollPane(ta));
        JBPrefs dial = new JBPrefs(frame, "Détail", true, 1);
        dial.setButtonText(1, "Fermer");
        dial.setMainPanel(p);
        UIFactory.CenterDialog(frame, dial);
        dial.setVisible(true);
      }
    });
    jp.add(btn);
    jp.terminate();
    UIFactory.AlertBox(frame, "Résultats", jp);
  }

  /**
   * Lays out one labelled control per setting, each one writing its edits straight into the
   * matching field. A run therefore uses whatever is on screen when the button is pressed, with no
   * separate apply step.
   */
  public JPanel createPanel() {
    JBGridLayoutPanel jp = new JBGridLayoutPanel();
    jp.setFill(GridBagConstraints.NONE);
    // With no directory set, the form starts in ${zenvizo.home}. Because process() prefers guidir,
    // this folder is used even if the directory property is unset.
    guidir = new File(StringUtility.parseSystemProperty(directory != null ? directory : "${zenvizo.home}"));
    jp.addLabel("Dossier", true);
    final JBTextField fnfld = UIFactory.CreateJBTextField(0,
                                                          guidir.getAbsolutePath(),
                                                          30);
    fnfld.setEditable(false);
    jp.add(fnfld, 2, 1);
    // With forceDir set no chooser button is added, so the read-only folder field cannot be
    // changed from the form.
    if (!forceDir) {
      JButton bt = new JButton("choisir");
      bt.addActionListener(new ActionListener() {

        @Override
        public void actionPerformed(ActionEvent e) {
          File home = guidir;
          JFileChooser jfc = new JFileChooser(home);
          jfc.setDialogType(JFileChooser.SAVE_DIALOG);
          jfc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
          jfc.setDialogTitle("Choisissez un répertoire");
          if (jfc.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION) {
            // Only an approved choice updates guidir and the displayed path; cancelling keeps the
            // previous folder.
            guidir = jfc.getSelectedFile();
            fnfld.setText(guidir.getAbsolutePath());
          }
        }
      });
      jp.add(bt, true);
    }
    jp.changeLine();
    jp.addLabel("Filtre", true);
    JBTextField fld = UIFactory.CreateJBTextField(0,
                                                  filter == null ? "" :
                                                  filter, 20);
    fld.getDocument().addDocumentListener(new DocumentAdapter("filter"));
    jp.addRightComponent(fld, 2, 1);
    jp.changeLine();
    jp.addLabel("Suffixe", true);
    fld = UIFactory.CreateJBTextField(0,
                                      suffix == null ? "" : suffix, 5);
    fld.getDocument().addDocumentListener(new DocumentAdapter("suffix"));
    jp.addRightComponent(fld, 2, 1);
    jp.changeLine();
    jp.addLabel("Date du fichier source", true);
    JCheckBox check = new JCheckBox("", sameDate);
    check.addActionListener(new ActionListener() {

      @Override
      public void actionPerformed(ActionEvent e) {
        sameDate = ((JCheckBox)e.getSource()).isSelected();
      }
    });
    jp.addRightComponent(check, 2, 1);
    jp.changeLine();
    jp.addLabel("Contenu", true);
    fld = UIFactory.CreateJBTextField(0,
                                      content == null ? "" : content, 40);
    fld.getDocument().addDocumentListener(new DocumentAdapter("content"));
    jp.addRightComponent(fld, 2, 1);
    jp.changeLine();
    jp.addLabel("Format de date", true);
    fld = UIFactory.CreateJBTextField(0,
                                      dateFormat == null ? "" : dateFormat, 30);
    fld.getDocument().addDocumentListener(new DocumentAdapter("dateFormat"));
    jp.addRightComponent(fld, 2, 1);
    jp.changeLine();
    jp.addLabel("Max", true);
    // The field starts at the current max, so "-1" by default, meaning no limit.
    fld = UIFactory.CreateJBTextField(JBTextField.NUMBERED_FIELD, "" + max, 5);
    fld.getDocument().addDocumentListener(new DocumentAdapter("max"));
    jp.addRightComponent(fld, 2, 1);
    jp.changeLine();
    jp.addLabel("Ordre", true);
    final JComboBox list = new JComboBox(FileComparator.modeString);
    // The combo box index is used directly as orderBy. Index 0 is therefore sorted as DATE_ASC by
    // process().
    list.setSelectedIndex(orderBy);
    list.addActionListener(new ActionListener() {

      @Override
      public void actionPerformed(ActionEvent e) {
        System.err.println("index = " + list.getSelectedIndex());
        orderBy = list.getSelectedIndex();
      }
    });
    jp.addRightComponent(list, 2, 1);
    jp.terminate();
    return jp;
  }

  /**
   * Copies a text field's whole content into the setting named by field after each insert, remove
   * or attribute change.
   */
  private class DocumentAdapter implements DocumentListener {
    String field;

    public DocumentAdapter(String field) {
      this.field = field;
    }

    @Override
    public void insertUpdate(DocumentEvent e) {
      update(e);
    }

    @Override
    public void removeUpdate(DocumentEvent e) {
      update(e);
    }

    @Override
    public void changedUpdate(DocumentEvent e) {
      update(e);
    }

    private void update(DocumentEvent e) {
      try {
        Document doc = e.getDocument();
        String str = new String(doc.getText(0, doc.getLength()));
        if ("filter".equals(field)) filter = str;
        else if ("suffix".equals(field)) suffix = str;
        else if ("content".equals(field)) content = str;
        else if ("dateFormat".equals(field)) dateFormat = str;
        else if ("max".equals(field))
          try {
            // Text that does not parse keeps the last accepted value. Deleting "10" one character
            // at a time leaves max at 1, the last successful parse, once the field is empty.
            max = Integer.parseInt(str);
          }
          catch (Exception ex) {}
      }
      catch (Exception ex) {}
    }
  }

  /**
   * Options are read left to right, and a later one overrides an earlier one. An option that needs
   * a value is ignored when it comes last. A non-numeric -m value makes Integer.parseInt throw out
   * of main.
   */
  public static void main(String[] args) throws Exception {
    if (args.length == 0) {
      usage();
      return;
    }
    GenTemoin g = new GenTemoin();
    for (int i = 0; i < args.length; i++) {
      if ("-d".equals(args[i]) && i < args.length - 1) g.setDirectory(args[++i]);
      else if ("-f".equals(args[i]) && i < args.length - 1) g.setFilter(args[++i]);
      else if ("-s".equals(args[i]) && i < args.length - 1) g.setSuffix(args[++i]);
      else if ("-c".equals(args[i]) && i < args.length - 1) g.setContent(args[++i]);
      else if ("-df".equals(args[i]) && i < args.length - 1) g.setDateFormat(args[++i]);
      else if ("-m".equals(args[i]) && i < args.length - 1) g.setMax(Integer.parseInt(args[++i]));
      else if ("-o".equals(args[i]) && i < args.length - 1) {
        // The order name is matched case-insensitively against FileComparator.modeString, and its
        // index becomes orderBy. An unknown name keeps the default 3.
        String p = args[++i];
        for (int j = 0; j < FileComparator.modeString.length; j++) {
          if (p.equalsIgnoreCase(FileComparator.modeString[j])) {
            g.setOrderBy(j);
            break;
          }
        }
      }
      else if ("-D".equals(args[i])) g.setSameDate(true);
      else if ("-v".equals(args[i])) g.setVerbose(true);
      else if ("-gui".equals(args[i])) g.setGui(true);
      else if ("-fd".equals(args[i])) g.setForceDir(true);
      else if ("-prop".equals(args[i]) && i < args.length - 1) {
        try {
          // The properties file is applied at its position in the arguments, so options after
          // -prop override its values and it can override options given before it. A missing file
          // or any error is ignored.
          File f = new File(StringUtility.parseSystemProperty(args[++i]));
          if (f.exists()) {
            BeanProperties.setProperties(f, g, false);
          }
        }
        catch (Exception e) {}
      }
      else if ("-?".equals(args[i])) {
        // -? prints usage and stops, even if other options were already read.
        usage();
        return;
      }
    }
    if (g.isGui()) g.gui();
    else System.out.println(g.process() + " file(s) created");
  }

  private static void usage() {
    System.err.println("usage : <-d directory>[-f filter][-s suffix (default ok)][-c content][-df dateFormat]");
    System.err.println("        [-m max_file][-o orderby][-D (same date)][-v (verbose)][-gui]");
    System.err.println("        orderby : name+, name-, date+, date-, size+, size-");
  }

  @Override
  public String toString() {
    // directory, filter, suffix, content, dateFormat, max, orderby, sameDate
    StringBuilder sb = new StringBuilder();
    // An unset directory is written as "null", while the other text fields are written as empty
    // strings.
    sb.append(directory);
    sb.append("\f").append(filter == null ? "" : filter);
    sb.append("\f").append(suffix == null ? "" : suffix);
    sb.append("\f").append(content == null ? "" : content);
    sb.append("\f").append(dateFormat == null ? "" : dateFormat);
    sb.append("\f").append(max);
    sb.append("\f").append(orderBy);
    sb.append("\f").append(sameDate);
    return sb.toString();
  }
}
