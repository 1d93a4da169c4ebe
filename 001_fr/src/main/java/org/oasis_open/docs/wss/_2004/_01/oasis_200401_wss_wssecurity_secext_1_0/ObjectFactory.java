package org.oasis_open.docs.wss._2004._01.oasis_200401_wss_wssecurity_secext_1_0;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each Java content interface and Java element
 * interface of the package org.oasis_open.docs.wss._2004._01.oasis_200401_wss_wssecurity_secext_1_0.
 */
@XmlRegistry
public class ObjectFactory {

    private final static String NS = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
    private final static QName _Security_QNAME = new QName(NS, "Security");

    public ObjectFactory() {
    }

    public TypeSecurity createTypeSecurity() {
        return new TypeSecurity();
    }

    @XmlElementDecl(namespace = NS, name = "Security")
    public JAXBElement<TypeSecurity> createSecurity(TypeSecurity value) {
        return new JAXBElement<TypeSecurity>(_Security_QNAME, TypeSecurity.class, null, value);
    }

}
