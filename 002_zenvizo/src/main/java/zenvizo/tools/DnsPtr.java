/*
 * Looks up the host name or address given as the first argument and prints its address, the
 * reverse name from ProxySmtpClient.reverseDns, then every PTR record found by a direct DNS query
 * on the reverse-mapped name.
 */
package zenvizo.tools;

import java.net.InetAddress;

import zenvizo.mssante.smtp.ProxySmtpClient;

import org.xbill.DNS.Lookup;
import org.xbill.DNS.Name;
import org.xbill.DNS.PTRRecord;
import org.xbill.DNS.Record;
import org.xbill.DNS.ReverseMap;
import org.xbill.DNS.Type;

public class DnsPtr 
{
	public static void main(String[] args) throws Exception
    {
	    InetAddress addr = InetAddress.getByName(args[0]);
        System.out.println("InetAddress="+addr);
        System.out.println("reverseDns="+ProxySmtpClient.reverseDns(addr.getHostAddress()));
        Name name = ReverseMap.fromAddress(addr);

        Lookup lookup = new Lookup(name, Type.PTR);
        // Lookup.run returns null when the query yields no records, which is reported as not
        // found.
        Record[] records = lookup.run();
        if(records==null)
        {
            System.out.println("PTR host name not found for IP "+addr.getHostAddress());
            return;
        }
        for (int i = 0; i < records.length; i++)
        {
            // The cast relies on the lookup having asked only for Type.PTR records.
            PTRRecord ptr = (PTRRecord) records[i];
            String hostName = ptr.getTarget().toString();
            System.out.println("PTR["+i+"] host name '"+hostName+"' found for IP "+addr.getHostAddress());
        }
    }
}
