/*
 * Moves files between each user's home directory and shared directories: copyFrom pulls files out
 * of folders under every home into common drop folders, and copyTo pushes prefixed files from
 * common folders back into the matching homes. Both methods first build the user list with
 * getUser, which merges principals, users listed by an SSH authenticator and an optional single
 * fallback user, and read per-user settings through getUserProperty. A file is chosen by name
 * patterns, an optional minimum age and an optional control file, then copied and its source
 * deleted. Afterwards it may be AES-decrypted (copyFrom) or encrypted (copyTo), and an empty
 * control file may be created beside it. The compiled fromFilter patterns are kept in the patterns
 * field, so accepted and matchesFilter only see them after copyFrom has rebuilt them.
 */
package zenvizo.impl.dmputil;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zenvizo.server.Manager;
import zenvizo.server.deploy.runtime.Principals;
import zenvizo.server.deploy.runtime.User;
import zenvizo.tools.SshAuthentication;
import zenvizo.tools.SshUserBean;
import zenvizo.util.AesEncryption;
import zenvizo.util.BeanProperties;
import zenvizo.util.ClassVersion;
import zenvizo.util.FileUtility;
import zenvizo.util.StringUtility;
import zenvizo.util.ZipUtility;

@ClassVersion ( date = { "26/06/2019", "03/07/2019" }, reason = { "ctrl-file (test/create) + aes", "bug fixed : add user options as parameters" })
public class CopyUserFile 
	{
	// Read once when the class loads; when true, getPrincipals loads principals.xml from disk
	// instead of asking the server Manager.
	public static final boolean external = "true".equals(System.getProperty("zenvizo.connector.standalone"));

	String name;
	String userFilter;
	// Each entry is {source path relative to the user's home, absolute destination folder}; both
	// may contain system-property references resolved by parseSystemProperty.
	ArrayList<String[]> from;
	// Each entry is {absolute shared source folder, destination path relative to the user's home},
	// the reverse orientation of from.
	ArrayList<String[]> to;
	// Minimum file age in milliseconds, compared with now minus lastModified; zero or less
	// disables the age test.
	int delay;
	boolean preserveDate;
	boolean debug;
	boolean trace;
	String authenticator;
	String fromFilter;
	// Compiled fromFilter patterns, shared by accepted and matchesFilter; null means every name
	// passes.
	Pattern[] patterns;
	boolean unzip;
	boolean disablePrincipals;
	String userDir;
	// Suffix of the control file that must sit beside a source file in copyFrom; it replaces the
	// extension, so data.csv needs data plus this suffix.
	String fromControlFile;
	// Suffix of the empty control file created beside each file delivered by copyFrom, built from
	// the delivered name with its extension removed.
	String fromCreateCtrl;
	String fromCreateCtrlFilter;
	String toControlFile;
	String toCreateCtrl;
	String toCreateCtrlFilter;
	// Default AES key and IV; a user's aes-key or aes-iv parameter overrides each one separately,
	// and nothing is decrypted or encrypted unless both end up non-empty.
	String aesKey;
	String aesIv;
	
	public CopyUserFile()
		{
		name = "CopyUserFile";
		from = new ArrayList<String[]>();
		to = new ArrayList<String[]>();
		}
	
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getUserFilter() { return userFilter; }
	public void setUserFilter(String userFilter) { this.userFilter = userFilter; }
	public int getDelay() { return delay; }
	public void setDelay(int delay) { this.delay = delay; }
	public boolean isPreserveDate() { return preserveDate; }
	public void setPreserveDate(boolean preserveDate) { this.preserveDate = preserveDate; }
	public boolean isDebug() { return debug; }
	public void setDebug(boolean debug) { this.debug = debug; }
	public String getAuthenticator() { return authenticator; }
	public void setAuthenticator(String authenticator) { this.authenticator = authenticator; }
	public String getFromFilter() { return fromFilter; }
	public void setFromFilter(String fromFilter) { this.fromFilter = fromFilter; }
	public boolean isUnzip() { return unzip; }
	public void setUnzip(boolean unzip) { this.unzip = unzip; }
	public boolean isDisablePrincipals() { return disablePrincipals; }
	public void setDisablePrincipals(boolean disablePrincipals) { this.disablePrincipals = disablePrincipals; }
	public String getUserDir() { return userDir; }
	public void setUserDir(String userDir) { this.userDir = userDir; }
	public boolean isTrace() { return trace; }
	public void setTrace(boolean trace) { this.trace = trace; }
	public String getFromControlFile() { return fromControlFile; }
	public void setFromControlFile(String fromControlFile) { this.fromControlFile = fromControlFile; }
	public String getFromCreateCtrl() { return fromCreateCtrl; }
	public void setFromCreateCtrl(String fromCreateCtrl) { this.fromCreateCtrl = fromCreateCtrl; }
	public String getFromCreateCtrlFilter() { return fromCreateCtrlFilter; }
	public void setFromCreateCtrlFilter(String fromCreateCtrlFilter) { this.fromCreateCtrlFilter = fromCreateCtrlFilter; }
	public String getToControlFile() { return toControlFile; }
	public void setToControlFile(String toControlFile) { this.toControlFile = toControlFile; }
	public String getToCreateCtrl() { return toCreateCtrl; }
	public void setToCreateCtrl(String toCreateCtrl) { this.toCreateCtrl = toCreateCtrl; }
	public String getToCreateCtrlFilter() { return toCreateCtrlFilter; }
	public void setToCreateCtrlFilter(String toCreateCtrlFilter) { this.toCreateCtrlFilter = toCreateCtrlFilter; }
	public String getAesKey() { return aesKey; }
	public void setAesKey(String aesKey) { this.aesKey = aesKey; }
	public String getAesIv() { return aesIv; }
	public void setAesIv(String aesIv) { this.aesIv = aesIv; }

	// Splits only at the first ';' and appends one pair: "in;/var/drop" adds {"in", "/var/drop"}.
	// Input without ';' is ignored, and repeated calls accumulate entries.
	public void setFrom(String s) 
		{ 
		if (s!=null && s.indexOf(';')!=-1)
			{
			int sep = s.indexOf(';');
			this.addFrom(s.substring(0, sep), s.substring(sep+1));
			}
		}

	// Joins the pairs with '|', each pair rendered by StringUtility.ToString with ';'; with no
	// entries it returns null rather than an empty string.
	public String getFrom() 
		{
		if (this.from.size()==0) return null;
		StringBuilder sb = new StringBuilder();
		for (int i=0; i<this.from.size(); i++) 
			{
			if (i>0) sb.append("|");
			sb.append(StringUtility.ToString(this.from.get(i), ";"));
			}
		return sb.toString();
		}

	public void addFrom(String src, String dest) { this.from.add(new String[]{src, dest}); }

	// Same parsing as setFrom, appending to the to list.
	public void setTo(String s) 
	{ 
		if (s!=null && s.indexOf(';')!=-1)
			{
			int sep = s.indexOf(';');
			this.addTo(s.substring(0, sep), s.substring(sep+1));
			}
		}

	// Same format as getFrom, built from the to list.
	public String getTo() 
		{
		if (this.to.size()==0) return null;
		StringBuilder sb = new StringBuilder();
		for (int i=0; i<this.to.size(); i++) 
			{
			if (i>0) sb.append("|");
			sb.append(StringUtility.ToString(this.to.get(i), ";"));
			}
		return sb.toString();
		}
	
	public void addTo(String src, String dest) { this.to.add(new String[]{src, dest}); }

	// Order of work: compile the file filters, compile the control-file filters, then for every
	// user and every from entry list the accepted files and move each one.
	public void copyFrom()
		{
		final User[] users = getUser();
		final long now = System.currentTimeMillis();
		
		if (!StringUtility.isEmpty(this.fromFilter))
			{
			if (this.debug) System.err.println(this.name+".copyFrom: processing fromFilter="+this.fromFilter);
			ArrayList<Pattern> list = new ArrayList<Pattern>();
			// Entries are separated by ';'. An entry starting with "regex=" is compiled as a raw
			// regular expression, any other entry goes through StringUtility.getPattern; a null
			// result or an exception only drops that entry.
			String tab[] = StringUtility.toArray(this.fromFilter, ";", true);
			for (int i=0; i<tab.length; i++)
				{
				Pattern pattern = null;
				try
					{
					if (tab[i].startsWith("regex="))
						pattern = Pattern.compile(tab[i].substring(6), 0);
					else
						pattern = StringUtility.getPattern(tab[i], true);
					if (pattern!=null)
						{
						list.add(pattern);
						if (this.debug) System.err.println(this.name+".copyFrom: add fromFilter "+pattern.toString());
						}
					else if (this.debug) System.err.println(this.name+".copyFrom: fromFilter pattern "+tab[i]+" bad format");
					}
				catch(Exception e)
					{
					if (this.debug) e.printStackTrace();
					}
				}
			// The field changes only when at least one pattern compiled, so an empty or fully
			// invalid filter leaves patterns as it was.
			if (list.size()>0) this.patterns = list.toArray(new Pattern[list.size()]);
			}
		else
			{
			if (this.debug) System.err.println(this.name+".copyFrom: no fromFilter defined");
			}
		
		// Null here means a control file is created for every delivered file; otherwise only for
		// destination names that one of these patterns finds.
		Pattern ctrlPatterns[] = null;
		if (!StringUtility.isEmpty(this.fromCreateCtrlFilter))
			{
			if (this.debug) System.err.println(this.name+".copyFrom: processing fromCreateCtrlFilter="+this.fromCreateCtrlFilter);
			ArrayList<Pattern> list = new ArrayList<Pattern>();
			String tab[] = StringUtility.toArray(this.fromCreateCtrlFilter, ";", true);
			for (int i=0; i<tab.length; i++)
				{
				Pattern pattern = null;
				try
					{
					if (tab[i].startsWith("regex="))
						pattern = Pattern.compile(tab[i].substring(6), 0);
					else
						pattern = StringUtility.getPattern(tab[i], true);
					if (pattern!=null)
						{
						list.add(pattern);
						if (this.debug) System.err.println(this.name+".copyFrom: add fromCreateCtrlFilter "+pattern.toString());
						}
					else if (this.debug) System.err.println(this.name+".copyFrom: fromCreateCtrlFilter pattern "+tab[i]+" bad format");
					}
				catch(Exception e)
					{
					if (this.debug) e.printStackTrace();
					}
				}
			if (list.size()>0) ctrlPatterns = list.toArray(new Pattern[list.size()]);
			}
		
		for (int i=0; i<users.length; i++)
			{
			final String username = users[i].getName();
			// Users without a directory parameter, or with disabled=true among their parameters
			// (getUserProperty then returns null), are skipped.
			final String directory = getUserProperty(users[i], "directory");
			if (StringUtility.isEmpty(directory))
				{
				if (this.debug) System.err.println(this.name+".copyFrom: user '"+username+"' has no home directory defined - ignored");
				continue;
				}
			// userFilter is matched as a substring of the directory path, not of the user name.
			if (!StringUtility.isEmpty(userFilter) && !directory.contains(userFilter))
				{
				if (this.debug) System.err.println(this.name+".copyFrom: user '"+username+"' not in filter - ignored");
				continue;
				}
			File userDirectory = new File(StringUtility.parseSystemProperty(directory));
			
			if (!userDirectory.exists())
				{
				if (this.debug) System.err.println(this.name+".copyFrom: home directory of user '"+username+"' does not exists ("+userDirectory.getAbsolutePath()+") - ignored");
				continue;
				}
			if (this.debug) System.err.println(this.name+".copyFrom: processing files for user '"+username+"'");
	
			for (int j=0; j<this.from.size(); j++)
				{
				// The source is built by string concatenation with "/" under the home's absolute
				// path, while the destination is taken as an absolute path on its own.
				File dir = new File(userDirectory.getAbsolutePath()+"/"+StringUtility.parseSystemProperty(this.from.get(j)[0]));
				File dest = new File(StringUtility.parseSystemProperty(this.from.get(j)[1]));
				// Both folders must already exist; neither is created, and a missing one only
				// skips this entry.
				if (dir.exists() && dest.exists())
					{
					// The control-file check inside accepted runs before the age test, and
					// accepted deletes a matching control file as soon as it sees it during this
					// listing.
					String[] list = dir.list(new FilenameFilter() 
						{
						public boolean accept(File dir, String name) 
							{
							boolean accepted = accepted(dir, name);
							if (accepted && delay>0) 
								{
								File f = new File(dir, name);
								return ((now - f.lastModified()) > delay);
								}
							else
								return accepted;
							}
						});
					if (CopyUserFile.this.debug) System.err.println(CopyUserFile.this.name+".copyFrom: "+list.length+" file(s) of user '"+username+"' to process in "+dir.getAbsolutePath());
					for (int ii=0; ii<list.length; ii++)
						{
						File f = new File(dir, list[ii]);
						// The user name is prefixed to avoid clashes between users in the shared
						// folder: alice's report.pdf becomes alice_report.pdf, the prefix copyTo
						// later looks for.
						File d = new File(dest, username+"_"+f.getName());
						try
							{
							File r = null;
							boolean unzipped = false;
							// A zip is extracted only if it holds exactly one entry, that entry
							// passes the fromFilter patterns, and the resulting path stays inside
							// dest; any other zip is copied unchanged.
							if (CopyUserFile.this.unzip && f.getName().endsWith(".zip"))
								{
								List l = ZipUtility.ListZip(f);
								if (l.size()==1 && matchesFilter((String) l.get(0)) && isInside(dest, new File(dest, username+"_"+l.get(0)))) 
									{
									d = new File(dest, username+"_"+l.get(0));
									// The extracted file takes the prefixed entry name, replacing
									// the default d built from the zip name.
									ZipUtility.UnzipFile(f, null, d);
									unzipped = true;
									r = d;
									}
								else
									r = FileUtility.CopyFile(f, d);
								}
							else
								r = FileUtility.CopyFile(f, d);
							
							// A null result from CopyFile leaves the source in place, so it is
							// picked up again on the next run.
							if (r!=null)
								{
								if (CopyUserFile.this.preserveDate) d.setLastModified(f.lastModified());
								// The source is deleted only after a non-null copy result, which
								// turns the copy into a move.
								f.delete();
								if (CopyUserFile.this.debug || CopyUserFile.this.trace) System.err.println(CopyUserFile.this.name+".copyFrom: file "+f+" "+((unzipped)?"unzipped":"moved")+" in "+d);
			
								String myAesKey = CopyUserFile.this.aesKey;
								String myAesIv = CopyUserFile.this.aesIv;
								// Per-user parameters override the defaults one at a time, so a
								// user may supply only an IV and keep the shared key.
								if (!StringUtility.isEmpty(getUserProperty(users[i], "aes-key"))) myAesKey = getUserProperty(users[i], "aes-key");
								if (!StringUtility.isEmpty(getUserProperty(users[i], "aes-iv"))) myAesIv = getUserProperty(users[i], "aes-iv");

								if (!StringUtility.isEmpty(myAesKey) && !StringUtility.isEmpty(myAesIv))
									{
									try
										{
										// Decryption runs on the delivered file after the source
										// is deleted; a RuntimeException is only logged, and d
										// stays as written.
										AesEncryption.uncrypt(d, null, myAesKey, myAesIv);
										if (CopyUserFile.this.debug || CopyUserFile.this.trace) System.err.println(CopyUserFile.this.name+".copyFrom: file "+d+" uncrypted using aes-key");
										}
									catch(RuntimeException e)
										{
										if (CopyUserFile.this.debug || CopyUserFile.this.trace) System.err.println(CopyUserFile.this.name+".copyFrom: error AES uncrypt "+d+" : "+e.getMessage());
										}
									}
				
								// A user can opt out with the parameter disable-copyfrom-ctrl=true
								// even when a suffix is configured.
								if (!StringUtility.isEmpty(CopyUserFile.this.fromCreateCtrl) && !"true".equals(getUserProperty(users[i], "disable-copyfrom-ctrl")))
									{
									boolean create = true;
									if (ctrlPatterns!=null)
										{
										create = false;
										for (int jj=0; jj<ctrlPatterns.length; jj++)
											{
											Matcher pm = ctrlPatterns[jj].matcher(d.getName());
											if (pm.find()) 
												{
												create = true;
												if (debug) System.err.println(CopyUserFile.this.name+".copyFrom: ctrl-file "+d.getName()+" accepted by filter");
												break;
												}
											}
										}
									
									if (create)
										{									
										String fn = d.getName();
										// A dot at index 0 is not treated as an extension:
										// "alice_data.csv" with suffix ".ok" gives
										// "alice_data.ok", while ".profile" becomes ".profile.ok".
										int dot = fn.lastIndexOf('.');
										if (dot>0) fn = fn.substring(0,dot);
										fn += CopyUserFile.this.fromCreateCtrl;
										File ctrl = new File(d.getParentFile(), fn);
										// createNewFile returns false when the control file
										// already exists, which is only logged.
										boolean b = ctrl.createNewFile();
										if (CopyUserFile.this.debug || CopyUserFile.this.trace) System.err.println(CopyUserFile.this.name+".copyFrom: ctrl-file "+ctrl+" "+((b)?"created":"can't be created"));
										}
									else if (debug) System.err.println(CopyUserFile.this.name+".copyFrom: ctrl-file not created due to filter");
									}
								}
							}
						catch(IOException e)
							{
							// IOException from copying, unzipping, isInside or creating the
							// control file stops work on this file only; the loop continues with
							// the next one.
							System.err.println(this.name+".copyFrom: error moving file "+f+" of user '"+username+"' to "+d+" : "+e.getMessage());
							}
						}
					}
				else
					{
					if (CopyUserFile.this.debug) System.err.println(this.name+".copyFrom: dir "+dir+" exists="+dir.exists()+" - dest "+dest+" exists="+dest.exists()+" - ignored");
					}
				}
			}
		}
	
	// Filter for copyFrom listings: with patterns set, the name must be found by at least one of
	// them; then, if fromControlFile is set, the control file decides the result and is deleted
	// when present. Example with fromControlFile ".ctl": data.csv passes only if data.ctl exists,
	// and data.ctl is removed by this check.
	private boolean accepted(File dir, String name)
		{
		// With no patterns every name starts as accepted.
		boolean accepted = (this.patterns==null);
		if (patterns!=null) 
			{
			for (int ii=0; ii<patterns.length; ii++)
				{
				Matcher pm = patterns[ii].matcher(name);
				if (pm.find()) 
					{
					accepted = true;
					if (debug) System.err.println(this.name+".copyFrom: dir "+dir+" - file "+name+" accepted by filter");
					break;
					}
				else if (debug) System.err.println(this.name+".copyFrom: dir "+dir+" - file "+name+" refused by filter");
				}
			}
		if (accepted && !StringUtility.isEmpty(this.fromControlFile))
			{
			String n = name;
			int dot = n.lastIndexOf('.');
			if (dot>0) n = n.substring(0,dot);
			File ctrl = new File(dir, n+this.fromControlFile);
			if (debug) System.err.println(this.name+".copyFrom: dir "+dir+" - file "+name+" "+((ctrl.exists())?"accepted":"refused")+" by ctrl-file "+ctrl.getName());
			accepted = ctrl.exists();
			if (ctrl.exists()) ctrl.delete();
			}
		return accepted;
		}
	
	// Used for the single entry inside a zip, with the same rule as accepted minus the
	// control-file step.
	private boolean matchesFilter(String name)
		{
		if (this.patterns==null) return true;
		for (int ii=0; ii<this.patterns.length; ii++) if (this.patterns[ii].matcher(name).find()) return true;
		return false;
		}
	
	// Mirror of copyFrom: the source is the shared folder, the destination lies under each user's
	// home, and only files named with that user's prefix are taken. Unlike copyFrom there is no
	// fromFilter or unzip step, and the encryption direction is reversed.
	public void copyTo()
		{
		final User[] users = getUser();
		final long now = System.currentTimeMillis();
		
		Pattern ctrlPatterns[] = null;
		if (!StringUtility.isEmpty(this.toCreateCtrlFilter))
			{
			if (this.debug) System.err.println(this.name+".copyTo: processing toCreateCtrlFilter="+this.toCreateCtrlFilter);
			ArrayList<Pattern> list = new ArrayList<Pattern>();
			String tab[] = StringUtility.toArray(this.toCreateCtrlFilter, ";", true);
			for (int i=0; i<tab.length; i++)
				{
				Pattern pattern = null;
				try
					{
					if (tab[i].startsWith("regex="))
						pattern = Pattern.compile(tab[i].substring(6), 0);
					else
						pattern = StringUtility.getPattern(tab[i], true);
					if (pattern!=null)
						{
						list.add(pattern);
						if (this.debug) System.err.println(this.name+".copyTo: add toCreateCtrlFilter "+pattern.toString());
						}
					else if (this.debug) System.err.println(this.name+".copyTo: toCreateCtrlFilter pattern "+tab[i]+" bad format");
					}
				catch(Exception e)
					{
					if (this.debug) e.printStackTrace();
					}
				}
			if (list.size()>0) ctrlPatterns = list.toArray(new Pattern[list.size()]);
			}
		
		for (int i=0; i<users.length; i++)
			{
			final String username = users[i].getName();
			final String directory = getUserProperty(users[i], "directory");
			if (StringUtility.isEmpty(directory))
				{
				if (this.debug) System.err.println(this.name+".copyTo: user '"+username+"' has no home directory defined - ignored");
				continue;
				}
			if (!StringUtility.isEmpty(userFilter) && !directory.contains(userFilter))
				{
				if (this.debug) System.err.println(this.name+".copyTo: user '"+username+"' not in filter - ignored");
				continue;
				}
			File userDirectory = new File(StringUtility.parseSystemProperty(directory));
			
			if (!userDirectory.exists())
				{
				if (this.debug) System.err.println(this.name+".copyTo: home directory of user '"+username+"' does not exists - ignored");
				continue;
				}
			if (this.debug) System.err.println(this.name+".copyTo: processing files for user '"+username+"'");
	
			for (int j=0; j<this.to.size(); j++)
				{
				// Here the shared source is absolute and the destination is concatenated under the
				// home, the reverse of copyFrom.
				File dir = new File(StringUtility.parseSystemProperty(this.to.get(j)[0]));
				File dest = new File(userDirectory.getAbsolutePath()+"/"+StringUtility.parseSystemProperty(this.to.get(j)[1]));
				if (dir.exists() && dest.exists())
					{
					String[] list = dir.list(new FilenameFilter() 
						{
						public boolean accept(File dir, String name) 
							{
							// Files of other users are excluded by the "username_" prefix; a user
							// whose name is a prefix of another, such as al and al_x, also matches
							// files that start with al_.
							boolean b = name.startsWith(username+"_");
							// In this listing the age test comes before the control-file check, so
							// a control file is only consumed for files old enough.
							if (delay>0 && b)
								{
								File f = new File(dir, name);
								b = (now - f.lastModified()) > CopyUserFile.this.delay;
								}
							if (b && !StringUtility.isEmpty(toControlFile))
								{
								String n = name;
								int dot = n.lastIndexOf('.');
								if (dot>0) n = n.substring(0,dot);
								File ctrl = new File(dir, n+toControlFile);
								if (debug) System.err.println(CopyUserFile.this.name+".copyTo: dir "+dir+" - file "+name+" "+((ctrl.exists())?"accepted":"refused")+" by ctrl-file "+ctrl.getName());
								b = ctrl.exists();
								if (ctrl.exists()) ctrl.delete();
								}
							return b;
							}
						});
					if (CopyUserFile.this.debug) System.err.println(CopyUserFile.this.name+".copyTo: "+list.length+" file(s) of user '"+username+"' to process in "+dir.getAbsolutePath());
					for (int ii=0; ii<list.length; ii++)
						{
						File f = new File(dir, list[ii]);
						// Strips the prefix: for user alice, alice_report.pdf becomes report.pdf
						// in the home folder.
						File d = new File(dest, f.getName().substring(username.length()+1));
						try
							{
							File r = FileUtility.CopyFile(f, d);
							if (r!=null)
								{
								if (CopyUserFile.this.preserveDate) d.setLastModified(f.lastModified());
								f.delete();
								if (CopyUserFile.this.debug || CopyUserFile.this.trace) System.err.println(CopyUserFile.this.name+".copyTo: file "+f+" moved in "+d);

								String myAesKey = CopyUserFile.this.aesKey;
								String myAesIv = CopyUserFile.this.aesIv;
								if (!StringUtility.isEmpty(getUserProperty(users[i], "aes-key"))) myAesKey = getUserProperty(users[i], "aes-key");
								if (!StringUtility.isEmpty(getUserProperty(users[i], "aes-iv"))) myAesIv = getUserProperty(users[i], "aes-iv");
								
								if (!StringUtility.isEmpty(myAesKey) && !StringUtility.isEmpty(myAesIv))
									{
									try
										{
										// The delivered copy is encrypted in place with the
										// effective key and IV.
										AesEncryption.encrypt(d, null, myAesKey, myAesIv);
										if (CopyUserFile.this.debug || CopyUserFile.this.trace) System.err.println(CopyUserFile.this.name+".copyTo: file "+d+" encrypted using aes-key");
										}
									catch(RuntimeException e)
										{
										// Unlike copyFrom, encryption failures are printed even
										// without debug or trace.
										System.err.println(CopyUserFile.this.name+".copyTo: error AES encrypt "+d+" : "+e.getMessage());
										}
									}

								// Per-user opt-out is disable-copyto-ctrl=true; the control-file
								// naming rule is the same as in copyFrom.
								if (!StringUtility.isEmpty(CopyUserFile.this.toCreateCtrl) && !"true".equals(getUserProperty(users[i], "disable-copyto-ctrl")))
									{
									boolean create = true;
									if (ctrlPatterns!=null)
										{
										create = false;
										for (int jj=0; jj<ctrlPatterns.length; jj++)
											{
											Matcher pm = ctrlPatterns[jj].matcher(d.getName());
											if (pm.find()) 
												{
												create = true;
												if (debug) System.err.println(CopyUserFile.this.name+".copyTo: ctrl-file "+d.getName()+" accepted by filter");
												break;
												}
											}
										}
									
									if (create)
										{									
										String fn = d.getName();
										int dot = fn.lastIndexOf('.');
										if (dot>0) fn = fn.substring(0,dot);
										fn += CopyUserFile.this.toCreateCtrl;
										File ctrl = new File(d.getParentFile(), fn);
										boolean b = ctrl.createNewFile();
										if (CopyUserFile.this.debug || CopyUserFile.this.trace) System.err.println(CopyUserFile.this.name+".copyTo: ctrl-file "+ctrl+" "+((b)?"created":"can't be created"));
										}
									else if (debug) System.err.println(CopyUserFile.this.name+".copyTo: ctrl-file not created due to filter");
									}
								}
							}
						catch(IOException e)
							{
							System.err.println(this.name+".copyTo: error moving file "+f+" of user '"+username+"' to "+d+" : "+e.getMessage());
							}
						}
					}
				else
					{
					if (CopyUserFile.this.debug) System.err.println(this.name+".copyTo: dir "+dir+" exists="+dir.exists()+" - dest "+dest+" exists="+dest.exists()+" - ignored");
					}
				}
			}
		}
	
	// Compares canonical paths, which resolve ".." segments and may throw IOException. The added
	// separator keeps /data/out from accepting /data/outside/x.
	private static boolean isInside(File base, File file) throws IOException
		{
		String b = base.getCanonicalPath();
		if (!b.endsWith(File.separator)) b += File.separator;
		return file.getCanonicalPath().startsWith(b);
		}
	
	// Builds the user list: principals unless disabled, then SSH-authenticator users appended
	// after them; the userDir fallback applies only when both left the list null, and with none of
	// these the result is null.
	private User[] getUser()
		{
		User[] users = null;
		if (!this.disablePrincipals)
			{
			Principals p = getPrincipals();
			users = (p!=null) ? p.getUser() : null;
			}
		if (!StringUtility.isEmpty(this.authenticator))
			{
			try
				{
				// The authenticator string is turned into an object by BeanProperties; any
				// exception here is logged only in debug mode and leaves the principals list
				// unchanged.
				SshAuthentication auth = (SshAuthentication) BeanProperties.GetInitializedObject(this.authenticator);
				SshUserBean[] list = auth.listUsers();
				if (list!=null)
					{
					ArrayList<User> l = new ArrayList<User>();
					if (users!=null) for (int i=0; i<users.length; i++) l.add(users[i]);
					for (int i=0; i<list.length; i++) 
						{
						User u = new User();
						u.setName(list[i].getUsername());
						ArrayList<String> parameters = new ArrayList<String>();
						// Parameters are written in the same name=value form that getUserProperty
						// parses, so authenticator users are handled like principals.
						parameters.add("directory="+list[i].getHomeDirectory());
						parameters.add("ipaddr="+list[i].getIpaddress());
						if (list[i].getProperties()!=null && !StringUtility.isEmpty(list[i].getProperties().getProperty("options")))
							{
							// The options property is split on ';' and each part is added as its
							// own parameter, such as aes-key=..., disable-copyto-ctrl=true or
							// disabled=true.
							String[] t = StringUtility.toArray(list[i].getProperties().getProperty("options"), ";", true);
							for (int j=0; j<t.length; j++) parameters.add(t[j]);
							}
						u.setParameters(parameters.toArray(new String[parameters.size()]));
						l.add(u);
						if (this.debug) System.err.println(this.name+" add "+auth.getClass().getName()+" user '"+list[i].getUsername()+"'");
						}
					users = l.toArray(new User[l.size()]);
					}
				}
			catch(Exception e)
				{
				if (this.debug) 
					{
					System.err.println(this.name+" error while adding users from "+this.authenticator);
					e.printStackTrace();
					}
				}
			}
		// The fallback user is named after userFilter, and its directory must still contain
		// userFilter to pass the filter in copyFrom and copyTo: userFilter alice with userDir
		// /data/alice passes.
		if (!StringUtility.isEmpty(this.userDir) && users==null)
			{
			User u = new User();
			u.setName(userFilter);
			u.setParameters(new String[]{"directory="+this.userDir});
			users = new User[]{u};
			}
		return users;
		}
	
	private Principals getPrincipals()
		{
		// Standalone mode reads principals.xml from zenvizo.base/conf; a missing, empty or
		// unreadable file yields null.
		if (external)
			{
			Principals principals = null;
			try 
				{
				// The path is built from the zenvizo.base system property; any Throwable while
				// loading is printed and turns the result into null.
				File pr = new File(System.getProperty("zenvizo.base")+File.separator+"conf"+File.separator+"principals.xml");
				if (pr.exists() && pr.length()>0) 
					{
					principals = new Principals(); 
					principals.load(pr.getAbsolutePath());
					principals.setPath(pr.getAbsolutePath());
					}
				}
				catch(Throwable e) {System.err.println("Error reading principals.xml :"); e.printStackTrace(); principals = null;}
			return principals;
			}
		else
			return Manager.getInstance().getPrincipals();
		
		}
	
	  /**
	   * Get User property.
	   *
	   * @param propertyName property name
	   * @return property value of property name, or null 
	   */
	private String getUserProperty(User jbuser, String propertyName) 
		{
		// When a property appears more than once the last one wins: {"directory=/a",
		// "directory=/b"} yields /b after system-property parsing.
		String s = null;
		boolean disabled = false;
		for (int i=0; jbuser.getParameters()!=null && i<jbuser.getParameters().length; i++)
			{
			// disabled=true anywhere in the list makes every lookup for this user return null,
			// whatever the order of parameters.
			if ("disabled=true".equals(jbuser.getParameters()[i]))
				disabled = true;
			else if (jbuser.getParameters()[i].startsWith(propertyName+"="))
				s = StringUtility.parseSystemProperty(jbuser.getParameters()[i].substring(propertyName.length()+1));
			}
		if (disabled) return null;

		return s;
		}
	
	// Command-line runner: -f sets the user filter, -from and -to take src=dest, -bean replaces
	// the instance and -prop loads properties into it, then both directions run with debug on.
	public static void main(String[] args) throws Exception
		{
		CopyUserFile test = new CopyUserFile();
		for (int i=0; i<args.length; i++)
			{
			// Arguments are applied in order, so a later -bean discards the -f, -from and -to
			// options given before it.
			if ("-f".equals(args[i]) && i<args.length-1) test.setUserFilter(args[++i]);
			else if ("-from".equals(args[i]) && i<args.length-1) 
				{
				String s = args[++i];
				int sep = s.indexOf('=');
				// Splits at the first '='; a value with no '=' or an empty source part is ignored.
				if (sep>0) test.addFrom(s.substring(0, sep), s.substring(sep+1));
				}
			else if ("-to".equals(args[i]) && i<args.length-1) 
				{
				String s = args[++i];
				int sep = s.indexOf('=');
				if (sep>0) test.addTo(s.substring(0, sep), s.substring(sep+1));
				}
			else if ("-bean".equals(args[i]) && i<args.length-1) test = (CopyUserFile) BeanProperties.GetInitializedObject(args[++i]);
			else if ("-prop".equals(args[i]) && i<args.length-1) BeanProperties.setProperties(args[++i], test);
			}
		// Debug is forced on after parsing, so it overrides any value loaded by -bean or -prop.
		test.setDebug(true);
		System.out.println("copy from...");
		test.copyFrom();
		System.out.println("copy to...");
		test.copyTo();
		}
	
	}
