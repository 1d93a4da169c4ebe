package zenvizo.connector.convert;

/**
 * EBCDIC US (code page 037) to ISO-8859-1.
 */
public class EbcdicIsoUS extends CharacterSet
{
	public EbcdicIsoUS()
	{
		super("Cp037");
	}
}
