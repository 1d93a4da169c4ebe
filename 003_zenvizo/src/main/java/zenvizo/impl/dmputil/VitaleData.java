/*
 * Plain bean of six identity fields (nir, nomUsuel, prenomUsuel, nomPatronymique, dateNaissance,
 * insc) filled and read through its setters and getters. It also offers a day/month/year rendering
 * of the birth date, blank-filling of null strings and a field-by-field copy.
 */
package zenvizo.impl.dmputil;

import java.text.SimpleDateFormat;
import java.util.Date;

import zenvizo.port.dmp.dmputil.BaseBean;

/**
 *
 * Identity data read from a Vitale card.
 */
public class VitaleData extends BaseBean {

  private static final long serialVersionUID = 7979303658629160795L;

  String nir;
  String nomUsuel;
  String prenomUsuel;
  String nomPatronymique;
  Date dateNaissance;
  String insc;
  
  //constructor
  
  public VitaleData() {}

  //get-set

  public String getNir() {
    return nir;
  }
  
  public void setNir (String val) {
    this.nir = val;
  }
  
  public String getNomUsuel() {
    return nomUsuel;
  }
  
  public void setNomUsuel (String val) {
    this.nomUsuel = val;
  }
  
  public String getPrenomUsuel() {
    return prenomUsuel;
  }

  public void setPrenomUsuel(String val) {
    prenomUsuel = val;
  }

  public String getNomPatronymique() {
    return nomPatronymique;
  }

  public void setNomPatronymique(String val) {
    nomPatronymique = val;
  }
  
  public Date getDateNaissance() {
    return dateNaissance;
  }

  public void setDateNaissance(Date val) {
    dateNaissance = val;
  }

  public String getInsc() {
    return insc;
  }

  public void setInsc(String val) {
    insc = val;
  }

  /**
   * Formats as two-digit day, two-digit month and four-digit year, e.g. 5 March 1990 gives
   * 05/03/1990; a null date makes format throw, which is caught and turned into a null result.
   */
  public String displayDateNaissance() {
    try {
      SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
      return sdf.format(dateNaissance);
    }
    catch (Exception x) {
      return null;
    }
  }
  
  /**
   * Replaces each null String field with an empty string; dateNaissance is left as is, so it can
   * still be null afterwards.
   */
  public void nullToBlank() {
    if (nir == null)
      nir = "";
    if (nomUsuel == null)
      nomUsuel = "";
    if (prenomUsuel == null)
      prenomUsuel = "";
    if (nomPatronymique == null)
      nomPatronymique = "";
    if (insc == null)
      insc = "";
  }

  /**
   * Builds a new instance through the setters rather than Object.clone; strings and the Date are
   * shared by reference, so mutating the Date object through one copy shows in the other.
   */
  public Object clone() {
    VitaleData v = new VitaleData();
    v.setNir(this.getNir());
    v.setNomUsuel(this.getNomUsuel());
    v.setNomPatronymique(this.getNomPatronymique());
    v.setPrenomUsuel(this.getPrenomUsuel());

    v.setDateNaissance(this.getDateNaissance());
    v.setInsc(this.getInsc());
    return v;
  }

}
