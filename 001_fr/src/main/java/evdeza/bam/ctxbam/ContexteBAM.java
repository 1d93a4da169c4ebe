package evdeza.bam.ctxbam;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * <p>Java class for ContexteBAM complex type: the SOAP header that carries the cover data
 * (nature CTXBAM), with its version, id, time and sender.
 */
@XmlAccessorType( XmlAccessType.FIELD )
@XmlType( name = "ContexteBAM", propOrder =
{ "temps", "emetteur", "couverture" } )
public class ContexteBAM
{

    @XmlElement( name = "Temps", required = true )
    @XmlSchemaType( name = "dateTime" )
    protected XMLGregorianCalendar temps;
    @XmlElement( name = "Emetteur", required = true )
    protected String emetteur;
    @XmlElement( name = "COUVERTURE", required = true )
    protected Couverture couverture;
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

    public Couverture getCOUVERTURE()
    {
        return couverture;
    }

    public void setCOUVERTURE( Couverture value )
    {
        this.couverture = value;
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
