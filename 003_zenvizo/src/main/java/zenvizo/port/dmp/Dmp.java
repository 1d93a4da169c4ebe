/*
 * Mutable holder for a patient and its DMP access state, set and read only through plain
 * accessors. The two int flags start at -1.
 */
package zenvizo.port.dmp;

import zenvizo.im.pojo.Subject;

/**
 * DMP access state for a patient.
 */
public class Dmp
{
  Subject patient;
  String dateDmpOk;
  /**
   * Both flags stay at -1 until a setter is called; nothing shown assigns any other value.
   */
  int briseGlaceOk = -1;
  int urgenceOk = -1;

  public Subject getPatient() { return patient; }
  public void setPatient(Subject val) { this.patient = val; }

  public String getDateDmpOk() { return dateDmpOk; }
  public void setDateDmpOk(String val) { this.dateDmpOk = val; }

  public int getBriseGlaceOk() { return briseGlaceOk; }
  public void setBriseGlaceOk(int val) { this.briseGlaceOk = val; }

  public int getUrgenceOk() { return urgenceOk; }
  public void setUrgenceOk(int val) { this.urgenceOk = val; }

}
