package evdeza.lps.ctxlps;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * <p>Java class for IdentiteStringRef complex type: an identifier (the text) and the reference
 * R of the register it belongs to.
 */
@XmlAccessorType( XmlAccessType.FIELD )
@XmlType( name = "IdentiteStringRef", propOrder =
{ "value" } )
public class IdentiteStringRef
{

    @XmlValue
    protected String value;
    @XmlAttribute( name = "R" )
    protected String r;

    public String getValue()
    {
        return value;
    }

    public void setValue( String value )
    {
        this.value = value;
    }

    public String getR()
    {
        return r;
    }

    public void setR( String value )
    {
        this.r = value;
    }
}
