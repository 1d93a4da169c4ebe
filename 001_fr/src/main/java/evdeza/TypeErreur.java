/*
 * Holds one error in XML form: the element text carries the message, and the attributes severite
 * and code (both required) plus an optional messageID qualify it. JAXB binds the fields directly,
 * so it does not go through these getters and setters.
 */
package evdeza;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;
import javax.xml.namespace.QName;

@XmlAccessorType( XmlAccessType.FIELD )
@XmlType( name = "type_erreur", propOrder =
{ "value" } )
public class TypeErreur
{
    @XmlValue
    protected String value;
    // The value is a QName, so a prefix in the attribute text is resolved against the namespaces
    // in scope there.
    @XmlAttribute( name = "severite", required = true )
    protected QName severite;
    @XmlAttribute( name = "code", required = true )
    protected String code;
    @XmlAttribute( name = "messageID" )
    protected String messageID;

    public String getValue()
    {
        return value;
    }

    public void setValue( String value )
    {
        this.value = value;
    }

    public QName getSeverite()
    {
        return severite;
    }

    public void setSeverite( QName value )
    {
        this.severite = value;
    }

    public String getCode()
    {
        return code;
    }

    public void setCode( String value )
    {
        this.code = value;
    }

    public String getMessageID()
    {
        return messageID;
    }

    public void setMessageID( String value )
    {
        this.messageID = value;
    }

}
