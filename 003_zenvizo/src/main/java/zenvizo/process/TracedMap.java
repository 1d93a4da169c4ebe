/*
 * A HashMap that writes a line to a writer for each put, for each remove that finds a non-null
 * value and for each clear, while debug is on. Remove and clear also print the zenvizo frames of
 * the current call stack.
 */
package zenvizo.process;

import java.io.PrintWriter;
import java.util.HashMap;

class TracedMap<K,V> extends HashMap<K, V>
{
    /**
     * Read on every put, remove and clear, so setDebug takes effect at once.
     */
    boolean debug;

    // Writes to standard error unless another writer is set.
        transient PrintWriter debugWriter =
            new PrintWriter(System.err,true);

    public TracedMap(boolean dbg) { debug = dbg; }

    public void setDebugWriter(PrintWriter pw) { debugWriter = pw; }

    public void setDebug(boolean how) { debug = how; }

    public V put(K key,V value) {

        // The put runs whether or not debug is on. The message uses print, not println, so a put
        // line runs into the next output.
        V oldValue = super.put(key,value);

        if (debug) {
            debugWriter.print("Put entry for " + key);
        }

        return oldValue;
    }

    public V remove(Object key) {
        V o= super.remove(key);

         // Removing an absent key, or a key mapped to null, logs nothing because o is null.
         if (debug && o!= null) {
             debugWriter.print("Remove entry for " + key);
             StackTraceElement[] st = new Exception().getStackTrace();

             int i = 0;

             // Prints one line for every zenvizo frame on the stack, not only the first; i is
             // always less than length, so the else branch never runs.
             for (i = 0; i < st.length; i++)
                if (st[i].getClassName().startsWith("zenvizo.")) {
                    if (i<st.length)
                        debugWriter.println(" at : " + st[i].toString());
                    else
                        debugWriter.println();
             }
         }
         return o;
    }

    public void clear() {
        super.clear();

        if (debug) {
            debugWriter.print("Clear map");
            // A new Exception captures the stack at the call to clear, including its callers.
            StackTraceElement[] st = new Exception().getStackTrace();

            int i = 0;

            for (i = 0; i < st.length; i++)
                if (st[i].getClassName().startsWith("zenvizo.")) {
                    if (i<st.length)
                        debugWriter.println(" at : " + st[i].toString());
                    else
                        debugWriter.println();
            }
        }
    }
}
