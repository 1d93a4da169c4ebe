package zenvizo.widget;

/**
 * The definition of a widget that a process definition or a widget set carries: its name, the
 * name shown to the user, its type and its free parameters.
 */
public class WidgetDefinition implements Cloneable {

	String name;
	String displayName;
	String type;
	String[] parameters;

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getDisplayName() { return displayName; }
	public void setDisplayName(String displayName) { this.displayName = displayName; }
	public String getType() { return type; }
	public void setType(String type) { this.type = type; }
	public String[] getParameters() { return parameters; }
	public void setParameters(String[] parameters) { this.parameters = parameters; }

	/** A copy with its own parameter array. */
	public Object clone() {
		try {
			WidgetDefinition w = (WidgetDefinition) super.clone();
			if (parameters != null) w.parameters = parameters.clone();
			return w;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
}
