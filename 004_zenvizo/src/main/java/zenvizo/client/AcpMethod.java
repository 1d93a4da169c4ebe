/*
 * Base of the client stubs: it turns a method name plus parameter types and arguments into a
 * remote call through a CCI connection to the ACP server. The first execute call builds the
 * connection from the URL and from the credentials held by TxContext, and later calls reuse it.
 * The target name and signature are encoded as "target.method(type,...)", and calls that take
 * parameters first request a record to fill with the arguments. The result record is unwrapped to
 * a single value, null or the whole record. On a resource failure the connection is dropped, so
 * the next call reconnects.
 */
package zenvizo.client;

import java.io.Serializable;
import java.rmi.UnmarshalException;

import javax.resource.ResourceException;
import javax.resource.cci.ConnectionFactory;
import javax.resource.cci.Interaction;
import javax.resource.spi.CommException;

import zenvizo.connector.AcpConnection;
import zenvizo.connector.AcpDelegate;
import zenvizo.connector.AcpIndexedRecord;
import zenvizo.connector.AcpManagedConnectionFactory;
import zenvizo.connector.AcpMetaData;
import zenvizo.connector.AcpRecordFactory;
import zenvizo.connector.cci.AcpInteractionSpec;
import zenvizo.transaction.TxContext;
import zenvizo.util.URLParser;

/**
 * This class is the base class of client side remote object implementations. It
 * provides support for method invocation and other remote operations.
 */
public class AcpMethod implements Serializable {
    static final long serialVersionUID = -5723644904514406410L;

    /**
     * Record factory, connection and interaction are transient: after deserialization they are
     * null, and the next execute rebuilds them.
     */
    protected transient AcpRecordFactory rfact;
    protected transient AcpConnection connection;
    protected transient Interaction interact;
    /**
     * Remote object identity; when it is null, execute takes the target from the URL instead. A
     * non-stateless-session call may replace it with the session id the server returns.
     */
    protected String objectHandle;

    protected boolean session;
    protected boolean stateless;

    /**
     * Execution timeout passed to the interaction spec; 0 or less leaves the spec default.
     */
    int timeout = 0;

    /**
     * Execute an operation. Construct a function call from the given
     * information, and invoke it on the remote component.
     * 
     * @param url
     *            The URL of the component to operate on. If a handle is
     *            present, the target is taken from the handle instead.
     * @param met
     *            The method to invoke.
     * @param params
     *            The parameter types.
     * @param args
     *            The parameters to the call.
     * @return A function return object, if any.
     */
    public Object execute(String url, 
                          String met, 
                          Class[] params,
                          Object[] args) throws Exception {
        try {
            URLParser up = new URLParser(url);
            // Any protocol other than "acp" goes down the HTTP path, which keeps the whole URL as
            // the connection URL and takes the service name from the anchor.
            boolean http = !"acp".equals(up.getProtocol());

            // Opens a connection only when none is held, either on the first call or after a
            // failure or remove cleared it.
            if (connection == null) {
                try {
                    // Sets the standalone flag only when it is unset, so an explicit setting wins;
                    // a SecurityException here is ignored.
                    if (System
                            .getProperty("zenvizo.connector.standalone") == null) {
                        System.setProperty("zenvizo.connector.standalone",
                                "true");
                    }
                } catch (Exception e) {
                }

                AcpManagedConnectionFactory fact = new AcpManagedConnectionFactory();
                fact.putSpecificProperty("persistence", 
                                         new Integer(0));

                if (!http) {
                    fact.setConnectionURL(up.getAccessPoint());
                } else {
                    fact.setConnectionURL(url);
                }

                String auth = TxContext.getUser();
                if (auth != null) {
                    fact.setUserName(auth);
                }

                auth = TxContext.getPassword();
                if (auth != null) {
                    fact.setPassword(auth);
                }

                ConnectionFactory cxf = (ConnectionFactory) fact
                        .createConnectionFactory();
                connection = (AcpConnection) cxf.getConnection();
                rfact = (AcpRecordFactory) cxf.getRecordFactory();
                interact = connection.createInteraction();
            }

            AcpInteractionSpec spec = new AcpInteractionSpec();
            if (timeout > 0) {
                spec.setExecutionTimeout(timeout);
            }

            AcpIndexedRecord war = null;
            StringBuffer service = null;

            if (objectHandle == null) {
                if (!http) {
                    service = new StringBuffer(up.getFile());
                } else {
                    service = new StringBuffer(up.getAnchor());
                }
            } else {
                URLParser ohp = new URLParser(objectHandle);
                service = new StringBuffer(ohp.getTarget());
            }

            // Builds the function name, for example "Account.deposit(int,java.lang.String[])" for
            // target "Account", method "deposit" and parameters int and String[].
            service.append('.').append(met).append('(');

            // With parameters, the server is first asked for an empty "describe-record" record.
            // args must then be non-null and are added in order, and the record metadata is filled
            // from the parameter classes.
            if (params != null && params.length > 0) {
                for (int i = 0; i < params.length; i++) {
                    if (i != 0)
                        service.append(',');
                    service.append(getType(params[i].getName()));
                }

                service.append(')');

                spec.setInteractionVerb(AcpInteractionSpec.SYNC_RECEIVE);
                spec.setFunctionName("describe-record");
                war = (AcpIndexedRecord) rfact.createIndexedRecord("data");
                war = (AcpIndexedRecord) interact.execute(spec, war);

                for (int i = 0; i < args.length; i++) {
                    war.add(args[i]);
                }

                spec.setInteractionVerb(AcpInteractionSpec.SYNC_SEND_RECEIVE);

                AcpMetaData amd = war.getMetaData();

                if (amd == null)
                    amd = new AcpMetaData();
                AcpDelegate.fill(amd, params);
                war.setMetaData(amd);
            } else {
                // A call with no parameters sends no record and only receives the reply.
                service.append(')');
                spec.setInteractionVerb(AcpInteractionSpec.SYNC_RECEIVE);
            }

            spec.setFunctionName(service.toString());

            AcpIndexedRecord rar = (AcpIndexedRecord) interact.execute(spec,
                    war);
            if (rar == null)
                return null;

            // Every call except one to a stateless session bean adopts the session id from the
            // reply, so later calls address the same server-side instance.
            if (!stateless || !session) {
                String sessionId = rar.getSessionId();
                if (sessionId != null) {
                    objectHandle = sessionId;
                }
            }
            // Next action 2 means the server sends one more record, which must have the type
            // "end"; any other type raises UnmarshalException with that type as its message.
            if (rar.getNextAction() == 2) {
                spec.setInteractionVerb(AcpInteractionSpec.SYNC_RECEIVE);
                AcpIndexedRecord end = (AcpIndexedRecord) interact
                        .execute(spec, null);
                if (!("end".equals(end.getRecordType()))) {
                    throw new UnmarshalException(end.getRecordType());
                }
            }

            // A single value is returned unwrapped, an empty record gives null, and several values
            // return the record itself.
            if (rar.size() == 1) {
                return rar.get(0);
            } else if (rar.size() <= 1) {
                return null;
            } else {
                return rar;
            }
        } catch (ResourceException x) {
            // The linked cause is rethrown when there is one, so callers see the underlying
            // exception rather than the wrapper.
            Exception lx = x.getLinkedException();

            // Communication failures skip the close and only drop the reference; every other
            // ResourceException closes the connection first.
            if (!(x instanceof CommException)) {
                try {
                    connection.close();
                } catch (Exception e) {
                }
            }

            connection = null;

            if (lx == null)
                lx = x;

            throw lx;
        }
    }

    /**
     * Turns a JVM class name into source form: "[I" gives "int[]", "[[D" gives "double[][]",
     * "[Ljava.lang.String;" gives "java.lang.String[]", and a non-array name is returned
     * unchanged.
     */
    String getType(String s) {
        int arr = 0;
        int pos;

        while ((pos = s.indexOf('[')) >= 0) {
            s = s.substring(pos + 1);
            arr++;
        }

        if (arr == 0)
            return s;

        // An element code that does not start with L is looked up in primitiveJava; the entry at
        // the same index in primitive gives its keyword.
        if (!s.startsWith("L")) {
            for (int i = 0; i < primitiveJava.length; i++) {
                if (s.equals(primitiveJava[i])) {
                    s = primitive[i];
                    break;
                }
            }
        } else {
            s = s.substring(1);
            if (s.endsWith(";"))
                s = s.substring(0, s.length() - 1);
        }

        StringBuffer sb = new StringBuffer(s);
        for (int i = 0; i < arr; i++)
            sb.append("[]");

        return sb.toString();
    }

    /**
     * Set the execution timeout for remote requests.
     * 
     * @param to
     *            The timeout; zero or less means no timeout is set.
     */
    public void setTimeout(int to) {
        timeout = to;
    }

    /**
     * Parallel arrays: each JVM primitive code here matches the keyword at the same index in
     * primitive.
     */
    static String[] primitiveJava = { "Z", "B", "S", "I", "J", "C", "F", "D" };

    static String[] primitive = { "boolean", "byte", "short", "int", "long",
            "char", "float", "double" };
}
