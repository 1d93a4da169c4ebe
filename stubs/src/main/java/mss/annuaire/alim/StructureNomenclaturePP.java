package mss.annuaire.alim;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Stand-in for the JAXB class StructureNomenclaturePP of the MSS health directory's web services (not served by any
 * public registry): the kind of national identifier of a person (G08).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "StructureNomenclaturePP", namespace = "urn:mss:annuaire:alimentation")
public class StructureNomenclaturePP extends StructureNomenclature {

}
