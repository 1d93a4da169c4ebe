package zenvizo.superviser;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Statistics of the process executions stored by the process engine (ZENVIZO_BPM_PROCESS:
 * PROC_NAME, START_T, END_T, STATE, STATE_ID): the execution time (average and maximum per time
 * slot) and the execution count (per time slot) of the selected processes, drawn as graphs.
 * <p>
 * generateExec*Stats reads the executions (from a connection, or from a data file written before)
 * and writes them to out: a ".jpg" file gets the graph, any other file the executions as data
 * (one "process;start;end" line each, the form read back from a data file). With out null the
 * graph is only computed, for generateExec*Image, createMainPanel or JoinBufferedImage.
 */
public class Statistics
{
	public static final int VERTICAL = 1;

	private static final String SELECT = "select PROC_NAME, START_T, END_T from ZENVIZO_BPM_PROCESS where END_T is not null";

	private String operation;
	private String processName;
	private String processFilter;
	private long startTime;
	private long endTime;
	private int status = -1;
	private String statusContent;
	private boolean graphOnly;
	private int width = 800;
	private int timeHeight = 300;
	private int countHeight = 200;
	private int processHeight = 14;
	private int joinImageOffset;
	private boolean debug;

	private List<long[]> timeExecs;
	private List<String> timeProcs;
	private List<long[]> countExecs;
	private List<String> countProcs;

	public String getOperation()
	{
		return operation;
	}

	public void setOperation(String operation)
	{
		this.operation = operation;
	}

	public String getProcessName()
	{
		return processName;
	}

	public void setProcessName(String processName)
	{
		this.processName = processName;
	}

	/** A regular expression on the process names ("proc1|proc2"). */
	public void setProcessFilter(String processFilter)
	{
		this.processFilter = processFilter;
	}

	public void setStartTime(long startTime)
	{
		this.startTime = startTime;
	}

	public void setEndTime(long endTime)
	{
		this.endTime = endTime;
	}

	/** Only the executions of this state id (STATE_ID). */
	public void setStatus(int status)
	{
		this.status = status;
	}

	/** Only the executions of this state (STATE). */
	public void setStatusContent(String statusContent)
	{
		this.statusContent = statusContent;
	}

	/** The graphs without their title and legend. */
	public void setGraphOnly(boolean graphOnly)
	{
		this.graphOnly = graphOnly;
	}

	public void setWidth(int width)
	{
		this.width = width;
	}

	public int getTimeHeight()
	{
		return timeHeight;
	}

	public void setTimeHeight(int timeHeight)
	{
		this.timeHeight = timeHeight;
	}

	public void setCountHeight(int countHeight)
	{
		this.countHeight = countHeight;
	}

	/** The height of a legend line (one a process). */
	public void setProcessHeight(int processHeight)
	{
		this.processHeight = processHeight;
	}

	public int getJoinImageOffset()
	{
		return joinImageOffset;
	}

	public void setJoinImageOffset(int joinImageOffset)
	{
		this.joinImageOffset = joinImageOffset;
	}

	public void setDebug(boolean debug)
	{
		this.debug = debug;
	}

	public void generateExecTimeStats(Connection conn, File out) throws SQLException, IOException
	{
		List<String> procs = new ArrayList<String>();
		timeExecs = read(conn, procs);
		timeProcs = procs;
		write(out, timeProcs, timeExecs, true);
	}

	public void generateExecCountStats(Connection conn, File out) throws SQLException, IOException
	{
		List<String> procs = new ArrayList<String>();
		countExecs = read(conn, procs);
		countProcs = procs;
		write(out, countProcs, countExecs, false);
	}

	public void generateExecTimeStats(File in, File out) throws IOException
	{
		List<String> procs = new ArrayList<String>();
		timeExecs = read(in, procs);
		timeProcs = procs;
		write(out, timeProcs, timeExecs, true);
	}

	public void generateExecCountStats(File in, File out) throws IOException
	{
		List<String> procs = new ArrayList<String>();
		countExecs = read(in, procs);
		countProcs = procs;
		write(out, countProcs, countExecs, false);
	}

	public BufferedImage generateExecTimeImage()
	{
		return draw(timeProcs, timeExecs, true);
	}

	public BufferedImage generateExecCountImage()
	{
		return draw(countProcs, countExecs, false);
	}

	/**
	 * The graphs computed so far, one below the other.
	 */
	protected JComponent createMainPanel()
	{
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		if (timeExecs != null) panel.add(new JLabel(new ImageIcon(generateExecTimeImage())));
		if (countExecs != null) panel.add(new JLabel(new ImageIcon(generateExecCountImage())));
		return panel;
	}

	/**
	 * The two images joined, b below a (VERTICAL) or beside it, offset pixels apart.
	 */
	public static BufferedImage JoinBufferedImage(BufferedImage a, BufferedImage b, int direction, int offset)
	{
		boolean vertical = direction == VERTICAL;
		int w = vertical ? Math.max(a.getWidth(), b.getWidth()) : a.getWidth() + offset + b.getWidth();
		int h = vertical ? a.getHeight() + offset + b.getHeight() : Math.max(a.getHeight(), b.getHeight());
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, w, h);
		g.drawImage(a, 0, 0, null);
		g.drawImage(b, vertical ? 0 : a.getWidth() + offset, vertical ? a.getHeight() + offset : 0, null);
		g.dispose();
		return image;
	}

	// executions {start, end, process index} of the selected processes, sorted by start
	private List<long[]> read(Connection conn, List<String> procs) throws SQLException
	{
		StringBuilder sql = new StringBuilder(SELECT);
		List<Object> params = new ArrayList<Object>();
		if (processName != null) { sql.append(" and PROC_NAME=?"); params.add(processName); }
		if (startTime > 0) { sql.append(" and START_T>=?"); params.add(startTime); }
		if (endTime > 0) { sql.append(" and START_T<=?"); params.add(endTime); }
		if (status >= 0) { sql.append(" and STATE_ID=?"); params.add(status); }
		if (statusContent != null) { sql.append(" and STATE=?"); params.add(statusContent); }
		sql.append(" order by START_T");
		if (debug) System.err.println("Statistics: " + sql + " " + params);
		List<long[]> execs = new ArrayList<long[]>();
		PreparedStatement ps = conn.prepareStatement(sql.toString());
		try
		{
			for (int i = 0; i < params.size(); i++) ps.setObject(i + 1, params.get(i));
			ResultSet rs = ps.executeQuery();
			while (rs.next()) add(execs, procs, rs.getString(1).trim(), rs.getLong(2), rs.getLong(3));
			rs.close();
		}
		finally
		{
			ps.close();
		}
		if (debug) System.err.println("Statistics: " + execs.size() + " executions of " + procs);
		return execs;
	}

	private List<long[]> read(File in, List<String> procs) throws IOException
	{
		List<long[]> execs = new ArrayList<long[]>();
		BufferedReader r = new BufferedReader(new FileReader(in));
		try
		{
			String line;
			while ((line = r.readLine()) != null)
			{
				String[] f = line.split(";");
				if (f.length < 3) continue;
				String name = f[0];
				long start = Long.parseLong(f[1].trim());
				if (processName != null && !processName.equals(name)) continue;
				if ((startTime > 0 && start < startTime) || (endTime > 0 && start > endTime)) continue;
				add(execs, procs, name, start, Long.parseLong(f[2].trim()));
			}
		}
		finally
		{
			r.close();
		}
		if (debug) System.err.println("Statistics: " + execs.size() + " executions of " + procs + " in " + in);
		return execs;
	}

	private void add(List<long[]> execs, List<String> procs, String name, long start, long end)
	{
		if (processFilter != null && !Pattern.matches(processFilter, name)) return;
		int p = procs.indexOf(name);
		if (p < 0)
		{
			p = procs.size();
			procs.add(name);
		}
		execs.add(new long[] { start, end, p });
	}

	private void write(File out, List<String> procs, List<long[]> execs, boolean time) throws IOException
	{
		if (out == null) return;
		if (out.getName().toLowerCase().endsWith(".jpg"))
		{
			ImageIO.write(draw(procs, execs, time), "jpg", out);
			return;
		}
		PrintWriter w = new PrintWriter(new FileWriter(out));
		try
		{
			for (long[] e : execs) w.println(procs.get((int) e[2]) + ";" + e[0] + ";" + e[1]);
		}
		finally
		{
			w.close();
		}
	}

	// one bar a time slot (width / 10 slots between the first and the last start): the average
	// execution time (its maximum as a line) or the number of executions
	private BufferedImage draw(List<String> procs, List<long[]> execs, boolean time)
	{
		if (execs == null) execs = new ArrayList<long[]>();
		if (procs == null) procs = new ArrayList<String>();
		int legend = graphOnly ? 0 : 20 + procs.size() * processHeight;
		int h = time ? timeHeight : countHeight;
		int left = graphOnly ? 0 : 60;
		int gw = Math.max(10, width - left - 10);
		int gh = Math.max(10, h - (graphOnly ? 0 : 40));
		int slots = Math.max(1, gw / 10);
		long t0 = startTime > 0 ? startTime : Long.MAX_VALUE;
		long t1 = endTime > 0 ? endTime : Long.MIN_VALUE;
		for (long[] e : execs)
		{
			if (startTime <= 0) t0 = Math.min(t0, e[0]);
			if (endTime <= 0) t1 = Math.max(t1, e[0]);
		}
		if (execs.isEmpty() && t0 == Long.MAX_VALUE) t0 = t1 = 0;
		if (t1 <= t0) t1 = t0 + 1;
		long[] count = new long[slots];
		long[] sum = new long[slots];
		long[] max = new long[slots];
		Map<String, long[]> byProc = new TreeMap<String, long[]>();
		for (long[] e : execs)
		{
			int s = (int) Math.min(slots - 1, Math.max(0, (e[0] - t0) * slots / (t1 - t0)));
			long d = e[1] - e[0];
			count[s]++;
			sum[s] += d;
			max[s] = Math.max(max[s], d);
			long[] p = byProc.get(procs.get((int) e[2]));
			if (p == null) byProc.put(procs.get((int) e[2]), p = new long[3]);
			p[0]++;
			p[1] += d;
			p[2] = Math.max(p[2], d);
		}
		long top = 1;
		for (int s = 0; s < slots; s++) top = Math.max(top, time ? max[s] : count[s]);

		BufferedImage image = new BufferedImage(width, h + legend, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		int y0 = graphOnly ? 0 : 20;
		int base = y0 + gh;
		double bw = (double) gw / slots;
		for (int s = 0; s < slots; s++)
		{
			long v = time ? (count[s] == 0 ? 0 : sum[s] / count[s]) : count[s];
			int bh = (int) (v * gh / top);
			int x = left + (int) (s * bw);
			g.setColor(time ? new Color(70, 130, 180) : new Color(60, 160, 80));
			g.fillRect(x, base - bh, Math.max(1, (int) bw - 1), bh);
			if (time && count[s] > 0)
			{
				g.setColor(Color.RED);
				int my = base - (int) (max[s] * gh / top);
				g.drawLine(x, my, x + Math.max(1, (int) bw - 1), my);
			}
		}
		g.setColor(Color.BLACK);
		g.setStroke(new BasicStroke(1));
		g.drawLine(left, base, left + gw, base);
		g.drawLine(left, y0, left, base);
		if (!graphOnly)
		{
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
			g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 11));
			String title = (time ? "Execution time (ms, average / max)" : "Executions")
					+ (processName != null ? " - " + processName : "") + ": " + execs.size() + " executions";
			g.drawString(title, left, 14);
			g.drawString(String.valueOf(top), 2, y0 + 10);
			g.drawString("0", 2, base);
			g.drawString(sdf.format(new Date(t0)), left, base + 14);
			String end = sdf.format(new Date(t1));
			g.drawString(end, left + gw - g.getFontMetrics().stringWidth(end), base + 14);
			int y = h + 14;
			for (Map.Entry<String, long[]> p : byProc.entrySet())
			{
				long[] v = p.getValue();
				g.drawString(p.getKey() + ": " + v[0] + " executions" + (time ? ", average " + v[1] / v[0] + " ms, max " + v[2] + " ms" : ""), left, y);
				y += processHeight;
			}
		}
		g.dispose();
		return image;
	}
}
