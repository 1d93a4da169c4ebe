package com.dmp.iheprofiles.xdsb;

import java.util.ArrayList;
import java.util.List;

import javax.activation.DataHandler;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlMimeType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * Stand-in for the JAXB class ProvideAndRegisterDocumentSetRequestType of the DMP kit's XDS.b / ebXML RegRep 3.0 types, which no
 * public registry serves: a JAXB-bound bean in namespace urn:ihe:iti:xds-b:2007, only the members the project calls.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ProvideAndRegisterDocumentSetRequestType", namespace = "urn:ihe:iti:xds-b:2007")
@XmlRootElement(name = "ProvideAndRegisterDocumentSetRequest", namespace = "urn:ihe:iti:xds-b:2007")
public class ProvideAndRegisterDocumentSetRequestType {
	@XmlElement(name = "SubmitObjectsRequest", namespace = "urn:oasis:names:tc:ebxml-regrep:xsd:lcm:3.0")
	protected SubmitObjectsRequest submitObjectsRequest;

	@XmlElement(name = "Document", namespace = "urn:ihe:iti:xds-b:2007")
	protected List<ProvideAndRegisterDocumentSetRequestType.Document> document;

	public SubmitObjectsRequest getSubmitObjectsRequest() {
		return submitObjectsRequest;
	}

	public void setSubmitObjectsRequest(SubmitObjectsRequest value) {
		this.submitObjectsRequest = value;
	}

	public List<ProvideAndRegisterDocumentSetRequestType.Document> getDocument() {
		if (document == null)
			document = new ArrayList<ProvideAndRegisterDocumentSetRequestType.Document>();
		return document;
	}

	/** One document of the set: its id in the submission and its content (sent as an MTOM attachment). */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", namespace = "urn:ihe:iti:xds-b:2007")
	public static class Document {
		@XmlValue
		@XmlMimeType("application/octet-stream")
		protected DataHandler value;
		@XmlAttribute(name = "id", required = true)
		protected String id;

		public DataHandler getValue() {
			return value;
		}

		public void setValue(DataHandler value) {
			this.value = value;
		}

		public String getId() {
			return id;
		}

		public void setId(String value) {
			this.id = value;
		}
	}
}
