package fr.ixneria.insiresultat;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Classe Java pour CompteRendu complex type : le code du compte rendu ("00" quand un seul
 * individu a été trouvé) et son libellé.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CompteRendu", propOrder = {
    "codeCR",
    "libelleCR"
})
public class CompteRendu {

    @XmlElement(name = "CodeCR", required = true)
    protected String codeCR;
    @XmlElement(name = "LibelleCR")
    protected String libelleCR;

    public String getCodeCR() {
        return codeCR;
    }

    public void setCodeCR(String value) {
        this.codeCR = value;
    }

    public String getLibelleCR() {
        return libelleCR;
    }

    public void setLibelleCR(String value) {
        this.libelleCR = value;
    }

}
