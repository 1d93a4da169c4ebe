package fr.ixneria.mra.inssansdates;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * This object contains factory methods for each Java content interface and Java element
 * interface generated in the fr.ixneria.mra.inssansdates package.
 */
@XmlRegistry
public class ObjectFactory {

    public ObjectFactory() {
    }

    public IdentifiantNationalSante createIdentifiantNationalSante() {
        return new IdentifiantNationalSante();
    }

    public Matricule createMatricule() {
        return new Matricule();
    }

    public TraitsDIdentite createTraitsDIdentite() {
        return new TraitsDIdentite();
    }

}
