package fr.ixneria.insilot2.iresultatlot;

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
     * The URI is spelled "INSiLot2" here, with a lowercase "ot", unlike the ARL namespace
     * "INSiLOt2". The two strings are different namespaces.
     */
    private final static QName _LeResultatDuLot_QNAME = new QName(
            "http://www.ixneria.fr/INSiLot2/iResultatLot", "LeResultatDuLot");

    /**
     * Creates a new ResultatGlobal.
     *
     * @return a ResultatGlobal instance, never <code>null</code>
     */
    public ResultatGlobal createResultatGlobal() {
        // ResultatGlobal starts with all fields null, and the array getters treat a null array as
        // empty.
        return new ResultatGlobal();
    }

    /**
     * Creates a new JAXBElement<ResultatGlobal>.
     *
     * @param aResultatGlobal a aResultatGlobal instance, not <code>null</code>
     * @return a new JAXBElement<ResultatGlobal> instance
     */
    @XmlElementDecl(namespace = "http://www.ixneria.fr/INSiLot2/iResultatLot",
            name = "LeResultatDuLot")
    public JAXBElement<ResultatGlobal> createLeResultatDuLot(
            ResultatGlobal aResultatGlobal) {
        // The null scope registers LeResultatDuLot as a global root element.
        return new JAXBElement<>(_LeResultatDuLot_QNAME, ResultatGlobal.class,
                null, aResultatGlobal);
    }

}
