package zenvizo.acp.client;

import java.io.Serializable;

/**
 * The description of one field of the messages of a service, as the server sends it: its
 * name, its data type and its length.
 */
public class AplkDataDescription implements Serializable {

	static final long serialVersionUID = 1L;

	String name;
	String type;
	int length;

	AplkDataDescription(final AplkData name, final AplkData type, final AplkData length) {
		this.name = String.valueOf(name.Value());
		this.type = String.valueOf(type.Value());
		final Object l = length.Value();
		if (l instanceof Number) {
			this.length = ((Number) l).intValue();
		} else if (l != null) {
			this.length = Integer.parseInt(l.toString().trim());
		}
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public int getLength() {
		return length;
	}

	public String toString() {
		return name + " " + type + "(" + length + ")";
	}
}
