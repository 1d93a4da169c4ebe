package fr.ixneria.insiresultat;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Classe Java pour Resultat complex type : la réponse d'une recherche d'INS, le compte rendu
 * et, s'il a été trouvé, l'individu.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Resultat", propOrder = {
    "cr",
    "individu"
})
public class Resultat {

    @XmlElement(name = "CR", required = true)
    protected CompteRendu cr;
    @XmlElement(name = "INDIVIDU")
    protected Individu individu;

    public CompteRendu getCR() {
        return cr;
    }

    public void setCR(CompteRendu value) {
        this.cr = value;
    }

    public Individu getINDIVIDU() {
        return individu;
    }

    public void setINDIVIDU(Individu value) {
        this.individu = value;
    }

}
