package zenvizo.util;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.text.SimpleDateFormat;

/**
 ** A class to manage application trace.
 ** <br>Piloted by an additive boolean.
 ** <br><i>This class is used in particular to debug the framework</i>.
 **/
// ============================================================
//                      Class
// ============================================================ 
public class DebugTrace {
    // ============================================================
    //                      Static                 
    // ============================================================
    public static boolean debugOn = true;
    /**
     * Controls only time(); debugOn controls the other output.
     */
    public static boolean timeOn = true;
    static PrintWriter out;
    /**
     * SimpleDateFormat is not thread-safe; every use here is inside a synchronized method.
     */
    static SimpleDateFormat formatter;
    private static String nl = System.getProperty("line.separator");

    static {
        out = new PrintWriter(System.err, true);
        formatter = new SimpleDateFormat("HH:mm:ss:SSS");
    }

    /**
     * Parses the printed stack, skips this method and the other frames of this class, then returns
     * num frames with the leading "at " removed.
     */
    private static String currentMethodFileLine(int num) {
        try {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            PrintStream printStream = new PrintStream(byteStream);
            (new Throwable()).printStackTrace(printStream);
            BufferedReader reader = new BufferedReader(new StringReader(byteStream.toString()));
            String line = null;
            do {
                line = reader.readLine();
            } while (line.indexOf("DebugTrace.currentMethodFileLine") == -1); // NOI18N
            do {
                line = reader.readLine();
            } while (line.indexOf("zenvizo.util.DebugTrace.") != -1); // NOI18N
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < num; i++) {
                if (i > 0) {
                    line = reader.readLine();
                    sb.append('\t');
                }
                // substring(3) removes the "at " prefix left after trim.
                sb.append(line.trim().substring(3));
                if (i != num - 1) {
                    sb.append(nl);
                }
            }
            return sb.toString();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "unknown.Unknown.unknown(Unknown.java:666)"; // NOI18N
    }

    //**********************************************************************************************
    // method
    /**
     ** Prints the current method Exception (stack).
     **/
    public static synchronized void method(boolean full) {
        if (!debugOn) {
            return;
        }

        if (!full) {
            method();
        } else {
            out.print(Thread.currentThread().getName() + " ");
            out.print(formatter.format(new java.util.Date()) + " ");
            new Throwable().printStackTrace(out);
        }
    }

    //**********************************************************************************************
    // method
    /**
     ** Prints the current method.
     **/
    public static synchronized void method() {
        method(1);
    }

    //**********************************************************************************************
    // method
    /**
     ** Prints the current method.
     **/
    public static synchronized void method(int num) {
        if (!debugOn) {
            return;
        }
        out.print(Thread.currentThread().getName() + " ");
        out.print(formatter.format(new java.util.Date()) + " ");
        String s = currentMethodFileLine(num);
        // 40 is the code of '(' and splits "pkg.Class.method" from "(File.java:n)".
        int i = s.indexOf(40);
        out.print(s.substring(0, i));
        out.print("()");
        out.println(" at " + s.substring(i));
        out.flush();
    }

    //**********************************************************************************************
    // method
    /**
     ** Prints a message.
     **/
    public static synchronized void method(String s) {
        method(s, 1);
    }

    //**********************************************************************************************
    // method
    /**
     ** Prints a message.
     **/
    public static synchronized void method(String s, int num) {
        if (!debugOn) {
            return;
        }
        out.print(Thread.currentThread().getName() + " ");
        out.print(formatter.format(new java.util.Date()) + " ");
        String s1 = getSource();
        int i = s1.indexOf(40);
        out.print(s1.substring(0, i));
        out.print('(' + s + ')');
        out.println(" at " + s1.substring(i));
        out.flush();
    }

    /**
     * Returns the first frame outside this class, so the reported caller does not depend on how
     * deep the call went here.
     */
    private static String getSource() {
        StackTraceElement[] se = new Throwable().getStackTrace();

        for (int i = 0; i < se.length; i++) {
            String s = se[i].toString();
            if (!s.startsWith("zenvizo.util.DebugTrace")) {
                return s;
            }
        }
        return "unknown.Unknown.unknown(Unknown.java:888)"; // NOI18N
    }

    //**********************************************************************************************
    // trace
    /**
     ** Prints a message.
     **/
    public static synchronized void trace(String s) {
        if (!debugOn) {
            return;
        }
        out.print(Thread.currentThread().getName() + " ");
        out.print(formatter.format(new java.util.Date()) + " ");
        String s1 = currentMethodFileLine(1);
        int i = s1.indexOf(40);
        out.print(s1.substring(0, i));
        out.print("(), " + s);
        out.println(", at " + s1.substring(i));
        out.flush();
    }

    //**********************************************************************************************
    // time
    /**
     ** Prints the time at a checkpoint
     **/
    public static synchronized void time(String s) {
        if (!timeOn) {
            return;
        }
        out.print("TIME " + formatter.format(new java.util.Date()));
        out.print(" " + s + "\t");
        out.println(Thread.currentThread().getName());
        out.flush();
    }

    /**
     ** Build a stack trace of all zenvizo calls
     **
     ** @param label  A simple string to identify the part of the call
     **
     ** @return A string representation of the zenvizo call-stack
     **/
    // /////////////////////////////////////////////////////////////////////////////
    public static String getZenvizoStack(String label) {
        return getZenvizoStack(label, 1024);
    }

    /**
     ** Build a stack trace of all zenvizo calls
     **
     ** @param label  A simple string to identify the part of the call
     ** @param depth  Maximal depth for stack trace
     **
     ** @return A string representation of the zenvizo call-stack
     **/
    // /////////////////////////////////////////////////////////////////////////////
    public static String getZenvizoStack(String label, int depth) {
        StringBuffer sb = new StringBuffer("Stack for "); // NOI18N
        sb.append(label).append(" ").append(java.lang.Thread.currentThread()); // NOI18N
        sb.append(" :").append(nl); // NOI18N

        StackTraceElement[] ste = new Exception().getStackTrace();

        // Starts at 1 to skip this method, and stops at the first non-zenvizo frame or after depth
        // frames.
        for (int i = 1; (i < ste.length) && (i < (depth + 1)); i++) {
            String cn = ste[i].getClassName();
            if (!cn.startsWith("zenvizo.")) { // NOI18N
                break;
            }
            sb.append('\t').append("at : "); // NOI18N
            sb.append(ste[i].toString()).append(nl);
        }
        return sb.toString();
    }
}
