/*
 * Converts the submitter (the document's author) between three forms: a Submitter object, the
 * creator fields of a Subject's Administrative part, and the first author of a CDA
 * ClinicalDocument. transform picks the direction from the runtime types of input and output.
 * Reading from a CDA uses only the first author, with its first id, first name, first given name
 * and first family name. Writing to a CDA replaces the first existing id, code and name rather
 * than appending, so calling it again keeps the same number of ids and names.
 */
package zenvizo.port.dmp;

import hl7OrgV3.CE;
import hl7OrgV3.ClinicalDocumentDocument1;
import hl7OrgV3.EnFamily;
import hl7OrgV3.II;
import hl7OrgV3.PN;
import hl7OrgV3.POCDMT000040AssignedAuthor;
import hl7OrgV3.POCDMT000040Author;
import hl7OrgV3.POCDMT000040ClinicalDocument1;
import hl7OrgV3.POCDMT000040Person;

import zenvizo.im.pojo.Administrative;
import zenvizo.im.pojo.NamePart;
import zenvizo.im.pojo.PersonName;
import zenvizo.im.pojo.Subject;
import zenvizo.record.cci.DataEngine;
import zenvizo.transform.Transformer;
import zenvizo.transform.TransformerDefinition;
import zenvizo.util.ClassVersion;

/**
 * Traite une instance de <code>Submitter</code>.
 * 
 */
@ClassVersion(date = { "29/10/2019", "09/12/2020" }, reason = { "fromCda reads code from getFunctionCode if not present in getAuthorArray(0).getAssignedAuthor().getCode()",
        "s'il n'y a pas d'extension (rpps) dans assignedAuthor on lit depuis legalAuthenticator - commentée" })
public class TransfSubmitter implements Transformer {

    // Subject or CDA input fills a Submitter, and a new one is created when output is null.
    // Submitter input writes into whatever CDA or Subject is passed as output. Any other
    // combination, including Submitter input with a null output, returns output untouched.
    @Override
    public Object transform(final Object input, Object output) {
        // creation si necessaire
        if (input instanceof Subject) {
            // A non-null output is cast directly, so passing anything other than a Submitter here
            // throws ClassCastException.
            if (output == null) output = new Submitter();
            final Submitter sub = (Submitter) output;
            fromSubject((Subject) input, sub);
        } else if (input instanceof ClinicalDocumentDocument1) {
            if (output == null) output = new Submitter();
            final Submitter sub = (Submitter) output;
            fromCda(((ClinicalDocumentDocument1) input).getClinicalDocument(), sub);
        } else if (input instanceof Submitter) {
            if (output instanceof ClinicalDocumentDocument1) {
                toCda((Submitter) input, ((ClinicalDocumentDocument1) output).getClinicalDocument());
            } else if (output instanceof Subject) {
                toSubject((Submitter) input, (Subject) output);
            }
        }
        return output;
    }

    /**
     * Initialisation du submitter par le cda.
     * @param cda le CDA au format DMP.
     * @param sub un Submitter.
     */
    private void fromCda(final POCDMT000040ClinicalDocument1 cda, final Submitter sub) {
        // 1. checks
        if (cda.sizeOfAuthorArray() == 0) return;
        // Index lookups such as getIdArray(0) throw unchecked exceptions when the element is
        // absent. The first catch rethrows those unchanged, and only checked exceptions are
        // wrapped with the generic message.
        try {
            // 2. l'identifiant et le prenom
            final II aid = cda.getAuthorArray(0).getAssignedAuthor().getIdArray(0);
            final PN pn = cda.getAuthorArray(0).getAssignedAuthor().getAssignedPerson().getNameArray(0);
            try {
                // A missing given name becomes a RuntimeException with its own message, and the
                // original cause is not kept.
                sub.setPrenomUtilisateur(pn.getGivenArray(0).getForcedTextValue());
            } catch (final Exception e) {
                throw new RuntimeException("erreur lors de la lecture du submitter depuis le cda : prenom manquant");
            }
            // 3. le nom (le premier seulement)
            final EnFamily[] fam = pn.getFamilyArray();
            // The loop breaks after the first family name. If there is none, nomUtilisateur keeps
            // its previous value.
            for (int i = 0; i < fam.length; i++) {
                sub.setNomUtilisateur(fam[i].getForcedTextValue());
                break;
            }
            // 4. la specialite : code de l'auteur, sinon functionCode
            CE code = cda.getAuthorArray(0).getAssignedAuthor().getCode();
            // The assigned author's code wins, and functionCode is read only when that code is
            // absent. With neither present, the speciality is left unchanged.
            if (code != null) {
                sub.setAuthorSpeciality(code.getCode());
            } else if (cda.getAuthorArray(0).getFunctionCode() != null) {
                code = cda.getAuthorArray(0).getFunctionCode();
                sub.setAuthorSpeciality(code.getCode());
            }
            // 5. l'identifiant national (extension)
            sub.setIdNatUtilisateur(aid.getExtension());
        } catch (final RuntimeException e) {
            throw e;
        } catch (final Exception e) {
            throw new RuntimeException("erreur lors de la lecture du submitter depuis le cda", e);
        }
    }

    /**
     * Initialisation du submitter par le subject.
     * @param pat le Subject.
     * @param sub un Submitter.
     */
    private void fromSubject(final Subject pat, final Submitter sub) {
        // The method returns early without any change when there is no Administrative or no
        // creator id, so the Submitter keeps its prior values.
        try {
            final Administrative adm = pat.getAdministrative();
            if (adm == null || adm.getCreatorId() == null) return;
            sub.setIdNatUtilisateur(adm.getCreatorId());
            sub.setAuthorSpeciality(adm.getCreatorCode());
            NamePart part;
            // Parts of type "F" set the family name and parts of type "G" set the given name;
            // other types are ignored. If a type appears twice, the last one wins. A null creator
            // name throws here and is wrapped by the catch.
            for (int i = 0, sz = adm.getCreatorName().getNamePart().size(); i < sz; i++) {
                part = (NamePart) adm.getCreatorName().getNamePart().get(i);
                if ("F".equals(part.getPartType())) sub.setNomUtilisateur(part.getPartValue());
                else if ("G".equals(part.getPartType())) sub.setPrenomUtilisateur(part.getPartValue());
            }
        } catch (final Exception e) {
            throw new RuntimeException("erreur lors de la lecture du submitter depuis le subject", e);
        }
    }

    /**
     * CDA - initialisation du CDA en fonction du submitter.
     * @param sub le submitter.
     * @param cda en sortie
     */
    private void toCda(final Submitter sub, final POCDMT000040ClinicalDocument1 cda) {
        // Without a national id nothing is written to the CDA, even if a name or speciality is
        // set.
        if (sub == null || sub.getIdNatUtilisateur() == null) return;
        POCDMT000040Author author = null;
        if (cda.sizeOfAuthorArray() == 0) {
            author = cda.addNewAuthor();
        } else {
            author = cda.getAuthorArray(0);
        }
        POCDMT000040AssignedAuthor assignedAuthor = author.getAssignedAuthor();
        if (assignedAuthor == null) {
            assignedAuthor = author.addNewAssignedAuthor();
        }
        // Only the first id is removed before the new one is added, so with one id the result is a
        // clean replacement.
        if (assignedAuthor.sizeOfIdArray() > 0) {
            assignedAuthor.removeId(0);
        }
        final II id = assignedAuthor.addNewId();
        id.setRoot(Constants.idnpsOid);
        id.setAssigningAuthorityName("ASIP-CPS");
        id.setExtension(sub.getIdNatUtilisateur());
        // la speciality
        if (assignedAuthor.isSetCode()) {
            assignedAuthor.unsetCode();
        }
        // The display name and code system are looked up from the speciality code through
        // Constants.
        final CE authCode = assignedAuthor.addNewCode();
        final String val = sub.getAuthorSpeciality();
        authCode.setCode(val);
        authCode.setDisplayName(Constants.getSpeciality(val));
        authCode.setCodeSystem(Constants.getSpecialityCodeSystem(val));
        // nom et prenom
        POCDMT000040Person person = assignedAuthor.getAssignedPerson();
        if (person == null) {
            person = assignedAuthor.addNewAssignedPerson();
        } else {
            person = assignedAuthor.getAssignedPerson();
        }
        // The first name is dropped before a new one is added, mirroring the id handling above.
        if (person.sizeOfNameArray() > 0) {
            person.removeName(0);
        }
        final PN pn = person.addNewName();
        Utilities.setMixedType(pn.addNewFamily(), sub.getNomUtilisateur());
        Utilities.setMixedType(pn.addNewGiven(), sub.getPrenomUtilisateur());
    }

    /**
     * Subject - initialisation du subject en fonction du submitter.
     * @param sub le Submitter.
     * @param pat le subject en sortie
     */
    private void toSubject(final Submitter sub, final Subject pat) {
        // Without a national id the Subject is left as it was, and no Administrative is created.
        if (sub == null || sub.getIdNatUtilisateur() == null) return;
        Administrative adm = pat.getAdministrative();
        if (adm == null) {
            adm = new Administrative();
            pat.setAdministrative(adm);
        }
        adm.setCreatorId(sub.getIdNatUtilisateur());
        adm.setCreatorCode(sub.getAuthorSpeciality());
        // The creator name is always replaced by a new PersonName holding exactly one "F" part and
        // one "G" part, even when their values are null.
        final PersonName pn = new PersonName();
        adm.setCreatorName(pn);
        NamePart part = new NamePart();
        part.setPartType("F");
        part.setPartValue(sub.getNomUtilisateur());
        pn.getNamePart().add(part);
        part = new NamePart();
        part.setPartType("G");
        part.setPartValue(sub.getPrenomUtilisateur());
        pn.getNamePart().add(part);
    }

    // This transformer reads no configuration and uses no data engine.
    public void configure(final TransformerDefinition def) {
    // nothing to do
    }

    public void setDataEngine(final DataEngine ds) {
    // nothing to do
    }
}
