package fr.ixneria.insiresultat;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * This object contains factory methods for each Java content interface and Java element
 * interface generated in the fr.ixneria.insiresultat package.
 */
@XmlRegistry
public class ObjectFactory {

    public ObjectFactory() {
    }

    public Resultat createResultat() {
        return new Resultat();
    }

    public CompteRendu createCompteRendu() {
        return new CompteRendu();
    }

    public Individu createIndividu() {
        return new Individu();
    }

    public IdentifiantNationalSante createIdentifiantNationalSante() {
        return new IdentifiantNationalSante();
    }

    public Matricule createMatricule() {
        return new Matricule();
    }

    public TraitsDIdentite createTraitsDIdentite() {
        return new TraitsDIdentite();
    }

}
