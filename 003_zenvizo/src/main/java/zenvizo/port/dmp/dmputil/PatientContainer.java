/*
 * Holds a list of PatientDmp objects in an array that grows by one slot per addition, and renders
 * the whole container as indented XML through JavaXML, with no XML header or class comments.
 */
package zenvizo.port.dmp.dmputil;

import java.io.Serializable;

import zenvizo.convert.JavaXML;

public class PatientContainer implements Serializable  {

	private static final long serialVersionUID = -676625172777286824L;
	PatientDmp patientDmp[];

	/**
	 * @return the patientDmp
	 */
	public PatientDmp[] getPatientDmp() {
		return patientDmp;
	}

	/**
	 * @param patientDmp the patientDmp to set
	 */
	public void setPatientDmp(PatientDmp[] patientDmp) {
		this.patientDmp = patientDmp;
	}

	/**
	 * A null array becomes a one-slot array; otherwise the contents are copied into an array one
	 * longer, so with 2 entries the new one lands at index 2.
	 */
	public void addPatientDmp(PatientDmp patientDmp) {
		int idx = 0;

		if (this.patientDmp == null) {
			this.patientDmp = new PatientDmp[1];
		}
		else {
			PatientDmp tmp[] = new PatientDmp[this.patientDmp.length + 1];
			idx = this.patientDmp.length;
			System.arraycopy(this.patientDmp, 0, tmp, 0, this.patientDmp.length);
			this.patientDmp = tmp;
		}

		this.patientDmp[idx] = patientDmp;
	}

	/**
	 * The format options must be set before convert is called.
	 */
	public String toString () {
		JavaXML j2x = new JavaXML();
		j2x.setFormat("class-comments=false");
		j2x.setFormat("allow-java-encodings=false");
		j2x.setFormat("indent=2");
		j2x.setFormat("xml-header=false");
		return (String)j2x.convert(this);
		
	}

}
