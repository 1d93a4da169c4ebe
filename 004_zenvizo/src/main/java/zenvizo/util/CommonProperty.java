/*
 * Holds a named, typed property whose value is converted to match its declared type.
 * setCommonPropertyValue turns a String into a wrapper object chosen by the type name, or keeps
 * the given object when conversion fails. setCommonPropertyType reruns that conversion on any
 * value already held. clone and arrayClone copy through the same setters.
 */
package zenvizo.util;

/** Container class for client views of a CommonProperty. */
public class CommonProperty
{
    String description;
    String commonPropertyName;
    String commonPropertyType;
    /**
     * Either the converted wrapper or, when conversion failed or the type is unknown, the object
     * given to the setter.
     */
    Object commonPropertyValue;

    public void setCommonPropertyName(String value)
    {
        try {
            // A null value throws NullPointerException inside new String, which is swallowed, so
            // the previous name stays.
            commonPropertyName = new String(value);
        }catch(NullPointerException e){}
    }

    public String getCommonPropertyName()
    {
        return commonPropertyName;
    }

    public void setCommonPropertyType(String value)
    {
        try {
            commonPropertyType = new String(value);
        }catch(NullPointerException e){}

        // Reapplying the value only converts it if it is still a String; a wrapper from an earlier
        // conversion fails the cast and is kept as it is.
        if (commonPropertyValue != null) {
            setCommonPropertyValue(commonPropertyValue);
        }
    }

    public String getCommonPropertyType()
    {
        return commonPropertyType;
    }

    public void setCommonPropertyValue(Object value)
    {
        try
        {
            // Non-String values fail this cast and are stored unchanged by the catch below, as is
            // any value set while the type is still null.
            String val = (String)value;
            if (commonPropertyType.equals("java.lang.String"))
                commonPropertyValue = new String(val);
            else if (commonPropertyType.equals("java.lang.Integer") ||
                     commonPropertyType.equals("int"))
            {
                try
                {
                    commonPropertyValue = new Integer(val);
                }
                catch (Exception x)
                {
                    // Only the Integer branch falls back: "abc" with type "int" becomes 0, while
                    // "abc" with type "long" throws and is stored as the String "abc".
                    commonPropertyValue = new Integer(0);
                }
            }
            else if (commonPropertyType.equals("java.lang.Boolean") ||
                     commonPropertyType.equals("boolean"))
            {
                // Null or the text "null" clears the value; other text follows Boolean parsing, so
                // only "true" in any letter case gives true.
                if (val == null || "null".equals(val))
                    commonPropertyValue = null;
                else
                    commonPropertyValue = new Boolean(val);
            }
            else if (commonPropertyType.equals("java.lang.Long") ||
                     commonPropertyType.equals("long"))
                commonPropertyValue = new Long(val);
            else if (commonPropertyType.equals("java.lang.Float") ||
                     commonPropertyType.equals("float"))
                commonPropertyValue = new Float(val);
            else if (commonPropertyType.equals("java.lang.Double") ||
                     commonPropertyType.equals("double"))
                commonPropertyValue = new Double(val);
            else if (commonPropertyType.equals("java.lang.Byte") ||
                     commonPropertyType.equals("byte"))
                commonPropertyValue = new Byte(val);
            else if (commonPropertyType.equals("java.lang.Short") ||
                     commonPropertyType.equals("short"))
                commonPropertyValue = new Short(val);
            else
                commonPropertyValue = val;
        }
        catch (Exception ex)
        {
            commonPropertyValue = value;
        }
    }

    public Object getCommonPropertyValue()
    {
        return commonPropertyValue;
    }

    public void setDescription(String value)
    {
        try {
            description = new String(value);
        }catch(NullPointerException e){}
    }

    public String getDescription()
    {
        return description;
    }

    @Override
    public Object clone()
    {
        // The value goes back through setCommonPropertyValue, so a String is converted again under
        // the copied type, while a converted wrapper object is shared with the original.
        CommonProperty cp = new CommonProperty();
        cp.setCommonPropertyName(this.getCommonPropertyName());
        cp.setCommonPropertyType(this.getCommonPropertyType());
        cp.setDescription(this.getDescription());
        if (this.getCommonPropertyValue() != null)
        {
            cp.setCommonPropertyValue(this.getCommonPropertyValue());
        }
        return cp;
    }

    public static CommonProperty[] arrayClone(CommonProperty[] array)
    {
        CommonProperty[] cp = null;
        // A null array returns null; a null element inside the array throws NullPointerException.
        if (array != null)
        {
            cp = new CommonProperty[array.length];
            for (int i = 0; i < cp.length; i++)
            {
                cp[i] = (CommonProperty)array[i].clone();
            }
        }
        return cp;
    }
}
