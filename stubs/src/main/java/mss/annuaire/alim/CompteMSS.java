package mss.annuaire.alim;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Stand-in for the JAXB class CompteMSS of the MSS health directory's web services (not served by any
 * public registry): one mailbox of a domain, with its owner (person or structure).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CompteMSS", namespace = "urn:mss:annuaire:alimentation")
public class CompteMSS {
	@XmlElement(namespace = "urn:mss:annuaire:alimentation")
	protected TypeBAL typeBAL;

	@XmlElement(namespace = "urn:mss:annuaire:alimentation")
	protected String adresseBAL;

	@XmlElement(namespace = "urn:mss:annuaire:alimentation")
	protected StructureNomenclaturePP typeIdentifiantPP;

	@XmlElement(namespace = "urn:mss:annuaire:alimentation")
	protected String identifiantPP;

	@XmlElement(namespace = "urn:mss:annuaire:alimentation")
	protected StructureNomenclaturePM typeIdentifiantPM;

	@XmlElement(namespace = "urn:mss:annuaire:alimentation")
	protected String identifiantPM;

	@XmlElement(namespace = "urn:mss:annuaire:alimentation")
	protected String serviceRattachement;

	@XmlElement(namespace = "urn:mss:annuaire:alimentation")
	protected StructureNomenclature civiliteExercice;

	@XmlElement(namespace = "urn:mss:annuaire:alimentation")
	protected String nomExercice;

	@XmlElement(namespace = "urn:mss:annuaire:alimentation")
	protected String prenomExercice;

	@XmlElement(namespace = "urn:mss:annuaire:alimentation")
	protected StructureNomenclature categorieProfession;

	@XmlElement(namespace = "urn:mss:annuaire:alimentation")
	protected StructureNomenclature profession;

	@XmlElement(namespace = "urn:mss:annuaire:alimentation")
	protected StructureNomenclature specialite;

	@XmlElement(namespace = "urn:mss:annuaire:alimentation")
	protected String responsable;

	@XmlElement(namespace = "urn:mss:annuaire:alimentation")
	protected String description;

	@XmlElement(namespace = "urn:mss:annuaire:alimentation")
	protected String telephone;

	@XmlElement(namespace = "urn:mss:annuaire:alimentation")
	protected Dematerialisation dematerialisation;

	@XmlElement(namespace = "urn:mss:annuaire:alimentation")
	protected ListeRouge listeRouge;

	public TypeBAL getTypeBAL() {
		return typeBAL;
	}

	public void setTypeBAL(TypeBAL value) {
		this.typeBAL = value;
	}

	public String getAdresseBAL() {
		return adresseBAL;
	}

	public void setAdresseBAL(String value) {
		this.adresseBAL = value;
	}

	public StructureNomenclaturePP getTypeIdentifiantPP() {
		return typeIdentifiantPP;
	}

	public void setTypeIdentifiantPP(StructureNomenclaturePP value) {
		this.typeIdentifiantPP = value;
	}

	public String getIdentifiantPP() {
		return identifiantPP;
	}

	public void setIdentifiantPP(String value) {
		this.identifiantPP = value;
	}

	public StructureNomenclaturePM getTypeIdentifiantPM() {
		return typeIdentifiantPM;
	}

	public void setTypeIdentifiantPM(StructureNomenclaturePM value) {
		this.typeIdentifiantPM = value;
	}

	public String getIdentifiantPM() {
		return identifiantPM;
	}

	public void setIdentifiantPM(String value) {
		this.identifiantPM = value;
	}

	public String getServiceRattachement() {
		return serviceRattachement;
	}

	public void setServiceRattachement(String value) {
		this.serviceRattachement = value;
	}

	public StructureNomenclature getCiviliteExercice() {
		return civiliteExercice;
	}

	public void setCiviliteExercice(StructureNomenclature value) {
		this.civiliteExercice = value;
	}

	public String getNomExercice() {
		return nomExercice;
	}

	public void setNomExercice(String value) {
		this.nomExercice = value;
	}

	public String getPrenomExercice() {
		return prenomExercice;
	}

	public void setPrenomExercice(String value) {
		this.prenomExercice = value;
	}

	public StructureNomenclature getCategorieProfession() {
		return categorieProfession;
	}

	public void setCategorieProfession(StructureNomenclature value) {
		this.categorieProfession = value;
	}

	public StructureNomenclature getProfession() {
		return profession;
	}

	public void setProfession(StructureNomenclature value) {
		this.profession = value;
	}

	public StructureNomenclature getSpecialite() {
		return specialite;
	}

	public void setSpecialite(StructureNomenclature value) {
		this.specialite = value;
	}

	public String getResponsable() {
		return responsable;
	}

	public void setResponsable(String value) {
		this.responsable = value;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String value) {
		this.description = value;
	}

	public String getTelephone() {
		return telephone;
	}

	public void setTelephone(String value) {
		this.telephone = value;
	}

	public Dematerialisation getDematerialisation() {
		return dematerialisation;
	}

	public void setDematerialisation(Dematerialisation value) {
		this.dematerialisation = value;
	}

	public ListeRouge getListeRouge() {
		return listeRouge;
	}

	public void setListeRouge(ListeRouge value) {
		this.listeRouge = value;
	}
}
