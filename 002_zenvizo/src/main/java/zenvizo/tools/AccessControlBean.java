/*
 * Holds allow and deny lists of IP addresses, host names and subnets, reads and writes them as XML
 * through the project's converters, and answers whether a client is allowed or denied. Entries
 * that contain '/' are also parsed into subnets, lazily on the first check. isDenied applies a
 * fixed precedence: an exact allow match first, then an exact deny match, then allowed subnets,
 * then denied subnets.
 */
package zenvizo.tools;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import zenvizo.convert.JavaXML;
import zenvizo.convert.XMLJava;
import zenvizo.util.FileContent;
import zenvizo.util.IpSubnet;
import zenvizo.util.StringUtility;

/**
 * AccessControlBean.
 */
public class AccessControlBean
{
    /**
     * Raw entries. Exact matching compares each entry case-insensitively with both the client
     * address and the host name.
     */
    String[] allow;
    String[] deny;
    
    /**
     * Filled only by initialize, from the entries that contain '/'.
     */
    public transient ArrayList<IpSubnet> allowedSubnet = new ArrayList<IpSubnet>();
    public transient ArrayList<IpSubnet> deniedSubnet = new ArrayList<IpSubnet>();
    public transient boolean initialized;
    
    public AccessControlBean()
    {
    }
    
    public AccessControlBean(File f) throws IOException
    {
        String xml = FileContent.getContentAsString(f);
        XMLJava xj = new XMLJava();
        xj.convert(xml, this);
    }
    
    /**
     * Runs once. The flag stops subnets from being added twice, but it also means that changing
     * allow or deny after the first check does not rebuild the subnet lists.
     */
    private void initialize()
    {
        if (initialized) return;
        if (allow!=null)
        {
            for (int i=0;i<allow.length;i++)
            {
                if (allow[i].indexOf('/') != -1) allowedSubnet.add(new IpSubnet(allow[i]));
            }
        }
        if (deny!=null)
        {
            for (int i=0;i<deny.length;i++)
            {
                if (deny[i].indexOf('/') != -1) deniedSubnet.add(new IpSubnet(deny[i]));
            }
        }
        initialized = true;
    }
    
    public void save(File f) throws IOException
    {
        FileContent.setContent(f, toString(), null);
    }
    
    public String[] getAllow()
    {
        return allow;
    }

    public void setAllow(String[] allow)
    {
        this.allow = allow;
    }

    /**
     * Splits a comma-separated string into the allow list; null clears it. setDenied does the same
     * for the deny list.
     */
    public void setAllowed(String s)
    {
        if (s == null) allow = null;
        else allow = StringUtility.toArray(s, ",", true);
    }
    
    public String[] getDeny()
    {
        return deny;
    }

    public void setDeny(String[] deny)
    {
        this.deny = deny;
    }

    public void setDenied(String s)
    {
        if (s == null) deny = null;
        else deny = StringUtility.toArray(s, ",", true);
    }

    @Override
	public String toString()
    {
        JavaXML xj = new JavaXML();
        xj.setFormat("allow-java-encodings=false");
        xj.setFormat("class-comments=false");
        return (String)xj.convert(this);
    }

    /**
     * True for an exact match on the address or host name, or when the address falls inside an
     * allowed subnet. The deny list is never consulted.
     */
    public boolean isAllowed(String ipaddr, String host)
    {
        initialize();
        if (allow!=null)
        {
            for (int i=0;i<allow.length;i++)
            {
                if (allow[i].equalsIgnoreCase(ipaddr) ||
                    allow[i].equalsIgnoreCase(host))
                {
                    return true;
                }
            }
        }
        for (int i=0;i<allowedSubnet.size();i++)
        {
            if (allowedSubnet.get(i).contains(ipaddr)) return true;
        }
        return false;
    }
    
    /**
     * An exact deny entry wins over an allowed subnet that contains the address, because exact
     * entries are checked before any subnet. An address that matches nothing is not denied.
     */
    public boolean isDenied(String ipaddr, String host)
    {
        initialize();
        if (allow!=null)
        {
            for (int i=0;i<allow.length;i++)
            {
                if (allow[i].equalsIgnoreCase(ipaddr) ||
                    allow[i].equalsIgnoreCase(host))
                {
                    // explicitly allowed
                    return false;
                }
            }
        }
        if (deny!=null)
        {
            for (int i=0;i<deny.length;i++)
            {
                if (deny[i].equalsIgnoreCase(ipaddr) ||
                    deny[i].equalsIgnoreCase(host))
                {
                    return true;
                }
            }
        }
        // then explicitly allowed subnet
        for (int i=0;i<allowedSubnet.size();i++)
        {
            if (allowedSubnet.get(i).contains(ipaddr)) return false;
        }
        // then denied subnet
        for (int i=0;i<deniedSubnet.size();i++)
        {
            if (deniedSubnet.get(i).contains(ipaddr)) return true;
        }
        return false;        
    }
    
    /**
     * Loads the XML file named by the first argument and prints it. When a second argument is
     * given, it reports both checks for that address with no host name.
     */
    public static void main(String[] args) throws Exception
    {
        AccessControlBean b = new AccessControlBean(new File(args[0]));
        System.err.println(b);
        if (args.length>1)
        {
           String ip = args[1];
           System.err.println("IP "+ip+" is allowed="+b.isAllowed(ip,null));
           System.err.println("IP "+ip+" is denied="+b.isDenied(ip,null));
        }
    }
}
