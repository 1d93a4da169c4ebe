package zenvizo.process;

import com.lowagie.text.Chunk;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.List;
import com.lowagie.text.ListItem;
import com.lowagie.text.Phrase;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import zenvizo.convert.XMLJava;
import zenvizo.jms.gw.B2NoemieEndpointDefinition;
import zenvizo.jms.gw.DataQueueEndpointDefinition;
import zenvizo.jms.gw.GatewayDefinition;
import zenvizo.jms.gw.HprimNetEndpointDefinition;
import zenvizo.jms.gw.MailEndpointDefinition;
import zenvizo.jms.server.conf.JmsServer;
import zenvizo.jms.server.conf.QueueDefinition;
import zenvizo.process.bpel.Activity;
import zenvizo.process.bpel.Assign;
import zenvizo.process.bpel.Call;
import zenvizo.process.bpel.Debug;
import zenvizo.process.bpel.Empty;
import zenvizo.process.bpel.Execute;
import zenvizo.process.bpel.Fault;
import zenvizo.process.bpel.Grant;
import zenvizo.process.bpel.Invoke;
import zenvizo.process.bpel.Message;
import zenvizo.process.bpel.OnAlarm;
import zenvizo.process.bpel.OnMessage;
import zenvizo.process.bpel.Operation;
import zenvizo.process.bpel.Pick;
import zenvizo.process.bpel.Port;
import zenvizo.process.bpel.PrincipalPermission;
import zenvizo.process.bpel.Receive;
import zenvizo.process.bpel.Terminate;
import zenvizo.process.bpel.Throw;
import zenvizo.process.bpel.Timeout;
import zenvizo.process.bpel.Trace;
import zenvizo.process.bpel.Transform;
import zenvizo.process.bpel.Value;
import zenvizo.process.bpel.Wait;
import zenvizo.server.deploy.ConfigProperty;
import zenvizo.server.deploy.runtime.ZenvizoEa;
import zenvizo.server.deploy.runtime.ZenvizoServer;
import zenvizo.server.deploy.runtime.Jms;
import zenvizo.server.deploy.runtime.JmsDestination;
import zenvizo.server.deploy.runtime.Resources;
import zenvizo.sql.EjbDescr;
import zenvizo.util.ClassVersion;
import zenvizo.util.DateUtil;
import zenvizo.util.FileContent;
import zenvizo.util.StringUtility;
import zenvizo.util.URLParser;

@ClassVersion(date={"12/11/2009",
        "02/04/2010",
        "11/05/2010",
        "23/06/2010",
        "28/01/2011",
        "25/02/2011",
        "11/05/2012",
        "11/01/2013",
        "18/07/2013",
        "15/10/2013",
        "21/10/2014",
        "17/12/2014",
        "21/01/2015",
        "03/02/2015",
        "04/08/2016",
        "20/02/2019",
        "14/01/2021",
        "17/01/2022"},
        reason={"Data Queue port",
                "HprimNet port",
                "MessageReader / MessageWriter",
                "B2Noemie port",
                "major upgrade : all activities are processed",
                "add extra-doc.html at begining of document (if exists)",
                "handle null condition",
                "handle error on output port with initial=true :-/",
                "more details for queues + model inserted in pdf + new activities",
                "notification list with emails",
                "use of MyChunk, MyParagraph, MyPhrase in order to avoid NPE if null String in constructor",
                "setOutputDir()",
                "generates documentation for every linked-process",
                "bug fixed for linked-process gw",
                "handle URLParser exception + search for global URL resources",
                "add boolean generateHtml + generateRtf (default to false) + generatePdf (default true)",
                "correction : utilisation de ResourceBundle au lieu de zenvizo.ui.util.ResourceLoader",
                "add error source for processPorts()"})
public class DocGenerator
{
    // The process whose activities are described; its definitions supply the ports, operations,
    // messages and security grants looked up below.
    private zenvizo.process.bpel.Process process;
    
    // Supplies the HTTP port used to build the web service URL shown for a Receive on a "ws:"
    // port.
    ZenvizoServer jbserver;
    
    // Gateway and queue definitions are looked up here first for gateway and queue details.
    private JmsServer jeefs;
    // Fallback for gateway lookups when a gateway name is not found in jeefs; only the Receive and
    // Invoke branch falls back to it, not the Pick branch.
    private JmsServer initialJeefs;
    
    // Maps a JMS destination name to its config properties, whose "name" value is then looked up
    // in jeefs as a queue.
    private Jms jms;
    
    // Port plugin catalogue; a plugin model is matched against either its identifier or its
    // display name.
    private Resources plugins;
    
    // Only the first enterprise application, EJB jar and EJB are read to get the web service
    // location.
    private ZenvizoEa jeebopea;
    // Host part of the web service URL shown for Receive on "ws:" ports.
    private String zenvizoHost = "localhost";
    
    private XMLJava x2j = new XMLJava();
    
    // Cache of parsed generate.xml descriptors keyed by the port path, so each EJB descriptor file
    // is read and converted at most once per generator.
    private HashMap<String, EjbDescr> ejbdescr = new HashMap<>();
    
    // Plain, bold, italic and bold italic sets in three colours: normal text, commented-out or
    // Empty activities (green), and fault handling (red). getActivityDocumentation picks one whole
    // set per activity so the styles within a phrase stay consistent.
    Font font = FontFactory.getFont(FontFactory.HELVETICA,
                                    10,
                                    Font.NORMAL);
    Font bold = FontFactory.getFont(FontFactory.HELVETICA,
                                    10,
                                    Font.BOLD);
    Font italic = FontFactory.getFont(FontFactory.HELVETICA,
                                      10,
                                      Font.ITALIC);
    Font bolditalic = FontFactory.getFont(
                                          FontFactory.HELVETICA,
                                          10,
                                          Font.BOLDITALIC);
    // Monospaced font for Java code shown by Execute activities.
    Font code = FontFactory.getFont(
                                    FontFactory.COURIER,
                                    8,
                                    blue);
    
    Font fontComment = FontFactory.getFont(FontFactory.HELVETICA,
                                           10,
                                           Font.NORMAL,
                                           green);
    Font boldComment = FontFactory.getFont(FontFactory.HELVETICA,
                                           10,
                                           Font.BOLD,
                                           green);
    Font italicComment = FontFactory.getFont(FontFactory.HELVETICA,
                                             10,
                                             Font.ITALIC,
                                             green);
    Font bolditalicComment = FontFactory.getFont(
                                                 FontFactory.HELVETICA,
                                                 10,
                                                 Font.BOLDITALIC,
                                                 green);
    Font fontError = FontFactory.getFont(FontFactory.HELVETICA,
                                         10,
                                         Font.NORMAL,
                                         red);
    Font boldError = FontFactory.getFont(FontFactory.HELVETICA,
                                         10,
                                         Font.BOLD,
                                         red);
    Font italicError = FontFactory.getFont(FontFactory.HELVETICA,
                                           10,
                                           Font.ITALIC,
                                           red);
    Font bolditalicError = FontFactory.getFont(
                                               FontFactory.HELVETICA,
                                               10,
                                               Font.BOLDITALIC,
                                               red);
    
    // Activity name and type get their own colours unless the activity is commented out or Empty,
    // in which case both use the green bold font.
    Font activityNameFont = FontFactory.getFont(
                                                FontFactory.HELVETICA,
                                                10,
                                                Font.BOLD,
                                                activityNameColor);
    Font activityTypeFont = FontFactory.getFont(
                                                FontFactory.HELVETICA,
                                                10,
                                                Font.BOLD,
                                                activityTypeColor);
    
    
    // Field formatters; getActivityDocumentation uses longSdf for Pick alarm dates, while Wait
    // builds its own local formatter.
    SimpleDateFormat sdf;
    
    SimpleDateFormat longSdf;
    
    // Chooses day-first or year-first date order in Wait timeout dates.
    boolean french;
    
    // When set, gateway names are printed to stderr before lookup.
    boolean debug;
    
    // Chunk that turns a null text into "", so any getter result can be passed straight in without
    // a null check.
    class MyChunk extends Chunk
    {
        MyChunk(String s)
        {
            super((s == null ? "" : s));
        }
        
        MyChunk(String s,
                Font f)
        {
            super((s == null ? "" : s),
                  f);
        }
    }
    
    // Phrase with the same null-to-"" rule as MyChunk.
    class MyPhrase extends Phrase
    {
        MyPhrase()
        {
            super();
        }
        
        MyPhrase(String s)
        {
            super((s == null ? "" : s));
        }
        
        MyPhrase(String s,
                 Font f)
        {
            super((s == null ? "" : s),
                  f);
        }
    }
    
    
    // Builds one phrase describing an activity: its type (translated when a translation exists),
    // its name, its description, then a sentence that depends on the activity kind and, for
    // Receive and Invoke, on the port URI prefix and gateway prefix. Ports must contain a port
    // named by the activity's port name, because the lookup result is dereferenced without a null
    // check. When isfault is true, non-commented activities use the red font set.
    private MyPhrase getActivityDocumentation(Activity activity, Port[] ports, boolean isfault)
    {
        Font cfont;
        Font citalic;
        Font cbold;
        Font cbolditalic;
        Font actNameFnt;
        Font actTypeFnt;
        // Commented-out and Empty activities are rendered entirely in green, whatever isfault
        // says, so they read as inactive.
        if (activity.getCommentOut() || activity instanceof Empty)
        {
            cfont = fontComment;
            citalic = italicComment;
            cbold = boldComment;
            cbolditalic = bolditalicComment;
            actNameFnt = boldComment;
            actTypeFnt = boldComment;
        }
        else
        {
            actNameFnt = activityNameFont;
            if (!isfault)
            {
                cfont = font;
                citalic = italic;
                cbold = bold;
                cbolditalic = bolditalic;
                actTypeFnt = activityTypeFont;
            }
            else
            {
                cfont = fontError;
                citalic = italicError;
                cbold = boldError;
                cbolditalic = bolditalicError;
                actTypeFnt = fontError;
            }
        }
        
        MyPhrase ph = new MyPhrase("", cfont);
        // The type label is the simple class name, e.g. "zenvizo.process.bpel.Receive" gives
        // "Receive", which is then replaced by its translation when getString returns one.
        String s = activity.getClass().getName();
        int dot = s.lastIndexOf('.');
        s = s.substring(dot + 1);
        String translated = getString(s);
        if (translated != null)
        {
            s = translated;
        }
        ph.add(new MyChunk(s, actTypeFnt));
        ph.add(new MyChunk(" - "));
        ph.add(new MyChunk(activity.getName(), actNameFnt));
        // The description is wrapped in spaces so it does not touch the name before it or the
        // sentence after it.
        if (activity.getDescription() != null)
        {
            ph.add(new MyChunk(" "));
            ph.add(new MyChunk(getDescription(activity.getDescription()), citalic));
            ph.add(new MyChunk(" "));
        }
        // Receive and Invoke share one rendering path; Receive reads the operation output message
        // and Invoke the operation input message.
        if (activity instanceof Receive || activity instanceof Invoke)
        {
            Port port = null;
            Operation[] operations;
            Operation oper;
            Message msg;
            if (activity instanceof Receive)
            {
                // Linear search by name; the first matching port wins.
                for (int i = 0; i < ports.length; i++)
                {
                    if (ports[i].getName().equals(((Receive) activity).getPortName()))
                    {
                        port = ports[i];
                        break;
                    }
                }
                
                // Both the operation list and the single operation come from the process
                // definitions, not from the ports array, so the port name must exist in both
                // places.
                operations = process.getDefinitions().getPort(
                                                              ((Receive) activity).getPortName()).getOperation();
                oper = process.getDefinitions().getPort(
                                                        ((Receive) activity).getPortName()).getOperation(
                                                                                                         ((Receive) activity).getOperationName());
                // A Receive describes what comes out of the port, so it takes the operation output
                // message.
                msg = process.getDefinitions().getMessage(oper.getOutput());
            }
            else
            {
                
                for (int i = 0; i < ports.length; i++)
                {
                    if (ports[i].getName().equals(((Invoke) activity).getPortName()))
                    {
                        port = ports[i];
                        break;
                    }
                }
                operations = process.getDefinitions().getPort(
                                                              ((Invoke) activity).getPortName()).getOperation();
                oper = process.getDefinitions().getPort(
                                                        ((Invoke) activity).getPortName()).getOperation(
                                                                                                        ((Invoke) activity).getOperationName());
                // An Invoke describes what is sent into the port, so it takes the operation input
                // message.
                msg = process.getDefinitions().getMessage(oper.getInput());
            }
            // A missing message is only logged here; the JMS, EJB and Java branches below check
            // msg before using it.
            if (msg == null)
            {
                System.err.println("MSG null pour act " + activity.getName());
            }
            // The port URI prefix selects the sentence form: jms, ejb, mdb, ws, java, a "work"
            // type, or else a raw URI line.
            if (port.getUri().startsWith("jms:"))
            {
                ph.add(new MyChunk("\n" + getResourceString("NL_le_message"), cfont));
                if (activity instanceof Receive)
                {
                    ph.add(new MyChunk(getResourceString("_entrant_") + " ", cfont));
                }
                else
                {
                    ph.add(new MyChunk(getResourceString("_sortant_") + " ", cfont));
                }
                if (msg != null && msg.getUri() != null)
                {
                    // A "record:" URI holds a key and a record name separated by the first '/'.
                    // For example, "record:a.b.ORDER_MSG/rec1" gives key "a.b.ORDER_MSG", trimmed
                    // to "ORDER_MSG" and then "ORDER", and record "rec1". The slash is required,
                    // because substring(0, -1) would throw.
                    if (msg.getUri().startsWith("record:"))
                    {
                        // 7 is the length of "record:".
                        s = msg.getUri().substring(7);
                        int slash = s.indexOf('/');
                        String key = s.substring(0, slash);
                        dot = key.lastIndexOf('.');
                        if (dot != -1)
                        {
                            key = key.substring(dot + 1);
                        }
                        // 4 is the length of the "_MSG" suffix being removed.
                        if (key.endsWith("_MSG"))
                        {
                            key = key.substring(0, key.length() - 4);
                        }
                        String rec = s.substring(slash + 1);
                        ph.add(new MyChunk(rec, cbold));
                        ph.add(new MyChunk(getResourceString("_de_type_") + " ", cfont));
                        ph.add(new MyChunk(key, cbold));
                    }
                    else if (msg.getUri().startsWith("blob:"))
                    {
                        ph.add(new MyChunk(getResourceString("_de_type_blob_") + " ", cfont));
                        ph.add(new MyChunk(msg.getName(), cbold));
                    }
                    else if (msg.getUri().startsWith("java:"))
                    {
                        s = msg.getUri();
                        dot = s.lastIndexOf('.');
                        if (dot != -1)
                        {
                            s = s.substring(dot + 1);
                        }
                        ph.add(new MyChunk(s, cbold));
                    }
                    else
                    {
                        ph.add(new MyChunk(msg.getUri(), cbold));
                    }
                }
                ph.add(new MyChunk(getResourceString("_est"), cfont));
                if (activity instanceof Receive)
                {
                    ph.add(new MyChunk(getResourceString("_recu"), cfont));
                }
                else
                {
                    ph.add(new MyChunk(getResourceString("_emis"), cfont));
                }
                // With no gateway the message goes directly to an application (EIS) or to a named
                // port. The EIS name is preferred over the port name for the label.
                if (port.getGateway() == null)
                {
                    s = (port.getEis() != null ? port.getEis() : port.getName());
                    if (activity instanceof Receive)
                    {
                        if (port.getEis() != null)
                        {
                            ph.add(new MyChunk(getResourceString("_de"), cfont));
                        }
                        else
                        {
                            ph.add(new MyChunk(getResourceString("_du"), cfont));
                        }
                    }
                    else if (port.getEis() != null)
                    {
                        ph.add(new MyChunk(getResourceString("_vers"), cfont));
                    }
                    else
                    {
                        ph.add(new MyChunk(getResourceString("_vers_le"), cfont));
                    }
                    if (port.getEis() != null)
                    {
                        ph.add(new MyChunk(getResourceString("_l_application_") + " ", cfont));
                    }
                    else
                    {
                        ph.add(new MyChunk(getResourceString("_port_") + " ", cfont));
                    }
                    ph.add(new MyChunk(s, cbold));
                    // The queue directory is shown only when a JMS destination exists under the
                    // displayed label. The destination actually used is then taken from the URI
                    // part after '#'.
                    if (jms.getJmsDestination(s) != null)
                    {
                        ph.add(new MyChunk(getResourceString("_dont_le_repertoire_est_") + " ", cfont));
                        s = port.getUri();
                        // Everything after the last '#' names the destination, e.g.
                        // "jms:x#OrdersIn" gives "OrdersIn". When there is no '#', lastIndexOf
                        // returns -1 and the whole URI is used.
                        int dash = s.lastIndexOf('#');
                        s = s.substring(dash + 1);
                        JmsDestination dest = jms.getJmsDestination(s);
                        ConfigProperty[] cp = dest.getConfigProperty();
                        // The destination's "name" property is the key under which jeefs holds the
                        // queue definition and its path.
                        s = (String) ConfigProperty.getValue(
                                                             "name",
                                                             cp);
                        QueueDefinition qdef = jeefs.getQueueDefinition(s);
                        ph.add(new MyChunk(qdef.getPath(), cbold));
                    }
                }
                else
                {
                    
                    // The gateway value is a scheme prefix followed by a gateway name. Each
                    // substring length matches its prefix: "ftp:", "smb:", "dq:" and "b2n:" are 4,
                    // 4, 3 and 4 characters, "http:" and "mail:" are 5, "hprim:" is 6.
                    if (port.getGateway().startsWith("ftp:"))
                    {
                        if (debug)
                        {
                            System.err.println("get jeefs gw '" + port.getGateway().substring(4) + "'");
                        }
                        GatewayDefinition gw = jeefs.getGatewayDefinition(port.getGateway().substring(4));
                        if (gw == null)
                        {
                            // Gateways missing from the current server configuration are taken
                            // from the initial one.
                            gw = initialJeefs.getGatewayDefinition(port.getGateway().substring(4));
                        }
                        // The user is forced to "" when absent, so the user label always prints
                        // text.
                        String user = "";
                        if (activity instanceof Receive)
                        {
                            ph.add(new MyChunk(getResourceString("_du"), cfont));
                            s = gw.getReadFrom().getUrl();
                            user = gw.getReadFrom().getUser();
                        }
                        else
                        {
                            ph.add(new MyChunk(getResourceString("_vers_le"), cfont));
                            s = gw.getWriteTo().getUrl();
                            user = gw.getWriteTo().getUser();
                        }
                        if (user == null)
                        {
                            user = "";
                        }
                        // Only the host is shown. When the URL does not parse, a global URL
                        // resource with the same value is tried. If that also fails, the unparsed
                        // URL string itself is shown as the host.
                        URLParser up = null;
                        try
                        {
                            up = new URLParser(s);
                            s = up.getHost();
                        }
                        catch (MalformedURLException mue)
                        {
                            if ((up = getGlobalUrlResource(s,
                                                           mue)) != null)
                            {
                                s = up.getHost();
                            }
                        }
                        ph.add(new MyChunk(getResourceString("_serveur_ftp_a_l_adresse_") + " ", cfont));
                        ph.add(new MyChunk(s, cbold));
                        
                        // The directory comes from the parsed URL's file part. When no parser is
                        // available, the directory is treated as empty and the shorter "user
                        // account" form is used instead.
                        if (up != null)
                        {
                            s = up.getFile();
                        }
                        else
                        {
                            s = "";
                        }
                        if (!StringUtility.isEmpty(s))
                        {
                            ph.add(new MyChunk(" " + getResourceString("_dans_le_repertoire_") + " ", cfont));
                            ph.add(new MyChunk(s, cbold));
                            ph.add(new MyChunk(" " + getResourceString("de_l_utilisateur") + " "));
                            ph.add(new MyChunk(user, cbold));
                        }
                        else
                        {
                            ph.add(new MyChunk(" (" + getResourceString("compte_utilisateur") + " "));
                            ph.add(new MyChunk(user, cbold));
                            ph.add(new MyChunk(")"));
                        }
                        
                    }
                    else if (port.getGateway().startsWith("smb:"))
                    {
                        
                        GatewayDefinition gw = jeefs.getGatewayDefinition(port.getGateway().substring(4));
                        if (gw == null)
                        {
                            gw = initialJeefs.getGatewayDefinition(port.getGateway().substring(4));
                        }
                        if (activity instanceof Receive)
                        {
                            ph.add(new MyChunk(getResourceString("_du"), cfont));
                            s = gw.getReadFrom().getUrl();
                        }
                        else
                        {
                            ph.add(new MyChunk(getResourceString("_vers_le"), cfont));
                            s = gw.getWriteTo().getUrl();
                        }
                        URLParser up = null;
                        try
                        {
                            up = new URLParser(s);
                            s = up.getHost();
                        }
                        catch (MalformedURLException mue)
                        {
                            if ((up = getGlobalUrlResource(s,
                                                           mue)) != null)
                            {
                                s = up.getHost();
                            }
                        }
                        ph.add(new MyChunk(getResourceString("_partage_de_fichiers_cifs_") + " ", cfont));
                        ph.add(new MyChunk(s, cbold));
                        // The assignment inside the condition replaces s with the directory only
                        // when a parser exists; otherwise s keeps the host.
                        if (up != null && (s = up.getFile()) != null)
                        {
                            ph.add(new MyChunk(getResourceString("_dans_le_repertoire_") + " ", cfont));
                            ph.add(new MyChunk(s, cbold));
                        }
                        
                    }
                    else if (port.getGateway().startsWith("dq:"))
                    {
                        GatewayDefinition gw = jeefs.getGatewayDefinition(port.getGateway().substring(3));
                        if (gw == null)
                        {
                            gw = initialJeefs.getGatewayDefinition(port.getGateway().substring(3));
                        }
                        if (activity instanceof Receive)
                        {
                            s = gw.getReadFrom().getUrl();
                            URLParser up = null;
                            try
                            {
                                up = new URLParser(s);
                                s = up.getHost();
                            }
                            catch (MalformedURLException mue)
                            {
                                if ((up = getGlobalUrlResource(s,
                                                               mue)) != null)
                                {
                                    s = up.getHost();
                                }
                            }
                            // The (Object) cast allows the endpoint to be cast to the data queue
                            // endpoint type. The cast fails at runtime if a "dq:" gateway has
                            // another kind of endpoint.
                            String path = ((DataQueueEndpointDefinition) (Object) gw.getReadFrom()).getPath();
                            ph.add(new MyChunk(getResourceString("_de_la_dq_") + " ", cfont));
                            ph.add(new MyChunk(path, cbold));
                            ph.add(new MyChunk(getResourceString("_du_serveur_as400_") + " ", cfont));
                            ph.add(new MyChunk(s, cbold));
                        }
                        else
                        {
                            s = gw.getWriteTo().getUrl();
                            URLParser up = null;
                            try
                            {
                                up = new URLParser(s);
                                s = up.getHost();
                            }
                            catch (MalformedURLException mue)
                            {
                                if ((up = getGlobalUrlResource(s,
                                                               mue)) != null)
                                {
                                    s = up.getHost();
                                }
                            }
                            String path = ((DataQueueEndpointDefinition) (Object) gw.getWriteTo()).getPath();
                            ph.add(new MyChunk(getResourceString("_vers_la_dq_") + " ", cfont));
                            ph.add(new MyChunk(path, cbold));
                            ph.add(new MyChunk(getResourceString("_du_serveur_as400_") + " ", cfont));
                            ph.add(new MyChunk(s, cbold));
                        }
                        // This parses s again, after the host has already replaced it. Its result
                        // is not added to the phrase.
                        URLParser up = null;
                        try
                        {
                            up = new URLParser(s);
                            s = up.getHost();
                        }
                        catch (MalformedURLException mue)
                        {
                            if ((up = getGlobalUrlResource(s,
                                                           mue)) != null)
                            {
                                s = up.getHost();
                            }
                        }
                        
                    }
                    else if (port.getGateway().startsWith("http:"))
                    {
                        
                        GatewayDefinition gw = jeefs.getGatewayDefinition(port.getGateway().substring(5));
                        if (gw == null)
                        {
                            gw = initialJeefs.getGatewayDefinition(port.getGateway().substring(5));
                        }
                        if (activity instanceof Receive)
                        {
                            ph.add(new MyChunk(getResourceString("_du"), cfont));
                            s = gw.getReadFrom().getUrl();
                        }
                        else
                        {
                            ph.add(new MyChunk(getResourceString("_vers_le"), cfont));
                            s = gw.getWriteTo().getUrl();
                        }
                        URLParser up = null;
                        try
                        {
                            up = new URLParser(s);
                            s = up.getHost();
                        }
                        catch (MalformedURLException mue)
                        {
                            if ((up = getGlobalUrlResource(s,
                                                           mue)) != null)
                            {
                                s = up.getHost();
                            }
                        }
                        ph.add(new MyChunk(getResourceString("_serveur_http_a_l_adresse_") + " ", cfont));
                        ph.add(new MyChunk(s, cbold));
                        if (up != null && (s = up.getFile()) != null)
                        {
                            ph.add(new MyChunk(getResourceString("_dans_le_repertoire_") + " ", cfont));
                            ph.add(new MyChunk(s, cbold));
                        }
                        
                    }
                    else if (port.getGateway().startsWith("hprim:"))
                    {
                        
                        GatewayDefinition gw = jeefs.getGatewayDefinition(port.getGateway().substring(6));
                        if (gw == null)
                        {
                            gw = initialJeefs.getGatewayDefinition(port.getGateway().substring(6));
                        }
                        ph.add(new MyChunk(getResourceString("_par_e-mail_securise"), cfont));
                        if (activity instanceof Receive)
                        {
                            ph.add(new MyChunk(getResourceString("_depuis_l_adresse_") + " ", cfont));
                            s = ((HprimNetEndpointDefinition) (Object) gw.getReadFrom()).getEmailAddress();
                        }
                        else
                        {
                            ph.add(new MyChunk(getResourceString("_vers_l_adresse_") + " ", cfont));
                            s = ((HprimNetEndpointDefinition) (Object) gw.getWriteTo()).getRecipientEmailAddress();
                        }
                        if (s != null)
                        {
                            ph.add(new MyChunk(s, cbold));
                        }
                        
                    }
                    else if (port.getGateway().startsWith("b2n:"))
                    {
                        
                        GatewayDefinition gw = jeefs.getGatewayDefinition(port.getGateway().substring(4));
                        if (gw == null)
                        {
                            gw = initialJeefs.getGatewayDefinition(port.getGateway().substring(4));
                        }
                        ph.add(new MyChunk(getResourceString("_par_e-mail_securise"), cfont));
                        if (activity instanceof Receive)
                        {
                            ph.add(new MyChunk(getResourceString("_depuis_l_adresse_") + " ", cfont));
                            s = ((B2NoemieEndpointDefinition) (Object) gw.getReadFrom()).getEmailAddress();
                        }
                        else
                        {
                            ph.add(new MyChunk(getResourceString("_vers_l_adresse_") + " ", cfont));
                            s = ((B2NoemieEndpointDefinition) (Object) gw.getWriteTo()).getRecipientEmailAddress();
                        }
                        if (s != null)
                        {
                            ph.add(new MyChunk(s, cbold));
                        }
                        
                    }
                    else if (port.getGateway().startsWith("mail:"))
                    {
                        
                        GatewayDefinition gw = jeefs.getGatewayDefinition(port.getGateway().substring(5));
                        if (gw == null)
                        {
                            gw = initialJeefs.getGatewayDefinition(port.getGateway().substring(5));
                        }
                        ph.add(new MyChunk(getResourceString("_par_e-mail"), cfont));
                        if (activity instanceof Receive)
                        {
                            // The sender address is put together as user@host. Because
                            // concatenation never yields null, the null check that follows always
                            // passes, and a missing user shows as "null".
                            s = gw.getReadFrom().getUser() + "@" + ((MailEndpointDefinition) (Object) gw.getReadFrom()).getHost();
                            if (s != null)
                            {
                                ph.add(new MyChunk(getResourceString("_depuis_l_adresse_") + " ", cfont));
                            }
                        }
                        else
                        {
                            s = ((MailEndpointDefinition) (Object) gw.getWriteTo()).getTo();
                            if (s != null)
                            {
                                ph.add(new MyChunk(getResourceString("_vers_l_adresse_") + " ", cfont));
                            }
                        }
                        if (s != null)
                        {
                            ph.add(new MyChunk(s, cbold));
                        }
                        
                    }
                    else if (port.getGateway().startsWith("plugin:"))
                    {
                        // The plugin model comes from the port's extra properties. Any failure
                        // while scanning the catalogue is printed, and the display name is left as
                        // "".
                        String pluginModel = (String) ConfigProperty.getValue(
                                                                              "pluginModel",
                                                                              port.getExtraProperties());
                        String pluginDisplayName = "";
                        try
                        {
                            for (int ii = 0; ii < plugins.getPortPlugin().length; ii++)
                            {
                                if (pluginModel.equals(plugins.getPortPlugin()[ii].getIdentifier())
                                    || pluginModel.equals(plugins.getPortPlugin()[ii].getDisplayName()))
                                {
                                    pluginDisplayName = plugins.getPortPlugin()[ii].getDisplayName();
                                    break;
                                }
                            }
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                        ph.add(new MyChunk(" " + getResourceString("par_le_protocole_du_plugin") + " "));
                        ph.add(new MyChunk(pluginDisplayName + " ", bolditalic));
                    }
                    // Closes every gateway sentence, whichever gateway branch ran.
                    ph.add(new MyChunk(".", cfont));
                }
                
            }
            else if (port.getUri().startsWith("ejb:"))
            {
                // An EJB port with a META-INF/generate.xml under its path is described as database
                // access. Otherwise it is described as a call to an application component.
                File generate = null;
                if (port.getPath() != null)
                {
                    StringBuilder sb = new StringBuilder(port.getPath());
                    sb.append(File.separatorChar).append("META-INF");
                    sb.append(File.separatorChar).append("generate.xml");
                    generate = new File(sb.toString());
                }
                if (generate != null && generate.exists())
                {
                    // Operations whose names start with "find" are described as a query that
                    // returns a collection; every other operation is described as an update.
                    if (oper.getName().startsWith("find"))
                    {
                        ph.add(new MyChunk("\n" + getResourceString("NL_une_collection_de_message_") + " ", cfont));
                    }
                    else
                    {
                        ph.add(new MyChunk("\n" + getResourceString("NL_le_message_") + " ", cfont));
                    }
                    if (msg != null)
                    {
                        s = msg.getName();
                        dot = s.lastIndexOf('.');
                        if (dot != -1)
                        {
                            s = s.substring(dot + 1);
                        }
                        ph.add(new MyChunk(s, cbold));
                        ph.add(new MyChunk(" "));
                    }
                    if (oper.getName().startsWith("find"))
                    {
                        ph.add(new MyChunk(getResourceString("est_obtenue_a_travers_la_requete_de_consultation_") + " ", cfont));
                        s = oper.getName();
                        // The parameter list is removed from the operation name, e.g.
                        // "findByKey(String)" gives "findByKey".
                        int par = s.indexOf('(');
                        if (par != -1)
                        {
                            s = s.substring(
                                            0,
                                            par);
                        }
                        ph.add(new MyChunk(s, cbold));
                        ph.add(new MyChunk(getResourceString("_qui_est_executee_sur_") + " ", cfont));
                    }
                    else
                    {
                        ph.add(new MyChunk(getResourceString("met_a_jour_") + " ", cfont));
                    }
                    // A descriptor is parsed once and then reused from the cache. If reading
                    // fails, descr stays null and nothing is cached, so the file is read again on
                    // the next call.
                    EjbDescr descr = ejbdescr.get(port.getPath());
                    if (descr == null)
                    {
                        try
                        {
                            String xml = new String(FileContent.getContent(generate));
                            
                            descr = (EjbDescr) x2j.convert(
                                                           xml,
                                                           new EjbDescr());
                            ejbdescr.put(
                                         port.getPath(),
                                         descr);
                        }
                        catch (IOException ioe)
                        {}
                    }
                    // A comma in the table attribute means several tables, so the plural label is
                    // used.
                    if (descr != null && descr.getTable().indexOf(',') != -1)
                    {
                        ph.add(new MyChunk(getResourceString("_les_tables_") + " ", cfont));
                    }
                    else
                    {
                        ph.add(new MyChunk(getResourceString("_la_table_") + " ", cfont));
                    }
                    if (descr != null)
                    {
                        ph.add(new MyChunk(descr.getTable(), bold));
                    }
                    ph.add(new MyChunk(getResourceString("_de_la_base_de_donnees_") + " ", cfont));
                    // This line reads descr with no null check, unlike the lines just above it.
                    ph.add(new MyChunk(getDataBase(descr.getDataSource()), cbold));
                    ph.add(new MyChunk(".", cfont));
                }
                else
                {
                    ph.add(new MyChunk("\n" + getResourceString("NL_le_message_") + " ", cfont));
                    if (msg != null)
                    {
                        s = msg.getName();
                        dot = s.lastIndexOf('.');
                        if (dot != -1)
                        {
                            s = s.substring(dot + 1);
                        }
                        ph.add(new MyChunk(s, cbold));
                        ph.add(new MyChunk(" "));
                    }
                    ph.add(new MyChunk(getResourceString("est_") + " "));
                    if (activity instanceof Receive)
                    {
                        ph.add(new MyChunk(getResourceString("recu_de_") + " ", cfont));
                    }
                    else
                    {
                        ph.add(new MyChunk(getResourceString("envoye_vers_") + " ", cfont));
                    }
                    ph.add(new MyChunk(getResourceString("l_operation_") + " ", cfont));
                    s = oper.getName();
                    int par = s.indexOf('(');
                    if (par != -1)
                    {
                        s = s.substring(
                                        0,
                                        par);
                    }
                    ph.add(new MyChunk(s, cbold));
                    ph.add(new MyChunk(getResourceString("_du_composant_applicatif_") + " ", cfont));
                    s = (port.getEis() != null ? port.getEis() : port.getName());
                    ph.add(new MyChunk(s, cbold));
                }
            }
            else if (port.getUri().startsWith("mdb:"))
            {
                // Singular or plural wording follows the number of operations on the port. Each
                // operation's output message is listed, separated by "or".
                if (operations.length == 1)
                {
                    ph.add(new MyChunk("\n" + getResourceString("NL_le_message_entrant_") + " ", cfont));
                }
                else
                {
                    ph.add(new MyChunk("\n" + getResourceString("NL_les_messages_entrant_") + " ", cfont));
                }
                for (int j = 0; j < operations.length; j++)
                {
                    if (j > 0)
                    {
                        ph.add(new MyChunk(getResourceString("_ou"), cfont));
                    }
                    String m = operations[j].getOutput();
                    msg = process.getDefinitions().getMessage(m);
                    // In this branch msg is looked up again for each operation and used without a
                    // null check.
                    if (msg.getUri().startsWith("record:"))
                    {
                        s = msg.getUri().substring(7);
                        int slash = s.indexOf('/');
                        String key = s.substring(0, slash);
                        dot = key.lastIndexOf('.');
                        if (dot != -1)
                        {
                            key = key.substring(dot + 1);
                        }
                        if (key.endsWith("_MSG"))
                        {
                            key = key.substring(0, key.length() - 4);
                        }
                        String rec = s.substring(slash + 1);
                        ph.add(new MyChunk(key, cbold));
                        ph.add(new MyChunk(getResourceString("_de_type_") + " ", cfont));
                        ph.add(new MyChunk(rec, cbold));
                    }
                    else if (msg.getUri().startsWith("blob:"))
                    {
                        ph.add(new MyChunk(getResourceString("_de_type_blob_") + " ", cfont));
                        ph.add(new MyChunk(msg.getName(), cbold));
                    }
                    else
                    {
                        ph.add(new MyChunk(msg.getUri(), cbold));
                    }
                    
                }
                if (operations.length == 1)
                {
                    ph.add(new MyChunk(getResourceString("_est_recu_") + " ", cfont));
                }
                else
                {
                    ph.add(new MyChunk(getResourceString("_sont_recus_") + " ", cfont));
                }
                ph.add(new MyChunk(getResourceString("_depuis_l_application_") + " ", cfont));
                s = (port.getEis() != null ? port.getEis() : port.getName());
                ph.add(new MyChunk(s, cfont));
                ph.add(new MyChunk(getResourceString("_sur_le_port_tcp_ip_") + " ", cfont));
                
                // The TCP/IP port number is shown only when the port's "portNumber" property is
                // set.
                ConfigProperty[] cp = port.getConfigProperty();
                Object o = ConfigProperty.getValue(
                                                   "portNumber",
                                                   cp);
                if (o != null)
                {
                    ph.add(new MyChunk(o.toString(), cbold));
                }
                
            }
            else if (port.getUri().startsWith("ws:"))
            {
                
                ph.add(new MyChunk("\n" + getResourceString("NL_l_operation_") + " ", cfont));
                s = oper.getName();
                // Here the operation name must contain '(', because it is cut without checking,
                // e.g. "submit(Doc)" gives "submit".
                int par = s.indexOf('(');
                s = s.substring(0, par);
                ph.add(new MyChunk(s, cbold));
                
                ph.add(new MyChunk(getResourceString("_du_service_web_") + " ", cfont));
                
                if (activity instanceof Receive)
                {
                    ph.add(new MyChunk(getResourceString("_est_appellee_par_l_url_") + " ", cfont));
                    s = jeebopea.getEnterpriseApplication()[0].getRtEjbJar()[0].getRtEjb()[0].getServiceLocation();
                    s = "http://" + zenvizoHost + ":" + jbserver.getTomcatConfig().getHttpPort() + "/axis/services/" + s;
                    ph.add(new MyChunk(s, cbold));
                }
                else
                {
                    
                    // For an outgoing call the service name is taken from the URI, e.g.
                    // "ws:a.b.OrderWebService" gives "OrderWebService", and then "Order" once the
                    // 10-character "WebService" suffix is removed.
                    s = port.getUri().substring(3);
                    dot = s.lastIndexOf('.');
                    if (dot != -1)
                    {
                        s = s.substring(dot + 1);
                    }
                    if (s.endsWith("WebService"))
                    {
                        s = s.substring(0, s.length() - 10);
                    }
                    ph.add(new MyChunk(s, cbold));
                    ph.add(new MyChunk(getResourceString("_est_invoquee"), cfont));
                }
            }
            else if (port.getUri().startsWith("java:"))
            {
                // Without a message no sentence is written at all for a Java port.
                if (msg != null)
                {
                    ph.add(new MyChunk("\n" + getResourceString("NL_le_message_") + " ", cfont));
                    // A non-empty typed input takes priority over the message name as the
                    // displayed type.
                    if (oper.getTypedInput() != null && oper.getTypedInput().length() > 0)
                    {
                        s = oper.getTypedInput();
                    }
                    else
                    {
                        s = msg.getName();
                    }
                    dot = s.lastIndexOf('.');
                    if (dot != -1)
                    {
                        s = s.substring(dot + 1);
                    }
                    // For the TCP/IP connector the displayed type is the typed output on Receive
                    // and the typed input on Invoke. A null value becomes "".
                    if (port.getUri().endsWith("zenvizo.process.TcpIpConnector"))
                    {
                        if (activity instanceof Receive)
                        {
                            s = oper.getTypedOutput();
                        }
                        else
                        {
                            s = oper.getTypedInput();
                        }
                        if (s == null)
                        {
                            s = "";
                        }
                    }
                    ph.add(new MyChunk(s, cbold));
                    ph.add(new MyChunk(getResourceString("_est_") + " ", cfont));
                    if (activity instanceof Receive)
                    {
                        ph.add(new MyChunk(getResourceString("recu_") + " ", cfont));
                    }
                    else
                    {
                        ph.add(new MyChunk(getResourceString("envoye_") + " ", cfont));
                    }
                    // Java ports are described in this order: W4 subtype, mainframe connector,
                    // TCP/IP connector, then a generic Java or plugin port. Because of that order,
                    // a W4 subtype wins even over a connector URI.
                    if ("W4".equals(port.getSubType()))
                    {
                        if (activity instanceof Receive)
                        {
                            ph.add(new MyChunk(getResourceString("de_") + " ", cfont));
                        }
                        else
                        {
                            ph.add(new MyChunk(getResourceString("vers_") + " ", cfont));
                        }
                        ph.add(new MyChunk(getResourceString("l_operation_") + " ", cfont));
                        s = oper.getName();
                        int par = s.indexOf('(');
                        if (par != -1)
                        {
                            s = s.substring(
                                            0,
                                            par);
                        }
                        ph.add(new MyChunk(s, cbold));

                        ph.add(new MyChunk(getResourceString("_du_port_w4_") + " ", cfont));
                        s = (port.getEis() != null ? port.getEis() : port.getName());
                        ph.add(new MyChunk(s, cbold));
                    }
                    else if (port.getUri().startsWith("java:connector_"))
                    {
                        if (activity instanceof Receive)
                        {
                            ph.add(new MyChunk(getResourceString("de_") + " ", cfont));
                        }
                        else
                        {
                            ph.add(new MyChunk(getResourceString("vers_") + " ", cfont));
                        }
                        ph.add(new MyChunk(getResourceString("l_operation_") + " ", cfont));
                        s = oper.getName();
                        int par = s.indexOf('(');
                        if (par != -1)
                        {
                            s = s.substring(
                                            0,
                                            par);
                        }
                        ph.add(new MyChunk(s, cbold));

                        ph.add(new MyChunk(getResourceString("_de_la_connexion_mainframe_") + " ", cfont));
                        s = (port.getEis() != null ? port.getEis() : port.getName());
                        ph.add(new MyChunk(s, cbold));
                    }
                    else if (port.getUri().endsWith("zenvizo.process.TcpIpConnector"))
                    {
                        ph.add(new MyChunk(getResourceString("_par_protocole_tcp_ip_") + " ", cfont));
                        if (activity instanceof Receive)
                        {
                            ph.add(new MyChunk(getResourceString("depuis_") + " ", cfont));
                        }
                        else
                        {
                            ph.add(new MyChunk(getResourceString("vers_") + " ", cfont));
                        }
                        // The host and port come from the port's "connectionURL". The port label
                        // is written only when the URL parses, either directly or as a global
                        // resource.
                        ConfigProperty[] cp = port.getConfigProperty();
                        s = (String) ConfigProperty.getValue(
                                                             "connectionURL",
                                                             cp);
                        URLParser up = null;
                        try
                        {
                            up = new URLParser(s);
                            ph.add(new MyChunk(getResourceString("le_port_") + " ", cfont));
                            ph.add(new MyChunk(up.getPort() + "", cbold));
                            ph.add(new MyChunk(getResourceString("_de_la_machine_") + " ", cfont));
                            s = up.getHost();
                        }
                        catch (MalformedURLException mue)
                        {
                            if ((up = getGlobalUrlResource(s,
                                                           mue)) != null)
                            {
                                ph.add(new MyChunk(getResourceString("le_port_") + " ", cfont));
                                ph.add(new MyChunk(up.getPort() + "", cbold));
                                ph.add(new MyChunk(getResourceString("_de_la_machine_") + " ", cfont));
                                s = up.getHost();
                            }
                        }
                        ph.add(new MyChunk(s, cbold));
                        
                    }
                    else
                    {
                        if (activity instanceof Receive)
                        {
                            ph.add(new MyChunk(getResourceString("depuis_") + " ", cfont));
                        }
                        else
                        {
                            ph.add(new MyChunk(getResourceString("vers_") + " ", cfont));
                        }
                        ph.add(new MyChunk(getResourceString("l_operation_") + " ", cfont));
                        s = oper.getName();
                        int par = s.indexOf('(');
                        if (par != -1)
                        {
                            s = s.substring(
                                            0,
                                            par);
                        }
                        ph.add(new MyChunk(s, cbold));
                        if ("PLUGIN".equals(port.getSubType()))
                        {
                            ph.add(new MyChunk(" " + getResourceString("du_port_plugin") + " ", cfont));
                            String pluginModel = (String) ConfigProperty.getValue(
                                                                                  "pluginModel",
                                                                                  port.getExtraProperties());
                            String pluginDisplayName = "";
                            try
                            {
                                for (int ii = 0; ii < plugins.getPortPlugin().length; ii++)
                                {
                                    if (pluginModel.equals(plugins.getPortPlugin()[ii].getIdentifier())
                                        || pluginModel.equals(plugins.getPortPlugin()[ii].getDisplayName()))
                                    {
                                        pluginDisplayName = plugins.getPortPlugin()[ii].getDisplayName();
                                        break;
                                    }
                                }
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                            ph.add(new MyChunk(pluginDisplayName + " ", bolditalic));
                        }
                        else
                        {
                            ph.add(new MyChunk(" " + getResourceString("du_port_Java") + " ", cfont));
                        }
                        ph.add(new MyChunk(port.getName(), cbold));
                    }
                }
            }
            else if (port.getType().equals("work"))
            {
                ph.add(new MyChunk("\n" + getResourceString("NL_le_formulaire_html_doit_etre_rempli_par_") + " ", cfont));

                ArrayList<String> role = new ArrayList<>();
                ArrayList<String> user = new ArrayList<>();
                Grant[] grant = process.getDefinitions().getSecurity().getGrant();
                for (int j = 0; j < grant.length; j++)
                {
                    if (activity.getName().equals(grant[j].getActivity()))
                    {
                        PrincipalPermission[] pp = grant[j].getPrincipalPermission();
                        for (int ii = 0; ii < pp.length; ii++)
                        {
                            // Principals are grouped by their type. Both branches test "R", so
                            // every matching principal goes into the role list and the user list
                            // stays empty.
                            if (pp[ii].getPermission().indexOf('S') != -1)
                            {
                                if ("R".equals(pp[ii].getType()))
                                {
                                    if (pp[ii].getPrincipal() != null)
                                    {
                                        role.add(pp[ii].getPrincipal());
                                    }
                                }
                                else if ("R".equals(pp[ii].getType()))
                                {
                                    if (pp[ii].getPrincipal() != null)
                                    {
                                        user.add(pp[ii].getPrincipal());
                                    }
                                }
                            }
                        }
                    }
                }
                // The user label is singular or plural depending on the count, and names are
                // joined with ", ".
                if (user.size() == 1)
                {
                    ph.add(new MyChunk(getResourceString("l_utilisateur_") + " ", cfont));
                }
                else if (user.size() > 1)
                {
                    ph.add(new MyChunk(getResourceString("l_un_des_utilisateurs_") + " ", cfont));
                }
                for (int ii = 0; ii < user.size(); ii++)
                {
                    if (ii > 0)
                    {
                        ph.add(new MyChunk(", ", cfont));
                    }
                    ph.add(new MyChunk(user.get(ii),
                                       cbold));
                }
                // The phrase "as well as" is added only when users were listed before the groups.
                if (role.size() > 0)
                {
                    if (user.size() > 0)
                    {
                        ph.add(new MyChunk(getResourceString("_ainsi_que_par_") + " ", cfont));
                    }
                    ph.add(new MyChunk(getResourceString("les_utilisateurs_") + " ", cfont));
                    
                    if (role.size() > 1)
                    {
                        ph.add(new MyChunk(getResourceString("des_groupes_") + " ", cfont));
                    }
                    else
                    {
                        ph.add(new MyChunk(getResourceString("du_groupe_") + " ", cfont));
                    }
                    
                    for (int ii = 0; ii < role.size(); ii++)
                    {
                        if (ii > 0)
                        {
                            ph.add(new MyChunk(", ", cfont));
                        }
                        ph.add(new MyChunk(role.get(ii),
                                           cbold));
                    }
                }
            }
            else
            {
                // Any other port URI is shown raw, with a red "URI" label and the URI and type in
                // blue, so unhandled kinds remain visible.
                ph.add(new MyChunk(
                                   "\nURI ",
                                   FontFactory.getFont(
                                                       FontFactory.HELVETICA,
                                                       10,
                                                       Font.ITALIC,
                                                       new Color(0xFF,
                                                                 0x00,
                                                                 0x00))));
                ph.add(new MyChunk(
                                   port.getUri() + " - " + port.getType(),
                                   FontFactory.getFont(
                                                       FontFactory.HELVETICA,
                                                       10,
                                                       Font.ITALIC,
                                                       new Color(0x00,
                                                                 0x00,
                                                                 0xFF))));
            }
            // A multi-line reader is mentioned only for Receive, and a multi-line writer only for
            // Invoke, and only when the name is non-empty.
            if (activity instanceof Receive && !StringUtility.isEmpty(oper.getMessageReader()))
            {
                ph.add(new MyChunk(". " + getResourceString("lecture_multiligne") + " ", cfont));
                ph.add(new MyChunk(oper.getMessageReader(), citalic));
                ph.add(new MyChunk(".", cfont));
            }
            else if (activity instanceof Invoke && !StringUtility.isEmpty(oper.getMessageWriter()))
            {
                ph.add(new MyChunk(". " + getResourceString("ecriture_multiligne") + " ", cfont));
                ph.add(new MyChunk(oper.getMessageWriter(), citalic));
                ph.add(new MyChunk(".", cfont));
            }
        }
        else
        {
            // Activities other than Receive and Invoke get a kind-specific sentence. An activity
            // of none of the handled kinds gets only its type, name and description.
            if (activity instanceof Pick)
            {
                
                // Each OnMessage branch of a Pick becomes one bulleted list item, indented by 20,
                // and the OnAlarm branch is added as the last item.
                List list2 = new List(
                                      false,
                                      20);
                list2.setListSymbol(new MyChunk("\u2022",
                                                cbold));
                OnMessage[] onMessage = ((Pick) activity).getOnMessage();
                // A null onMessage array is treated as empty.
                for (int jj = 0; onMessage != null && jj < onMessage.length; jj++)
                {
                    MyPhrase ph2 = new MyPhrase("", cfont);
                    ph2.add(new MyChunk(onMessage[jj].getName(), cbolditalic));
                    
                    if (onMessage[jj].getDescription() != null)
                    {
                        ph2.add(new MyChunk(" ", cfont));
                        ph2.add(new MyChunk(getDescription(onMessage[jj].getDescription()), citalic));
                        ph2.add(new MyChunk(" ", cfont));
                    }
                    Port port = null;
                    for (int i = 0; i < ports.length; i++)
                    {
                        if (ports[i].getName().equals(((Pick) activity).getOnMessage()[jj].getPortName()))
                        {
                            port = ports[i];
                            break;
                        }
                    }
                    Operation[] operations = process.getDefinitions().getPort(
                                                                              ((Pick) activity).getOnMessage()[jj].getPortName()).getOperation();
                    Operation oper = process.getDefinitions().getPort(
                                                                      ((Pick) activity).getOnMessage()[jj].getPortName()).getOperation(
                                                                                                                                       ((Pick) activity).getOnMessage()[jj].getOperationName());
                    // Pick branches always receive, so the operation output message is used.
                    Message msg = process.getDefinitions().getMessage(oper.getOutput());
                    if (msg == null)
                    {
                        System.err.println("MSG null pour act " + activity.getName());
                    }
                    if (port.getUri().startsWith("jms:"))
                    {
                        ph2.add(new MyChunk(getResourceString("___le_message"), cfont));
                        
                        ph2.add(new MyChunk(getResourceString("_entrant_") + " ", cfont));
                        // In this branch msg is dereferenced with no null check, even though the
                        // null case is logged just above.
                        if (msg.getUri().startsWith("record:"))
                        {
                            s = msg.getUri().substring(7);
                            int slash = s.indexOf('/');
                            String key = s.substring(0, slash);
                            dot = key.lastIndexOf('.');
                            if (dot != -1)
                            {
                                key = key.substring(dot + 1);
                            }
                            if (key.endsWith("_MSG"))
                            {
                                key = key.substring(0, key.length() - 4);
                            }
                            String rec = s.substring(slash + 1);
                            ph2.add(new MyChunk(rec, cbold));
                            ph2.add(new MyChunk(getResourceString("_de_type_") + " ", cfont));
                            ph2.add(new MyChunk(key, cbold));
                        }
                        else if (msg.getUri().startsWith("blob:"))
                        {
                            ph.add(new MyChunk(getResourceString("_de_type_blob_") + " ", cfont));
                            ph.add(new MyChunk(msg.getName(), cbold));
                        }
                        else if (msg.getUri().startsWith("java:"))
                        {
                            s = msg.getUri();
                            dot = s.lastIndexOf('.');
                            if (dot != -1)
                            {
                                s = s.substring(dot + 1);
                            }
                            ph2.add(new MyChunk(s, cbold));
                        }
                        else
                        {
                            ph2.add(new MyChunk(msg.getUri(), cbold));
                        }
                        ph2.add(new MyChunk(getResourceString("_est_recu"), cfont));
                        if (port.getGateway() == null)
                        {
                            s = (port.getEis() != null ? port.getEis() : port.getName());
                            if (port.getEis() != null)
                            {
                                ph2.add(new MyChunk(getResourceString("_de"), cfont));
                            }
                            else
                            {
                                ph2.add(new MyChunk(getResourceString("_du"), cfont));
                            }
                            if (port.getEis() != null)
                            {
                                ph2.add(new MyChunk(getResourceString("_l_application_") + " ", cfont));
                            }
                            else
                            {
                                ph2.add(new MyChunk(getResourceString("_port_") + " ", cfont));
                            }
                            ph2.add(new MyChunk(s, cbold));
                            ph2.add(new MyChunk(getResourceString("_dont_le_repertoire_est_") + " ", cfont));
                            s = port.getUri();
                            int dash = s.lastIndexOf('#');
                            s = s.substring(dash + 1);
                            JmsDestination dest = jms.getJmsDestination(s);
                            ConfigProperty[] cp = dest.getConfigProperty();
                            s = (String) ConfigProperty.getValue(
                                                                 "name",
                                                                 cp);
                            QueueDefinition qdef = jeefs.getQueueDefinition(s);
                            // This result is overwritten before use. The raw queue path is what
                            // gets printed.
                            s = StringUtility.parseSystemProperty(qdef.getPath());
                            ph2.add(new MyChunk(qdef.getPath(), cbold));
                        }
                        else
                        {
                            
                            if (port.getGateway().startsWith("ftp:"))
                            {
                                
                                // In this branch no fallback to initialJeefs is made, so the
                                // gateway must exist in jeefs.
                                GatewayDefinition gw = jeefs.getGatewayDefinition(port.getGateway().substring(4));
                                s = gw.getReadFrom().getUrl();
                                String user = gw.getReadFrom().getUser();
                                if (user == null)
                                {
                                    user = "";
                                }
                                URLParser up = null;
                                try
                                {
                                    up = new URLParser(s);
                                    s = up.getHost();
                                }
                                catch (MalformedURLException mue)
                                {
                                    if ((up = getGlobalUrlResource(s,
                                                                   mue)) != null)
                                    {
                                        s = up.getHost();
                                    }
                                }
                                ph2.add(new MyChunk(getResourceString("_du_serveur_ftp_a_l_adresse_") + " ", cfont));
                                ph2.add(new MyChunk(s, cbold));
                                
                                if (up != null)
                                {
                                    s = up.getFile();
                                }
                                else
                                {
                                    s = "";
                                }
                                if (!StringUtility.isEmpty(s))
                                {
                                    ph2.add(new MyChunk(getResourceString("_dans_le_repertoire_") + " ", cfont));
                                    ph2.add(new MyChunk(s, cbold));
                                    ph.add(new MyChunk(" " + getResourceString("de_l_utilisateur") + " "));
                                    ph.add(new MyChunk(user, cbold));
                                }
                                else
                                {
                                    ph.add(new MyChunk(" (" + getResourceString("compte_utilisateur") + " "));
                                    ph.add(new MyChunk(user, cbold));
                                    ph.add(new MyChunk(")"));
                                }
                                
                            }
                            else if (port.getGateway().startsWith("smb:"))
                            {
                                
                                GatewayDefinition gw = jeefs.getGatewayDefinition(port.getGateway().substring(4));
                                s = gw.getReadFrom().getUrl();
                                URLParser up = null;
                                try
                                {
                                    up = new URLParser(s);
                                    s = up.getHost();
                                }
                                catch (MalformedURLException mue)
                                {
                                    if ((up = getGlobalUrlResource(s,
                                                                   mue)) != null)
                                    {
                                        s = up.getHost();
                                    }
                                }
                                ph2.add(new MyChunk(getResourceString("_du_partage_de_fichiers_cifs_") + " ", cfont));
                                ph2.add(new MyChunk(s, cbold));
                                if (up != null && (s = up.getFile()) != null)
                                {
                                    ph2.add(new MyChunk(getResourceString("_dans_le_repertoire_") + " ", cfont));
                                    ph2.add(new MyChunk(s, cbold));
                                }
                                
                            }
                            else if (port.getGateway().startsWith("dq:"))
                            {
                                GatewayDefinition gw = jeefs.getGatewayDefinition(port.getGateway().substring(3));
                                String path;
                                if (activity instanceof Receive)
                                {
                                    ph.add(new MyChunk(getResourceString("_du"), cfont));
                                    s = gw.getReadFrom().getUrl();
                                    path = ((DataQueueEndpointDefinition) (Object) gw.getReadFrom()).getPath();
                                }
                                else
                                {
                                    ph.add(new MyChunk(getResourceString("_vers_le"), cfont));
                                    s = gw.getWriteTo().getUrl();
                                    path = ((DataQueueEndpointDefinition) (Object) gw.getWriteTo()).getPath();
                                }
                                URLParser up = null;
                                try
                                {
                                    up = new URLParser(s);
                                    s = up.getHost();
                                }
                                catch (MalformedURLException mue)
                                {
                                    if ((up = getGlobalUrlResource(s,
                                                                   mue)) != null)
                                    {
                                        s = up.getHost();
                                    }
                                }
                                ph.add(new MyChunk(getResourceString("_serveur_as400_") + " ", cfont));
                                ph.add(new MyChunk(s, cbold));
                                ph.add(new MyChunk(getResourceString("_dans_la_dq_") + " ", cfont));
                                ph.add(new MyChunk(path, cbold));
                                
                            }
                            else if (port.getGateway().startsWith("http:"))
                            {
                                
                                GatewayDefinition gw = jeefs.getGatewayDefinition(port.getGateway().substring(5));
                                s = gw.getReadFrom().getUrl();
                                URLParser up = null;
                                try
                                {
                                    up = new URLParser(s);
                                    s = up.getHost();
                                }
                                catch (MalformedURLException mue)
                                {
                                    if ((up = getGlobalUrlResource(s,
                                                                   mue)) != null)
                                    {
                                        s = up.getHost();
                                    }
                                }
                                ph2.add(new MyChunk(getResourceString("_du_serveur_http_a_l_adresse_") + " ", cfont));
                                ph2.add(new MyChunk(s, cbold));
                                if (up != null && (s = up.getFile()) != null)
                                {
                                    ph2.add(new MyChunk(getResourceString("_dans_le_repertoire_") + " ", cfont));
                                    ph2.add(new MyChunk(s, cbold));
                                }
                                
                            }
                            else if (port.getGateway().startsWith("mail:"))
                            {
                                
                                GatewayDefinition gw = jeefs.getGatewayDefinition(port.getGateway().substring(5));
                                ph2.add(new MyChunk(getResourceString("_par_e-mail"), cfont));
                                ph2.add(new MyChunk(getResourceString("_depuis_l_adresse_") + " ", cfont));
                                s = gw.getReadFrom().getUser() + "@" + ((MailEndpointDefinition) (Object) gw.getReadFrom()).getHost();
                                ph2.add(new MyChunk(s, cbold));
                                
                            }
                            else if (port.getGateway().startsWith("hprim:"))
                            {
                                
                                GatewayDefinition gw = jeefs.getGatewayDefinition(port.getGateway().substring(6));
                                ph2.add(new MyChunk(getResourceString("_par_e-mail_securise"), cfont));
                                ph2.add(new MyChunk(getResourceString("_depuis_l_adresse_") + " ", cfont));
                                s = ((HprimNetEndpointDefinition) (Object) gw.getReadFrom()).getEmailAddress();
                                ph2.add(new MyChunk(s, cbold));
                                
                            }
                            else if (port.getGateway().startsWith("b2n:"))
                            {
                                
                                GatewayDefinition gw = jeefs.getGatewayDefinition(port.getGateway().substring(4));
                                ph2.add(new MyChunk(getResourceString("_par_e-mail_securise"), cfont));
                                ph2.add(new MyChunk(getResourceString("_depuis_l_adresse_") + " ", cfont));
                                s = ((B2NoemieEndpointDefinition) (Object) gw.getReadFrom()).getEmailAddress();
                                ph2.add(new MyChunk(s, cbold));
                                
                            }
                            ph2.add(new MyChunk(".", cfont));
                        }
                        
                    }
                    else if (port.getUri().startsWith("ejb:"))
                    {
                        File generate = null;
                        if (port.getPath() != null)
                        {
                            StringBuilder sb = new StringBuilder(port.getPath());
                            sb.append(File.separatorChar).append("META-INF");
                            sb.append(File.separatorChar).append("generate.xml");
                            generate = new File(sb.toString());
                        }
                        if (generate != null && generate.exists())
                        {
                            if (oper.getName().startsWith("find"))
                            {
                                ph2.add(new MyChunk(getResourceString("___une_collection_de_message_") + " ", cfont));
                            }
                            else
                            {
                                ph2.add(new MyChunk(getResourceString("___le_message_") + " ", cfont));
                            }
                            if (msg != null)
                            {
                                s = msg.getName();
                                dot = s.lastIndexOf('.');
                                if (dot != -1)
                                {
                                    s = s.substring(dot + 1);
                                }
                                ph2.add(new MyChunk(s, cbold));
                                ph2.add(new MyChunk(" "));
                            }
                            if (oper.getName().startsWith("find"))
                            {
                                ph2.add(new MyChunk(getResourceString("est_obtenue_a_travers_la_requete_de_consultation_") + " ", cfont));
                                s = oper.getName();
                                int par = s.indexOf('(');
                                if (par != -1)
                                {
                                    s = s.substring(
                                                    0,
                                                    par);
                                }
                                ph2.add(new MyChunk(s, cbold));
                                ph2.add(new MyChunk(getResourceString("_qui_est_executee_sur_") + " ", cfont));
                            }
                            else
                            {
                                ph2.add(new MyChunk(getResourceString("met_a_jour_") + " ", cfont));
                            }
                            EjbDescr descr = ejbdescr.get(port.getPath());
                            if (descr == null)
                            {
                                try
                                {
                                    String xml = new String(FileContent.getContent(generate));
                                    
                                    descr = (EjbDescr) x2j.convert(
                                                                   xml,
                                                                   new EjbDescr());
                                    ejbdescr.put(
                                                 port.getPath(),
                                                 descr);
                                }
                                catch (IOException ioe)
                                {}
                            }
                            if (descr != null && descr.getTable().indexOf(',') != -1)
                            {
                                ph2.add(new MyChunk(getResourceString("_les_tables_") + " ", cfont));
                            }
                            else
                            {
                                ph2.add(new MyChunk(getResourceString("_la_table_") + " ", cfont));
                            }
                            if (descr != null)
                            {
                                ph2.add(new MyChunk(descr.getTable(), cbold));
                            }
                            ph2.add(new MyChunk(getResourceString("_de_la_base_de_donnees_") + " ", cfont));
                            ph2.add(new MyChunk(getDataBase(descr.getDataSource()), cbold));
                            ph2.add(new MyChunk(".", cfont));
                        }
                        else
                        {
                            ph2.add(new MyChunk("\n" + getResourceString("NL_le_message_") + " ", cfont));
                            if (msg != null)
                            {
                                s = msg.getName();
                                dot = s.lastIndexOf('.');
                                if (dot != -1)
                                {
                                    s = s.substring(dot + 1);
                                }
                                ph2.add(new MyChunk(s, cbold));
                            }
                            ph2.add(new MyChunk(getResourceString("_est_") + " ", cfont));
                            if (activity instanceof Receive)
                            {
                                ph2.add(new MyChunk(getResourceString("recu_de_") + " ", cfont));
                            }
                            else
                            {
                                ph2.add(new MyChunk(getResourceString("envoye_vers_") + " ", cfont));
                            }
                            ph2.add(new MyChunk(getResourceString("l_operation_") + " ", cfont));
                            s = oper.getName();
                            int par = s.indexOf('(');
                            if (par != -1)
                            {
                                s = s.substring(
                                                0,
                                                par);
                            }
                            ph2.add(new MyChunk(s, cbold));
                            ph2.add(new MyChunk(getResourceString("_du_composant_applicatif_") + " ", cfont));
                            s = (port.getEis() != null ? port.getEis() : port.getName());
                            ph2.add(new MyChunk(s, cbold));
                        }
                    }
                    else if (port.getUri().startsWith("mdb:"))
                    {
                        if (operations.length == 1)
                        {
                            ph2.add(new MyChunk(getResourceString("___le_message_entrant_") + " ", cfont));
                        }
                        else
                        {
                            ph2.add(new MyChunk(getResourceString("___les_messages_entrant_") + " ", cfont));
                        }
                        for (int j = 0; j < operations.length; j++)
                        {
                            if (j > 0)
                            {
                                ph2.add(new MyChunk(getResourceString("_ou"), cfont));
                            }
                            String m = operations[j].getOutput();
                            msg = process.getDefinitions().getMessage(m);
                            if (msg.getUri().startsWith("record:"))
                            {
                                s = msg.getUri().substring(7);
                                int slash = s.indexOf('/');
                                String key = s.substring(0, slash);
                                dot = key.lastIndexOf('.');
                                if (dot != -1)
                                {
                                    key = key.substring(dot + 1);
                                }
                                if (key.endsWith("_MSG"))
                                {
                                    key = key.substring(0, key.length() - 4);
                                }
                                String rec = s.substring(slash + 1);
                                ph2.add(new MyChunk(key, cbold));
                                ph2.add(new MyChunk(getResourceString("_de_type_") + " ", cfont));
                                ph2.add(new MyChunk(rec, cbold));
                            }
                            else
                            {
                                ph2.add(new MyChunk(msg.getUri(), cbold));
                            }
                            
                        }
                        if (operations.length == 1)
                        {
                            ph2.add(new MyChunk(getResourceString("_est_recu_") + " ", cfont));
                        }
                        else
                        {
                            ph2.add(new MyChunk(getResourceString("_sont_recus_") + " ", cfont));
                        }
                        ph2.add(new MyChunk(getResourceString("_depuis_l_application_") + " ", cfont));
                        s = (port.getEis() != null ? port.getEis() : port.getName());
                        ph2.add(new MyChunk(s));
                        ph2.add(new MyChunk(getResourceString("_sur_le_port_tcp_ip_") + " ", cfont));
                        
                        ConfigProperty[] cp = port.getConfigProperty();
                        Object o = ConfigProperty.getValue(
                                                           "portNumber",
                                                           cp);
                        if (o != null)
                        {
                            ph2.add(new MyChunk(o.toString(), cbold));
                        }
                        
                    }
                    else if (port.getUri().startsWith("ws:"))
                    {
                        
                        ph2.add(new MyChunk(getResourceString("___l_operation_") + " ", cfont));
                        s = oper.getName();
                        int par = s.indexOf('(');
                        // The operation name must contain '(' here as well, or substring(0, -1)
                        // throws.
                        s = s.substring(0, par);
                        ph2.add(new MyChunk(s, cbold));
                        
                        ph2.add(new MyChunk(getResourceString("_du_service_web_") + " ", cfont));
                        
                        if (activity instanceof Receive)
                        {
                            ph2.add(new MyChunk(getResourceString("_est_appellee_par_l_url_") + " ", cfont));
                            s = jeebopea.getEnterpriseApplication()[0].getRtEjbJar()[0].getRtEjb()[0].getServiceLocation();
                            s = "http://" + zenvizoHost + ":" + jbserver.getTomcatConfig().getHttpPort() + "/axis/services/" + s;
                            ph2.add(new MyChunk(s, cbold));
                        }
                        else
                        {
                            
                            s = port.getUri().substring(3);
                            dot = s.lastIndexOf('.');
                            if (dot != -1)
                            {
                                s = s.substring(dot + 1);
                            }
                            if (s.endsWith("WebService"))
                            {
                                s = s.substring(0, s.length() - 10);
                            }
                            ph2.add(new MyChunk(s, cbold));
                            ph2.add(new MyChunk(getResourceString("_est_invoquee"), cfont));
                        }
                    }
                    else if (port.getUri().startsWith("java:"))
                    {
                        ph2.add(new MyChunk(getResourceString("___le_message_") + " ", cfont));
                        s = msg.getName();
                        dot = s.lastIndexOf('.');
                        if (dot != -1)
                        {
                            s = s.substring(dot + 1);
                        }
                        // For the TCP/IP connector the typed output or typed input replaces the
                        // message name and is not null-guarded. MyChunk still renders a null as
                        // "".
                        if (port.getUri().endsWith("zenvizo.process.TcpIpConnector"))
                        {
                            if (activity instanceof Receive)
                            {
                                s = oper.getTypedOutput();
                            }
                            else
                            {
                                s = oper.getTypedInput();
                            }
                        }
                        ph2.add(new MyChunk(s, cbold));
                        ph2.add(new MyChunk(getResourceString("_est_") + " ", cfont));
                        if (activity instanceof Receive)
                        {
                            ph2.add(new MyChunk(getResourceString("recu_") + " ", cfont));
                        }
                        else
                        {
                            ph2.add(new MyChunk(getResourceString("envoye_") + " ", cfont));
                        }
                        if (port.getUri().startsWith("java:connector_"))
                        {
                            if (activity instanceof Receive)
                            {
                                ph2.add(new MyChunk(getResourceString("de_") + " ", cfont));
                            }
                            else
                            {
                                ph2.add(new MyChunk(getResourceString("vers_") + " ", cfont));
                            }
                            ph2.add(new MyChunk(getResourceString("l_operation_") + " ", cfont));
                            s = oper.getName();
                            int par = s.indexOf('(');
                            if (par != -1)
                            {
                                s = s.substring(
                                                0,
                                                par);
                            }
                            ph2.add(new MyChunk(s, cbold));

                            ph2.add(new MyChunk(getResourceString("_de_la_connexion_mainframe_") + " ", cfont));
                            s = (port.getEis() != null ? port.getEis() : port.getName());
                            ph2.add(new MyChunk(s, cbold));
                        }
                        else if (port.getUri().endsWith("zenvizo.process.TcpIpConnector"))
                        {
                            ph2.add(new MyChunk(getResourceString("_par_protocole_tcp_ip_") + " ", cfont));
                            if (activity instanceof Receive)
                            {
                                ph2.add(new MyChunk(getResourceString("depuis_") + " ", cfont));
                            }
                            else
                            {
                                ph2.add(new MyChunk(getResourceString("vers_") + " ", cfont));
                            }
                            ConfigProperty[] cp = port.getConfigProperty();
                            s = (String) ConfigProperty.getValue(
                                                                 "connectionURL",
                                                                 cp);
                            URLParser up = null;
                            try
                            {
                                up = new URLParser(s);
                                s = up.getHost();
                                ph2.add(new MyChunk(getResourceString("le_port_") + " ", cfont));
                                ph2.add(new MyChunk(up.getPort() + "", cbold));
                                ph2.add(new MyChunk(getResourceString("_de_la_machine_") + " ", cfont));
                            }
                            catch (MalformedURLException mue)
                            {
                                if ((up = getGlobalUrlResource(s,
                                                               mue)) != null)
                                {
                                    ph2.add(new MyChunk(getResourceString("le_port_") + " ", cfont));
                                    ph2.add(new MyChunk(up.getPort() + "", cbold));
                                    ph2.add(new MyChunk(getResourceString("_de_la_machine_") + " ", cfont));
                                    s = up.getHost();
                                }
                            }
                            ph2.add(new MyChunk(s, cbold));
                            
                        }
                    }
                    else if (port.getType().equals("work"))
                    {
                        ph2.add(new MyChunk(getResourceString("___le_formulaire_html_doit_etre_rempli_par_") + " ", cfont));
                        
                        ArrayList<String> role = new ArrayList<>();
                        ArrayList<String> user = new ArrayList<>();
                        Grant[] grant = process.getDefinitions().getSecurity().getGrant();
                        for (int j = 0; j < grant.length; j++)
                        {
                            if (activity.getName().equals(grant[j].getActivity()))
                            {
                                PrincipalPermission[] pp = grant[j].getPrincipalPermission();
                                for (int ii = 0; ii < pp.length; ii++)
                                {
                                    if (pp[ii].getPermission().indexOf('S') != -1)
                                    {
                                        if ("R".equals(pp[ii].getType()))
                                        {
                                            if (pp[ii].getPrincipal() != null)
                                            {
                                                role.add(pp[ii].getPrincipal());
                                            }
                                        }
                                        else if ("R".equals(pp[ii].getType()))
                                        {
                                            if (pp[ii].getPrincipal() != null)
                                            {
                                                user.add(pp[ii].getPrincipal());
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        if (user.size() == 1)
                        {
                            ph2.add(new MyChunk(getResourceString("l_utilisateur_") + " ", cfont));
                        }
                        else if (user.size() > 1)
                        {
                            ph2.add(new MyChunk(getResourceString("l_un_des_utilisateurs_") + " ", cfont));
                        }
                        for (int ii = 0; ii < user.size(); ii++)
                        {
                            if (ii > 0)
                            {
                                ph2.add(new MyChunk(", ", cfont));
                            }
                            ph2.add(new MyChunk(user.get(ii),
                                                cbold));
                        }
                        if (role.size() > 0)
                        {
                            if (user.size() > 0)
                            {
                                ph2.add(new MyChunk(getResourceString("_ainsi_que_par_") + " ", cfont));
                            }
                            ph2.add(new MyChunk(getResourceString("les_utilisateurs_") + " ", cfont));
                            
                            if (role.size() > 1)
                            {
                                ph2.add(new MyChunk(getResourceString("des_groupes_") + " ", cfont));
                            }
                            else
                            {
                                ph2.add(new MyChunk(getResourceString("du_groupe_") + " ", cfont));
                            }
                            
                            for (int ii = 0; ii < role.size(); ii++)
                            {
                                if (ii > 0)
                                {
                                    ph2.add(new MyChunk(", ", cfont));
                                }
                                ph2.add(new MyChunk(role.get(ii),
                                                    cbold));
                            }
                        }
                    }
                    else
                    {
                        ph2.add(new MyChunk(
                                            "\nURI ",
                                            FontFactory.getFont(
                                                                FontFactory.HELVETICA,
                                                                10,
                                                                Font.ITALIC,
                                                                new Color(0xFF,
                                                                          0x00,
                                                                          0x00))));
                        ph2.add(new MyChunk(
                                            port.getUri() + " - " + port.getType(),
                                            FontFactory.getFont(
                                                                FontFactory.HELVETICA,
                                                                10,
                                                                Font.ITALIC,
                                                                new Color(0x00,
                                                                          0x00,
                                                                          0xFF))));
                    }
                    
                    ListItem listItem = new ListItem(ph2);
                    list2.add(listItem);
                }
                // The alarm item states that the alarm fires if no message arrives, either after a
                // duration (getForCondition greater than 0) or before a date (getUntilCondition
                // greater than 0, in epoch milliseconds).
                OnAlarm onAlarm = ((Pick) activity).getOnAlarm();
                if (onAlarm != null)
                {
                    Timeout[] timeout = onAlarm.getTimeout();
                    MyPhrase ph2 = new MyPhrase(getResourceString("une_alerte_") + " ", cfont);
                    s = onAlarm.getName();
                    
                    ph2.add(new MyChunk(s, cbold));
                    ph2.add(new MyChunk(getResourceString("_est_emise_si_aucun_message_n_est_recu_") + " ", cfont));
                    if (timeout != null)
                    {
                        for (int ii = 0; ii < timeout.length; ii++)
                        {
                            // A value of zero or less means the condition is not set. Both
                            // conditions may appear for the same timeout.
                            if (timeout[ii].getForCondition() > 0)
                            {
                                ph2.add(new MyChunk(getResourceString("_au_bout_de_") + " ", cfont));
                                s = getDuration(timeout[ii].getForCondition());
                                ph2.add(new MyChunk(s, cbold));
                                ph2.add(new MyChunk(".", cfont));
                            }
                            if (timeout[ii].getUntilCondition() > 0)
                            {
                                ph2.add(new MyChunk(getResourceString("_avant_le_") + " ", cfont));
                                s = longSdf.format(new Date(timeout[ii].getUntilCondition()));
                                ph2.add(new MyChunk(s, cbold));
                                ph2.add(new MyChunk(".", cfont));
                            }
                        }
                    }
                    ListItem listItem = new ListItem(ph2);
                    list2.add(listItem);
                }
                ph.add(list2);
            }
            else if (activity instanceof Transform)
            {
                // Assign and Transform describe the data flow as sources feeding a target. A
                // message name or variable name is shortened to its last dotted segment, with the
                // 6-character "_FORM_" prefix removed.
                ph.add(new MyChunk(getResourceString("___les_donnees"), cfont));
                Value[] input = ((Transform) activity).getInput();
                if (input != null)
                {
                    ph.add(new MyChunk(getResourceString("_venant_") + " ", cfont));
                    for (int j = 0; j < input.length; j++)
                    {
                        if (j > 0)
                        {
                            ph.add(new MyChunk(", ", cfont));
                        }
                        if ("content".equals(input[j].getMessageType()))
                        {
                            ph.add(new MyChunk(getResourceString("du_contenu_") + " ", cfont));
                        }
                        else if ("properties".equals(input[j].getMessageType()))
                        {
                            ph.add(new MyChunk(getResourceString("des_proprietes_") + " ", cfont));
                        }
                        // A message source takes priority; a variable is shown only when no
                        // message is set.
                        s = input[j].getMessage();
                        if (s != null)
                        {
                            ph.add(new MyChunk(getResourceString("du_message_") + " ", cfont));
                            dot = s.lastIndexOf('.');
                            if (dot != -1)
                            {
                                s = s.substring(dot + 1);
                            }
                            if (s.startsWith("_FORM_"))
                            {
                                s = s.substring(6);
                            }
                            ph.add(new MyChunk(s, cbold));
                        }
                        else
                        {
                            s = input[j].getVariable();
                            if (s != null)
                            {
                                ph.add(new MyChunk(getResourceString("de_la_variable_") + " ", cfont));
                                dot = s.lastIndexOf('.');
                                if (dot != -1)
                                {
                                    s = s.substring(dot + 1);
                                }
                                if (s.startsWith("_FORM_"))
                                {
                                    s = s.substring(6);
                                }
                                ph.add(new MyChunk(s, cbold));
                            }
                        }
                    }
                }
                ph.add(new MyChunk(getResourceString("_renseignent_") + " ", cfont));
                
                Value output = ((Transform) activity).getOutput();
                // The output must not be null, because its message type is read without a check.
                if ("content".equals(output.getMessageType()))
                {
                    ph.add(new MyChunk(getResourceString("le_contenu") + " ", cfont));
                }
                else if ("properties".equals(output.getMessageType()))
                {
                    ph.add(new MyChunk(getResourceString("les_proprietes") + " ", cfont));
                }
                ph.add(new MyChunk(getResourceString("_du_message_") + " ", cfont));
                s = output.getMessage();
                if (s != null)
                {
                    dot = s.lastIndexOf('.');
                    if (dot != -1)
                    {
                        s = s.substring(dot + 1);
                    }
                    if (s.startsWith("_FORM_"))
                    {
                        s = s.substring(6);
                    }
                    // "MailMessage_" has 12 characters, so "MailMessage_Alert" is shown as
                    // "MailMessage (Alert)".
                    if (s.startsWith("MailMessage_"))
                    {
                        s = "MailMessage (" + s.substring(12) + ")";
                    }
                    ph.add(new MyChunk(s, cbold));
                }
                ph.add(new MyChunk(getResourceString("_par_l_utilisation_du_transformer_") + " ", cfont));
                s = ((Transform) activity).getTransformer();
                // Only the part after the last '/' of the transformer path is shown, e.g.
                // "xsl/order.xsl" gives "order.xsl". The transformer must not be null.
                int slash = s.lastIndexOf('/');
                if (slash != -1)
                {
                    s = s.substring(slash + 1);
                }
                ph.add(new MyChunk(s, cbold));
            }
            else if (activity instanceof Assign)
            {
                
                // Iterative assigns are marked before the data-flow sentence.
                if (((Assign) activity).getIterate())
                {
                    ph.add(new MyChunk(" " + getResourceString("iterative"), cfont));
                }
                ph.add(new MyChunk(getResourceString("___les_donnees"), cfont));
                Value input = ((Assign) activity).getFrom();
                if (input != null)
                {
                    ph.add(new MyChunk(getResourceString("_venant_") + " ", cfont));
                    if ("content".equals(input.getMessageType()))
                    {
                        ph.add(new MyChunk(getResourceString("du_contenu_") + " ", cfont));
                    }
                    else if ("properties".equals(input.getMessageType()))
                    {
                        ph.add(new MyChunk(getResourceString("des_proprietes_") + " ", cfont));
                    }
                    s = input.getMessage();
                    if (s != null)
                    {
                        ph.add(new MyChunk(getResourceString("du_message_") + " ", cfont));
                        dot = s.lastIndexOf('.');
                        if (dot != -1)
                        {
                            s = s.substring(dot + 1);
                        }
                        if (s.startsWith("_FORM_"))
                        {
                            s = s.substring(6);
                        }
                        ph.add(new MyChunk(s, cbold));
                    }
                    else
                    {
                        s = input.getVariable();
                        if (s != null)
                        {
                            ph.add(new MyChunk(getResourceString("de_la_variable_") + " ", cfont));
                            dot = s.lastIndexOf('.');
                            if (dot != -1)
                            {
                                s = s.substring(dot + 1);
                            }
                            if (s.startsWith("_FORM_"))
                            {
                                s = s.substring(6);
                            }
                            ph.add(new MyChunk(s, cbold));
                        }
                    }
                }
                ph.add(new MyChunk(getResourceString("_renseignent_") + " ", cfont));
                
                Value output = ((Assign) activity).getTo();
                if ("content".equals(output.getMessageType()))
                {
                    ph.add(new MyChunk(getResourceString("le_contenu") + " ", cfont));
                }
                else if ("properties".equals(output.getMessageType()))
                {
                    ph.add(new MyChunk(getResourceString("les_proprietes") + " ", cfont));
                }
                s = output.getMessage();
                if (s != null)
                {
                    ph.add(new MyChunk(getResourceString("_du_message_") + " ", cfont));
                    dot = s.lastIndexOf('.');
                    if (dot != -1)
                    {
                        s = s.substring(dot + 1);
                    }
                    if (s.startsWith("_FORM_"))
                    {
                        s = s.substring(6);
                    }
                    if (s.startsWith("MailMessage_"))
                    {
                        s = "MailMessage (" + s.substring(12) + ")";
                    }
                    ph.add(new MyChunk(s, cbold));
                }
                else
                {
                    s = output.getVariable();
                    if (s != null)
                    {
                        ph.add(new MyChunk(getResourceString("de_la_variable_") + " ", cfont));
                        dot = s.lastIndexOf('.');
                        if (dot != -1)
                        {
                            s = s.substring(dot + 1);
                        }
                        if (s.startsWith("_FORM_"))
                        {
                            s = s.substring(6);
                        }
                        ph.add(new MyChunk(s, cbold));
                    }
                }
                
            }
            else if (activity instanceof Throw)
            {
                ph.add(new MyChunk(" : "));
                // The fault must not be null, because its name is read directly.
                Fault fault = ((Throw) activity).getFault();
                ph.add(new MyChunk(fault.getName(), cbold));
                if (fault.getDescription() != null)
                {
                    ph.add(new MyChunk(" ("));
                    ph.add(new MyChunk(getDescription(fault.getDescription()), citalic));
                    ph.add(new MyChunk(") "));
                }
                ph.add(new MyChunk(" " + getResourceString("message") + " : "));
                ph.add(new MyChunk(fault.getMessage(), cfont));
                
            }
            else if (activity instanceof Terminate)
            {
                if (((Terminate) activity).getMessage() != null)
                {
                    ph.add(new MyChunk(" " + getResourceString("message") + " : "));
                    ph.add(new MyChunk(((Terminate) activity).getMessage(), cfont));
                }
                if (((Terminate) activity).getVariable() != null)
                {
                    ph.add(new MyChunk(" " + getResourceString("variable") + " : "));
                    ph.add(new MyChunk(((Terminate) activity).getVariable(), cfont));
                    
                }
                
            }
            else if (activity instanceof Wait)
            {
                // Each Wait timeout goes on its own line and is numbered from 1.
                ph.add("\r\n");
                if (((Wait) activity).getTimeout() != null)
                {
                    for (int i = 0; i < ((Wait) activity).getTimeout().length; i++)
                    {
                        if (i > 0)
                        {
                            ph.add("\r\n");
                        }
                        ph.add(new MyChunk(" " + getResourceString("timeout") + " " + (i + 1) + " : ", cbold));
                        if (((Wait) activity).getTimeout()[i].getForCondition() > 0)
                        {
                            // Wait durations are formatted with DateUtil, while Pick alarms use
                            // this class's own getDuration.
                            s = DateUtil.getDuration(((Wait) activity).getTimeout()[i].getForCondition());
                            ph.add(new MyChunk(" " + getResourceString("forCondition") + " " + s));
                        }
                        if (((Wait) activity).getTimeout()[i].getUntilCondition() > 0)
                        {
                            // When a timeout has both conditions, they are separated by " - ".
                            if (((Wait) activity).getTimeout()[i].getForCondition() > 0)
                            {
                                ph.add(" - ");
                            }
                            // This local formatter hides the field and is built on each use, with
                            // its pattern chosen by the french flag: "dd/MM/yyyy HH:mm" shows
                            // 31/12/2020 14:05, and "yyyy/MM/dd HH:mm" shows 2020/12/31 14:05.
                            SimpleDateFormat sdf;
                            if (french)
                            {
                                sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
                            }
                            else
                            {
                                sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
                            }
                            s = sdf.format(new Date(((Wait) activity).getTimeout()[i].getUntilCondition()));
                            ph.add(new MyChunk(" " + getResourceString("untilCondition") + " " + s));
                        }
                        
                    }
                }
            }
            else if (activity instanceof Execute)
            {
                ph.add(new MyChunk(" "));
                ph.add(new MyChunk(getResourceString("le_code_java_suivant_est_execute")));
                ph.add("\r\n");
                // The Java code is printed as is, on a new line, in the monospaced code font.
                ph.add(new MyChunk(((Execute) activity).getJavaCode(),
                                   code));
            }
            
            else if (activity instanceof Call)
            {
                ph.add(new MyChunk(" "));
                ph.add(new MyChunk(getResourceString("la_fonction") + " "));
                ph.add(new MyChunk(((Call) activity).getTargetId(),
                                   bold));
                ph.add(new MyChunk(" " + getResourceString("est_appellee")));
            }
            else if (activity instanceof Trace)
            {
                ph.add(new MyChunk(" "));
                Trace trace = (Trace) activity;
                // The condition is shown only when it is non-empty.
                if (!StringUtility.isEmpty(trace.getCondition()))
                {
                    ph.add(new MyChunk(getResourceString("sur_condition") + " "));
                    ph.add(new MyChunk(trace.getCondition(), italic));
                    ph.add(new MyChunk(" "));
                }
                String what = trace.getTraceOn() ? getResourceString("activee") : getResourceString("desactivee");
                // The parenthesis closes after the first chunk, so the string concatenation adds
                // the on or off word to the Chunk's string form, not to its text, before the
                // result is added to the phrase.
                ph.add(new MyChunk(getResourceString("la_trace_du_processus_est") + " ") + what);
            }
            else if (activity instanceof Debug)
            {
            }
        }
        // The returned phrase always holds at least the type and name chunks.
        return ph;
    }
    
    
}
