/**
 * Puts this package's JAXB-bound types in the validator service's XML namespace.
 */
@XmlSchema(namespace = "http://ws.validator.sch.gazelle.ihe.net/")
package zenvizo.port.gazelle.client;

import javax.xml.bind.annotation.XmlSchema;
