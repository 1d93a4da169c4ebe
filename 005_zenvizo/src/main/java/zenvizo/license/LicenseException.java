package zenvizo.license;

/**
 * A licence is missing, expired, refused or could not be checked.
 */
public class LicenseException extends Exception
{
	private static final long serialVersionUID = 1L;

	public LicenseException(String message)
	{
		super(message);
	}
}
