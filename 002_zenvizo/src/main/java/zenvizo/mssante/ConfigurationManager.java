package zenvizo.mssante;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.security.auth.x500.X500Principal;

import zenvizo.server.Manager;
import zenvizo.server.deploy.runtime.SshDomainProxy;
import zenvizo.tools.Sshd;
import zenvizo.util.StringUtility;

/**
 * The MSSante settings of the server: the values of ${zenvizo.base}/conf/mssante.properties
 * (identity of the structure, domains, keystore, LDAP directory), the LDAP directory itself, and
 * the jeebox clients reached through the server's SSH daemon.
 */
public class ConfigurationManager {

	final Properties config = new Properties();

	public ConfigurationManager() {
		File f = new File(StringUtility.parseSystemProperty("${zenvizo.base}${/}conf${/}mssante.properties"));
		if (f.exists()) {
			try (InputStream in = new FileInputStream(f)) {
				config.load(in);
			} catch (Exception e) {
				System.err.println("ConfigurationManager: can't read " + f + ": " + e);
			}
		}
	}

	String get(String key) {
		String v = config.getProperty(key);
		return v == null ? null : StringUtility.parseSystemProperty(v.trim());
	}

	public String getTypeIdNatPM() { return get("typeIdNatPM"); }

	public String getIdNatPM() { return get("idNatPM"); }

	public String getCodeSecteurActivite() { return get("codeSecteurActivite"); }

	public String getPrenomUtilisateur() { return get("prenomUtilisateur"); }

	public String getNomUtilisateur() { return get("nomUtilisateur"); }

	/** The MSSante domains of the server, separated by ','. */
	public String getDomains() { return get("domains"); }

	public String getKeystore() { return get("keystore"); }

	public String getKeystoreAlias() { return get("keystoreAlias"); }

	public String getKeystorePassword() { return get("keystorePassword"); }

	public String getLdapBaseDN() { return get("ldapBaseDN"); }

	/** One name for a certificate: its subject and its issuer in canonical form. */
	public static String getCanonicalPrincipal(String subjectDN, String issuerDN) {
		return new X500Principal(subjectDN).getName(X500Principal.CANONICAL) + "|" + new X500Principal(issuerDN).getName(X500Principal.CANONICAL);
	}

	DirContext openLdap() throws Exception {
		Hashtable<String, String> env = new Hashtable<String, String>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, get("ldapUrl"));
		if (!StringUtility.isEmpty(get("ldapUser"))) {
			env.put(Context.SECURITY_AUTHENTICATION, "simple");
			env.put(Context.SECURITY_PRINCIPAL, get("ldapUser"));
			env.put(Context.SECURITY_CREDENTIALS, get("ldapPassword"));
		}
		return new InitialDirContext(env);
	}

	/**
	 * Searches the sub-tree of base (relative to the base DN) with filter and returns the
	 * attributes named in attributes (separated by ',') of the first entry found.
	 */
	public Properties searchLdap(String base, String filter, String attributes) throws Exception {
		String dn = StringUtility.isEmpty(base) ? getLdapBaseDN() : base + "," + getLdapBaseDN();
		Properties p = new Properties();
		DirContext ctx = openLdap();
		try {
			SearchControls sc = new SearchControls();
			sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
			sc.setReturningAttributes(attributes.split(","));
			NamingEnumeration<SearchResult> res = ctx.search(dn, filter, sc);
			if (res.hasMore()) {
				NamingEnumeration<? extends Attribute> all = res.next().getAttributes().getAll();
				while (all.hasMore()) {
					Attribute a = all.next();
					p.setProperty(a.getID(), String.valueOf(a.get()));
				}
			}
		} finally {
			ctx.close();
		}
		return p;
	}

	/** Changes the attributes of the entry dn; op is "add", "replace", "remove" or "addOrReplace". */
	public void updateLdapAttributes(String op, String dn, Properties attributes) throws Exception {
		int mod = "add".equals(op) ? DirContext.ADD_ATTRIBUTE : "remove".equals(op) ? DirContext.REMOVE_ATTRIBUTE : DirContext.REPLACE_ATTRIBUTE;
		List<ModificationItem> items = new ArrayList<ModificationItem>();
		for (String name : attributes.stringPropertyNames()) {
			items.add(new ModificationItem(mod, new BasicAttribute(name, attributes.getProperty(name))));
		}
		DirContext ctx = openLdap();
		try {
			ctx.modifyAttributes(dn, items.toArray(new ModificationItem[items.size()]));
		} finally {
			ctx.close();
		}
	}

	/** The jeebox client name, or "domain\tname". */
	public SshDomainProxy getJeeboxClient(String name) throws Exception {
		SshDomainProxy p = Manager.getInstance().getDomainManager().getSshDomainProxyByName(name);
		if (p == null) throw new Exception("jeebox client " + name + " not found");
		return p;
	}

	Sshd getSshd() throws Exception {
		for (Thread t : Manager.getInstance().getExternalSystemThread()) {
			if (t instanceof Sshd) return (Sshd) t;
		}
		throw new Exception("no ssh server running");
	}

	public String executeJeeboxClientCommand(String name, String command) throws Exception {
		return getSshd().executeJeeboxClientCommand(name, command);
	}

	public String updateJeeboxClientLibraries(String name) throws Exception {
		return getSshd().updateJeeboxClientLibraries(name);
	}

	public String getJeeboxClientLog(String name, String file) throws Exception {
		return getSshd().getJeeboxClientLog(name, file);
	}
}
