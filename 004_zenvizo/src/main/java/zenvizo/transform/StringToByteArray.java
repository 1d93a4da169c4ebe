package zenvizo.transform;

import zenvizo.record.cci.DataEngine;
import zenvizo.server.deploy.ConfigProperty;
import zenvizo.util.ClassVersion;
import zenvizo.util.StringUtility;

/**
 * Generic transformer converting an input String into a byte [].
 * Optionally it applies an encoding with the method String.getBytes(String charset);
 * At configuration time the charset can be setup with the setCharset method ot with the configuration parameter.
 *
 */
@ClassVersion(date="18/12/2018",reason="New class")
public class StringToByteArray implements Transformer {

    String charset = null;

    public String getCharset() {
        return charset;
    }

    public void setCharset(String charset) {
        this.charset = charset;
    }

    @Override
    public Object transform(Object input, Object output) {
        try {
            // The input must be an Object array whose first entry is the String; anything else is
            // caught below.
            Object [] params = (Object [])input;
            String msg = (String)params[0];
            if( msg == null)
                return null;
            else if(StringUtility.isEmpty(charset))
                return msg.getBytes();
            else
                return msg.getBytes(charset);
        }
        catch(Throwable t) {
            t.printStackTrace();
            return output;
        }
    }

    @Override
    public void configure(TransformerDefinition def) {
        Object conf = def.getConfiguration();
        if(conf instanceof String) {
            // A String configuration is the charset name itself.
            setCharset((String)conf);
        }
        else if (conf instanceof ConfigProperty []) {
            try {
                ConfigProperty.configure(this,(ConfigProperty [])conf,true);
            }
            catch(Exception e) {}
        }
    }

    @Override
    public void setDataEngine(DataEngine de) {}

}
