package zenvizo.util;

import javax.servlet.http.HttpServletRequest;

/**
 * Builds an extra ZJB segment whose fields are header^value pairs taken from the listed HTTP
 * request headers.
 */
public class HL7HeaderProcessor implements HeaderProcessor
{
	String headers;
	boolean debug;
	
	@Override
	public byte[] processHeader(byte[] rawData, byte[] inboundHeader, byte[] inboundFooter, HttpServletRequest request)
	{
		if (StringUtility.isEmpty(headers)) return null;
		StringBuilder sb = new StringBuilder();
		String[] hds = StringUtility.toArray(headers, ",", true);
		for (int i=0;i<hds.length;i++)
		{
			String value = request.getHeader(hds[i]);
			// A missing header still gets a field with an empty value.
			if (value==null) value = "";
			if (sb.length()>0) sb.append("|");
			sb.append(hds[i]).append("^").append(value);
		}
		if (sb.length()>0)
		{
			StringBuilder response = new StringBuilder();
			// Reads the last two bytes before the footer, so rawData must hold at least two bytes
			// more than the footer.
			byte dernier = rawData[rawData.length-inboundFooter.length-1];
			byte avdernier = rawData[rawData.length-inboundFooter.length-2];

			// end the extra-data with \r\n when the message has no segment terminator
			if (dernier!=0x0D && dernier != 0x0A) sb.append("\r\n");
			response.append("ZJB|").append(sb.toString());
			
			// otherwise end it with the same \r or \r\n as the message
			if (dernier==0x0D) response.append('\r');
			else if (avdernier == 0x0D && dernier == 0x0A) response.append("\r\n");
			
			if (debug) System.err.println("HL7HeaderProcessor: add extra-data [ "+StringUtility.humanReadable(response.toString(),false)+" ]");
			return response.toString().getBytes();
		}
		return null;
	}

	/**
	 * @return the headers
	 */
	public String getHeaders()
	{
		return headers;
	}

	/**
	 * @param headers the headers to set
	 */
	public void setHeaders(String headers)
	{
		this.headers = headers;
	}

	/**
	 * @return the debug
	 */
	public boolean isDebug()
	{
		return debug;
	}

	/**
	 * @param debug the debug to set
	 */
	public void setDebug(boolean debug)
	{
		this.debug = debug;
	}
	
}
