/*
 * Converts HTML into plain text by acting as a Swing parser callback. parse() creates a fresh
 * buffer and hands the input to ParserDelegator, which calls the handle methods in document order.
 * Each of them appends newlines, list markers, quote prefixes, link targets or emphasis marks to
 * the shared StringBuilder, which getText() returns once parsing is done. List numbering, the
 * pending link target and the blockquote depth live in fields between callbacks, so one instance
 * should not parse two inputs at once. Static parseHtml helpers and a command-line main set the
 * options before parsing.
 */
package zenvizo.convert;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.parser.ParserDelegator;

import zenvizo.util.ClassVersion;
import zenvizo.util.StringUtility;

/***********************************************
 * conversion du HTML en TEXT
 ***********************************************/
@ClassVersion(date = { "17/12/2014", "02/11/2021" }, reason = { "creation", "inBlockQuote" })
public class Html2Text extends HTMLEditorKit.ParserCallback {

	// Created by parse(), so getText() needs a parse call first.
	private StringBuilder sb;
	// Next number printed for an LI while inOl is set; each OL start resets it to 1.
	private int orderedListIndex;
	private boolean inOl;

	private String aUrl;

	private boolean debug;
	private boolean hideUrl;
	private boolean flowed;
	private boolean handleBlockQuote;
	// Blockquote nesting depth: each BLOCKQUOTE start adds one and each end subtracts one. Quoted
	// text gets a prefix only when handleBlockQuote is set.
	private int inBlockQuote;

	public boolean isHideUrl() {
		return hideUrl;
	}

	public void setHideUrl(boolean hideUrl) {
		this.hideUrl = hideUrl;
	}

	public boolean isFlowed() {
		return flowed;
	}

	public void setFlowed(boolean flowed) {
		this.flowed = flowed;
	}

	public boolean isHandleBlockQuote() {
		return handleBlockQuote;
	}

	public void setHandleBlockQuote(boolean handleBlockQuote) {
		this.handleBlockQuote = handleBlockQuote;
	}

	public boolean isDebug() {
		return debug;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	public void parse(String html) throws IOException {
		parse(new StringReader(html));
	}

	public void parse(Reader in) throws IOException {
		sb = new StringBuilder();
		ParserDelegator delegator = new ParserDelegator();
		// the third parameter is TRUE to ignore charset directive
		delegator.parse(in, this, Boolean.TRUE);
	}

	@Override
	public void handleText(char[] data, int pos) {
		String s = new String(data);
		// Prefixes the text with one '>' per level and a space, so depth 2 and text "hi" give ">>
		// hi". The same prefix is also inserted where the text contains a newline character.
		if (handleBlockQuote && inBlockQuote > 0) {
			for (int i = 0; i < inBlockQuote; i++)
				sb.append(">");
			sb.append(" ");
			for (int j = 0; j < s.length(); j++) {
				if (s.charAt(j) == '\n') {
					for (int i = 0; i < inBlockQuote; i++)
						sb.append(">");
					sb.append(" ");
				}
				sb.append(s.charAt(j));
			}
		} else {
			sb.append(s);
		}
		if (debug)
			System.err.println("text [" + s + "]");
	}

	@Override
	public void handleStartTag(HTML.Tag tag, MutableAttributeSet attrs, int pos) {
		if (debug)
			System.err.println("start tag=" + tag);
		// Block tags start on a new line. P and the headings also add a newline at their end tag,
		// while DIV and BR do not.
		if (tag == HTML.Tag.DIV || tag == HTML.Tag.BR || tag == HTML.Tag.P || tag == HTML.Tag.H1 || tag == HTML.Tag.H2
				|| tag == HTML.Tag.H3 || tag == HTML.Tag.H4) {
			sb.append("\n");
		} else if (tag == HTML.Tag.UL || tag == HTML.Tag.DIR || tag == HTML.Tag.DL) {
			sb.append("\n");
		} else if (tag == HTML.Tag.OL) {
			sb.append("\n");
			inOl = true;
			orderedListIndex = 1;
		} else if (tag == HTML.Tag.BLOCKQUOTE) {
			inBlockQuote++;
			sb.append("\n");
		} else if (tag == HTML.Tag.LI) {
			if (inOl) {
				// Three items in one OL give "\n1 ", "\n2 " and "\n3 ".
				sb.append("\n").append(orderedListIndex++).append(" ");
			} else {
				sb.append("\n* ");
			}
		} else if (tag == HTML.Tag.DT) {
			sb.append("\n* ");
		} else if (tag == HTML.Tag.DD) {
			sb.append("\n  * ");
		} else if (tag == HTML.Tag.A) {
			try {
				// The href is kept until the A end tag. A missing or non-String value leaves null,
				// and then no bracketed target is written.
				aUrl = (String) attrs.getAttribute(HTML.Attribute.HREF);
			} catch (Exception e) {
				aUrl = null;
			}
		} else if (tag == HTML.Tag.HR) {
			sb.append("\n---------------------------------------\n");
		} else if (tag == HTML.Tag.B && flowed) {
			sb.append("*");
		} else if (tag == HTML.Tag.I && flowed) {
			sb.append("/");
		} else if (tag == HTML.Tag.U && flowed) {
			sb.append("_");
		}
	}

	@Override
	public void handleEndTag(HTML.Tag tag, int pos) {
		if (debug)
			System.err.println("end tag=" + tag);
		if (tag == HTML.Tag.OL) {
			inOl = false;
		} else if (tag == HTML.Tag.BLOCKQUOTE) {
			inBlockQuote--;
			sb.append("\n");
		} else if (tag == HTML.Tag.A && aUrl != null) {
			// Turns <a href="u">site</a> into "site [u] ". Clearing aUrl stops a later A end tag
			// from repeating it.
			if (!hideUrl)
				sb.append(" [").append(aUrl).append("] ");
			aUrl = null;
		} else if (tag == HTML.Tag.P || tag == HTML.Tag.H1 || tag == HTML.Tag.H2 || tag == HTML.Tag.H3
				|| tag == HTML.Tag.H4) {
			sb.append("\n");
		} else if (tag == HTML.Tag.B && flowed) {
			sb.append("*");
		} else if (tag == HTML.Tag.I && flowed) {
			sb.append("/");
		} else if (tag == HTML.Tag.U && flowed) {
			sb.append("_");
		}
	}

	@Override
	public void handleSimpleTag(HTML.Tag tag, MutableAttributeSet attrs, int pos) {
		// Tags reported as simple, such as BR or HR, go through the start-tag rules, so BR still
		// yields a newline.
		handleStartTag(tag, attrs, pos);
	}

	public String getText() {
		return sb.toString();
	}

	// Sets only blockquote handling. URLs stay visible and flowed marks stay off.
	public static String parseHtml(String html, boolean quote) throws Exception {
		Html2Text parser = new Html2Text();
		parser.setHandleBlockQuote(quote);
		parser.parse(html);
		return parser.getText();
	}

	public static String parseHtml(String html) throws Exception {
		return parseHtml(html, false, false);
	}

	public static String parseHtml(String html, boolean hideUrl, boolean flowed) throws Exception {
		Html2Text parser = new Html2Text();
		parser.setHideUrl(hideUrl);
		parser.setFlowed(flowed);
		parser.parse(html);
		return parser.getText();
	}

	public static String parseHtml(File file) throws Exception {
		return parseHtml(file, false, false);
	}

	public static String parseHtml(File file, boolean hideUrl, boolean flowed) throws Exception {
		FileReader in = null;
		try {
			in = new FileReader(file);
			Html2Text parser = new Html2Text();
			parser.setHideUrl(hideUrl);
			parser.setFlowed(flowed);
			parser.parse(in);
			return parser.getText();
		} finally {
			try {
				in.close();
			} catch (Exception e) {
			}
		}
	}

	public static void main(String[] args) throws Exception {
		if (args.length == 0) {
			usage();
			return;
		}
		Html2Text parser = new Html2Text();
		File file = null;
		String html = null;
		String charset = null;
		// Options are read left to right, and a value option consumes the next argument; a
		// trailing one without a value is ignored. -url fetches at once, so -charset must come
		// before it to affect decoding.
		for (int i = 0; i < args.length; i++) {
			if ("-f".equals(args[i])) {
				if (i < args.length - 1) {
					file = new File(args[++i]);
				}
			} else if ("-t".equals(args[i])) {
				if (i < args.length - 1) {
					html = args[++i];
				}
			} else if ("-charset".equals(args[i])) {
				if (i < args.length - 1) {
					charset = args[++i];
				}
			} else if ("-url".equals(args[i])) {
				if (i < args.length - 1) {
					URL target = new URL(args[++i]);
					URLConnection connection = target.openConnection();
					byte[] buff = new byte[4096];
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					int len = 0;
					// Reads the whole response into memory. Without a charset, the platform
					// default decodes it.
					while ((len = connection.getInputStream().read(buff)) != -1)
						baos.write(buff, 0, len);
					if (StringUtility.isEmpty(charset))
						html = baos.toString();
					else
						html = baos.toString(charset);
					System.err.println("html : " + html.length() + " bytes");
				}
			} else if ("-d".equals(args[i])) {
				parser.setDebug(true);
			} else if ("-h".equals(args[i])) {
				parser.setHideUrl(true);
			} else if ("-F".equals(args[i])) {
				parser.setFlowed(true);
			} else if ("-Q".equals(args[i])) {
				parser.setHandleBlockQuote(true);
			} else if ("-?".equals(args[i])) {
				usage();
				return;
			}
		}
		// A file given with -f wins over text from -t or -url.
		if (file != null) {
			FileReader in = new FileReader(file);
			parser.parse(in);
		} else if (html != null) {
			parser.parse(html);
		} else {
			System.err.println("nothing to do :-/");
			return;
		}
		System.out.println(parser.getText());
	}

	private static void usage() {
		System.err.println("usage : <-f file><-t text><-url URL>"
				+ "[-d (debug)][-h (hide href-urls)][-F (flowed)][-Q (blockquote)]");
	}
}
