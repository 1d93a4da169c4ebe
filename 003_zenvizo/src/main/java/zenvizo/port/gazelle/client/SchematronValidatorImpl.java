/*
 * Server-side implementation of the SchematronValidator endpoint interface, published under the
 * service, port, namespace and WSDL named in its WebService annotation. Each of the four
 * operations logs its name at INFO through the shared class logger, and all but about then print
 * their string arguments to standard output. The two document operations and about reply with an
 * empty string and the validator list operation replies with null, so no call depends on another
 * or on any state beyond the logger.
 */
package zenvizo.port.gazelle.client;

import java.util.List;
import java.util.logging.Logger;

import javax.jws.WebService;

/**
 * endpointInterface binds the SOAP contract to the SchematronValidator interface, so operation
 * names and parameters come from that interface rather than from this class.
 */
@WebService(
                      serviceName = "SchematronValidatorService",
                      portName = "SchematronValidatorPort",
                      targetNamespace = "http://ws.validator.sch.gazelle.ihe.net/",
                      wsdlLocation = "SchematronValidator.wsdl",
                      endpointInterface = "zenvizo.port.gazelle.client.SchematronValidator")
                      
public class SchematronValidatorImpl implements SchematronValidator {

    private static final Logger LOG = Logger.getLogger(SchematronValidatorImpl.class.getName());

    /* (non-Javadoc)
     * @see zenvizo.port.gazelle.client.SchematronValidator#validateBase64Document(java.lang.String, java.lang.String)
     */
    @Override
    public String validateBase64Document(String base64Document, String validator) throws SOAPException_Exception    { 
        LOG.info("Executing operation validateBase64Document");
        System.out.println(base64Document);
        System.out.println(validator);
        return "";
    }

    /* (non-Javadoc)
     * @see zenvizo.port.gazelle.client.SchematronValidator#validateDocument(java.lang.String, java.lang.String)
     */
    @Override
    public String validateDocument(String document,String validator) throws SOAPException_Exception    { 
        LOG.info("Executing operation validateDocument");
        System.out.println(document);
        System.out.println(validator);
        return "";
    }

    /* (non-Javadoc)
     * @see zenvizo.port.gazelle.client.SchematronValidator#about()
     */
    @Override
    public String about() { 
        LOG.info("Executing operation about");
        return "";
    }

	@Override
	public List<String> getListOfValidators(String validator)
			throws SOAPException_Exception {
		LOG.info("Executing operation getListOfValidators");
        System.out.println(validator);
        return null;
	}

}
