/*
 * Serializable holder for an array of PatientDmp that can render itself as XML. addPatientDmp
 * grows the array by one slot per call and turns null into a one-element array. toString converts
 * the container with JavaXML, using the same indented, header-free options as HospiDmp.toString.
 */
package zenvizo.impl.dmputil;

import java.io.Serializable;

import zenvizo.convert.JavaXML;
import zenvizo.port.dmp.dmputil.PatientDmp;

public class PatientContainer implements Serializable
{
	private static final long serialVersionUID = -676625172777286824L;

	PatientDmp[] patientDmp;

	public PatientDmp[] getPatientDmp() {
		return patientDmp;
	}
	public void setPatientDmp(PatientDmp[] patientDmp) {
		this.patientDmp = patientDmp;
	}
	
	public void addPatientDmp(PatientDmp patientDmp) {
		PatientDmp[] tmp;
		int idx = 0;
		if (this.patientDmp == null) {
			this.patientDmp = new PatientDmp[1];
		} else {
			tmp = new PatientDmp[this.patientDmp.length + 1];
			idx = this.patientDmp.length;
			System.arraycopy(this.patientDmp, 0, tmp, 0, this.patientDmp.length);	
			this.patientDmp = tmp;
		}
		this.patientDmp[idx] = patientDmp;
	}

	public String toString() 
	{
		JavaXML j2x = new JavaXML();
		j2x.setFormat("class-comments=false");
		j2x.setFormat("allow-java-encodings=false");
		j2x.setFormat("indent=2");
		j2x.setFormat("xml-header=false");
		return (String)j2x.convert(this);
	}
}
