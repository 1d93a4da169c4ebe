package zenvizo.convert;

/**
 * A character set named by class in a record's encoding metadata: it gives the Java
 * charset name that reads and writes the record's bytes.
 */
public interface CharacterSetMap
{
    public String getCharsetName();
}
