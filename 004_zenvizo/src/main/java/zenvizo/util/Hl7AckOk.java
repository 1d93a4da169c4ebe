package zenvizo.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.StringReader;
import java.text.SimpleDateFormat;

/**
 * Generator OK response to HL7 messages
 * 
 *
 */
public class Hl7AckOk implements AckBuilder {

	private static SimpleDateFormat sdf=new SimpleDateFormat("yyyyMMddHHmmss");
	
	boolean addFilename;
	String mci;
	String ack="ACK";
	int nbfield;
	boolean checkFile;
	String extractor = "zenvizo.util.SeparatorParser(\"segment=OBX\",\"fieldSeparator=|\",\"subFieldSeparator=^\",\"fieldNumber=6\",\"subfieldNumber=1\",\"conditionValue=RP\",\"conditionNumber=3\")";

	/**
	 * @return {@code true} if the filename is added in the MSA segment of the response
	 */
	public boolean isAddFilename() {
		return addFilename;
	}

	/**
	 * if set, the given filename is added in the MSA segment of the response
	 */
	public void setAddFilename(boolean addFilename) {
		this.addFilename = addFilename;
	}

	/**
	 * @return RMCI (message number for HL7 responses)
	 */
	public String getMci() {
		return mci;
	}

	/**
	 * This value is used as the message control id of the response
	 * the sequence %d is replaced by the current time in milliseconds;
	 * if empty, the current time in milliseconds is used
	 */
	public void setMci(String mci) {
		this.mci = mci;
	}

	/**
	 * @return value to set as third component of the message type of the response, default value is 'ACK'
	 */
	public String getAck() {
		return ack;
	}

	/**
	 * This value completes the message type field of the response: ACK^[event type]^[ack]
	 * 
	 * Note: the sequence %t of this value is replaced by the MSH.9.2 value (event type).
	 */
	public void setAck(String ack) {
		this.ack = ack;
	}

	/**
	 * @return {@code true} if the files linked in the message are checked, {@code false} otherwise
	 */
	public boolean isCheckFile() {
		return checkFile;
	}

	/**
	 * if this parameter is set, the files linked in the message (found with the extractor) are searched
	 * in the directory of the given filename and a failure is raised if one of them is not found
	 */
	public void setCheckFile(boolean checkFile) {
		this.checkFile = checkFile;
	}

	/**
	 * @return string representation of the SeparatorParser used to find linked files
	 */
	public String getExtractor() {
		return extractor;
	}

	/**
	 * @param extractor string representation of the SeparatorParser used to find linked files
	 * 
	 * default value is 'zenvizo.util.SeparatorParser("segment=OBX","fieldSeparator=|","subFieldSeparator=^","fieldNumber=6","subfieldNumber=1","conditionValue=RP","conditionNumber=3")'
	 */
	public void setExtractor(String extractor) {
		this.extractor = extractor;
	}

	/**
	 * number of MSH fields (after the message control id) to add
	 * 
	 * if set to 0 (default), all these fields of the MSH segment are added to the response
	 */
	public int getNbfield() {
		return nbfield;
	}

	public void setNbfield(int nbfield) {
		this.nbfield = nbfield;
	}
	
	/**
	 * Builds an ack acknowledgement message (MSA|AA) from the MSH segment of the received message
	 *  
	 * @return product content 
	 */
	@Override
	public byte[] buildResponse(String content, String filename, boolean debug) {
		try {
			if(checkFile) {
				// on recupere les pptres liees
				SeparatorParser parser=(SeparatorParser)BeanProperties.GetInitializedObject(extractor);
				// Linked names are resolved against the directory of the file being acknowledged,
				// after one pair of surrounding quotes is stripped.
				String values[] = parser.getLinkedFiles(new StringReader(content));
				if (values != null) {
					File f = new File(filename);
					File dir = f.getParentFile();
					for (int i=0;i<values.length;i++) {
						if (values[i] != null  && values[i].startsWith("\""))
							values[i] = values[i].substring(1);
						if (values[i] != null  && values[i].endsWith("\""))
							values[i] = values[i].substring(0,values[i].length()-1);
						if (!StringUtility.isEmpty(values[i])) {
							f = new File(dir,values[i]);
							if (!f.exists()) {
								if (debug) System.err.println("Hl7AckOk: linked file "+f.getAbsolutePath()+" not found");
								// This is rethrown unchanged by its own catch below, so callers
								// can tell a missing linked file apart from a parse error.
								throw new IllegalArgumentException("file '"+values[i]+"' not found");
							}
						}
					}
				}
			}

			// on recupere le message
			BufferedReader br = new BufferedReader(new StringReader(content));
			String msh = br.readLine();
			br.close();
			String t[] = StringUtility.toArray(msh,"|",true);

			StringBuilder sb = new StringBuilder();
			sb.append(t[0]).append('|').append(t[1]).append('|');
			sb.append(t[4]).append('|').append(t[5]).append('|');
			sb.append(t[2]).append('|').append(t[3]).append('|');
			sb.append(t[6]).append('|').append(t[7]).append('|');
			String ack = getAck();
			if (StringUtility.isEmpty(ack)) ack = "ACK";
			String type = t[8];
			// From a type such as "ORU^R01^ORU_R01", only the second component "R01" is kept; a
			// type with no '^' is used whole.
			int sf = type.indexOf('^');
			if (sf > 0) {
				type = type.substring(sf+1);
				sf = type.indexOf('^');
				if (sf > 0) type = type.substring(0,sf);
			}
			ack = ack.replaceAll("%t",type);
			// The configured ack goes after the event, e.g. ack "%t" gives "ACK^R01^R01".
			sb.append("ACK^"+type+"^").append(ack);			
			String rmci = getMci();
			String now = ""+System.currentTimeMillis();
			if (StringUtility.isEmpty(rmci))
				rmci = now;
			else
				rmci = rmci.replaceAll("%d",now);
			sb.append('|').append(rmci);

			// on ajoute les champs specifies
			int max = nbfield;
			// If nbfield is 0, every MSH field after index 9 is copied; otherwise at most nbfield
			// fields are copied, starting at index 10.
			if (max==0) max = t.length-10;
			for (int i=10,j=0;j<max && i<t.length;i++,j++)
				sb.append('|').append(t[i]);
			sb.append("\r");
			// t[9], the incoming control id, is echoed in MSA-2 so the sender can match the ack.
			sb.append("MSA|AA|").append(t[9]);
			if (!StringUtility.isEmpty(filename) && isAddFilename()) {
				sb.append("|").append(filename);
			}
			sb.append("\r");
			return sb.toString().getBytes();
		} catch (ArrayIndexOutOfBoundsException e) {
			if (debug) {
				System.err.println("Hl7AckOk error on content=["+content+"]");
				e.printStackTrace();
			}
			String err = "message parse error (field "+e.getMessage()+")";
			throw new RuntimeException(err,e);
		} catch (IllegalArgumentException e) {
			throw e;
		} catch (Exception e) {
			if (debug) {
				System.err.println("Hl7AckOk error on content=["+content+"]");
				e.printStackTrace();
			}
			String err = e.getMessage();
			// This check can never be true here, because that exception type is already caught
			// above.
			if (e instanceof ArrayIndexOutOfBoundsException)
				err = "message parse error (field "+err+")";
			throw new RuntimeException(err,e);
		}
	}

    public static void main(String[] args) throws Exception {
		Hl7AckOk test = new Hl7AckOk();
		String fn = args[0];
		String cause = args[1];
		// "-" stands for an empty second argument, which is passed as the filename, so no filename
		// is added.
		if ("-".equals(cause)) {
			cause = "";
		}
		if (args.length > 2) {
			test = (Hl7AckOk) BeanProperties.GetInitializedObject(args[2]);
		}
		byte[] resp = test.buildResponse(FileContent.getContentAsString(fn),cause,true);
		System.out.println("RESP :\n"+new String(resp));
		System.out.println("------------------------------------");
	}
    
}
