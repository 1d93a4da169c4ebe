/*
 * Serializable counterpart of Dmp that holds a SubjectBean instead of a Subject. It can produce
 * JSON through JsonUtil and XML through a JavaXML converter set up on each call, and toString
 * returns the reduced XML form.
 */
package zenvizo.port.dmp;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;

import zenvizo.convert.JavaXML;
import zenvizo.im.pojo.SubjectBean;
import zenvizo.util.JsonUtil;

/**
 * Serializable DMP access state for a patient, convertible to JSON and XML.
 */
@XmlRootElement 
@JsonInclude(value=JsonInclude.Include.NON_NULL) 
public class DmpBean implements Serializable
{
	private static final long serialVersionUID = -4225760466405024457L; 
	
	SubjectBean patient;
	String dateDmpOk;
	/**
	 * Because these are primitives, they are never null, so the NON_NULL rule never leaves them
	 * out of JSON; -1 is written when they are unset.
	 */
	int briseGlaceOk = -1;
	int urgenceOk = -1;
  
	public SubjectBean getPatient() { return this.patient; }
	public void setPatient(SubjectBean val) { this.patient = val; }

	public String getDateDmpOk() { return this.dateDmpOk; }
	public void setDateDmpOk(String val) { this.dateDmpOk = val; }

	public int getBriseGlaceOk() { return this.briseGlaceOk; }
	public void setBriseGlaceOk(int val) { this.briseGlaceOk = val; }

	public int getUrgenceOk() { return this.urgenceOk; }
	public void setUrgenceOk(int val) { this.urgenceOk = val; }

	public String toJson() {
		return JsonUtil.assemble(this, true);
	}

	public String toXml() {
		return toXml(false);
	}
	/**
	 * With full false, identifier, telecom and id fields are excluded from the output. Both
	 * toXml() and toString() take this path, so only toXml(true) emits those fields.
	 */
	public String toXml(boolean full) {
		JavaXML j2x = new JavaXML();
	  j2x.setFormat("class-comments=false");
	  j2x.setFormat("xml-header=true");
	  j2x.setFormat("allow-unnormalize=true");
	  j2x.setFormat("indent=4");
	  if (!full) {
	  j2x.setFormat("exclude=instanceIdentifier");
	  j2x.setFormat("exclude=telecom");
	  j2x.setFormat("exclude=instance_id");
	  j2x.setFormat("exclude=id");
	  }
		return (String) j2x.convert(this);		
	}
	@Override
	public String toString() {
		return this.toXml(false);
	}
}
