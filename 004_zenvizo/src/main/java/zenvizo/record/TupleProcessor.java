package zenvizo.record;

/**
 * Base of the parsers of tuple records (metadata type 4): lines of key and value pairs.
 * What TupleAssembler and SimpleTupleAssembler write, TupleParser and SimpleTupleParser
 * read back.
 */
public class TupleProcessor extends ProcessorBase
{
}
