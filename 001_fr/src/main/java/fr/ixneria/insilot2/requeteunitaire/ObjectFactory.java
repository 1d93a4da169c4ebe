package fr.ixneria.insilot2.requeteunitaire;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each Java content interface and Java
 * element interface generated in the fr.ixneria.insilot2.requeteunitaire package.
 * <p>
 * An ObjectFactory allows you to programatically construct new instances of the Java representation for XML content. The Java representation of XML content can
 * consist of schema derived interfaces and classes representing the binding of schema type definitions, element declarations and model groups. Factory methods
 * for each of these are provided in this class.
 * 
 */
@XmlRegistry
public class ObjectFactory {

    private final static QName _RequeteUnitaire_QNAME = new QName("http://www.ixneria.fr/INSiLot2/REQueteUnitaire", "RequeteUnitaire");

    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package: fr.ixneria.insilot2.requeteunitaire
     * 
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link Requete }
     * 
     */
    public Requete createRequete() {
        // Only a public no-argument constructor is used, so every field starts out null.
        return new Requete();
    }

    /**
     * Create an instance of {@link Individu }
     * 
     */
    public Individu createIndividu() {
        return new Individu();
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link Requete }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://www.ixneria.fr/INSiLot2/REQueteUnitaire", name = "RequeteUnitaire")
    public JAXBElement<Requete> createRequeteUnitaire(Requete value) {
        // The null scope makes this a global element declaration. The wrapper is needed because
        // Requete has no @XmlRootElement and cannot be marshalled as a root by itself.
        return new JAXBElement<Requete>(_RequeteUnitaire_QNAME, Requete.class, null, value);
    }

}
