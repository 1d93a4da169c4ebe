package zenvizo.port.dmp.dmputil;

/**
 * One patient entry of a PatientContainer; no caller reads or sets a property of it.
 */
public class PatientDmp extends BaseBean {

	private static final long serialVersionUID = 1L;
}
