package zenvizo.record;

/**
 * Base of the parsers and assemblers of fixed-position records (metadata type 2): each
 * field at its position with its length and padding. What PatternAssembler writes,
 * PatternParser reads back.
 */
public class PatternProcessor extends ProcessorBase
{
}
