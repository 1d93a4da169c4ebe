package fr.ixneria.webservice;

import javax.xml.ws.WebFault;

import evdeza.TypeErreur;

/**
 * The SOAP fault of the identity services: its detail is an evdeza Erreur element (code,
 * severity and message).
 */
@WebFault(name = "Erreur", targetNamespace = "urn:evdeza")
public class Erreur extends Exception {

    private static final long serialVersionUID = 1L;

    private TypeErreur faultInfo;

    public Erreur(String message, TypeErreur faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public Erreur(String message, TypeErreur faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    public TypeErreur getFaultInfo() {
        return faultInfo;
    }

}
