package evdeza.bam.ctxbam;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for Assure complex type: the insured person, known by the NIR.
 */
@XmlAccessorType( XmlAccessType.FIELD )
@XmlType( name = "Assure", propOrder =
{ "id" } )
public class Assure
{

    @XmlElement( name = "Id", required = true )
    protected NIR id;

    public NIR getId()
    {
        return id;
    }

    public void setId( NIR value )
    {
        this.id = value;
    }
}
