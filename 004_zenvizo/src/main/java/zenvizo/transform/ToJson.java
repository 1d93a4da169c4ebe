/*
 * Serializes the input object to a JSON string through JsonUtil, indented when indent is true; the
 * output argument is not used.
 */
package zenvizo.transform;

import zenvizo.record.cci.DataEngine;
import zenvizo.server.deploy.ConfigProperty;
import zenvizo.util.JsonUtil;

/**
 * Generic transformer converting the input object into a Json type string,
 * optionally indented.
 * 
 *
 */
public class ToJson implements Transformer {

    boolean indent;

    public boolean isIndent() { return indent;}

    public void setIndent(boolean indent) { this.indent = indent;}

    @Override
    public Object transform(Object input, Object output) {
        return JsonUtil.assemble(input,indent);
    }

    @Override
    public void configure(TransformerDefinition def) {
        Object conf = def.getConfiguration();
        // Only a ConfigProperty array is applied, and without a catch here anything it throws
        // reaches the caller.
        if (conf instanceof ConfigProperty[]) ConfigProperty.configure(this, (ConfigProperty[]) conf, true);
    }

    @Override
    public void setDataEngine(DataEngine de) {}
}
