/*
 * Wraps JNDI LDAP access as a process port. Connection settings live in bean fields; init, through
 * readParams, copies them (or the settings of a deployed "ldap" UrlResource) into an LdapParam,
 * and connect turns that into a new InitialLdapContext. The add, modify, delete, setAttribute,
 * search and count operations take a context from one of three places: the caller, the kept
 * ldapContext when keepConnection is set, or a fresh connection that they close in finally.
 * Entries travel as DomMappedRecord trees whose data elements are attribute name/value pairs plus
 * a "dn" element, and most operations complete relative names with the base DN. Failures mostly
 * become FaultException unless ignoreError is set, and main runs the same operations from the
 * command line.
 */
package zenvizo.port.ldap;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.TreeMap;

import javax.naming.AuthenticationException;
import javax.naming.InitialContext;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.PartialResultException;
import javax.naming.SizeLimitExceededException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.NoSuchAttributeException;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.HasControls;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.PagedResultsControl;
import javax.naming.ldap.PagedResultsResponseControl;

import zenvizo.port.AbstractPort;
import zenvizo.process.FaultException;
import zenvizo.process.ProcessRuntime;
import zenvizo.record.DelegateRec;
import zenvizo.record.DomDataImpl;
import zenvizo.record.DomIndexedRecordImpl;
import zenvizo.record.DomMappedRecordImpl;
import zenvizo.record.DomMetaDataImpl;
import zenvizo.record.DomRecordImpl;
import zenvizo.record.XmlParser;
import zenvizo.record.cci.DomData;
import zenvizo.record.cci.DomElement;
import zenvizo.record.cci.DomIndexedRecord;
import zenvizo.record.cci.DomMappedRecord;
import zenvizo.server.DeployedResources;
import zenvizo.server.deploy.ConfigProperty;
import zenvizo.server.deploy.runtime.UrlResource;
import zenvizo.util.Base64Coder;
import zenvizo.util.BeanProperties;
import zenvizo.util.Cipher;
import zenvizo.util.ClassVersion;
import zenvizo.util.FileContent;
import zenvizo.util.LdifParser;
import zenvizo.util.MethodInvisible;
import zenvizo.util.MethodInvisibleInUI;
import zenvizo.util.MethodParameterNames;
import zenvizo.util.MethodReturnName;
import zenvizo.util.StringParser;
import zenvizo.util.StringUtility;
import zenvizo.util.URLParser;
import zenvizo.util.Utility;

/**
 * LDAP / Active Directory client
 *
 */
@ClassVersion(date = {"01/04/2011", "17/08/2011",
                      "06/05/2013", "28/05/2013",
                      "26/03/2014", "11/04/2014", "29/04/2014", "23/05/2014",
                      "15/09/2014", "30/03/2015", "24/04/2015", "11/05/2015", "28/05/2015", "18/09/2015", "30/06/2016", "07/07/2016",
                      "31/07/2017", "26/06/2019",
                      "27/08/2020",
                      "28/10/2020",
                      "23/11/2021",
                      "05/01/2021"
                      },
              reason = {"first release version",
                        "rotateLog + log parameters",
                        "url + unicodePwd",
                        "few set methods were added",
                        "objectClass with 'objectClass' & 'distinguishedName' parameters + addEntry/modifyEntry/addOrModifyEntry",
                        "'addOrReplace' mode for setAttribute",
                        "add ctx.close() in all finally method",
                        "add count()",
                        "add pageSize + ignoreSizeLimitExceededException",
                        "add java-connection-granted event on connect() (for error state reset)",
                        "connect(url) + connect(host,port...)",
                        "regression bug fixed : ldap protocol + socketFactory",
                        "setBinaryAttribute()",
                        "bug fixed in connect (clear password were cipher.decrypt)",
                        "keepConnection",
                        "initialized is now in AbstractPort",
                        "pagination in count",
                        "readTimeout",
                        "ignorePartialResultException + oneSearch",
                        "searchError",
                        "p4",
                        "search : suppress stackTrace on PartialResultException if ignorePartialResultException is true"
                     }
             )
public class LdapClient extends AbstractPort implements Serializable {

    static final long serialVersionUID = -3414859326788986202L;

    // When non-empty, the private connect uses this value as the provider URL, after any proxy
    // mapping, and skips the protocol, host and port settings. It is also the endpoint name that
    // log reports.
    String url;
    // protocol and port are defaults that readParams copies into params only when no "ldap"
    // UrlResource is found. connect(url, ...) overwrites them from a parsed URL, and a port of 0
    // there becomes 389.
    String protocol = "ldap";
    // Consulted only for ldaps connections. The value "-" selects
    // zenvizo.tools.LazySSLSocketFactory, and any other non-empty value is used directly as the
    // java.naming.ldap.factory.socket class name.
    String socketFactory;
    String host;
    int port = 389;
    String user;
    String password;
    String baseDN;
    // referrals and derefAliases are copied into java.naming.referral and
    // java.naming.ldap.derefAliases when non-empty. A UrlResource can supply them through its
    // config properties instead.
    String referrals;
    String derefAliases;
    // Positive timeouts are passed as decimal strings to com.sun.jndi.ldap.connect.timeout and
    // com.sun.jndi.ldap.read.timeout; 0 leaves the JNDI provider default in place. A UrlResource
    // supplies only the connection timeout, from its "timeout" property.
    int connectionTimeout;
    int readTimeout;
    // verbose adds per-attribute trace lines and full stack traces to the debug output; main sets
    // it with -verbose.
    boolean verbose;
    // When true, most operations log a failure and return instead of throwing FaultException,
    // handing back null, 0 or a partial result where a value is due. countOld and check throw
    // regardless.
    boolean ignoreError;
    // Read only by the main "add" command, where it suppresses the per-record progress lines.
    boolean quiet;
    // Copied into the search result metadata as no-line-break=true.
    boolean noLineBreak;
    // Semicolon-separated key=value pairs added last to the JNDI environment, so they can override
    // any property set before them. Items without a '=' after their first character are dropped.
    String options;

    // Attribute IDs whose values search, check and search(DomMappedRecord) base64-encode. Only the
    // presence of a key matters, since every mapped string is empty. Being static, the table is
    // shared by every instance.
    static HashMap<String,String> binaryAttributes = new HashMap<String,String>();

    // Process identity, set through the AbstractPort setters. processSeqNumber is the sequence
    // number given to every FaultException raised here.
    String processName;
    String processPortName;
    String processActivityName;
    int processSeqNumber;
    // Command inputs that main fills from the command line or a -params file. The operation
    // methods work from their own arguments instead; attributes appears only in the debug lines of
    // the filtered delete and setAttribute.
    String cmd;
    String dn;
    String par1;
    String par2;
    String par3;
    String par4;
    String joker;
    String ldif;
    String filter;
    String attributes;
    String properties;
    // Used by main for its search, count, delsearch and setattrsearch commands; the operation
    // methods receive scope as an argument.
    int scope = SearchControls.ONELEVEL_SCOPE; // default 1
    String propertiesParam;
    // When positive, search and countNew request pages of this size with a non-critical
    // PagedResultsControl. They keep reissuing the search with each returned cookie until the
    // server sends none.
    int pageSize;    // number of record to fetch - default 0 (all)
    // Lets search return the entries gathered so far, instead of reporting an error, when the
    // server raises SizeLimitExceededException.
    boolean ignoreSizeLimitExceededException;
    // Lets search return the entries gathered so far when a PartialResultException, such as one
    // from an unfollowed referral, ends the enumeration.
    boolean ignorePartialResultException;
    // Checked after each result and again before the next page is requested, so with paging a hit
    // ends the search at the current page.
    boolean oneSearch; // stop on the first record found (if all records in one page found if page is set)
    // Message of the last search or countNew failure. Both reset it to null on entry, and getError
    // exposes it.
    String error;
    // When set, search returns userPassword values with a {BASE64} prefix decoded and a {CLEAR}
    // prefix stripped.
    boolean uncryptPassword;
    // Limit on the results search and countNew read, counted across all pages; 0 or less means no
    // limit.
    int sizeLimit;    // total number of record to fetch - default 0 (all)
    // Last throwable caught by the general handler of search. search never clears it, so it can
    // belong to an earlier call.
    Throwable searchError;

    // jndi resource name when used in a resource adapter context
    String urlResource;

    /**
     * parameters read from UrlResource or this composite
     */
    LdapParam params;

    /** connection kept open when keepConnection is set */
    public transient LdapContext ldapContext;

    // The initial value comes from the LDAP_KEEP_CNX system property being exactly "true". When
    // set, search, countNew, addEntry and the filtered delete reuse ldapContext, create and store
    // one when it is null, and never close it; disconnect closes it.
    private boolean keepConnection = "true".equals(System.getProperty("LDAP_KEEP_CNX"));

    // Copied into the search result metadata as display-nl-entry-as-text=true.
    boolean displayNlEntryAsText;

    static {
        // Registers the attribute IDs treated as binary when entries are read; their values are
        // base64-encoded in result records.
        binaryAttributes.put("objectGUID",""); // AD
        binaryAttributes.put("msExchMailboxSecurityDescriptor",""); // AD
        binaryAttributes.put("msExchMailboxGuid",""); // AD
        binaryAttributes.put("objectSid",""); // AD
        binaryAttributes.put("mSMQSignCertificates",""); // AD
        binaryAttributes.put("mSMQDigests",""); // AD
        binaryAttributes.put("userParameters",""); // AD
        binaryAttributes.put("jpegPhoto", "");
        binaryAttributes.put("photo", "");
    }

    @MethodInvisible("true")
    public String getProtocol() {
        return protocol;
    }

    @MethodInvisible("true")
    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    @MethodInvisible("true")
    public boolean isDisplayNlEntryAsText() {
        return displayNlEntryAsText;
    }

    @MethodInvisible("true")
    public void setDisplayNlEntryAsText(boolean displayNlEntryAsText) {
        this.displayNlEntryAsText = displayNlEntryAsText;
    }

    public int getSizeLimit() {
        return sizeLimit;
    }

    public void setSizeLimit(int sizeLimit) {
        this.sizeLimit = sizeLimit;
    }

    @MethodInvisible("true")
    public String getHost() {
        return host;
    }

    @MethodInvisible("true")
    public void setHost(String host) {
        this.host = host;
    }

    @MethodInvisible("true")
    public int getPort() {
        return port;
    }

    @MethodInvisible("true")
    public void setPort(int port) {
        this.port = port;
    }

    @MethodInvisible("true")
    public String getUser() {
        return user;
    }

    @MethodInvisible("true")
    public void setUser(String user) {
        this.user = user;
    }

    @MethodInvisible("true")
    public String getPassword() {
        return password;
    }

    @MethodInvisible("true")
    public void setPassword(String password) {
        this.password = password;
    }

    @MethodInvisible("true")
    public String getBaseDN() {
        return baseDN;
    }

    @MethodInvisible("true")
    public void setBaseDN(String baseDN) {
        this.baseDN = baseDN;
    }

    @Override
    @MethodInvisible("true")
    public boolean isDebug() {
        return debug;
    }

    @Override
    @MethodInvisible("true")
    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    @Override
    @MethodInvisible("true")
    public PrintWriter getDebugWriter() {
        return debugWriter;
    }

    @Override
    @MethodInvisible("true")
    public void setDebugWriter(PrintWriter debugWriter) {
        this.debugWriter = debugWriter;
    }

    @MethodInvisible("true")
    public boolean isInitialized() {
        return initialized;
    }

    @MethodInvisible("true")
    public void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    @MethodInvisible("true")
    public boolean isVerbose() {
        return verbose;
    }

    @MethodInvisible("true")
    public void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }

    @MethodInvisible("true")
    public boolean isQuiet() {
        return quiet;
    }

    @MethodInvisible("true")
    public void setQuiet(boolean quiet) {
        this.quiet = quiet;
    }

    @MethodInvisible("true")
    public boolean isIgnoreError() {
        return ignoreError;
    }

    @MethodInvisible("true")
    public void setIgnoreError(boolean ignoreError) {
        this.ignoreError = ignoreError;
    }

    @Override
    @MethodInvisible("true")
    public long getMaxLogSize() {
        return maxLogSize;
    }

    @Override
    @MethodInvisible("true")
    public void setMaxLogSize(long maxLogSize) {
        this.maxLogSize = maxLogSize;
    }

    @Override
    @MethodInvisible("true")
    public int getMaxlogFiles() {
        return maxlogFiles;
    }

    @Override
    @MethodInvisible("true")
    public void setMaxlogFiles(int maxlogFiles) {
        this.maxlogFiles = maxlogFiles;
    }

    @MethodInvisible("true")
    public String getReferrals() {
        return referrals;
    }

    @MethodInvisible("true")
    public void setReferrals(String referrals) {
        this.referrals = referrals;
    }

    @MethodInvisible("true")
    public String getDerefAliases() {
        return derefAliases;
    }

    @MethodInvisible("true")
    public void setDerefAliases(String derefAliases) {
        this.derefAliases = derefAliases;
    }

    @MethodInvisible("true")
    public int getConnectionTimeout() {
        return connectionTimeout;
    }

    @MethodInvisible("true")
    public void setConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    @MethodInvisible("true")
    public int getReadTimeout() {
        return readTimeout;
    }

    @MethodInvisible("true")
    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    @MethodInvisible("true")
    public String getOptions() {
        return options;
    }

    @MethodInvisible("true")
    public void setOptions(String options) {
        this.options = options;
    }

    // ---------------------------------------------------------- expected methods

    @Override
    @MethodInvisible("true")
    public void setPortName(String portName) {
        processPortName = portName;
    }

    @Override
    @MethodInvisible("true")
    public void setActivityName(String activityName) {
        processActivityName = activityName;
    }

    @Override
    @MethodInvisible("true")
    public void setSequenceNumber(int sequenceNumber) {
        processSeqNumber = sequenceNumber;
    }

    @MethodInvisible("true")
    public String getCmd() {
        return cmd;
    }

    @MethodInvisible("true")
    public void setCmd(String cmd) {
        this.cmd = cmd;
    }

    @MethodInvisible("true")
    public String getDn() {
        return dn;
    }

    @MethodInvisible("true")
    public void setDn(String dn) {
        this.dn = dn;
    }

    @MethodInvisible("true")
    public String getPar1() {
        return par1;
    }

    @MethodInvisible("true")
    public void setPar1(String par1) {
        this.par1 = par1;
    }

    @MethodInvisible("true")
    public String getPar2() {
        return par2;
    }

    @MethodInvisible("true")
    public void setPar2(String par2) {
        this.par2 = par2;
    }

    @MethodInvisible("true")
    public String getPar3() {
        return par3;
    }

    @MethodInvisible("true")
    public void setPar3(String par3) {
        this.par3 = par3;
    }

    @MethodInvisible("true")
    public String getPar4() {
        return par4;
    }

    @MethodInvisible("true")
    public void setPar4(String par4) {
        this.par4 = par4;
    }

    @MethodInvisible("true")
    public String getJoker() {
        return joker;
    }

    @MethodInvisible("true")
    public void setJoker(String joker) {
        this.joker = joker;
    }

    @MethodInvisible("true")
    public String getLdif() {
        return ldif;
    }

    @MethodInvisible("true")
    public void setLdif(String ldif) {
        this.ldif = ldif;
    }

    @MethodInvisible("true")
    public String getFilter() {
        return filter;
    }

    @MethodInvisible("true")
    public void setFilter(String filter) {
        this.filter = filter;
    }

    @MethodInvisible("true")
    public String getAttributes() {
        return attributes;
    }

    @MethodInvisible("true")
    public void setAttributes(String attributes) {
        this.attributes = attributes;
    }

    @MethodInvisible("true")
    public String getProperties() {
        return properties;
    }

    @Override
    @MethodInvisible("true")
    public void setProperties(String properties) {
        this.properties = properties;
    }

    @MethodInvisible("true")
    public int getScope() {
        return scope;
    }

    @MethodInvisible("true")
    public void setScope(int scope) {
        this.scope = scope;
    }

    @MethodInvisible("true")
    public String getPropertiesParam() {
        return propertiesParam;
    }

    @MethodInvisible("true")
    public void setPropertiesParam(String propertiesParam) {
        this.propertiesParam = propertiesParam;
    }

    @MethodInvisible("true")
    public String getSocketFactory() {
        return socketFactory;
    }

    @MethodInvisible("true")
    public void setSocketFactory(String socketFactory) {
        this.socketFactory = socketFactory;
    }

    @MethodInvisible("true")
    public int getPageSize() {
        return pageSize;
    }

    @MethodInvisible("true")
    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    @MethodInvisible("true")
    public boolean isIgnoreSizeLimitExceededException() {
        return ignoreSizeLimitExceededException;
    }

    @MethodInvisible("true")
    public void setIgnoreSizeLimitExceededException(boolean ignoreSizeLimitExceededException) {
        this.ignoreSizeLimitExceededException = ignoreSizeLimitExceededException;
    }

    @MethodInvisible("true")
    public boolean isIgnorePartialResultException() {
        return ignorePartialResultException;
    }

    @MethodInvisible("true")
    public void setIgnorePartialResultException(boolean ignorePartialResultException) {
        this.ignorePartialResultException = ignorePartialResultException;
    }

    @MethodInvisible("true")
    public boolean isOneSearch() {
        return oneSearch;
    }

    @MethodInvisible("true")
    public void setOneSearch(boolean oneSearch) {
        this.oneSearch = oneSearch;
    }

    // There is no setter: search and countNew write error themselves.
    @MethodInvisible("true")
    public String getError() {
        return error;
    }

    @MethodInvisible("true")
    public String getUrlResource() {
        return urlResource;
    }

    @MethodInvisible("true")
    public void setUrlResource(String urlResource) {
        this.urlResource = urlResource;
    }

    @MethodInvisible("true")
    @MethodInvisibleInUI("true")
    public boolean isUncryptPassword() {
        return uncryptPassword;
    }

    @MethodInvisible("true")
    @MethodInvisibleInUI("true")
    public void setUncryptPassword(boolean uncryptPassword) {
        this.uncryptPassword = uncryptPassword;
    }

    @MethodInvisible("true")
    public boolean isKeepConnection() {
        return keepConnection;
    }

    @MethodInvisible("true")
    public void setKeepConnection(boolean keepConnection) {
        this.keepConnection = keepConnection;
    }

    @MethodInvisible("true")
    public boolean isNoLineBreak() {
        return noLineBreak;
    }

    @MethodInvisible("true")
    public void setNoLineBreak(boolean noLineBreak) {
        this.noLineBreak = noLineBreak;
    }

    @MethodInvisible("true")
    public LdapContext getLdapContext() {
        return ldapContext;
    }

    // A context set here is used only by the keep-connection paths, and only while keepConnection
    // is true. login also overwrites this field and then clears it.
    @MethodInvisible("true")
    public void setLdapContext(LdapContext ldapContext) {
        this.ldapContext = ldapContext;
    }

    @MethodInvisible("true")
    public String getUrl() {
        return url;
    }

    @MethodParameterNames("url")
    public void setUrl(String url) {
        this.url = url;
    }


    // ---------------------------------------------------------- operations
    @MethodParameterNames("record")
    public void add(DomMappedRecord record) throws FaultException {
        // Adds every entry of a multi-entry record over a connection opened just for this call.
        // add(record, ctx) does the work, and with ignoreError set it may return normally after a
        // failed bind. The context is closed in finally whatever happened, so keepConnection has
        // no effect here.
        init();
        ArrayList debugAttr = new ArrayList();
        DirContext ctx = null;
        try {
            ctx = connect();
            add(record,ctx);
        } catch (FaultException fe) {
            // A FaultException from add(record, ctx) is passed on unchanged, so its own code
            // ("ldap-add" or "add") reaches the caller.
            throw fe;
        } catch (Throwable e) {
            // Reached mainly when connect fails. The failure is wrapped as an "add" FaultException
            // with the original as cause, or only logged when ignoreError is set.
            String err = StringUtility.humanReadable(e.toString(), true);
            printDebug("ERROR ADD : " + err);
            for (int ii = 0;ii < debugAttr.size();ii++) {
                Object x[] = ((Object[]) debugAttr.get(ii));
                printDebug("  attr " + ii + " : " + x[0] + "=" + x[1]);
            }
            if (!ignoreError) {
                FaultException fex = new FaultException("add",processSeqNumber,err);
                fex.initCause(e);
                throw (fex);
            }
        } finally {
            try {
                if (ctx != null) {
                    // Close errors are ignored so they never hide the outcome of the add.
                    ctx.close();
                }
            } catch (Exception ignore) {}
        }
    }

    // Adds each child record of the record's indexed view as one entry on the caller's ctx, which
    // is never closed here. Top-level data elements are ignored. Inside a child, "dn" names the
    // entry, the other non-empty elements become attributes, and the child's record name is the
    // default objectClass. The first failed bind ends the loop. In a transacted process, the
    // entries already bound by this call are unbound before the FaultException is thrown, or
    // dropped with ignoreError.
    @MethodInvisible("true")
    @MethodInvisibleInUI(value="true")
    public void add(DomMappedRecord record, DirContext ctx) throws FaultException {
        init();
        ArrayList debugAttr = new ArrayList();
        try {
            // This initial context serves only to look up the process runtime, which says whether
            // the current process is transacted.
            InitialContext context = new InitialContext();
            boolean transacted = false;
            // Outside a process, transacted stays false. A failed lookup is only logged, which
            // also leaves it false and disables the rollback further down.
            if (inProcess) {
                try {
                    ProcessRuntime runtime = (ProcessRuntime)
                        context.lookup("java:comp/env/services/processRuntime");
                    transacted = runtime.isTransacted();
                } catch (Exception xx) {
                    printDebug("ERROR ADD on checking transacted: "+xx.toString());
                }
            }

            StringBuilder errorMsg = new StringBuilder();

            // The record must be a DomMappedRecordImpl whose indexed view is a
            // DomIndexedRecordImpl. Any other type fails the cast and ends up as an "add"
            // FaultException.
            DomIndexedRecordImpl dir = (DomIndexedRecordImpl)
                                           ((DomMappedRecordImpl) record).getIndexedRecord();

            // Names bound so far in this call, in bind order; read only by the rollback after a
            // failure.
            ArrayList<String> binded = new ArrayList<String>();
            Throwable error = null;
            for (int i = 0; i < dir.size(); i++) {
                if (dir.get(i) instanceof DomDataImpl) {
                    printDebug("ADD: entry "+i+" is data - ignored");
                    continue;
                }
                DomIndexedRecordImpl rec = (DomIndexedRecordImpl) dir.get(i);
                // IDs are case-insensitive, so elements named "Mail" and "mail" merge into one
                // attribute.
                Attributes matchAttrs = new BasicAttributes(true);
                String name = null;
                // The child's record name is the objectClass used when no objectClass element is
                // present.
                String objectClass = rec.getRecordName();
                boolean foundObjectClass = false;

                for (int j = 0; j < rec.size(); j++) {
                    DomData elem = (DomData) rec.get(j);
                    Object value = elem.getValue();
                    // Elements whose objectType attribute is "base64" are decoded with Base64Coder
                    // before the null and empty checks, so the decoded form is what gets stored.
                    if ("base64".equals(elem.getAttribute("objectType")) && value != null) {
                        String base64 = (String) value;
                        value = Base64Coder.decode(base64.toCharArray());
                    }
                    // Null and empty-string values are skipped rather than sent, so they never
                    // create an attribute without values.
                    if (value == null) {
                        if (verbose)
                            printDebug("ADD: attr "+elem.getName()+" is null - skipped");
                        continue;
                    } else if (value instanceof String && ((String)value).length() == 0) {
                        if (verbose)
                            printDebug("ADD: attr "+elem.getName()+" is empty - skipped");
                        continue;
                    } else if ("dn".equals(elem.getName())) {
                        // The dn element only names the entry; it is not stored as an attribute.
                        name = (String) elem.getValue();
                    } else if (elem.getValue() != null) {
                        // The first value of a name creates the attribute, and later values are
                        // appended to it. This is how an element repeated in the record becomes a
                        // multi-valued attribute.
                        Attribute attr = matchAttrs.get(elem.getName());
                        if (attr == null) {
                            printDebug("ADD: create attribute "+elem.getName()+"="+value);
                            // A string unicodePwd is replaced by the quoted UTF-16LE bytes from
                            // createUnicodePassword, and that byte form is also what debugAttr
                            // records.
                            if ("unicodePwd".equals(elem.getName()) && value instanceof String)
                                value = createUnicodePassword((String) value);
                            matchAttrs.put(new BasicAttribute(elem.getName(), value));
                            debugAttr.add(new Object[] {elem.getName(),value});
                        } else {
                            printDebug("ADD: add attribute "+elem.getName()+"="+value);
                            // Later unicodePwd values are encoded too, as the first one is.
                            if ("unicodePwd".equals(elem.getName())) {
                                value = createUnicodePassword((String) value);
                                attr.add(value);
                            } else {
                                attr.add(value);
                            }
                            debugAttr.add(new Object[] {elem.getName(),value});
                        }
                        // Any objectClass element, matched case-insensitively, suppresses the
                        // default objectClass. Its last value becomes the objectClass shown in the
                        // debug line, while the attribute itself keeps every value.
                        if ("objectClass".equalsIgnoreCase(elem.getName())) {
                                objectClass = elem.getValue().toString();
                                foundObjectClass = true;
                        }
                    }
                }
                // A child without a non-empty dn is skipped with a debug line, not treated as an
                // error.
                if (name != null && name.length() > 0) {
                    // Relative names are completed with the base DN, compared case-insensitively.
                    // With base "dc=ex,dc=com", "cn=a,ou=x" becomes "cn=a,ou=x,dc=ex,dc=com",
                    // while "cn=a,DC=EX,DC=COM" stays as it is.
                    if (!name.toLowerCase().endsWith(getParameterBaseDn().toLowerCase()))
                        name += ","+getParameterBaseDn();
                    // Added only when no objectClass element was seen, so an explicit objectClass
                    // is never doubled.
                    if (!foundObjectClass)
                        matchAttrs.put(new BasicAttribute("objectClass",objectClass));
                    printDebug("ADD: --> name='"+name+"' - objectClass="+objectClass);
                    try {
                        // Creates the entry with the collected attributes; the ctx argument is
                        // handed over as the object to bind alongside them.
                        ctx.bind(name, ctx, matchAttrs);
                        binded.add(name);
                        printDebug("ADD: <-- name='"+name+"' created :-)");
                        // Logged once per created entry, and only inside a process (see log).
                        log("java-connection-granted");

                    } catch (Throwable t) {
                        String err = StringUtility.humanReadable(t.toString(), true);
                        printDebug("ERROR ADD : " + err);
                        for (int ii = 0;ii < debugAttr.size();ii++) {
                            Object x[] = ((Object[]) debugAttr.get(ii));
                            printDebug("  attr " + ii + " : " + x[0] + "=" + x[1]);
                        }
                        // Entries in the message are separated by form feeds, each written as
                        // "name : cause message".
                        if (errorMsg.length() > 0) {
                            errorMsg.append("\f");
                        }
                        errorMsg.append(name).append(" : ").append(t.getMessage());
                        // The FaultException is kept and the loop is left, so later children are
                        // not attempted.
                        error = new FaultException("ldap-add",processSeqNumber, errorMsg.toString());
                        break;
                    }

                } else {
                    printDebug("ADD: dn is not set - nothing done...");
                }

            }

            // Rollback happens only in a transacted process. Each unbind failure is ignored, so
            // the remaining names are still tried.
            if (error != null) {
                if (transacted) {
                    for (int i = 0; i < binded.size(); i++) {
                        try {
                            ctx.unbind(binded.get(i));
                        } catch (Exception ignore) {}
                    }
                }

                // With ignoreError the failure ends here after the debug output; otherwise the
                // stored FaultException reaches the handler just below.
                if (!ignoreError) {
                    throw (FaultException) error;
                }
            }

        } catch (FaultException fe) {
            // Logs the fault with its stack trace and rethrows it unchanged unless ignoreError is
            // set.
            printDebug("ERROR ADD",fe);
            if (!ignoreError) {
                throw fe;
            }
        } catch (Throwable e) {
            // Unexpected failures, such as a failed cast or an unreadable value, become an "add"
            // FaultException. debugAttr shows the attributes gathered up to that point.
            String err = StringUtility.humanReadable(e.toString(), true);
            printDebug("ERROR ADD : " + err);
            for (int ii = 0;ii < debugAttr.size();ii++) {
                Object x[] = ((Object[]) debugAttr.get(ii));
                printDebug("  attr " + ii + " : " + x[0] + "=" + x[1]);
            }
            if (!ignoreError) {
                FaultException fex = new FaultException("add",processSeqNumber,err);
                fex.initCause(e);
                throw (fex);
            }
        }
    }

    /**
     * modify record entry (create a new one if new...).
     * @param record to put with [<dn>][<attrName>[attributes]]+
     * @exception FaultException
     */
    @MethodParameterNames("record")
    public void addOrModifyEntry(DomMappedRecord record) throws FaultException {
        // Decides between addEntry and modifyEntry by probing for the top-level dn with a subtree
        // search. A non-null result means the entry exists and is modified; a null result or any
        // exception from the probe means it is created. A missing dn makes the probe start at the
        // parameter base DN.
        init();
        try {
                String dn = (String) record.getFirstValue("dn");
                boolean found = false;
                try {
                    // search applies its own keepConnection, pageSize, sizeLimit and oneSearch
                    // settings to this probe, and returns null both for no match and for a name
                    // that does not exist.
                    if (search(dn, null, null, SearchControls.SUBTREE_SCOPE, null) != null)
                        found = true;
                } catch (Exception ex) {
                    // not found - a new one is created
                }
                // addEntry honours keepConnection, while modifyEntry always opens and closes its
                // own connection.
                if (!found)
                    addEntry(record);
                else
                    modifyEntry(record);

        } catch (Throwable e) {
            if (!ignoreError) {
                // A FaultException from addEntry or modifyEntry passes through unchanged, and
                // anything else is wrapped as "addOrModifyEntry". With ignoreError the failure is
                // dropped silently.
                if (e instanceof FaultException)
                    throw (FaultException)e;
                String err = StringUtility.humanReadable(e.toString(), true);
                FaultException fex = new FaultException("addOrModifyEntry",processSeqNumber,err);
                fex.initCause(e);
                throw (fex);
            }
        }
    }

    /**
     * replace record entry (create a new one if new...).
     * @param record to put with [<dn>][<attrName>[attributes]]+
     * @exception FaultException
     */
    @MethodParameterNames("record")
    public void addOrReplaceEntry(DomMappedRecord record) throws FaultException {
        // Replaces an entry wholesale. When a subtree search finds the top-level dn, delete
        // removes every entry that search reaches at and below that dn, then addEntry creates the
        // entry from the record. A failed probe or delete is ignored, so the add is still tried
        // and reports its own error, for example when the old entry could not be removed.
        init();
        try {
                String dn = (String) record.getFirstValue("dn");
                try {
                    if (search(dn, null, null, SearchControls.SUBTREE_SCOPE, null) != null) {
                        // The four-argument delete runs with subtree scope and the default
                        // (objectClass=*) filter, matching the dn itself and everything beneath
                        // it.
                        delete(dn,null,SearchControls.SUBTREE_SCOPE,false);
                    }
                } catch (Exception ex) {
                    // not found - a new one is created
                }
                addEntry(record);

        } catch (Throwable e) {
            // Non-FaultException failures are wrapped as "addOrReplaceEntry"; ignoreError drops
            // them.
            if (!ignoreError) {
                if (e instanceof FaultException)
                    throw (FaultException)e;
                String err = StringUtility.humanReadable(e.toString(), true);
                FaultException fex = new FaultException("addOrReplaceEntry",processSeqNumber,err);
                fex.initCause(e);
                throw (fex);
            }
        }
    }

    /**
     * add a record entry to an Active Directory.
     * @param record to put with [<dn>][<attrName>[attributes]]+
     * @exception FaultException
     */
    @MethodParameterNames("record")
    public void addEntry(DomMappedRecord record) throws FaultException {
        // Adds a single entry built from the record's own data elements. In a transacted process a
        // list is passed down to collect the bound name, so a later failure can unbind it. The
        // private addEntry throws only when ignoreError is false, so the rollback and rethrow here
        // run in that case. With ignoreError set, it has already logged the failure and returned.
        init();
        ArrayList<String> binded = null;
        try {
            // check for transacted mode
            InitialContext context = new InitialContext();
            boolean transacted = false;
            if (inProcess) {
                try {
                    ProcessRuntime runtime = (ProcessRuntime)
                        context.lookup("java:comp/env/services/processRuntime");
                    transacted = runtime.isTransacted();
                } catch (Exception xx) {
                    printDebug("ERROR ADD on checking transacted: "+xx.toString());
                }
            }

            // A null list means no rollback: outside a transaction nothing is collected.
            if (transacted)
                binded = new ArrayList<String>();
            addEntry(record,binded);
        } catch (Throwable e) {
            // if transacted, first do a best effort unbind
            if (binded != null) {
                DirContext ctx = null;
                try {
                    // The rollback connection follows the same rule as the add: reuse the kept
                    // context, open and keep one, or open a throwaway one that finally closes.
                    if (keepConnection && ldapContext != null)
                        ctx = ldapContext;
                    else if (keepConnection)
                        ctx = ldapContext = connect();
                    else
                        ctx = connect();
                    for (int i = 0; i < binded.size(); i++) {
                        try {
                            ctx.unbind(binded.get(i));
                        } catch (Exception ignore) {}
                    }
                } catch (Exception xx) {
                    printDebug("ERROR UNBIND on checking transacted: "+xx.toString());
                } finally {
                    try {
                        // A kept connection stays open for later calls.
                        if (!keepConnection && ctx != null)
                            ctx.close();
                    } catch (Exception ignore) {}
                }
            }
            // A FaultException keeps its own code; other failures are wrapped as "addEntry".
            if (!ignoreError) {
                if (e instanceof FaultException)
                    throw (FaultException)e;
                String err = StringUtility.humanReadable(e.toString(), true);
                FaultException fex = new FaultException("addEntry",processSeqNumber,err);
                fex.initCause(e);
                throw (fex);
            }
        }
    }

    // Builds one entry from the record's own data elements rather than from child records, binds
    // it, and appends its name to binded when a list is given. Unlike add, no base64 decoding of
    // objectType elements happens here. Failures are logged and wrapped as an "add" FaultException
    // unless ignoreError is set. The context is closed afterwards unless keepConnection keeps it.
    private void addEntry(DomMappedRecord record, ArrayList<String> binded) throws FaultException {
        DomIndexedRecordImpl rec = (DomIndexedRecordImpl) ((DomMappedRecordImpl) record).getIndexedRecord();
        ArrayList debugAttr = new ArrayList();
        DirContext ctx = null;
        try {
            // With keepConnection the stored context is reused, or created and stored when absent;
            // otherwise a fresh context is opened and closed in finally.
            if (keepConnection && ldapContext != null)
                ctx = ldapContext;
            else if (keepConnection)
                ctx = ldapContext = connect();
            else
                ctx = connect();

            StringBuilder errorMsg = new StringBuilder();

            Throwable error = null;
            Attributes matchAttrs = new BasicAttributes(true);
            String name = null;
            String objectClass = rec.getRecordName();
            boolean foundObjectClass = false;

            for (int j = 0; j < rec.size(); j++) {
                DomData elem = (DomData) rec.get(j);
                String ename = elem.getName();

                // When an element's name equals the ENABLE_LDAP_KEY_TRACES system property, a
                // stack trace carrying the record's XML is printed to standard error, showing the
                // call path that adds this record. The add itself goes on.
                if (ename!= null && ename.equals(System.getProperty("ENABLE_LDAP_KEY_TRACES"))) {
                    String msg = "LDAP-TRACE: addEntry: record="+rec.toXml();
                    new Exception(msg).printStackTrace();
                }

                Object value = elem.getValue();
                // Null and empty-string values are skipped, as in add.
                if (value == null) {
                    if (verbose)
                        printDebug("ADD: attr "+ename+" is null - skipped");
                    continue;
                } else if (value instanceof String && ((String)value).length() == 0) {
                    if (verbose)
                        printDebug("ADD: attr "+ename+" is empty - skipped");
                    continue;
                } else if ("dn".equals(ename)) {
                    name = (String) elem.getValue();
                } else if (elem.getValue() != null) {
                    // Repeated names append values to the same attribute; unicodePwd values are
                    // converted to quoted UTF-16LE bytes first.
                    Attribute attr = matchAttrs.get(ename);
                    if (attr == null) {
                        printDebug("ADD: create attribute "+ename+"="+value);
                        if ("unicodePwd".equals(ename) && value instanceof String)
                            value = createUnicodePassword((String) value);
                        matchAttrs.put(new BasicAttribute(ename, value));
                        debugAttr.add(new Object[] {ename,value});
                    } else {
                        printDebug("ADD: add attribute "+ename+"="+value);
                        if ("unicodePwd".equals(ename)) {
                            value = createUnicodePassword((String) value);
                            attr.add(value);
                        } else {
                            attr.add(value);
                        }
                        debugAttr.add(new Object[] {ename,value});
                    }
                    if ("objectClass".equalsIgnoreCase(ename)) {
                            objectClass = elem.getValue().toString();
                            foundObjectClass = true;
                    }
                }
            }

            // Completed the same way as in add: the base DN is appended unless the name already
            // ends with it, ignoring case. An empty name means nothing is bound.
            if (name != null && name.length() > 0) {
                if (!name.toLowerCase().endsWith(getParameterBaseDn().toLowerCase()))
                    name += ","+getParameterBaseDn();
                if (!foundObjectClass)
                    matchAttrs.put(new BasicAttribute("objectClass",objectClass));
                printDebug("ADD: --> name='"+name+"' - objectClass="+objectClass);
                try {
                    ctx.bind(name, ctx, matchAttrs);
                    // Recorded only after a successful bind, so rollback never unbinds an entry
                    // this call did not create.
                    if (binded != null)
                        binded.add(name);
                    printDebug("ADD: <-- name='"+name+"' created :-)");

                } catch (Throwable t) {
                    String err = StringUtility.humanReadable(t.toString(), true);
                    printDebug("ERROR ADD : " + err);
                    for (int ii = 0;ii < debugAttr.size();ii++) {
                        Object x[] = ((Object[]) debugAttr.get(ii));
                        printDebug("  attr " + ii + " : " + x[0] + "=" + x[1]);
                    }
                    if (errorMsg.length() > 0) {
                        errorMsg.append("\f");
                    }
                    errorMsg.append(name).append(" : ").append(t.getMessage());
                    error = new FaultException("ldap-add",processSeqNumber, errorMsg.toString());
                }

            } else {
                printDebug("ADD: dn is not set - nothing done...");
            }

            // The "ldap-add" fault is rethrown into the handler below, which wraps it once more as
            // an "add" FaultException with the first fault as cause.
            if (error != null) {
                throw error;
            }

            // Logged only after the bind succeeded.
            log("java-connection-granted");

        } catch (Throwable e) {
            // Every failure reaches this handler, the rethrown bind fault included; debugAttr
            // lists the attributes collected.
            String err = StringUtility.humanReadable(e.toString(), true);
            printDebug("ERROR ADD : " + err);
            for (int ii = 0;ii < debugAttr.size();ii++) {
                Object x[] = ((Object[]) debugAttr.get(ii));
                printDebug("  attr " + ii + " : " + x[0] + "=" + x[1]);
            }
            if (!ignoreError) {
                FaultException fex = new FaultException("add",processSeqNumber,err);
                fex.initCause(e);
                throw (fex);
            }
        } finally {
            try {
                // A kept connection is left open for reuse.
                if (!keepConnection && ctx != null)
                    ctx.close();
            } catch (Exception ignore) {}
        }
    }

    /**
     * delete all records listed in this Document.
     * @param record to delete
     * @exception FaultException
     */
    @MethodParameterNames("record")
    public void delete(DomMappedRecord record) throws FaultException {
        // A null context makes delete open and close its own connection.
        delete(record, null);
    }

    /**
     * delete all records listed in this Document.
     *
     * @param record to delete
     * @param ctx DirContext (if any)
     * @exception FaultException
     */
    public void delete(DomMappedRecord record, DirContext ctx) throws FaultException {
        // Deletes the entry named by each child record's dn element. A context passed in is used
        // and left open; a null one is replaced by a new connection that finally closes. With
        // ignoreError false, the first failed unbind ends the call as a "delete" FaultException;
        // with it set, each failure is logged and the loop moves on.
        init();
        boolean newcnx = ctx == null;
        try {
            DomIndexedRecordImpl dir = (DomIndexedRecordImpl)
                                           ((DomMappedRecordImpl) record).getIndexedRecord();

            if (ctx == null)
                ctx = connect();

            for (int i = 0; i < dir.size(); i++) {
                if (dir.get(i) instanceof DomDataImpl)
                    continue;
                DomIndexedRecordImpl rec = (DomIndexedRecordImpl) dir.get(i);
                String name = null;

                // The last dn element in a child wins; all other elements are ignored.
                for (int j = 0; j < rec.size(); j++) {
                    DomData elem = (DomData) rec.get(j);
                    if ("dn".equals(elem.getName())) {
                        name = (String) elem.getValue();
                    }
                }
                if (name != null && name.length() > 0) {
                    printDebug("DELETE: --> dn="+name);
                    // Unlike add, this suffix check is case-sensitive, and the completed name is
                    // logged a second time.
                    if (!name.endsWith(getParameterBaseDn())) {
                        name += ","+getParameterBaseDn();
                        printDebug("DELETE: --> dn="+name);
                    }
                    try {
                        // Removes only the named entry.
                        ctx.unbind(name);
                        log("java-connection-granted");
                        printDebug("DELETE: <-- dn="+name+" deleted :-)");

                    } catch (Throwable t) {
                        if (!ignoreError)
                            throw t;
                        String err = StringUtility.humanReadable(t.toString(), true);
                        printDebug("ERROR DELETE : " + err);
                    }

                } else {
                    printDebug("DELETE: dn is not set - nothing done...");
                }

            }

        } catch (Throwable e) {
            String err = StringUtility.humanReadable(e.toString(), true);
            printDebug("ERROR DELETE : " + err);
            if (!ignoreError) {
                FaultException fex = new FaultException("delete",processSeqNumber,err);
                fex.initCause(e);
                throw (fex);
            }
        } finally {
            try {
                // A caller's context stays open.
                if (newcnx && ctx != null)
                    ctx.close();
            } catch (Exception ignore) {}
        }
    }


    /**
     * delete AD entry(ies) by searching from specified. Filter, scope and namespace.
     * Should be child entry(ies), not the entry specified, but the existence of
     * this entry is checked!...
     * @param name base context to search filter
     * @param filter LDAP search filter
     * @param scope scope parameter
     * @param testOnly set to true to test command (don't delete entry)
     * @throws FaultException
     */
    @MethodParameterNames("name filter scope testOnly")
    public void delete(String name, String filter, int scope, boolean testOnly) throws FaultException {
        // Runs a search-and-delete on a connection chosen by keepConnection and hands the work to
        // the five-argument delete, discarding its count. A FaultException from that method is
        // wrapped once more, and connection errors are reported the same way, as
        // "delete-search-dn".
        init();
        String attrID = null;
        Object attrValue = null;
        DirContext ctx = null;
        try {
            if (keepConnection && ldapContext != null)
                ctx = ldapContext;
            else if (keepConnection)
                ctx = ldapContext = connect();
            else
                ctx = connect();

            delete(name,filter,scope,testOnly,ctx);
        } catch (Throwable e) {
            String err = StringUtility.humanReadable(e.toString(), true);
            if (verbose)
                printDebug("ERROR DELETE-SEARCH : ",e);
            else
                printDebug("ERROR DELETE-SEARCH : " + err);
            printDebug("-> current attributeID=["+attrID+"]");
            printDebug("-> current attributeValue=["+attrValue+"]");
            if (!ignoreError) {
                FaultException fex = new FaultException("delete-search-dn",processSeqNumber,err);
                fex.initCause(e);
                throw (fex);
            }
        } finally {
            try {
                // A kept connection is not closed.
                if (!keepConnection && ctx != null)
                    ctx.close();
            } catch (Exception ignore) {}
        }
    }

    /**
     * delete AD entry(ies) by searching from specified. Filter, scope and namespace.
     * Should be child entry(ies), not the entry specified, but the existence of
     * this entry is checked!...
     *
     * @param name base context to search filter
     * @param filter LDAP search filter
     * @param scope scope parameter
     * @param testOnly set to true to test command (don't delete entry)
     * @param ctx DirContext to use
     * @return number of entries found
     * @throws FaultException
     */
    @MethodInvisible(value="true")
    @MethodInvisibleInUI(value="true")
    public int delete(String name, String filter, int scope, boolean testOnly, DirContext ctx) throws FaultException {
        // Finds entries with a search and unbinds each one unless testOnly is set. The return
        // value counts every result read, so a test run reports how many entries would go. With
        // subtree scope and no filter, the base entry itself matches too. A missing base gives 0
        // without any fault; other failures return 0 or throw "delete-search-dn", depending on
        // ignoreError. The caller's ctx is never closed.
        init();
        String attrID = null;
        Object attrValue = null;
        try {
            int nb = 0;
            // An empty name means the base DN itself; otherwise the base DN is appended unless the
            // name already ends with it (case-sensitive). Example: name "ou=old" with base
            // "dc=ex,dc=com" gives "ou=old,dc=ex,dc=com".
            if (StringUtility.isEmpty(name))
                name = getParameterBaseDn();
            else if (getParameterBaseDn() != null && !name.endsWith(getParameterBaseDn()))
                name += ","+getParameterBaseDn();
            // Subtree scope without a filter selects every entry, base included, through
            // (objectClass=*).
            if (scope == SearchControls.SUBTREE_SCOPE &&
                StringUtility.isEmpty(filter))
                filter = "(objectClass=*)";
            printDebug("DELETE-SEARCH: start search with name=["+name+"] filter=["+filter+"] attributes=["+attributes+"] scope="+scope+"]");
            NamingEnumeration<SearchResult> ne;
            if (!StringUtility.isEmpty(filter)) {
                SearchControls controls = new SearchControls();
                controls.setSearchScope(scope);
                // Link dereferencing is requested on the search controls.
                controls.setDerefLinkFlag(true);
                ne = ctx.search(name, filter, controls);
            } else {
                // Without a filter, the attribute-matching search with an empty attribute set
                // lists the entries directly under name.
                ne = ctx.search(name,new BasicAttributes(true));
            }
            // Entries are unbound in the order the server returns them.
            while (ne.hasMore()) {
                SearchResult sr = ne.next();
                String dn = sr.getNameInNamespace();
                if (!testOnly) {
                    try {
                        ctx.unbind(dn);
                        log("java-connection-granted");
                        printDebug("DELETE-SEARCH: <-- dn="+dn+" deleted");

                    } catch (Throwable t) {
                        // With ignoreError false, the first failed unbind aborts the loop and is
                        // reported further down. With it set, the failure is logged and still
                        // counted in nb.
                        if (!ignoreError)
                            throw t;
                        String err = StringUtility.humanReadable(t.toString(), true);
                        if (verbose)
                            printDebug("ERROR DELETE-SEARCH : ",t);
                        else
                            printDebug("ERROR DELETE-SEARCH : " + err);
                    }
                } else {
                    printDebug("DELETE-SEARCH: found dn=["+dn+"]");
                }
                nb++;
            }
            try {
                ne.close();
            } catch (Exception ignore) {}
            return nb;
        } catch (NameNotFoundException e) {
            printDebug("DELETE-SEARCH : NAME NOT FOUND : "+e.toString());
            return 0;
        } catch (Throwable e) {
            String err = StringUtility.humanReadable(e.toString(), true);
            if (verbose)
                printDebug("ERROR DELETE-SEARCH : ",e);
            else
                printDebug("ERROR DELETE-SEARCH : " + err);
            printDebug("-> current attributeID=["+attrID+"]");
            printDebug("-> current attributeValue=["+attrValue+"]");
            if (!ignoreError) {
                FaultException fex = new FaultException("delete-search-dn",processSeqNumber,err);
                fex.initCause(e);
                throw (fex);
            }
            // Reached only with ignoreError; entries already removed before the failure are not
            // reflected in this 0.
            return 0;
        }
    }

    /**
     * delete AD entry by DN.
     * @param dn entry DN
     * @throws FaultException
     */
    @MethodParameterNames("dn")
    public void delete(String dn) throws FaultException {
        // Opens and closes its own connection through delete(dn, null).
        delete(dn,null);
    }

    /**
     * delete AD entry by DN.
     * @param dn entry DN
     * @param ctx DirContext (if any)
     * @throws FaultException
     */
    @MethodInvisible(value="true")
    @MethodInvisibleInUI(value="true")
    public void delete(String dn, DirContext ctx) throws FaultException {
        // Deletes exactly one entry by DN: the base DN is appended unless dn ends with it
        // (case-sensitive), then the entry is unbound. A connection is opened here only when ctx
        // is null, and is then closed in finally. Failures become "delete-dn" FaultExceptions
        // unless ignoreError is set.
        init();
        boolean newcnx = ctx == null;
        try {
            if (dn == null || dn.length() == 0)
                return; // empty dn: nothing deleted (the baseDN is never deleted)
            if (getParameterBaseDn() != null && !dn.endsWith(getParameterBaseDn()))
                dn += ","+getParameterBaseDn();
            if (ctx == null)
                ctx = connect();
            printDebug("DELETE: --> dn="+dn);
            ctx.unbind(dn);
            log("java-connection-granted");
            printDebug("DELETE: <-- dn="+dn+" deleted :-)");
        } catch (Throwable e) {
            String err = StringUtility.humanReadable(e.toString(), true);
            if (verbose)
                printDebug("ERROR DELETE : ",e);
            else
                printDebug("ERROR DELETE : " + err);
            if (!ignoreError) {
                FaultException fex = new FaultException("delete-dn",processSeqNumber,err);
                fex.initCause(e);
                throw (fex);
            }
        } finally {
            try {
                if (newcnx && ctx != null)
                    ctx.close();
            } catch (Exception ignore) {}
        }
    }

    /**
     * modify a record entry.
     * @param record to put with [<dn>][<attrName>[attributes]]+
     * @exception FaultException
     */
    @MethodParameterNames("record")
    public void modify(DomMappedRecord record) throws FaultException {
        // A null context makes modify open and close its own connection.
        modify(record,null);
    }


    /**
     * modify a record entry.
     * @param record to put with [<dn>][<attrName>[attributes]]+
     * @exception FaultException
     */
    @MethodInvisible(value="true")
    @MethodInvisibleInUI(value="true")
    public void modify(DomMappedRecord record, DirContext ctx) throws FaultException {
        // Applies changes to each child record's entry in turn. Non-empty values become one
        // REPLACE per attribute carrying all of that attribute's values in the child. With
        // process-empty-values set in the top-level metadata, empty values become attribute
        // removals. Replacements go in one modifyAttributes call, removals one at a time so a
        // missing attribute only skips itself. Current values are read first, purely for the
        // before/after debug report, and objectClass elements are never changed.
        init();
        ArrayList debugAttr = new ArrayList();
        boolean newcnx = ctx == null;
        try {
            if (ctx == null)
                ctx = connect();

            // process-empty-values is read from the top-level record's metadata; only the exact
            // string "true" enables removals.
            boolean processEmptyValues = false;
            if (record.getMetaData() != null) {
                processEmptyValues = "true".equals(record.getMetaData().getProperty("process-empty-values"));
            }

            DomIndexedRecordImpl dir = (DomIndexedRecordImpl)
                                           ((DomMappedRecordImpl) record).getIndexedRecord();

            // Top-level data elements are ignored; each child record is one entry with its own set
            // of changes.
            for (int i = 0; i < dir.size(); i++) {
                if (dir.get(i) instanceof DomDataImpl)
                    continue;
                DomIndexedRecordImpl rec = (DomIndexedRecordImpl) dir.get(i);
                // Changes are keyed by "recordName/attribute", so repeated elements for the same
                // attribute yield a single item.
                HashMap<String,ModificationItem> modifItems = new HashMap<String,ModificationItem>();
                HashMap<String,ModificationItem> delItems = new HashMap<String,ModificationItem>();
                String name = null;
                // newValues and oldValues are sorted by attribute name and exist only for the
                // debug report.
                TreeMap<String,Object> newValues = new TreeMap<String,Object>();

                for (int j = 0; j < rec.size(); j++) {
                    DomData elem = (DomData) rec.get(j);
                    Object value = elem.getValue();
                    if ("base64".equals(elem.getAttribute("objectType")) && value != null) {
                        String base64 = (String) value;
                        value = Base64Coder.decode(base64.toCharArray());
                    }
                    if (value == null) {
                        if (verbose) {
                            printDebug("MODIFY: attr "+elem.getName()+" is null - skipped");
                        }
                        continue;
                    } else if (value instanceof String && ((String)value).length() == 0) {
                        if (!processEmptyValues) {
                            if (verbose) {
                                printDebug("MODIFY: attr "+elem.getName()+" is empty - skipped");
                            }
                            continue;
                        } else {
                            // An attribute with no values removes the attribute as a whole.
                            BasicAttribute ba = new BasicAttribute(elem.getName());
                            final ModificationItem mi =
                                new ModificationItem(DirContext.REMOVE_ATTRIBUTE, ba);
                            delItems.put(rec.getRecordName()+"/"+elem.getName(), mi);
                            if (verbose) {
                                printDebug("MODIFY: remove attr : "+elem.getName());
                            }
                            debugAttr.add(new Object[] {elem.getName(),"(-- removed --)"});
                            newValues.put(elem.getName(),"(-- removed --)");
                        }
                    } else if ("dn".equals(elem.getName())) {
                        name = (String) value;
                    } else if (value != null && !"objectClass".equalsIgnoreCase(elem.getName())) {
                        // record.get with this path returns the elements at that path, so all
                        // their values go into one REPLACE. Example: a child "user" holding mail=a
                        // and mail=b yields one REPLACE of mail with [a, b]. The second mail
                        // element finds the item already built and adds nothing.
                        String xpath = rec.getRecordName()+"/"+elem.getName();
                        DomElement de[] = (DomElement[]) record.get(xpath);
                        ModificationItem mi = modifItems.get(xpath);
                        if (mi == null && de != null && de.length > 0) {
                            BasicAttribute ba = new BasicAttribute(elem.getName());
                            for (int ii = 0;ii < de.length;ii++) {
                                Object v = ((DomData) de[ii]).getValue();
                                ba.add(v);
                                if (verbose)
                                    printDebug("MODIFY: replace attr : "+elem.getName()+" ("+(ii+1)+") = "+v);
                                debugAttr.add(new Object[] {elem.getName(),v});
                                newValues.put(elem.getName(),v);
                            }
                            mi = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, ba);
                            modifItems.put(xpath,mi);
                        }
                    }
                }
                // Old values are fetched only for the report. Any failure here is logged and
                // ignored, and for a multi-valued attribute the last value read is the one kept.
                TreeMap<String,Object> oldValues = new TreeMap<String,Object>();
                try {
                    ArrayList<String> attrs = new ArrayList<String>();
                    Iterator<String> it = modifItems.keySet().iterator();
                    while (it.hasNext())
                        attrs.add(it.next());
                    it = delItems.keySet().iterator();
                    while (it.hasNext())
                        attrs.add(it.next());
                    // The base DN is appended here already, so the same test before the modify
                    // finds it present and adds nothing.
                    if (!name.toLowerCase().endsWith(getParameterBaseDn().toLowerCase()))
                        name += ","+getParameterBaseDn();
                    Attributes oldattr = ctx.getAttributes(name,attrs.toArray(new String[attrs.size()]));
                    NamingEnumeration ae;
                    NamingEnumeration en;
                    Object o;
                    Attribute attr;
                    ae = oldattr.getAll();
                    while (ae.hasMore()) {
                        attr = (Attribute) ae.next();
                        en = attr.getAll();
                        while (en.hasMore()) {
                            o = en.next();
                            // Binary values are turned into strings with the platform charset for
                            // display.
                            if (o instanceof byte[])
                                o = new String((byte[])o);
                            if (o != null) {
                                oldValues.put(attr.getID(),o.toString());
                            }
                        }
                    }
                } catch (Throwable e) {
                    String err = StringUtility.humanReadable(e.toString(), true);
                    printDebug("ERROR MODIFY in get old values : " + err);
                }
                // HashMap iteration order decides the order of the items in the request.
                ModificationItem[] mods = new ModificationItem[modifItems.size()];
                int ii = 0;
                Iterator<ModificationItem> it = modifItems.values().iterator();
                while (it.hasNext()) {
                    mods[ii++] = it.next();
                }

                if (name != null && name.length() > 0) {
                    // All replacements travel in a single modify request; a rejection fails the
                    // whole call through the handler below.
                    if (mods.length > 0) {
                        if (!name.toLowerCase().endsWith(getParameterBaseDn().toLowerCase()))
                            name += ","+getParameterBaseDn();
                        printDebug("MODIFY: --> dn="+name);
                        ctx.modifyAttributes(name, mods);
                        printDebug("MODIFY: <-- dn="+name+" modified");
                        // Report failures are caught separately, so they cannot turn a completed
                        // modify into an error.
                        try {
                            Iterator<String> it1 = newValues.keySet().iterator();
                            while (it1.hasNext()) {
                                String key = it1.next();
                                String txt = "\tattr ["+key+"] is now set to ["+newValues.get(key)+"]";
                                if (oldValues.get(key) != null)
                                    txt += " (previously ["+oldValues.get(key)+"])";
                                printDebug(txt);
                            }
                        } catch (Throwable e) {
                            String err = StringUtility.humanReadable(e.toString(), true);
                            printDebug("ERROR MODIFY in display values : " + err);
                        }
                    } else {
                        printDebug("MODIFY: mods.length==0 - nothing modified...");
                    }
                    // Removals are sent one per request. A NamingException, for example for an
                    // attribute that is not present, is logged in verbose mode and skipped.
                    if (delItems.size() > 0) {
                        mods = new ModificationItem[1];
                        Iterator<ModificationItem> it1 = delItems.values().iterator();
                        while (it1.hasNext()) {
                            mods[0] = it1.next();
                            try {
                                ctx.modifyAttributes(name, mods);
                                printDebug("MODIFY: attribute '"+mods[0].getAttribute().getID()+"' deleted");
                            } catch (NamingException em) {
                                String msg = em.getMessage();
                                if (verbose)
                                    printDebug("MODIFY: can't delete attribute '"+mods[0].getAttribute().getID()+"' : "+msg);
                                continue;
                            }
                        }
                    } else {
                        printDebug("MODIFY: del.length==0 - nothing deleted...");
                    }
                } else {
                    printDebug("MODIFY: dn is not set - nothing done...");
                }

            }

        } catch (Throwable e) {
            // Any other failure, including a rejected replace, becomes a "modify" FaultException
            // unless ignoreError is set. debugAttr lists the values that were to be written.
            String err = StringUtility.humanReadable(e.toString(), true);
            if (verbose)
                printDebug("ERROR MODIFY : ",e);
            else
                printDebug("ERROR MODIFY : " + err);
            for (int ii = 0;ii < debugAttr.size();ii++) {
                Object x[] = ((Object[]) debugAttr.get(ii));
                printDebug("  attr " + ii + " : " + x[0] + "=" + x[1]);
            }
            if (!ignoreError) {
                FaultException fex = new FaultException("modify",processSeqNumber,err);
                fex.initCause(e);
                throw (fex);
            }
        } finally {
            try {
                // A caller's context stays open.
                if (newcnx && ctx != null)
                    ctx.close();
            } catch (Exception ignore) {}
        }
    }


    /**
     * modify record entry.
     * @param record to put with [<dn>][<attrName>[attributes]]+
     * @exception FaultException
     */
    @MethodParameterNames("record")
    public void modifyEntry(DomMappedRecord record) throws FaultException {
        // Single-entry form of modify: the record's own data elements describe one entry, and
        // process-empty-values is read from the indexed view's metadata. For a record named
        // "ldap-root", values are looked up by bare attribute name. It always opens its own
        // connection, ignoring keepConnection, and closes it in finally. A successful call with a
        // dn logs java-connection-granted.
        init();
        DomIndexedRecordImpl rec = (DomIndexedRecordImpl)
                                       ((DomMappedRecordImpl) record).getIndexedRecord();
        ArrayList debugAttr = new ArrayList();
        DirContext ctx = null;
        try {
            ctx = connect();

            boolean processEmptyValues = false;
            if (rec.getMetaData() != null) {
                processEmptyValues = "true".equals(rec.getMetaData().getProperty("process-empty-values"));
            }

            HashMap<String,ModificationItem> modifItems = new HashMap<String,ModificationItem>();
            HashMap<String,ModificationItem> delItems = new HashMap<String,ModificationItem>();
            String name = null;
            TreeMap<String,Object> newValues = new TreeMap<String,Object>();

            for (int j = 0; j < rec.size(); j++) {
                DomData elem = (DomData) rec.get(j);
                Object value = elem.getValue();
                // Verbose mode traces every element before any filtering.
                if (verbose)
                    printDebug("MODIFY: attr name="+elem.getName()+" value="+value);
                if (value == null) {
                    if (verbose)
                        printDebug("MODIFY: attr "+elem.getName()+" is null - skipped");
                    continue;
                } else if (value instanceof String && ((String)value).length() == 0) {
                    if (!processEmptyValues) {
                        if (verbose)
                            printDebug("MODIFY: attr "+elem.getName()+" is empty - skipped");
                        continue;
                    } else {
                        BasicAttribute ba = new BasicAttribute(elem.getName());
                        final ModificationItem mi =
                            new ModificationItem(DirContext.REMOVE_ATTRIBUTE, ba);
                        delItems.put(rec.getRecordName()+"/"+elem.getName(), mi);
                        if (verbose)
                            printDebug("MODIFY: remove attr : "+elem.getName());
                        debugAttr.add(new Object[] {elem.getName(),"(-- removed --)"});
                        newValues.put(elem.getName(),"(-- removed --)");
                    }
                } else if ("dn".equals(elem.getName())) {
                    name = (String) value;
                } else if (value != null && !"objectClass".equalsIgnoreCase(elem.getName())) {
                    String xpath = rec.getRecordName()+"/"+elem.getName();
                    // Elements of an "ldap-root" record are addressed without the record-name
                    // prefix, e.g. "mail" instead of "ldap-root/mail".
                    if ("ldap-root".equals(rec.getRecordName())) {
                        xpath = elem.getName();
                    }
                    DomElement de[] = (DomElement[]) record.get(xpath);
                    ModificationItem mi = modifItems.get(xpath);
                    if (verbose)
                        printDebug("MODIFY: xpath="+xpath+" de="+de);
                    // As in modify, the first element of a name gathers all its values into one
                    // REPLACE; later ones find the item and add nothing.
                    if (mi == null && de != null && de.length > 0) {
                        BasicAttribute ba = new BasicAttribute(elem.getName());
                        for (int ii = 0;ii < de.length;ii++) {
                            Object v = ((DomData) de[ii]).getValue();
                            ba.add(v);
                            if (verbose)
                                printDebug("MODIFY: replace attr : "+elem.getName()+" ("+(ii+1)+") = "+v);
                            debugAttr.add(new Object[] {elem.getName(),v});
                            newValues.put(elem.getName(),v);
                        }
                        mi = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, ba);
                        modifItems.put(xpath,mi);
                    }
                }
            }
            // Old values serve only the before/after debug report; failures while reading them are
            // logged and ignored.
            TreeMap<String,Object> oldValues = new TreeMap<String,Object>();
            try {
                ArrayList<String> attrs = new ArrayList<String>();
                Iterator<String> it = modifItems.keySet().iterator();
                while (it.hasNext())
                    attrs.add(it.next());
                it = delItems.keySet().iterator();
                while (it.hasNext())
                    attrs.add(it.next());
                if (!name.toLowerCase().endsWith(getParameterBaseDn().toLowerCase()))
                    name += ","+getParameterBaseDn();
                Attributes oldattr = ctx.getAttributes(name,attrs.toArray(new String[attrs.size()]));
                NamingEnumeration ae;
                NamingEnumeration en;
                Object o;
                Attribute attr;
                ae = oldattr.getAll();
                while (ae.hasMore()) {
                    attr = (Attribute) ae.next();
                    en = attr.getAll();
                    while (en.hasMore()) {
                        o = en.next();
                        if (o instanceof byte[])
                            o = new String((byte[])o);
                        if (o != null) {
                            oldValues.put(attr.getID(),o.toString());
                        }
                    }
                }
            } catch (Throwable e) {
                String err = StringUtility.humanReadable(e.toString(), true);
                printDebug("ERROR MODIFY in get old values : " + err);
            }
            ModificationItem[] mods = new ModificationItem[modifItems.size()];
            int ii = 0;
            Iterator<ModificationItem> it = modifItems.values().iterator();
            while (it.hasNext()) {
                mods[ii++] = it.next();
            }

            if (name != null && name.length() > 0) {
                // With no replacements the modify request is skipped, but the removals further
                // down still run.
                if (mods.length > 0) {
                    if (!name.toLowerCase().endsWith(getParameterBaseDn().toLowerCase()))
                        name += ","+getParameterBaseDn();
                    printDebug("MODIFY: --> dn="+name);
                    ctx.modifyAttributes(name, mods);
                    printDebug("MODIFY: <-- dn="+name+" modified");

                    try {
                        Iterator<String> it1 = newValues.keySet().iterator();
                        while (it1.hasNext()) {
                            String key = it1.next();
                            String txt = "\tattr ["+key+"] is now set to ["+newValues.get(key)+"]";
                            if (oldValues.get(key) != null)
                                txt += " (previously ["+oldValues.get(key)+"])";
                            printDebug(txt);
                        }
                    } catch (Throwable e) {
                        String err = StringUtility.humanReadable(e.toString(), true);
                        printDebug("ERROR MODIFY in display values : " + err);
                    }

                } else {
                    printDebug("MODIFY: mods.length==0 - nothing modified...");
                }
                // Removals go one at a time, so one missing attribute does not block the others.
                if (delItems.size() > 0) {
                    mods = new ModificationItem[1];
                    Iterator<ModificationItem> it1 = delItems.values().iterator();
                    while (it1.hasNext()) {
                        mods[0] = it1.next();
                        try {
                            ctx.modifyAttributes(name, mods);
                            printDebug("MODIFY: attribute '"+mods[0].getAttribute().getID()+"' deleted");
                        } catch (NamingException em) {
                            String msg = em.getMessage();
                            if (verbose)
                                printDebug("MODIFY: can't delete attribute '"+mods[0].getAttribute().getID()+"' : "+msg);
                            continue;
                        }
                    }
                } else {
                    printDebug("MODIFY: del.length==0 - nothing deleted...");
                }
                // Logged whenever a dn was present, even if nothing needed changing.
                log("java-connection-granted");
            } else {
                printDebug("MODIFY: dn is not set - nothing done...");
            }

        } catch (Throwable e) {
            String err = StringUtility.humanReadable(e.toString(), true);
            if (verbose)
                printDebug("ERROR MODIFY : ",e);
            else
                printDebug("ERROR MODIFY : " + err);
            for (int ii = 0;ii < debugAttr.size();ii++) {
                Object x[] = ((Object[]) debugAttr.get(ii));
                printDebug("  attr " + ii + " : " + x[0] + "=" + x[1]);
            }
            if (!ignoreError) {
                FaultException fex = new FaultException("modify",processSeqNumber,err);
                fex.initCause(e);
                throw (fex);
            }
        } finally {
            try {
                // The connection is always closed, as it is always opened here.
                if (ctx != null)
                    ctx.close();
            } catch (Exception ignore) {}
        }
    }


    /**
     * search a list of entries by listed Attributes and set attrName with value (String)
     * @throws FaultException
     */
    @MethodParameterNames("name filter scope testOnly")
    public void setAttribute(String name, String filter, int scope, String attrName, String attrValue, String replaceMode, DirContext ctx) throws FaultException {
        // Searches like the filtered delete, then calls setBinaryAttribute on each entry found,
        // sharing one context. A null ctx is replaced by a connection opened and closed here. A
        // base that does not exist ends the call quietly. Other failures, a FaultException from
        // setBinaryAttribute included, become "set-attr-search-dn" unless ignoreError is set.
        boolean newcnx = ctx == null;
        init();
        try {
            if (ctx == null) {
                ctx = connect();
            }
            // Base name resolution and the default (objectClass=*) filter follow the same rules as
            // the filtered delete.
            if (StringUtility.isEmpty(name)) {
                name = getParameterBaseDn();
            } else if (getParameterBaseDn() != null && !name.endsWith(getParameterBaseDn())) {
                name += "," + getParameterBaseDn();
            }
            if (scope == SearchControls.SUBTREE_SCOPE
                    && StringUtility.isEmpty(filter)) {
                filter = "(objectClass=*)";
            }
            printDebug("DELETE-SEARCH: start search with name=[" + name
                    + "] filter=[" + filter + "] attributes=["
                    + attributes + "] scope=" + scope + "]");
            NamingEnumeration<SearchResult> ne;
            if (!StringUtility.isEmpty(filter)) {
                SearchControls controls = new SearchControls();
                controls.setSearchScope(scope);
                controls.setDerefLinkFlag(true);
                ne = ctx.search(name, filter, controls);
            } else {
                ne = ctx.search(name, new BasicAttributes(true));
            }
            while (ne.hasMore()) {
                SearchResult sr = ne.next();
                String dn = sr.getNameInNamespace();
                // attrValue is passed as a string, so setBinaryAttribute treats the literal "null"
                // as no value and gives unicodePwd its password encoding.
                setBinaryAttribute(dn, attrName, attrValue, replaceMode, ctx);
                log("java-connection-granted");
                printDebug("SET-ATTR-SEARCH: <-- dn=" + dn + " updated");
            }
            try {
                ne.close();
            } catch (Exception ignore) {
            }
        } catch (NameNotFoundException e) {
            printDebug("SET-ATTR-SEARCH : NAME NOT FOUND : " + e.toString());
        } catch (Throwable e) {
            String err = StringUtility.humanReadable(e.toString(), true);
            if (verbose) {
                printDebug("ERROR SET-ATTR-SEARCH : ", e);
            } else {
                printDebug("ERROR SET-ATTR-SEARCH : " + err);
            }
            if (!ignoreError) {
                FaultException fex = new FaultException("set-attr-search-dn", processSeqNumber, err);
                fex.initCause(e);
                throw (fex);
            }
        } finally {
            try {
                // Only a connection this call opened is closed.
                if (ctx != null && newcnx) {
                    ctx.close();
                }
            } catch (Exception ignore) {
            }
        }
    }


    /**
     * modify a (String) attribute for a specific entry
     * @param name of entry
     * @throws FaultException
     */
    @MethodParameterNames("name attr_name attr_value replace_mode")
    public void setAttribute(String name, String attrName, String attrValue, String replaceMode) throws FaultException {
        // String form of setBinaryAttribute; the value is sent as the string itself.
        setBinaryAttribute(name, attrName, attrValue, replaceMode);
    }

    // Like the four-argument form, with oldAttrValue naming the single value to swap out of a
    // multi-valued attribute.
    @MethodParameterNames("name attr_name attr_value replace_mode old_attr_value")
    public void setAttribute(String name, String attrName, String attrValue, String replaceMode, String oldAttrValue) throws FaultException {
        setBinaryAttribute(name, attrName, attrValue, replaceMode, oldAttrValue);
    }


    /**
     * modify a binary attribute for a specific dn
     * @param name of entry (as dn)
     * @param attrName LDAP attribute
     * @param attrValue value (recommended base64 encoded for images, certificates,...)
     * @param replaceMode 'add,replace,remove/delete,addOrReplace'
     * @throws FaultException
     */
    @MethodParameterNames("name attr_name attr_value replace_mode")
    public void setBinaryAttribute(String name, String attrName, Object attrValue, String replaceMode) throws FaultException {
        // Delegates with a null context, so the full form opens and closes its own connection.
        setBinaryAttribute(name, attrName, attrValue, replaceMode, (DirContext) null);
    }

    @MethodParameterNames("name attr_name attr_value replace_mode old_attr_value")
    public void setBinaryAttribute(String name, String attrName, Object attrValue,
                                   String replaceMode, String oldAttrValue) throws FaultException {
        // Delegates with a null context, so the full form opens its own connection.
        setBinaryAttribute(name, attrName, attrValue, replaceMode, oldAttrValue, null);
    }


    @MethodParameterNames("name attr_name attr_value replace_mode dir_context")
    public void setBinaryAttribute(String name, String attrName, Object attrValue,
                                   String replaceMode, DirContext ctx) throws FaultException {
        // Delegates with no old value, so a replace sets exactly the new value.
        setBinaryAttribute(name, attrName, attrValue, replaceMode, null, ctx);
    }

    // Applies one change to one attribute of the entry name, which is used as given, with no base
    // DN appended. replaceMode maps, ignoring case, to add, replace, remove/delete, or
    // addOrReplace/replaceOrAdd; the last means replace and, if that throws, add. Current values
    // are read first. Failures become "setAttribute" FaultExceptions unless ignoreError is set,
    // and removing an attribute that is absent counts as success.
    @MethodParameterNames("name attr_name attr_value replace_mode oldValue, dir_context")
    public void setBinaryAttribute(String name, String attrName, Object attrValue,
                                   String replaceMode, String oldAttrValue,
                                   DirContext ctx) throws FaultException {
        boolean newcnx = ctx == null;
        init();

        Object newValue = attrValue;
        String oldValue = null;
        boolean retry = false;
        int mode = 0;
        BasicAttribute ba = null;

        // The literal string "null", in any case, stands for no value; with remove it deletes the
        // whole attribute.
        if (attrValue instanceof String && "null".equalsIgnoreCase((String) attrValue)) {
            printDebug("attrValue ["+attrValue+"] set to null -_-");
            attrValue = null;
            newValue = attrValue;
        }

        try {
            if ("add".equalsIgnoreCase(replaceMode)) {
                mode = DirContext.ADD_ATTRIBUTE;
            } else if ("replace".equalsIgnoreCase(replaceMode)) {
                mode = DirContext.REPLACE_ATTRIBUTE;
            } else if ("remove".equalsIgnoreCase(replaceMode)
                    || "delete".equalsIgnoreCase(replaceMode)) {
                mode = DirContext.REMOVE_ATTRIBUTE;
            } else if ("addOrReplace".equalsIgnoreCase(replaceMode)
                    || "replaceOrAdd".equalsIgnoreCase(replaceMode)) {
                mode = DirContext.REPLACE_ATTRIBUTE;
                retry = true;
            } else {
                // Any other mode string throws before a connection is opened, and is reported by
                // the handler below without a retry.
                throw new IllegalArgumentException(replaceMode + " : illegal modification operation");
            }

            // A connection is opened only when none was passed.
            if (ctx == null)
                ctx = connect();

            // Current values are read first. With oldAttrValue given, all values other than it are
            // collected, and a replace sends them along with the new one. It then keeps those values and
            // swaps only oldAttrValue for the new value.
            ArrayList<String> oldValues = new ArrayList<String>();
            try {
                String[] attrs = new String[] {attrName};
                // The read is best effort: a failure is logged and the change still goes ahead
                // with no old values.
                Attributes oldattr = ctx.getAttributes(name, attrs);
                NamingEnumeration ae;
                NamingEnumeration en;
                Object o;
                Attribute attr;
                ae = oldattr.getAll();
                while (ae.hasMore()) {
                    attr = (Attribute) ae.next();
                    en = attr.getAll();
                    while (en.hasMore()) {
                        o = en.next();
                        if (o instanceof byte[])
                            o = new String((byte[])o);
                        if (o != null) {
                            // Without oldAttrValue, only the last value read is kept, and only for
                            // the debug line.
                            if (oldAttrValue == null)
                                oldValue = o.toString();
                            else if (!oldAttrValue.equals(o.toString()))
                                oldValues.add(o.toString());
                        }
                    }
                }
            } catch (Throwable e) {
                String err = StringUtility.humanReadable(e.toString(), true);
                printDebug("ERROR SET-ATTR in get old value :'( : " + err);
            }

            ModificationItem[] mods = null;

            // unicodePwd strings are sent as quoted UTF-16LE bytes; attrValue keeps a string form
            // of them for logging.
            if ("unicodePwd".equals(attrName) && attrValue instanceof String) {
                newValue = createUnicodePassword((String) attrValue);
                attrValue = new String((byte[])newValue);
            }

            mods = new ModificationItem[1];

            // A remove with no value sends an attribute without values, which drops the whole
            // attribute; with a value, only that value is removed. Example: removing "b" from mail
            // [a, b] leaves [a].
            if (mode == DirContext.REMOVE_ATTRIBUTE && (newValue == null || "".equals(newValue))) {
                ba = new BasicAttribute(attrName);
            } else {
                ba = new BasicAttribute(attrName, newValue);
            }

            // For a replace, the other current values travel with the new one. Example: with mail
            // [a, b], oldAttrValue "a" and new value "c", the attribute sent is [c, b], so a
            // becomes c and b stays.
            if (mode == DirContext.REPLACE_ATTRIBUTE && oldValues.size() > 0) {
                for (int i = 0; i < oldValues.size(); i++) {
                    ba.add(oldValues.get(i));
                }
            }

            mods[0] = new ModificationItem(mode, ba);
            printDebug("SET-ATTR: --> dn='"+name+"' attr=["+attrName+"] newvalue=["+attrValue+"] oldValue=["+oldValue+"] mode="+mode+" ("+replaceMode+")");
            ctx.modifyAttributes(name, mods);
            printDebug("SET-ATTR: <-- dn='"+name+"' modified :-)");
            log("java-connection-granted");

        } catch (Throwable e) {
            // Removing something already absent is treated as done: the call logs and returns
            // without error.
            if (mode == DirContext.REMOVE_ATTRIBUTE && (e instanceof NoSuchAttributeException)) {
                printDebug("SET-ATTR: <-- dn='"+name+"' not modified : "+StringUtility.humanReadable(e.toString(),true));
                log("java-connection-granted");
                return;
            }

            // addOrReplace: whatever made the replace fail, the same attribute is retried as an
            // add, and only a failed add is reported.
            if (retry) {
                mode = DirContext.ADD_ATTRIBUTE;
                try {
                    ModificationItem[] mods = new ModificationItem[1];
                    mods[0] = new ModificationItem(mode, ba);
                    printDebug("SET-ATTR: --> dn='"+name+"' attr=["+attrName+"] newvalue=["+attrValue+"] oldValue=["+oldValue+"] mode="+mode+" ("+replaceMode+")");
                    ctx.modifyAttributes(name, mods);
                    printDebug("SET-ATTR: <-- dn=" + name + " modified :-)");
                    return;
                } catch (Exception xx) {
                    String err = StringUtility.humanReadable(xx.toString(), true);
                    if (verbose) {
                        printDebug("ERROR SET-ATTR : ", e);
                    } else {
                        printDebug("ERROR SET-ATTR : " + err);
                    }
                    // The reported fault carries the add failure as its cause and message.
                    if (!ignoreError) {
                        FaultException fex = new FaultException("setAttribute", processSeqNumber, err);
                        fex.initCause(xx);
                        throw (fex);
                    }
                    return;
                }
            }

            String err = StringUtility.humanReadable(e.toString(), true);
            if (verbose) {
                printDebug("ERROR SET-ATTR : ", e);
            } else {
                printDebug("ERROR SET-ATTR : " + err);
            }
            if (!ignoreError) {
                FaultException fex = new FaultException("setAttribute", processSeqNumber, err);
                fex.initCause(e);
                throw (fex);
            }
        } finally {
            try {
                if (ctx != null && newcnx) {
                    ctx.close();
                }
            } catch (Exception ignore) {}
        }
    }

    /**
     * search a specific entry (dn=<dn> [attr=a0,a1,...]).
     * @return record found
     *         null if not found
     * @throws FaultException
     */
    @Deprecated
    @MethodReturnName(value="result")
    @MethodParameterNames("record")
    public DomMappedRecord search(DomMappedRecord record) throws FaultException {
        // Reads one entry, or the children of an ou entry, as described by the record's top-level
        // data elements. "dn" names the start, and every other element name is an attribute to
        // return. The result is an "ldap" record using LdifCodec. A missing dn returns the empty
        // result without connecting, and a name that does not exist gives null. The connection is
        // opened here and always closed.
        init();
        DirContext ctx = null;
        try {
            DomIndexedRecordImpl dir = (DomIndexedRecordImpl)
                                           ((DomMappedRecordImpl) record).getIndexedRecord();

            ArrayList<String> list = new ArrayList<String>();
            String name = null;
            boolean oc = false;
            boolean cn = false;
            String attrIDs[] = null;
            // Only top-level data elements are read; child records are ignored.
            for (int i = 0; i < dir.size(); i++) {
                if (dir.get(i) instanceof DomData) {
                    DomData elem = (DomData) dir.get(i);
                    if ("dn".equals(elem.getName())) {
                        name = (String) elem.getValue();
                    } else {
                        list.add(elem.getName());
                    }
                    if ("objectClass".equalsIgnoreCase(elem.getName()))
                        oc = true;
                    else if ("cn".equalsIgnoreCase(elem.getName()))
                        cn = true;
                }
            }
            // When attributes are listed but objectClass is not, objectclass is requested as well,
            // plus cn for names starting with "ou" that did not ask for it. With no attributes
            // listed, attrIDs stays null and every attribute is returned.
            if (!oc && list.size() > 0) {
                if (name != null && name.startsWith("ou") && !cn)
                    list.add("cn");
                list.add("objectclass");
                attrIDs = list.toArray(new String[list.size()]);
            }

            DomMappedRecord rec = DelegateRec.createMappedRecord();
            rec.setRecordName("ldap");
            rec.setMetaData(new DomMetaDataImpl());
            rec.getMetaData().setParser("zenvizo.record.LdifCodec");
            rec.getMetaData().setAssembler("zenvizo.record.LdifCodec");

            if (name == null) {
                printDebug("SEARCH: dn is not set - nothing done...");
                return rec;
            }
            ctx = connect();
            // The base DN is appended unless the name ends with it (case-sensitive).
            if (!name.endsWith(getParameterBaseDn()))
                name += ","+getParameterBaseDn();
            printDebug("SEARCH: dn="+name);
            // An ou= name, in any case, is treated as a container: an attribute search with an
            // empty match set lists the entries directly below it, each as an "LDIF" child record.
            if (name.toLowerCase().startsWith("ou=")) {
                Attributes matchingAttributes = new BasicAttributes(true);
                NamingEnumeration ne = ctx.search(name, matchingAttributes,attrIDs);
                while (ne.hasMore()) {
                    SearchResult sr = (SearchResult) ne.next();
                    Attributes answer = sr.getAttributes();
                    DomMappedRecord map = (DomMappedRecord) rec.addRecord("LDIF");
                    NamingEnumeration ae = answer.getAll();
                    while (ae.hasMore()) {
                        NamingEnumeration en;
                        Object o;
                        Attribute attr = (Attribute) ae.next();
                        en = attr.getAll();
                        DomData el;
                        while (en.hasMore()) {
                            o = en.next();
                            if (o instanceof byte[])
                                o = new String((byte[])o);
                            el = map.addData(attr.getID());
                            // Attributes listed in binaryAttributes are base64-encoded and marked
                            // encoding=base64.
                            if (binaryAttributes.get(attr.getID()) != null) {
                                    o = Base64Coder.encode(o.toString());
                                    el.setAttribute("encoding","base64");
                            }
                            el.setValue(o.toString());
                            // Each objectClass value renames the child record, so the last one
                            // read wins.
                            if ("objectClass".equalsIgnoreCase(attr.getID()))
                                map.setRecordName(o.toString());
                            else if ("cn".equalsIgnoreCase(attr.getID())) {
                                // !!! direct dn creation !!!
                                el = map.addData("dn");
                                // The dn is assembled from the cn value and the searched name: cn
                                // "bob" under "ou=x,dc=ex" gives "cn=bob,ou=x,dc=ex". A cn with
                                // several values adds several dn elements.
                                el.setValue("cn="+o.toString()+","+name);
                            }
                        }
                    }
                }
                try {
                    ne.close();
                } catch (Exception ignore) {}
            } else {
                // Any other name is read directly with getAttributes. The dn element comes first,
                // followed by one data element per value, all at the top level of the result.
                DomData el = rec.addData("dn");
                el.setValue(name);
                Attributes answer = ctx.getAttributes(name,attrIDs);
                NamingEnumeration ae = answer.getAll();
                while (ae.hasMore()) {
                    NamingEnumeration en;
                    Object o;
                    Attribute attr = (Attribute) ae.next();
                    en = attr.getAll();
                    while (en.hasMore()) {
                        o = en.next();
                        if (o != null) {
                            if (o instanceof byte[])
                                o = new String((byte[])o);
                            el = rec.addData(attr.getID());
                            if (binaryAttributes.get(attr.getID()) != null) {
                                    o = Base64Coder.encode(o.toString());
                                    el.setAttribute("encoding","base64");
                            }
                            el.setValue(o.toString());
                            if ("objectClass".equalsIgnoreCase(attr.getID()))
                                rec.setRecordName(o.toString());
                        }
                    }
                }
            }

            return rec;

        } catch (NameNotFoundException e) {
            // A name that does not exist gives null, regardless of ignoreError.
            printDebug("ERROR SEARCH : " + e.toString());
            return null;
        } catch (Throwable e) {
            String err = StringUtility.humanReadable(e.toString(), true);
            printDebug("ERROR SEARCH : " + err);
            if (!ignoreError) {
                FaultException fex = new FaultException("search",processSeqNumber,err);
                fex.initCause(e);
                throw (fex);
            }
            return null;
        } finally {
            try {
                if (ctx != null)
                    ctx.close();
            } catch (Exception ignore) {}
        }
    }

    /**
     * search a specific entry (dn=<dn> [attr=a0,a1,...]).
     * @param name entry DN
     * @return record found
     *         null if not found
     * @throws FaultException
     */
    @MethodReturnName(value="result")
    @MethodParameterNames("name")
    public DomMappedRecord search(String name) throws FaultException {
        // Uses no filter, all attributes and one-level scope, so the entries directly below name
        // are listed.
        return search(name,null);
    }


    /**
     * search a list of entries by listed Attributes.
     * @return record found
     *         null if not found
     * @throws FaultException
     */
    @MethodReturnName(value="result")
    @MethodParameterNames("name filter")
    public DomMappedRecord search(String name, String filter) throws FaultException {
        // Uses all attributes and one-level scope.
        return search(name, filter, null);
    }


    /**
     * search a list of entries by listed Attributes.
     * @return record found
     *         null if not found
     * @throws FaultException
     */
    @MethodReturnName(value="result")
    @MethodParameterNames("name filter attributes")
    public DomMappedRecord search(String name, String filter, String attributes) throws FaultException {
        // Uses one-level scope, so a filter searches the direct children of name.
        return search(name, filter, attributes, SearchControls.ONELEVEL_SCOPE);
    }

    // No objectClasses are given, so each result's record name comes from its objectClass values.
    @MethodReturnName(value="result")
    @MethodParameterNames("name filter attributes scope")
    public DomMappedRecord search(String name, String filter, String attributes, int scope) throws FaultException {
        return search(name, filter, attributes, scope, null);
    }

    /**
     * search a list of entries by listed Attributes.
     * @param objectClasses object classes if multiple onbjects are returned
     * @param xml set to true to get the result as an XML record
     * @return record found
     *         null if not found
     * @throws FaultException
     */
    @MethodReturnName(value="result")
    @MethodParameterNames("name filter attributes scope objectClasses xml")
    public DomMappedRecord search(String name, String filter, String attributes, int scope, String objectClasses, boolean xml) throws FaultException {
        // Runs the plain search, then, with xml set, re-parses its XML form into a new record with
        // indent, tab 2 and cdata-encoding properties. Any conversion failure is swallowed and the
        // plain result returned; a null result stays null because its conversion fails.
        DomMappedRecord rec = search(name,filter,attributes,scope,objectClasses);
        if (xml) {
            try {
                DomMappedRecord record = DelegateRec.createMappedRecord();
                XmlParser parser = new XmlParser();
                parser.parse(((DomRecordImpl) rec).toXml(), record, new Properties());
                record.setMetaData(new DomMetaDataImpl());
                record.getMetaData().putProperty("indent", "true");
                record.getMetaData().putProperty("tab", "2");
                record.getMetaData().putProperty("cdata-encoding", "true");
                return record;
            } catch (Exception ignored) {
            }
        }
        return rec;
    }

    /**
     * search a list of entries by listed Attributes.
     * @param objectClasses object classes if multiple onbjects are returned
     * @return record found
     *         null if not found
     * @throws FaultException
     */
    @MethodReturnName(value="result")
    @MethodParameterNames("name filter attributes scope objectClasses")
    public DomMappedRecord search(String name, String filter, String attributes, int scope, String objectClasses) throws FaultException {
        // Runs a search and returns the entries as "LDIF" child records of an "ldap" result, or
        // null when nothing was kept. attributes is a comma list: entries prefixed with "^" are
        // left out of the result, and "dn" or "distinguishedName" adds each entry's DN.
        // objectClasses sets record names: one value names every result, while several pick the
        // first one the entry holds. Paging, sizeLimit and oneSearch bound the read. Failures set
        // error and raise "search-dn" unless ignoreError or a matching ignore flag applies, in
        // which case the partial result comes back.
        init();
        String attrID = null;
        Object attrValue = null;
        DirContext ctx = null;
        // Cleared so that error describes only this call.
        error = null;
        // Built before connecting, so the error handlers can return it as the partial result.
        DomMappedRecord rec = DelegateRec.createMappedRecord();

        rec.setRecordName("ldap");
        rec.setMetaData(new DomMetaDataImpl());
        rec.getMetaData().setParser("zenvizo.record.LdifCodec");
        rec.getMetaData().setAssembler("zenvizo.record.LdifCodec");
        // Rendering hints stored in the result metadata next to the LdifCodec parser and
        // assembler.
        rec.getMetaData().putProperty("line-separator","system");
        if (noLineBreak)
                  rec.getMetaData().putProperty("no-line-break","true");
        if (displayNlEntryAsText)
                  rec.getMetaData().putProperty("display-nl-entry-as-text","true");
        try {
            // With keepConnection the stored context is reused, or created and stored; otherwise a
            // new context is opened and closed in finally.
            if (keepConnection && ldapContext != null)
                ctx = ldapContext;
            else if (keepConnection)
                ctx = ldapContext = connect();
            else
                ctx = connect();
            // An empty name means the base DN; otherwise the base DN is appended unless the name
            // already ends with it (case-sensitive).
            if (StringUtility.isEmpty(name))
                name = getParameterBaseDn();
            else if (getParameterBaseDn() != null && !name.endsWith(getParameterBaseDn()))
                name += ","+getParameterBaseDn();
            // Subtree scope with no filter matches every entry, base included.
            if (scope == SearchControls.SUBTREE_SCOPE &&
                StringUtility.isEmpty(filter))
                filter = "(objectClass=*)";
            // With no name and no base DN, the search starts at the empty name.
            if (name == null)
                name = "";
            printDebug("SEARCH: start search with name=["+name+"] filter=["+filter+"] attributes=["+attributes+"] scope="+scope+" objectClasses=["+objectClasses+"] oneSearch="+oneSearch);
            long t0 = System.currentTimeMillis();

            String unwantedAttr[] = null;
            // Splits the list: "^name" entries go to unwantedAttr, and the rest are rejoined as
            // the attributes to request. Example: "cn,^mail,sn" becomes attributes "cn,sn" with
            // mail unwanted. "^mail" alone leaves attributes empty, so all attributes are
            // requested and mail is dropped from the result.
            if (!StringUtility.isEmpty(attributes)) {
                ArrayList<String> s1 = new ArrayList<String>();
                StringBuilder s2 = new StringBuilder();
                String at[] = StringUtility.toArray(attributes,",");
                for (int i = 0;i < at.length;i++) {
                    if (at[i].startsWith("^")) {
                        s1.add(at[i].substring(1));
                    } else {
                        if (s2.length() > 0)
                            s2.append(",");
                        s2.append(at[i]);
                    }
                }
                attributes = s2.toString();
                if (s1.size() > 0)
                    unwantedAttr = s1.toArray(new String[s1.size()]);
                printDebug("SEARCH: now attributes=["+attributes+"]");
            }

            boolean addObjectClass = false;
            boolean addDN = false;
            boolean dnOnly = false;
            // A list that contains "distinguishedName" as a substring, or equals "dn", asks for
            // each entry's DN to be added.
            if (!StringUtility.isEmpty(attributes) && (attributes.indexOf("distinguishedName") != -1 || "dn".equals(attributes))) {
                addDN = true;
                // Exactly "distinguishedName" requests all attributes plus the DN. Exactly "dn"
                // sets dnOnly, so attributes are not read at all and each entry holds only its DN.
                if (attributes.equals("distinguishedName")) {
                        attributes = null;
                } else if (attributes.equals("dn")) {
                        attributes = null;
                        dnOnly = true;
                }
            }
            // The comma-split objectClasses: a null array, a single value and several values each
            // lead to a different naming rule below.
            String objectClass[] = StringUtility.toArray(objectClasses,",",true);

            // found turns true only when a value or a DN is stored. nbRec and nbAttr feed the
            // final debug line, and nbRec also enforces sizeLimit across pages.
            boolean found = false;
            int nbAttr = 0;
            int nbRec = 0;
            // The paging cookie, replaced after each page from the response control.
            byte[] cookie = null;

            // JNDI need a init for pagination...
            if (pageSize > 0) {
                ((LdapContext)ctx).setRequestControls(new Control[]{new PagedResultsControl(pageSize, false)});
            }

            // Each pass runs the search once, for one page when paging. It then either continues
            // with the next page or closes the enumeration and returns.
            while (true) {
                NamingEnumeration<SearchResult> ne;
                if (!StringUtility.isEmpty(filter)) {
                    SearchControls controls = new SearchControls();
                    controls.setSearchScope(scope);
                    controls.setDerefLinkFlag(true);
                    if (!StringUtility.isEmpty(attributes)) {
                        // When no objectClass or several are given, objectClass is added to the
                        // requested attributes, once thanks to the indexOf test. addObjectClass
                        // then makes its values name the record instead of becoming data. Example:
                        // attributes "cn" with no objectClasses requests "cn,objectClass".
                        if ((objectClass == null || objectClass.length > 1) && attributes.indexOf("objectClass")==-1) {
                            attributes += ",objectClass";
                            addObjectClass = true;
                        }
                        String attrib[] = StringUtility.toArray(attributes,",");
                        controls.setReturningAttributes(attrib);
                    }
                    ne = ctx.search(name, filter, controls);
                } else if (!StringUtility.isEmpty(attributes)) {
                    if ((objectClass == null || objectClass.length > 1) && attributes.indexOf("objectClass")==-1) {
                        attributes += ",objectClass";
                        addObjectClass = true;
                    }
                    String attrib[] = StringUtility.toArray(attributes,",");
                    // Without a filter but with attributes, the attribute search returns those
                    // attributes for the entries directly below name.
                    ne = ctx.search(name, new BasicAttributes(true),attrib);
                } else {
                    // With neither, every attribute of the direct children is returned.
                    ne = ctx.search(name, new BasicAttributes(true));
                }
                // set when the search ends before all results were read (size limit or oneSearch)
                boolean stopped = false;
                while (ne.hasMore()) {
                    // nbRec counts each result before it is read, across pages. With sizeLimit 2,
                    // results 1 and 2 are read, and the third raises nbRec to 3 and stops the
                    // loop, so at most sizeLimit entries are read.
                    nbRec++;
                    if (sizeLimit > 0 && nbRec > sizeLimit) {
                        stopped = true;
                        break;
                    }
                    SearchResult sr = ne.next();
                    // skip paged-results control responses
                    if (pageSize > 0 && sr instanceof HasControls) {
                        continue;
                    }
                    String dn = sr.getNameInNamespace();
                    printDebug("  SEARCH: found dn="+dn);
                    Attributes answer = sr.getAttributes();
                    ArrayList<String> oc = new ArrayList<String>();
                    // Every result gets its own "LDIF" child record, named after the single
                    // objectClass when exactly one was given.
                    DomMappedRecord map = (DomMappedRecord) rec.addRecord("LDIF");
                    if (objectClass != null && objectClass.length == 1) {
                        map.setRecordName(objectClass[0]);
                    }
                    boolean dnFound = false;
                    // dnOnly results skip the attribute walk; their DN is added further down.
                    if (!dnOnly) {
                        if (verbose) printDebug("    SEARCH: entering ANSWER NamingEnumeration...");
                        NamingEnumeration ae = answer.getAll();
                        while (ae.hasMore()) {
                            NamingEnumeration en;
                            Attribute attr = (Attribute) ae.next();
                            attrID = attr.getID();
                            attrValue = null;
                            try {
                                if (verbose) printDebug("    SEARCH: found attribute ID=["+attrID+"]");
                                // Attribute options are cut off, e.g. "member;range=0-1499" is
                                // stored as "member".
                                if (attrID.indexOf(';') != -1) {
                                    attrID = attrID.substring(0,attrID.indexOf(';'));
                                    if (verbose) printDebug("    SEARCH: found attribute ID=["+attrID+"]");
                                }
                                // Notes a DN returned as an attribute, so it is not added a second
                                // time.
                                if ("distinguishedName".equalsIgnoreCase(attrID) ||
                                        "dn".equalsIgnoreCase(attrID)) {
                                    dnFound = true;
                                }
                                if (verbose) printDebug("    SEARCH: entering ATTR NamingEnumeration...");
                                en = attr.getAll();
                                while (en.hasMore()) {
                                    attrValue = en.next();
                                    if (verbose) {
                                        if (attrValue != null && attrValue instanceof String)
                                            printDebug("    attribute ID=["+attrID+"] is "+(attrValue == null ? "NULL": attrValue.getClass().getName())+" ["+StringUtility.humanReadable((String)attrValue)+"]");
                                        else
                                            printDebug("    attribute ID=["+attrID+"] is "+(attrValue == null ? "NULL": attrValue.getClass().getName()));
                                    }
                                    boolean isByteArray = false;
                                    // Byte values are read as strings with the platform charset.
                                    // Values starting with "{" stay as that string; all others are
                                    // flagged binary and base64-encoded further down.
                                    if (attrValue instanceof byte[]) {
                                        String s = new String((byte[])attrValue);
                                        if (!s.startsWith("{"))
                                            isByteArray = true;
                                        else
                                            attrValue = s;
                                    }
                                    // With addObjectClass, objectClass values only rename the
                                    // record (the last one wins) and feed the objectClasses match;
                                    // they are not stored as data.
                                    if ("objectClass".equals(attrID) && addObjectClass) {
                                        if (verbose)
                                            printDebug("    SEARCH: found objectClass '"+attrValue.toString()+"'");
                                        map.setRecordName(attrValue.toString());
                                        oc.add(attrValue.toString());
                                        continue;
                                    }
                                    boolean foundUnwantedAttr = false;
                                    // Unwanted names are compared ignoring case.
                                    if (unwantedAttr != null) {
                                        for (int ii = 0;ii < unwantedAttr.length;ii++) {
                                            if (unwantedAttr[ii].equalsIgnoreCase(attrID)) {
                                                foundUnwantedAttr = true;
                                                if (verbose) printDebug("    attribute ID=["+attrID+"] is unwanted - skipped");
                                                break;
                                            }
                                        }
                                    }
                                    if (!foundUnwantedAttr) {
                                        DomData el = map.addData(attrID);
                                        // Known binary attributes and flagged byte values are
                                        // stored base64-encoded and marked encoded=base64.
                                        if (binaryAttributes.get(attrID) != null || isByteArray) {
                                            if (verbose) printDebug("    SEARCH: encoding base64 value...");
                                            if (attrValue instanceof byte[])
                                                attrValue = new String(Base64Coder.encode((byte[])attrValue));
                                            else
                                                attrValue = Base64Coder.encode(attrValue.toString());
                                            el.setAttribute("encoded","base64");
                                            if (verbose) printDebug("    attribute ID=["+attrID+"] is now "+(attrValue == null ? "NULL": attrValue.getClass().getName()));
                                        }
                                        if (verbose) printDebug("    SEARCH: found "+attrID+" = "+attrValue.toString());
                                        // Example: "{CLEAR}abc" becomes "abc", and a {BASE64}
                                        // value is decoded. Anything else, or a decoding failure,
                                        // keeps the stored text.
                                        if (uncryptPassword && "userPassword".equals(attrID)) {
                                            try {
                                                String pass = attrValue.toString();
                                                if (pass.startsWith("{BASE64}"))
                                                    pass = Base64Coder.decode(pass.substring(8));
                                                else if (pass.startsWith("{CLEAR}"))
                                                    pass = pass.substring(7);
                                                attrValue = pass;
                                                if (verbose) printDebug("    SEARCH: now pwd " + attrID + " = " + attrValue.toString());
                                            } catch (Exception ignored) {}
                                        }
                                        String stringValue = null;
                                        if (attrValue instanceof String) {
                                            stringValue = (String) attrValue;
                                        } else {
                                            stringValue = attrValue.toString();
                                        }
                                        el.setValue(stringValue);
                                        // Each stored value counts towards nbAttr and makes the
                                        // search successful.
                                        nbAttr++;
                                        found = true;
                                        // When objectClass is regular data, its first value names
                                        // the record only if no name was set yet.
                                        if ("objectClass".equalsIgnoreCase(attrID)) {
                                            if (StringUtility.isEmpty(map.getRecordName()))
                                                    map.setRecordName(attrValue.toString());
                                            oc.add(attrValue.toString());
                                        }
                                    }
                                }
                                if (verbose) printDebug("    SEARCH: leaving ATTR NamingEnumeration...");
                            } catch (Exception e) {
                                // A failure on one attribute is logged and the walk goes on with
                                // the next, so one bad value does not lose the entry.
                                printDebug("WARNING SEARCH : can't pick attribue '"+attrID+"' with value '"+attrValue+"' - reason : "+e.toString());
                                continue;
                            }
                        }
                        if (verbose) printDebug("    SEARCH: leaving ANSWER NamingEnumeration...");
                    }
                    // When the DN was requested but not returned as an attribute, it is added from
                    // the result's full name.
                    if (!dnFound && addDN) {
                        DomData el = map.addData("dn");
                        el.setValue(dn);
                        found = true;
                    }
                    // With several objectClasses, the record takes the first one, in the given
                    // order, that the entry has. Example: objectClasses "person,group" and an
                    // entry with [top, group] give the record name "group". With no match, the
                    // name set from the objectClass values stays.
                    if (objectClass != null && objectClass.length > 1) {
                        for (int i = 0;i < objectClass.length;i++) {
                            boolean isMatched = false;
                            for (int j = 0;j < oc.size();j++) {
                                if (objectClass[i].equals(oc.get(j))) {
                                    map.setRecordName(objectClass[i]);
                                    isMatched = true;
                                    printDebug("    SEARCH: set record-name to'"+objectClass[i]+"'");
                                    break;
                                }
                            }
                            if (isMatched) {
                                break;
                            }
                        }
                    }

                    // oneSearch ends the read at the first entry that yielded data, or at any
                    // entry when dnOnly is set.
                    if (oneSearch) {
                        if (dnOnly || found) {
                            printDebug("    SEARCH: something found and oneSearch is set (1) : exiting");
                            stopped = true;
                            break;
                        }
                    }
                }
                // The next page is requested only when the loop ran out of results by itself and
                // oneSearch has not already found something.
                if (!stopped) {
                    if (oneSearch && found) {
                        printDebug("    SEARCH: something found and oneSearch is set (2) : exiting");
                    } else {
                        if (pageSize > 0) {
                            Control[] controls = ((LdapContext)ctx).getResponseControls();
                            if (controls != null) {
                                for (int i = 0; i < controls.length; ++i) {
                                    if (controls[i] instanceof PagedResultsResponseControl) {
                                        PagedResultsResponseControl prrc = (PagedResultsResponseControl) controls[i];
                                        // the cookie of the response is passed back in the next page request
                                        cookie = prrc.getCookie();
                                    }
                                }
                            }
                            ((LdapContext)ctx).setRequestControls(new Control[]{new PagedResultsControl(pageSize, cookie, false)});
                        }
                        // next page
                        if (pageSize > 0 && cookie != null)
                            continue;
                    }
                }

                // Reached after the last page, or when sizeLimit or oneSearch stopped the read.
                try {
                    ne.close();
                } catch (Exception ignore) {}

                log("java-connection-granted");

                // A result holding only empty child records, e.g. when every attribute was
                // unwanted, still counts as not found and gives null.
                if (!found) {
                    printDebug("SEARCH: no record found in "+(System.currentTimeMillis()-t0)+" ms");
                    return null;
                }

                printDebug("SEARCH: found "+nbRec+" records / "+nbAttr+" attributes in "+(System.currentTimeMillis()-t0)+" ms");
                return rec;
            }

        } catch (NameNotFoundException e) {
            // A base that does not exist gives null with error set, without a fault.
            error = "NAME NOT FOUND : " + e.toString();
            printDebug(error);
            return null;
        } catch (PartialResultException e) {
            // With ignorePartialResultException, the entries gathered so far are returned as the
            // result.
            if (ignorePartialResultException) {
                printDebug("got PartialResultException : "+e.getMessage());
                return rec;
            } else {
                printDebug("got PartialResultException",e);
                String err = StringUtility.humanReadable(e.toString(), true);
                error = "ERROR SEARCH : " + err;
                if (verbose)
                    printDebug("ERROR SEARCH : ",e);
                else
                    printDebug("ERROR SEARCH : " + err);
                printDebug("-> current attributeID=["+attrID+"]");
                printDebug("-> current attributeValue=["+attrValue+"]");
                if (!ignoreError) {
                    FaultException fex = new FaultException("search-dn",processSeqNumber,err);
                    fex.initCause(e);
                    throw (fex);
                }
                return rec;
            }
        } catch (Throwable e) {
            // Recorded for getSearchError before any decision on ignoring the failure.
            searchError = e;
            // With ignoreSizeLimitExceededException, a server size limit returns the entries
            // gathered so far and leaves error unset.
            if (ignoreSizeLimitExceededException && (e instanceof SizeLimitExceededException))
                    return rec;
            String err = StringUtility.humanReadable(e.toString(), true);
            error = "ERROR SEARCH : " + err;
            if (verbose)
                printDebug("ERROR SEARCH : ",e);
            else
                printDebug("ERROR SEARCH : " + err);
            printDebug("-> current attributeID=["+attrID+"]");
            printDebug("-> current attributeValue=["+attrValue+"]");
            if (!ignoreError) {
                FaultException fex = new FaultException("search-dn",processSeqNumber,err);
                fex.initCause(e);
                throw (fex);
            }
            return rec;
        } finally {
            try {
                // A kept connection stays open.
                if (!keepConnection && ctx != null)
                    ctx.close();
            } catch (Exception ignore) {}
        }
    }

    // Turns a subtree search into one Properties per entry. Passing "ROOT" as the only objectClass
    // names every result record "ROOT", which is what lets rec.get("ROOT") collect them all. Each
    // Properties holds "_status_"="OK" and the entry's values; names seen more than once hold an
    // ArrayList, and objectClass keeps its first value. A userCertificate is parsed into an
    // X509Certificate stored under "_x509_", with its subject DN as the userCertificate value. A
    // null search result gives an empty list.
    public List<Properties> searchProperties(String dn, String filter, String attributes) throws Exception {
        ArrayList<Properties> l = new ArrayList<Properties>();
        TreeMap<String,Properties> map = new TreeMap<String,Properties>();

        DomMappedRecord rec = search(dn,filter,attributes,SearchControls.SUBTREE_SCOPE,"ROOT");
        if (rec == null)
            return l;
        DomElement de[] = (DomElement[]) rec.get("ROOT");
        if (de == null)
            return l;

        for (int j = 0;j < de.length;j++) {
            DomMappedRecord mss = (DomMappedRecord) de[j];
            DomIndexedRecord dir = DelegateRec.createIndexedRecord(mss);
            Properties p = Utility.createProperties();

            p.put("_status_","OK");
            for (int i = 0;i < dir.size();i++) {
                DomData dd = (DomData) dir.get(i);
                String s = (String) dd.getValue();
                // The stored value is the base64 text from search; a value that does not parse as
                // X.509 throws out of this method.
                if ("userCertificate".equals(dd.getName())) {
                    byte[] buff = Base64Coder.decode(s.toCharArray());
                    CertificateFactory cf = CertificateFactory.getInstance("X.509");
                    InputStream inStream = new ByteArrayInputStream(buff);
                    X509Certificate cert = (X509Certificate) cf.generateCertificate(inStream);
                    inStream.close();
                    p.put("_x509_",cert);
                    s = cert.getSubjectDN().toString();
                }
                // Example: mail=a then mail=b gives mail=[a, b], and a third value is appended to
                // that list.
                if (p.get(dd.getName()) != null) {
                    if ("objectClass".equalsIgnoreCase(dd.getName())) {
                        // objectClass is multiple but only one value is kept
                        if (p.getProperty("objectClass") == null) {
                            p.put(dd.getName(),s);
                        }
                    } else {
                        Object o1 =  p.get(dd.getName());
                        if (o1 instanceof List) {
                            ((List) o1).add(s);
                        } else {
                            ArrayList x = new ArrayList();
                            x.add(o1);
                            x.add(s);
                            p.put(dd.getName(),x);
                        }
                    }
                } else if ("objectClass".equalsIgnoreCase(dd.getName())) {
                    // keep an mssante objectClass once it is set
                    if (p.getProperty("objectClass") == null || !p.getProperty("objectClass").startsWith("mssante"))
                        p.put(dd.getName(),s);
                } else {
                    p.put(dd.getName(),s);
                }
            }

            l.add(p);
        }
        if (map.size() > 0) {
            Iterator<Properties> it = map.values().iterator();
            while (it.hasNext()) {
                l.add(it.next());
            }
        }
        return l;
    }

    /**
     * count number of entry found
     * @param name base DN
     * @param filter LDAP search filter
     * @param scope scope parameter
     * @return count of entry
     *         0 if not found
     * @throws FaultException
     */
    public int count(String name, String filter, int scope) throws FaultException {
        // The USE_OLD_LDAP_COUNT system property set to "true" selects the single-request
        // countOld; any other value selects the paged countNew.
        if ("true".equals(System.getProperty("USE_OLD_LDAP_COUNT"))) {
            return countOld(name,filter,scope);
        } else {
            return countNew(name,filter,scope);
        }
    }

    /**
     * count number of entry found
     * @param name base DN
     * @param filter LDAP search filter
     * @param scope scope parameter
     * @return count of entry
     *         0 if not found
     * @throws FaultException
     */
    @MethodReturnName(value="count")
    @MethodParameterNames("name filter scope")
    public int countNew(String name, String filter, int scope) throws FaultException {
        // Counts the entries a search returns, on a connection chosen by keepConnection, with the
        // same name, filter and paging rules as search but reading no attributes. sizeLimit stops
        // counting once the count passes it. A missing base gives 0 with error set. Other failures
        // set error and throw "count-dn" unless ignoreError is set, in which case 0 is returned.
        init();
        DirContext ctx = null;
        error = null;
        int nbRec = 0;
        try {
            if (keepConnection && ldapContext != null)
                ctx = ldapContext;
            else if (keepConnection)
                ctx = ldapContext = connect();
            else
                ctx = connect();

            if (StringUtility.isEmpty(name))
                name = getParameterBaseDn();
            else if (getParameterBaseDn() != null && !name.endsWith(getParameterBaseDn()))
                name += ","+getParameterBaseDn();
            if (scope == SearchControls.SUBTREE_SCOPE &&
                StringUtility.isEmpty(filter))
                filter = "(objectClass=*)";
            printDebug("COUNT: start count with name=["+name+"] filter=["+filter+"] scope="+scope);
            long t0 = System.currentTimeMillis();

            byte[] cookie = null;

            if (pageSize > 0) {
                ((LdapContext)ctx).setRequestControls(new Control[]{new PagedResultsControl(pageSize, false)});
            }

            // Each pass counts one page, and the loop continues while the server returns a cookie.
            while (true) {
                NamingEnumeration<SearchResult> ne;
                if (!StringUtility.isEmpty(filter)) {
                    SearchControls controls = new SearchControls();
                    controls.setSearchScope(scope);
                    controls.setDerefLinkFlag(true);
                    ne = ctx.search(name, filter, controls);
                } else {
                    ne = ctx.search(name, new BasicAttributes(true));
                }
                // set when the size limit stops the count
                boolean stopped = false;
                while (ne.hasMore()) {
                    if (sizeLimit > 0 && nbRec > sizeLimit) {
                        stopped = true;
                        break;
                    }
                    SearchResult sr = ne.next();
                    // skip paged-results control responses
                    if (pageSize > 0 && sr instanceof HasControls)
                        continue;
                    String dn = sr.getNameInNamespace();
                    printDebug("  COUNT: found dn="+dn);
                    nbRec++;
                }

                if (!stopped) {
                    if (pageSize > 0) {
                        Control[] controls = ((LdapContext)ctx).getResponseControls();
                        if (controls != null) {
                            for (int ci = 0; ci < controls.length; ++ci) {
                                if (controls[ci] instanceof PagedResultsResponseControl) {
                                    PagedResultsResponseControl prrc = (PagedResultsResponseControl) controls[ci];
                                    cookie = prrc.getCookie();
                                }
                            }
                        }
                        ((LdapContext)ctx).setRequestControls(new Control[]{new PagedResultsControl(pageSize, cookie, false)});
                    }
                    // next page
                    if (pageSize > 0 && cookie != null)
                        continue;
                }

                try {
                    ne.close();
                } catch (Exception ignore) {}

                log("java-connection-granted");

                printDebug("COUNT: found "+nbRec+" records in "+(System.currentTimeMillis()-t0)+" ms");
                return nbRec;
            }

        } catch (NameNotFoundException e) {
            error = "NAME NOT FOUND : " + e.toString();
            printDebug(error);
            return 0;
        } catch (Throwable e) {
            String err = StringUtility.humanReadable(e.toString(), true);
            error = "ERROR COUNT : " + err;
            if (verbose)
                printDebug("ERROR COUNT : ",e);
            else
                printDebug("ERROR COUNT : " + err);
            if (!ignoreError) {
                FaultException fex = new FaultException("count-dn",processSeqNumber,err);
                fex.initCause(e);
                throw (fex);
            }
            return 0;
        } finally {
            try {
                if (!keepConnection && ctx != null)
                    ctx.close();
            } catch (Exception ignore) {}
        }
    }


    // Counts with one unpaged search on a connection it always opens and closes, ignoring
    // keepConnection, pageSize and sizeLimit. A missing base gives 0. Every other failure throws a
    // "count-dn" FaultException, even with ignoreError set, and error is not touched.
    @MethodParameterNames("name filter scope")
    @MethodReturnName(value="count")
    public int countOld(String name, String filter, int scope) throws FaultException {
        init();
        DirContext ctx = null;
        try {
            ctx = connect();
            if (StringUtility.isEmpty(name))
                name = getParameterBaseDn();
            else if (getParameterBaseDn() != null && !name.endsWith(getParameterBaseDn()))
                name += ","+getParameterBaseDn();
            if (scope == SearchControls.SUBTREE_SCOPE &&
                StringUtility.isEmpty(filter))
                filter = "(objectClass=*)";
            printDebug("COUNT: start search with name=["+name+"] filter=["+filter+"] scope="+scope);
            long t0 = System.currentTimeMillis();
            NamingEnumeration<SearchResult> ne;
            if (!StringUtility.isEmpty(filter)) {
                SearchControls controls = new SearchControls();
                controls.setSearchScope(scope);
                controls.setDerefLinkFlag(true);
                ne = ctx.search(name, filter, controls);
            } else {
                ne = ctx.search(name, new BasicAttributes(true));
            }
            int nbRec = 0;
            while (ne.hasMore()) {
                SearchResult sr = ne.next();
                String dn = sr.getNameInNamespace();
                printDebug("  COUNT: found dn="+dn);
                nbRec++;
            }
            try {
                ne.close();
            } catch (Exception ignore) {}
            printDebug("COUNT: found "+nbRec+" records in "+(System.currentTimeMillis()-t0)+" ms");
            return nbRec;
        } catch (NameNotFoundException e) {
            printDebug("COUNT: NAME NOT FOUND : "+e.toString());
            return 0;
        } catch (Throwable e) {
            String err = StringUtility.humanReadable(e.toString(), true);
            if (verbose)
                printDebug("ERROR COUNT : ",e);
            else
                printDebug("ERROR COUNT : " + err);
            FaultException fex = new FaultException("count-dn",processSeqNumber,err);
            fex.initCause(e);
            throw (fex);
        } finally {
            try {
                if (ctx != null)
                    ctx.close();
            } catch (Exception ignore) {}
        }
    }


    /**
     * connect to LDAP
     */
    @MethodParameterNames("url user password")
    public void connect(String url, String user, String password) throws NamingException {
        // Parses url into protocol, host, port and base DN, storing each in both params and the
        // bean field, and takes a non-empty user and password the same way. It then opens a
        // connection, which is kept in ldapContext when keepConnection is set and closed
        // otherwise, so the call doubles as a credential check. A malformed url is reported as a
        // NamingException.
        init();

        if (debug)
            printDebug("connect url="+url+" user="+user+" password="+(password == null ? null : StringUtility.hidePassword(password)));

        if (!StringUtility.isEmpty(url)) {
            try {
                URLParser parser = new URLParser(url);
                params.protocol = this.protocol = parser.getProtocol();
                params.host = this.host = parser.getHost();
                int port = parser.getPort();
                // A port of 0 from the parser falls back to 389, the plain LDAP port.
                if (port == 0)
                    port = 389;
                params.port = this.port = port;
                if (!StringUtility.isEmpty(parser.getFile()))
                    params.baseDN = this.baseDN = parser.getFile();
            } catch (MalformedURLException mue) {
                throw new NamingException("url ["+url+"] bad format : "+mue.getMessage());
            }
        }
        if (!StringUtility.isEmpty(user))
            params.user = this.user = user;
        if (!StringUtility.isEmpty(password))
            params.password = this.password = password;
        LdapContext ctx = connect();
        if (keepConnection)
            ldapContext = ctx;
        else
            ctx.close();
    }

    // Writes each non-empty argument, and a positive port, into params only, leaving the bean
    // fields as they are, then opens and closes a connection.
    @MethodParameterNames("host port user password baseDN")
    public void connect(String host, int port, String user, String password, String baseDN) throws NamingException {
        init();
        if (debug)
            printDebug("connect host="+host+" port="+port+" user="+user+" password="+(password == null ? null : StringUtility.hidePassword(password))+" baseDN="+baseDN);

        if (!StringUtility.isEmpty(host))
            params.host = host;
        if (port > 0)
            params.port = port;
        if (!StringUtility.isEmpty(user))
            params.user = user;
        if (!StringUtility.isEmpty(password))
            params.password = password;
        if (!StringUtility.isEmpty(baseDN))
            params.baseDN = baseDN;
        LdapContext ctx = connect();
        ctx.close();
    }

    // Opens and closes one connection; authentication and network failures reach the caller as
    // NamingException.
    public void checkConnection() throws NamingException {
        LdapContext cnx = null;
        try {
            cnx = connect();
        } finally {
            try {
                if (cnx != null)
                    cnx.close();
            } catch (Exception ignore) {}
        }
    }

    // Opens a new context with the user and password from params; the caller owns it and must
    // close it. The password is first passed to Cipher.decrypt with the key argument "WL". When
    // the result starts with that same prefix, the remainder is the password; a decrypt failure or
    // any other result leaves the stored text unchanged, so plain passwords work too.
    @MethodInvisible(value="true")
    @MethodInvisibleInUI(value="true")
    public LdapContext connect() throws NamingException {
        init();
        String pass = params.password;
        try {
            String dpass = Cipher.decrypt("WL",pass);
            if (dpass.startsWith("WL"))
                pass = dpass.substring(2);
        } catch (Exception ignore) {}
        return connect(params.user,pass);
    }

    // Closes the kept context; close errors are ignored.
    public void disconnect() {
        try {
            if (ldapContext != null) {
                ldapContext.close();
            }
        } catch (Exception ignore) {}
    }

    private LdapContext connect(String principal, String credential) throws NamingException {
        init();
        Hashtable env = new Hashtable();
        env.put("java.naming.factory.initial", "com.sun.jndi.ldap.LdapCtxFactory");
        boolean isLdaps = false;
        if (!StringUtility.isEmpty(url)) {
            isLdaps = url.startsWith("ldaps");
            // A mapped URL replaces the url field itself, so later calls start from the mapped
            // value.
            String proxyUrl = getDomainProxyMappingURL(url);
            if (proxyUrl != null)
                url = proxyUrl;
            env.put("java.naming.provider.url", url);
        } else {
            String rhost = params.host;
            int rport = params.port;
            // The mapping, when present, returns the host and the port, the port as an Integer.
            Object ret[] = getDomainProxyMappingConnection(rhost,rport,"ldap");
            if (ret != null) {
                rhost = (String) ret[0];
                rport = ((Integer) ret[1]).intValue();
            }
            env.put("java.naming.provider.url", params.protocol+"://"+rhost+":"+rport);
            isLdaps = params.protocol.startsWith("ldaps");
        }
        if (isLdaps) {
            env.put("java.naming.security.protocol","ssl");
            if ("-".equals(params.socketFactory)) {
                env.put("java.naming.ldap.factory.socket","zenvizo.tools.LazySSLSocketFactory");
            } else if (!StringUtility.isEmpty(params.socketFactory)) {
                env.put("java.naming.ldap.factory.socket", params.socketFactory);
            }
        }
        // Credentials are sent only with a principal, and an empty credential leaves the property
        // out.
        if (!StringUtility.isEmpty(principal)) {
            env.put("java.naming.security.authentication", "Simple");
            env.put("java.naming.security.principal", principal);
            if (!StringUtility.isEmpty(credential))
                env.put("java.naming.security.credentials", credential);
        } else {
            // Without a principal the bind is anonymous.
            env.put("java.naming.security.authentication", "None");
        }
        if (!StringUtility.isEmpty(params.referrals))
            env.put("java.naming.referral", params.referrals);
        if (!StringUtility.isEmpty(params.derefAliases))
            env.put("java.naming.ldap.derefAliases", params.derefAliases);
        if (params.connectionTimeout > 0)
            env.put("com.sun.jndi.ldap.connect.timeout",""+params.connectionTimeout);
        if (params.readTimeout > 0)
            env.put("com.sun.jndi.ldap.read.timeout",""+params.readTimeout);
        // Each item is split at its first '='. Example: "a=1;b=2=3" adds a="1" and b="2=3".
        if (!StringUtility.isEmpty(params.options)) {
            String[] opt = StringUtility.toArray(params.options,";",true);
            for (int i = 0;i < opt.length;i++) {
                int eq = opt[i].indexOf('=');
                if (eq > 0) {
                    env.put(opt[i].substring(0,eq),opt[i].substring(eq+1));
                }
            }
        }
        if (verbose)
            printDebug("LDAP cnx: "+StringUtility.printMap(env,true));
        LdapContext ctx = new InitialLdapContext(env, null);
        if (debug) {
            printDebug("connected with env="+StringUtility.printMap(env));
        }
        // Callers that keep the connection store the returned context themselves.
        return ctx;
    }


    /**
     * check connection to the LDAP server (root entry attributes)
     */
    @MethodReturnName(value="result")
    public DomMappedRecord check() throws FaultException {
        // Reads the attributes of the empty name, the server's root entry, into an "ldif" record
        // with one data element per value, and logs java-connection-granted on success. It always
        // opens and closes its own connection, and throws a "check" FaultException on any failure,
        // whatever ignoreError says.
        init();
        DirContext ctx = null;
        try {
            DomMappedRecord rec = DelegateRec.createMappedRecord();
            rec.setRecordName("ldif");
            rec.setMetaData(new DomMetaDataImpl());
            rec.getMetaData().setParser("zenvizo.record.LdifCodec");
            rec.getMetaData().setAssembler("zenvizo.record.LdifCodec");
            ctx = connect();
            Attributes answer = ctx.getAttributes("",null);
            NamingEnumeration ae = answer.getAll();
            while (ae.hasMore()) {
                NamingEnumeration en;
                Object o;
                Attribute attr = (Attribute) ae.next();
                en = attr.getAll();
                while (en.hasMore()) {
                    o = en.next();
                    if (o == null) {
                        continue;
                    }

                    if (o instanceof byte[])
                        o = new String((byte[])o);
                    DomData el = rec.addData(attr.getID());
                    if (binaryAttributes.get(attr.getID()) != null) {
                            o = Base64Coder.encode(o.toString());
                            el.setAttribute("encoding","base64");
                    }
                    el.setValue(o.toString());
                    // The record is named after the last objectClass value read.
                    if ("objectClass".equalsIgnoreCase(attr.getID()))
                        rec.setRecordName(o.toString());
                }
            }
            log("java-connection-granted");
            return rec;
        } catch (Throwable e) {
            String err = StringUtility.humanReadable(e.toString(), true);
            printDebug("ERROR CHECK : " + err);
            FaultException fex = new FaultException("check",processSeqNumber,err);
            fex.initCause(e);
            throw (fex);
        } finally {
            try {
                if (ctx != null)
                    ctx.close();
            } catch (Exception ignore) {}
        }
    }

    // Returns the password as UTF-16LE bytes, wrapped in double quotes unless it already starts or
    // ends with one. Example: abc becomes "abc", five characters and so ten bytes. A value that
    // only begins with a quote is left unwrapped.
    private byte[] createUnicodePassword(String password)
            throws UnsupportedEncodingException {
        String str = password;
        // Make sure password is enclosed in quotes
        if (!str.startsWith("\"") && !str.endsWith("\"")) {
            str = "\""+password+"\"";
        }
        return str.getBytes("UTF-16LE");
    }


    // Rebuilds params from scratch. When DeployedResources has an "ldap" resource named by
    // urlResource, its URL gives protocol, host, port (only when set) and base DN. The resource
    // also gives user, password and the optional timeout, referrals and derefAliases config
    // properties, each read on its own so a missing one skips only itself. Otherwise every
    // connection field of this bean is copied. A malformed resource URL is logged and leaves
    // params partly filled.
    private void readParams() {
        params = new LdapParam();
        UrlResource resource = (UrlResource)
                                   DeployedResources.getResource("ldap", urlResource);
        if (resource != null) {
            try {
                URLParser url = new URLParser(resource.getUrl());
                params.setProtocol(url.getProtocol());
                params.setHost(url.getHost());
                if (url.getPort() != -1)
                    params.setPort(url.getPort());
                // The path part of the URL becomes the base DN.
                params.setBaseDN(url.getFile());
                params.setUser(resource.getUser());
                params.setPassword(resource.getPassword());
                Integer timeout;
                try {
                    timeout =
                            (Integer) ConfigProperty.getValue("timeout",
                                    resource.
                                    getConfigProperty());
                    params.setConnectionTimeout(timeout.intValue());
                } catch (Exception ignore) {
                }

                String referrals;
                try {
                    referrals =
                            (String) ConfigProperty.getValue("referrals",
                                    resource.
                                    getConfigProperty());
                    params.setReferrals(referrals);
                } catch (Exception ignore) {
                }

                String derefAliases;
                try {
                    derefAliases =
                            (String) ConfigProperty.getValue("derefAliases",
                                    resource.
                                    getConfigProperty());
                    params.setDerefAliases(derefAliases);
                } catch (Exception ignore) {
                }

                printDebug("parameters read from UrlResource " + resource.getJndiName());
            } catch (MalformedURLException xx) {
                printDebug("ERROR in UrlResource [" + resource.getUrl() + "]", xx);
            }
        } else {
            params.setUrl(this.url);
            params.setProtocol(protocol);
            params.setSocketFactory(socketFactory);
            params.setHost(host);
            params.setPort(port);
            params.setConnectionTimeout(connectionTimeout);
            params.setReadTimeout(readTimeout);
            params.setUser(user);
            params.setPassword(password);
            params.setBaseDN(baseDN);
            params.setReferrals(referrals);
            params.setDerefAliases(derefAliases);
            params.setOptions(options);
        }
    }

    // Runs the AbstractPort initialisation, then rebuilds params when none exist yet or when
    // running outside a process. Inside a process, params are built once, so setter changes made
    // after the first operation do not reach the connection. Outside one, every operation picks up
    // the current fields.
    @Override
    protected void init() {
        super.init();
        if (params == null || !inProcess) {
            readParams();
        }
    }

    private void log(String msg) {
        if (!inProcess)
            return;
        if (!StringUtility.isEmpty(url)) {
            log(params.protocol,url,msg);
        } else {
            log(params.protocol,params.protocol+"://"+params.host+":"+params.port,msg);
        }
    }

    // The base DN used to complete relative names; it may be null when none is configured.
    protected String getParameterBaseDn() {
        return params.baseDN;
    }

    /**
     * Escapes a value for use inside an LDAP search filter (RFC 4515).
     */
    private static String escapeFilterValue(String value) {
        // Example: a*(b) becomes a\2a\28b\29. Null gives null, and other characters are copied
        // unchanged.
        if (value == null)
            return null;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '\\':
                    sb.append("\\5c");
                    break;
                case '*':
                    sb.append("\\2a");
                    break;
                case '(':
                    sb.append("\\28");
                    break;
                case ')':
                    sb.append("\\29");
                    break;
                case '\0':
                    sb.append("\\00");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }

    // Authenticates a user in two steps. A search with the configured bind identity finds the DN
    // of the entry whose qualifyingAttribute equals login, and a bind as that DN with password
    // proves the password. A second search then returns the entry's attributes as Properties, with
    // repeated names as an ArrayList. Any failure is thrown as a RuntimeException starting
    // "authentication error". Afterwards, user and password hold the found DN and the given
    // password.
    public Properties login(String login, String password, String qualifyingAttribute) {
        Properties p = null;
        LdapContext ctx = null;
        DomIndexedRecord dir;
        // The login is escaped so that *, (, ), \ and NUL in it are matched literally; the
        // attribute name is inserted as given.
        String loginFilter = "("+qualifyingAttribute+"="+escapeFilterValue(login)+")";
        try {
            // Requesting "dn" only makes each result carry just its DN.
            DomMappedRecord rec = search("",loginFilter,"dn");
            if (rec == null) {
                throw new RuntimeException("authentication error : user not found");
            }
            // Cleared so the user bind does not start from a context kept by an earlier call.
            ldapContext = null;
            // When several entries match, the first one is used.
            DomElement de[] = (DomElement[]) rec.get("LDIF");
            DomMappedRecord ldif = (DomMappedRecord) de[0];
            if (ldif == null) {
                throw new RuntimeException("authentication error : user not found");
            }
            String dn = (String)ldif.getFirstValue("dn");
            if (dn == null) {
                throw new RuntimeException("authentication error : DN not found");
            }
            // An empty password is refused before any bind is attempted.
            if (StringUtility.isEmpty(password)) {
                throw new RuntimeException("authentication error : password is empty");
            }
            // The bean now carries the user's identity, so operations that later rebuild params
            // from the fields connect as this user.
            setUser(dn);
            setPassword(password);
            // Opening the context performs the bind, so a wrong password surfaces here as a
            // NamingException and is reported through the handler below.
            ctx = connect(dn,password);
            // Stored so that the second search reuses the user's context when keepConnection is
            // set.
            ldapContext = ctx;
            // An empty attribute list returns every attribute this connection may read.
            rec = search("",loginFilter,"");
            de = (DomElement[]) rec.get("LDIF");
            ldif = (DomMappedRecord) de[0];
            dir = DelegateRec.createIndexedRecord(ldif);
            p = Utility.createProperties();
            for (int i = 0;i < dir.size();i++) {
                DomData dd = (DomData) dir.get(i);
                String name = dd.getName();
                String value = (String) dd.getValue();
                Object obj = p.get(name);
                if (obj == null) {
                    p.put(name,value);
                } else if (obj instanceof List) {
                    ((List) obj).add(value);
                } else if (obj instanceof String) {
                    ArrayList<String> l = new ArrayList<String>();
                    l.add((String) obj);
                    l.add(value);
                    p.put(name,l);
                }
            }

        } catch (RuntimeException x) {
            throw x;
        } catch (Throwable x) {
            // The message of the deepest cause goes into the reported text, with the original
            // throwable as cause.
            Throwable e = x;
            while (e.getCause() != null)
                e = e.getCause();
            throw new RuntimeException("authentication error : "+e.getMessage(),x);
        } finally {
            // The user's context is dropped from the field and closed, so it never outlives the
            // call.
            ldapContext = null;
            try {
                if (ctx != null)
                    ctx.close();
            } catch (Exception ignore) {}
        }
        return p;
    }

    public Throwable getSearchError() {
        return searchError;
    }

    // Prints the command-line syntax and a sample -params file to standard error.
    private static void usage() {
        System.err.println("usage: <-url URL><-h host>[-port port]<-b baseContext><-u principal><-p credential>");
        System.err.println("       <-o cmd | attr | search | add | delete | delsearch>");
        System.err.println("       [-dn DN][-f ldif_file][-filter ldap_filter][-p1 params1][-p2 params2][-ie (ignore error)]");
        System.err.println("supported cmd are : cnx | attr | search | add (ldif) | modify (ldif) | setAttribute (p1,p2,p3) | delete (dn) | delsearch");
        System.err.println("       [-params prop_file] like :");
        System.err.println();
        System.err.println("# connection parameters");
        System.err.println("host=");
        System.err.println("port=");
        System.err.println("user=");
        System.err.println("password=");
        System.err.println("baseDN=");
        System.err.println("referrals=follow");
        System.err.println("derefAliases=always");
        System.err.println("connectionTimeout=10000");
        System.err.println("readTimeout=10000");
        System.err.println("options=");
        System.err.println("debug=true");
        System.err.println("verbose=true");
        System.err.println("scope=2");
        System.err.println("# usage parameters");
        System.err.println("cmd=");
        System.err.println("filter=");
        System.err.println("attributes=");
        System.err.println("dn=");
        System.err.println("ldif=");
        System.err.println("properties=");
        System.err.println("par1=");
        System.err.println("par2=");
        System.err.println("par3=");
        System.err.println();
    }

    // Command-line driver. It builds a standalone client and applies the options in order, so a
    // -params file sets bean properties and later options override it. It then runs the single
    // command named by -o. The client is marked out of process, so every operation re-reads params
    // from the fields.
    @MethodInvisible(value="true")
    public static void main(String[] args) throws Throwable {
        LdapClient conn = new LdapClient();
        conn.setInProcess(false);
        conn.debugWriter = new PrintWriter(System.err,true);
        conn.initialized = true;
        boolean xmlOutput = false;
        boolean processEmpty = false;
        boolean testOnly = false;
        String objectClass = null;
        for (int i = 0;i < args.length;i++) {
            if ("-params".equals(args[i]) && i < args.length-1) {
                i++;
                conn.propertiesParam = args[i];
                BeanProperties.setProperties(conn.propertiesParam,conn,false);
            } else if ("-h".equals(args[i]) && i < args.length-1) {
                i++;
                conn.setHost(args[i]);
            } else if ("-url".equals(args[i]) && i < args.length-1) {
                i++;
                conn.setUrl(args[i]);
            } else if ("-port".equals(args[i]) && i < args.length-1) {
                i++;
                conn.setPort(Integer.parseInt(args[i]));
            } else if ("-proto".equals(args[i]) && i < args.length -1) {
                i++;
                conn.setProtocol(args[i]);
            } else if ("-options".equals(args[i]) && i < args.length-1) {
                i++;
                conn.setOptions(args[i]);
            } else if ("-u".equals(args[i]) && i < args.length-1) {
                i++;
                conn.setUser(args[i]);
            } else if ("-p".equals(args[i]) && i < args.length-1) {
                i++;
                conn.setPassword(args[i]);
            } else if ("-b".equals(args[i]) && i < args.length-1) {
                i++;
                conn.setBaseDN(args[i]);
            } else if ("-o".equals(args[i]) && i < args.length-1) {
                i++;
                conn.cmd = args[i];
            } else if ("-f".equals(args[i]) && i < args.length-1) {
                i++;
                conn.ldif = args[i];
            } else if ("-dn".equals(args[i]) && i < args.length-1) {
                i++;
                conn.dn = args[i];
            } else if ("-filter".equals(args[i]) && i < args.length-1) {
                i++;
                conn.filter = args[i];
            } else if ("-attr".equals(args[i]) && i < args.length-1) {
                i++;
                conn.attributes = args[i];
            } else if ("-prop".equals(args[i]) && i < args.length-1) {
                i++;
                conn.properties = args[i];
            } else if ("-p1".equals(args[i]) && i < args.length-1) {
                i++;
                conn.par1 = args[i];
            } else if ("-p2".equals(args[i]) && i < args.length-1) {
                i++;
                conn.par2 = args[i];
            } else if ("-p3".equals(args[i]) && i < args.length-1) {
                i++;
                conn.par3 = args[i];
            } else if ("-p4".equals(args[i]) && i < args.length-1) {
                i++;
                conn.par4 = args[i];
            } else if ("-j".equals(args[i]) && i < args.length-1) {
                i++;
                conn.joker = args[i];
            } else if ("-scope".equals(args[i]) && i < args.length-1) {
                i++;
                conn.scope = Integer.parseInt(args[i]);
            } else if ("-referrals".equals(args[i]) && i < args.length-1) {
                i++;
                conn.referrals = args[i];
            } else if ("-derefAliases".equals(args[i]) && i < args.length-1) {
                i++;
                conn.derefAliases = args[i];
            } else if ("-debug".equals(args[i])) {
                conn.debug = true;
            } else if ("-verbose".equals(args[i])) {
                conn.verbose = true;
            } else if ("-quiet".equals(args[i])) {
                // -quiet clears debug and verbose; it does not set the quiet field used by add.
                conn.debug = false;
                conn.verbose = false;
            } else if ("-xml".equals(args[i])) {
                xmlOutput = true;
            } else if ("-empty".equals(args[i])) {
                processEmpty = true;
            } else if ("-to".equals(args[i])) {
                testOnly = true;
            } else if ("-oc".equals(args[i]) && i < args.length-1) {
                i++;
                objectClass = args[i];
            } else if ("-page".equals(args[i]) && i < args.length-1) {
                i++;
                conn.setPageSize(Integer.parseInt(args[i]));
            } else if ("-nosize".equals(args[i])) {
                conn.setIgnoreSizeLimitExceededException(true);
            } else if ("-ie".equals(args[i])) {
                conn.setIgnoreError(true);
            } else if ("-?".equals(args[i])) {
                usage();
                return;
            }
        }
        if ("cnx".equals(conn.cmd)) {
            try {
                conn.connect();
                System.out.println("connected...");
            } catch (AuthenticationException xx) {
                System.err.println("AUTH ERROR : "+xx.getMessage());
            } catch (Throwable e) {
                System.err.println("ERROR : "+e.toString());
                if (conn.verbose)
                    e.printStackTrace();
            }
        } else if ("attr".equals(conn.cmd)) {
            try {
                DomMappedRecord rec = conn.check();
                String xml = (String)rec.assemble();
                System.out.print(xml);
            } catch (Throwable e) {
                System.err.println("ERROR : "+e.toString());
            }
        } else if ("search".equals(conn.cmd)) {
            try {
                String filter = conn.filter;
                // A joker value replaces {0} in the filter: filter (uid={0}) with -j bob searches
                // (uid=bob).
                if (!StringUtility.isEmpty(filter) && !StringUtility.isEmpty(conn.joker))
                    filter = StringUtility.replace(filter,"{0}",conn.joker);
                DomMappedRecord rec = conn.search(conn.dn, filter, conn.attributes, conn.scope, objectClass, xmlOutput);
                if (rec != null) {
                    conn.ldif = (String)rec.assemble();
                    System.out.print(conn.ldif);
                } else
                    System.out.println("not found...");
            } catch (Throwable e) {
                System.err.println("ERROR : "+e.toString());
                e.printStackTrace();
            }
        } else if ("count".equals(conn.cmd)) {
            try {
                long t = System.currentTimeMillis();
                String filter = conn.filter;
                if (!StringUtility.isEmpty(filter) && !StringUtility.isEmpty(conn.joker))
                    filter = StringUtility.replace(filter,"{0}",conn.joker);
                int nbrec = conn.count(conn.dn, filter, conn.scope);
                System.out.println("found "+nbrec+" records in "+(System.currentTimeMillis()-t)+" ms.");
            } catch (Throwable e) {
                System.err.println("ERROR : "+e.toString());
                e.printStackTrace();
            }
        } else if ("addentry".equals(conn.cmd)) {
            // addentry parses the whole LDIF file into one record and adds it with add, so each
            // entry in the file is one child record.
            DomMappedRecord record = DelegateRec.createMappedRecord();
            DomMetaDataImpl md = new DomMetaDataImpl();
            md.setParser("zenvizo.record.LdifCodec");
            md.setAssembler("zenvizo.record.LdifCodec");
            record.setMetaData(md);
            record.parse(new String(FileContent.getContent(conn.ldif)));
            if (objectClass != null) {
                record.setRecordName(objectClass);
            } else {
                record.setRecordName("inetOrgPerson");
            }
            conn.add(record);
            System.out.println("added...");
        } else if ("add".equals(conn.cmd)) {
            // add streams the LDIF file with LdifParser and adds each record on one shared
            // connection. A failed record is counted and reported but does not stop the run.
            LdapContext ctx = conn.connect();
            LdifParser parser = new LdifParser(new File(conn.ldif));
            if (objectClass != null)
                parser.setRecordName(objectClass);
            else
                parser.setRecordName("inetOrgPerson");
            int total = 0;
            int added = 0;
            DomMappedRecord record;
            while ((record = parser.nextRecord()) != null) {
                total++;
                try {
                    conn.add(record, ctx);
                    if (!conn.isQuiet())
                        System.out.println("add record "+total);
                    added++;
                } catch (Exception e) {
                    if (!conn.isQuiet())
                        System.out.println("error adding record "+total+" : "+e.toString());
                }
            }
            System.out.println(added+"/"+total+" records added");
            ctx.close();
        } else if ("addall".equals(conn.cmd)) {
            try {
                // addall builds the record from an LDIF file when -f is given, else from a
                // properties file when -prop is given, else from par1.
                DomMappedRecord record = DelegateRec.createMappedRecord();
                if (conn.ldif != null) {
                    DomMetaDataImpl md = new DomMetaDataImpl();
                    md.setParser("zenvizo.record.LdifCodec");
                    md.setAssembler("zenvizo.record.LdifCodec");
                    record.setMetaData(md);
                    record.parse(new String(FileContent.getContent(conn.ldif)));
                    if (objectClass != null) {
                        record.setRecordName(objectClass);
                    } else {
                        record.setRecordName("inetOrgPerson");
                    }
                    System.err.println("rec="+record);
                } else {
                    String n = "user";
                    if (objectClass != null)
                        n = objectClass;
                    DomMappedRecord rec = (DomMappedRecord) record.addRecord(n);
                    if (conn.properties != null) {
                        Properties p = new Properties();
                        p.load(new FileInputStream(conn.properties));
                        Enumeration en = p.propertyNames();
                        while (en.hasMoreElements()) {
                            String name = (String) en.nextElement();
                            String value = p.getProperty(name);
                            // memberOf and proxyAddresses values containing '*' are split on it
                            // into several values, so a*b gives two elements.
                            if ("memberOf".equals(name) || "proxyAddresses".equals(name)) {
                                if (value.indexOf('*') != -1) {
                                    String[] values = StringUtility.toArray(value,"*");
                                    rec.put(name,values);
                                    continue;
                                }
                            }
                            DomData el = rec.addData(name);
                            el.setValue(value);
                        }
                        System.out.println("rec="+record);
                    } else {
                        // The first two tokens of par1 are used as given name and surname, and the
                        // test entry's DN is cn=<par1> under -dn.
                        StringParser sp = new StringParser(conn.par1);
                        String prenom = sp.nextToken();
                        String nom = sp.nextToken();
                        String mail = prenom+"."+nom+"@corp.example";
                        String uid = prenom+"01";
                        String initials = ""+prenom.charAt(0)+nom.charAt(0);
                        DomData el = rec.addData("objectclass");
                        el.setValue("User");
                        el = rec.addData("dn");
                        el.setValue("cn="+conn.par1+","+conn.dn);
                        el = rec.addData("sn");
                        el.setValue(nom);
                        el = rec.addData("givenName");
                        el.setValue(prenom);
                        el = rec.addData("mail");
                        el.setValue(mail);
                        el = rec.addData("sAMAccountName");
                        el.setValue(uid);
                        el = rec.addData("initials");
                        el.setValue(initials);
                        el = rec.addData("description");
                        el.setValue("Zenvizo created user");
                    }
                }
                conn.add(record);
                System.out.println("added...");
            } catch (Throwable e) {
                System.err.println("ERROR : "+e.toString());
            }
        } else if ("modify".equals(conn.cmd)) {
            try {
                DomMappedRecord record = DelegateRec.createMappedRecord();
                // -empty sets process-empty-values, so empty values remove attributes during
                // modify.
                if (processEmpty) {
                    if (record.getMetaData() == null)
                        record.createMetaData();
                    record.getMetaData().putProperty("process-empty-values","true");
                }
                if (conn.ldif != null) {
                    DomMetaDataImpl md = new DomMetaDataImpl();
                    md.setParser("zenvizo.record.LdifCodec");
                    md.setAssembler("zenvizo.record.LdifCodec");
                    if (processEmpty)
                        md.putProperty("process-empty-values","true");
                    record.setMetaData(md);
                    record.parse(new String(FileContent.getContent(conn.ldif)));
                    if (objectClass != null) {
                        record.setRecordName(objectClass);
                    } else {
                        record.setRecordName("inetOrgPerson");
                    }
                    System.err.println("rec="+record);
                } else {
                    DomMappedRecord rec = (DomMappedRecord) record.addRecord("user");
                    if (conn.properties != null) {
                        Properties p = new Properties();
                        p.load(new FileInputStream(conn.properties));
                        Enumeration en = p.propertyNames();
                        while (en.hasMoreElements()) {
                            String name = (String) en.nextElement();
                            String value = p.getProperty(name);
                            if ("memberOf".equals(name) || "proxyAddresses".equals(name)) {
                                if (value.indexOf('*') != -1) {
                                    String[] values = StringUtility.toArray(value,"*");
                                    rec.put(name,values);
                                    continue;
                                }
                            }
                            DomData el = rec.addData(name);
                            el.setValue(value);
                        }
                    } else {
                        StringParser sp = new StringParser(conn.par1);
                        String prenom = sp.nextToken();
                        String nom = sp.nextToken();
                        String mail = prenom+"."+nom+"@firm.example";
                        String uid = prenom+"02";
                        String initials = ""+prenom.toUpperCase().charAt(0)+nom.toUpperCase().charAt(0);
                        DomData el = rec.addData("objectclass");
                        el.setValue("User");
                        el = rec.addData("dn");
                        el.setValue("cn="+conn.par1+","+conn.dn);
                        el = rec.addData("sn");
                        el.setValue(nom);
                        el = rec.addData("givenName");
                        el.setValue(prenom);
                        el = rec.addData("mail");
                        el.setValue(mail);
                        el = rec.addData("sAMAccountName");
                        el.setValue(uid);
                        el = rec.addData("initials");
                        el.setValue(initials);
                        el = rec.addData("description");
                        el.setValue("Zenvizo created modified");
                    }
                }
                conn.modify(record);
                System.out.println("modified...");
            } catch (Throwable e) {
                System.err.println("ERROR : "+e.toString());
            }
        } else if ("setAttribute".equals(conn.cmd)) {
            // par1 to par4 are the attribute name, value, mode and old value.
            conn.setAttribute(conn.dn, conn.par1, conn.par2, conn.par3, conn.par4);
            System.out.println("modified...");
        } else if ("setBinaryAttribute".equals(conn.cmd)) {
            // par2 names a file whose bytes become the value.
            byte[] buff = FileContent.getContent(conn.par2);
            conn.setBinaryAttribute(conn.dn, conn.par1, buff, conn.par3, conn.par4);
            System.out.println("modified...");
        } else if ("delete".equals(conn.cmd)) {
            // delete uses the LDIF file's entries when -f is given, else the single -dn.
            try {
                if (conn.ldif != null) {
                    DomMappedRecord record = DelegateRec.createMappedRecord();
                    DomMetaDataImpl md = new DomMetaDataImpl();
                    md.setParser("zenvizo.record.LdifCodec");
                    md.setAssembler("zenvizo.record.LdifCodec");
                    if (processEmpty)
                        md.putProperty("process-empty-values","true");
                    record.setMetaData(md);
                    record.parse(new String(FileContent.getContent(conn.ldif)));
                    if (objectClass != null) {
                        record.setRecordName(objectClass);
                    } else {
                        record.setRecordName("inetOrgPerson");
                    }
                    conn.delete(record);
                    System.out.println("deleted...");
                } else {
                    conn.delete(conn.dn);
                    System.out.println("deleted...");
                }
            } catch (Throwable e) {
                System.err.println("ERROR : "+e.toString());
            }
        } else if ("delsearch".equals(conn.cmd)) {
            try {
                String filter = conn.filter;
                if (!StringUtility.isEmpty(filter) && !StringUtility.isEmpty(conn.joker))
                    filter = StringUtility.replace(filter,"{0}",conn.joker);
                // -to runs the search without unbinding anything.
                conn.delete(conn.dn,filter,conn.scope,testOnly);
            } catch (Throwable e) {
                System.err.println("ERROR : "+e.toString());
                e.printStackTrace();
            }
        } else if ("setattrsearch".equals(conn.cmd)) {
            String filter = conn.filter;
            if (!StringUtility.isEmpty(filter) && !StringUtility.isEmpty(conn.joker))
                filter = StringUtility.replace(filter,"{0}",conn.joker);
            // setattrsearch sets attribute par1 to par2 with mode par3 on every entry the search
            // finds.
            conn.setAttribute(conn.dn,filter,conn.scope,conn.par1,conn.par2,conn.par3,null);
            System.out.println("modified...");
        } else if ("schema".equals(conn.cmd)) {
            // schema opens the schema tree of the root, optionally descends to par1, and lists the
            // names under par2, which is empty by default.
            DirContext schema = conn.connect().getSchema("");
            if (conn.par1 != null)
                schema = (DirContext) schema.lookup(conn.par1);
            String search = "";
            if (conn.par2 != null)
                search = conn.par2;

            NamingEnumeration ne = schema.list(search);
            while (ne.hasMore()) {
                Object next = ne.next();
                if (next instanceof SearchResult) {
                    SearchResult sr = (SearchResult) next;
                    System.out.println("=> SR="+sr.getNameInNamespace());
                    Attributes answer = sr.getAttributes();
                    NamingEnumeration ae = answer.getAll();
                    while (ae.hasMore()) {
                        NamingEnumeration en;
                        Object o;
                        Attribute attr = (Attribute) ae.next();
                        System.out.print("\tattribute: "+attr.getID());
                        en = attr.getAll();
                        while (en.hasMore()) {
                            o = en.next();
                            if (o instanceof byte[])
                                o = new String((byte[])o);
                            System.out.print(" value="+o);
                        }
                        System.out.println();
                    }
                } else if (next instanceof NameClassPair) {
                    NameClassPair ncp = (NameClassPair) next;
                    String nis = "";
                    try {
                        nis = " "+ncp.getNameInNamespace();
                    } catch (Exception ignore) {}
                    System.out.println("=> NameClassPair: "+ncp.getName()+" = "+ncp.getClassName()+nis);
                } else {
                    System.out.println("=> next="+next.getClass().getName());
                }
            }
            try {
                ne.close();
            } catch (Exception ignore) {}
        } else if ("login".equals(conn.cmd)) {
            // par1, par2 and par3 are the login, password and qualifying attribute.
            System.out.print(StringUtility.printProperties(conn.login(conn.par1,conn.par2,conn.par3)));
        } else {
            System.err.println(conn.cmd+": unsupported command...");
            usage();
        }
    }

    @Override
    protected String getPortSignature() {
        return "LDAP";
    }

    @Override
    public String toString() {
        // Shows url, plus user, masked password and base DN when set; the password goes through
        // hidePassword.
        StringBuilder sb = new StringBuilder();
        sb.append("url=").append(url);
        if (!StringUtility.isEmpty(user))
            sb.append(" user=").append(user);
        if (!StringUtility.isEmpty(password))
            sb.append(" password=").append(StringUtility.hidePassword(password));
        if (!StringUtility.isEmpty(baseDN))
            sb.append(" baseDN=").append(baseDN);
        return sb.toString();
    }

    // Puts the properties into a child record; see the three-argument form.
    public static DomMappedRecord properties2Record(Properties p, String objectclass) {
        return properties2Record(p,objectclass,true);
    }

    // Builds an LdifCodec record from Properties for the add and modify methods.
    // process-empty-values is on, so an empty property removes the attribute when the record goes
    // through modify. With createRec, the data go into a child record named after objectclass, or
    // after the objectClass property when the argument is empty; otherwise they sit at the top
    // level. A List value becomes one element per item.
    public static DomMappedRecord properties2Record(Properties p, String objectclass, boolean createRec) {
        DomMappedRecord rec = DelegateRec.createMappedRecord();
        if (rec.getMetaData() == null)
            rec.createMetaData();
        rec.getMetaData().putProperty("process-empty-values","true");
        rec.getMetaData().setParser("zenvizo.record.LdifCodec");
        rec.getMetaData().setAssembler("zenvizo.record.LdifCodec");
        rec.getMetaData().putProperty("line-separator","system");
        DomMappedRecord r;
        if (createRec) {
            if (StringUtility.isEmpty(objectclass) && !StringUtility.isEmpty(p.getProperty("objectClass")))
                    objectclass = p.getProperty("objectClass");
            r = (DomMappedRecord) rec.addRecord(objectclass);
        } else {
            r = rec;
        }
        // The objectclass element comes first, ahead of the copied properties.
        if (!StringUtility.isEmpty(objectclass)) {
            DomData dd = r.addData("objectclass");
            dd.setValue(objectclass);
        }
        Enumeration en = p.propertyNames();
        while (en.hasMoreElements()) {
            String name = (String) en.nextElement();
            Object value = p.get(name);
            if (value instanceof List) {
                for (int i = 0;i < ((List) value).size();i++) {
                    DomData dd = r.addData(name);
                    dd.setValue(((List) value).get(i));
                }
            } else {
                DomData dd = r.addData(name);
                dd.setValue(value);
            }
        }
        return rec;
    }
}
