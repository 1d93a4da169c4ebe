package mss.annuaire.alim;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Stand-in for the JAXB class StructureNomenclaturePM of the MSS health directory's web services (not served by any
 * public registry): the kind of national identifier of a structure (G07).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "StructureNomenclaturePM", namespace = "urn:mss:annuaire:alimentation")
public class StructureNomenclaturePM extends StructureNomenclature {

}
