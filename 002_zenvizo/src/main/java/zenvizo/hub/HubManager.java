package zenvizo.hub;

/**
 * The remote management of a hub ("manager" setting, SftpJeeboxManager by default): it runs in
 * its own thread and the hub calls survey() every manager.surveyDelay seconds.
 */
public interface HubManager extends Runnable {

	void setParent(JeeboxHub hub);

	void survey();
}
