package hl7OrgV3;

/**
 * Stand-in for the XMLBeans type POCDMT000040ClinicalDocument1 of the HL7 v3 / CDA schemas (namespace urn:hl7-org:v3):
 * a view on its element, see XmlNode. Only the members that the project's code calls.
 */
public class POCDMT000040ClinicalDocument1 extends XmlNode {
	static final String[] ORDER = { "realmCode", "typeId", "templateId", "id", "code", "title", "effectiveTime", "confidentialityCode", "languageCode", "setId", "versionNumber", "recordTarget", "author", "custodian", "legalAuthenticator", "participant", "documentationOf", "relatedDocument", "componentOf", "component" };

	protected String[] order() {
		return ORDER;
	}

	public int sizeOfRealmCodeArray() {
		return count("realmCode");
	}

	public CS addNewRealmCode() {
		return addChild("realmCode", CS.class);
	}

	public POCDMT000040InfrastructureRootTypeId getTypeId() {
		return child("typeId", POCDMT000040InfrastructureRootTypeId.class);
	}

	public POCDMT000040InfrastructureRootTypeId addNewTypeId() {
		return addChild("typeId", POCDMT000040InfrastructureRootTypeId.class);
	}

	public II[] getTemplateIdArray() {
		return children("templateId", II.class);
	}

	public II addNewTemplateId() {
		return addChild("templateId", II.class);
	}

	public II getId() {
		return child("id", II.class);
	}

	public II addNewId() {
		return addChild("id", II.class);
	}

	public CE getCode() {
		return child("code", CE.class);
	}

	public CE addNewCode() {
		return addChild("code", CE.class);
	}

	public ED getTitle() {
		return child("title", ED.class);
	}

	public ED addNewTitle() {
		return addChild("title", ED.class);
	}

	public boolean isSetTitle() {
		return has("title");
	}

	public TS getEffectiveTime() {
		return child("effectiveTime", TS.class);
	}

	public TS addNewEffectiveTime() {
		return addChild("effectiveTime", TS.class);
	}

	public CE getConfidentialityCode() {
		return child("confidentialityCode", CE.class);
	}

	public CE addNewConfidentialityCode() {
		return addChild("confidentialityCode", CE.class);
	}

	public CS addNewLanguageCode() {
		return addChild("languageCode", CS.class);
	}

	public boolean isSetLanguageCode() {
		return has("languageCode");
	}

	public II getSetId() {
		return child("setId", II.class);
	}

	public II addNewSetId() {
		return addChild("setId", II.class);
	}

	public void unsetSetId() {
		removeChildren("setId");
	}

	public INT addNewVersionNumber() {
		return addChild("versionNumber", INT.class);
	}

	public POCDMT000040RecordTarget[] getRecordTargetArray() {
		return children("recordTarget", POCDMT000040RecordTarget.class);
	}

	public POCDMT000040RecordTarget getRecordTargetArray(int i) {
		return child("recordTarget", i, POCDMT000040RecordTarget.class);
	}

	public POCDMT000040RecordTarget addNewRecordTarget() {
		return addChild("recordTarget", POCDMT000040RecordTarget.class);
	}

	public POCDMT000040Author getAuthorArray(int i) {
		return child("author", i, POCDMT000040Author.class);
	}

	public int sizeOfAuthorArray() {
		return count("author");
	}

	public POCDMT000040Author addNewAuthor() {
		return addChild("author", POCDMT000040Author.class);
	}

	public POCDMT000040Custodian getCustodian() {
		return child("custodian", POCDMT000040Custodian.class);
	}

	public POCDMT000040Custodian addNewCustodian() {
		return addChild("custodian", POCDMT000040Custodian.class);
	}

	public POCDMT000040LegalAuthenticator getLegalAuthenticator() {
		return child("legalAuthenticator", POCDMT000040LegalAuthenticator.class);
	}

	public POCDMT000040LegalAuthenticator addNewLegalAuthenticator() {
		return addChild("legalAuthenticator", POCDMT000040LegalAuthenticator.class);
	}

	public boolean isSetLegalAuthenticator() {
		return has("legalAuthenticator");
	}

	public POCDMT000040Participant1[] getParticipantArray() {
		return children("participant", POCDMT000040Participant1.class);
	}

	public POCDMT000040DocumentationOf getDocumentationOfArray(int i) {
		return child("documentationOf", i, POCDMT000040DocumentationOf.class);
	}

	public int sizeOfDocumentationOfArray() {
		return count("documentationOf");
	}

	public POCDMT000040DocumentationOf addNewDocumentationOf() {
		return addChild("documentationOf", POCDMT000040DocumentationOf.class);
	}

	public POCDMT000040RelatedDocument1[] getRelatedDocumentArray() {
		return children("relatedDocument", POCDMT000040RelatedDocument1.class);
	}

	public POCDMT000040RelatedDocument1 addNewRelatedDocument() {
		return addChild("relatedDocument", POCDMT000040RelatedDocument1.class);
	}

	public void removeRelatedDocument(int i) {
		removeChild("relatedDocument", i);
	}

	public POCDMT000040Component1 getComponentOf() {
		return child("componentOf", POCDMT000040Component1.class);
	}

	public POCDMT000040Component1 addNewComponentOf() {
		return addChild("componentOf", POCDMT000040Component1.class);
	}

	public boolean isSetComponentOf() {
		return has("componentOf");
	}

	public POCDMT000040Component2 getComponent() {
		return child("component", POCDMT000040Component2.class);
	}
}
