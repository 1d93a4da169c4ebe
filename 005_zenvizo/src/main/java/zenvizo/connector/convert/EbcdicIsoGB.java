package zenvizo.connector.convert;

/**
 * EBCDIC United Kingdom (code page 285) to ISO-8859-1.
 */
public class EbcdicIsoGB extends CharacterSet
{
	public EbcdicIsoGB()
	{
		super("Cp285");
	}
}
