package net.odysseyservices.automatedui;

import java.net.URL;

/** Stand-in (see ServiceSoap12Stub): hands out the service's SOAP 1.2 port for an address. */
public class ServiceLocator {
	public ServiceSoap getServiceSoap12(URL url) throws javax.xml.rpc.ServiceException {
		return new ServiceSoap12Stub(url);
	}
}
