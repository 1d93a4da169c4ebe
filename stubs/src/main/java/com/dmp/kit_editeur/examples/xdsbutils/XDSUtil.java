package com.dmp.kit_editeur.examples.xdsbutils;

import java.util.UUID;

import com.dmp.iheprofiles.xdsb.AssociationType1;
import com.dmp.iheprofiles.xdsb.ClassificationType;
import com.dmp.iheprofiles.xdsb.ExternalIdentifierType;
import com.dmp.iheprofiles.xdsb.InternationalStringType;
import com.dmp.iheprofiles.xdsb.LocalizedStringType;
import com.dmp.iheprofiles.xdsb.SlotType1;
import com.dmp.iheprofiles.xdsb.ValueListType;

/**
 * Stand-in for the DMP editor kit's XDSUtil (not served by any public registry): builds the ebRIM
 * objects of an XDS.b submission (slots, localized names, classifications, external identifiers,
 * associations), each registry object with a new urn:uuid id.
 */
public class XDSUtil {
	static final String CLASSIFICATION = "urn:oasis:names:tc:ebxml-regrep:ObjectType:RegistryObject:Classification";
	static final String EXTERNAL_IDENTIFIER = "urn:oasis:names:tc:ebxml-regrep:ObjectType:RegistryObject:ExternalIdentifier";
	static final String ASSOCIATION = "urn:oasis:names:tc:ebxml-regrep:ObjectType:RegistryObject:Association";

	private XDSUtil() {
	}

	/** A slot with one value. */
	public static SlotType1 getSlot(String name, String value) {
		SlotType1 slot = new SlotType1();
		slot.setName(name);
		ValueListType values = new ValueListType();
		values.getValue().add(value);
		slot.setValueList(values);
		return slot;
	}

	/** A name or description of one localized string. */
	public static InternationalStringType getInternationalString(String value) {
		InternationalStringType is = new InternationalStringType();
		LocalizedStringType ls = new LocalizedStringType();
		ls.setValue(value);
		is.getLocalizedString().add(ls);
		return is;
	}

	public static String getClassificationId() {
		return "urn:uuid:" + UUID.randomUUID();
	}

	/** A classification of the object by a scheme, without a code (e.g. the author classification). */
	public static ClassificationType getClassification(String scheme, String classifiedObject) {
		ClassificationType c = new ClassificationType();
		c.setId(getClassificationId());
		c.setObjectType(CLASSIFICATION);
		c.setClassificationScheme(scheme);
		c.setClassifiedObject(classifiedObject);
		c.setNodeRepresentation("");
		return c;
	}

	/** A coded classification: the code as node representation, its display name and coding scheme. */
	public static ClassificationType getClassification(String scheme, String classifiedObject, String code, String displayName, String codingScheme) {
		ClassificationType c = getClassification(scheme, classifiedObject);
		c.setNodeRepresentation(code);
		c.setName(getInternationalString(displayName));
		c.getSlot().add(getSlot("codingScheme", codingScheme));
		return c;
	}

	public static ExternalIdentifierType getExternalIdentifier(String scheme, String registryObject, String name, String value) {
		ExternalIdentifierType e = new ExternalIdentifierType();
		e.setId("urn:uuid:" + UUID.randomUUID());
		e.setObjectType(EXTERNAL_IDENTIFIER);
		e.setIdentificationScheme(scheme);
		e.setRegistryObject(registryObject);
		e.setValue(value);
		e.setName(getInternationalString(name));
		return e;
	}

	public static AssociationType1 getAssociation(String type, String source, String target) {
		AssociationType1 a = new AssociationType1();
		a.setId("urn:uuid:" + UUID.randomUUID());
		a.setObjectType(ASSOCIATION);
		a.setAssociationType(type);
		a.setSourceObject(source);
		a.setTargetObject(target);
		return a;
	}

	/** An association of the submission set, with its SubmissionSetStatus slot (Original or Reference). */
	public static AssociationType1 getSubmissionSetAssociation(String type, String source, String target, String status) {
		AssociationType1 a = getAssociation(type, source, target);
		a.getSlot().add(getSlot("SubmissionSetStatus", status));
		return a;
	}
}
