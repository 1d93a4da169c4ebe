package evdeza.bam.ctxbam;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for NIRCertifie complex type: the beneficiary's own certified registration number and its key.
 */
@XmlAccessorType( XmlAccessType.FIELD )
@XmlType( name = "NIRCertifie", propOrder =
{ "num", "cle" } )
public class NIRCertifie
{

    @XmlElement( name = "Num", required = true )
    protected String num;
    @XmlElement( name = "Cle" )
    protected String cle;

    public String getNum()
    {
        return num;
    }

    public void setNum( String value )
    {
        this.num = value;
    }

    public String getCle()
    {
        return cle;
    }

    public void setCle( String value )
    {
        this.cle = value;
    }
}
