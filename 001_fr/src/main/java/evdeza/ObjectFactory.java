/*
 * Lets JAXB create TypeErreur objects and wrap one as the Erreur element in the urn:evdeza
 * namespace.
 */
package evdeza;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

@XmlRegistry
public class ObjectFactory
{
    private static final QName _Erreur_QNAME =
            new QName( "urn:evdeza", "Erreur" );

    public TypeErreur createTypeErreur()
    {
        return new TypeErreur();
    }

    @XmlElementDecl( namespace = "urn:evdeza", name = "Erreur" )
    public JAXBElement<TypeErreur> createErreur( TypeErreur value )
    {
        // JAXB treats a null scope as the global scope, so Erreur is a top-level element.
        return new JAXBElement<TypeErreur>( _Erreur_QNAME, TypeErreur.class,
                                            null, value );
    }

}
