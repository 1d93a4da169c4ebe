package zenvizo.process;

import java.io.Serializable;

import zenvizo.record.cci.DomMappedRecord;

/**
 * A row of the correlation table (ZENVIZO_BPM_CORR): the process name, the hash of the correlated
 * values, the correlation set, the session waiting for them, its date and the correlated values as
 * XML.
 */
public class CorrelationDescription implements Serializable
{
    static final long serialVersionUID = 1L;

    String name;
    String hash;
    String correlation;
    String sessId;
    long date;
    String content;

    /**
     * The correlated values as they are stored and shown: the record's XML.
     */
    public static String correlationToString( DomMappedRecord rec )
    {
        return( rec == null ? null : rec.toString() );
    }

    public void setName( String v ) { name = v; }
    public String getName() { return name; }
    public void setHash( String v ) { hash = v; }
    public String getHash() { return hash; }
    public void setCorrelation( String v ) { correlation = v; }
    public String getCorrelation() { return correlation; }
    public void setSessId( String v ) { sessId = v; }
    public String getSessId() { return sessId; }
    public void setDate( long v ) { date = v; }
    public long getDate() { return date; }
    public void setContent( DomMappedRecord rec ) { content = correlationToString( rec ); }
    public String getContent() { return content; }
}
