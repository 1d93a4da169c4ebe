package zenvizo.connector.convert;

/**
 * EBCDIC France (code page 297) to ISO-8859-1.
 */
public class EbcdicIsoFR extends CharacterSet
{
	public EbcdicIsoFR()
	{
		super("Cp297");
	}
}
