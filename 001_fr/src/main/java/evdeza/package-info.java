/**
 * Puts every type in this package in the urn:evdeza namespace.
 */
@XmlSchema(namespace = "urn:evdeza")
package evdeza;

import javax.xml.bind.annotation.XmlSchema;
