package evdeza.bam.ctxbam;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for Couverture complex type: the beneficiary and the insured person of the
 * cover; both may be absent (search without a Vitale card).
 */
@XmlAccessorType( XmlAccessType.FIELD )
@XmlType( name = "Couverture", propOrder =
{ "beneficiaire", "assure" } )
public class Couverture
{

    @XmlElement( name = "BENEFICIAIRE" )
    protected Beneficiaire beneficiaire;
    @XmlElement( name = "ASSURE" )
    protected Assure assure;

    public Beneficiaire getBENEFICIAIRE()
    {
        return beneficiaire;
    }

    public void setBENEFICIAIRE( Beneficiaire value )
    {
        this.beneficiaire = value;
    }

    public Assure getASSURE()
    {
        return assure;
    }

    public void setASSURE( Assure value )
    {
        this.assure = value;
    }
}
