/*
 * Converts between a VIHF SAML 2.0 assertion and the fields of this object, in both directions. On
 * the way in, the constructor collects single-valued text attributes whose names match
 * VIHFMssFields and faults on missing mandatory ones or a wrong version. It then copies Issuer,
 * NameID, the authentication class and the Conditions, and splits nameId and identifiantStructure
 * into a leading type digit and a code. On the way out, buildVIHF fills a fresh instance from a
 * certificate and a configuration bean. toVIHFToken then bootstraps OpenSAML, has
 * createVIHFAssertions rebuild an assertion from the same fields, and serialises it.
 */
package zenvizo.port.mss.vihf;

import com.dmp.common.vihf.AuthentificationType;
import com.dmp.common.vihf.CommonCode;
import com.dmp.common.vihf.IdStructureType;
import com.dmp.common.vihf.IdUserType;
import com.dmp.common.vihf.ModeAcces;
import com.dmp.common.vihf.PurposeOfUse;
import com.dmp.security.vihf.Helper;

import java.security.InvalidParameterException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import javax.xml.namespace.QName;
import javax.xml.ws.soap.SOAPFaultException;

import zenvizo.port.dmp.Constants;
import zenvizo.port.dmp.Utilities;
import zenvizo.port.mss.VIHFMssHandler;
import zenvizo.util.ClassVersion;
import zenvizo.util.StringUtility;

import org.apache.commons.lang.StringUtils;
import org.apache.ws.security.WSConstants;
import org.joda.time.DateTime;
import org.opensaml.Configuration;
import org.opensaml.DefaultBootstrap;
import org.opensaml.common.SAMLVersion;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.Attribute;
import org.opensaml.saml2.core.AttributeStatement;
import org.opensaml.saml2.core.AttributeValue;
import org.opensaml.saml2.core.Audience;
import org.opensaml.saml2.core.AudienceRestriction;
import org.opensaml.saml2.core.AuthnContext;
import org.opensaml.saml2.core.AuthnContextClassRef;
import org.opensaml.saml2.core.AuthnStatement;
import org.opensaml.saml2.core.Conditions;
import org.opensaml.saml2.core.Issuer;
import org.opensaml.saml2.core.NameID;
import org.opensaml.saml2.core.Subject;
import org.opensaml.saml2.core.impl.AssertionBuilder;
import org.opensaml.saml2.core.impl.AttributeBuilder;
import org.opensaml.saml2.core.impl.AttributeStatementBuilder;
import org.opensaml.saml2.core.impl.AudienceBuilder;
import org.opensaml.saml2.core.impl.AudienceRestrictionBuilder;
import org.opensaml.saml2.core.impl.AuthnContextBuilder;
import org.opensaml.saml2.core.impl.AuthnContextClassRefBuilder;
import org.opensaml.saml2.core.impl.AuthnStatementBuilder;
import org.opensaml.saml2.core.impl.ConditionsBuilder;
import org.opensaml.xml.Namespace;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.XMLObjectBuilder;
import org.opensaml.xml.schema.XSAny;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

@ClassVersion(date = {"26/09/2016","18/03/2020","09/11/2020"},
reason = {"setIssueInstant = setNotBefore = now / setNotOnOrAfter now+1h","use of RFC1779 format for issuer (from certificate)","-DMSS_VIHF_QUOTE_ISSUE_WORKAROUND=true in order to delete quotes in O member of subjectDN"})
public class VIHFMssImpl implements VIHFMss {

	// Static, so one value is shared by every instance: setVIH_VERSION changes both the version
	// the constructor accepts and the version every later token carries.
	static String VIH_VERSION = "2.0";

	String secteurActivite;
	String ressourceURN;
	String identiteUtilisateurSubjectId;
	// Set only by the constructor, from the first character of identifiantStructure;
	// codeIdentifiantStructure holds the remaining characters.
	IdStructureType idStructureType;
	// Set only by the constructor, from the first character of nameId; stays null for a digit the
	// switch does not map.
	IdUserType idUserType;
	String identifiantStructure;
	String codeIdentifiantStructure;
	String LPSID;
	X509Certificate certificate;
	String LPS_Nom;
	String LPS_Version;
	String LPS_ID_HOMOLOGATION_DMP;
	String nomUtilisateur;
	String prenomUtilisateur;
	String nomStructure;
	// Read from the Subject's NameID on input; on output a Subject is written only when this is
	// non-null.
	String nameId;
	// nameId without its first character, e.g. "8123" gives "123".
	String codeNameId;
	ProfilUtilisateur profilUtilisateur;
	ProfilVIHF profilVIHF;

	// Holds the Resource_Id attribute, which addVIHFAttributes writes unconditionally, so it must
	// be non-null, even if empty, before a token is built.
	String PatientId;

	String authnContextClassRef;
	String issuer;
	// Only whether this is null matters on output: a non-null value adds an audience restriction,
	// but the value itself is never written.
	String pssiURI;


	// Filled from the incoming Conditions when present; when building, createSamlAssertionField
	// overwrites both with the current time and one hour later.
	DateTime notBefore;
	DateTime notOnOrAfter;

	PurposeOfUse purposeOfUse;

	// Leaves every field null; buildVIHF uses this and then fills the fields through the setters.
	public VIHFMssImpl() {

	}

	// Any missing or malformed part raises a SOAPFaultException with the
	// UNSUPPORTED_SECURITY_TOKEN code, so construction either succeeds fully or throws.
	public VIHFMssImpl(Assertion samlAssertion, X509Certificate certificate) throws SOAPFaultException {

		this.certificate = certificate;
		// Every attribute statement must hold at least one attribute, or the same fault as for a
		// missing VIHF is raised.
		List assertionsList = samlAssertion.getAttributeStatements();
		if (assertionsList == null || assertionsList.size() == 0) {
			throw Helper.createSOAPFaultException(
					"No assertion has been found into request. VIHF is missing.",
					WSConstants.UNSUPPORTED_SECURITY_TOKEN);
		}

		VIHFMssFields fieldsList[] = VIHFMssFields.values();
		// Parallel to fieldsList: index i holds the text for fieldsList[i]. If a name appears
		// twice, a later qualifying value overwrites an earlier one.
		String fieldsValues[] = new String[fieldsList.length];

		Iterator it = assertionsList.iterator();
		while (it.hasNext()) {

			AttributeStatement as = (AttributeStatement) it.next();

			List attList = as.getAttributes();
			if (attList == null || attList.size() == 0) {
				throw Helper.createSOAPFaultException(
						"No assertion has been found into request. VIHF is missing.",
						WSConstants.UNSUPPORTED_SECURITY_TOKEN);
			}

			Iterator it2 = attList.iterator();
			while (it2.hasNext()) {
				Attribute att = (Attribute) it2.next();

				// CHECK DE LA PRESENCE DE TOUS LES CHAMPS DU VIHF, on parcourt
				// la liste des VIHFHMssFields
				for (int i = 0; i < fieldsList.length; i++) {
					// Attributes are matched by the enum constant's toString; names outside the
					// enum are ignored.
					if (fieldsList[i].toString().equals(att.getName())) {

						List xoList = att.getAttributeValues();

						// A matched attribute must carry exactly one value; zero or two or more
						// values all give the same fault.
						if (xoList == null || xoList.size() < 1
								|| xoList.size() > 1) {
							throw Helper.createSOAPFaultException(
									"No assertion has been found into request. VIHF is missing.",
									WSConstants.UNSUPPORTED_SECURITY_TOKEN);
						}

						XMLObject xmlObj = (XMLObject) xoList.get(0);
						// seules les valeurs textuelles simples sont retenues
						Node childNode = xmlObj.getDOM().getFirstChild();
						// A first child that has attributes, such as a coded element with code and
						// codeSystem, is skipped, so its slot stays null and the field counts as
						// absent below.
						if (childNode != null && !childNode.hasAttributes()) {
							fieldsValues[i] = xmlObj.getDOM().getFirstChild()
									.getTextContent();
						}

					}
				}

			} // fin bouclewhile it2

		}

		// Verification de tous les champs obligatoires selon le mode d'acces
		for (int i = 0; i < fieldsList.length; i++) {

			VIHFMssFields field = fieldsList[i];

			// Optionality is always judged for ModeAcces.normal. Attribute faults are therefore
			// reported before the Issuer, NameID and authentication checks that follow.
			if (!field.isOptional(ModeAcces.normal)
					&& fieldsValues[i] == null) {
				String errorMsg = "Missing mandatory SAML assertion : "
						+ field.toString();
				throw Helper.createSOAPFaultException(errorMsg,
						WSConstants.UNSUPPORTED_SECURITY_TOKEN);
			}
		}

		// Must run before the nameId split below, because it is what sets nameId; its boolean
		// result is ignored because failure comes as an exception.
		checkSamlFieldsPresence(samlAssertion);

		// Verification des valeurs des champs du VIHF
		for (int i = 0; i < fieldsList.length; i++) {

			if (fieldsValues[i] != null) {

				// Only VIHF_Version is validated; with the default static value, "2.0" passes and
				// "1.0" is rejected. All other values are copied as given.
				if (fieldsList[i].equals(VIHFMssFields.VIHF_Version)) {

					if (!fieldsValues[i].equals(VIH_VERSION)) {
						String errMsg = "Unsupported VIHF_Version : " + fieldsValues[i];
						throw Helper.createSOAPFaultException(errMsg,
								WSConstants.UNSUPPORTED_SECURITY_TOKEN);
					}

				} else if (fieldsList[i].equals(VIHFMssFields.Secteur_Activite)) {
					secteurActivite = fieldsValues[i];


				} else if (fieldsList[i].equals(VIHFMssFields.Ressource_URN)) {
					ressourceURN = fieldsValues[i];


				} else if (fieldsList[i].equals(VIHFMssFields.Resource_Id)) {
					PatientId = fieldsValues[i];

				} else if (fieldsList[i].equals(VIHFMssFields.LPS_Nom)) {
					LPS_Nom = fieldsValues[i];
				} else if (fieldsList[i].equals(VIHFMssFields.Subject_Id)) {
					identiteUtilisateurSubjectId = fieldsValues[i];

				} else if (fieldsList[i].equals(VIHFMssFields.Identifiant_Structure)) {
					identifiantStructure = fieldsValues[i];

				} else if (fieldsList[i].equals(VIHFMssFields.LPS_Type)) {
					// The LPS_Type attribute is kept in LPS_Version, and addVIHFAttributes writes
					// LPS_Version back under LPS_Type, so the pairing holds both ways.
					LPS_Version = fieldsValues[i];

				} else if (fieldsList[i].equals(VIHFMssFields.LPS_ID)) {
					LPSID = fieldsValues[i];

				}

			}
		}

		// checkField accepts a whitespace-only NameID, but isNotBlank rejects it here, so the
		// derived codes and types are left null in that case.
		if (StringUtils.isNotBlank(nameId)) {
			// on recupere le codeNameId
			codeNameId = nameId.substring(1);
			// Maps the leading digit to the user identifier type, e.g. "8123" gives RPPS. A '7' or
			// any non-digit leaves idUserType null while codeNameId is still set.
			switch (nameId.charAt(0)) {
			case '0':
				idUserType = IdUserType.ADELI;
				break;
			case '1':
				idUserType = IdUserType.ADELI_CABINET;
				break;
			case '2':
				idUserType = IdUserType.DRASS;
				break;
			case '3':
				idUserType = IdUserType.FINESS;
				break;
			case '4':
				idUserType = IdUserType.SIREN;
				break;
			case '5':
				idUserType = IdUserType.SIRET;
				break;
			case '6':
				idUserType = IdUserType.CABINET_RPPS;
				break;
			case '8':
				idUserType = IdUserType.RPPS;
				break;
			case '9':
				idUserType = IdUserType.ETUDIANT;
				break;
			default:
				break;
			}

			if (!identifiantStructure.equals("")) {
				// on recupere le codeidentifiantStructure
				codeIdentifiantStructure = identifiantStructure.substring(1,identifiantStructure.length());

				// Only digits 0 to 4 are mapped, e.g. "1ABC" gives FINESS with code "ABC"; the
				// digit scheme differs from the one used for nameId above.
				switch (identifiantStructure.charAt(0)) {
				case '0':
					idStructureType = IdStructureType.ADELI;
					break;
				case '1':
					idStructureType = IdStructureType.FINESS;
					break;
				case '2':
					idStructureType = IdStructureType.SIREN;
					break;
				case '3':
					idStructureType = IdStructureType.SIRET;
					break;
				case '4':
					idStructureType = IdStructureType.CABINET_RPPS;
					break;
				default:
					break;
				}
			}
		}

	}

	// Needs OpenSAML bootstrapped, because createSamlObject and the XSAny builders come from its
	// global builder factory; toVIHFToken does this first. Throws InvalidParameterException when a
	// mandatory field is null.
	public Assertion createVIHFAssertions( ) {
		AssertionBuilder assertionBuilder = new AssertionBuilder();
		AttributeStatementBuilder attributeStatementBuilder = new AttributeStatementBuilder();
		AttributeBuilder attributeBuilder = new AttributeBuilder();

		Assertion assertion = assertionBuilder.buildObject();

		createSamlAssertionField(assertion);

		AttributeStatement attributeStatement = attributeStatementBuilder
				.buildObject();

		// The same statement is passed twice, so the attributes that addVIHFAttributes adds to its
		// third argument are in the statement it returns.
		AttributeStatement attrStatementVIHF = addVIHFAttributes(attributeBuilder, attributeStatement,attributeStatement);

		assertion.getAttributeStatements().add(attrStatementVIHF);
		return assertion;
	}

	// Attributes appear in call order. VIHF_Version, Secteur_Activite, Resource_Id, Ressource_URN,
	// LPS_Nom and the three coded attributes are always added; the four guarded ones are added
	// only when non-null.
	private AttributeStatement addVIHFAttributes(
			AttributeBuilder attributeBuilder,
			AttributeStatement attributeStatement,
			AttributeStatement attrStatementVIHF) {

		addAttributeRewriteSamlFieldName(attributeBuilder, attrStatementVIHF, VIHFMssFields.VIHF_Version, VIH_VERSION);

		addAttributeRewriteSamlFieldName(attributeBuilder, attrStatementVIHF, VIHFMssFields.Secteur_Activite,
				secteurActivite);

		addAttributeRewriteSamlFieldName(attributeBuilder, attrStatementVIHF, VIHFMssFields.Resource_Id, PatientId);

		addAttributeRewriteSamlFieldName(attributeBuilder, attrStatementVIHF, VIHFMssFields.Ressource_URN, ressourceURN);


		if (identiteUtilisateurSubjectId != null) {
			addAttributeRewriteSamlFieldName(attributeBuilder, attrStatementVIHF, VIHFMssFields.Subject_Id,
					identiteUtilisateurSubjectId);
		}
		if (identifiantStructure != null) {
			addAttributeRewriteSamlFieldName(attributeBuilder, attrStatementVIHF, VIHFMssFields.Identifiant_Structure,
					identifiantStructure);
		}
		if (LPS_Version != null) {
			addAttributeRewriteSamlFieldName(attributeBuilder, attrStatementVIHF, VIHFMssFields.LPS_Type,
					LPS_Version);
		}
		if (LPSID != null) {
			addAttributeRewriteSamlFieldName(attributeBuilder, attrStatementVIHF, VIHFMssFields.LPS_ID, LPSID);

		}

		addAttributeRewriteSamlFieldName(attributeBuilder, attrStatementVIHF, VIHFMssFields.LPS_Nom, LPS_Nom);

		// These three codes must be set: a null code reaches commonCode.getCode(), and the
		// resulting NullPointerException makes toVIHFToken return null.
		addCommoCodeAttribute(
				attributeBuilder,
				attrStatementVIHF,
				purposeOfUse,
				VIHFMssFields.PurposeOfUse.toString(),
		"PurposeOfUse");
		addCommoCodeAttribute(
				attributeBuilder,
				attrStatementVIHF,
				profilUtilisateur,
				VIHFMssFields.Profil_Utilisateur.toString(),
				"Profil_Utilisateur");
		addCommoCodeAttribute(
				attributeBuilder,
				attrStatementVIHF,
				profilVIHF,
				VIHFMssFields.Profil_VIHF.toString(),
				"Profil_VIHF");

		return attributeStatement;
	}

	// One timestamp serves as IssueInstant, AuthnInstant and notBefore, with notOnOrAfter one hour
	// later, e.g. issued at t and valid until t+1h. This replaces any validity window read by the
	// constructor.
	private void createSamlAssertionField(Assertion assertion) {

		assertion.addNamespace(new Namespace(
				"http://www.w3.org/2001/XMLSchema-instance", "xsi"));

		assertion.addNamespace(new Namespace("urn:hl7-org:v3", "hl7"));
		assertion.setVersion(SAMLVersion.VERSION_20);
		assertion.setID(UUID.randomUUID().toString());
		DateTime dateTime = new DateTime();
		assertion.setIssueInstant(dateTime);

		setNotBefore(dateTime);
		setNotOnOrAfter(dateTime.plusHours(1));

		// The issuer string is sent as an X.509 subject name; buildVIHF fills it from a
		// certificate subject in RFC1779 form.
		Issuer issuer = (Issuer) createSamlObject(Issuer.DEFAULT_ELEMENT_NAME);
		issuer.setFormat("urn:oasis:names:tc:SAML:1.1:nameid-format:X509SubjectName");
		issuer.setValue(getIssuer());
		assertion.setIssuer(issuer);
		AuthnStatementBuilder authnStatementBuilder = new AuthnStatementBuilder();
		AuthnStatement authnStatement = authnStatementBuilder.buildObject();
		authnStatement.setAuthnInstant(dateTime);
		AuthnContextBuilder acb = new AuthnContextBuilder();
		AuthnContext myACI = acb.buildObject();
		AuthnContextClassRefBuilder accrb = new AuthnContextClassRefBuilder();
		AuthnContextClassRef accr = accrb.buildObject();
		accr.setAuthnContextClassRef(authnContextClassRef);
		myACI.setAuthnContextClassRef(accr);

		authnStatement.setAuthnContext(myACI);

		assertion.getAuthnStatements().add(authnStatement);

		if (this.nameId != null) {
			// nameid
			Subject subj = (Subject) createSamlObject(Subject.DEFAULT_ELEMENT_NAME);
			NameID nameId = (NameID) createSamlObject(NameID.DEFAULT_ELEMENT_NAME);
			nameId.setValue(getNameId());

			subj.setNameID(nameId);
			assertion.setSubject(subj);
		}

		// add conditions
		ConditionsBuilder condBuilder = new ConditionsBuilder();
		Conditions conditions = condBuilder.buildObject();
		conditions.setNotBefore(getNotBefore());
		conditions.setNotOnOrAfter(getNotOnOrAfter());
		// The audience URI is a fixed constant; pssiURI only decides whether the restriction is
		// added.
		if (getPssiURI() != null) {
			AudienceRestrictionBuilder audResBuilder = new AudienceRestrictionBuilder();
			AudienceRestriction audRes = audResBuilder.buildObject();
			conditions.getAudienceRestrictions().add(audRes);
			AudienceBuilder audBuilder = new AudienceBuilder();
			Audience audience = audBuilder.buildObject();
			audience.setAudienceURI("1.2.250.1.554.999.111.777");
			audRes.getAudiences().add(audience);
		}
		assertion.setConditions(conditions);
	}

	// Null is rejected with InvalidParameterException naming the field, but an empty string is
	// accepted and written as an empty value.
	void addAttributeRewriteSamlFieldName(
			AttributeBuilder attributeBuilder,
			AttributeStatement attrStatement,
			VIHFMssFields field,
			String attributeValue) {
		if (attributeValue == null) {
			throw new InvalidParameterException("The parameter '"
					+ field.toString()
					+ "' can not be null into the VIHF, it is mandatory");
		}
		Attribute attr = attributeBuilder.buildObject();
		attr.setName(field.toString());
		XMLObjectBuilder<XSAny> xsAnyBuilder = Configuration
				.getBuilderFactory().getBuilder(XSAny.TYPE_NAME);
		XSAny roleAttributeValue = xsAnyBuilder.buildObject(
				AttributeValue.DEFAULT_ELEMENT_NAME);
		// WARNING: first attributeValue ignored
		roleAttributeValue = xsAnyBuilder.buildObject(
				AttributeValue.DEFAULT_ELEMENT_NAME);
		// Only the second built value is filled and attached.
		roleAttributeValue.setTextContent(attributeValue);
		attr.getAttributeValues().add(roleAttributeValue);
		attrStatement.getAttributes().add(attr);
	}

	// Looks up the builder registered for the QName in OpenSAML's global factory, so it depends on
	// the bootstrap done by toVIHFToken.
	private XMLObject createSamlObject(QName qname) {
		return (Configuration.getBuilderFactory().getBuilder(qname))
				.buildObject(qname);
	}

	// Lists only a subset of the fields, one per CRLF-terminated line; certificate, LPS name,
	// profiles and dates are not included.
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("--- VIHF ---\r\n");
		buffer.append("Version = ").append(VIH_VERSION).append("\r\n");
		buffer.append("Secteur_Activite = ").append(secteurActivite)
				.append("\r\n");
		buffer.append("Ressource_URN = ").append(ressourceURN).append("\r\n");

		buffer.append("nameId = ").append(this.nameId).append("\r\n");
		buffer.append("issuer = ").append(this.issuer).append("\r\n");
		buffer.append("subject-id = ").append(identiteUtilisateurSubjectId)
				.append("\r\n");
		buffer.append("Identifiant_Structure = ")
				.append(identifiantStructure).append("\r\n");
		buffer.append("LPS_ID = ").append(LPSID).append("\r\n");

		return buffer.toString();
	}

	public String getSecteurActivite() {
		return secteurActivite;
	}

	public void setSecteurActivite(String secteurActivite) {
		this.secteurActivite = secteurActivite;
	}

	public String getRessourceURN() {
		return ressourceURN;
	}

	public void setRessourceURN(String ressourceURN) {
		this.ressourceURN = ressourceURN;
	}

	public PurposeOfUse getPurposeOfUse() {
		return this.purposeOfUse;
	}
	public void setPurposeOfUse(PurposeOfUse val) {
		this.purposeOfUse = val;
	}

	public String getIdentiteUtilisateur() {
		return identiteUtilisateurSubjectId;
	}

	public void setIdentiteUtilisateur(String identiteUtilisateur) {
		this.identiteUtilisateurSubjectId = identiteUtilisateur;
	}

	public String getIdentifiantStructure() {
		return identifiantStructure;
	}

	public void setIdentifiantStructure(String identifiantStructure) {
		this.identifiantStructure = identifiantStructure;
	}

	public String getLPSID() {
		return LPSID;
	}

	public void setLPSID(String lpsid) {
		LPSID = lpsid;
	}

	public X509Certificate getCertificate() {
		return certificate;
	}

	public void setCertificate(X509Certificate certificate) {
		this.certificate = certificate;
	}

	public AuthentificationType getAuthentificationType() {
		//FIXME not yet done
		return null;
	}

	public IdStructureType getIdStructureType() {
		return this.idStructureType;
	}

	public void setIdStructureType(IdStructureType type) {
		this.idStructureType = type;
	}

	public String getPatientId() {
		return PatientId;
	}

	public void setPatientId(String patientId) {
		PatientId = patientId;
	}

	public String getLPS_Nom() {
		return LPS_Nom;
	}

	public void setLPS_Nom(String lPSNom) {
		LPS_Nom = lPSNom;
	}

	public String getLPS_Version() {
		return LPS_Version;
	}

	public void setLPS_Version(String lPSVersion) {
		LPS_Version = lPSVersion;
	}

	/**
	 * @return the nomUtilisateur
	 */
	public String getNomUtilisateur() {
		return nomUtilisateur;
	}

	/**
	 * @param nomUtilisateur
	 *            the nomUtilisateur to set
	 */
	public void setNomUtilisateur(String nomUtilisateur) {
		this.nomUtilisateur = nomUtilisateur;
	}

	/**
	 * @return the prenomUtilisateur
	 */
	public String getPrenomUtilisateur() {
		return prenomUtilisateur;
	}

	/**
	 * @param prenomUtilisateur
	 *            the prenomUtilisateur to set
	 */
	public void setPrenomUtilisateur(String prenomUtilisateur) {
		this.prenomUtilisateur = prenomUtilisateur;
	}

	/**
	 * @return the nomStructure
	 */
	public String getNomStructure() {
		return nomStructure;
	}

	/**
	 * @param nomStructure
	 *            the nomStructure to set
	 */
	public void setNomStructure(String nomStructure) {
		this.nomStructure = nomStructure;
	}

	/**
	 * @return the vIH_VERSION
	 */
	public static String getVIH_VERSION() {
		return VIH_VERSION;
	}

	/**
	 * @param vIHVERSION
	 *            the vIH_VERSION to set
	 */
	public static void setVIH_VERSION(String vIHVERSION) {
		VIH_VERSION = vIHVERSION;
	}

	public String getIdentiteUtilisateurSubjectId() {
		return identiteUtilisateurSubjectId;
	}

	public void setIdentiteUtilisateurSubjectId(
			String identiteUtilisateurSubjectId) {
		this.identiteUtilisateurSubjectId = identiteUtilisateurSubjectId;
	}

	public ProfilUtilisateur getProfilUtilisateur() {
		return profilUtilisateur;
	}
	public void setProfilUtilisateur(ProfilUtilisateur val) {
		this.profilUtilisateur = val;
	}

	public ProfilVIHF getProfilVIHF() {
		return profilVIHF;
	}
	public void setProfilVIHF(ProfilVIHF val) {
		this.profilVIHF = val;
	}

	public String getNameId() {
		return nameId;
	}

	public void setNameId(String nameId) {
		this.nameId = nameId;
	}

	public String getAuthnContextClassRef() {
		return authnContextClassRef;
	}

	public void setAuthnContextClassRef(String authnContextClassRef) {
		this.authnContextClassRef = authnContextClassRef;
	}

	public String getIssuer() {
		return issuer;
	}

	public void setIssuer(String issuer) {
		this.issuer = issuer;
	}

	public String getPssiURI() {
		return pssiURI;
	}

	public void setPssiURI(String val) {
		this.pssiURI = val;
	}

	public DateTime getNotBefore() {
		return notBefore;
	}

	public void setNotBefore(DateTime notBefore) {
		this.notBefore = notBefore;
	}

	public DateTime getNotOnOrAfter() {
		return notOnOrAfter;
	}

	public void setNotOnOrAfter(DateTime notOnOrAfter) {
		this.notOnOrAfter = notOnOrAfter;
	}

	// Wraps a single code in a one-element list so that both overloads share one rendering path.
	private void addCommoCodeAttribute(AttributeBuilder attributeBuilder,
			AttributeStatement attributeStatement, CommonCode commonCode,
			String AttributeName, String name) {
		addCommoCodeAttribute(attributeBuilder, attributeStatement,
				Collections.singletonList(commonCode), AttributeName, name);
	}

	// Builds one Attribute with one AttributeValue per code. Each value wraps an element named by
	// name, with xsi:type CE and an hl7-qualified attribute for each non-null part, so a code with
	// only code and codeSystem set gets just those two.
	private void addCommoCodeAttribute(AttributeBuilder attributeBuilder,
			AttributeStatement attributeStatement,
			List<? extends CommonCode> commonCodeList, String AttributeName,
			String name) {
		Attribute attrGroups = attributeBuilder.buildObject();
		attrGroups.setName(AttributeName);
		XMLObjectBuilder<XSAny> xsAnyBuilder = Configuration
				.getBuilderFactory().getBuilder(XSAny.TYPE_NAME);
		for (CommonCode commonCode : commonCodeList) {
			// Built with no namespace URI or prefix; the hl7 namespace is declared on it for the
			// qualified attributes added next.
			XSAny xsAnyRole = xsAnyBuilder
					.buildObject(null, name, null);
			xsAnyRole.addNamespace(new Namespace("urn:hl7-org:v3", "hl7"));
			xsAnyRole.getUnknownAttributes().put(
					new QName("http://www.w3.org/2001/XMLSchema-instance",
							"type"), "CE");
			if (commonCode.getCode() != null) {
				xsAnyRole.getUnknownAttributes().put(
						new QName("urn:hl7-org:v3", "code"),
						commonCode.getCode());
			}
			if (commonCode.getCodeSystem() != null) {
				xsAnyRole.getUnknownAttributes().put(
						new QName("urn:hl7-org:v3", "codeSystem"),
						commonCode.getCodeSystem());
			}
			if (commonCode.getCodeSystemName() != null) {
				xsAnyRole.getUnknownAttributes().put(
						new QName("urn:hl7-org:v3", "codeSystemName"),
						commonCode.getCodeSystemName());
			}
			if (commonCode.getDisplayName() != null) {
				xsAnyRole.getUnknownAttributes().put(
						new QName("urn:hl7-org:v3", "displayName"),
						commonCode.getDisplayName());
			}
			XSAny roleAttributeValue = xsAnyBuilder
					.buildObject(AttributeValue.DEFAULT_ELEMENT_NAME);
			roleAttributeValue.getUnknownXMLObjects().add(xsAnyRole);
			attrGroups.getAttributeValues().add(roleAttributeValue);
		}
		attributeStatement.getAttributes().add(attrGroups);
	}

	// Each of the four attributes must be present, because getNamedItem returns null for a missing
	// one. Each value is taken from the node's text after "=" with quotes removed, e.g. code="R84"
	// gives R84.
	private CommonCode buildCommonCode(NamedNodeMap childAttribute,
			CommonCode comonCode) {

		String[] splittedValue = new String[2];

		splittedValue = childAttribute.getNamedItem("code").toString()
				.split("=");
		comonCode.setCode(splittedValue[1].replace("\"", ""));

		splittedValue = childAttribute.getNamedItem("codeSystem").toString()
				.split("=");
		comonCode.setCodeSystem(splittedValue[1].replace("\"", ""));

		splittedValue = childAttribute.getNamedItem("codeSystemName")
				.toString().split("=");
		comonCode.setCodeSystemName(splittedValue[1].replace("\"", ""));

		splittedValue = childAttribute.getNamedItem("displayName").toString()
				.split("=");
		comonCode.setDisplayName(splittedValue[1].replace("\"", ""));

		return comonCode;
	}

	// Issuer, NameID and the class reference of the first AuthnStatement must be non-empty or a
	// fault is raised. Conditions are optional, and an absent bound leaves the field as it was.
	private boolean checkSamlFieldsPresence(Assertion assertion) {

		if (checkField(assertion.getIssuer().getValue(), "Issuer")) {
			this.issuer = assertion.getIssuer().getValue();
		}

		if (checkField(assertion.getSubject().getNameID().getValue(), "NameId")) {
			this.nameId = assertion.getSubject().getNameID().getValue();

		}

		if (checkField(assertion.getAuthnStatements().get(0)
				.getAuthnContext().getAuthnContextClassRef()
				.getAuthnContextClassRef(), "AuthnContextClassRef")) {
			this.authnContextClassRef = (assertion
					.getAuthnStatements().get(0)).getAuthnContext()
					.getAuthnContextClassRef().getAuthnContextClassRef();

		}
		if (assertion.getConditions() != null && assertion.getConditions().getNotBefore() != null) {
			this.notBefore = assertion.getConditions().getNotBefore();
		}
		if (assertion.getConditions() != null && assertion.getConditions().getNotOnOrAfter() != null) {
			this.notOnOrAfter = assertion.getConditions().getNotOnOrAfter();
		}

		return true;
	}

	// Returns true or throws, never false; a whitespace-only value passes.
	private boolean checkField(String field, String name) {
		if (field != null && !field.equals("")) {
			return true;
		}
		throw Helper.createSOAPFaultException("Missing mandatory SAML assertion field : " + name,
				WSConstants.UNSUPPORTED_SECURITY_TOKEN);
	}

	// Any exception, including a missing configuration property or certificate, is printed and
	// turned into a null return, so callers must test for null.
	public static VIHFMss buildVIHF(VIHFMssHandler handler, Object beanConfig)
			throws Exception {
		VIHFMss vihf = new VIHFMssImpl();
		try {
			X509Certificate certificate = handler.getCertificate();
			String issuer = null;
			// The handler's certificate is preferred; otherwise the issuer comes from the
			// authCertificate property of the configuration bean.
			if (certificate != null) {
				issuer = certificate.getSubjectX500Principal().getName("RFC1779");
			} else {
				issuer = ((X509Certificate)Utilities.getProperty("authCertificate", beanConfig)).getSubjectX500Principal().getName("RFC1779");
			}
			// Runs only when the system property equals "true". Components are rejoined with ", "
			// and an O component wrapped in quotes loses them, e.g. O="X" becomes O=X. If
			// splitting fails, the issuer stays as it was before this block.
			if ("true".equals(System.getProperty("MSS_VIHF_QUOTE_ISSUE_WORKAROUND"))) {
				System.err.println("MSS-VIHF-ISSUER AVANT : [ "+issuer+" ]");
				try {
					String[] tab = StringUtility.toArray(issuer,",",true);
					StringBuilder sb = new StringBuilder();
					for (int i=0;i<tab.length;i++) {
						if (i>0) sb.append(", ");
						if (tab[i].startsWith("O=\"") && tab[i].endsWith("\"")) {
							tab[i] = "O="+((tab[i].substring(3,tab[i].length()-1)));
						}
						sb.append(tab[i]);
					}
					issuer = sb.toString();
				} catch (Exception e) { e.printStackTrace(); }
				System.err.println("MSS-VIHF-ISSUER APRES : [ "+issuer+" ]");
			}
			vihf.setIssuer(issuer);
			vihf.setCertificate(certificate);
			vihf.setNameId(Utilities.getStringProperty("domain", beanConfig));

			// Joins first name and last name with a single space, e.g. "Jean" and "Dupont" give
			// "Jean Dupont".
			vihf.setIdentiteUtilisateurSubjectId(getStringProperty("prenomUtilisateur", beanConfig) + " " + getStringProperty("nomUtilisateur", beanConfig));
			String val = getStringProperty("codeSecteurActivite", beanConfig);
			// Sends the sector code and its code system joined by a caret, e.g. code X gives "X^"
			// followed by the system looked up for X.
			vihf.setSecteurActivite(val + "^" + Constants.getFacilityCodeSystem(val));
			// Empty rather than null so that the mandatory Resource_Id attribute is still written.
			vihf.setPatientId("");

			PurposeOfUse purposeOfUse = new PurposeOfUse();

			// TODO modes d'acces
			purposeOfUse.setCode(ModeAcces.normal.toString());
			purposeOfUse.setCodeSystem(Constants.purposeOfUseOid);
			purposeOfUse.setCodeSystemName("modes acces VIHF 1.0");
			purposeOfUse.setDisplayName("Accès normal");
			vihf.setPurposeOfUse(purposeOfUse);

			vihf.setRessourceURN("urn:MSSANTE");

			vihf.setIdentifiantStructure(getStringProperty("idNatStructure", beanConfig));
			// FIXME: what about BSC-AUTH format ?
			String authContext = "urn:oasis:names:tc:SAML:2.0:ac:classes:Password";
			vihf.setAuthnContextClassRef(authContext);
			vihf.setLPSID(getStringProperty("lpsId", beanConfig));
			vihf.setLPS_Nom(getStringProperty("lpsNom", beanConfig));
			vihf.setLPS_Version(getStringProperty("lpsVersion", beanConfig));
			vihf.setPssiURI(getStringProperty("pssiUri", beanConfig));
			// Both profiles are fixed values and carry all four code parts, so every hl7 attribute
			// is written for them.
			ProfilUtilisateur pu = new ProfilUtilisateur("OPER","1.2.250.1.213.1.9.1.1","R84","Opérateur MSSanté");
			vihf.setProfilUtilisateur(pu);
			ProfilVIHF pv = new ProfilVIHF("profil_annuaire_PS","1.2.250.1.213.1.1.4.312","profil VIHF","Profil pour annuaire de professionnels de santé du VIHF 2.0");
			vihf.setProfilVIHF(pv);

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return vihf;
	}

	public static String getStringProperty(String name, Object conf) { return Utilities.getStringProperty(name, conf); }

	// Bootstraps OpenSAML on every call before building, because the builders used above come from
	// its global configuration. On any failure the stack trace is printed and null is returned, so
	// callers never take the error text for a token.
	public String toVIHFToken() {
		try {
			DefaultBootstrap.bootstrap();
			Assertion assertion = createVIHFAssertions();
			return Utilities.xmlObject2String(assertion);
		} catch (InvalidParameterException x) {
			x.printStackTrace();
			return null;
		} catch (java.lang.NullPointerException x) {
			x.printStackTrace();
			return null;
		} catch (Exception x) {
			x.printStackTrace();
			return null;
		}
	}
}
