package zenvizo.hub;

import java.util.Properties;

import zenvizo.util.StringUtility;

/**
 * Hub agent "mllp": an MLLP (HL7) listener as Mllp2File that acknowledges each message once it is
 * stored in its folder, with an HTTP sender on that folder posting each message to url and
 * removing it once sent.
 */
public class Mllp2Http extends Mllp2File {

	final HttpSender sender = new HttpSender();

	@Override
	public void setProperties(Properties p) {
		super.setProperties(p);
		sender.setProperties(p);
	}

	@Override
	public void configure() {
		super.configure();
		if (!StringUtility.isEmpty(propFile)) {
			sender.setPropFile(propFile);
			sender.configure();
		}
	}

	@Override
	public void run() {
		sender.setName(getName() + "-http");
		sender.setParent(parent);
		sender.setDaemon(true);
		if (StringUtility.isEmpty(sender.getStableDelay())) sender.setStableDelay("1s");
		sender.start();
		super.run();
		sender.stopAgent();
	}

	@Override
	public String getSenderName() {
		return "Mllp2Http";
	}

	@Override
	public String getDestination() {
		return sender.getDestination();
	}
}
