/*
 * A named ArrayList of NDEntry items that carries optional Properties and a touched flag. Every
 * structural change, namely add, addAll, clear, remove and a set that changes a name, raises the
 * flag, and only resetTouched clears it. Name lookups scan forward from a start index and skip
 * entries whose name is null. Properties can be parsed from and written to properties-file text,
 * and the list clones itself entry by entry.
 */
package zenvizo.data;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.ListIterator;
import java.util.Properties;

/**
 * A named list of NDEntry elements with optional properties, which records
 * whether it has been modified.
 */
public class NDList extends ArrayList implements Cloneable, Serializable {
static final long serialVersionUID = -5367784192114280419L;
    String name;
    Properties properties;
    /**
     * Raised by structural changes and cleared only by resetTouched; value updates through update
     * or NDEntry.setValue do not raise it.
     */
    boolean touchIn = false;

    public void setName(String s) {
        name = s;
    }

    public String getName() {
        return name;
    }

    public void setProperties(Properties p) {
        properties = p;
    }

    /**
     * The text uses properties-file syntax; if parsing fails, the properties become null.
     */
    public void setProperties(String ps) {
        properties = ParseProperties(ps);
    }

    public Properties getProperties() {
        return properties;
    }

    /**
     * Returns null when no properties have been set at all.
     */
    public String getProperty(String name) {
        try {
            return properties.getProperty(name);
        } catch (NullPointerException e) {
            return null;
        }
    }

    /**
     * Creates the property set on first use; a null value removes the key. Returns the previous
     * value or null.
     */
    public Object setProperty(String name, String val) {
        if (properties == null) {
            properties = new Properties();
        }
        if (val == null) {
            return properties.remove(name);
        }
        return properties.setProperty(name, val);
    }

    /**
     * For example, "mime=application/x-acp" yields one key, mime. Any failure, including a null
     * argument, returns null.
     */
    public static Properties ParseProperties(String p) {
        try {
            ByteArrayInputStream is = new ByteArrayInputStream(p.getBytes());
            Properties prop = new Properties();
            prop.load(is);
            return prop;
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Returns each entry as a key=value line without the leading timestamp comment that
     * Properties.store writes even when the comment is null; returns null if storing fails or p is
     * null.
     */
    static public String PropertiesToString(Properties p) {
        ByteArrayOutputStream os = new ByteArrayOutputStream(128) {
            @Override
            public String toString() {
                // skip the comment line written by Properties.store
                int first = 0;
                // Scans to the first '\n', which ends the comment line, and keeps everything after
                // it.
                while (buf[first] != (byte) '\n') {
                    first++;
                }
                first++;
                try {
                    return new String(buf, first, count - first);
                } catch (Throwable t) {
                }
                return "";
            }
        };
        try {
            p.store(os, null);
            return os.toString();
        } catch (Throwable e) {
            return null;
        }
    }

    public boolean isTouched() {
        return touchIn;
    }

    public void resetTouched() {
        touchIn = false;
    }

    @Override
    public boolean add(Object o) {
        try {
            if (!super.add((NDEntry) o)) {
                return false;
            }
            touchIn = true;
            return true;
        } catch (ClassCastException e) {
            return false;
        }
    }

    @Override
    public boolean addAll(Collection c) {
        try {
            if (!super.addAll((NDList) c)) {
                return false;
            }
            touchIn = true;
            return true;
        } catch (ClassCastException e) {
            return false;
        }
    }

    @Override
    public void clear() {
        touchIn = true;
        super.clear();
    }

    @Override
    public boolean equals(Object o) {
        try {
            return super.equals((NDList) o);
        } catch (ClassCastException e) {
            return false;
        }
    }

    @Override
    public boolean remove(Object o) {
        if (super.remove(o)) {
            touchIn = true;
            return true;
        }
        return false;
    }

    /**
     * Entries with a null name, or null entries, raise NullPointerException, which is caught, so
     * they never match.
     */
    public boolean contains(String name) {
        int size = size();
        NDEntry en;
        for (int i = 0; i < size; i++) {
            en = (NDEntry) get(i);
            try {
                if (en.getName().equals(name)) {
                    return true;
                }
            } catch (java.lang.NullPointerException e) {
            }
        }
        return false;
    }

    /**
     * Sets the value of the first entry with the given name found at or
     * after idx; returns false if there is none.
     */
    public boolean update(int idx, String name, Object data) {
        try {
            ((NDEntry) get(indexOf(idx, name))).setValue(data);
        } catch (Throwable e) {
            return false;
        }
        return true;
    }

    public boolean update(String name, Object data) {
        try {
            ((NDEntry) get(indexOf(0, name))).setValue(data);
        } catch (Throwable e) {
            return false;
        }
        return true;
    }

    @Override
    public Object remove(int idx) {
        Object rem = super.remove(idx);
        if (rem != null)
        {
            touchIn = true;
        }
        return rem;
    }

    @Override
    public boolean addAll(int idx, Collection c) {
        if (super.addAll(idx, (NDList) c)) {
            touchIn = true;
            return true;
        }
        return false;
    }

    @Override
    public void add(int idx, Object o) {
        super.add(idx, (NDEntry) o);
        touchIn = true;
    }

    @Override
    public Object set(int idx, Object o) {
        if (!((NDEntry) get(idx)).getName().equals(((NDEntry) o).getName())) {
            touchIn = true;
        }
        return super.set(idx, (NDEntry) o);
    }

    public String[] keys() {
        String[] keys = new String[size()];
        for (int i = 0; i < keys.length; i++) {
            keys[i] = ((NDEntry) get(i)).getName();
        }
        return keys;
    }

    public Object[] values() {
        Object[] vals = new Object[size()];
        for (int i = 0; i < vals.length; i++) {
            vals[i] = ((NDEntry) get(i)).getValue();
        }
        return vals;
    }

    /**
     * Returns a read-only iterator over a snapshot of the matching entries from idx onwards, or
     * null when none match.
     */
    public ListIterator listIterator(int idx, String name) {
        NDEntry en;
        ArrayList res = null;
        int size = size();
        for (int i = idx; i < size; i++) {
            en = (NDEntry) get(i);
            try {
                if (en.getName().equals(name)) {
                    if (res == null) {
                        res = new ArrayList();
                    }
                    res.add(en);
                }
            } catch (java.lang.NullPointerException e) {
            }
        }
        try {
            return new NDListIterator(res.listIterator());
        } catch (java.lang.NullPointerException e) {
        }
        return null;
    }

    /**
     * Returns the index of the first element with the specified name
     * in this list, starting at idx, or -1 if there is no such element.
     * More formally, returns the lowest index i &gt;= idx such that
     * name.equals(get(i).getName()),
     * or -1 if there is no such index.
     */
    public int indexOf(int idx, String name) {
        // For names a, b, a: indexOf(1, "a") gives 2 and indexOf(3, "a") gives -1. Null names are
        // skipped, so a null name is never found.
        try {
            while (((NDEntry) get(idx)).getName() == null || !((NDEntry) get(idx)).getName().equals(name)) {
                idx++;
            }
        } catch (IndexOutOfBoundsException e) {
            return -1;
        }
        return idx;
    }

    /**
     * Uses the same forward scan as indexOf, but returns the entry itself, or null when none
     * matches.
     */
    public NDEntry get(int idx, String name) {
        NDEntry ent;
        try {
            while (true) {
                ent = (NDEntry) get(idx);
                if (ent.getName() != null && ent.getName().equals(name)) {
                    return ent;
                }
                idx++;
            }
        } catch (IndexOutOfBoundsException e) {
            return null;
        }

    }

    /**
     * Returns null both when no entry matches and when the matching entry's value is null.
     */
    public Object getValue(int idx, String name) {
        NDEntry ent;
        try {
            while (true) {
                ent = (NDEntry) get(idx);
                if (ent.getName() != null && ent.getName().equals(name)) {
                    return ent.getValue();
                }
                idx++;
            }
        } catch (IndexOutOfBoundsException e) {
            return null;
        }
    }

    public Properties getProperties(int idx, String name) {
        NDEntry ent;
        try {
            while (true) {
                ent = (NDEntry) get(idx);
                if (ent.getName() != null && ent.getName().equals(name)) {
                    return ent.getProperties();
                }
                idx++;
            }
        } catch (IndexOutOfBoundsException e) {
            return null;
        }
    }

    @Override
    public Object clone() {
        NDList ndl = new NDList();
        ndl.setName(name);
        try {
            ndl.setProperties((Properties) properties.clone());
        } catch (NullPointerException e) {
        }
        int sz = size();
        for (int i = 0; i < sz; i++) {
            ndl.add(((NDEntry) this.get(i)).clone());
        }
        return ndl;
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer(getClass().getName());
        sb.append("\nname: ").append(name).append("\nprop: ").append(properties).append("\n");
        for (int i = 0; i < size(); i++) {
            sb.append(get(i)).append("\n");
        }
        return sb.toString();
    }

    /**
     * Wraps the snapshot iterator and rejects remove, set and add with
     * UnsupportedOperationException.
     */
    private class NDListIterator implements ListIterator {

        private ListIterator lit;

        NDListIterator(ListIterator i) {
            lit = i;
        }

        @Override
        public boolean hasNext() {
            return lit.hasNext();
        }

        @Override
        public Object next() {
            return lit.next();
        }

        @Override
        public boolean hasPrevious() {
            return lit.hasPrevious();
        }

        @Override
        public Object previous() {
            return lit.previous();
        }

        @Override
        public int nextIndex() {
            return lit.nextIndex();
        }

        @Override
        public int previousIndex() {
            return lit.previousIndex();
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }

        @Override
        public void set(Object o) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void add(Object o) {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Lists all entries, then only the three "mult" entries. The final add reaches
     * NDListIterator.add, whose UnsupportedOperationException is caught and printed.
     */
    public static void main(String[] args) {
        try {
            NDList li = new NDList();
            li.setProperties("mime=application/x-acp");
            li.add(new NDEntry("mult", "<R&D1>"));
            li.add(new NDEntry("first", "C\u00e9sane", "class=java.lang.String"));
            li.add(new NDEntry("second", new Integer(11)));
            li.add(new NDEntry("third", new Double(3.15), "class=java.lang.Double"));
            li.add(new NDEntry("fourth", new Date()));
            li.add(new NDEntry(null, "<R&D>"));
            li.add(new NDEntry("mult", "<R&D2>"));
            li.add(new NDEntry("noise", "NOISE"));
            li.add(new NDEntry("mult", "<R&D3>"));
            ListIterator lit1 = li.listIterator();
            while (lit1.hasNext()) {
                System.out.println(lit1.next().toString());
            }
            lit1 = li.listIterator(0, "mult");
            System.out.println("get" + li.get(1));
            System.out.println("--------------------------------------");
            while (lit1.hasNext()) {
                System.out.println(lit1.next().toString());
            }
            lit1.add("caca");
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }
}
