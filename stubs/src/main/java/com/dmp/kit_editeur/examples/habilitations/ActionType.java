package com.dmp.kit_editeur.examples.habilitations;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * Stand-in for the DMP editor kit's habilitations ActionType (not served by any public registry):
 * add or remove the professional's authorization on a patient's record.
 */
@XmlType(name = "ActionType", namespace = "urn:si-dmp-habilitations")
@XmlEnum
public enum ActionType {
	AJOUT, SUPPRESSION
}
