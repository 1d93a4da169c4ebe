package zenvizo.data;

import static org.junit.Assert.assertEquals;

import java.util.ListIterator;

import org.junit.Test;

public class NDListTest {

    @Test
    public void findsEntriesByNameThroughAReadOnlyIterator() {
        NDList l = new NDList();
        l.add(new NDEntry("mult", "a"));
        l.add(new NDEntry("other", "x", "class=java.lang.String"));
        l.add(new NDEntry("mult", "b"));
        assertEquals(2, l.indexOf(1, "mult"));
        assertEquals("java.lang.String", l.getProperties(0, "other").getProperty("class"));
        ListIterator it = l.listIterator(0, "mult");
        assertEquals("a", ((NDEntry) it.next()).getValue());
        assertEquals("b", ((NDEntry) it.next()).getValue());
        try {
            it.add("c");
            throw new AssertionError("iterator accepted an add");
        } catch (UnsupportedOperationException e) {
        }
    }

    @Test
    public void listIteratorStartsAtItsIndex() {
        NDList l = new NDList();
        l.add(new NDEntry("mult", "a"));
        l.add(new NDEntry("mult", "b"));
        assertEquals("b", ((NDEntry) l.listIterator(1, "mult").next()).getValue());
    }

    @Test
    public void findsANamePastAnEntryWithoutName() {
        NDList l = new NDList();
        l.add(new NDEntry(null, "x"));
        l.add(new NDEntry("mult", "a", "class=java.lang.String"));
        assertEquals(1, l.indexOf(0, "mult"));
        assertEquals("a", l.get(0, "mult").getValue());
        assertEquals("a", l.getValue(0, "mult"));
        assertEquals("java.lang.String", l.getProperties(0, "mult").getProperty("class"));
    }
}
