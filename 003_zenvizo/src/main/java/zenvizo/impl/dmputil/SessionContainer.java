/*
 * Holds a user's session state and authenticates that user against an LDAP directory through JNDI.
 * Callers first set the connection settings (host, port, domain, base DN, attribute names and
 * optional {0} templates) and the user and password, then call authenticate(). That method binds
 * with those credentials, searches the user's entry, copies its attributes into the name, email
 * and code fields and decides group membership. The outcome is read back with isAuthenticated()
 * and getAuthError(). resetAuth() clears the per-user fields but keeps the directory settings, and
 * main() drives the same sequence from command-line options.
 */
package zenvizo.impl.dmputil;

import java.util.Hashtable;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

import zenvizo.util.BeanProperties;
import zenvizo.util.StringUtility;

public class SessionContainer
{
	/**
	 * Per-user values: user and password are inputs to authenticate(), and the other fields up to
	 * email are filled from the directory entry; resetAuth() clears all of them.
	 */
	String	user;
	String	password;
	String	nomComplet;
	String	nom;
	String	prenom;
	String	matricule;
	String	codeProfession;
	String	codeSpecialite;
	String	email;
	/**
	 * Group name compared with the cn of each memberOf value; when null no group check is made,
	 * and resetAuth() leaves it set.
	 */
	String	groupAuth;

	String	ldapHost;
	int		ldapPort	= 389;
	/**
	 * Connect timeout in milliseconds passed to the JNDI LDAP provider; zero or below leaves the
	 * provider's own default in place.
	 */
	int		ldapTimeout	= 10000;
	String	domainName;
	String	baseDN;

	/**
	 * Directory attribute names read into nom, prenom and matricule; their setters ignore null or
	 * empty values, so these defaults remain.
	 */
	String	ldapNomAttr			= "sn";
	String	ldapPrenomAttr		= "givenName";
	String	ldapMatriculeAttr	= "description";
	/**
	 * Optional attribute names; when null or empty they are left out of the requested list, and a
	 * null one matches no attribute id.
	 */
	String	ldapCodeProfessionAttr;
	String	ldapCodeSpecialiteAttr;
	/**
	 * When true, authenticate() refuses a user whose entry gave no matricule value, even after the
	 * group check passed.
	 */
	boolean	matriculeMandatory;
	/**
	 * Templates in which {0} is replaced: ldapPrincipalAttr by the user name to form the bind
	 * principal, and ldapSearchAttr by the escaped user name to form the search filter; null
	 * selects the defaults built in authenticate().
	 */
	String	ldapPrincipalAttr;
	String	ldapSearchAttr;

	/**
	 * Filter template whose {0} is replaced by groupAuth for the fallback group search; the
	 * ldapUniqueMemberAttr values of the matching entries are compared with the principal.
	 */
	String	ldapSearchGroupAttr;
	String	ldapUniqueMemberAttr	= "uniqueMember";

	/**
	 * Result of the last authenticate() call; it is reset to false at the start of that call and
	 * on every failure.
	 */
	boolean			authenticated;

	Object			container;
	Object			container2;
	Object			container3;

	/**
	 * Only used in finalize(), which calls closeAll() when it is a Qsp2Dmp.
	 */
	Object			worker;
	/**
	 * Explains the last failure, or is null after a successful authenticate().
	 */
	String			authError;
	String			outputdir;
	String			authOutputdir;

	public String getUser()
	{
		return user;
	}

	public void setUser(final String user)
	{
		this.user = user;
	}

	public String getPassword()
	{
		return password;
	}

	public void setPassword(final String password)
	{
		this.password = password;
	}
	
	public String getNomComplet()
	{
		return nomComplet;
	}

	public void setNomComplet(final String nomComplet)
	{
		this.nomComplet = nomComplet;
	}

	public String getNom()
	{
		return nom;
	}

	public void setNom(final String nom)
	{
		this.nom = nom;
	}

	public String getPrenom()
	{
		return prenom;
	}

	public void setPrenom(final String prenom)
	{
		this.prenom = prenom;
	}

	public String getMatricule()
	{
		return matricule;
	}

	public void setMatricule(final String matricule)
	{
		this.matricule = matricule;
	}

	public String getCodeProfession()
	{
		return codeProfession;
	}

	public void setCodeProfession(final String codeProfession)
	{
		this.codeProfession = codeProfession;
	}

	public String getCodeSpecialite()
	{
		return codeSpecialite;
	}

	public void setCodeSpecialite(final String codeSpecialite)
	{
		this.codeSpecialite = codeSpecialite;
	}

	public String getEmail()
	{
		return email;
	}

	public void setEmail(final String email)
	{
		this.email = email;
	}
	
	public String getLdapHost()
	{
		return ldapHost;
	}

	public void setLdapHost(final String ldapHost)
	{
		this.ldapHost = ldapHost;
	}

	public int getLdapPort()
	{
		return ldapPort;
	}

	public void setLdapPort(final int ldapPort)
	{
		this.ldapPort = ldapPort;
	}

	public int getLdapTimeout()
	{
		return ldapTimeout;
	}

	public void setLdapTimeout(final int ldapTimeout)
	{
		this.ldapTimeout = ldapTimeout;
	}

	public String getDomainName()
	{
		return domainName;
	}

	public void setDomainName(final String domainName)
	{
		this.domainName = domainName;
	}

	public String getBaseDN()
	{
		return baseDN;
	}

	public void setBaseDN(final String baseDN)
	{
		this.baseDN = baseDN;
	}

	public String getGroupAuth()
	{
		return groupAuth;
	}

	public void setGroupAuth(final String groupAuth)
	{
		this.groupAuth = groupAuth;
	}

	public String getLdapNomAttr()
	{
		return ldapNomAttr;
	}

	/**
	 * A null or empty name keeps the current one, e.g. setLdapNomAttr("") leaves "sn".
	 */
	public void setLdapNomAttr(final String ldapNomAttr)
	{
		if( !StringUtility.isEmpty(ldapNomAttr))
		{
			this.ldapNomAttr = ldapNomAttr;
		}
	}

	public String getLdapPrenomAttr()
	{
		return ldapPrenomAttr;
	}

	public void setLdapPrenomAttr(final String ldapPrenomAttr)
	{
		if( !StringUtility.isEmpty(ldapPrenomAttr))
		{
			this.ldapPrenomAttr = ldapPrenomAttr;
		}
	}

	public String getLdapMatriculeAttr()
	{
		return ldapMatriculeAttr;
	}

	public void setLdapMatriculeAttr(final String ldapMatriculeAttr)
	{
		if( !StringUtility.isEmpty(ldapMatriculeAttr))
		{
			this.ldapMatriculeAttr = ldapMatriculeAttr;
		}
	}

	public String getLdapCodeProfessionAttr()
	{
		return ldapCodeProfessionAttr;
	}

	/**
	 * Unlike the three setters above, this accepts null or empty values, which drop the attribute
	 * from the requested list.
	 */
	public void setLdapCodeProfessionAttr(final String ldapCodeProfessionAttr)
	{
		this.ldapCodeProfessionAttr = ldapCodeProfessionAttr;
	}

	public String getLdapCodeSpecialiteAttr()
	{
		return ldapCodeSpecialiteAttr;
	}

	public void setLdapCodeSpecialiteAttr(final String ldapCodeSpecialiteAttr)
	{
		this.ldapCodeSpecialiteAttr = ldapCodeSpecialiteAttr;
	}

	public String getLdapPrincipalAttr()
	{
		return ldapPrincipalAttr;
	}

	public void setLdapPrincipalAttr(final String ldapPrincipalAttr)
	{
		this.ldapPrincipalAttr = ldapPrincipalAttr;
	}

	public String getLdapSearchAttr()
	{
		return ldapSearchAttr;
	}

	public void setLdapSearchAttr(final String ldapSearchAttr)
	{
		this.ldapSearchAttr = ldapSearchAttr;
	}

	public String getLdapSearchGroupAttr()
	{
		return ldapSearchGroupAttr;
	}

	public void setLdapSearchGroupAttr(final String ldapSearchGroupAttr)
	{
		this.ldapSearchGroupAttr = ldapSearchGroupAttr;
	}
	
	public String getLdapUniqueMemberAttr()
	{
		return ldapUniqueMemberAttr;
	}

	public void setLdapUniqueMemberAttr(final String ldapUniqueMemberAttr)
	{
		this.ldapUniqueMemberAttr = ldapUniqueMemberAttr;
	}

	public boolean isMatriculeMandatory()
	{
		return matriculeMandatory;
	}

	public void setMatriculeMandatory(final boolean matriculeMandatory)
	{
		this.matriculeMandatory = matriculeMandatory;
	}

	public boolean isAuthenticated()
	{
		return authenticated;
	}

	public void setAuthenticated(boolean authenticated)
	{
		this.authenticated = authenticated;
	}

	public void setAuthError(final String authError)
	{
		this.authError = authError;
	}

	public String getAuthError()
	{
		return authError;
	}

	public Object getContainer()
	{
		return container;
	}

	public void setContainer(Object container)
	{
		this.container = container;
	}

	public Object getContainer2()
	{
		return container2;
	}

	public void setContainer2(Object container2)
	{
		this.container2 = container2;
	}

	public Object getContainer3()
	{
		return container3;
	}

	public void setContainer3(Object container3)
	{
		this.container3 = container3;
	}

	public Object getWorker()
	{
		return worker;
	}

	public void setWorker(Object worker)
	{
		this.worker = worker;
	}

	public String getOutputdir()
	{
		return outputdir;
	}

	public void setOutputdir(String outputdir)
	{
		this.outputdir = outputdir;
	}

	public String getAuthOutputdir()
	{
		return authOutputdir;
	}

	public void setAuthOutputdir(String authOutputdir)
	{
		this.authOutputdir = authOutputdir;
	}
	
	/**
	 * When true, authenticate() prints the principal, the filter and every attribute value to
	 * standard error, and requests all attributes instead of the fixed list.
	 */
	boolean	debug;
	
	public boolean isDebug()
	{
		return debug;
	}

	public void setDebug(boolean debug)
	{
		this.debug = debug;
	}

	// escapes the characters that have a meaning in an LDAP search filter
	private static String escapeLdapFilter(final String value)
	{
		// Each of the five special characters becomes a backslash and its two hex digits, so "a*b"
		// gives "a\2ab"; null stays null.
		if( value == null ) return null;
		StringBuilder sb = new StringBuilder();
		for( int i = 0; i < value.length(); i++ )
		{
			char c = value.charAt(i);
			switch( c )
			{
				case '\\': sb.append("\\5c"); break;
				case '*': sb.append("\\2a"); break;
				case '(': sb.append("\\28"); break;
				case ')': sb.append("\\29"); break;
				case '\0': sb.append("\\00"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Reports its outcome only through fields: authenticated, authError and the identity fields;
	 * no exception leaves the method. A new directory connection is opened and closed on each
	 * call.
	 */
	public void authenticate()
	{
		// Cleared first, so a success from an earlier call cannot survive an exception or a failed
		// check in this one.
		setAuthenticated(false);
		LdapContext ctx = null;
		NamingEnumeration answer = null;
		try
		{
			String name = null;
			String cn = null;

			Hashtable<String, String> env = new Hashtable<String, String>();
			env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
			env.put(Context.PROVIDER_URL, "ldap://" + ldapHost + ":" + ldapPort);
			env.put(Context.REFERRAL, "follow");
			if( ldapTimeout > 0 )
			{
				// The provider takes the timeout as a string of milliseconds.
				env.put("com.sun.jndi.ldap.connect.timeout", ""+ldapTimeout);
			}

			// A null or empty password is refused before any connection; the catch below handles
			// it like a directory rejection, with the same generic message.
			if( StringUtility.isEmpty(password) )
			{
				throw new AuthenticationException("Erreur d'authentication");
			}
			// The context is created without credentials and they are added just after, so the
			// searches that follow run under the user's identity and a rejected password shows up
			// there as an AuthenticationException.
			ctx = new InitialLdapContext(env, null);

			// The default principal is user@domainName, e.g. "bob@dom"; a template such as
			// "uid={0},ou=people,dc=x" gives "uid=bob,ou=people,dc=x" instead.
			String principal = user + "@" + domainName;
			if( ldapPrincipalAttr != null )
			{
				principal = StringUtility.replace(ldapPrincipalAttr, "{0}", user);
				if( debug ) System.err.println("principal=[" + principal + "]");
			}
			ctx.addToEnvironment(Context.SECURITY_PRINCIPAL, principal);
			ctx.addToEnvironment(Context.SECURITY_CREDENTIALS, password);

			String[] retrAttr = null;

			// The fixed attributes plus the configured ones form a comma-separated list, e.g.
			// "memberof,cn,mail,displayname,sn,givenName,description" with the defaults.
			StringBuilder sb = new StringBuilder("memberof,cn,mail,displayname,");
			sb.append(ldapNomAttr).append(",");
			sb.append(ldapPrenomAttr).append(",");
			sb.append(ldapMatriculeAttr);
			
			if( !StringUtility.isEmpty(ldapCodeProfessionAttr))
			{
				sb.append(",").append(ldapCodeProfessionAttr);
			}
			if( !StringUtility.isEmpty(ldapCodeSpecialiteAttr))
			{
				sb.append(",").append(ldapCodeSpecialiteAttr);
			}
			String attributes = sb.toString();

			// In debug mode retrAttr stays null, which makes the search return every attribute of
			// the entry.
			if( !debug )
			{
				retrAttr = StringUtility.toArray(attributes, ",");
			}

			String searchIn = baseDN;
			// The user name is escaped before it goes into either filter, so characters such as *
			// or ( in it are matched literally instead of changing the filter's structure.
			String filterUser = escapeLdapFilter(user);
			String searchFilter = "(&(objectClass=user)(sAMAccountName=" + filterUser + "))";
			if( ldapSearchAttr != null )
			{
				searchFilter = StringUtility.replace(ldapSearchAttr, "{0}", filterUser);
				// A template that produces an empty string becomes a null filter.
				if( searchFilter.length() == 0 )
				{
					searchFilter = null;
				}
			}

			SearchControls searchCtls = new SearchControls();
			searchCtls.setReturningAttributes(retrAttr);
			// Subtree scope covers the whole tree below baseDN.
			searchCtls.setSearchScope(SearchControls.SUBTREE_SCOPE);

			boolean foundMemberOf = false;

			if( debug )
			{
				System.err.println("searchIn=[" + searchIn + "]");
				System.err.println("searchFilter=[" + searchFilter + "]");
			}
				
			answer = ctx.search(searchIn, searchFilter, searchCtls);

			// Every value of every attribute of every returned entry is visited; binary values
			// become strings in the platform charset.
			while( answer.hasMoreElements() )
			{
				SearchResult sr = (SearchResult) answer.next();
				Attributes attrs = sr.getAttributes();

				NamingEnumeration en = attrs.getAll();
				while( en.hasMore() )
				{
					Attribute attr = (Attribute) en.next();
					String id = attr.getID();
					if( debug )
					{
						System.err.print("attr=[" + id + "] ");
					}
					NamingEnumeration en2 = attr.getAll();
					while( en2.hasMore() )
					{
						Object item = en2.next();
						if( item != null )
						{
							if( item instanceof byte[] ) item = new String((byte[]) item);
							String value = item.toString();
							if( debug )
							{
								System.err.println(" value=[" + value + "]");
							}

							if( id.equalsIgnoreCase("memberOf"))
							{
								foundMemberOf = true;
								// Each memberOf value is a group DN, lowercased and split on
								// commas; only the first part, when it is "cn=", is compared with
								// groupAuth, e.g. "CN=Admins,OU=G,DC=x" gives "admins".
								String[] m = StringUtility.toArray(value.toLowerCase(), ",");
								for( int ii = 0; ii < m.length; ii++ )
								{
									if( ii == 0 && m[ii].startsWith("cn=") )
									{
										m[ii] = m[ii].substring(3).trim();
										if( m[ii].equalsIgnoreCase(groupAuth) )
										{
											setAuthenticated(true);
										}
									}
								}
							}
							else
							{
								// Ids are compared case-insensitively, and a null configured name
								// never matches. Values from several entries or from multi-valued
								// attributes overwrite each other, so the last one read wins.
								if(id.equalsIgnoreCase("displayname"))
								{
									name = value;
								}
								else if(id.equalsIgnoreCase("cn"))
								{
									cn = value;
								}
								else if(id.equalsIgnoreCase("mail"))
								{
									setEmail(value);
								}
								else if(id.equalsIgnoreCase(ldapNomAttr))
								{
									setNom(StringUtility.capitalize(value));
								}
								else if(id.equalsIgnoreCase(ldapPrenomAttr))
								{
									setPrenom(StringUtility.capitalize(value));
								}
								else if(id.equalsIgnoreCase(ldapMatriculeAttr))
								{
									setMatricule(value);
								}
								else if(id.equalsIgnoreCase(ldapCodeSpecialiteAttr))
								{
									setCodeSpecialite(value);
								}
								else if(id.equalsIgnoreCase(ldapCodeProfessionAttr))
								{
									setCodeProfession(value);
								}
							}
						}
					}
				}
			}

			// With no group configured, no membership is required: reaching this point means the
			// search ran under the user's credentials.
			if( groupAuth==null && !isAuthenticated() )
			{
				setAuthenticated(true);
			}
			else if( groupAuth!=null && !foundMemberOf && ldapSearchGroupAttr != null )
			{
				// groupAuth replaces {0}, and the search still starts at baseDN.
				searchFilter = StringUtility.replace(ldapSearchGroupAttr, "{0}", groupAuth);
					// search the group and return only its unique member attribute
				retrAttr = new String[1];
				retrAttr[0] = ldapUniqueMemberAttr;
				searchCtls.setReturningAttributes(retrAttr);

				answer = ctx.search(searchIn, searchFilter, searchCtls);

				while( answer.hasMoreElements() )
				{
					SearchResult sr = (SearchResult) answer.next();
					Attributes attrs = sr.getAttributes();
					NamingEnumeration en = attrs.getAll();
					while( en.hasMore() )
					{
						Attribute attr = (Attribute) en.next();
						String id = attr.getID();
						if( debug )
						{
							System.err.print("attr=[" + id + "] ");
						}
						NamingEnumeration en2 = attr.getAll();
						while( en2.hasMore() )
						{
							Object item = en2.next();

							if( item != null )
							{
								if( item instanceof byte[] ) item = new String((byte[]) item);
								String value = item.toString();
								if( debug )
								{
									System.err.println(" value=[" + value + "]");
								}

								if( id.equalsIgnoreCase(ldapUniqueMemberAttr) )
								{
									// Exact, case-sensitive comparison with the principal, so it
									// matches only when the principal has the same form as the
									// member values, e.g. a DN built from ldapPrincipalAttr.
									if(value.equals(principal))
									{
										setAuthenticated(true);
									}
								}
							}
						}
					}
				}
			}

			// displayname takes precedence over cn; if neither was read, nomComplet keeps its
			// earlier value.
			if( name != null ) setNomComplet(name);
			else if( cn != null ) setNomComplet(cn);
			

			// The group message is also used when the fallback search was skipped or found
			// nothing.
			if( !isAuthenticated() )
			{
				authError = "L'utilisateur n'est pas dans le groupe '" + groupAuth +"'";
			}
			else if( isMatriculeMandatory() && StringUtility.isEmpty(getMatricule()))
			{
				setAuthenticated(false);
				authError = "L'utilisateur n'a pas d'attribut '"+ldapMatriculeAttr+"' defini";
			}
			else
			{
				authError = null;
			}
		}
		catch (AuthenticationException e)
		{
			setAuthenticated(false);
			setNomComplet(null);
			authError = e.getExplanation();
			// Directory explanations containing "error code 49" are reported with the same generic
			// message as the empty-password case.
			if( authError.indexOf("error code 49") != -1 ) authError = "Erreur d'authentication";
		}
		catch (Exception e)
		{
			// Any other failure, such as an unreachable host or a bad filter, keeps its class name
			// and message in authError.
			e.printStackTrace();
			setAuthenticated(false);
			setNomComplet(null);
			authError = e.toString();
		}
		finally
		{
			// Failures while closing are ignored, so they cannot replace the result already
			// recorded.
			if( answer != null ) try { answer.close(); } catch (Exception ee) { }
			if( ctx != null ) try { ctx.close(); } catch (Exception ee) { }
		}
	}

	/**
	 * Clears only per-user data and the outcome; connection settings, attribute names, groupAuth,
	 * debug and the container objects stay, so the instance can authenticate another user.
	 */
	public void resetAuth()
	{
		user = null;
		password = null;
		nomComplet = null;
		nom = null;
		prenom = null;
		matricule = null;
		codeProfession = null;
		codeSpecialite = null;
		email = null;
		authError = null;
		authenticated = false;
	}
	
	@Override
	public void finalize() throws Throwable
	{
		System.err.println("SessionContainer finalizer ;-)");
		try
		{
			// Runs when the garbage collector finalizes the instance; exceptions from closeAll()
			// are swallowed so that super.finalize() still runs.
			if( worker!=null && worker instanceof Qsp2Dmp )
			{
				((Qsp2Dmp)worker).closeAll();
			}
		}
		catch (Exception ee) { }
		super.finalize();
	}
	
	/**
	 * An option that takes a value is skipped when it is the last argument, and later options
	 * overwrite earlier ones, including values set through -prop.
	 */
	public static void main(String[] args) throws Exception
	{
		SessionContainer me = new SessionContainer();
		for( int i = 0; i < args.length; i++ )
		{
			if( "-h".equals(args[i]))
			{
				if( i < args.length-1 )
				{
					me.setLdapHost(args[++i]);
				}
			}
			else if( "-P".equals(args[i]))
			{
				if( i < args.length-1 )
				{
					// A non-numeric port throws NumberFormatException out of main.
					me.setLdapPort(Integer.parseInt(args[++i]));
				}
			}
			else if( "-u".equals(args[i]))
			{
				if( i < args.length-1 )
				{
					me.setUser(args[++i]);
				}
			}
			else if( "-p".equals(args[i]))
			{
				if( i < args.length-1 )
				{
					me.setPassword(args[++i]);
				}
			}
			else if( "-g".equals(args[i]))
			{
				if( i < args.length-1 )
				{
					me.setGroupAuth(args[++i]);
				}
			}
			else if( "-d".equals(args[i]))
			{
				if( i < args.length-1 )
				{
					me.setDomainName(args[++i]);
				}
			}
			else if( "-dn".equals(args[i]))
			{
				if( i < args.length-1 )
				{
					me.setBaseDN(args[++i]);
				}
			}
			else if( "-uattr".equals(args[i]))
			{
				if( i < args.length-1 )
				{
					me.setLdapPrincipalAttr(args[++i]);
				}
			}
			else if( "-sattr".equals(args[i]))
			{
				if( i < args.length-1 )
				{
					me.setLdapSearchAttr(args[++i]);
				}
			}
			else if( "-sgattr".equals(args[i]))
			{
				if( i < args.length-1 )
				{
					me.setLdapSearchGroupAttr(args[++i]);
				}
			}
			else if( "-umattr".equals(args[i]))
			{
				if( i < args.length-1 )
				{
					me.setLdapUniqueMemberAttr(args[++i]);
				}
			}
			else if( "-mattr".equals(args[i]))
			{
				if( i < args.length-1 )
				{
					me.setLdapMatriculeAttr(args[++i]);
				}
			}
			else if( "-prop".equals(args[i]))
			{
				if( i < args.length-1 )
				{
					// Passes the next argument to BeanProperties.setProperties with this instance
					// as the target.
					BeanProperties.setProperties(args[++i], me, true);
				}
			}
			else if( "-debug".equals(args[i]))
			{
				me.debug = true;
			}
			else if( "-?".equals(args[i]))
			{
				// Prints the usage line and stops without authenticating.
				System.err.println("usage: -h <host> [-P port] -u <user> -p <password> -d <domain> -dn <baseDN> -g <group>");
				return;
			}
		}

		me.authenticate();

		System.out.println(	"auth=" + me.isAuthenticated() + 
							" - nom=" + me.getNomComplet() +
							" - email=" + me.getEmail() + 
							" - matricule=" + me.getMatricule());

		// On failure, the reason kept in authError is printed as well.
		if( !me.isAuthenticated() ) System.out.println("error : "+me.getAuthError());
	}

}
