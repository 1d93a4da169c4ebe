package zenvizo.record.cci;

/** Normalizes the content of a message.
 */
public interface MessageNormalizer
{
    /**
     * Returns the normalized form of the content.
     */
    public String normalize(String messageContent);
}
