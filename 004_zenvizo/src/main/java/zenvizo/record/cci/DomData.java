package zenvizo.record.cci;

/**
 * A leaf of a Dom record: a named value.
 */
public interface DomData extends DomElement, Cloneable
{
    public void setName(String name);

    public String getName();

    /** Sets the value and returns the previous one; null clears it. */
    public Object setValue(Object value);

    /** Returns the text value, or a DomElement when the content is structured. */
    public Object getValue();

    public Object clone();
}
