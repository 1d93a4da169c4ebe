package oasis.names.tc.saml._2_0.assertion;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlID;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.CollapsedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * <p>Java class for AssertionType complex type: the issuer, the subject, the conditions and the
 * statements of a SAML 2.0 assertion, with its Version, ID and IssueInstant. The ID is the target
 * of the assertion's enveloped signature.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AssertionType", propOrder = {
    "issuer",
    "subject",
    "conditions",
    "statementOrAuthnStatementOrAuthzDecisionStatement"
})
public class AssertionType {

    @XmlElement(name = "Issuer", required = true)
    protected NameIDType issuer;
    @XmlElement(name = "Subject")
    protected SubjectType subject;
    @XmlElement(name = "Conditions")
    protected ConditionsType conditions;
    // The element name picks the class; Statement has no type of its own and is read through
    // xsi:type.
    @XmlElements({
        @XmlElement(name = "Statement"),
        @XmlElement(name = "AuthnStatement", type = AuthnStatementType.class),
        @XmlElement(name = "AuthzDecisionStatement", type = AuthzDecisionStatementType.class),
        @XmlElement(name = "AttributeStatement", type = AttributeStatementType.class)
    })
    protected StatementAbstractType[] statementOrAuthnStatementOrAuthzDecisionStatement;
    @XmlAttribute(name = "Version", required = true)
    protected String version;
    @XmlAttribute(name = "ID", required = true)
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlID
    @XmlSchemaType(name = "ID")
    protected String id;
    @XmlAttribute(name = "IssueInstant", required = true)
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar issueInstant;

    public NameIDType getIssuer() {
        return issuer;
    }

    public void setIssuer(NameIDType value) {
        this.issuer = value;
    }

    public SubjectType getSubject() {
        return subject;
    }

    public void setSubject(SubjectType value) {
        this.subject = value;
    }

    public ConditionsType getConditions() {
        return conditions;
    }

    public void setConditions(ConditionsType value) {
        this.conditions = value;
    }

    /**
     * Gets a copy of the statements array; an unset array reads as empty.
     */
    public StatementAbstractType[] getStatementOrAuthnStatementOrAuthzDecisionStatement() {
        if (statementOrAuthnStatementOrAuthzDecisionStatement == null) {
            return new StatementAbstractType[0];
        }
        StatementAbstractType[] target = new StatementAbstractType[statementOrAuthnStatementOrAuthzDecisionStatement.length];
        System.arraycopy(statementOrAuthnStatementOrAuthzDecisionStatement, 0, target, 0, target.length);
        return target;
    }

    public void setStatementOrAuthnStatementOrAuthzDecisionStatement(StatementAbstractType[] values) {
        int len = values.length;
        this.statementOrAuthnStatementOrAuthzDecisionStatement = new StatementAbstractType[len];
        for (int i = 0; i < len; i++) {
            this.statementOrAuthnStatementOrAuthzDecisionStatement[i] = values[i];
        }
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String value) {
        this.version = value;
    }

    public String getID() {
        return id;
    }

    public void setID(String value) {
        this.id = value;
    }

    public XMLGregorianCalendar getIssueInstant() {
        return issueInstant;
    }

    public void setIssueInstant(XMLGregorianCalendar value) {
        this.issueInstant = value;
    }

}
