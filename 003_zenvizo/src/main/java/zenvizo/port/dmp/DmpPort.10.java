package zenvizo.port.dmp;
import com.dmp.iheprofiles.xdsb.ProvideAndRegisterDocumentSetRequestType;

import hl7OrgV3.ClinicalDocumentDocument1;

import java.io.File;
import java.io.FileOutputStream;

import zenvizo.convert.XMLJava;
import zenvizo.port.dmp.bean.Patient;
import zenvizo.port.dmp.bean.RequeteDmp;
import zenvizo.record.DomMappedRecordImpl;
import zenvizo.record.cci.DataEngine;
import zenvizo.record.cci.DomMappedRecord;
import zenvizo.transform.Transformer;
import zenvizo.util.ClassVersion;
import zenvizo.util.FileContent;
import zenvizo.util.JsonUtil;
import zenvizo.util.MethodInvisible;
import zenvizo.util.StringUtility;

@ClassVersion(
    date =
    {
        "21/12/2011", "24/05/2012", "25/10/2012", "24/04/2014", "08/11/2016", "13/04/2017",
        "28/08/2017", "20/09/2017", "15/01/2018", "26/09/2018", "19/03/2019", "17/05/2019",
        "25/07/2019", "30/10/2019", "27/11/2019", "11/02/2020", "01/10/2020", "13/10/2020",
        "02/11/2020", "02/12/2020", "09/12/2020", "17/12/2020", "12/08/2021"
    },
    reason =
    {
        "first release",
        "webAccessCreate + webAccessReset set PatientAccessBean.pdf (base64 string)",
        "checkIns",
        "The cda files weren't deleted on Windows as a FileInputStream wasn't closed",
        "For SaaS mode, where several clients use the sane process, the lpsId must be provided in the configuration file to be used instead installationSN to compute the OID",
        "dmpRead + errors are logged in debug + webAccessRest with email/sms + status / code are stored in cause exception",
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
        "vihfAsString + lastRequest + responseAsString + lastCdaSent + identifiers + getRetour",
        "improve error handle when uuid not found in cdaProvideAndReplaceDocument", 
        "dmpTestAutorisation from CDA uses 'standard' submitter if no idNatUtilisateur found",
        "handle config error for RetourDmp",
        "csvLog"
    }
)
public class DmpPort extends PropertiesSetter
{
	Submitter
	    submitter;

	private boolean
	    internalDebug;

	@MethodInvisible("true")
	static public void main(String[] args)
	    throws Exception
	{
		// Without arguments, only the installation serial number is printed
		if (args.length == 0)
		{
			DmpPort port = new DmpPort();

			System.err.println(port.computeInstallSN());

			return;
		}

		String
		    service = null,
		    propFile = null;

		File
		    cdaFile = null,
		    hprFile = null,
		    pdfFile = null;

		ClinicalDocumentDocument1
		    cda = null;

		String
		    mask = "",
		    uid = null,
		    docid = null,
		    ins = null,
		    identity = null,
		    login = null,
		    password = null;

		Submitter
		    submitter = null;

		RequeteDmp
		    requeteDmp = null;

		boolean
		    traced = false,
		    validateCda = true,
		    quiet = false,
		    full = false,
		    json = false;

		String
		    typeCode = null;

		boolean
		    lpsId = false;

		// A single argument is taken as a CDA file path and the service defaults to formatcda, so
		// "DmpPort file.xml" just pretty-prints the document.
		if (args.length == 1)
		{
			cdaFile = new File(StringUtility.parseSystemProperty(args[0]));
			service = "formatcda";
		}
		else
			for (int i = 0; i < args.length; i++)
			{
				// Each option that takes a value requires a following argument; when it is the
				// last argument the option falls through the chain and is silently ignored, and
				// unknown options are skipped too.
				if ("-s".equals(args[i]) && i < args.length - 1)
					service = args[++i];
				else
					if ("-prop".equals(args[i]) && i < args.length - 1)
						propFile = args[++i];
					else
						if ("-cda".equals(args[i]) && i < args.length - 1)
							cdaFile = new File(StringUtility.parseSystemProperty(args[++i]));
						else
							if ("-hpr".equals(args[i]) && i < args.length - 1)
								hprFile = new File(StringUtility.parseSystemProperty(args[++i]));
							else
								if ("-pdf".equals(args[i]) && i < args.length - 1)
									pdfFile = new File(StringUtility.parseSystemProperty(args[++i]));
								else
									if ("-ins".equals(args[i]) && i < args.length - 1)
										ins = args[++i];
									else
										if ("-mask".equals(args[i]) && i < args.length - 1)
											mask = args[++i];
										else
											if ("-uid".equals(args[i]) && i < args.length - 1)
												uid = args[++i];
											else
												if ("-docid".equals(args[i]) && i < args.length - 1)
													docid = args[++i];
												else
													if ("-identity".equals(args[i]) && i < args.length - 1)
														identity = args[++i];
													else
														if ("-login".equals(args[i]) && i < args.length - 1)
															login = args[++i];
														else
															if ("-password".equals(args[i]) && i < args.length - 1)
																password = args[++i];
															else
																if ("-validate".equals(args[i]) && i < args.length - 1)
																	validateCda = "true".equals(args[++i]);
																else
																	if ("-req".equals(args[i]) && i < args.length - 1)
																	{
																		String
																		    content = FileContent.getContentAsString(StringUtility.parseSystemProperty(args[++i]));

																		// The -json flag is only seen if it comes before
																		// -req on the command line, because the request file
																		// is parsed as soon as -req is read; otherwise it is
																		// read as XML.
																		if (json)
																			requeteDmp = (RequeteDmp)JsonUtil.parse(content, "zenvizo.port.dmp.bean.RequeteDmp");
																		else
																			requeteDmp = (RequeteDmp)new XMLJava().convert(content, new RequeteDmp());
																	}
																	else
																		if ("-debug".equals(args[i]))
																			traced = true;
																		else
																			if ("-q".equals(args[i]))
																				quiet = true;
																			else
																				if ("-full".equals(args[i]))
																					full = true;
																				else
																					if ("-json".equals(args[i]))
																						json = true;
																					else
																						if ("-id".equals(args[i]))
																							lpsId = true;
																						else
																							if ("-typeCode".equals(args[i]) && i < args.length - 1)
																								typeCode = args[++i];
			}

		// The quiet flag is copied into a final local so the anonymous subclass below can read it.
		final boolean
		    chut = quiet;

		// Anonymous subclass that sends both debug channels to stderr with distinct prefixes, and
		// prints nothing at all when -q was given.
		DmpPort
		    port = new DmpPort()
		    {
			    @Override
			    protected void logDebug(String msg, Throwable t)
			    {
				    if (chut)
					    return;

				    System.err.println("-> " + msg);

				    if (t != null)
					    t.printStackTrace();
			    }

			    @Override
			    public void printDebug(String msg, Throwable t)
			    {
				    if (chut)
					    return;

				    System.err.println("=> " + msg);

				    if (t != null)
					    t.printStackTrace();
			    }
		    };

		port.setInProcess(false);

		// The raw -prop value is kept for the -id report, before it is rewritten into a file name.
		String
		    etab = propFile;

		if (!StringUtility.isEmpty(propFile))
		{
			File
			    f = new File(StringUtility.parseSystemProperty(propFile));

			// A relative name that is not an existing file is expanded to the conventional
			// location, e.g. "-prop foo" becomes ${zenvizo.base}/conf/DMP/dmpfoo.properties.
			if (!f.exists() && !f.isAbsolute())
			{
				if (!propFile.startsWith("dmp"))
					propFile = "dmp" + propFile;

				if (!propFile.endsWith(".properties"))
					propFile += ".properties";

				f = new File(StringUtility.parseSystemProperty("${zenvizo.base}${/}conf${/}DMP${/}" + propFile));
			}

			// When no properties file is found the port is still initialised, with whatever
			// defaults init() provides.
			if (f.exists())
			{
				port.setProperties(f.getAbsolutePath());

				port.setProperties();
			}
		}

		// Debug is set before init() so initialisation is traced, and again after it in case
		// init() resets the flag.
		port.setDebug(true);

		port.init();

		port.setDebug(true);
		port.internalDebug = true;

		// -id only reports the organisation identity read from the configuration, then exits
		// without touching any CDA.
		if (lpsId)
		{
			System.out.println(etab + " : " + port.getLpsId() + " : " + port.getNomOrganisation() + " - " + port.getOrgZip() + " " + port.getOrgVille());

			return;
		}

		// "-typeCode ?" lists every supported value; any other value is tested and the program
		// exits.
		if (typeCode != null)
		{
			if ("?".equals(typeCode))
				System.out.println(typeCode + " supported : " + DmpPort.listSupportedTypeCodeValues());
			else
				System.out.println(typeCode + " supported : " + DmpPort.isTypeCodeSupported(typeCode));

			return;
		}

		if (cdaFile != null)
		{
			cda = ClinicalDocumentDocument1.Factory.parse(cdaFile);

			System.err.println("parse CDA OK...");
		}

		if (cda != null)
		{
			// An INS given with -ins takes precedence over the one found in the CDA.
			if (ins == null)
				ins = port.getInsFromCda(cda);

			submitter = port.getSubmitterFromCda(cda);
		}
		else
		{
			// Without a CDA a fixed device submitter is used for the web service calls; the
			// sendhpr/checkhpr branch may replace it with one read from the HPR file.
			submitter = new Submitter();

			submitter.setIdNatUtilisateur("/ZENVIZO DMP 1");
			submitter.setPrenomUtilisateur("ZENVIZO DMP");
			submitter.setNomUtilisateur("ZENVIZO DMP");
			submitter.setCodeProfession("DISPOSITIF");
			submitter.setCodeSpecialite("DISPOSITIF");
		}

		/**
		 * *************************************************************************
		 * LE CHECK DU CDA
		 * **************************************************************************
		 */
		if ("checkcda".equalsIgnoreCase(service) && cda != null)
		{
			// checkcda always reads the INS from the CDA, ignoring -ins, so the printed value
			// reflects the document itself.
			ins = port.getInsFromCda(cda);

			System.err.println("INS from CDA=" + ins);

			Submitter
			    sub = port.getSubmitterFromCda(cda);

			System.err.println("submitter from CDA=\n" + sub);

			System.err.println("CDA-ERROR: " + port.getCdaError(cda));

			System.err.println("SCHEMATRON: " + port.getSchematronReport(cda));
		}
		else
			/**
			 * *************************************************************************
			 * LA FORMATION DU CDA
			 * **************************************************************************
			 */
			if ("formatcda".equalsIgnoreCase(service) && cda != null)
				System.out.println(Utilities.toXml(cda));
			else
				/**
				 * *************************************************************************
				 * L'ENVOI DU CDA
				 * **************************************************************************
				 */
				if ("sendcda".equalsIgnoreCase(service) && cda != null)
				{
					String
					    ret = null;

					// An empty -uid means a new document is registered; a given uid replaces the
					// existing document.
					if (StringUtility.isEmpty(uid))
						ret = port.cdaProvideAndRegisterDocument(cda, mask);
					else
						ret = port.cdaProvideAndReplaceDocument(cda, uid, mask);

					System.out.println("RET=" + ret);
				}
				else
					/**
					 * *************************************************************************
					 * LE CHECK DE L'HPR POUR L'ENVOI DU CDA
					 * **************************************************************************
					 */
					if (("sendhpr".equalsIgnoreCase(service) || "checkhpr".equalsIgnoreCase(service)) && hprFile != null)
					{
						// The CDA is rebuilt from the HPR message here, so any -cda file is
						// discarded in this branch.
						cda = ClinicalDocumentDocument1.Factory.newInstance();

						DataEngine
						    engine = null;

						try
						{
							// The data engine is loaded by reflection through a static create()
							// method; if that class is not on the classpath the stack trace is
							// printed and the program ends.
							engine = (DataEngine)Class.forName("zenvizo.biomed.BiomedDataEngine").getDeclaredMethod("create", (Class[])null).invoke((Class[])null, (Object[])null);

							System.err.println("Dataengine created : " + engine);
						}
						catch (Exception e)
						{
							e.printStackTrace();
							
							return;
						}

						DomMappedRecord
						    recm = (DomMappedRecord)engine.getMappedRecord("ORU", "HPRIM_22_DMP_MSG");

						String
						    content = new String(FileContent.getContent(hprFile));

						recm.parse(content);

						if (traced)
						{
							// Layout options only affect the traced XML dump of the parsed record.
							recm.getMetaData().put("indent", "true");
							recm.getMetaData().put("generate-all", "false");
							recm.getMetaData().put("tab", "2");

							System.err.println("RECORD HPR :");
							System.err.println((Object)((DomMappedRecordImpl)recm).toXml());
							System.err.println();
						}

						Submitter
						    sub = port.getSubmitterFromHpr(recm);

						// The HPR submitter is kept only when one is found; otherwise the
						// submitter built earlier stays.
						if (sub != null)
						{
							submitter = sub;

							System.err.println("SUBMITTER read from HPR=\n" + submitter);
						}

						// The record is prepared before the transformation fills the empty CDA
						// from it.
						prepareClinicalDocument(recm);

						Transformer
						    trans = engine.getTransformer("DMP/HprimOru2Cda");

						trans.transform(recm, cda);

						ins = (String)recm.getFirstValue("PAT01/P/NonUtilise");

						String
						    ipp = (String)recm.getFirstValue("PAT01/P/IdentifiantDuPatientAttribueParLeDemandeur/Ipp");

						System.err.println("INSC=" + ins);

						System.err.println("IPP=" + ipp);

						port.setValidateCda(validateCda);

						// Submitter and INS are set on the port before initialize("repository") so
						// the repository context is built with them.
						port.submitter = submitter;

						port.setPatientINS(ins);

						port.initialize("repository");

						// checkhpr builds the request as sendhpr would but only prints the CDA
						// before and after and the submission request, without sending anything.
						if ("checkhpr".equalsIgnoreCase(service))
						{
							System.err.println("CDA AVANT=\n" + Utilities.toXml(cda));

							if (StringUtility.isEmpty(uid))
							{
								ProvideAndRegisterDocumentSetRequestType
								    request = RequestFactory.createRegisterDocumentSetRequest(new ClinicalDocumentDocument1[]
									{
									    cda
									}, new String[]
									{
									    mask
									}, port, false);

								System.err.println("CDA APRES=\n" + Utilities.toXml(cda));
								System.err.println();

								System.err.println("REQUEST=\n" + Utilities.jaxb2String(request.getSubmitObjectsRequest()));
							}
							else
							{
								ProvideAndRegisterDocumentSetRequestType
								    request = RequestFactory.createReplaceDocumentSetRequest(docid, uid, cda, mask, port);

								System.err.println("CDA APRES=\n" + Utilities.toXml(cda));
								System.err.println();

								System.err.println("REQUEST=\n" + Utilities.jaxb2String(request.getSubmitObjectsRequest()));
							}
						}
						else
						{
							String
							    ret;

							if (StringUtility.isEmpty(uid))
								ret = port.cdaProvideAndRegisterDocument(submitter, cda, mask);
							else
								ret = port.cdaProvideAndReplaceDocument(submitter, docid, uid, cda, mask);

							System.out.println("DOC ID=" + ret + " status=" + port.getStatus());
						}
					}
					else
						/**
						 * ***********************************************************************
						 * RECUPERATION UUID DU CDA, CDA OU INS / DOCID (WS)
						 * ************************************************************************
						 */
						if ("uuid".equalsIgnoreCase(service))
						{
							String
							    ret;

							if (cda != null)
								ret = port.cdaQueryRegistry(cda);
							else
								ret = port.cdaQueryRegistry(submitter, ins, docid);

							System.out.println("RET UUID=" + ret);
						}
						else
							/**
							 * ***********************************************************************
							 * DEPUBLICATION DU CDA (WS)
							 * ************************************************************************
							 */
							if ("unpub".equalsIgnoreCase(service))
							{
								// Unpublish resolves the uid when missing: from the CDA if neither
								// uid nor docid is given, else from the registry by INS and docid.
								// With none of them the uid stays null.
								if (StringUtility.isEmpty(uid) && StringUtility.isEmpty(docid) && cda != null)
									uid = port.cdaQueryRegistry(cda);
								else
									if (StringUtility.isEmpty(uid) && !StringUtility.isEmpty(docid))
										uid = port.cdaQueryRegistry(submitter, ins, docid);

								port.cdaUnpublishDocument(submitter, ins, uid);

								String
								    ret = StringUtility.toAscii(port.getStatus());

								System.out.println("RET UNPUBLISH=" + ret);
							}
							else
								/**
								 * ***********************************************************************
								 * CHECK UNE AUTORISATION (WS)
								 * ************************************************************************
								 */
								if ("check".equalsIgnoreCase(service))
								{
									System.err.println("SUBMITTER=\n" + submitter);

									boolean
									    ret = port.dmpTestAutorisation(submitter, ins);

									TraitsStricts
									    ts = port.getTraitsStrictsFromTestAutorisation();

									System.out.println("RET CHECK=" + ret + " status=" + port.getStatus() + " TS=" + ts);
								}
								else
									/**
									 * ***********************************************************************
									 * VIEW PATIENT (WS)
									 * ************************************************************************
									 */
									if ("view".equalsIgnoreCase(service))
									{
										System.err.println("SUBMITTER=\n" + submitter);

										// The view result is expanded into a full patient identity
										// before being printed as JSON or XML.
										Patient
										    pat = IdentityChecker.getFullIdentity(port.dmpView(submitter, ins));

										if (json)
											System.out.println("RET status=" + port.getStatus() + " VIEW=\n" + pat.toJson());
										else
											System.out.println("RET status=" + port.getStatus() + " VIEW=\n" + pat.toXml());
									}
									else
										/**
										 * ***********************************************************************
										 * CRéATION PATIENT (WS)
										 * ************************************************************************
										 */
										if ("create".equalsIgnoreCase(service) && requeteDmp != null)
										{
											System.err.println("SUBMITTER=\n" + submitter);

											port.dmpCreate(submitter, requeteDmp);

											System.out.println("RET create status=" + port.getStatus());
										}
										else
											/**
											 * ***********************************************************************
											 * MISE A JOUR PATIENT (WS)
											 * ************************************************************************
											 */
											if ("update".equalsIgnoreCase(service) && requeteDmp != null)
											{
												System.err.println("SUBMITTER=\n" + submitter);

												port.dmpUpdate(submitter, requeteDmp);

												System.out.println("RET update status=" + port.getStatus());
											}
											else
												/**
												 * ***********************************************************************
												 * AJOUT D'UNE AUTORISATION PROFESSIONNELLE (WS)
												 * ************************************************************************
												 */
												if ("addauth".equalsIgnoreCase(service))
												{
													System.err.println("SUBMITTER=\n" + submitter);

													port.dmpAddAuthorization(submitter, ins);

													String
													    ret = StringUtility.toAscii(port.getStatus());

													System.out.println("RET ADD-AUTH=" + ret);
												}
												else
													/**
													 * ***********************************************************************
													 * RETRAIT D'UNE AUTORISATION PROFESSIONNELLE (WS)
													 * ************************************************************************
													 */
													if ("rmauth".equalsIgnoreCase(service))
													{
														System.err.println("SUBMITTER=\n" + submitter);

														port.dmpRemoveAuthorization(submitter, ins);

														String
														    ret = StringUtility.toAscii(port.getStatus());

														System.out.println("RET RM-AUTH=" + ret);
													}
													else
														/**
														 * ***********************************************************************
														 * CREATION DU PDF D'ACCES WEB
														 * ************************************************************************
														 */
														if ("pdf".equalsIgnoreCase(service))
														{
															// The PDF is written to the -pdf file; the stream is
															// closed only when the write succeeds.
															byte[]
															    buff = port.createAccessPdf(ins, identity, login, password);

															FileOutputStream
															    fos = new FileOutputStream(pdfFile);

															fos.write(buff);

															fos.flush();

															fos.close();

															System.err.println("pdf created...");
														}
	}

}
