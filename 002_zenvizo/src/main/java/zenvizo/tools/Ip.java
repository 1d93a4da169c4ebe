/*
 * Prints the IP addresses of the local network interfaces: either the local host address followed
 * by every interface with all its addresses, or only the interface named with -d.
 */
package zenvizo.tools;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

public class Ip {

	public static void main(String[] args) throws Exception {
		String device = null;

		for (int i=0; i<args.length; i++) {
			// -d takes the following argument as the interface name; if it appears more than once
			// the last one wins, and a trailing -d is ignored.
			if ("-d".equals(args[i]) && i<args.length-1) {
				device = args[++i];
			}
		}
		if (device == null) {
			System.out.println("Host address = "+InetAddress.getLocalHost().getHostAddress());

			// no device selected
			for (Enumeration en=NetworkInterface.getNetworkInterfaces() ; en.hasMoreElements() ; ) {
				NetworkInterface ni = (NetworkInterface)en.nextElement();
				System.out.println("Interface "+ni.getName());
				for (Enumeration ia=ni.getInetAddresses() ; ia.hasMoreElements() ;) {
					InetAddress inetAddress = (InetAddress)ia.nextElement();
					System.out.println("\t"+inetAddress.getHostAddress());
				}
			}
		}
		else {
			// just that interface
			NetworkInterface ni = NetworkInterface.getByName(device);
			// Uses the same output format as the loop above: the interface name, then one
			// tab-indented address per line.
			System.out.println("Interface "+ni.getName());
			for (Enumeration ia=ni.getInetAddresses() ; ia.hasMoreElements() ;) {
				InetAddress inetAddress = (InetAddress)ia.nextElement();
				System.out.println("\t"+inetAddress.getHostAddress());
			}
		}
	}
}
