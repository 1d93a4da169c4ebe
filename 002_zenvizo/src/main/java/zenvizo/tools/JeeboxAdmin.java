/*
 * Command-line administration for customer domains. Flags are parsed into fields, then execute
 * picks one branch from the operation and target. A branch can create or delete a domain together
 * with its H2 data sources, admin user and license entry; add, remove or modify an SSH domain
 * proxy inside a domain; write a license; print a listing; or ask the running server to reload.
 * The get helpers read domains, principals, resources and server settings either from
 * configuration files or from the live Manager, chosen by a system property. Changes are saved
 * through those objects, and a mustReload flag collected during execute triggers reloadConf once
 * at the end, which sends commands to the server through DeployTool.
 */
package zenvizo.tools;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.rmi.ConnectException;
import java.util.ArrayList;

import zenvizo.convert.JavaXML;
import zenvizo.convert.XMLJava;
import zenvizo.license.License;
import zenvizo.license.LicenseServerConfig;
import zenvizo.server.Manager;
import zenvizo.server.deploy.ConfigProperty;
import zenvizo.server.deploy.runtime.CustomerDomain;
import zenvizo.server.deploy.runtime.DomainManager;
import zenvizo.server.deploy.runtime.Group;
import zenvizo.server.deploy.runtime.JdbcResource;
import zenvizo.server.deploy.runtime.JdbcSource;
import zenvizo.server.deploy.runtime.ZenvizoServer;
import zenvizo.server.deploy.runtime.Principals;
import zenvizo.server.deploy.runtime.Resources;
import zenvizo.server.deploy.runtime.RoleMap;
import zenvizo.server.deploy.runtime.SshDomainProxy;
import zenvizo.server.deploy.runtime.User;
import zenvizo.util.Cipher;
import zenvizo.util.FileContent;
import zenvizo.util.StringUtility;

/**
 * Each instance carries one request: every field is set before execute and read by it. execute
 * also rewrites adminName and sshDomainProxyDescription in place, so an instance reused for a
 * second call sees those changed values.
 */
public class JeeboxAdmin {
    /**
     * Suffixes of the per-domain JNDI names. The same array drives creation in the add branch and
     * matching in the remove branch, so both stay in step when an entry is added. For domain acme
     * they give jdbc/acme/bpm and jdbc/acme/bi.
     */
    private String[] jdbcRrsc={"bpm","bi"};
    String operation;                   // add, remove, list, modify, reload, license
    String target;                      // domain, sdp
    String customerDomainName;
    String customerDomainDescription;
    String sshDomainProxyName;
    String sshDomainProxyEmail;
    String sshDomainProxyHomeDirectory;
    String sshDomainProxyHost;
    String sshDomainProxyIdentifier;
    String sshDomainProxyDescription;
    String sshDomainStartCommand;
    String adminName;
    String adminPassword;
    String adminMail;
    boolean debug;
    /**
     * Zero, the default, means no license is written during an add; the license operation rejects
     * any value below 1.
     */
    int licenseMax;
    /**
     * Passed as a plain string to the license generator and only checked for emptiness.
     */
    String licenseDate;

    /**
     * Defaults to false; main sets it true only when the -to value is exactly true.
     */
    boolean sshDomainProxyToolsOnly;

    /**
     * Runs the single branch chosen by operation and target, throwing IllegalArgumentException for
     * missing or conflicting input at the start of the branch. mustReload stays false for list,
     * license and reload, so reloadConf runs at most once from the final line, after all saves.
     */
    public void execute() throws Exception {
        boolean mustReload=false;

        if("add".equals(operation) && "domain".equals(target)) {

            if(StringUtility.isEmpty(customerDomainName))   throw new IllegalArgumentException("customer-domain-name missing");
            // The domain named default needs no admin credentials because its branch returns right
            // after the domain is created, before the admin step.
            if(!"default".equals(customerDomainName)) {
                if(StringUtility.isEmpty(adminName))            throw new IllegalArgumentException("customer-domain admin username missing");
                if(StringUtility.isEmpty(adminPassword))        throw new IllegalArgumentException("customer-domain admin password missing");
            }

            // ajout du customer-domain
            CustomerDomain cd=new CustomerDomain();
            cd.setName(customerDomainName);
            cd.setDescription(customerDomainDescription);
            // The proxy is attached only when both host and name are given; otherwise the domain
            // is created without one and the other proxy fields are ignored.
            if(!StringUtility.isEmpty(sshDomainProxyHost)  && !StringUtility.isEmpty(sshDomainProxyName)) {
                // ajout du ssh-domain-proxy defini
                SshDomainProxy p=new SshDomainProxy();
                p.setName(sshDomainProxyName);
                p.setHost(sshDomainProxyHost);
                p.setIdentifier(sshDomainProxyIdentifier);
                p.setDescription(sshDomainProxyDescription);
                if(!StringUtility.isEmpty(sshDomainProxyEmail))          p.setEmail(sshDomainProxyEmail);
                if(!StringUtility.isEmpty(sshDomainProxyHomeDirectory))  p.setHomeDirectory(sshDomainProxyHomeDirectory);
                p.setToolsOnly(sshDomainProxyToolsOnly);
                // A single start command is stored as a one-element array; later modify calls can
                // append to it.
                if(!StringUtility.isEmpty(sshDomainStartCommand))        p.setStartCommand(new String[] { sshDomainStartCommand });
                p.setEnabled(true);
                p.setDirectAccess(false);
                cd.addSshDomainProxy(p);
            }
            DomainManager manager=getDomainManager();
            manager.addCustomerDomain(cd);
            if(debug) System.err.println("Customer domain '"+customerDomainName+"' created");

            // For default, execute returns here, skipping data sources, admin user, license and
            // the final reloadConf, since mustReload is still false.
            if("default".equals(customerDomainName)) return;


            // creation des DataSources en H2
            Resources rsc=getResources();
            JdbcResource h2=null;
            JdbcResource[] jdbcRes=rsc.getJdbcResource();
            // Picks the first JDBC resource whose driver class is org.h2.Driver; without one, no
            // data sources are created and the domain still gets its admin user.
            for(int i=0;i<jdbcRes.length;i++) if("org.h2.Driver".equals(jdbcRes[i].getDriver())) { h2=jdbcRes[i]; break; } 
            if(h2!=null) {
                // si le serveur H2 est créé, on le modifie
                boolean touch=false;
                // Each source is created only when its JNDI name is absent, so rerunning add for
                // an existing domain adds nothing here and skips the save.
                for(int i=0;i<jdbcRrsc.length;i++) {
                    String jndi="jdbc/"+customerDomainName+"/"+jdbcRrsc[i];
                    JdbcSource src=rsc.getJdbcSource(jndi);
                    if(src==null) {
                        src=new JdbcSource();
                        src.setJndiName(jndi);
                        src.setDescription(jdbcRrsc[i].toUpperCase()+" database for customer-domain '"+customerDomainName+"'");
                        src.setHidden(true);
                        ArrayList<ConfigProperty> l=new ArrayList<ConfigProperty>();
                        ConfigProperty cp=new ConfigProperty();
                        cp.setConfigPropertyName("url");
                        cp.setConfigPropertyType("java.lang.String");
                        cp.setConfigPropertyValue("jdbc:h2:tcp://localhost:"+getH2Port()+"/"+customerDomainName+"/"+jdbcRrsc[i]);
                        l.add(cp);
                        cp=new ConfigProperty();
                        cp.setConfigPropertyName("user");
                        cp.setConfigPropertyType("java.lang.String");
                        cp.setConfigPropertyValue("sa");
                        l.add(cp);
                        cp=new ConfigProperty();
                        cp.setConfigPropertyName("password");
                        cp.setConfigPropertyType("java.lang.String");
                        cp.setConfigPropertyValue("");
                        l.add(cp);
                        src.setConfigProperty(l.toArray(new ConfigProperty[l.size()]));
                        // The resource holds a plain array, so it is grown by one slot through a
                        // copy and set back; existing sources keep their order and the new one
                        // goes last.
                        JdbcSource[] s=h2.getJdbcSource();
                        JdbcSource[] tmp=new JdbcSource[s.length+1];
                        System.arraycopy(s,0,tmp,0,s.length);
                        tmp[s.length]=src;
                        h2.setJdbcSource(tmp);
                        touch=true;
                        if(debug) System.err.println("JDBC data source '"+src.getJndiName()+"' created");
                    }
                }
                // Saved once after the loop, and only when at least one source was added.
                if(touch) {
                    rsc.save();
                    mustReload=true;
                }
            }

            // ajout de l'administrateur du customer domain
            Principals principal=getPrincipals();
            // Forces the user name into the domain: bob becomes bob@acme, while bob@acme is kept
            // as is. The remove branch and list find the user by that suffix.
            if(!adminName.endsWith("@"+customerDomainName)) adminName=adminName+"@"+customerDomainName;
            // An existing user of that name is left untouched, including its password and
            // parameters, and no reload is requested for it.
            if(principal.getUser(adminName)==null) {
                User admin=new User();
                admin.setName(adminName);
                // The password is stored only in the form returned by Cipher.crypt, not as given.
                admin.setEncryptedPassword(Cipher.crypt("WL",adminPassword));
                // ${zenvizo.data} and ${/} are left unresolved here, so they are stored as
                // placeholders in the user parameter.
                admin.addParameter("directory=${zenvizo.data}${/}"+customerDomainName);
                admin.addParameter("forbidden=mkd,rmd,rnfr,rnto");
                if(!StringUtility.isEmpty(adminMail)) admin.addParameter("postmaster="+adminMail);
                principal.add(admin);
                // Expects a group named system to exist in the principals. The admin joins it, and
                // the remove branch later strips that membership by suffix.
                Group system=principal.getGroup("system");
                system.addMember(adminName);
                // The new user and the group membership are written in one save.
                principal.save();
                if(debug) System.err.println("user '"+adminName+"' added");
                mustReload=true;
            }
            
            // A license is written only when both a positive count and a date were given;
            // otherwise add ends without one. updateLicense does not set mustReload.
            if(licenseMax>0 && !StringUtility.isEmpty(licenseDate)) updateLicense(); // mise à jour du fichier de licences
        }
        else if("remove".equals(operation) && "domain".equals(target)) {
            
            if(StringUtility.isEmpty(customerDomainName))
                throw new IllegalArgumentException("customer-domain-name missing");
            
            // suppression du customer-domain
            DomainManager manager=getDomainManager();
            // The returned domain is used only for the debug message; the cleanup below runs
            // whether or not a domain of that name existed.
            CustomerDomain cd=manager.removeCustomerDomain(customerDomainName);
            if(debug) System.err.println("Customer domain '"+customerDomainName+"' removed - cd="+cd);

            // suppression des DataSources en H2
            Resources rsc=getResources();
            JdbcResource h2=null;
            JdbcResource[] jdbcRes=rsc.getJdbcResource();
            // Same first-H2 lookup as in the add branch; without an H2 resource no sources are
            // touched and no save happens here, but principals are still cleaned.
            for(int i=0;i<jdbcRes.length;i++) if("org.h2.Driver".equals(jdbcRes[i].getDriver())) { h2=jdbcRes[i]; break; } 
            // Every source whose JNDI name equals one of the domain's names is dropped and all
            // others are kept in order. The file is saved and a reload requested whenever an H2
            // resource exists, even if nothing matched.
            if(h2!=null) {
                ArrayList<JdbcSource> list=new ArrayList<JdbcSource>();
                for(int i=0;i<h2.getJdbcSource().length;i++) {
                    boolean found=false;
                    for(int j=0;j<jdbcRrsc.length;j++) {
                        String jndi="jdbc/"+customerDomainName+"/"+jdbcRrsc[j];
                        if(h2.getJdbcSource()[i].getJndiName().equals(jndi)) {
                            found=true;
                            if(debug) System.err.println("JDBC data source '"+jndi+"' removed");
                            break;
                        }
                    }
                    if(!found) list.add(h2.getJdbcSource()[i]);
                }
                h2.setJdbcSource(list.toArray(new JdbcSource[list.size()]));
                rsc.save();
                mustReload=true;
            }

            // suppression des US, GRP et ROLE du customer-domain
            // user
            Principals principal=getPrincipals();
            ArrayList<User> users=new ArrayList<User>();
            // Suffix matching includes the @, so removing acme drops bob@acme but keeps
            // bob@bigacme. The test is case-sensitive.
            for(int i=0;i<principal.getUser().length;i++)
                if(!principal.getUser()[i].getName().endsWith("@"+customerDomainName))
                    users.add(principal.getUser()[i]);
            principal.setUser(users.toArray(new User[users.size()]));
            // group
            ArrayList<Group> groups=new ArrayList<Group>();
            for(int i=0;i<principal.getGroup().length;i++)
                if(!principal.getGroup()[i].getName().endsWith("@"+customerDomainName)) {
                    groups.add(principal.getGroup()[i]);
                    if("system".equals(principal.getGroup()[i].getName())) {
                        ArrayList<String> members=new ArrayList<String>();
                        for(int j=0;j<principal.getGroup()[i].getMember().length;j++)
                            if(!principal.getGroup()[i].getMember()[j].endsWith("@"+customerDomainName))
                                    members.add(principal.getGroup()[i].getMember()[j]);
                        principal.getGroup()[i].setMember(members.toArray(new String[members.size()]));
                    }
                }
            principal.setGroup(groups.toArray(new Group[groups.size()]));
            // role-map
            ArrayList<RoleMap> roles=new ArrayList<RoleMap>();
            // Role maps are matched by role name under the same suffix rule.
            for(int i=0;i<principal.getRole().length;i++)
                if(!principal.getRole()[i].getRoleName().endsWith("@"+customerDomainName))
                    roles.add(principal.getRole()[i]);
            principal.setRole(roles.toArray(new RoleMap[roles.size()]));

            // The filtered users, groups and role maps are written in one save.
            principal.save();
            if(debug) System.err.println("user, group, roles '"+customerDomainName+"' removed");
            mustReload=true;
        }
        else if("sdp".equals(target) && !"reload".equals(operation)) {

            if(StringUtility.isEmpty(customerDomainName))   throw new IllegalArgumentException("customer-domain-name missing");
            if(StringUtility.isEmpty(sshDomainProxyName))   throw new IllegalArgumentException("ssh-domain-proxy name missing");
            
            DomainManager manager=getDomainManager();
            // The domain must already exist for every sdp operation.
            CustomerDomain cd=manager.getCustomerDomain(customerDomainName);
            if(cd==null) throw new IllegalArgumentException("customer-domain '"+customerDomainName+"' not found");

            // Existence checks: add needs the proxy name to be free, while remove and modify need
            // it taken.
            SshDomainProxy p=cd.getSshDomainProxyByName(sshDomainProxyName);
            if(p!=null && "add".equals(operation)) throw new IllegalArgumentException("ssh-domain-proxy '"+sshDomainProxyName+"' already exists in customer-domain '"+customerDomainName+"'");
            if(p==null && ("remove".equals(operation) || "modify".equals(operation))) throw new IllegalArgumentException("ssh-domain-proxy '"+sshDomainProxyName+"' does not exist in customer-domain '"+customerDomainName+"'");

            if("add".equals(operation)) {
                if(StringUtility.isEmpty(sshDomainProxyName))       throw new IllegalArgumentException("ssh-domain-proxy name missing");
                // At least one of host and identifier is required; either one may be missing
                // alone.
                if(StringUtility.isEmpty(sshDomainProxyHost) && StringUtility.isEmpty(sshDomainProxyIdentifier)) throw new IllegalArgumentException("ssh-domain-proxy IP address AND identifier are missing");

                p=new SshDomainProxy();
                p.setName(sshDomainProxyName);
                p.setHost(sshDomainProxyHost);
                p.setIdentifier(sshDomainProxyIdentifier);
                if(!StringUtility.isEmpty(sshDomainProxyEmail))          p.setEmail(sshDomainProxyEmail);
                if(!StringUtility.isEmpty(sshDomainProxyHomeDirectory))  p.setHomeDirectory(sshDomainProxyHomeDirectory);
                p.setToolsOnly(sshDomainProxyToolsOnly);
                // When an identifier is given, the description gets a suffix holding Cipher.crypt
                // of the identifier with a fixed prefix: description edge becomes edge ( encrypted
                // identifier = ... ). A missing description becomes empty before the suffix is
                // added, and the field itself is overwritten.
                if(!StringUtility.isEmpty(sshDomainProxyIdentifier)) {
                    String enc=zenvizo.util.Cipher.crypt("JBX","JBX+"+sshDomainProxyIdentifier);
                    if(sshDomainProxyDescription==null) sshDomainProxyDescription="";
                    sshDomainProxyDescription = sshDomainProxyDescription+" ( encrypted identifier = "+enc+" )";
                }
                p.setDescription(sshDomainProxyDescription);
                if(!StringUtility.isEmpty(sshDomainStartCommand))        p.setStartCommand(new String[] { sshDomainStartCommand });
                p.setEnabled(true);
                p.setDirectAccess(false);
                cd.addSshDomainProxy(p);
                if(debug) System.err.println("ssh-domain-proxy '"+sshDomainProxyName+"' added in customer-domain '"+customerDomainName+"'");
            }
            else if("remove".equals(operation)) {
                // p comes from the lookup above and is known to be non-null here.
                cd.removeSshDomainProxy(p);
                if(debug) System.err.println("ssh-domain-proxy '"+sshDomainProxyName+"' removed from customer-domain '"+customerDomainName+"'");
            }
            else if("modify".equals(operation)) {
                // Host is mandatory for modify and always replaces the stored one. The other
                // fields change only when a non-empty value is given, so they cannot be cleared
                // this way.
                if(StringUtility.isEmpty(sshDomainProxyHost))       throw new IllegalArgumentException("ssh-domain-proxy IP address missing");
                p.setHost(sshDomainProxyHost);
                if(!StringUtility.isEmpty(sshDomainProxyIdentifier))     p.setIdentifier(sshDomainProxyIdentifier);
                if(!StringUtility.isEmpty(sshDomainProxyDescription))    p.setDescription(sshDomainProxyDescription);
                if(!StringUtility.isEmpty(sshDomainProxyEmail))          p.setEmail(sshDomainProxyEmail);
                if(!StringUtility.isEmpty(sshDomainProxyHomeDirectory))  p.setHomeDirectory(sshDomainProxyHomeDirectory);
                // Start commands accumulate: a command not already present is appended, a
                // duplicate is ignored, and none is ever removed. Example: [a] with -sdpsc b gives
                // [a, b]; with -sdpsc a it stays [a].
                if(!StringUtility.isEmpty(sshDomainStartCommand)) {
                    if(p.getStartCommand()!=null) {
                        String[] x=p.getStartCommand();
                        boolean found=false;
                        for(int i=0;i<x.length;i++) if(sshDomainStartCommand.equals(x[i])) { found=true; break; }
                        if(!found) {
                            String[] y=new String[x.length+1];
                            System.arraycopy(x,0,y,0,x.length);
                            y[x.length]=sshDomainStartCommand;
                            p.setStartCommand(y);
                        }
                    }
                    else p.setStartCommand(new String[] { sshDomainStartCommand });
                }
                // Enabled and direct access are reset to true and false on every modify, whatever
                // they held before.
                p.setEnabled(true);
                p.setDirectAccess(false);
                if(debug) System.err.println("ssh-domain-proxy '"+sshDomainProxyName+"' modified in customer-domain '"+customerDomainName+"'");
            }

            // One save covers add, remove and modify.
            manager.saveCustomerDomain(cd);
            mustReload=true;
        }
        else if("license".equals(operation)) {

            // Requires a domain, a date and a count of at least 1. The domain must exist, but its
            // license entry may be new or may replace the current one.
            if(StringUtility.isEmpty(customerDomainName))   throw new IllegalArgumentException("customer-domain-name missing");
            if(StringUtility.isEmpty(licenseDate))          throw new IllegalArgumentException("license date is missing");
            if(licenseMax<1)                                throw new IllegalArgumentException("max process number license is missing");

            DomainManager manager=getDomainManager();
            CustomerDomain cd=manager.getCustomerDomain(customerDomainName);
            if(cd==null) throw new IllegalArgumentException("customer-domain '"+customerDomainName+"' not found");
            updateLicense();
            if(debug) System.err.println("license ("+licenseMax+" processes - date = "+licenseDate+") generated for customer-domain '"+customerDomainName+"'");
        }
        else if("list".equals(operation)) System.out.println(list()); // listing des ressources déclarées
        else if("reload".equals(operation)) {
            // A missing domain name defaults to default for both reload targets; for target domain
            // it is the name reloadConf sends.
            if(StringUtility.isEmpty(customerDomainName)) customerDomainName="default";
            // Only the targets sdp and domain do anything; with any other target reload is a
            // no-op.
            if("sdp".equals(target)) {
                if(StringUtility.isEmpty(sshDomainProxyName))   throw new IllegalArgumentException("ssh-domain-proxy name missing");
                DomainManager manager=getDomainManager();
                CustomerDomain cd=manager.getCustomerDomain(customerDomainName);
                if(cd==null) throw new IllegalArgumentException("customer-domain '"+customerDomainName+"' not found");
                SshDomainProxy p=cd.getSshDomainProxyByName(sshDomainProxyName);
                if(p==null) throw new IllegalArgumentException("ssh-domain-proxy '"+sshDomainProxyName+"' does not exist in customer-domain '"+customerDomainName+"'");
                // The command argument joins domain and proxy name with a form-feed character, for
                // example acme, form feed, edge. The returned value is cast to String and printed.
                DeployTool dp=new DeployTool();
                dp.setDebug(debug);
                try {
                    dp.connect();
                    String ret=(String)dp.command(customerDomainName+'\f'+sshDomainProxyName,"update-ssh-domain-proxy");
                    dp.disconnect();
                    System.out.println(ret);
                }
                catch(ConnectException e) { System.err.println("JeeBox server is down - no need to reolad"); }
                catch(Exception e) { e.printStackTrace(); }
            }
            else if("domain".equals(target)) reloadConf(); // une action sur un customer-domain necessite un reload serveur
        }
        else if(debug) usage();
        // Runs once for every branch that saved a change.
        if(mustReload) reloadConf();
    }

    // not used in main
   public void updateSshDomainProxy(SshDomainProxy sdp) {
            DomainManager manager=getDomainManager();
            CustomerDomain cd=manager.getCustomerDomain(customerDomainName);
            if(cd==null) throw new IllegalArgumentException("customer-domain '"+customerDomainName+"' not found");

            SshDomainProxy p=cd.getSshDomainProxyByName(sdp.getName());
            if(p!=null && "add".equals(operation)) throw new IllegalArgumentException("ssh-domain-proxy '"+sdp.getName()+"' already exists in customer-domain '"+customerDomainName+"'");
            if(p==null && ("remove".equals(operation) || "modify".equals(operation))) throw new IllegalArgumentException("ssh-domain-proxy '"+sdp.getName()+"' does not exist in customer-domain '"+customerDomainName+"'");

            if("add".equals(operation)) {
                if(StringUtility.isEmpty(sdp.getName()))       throw new IllegalArgumentException("ssh-domain-proxy name missing");
                if(StringUtility.isEmpty(sdp.getHost()) && StringUtility.isEmpty(sdp.getIdentifier())) 
                    throw new IllegalArgumentException("ssh-domain-proxy IP address AND identifier are missing");
                cd.addSshDomainProxy(sdp);
                if(debug) System.err.println("ssh-domain-proxy '"+sdp.getName()+"' added in customer-domain '"+customerDomainName+"'");
            }
            else if("remove".equals(operation)) {
                cd.removeSshDomainProxy(p);
                if(debug) System.err.println("ssh-domain-proxy '"+sdp.getName()+"' removed from customer-domain '"+customerDomainName+"'");
            }
            else if("modify".equals(operation)) {
                if(StringUtility.isEmpty(sdp.getHost())) 
                    throw new IllegalArgumentException("ssh-domain-proxy IP address missing");
                p.copy(sdp);
                if(debug) System.err.println("ssh-domain-proxy '"+sdp.getName()+"' modified in customer-domain '"+customerDomainName+"'");
            }
            manager.saveCustomerDomain(cd);
            reloadConf();
   }

    /**
     * Builds the listing from license.xml, read straight from the file in every mode, and from
     * domains and principals obtained through the get helpers. For each domain it appends the
     * domain line, then at most one user, the first whose name ends with @ plus the domain name
     * ignoring case, with that user's parameters indented. Next comes at most one license, the
     * first whose type equals the domain name ignoring case, and then a blank line.
     */
    public String list() throws Exception {
        StringBuilder sb=new StringBuilder();
        // récupération du fichier de licences
        LicenseServerConfig lsc=(LicenseServerConfig)(new XMLJava()).convert(FileContent.getContentAsString(StringUtility.parseSystemProperty("${zenvizo.base}${/}conf${/}license.xml")),new LicenseServerConfig());

        DomainManager manager=getDomainManager();
        Principals principal=getPrincipals();

        CustomerDomain[] cd=manager.getCustomerDomain();
        for(int i=0;i<cd.length;i++) {
            sb.append("Domain "+cd[i].toString(true).trim()).append("\n");
            for(int j=0;j<principal.getUser().length;j++) if(principal.getUser()[j].getName().toLowerCase().endsWith("@"+cd[i].getName().toLowerCase())) {
                sb.append("User : "+principal.getUser()[j].getName()).append("\n");
                if(principal.getUser()[j].getParameters()!=null) for(int ii=0;ii<principal.getUser()[j].getParameters().length;ii++) sb.append("    "+principal.getUser()[j].getParameters()[ii]).append("\n");
                break;
            }
            for(int k=0;k<lsc.getLicenses().length;k++) if(lsc.getLicenses()[k].getType().equalsIgnoreCase(cd[i].getName())) {
                sb.append("Licence : "+lsc.getLicenses()[k]).append("\n"); break;
            }
            sb.append("\n");
        }
        return sb.toString();
    }

    /**
     * With the system property zenvizo.connector.standalone set to "true", the configuration is
     * loaded directly from files. Otherwise the running server's Manager instance is used. The
     * same switch applies to principals, resources and the server configuration.
     */
    private DomainManager getDomainManager() {
        DomainManager manager=null;
        if("true".equals(System.getProperty("zenvizo.connector.standalone"))) {
            manager=new ClientDomainManager();
            manager.load();
        }
        else manager=Manager.getInstance().getDomainManager();
        return manager;
    }

    /**
     * Standalone mode parses conf/principals.xml under zenvizo.base into a new Principals;
     * otherwise the running server's instance is returned.
     */
    private Principals getPrincipals() throws Exception {
        Principals p=null;
        if("true".equals(System.getProperty("zenvizo.connector.standalone"))) {
            String xmlRes=FileContent.getContentAsString(StringUtility.parseSystemProperty("${zenvizo.base}${/}conf${/}principals.xml"));
            p=(Principals)(new XMLJava()).convert(xmlRes,new Principals());
        }
        else p=Manager.getInstance().getPrincipals();
        return p;
    }

    /**
     * Same switch as getPrincipals, reading conf/resources.xml.
     */
    private Resources getResources() throws Exception {
        Resources rsc=null;
        if("true".equals(System.getProperty("zenvizo.connector.standalone"))) {
            String xmlRes=FileContent.getContentAsString(StringUtility.parseSystemProperty("${zenvizo.base}${/}conf${/}resources.xml"));
            rsc=(Resources)(new XMLJava()).convert(xmlRes,new Resources());
        }
        else rsc=Manager.getInstance().getResources();
        return rsc;
    }

    /**
     * Returns the port property of the first external config whose implementation is
     * zenvizo.server.H2Launcher, and 4002 when none matches. Any exception while reading the file,
     * converting it, or casting and unboxing the property is printed and also yields 4002, so
     * callers never see one.
     */
    private int getH2Port() {
        try {
        ZenvizoServer srv=null;
        if("true".equals(System.getProperty("zenvizo.connector.standalone"))) {
            String xmlRes=FileContent.getContentAsString(StringUtility.parseSystemProperty("${zenvizo.base}${/}conf${/}server.xml"));
            srv=(ZenvizoServer)(new XMLJava()).convert(xmlRes,new ZenvizoServer());
        }
        else srv=Manager.getInstance().getZenvizoServer();
        
        int port=4002;
        for(int i=0;i<srv.getExternalConfig().length;i++) {
            if("zenvizo.server.H2Launcher".equals(srv.getExternalConfig()[i].getImplementation())) {
                port=(Integer)ConfigProperty.getUsefulValue("port",srv.getExternalConfig()[i].getConfigProperty());
                break;
            }
        }

        return port;
        }
        catch(Exception e) { e.printStackTrace(); }
        return 4002;
    }

    /**
     * Sends two commands over one connection: first the operation followed by -customer-domain
     * with the domain name, then reload-server with an empty argument. Example: add for acme sends
     * add-customer-domain, reload sends reload-customer-domain, and an sdp modify sends
     * modify-customer-domain. A refused connection is reported as the server being down and other
     * failures print a stack trace, so no exception leaves this method.
     */
    public void reloadConf() {
        DeployTool dp=new DeployTool();
        dp.setDebug(debug);
        try {
            dp.connect();
            dp.command(customerDomainName,operation+"-customer-domain");
            dp.command("","reload-server");
            dp.disconnect();
        }
        catch(ConnectException e) { System.err.println("JeeBox server is down - no need to reolad"); }
        catch(Exception e) { e.printStackTrace(); }
    }

    /**
     * Regenerates the domain's license and rewrites license.xml. It looks for the entry whose type
     * equals the upper-cased domain name and whose name is SRV.BPM, then asks a generator for a
     * new License from five strings: upper-cased domain, SRV.BPM, the count as text, the date and
     * the host address from the config. The result replaces that entry or is appended. Example:
     * domain acme with count 10 passes ACME and 10.
     */
    private void updateLicense() throws Exception {
        // récupération du fichier de licences
        File licfile=new File(StringUtility.parseSystemProperty("${zenvizo.base}${/}conf${/}license.xml"));
        LicenseServerConfig lsc=(LicenseServerConfig)(new XMLJava()).convert(FileContent.getContentAsString(licfile),new LicenseServerConfig());
        // recherche de l'index de la licence du customer-domain
        int index=-1;
        for(int i=0;i<lsc.getLicenses().length;i++)
            if(customerDomainName.toUpperCase().equals(lsc.getLicenses()[i].getType()) && "SRV.BPM".equals(lsc.getLicenses()[i].getName())) {
                index=i; break;
            }
        // création de la licence
        Class clazz=Class.forName("internal.zenvizo.license.MakeLicense");
        Object    makeLicense = clazz.newInstance();
        Class    [] p   =  { String.class, String.class, String.class, String.class, String.class };
        Method compute=clazz.getMethod("compute",p);
        Object []params= { customerDomainName.toUpperCase(), "SRV.BPM", ""+licenseMax, licenseDate, lsc.getHostAddress() };
        License license= (License)compute.invoke(makeLicense,params);

        // A domain keeps a single SRV.BPM entry: a match is replaced in place, keeping its
        // position.
        if(index==-1) lsc.add(license);
        else lsc.getLicenses()[index]=license;
        // mise à jour du LicenseServerConfig
        lsc.setLastModified(System.currentTimeMillis());
        // mise à jour du fichier de licences
        JavaXML j2x=new JavaXML();
        // These serializer options shape the XML text that is then written over the whole file.
        j2x.setFormat("allow-java-encodings=false");
        j2x.setFormat("class-comments=false");
        j2x.setFormat("indent=2");
        String data=(String)j2x.convert(lsc,null);
        // Opening the stream truncates the file, so the new content fully replaces the old.
        FileOutputStream out=new FileOutputStream(licfile);
        out.write(data.getBytes());
        out.flush();
        out.close();
    }

    /**
     * With no arguments only usage is printed. Otherwise flags are mapped to setters in one pass
     * before execute runs.
     */
    public static void main(String[] args) {
        if(args.length==0) { usage(); return; }
        JeeboxAdmin admin=new JeeboxAdmin();
        // Each value flag takes the next argument only if one exists, a later repeat overrides an
        // earlier one, and unknown arguments are skipped. -n and -domain, and -sdpn and -name, set
        // the same field, and -? prints usage and stops at once.
        for(int i=0;i<args.length;i++) {
            if("-o".equals(args[i]) && i<args.length-1) admin.setOperation(args[++i]);
            else if("-t".equals(args[i]) && i<args.length-1) admin.setTarget(args[++i]);
            else if(("-n".equals(args[i]) || "-domain".equals(args[i]))  && i<args.length-1) admin.setCustomerDomainName(args[++i]);
            else if("-d".equals(args[i]) && i<args.length-1) admin.setCustomerDomainDescription(args[++i]);
            else if("-u".equals(args[i]) && i<args.length-1) admin.setAdminName(args[++i]);
            else if("-m".equals(args[i]) && i<args.length-1) admin.setAdminMail(args[++i]);
            else if("-p".equals(args[i]) && i<args.length-1) admin.setAdminPassword(args[++i]);
            else if(("-sdpn".equals(args[i]) || "-name".equals(args[i])) && i<args.length-1) admin.setSshDomainProxyName(args[++i]);
            else if("-email".equals(args[i]) && i<args.length-1) admin.setSshDomainProxyEmail(args[++i]);
            else if("-home".equals(args[i]) && i<args.length-1) admin.setSshDomainProxyHomeDirectory(args[++i]);
            else if("-to".equals(args[i]) && i<args.length-1) admin.setSshDomainProxyToolsOnly("true".equals(args[++i]));
            else if("-sdpi".equals(args[i]) && i<args.length-1) admin.setSshDomainProxyIdentifier(args[++i]);
            else if("-sdph".equals(args[i]) && i<args.length-1) admin.setSshDomainProxyHost(args[++i]);
            else if("-sdpd".equals(args[i]) && i<args.length-1) admin.setSshDomainProxyDescription(args[++i]);
            else if("-sdpsc".equals(args[i]) && i<args.length-1) admin.setSshDomainStartCommand(args[++i]);
            else if("-lu".equals(args[i]) && i<args.length-1) admin.setLicenseMax(Integer.parseInt(args[++i]));
            else if("-ld".equals(args[i]) && i<args.length-1) admin.setLicenseDate(args[++i]);
            else if("-debug".equals(args[i])) admin.setDebug(true);
            else if("-?".equals(args[i]))  { usage(); return; }
        }
        // Validation failures are reported as a one-line message, other exceptions with a stack
        // trace. A non-numeric -lu value fails earlier, in the parsing loop outside this try.
        try { admin.execute(); }
        catch(IllegalArgumentException e) { System.err.println("Error : "+e.getMessage()); }
        catch(Exception e) { e.printStackTrace(); }
    }

    /**
     * Printed to standard error by main, and by execute when debug is on and no branch matched.
     * The aliases -domain and -sdpn accepted by main are not listed.
     */
    private static void usage() {
      System.err.println("usage : -o <add | remove | modify | list | license | reload>");
      System.err.println("        -t <target (domain | sdp)>");
      System.err.println("        -n customer_domain_name");
      System.err.println("        [-d customer_domain_description]");
      System.err.println("        -name ssh-domain-proxy_name");
      System.err.println("        -sdph ssh-domain-proxy_ip-address");
      System.err.println("        [-email ssh-domain-proxy_email]");
      System.err.println("        [-home ssh-domain-proxy_home-directory]");
      System.err.println("        [-to ssh-domain-proxy_tools-only (true|false)]");
      System.err.println("        [-sdpi ssh-domain-proxy_identifier]");
      System.err.println("        [-sdpd ssh-domain-proxy_description]");
      System.err.println("        [-sdpsc ssh-domain-proxy_startCommand]");
      System.err.println("        -u customer-domain-user-name");
      System.err.println("        -p customer-domain-user-password");
      System.err.println("        [-m admin_mail]");
      System.err.println("        [-lu license_max]");
      System.err.println("        [-ld license_date]");
      System.err.println("        [-debug]");
    }

    /**
     * Plain accessors; main fills the fields through the setters before calling execute.
     */
    public String getOperation() { return operation; }
    public void setOperation(String operation) { this.operation = operation; }
    public String getTarget() { return target; }
    public void setTarget(String target) { this.target = target; }
    public String getCustomerDomainName() { return customerDomainName; }
    public void setCustomerDomainName(String customerDomainName) { this.customerDomainName = customerDomainName; }
    public String getCustomerDomainDescription() { return customerDomainDescription; }
    public void setCustomerDomainDescription(String customerDomainDescription) { this.customerDomainDescription = customerDomainDescription; }
    public String getSshDomainProxyName() { return sshDomainProxyName; }
    public void setSshDomainProxyName(String sshDomainProxyName) { this.sshDomainProxyName = sshDomainProxyName; }
    public String getSshDomainProxyEmail() { return sshDomainProxyEmail; }
    public void setSshDomainProxyEmail(String sshDomainProxyEmail) { this.sshDomainProxyEmail = sshDomainProxyEmail; }
    public String getSshDomainProxyHomeDirectory() { return sshDomainProxyHomeDirectory; }
    public void setSshDomainProxyHomeDirectory(String sshDomainProxyHomeDirectory) { this.sshDomainProxyHomeDirectory = sshDomainProxyHomeDirectory; }
    public boolean isSshDomainProxyToolsOnly() { return sshDomainProxyToolsOnly; }
    public void setSshDomainProxyToolsOnly(boolean sshDomainProxyToolsOnly) { this.sshDomainProxyToolsOnly = sshDomainProxyToolsOnly; }
    public String getSshDomainProxyHost() { return sshDomainProxyHost; }
    public void setSshDomainProxyHost(String sshDomainProxyHost) { this.sshDomainProxyHost = sshDomainProxyHost; }
    public String getSshDomainProxyDescription() { return sshDomainProxyDescription; }
    public void setSshDomainProxyDescription(String sshDomainProxyDescription) { this.sshDomainProxyDescription = sshDomainProxyDescription; }
    public String getSshDomainStartCommand() { return sshDomainStartCommand; }
    public void setSshDomainStartCommand(String sshDomainStartCommand) { this.sshDomainStartCommand = sshDomainStartCommand; }
    public String getSshDomainProxyIdentifier() { return sshDomainProxyIdentifier; }
    public void setSshDomainProxyIdentifier(String sshDomainProxyIdentifier) { this.sshDomainProxyIdentifier = sshDomainProxyIdentifier; }
    public String getAdminName() { return adminName; }
    public void setAdminName(String adminName) { this.adminName = adminName; }
    public String getAdminPassword() { return adminPassword; }
    public void setAdminPassword(String adminPassword) { this.adminPassword = adminPassword; }
    public String getAdminMail() { return adminMail; }
    public void setAdminMail(String adminMail) { this.adminMail = adminMail; }
    public boolean isDebug() { return debug; }
    public void setDebug(boolean debug) { this.debug = debug; }
    public int getLicenseMax() { return licenseMax; }
    public void setLicenseMax(int licenseMax) { this.licenseMax = licenseMax; }
    public String getLicenseDate() { return licenseDate; }
    public void setLicenseDate(String licenseDate) { this.licenseDate = licenseDate; }
}
