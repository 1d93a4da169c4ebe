/*
 * JAX-WS client factory for the Schematron validation service: it extends Service, resolves a
 * default WSDL once at class load, and hands out proxies typed as SchematronValidator. The static
 * block fixes WSDL_LOCATION before any instance exists. Constructors without a URL use it with the
 * SERVICE name, while the others take a caller-supplied WSDL and optionally a service name and
 * features. Callers construct an instance and then call getSchematronValidatorPort to obtain the
 * proxy for the SchematronValidatorPort QName.
 */
package zenvizo.port.gazelle.client;

import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceFeature;

@WebServiceClient(name = "SchematronValidatorService", 
                  wsdlLocation = "SchematronValidator.wsdl",
                  targetNamespace = "http://ws.validator.sch.gazelle.ihe.net/") 
public class SchematronValidatorService extends Service {

    /**
     * Set once in the static block; it is null when neither resource lookup finds the WSDL, and
     * the constructors without a URL pass that null on to Service.
     */
    public final static URL WSDL_LOCATION;

    public final static QName SERVICE = new QName("http://ws.validator.sch.gazelle.ihe.net/", "SchematronValidatorService");
    public final static QName SchematronValidatorPort = new QName("http://ws.validator.sch.gazelle.ihe.net/", "SchematronValidatorPort");
    static {
        // Look up the WSDL next to this class first, then on the class path root
        URL url = SchematronValidatorService.class.getResource("SchematronValidator.wsdl");
        if(url==null) {
        	url = SchematronValidatorService.class.getClassLoader().getResource("SchematronValidator.wsdl");
        }
        // A missing WSDL is only logged at INFO and does not stop class loading; WSDL_LOCATION
        // then stays null.
        if(url==null) {
        	Logger.getLogger(SchematronValidatorService.class.getName())
        			.log(Level.INFO, 
        				 "Can not initialize the default wsdl from {0}", "SchematronValidator.wsdl");
        }
        WSDL_LOCATION = url;
    }

    public SchematronValidatorService(URL wsdlLocation) {
        super(wsdlLocation, SERVICE);
    }

    public SchematronValidatorService(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    public SchematronValidatorService() {
        super(WSDL_LOCATION, SERVICE);
    }
    
    public SchematronValidatorService(WebServiceFeature ... features) {
        super(WSDL_LOCATION, SERVICE, features);
    }

    public SchematronValidatorService(URL wsdlLocation, WebServiceFeature ... features) {
        super(wsdlLocation, SERVICE, features);
    }

    public SchematronValidatorService(URL wsdlLocation, QName serviceName, WebServiceFeature ... features) {
        super(wsdlLocation, serviceName, features);
    }




    /**
     *
     * @return
     *     returns SchematronValidator
     */
    @WebEndpoint(name = "SchematronValidatorPort")
    public SchematronValidator getSchematronValidatorPort() {
        // The port QName must name a port in the WSDL this service was built from; the returned
        // proxy exposes the SchematronValidator interface methods.
        return super.getPort(SchematronValidatorPort, SchematronValidator.class);
    }

    /**
     * 
     * @param features
     *            A list of {@link javax.xml.ws.WebServiceFeature} to configure
     *            on the proxy. Supported features not in the
     *            <code>features</code> parameter will have their default
     *            values.
     * @return returns SchematronValidator
     */
    @WebEndpoint(name = "SchematronValidatorPort")
    public SchematronValidator getSchematronValidatorPort(WebServiceFeature... features) {
        return super.getPort(SchematronValidatorPort, SchematronValidator.class, features);
    }

}
