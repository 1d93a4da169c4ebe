/*
 * Polls a remote source in a loop and moves each new file into a local directory. Subclasses
 * supply listing, download and deletion, by name or by TxFile. Each pass connects and lists the
 * remote entries. It keeps those that match a name filter and, when a control-file suffix is set,
 * whose control file is also listed. Each kept file is downloaded into the output directory, and
 * its remote copy and control file are deleted. The local file is then renamed to drop prefixes,
 * checked by content filters, its linked files are fetched, a local control file may be written,
 * and listeners are notified. run must call configure before initialize, and it stops at once if
 * initialization fails or the receiver is disabled.
 */
package zenvizo.hub;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;

import zenvizo.jms.gw.TxFile;
import zenvizo.util.ClassVersion;
import zenvizo.util.DateUtil;
import zenvizo.util.StringUtility;

@ClassVersion(date = {"18/10/2018", "05/12/2019", "08/10/2021"}, reason = {"bug fixed : si erreur get on ne sort plus de la boucle dir()", "subfolder", "supportsTxFile() + get(TxFile) + delete(TxFile)"})
public abstract class AbstractReceiver extends AbstractAgent {

	// When false, computeName and computeDestinationFile choose a numbered free name instead of
	// reusing an existing local file.
	boolean overwriteExisting;
	// Milliseconds parsed from inactivityTimeout in initialize; 0 disables the inactivity warning.
	long inactivityTimeoutTime;
	// Reset whenever a listing is non-empty or a warning is issued, so the warning repeats at most
	// once per timeout period.
	long lastActivityTime = System.currentTimeMillis();
	// Path under directory for downloads; may contain a %d[format] date tag expanded by
	// getOutputDirectory.
	String subfolder;

	// One poll's listing; an IOException here ends the whole pass.
	public abstract TxFile[] dir() throws IOException;
	
	// Name-based download, returning the local file; also used for every linked file, even when
	// supportsTxFile is true.
	public abstract File get(String fileName, File destDirectory) throws IOException;

	// Its result only decides whether a DELETE line is logged; also used for control and linked
	// files.
	public abstract boolean delete(String fileName) throws IOException;
	
	public abstract String getSource();	
	public abstract String getFullSource();

	// Called by run only when supportsTxFile returns true, so a subclass returning true must
	// override both this and delete(TxFile).
	public File get(TxFile txFile, File destDirectory) throws IOException {
		throw new UnsupportedOperationException("method must be implemented in superclass");
	}
	public boolean delete(TxFile txFile) throws IOException {
		throw new UnsupportedOperationException("method must be implemented in superclass");
	}
	// Selects which get/delete pair run uses for listed files.
	public boolean supportsTxFile() {
		return false;
	}

	// The control file of a remote file: same name with the ctrlFile extension, in the same list.
	protected TxFile getCtrlFile(TxFile f, TxFile[] list) {
		if (StringUtility.isEmpty(ctrlFile)) return null;
		String name = baseName(f.getName()) + ctrlFile;
		for (TxFile t : list) if (name.equals(t.getName())) return t;
		return null;
	}

	// A remote file is taken once its control file is listed; control files are never taken themselves.
	protected boolean isStable(TxFile f, TxFile[] list) {
		// Without a control-file suffix every listed file is taken immediately.
		if (StringUtility.isEmpty(ctrlFile)) return true;
		// A name ending with the suffix is never taken, and another file waits until a later poll
		// lists its control file.
		return !f.getName().endsWith(ctrlFile) && getCtrlFile(f, list) != null;
	}

	@Override
	public boolean initialize() {
		// Repeated calls return at once after a first success.
		if ( initialized ) return true;
		if (!super.initialize())
			return false;
		if (StringUtility.isEmpty(dirname)) {
			printDebug("ERROR : " + getSenderName() + " : directory is not defined - exiting", true);
			return false;
		}
		// The configured dirname is resolved with parseSystemProperty before use; a missing
		// directory is created with its parents.
		directory = new File(StringUtility.parseSystemProperty(dirname));
		if (!directory.exists()) {
			boolean b = directory.mkdirs();
			if (!b) {
				printDebug("ERROR : " + getSenderName() + " : can't create directory '" + dirname + "' - exiting", true);
				return false;
			}
		}
		// An unparseable duration makes initialize fail, so run exits without polling.
		if ( !StringUtility.isEmpty(inactivityTimeout)) {
			try {
				inactivityTimeoutTime = DateUtil.getDuration(inactivityTimeout);
			} catch(Exception e) {
				printDebug("ERROR : " + getSenderName() + " : inactivityTimeout not defined properly (" + inactivityTimeout  + ") - exiting", true);
				return false;
			}
		}
		initialized = true;
		return true;
	}

	@Override
	public void run() {
		configure();
		if (!initialize())
			return;
		if ( disabled ) {
			logtx.warn(getSenderName() + " is disabled - exiting");
			return;
		}
		printDebug(getSenderName() + ": processing " + getFullSource() + (once ? " once"
				: " every " + pollingTimeout + " ms."));
		logtx.info("starting " + getSenderName() + " from " + getFullSource() + " polled every " + pollingTimeout + " ms in " + directory);
		running = true;
		// Empty listings are logged only after a non-empty one or on the first pass: listings of
		// 3, 0, 0 log "3", then "0", then nothing.
		boolean displayEmpty = true;
		
		while (running) {
			if (isActive()) {
				logInactivity = false;
				try {
					// Connect and dir failures are reported and rethrown to the outer catch, which
					// disconnects and goes on to the sleep.
					try {
						connect();
					} catch (IOException ioe) {
						reportError("accès (connect) au serveur " + getSource(), ioe);
						throw ioe;
					}
					TxFile[] list;
					try {
						list = dir();
					} catch (IOException ioe) {
						reportError("accès (dir) au serveur " + getSource(), ioe);
						throw ioe;
					}
					if (list.length > 0 || displayEmpty) {
						String accord = "";
						if ( list.length > 1 )
							accord = "s";
						printDebug(getSenderName() + ": dir returns " + list.length + " element" + accord);
					}
					long now = System.currentTimeMillis();
					// With a 3600000 ms timeout and the last file seen at time T, the first empty
					// poll after T+3600000 warns and moves lastActivityTime to that poll.
					if (list.length > 0) {
						/* si la liste n'est pas vide, on réinitialise la date du dernier fichier vu. */
						lastActivityTime = now;
					} else
						if ( list.length == 0 && inactivityTimeoutTime > 0l && now - lastActivityTime > inactivityTimeoutTime) {
							reportWarning("inactivity timeout reached (" + inactivityTimeout + ")");
							lastActivityTime = now;
						}
					displayEmpty = list.length > 0;

					for (int i = 0; i < list.length; i++) {
						/* FILTRAGE */
						boolean match = false;
						// A name is accepted if any pattern finds a match anywhere in it; a null
						// pattern array accepts all names.
						if (patterns != null) {
							for (int j = 0; j < patterns.length; j++) {
								Matcher pm = patterns[j].matcher(list[i].getName());
								if (pm.find()) {
									if ( debug )
										System.err.println(getSenderName() + ": filter '" + patterns[j] + "' (" + j + ") match name '" + list[i].getName() + "' : OK");
									match = true;
									break;
								}
							}
						} else {
							printDebug(getSenderName() + ": no Filter defined for '" + list[i].getName() + "' (all files are accepted) : OK");
							match = true;
						}
						if (!match)
							printDebug(getSenderName() + ": file '" + list[i].getName() + "' didn't match any filter - ignored");
						/* GESTION */
						if (match && isStable(list[i], list)) {
							// Test mode only reports which files would be processed.
							if (!isTest()) {
								printDebug(getSenderName() + ": processing file " + list[i].getName());
								File f;
								try {
									if (!supportsTxFile()) {
										f = get(list[i].getName(), getOutputDirectory());
									} else {
										f = get(list[i], getOutputDirectory());
									}
									
								} catch (IOException e) {
									reportError("transfert du fichier " + list[i].getName() + " depuis le serveur " + getSource(), e);
									if (debug)
										printDebug(getSenderName() + ": IO ERROR " + getSource(), e);
									else
										printDebug(getSenderName() + ": IO ERROR " + getSource() + " : " + e.getMessage(), true);
									continue;
								}
								changeCharset(f);
								long size = f.length();
								boolean deleted = false;
								boolean deletedCtrl = false;
								// Delete failures are reported but processing of the downloaded
								// file continues.
								try {
									if (!supportsTxFile()) {
										deleted = delete(list[i].getName());
									} else {
										deleted = delete(list[i]);
									}
								} catch (IOException e) {
									reportError("suppression du fichier " + list[i].getName() + " sur le serveur " + getSource(), e);
									if (debug)
										printDebug(getSenderName() + ": IO ERROR " + getSource(), e);
									else
										printDebug(getSenderName() + ": IO ERROR " + getSource() + " : " + e.getMessage(), true);
								}
								// The control file is always deleted by name, even in TxFile mode.
								TxFile ctrl = getCtrlFile(list[i], list);
								if (ctrl != null) {
									try {
										deletedCtrl = delete(ctrl.getName());
									} catch (IOException e) {
										reportError("suppression du fichier de ctrl " + ctrl.getName() + " sur le serveur " + getSource(), e);
										if (debug)
											printDebug(getSenderName() + ": IO ERROR " + getSource(), e);
										else
											printDebug(getSenderName() + ": IO ERROR " + getSource() + " : " + e.getMessage(), true);
									}
								}
								// The client prefix is stripped, with collision numbering: prefix
								// "CLI_" turns "CLI_report.csv" into "report.csv", or
								// "report.1.csv" if that exists.
								if ( !StringUtility.isEmpty(clientPrefix) && f.getName().startsWith(clientPrefix)) {
									File dest = new File(f.getParentFile(), f.getName().substring(clientPrefix.length()));
									dest = computeName(dest);
									f.renameTo(dest);
									f = dest;
								}
								String dynamicFilePrefix = null;
								// The first regex match becomes dynamicFilePrefix, and the file
								// keeps only the text after the match: a match "A1_" on "A1_x.txt"
								// gives "x.txt".
								if ( regexPrefix != null ) {
									Matcher pm = regexPrefix.matcher(f.getName());
									if (pm.find()) {
										int start = pm.start(); 
										int end = pm.end();     
										dynamicFilePrefix = f.getName().substring(start, end);
										File dest = new File(f.getParentFile(), f.getName().substring(end));
										dest = computeName(dest);
										f.renameTo(dest);
										f = dest;
									}
								}
								
								/* CLASS-FILTER */
								if ( classFilter != null ) {
									boolean ok = false;
									for ( int ii=0; ii<classFilter.length; ii++ ) {
										try {
											String value = classFilter[ii].accepted(f);
											printDebug("classFilter (" + classFilter[ii].getClass().getName() + ") accept(" + f.getName() + ") returns [" + value + "]");
											if ( value != null ) {
												ok=true;
												break;
											}
										} catch(Exception e) {
											printDebug("error in classFilter[" + ii + "] (" + classFilter[ii].getClass().getName() + ") : " + e.toString(), true);
										}
									}
									if ( !ok ) {
										f.delete();
										printDebug(getSenderName() + ": file " + f + " deleted.");
										logtx.info("GET " + list[i].getName() + " (" + size + " bytes) from " + getSource() + " but file was dismissed (content didn't match any content-filter)");
										continue;
									}
								}
								logJdbc(getSource(), f.getName());
								logtx.info("GET " + list[i].getName() + " (" + size + " bytes) from " + getSource() + " wrote in " + f);
								if (deleted)
									logtx.info("DELETE " + list[i].getName() + " from " + getSource());
								if (ctrl != null && deletedCtrl)
									logtx.info("DELETE " + ctrl.getName() + " from " + getSource());
								// Linked names get dynamicFilePrefix and then clientPrefix, so
								// link "img.png" is fetched as "CLI_A1_img.png". After download,
								// both prefixes are cut off by length, giving back "img.png".
								if ( !StringUtility.isEmpty(fileExtractor) ) {
									String[] links = linkExtractor.getLinkedFiles(f);
									for ( int ii=0; links != null && ii<links.length; ii++ ) {
										String filename = links[ii];
										printDebug(getSenderName() + ": processing linked file "  + filename);
										if ( dynamicFilePrefix != null ) 
											filename = dynamicFilePrefix + filename;
										if ( !StringUtility.isEmpty(clientPrefix) ) 
											filename = clientPrefix + filename;
										if ( !links[ii].equals(filename) )
											printDebug(getSenderName() + ": finally, processing linked file "  + filename);
									
										File link;
										try {
											link = get(filename, getOutputDirectory());
										} catch (IOException e) {
											reportError("transfert du fichier " + filename + " lié au fichier " + list[i].getName() + " depuis le serveur " + getSource(), e);
											// A linked-file error is rethrown, ending the whole
											// pass for the remaining files.
											throw e;
										}
										printDebug(getSenderName() + ": linked file=" + link.getAbsolutePath());
										if ( !StringUtility.isEmpty(clientPrefix) ) {
											File dest = new File(getOutputDirectory(), link.getName().substring(clientPrefix.length()));
											link.renameTo(dest);
											link = dest;
										}
										if ( dynamicFilePrefix != null ) {
											File dest = new File(getOutputDirectory(), link.getName().substring(dynamicFilePrefix.length()));
											link.renameTo(dest);
											link = dest;
										}
										long sz = link.length();
										try {
											delete(filename);
										} catch (IOException e) {
											reportError("suppression du fichier " + filename + " lié au fichier " + list[i].getName() + " sur le serveur " + getSource(), e);
											throw e;
										}
										logtx.info("GET " + filename + " (" + sz + " bytes) linked file of '" + list[i].getName() + "' from " + getSource() + " wrote in " + link);
										logtx.info("DELETE " + filename + " linked file of '" + list[i].getName() + "' from " + getSource());
									}
								}
								// An empty local control file is created: with ".ctl",
								// "report.csv" gives "report.ctl". A name starting with its only
								// dot, such as ".data", keeps its whole name.
								if (!StringUtility.isEmpty(controlFile)) {
									String cf = f.getName();
									int dot = cf.lastIndexOf('.');
									if ( dot > 0 ) {
										cf = cf.substring(0,dot);
									}
									cf += controlFile;
									File ct = new File(getOutputDirectory(), cf);
									boolean b = ct.createNewFile();
									printDebug(getSenderName() + ": ctrl-file " + ct + " created : "  + b);
									logtx.info("CTRL-FILE created in " + ct);
								}
								// Each listener receives the final local file, after all renames.
								if ( messageProcessed != null ) {
									for (int ii=0; ii<messageProcessed.length; ii++) {
										messageProcessed[ii].messageProcessed(f);
										printDebug(getSenderName() + ": messageProcessed using " + messageProcessed[ii].getClass().getName());
										logtx.info(messageProcessed[ii].getClass().getName() + " messageProcessed " + f);
									}
								}
							} else {
								printDebug(getSenderName() + ": >>> file " + list[i].getName() + " should be processed <<<", true);
							}
						}
					}
					// Reached only when the pass had no exception; resetInError then follows.
					disconnect();
					resetInError();
				} catch (IOException e) {
					if (debug)
						printDebug(getSenderName() + ": IO ERROR " + getSource(), e);
					else
						printDebug(getSenderName() + ": IO ERROR " + getSource() + " : " + e.getMessage(), true);
					try {
						disconnect();
					} catch (Exception e1) {
					}
				} catch (Exception e) {
					printDebug(getSenderName() + ": ERROR " + getSource() + " : " + e.toString(), e, true);
					try {
						disconnect();
					} catch (Exception e1) {
					}
				}
			} else if (!logInactivity) {
				logInactivity = true;
				printDebug(getSenderName() + ": inactive in time-range '" + getActiveTimeRange() + "' - next active time : " + getNextActiveTime(), true);
			}
			// In once mode the loop ends after a single pass, active or not.
			if (isOnce())
				break;
			if (running)
				try {
					if ( verbose && !logInactivity )
						printDebug(getSenderName() + ": sleeping for " + pollingTimeout + " ms...");
					// An interrupted sleep is ignored; the loop continues while running is true.
					Thread.sleep(pollingTimeout);
				} catch (Exception e) {
				}
		}
		printDebug(getSenderName() + " " + getSource() + " stopped...", true);
	}
	
	/* 
      Le nom distant du fichier peut porter, apres son extension, un suffixe "+dossier" :
        ce dossier devient alors un sous-dossier du dossier cible et le suffixe est retire du nom.
     */
	protected File computeDestinationFile(File directory, String remoteName) {
		// A '+' after the last dot marks a subfolder: "data.csv+in" writes "data.csv" into
		// directory/in. A name with no dot after the '+' is needed for this.
		if ( verbose )
			printDebug("computeDestinationFile: directory=" + directory + " remoteName=" + remoteName);
		String subdir = null;
		int dot = remoteName.lastIndexOf('.');
		if ( dot > 0 ) {
			int plus = remoteName.indexOf('+', dot);
			if ( plus > 0 ) {
				subdir = remoteName.substring(plus+1);
				remoteName = remoteName.substring(0, plus);
			}
		}
		if ( subdir != null ) {	
			File d = new File(directory, subdir);
			// A subfolder resolving outside the directory, for example via "..", throws. If mkdirs
			// fails, the file goes to the base directory instead.
			if ( !isInside(directory, d) ) {
				throw new IllegalArgumentException("subfolder '" + subdir + "' is outside of directory " + directory);
			}
			boolean exists = d.exists();
			if ( !exists ) {
				exists = d.mkdirs();
			}
			if ( exists ) {
				directory = d;
			}
		}
		File dest = new File(directory, remoteName);
		if ( !isInside(directory, dest) ) {
			throw new IllegalArgumentException("file name '" + remoteName + "' is outside of directory " + directory);
		}
		if ( verbose )
			printDebug("  destination=" + dest);
		
		// Numbering inserts a counter before the extension: if "data.csv" exists, "data.1.csv",
		// "data.2.csv" and so on are tried until one is free.
		if ( !isOverwriteExisting() && dest.exists()) {
			// si le fichier destination existe déjà et qu'on n'a pas demandé d'écraser les fichiers existants...
			String n = dest.getName();
			String ext = "";
			dot = n.lastIndexOf('.');
			if ( dot > 0 )  {
				ext = n.substring(dot);
				n = n.substring(0, dot);
			}
			int count = 0;
			// on cherche le prochain nombre entier: tant que <nom>.<nb><ext> existe
			File f = null;
			
			do {
				count++;
				f = new File(directory, n + "." + count + ext);
			} while(f.exists());
			dest = f;
		}
		if ( verbose )
			printDebug("  finally destination file=" + dest);
		return dest;
	}
	
	/**
	 * calcul du sous-dossier défini dans une propriété.
	 * Peut contenir <code>tag %d[<i>format simpleDateFormat</i>]</code>, par exemple : yyyy/MM/dd
	 */
	private File getOutputDirectory() {
		// Evaluated on every call with the current time: "archive/%d[yyyy/MM/dd]" expands to the
		// formatted date. Only the first tag is replaced, and the result is created if absent.
		File dest = directory;
		if ( !StringUtility.isEmpty(subfolder) ) {
			String sub = subfolder;
			// voir tag		%d[<formatDate>]
			int d1 = sub.indexOf("%d[");
			if ( d1 != -1 ) {
				int d2 = sub.indexOf("]", d1);
				if ( d2 > d1 ) {
					String df = sub.substring(d1+3, d2);
					sub = sub.substring(0, d1) + new SimpleDateFormat(df).format(new Date()) + sub.substring(d2+1);
				}
			}
			dest = new File(dest, sub);
			if ( !dest.exists()) dest.mkdirs();
		}
		return dest;
	}
	// Canonical paths resolve ".." and links. The separator is appended so that "/data/in" does
	// not contain "/data/inbox"; an IOException counts as outside.
	private static boolean isInside(File base, File f) {
		try {
			String b = base.getCanonicalPath();
			String p = f.getCanonicalPath();
			return p.equals(b) || p.startsWith(b.endsWith(File.separator) ? b : b + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	// Same numbering as computeDestinationFile, in dest's own parent; used for the
	// prefix-stripping renames.
	private File computeName(File dest) {
		if ( !overwriteExisting && dest.exists()) {
			if ( verbose )
				printDebug("computeName " + dest);
			String n = dest.getName();
			String ext = "";
			int dot = n.lastIndexOf('.');
			if ( dot > 0 )  {
				ext = n.substring(dot);
				n = n.substring(0, dot);
			}
			int count = 0;
			File f = null;
			do {
				count++;
				f = new File(dest.getParentFile(), n + "." + count + ext);
			} while(f.exists());
			dest = f;
			if ( verbose )
				printDebug("computeName returns " + dest);
		}
		return dest;
	}
	public boolean isOverwriteExisting() {
		return overwriteExisting;
	}
	public void setOverwriteExisting(boolean overwriteExisting) {
		this.overwriteExisting = overwriteExisting;
	}
	public String getSubfolder() {
		return subfolder;
	}
	public void setSubfolder(String subfolder) {
		this.subfolder = subfolder;
	}
}
