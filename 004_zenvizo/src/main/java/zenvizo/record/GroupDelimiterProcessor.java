package zenvizo.record;

/**
 * Base of the parser and the assembler of grouped delimited messages: a message made of
 * segments (one a line, as HL7 and HPRIM), each segment a delimited record recognized by
 * its key. What GroupDelimiterAssembler writes, GroupDelimiterParser reads back.
 */
public class GroupDelimiterProcessor extends ProcessorBase
{
}
