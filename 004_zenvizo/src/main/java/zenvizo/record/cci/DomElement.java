package zenvizo.record.cci;

import java.util.Properties;

/**
 * An element of a Dom record tree: either a value (DomData) or a record (DomRecord).
 * Attributes carrying the "xmd-" prefix hold the metadata of the element.
 */
public interface DomElement
{
    /** Sets all the given properties as attributes of the element. */
    public void setAttributes(Properties p);

    /** Returns the attributes, the "xmd-" prefix stripped, or null when there is none. */
    public Properties getAttributes();

    /** Returns the attributes with their names unchanged. */
    public Properties getRawAttributes();

    /** Sets an attribute; a null value removes it. */
    public void setAttribute(String name, String val);

    /** Returns an attribute, looking also at its "xmd-" form; a name holding "@" is an XPath. */
    public String getAttribute(String name);

    /** Returns the tag name of the element. */
    public String getElementName();

    /** Renames the element. */
    public void renameElement(String newName);

    /** True for the document element. */
    public boolean isRoot();

    /** Releases the element's node. */
    public void empty();
}
