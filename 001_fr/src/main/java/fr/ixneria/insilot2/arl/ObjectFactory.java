package fr.ixneria.insilot2.arl;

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

    /**
     * The namespace URI must match package-info exactly, including its case, or the root element
     * will not bind.
     */
    private final static QName _ArlDuLotDemandes_QNAME = new QName(
            "http://www.ixneria.fr/INSiLOt2/ARL", "ArlDuLotDemandes");

    /**
     * Creates a new ArlLot.
     *
     * @return a ArlLot instance, never <code>null</code>
     */
    public ArlLot createArlLot() {
        // This gives an empty lot where both required elements are null until they are set.
        return new ArlLot();
    }

    /**
     * Creates a new JAXBElement<ArlLot>.
     *
     * @param aArlLot a aArlLot instance, not <code>null</code>
     * @return a new JAXBElement<ArlLot> instance
     */
    @XmlElementDecl(namespace = "http://www.ixneria.fr/INSiLOt2/ARL",
            name = "ArlDuLotDemandes")
    public JAXBElement<ArlLot> createArlDuLotDemandes(ArlLot aArlLot) {
        // The null scope makes this a global element declaration rather than one local to a type.
        return new JAXBElement<>(_ArlDuLotDemandes_QNAME, ArlLot.class, null,
                aArlLot);
    }

}
