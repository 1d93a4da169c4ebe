package evdeza.bam.ctxbam;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * This object contains factory methods for each Java content interface and Java element
 * interface generated in the evdeza.bam.ctxbam package.
 */
@XmlRegistry
public class ObjectFactory
{

    public ContexteBAM createContexteBAM()
    {
        return new ContexteBAM();
    }

    public Couverture createCouverture()
    {
        return new Couverture();
    }

    public Beneficiaire createBeneficiaire()
    {
        return new Beneficiaire();
    }

    public Assure createAssure()
    {
        return new Assure();
    }

    public NIR createNIR()
    {
        return new NIR();
    }

    public NIRCertifie createNIRCertifie()
    {
        return new NIRCertifie();
    }
}
