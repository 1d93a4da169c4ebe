package zenvizo.util;

import java.io.BufferedReader;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Class to build error acks for HL7 messages
 * 
 *
 */
public class Hl7AckErr implements AckBuilder {

	/**
	 * SimpleDateFormat is not thread-safe, and this shared static instance is used by every
	 * caller.
	 */
	private static SimpleDateFormat sdf=new SimpleDateFormat("yyyyMMddHHmmss");
	
	String defaultValue="MSH|^~\\&|?|?|?|?|%d||ACK|?|?|?\r\nMSA|AE|?|%e";

	/**
	 * @return pattern to generate error ack message
	 */
	public String getDefaultValue() {
		return defaultValue;
	}

	/**
	 * the message shall be built with this pattern when the received message cannot be parsed
	 * %d is replaced with the current date
	 * %e is replaced with the error message
	 * 
	 * @param defaultValue pattern to set
	 */
	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}
	
	/**
	 * Builds an error acknowledgement message (MSA|AE) from the MSH segment of the received message
	 *  
	 * @return product content 
	 */
	@Override
	public byte[] buildResponse(String content, String cause, boolean debug) {
		try {
			// on recupere le message
			BufferedReader br = new BufferedReader(new StringReader(content));
			String msh = br.readLine();
			br.close();
			// Fields are taken from the first line only; t[0] is assumed to be "MSH", so sender
			// and receiver (2,3 and 4,5) are swapped in the reply.
			String t[] = StringUtility.toArray(msh,"|",true);
			StringBuilder sb = new StringBuilder();
			sb.append(t[0]).append('|').append(t[1]).append('|');
			sb.append(t[4]).append('|').append(t[5]).append('|');
			sb.append(t[2]).append('|').append(t[3]).append('|');
			sb.append(t[6]).append('|').append(t[7]).append('|');
			// The current time in milliseconds becomes the reply's control id, and t[9], the
			// incoming control id, is echoed in the MSA segment.
			sb.append("ACK").append('|').append(System.currentTimeMillis());
			for (int i=10;i<t.length;i++)
				sb.append('|').append(t[i]);
			sb.append("\r");
			sb.append("MSA|AE|").append(t[9]).append("|").append(cause).append("\r");
			return sb.toString().getBytes();
		} catch (Exception e) {
			if (debug) {
				System.err.println("Hl7AckErr error on content="+content);
				e.printStackTrace();
			}
			// An empty pattern turns any parse failure into an empty response.
			if (StringUtility.isEmpty(defaultValue)) return new byte[0];
			String err = e.getMessage() != null ? e.getMessage() : e.toString();
			if (e instanceof ArrayIndexOutOfBoundsException)
				err = "message parse error (field "+err+")";
			String date = sdf.format(new Date());
			// replace inserts the error text literally, so a '$' or '\' in it is kept as is.
			String msg = defaultValue.replace("%d",date).replace("%e",err);
			return msg.getBytes();
		}
	}

    public static void main(String[] args) throws Exception {
		Hl7AckErr test = new Hl7AckErr();
		byte[] resp = test.buildResponse(FileContent.getContentAsString(args[0]),args[1],true);
		System.out.println("RESP :\n"+new String(resp));
		System.out.println("------------------------------------");
	}
    
}
