/*
 * Filters an HL7 message down to the segment types declared by the record currently being parsed.
 * It normalizes line ends with HealthNormalizer and collects segment names from the record's
 * metadata tree. It then copies only the lines whose leading segment type is in that set, and
 * reports each dropped type on standard error.
 */
package zenvizo.record;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;

import zenvizo.record.cci.MessageNormalizer;
import zenvizo.util.ClassVersion;
import zenvizo.util.FileContent;

/**
  <pre>
  Normalizes a message by filtering out the segments that are not present in the
  metadata of the message being parsed.
  </pre>
 */
@ClassVersion(date = {"05/06/2019", "15/10/2020"}, reason = {"First relese", "write 'HealthMessageAdapter.normalize:' with error"})
public class HealthMessageAdapter implements MessageNormalizer
{
    public HealthMessageAdapter()
    {
    }
    
    public String normalize (String msg)
    {
    	// Null or empty input returns untouched, and so does any message when no record is being
    	// parsed.
    	if (msg==null||msg.length()==0) return msg;
        DomIndexedRecordImpl rec = null;
        DomRecordImpl r = DomRecordImpl.getMessageBeingParsed();
        if (r==null) return msg;
        // A record that is not indexed is wrapped by DelegateRec to get an indexed view for the
        // search.
        if (r instanceof DomIndexedRecordImpl)
        	rec = (DomIndexedRecordImpl)r;
        else
        	rec = (DomIndexedRecordImpl)DelegateRec.createIndexedRecord(r);
        msg = HealthNormalizer.normalize(msg);
        ArrayList<String> knownSegments = searchKnownSegments(rec);
        // Normalize message by adapting segments
        BufferedReader in = new BufferedReader(new StringReader(msg));
        String line = null;
        // Kept lines end with BufferedWriter.newLine, which writes the platform line separator,
        // not the CRLF that normalize produced.
        StringWriter sw = new StringWriter(msg.length());
        BufferedWriter out = new BufferedWriter(sw);
        boolean skipped = false;
        try
        {
            while ( (line = in.readLine()) != null )
            {
                // The segment type is the text before the first '|'. A line without '|' makes
                // substring throw, and the catch then returns the normalized but unfiltered
                // message.
                int idx = line.indexOf('|');
                String type = line.substring(0,idx);
                if (knownSegments.contains(type))
                {
                    out.write(line);
                    out.newLine();
                    continue;
                }
                // The record key and name are printed once, before the first skipped type.
                if (!skipped)
                {
                    skipped = true;
                    DomMetaDataImpl md = (DomMetaDataImpl)rec.getMetaData();
                    System.err.println("HealthMessageAdapter.normalize: "+md.getRecordKey()+"/"+rec.getRecordName());
                }
                System.err.println("\tHealthMessageAdapter.normalize: skipped "+type);
            }
            out.flush();
            msg = sw.toString();
            in.close();
            out.close();
        }
        catch (Exception x)
        {
            System.err.println("HealthMessageAdapter.normalize error: "+x);
        }
        
        return msg;
    }

    private ArrayList<String> searchKnownSegments (DomIndexedRecordImpl rec)
    {
        ArrayList<String> knownSegments = new ArrayList<String>();
        searchKnownSegments(rec, knownSegments);
        return knownSegments;
    }
    
    // A record whose key ends in "_SEG" adds its record name and is not searched further. Other
    // records are searched through their DomRecordImpl children, and each name is added only once.
    private void searchKnownSegments (DomIndexedRecordImpl rec, ArrayList<String> known)
    {
        DomMetaDataImpl md = (DomMetaDataImpl)rec.getMetaData();
        if (md.getRecordKey().endsWith("_SEG"))
        {
            String name = rec.getRecordName();
            if (!known.contains(name)) known.add(name);
            return;
        }
        
        for (int i=0, sz=rec.size(); i<sz; i++)
        {
            Object o = rec.get(i);
            if (o instanceof DomRecordImpl)
                searchKnownSegments((DomIndexedRecordImpl)o, known);
        }
    }
    
    // Manual test: args[0] is the connection passed to DataEngineImpl.createConnection and args[1]
    // is a message file. It parses the file into the "ADT-A28" record with this class as
    // normalizer, then prints the result of normalizing the file again.
    public static void main (String args[]) throws Exception
    {
        DataEngineImpl engine = new DataEngineImpl(DataEngineImpl.createConnection(args[0]), false);
        DomIndexedRecordImpl rec = (DomIndexedRecordImpl)engine.getIndexedRecord("ADT-A28", "HL7_MSG");
        rec.getMetaData().put("normalize", HealthMessageAdapter.class.getName());
        String hl7 = FileContent.getContentAsString(args[1]);
        rec.parse(hl7);
        HealthMessageAdapter norm = new HealthMessageAdapter();
        System.err.println("["+norm.normalize(hl7)+"]");
    }

}
