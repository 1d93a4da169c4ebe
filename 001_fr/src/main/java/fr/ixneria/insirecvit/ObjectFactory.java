package fr.ixneria.insirecvit;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * This object contains factory methods for each Java content interface and Java element
 * interface generated in the fr.ixneria.insirecvit package.
 */
@XmlRegistry
public class ObjectFactory {

    public ObjectFactory() {
    }

    public Beneficiaire createBeneficiaire() {
        return new Beneficiaire();
    }

    public Matricule createMatricule() {
        return new Matricule();
    }

}
