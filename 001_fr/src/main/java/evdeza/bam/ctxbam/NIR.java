package evdeza.bam.ctxbam;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for NIR complex type: the insured person's registration number and its key.
 */
@XmlAccessorType( XmlAccessType.FIELD )
@XmlType( name = "NIR", propOrder =
{ "num", "cle" } )
public class NIR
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
