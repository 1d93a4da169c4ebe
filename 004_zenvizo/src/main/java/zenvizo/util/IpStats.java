/*
 * Counts IP addresses per country and saves the counts as a JPEG pie chart. Addresses arrive as a
 * comma-separated string, or from the first column of a tab-separated file. computeStats looks
 * each address up through Geoip when it is initialized, otherwise through a Whois query for
 * "country". process runs the lookup and then drawStatsByStates, and keeps processing, processed
 * and processingState current. launchThread runs process on its own thread, and main polls those
 * fields until the work ends.
 */
package zenvizo.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.labels.PieSectionLabelGenerator;
import org.jfree.chart.labels.StandardPieSectionLabelGenerator;
import org.jfree.chart.plot.PiePlot;
import org.jfree.data.general.DefaultPieDataset;

@ClassVersion(date = "19/06/2019", reason = "uses reflection to work with 1.0.19 or 1.5.0")
public class IpStats {
	boolean				debug;
	String				serverName	= "whois.apnic.net";

	/**
	 * processing is set true when process starts and false in its finally block, so a poller sees
	 * the end even after a failure; processed is then true.
	 */
	boolean				processing;
	boolean				processed;
	String				processingState	= "processing...";
	long				processingTime;
	
	Map<String, Integer>	stats;
	String				data;
	int					width		= 800;
	int					heigth		= 600;
	/**
	 * The "%d" in the title is replaced by the TOTAL entry of stats when the chart is drawn.
	 */
	String				title		= "Tentatives de connexions (%d) non-autorisées par pays";
	File				jpegfile	= new File("stats.jpg");
	String				type;

	public boolean isDebug() {
		return debug;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	public String getServerName() {
		return serverName;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	public Map<String, Integer> getStats() {
		return stats;
	}

	public void setStats(Map<String, Integer> stats) {
		this.stats = stats;
	}
	
	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeigth() {
		return heigth;
	}

	public void setHeigth(int heigth) {
		this.heigth = heigth;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public File getJpegfile() {
		return jpegfile;
	}

	public void setJpegfile(File jpegfile) {
		this.jpegfile = jpegfile;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setProcessing(boolean processing) {
		this.processing = processing;
	}

	public boolean isProcessing() {
		return this.processing;
	}
	
	public void setProcessed(boolean processed) {
		this.processed = processed;
	}

	public boolean isProcessed() {
		return processed;
	}
	
	public void setProcessingState(String processingState) {
		this.processingState = processingState;
	}
	
	public String getProcessingState() {
		return processingState;
	}

	public long getProcessingTime() {
		return processingTime;
	}
	
	public void launchThread() {
		Thread thread = new Thread() {
			@Override
			public void run() {
				IpStats.this.process();
			}
		};
		thread.start();
	}
	
	public void process() {
		try {
			this.processed = false;
			this.processing = true;
			long t0 = System.currentTimeMillis();
			// Stats given ready-made (-map) are drawn as they are, unless addresses are given too.
			if(data != null || stats == null) {
				computeStats();
			}
			drawStatsByStates();
			this.processingTime = System.currentTimeMillis() - t0;
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			// Reset in finally because computeStats rethrows lookup failures, and main's polling
			// loop only ends once processing is false.
			this.processing = false;
			this.processed = true;
		}
	}
	
	@SuppressWarnings("unchecked")
	public void setData(File file) {
		try {
			BufferedReader brf = new BufferedReader(new FileReader(file));
			String line;
			StringBuilder sb = new StringBuilder();
			while((line = brf.readLine()) != null) {
				line = line.trim();
				if(line.startsWith("#") || line.length() == 0) {
					continue;
				}
				int sep = line.indexOf('\t');
				if(sep <= 0) {
					continue;
				}
				String ipaddr = line.substring(0, sep);
				if(sb.length() > 0) {
					sb.append(",");
				}
				sb.append(ipaddr);
			}
			brf.close();
			setData(sb.toString());
		} catch(Exception e) {
			if(debug) {
				e.printStackTrace();
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	public void computeStats() {
		stats = new TreeMap<String, Integer>();
		Whois whois = null;
		// Geoip is preferred; a Whois client is built only when Geoip is not initialized. Its
		// answers use the "country" property, while Geoip's use "country-name".
		if(!Geoip.getInstance().isInitialized()) {
			whois = new Whois();
			if(!StringUtility.isEmpty(serverName)) {
				whois.setServerName(serverName);
			}
			whois.setFields("country");
		}
		try {
			String ips[] = StringUtility.toArray(data, ",", true);
			int total = 0;
			for(int i = 0; i < ips.length; i++) {
				String ipaddr = ips[i];
				String country = null;
				if(whois != null) {
					Properties p = whois.getInfo(ipaddr);
					country = p.getProperty("country");
				} else {
					Properties p = Geoip.getInstance().getInfo(ipaddr);
					country = p.getProperty("country-name");
				}
				// Addresses with no country are neither counted nor included in TOTAL. With five
				// addresses, two in FR, one in US and two unknown, the result is {FR=2, TOTAL=3,
				// US=1}.
				if(country != null) {
					total++;
					country = country.toUpperCase();
					// The progress text is only refreshed for addresses that resolved to a
					// country.
					processingState = "traitement de l'IP " + (i + 1) + " / " + ips.length + " (" + ipaddr + ") - merci de bien vouloir patienter...";
					if(debug) {
						System.err.println("value for ip " + ipaddr + " = " + country);
					}
					Integer n = stats.get(country);
					if(n == null) {
						stats.put(country, new Integer(1));
					} else {
						stats.put(country, new Integer(n.intValue() + 1));
					}
				}
			}
			stats.put("TOTAL", total);
		} catch(Exception e) {
			if(debug) {
				e.printStackTrace();
			}
			// Wrapped and rethrown, so process skips drawing; stats then holds the counts gathered
			// so far, without TOTAL.
			throw new RuntimeException(e);
		}
	}

	@SuppressWarnings({ "cast", "unchecked" })
	public void drawStatsByStates() throws IOException {
		DefaultPieDataset dataset = new DefaultPieDataset();
		Iterator<String> it = stats.keySet().iterator();
		while(it.hasNext()) {
		    String country = (String)it.next();
		    int count = stats.get(country).intValue();
		    if("TOTAL".equals(country)) {
		    	continue;
		    }
		    try {
		    	Locale l = new Locale("", country);
		    	country = l.getDisplayCountry();
		    } catch(Exception e) {
		    	;
		    }
			dataset.setValue(country, count);
		}
		// If stats has no TOTAL key, as with a ready-made map that lacks one, the title shows
		// "null" in place of "%d".
		String titre = title.replaceAll("%d", "" + stats.get("TOTAL"));
		JFreeChart chart = ChartFactory.createPieChart(titre, dataset, true, true, false);
		PieSectionLabelGenerator labelGenerator = new StandardPieSectionLabelGenerator("{0} ({2})", new DecimalFormat("0"), new DecimalFormat("0%"));
		((PiePlot)chart.getPlot()).setLabelGenerator(labelGenerator);
		// ChartUtilities (1.0.x) was renamed ChartUtils (1.5.x): try both by reflection
		Class[] parameterTypes = { jpegfile.getClass(), chart.getClass(), Integer.TYPE, Integer.TYPE };
		// width and heigth are boxed here and unboxed by invoke to match the two int parameters.
		Object[] parameter = { jpegfile, chart, width, heigth };
		try {
			Class clazz = Class.forName("org.jfree.chart.ChartUtilities");
			Method method = clazz.getDeclaredMethod("saveChartAsJPEG", parameterTypes);
			method.invoke(null, parameter);
		} catch(Throwable t) {
			try {
				Class clazz = Class.forName("org.jfree.chart.ChartUtils");
				Method method = clazz.getDeclaredMethod("saveChartAsJPEG", parameterTypes);
				method.invoke(null, parameter);
			} catch(Throwable t2) {
				t2.printStackTrace();
			}
		}
	}

	/**
	 * Reads options -s, -f, -map, -width, -heigth, -jpg, -t and -d; each option except -d takes
	 * the following argument. -f takes priority over -map.
	 */
	public static void main(String[] args) throws Exception {
		File f = null;
		IpStats whois = new IpStats();
		File map = null;
		for(int i = 0; i < args.length; i++) {
			if("-s".equals(args[i]) && i < args.length - 1) {
				whois.setServerName(args[++i]);
			} else if("-f".equals(args[i]) && i < args.length - 1) {
				f = new File(args[++i]);
			} else if("-map".equals(args[i]) && i < args.length - 1) {
				map = new File(args[++i]);
			} else if("-width".equals(args[i]) && i < args.length - 1) {
				whois.setWidth(Integer.parseInt(args[++i]));
			} else if("-heigth".equals(args[i]) && i < args.length - 1) {
				whois.setHeigth(Integer.parseInt(args[++i]));
			} else if("-jpg".equals(args[i]) && i < args.length - 1) {
				whois.setJpegfile(new File(args[++i]));
			} else if("-t".equals(args[i]) && i < args.length - 1) {
				whois.setTitle(args[++i]);
			} else if("-d".equals(args[i])) {
				whois.setDebug(true);
			}
		}
		if(f != null) {
			whois.setData(f);
		} else if(map != null) {
			// The map file is read in Map.toString form such as "{FR=2, US=1}": the braces are
			// stripped, entries are split on commas and each key ends at the first '='.
			Map<String,Integer> m = new TreeMap<String, Integer>();
			String results = FileContent.getContentAsString(map).trim();
			if (results.startsWith("{")) {
				results = results.substring(1);
			}
			if (results.endsWith("}")) {
				results = results.substring(0, results.length() - 1);
			}
			String[] t = StringUtility.toArray(results, ",", true);
			for(int i=0;i<t.length;i++) {
				int eq = t[i].indexOf('=');
				m.put(t[i].substring(0,eq), Integer.parseInt(t[i].substring(eq+1)));
			}
			whois.setStats(m);
		}
		// Set before the thread starts so the loop below cannot see false and exit before process
		// has begun.
		whois.setProcessing(true);
		whois.launchThread();
		while(whois.isProcessing()) {
			System.out.println(whois.getProcessingState());
			Thread.sleep(2000);
		}
		System.out.println("Results : " + whois.getStats() + " in " + whois.getProcessingTime() + " ms.");
	}
}
