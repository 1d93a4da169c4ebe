package zenvizo.process.bpel;

import zenvizo.process.GenUtility;
import zenvizo.util.ClassVersion;

@ClassVersion(
		date={"19/12/2011","29/03/2012"},
		reason={"Added actTrace and actStderrTrace for trace control",
				"Added activityId as an imutable id, initialized only when null on get, set from the process xml"}
		)
public class Activity extends NamedDescription {
	int sequenceNumber;
	String activityId;
	boolean commentOut;
	LocalStringBundle nameBundle;
	// -1 leaves the trace level unset for this activity.
	int actTrace=-1;
	int actStderrTrace=-1;

	/* (non-Javadoc)
	 * @see zenvizo.process.bpel.NamedDescription#setName(java.lang.String)
	 */
	@Override
	public void setName(String val) {
		super.setName(val);
	}

	/* (non-Javadoc)
	 * @see zenvizo.process.bpel.NamedDescription#getName()
	 */
	@Override
	public String getName() {
		return getName(null);
	}
	
	public void setName(String locale,String val) {
		if(nameBundle==null)
			nameBundle=new LocalStringBundle();
		nameBundle.setString(locale, val);
	}
	
	// Looks up the localized name first and falls back to the plain name when there is no bundle
	// or it has no entry for this locale.
	public String getName(String locale) {
		if(nameBundle!=null) {
			String n=nameBundle.getString(locale);
			if(n!=null)
				return n;
		}
		return super.getName();
	}
	
	// Copies the bundle by clone so later edits on one activity do not reach the other; the clone
	// is not seeded with this activity's old name. A null source leaves this activity unchanged.
	public void setNameFrom(Activity act) {
		if(act==null)
			return;
		if(act.getNameBundle()!=null)
			nameBundle=(LocalStringBundle) act.getNameBundle().clone();
		else
			setNameBundle(null);
		
		if(act.getName()!=null)
			setName(act.getName());
	}
    /**
	 * @param val the sequenceNumber to set
	 */
	public void setSequenceNumber(int val) {
		sequenceNumber = val;
	}
	/**
	 * @return the sequenceNumber
	 */
	public int getSequenceNumber() {
		return sequenceNumber;
	}
	/**
	 * @param how the commentOut to set
	 */
	public void setCommentOut(boolean how) {
		commentOut = how;
	}
	/**
	 * @return the commentOut
	 */
	public boolean getCommentOut() {
		return commentOut;
	}
	/**
	 * @return the nameBundle
	 */
	public LocalStringBundle getNameBundle() {
		return nameBundle;
	}
	/**
	 * @param nameBundle the nameBundle to set
	 */
	public void setNameBundle(LocalStringBundle nameBundle) {
		this.nameBundle = nameBundle;
		// Seeds the default-locale entry from the plain name so getName() keeps returning it once
		// a bundle is attached, unless the bundle already holds a default.
		if(nameBundle!=null && name!=null && nameBundle.getStringForLocale(null)==null)
			nameBundle.setString(null, name);
	}
	/**
	 * @param val the actTrace to set
	 */
	public void setActTrace(int val) {
		this.actTrace = val;
	}
	/**
	 * @return the actTrace
	 */
	public int getActTrace() {
		return actTrace;
	}
	/**
	 * @param val the actStderrTrace to set
	 */
	public void setActStderrTrace(int val) {
		this.actStderrTrace = val;
	}
	/**
	 * @return the actStderrTrace
	 */
	public int getActStderrTrace() {
		return actStderrTrace;
	}
	/**
	 * @return the activityId, computed on first access when not set
	 */
	public String getActivityId() {
		// The id is generated once on first read and kept, so later reads return the same value
		// unless setActivityId replaces it.
		if(activityId==null)
			activityId=GenUtility.computeObjectId(this.getClass());
		return activityId;
	}
	/**
	 * @param val the activityId to set
	 */
	public void setActivityId(String val) {
		activityId=val;
	}
}
