package fr.ixneria.insilot2.repunitaire;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * <p>Utility class for the ObjectFactory JaxBinding generator.
 *
 */
@XmlRegistry
public class ObjectFactory {

    private final static QName _ResultatUnitaire_QNAME = new QName(
            "http://www.ixneria.fr/INSiLot2/REPUnitaire", "ResultatUnitaire");

    /**
     * Creates a new Resultat.
     *
     * @return a Resultat instance, never <code>null</code>
     */
    public Resultat createResultat() {
        // crUnitaire is required by the schema but starts out null.
        return new Resultat();
    }

    /**
     * Creates a new JAXBElement<Resultat>.
     *
     * @param aResultat a aResultat instance, not <code>null</code>
     * @return a new JAXBElement<Resultat> instance
     */
    @XmlElementDecl(namespace = "http://www.ixneria.fr/INSiLot2/REPUnitaire",
            name = "ResultatUnitaire")
    public JAXBElement<Resultat> createResultatUnitaire(Resultat aResultat) {
        // The null scope makes ResultatUnitaire a global element.
        return new JAXBElement<>(_ResultatUnitaire_QNAME, Resultat.class, null,
                aResultat);
    }

}
