package com.dmp.kit_editeur.examples.patients.source;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * Stand-in for the DMP editor kit's OtpChannelTypeEnum (not served by any public registry): the
 * channels a patient's one-time passwords are sent through.
 */
@XmlType(name = "OtpChannelTypeEnum", namespace = "urn:si-dmp-patients")
@XmlEnum
public enum OtpChannelTypeEnum {
	EMAIL, SMS
}
