package oasis.names.tc.saml._2_0.assertion;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for AttributeType complex type: a named attribute of the subject and its
 * values. A value of a Java type (a String) is written with its xsi:type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AttributeType", propOrder = {
    "attributeValue"
})
public class AttributeType {

    @XmlElement(name = "AttributeValue", nillable = true)
    protected Object[] attributeValue;
    @XmlAttribute(name = "Name", required = true)
    protected String name;
    @XmlAttribute(name = "NameFormat")
    protected String nameFormat;
    @XmlAttribute(name = "FriendlyName")
    protected String friendlyName;

    /**
     * Gets a copy of the attributeValue array; an unset array reads as empty.
     */
    public Object[] getAttributeValue() {
        if (attributeValue == null) {
            return new Object[0];
        }
        Object[] target = new Object[attributeValue.length];
        System.arraycopy(attributeValue, 0, target, 0, attributeValue.length);
        return target;
    }

    public void setAttributeValue(Object[] values) {
        int len = values.length;
        this.attributeValue = new Object[len];
        for (int i = 0; i < len; i++) {
            this.attributeValue[i] = values[i];
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public String getNameFormat() {
        return nameFormat;
    }

    public void setNameFormat(String value) {
        this.nameFormat = value;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public void setFriendlyName(String value) {
        this.friendlyName = value;
    }

}
