<#-- Property accessors of the classes that port.dao.Reverse generates (hibernate-tools hbm2java, template path
     ${zenvizo.home}/classes): hibernate-tools' own accessors, with the element class of a Set on its getter and
     setter (zenvizo.util.JavaElementTypeMeta), which port.dao.FixTypeName sets from the hbm.xml mapping and
     Reverse reads to find the top-level classes and the cascades. -->
<#foreach property in pojo.getAllPropertiesIterator()>
<#if pojo.getMetaAttribAsBool(property, "gen-property", true)>
<#if pojo.hasFieldJavaDoc(property)>
    /**
     * ${pojo.getFieldJavaDoc(property, 4)}
     */
</#if>
    <#include "GetPropertyAnnotation.ftl"/>
<#assign isSet = pojo.getJavaTypeName(property, jdk5)?starts_with("Set")>
<#if isSet>
	@zenvizo.util.JavaElementTypeMeta("java.lang.Object")
</#if>
    ${pojo.getPropertyGetModifiers(property)} ${pojo.getJavaTypeName(property, jdk5)} ${pojo.getGetterSignature(property)}() {
        return this.${property.name};
    }

<#if isSet>
	@zenvizo.util.JavaElementTypeMeta("java.lang.Object")
</#if>
    ${pojo.getPropertySetModifiers(property)} void set${pojo.getPropertyName(property)}(${pojo.getJavaTypeName(property, jdk5)} ${property.name}) {
        this.${property.name} = ${property.name};
    }
</#if>
</#foreach>
