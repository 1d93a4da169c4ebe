package zenvizo.record;

/**
 * Base of the parser and the assembler of delimited records (metadata type 1): fields
 * separated by the first delimiter, sub-records by the next ones, occurrences by the
 * repetitor. What DelimiterAssembler writes, DelimiterParser reads back.
 */
public class DelimiterProcessor extends ProcessorBase
{
}
