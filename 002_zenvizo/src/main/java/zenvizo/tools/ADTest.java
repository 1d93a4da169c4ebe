/*
 * Connects to an LDAP directory through JNDI, looks up one entry and prints every value of every
 * attribute it has, as a command-line connectivity check. Flags override the built-in host, port,
 * domain suffix, entry name, user and password. The entry to fetch is the relative name joined to
 * the domain suffix. Naming failures print the resolved and remaining parts of the name, which
 * shows where resolution stopped.
 */
package zenvizo.tools;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

/**
 * ADTest.
 * 
 * This is a test to confirm that LDAP connection and retrieving user info works.
 */
public class ADTest 
{
    public static void main(String[] argv)
    {
        String host = "192.168.0.78";
        String port = "389";
        String dc = "DC=win2003,DC=local";
        String req = "CN=john sample,CN=Users";
        String user = null;
        String pass = null;
        // Each flag takes the next argument as its value. The i<argv.length-1 guard means a flag
        // given last with no value is ignored rather than indexing past the array. Unrecognised
        // arguments are skipped.
        for (int i=0;i<argv.length;i++)
        {
            if ("-h".equals(argv[i]) && i<argv.length-1)
            {
                host = argv[++i];
            }
            else if ("-P".equals(argv[i]) && i<argv.length-1)
            {
                port = argv[++i];
            }
            else if ("-dc".equals(argv[i]) && i<argv.length-1)
            {
                dc = argv[++i];
            }
            else if ("-r".equals(argv[i]) && i<argv.length-1)
            {
                req = argv[++i];
            }
            else if ("-u".equals(argv[i]) && i<argv.length-1)
            {
                user = argv[++i];
            }
            else if ("-p".equals(argv[i]) && i<argv.length-1)
            {
                pass = argv[++i];
            }
        }
        Attributes attributes = null;
        try
        {
           System.out.println("Connecting to: ldap://"+host+":"+port);
           Hashtable ldapEnv = new Hashtable(11);
           ldapEnv.put(Context.INITIAL_CONTEXT_FACTORY,"com.sun.jndi.ldap.LdapCtxFactory");
           ldapEnv.put(Context.PROVIDER_URL,"ldap://"+host+":"+port);
           // Credentials are set only when both user and password are given; otherwise the context
           // is created without any. The principal is built as CN=<user>,CN=Users,<dc>, so -u
           // expects a common name, not a full distinguished name.
           if (user!=null && pass!=null)
           {
               ldapEnv.put(Context.SECURITY_PRINCIPAL,"CN="+user+",CN=Users,"+dc);
               ldapEnv.put(Context.SECURITY_CREDENTIALS,pass);
           }

           DirContext ldapContext = new InitialDirContext(ldapEnv);
           System.out.println("Fetching: "+req);
           
           // The lookup name is the relative name plus the suffix: for example, -r CN=a,CN=Users
           // with -dc DC=x,DC=y looks up CN=a,CN=Users,DC=x,DC=y.
           DirContext obj = (DirContext)ldapContext.lookup(req + "," + dc);
           System.out.println("search done\n");
           // The empty name asks the looked-up context for its own attributes.
           attributes = obj.getAttributes("");
           NamingEnumeration allAttrs = attributes.getAll();
           
           while (allAttrs.hasMoreElements()) 
           {
               Attribute attr = (Attribute)allAttrs.next();
               String attrId = attr.getID();
               NamingEnumeration vals = attr.getAll();
               
               // A multi-valued attribute prints one line per value, each prefixed with the
               // attribute ID.
               while (vals.hasMore()) 
               {
                   String thing = vals.next().toString(); 
                   System.out.println(attrId+": "+thing);
               }
           }
        }
        catch (NamingException e)
        {
            System.out.println("Fetch error: "+e.getMessage());
            System.out.println("expl: "+e.getExplanation());
            // The remaining name is the part that could not be resolved, and the resolved name and
            // object are how far the lookup got.
            System.out.println("remain: "+e.getRemainingName());
            System.out.println("resolv: "+e.getResolvedName());
            System.out.println("resolv obj: "+e.getResolvedObj());
            e.printStackTrace();
        }
        catch (Exception e)
        {
           e.printStackTrace();
        }
    }
}
