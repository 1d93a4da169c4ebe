/*
 * Holds one user's session identity alongside the directory settings used to authenticate it, plus
 * untyped slots for objects the rest of the program attaches. Callers set host, port, domain or
 * principal pattern, base DN, user and password, then call authenticate. It binds with those
 * credentials, searches the user's entry, copies its attributes into the identity fields and
 * decides access from group membership. isAuthenticated and getAuthError are read afterwards.
 * resetAuth clears the identity while keeping the settings, and main drives authenticate from
 * command-line options.
 */
package zenvizo.port.dmp.dmputil;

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
import javax.naming.ldap.Rdn;

import zenvizo.util.BeanProperties;
import zenvizo.util.StringUtility;

/**
 * Support de session utilisateur typique DPI
 */

public class SessionContainer {

   // bean properties
   String user;
   /**
    * Sent as the bind credential; authenticate refuses to contact the directory when it is null or
    * empty.
    */
   String password;
   /**
    * Filled from displayName when present, else from cn; set to null when authentication ends in
    * an error.
    */
   String nomComplet;
   String nom;
   String prenom;
   /**
    * Filled from the attribute named by ldapMatriculeAttr; when matriculeMandatory is set, an
    * empty value turns a successful login into a refusal.
    */
   String matricule;
   String codeProfession;
   String codeSpecialite;
   String email;
   // located in Active Directory
   String ldapHost;
   int    ldapPort = 389;
   /**
    * Passed as the JNDI connect timeout only when greater than zero; zero or less leaves the
    * provider default in place.
    */
   int    ldapTimeout = 10000; // ms
   /**
    * Used to build the default principal user@domainName when ldapPrincipalAttr is null.
    */
   String domainName;
   /**
    * Search base for both the user search and the fallback group search.
    */
   String baseDN;
   //
   String ldapNomAttr = "sn";
   String ldapPrenomAttr = "givenName";
   String ldapMatriculeAttr = "description";
   /**
    * Optional; when null or empty this attribute is neither requested nor matched.
    */
   String ldapCodeProfessionAttr;
   String ldapCodeSpecialiteAttr;
   //
   boolean matriculeMandatory;
   /**
    * Optional principal pattern whose {0} is replaced by the DN-escaped user; null means
    * user@domainName.
    */
   String ldapPrincipalAttr;
   /**
    * Optional user search filter pattern whose {0} is replaced by the filter-escaped user; null
    * means the sAMAccountName filter.
    */
   String ldapSearchAttr;
   /**
    * Optional group filter pattern whose {0} is replaced by groupAuth, used only when the user
    * entry carried no memberOf value.
    */
   String ldapSearchGroupAttr;
   /**
    * Attribute of the group entry whose values are compared with the principal in that fallback
    * search.
    */
   String ldapUniqueMemberAttr = "uniqueMember";
   /**
    * Outcome of the last authenticate call; setAuthenticated can also change it directly.
    */
   boolean authenticated;
   // from config authentication
   String groupAuth;
   // other properties  
   Object container;
   Object container2;
   Object container3;
   /**
    * Opaque slot; finalize calls closeAll on it when it is a Qsp2Dmp.
    */
   Object worker;   
   /**
    * Null after a successful authenticate; otherwise holds a refusal message or the text of the
    * exception.
    */
   String authError;
   String outputdir;
   String authOutputdir;
   /**
    * Prints the principal, filter and every returned attribute value to standard error, and makes
    * the user search return all attributes.
    */
   boolean debug;
   

   /**
    * Get the user
    */
   public String getUser() {
      return user;
   }

   /**
    * Set the user
    */
   public void setUser( String user ) {
      this.user = user;
   }

   /**
    * Get the password
    */
   public String getPassword() {
      return password;
   }
   
   /**
    * Set the password
    */
   public void setPassword( String password ) {
      this.password = password;
   }
   
   /**
    * Get the nomComplet
    */
   public String getNomComplet() {
      return nomComplet;
   }
   
   /**
    * Set the nomComplet
    */
   public void setNomComplet( String nomComplet ) {
      this.nomComplet = nomComplet;
   }
   
   /**
    * Get the Nom
    */
   public String getNom() {
      return nom;
   }
   
   /**
    * Set the Nom
    */
   public void setNom( String nom ) {
      this.nom = nom;
   }

   /**
    * Get the Prenom
    */
   public String getPrenom() {
      return prenom;
   }
   
   /**
    * Set the Prenom
    */
   public void setPrenom( String prenom ) {
      this.prenom = prenom;
   }

   /**
    * Get the matricule
    */
   public String getMatricule() {
      return matricule;
   }
   
   /**
    * Set the matricule
    */
   public void setMatricule( String matricule ) {
      this.matricule = matricule;
   }

   /**
    * Get the codeProfession
    */
   public String getCodeProfession() {
      return codeProfession;
   }
   
   /**
    * Set the codeProfession
    */
   public void setCodeProfession( String codeProfession ) {
      this.codeProfession = codeProfession;
   }

   /**
    * Get the codeSpecialite
    */
   public String getCodeSpecialite() {
      return codeSpecialite;
   }
   
   /**
    * Set the codeSpecialite
    */
   public void setCodeSpecialite( String codeSpecialite ) {
      this.codeSpecialite = codeSpecialite;
   }

   /**
    * Get the email
    */
   public String getEmail() {
      return email;
   }
   
   /**
    * Set the email
    */
   public void setEmail( String email ) {
      this.email = email;
   }

   /**
    * Get the ldapHost
    */
   public String getLdapHost() {
      return ldapHost;
   }
   
   /**
    * Set the ldapHost
    */
   public void setLdapHost( String ldapHost ) {
      this.ldapHost = ldapHost;
   }

   /**
    * Get the ldapPort
    */
   public int getLdapPort() {
      return ldapPort;
   }
   
   /**
    * Set the ldapPort
    */
   public void setLdapPort( int ldapPort ) {
      this.ldapPort = ldapPort;
   }

   /**
    * Get the ldapTimeout
    */
   public int getLdapTimeout() {
      return ldapTimeout;
   }
   
   /**
    * Set the ldapTimeout
    */
   public void setLdapTimeout( int ldapTimeout ) {
      this.ldapTimeout = ldapTimeout;
   }

   /**
    * Get the domainName
    */
   public String getDomainName() {
      return domainName;
   }
   
   /**
    * Set the domainName
    */
   public void setDomainName( String domainName ) {
      this.domainName = domainName;
   }

   /**
    * Get the baseDN
    */
   public String getBaseDN() {
      return baseDN;
   }
   
   /**
    * Set the baseDN
    */
   public void setBaseDN( String baseDN ) {
      this.baseDN = baseDN;
   }

   /**
    * Get the groupAuth
    */
   public String getGroupAuth() {
      return groupAuth;
   }
   
   /**
    * Set the groupAuth
    */
   public void setGroupAuth( String groupAuth ) {
      this.groupAuth = groupAuth;
   }

   /**
    * Get the ldapNomAttr
    */
   public String getLdapNomAttr() {
      return ldapNomAttr;
   }
   
   /**
    * Set the ldapNomAttr
    */
   public void setLdapNomAttr( String ldapNomAttr ) {
      // Blank values are ignored so the default attribute name stays in place; the prenom and
      // matricule setters behave the same way.
      if ( !StringUtility.isEmpty( ldapNomAttr ) ) {
          this.ldapNomAttr = ldapNomAttr;
      }
   }

   /**
    * Get the ldapPrenomAttr
    */
   public String getLdapPrenomAttr() {
      return ldapPrenomAttr;
   }
   
   /**
    * Set the ldapPrenomAttr
    */
   public void setLdapPrenomAttr( String ldapPrenomAttr ) {
      if ( !StringUtility.isEmpty( ldapPrenomAttr ) ) {
          this.ldapPrenomAttr = ldapPrenomAttr;
      }
   }

   /**
    * Get the ldapMatriculeAttr
    */
   public String getLdapMatriculeAttr() {
      return ldapMatriculeAttr;
   }
   
   /**
    * Set the ldapMatriculeAttr
    */
   public void setLdapMatriculeAttr( String ldapMatriculeAttr ) {
      if ( !StringUtility.isEmpty( ldapMatriculeAttr ) ) {
          this.ldapMatriculeAttr = ldapMatriculeAttr;
      }
   }

   /**
    * Get the ldapCodeProfessionAttr
    */
   public String getLdapCodeProfessionAttr() {
      return ldapCodeProfessionAttr;
   }
   
   /**
    * Set the ldapCodeProfessionAttr
    */
   public void setLdapCodeProfessionAttr( String ldapCodeProfessionAttr ) {
       // Unlike the nom, prenom and matricule setters, this one accepts null or empty, which
       // leaves the attribute out of the search.
       this.ldapCodeProfessionAttr = ldapCodeProfessionAttr;
   }

   /**
    * Get the ldapCodeSpecialiteAttr
    */
   public String getLdapCodeSpecialiteAttr() {
      return ldapCodeSpecialiteAttr;
   }
   
   /**
    * Set the ldapCodeSpecialiteAttr
    */
   public void setLdapCodeSpecialiteAttr( String ldapCodeSpecialiteAttr ) {
       this.ldapCodeSpecialiteAttr = ldapCodeSpecialiteAttr;
   }

   /**
    * Get the ldapPrincipalAttr
    */
   public String getLdapPrincipalAttr() {
      return ldapPrincipalAttr;
   }
   
   /**
    * Set the ldapPrincipalAttr
    */
   public void setLdapPrincipalAttr( String ldapPrincipalAttr ) {
       this.ldapPrincipalAttr = ldapPrincipalAttr;
   }

   /**
    * Get the ldapSearchAttr
    */
   public String getLdapSearchAttr() {
      return ldapSearchAttr;
   }
   
   /**
    * Set the ldapSearchAttr
    */
   public void setLdapSearchAttr( String ldapSearchAttr ) {
       this.ldapSearchAttr = ldapSearchAttr;
   }

   /**
    * Get the ldapSearchGroupAttr
    */
   public String getLdapSearchGroupAttr() {
      return ldapSearchGroupAttr;
   }
   
   /**
    * Set the ldapSearchGroupAttr
    */
   public void setLdapSearchGroupAttr( String ldapSearchGroupAttr ) {
       this.ldapSearchGroupAttr = ldapSearchGroupAttr;
   }

   /**
    * Get the ldapUniqueMemberAttr
    */
   public String getLdapUniqueMemberAttr() {
      return ldapUniqueMemberAttr;
   }
   
   /**
    * Set the ldapUniqueMemberAttr
    */
   public void setLdapUniqueMemberAttr( String ldapUniqueMemberAttr ) {
       this.ldapUniqueMemberAttr = ldapUniqueMemberAttr;
   }

   /**
    * Get the matriculeMandatory
    */
   public boolean isMatriculeMandatory() {
      return matriculeMandatory;
   }

   /**
    * Set the matriculeMandatory
    */
   public void setMatriculeMandatory( boolean matriculeMandatory ) {
      this.matriculeMandatory = matriculeMandatory;
   }

   /**
    * Get the authenticated flag
    */
   public boolean isAuthenticated() {
      return authenticated;
   }

   /**
    * Set the authenticated flag
    */
   public void setAuthenticated( boolean authenticated ) {
      this.authenticated = authenticated;
   }

   /**
    * Set authentication error message
    */
   public void setAuthError( String authError ) {
      this.authError = authError;
   }

   /**
    * Get authentication error message
    */
   public String getAuthError() {
      return authError;
   }

   /**
    * Get the container
    */
   public Object getContainer() {
      return container;
   }

   /**
    * Set the container
    */
   public void setContainer( Object container ) {
      this.container = container;
   }
   
   /**
    * Get the container2
    */
   public Object getContainer2() {
      return container2;
   }

   /**
    * Set the container2
    */
   public void setContainer2( Object container2 ) {
      this.container2 = container2;
   }
   
   /**
    * Get the container3
    */
   public Object getContainer3() {
      return container3;
   }

   /**
    * Set the container3
    */
   public void setContainer3( Object container3 ) {
      this.container3 = container3;
   }
   
   /**
    * Get the Worker
    */
   public Object getWorker() {
      return worker;
   }
   
   /**
    * Set the Worker
    */
   public void setWorker( Object worker ) {
      this.worker = worker;
   }
   
   /**
    * Get the output dir
    */
   public String getOutputdir() {
      return outputdir;
   }
   
   /**
    * Set the output dir
    */
   public void setOutputdir( String dir ) {
      this.outputdir = dir;
   }
   
   /**
    * Get the authentication dir
    */
   public String getAuthOutputdir() {
      return authOutputdir;
   }
   
   /**
    * Set the authentication dir
    */
   public void setAuthOutputdir( String dir ) {
      this.authOutputdir = dir;
   }

   /**
    * Get debug
    */
   public boolean isDebug() {
      return debug;
   }

   /**
    * Set debug
    */
   public void setDebug( boolean debug ) {
      this.debug = debug;
   }

   /**
    * Escape a value for use inside an LDAP search filter
    */
   private static String escapeLdapFilter( String value ) {
      // Null passes through. Each filter metacharacter otherwise becomes a backslash and two hex
      // digits, so the user matches literally; e.g. a*b becomes a\2ab instead of acting as a
      // wildcard.
      if ( value == null ) {
         return null;
      }
      StringBuilder sb = new StringBuilder();
      for ( int i = 0; i < value.length(); i++ ) {
         char c = value.charAt( i );
         switch ( c ) {
            case '\\': sb.append( "\\5c" ); break;
            case '*':  sb.append( "\\2a" ); break;
            case '(':  sb.append( "\\28" ); break;
            case ')':  sb.append( "\\29" ); break;
            case '\0': sb.append( "\\00" ); break;
            // Every other character, including non-ASCII ones, is copied unchanged.
            default:   sb.append( c );
         }
      }
      return sb.toString();
   }

   /**
    * authenticate from Active Directory
    */
   public void authenticate() {
      // an empty password would lead to an anonymous bind
      if ( StringUtility.isEmpty( password ) ) {
         // Only the flag and full name are cleared here; other identity fields from an earlier
         // call keep their values.
         setAuthenticated( false );
         setNomComplet( null );
         authError = "Erreur d'authentication";
         return;
      }
      // The membership checks below only ever set the flag to true, so it is reset first;
      // otherwise a true left by an earlier call could survive.
      setAuthenticated( false );
      // Declared outside the try so the finally block can close it on every path.
      LdapContext ctx = null;
      try {
         String name = null;
         String cn = null;
         // Set up environment for creating initial context
         Hashtable env = new Hashtable();
         // Uses the JDK's built-in LDAP provider; referrals returned by the server are followed
         // automatically.
         env.put( Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory" );
         env.put( Context.PROVIDER_URL, "ldap://" + ldapHost + ":" + ldapPort );
         env.put( Context.REFERRAL, "follow" );
         if ( ldapTimeout > 0 ) {
            env.put( "com.sun.jndi.ldap.connect.timeout", "" + ldapTimeout );
         }
         // Authenticate
         ctx = new InitialLdapContext( env, null );
         // Default principal in user@domain form; e.g. user u and domain d give u@d.
         String principal = user + "@" + domainName;
         if ( ldapPrincipalAttr != null ) {
            // The pattern replaces the default, and the user is escaped for DN syntax; e.g.
            // pattern cn={0},ou=people with user Dupont, J gives cn=Dupont\, J,ou=people.
            principal = StringUtility.replace( ldapPrincipalAttr, "{0}", Rdn.escapeValue( user ) );
            if ( debug ) {
               System.err.println( "principal=[" + principal + "]" );
            }
         }
         // The context was created without credentials; these are used for the bind made by the
         // search below, so a rejected password surfaces there as an AuthenticationException.
         ctx.addToEnvironment( Context.SECURITY_PRINCIPAL, principal );
         ctx.addToEnvironment( Context.SECURITY_CREDENTIALS, password );
         // Get the attributes you want populated
         String[] retrAttr = null;
         // memberof, cn, mail and displayname are always requested, followed by the three
         // configured names and the two code attributes only when set. With defaults this gives
         // memberof,cn,mail,displayname,sn,givenName,description.
         StringBuilder sb = new StringBuilder( "memberof,cn,mail,displayname," );
         sb.append( ldapNomAttr ).append( "," );
         sb.append( ldapPrenomAttr ).append( "," );
         sb.append( ldapMatriculeAttr );
         if ( !StringUtility.isEmpty( ldapCodeProfessionAttr ) ) {
             sb.append( "," ).append( ldapCodeProfessionAttr );
         }
         if ( !StringUtility.isEmpty( ldapCodeSpecialiteAttr ) ) {
             sb.append( "," ).append( ldapCodeSpecialiteAttr );
         }
         String attributes = sb.toString();
         // no specific attributes if debugging (get them all)
         if ( !debug ) {
             retrAttr = StringUtility.toArray( attributes, "," ); 
         }
         // Set the base of the directory you want to get into
         String searchIn = baseDN;
         // Set the filter used to find the user
         String searchFilter = "(&(objectClass=user)(sAMAccountName=" + escapeLdapFilter( user ) + "))";
         // A configured pattern replaces the sAMAccountName filter; a pattern that yields an empty
         // string leaves the filter null.
         if ( ldapSearchAttr != null ) {
             searchFilter = StringUtility.replace( ldapSearchAttr, "{0}", escapeLdapFilter( user ) );
             if ( searchFilter.length() == 0 ) {
                 searchFilter = null;
             }
         }
         // Set your search controls to get the requested attributes 
         SearchControls searchCtls = new SearchControls();
         searchCtls.setReturningAttributes( retrAttr );
         // Subtree scope finds the entry at any depth below baseDN.
         searchCtls.setSearchScope( SearchControls.SUBTREE_SCOPE );
         if ( debug ) {
            System.err.println( "searchIn=[" + searchIn + "]" );
            System.err.println( "searchFilter=[" + searchFilter + "]" );
         }
         // Send the search query to the server
         NamingEnumeration answer = ctx.search( searchIn, searchFilter, searchCtls );
         // dump user search result
         boolean foundMemberOf = false;
         // Every matching entry is walked. If several match, later values overwrite earlier ones
         // in the fields, while a matching memberOf in any entry grants access.
         while ( answer.hasMoreElements() ) {
             SearchResult sr = ( SearchResult )answer.next();
             Attributes attrs = sr.getAttributes();
             NamingEnumeration attrEnum = attrs.getAll();
             while ( attrEnum.hasMore() ) {
                Attribute attr = ( Attribute )attrEnum.next();
                String id = attr.getID();
                if ( debug ) {
                   System.err.print( "attr=[" + id + "] " );
                }
                NamingEnumeration valueEnum = attr.getAll();
                while ( valueEnum.hasMore() ) {
                   Object item = valueEnum.next();
                   if ( item == null ) {
                       continue;
                   }
                   // Binary values are decoded with the platform default charset so they can be
                   // handled as text.
                   if ( item instanceof byte[] ) {
                       item = new String( ( byte[] )item );
                   }
                   String value = item.toString();
                   if ( debug ) {
                      System.err.println( " value=[" + value + "]" );
                   }
                   // memberof : check if user is in authorized group
                   if ( id.equalsIgnoreCase( "memberOf" ) ) {
                      // Set for any memberOf value, matching or not, which rules out the fallback
                      // group search later.
                      foundMemberOf = true;
                      // Only the first RDN of the lowercased DN is checked; e.g.
                      // CN=Medecins,OU=Groupes,DC=x gives medecins, compared with groupAuth
                      // ignoring case. The loop visits later parts but never tests them.
                      String[] members = StringUtility.toArray( value.toLowerCase(), "," );
                      for ( int ii = 0; ii < members.length; ii++ ) {
                         if ( ii == 0 && members[ ii ].startsWith( "cn=" ) ) {
                            members[ ii ] = members[ ii ].substring( 3 ).trim();
                            if ( members[ ii ].equalsIgnoreCase( groupAuth ) ) {
                               setAuthenticated( true );
                            }
                         }
                      }
                   // displayname : complete name
                   } else if ( id.equalsIgnoreCase( "displayname" ) ) {
                      name = value;
                   // cn : complete name
                   } else if ( id.equalsIgnoreCase( "cn" ) ) {
                      cn = value;
                   // mail : email
                   } else if ( id.equalsIgnoreCase( "mail" ) ) {
                      setEmail( value );
                   // nom = surname
                   } else if ( id.equalsIgnoreCase( ldapNomAttr ) ) {
                      // The chain stops at the first match, so a configured name equal to one of
                      // the fixed attributes above never reaches its own branch. A null code
                      // attribute name never matches, since equalsIgnoreCase(null) is false.
                      setNom( StringUtility.capitalize( value ) );
                   // prenom = given name
                   } else if ( id.equalsIgnoreCase( ldapPrenomAttr ) ) {
                      setPrenom( StringUtility.capitalize( value ) );
                   // matricule = employee number
                   } else if ( id.equalsIgnoreCase( ldapMatriculeAttr ) ) {
                      setMatricule( value );
                   // code specialite
                   } else if ( id.equalsIgnoreCase( ldapCodeSpecialiteAttr ) ) {
                      setCodeSpecialite( value );
                   // code profession = profession
                   } else if ( id.equalsIgnoreCase( ldapCodeProfessionAttr ) ) {
                      setCodeProfession( value );
                   }
                }
             }
         }
         // no group required, or special search for user in authorized group
         if ( groupAuth == null && !isAuthenticated() ) {
             // With no group configured, any user whose bind succeeded is accepted, even when the
             // search found no entry.
             setAuthenticated( true );
         } else if ( groupAuth != null && !foundMemberOf && ldapSearchGroupAttr != null ) {
             // Fallback used when the entry carried no memberOf: groupAuth fills {0} in the group
             // filter and only the member attribute is requested.
             searchFilter = StringUtility.replace( ldapSearchGroupAttr, "{0}", groupAuth );
             retrAttr = new String[ 1 ];
             retrAttr[ 0 ] = ldapUniqueMemberAttr;
             searchCtls.setReturningAttributes( retrAttr );
             // Reuses searchIn and the subtree scope of the user search.
             answer = ctx.search( searchIn, searchFilter, searchCtls );
             while ( answer.hasMoreElements() ) {
                 SearchResult sr = ( SearchResult )answer.next();
                 Attributes attrs = sr.getAttributes();
                 NamingEnumeration attrEnum = attrs.getAll();
                 while ( attrEnum.hasMore() ) {
                    Attribute attr = ( Attribute )attrEnum.next();
                    String id = attr.getID();
                    if ( debug ) {
                       System.err.print( "attr=[" + id + "] " );
                    }
                    NamingEnumeration valueEnum = attr.getAll();
                    while ( valueEnum.hasMore() ) {
                       Object item = valueEnum.next();
                       if ( item == null ) {
                           continue;
                       }
                       if ( item instanceof byte[] ) {
                           item = new String( ( byte[] )item );
                       }
                       String value = item.toString();
                       if ( debug ) {
                          System.err.println( " value=[" + value + "]" );
                       }
                       // check if user is in authorized group
                       if ( id.equalsIgnoreCase( ldapUniqueMemberAttr ) ) {
                           // Exact, case-sensitive comparison with the principal built above, so
                           // access is granted only when the member value is stored in exactly
                           // that form.
                           if ( value.equals( principal ) ) {
                               setAuthenticated( true );
                           }
                       }
                    }
                 }
             }
         }
         // display name
         if ( name != null ) {
             // displayName wins over cn; if neither came back, nomComplet keeps whatever value it
             // had before.
             setNomComplet( name );
         } else if ( cn != null ) {
             setNomComplet( cn );
         }
         // check authorization
         if ( !isAuthenticated() ) {
             // Also reached when groupAuth is set, no memberOf value matched and no fallback group
             // search was configured.
             authError = "L'utilisateur n'est pas dans le groupe '" + groupAuth + "'";
         } else if ( isMatriculeMandatory() && StringUtility.isEmpty( getMatricule() ) ) {
             // A user who passed the group check is still refused when matriculeMandatory is set
             // and no matricule came back.
             setAuthenticated( false );
             authError = "L'utilisateur n'a pas d'attribut '" + ldapMatriculeAttr + "' defini";
         } else {
             // Cleared so a message from an earlier failed call does not linger.
             authError = null;
         }
      } catch ( AuthenticationException e ) {
         // Raised when the bind is rejected; the full name is cleared, but other identity fields
         // keep earlier values.
         setAuthenticated( false );
         setNomComplet( null );
         authError = e.getExplanation();
         // A server explanation containing error code 49 is replaced by the generic message; any
         // other explanation is kept as received.
         if ( authError.indexOf( "error code 49" ) != -1 ) {
            authError = "Erreur d'authentication";
         }
      } catch ( Exception e ) {
         // Any other failure, such as an unreachable host or a naming error, is printed, and its
         // text becomes authError.
         e.printStackTrace();
         setAuthenticated( false );
         setNomComplet( null );
         authError = e.toString();
      } finally {
         if ( ctx != null ) {
            // Close errors are ignored so they cannot replace the outcome computed above.
            try { ctx.close(); } catch ( Exception e ) {}
         }
      }
   }
   
   /**
    * Reset authentication items
    */
   public void resetAuth() {
      // Identity, credentials and outcome are cleared. Directory settings, groupAuth, the
      // container and worker slots, output directories and debug are kept, so authenticate can run
      // again once user and password are set.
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
   
   /**
    * Graceful exit
    */
   @Override
   public void finalize() throws Throwable {
      System.err.println( "SessionContainer finalizer ;-)" );
      // Errors from closeAll are swallowed so super.finalize still runs.
      try {
          if ( worker != null && worker instanceof Qsp2Dmp ) {
             ( ( Qsp2Dmp )worker ).closeAll();
          }
      } catch ( Exception e ) {}
      super.finalize();
   }

   /**
    * main - test authenticate method
    */
   public static void main( String[] args ) throws Exception {
       // Options that take a value consume the next argument only when one remains; a trailing
       // option with no value, and any unknown option, is ignored.
       SessionContainer me = new SessionContainer();
       for ( int i = 0; i < args.length; i++ ) {
           if ( "-h".equals( args[ i ] ) && i < args.length - 1 ) {
                me.setLdapHost( args[ ++i ] );
           } else if ( "-P".equals( args[ i ] ) && i < args.length - 1 ) {
                me.setLdapPort( Integer.parseInt( args[ ++i ] ) );
           } else if ( "-u".equals( args[ i ] ) && i < args.length - 1 ) {
                me.setUser( args[ ++i ] );
           } else if ( "-p".equals( args[ i ] ) && i < args.length - 1 ) {
                me.setPassword( args[ ++i ] );
           } else if ( "-g".equals( args[ i ] ) && i < args.length - 1 ) {
                me.setGroupAuth( args[ ++i ] );
           } else if ( "-d".equals( args[ i ] ) && i < args.length - 1 ) {
                me.setDomainName( args[ ++i ] );
           } else if ( "-dn".equals( args[ i ] ) && i < args.length - 1 ) {
                me.setBaseDN( args[ ++i ] );
           } else if ( "-uattr".equals( args[ i ] ) && i < args.length - 1 ) {
                me.setLdapPrincipalAttr( args[ ++i ] );
           } else if ( "-sattr".equals( args[ i ] ) && i < args.length - 1 ) {
                me.setLdapSearchAttr( args[ ++i ] );
           } else if ( "-sgattr".equals( args[ i ] ) && i < args.length - 1 ) {
                me.setLdapSearchGroupAttr( args[ ++i ] );
           } else if ( "-umattr".equals( args[ i ] ) && i < args.length - 1 ) {
                me.setLdapUniqueMemberAttr( args[ ++i ] );
           } else if ( "-mattr".equals( args[ i ] ) && i < args.length - 1 ) {
                me.setLdapMatriculeAttr( args[ ++i ] );
           } else if ( "-prop".equals( args[ i ] ) && i < args.length - 1 ) {
                // The argument is handed to BeanProperties.setProperties on this instance; options
                // are applied in order, so later options can override what it sets.
                BeanProperties.setProperties( args[ ++i ], me, true );
           } else if ( "-debug".equals( args[ i ] ) ) {
                me.debug = true;
           } else if ( "-?".equals( args[ i ] ) ) {
               // Prints usage and returns without authenticating.
               System.err.println( "usage: -h <host> [-P port] -u <user> -p <password> -d <domain> -dn <baseDN> -g <group>" );
               return;
           }
       }
       // Runs with whatever options were given; anything not set keeps its field default.
       me.authenticate();
       System.out.println( "auth=" + me.isAuthenticated() + 
               " - nom=" + me.getNomComplet() +
               " - email=" + me.getEmail() +
               " - matricule=" + me.getMatricule() );
       if ( !me.isAuthenticated() ) {
           System.out.println( "error : " + me.getAuthError() );
       }
   }
}
