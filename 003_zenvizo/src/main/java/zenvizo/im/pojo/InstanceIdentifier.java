package zenvizo.im.pojo;

import java.util.Date;

/**
 * An identifier of a subject (type SS for the social security number): value, issuer and validity.
 */
public class InstanceIdentifier extends PojoBase {

	private static final long serialVersionUID = 1L;

	AdditionalInfo additionalInfo;
	String type;
	String value;
	String issuedBy;
	Date effectiveDate;
	Date expirationDate;

	public void setAdditionalInfo(AdditionalInfo val) { additionalInfo = val; }
	public AdditionalInfo getAdditionalInfo() { return additionalInfo; }
	public void setType(String val) { type = val; }
	public String getType() { return type; }
	public void setValue(String val) { value = val; }
	public String getValue() { return value; }
	public void setIssuedBy(String val) { issuedBy = val; }
	public String getIssuedBy() { return issuedBy; }
	public void setEffectiveDate(Date val) { effectiveDate = val; }
	public Date getEffectiveDate() { return effectiveDate; }
	public void setExpirationDate(Date val) { expirationDate = val; }
	public Date getExpirationDate() { return expirationDate; }
}
