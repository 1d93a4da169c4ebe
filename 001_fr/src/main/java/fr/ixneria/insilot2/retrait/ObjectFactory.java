package fr.ixneria.insilot2.retrait;

import fr.ixneria.mra.communlot.LotDemandes;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each Java content interface and Java
 * element interface generated in the fr.ixneria.insilot2.retrait package.
 * <p>
 * An ObjectFactory allows you to programatically construct new instances of the Java representation for XML content. The Java representation of XML content can
 * consist of schema derived interfaces and classes representing the binding of schema type definitions, element declarations and model groups. Factory methods
 * for each of these are provided in this class.
 * 
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Retrait has no type of its own: RappelIdLot reuses LotDemandes from the CommunLot package,
     * so only the root element name changes.
     */
    private final static QName _RappelIdLot_QNAME = new QName("http://www.ixneria.fr/INSiLot2/Retrait", "RappelIdLot");

    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package: fr.ixneria.insilot2.retrait
     * 
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link LotDemandes }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://www.ixneria.fr/INSiLot2/Retrait", name = "RappelIdLot")
    public JAXBElement<LotDemandes> createRappelIdLot(LotDemandes value) {
        // The QName namespace must stay the same as the one in the @XmlElementDecl annotation
        // above.
        return new JAXBElement<LotDemandes>(_RappelIdLot_QNAME, LotDemandes.class, null, value);
    }

}
