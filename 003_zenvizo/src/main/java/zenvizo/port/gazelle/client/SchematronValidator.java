/*
 * JAX-WS service endpoint interface for the remote schematron validation service; a proxy built
 * for it sends each call as a wrapped document SOAP request. Each method names the JAXB request
 * and response wrapper classes. The runtime fills the request wrapper from the parameters and
 * unpacks the return value from the response wrapper. The ObjectFactory listed in XmlSeeAlso adds
 * those classes to the JAXB context. Parameters and results use an empty namespace, so their
 * elements are unqualified inside the wrapper.
 */
package zenvizo.port.gazelle.client;

import java.util.List;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.ws.RequestWrapper;
import javax.xml.ws.ResponseWrapper;

@WebService(targetNamespace = "http://ws.validator.sch.gazelle.ihe.net/", name = "SchematronValidator")
@XmlSeeAlso({
    ObjectFactory.class
})
public interface SchematronValidator {

    // Takes no input, since the About wrapper is empty, and returns the single return element as a
    // string.
    @WebMethod
    @WebResult(name = "return", targetNamespace = "")
    @RequestWrapper(localName = "about", targetNamespace = "http://ws.validator.sch.gazelle.ihe.net/", className = "zenvizo.port.gazelle.client.About")
    @ResponseWrapper(localName = "aboutResponse", targetNamespace = "http://ws.validator.sch.gazelle.ihe.net/", className = "zenvizo.port.gazelle.client.AboutResponse")
    public String about();

    // The argument travels as the arg0 element, and the repeated return elements become the
    // returned list.
    @WebMethod
    @WebResult(name = "return", targetNamespace = "")
    @RequestWrapper(localName = "getListOfValidators", targetNamespace = "http://ws.validator.sch.gazelle.ihe.net/", className = "zenvizo.port.gazelle.client.GetListOfValidators")
    @ResponseWrapper(localName = "getListOfValidatorsResponse", targetNamespace = "http://ws.validator.sch.gazelle.ihe.net/", className = "zenvizo.port.gazelle.client.GetListOfValidatorsResponse")
    public List<String> getListOfValidators(
        @WebParam(name = "arg0", targetNamespace = "")
        String arg0)
        throws SOAPException_Exception
    ;

    // Sends the document as a base64 string together with the validator name and returns the
    // service's string result; a SOAPException fault reaches the caller as
    // SOAPException_Exception.
    @WebMethod
    @WebResult(name = "return", targetNamespace = "")
    @RequestWrapper(localName = "validateBase64Document", targetNamespace = "http://ws.validator.sch.gazelle.ihe.net/", className = "zenvizo.port.gazelle.client.ValidateBase64Document")
    @ResponseWrapper(localName = "validateBase64DocumentResponse", targetNamespace = "http://ws.validator.sch.gazelle.ihe.net/", className = "zenvizo.port.gazelle.client.ValidateBase64DocumentResponse")
    public String validateBase64Document(
        @WebParam(name = "base64Document", targetNamespace = "")
        String base64Document,
        @WebParam(name = "validator", targetNamespace = "")
        String validator)
        throws SOAPException_Exception
    ;

    // Takes two plain strings sent as the arg0 and arg1 elements and returns the string result,
    // with the same fault handling as validateBase64Document.
    @WebMethod
    @WebResult(name = "return", targetNamespace = "")
    @RequestWrapper(localName = "validateDocument", targetNamespace = "http://ws.validator.sch.gazelle.ihe.net/", className = "zenvizo.port.gazelle.client.ValidateDocument")
    @ResponseWrapper(localName = "validateDocumentResponse", targetNamespace = "http://ws.validator.sch.gazelle.ihe.net/", className = "zenvizo.port.gazelle.client.ValidateDocumentResponse")
    public String validateDocument(
        @WebParam(name = "arg0", targetNamespace = "")
        String arg0,
        @WebParam(name = "arg1", targetNamespace = "")
        String arg1)
        throws SOAPException_Exception
    ;

}
