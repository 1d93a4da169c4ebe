/*
 * Holds one patient's demographic fields as a bean, together with the patient's stays. Most
 * setters mark the object touched; the exceptions are sendingFacility, timestamp and touched
 * itself. The stays live in a BidirectionalSet with back reference "demographic", so each stay
 * added gets this object as its demographic. Because Demographic has a writable touched property,
 * each add also sets touched to true.
 */
package zenvizo.process.bi;

import java.io.Serializable;
import java.util.Date;
import java.util.Set;

import zenvizo.util.JavaElementTypeMeta;
import zenvizo.util.MethodInvisible;

/**
 * Demographic data of a patient, with its stays.
 */
public class Demographic extends Pojo implements Serializable
{
    String pid;
    String sex;
    String birthDate;
    String birthYear;
    String birthMonth;
    String birthDay;
	String zip;
	String state;
    String city;
	String country;
    String sendingFacility;

	Set stay = new BidirectionalSet<Stay>(this, "demographic");

	Date
		timestamp;

	@MethodInvisible( "true")
	public void setTimestamp( Date x) { timestamp = x; }
	/**
	 * A null timestamp is replaced by the current time on the next read, so the getter never
	 * returns null.
	 */
	@MethodInvisible( "true")
	public  Date getTimestamp() { if ( timestamp == null) timestamp = new Date(); return timestamp; }

	public void setPid( String x) { pid = x; touched = true; }
	@IdMark("assigned")
	public String getPid() { return pid; }

	public void setSex( String x) { sex = x; touched = true; }
	public String getSex() { return sex; }

	public void setBirthDate( String x) { birthDate = x; touched = true; }
	public String getBirthDate() { return birthDate; }
    public void setBirthYear( String x) { birthYear = x; touched = true; }
	public String getBirthYear() { return birthYear; }
    public void setBirthMonth( String x) { birthMonth = x; touched = true; }
    public String getBirthMonth() { return birthMonth; }
    public void setBirthDay( String x) { birthDay = x; touched = true; }
    public String getBirthDay() { return birthDay; }

    public void setZip( String x) { zip = x; touched = true; }
	public String getZip() { return zip; }
	public void setState( String x) { state = x; touched = true; }
	public String getState() { return state; }
	public void setCountry( String x) { country = x; touched = true; }
	public String getCountry() { return country; }
    public void setCity( String x) { city = x; touched = true; }
    public String getCity() { return city; }

    /**
     * No touched mark here, so changing only the sending facility leaves touched as it was.
     */
    public void setSendingFacility( String x) { sendingFacility = x; }
    public String getSendingFacility() { return sendingFacility; }

	/**
	 * A plain set stored here is kept as it is until getStay wraps it. Setting null keeps null,
	 * and getStay then returns null.
	 */
	@JavaElementTypeMeta("zenvizo.process.bi.Stay")
	public void setStay( Set x) { stay = x; touched = true; }
	@JavaElementTypeMeta("zenvizo.process.bi.Stay")
	public Set getStay()
	{
		// wrap a plain set so each stay points back to this demographic
		if ( stay != null && !stay.getClass().equals(BidirectionalSet.class))
		{
			// Wrapping copies each element through BidirectionalSet.add, so every existing stay
			// gets this demographic and each copy sets touched. The exact class check also rewraps
			// subclasses of BidirectionalSet.
			stay = new BidirectionalSet<Stay>( this, "demographic", stay);
		}
		return stay;
	}

	@MethodInvisible( "true")
	public void setTouched( boolean how) { touched = how; }
	@MethodInvisible( "true")
	@Override
	public boolean getTouched() { return touched; }
	@MethodInvisible( "true")
	@Override
	public String toString()
	{
		// stay is printed through the set's own toString, which runs each stay's toString as well.
		return " pid="+pid +" sex="+sex +" birthYear="+birthYear +" birthMonth="+birthMonth +
                " birthDay="+birthDay +" zip="+zip +" state="+state +" country="+country
                +" stay="+stay;
	}
}
