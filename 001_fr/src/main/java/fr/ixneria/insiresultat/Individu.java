package fr.ixneria.insiresultat;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Classe Java pour Individu complex type : l'INS actif de l'individu trouvé, ses INS
 * historiques et ses traits d'identité qualifiés (TIQ).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Individu", propOrder = {
    "insactif",
    "inshisto",
    "tiq"
})
public class Individu {

    @XmlElement(name = "INSACTIF", required = true)
    protected IdentifiantNationalSante insactif;
    @XmlElement(name = "INSHISTO")
    protected IdentifiantNationalSante[] inshisto;
    @XmlElement(name = "TIQ", required = true)
    protected TraitsDIdentite tiq;

    public IdentifiantNationalSante getINSACTIF() {
        return insactif;
    }

    public void setINSACTIF(IdentifiantNationalSante value) {
        this.insactif = value;
    }

    /**
     * Obtient une copie du tableau des INS historiques ; non renseigné, il est lu vide.
     */
    public IdentifiantNationalSante[] getINSHISTO() {
        if (inshisto == null) {
            return new IdentifiantNationalSante[0];
        }
        IdentifiantNationalSante[] result = new IdentifiantNationalSante[inshisto.length];
        System.arraycopy(inshisto, 0, result, 0, inshisto.length);
        return result;
    }

    public void setINSHISTO(IdentifiantNationalSante[] values) {
        int length = values.length;
        this.inshisto = new IdentifiantNationalSante[length];
        for (int i = 0; i < length; i++) {
            this.inshisto[i] = values[i];
        }
    }

    public TraitsDIdentite getTIQ() {
        return tiq;
    }

    public void setTIQ(TraitsDIdentite value) {
        this.tiq = value;
    }

}
