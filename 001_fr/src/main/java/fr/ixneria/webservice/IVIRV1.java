package fr.ixneria.webservice;

import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceFeature;

/**
 * The client view of the IVIR service, read from its WSDL (whose location is given by the
 * caller); {@link #getIVIRService} returns the port.
 */
@WebServiceClient(name = "IVIRV1", targetNamespace = "http://www.ixneria.fr/webservice")
public class IVIRV1 extends Service {

    private final static QName SERVICE = new QName("http://www.ixneria.fr/webservice", "IVIRV1");
    private final static QName PORT = new QName("http://www.ixneria.fr/webservice", "IVIRService");

    public IVIRV1(URL wsdlLocation) {
        super(wsdlLocation, SERVICE);
    }

    @WebEndpoint(name = "IVIRService")
    public IVIRService getIVIRService(WebServiceFeature... features) {
        return super.getPort(PORT, IVIRService.class, features);
    }

}
