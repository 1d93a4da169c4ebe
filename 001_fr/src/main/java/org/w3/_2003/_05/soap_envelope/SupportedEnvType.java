package org.w3._2003._05.soap_envelope;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.namespace.QName;

/**
 * <p>Java class for SupportedEnvType complex type: the qualified name of an envelope version that
 * a node supports, sent in an Upgrade header.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SupportedEnvType")
public class SupportedEnvType
{

    @XmlAttribute(name = "qname", required = true)
    protected QName qname;

    public QName getQname()
    {
        return qname;
    }

    public void setQname(QName value)
    {
        this.qname = value;
    }

}
