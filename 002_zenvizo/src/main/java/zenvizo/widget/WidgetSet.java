package zenvizo.widget;

/**
 * A set of widget definitions, as the deployment tool reads and writes the system and template
 * widgets (in XML).
 */
public class WidgetSet {

	WidgetDefinition[] widgetDefinition;

	public WidgetDefinition[] getWidgetDefinition() { return widgetDefinition; }
	public void setWidgetDefinition(WidgetDefinition[] val) { widgetDefinition = val; }
}
