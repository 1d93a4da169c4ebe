package zenvizo.jms.server;

import javax.jms.Topic;

/** A JeeFS topic: each message goes to every subscriber. */
public class FSTopic extends FSDestination implements Topic
{
	private static final long serialVersionUID = 1L;

	public FSTopic(String name) {
		super(name);
	}

	public String getTopicName() {
		return name;
	}

	@Override
	public String toURI() {
		return "topic:" + name;
	}
}
