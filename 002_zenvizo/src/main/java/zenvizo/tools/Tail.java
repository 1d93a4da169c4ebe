package zenvizo.tools;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import zenvizo.ui.RolloverButton;
import zenvizo.ui.util.UIConstant;
import zenvizo.ui.util.UIFactory;
import zenvizo.util.StringUtility;

/**
 * This class implement a tail command.
 */
public class Tail extends JPanel implements TailListener 
{
	private JFrame frame;
	private Container container;
	private JScrollPane scroll;
	private JTextArea textArea;
	private FileTailer tailer;

	private File file;
	boolean fromStart;
	int nbLastLine=10;
	int maxHistorySize=2000;
	int fontSize=11;
	int fontType=Font.PLAIN;
	int width;
	int height;
	int xoff=0;
	int yoff=-1;
	Color fgcolor=new Color(0,0,0);
	Color bgcolor=new Color(255,255,255);
	boolean clearButton;

	/**
	 * Constructor.
	 * @param file the file to tail
	 */
	public Tail(File file)
	{
		this.file=file;
	}
	/**
	 * Constructor.
	 * @param frame the frame where to put the tail
	 * @param file the file to tail
	 */
	public Tail(JFrame frame,File file)
	{
		super(new BorderLayout());
		this.frame=frame;
		this.container=frame.getContentPane();
		this.file=file;
	}
	/**
	 * Constructor.
	 * @param container the container where to put the tail
	 * @param file the file to tail
	 */
	public Tail(Container container,File file)
	{
		super(new BorderLayout());
		this.container=container;
		this.file=file;
	}
	/**
	 * If true put a clear button on the panel
	 * @param b if true put a clear button on the panel
	 */
	public void setClearButton(boolean b)
	{
		this.clearButton=b;
	}
	/**
	 * Initilaise the display with default parameters.
	 */
	public void initGraph() { initGraph(true); }
	/**
	 * Initilaise the display.
	 * @param showFrame show or hide the frame
	 */
	public void initGraph(boolean showFrame)
	{
		JPanel mainPane = new JPanel(new BorderLayout());

		JPanel pane=new JPanel(new BorderLayout(5,5));

		textArea=new JTextArea();
		Font font=new Font("Courier",fontType,fontSize);
		textArea.setFont(font);
		textArea.setBackground(bgcolor);
		textArea.setForeground(fgcolor);

		scroll=new JScrollPane(textArea,JScrollPane.VERTICAL_SCROLLBAR_ALWAYS ,JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		pane.add(scroll,BorderLayout.CENTER);
		mainPane.add(pane,BorderLayout.CENTER);

		add(mainPane, BorderLayout.CENTER);
		if (this.clearButton)
		{
			JToolBar toolBar = new JToolBar(JToolBar.VERTICAL);
			toolBar.setFloatable(false);
			ImageIcon icon = UIConstant.UIResLoader.getImageIcon("UIFactory.delete24Icon");
			JButton btn = new RolloverButton(icon);
			btn.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					Tail.this.clear();
				}
			});
			btn.setMargin(new Insets(0,0,0,0));
			btn.setToolTipText("Clear the log console"); 
			toolBar.add(btn);
			add(toolBar,BorderLayout.WEST);
		}
		// The panel is added to the container given to the constructor; with the Tail(File)
		// constructor this is null, so initGraph is only for the frame or container constructors.
		container.add(this);

		if (frame!=null)
		{
			if (width>0 && height >0)
			{
				frame.setSize(width,height);
			}
			else
			{
				// With no explicit width and height, the size is taken from the screen.
				UIFactory.SetOptimalSizeFromScreen(frame, frame, 0.625f, 0.2f);
			}

			// -1 is a marker: place the frame against the right edge of the screen.
			if (xoff==-1)
			{
				Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
				xoff=screenSize.width-frame.getWidth();
			}
			if (yoff==-1)
			{
				int offset=0;
				// On Windows 30 pixels are kept free at the bottom of the screen.
				if (System.getProperty("os.name").toLowerCase().indexOf("windows")!=-1)
					offset=30;
				Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
				yoff=screenSize.height-frame.getHeight()-offset;
			}
			frame.setLocation(xoff,yoff);
			if (showFrame)
				frame.setVisible(true);
		}
	}
	/**
	 * Start reading the file.
	 */
	public void startTailing()
	{
		// A second call is ignored while a tailer is running; stopTailing clears it so tailing can
		// start again.
		if (tailer!=null)
			return;
		// Polls the file every 1000 ms.
		tailer = new FileTailer(file, 1000L, fromStart);
		tailer.setNbLastLine(nbLastLine);
		tailer.addLogFileTailerListener(this);
		// With no display the tailer runs on the calling thread, so this call blocks until tailing
		// stops; with a display it runs on its own thread.
		if (textArea!=null)
			tailer.start();
		else
			tailer.run();
	}
	/**
	 * Stop reading the file.
	 */
	public void stopTailing()
	{
		if (tailer!=null)
		{
			tailer.stopTailing();
			tailer=null;
		}
	}
	/**
	 * Clear the text area.
	 */
	public void clear()
	{
		// Works only after initGraph has created the text area.
		textArea.setText("");
	}
	/**
	 * Return the content of the text area.
	 * @return the content of the text area.
	 */
	public String getText()
	{
		return textArea.getText();
	}

	/**
	 * Set the file to tail.
	 * @param f the file to tail
	 */
	public void setFile(File f)
	{
		file=f;
	}
	/**
	 * Set the font size of the output.
	 * @param size the font size
	 */
	public void setFontSize(int size)
	{
		this.fontSize=size;
		if (textArea!=null)
		{
			Font font=new Font("Courier",fontType,fontSize);
			textArea.setFont(font);
		}
	}
	/**
	 * Set the font type of the output.
	 * @param type the font type (Font.PLAIN,Font.BOLD or Font.ITALIC)
	 */
	public void setFontType(int type)
	{
		this.fontType=type;
		if (textArea!=null)
		{
			Font font=new Font("Courier",fontType,fontSize);
			textArea.setFont(font);
		}
	}
	/**
	 * set the font to bold.
	 */
	public void setBold()
	{
		this.fontType=Font.BOLD;
		if (textArea!=null)
		{
			Font font=new Font("Courier",fontType,fontSize);
			textArea.setFont(font);
		}
	}
    /**
     * Set how many last line of the file to display at start. 
     * @param nbLastLine the number of line to display at start
     */
	public void setNbLastLine(int nbLastLine)
	{
		this.nbLastLine=nbLastLine;
	}
    /**
     * If true display the file from the beginning
     * @param fromStart if true display the file from the beginning
     */
	public void setFromStart(boolean fromStart)
	{
		this.fromStart=fromStart;
	}
	/**
	 * Set the number of line kept in memory before removing older ones.
	 * @param maxHistorySize the number of line kept in memory before removing older ones
	 */
	public void setMaxHistorySize(int maxHistorySize)
	{
		this.maxHistorySize=maxHistorySize;
	}
	/**
	 * Set the width of the frame
	 * @param width the width of the frame
	 */
	public void setWidth(int width) { this.width=width; }
	/**
	 * Set the height of the frame
	 * @param height the height of the frame
	 */
	public void setHeight(int height) { this.height=height; }
	/**
	 * Set the x of the frame (-1 places the frame against the right edge of the screen)
	 * @param x
	 */
	public void setX(int x) { this.xoff=x; }
	/**
	 * Set the y of the frame (-1 places the frame against the bottom edge of the screen)
	 * @param y
	 */
	public void setY(int y) { this.yoff=y; }
	/**
	 * Set the color of the background of the output.
	 * @param c the color of the background of the output
	 */
	public void setBackground(Color c)
	{
		this.bgcolor=c;
		if (textArea!=null)
			textArea.setBackground(bgcolor);
	}
	/**
	 * Set the color of the background of the output in text format like #rrvvbb (RGB in hexa).
	 * @param c String of the color of the background of the output
	 */
	public void setBackground(String c)
	{
		// Expects six hex digits after an optional '#', e.g. "#ff8000" gives red 255, green 128,
		// blue 0; shorter strings fail with an exception.
		if (c.startsWith("#"))
			c=c.substring(1);
		int r=Integer.parseInt(c.substring(0,2),16);
		int v=Integer.parseInt(c.substring(2,4),16);
		int b=Integer.parseInt(c.substring(4,6),16);
		bgcolor=new Color(r,v,b);
		if (textArea!=null)
			textArea.setBackground(bgcolor);
	}
	/**
	 * Set the color of the output.
	 * @param c the color of the output
	 */
	public void setColor(Color c)
	{
		this.fgcolor=c;
		if (textArea!=null)
			textArea.setForeground(fgcolor);
	}
	/**
	 * Set the color of the output in text format like #rrvvbb (RGB in hexa).
	 * @param c String of the color of the output
	 */
	public void setColor(String c)
	{
		// Same six hex digit format as setBackground(String).
		if (c.startsWith("#"))
			c=c.substring(1);
		int r=Integer.parseInt(c.substring(0,2),16);
		int v=Integer.parseInt(c.substring(2,4),16);
		int b=Integer.parseInt(c.substring(4,6),16);
		fgcolor=new Color(r,v,b);
		if (textArea!=null)
			textArea.setForeground(fgcolor);
	}
	/**
	 * Put a line in the text area.
	 * @param line the line to write
	 */
	public void writeLine(String line)
	{
		// With no text area, as in text mode or a headless fallback, lines go to standard output.
		if (textArea==null)
		{
			System.out.println(line);
			return;
		}
		if (!SwingUtilities.isEventDispatchThread())
		{
			final String l=line;
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					writeLine(l);
				}
			});
			return;
		}
		int end=textArea.getText().length();
		textArea.insert(line + "\r\n",end);
		// Only one line is dropped per write, so the area stays at maxHistorySize lines only if it
		// never grows by more than one line at a time.
		if (textArea.getLineCount() > maxHistorySize)
		{
			try
			{
				int fl=textArea.getLineStartOffset(1);
				// Removes the first line, from offset 0 to the start of the second line.
				textArea.replaceRange(null,0,fl);
			} catch (Exception ignore) {}
		}
		// A new thread is started on every line only to queue the scroll on the event thread, so
		// the scroll runs after the insert has been laid out.
		ScollBarSetter setter = new ScollBarSetter(scroll);
		setter.start();
	}
	/**
	 * Set to bottom.
	 */
	public class ScollBarSetter extends Thread
	{
		JScrollPane scroll;
		/**
		 * Constructor
		 * @param scroll the scroll pane
		 */
		public ScollBarSetter(JScrollPane scroll)
		{
			this.scroll = scroll;
		}
		/**
		 * Do the work
		 */
		public void run()
		{
			Runnable runnable = new Runnable()
			{
				public void run()
				{
					// Keeps the view on the newest line at the bottom and scrolled back to the
					// left edge.
					ScollBarSetter.this.scroll.getVerticalScrollBar().setValue(ScollBarSetter.this.scroll.getVerticalScrollBar().getMaximum());
					ScollBarSetter.this.scroll.getHorizontalScrollBar().setValue(ScollBarSetter.this.scroll.getHorizontalScrollBar().getMinimum()); 
				}
			};
			SwingUtilities.invokeLater(runnable);
		}
	}

	/**
	 * Main function to launch the tail
	 * @param args args[args.length-1] is the file
	 */
	public static void main(String[] args)
	{
		boolean textMode=false;
		boolean fromStart=false;
		int nbline=0;
		int fontSize=0;
		int historySize=0;
		boolean bold=false;
		// y defaults to -1, so with no -y or -geometry the frame sits against the bottom of the
		// screen.
		int width=0,height=0,x=0,y=-1;
		String fg=null,bg=null;
		if (args.length<1)
		{
			System.err.println(usage());
			return;
		}
		// The file is always the last argument, so options are read only from the ones before it.
		File file=new File(args[args.length-1]);

		for(int i=0;i<args.length-1;i++)
		{
			if ("-?".equals(args[i])) 
			{
				System.err.println(usage());
				return;
			}
			else if ("-text".equals(args[i]))
				textMode=true;
			else if ("-start".equals(args[i]))
				fromStart=true;
			else if ("-bold".equals(args[i]))
				bold=true;
			else if (args[i].startsWith("-") && StringUtility.isDigit(args[i].substring(1)))
				nbline=Integer.parseInt(args[i].substring(1));
			else if ("-fn".equals(args[i]) && i<args.length-2)
			{
				i++;
				fontSize=Integer.parseInt(args[i]);
			}
			else if ("-history".equals(args[i]) && i<args.length-2)
			{
				i++;
				historySize=Integer.parseInt(args[i]);
			}
			else if ("-width".equals(args[i]) && i<args.length-2)
			{
				i++;
				width=Integer.parseInt(args[i]);
			}
			else if ("-height".equals(args[i]) && i<args.length-2)
			{
				i++;
				height=Integer.parseInt(args[i]);
			}
			else if ("-fg".equals(args[i]) && i<args.length-2)
				fg=args[++i];
			else if ("-bg".equals(args[i]) && i<args.length-2)
				bg=args[++i];
			else if ("-x".equals(args[i]) && i<args.length-2)
			{
				i++;
				x=Integer.parseInt(args[i]);
			}
			else if ("-y".equals(args[i]) && i<args.length-2)
			{
				i++;
				y=Integer.parseInt(args[i]);
			}
			else if ("-geometry".equals(args[i]) && i<args.length-2)
			{
				i++;
				int r[]=Tail.parseGeometry(args[i]);
				width=r[0];
				height=r[1];
				x=r[2];
				y=r[3];
			}				
		}
		if (textMode)
		{
			Tail tail=new Tail(file);
			tail.setFromStart(fromStart);
			if (nbline>0) tail.setNbLastLine(nbline);
			tail.startTailing();
		}
		else
		{
			try
			{
				JFrame frame=new JFrame();
				try
				{
					// If this look and feel is not on the classpath, the default one is kept.
					UIManager.setLookAndFeel("de.muntjak.tinylookandfeel.TinyLookAndFeel");
				}
				catch (Exception ignore) {}
				try
				{
					frame.setIconImage(UIConstant.ADTResLoader.getImageIcon("AdtProperties.builderIcon").getImage());
				}
				catch (Exception ignore) {}
				frame.setTitle("Zenvizo Tail - "+file.getName());
				frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
				Tail  tail=new Tail(frame,file);
				tail.setFromStart(fromStart);
				if (nbline>0) tail.setNbLastLine(nbline);
				if (fontSize>0) tail.setFontSize(fontSize);
				if (bold) tail.setBold();
				if (historySize>0) tail.setMaxHistorySize(historySize);
				if (width>0) tail.setWidth(width);
				if (height>0) tail.setHeight(height);
				tail.setX(x);
				tail.setY(y);
				if (bg!=null) tail.setBackground(bg);
				if (fg!=null) tail.setColor(fg);
				tail.initGraph();
				tail.startTailing();
			}
			catch (HeadlessException he)
			{
				Tail  tail=new Tail(file);
				tail.setFromStart(fromStart);
				if (nbline>0) tail.setNbLastLine(nbline);
				tail.startTailing();
			}
		}
	}

	/**
	 * Parse the geometry in the string argument, similar to X Window syntax.
	 * like 80x24+0+0 or -0-0 or 24+0  
	 * @param s the geometry
	 * @return an array of int width,height,x,y 
	 */
	static int[] parseGeometry(String s)
	{
		int ret[]=new int[4];
		int signx=1, signy=1,x=0,y=0,ox=0,oy=0,state=0;
		StringBuffer sb=new StringBuffer();
		// Digits are buffered until a separator; the separator stores the buffer into the field of
		// the current state, then 'x' moves to the height and '+' or '-' to the next offset. For
		// "80x24+0+0" the result is {80,24,1,1}.
		for(int i=0;i<s.length();i++)
		{
			char c=s.charAt(i);
			if (Character.isDigit(c))
				sb.append(c);
			else
			{
				if (state==0 && sb.length()>0)
					x=Integer.parseInt(sb.toString());
				else if (state==1 && sb.length()>0)
					y=Integer.parseInt(sb.toString());
				else if (state==2 && sb.length()>0)
					ox=Integer.parseInt(sb.toString());
				else if (state==3 && sb.length()>0)
					oy=Integer.parseInt(sb.toString());
				if (c=='x')
					state=1;
				else if (c=='+' || c=='-')
				{
					// The first sign always starts the x offset, even without a size before it, so
					// "-0-0" is read as two offsets.
					if (state==0) state=2;
					else state++;
					if (state==2) signx=(c=='+')?1:-1;
					else if (state==3) signy=(c=='+')?1:-1;
				}
				sb=new StringBuffer();
			}
		}
		// The last number has no separator after it, so it is stored here.
		if (state==0 && sb.length()>0)
			x=Integer.parseInt(sb.toString());
		else if (state==1 && sb.length()>0)
			y=Integer.parseInt(sb.toString());
		else if (state==2 && sb.length()>0)
			ox=Integer.parseInt(sb.toString());
		else if (state==3 && sb.length()>0)
			oy=Integer.parseInt(sb.toString());
		System.err.println("x="+x+" y="+y+" ox="+ox+" signx="+signx+" oy="+oy+" signy="+signy);
		ret[0]=x;
		ret[1]=y;
		// An offset of 0 becomes the sign itself, so "-0" yields -1, which initGraph reads as
		// "against the right or bottom edge"; "+0" yields 1, one pixel from the edge.
		if (ox==0)
			ret[2]=signx;
		else
			ret[2]=ox*signx;
		if (oy==0)
			ret[3]=signy;
		else
			ret[3]=oy*signy;
		return ret;
	}

	/**
	 * build the usage string.
	 * @return the usage string
	 */
	public static String usage()
	{
		return "Usage: Tail [-text][-start | -nblines][-fn font_size][-bold][-bg color][-fg color][-width width][-height height][-history history_size] <filename>";
	}
}
