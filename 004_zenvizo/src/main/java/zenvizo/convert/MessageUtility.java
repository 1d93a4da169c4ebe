package zenvizo.convert;

import zenvizo.connector.cci.MsgField;
import zenvizo.connector.cci.MsgIndexedRecord;
import zenvizo.connector.cci.MsgMappedRecord;
import zenvizo.connector.cci.MsgMetaData;

/**
 * Positions and lengths of fixed-length message records, from their metadata.
 */
public class MessageUtility
{
    /**
     * The position of a record: its own when its metadata gives one, else the position of its
     * first field (of the first field of its first sub-record). -1 when unknown.
     */
    public static int getFirstPosition(MsgIndexedRecord rec)
    {
        MsgMetaData md = rec.getMetaData();
        if (md.getPosition() >= 0)
            return md.getPosition();
        if (md.size() == 0)
            return -1;
        MsgIndexedRecord sub = rec.size() > 0 ? subRecord(rec.get(0)) : null;
        if (sub != null)
            return getFirstPosition(sub);
        return ((MsgField)md.get(0)).getPosition();
    }

    /**
     * The length of a record: its own when its metadata gives one, else the sum of the lengths
     * of its fields and sub-records. -1 when a field has no length.
     */
    public static int recordLength(MsgIndexedRecord rec)
    {
        MsgMetaData md = rec.getMetaData();
        if (md.getLength() >= 0)
            return md.getLength();
        int res = 0;
        for (int i = 0; i < md.size(); i++)
        {
            MsgIndexedRecord sub = i < rec.size() ? subRecord(rec.get(i)) : null;
            int len = sub != null ? recordLength(sub) : ((MsgField)md.get(i)).getLength();
            if (len < 0)
                return -1;
            res += len;
        }
        return res;
    }

    static MsgIndexedRecord subRecord(Object o)
    {
        if (o instanceof MsgIndexedRecord)
            return (MsgIndexedRecord)o;
        if (o instanceof MsgMappedRecord)
            return ((MsgMappedRecord)o).getIndexedRecord();
        return null;
    }
}
