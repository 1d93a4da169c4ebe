package com.dmp.kit_editeur.examples.patients.source;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * Stand-in for the DMP editor kit's ActionTypeEnum (not served by any public registry): add,
 * change or remove a patient's one-time-password channel.
 */
@XmlType(name = "ActionTypeEnum", namespace = "urn:si-dmp-patients")
@XmlEnum
public enum ActionTypeEnum {
	AJOUT, MODIFICATION, SUPPRESSION
}
