package fr.ixneria.insirecsans;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * This object contains factory methods for each Java content interface and Java element
 * interface generated in the fr.ixneria.insirecsans package.
 */
@XmlRegistry
public class ObjectFactory {

    public ObjectFactory() {
    }

    public TraitsDIdentite createTraitsDIdentite() {
        return new TraitsDIdentite();
    }

}
