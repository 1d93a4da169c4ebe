/*
 * Swing panel that walks the user through checking for an update, then downloading it, and shows
 * each step in a stage list, a comments area, a progress bar and a status bar. The constructor
 * builds the layout and calls setStage, which is the single place that sets labels, icons, texts
 * and button commands for each stage constant. Button clicks reach actionPerformed, which starts a
 * check or a download by its command string. Work runs off the event thread: a CheckThread or the
 * shared CheckUpdate object does the work, and a 50 ms Swing Timer polls its finished flag. When
 * that flag is set, endCheck or endDownload picks the next stage on the event thread. The static
 * product name is shared by every instance and replaces %s in every resource string.
 */
package zenvizo.tools;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.WindowConstants;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

import zenvizo.ui.BackgroundImagePanel;
import zenvizo.ui.JBEtchedBorder;
import zenvizo.ui.JBStatusBar;
import zenvizo.ui.util.IconResourceLoader;
import zenvizo.ui.util.ResourceLoader;
import zenvizo.ui.util.UIConstant;
import zenvizo.ui.util.UIFactory;

/**
 * Acts as its own ActionListener for the action and quit buttons, and the stage constants below
 * select what setStage shows.
 */
public class ZenvizoUpdatePanel extends JPanel implements ActionListener {

	/**
	 * Loaded once when the class loads, using the default locale at that moment, and read only
	 * through resLoader.
	 */
	private static ResourceBundle rsc = ResourceBundle.getBundle(
			"zenvizo.tools.resources.Resources", Locale.getDefault());

	/**
	 * Static and public, so every panel shares one loader, and so does any other class that uses
	 * it.
	 */
	public static ResourceLoader resLoader = new ResourceLoader(rsc, null);

	public static IconResourceLoader iconLoader = new IconResourceLoader(rsc);
	static {
		// Runs in the static initializer, so the image path is set before any constructor or
		// static helper calls getImageIcon.
		iconLoader.setImagePath("zenvizo/tools/resources/");
	}

	// //////////////////////////////////
	private Frame parentFrame;

	// /////////////////////////////////////////////////
	private boolean inProgress;
	/**
	 * Serves both the version check and the download; getCheckUpdate creates it lazily unless
	 * setCheckUpdate supplied one first. endDownload and the DownloadListener read this field
	 * directly, so they depend on beginDownload having gone through getCheckUpdate.
	 */
	private CheckUpdate updateThread;
	/**
	 * Holds only the current poll timer; beginCheck and beginDownload each replace it, and its
	 * listener stops it once the work reports finished.
	 */
	private Timer timer;

	// ////////////////////////////////////////////////////////////
	// ////////////////////////////////////////////////////////////
	private JLabel progLab;
	/**
	 * Indeterminate while checking, and determinate during a download, with its maximum set to the
	 * zip size.
	 */
	private JProgressBar progressBar;

	// status bar
	private JBStatusBar statusBar;

	/**
	 * Visible only in the CHECKING and DOWNLOADING stages; every other stage branch hides it.
	 */
	private JComponent progressPanel;

	// ////////////////////////////////////////////////////////////
	// ////////////////////////////////////////////////////////////
	private static String product = "Zenvizo";

	/**
	 * Protected, so subclasses can reach the header text built by createTopPanel.
	 */
	protected JTextArea summaryTxt;
	protected JLabel summaryLabel;
	/**
	 * Stays null until endCheck or testStage first needs the out-of-date link, and is reused after
	 * that; setStage hides it on every call.
	 */
	private AbstractButton urlBtn;
	private JComponent commentsPanel;
	private JTextArea commentsTxt;
	private JLabel commentsLabel;

	private JLabel stage1Lab;
	private JLabel stage2Lab;
	private JLabel stage3Lab;
	private JLabel stage4Lab;

	private JButton actionBtn;
	private JButton quitBtn;

	/**
	 * A fresh thread is made for each check; CheckListener and endCheck read its result fields
	 * after it sets finished.
	 */
	private CheckThread checkThread;

	// ////////////////////////////////////////////////////////////
	// ////////////////////////////////////////////////////////////
	// stage
	public final static int READY_TO_CHECK = 0;
	/**
	 * Values 1 to 4 cover the check phase, where CHECKING is in progress and the next three are
	 * its possible outcomes.
	 */
	public final static int CHECKING = 1;
	public final static int NEED_UPD = 2;
	public final static int DONT_NEED_UPD = 3;
	public final static int CHECK_ERR = 4;

	/**
	 * Values 5 to 8 cover the download phase. END has no branch in setStage, so passing it only
	 * hides the link button.
	 */
	public final static int DOWNLOADING = 5;
	public final static int DOWNLOAD_OK = 6;
	public final static int DOWNLOAD_CANCELED = 7;
	public final static int DOWNLOAD_ERR = 8;
	public final static int END = 9;

	/**
	 * Storing the name in a static field means the most recently built panel decides the %s text
	 * for all instances. setStage must come last because it dereferences every label and button
	 * created above.
	 */
	public ZenvizoUpdatePanel(String product) {
		super(new BorderLayout());

		ZenvizoUpdatePanel.product = product;

		add(createTopPanel(), BorderLayout.NORTH);
		add(createStagePanel(), BorderLayout.WEST);
		JPanel mainPanel = createMainPanel();
		commentsPanel = createCommentsPanel();
		mainPanel.add(commentsPanel, BorderLayout.NORTH);
		progressPanel = createProgressPanel();
		mainPanel.add(progressPanel, BorderLayout.CENTER);
		// Only setStage makes this panel visible again, for the CHECKING and DOWNLOADING stages.
		progressPanel.setVisible(false);// by defaut progression is not visible

		// Paints the same two-colour gradient as the stage panel behind the main area and the
		// buttons, so both regions match.
		JPanel pane = new JPanel(new BorderLayout()) {
			public void paintComponent(Graphics g) {
				super.paintComponent(g);
				Color c1 = new Color(140, 160, 180);
				Color c2 = new Color(190, 210, 240);
				UIFactory.paintGradient(this, g, c1, c2, 0);
			}
		};
		pane.setOpaque(false);
		pane.add(mainPanel, BorderLayout.CENTER);
		pane.add(createButtonPanel(), BorderLayout.SOUTH);

		add(pane, BorderLayout.CENTER);

		statusBar = new JBStatusBar();
		// Status text is drawn in red, because it is only set for error messages.
		statusBar.setStatusColor(Color.red);

		add(statusBar, BorderLayout.SOUTH);

		setStage(READY_TO_CHECK);
	}// ()

	// //////////////////////////////////////////////////////////////////////



	protected JComponent createTopPanel() {

		// The header shows a bold title and wrapped summary text over the update icon image, which
		// is drawn partly transparent.
		BackgroundImagePanel bgIconPanel = CreateBackgroundImagePanel("wizard-icon-update");

		bgIconPanel.setLayout(new BorderLayout(5, 5));

		// Replaces the 0.8 transparency that CreateBackgroundImagePanel sets by default.
		bgIconPanel.setTransparency(0.5f);
		bgIconPanel.setOpaque(false);

		summaryLabel = UIFactory
				.CreateLabel(getResourceString("title"));

		UIFactory.increaseFontSize(summaryLabel);
		UIFactory.changeFontStyle(summaryLabel, Font.BOLD);

		bgIconPanel.add(summaryLabel, BorderLayout.NORTH);

		JPanel mainComp = new JPanel(new BorderLayout());
		mainComp.setOpaque(false);

		summaryTxt = UIFactory
				.CreateTextArea(4, 80);
		summaryTxt.setOpaque(false);
		summaryTxt.setLineWrap(true);
		summaryTxt.setWrapStyleWord(true);
		summaryTxt.setEditable(false);
		summaryTxt.setText(getResourceString("summary"));
		mainComp.add(summaryTxt);

		bgIconPanel.add(mainComp, BorderLayout.CENTER);

		JPanel pane = new JPanel(new BorderLayout());

		pane.setBorder(UIConstant.emptyBorder10);
		pane.setBackground(Color.white);
		pane.add(bgIconPanel, BorderLayout.CENTER);

		return pane;
	}// ()

	/**
	 * A null message becomes an empty string, so passing null clears the status bar instead of
	 * handing null to it.
	 */
	private void setStatus(String st) {
		if (st == null) {
			st = "";
		}
		statusBar.setStatus(st);
	}// ()

	/**
	 * Builds the left column of four stage labels. The first is an always-visible bold heading,
	 * and setStage reveals the other three and changes their icons as the flow moves on.
	 */
	private JComponent createStagePanel() {
		JPanel p = new JPanel(new BorderLayout()) {
			public void paintComponent(Graphics g) {
				super.paintComponent(g);
				Color c1 = new Color(140, 160, 180);
				Color c2 = new Color(190, 210, 240);
				UIFactory.paintGradient(this, g, c1, c2, 0);
			}
		};
		Border outBorder = new JBEtchedBorder(1, 8, new Color(190, 210, 240),
				new Color(140, 160, 180));
		p
				.setBorder(BorderFactory.createCompoundBorder(outBorder,
						UIConstant.emptyBorder10));

		JPanel pane = new JPanel();
		pane.setOpaque(false);

		pane.setLayout(new BoxLayout(pane, BoxLayout.Y_AXIS));

		// The bold font is rebuilt from the label's own font name and size, so only the style
		// changes.
		stage1Lab = UIFactory.CreateLabel(getResourceString("update"));

		Font font = stage1Lab.getFont();
		font = new Font(font.getName(), Font.BOLD, font.getSize());
		stage1Lab.setFont(font);

		stage1Lab.setForeground(Color.white);
		pane.add(stage1Lab);
		pane.add(Box.createVerticalStrut(5));

		stage2Lab = UIFactory.CreateLabel(getResourceString("checkVersion"),
				getImageIcon("blank16Icon"));
		stage2Lab.setVisible(false);
		stage2Lab.setForeground(Color.white);
		pane.add(stage2Lab);
		pane.add(Box.createVerticalStrut(5));

		stage3Lab = UIFactory.CreateLabel(
				getResourceString("downloadUpdate"), getImageIcon("blank16Icon"));
		stage3Lab.setForeground(Color.white);
		stage3Lab.setVisible(false);
		pane.add(stage3Lab);
		pane.add(Box.createVerticalStrut(5));

		stage4Lab = UIFactory.CreateLabel(getResourceString("endDownload"),
				getImageIcon("checkValidIcon"));
		stage4Lab.setForeground(Color.white);
		stage4Lab.setVisible(false);
		pane.add(stage4Lab);
		pane.add(Box.createVerticalStrut(5));

		p.add(pane, BorderLayout.CENTER);
		return p;
	}// ()

	/**
	 * The action command strings set here are the ones actionPerformed dispatches on. setStage
	 * rewrites actionBtn's text and command for each stage, while quitBtn keeps "quit".
	 */
	private JComponent createButtonPanel() {
		JPanel pane = new JPanel(new BorderLayout());
		pane.setOpaque(false);

		JPanel p1 = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		p1.setOpaque(false);
		// A one-row grid with zero columns gives both buttons equal width, whatever the length of
		// their texts.
		JPanel p2 = new JPanel(new GridLayout(1, 0, 5, 5));
		p2.setOpaque(false);

		actionBtn = UIFactory.CreateButton(getResourceString("check"));
		actionBtn.setActionCommand("verify");
		actionBtn.addActionListener(this);
		p2.add(actionBtn);

		quitBtn = UIFactory.CreateButton(getResourceString("terminate"));
		quitBtn.setActionCommand("quit");
		quitBtn.addActionListener(this);
		p2.add(quitBtn);

		p1.add(p2);

		pane.add(p1, BorderLayout.EAST);

		return pane;
	}// ()

	private JPanel createMainPanel() {
		JPanel pane = new JPanel(new BorderLayout());
		pane.setOpaque(false);
		pane.setBorder(UIConstant.emptyBorder10);
		return pane;
	}// ()

	/**
	 * Holds the comment headline and text that setStage rewrites. endCheck may later append a pane
	 * holding the out-of-date link button here.
	 */
	private JComponent createCommentsPanel() {
		JPanel pane = new JPanel();
		pane.setOpaque(false);

		pane.setLayout(new BoxLayout(pane, BoxLayout.Y_AXIS));

		commentsLabel = UIFactory
				.CreateLabel(getResourceString("checkDispo"));

		UIFactory.increaseFontSize(commentsLabel);
		UIFactory.changeFontStyle(commentsLabel, Font.BOLD);

		commentsLabel.setAlignmentX(.5f);
		commentsLabel.setAlignmentY(.5f);
		pane.add(Box.createVerticalStrut(5));
		pane.add(commentsLabel);
		pane.add(Box.createVerticalStrut(10));

		commentsTxt = UIFactory
				.CreateTextArea(2, 80);
		commentsTxt.setAlignmentX(.5f);
		commentsTxt.setAlignmentY(.5f);
		commentsTxt.setOpaque(false);
		commentsTxt.setLineWrap(true);
		commentsTxt.setWrapStyleWord(true);

		commentsTxt.setEditable(false);
		commentsTxt.setText(getResourceString("clickToCheck"));

		pane.add(commentsTxt);
		return pane;
	}// ()

	/**
	 * Progress area with a label above the bar. The bar paints its own string, which setStage
	 * swaps between a blank during a check and download text during a download.
	 */
	private JComponent createProgressPanel() {
		JPanel pane = new JPanel();
		pane.setOpaque(false);

		pane.setBorder(new EmptyBorder(20, 30, 2, 30));

		pane.setLayout(new BoxLayout(pane, BoxLayout.Y_AXIS));

		progLab = UIFactory.CreateLabel(getResourceString("downloading"));
		progLab.setAlignmentX(.5f);
		progLab.setAlignmentY(.5f);
		pane.add(progLab);
		progLab.setVisible(false);

		pane.add( Box.createVerticalStrut(5) );

		progressBar = new JProgressBar() {
		};
		progressBar.setBorder(new LineBorder(getBackground().darker()));
		progressBar.setBorder(new LineBorder(Color.black));
		progressBar.setBackground(Color.yellow);
		progressBar.setAlignmentX(.5f);
		progressBar.setAlignmentY(.5f);
		progressBar.setValue(0);
		progressBar.setStringPainted(true);
		progressBar.setString(getResourceString("downloadingUpdate"));
		pane.add(progressBar);

		return pane;
	}// ()

	/**
	 * Looks the frame up once and caches it; the result can be null when the panel is not inside a
	 * frame, which the quit handler checks.
	 */
	private Frame getParentFrame() {
		if (parentFrame == null) {
			parentFrame = UIFactory.GetFrame(this);
		}
		return parentFrame;
	}// ()

	/**
	 * Updates labels, icons and buttons for the given stage.
	 */
	public void setStage(int s) {
		// Hiding the link first means it only stays visible when endCheck shows it after calling
		// setStage(CHECK_ERR).
		if (urlBtn != null) {
			urlBtn.setVisible(false);
		}
		// Each branch sets the four stage labels, the progress panel, both comment texts, and the
		// action button's text, command and enabled state. A value with no branch leaves all of
		// these unchanged.
		if (s == READY_TO_CHECK) {
			stage1Lab.setVisible(true);
			stage2Lab.setVisible(true);
			stage3Lab.setVisible(false);
			stage4Lab.setVisible(false);

			progressPanel.setVisible(false);
			commentsLabel.setText(getResourceString("checkDispo"));
			commentsTxt.setText(getResourceString("clickToCheck"));
			actionBtn.setText(getResourceString("check"));
			actionBtn.setActionCommand("verify");

			actionBtn.setEnabled(true);
			quitBtn.setEnabled(true);
		} else if (s == CHECKING) {
			stage1Lab.setVisible(true);
			stage2Lab.setVisible(true);
			stage3Lab.setVisible(false);
			stage4Lab.setVisible(false);

			progLab.setText( "" );
			// A single space, not an empty string, keeps the painted string area on the
			// indeterminate bar.
			progressBar.setString( " " );
			
			progressPanel.setVisible(true);
			commentsLabel.setText(getResourceString("checkDispo"));
			commentsTxt.setText(getResourceString("checking"));
			actionBtn.setText(getResourceString("check"));
			actionBtn.setActionCommand("verify");

			actionBtn.setEnabled(false);
			quitBtn.setEnabled(false);
		} else if (s == NEED_UPD) {
			stage1Lab.setVisible(true);
			stage2Lab.setVisible(true);
			stage2Lab.setIcon(getImageIcon("checkValidIcon"));

			stage3Lab.setVisible(false);
			stage4Lab.setVisible(false);

			progressPanel.setVisible(false);
			commentsLabel.setText(getResourceString("downloadingUpdate"));

			String txt = getResourceString("readyToDownload");
			txt = txt.replaceAll("%n", "" + getCheckUpdate().getZipSize());
			commentsTxt.setText(txt);
			actionBtn.setText(getResourceString("download"));
			actionBtn.setActionCommand("download");
			actionBtn.setEnabled(true);
			quitBtn.setEnabled(true);
		} else if (s == DONT_NEED_UPD) {
			stage1Lab.setVisible(true);
			stage2Lab.setVisible(true);
			stage2Lab.setIcon(getImageIcon("checkValidIcon"));

			stage3Lab.setVisible(false);
			stage4Lab.setVisible(false);

			progressPanel.setVisible(false);
			commentsLabel.setText(getResourceString("uptodate"));

			StringBuilder buff = new StringBuilder();
			buff.append(getResourceString("uptodate")).append(
					UIConstant.lineSeparator);
			buff.append(getResourceString("greetings"));

			commentsTxt.setText(buff.toString());

			actionBtn.setText("");
			actionBtn.setActionCommand("null");
			actionBtn.setEnabled(false);
			actionBtn.setVisible(false);

			quitBtn.setEnabled(true);
		} else if (s == CHECK_ERR) {
			stage1Lab.setVisible(true);
			stage2Lab.setVisible(true);
			stage2Lab.setIcon(getImageIcon("checkUnvalidIcon"));

			stage3Lab.setVisible(false);
			stage4Lab.setVisible(false);

			progressPanel.setVisible(false);
			commentsLabel.setText(getResourceString("error"));
			commentsTxt.setText(getResourceString("errorText"));
			actionBtn.setText(getResourceString("check"));
			actionBtn.setActionCommand("verify");

			actionBtn.setEnabled(true);
			quitBtn.setEnabled(true);
		} else if (s == DOWNLOADING) {
			stage1Lab.setVisible(true);
			stage2Lab.setVisible(true);
			stage3Lab.setVisible(true);
			stage4Lab.setVisible(false);

			progLab.setText( getResourceString("downloading") );
			progressBar.setString( getResourceString("downloadingUpdate") );
			progressPanel.setVisible(true);
			commentsLabel.setText(getResourceString("downloading"));
			commentsTxt.setText(getResourceString("downloadRunning"));
			actionBtn.setText(getResourceString("cancel"));
			actionBtn.setActionCommand("cancelDownload");

			actionBtn.setEnabled(true);
			quitBtn.setEnabled(false);
		} else if (s == DOWNLOAD_OK) {
			stage1Lab.setVisible(true);
			stage2Lab.setVisible(true);
			stage3Lab.setVisible(true);
			stage3Lab.setIcon(getImageIcon("checkValidIcon"));

			stage4Lab.setVisible(true);

			progressPanel.setVisible(false);
			commentsLabel.setText(getResourceString("downloadOk"));
			commentsTxt.setText(getResourceString("downloadOkText"));
			actionBtn.setText("");
			actionBtn.setActionCommand("null");
			actionBtn.setVisible(false);

			quitBtn.setEnabled(true);
		} else if (s == DOWNLOAD_CANCELED) {
			stage1Lab.setVisible(true);
			stage2Lab.setVisible(true);
			stage3Lab.setVisible(true);
			stage3Lab.setIcon(getImageIcon("checkUnvalidIcon"));

			stage4Lab.setVisible(true);

			progressPanel.setVisible(false);
			commentsLabel.setText(getResourceString("canceled"));
			commentsTxt.setText(getResourceString("downloadCanceled"));
			actionBtn.setText(getResourceString("download"));
			actionBtn.setActionCommand("download");

			actionBtn.setEnabled(false);
			actionBtn.setVisible(false);

			quitBtn.setEnabled(true);
		} else if (s == DOWNLOAD_ERR) {
			stage1Lab.setVisible(true);
			stage2Lab.setVisible(true);
			stage3Lab.setVisible(true);
			stage3Lab.setIcon(getImageIcon("checkUnvalidIcon"));

			stage4Lab.setVisible(true);

			progressPanel.setVisible(false);
			commentsLabel.setText(getResourceString("error"));

			String txt = getResourceString("downloadError");
			try {
				txt = txt.replaceAll("%m", updateThread.getError());
			} catch (Exception e) {
			}
			commentsTxt.setText(txt);

			actionBtn.setText("");
			actionBtn.setActionCommand("null");
			actionBtn.setVisible(false);

			quitBtn.setEnabled(true);
		}

	}// ()

	// ///////////////////////////////////////////
	// ///////////////////////////////////////////
	public void setCheckUpdate(CheckUpdate upd) {
		// A supplied object is used by every later check and download; calling this again replaces
		// it.
		this.updateThread = upd;
	}// ()

	/**
	 * Creates the default CheckUpdate only once, so the check and the later download share the
	 * same object and its zip size.
	 */
	private CheckUpdate getCheckUpdate() {
		if (updateThread == null) {
			updateThread = new CheckUpdate();
			updateThread.setZipfile( "spamwars" );
		}
		return updateThread;
	}// ()

	/**
	 * The order matters. checkThread and inProgress are set before the timer starts so the first
	 * tick finds a thread to poll, and setStage(CHECKING) disables the buttons before the
	 * background work begins. endCheck then runs on the event thread via the timer.
	 */
	public void beginCheck() {
		progressBar.setValue(0);
		progressBar.setIndeterminate(true);

		timer = new Timer(50, null);
		timer.addActionListener(new CheckListener());
		inProgress = true;
		checkThread = new CheckThread();
		setStage(CHECKING);
		checkThread.start();
		timer.start();
	}// ()

	/**
	 * Called once from CheckListener after the thread finishes. No error leads to NEED_UPD or
	 * DONT_NEED_UPD; an error leads to CHECK_ERR, plus either the out-of-date link or an error
	 * dialog.
	 */
	private void endCheck() {
		if (checkThread.error == null) {
			if (checkThread.needUpd) {
				setStage(NEED_UPD);
			} else { // dont needUpdate
				setStage(DONT_NEED_UPD);
			}
		} else {
			String mess = "";
			boolean outOfDateError = false;
			// The stage is applied first, so the out-of-date text written below overwrites its
			// default error text.
			setStage(CHECK_ERR);
			mess = getResourceString("errorOccured")
					+ checkThread.error;

			// an "outOfDate: " error shows a clickable link to the out-of-date URL
			if (checkThread.error.getMessage() != null
					&& checkThread.error.getMessage().startsWith(
							"outOfDate: ")) {
				// The URL is read from CheckUpdate; when it is empty, the normal error dialog is
				// shown instead of the link.
				String outOfDateUrl = getCheckUpdate().getOutOfDateUrl();
				if (!UIFactory.isEmptyString(outOfDateUrl)) {
					outOfDateError = true;

					mess = getResourceString("outOfDateErrorTooOld");

					StringBuilder buff = new StringBuilder();
					buff.append(getResourceString("outOfDateErrorSorry1"))
							.append(UIConstant.lineSeparator);
					buff.append(getResourceString("outOfDateErrorSorry2"))
							.append(UIConstant.lineSeparator);
					buff.append(UIConstant.lineSeparator);
					buff.append(getResourceString("outOfDateErrorPleaseClick"))
							.append(UIConstant.lineSeparator);

					commentsTxt.setText(buff.toString());

					buff = new StringBuilder();
					// The HTML anchor only makes the button text look like a link; the click is
					// handled by the listener, not by the empty href.
					buff.append("<html><a href=\"\">").append( outOfDateUrl ).append(
							"</a></html>");
					// The button and its pane are added to commentsPanel only once; later errors
					// just update the text and show it again.
					if (urlBtn == null) {
						JPanel pane = new JPanel(new FlowLayout());
						pane.setOpaque(false);
						pane.setAlignmentX(.5f);
						pane.setAlignmentY(.5f);
						JButton btn = UIFactory.CreateButton(buff.toString());
						btn.setHorizontalAlignment(SwingConstants.CENTER);
						btn.setContentAreaFilled(false);
						btn.setMargin(new Insets(1, 1, 1, 1));
						btn.setFocusPainted(false);
						btn.setBorderPainted(false);
						btn.setCursor(UIConstant.handCursor);
						btn.addActionListener(new ActionListener() {
							public void actionPerformed(ActionEvent e) {
								// Opens the URL, then hides and disposes the window that holds the
								// button. Any failure here, such as finding no parent window, is
								// ignored.
								UIFactory.showWebSite(
										ZenvizoUpdatePanel.this, outOfDateUrl);
								try {
									Window wind = UIFactory.getParentWindow((Component) e.getSource());
									wind.setVisible( false );
									wind.dispose();
								} catch (Exception e1) {
								}
							}
						});
						urlBtn = btn;
						pane.add(urlBtn);
						commentsPanel.add(pane);
					} else {
						urlBtn.setText(buff.toString());
						urlBtn.setVisible(true);
					}
				}
			}

			// The status bar gets either the generic "error occurred" text with the exception, or
			// the too-old message.
			setStatus(mess);
			// The modal error dialog is skipped when the link is shown, so the user sees the link
			// rather than a stack of errors.
			if (!outOfDateError) {
				mess = getResourceString("errorOccured")
						+ checkThread.error;
				Exception ex = checkThread.error;
				UIFactory.showError(this, mess, ex);
			}
		}// if ( checkThread.error == null )
	}// ()

	/**
	 * Reproduces the out-of-date error layout with a fixed URL and no real check, and sets the
	 * same status text; main's TEST button calls it.
	 */
	private void testStage() {
		setStage(CHECK_ERR);
		String mess = getResourceString("errorOccured") + "checkThread.error";

		final String outOfDateUrl = "http://updates.example";
		if (!UIFactory.isEmptyString(outOfDateUrl)) {
			mess = getResourceString("outOfDateErrorTooOld");

			StringBuilder buff = new StringBuilder();
			buff.append(getResourceString("outOfDateErrorSorry1")).append(
					UIConstant.lineSeparator);
			buff.append(getResourceString("outOfDateErrorSorry2")).append(
					UIConstant.lineSeparator);
			buff.append(UIConstant.lineSeparator);
			buff.append(getResourceString("outOfDateErrorPleaseClick")).append(
					UIConstant.lineSeparator);

			commentsTxt.setText(buff.toString());

			buff = new StringBuilder();
			buff.append("<html><a href=\"\">").append(outOfDateUrl).append(
					"</a></html>");
			if (urlBtn == null) {
				JPanel pane = new JPanel(new FlowLayout());
				pane.setOpaque(false);
				pane.setAlignmentX(.5f);
				pane.setAlignmentY(.5f);
				JButton btn = UIFactory.CreateButton(buff.toString());
				btn.setAlignmentX(.5f);
				btn.setAlignmentY(.5f);
				btn.setContentAreaFilled(false);
				btn.setMargin(new Insets(1, 1, 1, 1));
				btn.setFocusPainted(false);
				btn.setBorderPainted(false);
				btn.setCursor(UIConstant.handCursor);
				btn.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						UIFactory.showWebSite( ZenvizoUpdatePanel.this, outOfDateUrl);
						try {
							Window wind = UIFactory.getParentWindow((Component) e.getSource());
							wind.setVisible( false );
							wind.dispose();
						} catch (Exception e1) {
						}
					}
				});
				urlBtn = btn;
				pane.add(urlBtn);
				commentsPanel.add(pane);
			} else {
				urlBtn.setText(buff.toString());
				urlBtn.setVisible(true);
			}
		}

		setStatus(mess);
	}// ()

	/**
	 * Runs on the CheckThread; any IOException or runtime failure from check is caught in
	 * CheckThread.run.
	 */
	private boolean checkUpdate() throws IOException {
		return getCheckUpdate().check();
	}// ()

	// ///////////////////////////////////////////
	// ///////////////////////////////////////////
	public void beginDownload() {
		CheckUpdate cu = getCheckUpdate();
		progressBar.setValue(0);
		progressBar.setIndeterminate(false);
		progressBar.setMaximum(cu.getZipSize());

		setStage(DOWNLOADING);

		timer = new Timer(50, null);
		timer.addActionListener(new DownloadListener());

		inProgress = true;
		cu.setCanceled(false);
		cu.setSuccessfull(false);
		cu.start();

		timer.start();
	}// ()

	/**
	 * Runs once from DownloadListener. The checks are ordered canceled, then success, then no
	 * update needed, then error; so canceled together with success still shows DOWNLOAD_CANCELED.
	 * The size diagnostics go to stderr.
	 */
	private void endDownload() {

		boolean success = updateThread.isSuccessfull();
		boolean canceled = updateThread.isCanceled();
		boolean needupdate = updateThread.isNeedUpdate();

		System.err.println("endDownload: success:<" + success + ">");
		System.err.println("endDownload:canceled:<" + canceled + ">");
		System.err.println("endDownload:needupdate:<" + needupdate + ">");

		if (canceled) {
			setStage(DOWNLOAD_CANCELED);
		} else if (success) {
			setStage(DOWNLOAD_OK);
		} else if (!needupdate) {
			setStage(DONT_NEED_UPD);
		} else {
			setStage(DOWNLOAD_ERR);

			// Besides the stage text, the status bar also gets the raw error from CheckUpdate.
			String mess = "Une erreur est survenue : "
					+ updateThread.getError();
			setStatus(mess);
		}

		System.err.println("endDownload:zipSize:<" + updateThread.getZipSize() + ">");
		System.err.println("endDownload:   Size:<" + updateThread.getSize() + ">");

		// Cleared last, so cancelDownload ignores clicks that arrive after the download has ended.
		inProgress = false;
	}// ()

	/**
	 * Asks for confirmation only while a download is running. Any answer other than NO_OPTION sets
	 * the cancel flag, and the DownloadListener picks up the end through isFinished.
	 */
	private void cancelDownload() {

		if (inProgress && updateThread != null) {
			String[] mess = { getResourceString("interuptDownload") };
			int ret = UIFactory.YesNoDialog(this, mess,
					JOptionPane.YES_NO_OPTION);
			if (ret != JOptionPane.NO_OPTION) {
				updateThread.setCanceled(true);
			}
		}

	}// ()

	/**
	 * Dispatches on the command strings set by createButtonPanel and setStage; the "null" command
	 * of a hidden button matches no branch.
	 */
	public void actionPerformed(ActionEvent e) {
		String cmd = e.getActionCommand();
		if (cmd.equals("quit")) {
			Frame frame = getParentFrame();
			if ( frame != null ) {
				frame.setVisible( false );
				frame.dispose();
			}
		} else if (cmd.equals("verify")) { //verifier
			beginCheck();
		} else if (cmd.equals("download")) {
			beginDownload();
		} else if (cmd.equals("cancelDownload")) {
			cancelDownload();
		}
	}// ()

	// ///////////////////////////////////////////
	// Listener
	// ///////////////////////////////////////////

	class DownloadListener implements ActionListener {
		/**
		 * Stopping the timer before endDownload ensures the end handling runs only once; until
		 * then, each tick copies the bytes read so far into the bar.
		 */
		public void actionPerformed(ActionEvent evt) {
			if (updateThread.isFinished()) {
				timer.stop();
				endDownload();
			} else if (!progressBar.isIndeterminate()) {
				progressBar.setValue(updateThread.getSize());
			}
		}
	}// class DownloadListener

	class CheckListener implements ActionListener {
		/**
		 * Polls the thread's finished flag every 50 ms and hands off to endCheck on the event
		 * thread.
		 */
		public void actionPerformed(ActionEvent evt) {
			if (checkThread.finished) {
				timer.stop();
				endCheck();
			}
		}
	}// class

	/**
	 * Its fields are written on the worker thread and read by the timer on the event thread;
	 * finished is assigned last, after the result fields.
	 */
	class CheckThread extends Thread {

		boolean canceled;
		boolean finished;
		boolean needUpd;
		String outOfDateUrl;
		Exception error;

		public void run() {
			try {
				needUpd = checkUpdate();
			} catch (IllegalStateException e) {
				error = e;
				needUpd = false;
				outOfDateUrl = e.getMessage();
			} catch (Exception e) {
				error = e;
				needUpd = false;
			}

			// Set in every path, success or failure, so the CheckListener timer always stops.
			finished = true;
		}

	}// class CheckThread

	// ///////////////////////////////////////////
	// Utilitaire
	// ///////////////////////////////////////////
	public static String getResourceString(String nm) {
		// A missing key, or a lookup that throws, returns the key itself, so the UI shows the key
		// name instead of failing. Then %s becomes the product; for example "Update %s" with
		// SpamWars gives "Update SpamWars".
		String ret = nm;
		try {
			ret = resLoader.getResourceString(nm);
			if (ret == null) {
				System.err.println("[ " + nm + " ] = not found");
				ret = nm;
			}
		} catch (Exception e) {
			System.err.println("[ " + nm + " ] = " + "not found");
		}

		if (ret != null && ret.indexOf("%s") != -1) {
			ret = ret.replaceAll("%s", product);
		}
		return ret;
	}// ()

	public static ImageIcon getImageIcon(String nm) {
		// Resolved under the image path set in the static initializer.
		return iconLoader.getImageIcon(nm);
	}// ()

	public static BackgroundImagePanel CreateBackgroundImagePanel(String nm) {
		// If the icon cannot be loaded, the exception is printed and the panel is built with a
		// null image. The image is anchored to the east at 0.8 transparency.
		Image image = null;
		try {
			image = getImageIcon(nm).getImage();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		BackgroundImagePanel bgp = new BackgroundImagePanel(image);
		bgp.setAnchor( SwingConstants.EAST );
		bgp.setTransparency(0.8f);
		bgp.setLayout(new BorderLayout());
		return bgp;
	}// ()

	// ////////////////////////////////////////
	public static void main( String[] args ) {

		// Shows the panel in a 600x400 frame; setSize after pack overrides the packed size.
		UIFactory.SetLookAndFeel("tiny", null, true);
		// ////////////////////////////////////
		final ZenvizoUpdatePanel jup = new ZenvizoUpdatePanel("SpamWars");

		JFrame frame = new JFrame();
		frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
		frame.setContentPane(jup);
		frame.pack();
		frame.setSize(600, 400);
		UIFactory.CenterDialog(null, frame);
		frame.setVisible(true);

		// ////////////////////////////////////
		// ////////////////////////////////////
		frame = new JFrame();
		frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);

		// Parallel arrays where index i links a button name to a stage value; for example,
		// "CHECK_ERR" at index 4 calls setStage(4). TEST is handled before the loop, so its value
		// 10 is never passed to setStage.
		final int[] cmd = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 };
		final String[] str = { "READY_TO_CHECK", "CHECKING", "NEED_UPD",
				"DONT_NEED_UPD", "CHECK_ERR", "DOWNLOADING", "DOWNLOAD_OK",
				"DOWNLOAD_CANCELED", "DOWNLOAD_ERR", "END", "TEST" };

		JPanel pane = new JPanel();

		ActionListener listener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String c = e.getActionCommand();
				if (c.equals("TEST")) {
					jup.testStage();
					return;
				}

				for (int i = 0; i < str.length; i++) {
					if (c.equals(str[i])) {
						jup.setStage(cmd[i]);
					}
				}
			}// ()
		};

		// Builds one button per name; each button's action command is its own label, which the
		// shared listener above matches.
		for (int i = 0; i < str.length; i++) {
			JButton btn = UIFactory.CreateButton(str[i]);
			btn.setActionCommand(str[i]);
			btn.addActionListener(listener);
			pane.add(btn);
		}

		frame.setContentPane(pane);
		frame.pack();
		UIFactory.CenterDialog(null, frame);
		frame.setVisible(true);

	}// ()

}// class
