/*
 * Holds the settings of a process notification: the channel type, email and sms recipient lists,
 * fault and alert lists, sender, subject, text, attachments, and timing through a repeat interval,
 * a cron expression and a grace period. It is a plain holder of these values. clone copies every
 * setting and the description. toString renders the object through the JavaXML converter.
 */
package zenvizo.process.bpel;

import com.fasterxml.jackson.annotation.JsonInclude;

import zenvizo.convert.JavaXML;
import zenvizo.util.ClassVersion;
import zenvizo.util.StringUtility;

@ClassVersion
(
  date = {"21/11/2011" , "11/06/2013", "24/02/2014", "06/05/2019"},
  reason = {"attachment", "type", "cronExpression", "gracePeriod"}
)

@JsonInclude(JsonInclude.Include.NON_NULL)
public class Notification extends NamedDescription {

    private static final long serialVersionUID = -8303471605906247861L;
    
    // Defaults to "mail"; any other string is stored as given.
    String type = "mail";
    String[] fault;
    String[] alert;
    String[] email;
    String[] sms;
    String from;
    String subject;
    String text;
    // 60 * 60 * 1000 = 3,600,000, one hour if read as milliseconds.
    long interval = 60 * 60 * 1000;
    String cronExpression;
    String[] attachment;
    // Left at 0 unless set.
    long gracePeriod;

    /**
     * Type de la notification.
     * mail et sms sont automatiquement supportes
     */
    public String getType()
    {
      return type;
    }
    
    /**
     * Type de la notification. 
     * mail et sms sont automatiquement supportes
     */
    public void setType(String type)
    {
      this.type = type;
    }
    
    /**
     * Set Fault attribute
     */
    public void setFault(String[] val) {
        fault = val;
    }

    public String[] getFault() {
        return fault;
    }

    /**
     * Set Alert attribute
     */
    public void setAlert(String[] val) {
        alert = val;
    }

    public String[] getAlert() {
        return alert;
    }

    /**
     * Set Email attribute
     */
    public void setEmail(String[] val) {
        email = val;
    }

    public String[] getEmail() {
        return email;
    }

    /**
     * Set Sms attribute
     */
    public void setSms(String[] val) {
        sms = val;
    }

    public String[] getSms() {
        return sms;
    }

    /**
     * Set From attribute
     */
    public void setFrom(String val) {
        from = val;
    }

    public String getFrom() {
        return from;
    }

    /**
     * Set Subject attribute
     */
    public void setSubject(String val) {
        subject = val;
    }

    public String getSubject() {
        return subject;
    }

    /**
     * Set Text attribute
     */
    public void setText(String val) {
        text = val;
    }

    public String getText() {
        return text;
    }

    /**
     * Set Interval attribute
     */
    public void setInterval(long val) {
        interval = val;
    }

    public long getInterval() {
        return interval;
    }

    public String[] getAttachment(){
      return attachment;
    }

    public void setAttachment(String[] attachment){
      this.attachment = attachment;
    }

    public String getCronExpression() {
        return cronExpression;
    }
    
    public void setCronExpression(String cronExpression) {
        this.cronExpression = cronExpression;
    }

    public long getGracePeriod() {
        return gracePeriod;
    }
    
    public void setGracePeriod(long gracePeriod) {
        this.gracePeriod = gracePeriod;
    }
    
    public Object clone() {
        Notification n = new Notification();
        n.setType(getType());
        n.setName(getName());
        // The plain description is set before the bundle so that setDescriptionBundle can seed the
        // copied bundle's default-locale entry from it when that entry is missing.
        n.setDescription(getDescription());
        // getDescriptionBundle creates a bundle on this notification if it had none, so the clone
        // always receives a bundle copy.
        if (getDescriptionBundle() != null) {
            n.setDescriptionBundle((LocalStringBundle) getDescriptionBundle().clone());
        }
        n.setFrom(getFrom());
        n.setSubject(getSubject());
        n.setText(getText());
        n.setInterval(getInterval());
        // Array fields go through StringUtility.cloneStringArray instead of being assigned
        // directly.
        n.setAttachment(StringUtility.cloneStringArray(getAttachment()));
        n.setFault(StringUtility.cloneStringArray(getFault()));
        n.setAlert(StringUtility.cloneStringArray(getAlert()));
        n.setEmail(StringUtility.cloneStringArray(getEmail()));
        n.setSms(StringUtility.cloneStringArray(getSms()));
        n.setCronExpression(getCronExpression());
        n.setGracePeriod(getGracePeriod());
        // The parent, process and other transient links are not copied, so the clone starts
        // detached.
        return n;
    }

    @Override
    public String toString() {
        // A new converter is built and set up on every call; the three format strings control how
        // the XML is written, and the converted result is cast to String.
        JavaXML xmlConv = new JavaXML();
        xmlConv.setFormat("allow-java-encodings=false");
        xmlConv.setFormat("class-comments=false");
        xmlConv.setFormat("use-cdata=true");
        return (String) xmlConv.convert(this);
    }
}
