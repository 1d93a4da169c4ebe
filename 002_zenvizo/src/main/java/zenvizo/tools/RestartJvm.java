package zenvizo.tools;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

import zenvizo.util.BeanProperties;
import zenvizo.util.ClassVersion;
import zenvizo.util.DateUtil;
import zenvizo.util.StringUtility;

/**
 * Thread de relance de la JVM à une heure donnée
 *
 */
@ClassVersion(date="01/12/2020",reason="controlFile + restartDelay")
public class RestartJvm extends Thread {

	/**
	 * stopServer clears this flag. It is checked after the sleep and again in the deferred retry
	 * task.
	 */
	transient boolean	running;
	private static String	wrapperRestartMsg;
	private static String	wrapperMaxFailedInvocations;
	private static String	wrapperStartupTimeout;
	// champs configurables
	String				propFile;
	String				time;			// heure de relance
	String				rcpt;			// liste des destinataires à notifier
	boolean				debug;
	SimpleDateFormat	sdf = new SimpleDateFormat("HH:mm:ss");
	SimpleDateFormat	sdfDate = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
	String				controlFile;	// controle global inter-threads et inter-JVM/container (avec date d'invhibition de la notification
										// et d'interdiction de ce mecanisme)
	String				restartDelay = "10m";	// délai de mise à jour de la notification dans le cas du controlling global


	/**
	 * Constructeur par défaut.
	 */
	public RestartJvm() {
		// on mémorise l'heure de démarrage de la JVM (une seule fois)
		if (System.getProperty("RestartJvm.startTime")==null) {
			// The start time is kept in system properties so that it is recorded once per JVM,
			// whatever the number of instances. restartJvm uses it to measure uptime against the
			// startup timeout.
			System.getProperties().put("RestartJvm.startTime", ""+System.currentTimeMillis());
		}
	}

	/**
	 * Constructeur à plat.
	 * @param running running ?
	 */
	public RestartJvm(boolean running) {
		this.running = running;
		// on mémorise l'heure de démarrage de la JVM (une seule fois)
		if (System.getProperty("RestartJvm.startTime")==null) {
			System.getProperties().put("RestartJvm.startTime", ""+System.currentTimeMillis());
		}
	}

	/**
	 * Lancement pour test
	 * @param args 0 : heure de relance au format HH24:MI:SS
	 */
	public static void main(String[] args) throws Exception {
		// ex: RestartJvm 02:00:00
		RestartJvm test = new RestartJvm();
		test.setDebug(true);
		test.setTime(args[0]);
		test.run();
	}

	/**
	 * Message d'arret
	 */
	public void stopServer() {
		running = false;
	}
	
	/**
	 * configuration du bean
	 */
	private void configure() {
		if (!StringUtility.isEmpty(propFile)) {
			BeanProperties.setProperties(StringUtility.parseSystemProperty(propFile), this, false);
			System.err.println("RestartJvm: config OK");
		}
	}

	/**
	 * Méthode principale du thread.
	 */
	@Override
	public void run() {
		// configure may overwrite fields, including time, from propFile, so it must run before
		// time is parsed.
		configure();
		running = true;
		try {
			// determination de la prochaine activation
			long now = System.currentTimeMillis();
			// If time fails to parse, the error is reported and no restart takes place.
			try {
				// heure de relance
				java.util.Date d = sdf.parse(time);
				Calendar cal = Calendar.getInstance();
				cal.setTime(d);
				// date du jour
				Calendar c = Calendar.getInstance();
				// The target is today at the configured time, or tomorrow if that time has passed.
				// For example, at 03:00 with time 02:00 the thread waits about 23 hours.
				c.set(Calendar.HOUR_OF_DAY, cal.get(Calendar.HOUR_OF_DAY));
				c.set(Calendar.MINUTE, cal.get(Calendar.MINUTE));
				c.set(Calendar.SECOND, cal.get(Calendar.SECOND));
				if (c.getTimeInMillis()<now) {
					// on incremente d'un jour la date
					c.add(Calendar.DATE, 1);
				}
				long t = c.getTimeInMillis() - now;
				System.err.println(">>>>>");
				System.err.println(">>>>> JVM WILL RESTART IN "+t+" ms. ("+c.getTime()+") <<<<<");
				System.err.println(">>>>>");
				try {
					Thread.sleep(t);
				} catch (Exception e) {}
			} catch (Exception e) {
				System.err.println("RestartJvm: invalid restart time "+time);
				e.printStackTrace();
				return;
			}
			if (running) {
				restartJvm();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads wrapper.conf and keeps the results in static fields shared by all instances. It takes
	 * the trigger text of the filter whose action is RESTART; restartJvm prints that text.
	 */
	private void readWrapper() {
		// This cache holds only when a RESTART action was found. Otherwise the file is read again
		// on every call.
		if (wrapperRestartMsg!=null) {
			return;
		}
		try {
			Properties p = new Properties();
			p.load(new java.io.FileInputStream(new File(StringUtility.parseSystemProperty("${zenvizo.base}${/}conf${/}wrapper.conf"))));
			Enumeration en = p.propertyNames();
			while (en.hasMoreElements()) {
				String pname = (String)en.nextElement();
				String pvalue = p.getProperty(pname).trim();
				if (pname.startsWith("wrapper.filter.action.") && "RESTART".equals(pvalue)) {
					// The numeric suffix pairs the action with its trigger. For example,
					// "wrapper.filter.action.3" selects "wrapper.filter.trigger.3".
					int nb = Integer.parseInt(pname.substring("wrapper.filter.action.".length()));
					wrapperRestartMsg = p.getProperty("wrapper.filter.trigger."+nb);
					break;
				}
			}
			wrapperMaxFailedInvocations = p.getProperty("wrapper.max_failed_invocations");
			wrapperStartupTimeout = p.getProperty("wrapper.startup.timeout");
		} catch (Exception e) {
		}

	}

	/**
	 * Relance de la JVM si non deja arretee
	 */
	public void restartJvm() {
		try {
			// The control file lets several threads and JVMs share one restart window.
			if (!StringUtility.isEmpty(controlFile)) {
				// on determine s'il y a une notification GLOBALE et UNIQUE (inter-threads et inter-JVM/container)
				try {
					Properties p = new Properties();
					File f = new File(StringUtility.parseSystemProperty(controlFile));
					// A relative name that does not exist as given is looked up in the conf
					// directory.
					if (!f.exists() && !f.isAbsolute()) {
						f = new File(StringUtility.parseSystemProperty("${zenvizo.base}${/}conf${/}"), controlFile);
					}
					if (f.exists()) {
						p.load(new java.io.FileInputStream(f));
					}
					long now = System.currentTimeMillis();
					java.util.Date maintenant = new java.util.Date(now);
					String notBefore = p.getProperty("notBefore");
					// Before notBefore, nothing is restarted and no mail is sent.
					if (!StringUtility.isEmpty(notBefore)) {
						java.util.Date nb = sdfDate.parse(notBefore);
						if (maintenant.before(nb)) {
							System.err.println("RestartJvm: controlFile avoid to restart JVM before "+notBefore);
							return;
						}
					}
					// notification autorisee ; on prepare la prochaine (notBefore)
					String delay = p.getProperty("delay");
					if (StringUtility.isEmpty(delay)) {
						delay = restartDelay;
					}
					long d = DateUtil.getDuration(delay);
					// The next window opens after the delay. For example, at 10:00 with delay
					// "10m", notBefore becomes 10:10.
					notBefore = sdfDate.format(new java.util.Date(now + d));
					// maj de la steady prop
					p.put("notBefore", notBefore);
					p.put("delay", delay);
					// The file is written before the restart message is printed, so other JVMs see
					// the new window.
					p.store(new java.io.FileOutputStream(f), "RestartJvm controlFile");
					System.err.println("RestartJvm: controlFile updated in order to avoid next restart JVM before "+notBefore+" =================================");
				} catch (Exception e) {
					System.err.println("error processing RestartJvm controlFile "+controlFile);
					e.printStackTrace();
				}
			}
			readWrapper();
			if (wrapperRestartMsg!=null) {
				boolean restart = true;
				// With max_failed_invocations set to 1, a restart before the startup timeout has
				// elapsed is deferred. For example, with a timeout of 300 s and an uptime of 120
				// s, nbsec is 180 and the retry is scheduled in 190 s.
				if ("1".equals(wrapperMaxFailedInvocations)) {
					// determiner le temps réel écoulé depuis le démarrage
					int startupTimeout = Integer.parseInt(wrapperStartupTimeout) * 1000;
					long startTime = Long.parseLong(System.getProperty("RestartJvm.startTime"));
					long startedAt = System.currentTimeMillis() - startTime;
					if (startedAt < startupTimeout) {
						restart = false;
						final String rstart = wrapperRestartMsg;
						final long nbsec = (startupTimeout - startedAt)/1000;
						System.err.println("RestartJvm: Can't restart JVM before "+nbsec+" sec.");

						Timer timer = new Timer();
						TimerTask task = new TimerTask() {
							@Override
							public void run() {
								if (!running) {
									return;
								}
								System.err.println("RestartJvm: JVM will be restart =================================");
								sendMail();
								System.err.println(rstart);
								// The retry goes through run again, including configure and the
								// wait computation.
								RestartJvm.this.run();
							}
						};
						long x = System.currentTimeMillis() + (nbsec + 10)*1000;
						System.err.println("RestartJvm: next restart try at "+new java.util.Date(x));
						timer.schedule(task, (nbsec + 10)*1000);
					}
				}
				if (restart) {
					System.err.println("RestartJvm: JVM will be restart =================================");
					sendMail();
					System.err.println(wrapperRestartMsg);
				}
			} else {
				System.err.println("RestartJvm: restart capacity disabled on this JVM");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// envoi du message de notification
	private void sendMail() {
		try {
			MailConsole mail = new MailConsole();
			if (!StringUtility.isEmpty(propFile)) {
				BeanProperties.setProperties(StringUtility.parseSystemProperty(propFile), mail, false);
			}
			if (!StringUtility.isEmpty(rcpt)) {
				mail.setTo(rcpt);
			}
			if (StringUtility.isEmpty(mail.getAllRcpt())) {
				if (debug) System.err.println("RestartJvm: no rcpt defined - can't send mail");
				return;
			}
			// sujet par defaut
			if (StringUtility.isEmpty(mail.getSubject())) {
				mail.setSubject("Notification RestartJvm");
			}
			// texte par defaut
			if (StringUtility.isEmpty(mail.getText())) {
				StringBuilder sb = new StringBuilder("Bonjour,\n\n");
				sb.append("Ceci est une notification du thread RestartJvm :\n");
				sb.append("La JVM va être redémarée.\n");
				sb.append("\nCordialement,");
				mail.setText(sb.toString());
			}
			mail.sendSmtp();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean isDebug() {
		return debug;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	public String getPropFile() {
		return propFile;
	}

	public void setPropFile(String propFile) {
		this.propFile = propFile;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getRcpt() {
		return rcpt;
	}

	public void setRcpt(String rcpt) {
		this.rcpt = rcpt;
	}

	public String getControlFile() {
		return controlFile;
	}

	public void setControlFile(String controlFile) {
		this.controlFile = controlFile;
	}

	public String getRestartDelay() {
		return restartDelay;
	}

	public void setRestartDelay(String restartDelay) {
		this.restartDelay = restartDelay;
	}

}
