package evdeza.bam.ctxbam;

import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for Beneficiaire complex type: the beneficiary's certified NIR, birth date and
 * birth rank.
 */
@XmlAccessorType( XmlAccessType.FIELD )
@XmlType( name = "Beneficiaire", propOrder =
{ "nir", "dateNai", "rang" } )
public class Beneficiaire
{

    @XmlElement( name = "Nir" )
    protected NIRCertifie nir;
    @XmlElement( name = "DateNai" )
    protected String dateNai;
    @XmlElement( name = "Rang" )
    protected BigInteger rang;

    public NIRCertifie getNir()
    {
        return nir;
    }

    public void setNir( NIRCertifie value )
    {
        this.nir = value;
    }

    public String getDateNai()
    {
        return dateNai;
    }

    public void setDateNai( String value )
    {
        this.dateNai = value;
    }

    public BigInteger getRang()
    {
        return rang;
    }

    public void setRang( BigInteger value )
    {
        this.rang = value;
    }
}
