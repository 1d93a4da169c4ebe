/*
 * Converts a parsed RequeteDmp request into a DmpBean. It builds the patient's SubjectBean (birth
 * date, sex, consent flags, social-security number, names, telecoms, addresses), then a
 * relationship list that starts with a copy of the patient and continues with each legal
 * representative. The helpers buildBeanTelephones and buildBeanAdresses turn phone, email and
 * address inputs into bean arrays and set them only when at least one entry exists. When the
 * request carries a Vitale block, its birth date, NIR and names take precedence over the patient's
 * plain fields. A birth-date ParseException is rethrown as a RuntimeException carrying the
 * patient's birth-date string.
 */
package zenvizo.port.dmp;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import zenvizo.convert.XMLJava;
import zenvizo.im.pojo.AdditionalInfoBean;
import zenvizo.im.pojo.AdministrativeBean;
import zenvizo.im.pojo.ExtendedIdentityBean;
import zenvizo.im.pojo.PersonNameBean;
import zenvizo.im.pojo.PersonalRelationshipBean;
import zenvizo.im.pojo.PreferrerdAddressBean;
import zenvizo.im.pojo.SocialSecurityBean;
import zenvizo.im.pojo.SubjectBean;
import zenvizo.im.pojo.Telecom;
import zenvizo.im.pojo.TelecomBean;
import zenvizo.port.dmp.bean.Adresse;
import zenvizo.port.dmp.bean.RepresentantLegal;
import zenvizo.port.dmp.bean.RequeteDmp;
import zenvizo.port.dmp.bean.Telephone;
import zenvizo.util.DateUtil;
import zenvizo.util.FileContent;
import zenvizo.util.StringUtility;

public class BeanTransformer {
	/**
	 * Parses eight-digit year-month-day strings, e.g. "19750312" gives 12 March 1975; every build
	 * call shares this one instance.
	 */
	private static SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");

	/**
	 * requete.getPatient() must be non-null; only ParseException is caught, so any other failure
	 * propagates unchanged.
	 */
	public static DmpBean build(RequeteDmp requete) {
		DmpBean bean = new DmpBean();
		try {
			bean.setPatient(new SubjectBean());
			bean.getPatient().setSex(requete.getPatient().getSexe());
			if (requete.getPatient().getVitale() != null) {
				bean.getPatient().setVitaleBirthTime(requete.getPatient().getVitale().getDateNaissance());
				// The raw Vitale string is kept in VitaleBirthTime and passes through
				// DateUtil.lunaire2Standard before parsing, whereas the non-Vitale date below is
				// parsed as-is and so must already be yyyyMMdd.
				bean.getPatient().setBirthTime(sdf.parse(DateUtil.lunaire2Standard(requete.getPatient().getVitale().getDateNaissance())));
			} else {
				bean.getPatient().setBirthTime(sdf.parse(requete.getPatient().getDateNaissance()));
			}
			// Three-state value: -1 when the opposition field is absent, 0 when it is exactly
			// "true", and 1 for any other non-null value; the comparison is case-sensitive, so
			// "TRUE" gives 1.
			int bdg = -1;
			if (requete.getPatient().getOppositionBrisDeGlace() != null)
				bdg = "true".equals(requete.getPatient().getOppositionBrisDeGlace()) ? 0 : 1;
			bean.setBriseGlaceOk(bdg);

			// Same three-state mapping as bdg, applied to the regulation-centre opposition.
			int ocr = -1;
			if (requete.getPatient().getOppositionCentreDeRegulation() != null)
				ocr = "true".equals(requete.getPatient().getOppositionCentreDeRegulation()) ? 0 : 1;
			bean.setUrgenceOk(ocr);

			bean.setDateDmpOk(requete.getPatient().getDateConsentement());
			bean.getPatient().setAdditionalInfo(new AdditionalInfoBean());
			// Deceased is set only for the exact string "true"; any other value leaves the bean's
			// default.
			if ("true".equals(requete.getPatient().getIndicationDeces()))
				bean.getPatient().getAdditionalInfo().setDeceased(true);
			// This same ssb instance is also attached to the "SE" relationship subject further
			// down.
			SocialSecurityBean ssb = new SocialSecurityBean();
			if (requete.getPatient().getVitale() != null)
				ssb.setValue(requete.getPatient().getVitale().getNir());
			else
				ssb.setValue(requete.getPatient().getNir());
			bean.getPatient().getAdditionalInfo().setSocialSecurity(new SocialSecurityBean[] { ssb });
			bean.getPatient().getAdditionalInfo().setMaritalStatus(requete.getPatient().getStatutMarital());

			buildBeanTelephones(bean.getPatient().getAdditionalInfo(), requete.getPatient().getTelephone(), requete.getPatient().getEmail());

			bean.getPatient().setAdministrative(new AdministrativeBean());
			// Every request gets status "V" and an owner-validated flag, whatever its content.
			bean.getPatient().getAdministrative().setStatus("V");
			bean.getPatient().getAdministrative().setOwnerValidated(true);
			// INS wins when non-empty; otherwise INSC is used even if it is empty as well.
			if (!StringUtility.isEmpty(requete.getPatient().getIns()))
				bean.getPatient().getAdministrative().setSubjectId(requete.getPatient().getIns());
			else
				bean.getPatient().getAdministrative().setSubjectId(requete.getPatient().getInsc());

			PersonNameBean pnb = new PersonNameBean();

			if (requete.getPatient().getVitale() != null) {
				// The family name falls back to the usage name only when the family name is empty
				// and the usage name is not; a null result still yields a one-element array
				// holding null.
				String fam = requete.getPatient().getVitale().getNomFamille();
				if (StringUtility.isEmpty(fam) && !StringUtility.isEmpty(requete.getPatient().getVitale().getNomUsage()))
					fam = requete.getPatient().getVitale().getNomUsage();
				if (fam != null)
					fam = fam.trim();
				pnb.setFamily(new String[] { fam });
				// A maiden entry is added only when both names are present and differ: famille "A"
				// with usage "B" gives family A and maiden B, while identical names give no maiden
				// entry.
				if (!StringUtility.isEmpty(requete.getPatient().getVitale().getNomFamille()) && !StringUtility.isEmpty(requete.getPatient().getVitale().getNomUsage())
						&& !requete.getPatient().getVitale().getNomFamille().equals(requete.getPatient().getVitale().getNomUsage()))
					pnb.setMaiden(new String[] { requete.getPatient().getVitale().getNomUsage().trim() });
				pnb.setGiven(requete.getPatient().getVitale().getPrenom());
			} else {
				String fam = requete.getPatient().getNomFamille();
				if (StringUtility.isEmpty(fam) && !StringUtility.isEmpty(requete.getPatient().getNomUsage()))
					fam = requete.getPatient().getNomUsage();
				if (fam != null)
					fam = fam.trim();
				pnb.setFamily(new String[] { fam });

				if (!StringUtility.isEmpty(requete.getPatient().getNomFamille()) && !StringUtility.isEmpty(requete.getPatient().getNomUsage())
						&& !requete.getPatient().getNomFamille().equals(requete.getPatient().getNomUsage()))
					pnb.setMaiden(new String[] { requete.getPatient().getNomUsage().trim() });
				pnb.setGiven(requete.getPatient().getPrenom());
			}
			pnb.setPreffix(requete.getPatient().getCivilite());
			bean.getPatient().setPersonName(new PersonNameBean[] { pnb });
			bean.getPatient().setExtendedIdentity(new ExtendedIdentityBean());

			buildBeanAdresses(bean.getPatient().getExtendedIdentity(), requete.getPatient().getAdresse(), requete.getPatient().getAdresseAdditionnelle());

			// The first relationship, coded "SE", repeats the patient's data; pnb and ssb are
			// shared with the patient, while telecom and address arrays are rebuilt as separate
			// objects.
			ArrayList<PersonalRelationshipBean> prs = new ArrayList<PersonalRelationshipBean>();
			PersonalRelationshipBean pb = new PersonalRelationshipBean();
			pb.setCode("SE");
			pb.setSubject(new SubjectBean());
			if (requete.getPatient().getVitale() != null) {
				pb.getSubject().setVitaleBirthTime(requete.getPatient().getVitale().getDateNaissance());
				pb.getSubject().setBirthTime(sdf.parse(DateUtil.lunaire2Standard(requete.getPatient().getVitale().getDateNaissance())));
			} else {
				pb.getSubject().setBirthTime(sdf.parse(requete.getPatient().getDateNaissance()));
			}
			pb.getSubject().setSex(requete.getPatient().getSexe());
			pb.getSubject().setPersonName(new PersonNameBean[] { pnb });
			pb.getSubject().setAdditionalInfo(new AdditionalInfoBean());
			pb.getSubject().getAdditionalInfo().setSocialSecurity(new SocialSecurityBean[] { ssb });
			pb.getSubject().getAdditionalInfo().setMaritalStatus(requete.getPatient().getStatutMarital());
			buildBeanTelephones(pb.getSubject().getAdditionalInfo(), requete.getPatient().getTelephone(), requete.getPatient().getEmail());
			pb.getSubject().setExtendedIdentity(new ExtendedIdentityBean());
			buildBeanAdresses(pb.getSubject().getExtendedIdentity(), requete.getPatient().getAdresse(), requete.getPatient().getAdresseAdditionnelle());
			prs.add(pb);

			// Each legal representative adds one relationship whose code comes from rl.getType();
			// its birth date is parsed only when non-empty, and always through lunaire2Standard.
			if (requete.getPatient().getRepresentantLegal() != null)
				for (int i = 0; i < requete.getPatient().getRepresentantLegal().length; i++) {
					RepresentantLegal rl = requete.getPatient().getRepresentantLegal()[i];
					pb = new PersonalRelationshipBean();
					pb.setCode(rl.getType());
					pb.setSubject(new SubjectBean());
					pb.getSubject().setSex(rl.getSexe());
					if (!StringUtility.isEmpty(rl.getDateNaissance()))
						pb.getSubject().setBirthTime(sdf.parse(DateUtil.lunaire2Standard(rl.getDateNaissance())));
					pb.getSubject().setAdditionalInfo(new AdditionalInfoBean());
					buildBeanTelephones(pb.getSubject().getAdditionalInfo(), rl.getTelephone(), rl.getEmail());
					pb.getSubject().setExtendedIdentity(new ExtendedIdentityBean());
					buildBeanAdresses(pb.getSubject().getExtendedIdentity(), rl.getAdresse(), rl.getAdresseAdditionnelle());
					// A fresh PersonNameBean keeps the patient's already-stored name from being
					// overwritten. Family comes from getNom rather than getNomFamille, and the
					// names are not trimmed here.
					pnb = new PersonNameBean();
					pnb.setFamily(new String[] { rl.getNom() });
					if (!StringUtility.isEmpty(rl.getNomFamille()) && !StringUtility.isEmpty(rl.getNomUsage()) && !rl.getNomFamille().equals(rl.getNomUsage()))
						pnb.setMaiden(new String[] { rl.getNomUsage() });
					pnb.setGiven(rl.getPrenoms());
					pnb.setPreffix(rl.getCivilite());
					pb.getSubject().setPersonName(new PersonNameBean[] { pnb });
					prs.add(pb);
				}
			if (prs.size() > 0)
				bean.getPatient().setPersonalRelationship(prs.<PersonalRelationshipBean> toArray(new PersonalRelationshipBean[prs.size()]));
		} catch (ParseException e) {
			// Recomputes the patient's date with the same Vitale-first rule, so a bad
			// representative date is reported with the patient's date in the message.
			String dateNaissance = requete.getPatient().getVitale() != null ? requete.getPatient().getVitale().getDateNaissance()
					: requete.getPatient().getDateNaissance();
			throw new RuntimeException("erreur date naissance '" + dateNaissance + "'", e);
		}
		return bean;
	}

	/**
	 * Phones come first, then emails, in input order. Usage matches case-insensitively by word or
	 * two-letter code: mobile/MC gives equipment "C" and no use; home/HP gives "P","H"; work/WP
	 * gives "P","W"; emergency/EP gives "P","E". Any other usage, including null, gives equipment
	 * "" and use null. Emails get use "N". Null or empty inputs leave aib's telecom unset.
	 */
	private static void buildBeanTelephones(AdditionalInfoBean aib, Telephone[] telephone, String[] email) {
		ArrayList<TelecomBean> tb = new ArrayList<TelecomBean>();
		if (telephone != null)
			for (int i = 0; i < telephone.length; i++) {
				Telecom t = new Telecom();
				t.setValue(telephone[i].getNumero());
				String eq = "";
				String use = null;
				if ("mobile".equalsIgnoreCase(telephone[i].getUsage()) || "MC".equalsIgnoreCase(telephone[i].getUsage())) {
					eq = "C";
					use = null;
				} else if ("home".equalsIgnoreCase(telephone[i].getUsage()) || "HP".equalsIgnoreCase(telephone[i].getUsage())) {
					eq = "P";
					use = "H";
				} else if ("work".equalsIgnoreCase(telephone[i].getUsage()) || "WP".equalsIgnoreCase(telephone[i].getUsage())) {
					eq = "P";
					use = "W";
				} else if ("emergency".equalsIgnoreCase(telephone[i].getUsage()) || "EP".equalsIgnoreCase(telephone[i].getUsage())) {
					eq = "P";
					use = "E";
				}
				t.setEquipment(eq);
				t.setUse(use);
				tb.add(TelecomBean.createBean(t));
			}
		if (email != null)
			for (int i = 0; i < email.length; i++) {
				Telecom t = new Telecom();
				t.setUse("N");
				t.setValue(email[i]);
				tb.add(TelecomBean.createBean(t));
			}
		if (tb.size() > 0)
			aib.setTelecom(tb.<TelecomBean> toArray(new TelecomBean[tb.size()]));
	}

	/**
	 * The main address is placed first, then the additional ones in order, each copying the same
	 * six fields; with no addresses at all the preferred-address array stays unset.
	 */
	private static void buildBeanAdresses(ExtendedIdentityBean eib, Adresse adresse, Adresse[] adressesAdditionnelles) {
		ArrayList<PreferrerdAddressBean> pab = new ArrayList<PreferrerdAddressBean>();
		if (adresse != null) {
			PreferrerdAddressBean pa = new PreferrerdAddressBean();
			pa.setCountry(adresse.getPays());
			pa.setZip(adresse.getCodePostal());
			pa.setTown(adresse.getVille());
			pa.setHouseNumber(adresse.getNumero());
			pa.setStreet(adresse.getRue());
			pa.setAdditionalLocator(adresse.getComplementRue());
			pab.add(pa);
		}
		if (adressesAdditionnelles != null)
			for (int i = 0; i < adressesAdditionnelles.length; i++) {
				PreferrerdAddressBean pa = new PreferrerdAddressBean();
				pa.setCountry(adressesAdditionnelles[i].getPays());
				pa.setZip(adressesAdditionnelles[i].getCodePostal());
				pa.setTown(adressesAdditionnelles[i].getVille());
				pa.setHouseNumber(adressesAdditionnelles[i].getNumero());
				pa.setStreet(adressesAdditionnelles[i].getRue());
				pa.setAdditionalLocator(adressesAdditionnelles[i].getComplementRue());
				pab.add(pa);
			}
		if (pab.size() > 0)
			eib.setPreferedAddress(pab.<PreferrerdAddressBean> toArray(new PreferrerdAddressBean[pab.size()]));
	}

	/**
	 * args[0] goes through StringUtility.parseSystemProperty and is then read as the request XML;
	 * the built bean is printed as XML on standard output.
	 */
	public static void main(String[] args) throws Exception {
		String xml = FileContent.getContentAsString(StringUtility.parseSystemProperty(args[0]));
		XMLJava x2j = new XMLJava();
		RequeteDmp requeteDmp = (RequeteDmp) x2j.convert(xml, new RequeteDmp());
		DmpBean dmpBean = BeanTransformer.build(requeteDmp);
		System.out.println(dmpBean.toXml(true));
	}
}
