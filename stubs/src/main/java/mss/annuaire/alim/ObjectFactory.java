package mss.annuaire.alim;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * Stand-in for the JAXB ObjectFactory of the MSS directory feed service (not served by any public
 * registry): the objects the MSS port creates.
 */
@XmlRegistry
public class ObjectFactory {
	public AlimentationMSS createAlimentationMSS() {
		return new AlimentationMSS();
	}

	public CorpsMessageAlimentationMSS createCorpsMessageAlimentationMSS() {
		return new CorpsMessageAlimentationMSS();
	}

	public DomaineMSS createDomaineMSS() {
		return new DomaineMSS();
	}

	public CompteMSS createCompteMSS() {
		return new CompteMSS();
	}

	public StructureNomenclature createStructureNomenclature() {
		return new StructureNomenclature();
	}

	public StructureNomenclaturePP createStructureNomenclaturePP() {
		return new StructureNomenclaturePP();
	}

	public StructureNomenclaturePM createStructureNomenclaturePM() {
		return new StructureNomenclaturePM();
	}
}
