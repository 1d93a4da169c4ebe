package zenvizo.util;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.Duration;

/**
 * An XML Schema duration (xs:duration, "P1Y2M3DT4H5M6.7S"), read from its text; a text that is
 * not one throws IllegalArgumentException.
 */
public class DurationFormat
{
	private final Duration duration;

	public DurationFormat(String text) {
		if (text == null) throw new IllegalArgumentException("no duration");
		try {
			duration = DatatypeFactory.newInstance().newDuration(text.trim());
		} catch (DatatypeConfigurationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The duration that was read. */
	public Duration getDuration() {
		return duration;
	}

	public String toString() {
		return duration.toString();
	}
}
