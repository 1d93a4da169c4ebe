package com.dmp.security.vihf;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.xml.namespace.QName;

import org.joda.time.DateTime;
import org.opensaml.Configuration;
import org.opensaml.common.SAMLVersion;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.Attribute;
import org.opensaml.saml2.core.AttributeStatement;
import org.opensaml.saml2.core.AttributeValue;
import org.opensaml.saml2.core.AuthnContext;
import org.opensaml.saml2.core.AuthnContextClassRef;
import org.opensaml.saml2.core.AuthnStatement;
import org.opensaml.saml2.core.Conditions;
import org.opensaml.saml2.core.Issuer;
import org.opensaml.saml2.core.NameID;
import org.opensaml.saml2.core.Subject;
import org.opensaml.xml.Namespace;
import org.opensaml.xml.XMLObjectBuilder;
import org.opensaml.xml.schema.XSAny;

import com.dmp.common.vihf.CommonCode;
import com.dmp.common.vihf.PurposeOfUse;
import com.dmp.common.vihf.Role;
import com.dmp.common.vihf.VIHF;

/**
 * Stand-in for the VIHF kit's VIHFImpl (com.dmp.security.vihf, not served by any public
 * registry): holds the VIHF fields and builds the SAML 2 assertion from them with OpenSAML
 * (DefaultBootstrap.bootstrap() must have run): issuer, subject name id, authentication context,
 * one hour of validity, and the VIHF attributes (text values, the coded ones as HL7 CE elements).
 * Fields left null are not written.
 */
public class VIHFImpl implements VIHF {
	static final String HL7 = "urn:hl7-org:v3";
	static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
	static final String VERSION = "3.0";

	List<Role> roles = new ArrayList<Role>();
	String issuer;
	X509Certificate certificate;
	String nameId;
	String identiteUtilisateurSubjectId;
	String secteurActivite;
	String patientId;
	String ressourceURN;
	PurposeOfUse purposeOfUse;
	String identifiantStructure;
	String authnContextClassRef;
	String lpsId;
	String lpsNom;
	String lpsVersion;
	String lpsIdHomologationDmp;

	public List<Role> getRoles() { return roles; }
	public void setIssuer(String val) { issuer = val; }
	public void setCertificate(X509Certificate val) { certificate = val; }
	public void setNameId(String val) { nameId = val; }
	public void setIdentiteUtilisateurSubjectId(String val) { identiteUtilisateurSubjectId = val; }
	public void setSecteurActivite(String val) { secteurActivite = val; }
	public void setPatientId(String val) { patientId = val; }
	public void setRessourceURN(String val) { ressourceURN = val; }
	public void setPurposeOfuse(PurposeOfUse val) { purposeOfUse = val; }
	public void setIdentifiantStructure(String val) { identifiantStructure = val; }
	public void setAuthnContextClassRef(String val) { authnContextClassRef = val; }
	public void setLPSID(String val) { lpsId = val; }
	public void setLPS_Nom(String val) { lpsNom = val; }
	public void setLPS_Version(String val) { lpsVersion = val; }
	public void setLPS_ID_HOMOLOGATION_DMP(String val) { lpsIdHomologationDmp = val; }

	@SuppressWarnings("unchecked")
	static <T> T build(QName name) {
		return (T) Configuration.getBuilderFactory().getBuilder(name).buildObject(name);
	}

	/** A new assertion (new ID, valid from now for one hour) from the current fields. */
	public Assertion createVIHFAssertions() {
		Assertion assertion = build(Assertion.DEFAULT_ELEMENT_NAME);
		assertion.addNamespace(new Namespace(XSI, "xsi"));
		assertion.addNamespace(new Namespace(HL7, "hl7"));
		assertion.setVersion(SAMLVersion.VERSION_20);
		assertion.setID("_" + UUID.randomUUID());
		DateTime now = new DateTime();
		assertion.setIssueInstant(now);

		Issuer iss = build(Issuer.DEFAULT_ELEMENT_NAME);
		iss.setFormat("urn:oasis:names:tc:SAML:1.1:nameid-format:X509SubjectName");
		iss.setValue(issuer);
		assertion.setIssuer(iss);

		if (nameId != null) {
			Subject subject = build(Subject.DEFAULT_ELEMENT_NAME);
			NameID nid = build(NameID.DEFAULT_ELEMENT_NAME);
			nid.setValue(nameId);
			subject.setNameID(nid);
			assertion.setSubject(subject);
		}

		Conditions conditions = build(Conditions.DEFAULT_ELEMENT_NAME);
		conditions.setNotBefore(now);
		conditions.setNotOnOrAfter(now.plusHours(1));
		assertion.setConditions(conditions);

		AuthnStatement authn = build(AuthnStatement.DEFAULT_ELEMENT_NAME);
		authn.setAuthnInstant(now);
		AuthnContext ctx = build(AuthnContext.DEFAULT_ELEMENT_NAME);
		AuthnContextClassRef ref = build(AuthnContextClassRef.DEFAULT_ELEMENT_NAME);
		ref.setAuthnContextClassRef(authnContextClassRef);
		ctx.setAuthnContextClassRef(ref);
		authn.setAuthnContext(ctx);
		assertion.getAuthnStatements().add(authn);

		AttributeStatement st = build(AttributeStatement.DEFAULT_ELEMENT_NAME);
		text(st, "VIHF_Version", VERSION);
		text(st, "urn:oasis:names:tc:xspa:1.0:subject:subject-id", identiteUtilisateurSubjectId);
		codes(st, "urn:oasis:names:tc:xacml:2.0:subject:role", "Role", roles);
		text(st, "Secteur_Activite", secteurActivite);
		text(st, "Identifiant_Structure", identifiantStructure);
		text(st, "urn:oasis:names:tc:xacml:2.0:resource:resource-id", patientId);
		text(st, "Ressource_URN", ressourceURN);
		if (purposeOfUse != null)
			codes(st, "urn:oasis:names:tc:xspa:1.0:subject:purposeofuse", "PurposeOfUse", java.util.Collections.singletonList(purposeOfUse));
		text(st, "LPS_Nom", lpsNom);
		text(st, "LPS_Version", lpsVersion);
		text(st, "LPS_ID", lpsId);
		text(st, "LPS_ID_HOMOLOGATION_DMP", lpsIdHomologationDmp);
		assertion.getAttributeStatements().add(st);
		return assertion;
	}

	static void text(AttributeStatement st, String name, String value) {
		if (value == null)
			return;
		Attribute attr = build(Attribute.DEFAULT_ELEMENT_NAME);
		attr.setName(name);
		XSAny v = anyBuilder().buildObject(AttributeValue.DEFAULT_ELEMENT_NAME);
		v.setTextContent(value);
		attr.getAttributeValues().add(v);
		st.getAttributes().add(attr);
	}

	static void codes(AttributeStatement st, String name, String element, List<? extends CommonCode> list) {
		if (list.isEmpty())
			return;
		Attribute attr = build(Attribute.DEFAULT_ELEMENT_NAME);
		attr.setName(name);
		for (CommonCode c : list) {
			XSAny ce = anyBuilder().buildObject(HL7, element, "hl7");
			ce.getUnknownAttributes().put(new QName(XSI, "type", "xsi"), "CE");
			put(ce, "code", c.getCode());
			put(ce, "codeSystem", c.getCodeSystem());
			put(ce, "codeSystemName", c.getCodeSystemName());
			put(ce, "displayName", c.getDisplayName());
			XSAny v = anyBuilder().buildObject(AttributeValue.DEFAULT_ELEMENT_NAME);
			v.getUnknownXMLObjects().add(ce);
			attr.getAttributeValues().add(v);
		}
		st.getAttributes().add(attr);
	}

	static void put(XSAny ce, String name, String value) {
		if (value != null)
			ce.getUnknownAttributes().put(new QName(name), value);
	}

	@SuppressWarnings("unchecked")
	static XMLObjectBuilder<XSAny> anyBuilder() {
		return (XMLObjectBuilder<XSAny>) Configuration.getBuilderFactory().getBuilder(XSAny.TYPE_NAME);
	}

	public String toString() {
		return "VIHF[issuer=" + issuer + ", nameId=" + nameId + ", patientId=" + patientId + ", structure=" + identifiantStructure + "]";
	}
}
