package org.w3._2003._05.soap_envelope;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for Fault complex type: the reason of a SOAP 1.2 fault, the node and role where
 * it happened, and its detail.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Fault", propOrder = {
    "reason",
    "node",
    "role",
    "detail"
})
public class Fault
{

    @XmlElement(name = "Reason", required = true)
    protected Faultreason reason;
    @XmlElement(name = "Node")
    @XmlSchemaType(name = "anyURI")
    protected String node;
    @XmlElement(name = "Role")
    @XmlSchemaType(name = "anyURI")
    protected String role;
    @XmlElement(name = "Detail")
    protected Detail detail;

    public Faultreason getReason()
    {
        return reason;
    }

    public void setReason(Faultreason value)
    {
        this.reason = value;
    }

    public String getNode()
    {
        return node;
    }

    public void setNode(String value)
    {
        this.node = value;
    }

    public String getRole()
    {
        return role;
    }

    public void setRole(String value)
    {
        this.role = value;
    }

    public Detail getDetail()
    {
        return detail;
    }

    public void setDetail(Detail value)
    {
        this.detail = value;
    }

}
