/*
 * Checked exception that JAX-WS raises when the SchematronValidator service returns a
 * SOAPException fault; three of its operations declare it. The constructors mirror those of
 * Exception and can also keep the fault detail bean that getFaultInfo returns.
 */
package zenvizo.port.gazelle.client;

import javax.xml.ws.WebFault;

@WebFault(name = "SOAPException", targetNamespace = "http://ws.validator.sch.gazelle.ihe.net/")
public class SOAPException_Exception
    extends Exception
{

    /**
     * Set only by the two constructors that take it; otherwise getFaultInfo returns null.
     */
    private SOAPException soapException;

    /**
     * 
     */
    public SOAPException_Exception() {
        super();
    }

    /**
     * @param message
     */
    public SOAPException_Exception(String message) {
        super(message);
    }

    /**
     * @param message
     * @param cause
     */
    public SOAPException_Exception(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * @param message
     * @param soapException
     */
    public SOAPException_Exception(String message, SOAPException soapException) {
        super(message);
        this.soapException = soapException;
    }

    /**
     * @param message
     * @param soapException
     * @param cause
     */
    public SOAPException_Exception(String message, SOAPException soapException, Throwable cause) {
        super(message, cause);
        this.soapException = soapException;
    }

    /**
     *  obtenir propriété faultInfo
     */
    public SOAPException getFaultInfo() {
        return soapException;
    }

}
