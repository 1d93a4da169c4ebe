/*
 * Prints the name of each network interface the JVM reports, then each address of that interface
 * on its own tab-indented line, by walking the two nested enumerations that NetworkInterface
 * returns.
 */
package zenvizo.tools;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

/**
 * Lists network interface devices.
* 
*/
public class ListDev
{
	public static final void main(String[] arg) throws Exception
   {
		Enumeration e = NetworkInterface.getNetworkInterfaces();
		while (e.hasMoreElements())
		{
			NetworkInterface ne = (NetworkInterface)e.nextElement();
			System.out.println(ne.getName());
			Enumeration e2 = ne.getInetAddresses();
			while (e2.hasMoreElements())
  			{
				InetAddress addr = (InetAddress)e2.nextElement();
				System.out.println("\t" + addr.getHostAddress());
			}
		}
	}
}
