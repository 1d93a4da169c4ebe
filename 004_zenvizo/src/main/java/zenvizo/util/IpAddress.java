package zenvizo.util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import org.apache.commons.net.util.SubnetUtils;
import org.xbill.DNS.DClass;
import org.xbill.DNS.ExtendedResolver;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Record;
import org.xbill.DNS.Resolver;
import org.xbill.DNS.ReverseMap;
import org.xbill.DNS.Section;
import org.xbill.DNS.Type;

/**
 * 
 * A class for DealingWithIpAddress.
 */
@ClassVersion(date = "12/08/2019", reason = "AcceptIpAddr(String ipaddress, String entry)")
public class IpAddress {

	/**
	 * Sizes the scratch buffer in octetStringIntoShortArray; a string with more dot-separated
	 * parts than this overflows it with ArrayIndexOutOfBoundsException, not
	 * MalformedIPAddressException.
	 */
	private static final int	MAX_IP_OCTETS	= 32;

	/**
	 * Holds one value 0..255 per dotted part; the length is however many parts were parsed, so it
	 * is not fixed at four.
	 */
	private short[]				aOctets;

	public IpAddress() {
		aOctets = new short[4];
	}

	public IpAddress(String Octets) throws MalformedIPAddressException {
		aOctets = octetStringIntoShortArray(Octets);
	}

	/**
	 * Copies the octets so the new address does not share its array with the master.
	 */
	public IpAddress(IpAddress master) {
		short[] aMaster = master.getOctetArray();
		aOctets = new short[aMaster.length];
		for (int i = 0; i < aMaster.length; i++) {
			aOctets[i] = aMaster[i];
		}
	}

	/**
	 * Wraps the given array without copying, so the caller must not reuse it.
	 */
	private IpAddress(short[] octets) {
		aOctets = octets;
	}

	public IpAddress applyNetMask(String Octets) throws MalformedIPAddressException {
		return applyNetMask(new IpAddress(Octets));
	}

	/**
	 * Computes the broadcast address of this address for the given mask.
	 * 
	 * @param Mask
	 * @return
	 * @throws MalformedIPAddressException
	 */
	public IpAddress getBroadcastAddress(String Mask) throws MalformedIPAddressException {
		IpAddress IPMask = new IpAddress(Mask);
		short[] aMask = IPMask.getOctetArray();
		short[] aResult = new short[aOctets.length];
		// Loops over the mask length, so a mask with more parts than this address throws
		// ArrayIndexOutOfBoundsException. The mask octets are changed in place, but they belong to
		// the temporary IPMask only.
		for (int i = 0; i < aMask.length; i++) {
			aResult[i] = aOctets[i];
			aResult[i] &= aMask[i];
			// Inverts the mask octet to get its host bits. Example: mask 255 gives 0 and mask 0
			// gives 255 once read back as unsigned.
			aMask[i] = (byte) (~aMask[i] & 0xFFFF);
			aResult[i] |= aMask[i];
			// A negative result comes from the sign-extended byte; 256 minus its magnitude turns
			// it back into 0..255. Example: -1 becomes 255.
			if (aResult[i] < 0) {
				aResult[i] = (short) (256 - ((byte) aResult[i] * -1));
			}
		}
		return new IpAddress(aResult);
	}

	/**
	 * Applies the mask octets to this address in place and returns this address.
	 * 
	 * @param mask
	 * 
	 * @return
	 */
	public IpAddress applyNetMask(IpAddress mask) {
		// Brute force, no safety
		short[] aMask = mask.getOctetArray();

		// Changes this address in place. The mask must have at least as many octets as this
		// address.
		for (int i = 0; i < aOctets.length; i++) {
			aOctets[i] &= aMask[i];
		}
		return this;
	}

	/**
	 * Compare this IpAddress with its dotted string form
	 * 
	 * @param Octets
	 * @return
	 */
	public boolean equals(String Octets) {
		return toString().equals(Octets);
	}

	public boolean equals(IpAddress compare) {
		short[] aCompare = compare.getOctetArray();
		boolean bResult = aCompare.length == aOctets.length;

		for (int i = 0; bResult && i < aOctets.length; i++) {
			bResult &= aOctets[i] == aCompare[i];
		}
		return bResult;
	}

	/**
	 * This returns the internal octet array (not a copy), used to compare IpAddress(es), see
	 * {@link #equals(IpAddress)}
	 * 
	 * @return
	 */
	public short[] getOctetArray() {
		// Callers that write to this array change this address.
		return aOctets;
	}

	/**
	 * rebuild ip as dotted string
	 */
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < aOctets.length; i++) {
			sb.append(aOctets[i]);
			if (i < aOctets.length - 1) {
				sb.append('.');
			}
		}
		return sb.toString();
	}

	/**
	 * rip an IP (v4) into a short array, little more
	 * 
	 * @param Octets
	 * @return
	 * @throws MalformedIPAddressException
	 */
	private short[] octetStringIntoShortArray(String Octets) throws MalformedIPAddressException {
		int iOctet = 0;
		int iOctetCount = 0;
		short[] aTemp = new short[MAX_IP_OCTETS]; // No more than 32 octets
		StringBuffer sbTemp = new StringBuffer();

		Octets += "."; // make terminator clean loop
		char[] aChars = Octets.toCharArray();

		for (int i = 0; i < aChars.length; i++) {
			switch (aChars[i]) {
			// -------------------------------------------------------------------------------
			case '.': // Add IP and clear StringBuffer
				try {
					// An empty part, as in "10..1" or a leading dot, fails here with
					// MalformedIPAddressException.
					iOctet = Integer.parseInt(sbTemp.toString());
				} catch (NumberFormatException nfe) {
					throw new MalformedIPAddressException();
				}
				if (iOctet < 0 || iOctet > 255) {
					throw new MalformedIPAddressException();
				}
				aTemp[iOctetCount] = (short) iOctet;
				sbTemp.setLength(0);
				iOctetCount++;
				break;
			// -------------------------------------------------------------------------------
			default:
				sbTemp.append(aChars[i]);
			}
		}

		// Put in final short array
		if (iOctetCount == 0) {
			throw new MalformedIPAddressException();
		}
		short[] aResults = new short[iOctetCount];
		for (int i = 0; i < iOctetCount; i++) {
			aResults[i] = aTemp[i];
		}
		return aResults;
	}

	public static boolean checkAddressInNetwork(String address, String network, String netmask) {
		boolean bResult = false;
		if (address == null || network == null || netmask == null) {
			return false;
		}

		try {
			IpAddress ip = new IpAddress(address);
			// Masks in place, then compares the dotted string form. The network string must be
			// written exactly as toString() would write it, with no leading zeros.
			ip.applyNetMask(netmask);
			bResult = ip.equals(network);
		} catch (MalformedIPAddressException mipae) {
			bResult = false;
		}
		return bResult;
	}

	/**
	 * Convert address into domain name through a reverse DNS (PTR) lookup; returns the address itself if nothing is
	 * found.
	 * 
	 * @param address
	 * @return
	 * @throws Exception
	 */
	public static String getDomainFromAddress(String address) throws Exception {
		Resolver res = new ExtendedResolver();
		Name name = ReverseMap.fromAddress(address);

		int type = Type.PTR;
		int dclass = DClass.IN;
		Record rec = Record.newRecord(name, type, dclass);
		Message query = Message.newQuery(rec);
		Message resp = res.send(query);
		Record[] answers = resp.getSectionArray(Section.ANSWER);
		// When there are several PTR answers, the last one wins. The trailing root dot is
		// stripped, so "host.example." becomes "host.example".
		for (int i = 0; answers != null && i < answers.length; i++) {
			address = answers[i].rdataToString();
			if (address.endsWith(".")) {
				address = address.substring(0, address.length() - 1);
			}
		}
		return address;
	}

	/**
	 * Use whois command on OS
	 * 
	 * @param address
	 * @return
	 * @throws Exception
	 */
	public static String whois(String address) throws Exception {
		return whois(address, "whois", null);
	}

	/**
	 * Use whois command on an OS that support it in addition, option to set name of executable
	 * 
	 * @param address
	 * @param whoisExec
	 * @param option
	 * @return
	 * @throws Exception
	 */
	public static String whois(String address, String whoisExec, String option) throws Exception {
		StringBuilder sb = new StringBuilder();
		// The option is passed only when it is not empty, so argv holds exactly 2 or 3 entries.
		String[] argv = new String[StringUtility.isEmpty(option) ? 2 : 3];
		int idx = 0;
		argv[idx++] = whoisExec;
		if (!StringUtility.isEmpty(option)) {
			argv[idx++] = option;
		}
		argv[idx++] = address;
		Process p = Runtime.getRuntime().exec(argv);
		BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
		String l;
		while ((l = in.readLine()) != null) {
			l = l.trim();
			// Lines starting with '%' are dropped as whois comment lines, and blank lines are
			// skipped too.
			if (l.length() == 0 || l.startsWith("%")) {
				continue;
			}
			sb.append(l).append("\n");
		}
		in.close();
		return sb.toString();
	}

	/**
	 * does address correspond into filter list
	 * 
	 * @param addr
	 * @param mask
	 * @return
	 */
	public static boolean AcceptIpAddr(InetAddress addr, String mask) {
		String ipAuthTab[] = StringUtility.toArray(mask, ";", true);
		String ip = addr.getHostAddress();
		boolean good = false;
		for (int i = 0; i < ipAuthTab.length; i++) {
			// An entry is treated as CIDR only when '/' appears after the first character. An
			// unparsable CIDR entry is silently skipped, and the loop moves on to the next entry.
			if (ipAuthTab[i].indexOf('/') > 0) {
				try {
					SubnetUtils utils = new SubnetUtils(ipAuthTab[i]);
					SubnetUtils.SubnetInfo info = utils.getInfo();
					if (info.isInRange(ip)) {
						good = true;
						break;
					}
				} catch (Exception e) {
					;
				}
			} else {
				// A plain entry must equal the host address text exactly; there is no wildcard
				// support in this overload.
				if (ipAuthTab[i].equals(ip)) {
					good = true;
					break;
				}
			}
		}
		return good;
	}

	/**
	 * Return true if the IP address matches the entry.
	 * 
	 * @param ipaddress
	 *            Client IP address to check
	 * @param entry
	 *            Approved address: exact IP address, CIDR block or pattern with '*' wildcards
	 * @return Return true if client Ip address is approved according to the entry; false on any invalid format
	 */
	public static boolean AcceptIpAddr(String ipaddress, String entry) {
		boolean ret = true;
		if (!StringUtility.isEmpty(ipaddress) && !StringUtility.isEmpty(entry)) {
			if (entry.equals(ipaddress)) {
				return true;
			}
			// From here on, every branch returns false unless there is a range or wildcard match.
			// An empty input also returns false.
			if (entry.indexOf('/') > 0) {
				try {
					SubnetUtils utils = new SubnetUtils(entry);
					SubnetUtils.SubnetInfo info = utils.getInfo();
					ret = info.isInRange(ipaddress);
					if (ret) {
						return true;
					}
					ret = false;
				} catch (Exception e) {
					ret = false;
				}
			} else {
				boolean isMatch = true;
				if (entry.indexOf('*') >= 0) {
					// the approved address should have some masks....
					StringTokenizer clientIpTokenizer = new StringTokenizer(ipaddress, ".");
					StringTokenizer approvedAddressTokenizer = new StringTokenizer(entry, ".");
					while (clientIpTokenizer.hasMoreTokens()) {
						try {
							String clientIpToken = clientIpTokenizer.nextToken().trim();
							String approvedAddressToken = approvedAddressTokenizer.nextToken().trim();
							if (!clientIpToken.equals(approvedAddressToken) && !approvedAddressToken.equals("*")) {
								isMatch = false;
								break;
							}
						}
						catch (NoSuchElementException noSuchElementException) {
							isMatch = false;
							break;
						}
					}
					if (isMatch) {
						return true;
					} else {
						return false;
					}
				}
				return false;
			}
		} else {
			return false;
		}
		return ret;
	}

	/**
	 * Use CIDR address as IP/Octet for exemple :<br>
	 * 192.168.1.1/30<br>
	 * 203.0.113.1/24
	 * 
	 * @param ip
	 * @return
	 */
	public static String getMaskedAddressFromCidr(String ip) {
		return getAddressFromCidr(ip, "all");
	}

	/**
	 * Use CIDR address as IP/Octet for exemple :<br>
	 * 192.168.1.1/30<br>
	 * 203.0.113.1/24
	 * 
	 * @param adresse
	 * @param what : all / addr / netmask / broadcast / wildcard
	 * @return masked or single element
	 */
	public static String getAddressFromCidr(String adresse, String what) {
		try {
			String[] parties = adresse.split("/");
			String ip = parties[0];
			int prefixe;
			if (parties.length < 2) {
				prefixe = 0;
			} else {
				prefixe = Integer.parseInt(parties[1]);
			}
			// Example: a prefix of 24 gives 0xFFFFFF00, which is 255.255.255.0.
			int masque = -1 << (32 - prefixe);
			byte[] bytes_masque = { (byte) (masque >>> 24), (byte) ((masque >> 16) & 0xff), (byte) ((masque >> 8) & 0xff), (byte) (masque & 0xff) };
			InetAddress netAddr = InetAddress.getByAddress(bytes_masque);
			String netmask = netAddr.getHostAddress();
			long ipl = ipToLong(ip);
			byte[] bytes_ip = { (byte) ((ipl >> 24) & 0xFF), (byte) ((ipl >> 16) & 0xFF), (byte) ((ipl >> 8) & 0xFF), (byte) ((ipl) & 0xFF) };
			byte[] bytes_reseau = { (byte) (bytes_ip[0] & bytes_masque[0]), (byte) (bytes_ip[1] & bytes_masque[1]), (byte) (bytes_ip[2] & bytes_masque[2]), (byte) (bytes_ip[3] & bytes_masque[3]) };
			InetAddress adr_reseau = InetAddress.getByAddress(bytes_reseau);
			String addr = adr_reseau.getHostAddress();
			bytes_masque = new byte[] { (byte) (~bytes_masque[0] & 0xff), (byte) (~bytes_masque[1] & 0xff), (byte) (~bytes_masque[2] & 0xff), (byte) (~bytes_masque[3] & 0xff) };
			String wildcard = InetAddress.getByAddress(bytes_masque).getHostAddress();
			byte[] bytes_broadcast = { (byte) (bytes_reseau[0] | bytes_masque[0]), (byte) (bytes_reseau[1] | bytes_masque[1]), (byte) (bytes_reseau[2] | bytes_masque[2]), (byte) (bytes_reseau[3] | bytes_masque[3]) };
			InetAddress adrbroadcast = InetAddress.getByAddress(bytes_broadcast);
			String broadcast = adrbroadcast.getHostAddress();
			
			if ("addr".equalsIgnoreCase(what)) {
				return addr;
			}
			if ("netmask".equalsIgnoreCase(what)) {
				return netmask;
			}
			if ("broadcast".equalsIgnoreCase(what)) {
				return broadcast;
			}
			if ("wildcard".equalsIgnoreCase(what)) {
				return wildcard;
			}
			return addr + "/" + netmask;
		} catch (UnknownHostException e) {
			e.printStackTrace();
			return null;
		}
	}

	private static long ipToLong(String ipAddress) {
		long result = 0;
		String[] ipAddressInArray = ipAddress.split("\\.");
		for (int i = 3; i >= 0; i--) {
			// Maps the first dotted part to the high byte. A string with fewer than four parts
			// throws ArrayIndexOutOfBoundsException, and this is not caught by the caller.
			long ip = Long.parseLong(ipAddressInArray[3 - i]);
			result |= ip << (i * 8);
		}
		return result;
	}

	/**
	 * get ip / port for passive mode from ftp
	 * 
	 * @param response
	 * @return
	 */
	public static String getAddressFromFtpPasv(String response) {
		int startIP = response.indexOf('(');
		int endIP = response.indexOf(')');
		// With no parentheses, the numbers are taken from after the last "MODE". The + 4 skips the
		// word itself, and substring below adds one more to skip a separator.
		if (startIP < 0 && endIP < 0) {
			startIP = response.toUpperCase().lastIndexOf("MODE") + 4;
			endIP = response.length();
		}
		String ipData = response;
		if (startIP >= 0 && endIP >= 0) {
			ipData = response.substring(startIP + 1, endIP);
		}
		int parts[] = new int[6];

		int len = ipData.length();
		int partCount = 0;
		StringBuilder buf = new StringBuilder();

		// A seventh number overflows parts and throws ArrayIndexOutOfBoundsException. Fewer than
		// six numbers leave the remaining parts at 0.
		for (int i = 0; i < len && partCount <= 6; i++) {
			char ch = ipData.charAt(i);
			if (Character.isDigit(ch)) {
				buf.append(ch);
			} else if (ch != ',') {
				throw new RuntimeException("Malformed PASV reply: " + response);
			}

			if ((ch == ',') || (i + 1 == len)) {
				try {
					parts[partCount++] = Integer.parseInt(buf.toString());
					buf.setLength(0);
				} catch (NumberFormatException ex) {
					throw new RuntimeException("Malformed PASV reply: " + response);
				}
			}
		}

		String ipAddress = parts[0] + "." + parts[1] + "." + parts[2] + "." + parts[3];
		// The port is the high byte times 256 plus the low byte. Example: 4,1 gives 1025.
		int port = (parts[4] << 8) + parts[5];
		return ipAddress + ":" + port;
	}

	public static void main(String[] args) throws Exception {
		String cmd = null;
		String ip = null;
		String nm = null;
		String p1 = null;
		for (int i = 0; i < args.length; i++) {
			if ("-o".equals(args[i]) && i < args.length - 1) {
				cmd = args[++i];
			} else if ("-ip".equals(args[i]) && i < args.length - 1) {
				ip = args[++i];
			} else if ("-nm".equals(args[i]) && i < args.length - 1) {
				nm = args[++i];
			} else if ("-p1".equals(args[i]) && i < args.length - 1) {
				p1 = args[++i];
			}
		}
		if ("whois".equals(cmd)) {
			System.out.println(whois(ip));
		} else if ("domain".equals(cmd)) {
			System.out.println(getDomainFromAddress(ip));
		} else if ("mask".equals(cmd)) {
			System.out.println(AcceptIpAddr(InetAddress.getByName(ip), nm));
		} else if ("ip".equals(cmd)) {
			IpAddress ipa = new IpAddress(ip);
			if (nm != null) {
				ipa.applyNetMask(nm);
			}
			System.out.println("toString=" + ipa.toString());
		} else if ("cidr".equals(cmd)) {
			System.out.println(getMaskedAddressFromCidr(ip));
		} else if ("netmask".equals(cmd)) {
			System.out.println(getAddressFromCidr(ip, "netmask"));
		} else if ("broadcast".equals(cmd)) {
			System.out.println(getAddressFromCidr(ip, "broadcast"));
		} else if ("wildcard".equals(cmd)) {
			System.out.println(getAddressFromCidr(ip, "wildcard"));
		} else if ("accept".equals(cmd)) {
			System.out.println("ret=" + AcceptIpAddr(ip, p1));
		} else if ("pasv".equals(cmd)) {
			System.out.println("ret=" + getAddressFromFtpPasv(ip));
		}
	}
}
