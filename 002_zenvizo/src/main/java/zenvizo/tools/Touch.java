/*
 * Sets the last-modified time of a file or directory, and optionally of everything under it. The
 * time comes from the current clock, a millisecond value or a touch-style date string. main takes
 * the last argument as the target and scans the rest for options. It turns -t into milliseconds
 * according to the length of its text and hands the result to setTime.
 */
package zenvizo.tools;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Touch {

    /**
     * This shared formatter is used only for the verbose message.
     */
    static SimpleDateFormat sdfd = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS");

    public static void main(String args[]) throws Exception {
        String filename = null;
        String date = null;
        long ts = System.currentTimeMillis();
        if (args.length == 0) {
            usage();
            return;
        }
        filename = args[args.length - 1];
        File file = new File(filename);
        boolean recursive = false, verbose = false;
        // The target must exist before any option is read; otherwise main prints a message and
        // stops.
        if (!file.exists()) {
            System.err.println(filename + " : file not found");
            return;
        }
        for (int i = 0; i < args.length - 1; i++) {
            // -t and -ts need a value that is not the final filename, hence the args.length - 2
            // bound. Unrecognised options are skipped silently.
            if ("-t".equals(args[i]) && i < (args.length - 2)) {
                date = args[++i];
            } else if ("-ts".equals(args[i]) && i < (args.length - 2)) {
                ts = Long.parseLong(args[++i]);
            } else if ("-r".equals(args[i])) {
                recursive = true;
            } else if ("-v".equals(args[i])) {
                verbose = true;
            } else if ("-?".equals(args[i])) {
                usage();
                return;
            }
        }
        // -t is applied after the loop, so it overrides -ts whatever their order. A length not
        // handled below leaves ts unchanged, and a ParseException from bad text ends main.
        if (date != null) {
            SimpleDateFormat sdf = null;
            if (date.length() == 4) {
                // MMJJ
                sdf = new SimpleDateFormat("MMdd");
                ts = sdf.parse(date).getTime();
                // Parsing "MMdd" alone gives midnight in the formatter's default year. The year,
                // hour and minute are then copied from the file's current modification time, while
                // seconds stay zero.
                Calendar now = Calendar.getInstance();
                now.setTimeInMillis(file.lastModified());
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(ts);
                cal.set(Calendar.YEAR, now.get(Calendar.YEAR));
                cal.set(Calendar.HOUR_OF_DAY, now.get(Calendar.HOUR_OF_DAY));
                cal.set(Calendar.MINUTE, now.get(Calendar.MINUTE));
                ts = cal.getTimeInMillis();
            } else if (date.length() == 8 || date.length() == 11) {
                // MMJJhhmm[.ss]
                sdf = new SimpleDateFormat(date.length() == 8 ? "MMddHHmm" : "MMddHHmm.ss");
                ts = sdf.parse(date).getTime();
                Calendar now = Calendar.getInstance();
                now.setTimeInMillis(file.lastModified());
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(ts);
                // Only the year comes from the file's current time. Month, day, hour, minute and
                // any seconds come from the text.
                cal.set(Calendar.YEAR, now.get(Calendar.YEAR));
                ts = cal.getTimeInMillis();
            } else if (date.length() == 10 || date.length() == 13) {
                // AAMMJJhhmm[.ss]
                sdf = new SimpleDateFormat(date.length() == 10 ? "yyMMddHHmm" : "yyMMddHHmm.ss");
                // SimpleDateFormat places two-digit years within the 80 years before and the 20
                // years after the moment the formatter was created.
                ts = sdf.parse(date).getTime();
            } else if (date.length() == 12) {
                // [CC]AAMMJJhhmm
                sdf = new SimpleDateFormat("yyyyMMddHHmm");
                ts = sdf.parse(date).getTime();
            } else if (date.length() == 15) {
                // [CC]AAMMJJhhmm.ss
                sdf = new SimpleDateFormat("yyyyMMddHHmm.ss");
                ts = sdf.parse(date).getTime();
            }
        }
        setTime(file, ts, recursive, verbose);
    }

    private static void usage() {
        System.err.println("usage: [-r (recursive)][-v (verbose)][-ts time_in_milli][-t [[CC]AA]MMJJ[hhmm][.ss]] filename");
    }

    public static void setTime(File f, long ts, boolean recursive) {
        setTime(f, ts, recursive, false);
    }

    public static void setTime(File f, long ts, boolean recursive, boolean verbose) {
        // The parent gets ts before its children. Each child then gets the same ts through a
        // depth-first recursive call that carries the same flags.
        f.setLastModified(ts);
        String what = "File";
        if (f.isDirectory()) {
            what = "Directory";
        }
        if (verbose) {
            System.err.println(what + " '" + f.getAbsolutePath() + "' is now " + sdfd.format(new Date(ts)));
        }
        if (recursive && f.isDirectory()) {
            String list[] = f.list();
            for (int i = 0; i < list.length; i++) {
                File x = new File(f, list[i]);
                setTime(x, ts, recursive, verbose);
            }
        }
    }
}
