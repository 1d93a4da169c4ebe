/*
 * Keeps per-thread properties as one string of name=value pairs joined by ';' in a ThreadLocal, so
 * each thread sees only its own pairs. get(name) scans the pairs for the first matching name, and
 * set rebuilds the whole string, replacing, removing or appending one pair.
 */
package zenvizo.process;

import java.util.StringTokenizer;

/**
 * Thread related properties, kept as a ';' separated list of name=value pairs.
 *
 */
public class ProcessProperties {

    private static final ThreadLocal<String> threadProp = new ThreadLocal<String>() {
        @Override
        protected String initialValue() {
            // Each new thread starts with an empty string, so get() never returns null.
            return "";
        }
    };

    public static String get() {
        return threadProp.get();
    }

    public static String get(String name) {
        StringTokenizer st = new StringTokenizer(get(), ";");
        while (st.hasMoreTokens()) {
            String tok = st.nextToken();
            int sep = tok.indexOf("=");
            // sep > 0 skips tokens with no '=' or a leading '='; the value keeps any later '=',
            // e.g. "a=1;b=x=y" gives "x=y" for name "b".
            if (sep > 0) {
                if (name.equals(tok.substring(0, sep))) {
                    return tok.substring(sep + 1);
                }
            }
        }
        return null;
    }

    public static void set(String name, String value) {
        String exists = get();
        if (exists == null || exists.length() == 0) {
            threadProp.set(name + '=' + value);
        }
        else {
            boolean first = true, didit = false;
            StringBuilder sb = new StringBuilder();
            StringTokenizer st = new StringTokenizer(get(), ";");
            String start = name + '=';
            while (st.hasMoreTokens()) {
                String tok = st.nextToken();
                // Matching on name plus '=' keeps "ab=1" from matching name "a"; a null value
                // drops the pair, so "a=1;b=2" with set("a", null) becomes "b=2".
                if (tok.startsWith(start)) {
                    didit = true;
                    if (value == null) {
                        continue;
                    }
                    tok = name + '=' + value;
                }
                if (!first) {
                    sb.append(';');
                }
                sb.append(tok);
                first = false;
            }
            // A name not yet present is appended as a new last pair.
            if (!didit) {
                if (!first) {
                    sb.append(';');
                }
                sb.append(name + '=' + value);
            }
            threadProp.set(sb.toString());
        }
    }
}
