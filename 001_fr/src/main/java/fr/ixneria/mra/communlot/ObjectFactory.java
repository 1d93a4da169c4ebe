package fr.ixneria.mra.communlot;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each Java content interface and Java
 * element interface generated in the fr.ixneria.mra.communlot package.
 * <p>
 * An ObjectFactory allows you to programatically construct new instances of the Java representation for XML content. The Java representation of XML content can
 * consist of schema derived interfaces and classes representing the binding of schema type definitions, element declarations and model groups. Factory methods
 * for each of these are provided in this class.
 * 
 */
@XmlRegistry
public class ObjectFactory {

    private final static QName _Lot_QNAME = new QName("http://www.ixneria.fr/MRA/CommunLot", "Lot");
    /**
     * CR is declared as a global element of type CompteRendu, even though CompteRendu also has a
     * child element named CR of type CrExec.
     */
    private final static QName _CR_QNAME = new QName("http://www.ixneria.fr/MRA/CommunLot", "CR");

    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package: fr.ixneria.mra.communlot
     * 
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link LotDemandes }
     * 
     */
    public LotDemandes createLotDemandes() {
        // Every field starts out null, including the required IdLot.
        return new LotDemandes();
    }

    /**
     * Create an instance of {@link CompteRendu }
     * 
     */
    public CompteRendu createCompteRendu() {
        return new CompteRendu();
    }

    /**
     * Create an instance of {@link CrExec }
     * 
     */
    public CrExec createCrExec() {
        // CrExec has no global element of its own, so it can only be marshalled nested inside
        // CompteRendu.
        return new CrExec();
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link LotDemandes }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://www.ixneria.fr/MRA/CommunLot", name = "Lot")
    public JAXBElement<LotDemandes> createLot(LotDemandes value) {
        // LotDemandes has no @XmlRootElement, so it must be wrapped like this to be marshalled as
        // the root.
        return new JAXBElement<LotDemandes>(_Lot_QNAME, LotDemandes.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link CompteRendu }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://www.ixneria.fr/MRA/CommunLot", name = "CR")
    public JAXBElement<CompteRendu> createCR(CompteRendu value) {
        // A null value gives a wrapper with no content. The scope stays null, which makes this a
        // global declaration.
        return new JAXBElement<CompteRendu>(_CR_QNAME, CompteRendu.class, null, value);
    }

}
