package zenvizo.process.eics;

import zenvizo.port.ldap.LdapClient;
import zenvizo.util.ClassVersion;

/**
 * ldap port
 */
@ClassVersion(date="24/04/2015",reason="connect(url) + connect(host,port...)")
public class LDAPConnector extends LdapClient {
    
}
