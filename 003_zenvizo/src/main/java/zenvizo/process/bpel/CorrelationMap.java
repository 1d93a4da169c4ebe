/*
 * Ties a correlation set, by name, to a transformer, by name, and can also hold the transformer's
 * resolved definition.
 */
package zenvizo.process.bpel;

import zenvizo.transform.TransformerDefinition;

public class CorrelationMap extends NamedDescription
{
	String correlationSetName;
	String transformer;
	TransformerDefinition transformerDefinition;
	public void setCorrelationSetName(String val) { correlationSetName=val; }
	public String getCorrelationSetName() { return correlationSetName; }
	public void setTransformer(String val) { transformer=val; }
	public String getTransformer() { return transformer; }
	public void setTransformerDefinition(TransformerDefinition val) { transformerDefinition=val; }
	public TransformerDefinition getTransformerDefinition() { return transformerDefinition; }
	/**
	 * The clone copies names and description but not transformerDefinition, so the copy has no
	 * resolved definition.
	 */
	public Object clone()
	{
		CorrelationMap cm=new CorrelationMap();
		cm.setName(getName());
		cm.setDescriptionFrom(this);
		cm.setCorrelationSetName(getCorrelationSetName());
		cm.setTransformer(getTransformer());
		return cm;
	}
}
