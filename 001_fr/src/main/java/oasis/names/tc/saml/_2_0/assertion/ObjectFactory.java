package oasis.names.tc.saml._2_0.assertion;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each Java content interface and Java element
 * interface of the package oasis.names.tc.saml._2_0.assertion.
 */
@XmlRegistry
public class ObjectFactory {

    private final static String NS = "urn:oasis:names:tc:SAML:2.0:assertion";
    private final static QName _Assertion_QNAME = new QName(NS, "Assertion");
    private final static QName _NameID_QNAME = new QName(NS, "NameID");
    private final static QName _EncryptedID_QNAME = new QName(NS, "EncryptedID");

    public ObjectFactory() {
    }

    public AssertionType createAssertionType() {
        return new AssertionType();
    }

    public NameIDType createNameIDType() {
        return new NameIDType();
    }

    public SubjectType createSubjectType() {
        return new SubjectType();
    }

    public AttributeStatementType createAttributeStatementType() {
        return new AttributeStatementType();
    }

    public AttributeType createAttributeType() {
        return new AttributeType();
    }

    @XmlElementDecl(namespace = NS, name = "Assertion")
    public JAXBElement<AssertionType> createAssertion(AssertionType value) {
        return new JAXBElement<AssertionType>(_Assertion_QNAME, AssertionType.class, null, value);
    }

    @XmlElementDecl(namespace = NS, name = "NameID")
    public JAXBElement<NameIDType> createNameID(NameIDType value) {
        return new JAXBElement<NameIDType>(_NameID_QNAME, NameIDType.class, null, value);
    }

    @XmlElementDecl(namespace = NS, name = "EncryptedID")
    public JAXBElement<EncryptedElementType> createEncryptedID(EncryptedElementType value) {
        return new JAXBElement<EncryptedElementType>(_EncryptedID_QNAME, EncryptedElementType.class, null, value);
    }

}
