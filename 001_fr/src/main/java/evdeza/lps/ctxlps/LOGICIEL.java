package evdeza.lps.ctxlps;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for LOGICIEL complex type: the software's authorisation number (IDAM), its
 * instance, name and version.
 */
@XmlAccessorType( XmlAccessType.FIELD )
@XmlType( name = "LOGICIEL", propOrder =
{ "idam", "instance", "nom", "version" } )
public class LOGICIEL
{

    @XmlElement( name = "IDAM", required = true )
    protected IdentiteStringRef idam;
    @XmlElement( name = "Instance" )
    protected String instance;
    @XmlElement( name = "Nom", required = true )
    protected String nom;
    @XmlElement( name = "Version", required = true )
    protected String version;

    public IdentiteStringRef getIDAM()
    {
        return idam;
    }

    public void setIDAM( IdentiteStringRef value )
    {
        this.idam = value;
    }

    public String getInstance()
    {
        return instance;
    }

    public void setInstance( String value )
    {
        this.instance = value;
    }

    public String getNom()
    {
        return nom;
    }

    public void setNom( String value )
    {
        this.nom = value;
    }

    public String getVersion()
    {
        return version;
    }

    public void setVersion( String value )
    {
        this.version = value;
    }
}
