/*
 * Builds JasperReports reports from logged call data and exports them in one or more formats,
 * either as a command-line tool or as a helper object. main reads the options, loads a precompiled
 * report from the class resources, collects parameters, and fills the report from a JDBC
 * connection (log, ejb, bean and rsc reports) or from this object acting as its own JRDataSource
 * (stat and resource reports). It then writes jasperPrint to each chosen format. As a data source
 * it walks one of two structures inherited from LogSearch, chosen by statType: the per-bean map of
 * method arrays, or the three-level rscMap of type, name and id to long[] records. Call reset
 * before a fill to restart the cursors; next must run before getFieldValue reads a row.
 */
package zenvizo.tools;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import zenvizo.util.FileContent;
import zenvizo.util.Serialization;

import net.sf.jasperreports.charts.base.JRBaseTimeSeriesDataset;
import net.sf.jasperreports.engine.JRBand;
import net.sf.jasperreports.engine.JRChartDataset;
import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRElement;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRExporterParameter;
import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.JRGroup;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.base.JRBaseChart;
import net.sf.jasperreports.engine.export.JRCsvExporter;
import net.sf.jasperreports.engine.export.JRXlsExporter;
import net.sf.jasperreports.engine.export.JRXlsExporterParameter;

import org.jfree.data.time.Day;
import org.jfree.data.time.Hour;
import org.jfree.data.time.Minute;
import org.jfree.data.time.Month;
import org.jfree.data.time.Second;
import org.jfree.data.time.Week;

/** 
* <p>LogReport: report generation helper class
* (using jasperreport library)
* </p>
*/

public class LogReport extends LogSearch
 implements JRDataSource { 

  /**
   * Report codes stored in operation by the -R option; main picks its branch by comparing
   * operation against them.
   */
  public static final int REPORT_LOG = 10;
  public static final int REPORT_STAT = 11;
  public static final int REPORT_RSC = 12;
  public static final int REPORT_BEAN = 13;
  public static final int REPORT_EJB = 14;
  public static final int REPORT_RSC2 = 15;

  /**
   * Values for statType; they decide whether next and getFieldValue walk the bean map or the
   * resource maps.
   */
  public static final int BEAN_STAT = 1;
  public static final int RESOURCES_STAT = 2;
  
  /**
   * Formats the beginDate and endDate parameters shown in report headers.
   */
  public static SimpleDateFormat reportSdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

  /**
   * jasperReport is the template to fill; jasperPrint holds the filled result, so every generate
   * method needs a processReport call first.
   */
  JasperReport jasperReport;
  JasperPrint jasperPrint;

  /**
   * Created on the first addParameter call and passed as-is to the fill; it stays null if nothing
   * was added and setParameters was not called.
   */
  Map parameters;
  
  /**
   * Bean cursor: jit walks the bean keys and jkey is the current bean; jResIdx/jResMax index its
   * method slot 0 array; jExeIdx/jExeMax index the per-call start-time array of that method.
   */
  Iterator jit;
  String jkey;
  int jResIdx;
  int jResMax;
  int jExeIdx;
  int jExeMax;
  int statType = BEAN_STAT;
  
  /**
   * Resource cursor: rscIt1 walks rscMap keys (current rscMapKey), rscIt2 walks rscMap2 (current
   * rscMap2Key), rscIt3 walks rscMap3 (current rscMap3Key).
   */
  Iterator rscIt1;
  Iterator rscIt2;
  Iterator rscIt3;
  String rscMapKey;
  String rscMap2Key;
  String rscMap3Key;
  Map rscMap2;
  Map rscMap3;

  /**
   * Aggregates for the current rscMap3, recomputed by computeRsc each time the cursor moves to a
   * new name.
   */
  long firstUseRsc;
  long lastUseRsc;
  long minRsc;
  long maxRsc;
  double avrgRsc;

  /**
   * Export format flags; main turns on pdf when none is set.
   */
  boolean pdf;
  boolean html;
  boolean xml;
  boolean xls;
  boolean csv;
  /**
   * Base output name; each format appends its extension only when the name does not already end
   * with it.
   */
  String outputFile;
  String beanName;
  /**
   * Matched in setupPeriod against the JFreeChart period names; any other text leaves the chart
   * dataset period unchanged.
   */
  String period = "Minute";
  /**
   * When null, main uses bar for the log report and pie for the resource report.
   */
  String chart;
  
  public static void main(String[] args)
    throws Exception {

    LogReport lr = new LogReport();
    if (args.length == 2 && "compile".equals(args[0])) {
      lr.compileReport(args[1]);
      return;
    }
    
    lr.getOpts(args);
    // exit is set by getOpts when -Report fails to compile its file.
    if (lr.exit) {
      return;
    }
    lr.reset();    
    lr.explore();
    
    // A begin time of 0 means no lower bound: the SQL fragment is added only when a bound exists,
    // while beginDate falls back to the table's first time so the header always shows a range.
    if (lr.getBegin() != 0) {
      lr.addParameter("beginClause","and time > "+lr.getBegin());
      lr.addParameter("beginDate", reportSdf.format(new Date(lr.getBegin())));
    } else {
      lr.addParameter("beginDate", reportSdf.format(new Date(lr.getFirstTime())));
    }
    // Same rule for the end bound, falling back to the table's last time.
    if (lr.getEnd() != 0) {
      lr.addParameter("endClause","and time < "+lr.getEnd());
      lr.addParameter("endDate", reportSdf.format(new Date(lr.getEnd())));
    } else {
      lr.addParameter("endDate", reportSdf.format(new Date(lr.getLastTime())));
    }
        
    if (!lr.html && !lr.pdf && !lr.xml && !lr.xls && !lr.csv) {
      lr.pdf = true;
    }
    
    boolean done = false;

    // Log report: the period is applied to chart elements 0 and 1 in the Main_Group footer, and a
    // second compiled report is passed in as the pie subreport.
    if (lr.operation == REPORT_LOG) {

      lr.readJasperReport("MainLog.jasper");
      lr.addParameter("TimePeriod",lr.period);          
      lr.setupPeriod("Main_Group", false, 0);
      lr.setupPeriod("Main_Group", false, 1);
      // The filter leaves out names under mgmt/ and the ejbCreate()/ejbRemove() methods.
      lr.addParameter("otherClause"," and NAME not like 'mgmt/%' and METHOD not in ('ejbCreate()', 'ejbRemove()')");
      JasperReport pie = lr.getJasperReport("LogPie.jasper");
      lr.addParameter("PieSubreport", pie);
      if (lr.chart != null) {
        lr.addParameter("ChartType",lr.chart);
      } else {
        lr.addParameter("ChartType","bar");     
      }
      // Connection-based fill needs conn set; processReport throws when it is null.
      lr.connect();
      lr.processReport();
      done = true;
      if (lr.outputFile == null) {
        lr.outputFile = "log";
      }

    } else if (lr.operation == REPORT_EJB) {
      
      lr.readJasperReport("LogEjb.jasper");
      lr.connect();
      lr.addParameter("otherClause"," and NAME not like 'mgmt/%' and METHOD not in ('ejbCreate()', 'ejbRemove()')");
      lr.processReport();
      done = true;
      if (lr.outputFile == null) {
        lr.outputFile = "ejb";
      }
      

    } else if (lr.operation == REPORT_STAT) {
              
      // Stat report is filled from this object; list and statMethod run first, then
      // setType(BEAN_STAT) sends next and getFieldValue to the bean walkers.
      lr.readJasperReport("Stats.jasper");
      lr.list();
      lr.statMethod();
      lr.addParameter("LogTable",lr.getTable());
      lr.addParameter("JMXNAME",lr.getJmxName());
      lr.addParameter("verbose",new Boolean(lr.verbose));
      lr.setType(BEAN_STAT);
      lr.processReport(lr);
      done = true;
      if (lr.outputFile == null) {
        lr.outputFile = "stats";
      }
      
    } else if (lr.operation == REPORT_RSC) {
      
      // Resource report is filled from this object in RESOURCES_STAT mode, so rows come from the
      // rscMap walk.
      lr.readJasperReport("Rsc.jasper");
      lr.statResource();
      lr.addParameter("LogTable",lr.getTable());
      lr.addParameter("JMXNAME",lr.getJmxName());
      lr.addParameter("verbose",new Boolean(lr.verbose));
      if (lr.chart != null) {
        lr.addParameter("ChartType",lr.chart);
      } else {
        lr.addParameter("ChartType","pie");     
      }
      lr.setType(RESOURCES_STAT);
      lr.processReport(lr);
      done = true;
      if (lr.outputFile == null) {
        lr.outputFile = "resources";
      }

    } else if (lr.operation == REPORT_BEAN && lr.beanName != null) {

      lr.readJasperReport("LogBean.jasper");
      lr.statMethod();
      lr.addParameter("TimePeriod",lr.period);          
      // For these reports the chart sits in the METHOD_Group header, element 0.
      lr.setupPeriod("METHOD_Group", true, 0);
      lr.addParameter("LogTable",lr.getTable());
      lr.addParameter("JMXNAME",lr.getJmxName());
      lr.addParameter("verbose",new Boolean(lr.verbose));
      lr.addParameter("nameClause",lr.beanName);
      lr.addParameter("otherClause","and method not in ('ejbCreate()', 'ejbRemove()')");
      lr.processReport();
      done = true;
      if (lr.outputFile == null) {
        lr.outputFile = "bean";
      }

      
    } else if (lr.operation == REPORT_RSC2 && lr.beanName != null) {

      lr.readJasperReport("LogRsc.jasper");
      lr.statMethod();
      lr.addParameter("TimePeriod",lr.period);          
      lr.setupPeriod("METHOD_Group", true, 0);
      lr.addParameter("LogTable",lr.getTable());
      lr.addParameter("JMXNAME",lr.getJmxName());
      lr.addParameter("verbose",new Boolean(lr.verbose));
      lr.addParameter("nameClause",lr.beanName);
      // Keeps only connection-grant events and events whose name starts with destination.
      lr.addParameter("otherClause","and (EVENT_NAME in ('jdbc-connection-granted', 'connection-granted') or EVENT_NAME like 'destination%')");

      lr.processReport();
      done = true;
      if (lr.outputFile == null) {
        lr.outputFile = "rsc";
      }
      
    }
    
    // Each chosen format writes its own file from the same base name: "-f out -pdf -csv" gives
    // out.pdf and out.csv, while "-f out.pdf -html" gives out.pdf.html.
    if (done) {
      if (lr.html) {
        String s = lr.outputFile;
        if (! s.endsWith(".html")) {
          s += ".html";
        }
        lr.generateHtml(s);
        System.out.println("Report "+s+" generated.");
      }
      if (lr.pdf) {
        String s = lr.outputFile;
        if (! s.endsWith(".pdf")) {
          s += ".pdf";
        }
        lr.generatePdf(s);
        System.out.println("Report "+s+" generated.");
      }
      if (lr.xml) {
        String s = lr.outputFile;
        if (! s.endsWith(".xml")) {
          s += ".xml";
        }
        lr.generateXml(s);
        System.out.println("Report "+s+" generated.");
      }
      if (lr.xls) {
        String s = lr.outputFile;
        if (! s.endsWith(".xls")) {
          s += ".xls";
        }
        lr.generateXls(s);
        System.out.println("Report "+s+" generated.");
      }
      if (lr.csv) {
        String s = lr.outputFile;
        if (! s.endsWith(".csv")) {
          s += ".csv";
        }
        lr.generateCsv(s);
        System.out.println("Report "+s+" generated.");
      }
    }
    
    // Runs whether or not a report was produced.
    lr.disconnect();
  }

  public void setType(int i) {
    statType = i;
  }
  
  /**
   * Clears both cursors so the next fill starts from the first bean or resource type; rscMap2,
   * rscMap3 and the aggregates are reassigned on the first advance.
   */
  public void reset() {
    jit = null;
    jkey = null;
    jResIdx = 0;
    jResMax = 0;
    jExeIdx = 0;
    jExeMax = 0;

    rscIt1 = null;
    rscIt2 = null;
    rscIt3 = null;
    rscMapKey = null;
    rscMap2Key = null;
    rscMap3Key = null;
    
  }
  
  /**
   * Any statType other than BEAN_STAT is served from the resource walk.
   */
  public Object getFieldValue(JRField field)
    throws JRException {

    if (statType == BEAN_STAT) {
      return getFieldValueBean(field);
    } else {
      return getFieldValueResources(field);
    }
    
  }
  
  public boolean next()
    throws JRException {

    if (statType == BEAN_STAT) {
      return nextBean();
    } else {
      return nextResources();
    }
    
  }

  /**
   * The entry for jkey is an Object[]: slot 0 method names, slot 1 per-method int[] results, slots
   * 2 to 5 per-method Long[] of call start times, start sequences, end times and end sequences,
   * slot 6 per-method Boolean[] call errors.
   */
  public Object getFieldValueBean(JRField field)
    throws JRException {

    Object[] o = (Object[]) map.get(jkey);
    String[] tab = (String[]) o[0];
    Object[] res = (Object[]) o[1];
    Object[] startTime = (Object[]) o[2];
    Object[] startSeq = (Object[]) o[3];
    Object[] endTime = (Object[]) o[4];
    Object[] endSeq = (Object[]) o[5];   
    Object[] err = (Object[]) o[6];
    
    int i = jResIdx;
    Long[] t0 = null;
    Long[] s0 = null;
    Long[] t1 = null;
    Long[] s1 = null;
    int[] result = null;
    if (startTime != null) {
      t0 = (Long[]) startTime[i]; 
    }
    if (startSeq != null) {
      s0 = (Long[]) startSeq[i]; 
    }
    if (endTime != null) {
      t1 = (Long[]) endTime[i]; 
    }
    if (endSeq != null) {
      s1 = (Long[]) endSeq[i]; 
    }
    if (res != null) {
      result = (int[]) res[i];
    }

    String name = tab[i];
    String displayName = name;
    int idx;
    if (! showParams && (idx = name.indexOf('(')) > 0) {
      displayName = name.substring(0,idx);
    }
    // A method without a result array reports zeros for every numeric field.
    if (result == null) {
      result = new int[5];
    }
    // The first three result values are divided by 1000.0, so a stored 2500 becomes 2.5.
    double rd[] = new double[3];
    rd[0] = result[0] / 1000.0;
    rd[1] = result[1] / 1000.0;
    rd[2] = result[2] / 1000.0;

    // firstCall and lastCall take the first and last start times of the method, so for [100, 250,
    // 400] they give 100 and 400.
    Long[] t2 = null;
    if (startTime != null && startTime[i] != null && ((Long[]) startTime[i]).length > 0) {
      t2 = (Long[]) startTime[i];
    }
    Boolean[] e1 = null;
    if (err != null && err[i] != null && ((Boolean[]) err[i]).length > 0) {
      e1 = (Boolean[]) err[i];
    }
    if ("ejb".equals(field.getName())) {
      return jkey;
    } else if ("method".equals(field.getName())) {
      return name;
    } else if ("nbr".equals(field.getName())) {
      return new Integer((result == null)? 0:result[3]);
    } else if ("min".equals(field.getName())) {
      return new Double(rd[0]);
    } else if ("max".equals(field.getName())) {
      return new Double(rd[1]);
    } else if ("average".equals(field.getName())) {
      return new Double(rd[2]);
    } else if ("error".equals(field.getName())) {
      return new Integer((result == null)? 0:result[4]);
    } else if ("firstCall".equals(field.getName())) {
      return (t2 == null)? null: t2[0];
    } else if ("lastCall".equals(field.getName())) {
      return (t2 == null)? null: t2[t2.length - 1];
    } else if ("stime".equals(field.getName())) {
      return (t0 == null)? null: t0[jExeIdx];
    } else if ("sseq".equals(field.getName())) {
      return (s0 == null)? null: s0[jExeIdx];
    } else if ("etime".equals(field.getName())) {
      return (t1 == null)? null: t1[jExeIdx];
    } else if ("eseq".equals(field.getName())) {
      return (s1 == null)? null: s1[jExeIdx];
    } else if ("duration".equals(field.getName())) {
      if (t0 == null || t1 == null) {
        return null;
      }
      return new Long(t1[jExeIdx].longValue() - t0[jExeIdx].longValue());
    } else if ("exerror".equals(field.getName())) {
      return (e1 == null)? null: e1[jExeIdx];
    }

    // Unknown field names yield null.
    return null;
    
  }
  
  /**
   * Advances in three levels, tried in order: the next call of the current method (verbose only),
   * the next accepted method of the current bean, then the next accepted bean.
   */
  public boolean nextBean()
    throws JRException {

    // Created lazily so that reset, by nulling it, makes the next fill start from the first bean.
    if (jit == null) {
      jit = map.keySet().iterator();
    }
    
    // In verbose mode each call is a row: with jExeMax 3 the rows use jExeIdx 0, 1 and 2 before
    // moving on to the next method.
    if (verbose && jExeIdx < jExeMax - 1) {
      jExeIdx++;
      return true;
    }
    
    // Skips methods rejected by accept; if none is left, jResIdx is set to jResMax so this branch
    // is not taken again and next moves on to the following bean.
    if (jResIdx < jResMax - 1) {
      jResIdx++;
      while (!accept(jResIdx) && jResIdx < jResMax - 1) {
        jResIdx++;
      }
      if (!accept(jResIdx)) {
        jResIdx = jResMax;
        return next();
      }

      Object[] o = (Object[]) map.get(jkey);
      Object[] startTime = (Object[]) o[2];

      // As in the first-method branch below, startTime may be null.
      Long[] t0 = null;
      if (startTime != null) {
        t0 = (Long[]) startTime[jResIdx];
      }
      // Each new method starts at its first call, with jExeMax taken from its start-time count.
      jExeIdx = 0;
      jExeMax = (t0 != null)? t0.length:0;

      return true;
    }
    
    // Skips bean names rejected by accept; if the keys run out on a rejected name, the data source
    // ends.
    if (jit.hasNext()) {
      jkey = (String) jit.next();
      while (!accept(jkey) && jit.hasNext()) {
        jkey = (String) jit.next();
      }
      if (!accept(jkey)) {
        return false;
      }

      Object[] o = (Object[]) map.get(jkey);
      String[] tab = (String[]) o[0];
      
      // A bean with no methods is skipped and the next bean is tried.
      if (tab == null || tab.length == 0) {
        return next();
      }
      
      // Picks the first accepted method of the new bean, falling through to the next bean when
      // none qualifies.
      jResIdx = 0;
      jResMax = tab.length;
      while (!accept(jResIdx) && jResIdx < jResMax - 1) {
        jResIdx++;
      }
      if (!accept(jResIdx)) {
        jResIdx = jResMax;
        return next();
      }

      Object[] startTime = (Object[]) o[2];

      Long[] t0 = null;
      if (startTime != null) {
        t0 = (Long[]) startTime[jResIdx];
      }
      jExeIdx = 0;
      jExeMax = (t0 != null)? t0.length:0;

      return true;
    }

    return false;
    
  }

  /**
   * With showAll every method is listed; otherwise only methods that have a non-empty result
   * array.
   */
  private boolean accept(int idx) {
    if (showAll) {
      return true;
    }
    Object[] o = (Object[]) map.get(jkey);
    Object[] res = (Object[]) o[1];

    if (res == null) {
      return false;
    }
    
    int[] result = (int[]) res[idx];

    if (result == null || result.length == 0) {
      return false;
    }

    return true;
  }
  
  /**
   * Bean names under mgmt/, jwt/ or dataEngine/ and the UserTransaction name are left out of the
   * stat report.
   */
  private boolean accept(String beanName) {
    if (beanName.startsWith("mgmt/") ||
        beanName.startsWith("jwt/") || 
        beanName.startsWith("dataEngine/") || 
        beanName.equals("UserTransaction") ) {
      return false;
    }
    return true;
  }
  
  /**
   * rscMap3 maps an id to long[] holding start time, start sequence, end time and end sequence.
   * Summary fields come from the computeRsc aggregates; per-entry fields read rscMap3Key, which is
   * null on the first row of each name, so those fields are null there.
   */
  public Object getFieldValueResources(JRField field)
    throws JRException {

    long[] lb = null;
    if (rscMap3 != null && rscMap3Key != null) {
      lb = (long[]) rscMap3.get(rscMap3Key);
    }

    if ("rsctype".equals(field.getName())) {
      return rscMapKey;
    } else if ("jndiname".equals(field.getName())) {
      return rscMap2Key;
    } else if ("nbr".equals(field.getName())) {
      // nbr is the number of entries recorded under the current name.
      return new Integer(rscMap3.size());
    } else if ("min".equals(field.getName())) {
      return new Double(minRsc / 1000L);
    } else if ("max".equals(field.getName())) {
      return new Double(maxRsc / 1000L);
    } else if ("average".equals(field.getName())) {
      // avrgRsc is divided by 1000 here, like min and max.
      return new Double(avrgRsc / 1000);
    } else if ("firstCall".equals(field.getName())) {
      return new Long(firstUseRsc);
    } else if ("lastCall".equals(field.getName())) {
      return new Long(lastUseRsc);
    } else if ("stime".equals(field.getName())) {
      return (lb == null)? null: new Long(lb[0]);
    } else if ("sseq".equals(field.getName())) {
      return (lb == null)? null: new Long(lb[1]);
    } else if ("etime".equals(field.getName())) {
      return (lb == null)? null: new Long(lb[2]);
    } else if ("eseq".equals(field.getName())) {
      return (lb == null)? null: new Long(lb[3]);
    } else if ("duration".equals(field.getName())) {
      // An end time of 0 means the entry has no end, as computeRsc also treats it, so no duration
      // is given.
      if (lb == null || lb[2] == 0) {
        return null;
      }
      return new Long(lb[2] - lb[0]);
    }
    
    return null;
  }
  
  /**
   * The first row of each name is a summary row with rscMap3Key null; in verbose mode its entries
   * follow as rows, then the next name of the same type, then the next type.
   */
  public boolean nextResources()
    throws JRException {

    if (rscIt1 == null) {
      rscIt1 = rscMap.keySet().iterator();
    }
    
    // Entry rows exist only in verbose mode; otherwise rscIt3 is created but never read.
    if (verbose && rscIt3 != null && rscIt3.hasNext()) {
      rscMap3Key = (String) rscIt3.next();
      return true;
    }
    
    // Moving to another name recomputes the aggregates and restarts the entry iterator.
    if (rscIt2 != null && rscIt2.hasNext()) {

      if (rscIt2.hasNext()) {

        rscMap2Key = (String) rscIt2.next();
        rscMap3 = (Map) rscMap2.get(rscMap2Key);
        computeRsc();
        rscIt3 = rscMap3.keySet().iterator();
        rscMap3Key = null;
        return true;
      } else {
        return nextResources();
      }
    }
    
    // Types whose inner map is empty are skipped; false once every type has been visited.
    if (rscIt1.hasNext()) {

      while (rscIt1.hasNext()) {
        rscMapKey = (String) rscIt1.next();
        rscMap2 = (Map) rscMap.get(rscMapKey);
        rscIt2 = rscMap2.keySet().iterator();
        if (rscIt2.hasNext()) {
          rscMap2Key = (String) rscIt2.next();
          rscMap3 = (Map) rscMap2.get(rscMap2Key);
          computeRsc();
          rscIt3 = rscMap3.keySet().iterator();
          rscMap3Key = null;
          return true;
        }          
      }
      return false;
      
    } else {
      return false;
    }
    
  }

  /**
   * First and last use come from the start times of all entries, while min, max and average come
   * only from entries with a non-zero end time. Example: entries starting at 1000, 2000 and 1500
   * with ends 1300, 0 and 1600 give first 1000, last 2000, durations 300 and 100, so min 100, max
   * 300, average 200.
   */
  private void computeRsc() {
    firstUseRsc = Long.MAX_VALUE;
    lastUseRsc = 0;
    minRsc = Long.MAX_VALUE;
    maxRsc = 0;
    avrgRsc = 0;
    long total = 0L;
    long nbTotal = 0L;
    
    Iterator it3 = rscMap3.keySet().iterator();
    while (it3.hasNext()) {
      String oid = (String) it3.next();
      long[] lb = (long[]) rscMap3.get(oid);
      if (lb[0] < firstUseRsc) {
        firstUseRsc = lb[0];
      }
      if (lb[0] > lastUseRsc) {
        lastUseRsc = lb[0];
      }
      if (lb[2] != 0) {
        long t = lb[2] - lb[0];
        if (t < minRsc) {
          minRsc = t;
        }
        if (t > maxRsc) {
          maxRsc = t;
        }
        total += t;
        nbTotal++;        
      }
    }
    if (nbTotal > 0) {
      avrgRsc = total / nbTotal;
    }
    // Sentinels are turned back into 0 when no entry qualified, so an empty or all-open name
    // reports 0 rather than Long.MAX_VALUE.
    if (minRsc == Long.MAX_VALUE) {
      minRsc = 0L;
    }
    if (firstUseRsc == Long.MAX_VALUE) {
      firstUseRsc = 0L;
    }
    
  }
  
  /**
   * Scans the arguments again after LogSearch has read its own; each option that takes a value
   * consumes the next argument only when one follows, so a trailing option without a value is
   * ignored.
   */
  public void getOpts(String[] args) {

    super.getOpts(args);

    for (int i = 0; i < args.length; i++) {
      
      // Splits at the first '=': "a=b=c" gives label a and value "b=c"; text without '=' is
      // dropped.
      if ("-Par".equals(args[i]) && i < args.length - 1) {
        String s = args[++i];
        int idx = s.indexOf('=');
        if (idx != -1) {
          addParameter(s.substring(0,idx),s.substring(idx + 1));
        }
        
      } else if ("-Report".equals(args[i]) && i < args.length - 1) {
        try {
          // Compiles the jrxml file right away into jasperReport; a failure prints the message and
          // sets exit so main stops.
          setReport(args[++i]);
        } catch (Exception e) {
          System.err.println("Report: "+e.getMessage());
          exit = true;
        }
        
      } else if ("-f".equals(args[i]) && i < args.length - 1) {
        outputFile = args[++i];
        
      } else if ("-name".equals(args[i]) && i < args.length - 1) {
        beanName = args[++i];
        
      } else if ("-period".equals(args[i]) && i < args.length - 1) {
        period = args[++i];
        
      } else if ("-chart".equals(args[i]) && i < args.length - 1) {
        chart = args[++i];
        
      } else if ("-pdf".equals(args[i])) {
        pdf = true;
        
      } else if ("-html".equals(args[i])) {
        html = true;
        
      } else if ("-xls".equals(args[i])) {
        xls = true;
        
      } else if ("-xml".equals(args[i])) {
        xml = true;
        
      } else if ("-csv".equals(args[i])) {
        csv = true;
        
      } else if ("-R".equals(args[i]) && i < args.length - 1) {
        // Matched without case; an unknown report name leaves operation unchanged.
        String s = args[++i];
        if ("log".equalsIgnoreCase(s)) {
          operation = REPORT_LOG;
          
        } else if ("ejb".equalsIgnoreCase(s)) {
          operation = REPORT_EJB;

        } else if ("stat".equalsIgnoreCase(s)) {
          operation = REPORT_STAT;
          
        } else if ("resource".equalsIgnoreCase(s)) {
          operation = REPORT_RSC;
          
        } else if ("rsc".equalsIgnoreCase(s)) {
          operation = REPORT_RSC2;
          
        } else if ("bean".equalsIgnoreCase(s)) {
          operation = REPORT_BEAN;
          
        }
        
      }

    }
      
  }

  void syntax() {
    System.err.println("usage: LogReport [OPTIONS]");
    System.err.println("\t[-R < log | ejb | stat | resource | bean | rsc >] report type");
    System.err.println("\t[-name <name>] bean/resource name (with -R bean|rsc)");
    System.err.println("\t[-url <Zenvizo_URL>] Zenvizo Server URL (default rmi://localhost:1099)");
    System.err.println("\t[-u <Zenvizo_User>]");
    System.err.println("\t[-p <Zenvizo_Password>]");
    System.err.println("\t[-n <log_jmx_name>] Zenvizo JdbcLog JMX name");
    System.err.println("\t[-v] verbose");
    System.err.println("\t[-a] all");
    System.err.println("\t[-s <yyyyMMddHHmmss | yyyyMMdd >] start time");
    System.err.println("\t[-e <yyyyMMddHHmmss | yyyyMMdd >] end time");
    
    System.err.println("\t[-Par <label=value>] setup extra params");
    System.err.println("\t[-Report <report>] compile jrxml file");

    System.err.println("\t[-f <output_file>] output file name");
    System.err.println("\t[-period < Month | Week | Day | Hour | Minute | Second >]");
     
    System.err.println("\t[-chart < bar | line | pie >] (with -R log | resource)");

    System.err.println("\t[-pdf]");
    System.err.println("\t[-html]");
    System.err.println("\t[-xml]");
    System.err.println("\t[-xls]");
    System.err.println("\t[-csv]");
  }

  /**
   * A later value for the same label replaces the earlier one, so parameters that main adds after
   * getOpts, such as ChartType, override -Par values of that name.
   */
  public void addParameter(String label, Object val) {
    if (parameters == null) {
      parameters = new HashMap();
    }
    parameters.put(label, val);
  }

  /**
   * For every group named groupName, takes its header or footer band, casts element elementIdx to
   * a chart and its dataset to a time series, and sets the period class. Any failure there, such
   * as a missing band, a short element array or another chart type, is printed and the report is
   * left as it was.
   */
  public void setupPeriod(String groupName, boolean header, int elementIdx) {
    try {
      JRGroup[] jrg = jasperReport.getGroups();
      for (int i = 0; jrg != null && i < jrg.length; i++) {
        if (groupName.equals(jrg[i].getName())) {
          JRBand band = (header)?jrg[i].getGroupHeader():jrg[i].getGroupFooter();
          JRElement[] jre = band.getElements();
          JRChartDataset cds = ((JRBaseChart) jre[elementIdx]).getDataset();

          if ("Month".equals(period)) {
            ((JRBaseTimeSeriesDataset) cds).setTimePeriod(Month.class);
          } else if ("Week".equals(period)) {
            ((JRBaseTimeSeriesDataset) cds).setTimePeriod(Week.class);
          } else if ("Day".equals(period)) {
            ((JRBaseTimeSeriesDataset) cds).setTimePeriod(Day.class);
          } else if ("Hour".equals(period)) {
            ((JRBaseTimeSeriesDataset) cds).setTimePeriod(Hour.class);
          } else if ("Minute".equals(period)) {
            ((JRBaseTimeSeriesDataset) cds).setTimePeriod(Minute.class);
          } else if ("Second".equals(period)) {
            ((JRBaseTimeSeriesDataset) cds).setTimePeriod(Second.class);
          }
        }
        
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    
  }

  /**
   * Returns the TIME of the first row the query yields, fetching at most one row; an empty table
   * or an SQLException gives 0.
   */
  public long getFirstTime() {
    long res = 0L;

    try {
      connect();
      Statement stmt = conn.createStatement();
      stmt.setMaxRows(1);
      
      ResultSet rs = stmt.executeQuery("select TIME from " + table);
      if (rs.next()) {
        res = rs.getLong(1);
      }
      rs.close();
      stmt.close();
    } catch (SQLException e) {
    }

    return res;
  }

  /**
   * Sorts by TIME descending and takes one row; an empty table or an SQLException gives the
   * current time.
   */
  public long getLastTime() {
    long res = System.currentTimeMillis();

    try {
      connect();
      Statement stmt = conn.createStatement();
      stmt.setMaxRows(1);
      
      ResultSet rs = stmt.executeQuery("select TIME from " + table + " ORDER by TIME DESC");
      if (rs.next()) {
        res = rs.getLong(1);
      }
      rs.close();
      stmt.close();
    } catch (SQLException e) {
    }

    return res;
  }

  public String getPeriod() {
    return period;
  }

  public void setPeriod(String s) {
    period = s;
  }

  public String getChart() {
    return chart;
  }

  public void setChart(String s) {
    chart = s;
  }
  
  public void setParameters(Map p) {
    parameters = p;
  }
  
  /**
   * Lets a caller supply its own connection so processReport() can run without connect.
   */
  public void setConnection(Connection c) {
    conn = c;
  }
  
  public void setJasperReport(JasperReport jr) {
    jasperReport = jr;
  }

  /**
   * Loads a serialized compiled report from the zenvizo/tools/resources class resources and makes
   * it the current template.
   */
  public void readJasperReport(String fileName)
    throws Exception {
    byte[] buff = FileContent.getResourceContent("zenvizo/tools/resources", fileName, null);
    jasperReport = (JasperReport) Serialization.getBufferedObject(buff);
  }
  
  /**
   * Reads a serialized compiled report from a file path instead of the class resources.
   */
  public void setJasperReport(String fileName)
    throws Exception {
    jasperReport = (JasperReport) Serialization.readObject(fileName);
  }
  
  public void setJasperReport(byte[] buff)
    throws Exception {
    jasperReport = (JasperReport) Serialization.getBufferedObject(buff);
  }

  /**
   * Compiles a jrxml file in memory; nothing is written to disk.
   */
  public void setReport(String fileName)
    throws Exception {
    jasperReport = JasperCompileManager.compileReport(fileName);
  }

  public JasperReport getJasperReport() {
    return jasperReport;
  }
  
  /**
   * Returns a report from the class resources without replacing the current template; main uses it
   * for the pie subreport.
   */
  public JasperReport getJasperReport(String name)
    throws Exception {
    byte[] buff = null;
    buff = FileContent.getResourceContent("zenvizo/tools/resources", name, null);
    return (JasperReport) Serialization.getBufferedObject(buff);
  }
  
  public JasperReport getJasperReport(byte[] buff)
    throws Exception {
    return (JasperReport) Serialization.getBufferedObject(buff);
  }

  public void compileReport(String fileName)
    throws Exception {
    // in:  LogEjb.jrxml
    // out: LogEjb.jasper
    JasperCompileManager.compileReportToFile(fileName);
  }

  /**
   * Falls back to the LogEjb.jasper resource when no template is set, and needs conn; the filled
   * result replaces jasperPrint.
   */
  public void processReport()
    throws Exception {
    if (jasperReport == null) {
      byte[] buff = FileContent.getResourceContent("zenvizo/tools/resources", "LogEjb.jasper", null);
      jasperReport = (JasperReport) Serialization.getBufferedObject(buff);
    }
    if (jasperReport == null) {
      throw new Exception("JasperReport is null...");
    }
    if (conn == null) {
      throw new Exception("Connection is null...");
    }
    jasperPrint = JasperFillManager.fillReport(jasperReport, parameters, conn);
  }

  /**
   * Fills from a data source, so no connection is needed; main passes this object after setType.
   */
  public void processReport(JRDataSource dataSource)
    throws Exception {
    if (jasperReport == null) {
      byte[] buff = FileContent.getResourceContent("zenvizo/tools/resources", "LogEjb.jasper", null);
      jasperReport = (JasperReport) Serialization.getBufferedObject(buff);
    }
    if (jasperReport == null) {
      throw new Exception("JasperReport is null...");
    }
    jasperPrint = JasperFillManager.fillReport(jasperReport, parameters, dataSource);
  }
  
  public void generateHtml(String fileName)
    throws Exception {
    JasperExportManager.exportReportToHtmlFile(jasperPrint, fileName);
  }

  public void generatePdf(String fileName)
    throws Exception {
    JasperExportManager.exportReportToPdfFile(jasperPrint, fileName);
  }

  /**
   * Returns the PDF in memory instead of writing a file.
   */
  public byte[] generatePdf()
    throws Exception {
    return JasperExportManager.exportReportToPdf(jasperPrint);
  }

  public void generateXml(String fileName)
    throws Exception {
    // The false argument keeps images out of the XML instead of embedding them.
    JasperExportManager.exportReportToXmlFile(jasperPrint, fileName, false);
  }

  public void generateXls(String fileName)
    throws Exception {
    
    File destFile = new File(fileName);
     
    JRXlsExporter exporter = new JRXlsExporter();
    
    exporter.setParameter(JRExporterParameter.JASPER_PRINT, jasperPrint);
    exporter.setParameter(JRExporterParameter.OUTPUT_FILE_NAME, destFile.toString());
    // With one page per sheet off, all report pages go onto a single sheet.
    exporter.setParameter(JRXlsExporterParameter.IS_ONE_PAGE_PER_SHEET, Boolean.FALSE);
     
    exporter.exportReport();
  }

  public void generateCsv(String fileName)
    throws Exception {
    
    File destFile = new File(fileName);
     
    JRCsvExporter exporter = new JRCsvExporter();
    
    exporter.setParameter(JRExporterParameter.JASPER_PRINT, jasperPrint);
    exporter.setParameter(JRExporterParameter.OUTPUT_FILE_NAME, destFile.toString());
     
    exporter.exportReport();
  }
  
}
