/*
 * Command-line tool that connects to an LDAP directory through JNDI and runs one operation chosen
 * by the -o option. main reads flags into local defaults, builds a JNDI environment naming the
 * LDAP context factory and provider URL, then either authenticates as a given user (check) or
 * binds as an administrator, a user or anonymously and dispatches on the command string. The
 * commands read, search, modify, add or delete person entries, group and role memberships, schema
 * definitions and paged certificate revocation lists. Entry names are built by joining a relative
 * part to the dc base suffix, usually under ou=people, ou=group or ou=role. Results go to standard
 * output or error, and some binary values are written to files in the working directory.
 */
package zenvizo.tools;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.HasControls;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.PagedResultsControl;
import javax.naming.ldap.PagedResultsResponseControl;

import zenvizo.util.FileContent;
import zenvizo.util.Serialization;
import zenvizo.util.StringUtility;

/**
 * Simple tool to test LDAP synchro.
 * 
 */
public class Ldap {

	// args : -h hostname (default localhost)
	// -u user (default root)
	// -p password (default secret)
	// -dc dc (default "dc=acme,dc=example")
	// -usr user root (used with Active Directory)
	// -o operation (check|list|user|group|role|delUser|addUser|add|del|schema)
	// -p1 param1 (depending of operation, attributes to retrieve for check)
	// -p2 param2 (depending of operation, new attribute value for modify)
	// -p3 param3 attribute name for modify
	// -ad if Active Directory
	// -url serveur url
	//
	// check -u user1 -p password
	// modify -p1 worker2 -p2 worker2@mail.example -p3 mail
	public static final void main(String[] args) throws Exception {
		// When set by -url this replaces the whole provider URL, so -h is then ignored; otherwise
		// the URL is built from the host on port 389.
		String url = null;
		String host = "localhost";
		String user = "root";
		String pass = "secret";
		String dc = "dc=acme,dc=example";
		String cmd = "";
		// Stays null unless -p1 is given; check treats null as "return all attributes", and the
		// other commands turn it into an empty string before use.
		String par = null;
		String par2 = "";
		String par3 = null;
		String usr = null;
		boolean ad = false;
		// A flag that takes a value consumes the next argument only when one exists, so a trailing
		// flag with no value and any unknown argument are skipped; for example "-o list -p1
		// ou=people" sets cmd to "list" and par to "ou=people".
		for (int i = 0; i < args.length; i++) {
			if ("-h".equals(args[i]) && i < args.length - 1) host = args[++i];
			else if ("-u".equals(args[i]) && i < args.length - 1) {
				user = args[++i];
				if ("-".equals(user)) user = null;
			} else if ("-p".equals(args[i]) && i < args.length - 1) pass = args[++i];
			else if ("-url".equals(args[i]) && i < args.length - 1) url = args[++i];
			else if ("-dc".equals(args[i]) && i < args.length - 1) dc = args[++i];
			else if ("-usr".equals(args[i]) && i < args.length - 1) usr = args[++i];
			else if ("-o".equals(args[i]) && i < args.length - 1) cmd = args[++i];
			else if ("-p1".equals(args[i]) && i < args.length - 1) par = args[++i];
			else if ("-p2".equals(args[i]) && i < args.length - 1) par2 = args[++i];
			else if ("-p3".equals(args[i]) && i < args.length - 1) par3 = args[++i];
			else if ("-ad".equals(args[i])) ad = true;
		}
		// The string keys are the standard JNDI environment properties for the initial context
		// factory and the provider URL.
		Hashtable env = new Hashtable();
		env.put("java.naming.factory.initial", "com.sun.jndi.ldap.LdapCtxFactory");
		if (url != null) {
			env.put("java.naming.provider.url", url);
		} else {
			env.put("java.naming.provider.url", "ldap://" + host + ":389");
		}
		// The context is first created without credentials; principal and credentials are added to
		// its environment afterwards, and the getAttributes call below is the operation that uses
		// them, so an exception there stops main before "OK" is printed.
		if ("check".equals(cmd)) {
			// check if user exists an his password is OK
			LdapContext ctx = new InitialLdapContext(env, null);
			if (ad) {
				// Active Directory DN takes the container path from -usr, e.g. user worker1 with
				// -usr CN=Users and the default dc gives "CN=worker1,CN=Users,dc=acme,dc=example".
				ctx.addToEnvironment("java.naming.security.principal", "CN=" + user + "," + usr + "," + dc);
			} else {
				ctx.addToEnvironment("java.naming.security.principal", "uid=" + user + ",ou=people," + dc);
			}
			ctx.addToEnvironment("java.naming.security.credentials", pass);
			String[] retrAttr = null;
			// -p1 is a comma-separated list of attribute ids, e.g. "mail,cn" becomes
			// {"mail","cn"}; a null array asks the server for all attributes.
			if (par != null) {
				ArrayList l = new ArrayList();
				StringTokenizer st = new StringTokenizer(par, ",");
				while (st.hasMoreTokens()) {
					l.add(st.nextToken());
				}
				retrAttr = (String[])l.toArray(new String[l.size()]);
			}
			// The empty name reads the entry the context itself points at, not the user's own
			// entry.
			Attributes attributes = ctx.getAttributes("", retrAttr);
			for (NamingEnumeration en = attributes.getAll(); en.hasMore();) {
				Attribute attr = (Attribute)en.next();
				String id = attr.getID();
				for (NamingEnumeration en2 = attr.getAll(); en2.hasMore();) {
					Object o2 = en2.next();
					if (o2 != null) {
						// Binary values are turned into text with the platform default charset.
						if (o2 instanceof byte[]) o2 = new String((byte[])o2);
						System.out.println(id + " = " + o2.toString());
					}
				}
			}
			System.out.println("OK");
			ctx.removeFromEnvironment("java.naming.security.principal");
			ctx.removeFromEnvironment("java.naming.security.credentials");
		} else {
			// The user "noauth" adds neither principal nor credentials, so the context binds
			// anonymously; otherwise only "administrator" (with -ad) and "root" get cn-based DNs,
			// and every other user binds as uid=user,ou=people,dc.
			if (!"noauth".equals(user)) {
				if (ad) {
					// TODO : add note no AD on active directory must be an administrator account,
					// not a standard user
					if ("administrator".equals(user)) env.put("java.naming.security.principal", "cn=" + user + "," + usr + "," + dc); else env.put("java.naming.security.principal", "uid=" + user + ",ou=people," + dc);
				} else if ("root".equals(user)) env.put("java.naming.security.principal", "cn=" + user + "," + dc); else env.put("java.naming.security.principal", "uid=" + user + ",ou=people," + dc);
				env.put("java.naming.security.credentials", pass);
			}
			LdapContext ctx = new InitialLdapContext(env, null);
			// From here par is never null, so the length test below and the DN concatenations work
			// when -p1 is absent.
			if (par == null) par = "";
			if ("list".equals(cmd)) {
				String name = dc;
				// -p1 is a relative DN prefix, e.g. "ou=people" searches
				// "ou=people,dc=acme,dc=example"; an empty attribute set matches every entry in
				// that single context.
				if (par != null && par.length() > 0) name = par + "," + dc;
				Attributes matchingAttributes = new BasicAttributes(true);
				for (NamingEnumeration ne = ctx.search(name, matchingAttributes); ne.hasMore();) {
					SearchResult sr = (SearchResult)ne.next();
					Attributes answer = sr.getAttributes();
					for (NamingEnumeration ae = answer.getAll(); ae.hasMore();) {
						Attribute attr = (Attribute)ae.next();
						for (NamingEnumeration en = attr.getAll(); en.hasMore();) {
							Object o1 = en.next();
							if (o1 instanceof byte[]) o1 = new String((byte[])o1);
							System.out.println(attr.getID() + " = " + o1);
						}
					}
					System.out.println();
				}
			} else if ("userGroups".equals(cmd) || "userRoles".equals(cmd)) {
				String name;
				// With -ad, par is used as the search base prefix; otherwise the base is the group
				// or role container chosen by the command.
				if (ad) {
					name = par + "," + dc;
				} else {
					if ("userGroups".equals(cmd)) name = "ou=group," + dc; else name = "ou=role," + dc;
				}
				// In both cases the filter matches entries whose uniqueMember equals the person DN
				// built from par.
				String filter = "(uniqueMember=uid=" + par + ",ou=people," + dc + ")";
				SearchControls controls = new SearchControls();
				// One-level scope looks only at direct children of the base, and only cn is
				// returned, so the loop prints the matching group or role names.
				controls.setSearchScope(SearchControls.ONELEVEL_SCOPE);
				controls.setReturningAttributes(new String[] { "cn" });
				for (NamingEnumeration ne = ctx.search(name, filter, controls); ne.hasMore();) {
					SearchResult sr = (SearchResult)ne.next();
					Attributes answer = sr.getAttributes();
					for (NamingEnumeration ae = answer.getAll(); ae.hasMore();) {
						Attribute attr = (Attribute)ae.next();
						for (NamingEnumeration en = attr.getAll(); en.hasMore();) {
							Object o1 = en.next();
							if (o1 instanceof byte[]) {
								System.out.println(new String((byte[])o1));
							} else if (o1 instanceof String) {
								System.out.println(o1);
							}
						}
					}
				}
			} else if ("user".equals(cmd)) {
				String[] attrIDs = { "uid", "userPassword", "mail", "userCertificate", "jpegPhoto" };
				String name = "uid=" + par + ",ou=people," + dc;
				Attributes answer = ctx.getAttributes(name, attrIDs);
				for (NamingEnumeration ae = answer.getAll(); ae.hasMore();) {
					Attribute attr = (Attribute)ae.next();
					System.out.println("attribute: " + attr.getID());
					for (NamingEnumeration en = attr.getAll(); en.hasMore();) {
						Object o1 = en.next();
						if (o1 instanceof byte[]) {
							// userPassword bytes are printed as text; other binary values such as
							// a certificate or photo are saved to a file named par_attributeId,
							// e.g. worker1_jpegPhoto, and the following println then shows the
							// array reference instead of its content.
							if ("userPassword".equals(attr.getID())) o1 = new String((byte[])o1); else {
								FileOutputStream fos = new FileOutputStream(par + "_" + attr.getID());
								fos.write((byte[])o1);
								fos.flush();
								fos.close();
								System.out.println("\tstored in file  " + par + "_" + attr.getID());
							}
						}
						System.out.println("\tvalue: " + o1);
					}
				}
			} else if ("group".equals(cmd)) {
				// group and role differ only in the container they read from.
				String name = "cn=" + par + ",ou=group," + dc;
				String[] attrIDs = { "cn", "uniqueMember" };
				Attributes answer = ctx.getAttributes(name, attrIDs);
				for (NamingEnumeration ae = answer.getAll(); ae.hasMore();) {
					Attribute attr = (Attribute)ae.next();
					System.out.println("attribute: " + attr.getID());
					for (NamingEnumeration en = attr.getAll(); en.hasMore();) {
						Object o1 = en.next();
						if (o1 instanceof byte[]) o1 = new String((byte[])o1);
						System.out.println("value: " + o1);
					}
				}
			} else if ("role".equals(cmd)) {
				String name = "cn=" + par + ",ou=role," + dc;
				String[] attrIDs = { "cn", "uniqueMember" };
				Attributes answer = ctx.getAttributes(name, attrIDs);
				for (NamingEnumeration ae = answer.getAll(); ae.hasMore();) {
					Attribute attr = (Attribute)ae.next();
					System.out.println("attribute: " + attr.getID());
					for (NamingEnumeration en = attr.getAll(); en.hasMore();) {
						Object o1 = en.next();
						if (o1 instanceof byte[]) o1 = new String((byte[])o1);
						System.out.println("value: " + o1);
					}
				}
			} else if ("modify".equals(cmd)) {
				String attrName = "mail";
				if (par3 != null) attrName = par3;
				String name = "uid=" + par + ",ou=people," + dc;
				ModificationItem[] mods = new ModificationItem[1];
				mods[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute(attrName, par2));
				ctx.modifyAttributes(name, mods);
			} else if ("addbin".equals(cmd)) {
				String attrName = "userCertificate";
				if (par3 != null) attrName = par3;
				String name = "uid=" + par + ",ou=people," + dc;
				ModificationItem[] mods = new ModificationItem[1];
				// -p2 names a file whose raw bytes become the new attribute value.
				byte[] buff = FileContent.getContent(new File(par2));
				try {
					// Deserializing is only a diagnostic: it prints the serial number when the
					// file holds a serialized X509Certificate and a message otherwise, and the
					// buffer is added either way.
					X509Certificate obj = (X509Certificate)Serialization.getBufferedObject(buff);
					obj.getSerialNumber();
					System.err.println("SN=" + obj.getSerialNumber());
				} catch (Exception e) {
					System.err.println("no serializable file : " + e.getMessage());
				}
				mods[0] = new ModificationItem(DirContext.ADD_ATTRIBUTE, new BasicAttribute(attrName, buff));
				ctx.modifyAttributes(name, mods);
			} else if ("modbin".equals(cmd)) {
				String attrName = "userCertificate";
				if (par3 != null) attrName = par3;
				String name = "uid=" + par + ",ou=people," + dc;
				ModificationItem[] mods = new ModificationItem[1];
				// Same as addbin except any deserialized object's class is printed and the value
				// replaces existing ones instead of being added.
				byte[] buff = FileContent.getContent(new File(par2));
				try {
					Object obj = Serialization.getBufferedObject(buff);
					System.err.println(obj.getClass().getName() + " : " + obj);
				} catch (Exception e) {
					System.err.println("no serializable file : " + e.getMessage());
				}
				mods[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute(attrName, buff));
				ctx.modifyAttributes(name, mods);
			} else if ("add".equals(cmd)) {
				// Case-insensitive attribute ids; uid, sn and cn all get the -p1 value and
				// userPassword gets the -p2 value.
				Attributes matchAttrs = new BasicAttributes(true);
				matchAttrs.put(new BasicAttribute("uid", par));
				matchAttrs.put(new BasicAttribute("userPassword", par2));
				matchAttrs.put(new BasicAttribute("sn", par));
				matchAttrs.put(new BasicAttribute("cn", par));
				matchAttrs.put(new BasicAttribute("objectclass", "inetOrgPerson"));
				String name = "uid=" + par + ",ou=people," + dc;
				// Creates the inetOrgPerson entry under ou=people with these attributes.
				ctx.bind(name, ctx, matchAttrs);
			} else if ("addUser".equals(cmd)) {
				String name = "cn=" + par + ",ou=group," + dc;
				String attr = "uid=" + par2 + ",ou=people," + dc;
				ModificationItem[] mods = new ModificationItem[1];
				// Adds the person DN of -p2 as a member of the group named by -p1; delUser below
				// removes only that exact value.
				mods[0] = new ModificationItem(DirContext.ADD_ATTRIBUTE, new BasicAttribute("uniqueMember", attr));
				ctx.modifyAttributes(name, mods);
			} else if ("delUser".equals(cmd)) {
				String name = "cn=" + par + ",ou=group," + dc;
				String attr = "uid=" + par2 + ",ou=people," + dc;
				ModificationItem[] mods = new ModificationItem[1];
				mods[0] = new ModificationItem(DirContext.REMOVE_ATTRIBUTE, new BasicAttribute("uniqueMember", attr));
				ctx.modifyAttributes(name, mods);
			} else if ("del".equals(cmd)) {
				String name = "uid=" + par + ",ou=people," + dc;
				// Removes the person entry named by -p1.
				ctx.unbind(name);
			} else if ("schema".equals(cmd)) {
				DirContext schema = ctx.getSchema("");
				// -p1 is a path inside the server's schema tree; the attributes of each child
				// listed under it are printed.
				DirContext personSchema = (DirContext)schema.lookup(par);
				for (NamingEnumeration ne = personSchema.list(""); ne.hasMore();) {
					SearchResult sr = (SearchResult)ne.next();
					Attributes answer = sr.getAttributes();
					for (NamingEnumeration ae = answer.getAll(); ae.hasMore();) {
						Attribute attr = (Attribute)ae.next();
						System.out.println("attribute: " + attr.getID());
						for (NamingEnumeration en = attr.getAll(); en.hasMore();) {
							Object o1 = en.next();
							if (o1 instanceof byte[]) o1 = new String((byte[])o1);
							System.out.println("value: " + o1);
						}
					}
					System.out.println();
				}
			} else if ("test".equals(cmd)) {
				String attrName = "";
				// -p3 gives the search base relative to the context; empty searches from the
				// context root with subtree scope.
				if (par3 != null) attrName = par3;
				String filter = "(certificateRevocationList;binary=*)";
				if (!StringUtility.isEmpty(par2)) filter = par2;
				int pageSize = 5;
				byte[] cookie = null;
				int total = 0;
				// A critical paged-results control with pages of 5 entries; each response cookie
				// is sent with the next request, and the loop ends once the server returns a null
				// cookie.
				ctx.setRequestControls(new Control[] { new PagedResultsControl(pageSize, true) });
				int nb = 0;
				CertificateFactory cf = CertificateFactory.getInstance("X.509");
				SearchControls searchControls = new SearchControls();
				searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
				do {
					NamingEnumeration results = ctx.search(attrName, "(certificateRevocationList;binary=*)", searchControls);
					while (results.hasMore()) {
						// nb counts every result, including skipped ones, and labels output and
						// file names, e.g. the third result writes CRL_3.ser.
						nb++;
						SearchResult searchResult = (SearchResult)results.next();
						if (searchResult instanceof HasControls) continue;
						Attributes attributes = searchResult.getAttributes();
						Attribute attr = attributes.get("certificateRevocationList;binary");
						if (attr != null) {
							System.err.println("Attribute " + nb + " : " + attr.getID() + " --------------");
							// The first value is saved raw to a file and then parsed as an encoded
							// X.509 CRL; a parse failure throws out of main.
							byte[] buff = (byte[])attr.get();
							try {
								FileOutputStream fos = new FileOutputStream("CRL_" + nb + ".ser");
								fos.write(buff);
								fos.flush();
								fos.close();
							} catch (Exception e) {
								System.err.println("serialization error : " + e.toString());
							}
							InputStream inStream = new ByteArrayInputStream(buff);
							X509CRL crl = (X509CRL)cf.generateCRL(inStream);
							inStream.close();
							System.err.println("This update=" + crl.getThisUpdate());
							System.err.println("Next update=" + crl.getNextUpdate());
							// Prints -1 when the CRL lists no revoked certificates, since the
							// getter then returns null.
							System.err.println("revoqued cert=" + (crl.getRevokedCertificates() == null?-1:crl.getRevokedCertificates().size()));
							if (!StringUtility.isEmpty(par2)) {
								// -p2 is read as a hexadecimal serial number, e.g. "1A" is 26, and
								// the matching revoked entry or null is printed.
								System.err.println("RevokedCertificate " + par2 + "=" + crl.getRevokedCertificate(new BigInteger(par2, 16)));
							}
							System.err.println("------------------------------------------------------");
						}
					}
					Control[] controls = ctx.getResponseControls();
					if (controls != null) for (int i = 0; i < controls.length; i++) if (controls[i] instanceof PagedResultsResponseControl) {
						PagedResultsResponseControl prrc = (PagedResultsResponseControl)controls[i];
						// The server's result count estimate, which it may report as 0 when
						// unknown.
						total = prrc.getResultSize();
						cookie = prrc.getCookie();
					}
					ctx.setRequestControls(new Control[] { new PagedResultsControl(pageSize, cookie, true) });
				} while (cookie != null);
				System.err.println("nb=" + nb);
				System.err.println("total=" + total);
			} else {
				// Any other command only prints this message.
				System.err.println(cmd + " : unsupported command");
			}
		}
	}
}
