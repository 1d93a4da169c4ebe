package fr.ixneria.webservice;

import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceFeature;

/**
 * The client view of the ICIR service, read from its WSDL (whose location is given by the
 * caller); {@link #getICIRService} returns the port.
 */
@WebServiceClient(name = "ICIRV1", targetNamespace = "http://www.ixneria.fr/webservice")
public class ICIRV1 extends Service {

    private final static QName SERVICE = new QName("http://www.ixneria.fr/webservice", "ICIRV1");
    private final static QName PORT = new QName("http://www.ixneria.fr/webservice", "ICIRService");

    public ICIRV1(URL wsdlLocation) {
        super(wsdlLocation, SERVICE);
    }

    @WebEndpoint(name = "ICIRService")
    public ICIRService getICIRService(WebServiceFeature... features) {
        return super.getPort(PORT, ICIRService.class, features);
    }

}
