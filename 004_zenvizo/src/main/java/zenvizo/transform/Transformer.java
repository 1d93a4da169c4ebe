package zenvizo.transform;

import zenvizo.record.cci.DataEngine;

/**
 * A transformation step of a process: maps its input arguments onto its output arguments.
 * The server builds it by name, hands it its definition and the data engine, then calls
 * transform for each message.
 */
public interface Transformer
{
    /**
     * Transforms the input (usually an Object[] of the source arguments) into the output
     * (an Object[] of the destination arguments, or one of them).
     * @return the output, filled
     */
    public Object transform(Object input, Object output);

    /** Hands over the definition (configuration, sources, destinations, mapping). */
    public void configure(TransformerDefinition def);

    /** Hands over the data engine that builds records and finds other transformers. */
    public void setDataEngine(DataEngine de);
}
