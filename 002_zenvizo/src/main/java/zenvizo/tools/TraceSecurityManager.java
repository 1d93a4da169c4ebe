/*
 * Lets every file read through. For writes and deletes of paths ending in application.xml, it
 * prints a timestamped stack trace limited to zenvizo frames; other checks keep the
 * SecurityManager behaviour.
 */
package zenvizo.tools;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class TraceSecurityManager extends SecurityManager {

    @Override
    public void checkRead(String file) {
    }

    @Override
    public void checkWrite(String file) {
        if (file.endsWith("application.xml")) {
            print("checkWrite", file);
        }
    }

    @Override
    public void checkDelete(String file) {
        if (file.endsWith("application.xml")) {
            print("checkDelete", file);
        }
    }

    private static void print(String what, String file) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss:SSS");
        Exception t = new Exception(sdf.format(new Date(System.currentTimeMillis())) + " >>>>> TRACE : " + what + " for file '" + file + "'");
        ArrayList l = new ArrayList();
        StackTraceElement ste[] = t.getStackTrace();
        for (int i = 0; i < ste.length; i++) {
            // Frames of other packages and of this class are dropped, so the trace starts at the
            // zenvizo code that touched the file.
            if (ste[i].toString().startsWith("zenvizo.") && !ste[i].toString().startsWith("zenvizo.tools.TraceSecurityManager.")) {
                l.add(ste[i]);
            }
        }
        t.setStackTrace((StackTraceElement[])l.toArray(new StackTraceElement[l.size()]));
        System.err.println("");
        // The exception is only printed, never thrown, so the write or delete still goes ahead.
        t.printStackTrace();
    }
}
