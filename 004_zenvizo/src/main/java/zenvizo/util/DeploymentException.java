package zenvizo.util;

/**
 * A failure to deploy a component, carrying the exception that caused it, which the logs show
 * as the linked exception.
 */
public class DeploymentException extends Exception
{
	private static final long serialVersionUID = 1L;

	public DeploymentException(String message) {
		super(message);
	}

	public DeploymentException(String message, Throwable linked) {
		super(message, linked);
	}

	/** The exception that caused the failure, or null. */
	public Throwable getLinkedException() {
		return getCause();
	}
}
