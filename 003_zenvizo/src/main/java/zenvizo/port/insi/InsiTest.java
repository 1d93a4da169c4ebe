package zenvizo.port.insi;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Process-wide holder of the test flag and the details of a test call. One instance is shared
 * through the static field.
 */
public class InsiTest {
	private boolean test;   // flag is set to true when testing
	private boolean debug;
	
	private String calledService;
	private String injection;
	private String testId;
	
	public static InsiTest instance;
	protected static Logger log4j = Logger.getLogger("insi");

	// Initialisation de l'instance globale
	public static InsiTest initInstance() {
		// Lazy creation without synchronisation. The first caller creates the instance and later
		// calls return that same one.
		if (instance == null) instance = new InsiTest();
		return instance;
	}
	
	public static boolean isTestActive() {
		// Returns false when the instance was never initialised, so callers need no null check.
		return (instance != null && instance.getTest());
	}
	
	// Retourne l'instance globale
	public static InsiTest getInstance() {
		return instance;
	}
	
	/**
	 * Lecture de l'état de test
	 * @return <code>true</code> si on est en mode test
	 */
	public boolean getTest() {
	    return test;
	}
	
	/**
	 * Positionne l'état de test
	 * @param test <code>true</code> si on est en mode test
	 */
	public void setTest(boolean test) {
		this.test = test;  
		
		// The appender is looked up by the name "console". When it is absent, only the logger
		// level changes.
		ConsoleAppender appender = (ConsoleAppender) log4j.getAppender("console");
		if (test) {
			log4j.setLevel(Level.INFO);
			if (appender != null) appender.setThreshold(Level.INFO);
		}
		else if (debug) {
			log4j.setLevel(Level.DEBUG);
			if (appender != null) appender.setThreshold(Level.DEBUG);
		}
	}
	
	/**
	 * Met en mémoire l'état de mise au point
	 * @param debugState <code>true</code> si l'on est en debug.
	 */
	public void saveDebugState(boolean debugState) {
		this.debug = debugState;
	}
	
	public String getCalledService() {
		return calledService;
	}
	public void setCalledService(String calledService) {
		this.calledService = calledService;
	}
	
	public String getInjection() {
		return injection;
	}
	public void setInjection(String injection) {
		this.injection = injection;
	}
	
	public String getTestId() {
		return testId;
	}
	public void setTestId(String testId) {
		this.testId = testId;
	}
	
}
