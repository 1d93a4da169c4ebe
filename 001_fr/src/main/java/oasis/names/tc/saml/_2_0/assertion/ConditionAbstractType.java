package oasis.names.tc.saml._2_0.assertion;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ConditionAbstractType complex type: the base of the conditions held by
 * {@link ConditionsType}.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ConditionAbstractType")
@XmlSeeAlso({
    AudienceRestrictionType.class,
    OneTimeUseType.class,
    ProxyRestrictionType.class
})
public abstract class ConditionAbstractType {
}
