package zenvizo.convert;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import zenvizo.connector.FieldDescription;
import zenvizo.connector.MessageIndexedRecord;

public class FixedLengthExtractorTest {

    @Test
    public void readsAFieldWithoutPositionRightAfterAPositionedOneInBytes() throws Exception {
        MessageIndexedRecord r = new MessageIndexedRecord();
        FieldDescription a = r.getMetaData().addField(), b = r.getMetaData().addField();
        a.setPosition(0);
        a.setLength(2);
        b.setLength(2);
        r.add(null);
        r.add(null);
        new FixedLengthExtractor().extract("abcdef".getBytes("US-ASCII"), r, null);
        assertEquals("ab", r.get(0));
        assertEquals("cd", r.get(1));
    }
}
