package zenvizo.util;

/**
 * An IP subnet written "address/prefix" (192.168.1.0/24, fd00::/8) or "address/mask"
 * (192.168.1.0/255.255.255.0), telling whether an address belongs to it.
 */
public class IpSubnet
{
	private final byte[] network;
	private final byte[] mask;
	private final String text;

	/** Reads the subnet; a text that is not one throws IllegalArgumentException. */
	public IpSubnet(String subnet) {
		this.text = subnet;
		int slash = subnet == null ? -1 : subnet.indexOf('/');
		if (slash <= 0) throw new IllegalArgumentException("not a subnet: " + subnet);
		byte[] addr = toBytes(subnet.substring(0, slash).trim());
		String m = subnet.substring(slash + 1).trim();
		if (addr == null) throw new IllegalArgumentException("not a subnet address: " + subnet);
		byte[] mk;
		if (StringUtility.isDigit(m)) {
			int prefix = Integer.parseInt(m);
			if (prefix > addr.length * 8) throw new IllegalArgumentException("prefix too long: " + subnet);
			mk = new byte[addr.length];
			for (int i = 0; i < mk.length; i++) {
				int bits = Math.max(0, Math.min(8, prefix - 8 * i));
				mk[i] = (byte) (0xff << (8 - bits));
			}
		} else {
			mk = toBytes(m);
			if (mk == null || mk.length != addr.length) throw new IllegalArgumentException("not a subnet mask: " + subnet);
		}
		for (int i = 0; i < addr.length; i++) addr[i] &= mk[i];
		this.network = addr;
		this.mask = mk;
	}

	/** The bytes of an IP address literal, or null when the text is not one (no name is looked up). */
	private static byte[] toBytes(String ip) {
		if (ip == null || ip.length() == 0) return null;
		if (ip.indexOf(':') < 0) {
			String[] p = StringUtility.toArray(ip, ".", true);
			if (p.length != 4) return null;
			byte[] b = new byte[4];
			for (int i = 0; i < 4; i++) {
				if (!StringUtility.isDigit(p[i]) || p[i].length() > 3 || Integer.parseInt(p[i]) > 255) return null;
				b[i] = (byte) Integer.parseInt(p[i]);
			}
			return b;
		}
		if (!ip.matches("[0-9a-fA-F:.]+")) return null;
		try {
			return java.net.InetAddress.getByName(ip).getAddress();
		} catch (java.net.UnknownHostException e) {
			return null;
		}
	}

	/** True when the address is in the subnet; a text that is not an address of the same family is not. */
	public boolean contains(String ip) {
		byte[] b = toBytes(ip == null ? null : ip.trim());
		if (b == null || b.length != network.length) return false;
		for (int i = 0; i < b.length; i++) if ((b[i] & mask[i]) != network[i]) return false;
		return true;
	}

	public String toString() {
		return text;
	}
}
