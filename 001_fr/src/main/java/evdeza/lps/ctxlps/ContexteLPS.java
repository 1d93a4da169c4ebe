package evdeza.lps.ctxlps;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * <p>Java class for ContexteLPS complex type: the SOAP header that names the sending software
 * (nature CTXLPS), with its version, id, time and sender.
 */
@XmlAccessorType( XmlAccessType.FIELD )
@XmlType( name = "ContexteLPS", propOrder =
{ "temps", "emetteur", "lps" } )
public class ContexteLPS
{

    @XmlElement( name = "Temps", required = true )
    @XmlSchemaType( name = "dateTime" )
    protected XMLGregorianCalendar temps;
    @XmlElement( name = "Emetteur", required = true )
    protected String emetteur;
    @XmlElement( name = "LPS", required = true )
    protected LOGICIEL lps;
    @XmlAttribute( name = "Nature", required = true )
    protected String nature;
    @XmlAttribute( name = "Version", required = true )
    protected String version;
    @XmlAttribute( name = "Id", required = true )
    protected String id;

    public XMLGregorianCalendar getTemps()
    {
        return temps;
    }

    public void setTemps( XMLGregorianCalendar value )
    {
        this.temps = value;
    }

    public String getEmetteur()
    {
        return emetteur;
    }

    public void setEmetteur( String value )
    {
        this.emetteur = value;
    }

    public LOGICIEL getLPS()
    {
        return lps;
    }

    public void setLPS( LOGICIEL value )
    {
        this.lps = value;
    }

    public String getNature()
    {
        return nature;
    }

    public void setNature( String value )
    {
        this.nature = value;
    }

    public String getVersion()
    {
        return version;
    }

    public void setVersion( String value )
    {
        this.version = value;
    }

    public String getId()
    {
        return id;
    }

    public void setId( String value )
    {
        this.id = value;
    }
}
