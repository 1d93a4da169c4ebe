/*
 * Builds execution-time and execution-count graphs of process runs from the command line, reading
 * runs either from a SQL database reached through SqlLess or from a data file. main parses the
 * arguments into the inherited Statistics settings and works out the output file, then calls the
 * generate...Stats method(s) matching the -o operation. For "both", the two stats are computed
 * first and their images are then joined into one JPEG. In GUI mode nothing is written and
 * displayChart shows the stats just computed, so it must run after them.
 */
package zenvizo.util;

import java.awt.image.BufferedImage;
import java.io.File;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import javax.imageio.ImageIO;
import javax.swing.UIManager;

import zenvizo.superviser.Statistics;
import zenvizo.tools.SqlLess;
import zenvizo.ui.JBPrefs;
import zenvizo.ui.util.UIFactory;

/**
 * Process statistics generator
 * Generate execution time and/or execution count graph(s)
 * From process executions in a SQL database
 *
 */
@ClassVersion(date = {"04/03/2015", "11/03/2015"},
        reason = {"new", "splited in superviser.DisplayStats + server.ComputeStats"})
public class ProcessStats extends Statistics {

    /**
     * Generate statistics image
     *
     * @param args command line params
     * @throws Exception if any exception
     */
    public static void main(String[] args) throws Exception {
        // With no arguments, only the usage text is printed; no database or file is touched.
        if (args.length == 0) {
            usage();
            return;
        }
        ProcessStats processStats = new ProcessStats();
        String filename = null;
        // -start and -end take twelve digits (year, month, day, hour, minute); a malformed value
        // throws a ParseException out of main.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm");
        String inputfile = null;
        boolean gui = false;
        boolean generateData = false;
        ArrayList<String> sqlParams = new ArrayList<String>();
        // A value option is recognized only when another argument follows it, and ++i consumes
        // that argument. Unknown arguments are skipped silently.
        for (int i = 0; i < args.length; i++) {
            if (args[i].startsWith("db:")) {
                // The prefix is stripped and the rest goes to SqlLess as one option, so "db:-ds
                // db:jdbc/bpm" yields "-ds", "jdbc/bpm".
                sqlParams.add(args[i].substring(3));
            } else if ("-o".equals(args[i]) && i < args.length - 1) {
                processStats.setOperation(args[++i]);
            } else if ("-process".equals(args[i]) && i < args.length - 1) {
                processStats.setProcessName(args[++i]);
            } else if ("-filter".equals(args[i]) && i < args.length - 1) {
                // Every dash becomes a pipe, so "proc1-proc2" is stored as "proc1|proc2".
                processStats.setProcessFilter(args[++i].replace('-', '|'));
            } else if ("-start".equals(args[i]) && i < args.length - 1) {
                processStats.setStartTime(sdf.parse(args[++i]).getTime());
            } else if ("-end".equals(args[i]) && i < args.length - 1) {
                processStats.setEndTime(sdf.parse(args[++i]).getTime());
            } else if ("-status".equals(args[i]) && i < args.length - 1) {
                processStats.setStatus(Integer.parseInt(args[++i]));
            } else if ("-statusContent".equals(args[i]) && i < args.length - 1) {
                processStats.setStatusContent(args[++i]);
            } else if ("-output".equals(args[i]) && i < args.length - 1) {
                filename = args[++i];
            } else if ("-input".equals(args[i]) && i < args.length - 1) {
                inputfile = args[++i];
            } else if ("-go".equals(args[i])) {
                processStats.setGraphOnly(true);
            } else if ("-data".equals(args[i])) {
                generateData = true;
            } else if ("-width".equals(args[i]) && i < args.length - 1) {
                processStats.setWidth(Integer.parseInt(args[++i]));
            } else if ("-height".equals(args[i]) && i < args.length - 1) {
                // Sets both graph heights. Arguments are read in order, so a later -heightT or
                // -heightC overrides one of them.
                processStats.setTimeHeight(Integer.parseInt(args[++i]));
                processStats.setCountHeight(processStats.getTimeHeight());
            } else if ("-heightT".equals(args[i]) && i < args.length - 1) {
                processStats.setTimeHeight(Integer.parseInt(args[++i]));
            } else if ("-heightC".equals(args[i]) && i < args.length - 1) {
                processStats.setCountHeight(Integer.parseInt(args[++i]));
            } else if ("-offset".equals(args[i]) && i < args.length - 1) {
                processStats.setJoinImageOffset(Integer.parseInt(args[++i]));
            } else if ("-pheight".equals(args[i]) && i < args.length - 1) {
                processStats.setProcessHeight(Integer.parseInt(args[++i]));
            } else if ("-debug".equals(args[i])) {
                processStats.setDebug(true);
            } else if ("-gui".equals(args[i])) {
                gui = true;
            } else if ("-?".equals(args[i])) {
                usage();
                return;
            }
        }

        Connection conn = null;
        // The default name is the process name, or "server_stats" when none was given, with ".txt"
        // in data mode and ".jpg" otherwise.
        if (filename == null) {
            String n = processStats.getProcessName();
            if (n == null) {
                n = "server_stats";
            }
            if (generateData) {
                filename = n + ".txt";
            } else {
                filename = n + ".jpg";
            }
        }
        File out = null;
        // In GUI mode out stays null, so the generate methods receive no output file.
        if (!gui) {
            // Outside data mode, a name such as "report" becomes "report.jpg"; in data mode the
            // name is kept as given.
            if (!generateData && !filename.toLowerCase().endsWith(".jpg")) {
                filename += ".jpg";
            }
            out = new File(filename);
        }

        if (inputfile == null) {
            // With no db: parameters, the jdbc/bpm data source is used.
            if (sqlParams.size() == 0) {
                sqlParams.add("-ds");
                sqlParams.add("jdbc/bpm");
            }

            SqlLess sql = new SqlLess();
            sql.getOpts(sqlParams.toArray(new String[sqlParams.size()]));
            conn = sql.getConnection();
            long t0 = System.currentTimeMillis();
            // An operation other than time, count or both generates nothing, but the timing
            // message or chart below still runs.
            if ("time".equals(processStats.getOperation())) {
                processStats.generateExecTimeStats(conn, out);
            } else if ("count".equals(processStats.getOperation())) {
                processStats.generateExecCountStats(conn, out);
            } else if ("both".equals(processStats.getOperation())) {
                // In image mode, both stats are computed without output so that only the joined
                // image below is written to the file.
                if (!generateData) {
                    processStats.generateExecTimeStats(conn, null);
                    processStats.generateExecCountStats(conn, null);
                } else {
                    processStats.generateExecTimeStats(conn, out);
                    processStats.generateExecCountStats(conn, out);
                }
                if (out != null && !generateData) {
                    BufferedImage exec = processStats.generateExecTimeImage();
                    BufferedImage count = processStats.generateExecCountImage();
                    // The time graph goes above the count graph, separated by the -offset value.
                    BufferedImage image = JoinBufferedImage(exec, count, VERTICAL, processStats.getJoinImageOffset());
                    ImageIO.write(image, "jpg", out);
                }
            }
            if (!gui) {
                // out is non-null here because gui is false; the last figure is elapsed
                // milliseconds since t0.
                System.err.println("stats image generated in " + out.getAbsolutePath() + " (" + out.length()
                        + " bytes) in " + (System.currentTimeMillis() - t0));
            } else {
                processStats.displayChart();
            }
        } else {
            File in = new File(inputfile);
            long t0 = System.currentTimeMillis();
            if ("time".equals(processStats.getOperation())) {
                processStats.generateExecTimeStats(in, out);
            } else if ("count".equals(processStats.getOperation())) {
                processStats.generateExecCountStats(in, out);
            } else if ("both".equals(processStats.getOperation())) {
                // For file input, the "both" operation always computes without output and then
                // writes the joined image when out exists.
                processStats.generateExecTimeStats(in, null);
                processStats.generateExecCountStats(in, null);
                if (out != null) {
                    BufferedImage exec = processStats.generateExecTimeImage();
                    BufferedImage count = processStats.generateExecCountImage();
                    BufferedImage image = JoinBufferedImage(exec, count, VERTICAL, processStats.getJoinImageOffset());
                    ImageIO.write(image, "jpg", out);
                }
            }
            if (!gui) {
                // Reports data or image depending on -data, with the file size and the elapsed
                // milliseconds.
                System.err.println("stats " + (generateData ? "data" : "image") + " generated in " + out
                        .getAbsolutePath() + " (" + out.length() + " bytes) in " + (System
                        .currentTimeMillis() - t0));
            } else {
                processStats.displayChart();
            }
        }
    }

    private void displayChart() {
        try {
            // If this look and feel cannot be loaded, the exception is ignored and the current
            // look and feel stays.
            UIManager.setLookAndFeel("de.muntjak.tinylookandfeel.TinyLookAndFeel");
        } catch (Exception e) {
        } // ignore

        // Wraps the panel from createMainPanel, which draws on the stats already computed by main.
        JBPrefs stats = JBPrefs.CreateJBPrefs(null, "Statistics", createMainPanel(), 0, 0, 1);

        // The dialog is centered without a parent window and then made visible.
        UIFactory.CenterDialog(null, stats);
        stats.setVisible(true);
    }


    // Printed to standard error, like the progress messages in main.
    private static void usage() {
        System.err.println("usage:   <-o count|time|both>[-gui]");
        System.err.println("usage:   [-process process_name]<SqlLess param>[-data (generate data file)]");
        System.err.println("         or");
        System.err.println("         <-input data_file>");
        System.err.println();
        System.err.println("options: [-start yyyyMMddHHmm][-end yyyyMMddHHmm]");
        System.err.println("         [-filter proc1[-proc2]]");
        System.err.println("         [-status process_status (int)][-statusContent process_exec_status]");
        System.err.println("         [-output filename][-width n][-height n][-go (graph only)]");
        System.err.println();
        System.err.println("SqlLess params start with 'db:' ie: 'db:-ds db:jdbc/bpm' (default)");
    }
}
