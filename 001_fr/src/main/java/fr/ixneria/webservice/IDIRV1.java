package fr.ixneria.webservice;

import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceFeature;

/**
 * The client view of the IDIR service, read from its WSDL (whose location is given by the
 * caller); {@link #getIDIRService} returns the port.
 */
@WebServiceClient(name = "IDIRV1", targetNamespace = "http://www.ixneria.fr/webservice")
public class IDIRV1 extends Service {

    private final static QName SERVICE = new QName("http://www.ixneria.fr/webservice", "IDIRV1");
    private final static QName PORT = new QName("http://www.ixneria.fr/webservice", "IDIRService");

    public IDIRV1(URL wsdlLocation) {
        super(wsdlLocation, SERVICE);
    }

    @WebEndpoint(name = "IDIRService")
    public IDIRService getIDIRService(WebServiceFeature... features) {
        return super.getPort(PORT, IDIRService.class, features);
    }

}
