package fr.ixneria.insilot2.requetelot;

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
     * The namespace must equal the package-info URI exactly for LotDeRequetes to be recognised as
     * a root.
     */
    private final static QName _LotDeRequetes_QNAME = new QName(
            "http://www.ixneria.fr/INSiLot2/RequeteLot", "LotDeRequetes");

    /**
     * Creates a new LotDemandesReq.
     *
     * @return a LotDemandesReq instance, never <code>null</code>
     */
    public LotDemandesReq createLotDemandesReq() {
        // nbDocReq starts null and is not derived from the number of requests.
        return new LotDemandesReq();
    }

    /**
     * Creates a new JAXBElement<LotDemandesReq>.
     *
     * @param aLotDemandesReq a aLotDemandesReq instance, not <code>null</code>
     * @return a new JAXBElement<LotDemandesReq> instance
     */
    @XmlElementDecl(namespace = "http://www.ixneria.fr/INSiLot2/RequeteLot",
            name = "LotDeRequetes")
    public JAXBElement<LotDemandesReq> createLotDeRequetes(
            LotDemandesReq aLotDemandesReq) {
        // The null scope registers LotDeRequetes as a global root element.
        return new JAXBElement<>(_LotDeRequetes_QNAME, LotDemandesReq.class,
                null, aLotDemandesReq);
    }

}
