package zenvizo.transform;

import java.util.StringTokenizer;

import zenvizo.record.cci.DataEngine;
import zenvizo.record.cci.DomMappedRecord;
import zenvizo.record.cci.DomMetaData;
import zenvizo.server.deploy.ConfigProperty;

/**
 * Set and/or remove attributes of the output ojet in the transformation process.
 * The value of the attribute setter parameter is composed with the following syntax:
 * semicolon sparated list of attr=val or attr that means set up attr prperty to val or remove attr property.
 * 
 *
 */
public class SetMessageAttributes implements Transformer {

    private String attributes;

    @Override
    public Object transform(Object input, Object output) {
        DomMappedRecord rec = (DomMappedRecord) output;
        DomMetaData md = rec.getMetaData();
        // attributes must be configured first; a null value makes StringTokenizer throw
        // NullPointerException.
        StringTokenizer st = new StringTokenizer(attributes,";");
        while(st.hasMoreTokens()) {
            String val = st.nextToken();
            int sep = val.indexOf("=");
            // Only an '=' after the first character sets a value, so "a=1" sets a to "1", "a="
            // sets it to an empty string, and "=x" or "a" removes that whole token as a key.
            if(sep>0) 
                md.put(val.substring(0,sep),val.substring(sep+1));
            else
                md.remove(val);
        }
        return output;
    }

    @Override
    public void setDataEngine(DataEngine de) {}

    @Override
    public void configure(TransformerDefinition def) {
        Object conf=def.getConfiguration();
        if (conf instanceof String) {
            attributes = (String) conf;
        } else if (conf instanceof ConfigProperty[]) {
            try {
                ConfigProperty.configure(this,(ConfigProperty[])conf,true);
            }
            catch(Exception e) {}
        }
    }

    public void setAttributes(String val) { attributes = val;}

    public String getAttributed() { return attributes;}
}
