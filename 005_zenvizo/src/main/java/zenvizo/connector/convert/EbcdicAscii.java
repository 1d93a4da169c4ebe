package zenvizo.connector.convert;

/**
 * EBCDIC (international code page 037) to ISO-8859-1.
 */
public class EbcdicAscii extends CharacterSet
{
	public EbcdicAscii()
	{
		super("Cp037");
	}
}
