package com.dmp.kit_editeur.soapService;

import javax.jws.WebService;

/**
 * Stand-in for the DMP editor kit's PatientPDQService (not served by any public registry): the
 * JAX-WS interface of the DMP's patient demographics query supplier. The project only creates
 * its port; it calls none of its operations.
 */
@WebService(name = "PDQSupplier_PortType", targetNamespace = "urn:hl7-org:v3")
public interface PatientPDQService {
}
