package hl7OrgV3;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.xmlbeans.XmlException;

/**
 * Stand-in for the XMLBeans type PRPAIN101001UV01Document of the HL7 v3 / CDA schemas (namespace urn:hl7-org:v3):
 * a view on its element, see XmlNode. Only the members that the project's code calls.
 */
public class PRPAIN101001UV01Document extends XmlNode {
	public PRPAIN101001UV01 getPRPAIN101001UV01() {
		return child("PRPA_IN101001UV01", PRPAIN101001UV01.class);
	}

	public PRPAIN101001UV01 addNewPRPAIN101001UV01() {
		return addChild("PRPA_IN101001UV01", PRPAIN101001UV01.class);
	}

	public void setPRPAIN101001UV01(PRPAIN101001UV01 val) {
		setChild("PRPA_IN101001UV01", val);
	}

	/** The PRPA_IN101001UV01 element. */
	public static class PRPAIN101001UV01 extends XmlNode {
		static final String[] ORDER = { "realmCode", "typeId", "templateId", "id", "creationTime", "versionCode", "interactionId", "processingCode", "processingModeCode", "acceptAckCode", "receiver", "controlActProcess" };

		protected String[] order() {
			return ORDER;
		}

		public II getId() {
			return child("id", II.class);
		}

		public II addNewId() {
			return addChild("id", II.class);
		}

		public TS getCreationTime() {
			return child("creationTime", TS.class);
		}

		public TS addNewCreationTime() {
			return addChild("creationTime", TS.class);
		}

		public CS addNewVersionCode() {
			return addChild("versionCode", CS.class);
		}

		public II addNewInteractionId() {
			return addChild("interactionId", II.class);
		}

		public CS getProcessingCode() {
			return child("processingCode", CS.class);
		}

		public CS addNewProcessingCode() {
			return addChild("processingCode", CS.class);
		}

		public CS getProcessingModeCode() {
			return child("processingModeCode", CS.class);
		}

		public CS addNewProcessingModeCode() {
			return addChild("processingModeCode", CS.class);
		}

		public CS getAcceptAckCode() {
			return child("acceptAckCode", CS.class);
		}

		public CS addNewAcceptAckCode() {
			return addChild("acceptAckCode", CS.class);
		}

		public int sizeOfReceiverArray() {
			return count("receiver");
		}

		public MCCIMT000100UV01Receiver addNewReceiver() {
			return addChild("receiver", MCCIMT000100UV01Receiver.class);
		}

		public PRPAIN101001UV01MFMIMT700701ControlActProcess getControlActProcess() {
			return child("controlActProcess", PRPAIN101001UV01MFMIMT700701ControlActProcess.class);
		}

		public PRPAIN101001UV01MFMIMT700701ControlActProcess addNewControlActProcess() {
			return addChild("controlActProcess", PRPAIN101001UV01MFMIMT700701ControlActProcess.class);
		}

		public void setControlActProcess(PRPAIN101001UV01MFMIMT700701ControlActProcess val) {
			setChild("controlActProcess", val);
		}

		public void setITSVersion(String val) {
			setAttr("ITSVersion", val);
		}
	}

	/** Parses a document, or makes an empty one, held in an XMLBeans store. */
	public static final class Factory {
		private Factory() {
		}

		public static PRPAIN101001UV01Document newInstance() {
			return wrap(newDocument(), PRPAIN101001UV01Document.class);
		}

		public static PRPAIN101001UV01Document parse(File in) throws XmlException, IOException {
			return wrap(parseFile(in), PRPAIN101001UV01Document.class);
		}

		public static PRPAIN101001UV01Document parse(String in) throws XmlException {
			return wrap(parseString(in), PRPAIN101001UV01Document.class);
		}

		public static PRPAIN101001UV01Document parse(InputStream in) throws XmlException, IOException {
			return wrap(parseStream(in), PRPAIN101001UV01Document.class);
		}
	}
}
