package zenvizo.port.gazelle.client;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * JAXB registry for this package; every element name below uses the same namespace as the
 * SchematronValidator service.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Element names used when a value has to be wrapped as a JAXBElement; they must match the
     * local names in the service wrappers.
     */
    private final static QName _ValidateBase64Document_QNAME = new QName("http://ws.validator.sch.gazelle.ihe.net/", "validateBase64Document");
    private final static QName _ValidateDocumentResponse_QNAME = new QName("http://ws.validator.sch.gazelle.ihe.net/", "validateDocumentResponse");
    private final static QName _AboutResponse_QNAME = new QName("http://ws.validator.sch.gazelle.ihe.net/", "aboutResponse");
    private final static QName _ValidateDocument_QNAME = new QName("http://ws.validator.sch.gazelle.ihe.net/", "validateDocument");
    private final static QName _About_QNAME = new QName("http://ws.validator.sch.gazelle.ihe.net/", "about");
    private final static QName _ValidateBase64DocumentResponse_QNAME = new QName("http://ws.validator.sch.gazelle.ihe.net/", "validateBase64DocumentResponse");
    private final static QName _GetListOfValidatorsResponse_QNAME = new QName("http://ws.validator.sch.gazelle.ihe.net/", "getListOfValidatorsResponse");
    private final static QName _GetListOfValidators_QNAME = new QName("http://ws.validator.sch.gazelle.ihe.net/", "getListOfValidators");
    private final static QName _SOAPException_QNAME = new QName("http://ws.validator.sch.gazelle.ihe.net/", "SOAPException");

    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package: zenvizo.port.gazelle.client
     * 
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link GetListOfValidatorsResponse }
     * 
     */
    public GetListOfValidatorsResponse createGetListOfValidatorsResponse() {
        return new GetListOfValidatorsResponse();
    }

    /**
     * Create an instance of {@link GetListOfValidators }
     * 
     */
    public GetListOfValidators createGetListOfValidators() {
        return new GetListOfValidators();
    }

    /**
     * Create an instance of {@link SOAPException }
     * 
     */
    public SOAPException createSOAPException() {
        return new SOAPException();
    }

    /**
     * Create an instance of {@link About }
     * 
     */
    public About createAbout() {
        return new About();
    }

    /**
     * Create an instance of {@link ValidateDocument }
     * 
     */
    public ValidateDocument createValidateDocument() {
        return new ValidateDocument();
    }

    /**
     * Create an instance of {@link AboutResponse }
     * 
     */
    public AboutResponse createAboutResponse() {
        return new AboutResponse();
    }

    /**
     * Create an instance of {@link ValidateBase64Document }
     * 
     */
    public ValidateBase64Document createValidateBase64Document() {
        return new ValidateBase64Document();
    }

    /**
     * Create an instance of {@link ValidateDocumentResponse }
     * 
     */
    public ValidateDocumentResponse createValidateDocumentResponse() {
        return new ValidateDocumentResponse();
    }

    /**
     * Create an instance of {@link ValidateBase64DocumentResponse }
     * 
     */
    public ValidateBase64DocumentResponse createValidateBase64DocumentResponse() {
        return new ValidateBase64DocumentResponse();
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link ValidateBase64Document }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://ws.validator.sch.gazelle.ihe.net/", name = "validateBase64Document")
    public JAXBElement<ValidateBase64Document> createValidateBase64Document(ValidateBase64Document value) {
        // The null scope marks these as global elements rather than ones local to another type.
        return new JAXBElement<ValidateBase64Document>(_ValidateBase64Document_QNAME, ValidateBase64Document.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link ValidateDocumentResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://ws.validator.sch.gazelle.ihe.net/", name = "validateDocumentResponse")
    public JAXBElement<ValidateDocumentResponse> createValidateDocumentResponse(ValidateDocumentResponse value) {
        return new JAXBElement<ValidateDocumentResponse>(_ValidateDocumentResponse_QNAME, ValidateDocumentResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link AboutResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://ws.validator.sch.gazelle.ihe.net/", name = "aboutResponse")
    public JAXBElement<AboutResponse> createAboutResponse(AboutResponse value) {
        return new JAXBElement<AboutResponse>(_AboutResponse_QNAME, AboutResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link ValidateDocument }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://ws.validator.sch.gazelle.ihe.net/", name = "validateDocument")
    public JAXBElement<ValidateDocument> createValidateDocument(ValidateDocument value) {
        return new JAXBElement<ValidateDocument>(_ValidateDocument_QNAME, ValidateDocument.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link About }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://ws.validator.sch.gazelle.ihe.net/", name = "about")
    public JAXBElement<About> createAbout(About value) {
        return new JAXBElement<About>(_About_QNAME, About.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link ValidateBase64DocumentResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://ws.validator.sch.gazelle.ihe.net/", name = "validateBase64DocumentResponse")
    public JAXBElement<ValidateBase64DocumentResponse> createValidateBase64DocumentResponse(ValidateBase64DocumentResponse value) {
        return new JAXBElement<ValidateBase64DocumentResponse>(_ValidateBase64DocumentResponse_QNAME, ValidateBase64DocumentResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetListOfValidatorsResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://ws.validator.sch.gazelle.ihe.net/", name = "getListOfValidatorsResponse")
    public JAXBElement<GetListOfValidatorsResponse> createGetListOfValidatorsResponse(GetListOfValidatorsResponse value) {
        return new JAXBElement<GetListOfValidatorsResponse>(_GetListOfValidatorsResponse_QNAME, GetListOfValidatorsResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetListOfValidators }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://ws.validator.sch.gazelle.ihe.net/", name = "getListOfValidators")
    public JAXBElement<GetListOfValidators> createGetListOfValidators(GetListOfValidators value) {
        return new JAXBElement<GetListOfValidators>(_GetListOfValidators_QNAME, GetListOfValidators.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link SOAPException }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://ws.validator.sch.gazelle.ihe.net/", name = "SOAPException")
    public JAXBElement<SOAPException> createSOAPException(SOAPException value) {
        return new JAXBElement<SOAPException>(_SOAPException_QNAME, SOAPException.class, null, value);
    }

}
