package zenvizo.port.dmp;
import com.dmp.iheprofiles.hl7v3.NE2009.GDPPortType;
import com.dmp.iheprofiles.hl7v3.NE2009.MCCIMT000300UV01Acknowledgement;
import com.dmp.iheprofiles.hl7v3.NE2009.MCCIMT000300UV01AcknowledgementDetail;
import com.dmp.iheprofiles.hl7v3.NE2009.PRPAIN201308UV02;
import com.dmp.iheprofiles.hl7v3.NE2009.PRPAIN201311UV02;
import com.dmp.iheprofiles.hl7v3.NE2009.PRPAIN201311UV02ResponseType;
import com.dmp.iheprofiles.hl7v3.NE2009.PRPAIN201313UV02;
import com.dmp.kit_editeur.examples.patients.source.ActionTypeEnum;
import com.dmp.kit_editeur.examples.patients.source.OtpChannelTypeEnum;
import com.dmp.kit_editeur.examples.patients.source.PatientAccessResponse;
import com.dmp.kit_editeur.examples.patients.source.PatientSpecificEndPoint;
import zenvizo.license.LicenseException;
import zenvizo.process.FaultException;
import zenvizo.util.Base64Coder;
import zenvizo.util.ClassVersion;
import zenvizo.util.MethodParameterNames;
import zenvizo.util.MethodReturnName;
import zenvizo.util.StringUtility;
import zenvizo.util.Utility;

import org.apache.commons.validator.EmailValidator;

/**
 * Each date pairs with the reason at the same index, so both arrays must grow together.
 */
@ClassVersion(date={"21/12/2011","24/05/2012","25/10/2012",
		"24/04/2014","08/11/2016","13/04/2017",
		"28/08/2017","20/09/2017","15/01/2018",
		"26/09/2018","19/03/2019","17/05/2019",
		"25/07/2019","30/10/2019","27/11/2019",
		"11/02/2020","01/10/2020","13/10/2020",
		"02/11/2020","02/12/2020","09/12/2020",
		"17/12/2020","12/08/2021"},
	reason={"first release",
		"webAccessCreate + webAccessReset "
			+ "set PatientAccessBean.pdf (base64 string)",
		"checkIns",
		"The cda files weren't deleted on Windows "
			+ "as a FileInputStream wasn't closed",	
		"For SaaS mode, where several clients use the sane process, "
			+ "the lpsId must be provided in the configuration file to be used "
			+ "instead installationSN to compute the OID",
		"dmpRead + errors are logged in debug + webAccessRest with email/sms "
			+ "+ status / code are stored in cause exception",
		"Added checkIdentity to compare the DMP identity with the CDA one",
		"Added checkCachedIdentity",
		"checkIdentity with handleNames flag",
		"PropertiesSetter extends AbstractPort",
		"checkRegistryResponse() : erreur enrichie",
        "cdaProvideAndRegisterDocumentSet() displays CDA on error",
        "bug fixed webAccessReset() with email and sms",
        "read submitter from CDA if sub is null + cdaProvide...() without submitter parameter",
        "getTraitsStrictsFromTestAutorisation()",
        "idNatStructure and lpsId are read from certificate (OU) if empty",
        "add response.getRequestId in exception in checkRegistryResponse()",
        "setProperties() throws IOException if no cert found",
        "vihfAsString + lastRequest + responseAsString + lastCdaSent "
            + "+ identifiers + getRetour",
		"improve error handle when uuid not found in cdaProvideAndReplaceDocument",
		"dmpTestAutorisation from CDA uses 'standard' submitter if no idNatUtilisateur found",
		"handle config error for RetourDmp",
		"csvLog"
		}
	)
public class DmpPort extends PropertiesSetter {

	// When false, each operation runs its checks and logging up to the server call, then returns
	// null (or nothing) without contacting the DMP.
	boolean useDmp = true;
	Submitter submitter;
	GDPPortType patientProvider;
	PatientSpecificEndPoint specificProvider;
	int sequenceNumber;
	TransfSubmitter transfSubmitter = new TransfSubmitter();
	boolean disabledPdfCreationOnCreateWebAccess;
	// Holds the outcome of the last command: "DMP Created", the server status string, a validation
	// message or "No response from server".
	String status; // status of last command
	private String currentTransactionName;
	
	@MethodParameterNames("submitter dmp otpChannel")
	@MethodReturnName("demographicData")
	public PRPAIN201313UV02 dmpCreate(Submitter sub, Dmp dmp)
			throws Exception {
		// Called before the try block, so anything init() throws skips the error logging below.
		init();
		try {
			checkLicense(2);
			this.normalizeSubmitter(sub);
			// Without a submitter, one is built from the patient of the DMP. Otherwise
			// transfSubmitter is given both the submitter and the patient.
			if (sub == null) {
				sub = (Submitter) transfSubmitter.transform(
						dmp.getPatient(), new Submitter());
			}
			else {
				transfSubmitter.transform(sub,
						dmp.getPatient());
			}
			this.submitter = sub;
			this.currentTransactionName = "TD1.1";
			this.logDebug("dmpCreate submitter:\n"+ this.submitter);
			// The INS is passed through the port and the port's value is written back, so the
			// patient record carries the same INS the port uses from here on.
			this.setPatientINS(dmp.getPatient().getAdministrative()
					.getSubjectId());
			dmp.getPatient().getAdministrative()
					.setSubjectId(this.getPatientINS());
			try {
				// A failed patient check is rethrown as "dmp-create-patient" with the check's
				// exception as cause, before any web service is initialized.
				dmp.getPatient().check();
			}
			catch(Exception x) {
				FaultException fx = new FaultException("dmp-create-patient",
						this.sequenceNumber, this.getPatientINS());
				fx.initCause(x);
				throw fx;
			}
			this.currentTransactionName = "TD1.1";
			this.initialize("patients");
			PRPAIN201311UV02 hl7creationMessage = Demographics
					.createHl7V3MessageCreate(dmp, this);
			this.logDebug("createDMP request " + this.patientProvider + "\n"
					+ Utilities.jaxb2String(hl7creationMessage));
			// The request has already been built and logged at this point, so disabling the DMP
			// still exercises message creation.
			if (! this.useDmp) return null;
			PRPAIN201311UV02ResponseType response = this.patientProvider
					.patientAddPRPAIN201311UV02(hl7creationMessage);
			if (response == null) {
				String msg = "No response from server";
				this.status = msg;
				FaultException fx = new FaultException("dmp-create",
						this.sequenceNumber, this.getPatientINS() + " : "
								+ msg);
				this.logDebug("Erreur create DMP " + msg);
				throw fx;
			}
			this.logDebug("createDMP response\n"
					+ Utilities.jaxb2String(response.getPRPAIN201312UV02())
					+ "\n"
					+ Utilities.jaxb2String(response.getPRPAIN201313UV02()));
			// A missing PRPAIN201312UV02 means the creation was refused. The code and text are
			// taken from the first detail of the first acknowledgement in PRPAIN201313UV02.
			if (response.getPRPAIN201312UV02() == null) {
				this.logDebug("Creation en \u00e9chec");
				// erreur metier
				String errCode = ((MCCIMT000300UV01AcknowledgementDetail) ((MCCIMT000300UV01Acknowledgement) response
						.getPRPAIN201313UV02().getAcknowledgement().get(0))
						.getAcknowledgementDetail().get(0)).getCode().getCode();
				String errMsg = ((MCCIMT000300UV01AcknowledgementDetail) ((MCCIMT000300UV01Acknowledgement) response
						.getPRPAIN201313UV02().getAcknowledgement().get(0))
						.getAcknowledgementDetail().get(0)).getText().getContent();
				// Stored as "code / text", for example "E123 / message".
				this.status = errCode + " / " + errMsg;
				FaultException fx = new FaultException("dmp-create-error",
						this.sequenceNumber, this.getPatientINS() + " : "
								+ errCode + " : " + errMsg);
				fx.initCause(new RuntimeException(errCode + " / " + errMsg));
				throw fx;
			}
			this.status = "DMP Created";
			return response.getPRPAIN201313UV02();
		} catch (LicenseException e) {
			this.logDebug("DMP error in dmpCreate : " + e.getMessage());
			throw e;
		} catch (Throwable e) {
			this.logDebug("DMP error in dmpCreate", e);
			throw e;
		}
	}

	@MethodParameterNames("submitter patientIns otpEmail otpSms")
	@MethodReturnName("patientFormFilePath")
	public PatientAccessBean webAccessCreate(Submitter sub, String ins, String email,
			String sms) throws Exception {
		this.init();
		try {
			this.checkLicense(2);
			this.checkIns(ins);
			this.submitter = sub;
			this.currentTransactionName = "TD1.5a";
			this.logDebug("webAccessCreate submitter:\n"+ this.submitter);
			PatientAccessResponse response = null;
			if (! this.useDmp) return null;
			this.setPatientINS(ins);
			PatientAccessBean pab = null;
			boolean addSms = false;
			try {
				this.initialize("patientsSpecific");
				boolean didit = false;
				// mail
				if (!StringUtility.isEmpty(email)
						&& !EmailValidator.getInstance().isValid(email)) {
					this.status = "invalid email address";
					this.logDebug("Erreur create webaccess " + this.status);
					throw new FaultException("dmp-bad-email",
							this.sequenceNumber, this.status);
				}
				if (!StringUtility.isEmpty(sms)
						&& !Utility.checkMobilePhoneNumber(sms)) {
					this.status = "invalid sms number";
					this.logDebug("Erreur create webaccess " + this.status);
					throw new FaultException("dmp-bad-sms",
							this.sequenceNumber, this.status);
				}
				if (!StringUtility.isEmpty(email)) {
					response = this.specificProvider.createPatientAccess(
							OtpChannelTypeEnum.EMAIL, email);
					didit = true;
				}
				// Access can be created on one channel only, so with both present the SMS channel
				// is added through updateOTP once the access exists.
				if (!StringUtility.isEmpty(sms)) {
					if (!didit) {
						response = this.specificProvider.createPatientAccess(
							OtpChannelTypeEnum.SMS, sms);
					}
					else {
						addSms = true; // add OTP sms after 1rt createAccess()
					}
				}
			} catch (Exception e) {
				FaultException fx = new FaultException("dmp-server-error",
						this.sequenceNumber, ins + " : " + e);
				fx.initCause(e);
				throw fx;
			}
			// Also reached when both email and sms are empty, because no createPatientAccess call
			// was made.
			if (response == null) {
				this.logDebug("aucune r\u00e9ponse du serveur");
				String msg = "No response from server";
				this.status = msg;
				FaultException fx = new FaultException("dmp-create-web-access",
						this.sequenceNumber, ins + " : " + msg);
				throw fx;
			}
			String stat = response.getStatus();
			String rcontext = response.getContext();
			this.status = stat;
			this.logDebug("createPatientAccess status: " + stat);
			// Any status other than "DMPOk" (compared case-insensitively) is a business error. The
			// status and context become the cause.
			if (!stat.equalsIgnoreCase("DMPOk")) {
				if (this.debug) {
					this.logDebug("createPatientAcces en \u00e9chec");
					this.logDebug("context: " + response.getContext());
				}
				// erreur metier
				FaultException fx = new FaultException("dmp-create-access-error",
						this.sequenceNumber,
						ins + " : " + response.getContext());
				fx.initCause(new RuntimeException(stat + " / " + rcontext));
				throw fx;
			}
			if (this.debug) {
				this.logDebug("createPatientAcces r\u00e9ussie");
				this.logDebug("login: " + response.getLogin());
				// The password is never logged, even in debug mode.
				this.logDebug("pass: ******");
			}
			pab = new PatientAccessBean();
			pab.setIns(ins);
			pab.setLogin(response.getLogin());
			pab.setPassword(response.getPassword());

			// A second call (dmpView) reads the DMP identity shown on the access bean and in the
			// PDF.
			PRPAIN201308UV02 result = this.dmpView(sub, ins);

			pab.setIdentity(this.getIdentity(result));

			// A PDF failure is only logged. The bean is still returned, with no pdf set.
			if (!this.disabledPdfCreationOnCreateWebAccess) {
				// pdf field is optional
				try {
					byte[] pdf = this.createAccessPdf(pab.getIns(), pab.getIdentity(),
							pab.getLogin(), pab.getPassword());
					pab.setPdf(new String(Base64Coder.encode(pdf)));
				} catch (Exception e) {
					this.logDebug(
							"error while creating web access PDF for ins "
									+ pab.getIns() + " : ", e);
				}
			}

			// A failure to add the SMS channel does not fail the call. The access already exists,
			// so the error is reported through otpWarning instead.
			if (addSms) {
				try {
					this.updateOTP(sub, ActionTypeEnum.AJOUT, OtpChannelTypeEnum.SMS, ins, sms);
				}
				catch(Exception e) {
					if (this.debug)
						this.logDebug("ajout 2eme canal OTP (sms) en \u00e9chec : " + e.toString());
					pab.setOtpWarning("Erreur ajout canal OTP sms pour " + sms + " : " + e.toString());
				}
			}
			
			return pab;
		}  catch (LicenseException e) {
			this.logDebug("DMP error in webAccessCreate for ins=" + ins + " : "
					+ e.getMessage());
			throw e;
		} catch (Throwable e) {
			this.logDebug("DMP error in webAccessCreate for ins=" + ins, e);
			throw e;
		}
	}
	

	@MethodParameterNames("submitter patientIns otpChannel")
	public void webAccessAddOTP(Submitter sub, String ins, String val)
			throws Exception {
		this.init();
		this.submitter = sub;
		OtpChannelTypeEnum chan = null;
		// The channel is guessed from the value: an '@' after the first character means EMAIL.
		// Anything else, including a value starting with '@', is treated as SMS.
		if (val.indexOf('@') > 0) {
			chan = OtpChannelTypeEnum.EMAIL;
		}
		else {
			chan = OtpChannelTypeEnum.SMS;
		}
		this.updateOTP(sub, ActionTypeEnum.AJOUT, chan, ins, val);
	}

	@MethodParameterNames("submitter patientIns otpChannel")
	public void webAccessUpdateOTP(Submitter sub, String ins, String val)
			throws Exception {
		this.init();
		this.submitter = sub;
		OtpChannelTypeEnum chan = null;
		if (val.indexOf('@') > 0) {
			chan = OtpChannelTypeEnum.EMAIL;
		}
		else {
			chan = OtpChannelTypeEnum.SMS;
		}
		this.updateOTP(sub, ActionTypeEnum.MODIFICATION, chan, ins, val);
	}

	@MethodParameterNames("submitter patientIns")
	public void webAccessDeleteEmailOTP(Submitter sub, String ins)
			throws Exception {
		this.init();
		this.updateOTP(sub, ActionTypeEnum.SUPPRESSION, OtpChannelTypeEnum.EMAIL, ins,
				null);
	}
	
	@MethodParameterNames("submitter patientIns")
	public void webAccessDeleteSmsOTP(Submitter sub, String ins)
			throws Exception {
		this.updateOTP(sub, ActionTypeEnum.SUPPRESSION, OtpChannelTypeEnum.SMS, ins,
				null);
	}

	
	@MethodParameterNames("submitter patientIns email")
	public void webAccessAddEmailOTP(Submitter sub, String ins, String email)
			throws Exception {
		this.init();
		this.updateOTP(sub, ActionTypeEnum.AJOUT, OtpChannelTypeEnum.EMAIL, ins, email);
	}

	@MethodParameterNames("submitter patientIns sms")
	public void webAccessAddSmsOTP(Submitter sub, String ins, String sms)
			throws Exception {
		this.updateOTP(sub, ActionTypeEnum.AJOUT, OtpChannelTypeEnum.SMS, ins, sms);
	}

	@MethodParameterNames("submitter patientIns email")
	public void webAccessModifyEmailOTP(Submitter sub, String ins, String email)
			throws Exception {
		this.init();
		this.updateOTP(sub, ActionTypeEnum.MODIFICATION, OtpChannelTypeEnum.EMAIL, ins, email);
	}

	@MethodParameterNames("submitter patientIns sms")
	public void webAccessModifySmsOTP(Submitter sub, String ins, String sms)
			throws Exception {
		this.updateOTP(sub, ActionTypeEnum.MODIFICATION, OtpChannelTypeEnum.SMS, ins, sms);
	}

	
	// Shared body of all OTP channel operations. For SUPPRESSION, val is null. A non-"DMPOk"
	// status is thrown as "dmp-update-OTP" with the server context. Unlike the access methods,
	// this does not update status.
	private void updateOTP(Submitter sub, ActionTypeEnum act, OtpChannelTypeEnum chan, String ins, String val)
			throws Exception {
		try {
			this.checkLicense(2);
			this.checkIns(ins);
			this.submitter = sub;
			this.currentTransactionName = "TD1.5b";
			this.logDebug("updateOTP submitter:\n"+ this.submitter);
			// Fully qualified, so the name cannot clash with other WebServiceResponse types.
			com.dmp.kit_editeur.examples.patients.source.WebServiceResponse response = null;
			if (! this.useDmp) return;
			this.setPatientINS(ins);
			try {
				this.initialize("patientsSpecific");
				response = this.specificProvider.patientOTPUpdate(chan, val,
						act);
			} catch (Exception e) {
				FaultException fx = new FaultException("dmp-server-error",
						this.sequenceNumber, ins + " : " + e);
				fx.initCause(e);
				throw fx;
			}
			if (response == null) {
				this.logDebug("aucune r\u00e9ponse du serveur");
				String msg = "No response from server";
				FaultException fx = new FaultException("dmp-update-OTP",
						this.sequenceNumber, ins + " : " + msg);
				throw fx;
			}
			String stat = response.getStatus();
			this.logDebug("updatePatientOTP status: " + stat);
			if (!stat.equalsIgnoreCase("DMPOk")) {
				if (this.debug) {
					this.logDebug("updatePatientOTP en \u00e9chec");
					this.logDebug("context: " + response.getContext());
				}
				FaultException fx = new FaultException("dmp-update-OTP",
						this.sequenceNumber,
						ins + " : " + response.getContext());
				throw fx;
			}
			if (this.debug) {
				this.logDebug("updatePatientOTP r\u00e9ussie");
				this.logDebug("context: " + response.getContext());
			}
			return;
		} catch (LicenseException e) {
			this.logDebug("DMP error in updateOTP for ins=" + ins + " : "
					+ e.getMessage());
			throw e;
		} catch (Throwable e) {
			this.logDebug("DMP error in updateOTP for ins=" + ins, e);
			throw e;
		}
	}

	@MethodParameterNames("submitter patientIns")
	@MethodReturnName("patientFormFilePath")
	public PatientAccessBean webAccessReset(Submitter sub, String ins)
			throws Exception {
		this.init();
		try {
			this.checkLicense(2);
			this.checkIns(ins);
			this.submitter = sub;
			this.currentTransactionName = "TD1.5d";
			this.logDebug("webAccessReset submitter:\n"+ this.submitter);
			PatientAccessResponse response = null;
			if (! this.useDmp) return null;
			this.setPatientINS(ins);
			PatientAccessBean pab = null;
			try {
				this.initialize("patientsSpecific");
				// The patient is not passed here. The call relies on the INS set just above and on
				// initialize("patientsSpecific").
				response = this.specificProvider.updatePatientAccess();
			} catch (Exception e) {
				FaultException fx = new FaultException("dmp-server-error",
						this.sequenceNumber, ins + " : " + e);
				fx.initCause(e);
				throw fx;
			}
			if (response == null) {
				this.logDebug("aucune r\u00e9ponse du serveur");
				String msg = "No response from server";
				this.status = msg;
				FaultException fx = new FaultException("dmp-reset-web-access",
						this.sequenceNumber, ins + " : " + msg);
				this.logDebug("resetPatientAcces : no answer from server");
				throw fx;
			}
			String stat = response.getStatus();
			this.status = stat;
			this.logDebug("resetPatientAccess status: " + stat);
			if (!stat.equalsIgnoreCase("DMPOk")) {
				if (this.debug) {
					this.logDebug("resetPatientAcces en \u00e9chec");
					this.logDebug("context: " + response.getContext());
				}
				// erreur metier
				FaultException fx = new FaultException("dmp-reset-web-access",
						this.sequenceNumber,
						ins + " : " + response.getContext());
				fx.initCause(new RuntimeException(response.getStatus() + " / "
						+ response.getContext()));
				throw fx;
			}
			if (this.debug) {
				this.logDebug("resetPatientAcces r\u00e9ussie");
				this.logDebug("login: " + response.getLogin());
				this.logDebug("pass: ******");
			}
			pab = new PatientAccessBean();
			pab.setIns(ins);
			pab.setLogin(response.getLogin());
			pab.setPassword(response.getPassword());

			// Resetting gives new credentials, so the identity is read again to print them with
			// the current patient name.
			PRPAIN201308UV02 result = this.dmpView(sub, ins);

			pab.setIdentity(this.getIdentity(result));

			// The same flag as in creation controls the PDF here. A failure is only logged.
			if (!this.disabledPdfCreationOnCreateWebAccess) {
				// pdf field is optional
				try {
					byte[] pdf = this.createAccessPdf(pab.getIns(), pab.getIdentity(),
							pab.getLogin(), pab.getPassword());
					pab.setPdf(new String(Base64Coder.encode(pdf)));
				} catch (Exception e) {
					this.logDebug("error while reseting web access PDF for ins "
									+ pab.getIns() + " : ", e);
				}
			}
			return pab;
		}  catch (LicenseException e) {
			this.logDebug("DMP error in webAccessReset for ins=" + ins + " : "
					+ e.getMessage());
			throw e;
		} catch (Throwable e) {
			this.logDebug("DMP error in webAccessReset for ins=" + ins, e);
			throw e;
		}
	}
}
