package zenvizo.process;

import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.List;
import com.lowagie.text.ListItem;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import java.io.File;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;

import zenvizo.convert.XMLJava;
import zenvizo.jms.gw.FtpEndpointDefinition;
import zenvizo.jms.gw.GatewayDefinition;
import zenvizo.jms.gw.HprimNetEndpointDefinition;
import zenvizo.jms.gw.MailEndpointDefinition;
import zenvizo.jms.gw.SmbEndpointDefinition;
import zenvizo.jms.server.conf.JmsServer;
import zenvizo.jms.server.conf.QueueDefinition;
import zenvizo.process.bpel.Activity;
import zenvizo.process.bpel.Operation;
import zenvizo.process.bpel.Port;
import zenvizo.process.bpel.Receive;
import zenvizo.server.deploy.ConfigProperty;
import zenvizo.server.deploy.runtime.Jms;
import zenvizo.server.deploy.runtime.JmsDestination;
import zenvizo.server.deploy.runtime.Resources;
import zenvizo.sql.EjbDescr;
import zenvizo.util.ClassVersion;
import zenvizo.util.DateUtil;
import zenvizo.util.FileContent;
import zenvizo.util.StringUtility;
import zenvizo.util.URLParser;

@ClassVersion(
    date =
    {
        "12/11/2009",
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
        "14/01/2021"
        ,"17/01/2022"
    },
    reason =
    {
        "Data Queue port",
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
        "add boolean generateHtml + generateRtf (default to false) + generatePdf (default true)"
        ,"correction : utilisation de ResourceBundle au lieu de zenvizo.ui.util.ResourceLoader"
        ,"add error source for processPorts()"
    }
)
public class DocGenerator
{
    private zenvizo.process.bpel.Process      process;
    private JmsServer                        jeefs;
    private Jms                   jms;
    private Resources             plugins;

    private XMLJava x2j = new XMLJava();
    private HashMap<String, EjbDescr> ejbdescr = new HashMap<String, EjbDescr>();

    Font font      = FontFactory.getFont (FontFactory.HELVETICA, 10f, Font.NORMAL);
    Font bold      = FontFactory.getFont (FontFactory.HELVETICA, 10f, Font.BOLD);
    Font italic    = FontFactory.getFont (FontFactory.HELVETICA, 10f, Font.ITALIC);
    Font bolditalic= FontFactory.getFont (FontFactory.HELVETICA, 10f, Font.BOLDITALIC);
    Font hudge     = FontFactory.getFont (FontFactory.HELVETICA, 18f, Font.BOLD);

    MyParagraph p;
    MyPhrase ph;
    List list;

    ArrayList<Port> initialPorts = new ArrayList<Port>();

    boolean debug;



    /**
     * Work Around pour éviter des pb d'allocation car la librairie
     * Itext (la classe Chunk plus précisement) n'accepte pas les valeurs null.
     */
    class MyChunk extends Chunk
    {
        MyChunk(String s)
        {
            super((s == null ? "" : s) );
        }


        MyChunk(String s, Font font)
        {
            super((s == null ? "" : s), font);
        }
    };

    /**
     * Work Around pour éviter des pb d'allocation car la librairie
     * Itext (la classe Paragraph plus précisement) n'accepte pas les valeurs null.
     */
    class MyParagraph extends Paragraph
    {
        MyParagraph()
        {
            super();
        }

        MyParagraph(String s)
        {
            super((s == null ? "" : s) );
        }

        MyParagraph(Phrase s)
        {
            super(s);
        }

        MyParagraph(String s, Font font)
        {
            super((s == null ? "" : s), font);
        }
    };

    /**
     * Work Around pour éviter des pb d'allocation car la librairie
     * Itext (la classe Phrase plus précisement) n'accepte pas les valeurs null.
     */
    class MyPhrase extends Phrase
    {
        MyPhrase()
        {
            super();
        }

        MyPhrase(String s)
        {
            super((s == null ? "" : s) );
        }

        MyPhrase(String s, Font font)
        {
            super((s == null ? "" : s), font);
        }
    };



    // Adds one bulleted list describing every port, except "timer:" ports, to the document, and
    // records each initial port in initialPorts as a side effect. Every port is added to
    // initialPorts, including timer ports, before the timer check. Any exception escaping the body
    // is rethrown as a RuntimeException naming the last port reached and, for SQL wrapper ports,
    // the generate.xml path.
    private void processPorts (Document document, Port[] ports) throws Exception
    {
        // Kept outside the try so the catch can report which port was being processed when the
        // failure happened.
        String portName = null;
        // Only the SQL-wrapper branch sets this, and it is never reset between ports, so a later
        // failure on another port still carries the last generate.xml path.
        String errorCause = null;
        try
        {
            // p, list and ph are instance fields reused on every call; they hold only the list
            // being built by this call.
            p = new MyParagraph("", font);			// Lists
            // Unnumbered list with a 20 point symbol indent, using a large bullet in the 18 point
            // font.
            list = new com.lowagie.text.List(false, 20);
            list.setListSymbol(new MyChunk("\u2022", hudge));


            for (int i=0 ; i<ports.length ; i++)
            {
                // Built before any other access so the error message identifies the port even if a
                // later getter throws.
                portName = ports[i].getName() + " (" + ports[i].getType() + " - " + ports[i].getUri() + ")";

                if (ports[i].isInitial())
                {
                    // Duplicates are possible if processPorts is called more than once with the
                    // same port, since the list is never cleared here.
                    initialPorts.add(ports[i]);
                }

                // Timer ports get no list entry at all, not even a bare name.
                if ("timer:".equals(ports[i].getUri()))
                {
                    // don't care
                }
                else
                {
                    // The display name is the EIS name when one is set, with the port name shown
                    // afterwards in brackets; otherwise only the port name.
                    String s = ports[i].getName();
                    if ((ports[i].getEis() != null) && (ports[i].getEis().length() > 0))
                    {
                        s = ports[i].getEis();
                    }

                    ListItem listItem = new ListItem();
                    ph = new MyPhrase("", font);
                    ph.add(new MyChunk(s, bold));
                    if ((ports[i].getEis() != null) && (ports[i].getEis().length() > 0))
                    {
                        ph.add(new MyChunk(" ("));
                        ph.add(new MyChunk(ports[i].getName(), bold));
                        ph.add(new MyChunk(")"));
                    }

                    // Description du port
                    if ((ports[i].getDescription() != null) && (ports[i].getDescription().length() > 0))
                    {
                        ph.add(new MyChunk(" : "));
                        ph.add(new MyChunk(getDescription(ports[i].getDescription()), italic));
                    }
                    // Port transport
                    if (ports[i].getType().equals("jms"))
                    {
                        ph.add(new MyChunk(getResourceString ("_-_le_transfert_des_messages_se_fait_par_") + " "));

                        // A jms port without a gateway is a plain queue; the queue path and backup
                        // directory are looked up by destination name.
                        if (ports[i].getGateway() == null)
                        {
                            if (!getJmsDestination(ports[i].getUri(), ports[i].isReceive()))
                            {
                               ph.add(new MyChunk(getResourceString ("la_mise_en_commun_des_fichiers_dans_le_repertoire_local")));

                            }
                            try
                            {
                                // Information complementaire sur la destination
                                s = ports[i].getUri();
                                // The destination name is the part of the URI after the last '#';
                                // with no '#', lastIndexOf returns -1 and the whole URI is used.
                                // For example "jms:queue#IN" gives "IN".
                                int dash  = s.lastIndexOf('#');
                                s = s.substring(dash+1);
                                if (debug)  System.err.println("port[" + i + "] : " + ports[i].getName() + " uri=[" + ports[i].getUri() + "] - destination-name=[" + s + "]");
                                JmsDestination dest = jms.getJmsDestination(s);
                                if (debug)  System.err.println("dest=" + dest);

                                if (dest != null)
                                {
                                    // Récupérer la définition de la file
                                    ConfigProperty[] cp = dest.getConfigProperty();
                                    // The queue definition is keyed by the "name" config property
                                    // of the JMS destination, not by the destination name itself.
                                    s = (String)ConfigProperty.getValue("name", cp);
                                    QueueDefinition qdef = jeefs.getQueueDefinition(s);

                                    ph.add(new MyChunk(" "));
                                    ph.add(new MyChunk(qdef.getPath(), bold));
                                    // A backup directory is only mentioned when onAcknowledge is
                                    // set to something other than "discard".
                                    if ((!StringUtility.isEmpty(qdef.getOnAcknowledge()))  &&
                                        (!"discard".equals(qdef.getOnAcknowledge())))
                                    {
                                        ph.add(new MyChunk(" - " + getResourceString("backed_up_in") + " "));
                                        ph.add(new MyChunk(qdef.getOnAcknowledge(), italic));
                                    }
                                }
                            }
                            catch  (Exception e) {}
                        }
                        else if (ports[i].getGateway().startsWith("ftp:"))
                        {
                            ph.add(new MyChunk(getResourceString ("protocole_ftp")));
                            try
                            {
                                // On récupère l'url de la passerelle
                                s = ports[i].getGateway().substring(4);
                                GatewayDefinition gw = jeefs.getGatewayDefinition(s);
                                if (gw != null)
                                {
                                    FtpEndpointDefinition ftp;
                                    // An initial port reads from the gateway and any other port
                                    // writes to it, so the endpoint shown depends on direction;
                                    // filters are only listed for the reading side.
                                    if (ports[i].isInitial())
                                    {
                                        ftp = (FtpEndpointDefinition)gw.getReadFrom();
                                    }
                                    else
                                    {
                                        ftp = (FtpEndpointDefinition)gw.getWriteTo();
                                    }
                                    ph.add(new MyChunk(" (URL: "));
                                    String url = ftp.getUrl();
                                    URLParser up = null;
                                    try {
                                        up = new URLParser(url);
                                    }
                                    catch (MalformedURLException mue)
                                    {
                                        if ((up=getGlobalUrlResource(url, mue)) != null)
                                        {
                                            url = up.toString();
                                        }
                                    }
                                    ph.add(new MyChunk(url, bold));
                                    if (ports[i].isInitial())
                                    {
                                        // Ajout du filter
                                        if (ftp.getFilter() != null)
                                        {
                                            ph.add(new MyChunk(" "+getResourceString("filter")+" : "));
                                            for (int ii=0 ; ii<ftp.getFilter().length ; ii++)
                                            {
                                                // Filters are comma-separated, with no separator
                                                // before the first.
                                                if (ii > 0)
                                                {
                                                    ph.add(new MyChunk(", "));
                                                }
                                                ph.add(new MyChunk(ftp.getFilter()[ii], bold));
                                            }
                                        }
                                    }
                                    ph.add(new MyChunk(")"));
                                }
                            }
                            catch (Exception e) {}
                        }
                        else if (ports[i].getGateway().startsWith("smb:"))
                        {
                            ph.add(new MyChunk(getResourceString ("partage_de_fichiers_cifs")));
                            try
                            {
                                // On récupère l'url de la passerelle
                                s = ports[i].getGateway().substring(4);
                                GatewayDefinition gw = jeefs.getGatewayDefinition(s);
                                if (gw != null)
                                {
                                    SmbEndpointDefinition smb;
                                    if (ports[i].isInitial())
                                    {
                                        smb = (SmbEndpointDefinition)gw.getReadFrom();
                                    }
                                    else
                                    {
                                        smb = (SmbEndpointDefinition)gw.getWriteTo();
                                    }
                                    ph.add(new MyChunk(" (URL: "));
                                    ph.add(new MyChunk(smb.getUrl(), bold));
                                    if (ports[i].isInitial())
                                    {
                                        // Ajout du filter
                                        if (smb.getFilter() != null)
                                        {
                                            ph.add(new MyChunk(" "+getResourceString("filter")+" : "));
                                            for (int ii=0 ; ii<smb.getFilter().length ; ii++)
                                            {
                                                if (ii > 0)
                                                {
                                                    ph.add(new MyChunk(", "));
                                                }
                                                ph.add(new MyChunk(smb.getFilter()[ii], bold));
                                            }
                                        }
                                    }
                                    ph.add(new MyChunk(")"));
                                }
                            }
                            catch (Exception e) {}
                        }
                        else if (ports[i].getGateway().startsWith("http:"))
                        {
                            ph.add(new MyChunk(getResourceString ("protocole_http")));
                        }
                        else if (ports[i].getGateway().startsWith("mail:"))
                        {
                            ph.add(new MyChunk(getResourceString ("e-mail")));
                        }
                        else if (ports[i].getGateway().startsWith("smime:"))
                        {
                            ph.add(new MyChunk(getResourceString ("e-mail-secured")));
                        }
                        else if (ports[i].getGateway().startsWith("hprim:") ||
                                 ports[i].getGateway().startsWith("b2n:"))
                        {
                            // Pour hprim/b2n en sortie, on regarde le mdnOnly afin de savoir
                            // si le msg est sécurisé ou non
                            if (ports[i].isInitial())
                            {
                                ph.add(new MyChunk(getResourceString ("e-mail-secured")));
                            }
                            else
                            {
                                try
                                {
                                    // On récupère la définition de la passerelle
                                    int sc = ports[i].getGateway().indexOf(":");
                                    s = ports[i].getGateway().substring(sc+1);
                                    GatewayDefinition gw = jeefs.getGatewayDefinition(s);
                                    HprimNetEndpointDefinition mail = (HprimNetEndpointDefinition)gw.getWriteTo();

                                    if (mail.isMdnOnly())
                                    {
                                        ph.add(new MyChunk(getResourceString ("e-mail")));
                                    }
                                    else
                                    {
                                        ph.add(new MyChunk(getResourceString ("e-mail-secured")));
                                    }
                                }
                                catch (Exception e)
                                {
                                    ph.add(new MyChunk(getResourceString ("e-mail")));
                                }
                            }
                        }
                        else if (ports[i].getGateway().startsWith("dq:"))
                        {
                            ph.add(new MyChunk(getResourceString ("data-queue")));
                        }
                        else if (ports[i].getGateway().startsWith("plugin:"))
                        {
                            // A missing "pluginModel" property leaves pluginModel null, the equals
                            // call throws inside the try, the stack trace is printed and the
                            // plugin name stays empty.
                            String pluginModel = (String)ConfigProperty.getValue("pluginModel",
                                                                   ports[i].getExtraProperties());
                            String pluginDisplayName = "";

                            try
                            {
                                // Matches the model against either the plugin identifier or its
                                // display name and stops at the first hit.
                                for (int ii=0 ; ii<plugins.getPortPlugin().length ; ii++)
                                {
                                    if (pluginModel.equals(plugins.getPortPlugin()[ii].getIdentifier()) ||
                                        pluginModel.equals(plugins.getPortPlugin()[ii].getDisplayName()))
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
                            ph.add(new MyChunk(getResourceString ("le_protocole_du_plugin")+" "));
                            ph.add(new MyChunk(pluginDisplayName, bolditalic));
                        }
                        // For incoming mail-like gateways the mailbox URL and user are added after
                        // the protocol text. "smime:" is in this list but "b2n:" gateways are read
                        // as MailEndpointDefinition too; a cast failure is swallowed by the catch
                        // below.
                        if (ports[i].isInitial() &&
                            ports[i].getGateway() != null &&
                           (ports[i].getGateway().startsWith("mail:") ||
                            ports[i].getGateway().startsWith("hprim:") ||
                            ports[i].getGateway().startsWith("smime:") ||
                            ports[i].getGateway().startsWith("b2n:")))
                        {
                            try
                            {
                                // On récupère l'adresse / utilisateur de la passerelle
                                int sc = ports[i].getGateway().indexOf(":");
                                s = ports[i].getGateway().substring(sc+1);
                                GatewayDefinition gw = jeefs.getGatewayDefinition(s);
                                if (gw != null)
                                {
                                    MailEndpointDefinition mail = (MailEndpointDefinition)gw.getReadFrom();

                                    ph.add(new MyChunk(" (URL: "));
                                    String url = mail.getProto() + "://" + mail.getHost();
                                    if (mail.getPort() != -1)
                                    {
                                        url += ":" + mail.getPort();
                                    }
                                    ph.add(new MyChunk(url, bold));
                                    ph.add(new MyChunk(" "+getResourceString("user")+" "));
                                    ph.add(new MyChunk(mail.getUser(), bold));
                                    ph.add(new MyChunk(")"));
                                }
                            }
                            catch (Exception e) {}
                        }
                        // Ajout d'info complémentaires relatives à la file d'échange pour certains types
                        // de ports (ftp, smb, mail, hprim)
                        if ((ports[i].getGateway() != null) &&
                            (ports[i].getGateway().startsWith("ftp:") ||
                             ports[i].getGateway().startsWith("smb:") ||
                             ports[i].getGateway().startsWith("mail:") ||
                             ports[i].getGateway().startsWith("hprim:")))
                        {
                            try
                            {
                                // Information complementaire sur la destination
                                s = ports[i].getUri();
                                int dash  = s.lastIndexOf('#');
                                s = s.substring(dash+1);
                                JmsDestination dest = jms.getJmsDestination(s);

                                if (dest != null)
                                {
                                    // Récupérer la définition de la file
                                    ConfigProperty[] cp = dest.getConfigProperty();
                                    s = (String)ConfigProperty.getValue("name", cp);
                                    QueueDefinition qdef = jeefs.getQueueDefinition(s);

                                    ph.add(new MyChunk(" " + getResourceString("dont_le_repertoire_local_est") + " "));
                                    ph.add(new MyChunk(qdef.getPath(), italic));
                                    if ((!StringUtility.isEmpty(qdef.getOnAcknowledge()))  &&
                                        (!"discard".equals(qdef.getOnAcknowledge())))
                                    {
                                        // Each extra detail starts on a new line with its own
                                        // bullet, written inline as ".\n•" within the same phrase.
                                        ph.add(new MyChunk(".\n\u2022 "));
                                        ph.add(new MyChunk(getResourceString("processed_files_are") + " " +
                                                           getResourceString("backed_up_in") + " "));
                                        ph.add(new MyChunk(qdef.getOnAcknowledge(), italic));
                                        // Purge and archive details are nested under the backup
                                        // directory, so they are only shown when processed files
                                        // are backed up.
                                        if (!StringUtility.isEmpty(qdef.getTriggerAction()))
                                        {
                                            ph.add(new MyChunk(".\n\u2022 "));
                                            ph.add(new MyChunk(getResourceString("dirPurged")));
                                            ph.add(new MyChunk(" "+qdef.getTriggerNumberOfDays()+" "));
                                            ph.add(new MyChunk(getResourceString("day")));

                                            // Backup strategie
                                            if (qdef.getTriggerAction().indexOf("zip") != -1)
                                            {
                                                ph.add(new MyChunk(".\n\u2022 "));
                                                ph.add(new MyChunk(getResourceString("archivedInDir")));

                                                ph.add(new MyChunk(" "+qdef.getTriggerZipPath(), italic));

                                                // Zero or less means no limit on kept backups, so
                                                // nothing is printed.
                                                if (qdef.getTriggerNumberOfBackups() > 0)
                                                {
                                                    ph.add(new MyChunk(".\n\u2022 "));
                                                    ph.add(new MyChunk(getResourceString("only")));
                                                    ph.add(new MyChunk(" "+qdef.getTriggerNumberOfBackups()+" ", bold));
                                                    ph.add(new MyChunk(getResourceString("keptFiles")));
                                                }
                                            }
                                        }
                                    }


                                    // Jam warning points
                                    if (qdef.getJamWarningPoints() != null)
                                    {
                                        ph.add(new MyChunk(".\n\u2022 "));

                                        // One warning point uses the singular wording; two or more
                                        // are joined with " ," before each value after the first.
                                        if (qdef.getJamWarningPoints().length == 1)
                                        {
                                            ph.add(new MyChunk(getResourceString("jamWarningPoint")));
                                            ph.add(new MyChunk(" "+qdef.getJamWarningPoints()[0]+" ", bold));
                                            ph.add(new MyChunk(getResourceString("files")));
                                        }
                                        else
                                        {
                                            ph.add(new MyChunk(getResourceString("jamWarningPoints")));
                                            for (int ii=0 ; ii<qdef.getJamWarningPoints().length ; ii++)
                                            {
                                                if (ii > 0)
                                                {
                                                    ph.add(new MyChunk(" ,"));
                                                }

                                                ph.add(new MyChunk(" "+qdef.getJamWarningPoints()[ii], bold));
                                            }
                                            ph.add(new MyChunk(" "));
                                            ph.add(new MyChunk(getResourceString("files")));
                                        }
                                    }
                                    // Inactivity timeouts
                                    if (qdef.getInactivityTimeouts() != null)
                                    {
                                        ph.add(new MyChunk(".\n\u2022 "));
                                        // Timeouts are shown as periods in days through
                                        // DateUtil.getPeriod, with the same singular/plural split
                                        // as the jam warning points.
                                        if (qdef.getInactivityTimeouts().length == 1)
                                        {
                                            ph.add(new MyChunk(getResourceString("inactivityTimeout")));
                                            ph.add(new MyChunk(" "+
                                                                    DateUtil.getPeriod(
                                                                    qdef.getInactivityTimeouts()[0],
                                                                    false,
                                                                    " "+getResourceString("day")), bold));
                                        }
                                        else
                                        {
                                            ph.add(new MyChunk(getResourceString("inactivityTimeouts")));
                                            for (int ii=0 ; ii<qdef.getInactivityTimeouts().length ; ii++)
                                            {
                                                if (ii > 0)
                                                {
                                                    ph.add(new MyChunk(" ,"));
                                                }
                                                ph.add(new MyChunk(" "+
                                                                        DateUtil.getPeriod(
                                                                        qdef.getInactivityTimeouts()[ii],
                                                                        false,
                                                                        " "+getResourceString("day")), bold));
                                            }
                                        }
                                    }
                                }
                            }
                            catch  (Exception e) {}
                        }
                        // The transport sentence for jms ports is always closed with a period,
                        // even when every lookup above failed.
                        ph.add(new MyChunk("."));
                    }
                    else if (ports[i].getType().equals("mdb"))
                    {
                        if ("PLUGIN".equals(ports[i].getSubType()))
                        {
                            String pluginModel = (String)ConfigProperty.getValue("pluginModel",
                                                                   ports[i].getExtraProperties());
                            String pluginDisplayName = "";

                            try
                            {
                                for (int ii=0 ; ii<plugins.getPortPlugin().length ; ii++)
                                {
                                    if (pluginModel.equals(plugins.getPortPlugin()[ii].getIdentifier()) ||
                                        pluginModel.equals(plugins.getPortPlugin()[ii].getDisplayName()))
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
                            ph.add(new MyChunk(getResourceString ("_-_le_transfert_des_messages_se_fait_par_le_protocole_du_plugin")+" "));
                            ph.add(new MyChunk(pluginDisplayName, bolditalic));
                            ph.add(new MyChunk("."));
                        }
                        else
                        {
                            ph.add(new MyChunk(getResourceString ("_-_le_transfert_des_messages_se_fait_par_protocole_tcp_ip")));
                        }
                    }
                    else if (ports[i].getType().equals("websrv"))
                    {
                        ph.add(new MyChunk(getResourceString ("_-_l_interaction_avec_l_application_se_fait_a_travers_") + " "));
                        Operation[] op = getOperation(ports[i].getName());
                        // With several operations the names are joined as "a, b and c": commas
                        // between all but the last two, then the localized "and". Zero operations
                        // falls through to op[0] and throws.
                        if (op.length > 1)
                        {
                            ph.add(new MyChunk(getResourceString ("_les_operations_") + " "));
                            for (int j=0 ; j<op.length ; j++)
                            {
                                s = op[j].getName();
                                // Only the text before '(' is shown, so a signature such as
                                // "send(String)" is displayed as "send".
                                int par = s.indexOf('(');
                                if (par != -1){
                                    s = s.substring(0, par);
                                }
                                ph.add(new MyChunk(s, bold));
                                if (j < op.length-2)
                                {
                                    ph.add(new MyChunk(", "));
                                }
                                else if (j < op.length-1)
                                {
                                    ph.add(new MyChunk(getResourceString ("_et_") + " "));
                                }
                            }
                        }
                        else
                        {
                            ph.add(new MyChunk(getResourceString ("_l_operation_") + " "));
                            s = op[0].getName();
                            int par = s.indexOf('(');
                            if (par != -1)
                            {
                                s = s.substring(0,par);
                            }
                            ph.add(new MyChunk(s, bold));
                        }
                        ph.add(new MyChunk(getResourceString ("_du_service_web_") + " "));
                        s = ports[i].getUri();
                        // The service name is the last segment after the final ':' and then the
                        // final '.', with a trailing "WebService" removed. For example
                        // "ws:a.b.OrderWebService" gives "Order".
                        int col = s.lastIndexOf(':');
                        s = s.substring (col+1);
                        int dot = s.lastIndexOf('.');
                        if (dot != -1)
                        {
                            s = s.substring(dot+1);
                        }
                        if (s.endsWith("WebService"))
                        {
                            // 10 is the length of "WebService".
                            s = s.substring(0,s.length()-10);
                        }
                        ph.add(new MyChunk(s, bold));
                        ph.add(new MyChunk("."));
                    }
                    else if (ports[i].getType().equals("ejb"))
                    {
                        ph.add(new MyChunk(getResourceString ("_-_l_interaction_avec_l_application_se_fait_") + " "));
                        File generate = null;
                        if (ports[i].getPath() != null)
                        {
                            // The EJB descriptor is expected at <path>/META-INF/generate.xml;
                            // without it the port is described through its operations.
                            StringBuilder sb = new StringBuilder (ports[i].getPath());
                            sb.append(File.separatorChar).append("META-INF");
                            sb.append(File.separatorChar).append("generate.xml");
                            generate = new File (sb.toString());
                        }
                        if ((generate != null) && (generate.exists()))
                        {
                            ph.add(new MyChunk(getResourceString ("_par_des_requetes_sql_sur_") + " "));
                            // Descriptors are cached by port path, so each generate.xml is read
                            // and converted only once per DocGenerator instance.
                            EjbDescr descr = ejbdescr.get(ports[i].getPath());
                            if (descr == null)
                            {
                                String xml = new String(FileContent.getContent(generate));
                                descr = (EjbDescr)x2j.convert(xml, new EjbDescr());
                                ejbdescr.put(ports[i].getPath(), descr);
                            }
                            // A comma in the table name is taken to mean a list of tables, which
                            // selects the plural wording.
                            if (descr.getTable().indexOf(',') != -1)
                            {
                                ph.add(new MyChunk(getResourceString ("_les_tables_") + " "));
                            }
                            else
                            {
                                ph.add(new MyChunk(getResourceString ("_la_table_") + " "));
                            }
                            ph.add(new MyChunk(descr.getTable(), bold));
                            ph.add(new MyChunk(getResourceString ("_de_la_base_de_donnees_") + " "));
                            ph.add(new MyChunk(getDataBase(descr.getDataSource()), bold));
                            ph.add(new MyChunk("."));
                        }
                        else
                        {
                            // A travers les operations
                            Operation[] op = getOperation(ports[i].getName());
                            if (op.length > 1)
                            {
                                ph.add(new MyChunk(getResourceString ("_a_travers_les_operations_") + " "));
                                for (int j=0 ; j<op.length ; j++)
                                {
                                    s = op[j].getName();
                                    int par = s.indexOf('(');
                                    if (par != -1){
                                        s = s.substring(0, par);
                                    }
                                    ph.add(new MyChunk(s, bold));
                                    if (j < op.length-2)
                                    {
                                        ph.add(new MyChunk(", "));
                                    }
                                    else if (j < op.length-1)
                                    {
                                        ph.add(new MyChunk(getResourceString ("_et_") + " "));
                                    }
                                }
                            }
                            else
                            {
                                ph.add(new MyChunk(getResourceString ("_a_travers_l_operation_") + " "));
                                s = op[0].getName();
                                int par = s.indexOf('(');
                                if (par != -1){
                                    s = s.substring(0, par);
                                }
                                ph.add(new MyChunk(s, bold));
                            }
                            ph.add(new MyChunk(getResourceString ("_du_composant_applicatif")));
                        }
                    }
                    else if (ports[i].getType().equals("work"))
                    {
                        ph.add(new MyChunk(getResourceString ("_-_l_interaction_avec_l_application_se_fait_a_travers_le_formulaire_") + " "));
                        Activity[] rcv = process.getReceive();
                        for (int ii=0 ; rcv!=null && ii<rcv.length ; ii++)
                        {
                            if (((Receive)rcv[ii]).getPortName().equals(ports[i].getName()))
                            {
                                s = ((Receive)rcv[ii]).getOperationName();
                                if (s.startsWith("_FORM_"))
                                {
                                    s = s.substring(6);
                                }
                                ph.add(new MyChunk(s, bold));
                                ph.add(new MyChunk(getResourceString ("_transmis_par_l_utilisateur")));
                                break;
                            }
                        }
                    }
                    else if (ports[i].getType().equals("java"))
                    {
                        try
                        {
                            if (ports[i].getUri().endsWith("zenvizo.process.TcpIpConnector"))
                            {
                                ph.add(new MyChunk(getResourceString ("_-_l_interaction_avec_l_application_se_fait_par_protocole_tcp_ip")));
                            }
                            else
                            {
                                ph.add(new MyChunk(getResourceString ("_-_l_interaction_avec_l_application_se_fait")));

                                // Map sql
                                boolean done = false;
                                // SQL wrapper ports are recognised by a URI ending in
                                // "SqlWrapperPort" that contains a dot after its first character.
                                if (ports[i].getUri().endsWith("SqlWrapperPort") && ports[i].getUri().indexOf('.')>0)
                                {
                                    File generate = null;
                                    if (ports[i].getPath() != null)
                                    {
                                        // Skips the 5-character "java:" prefix and keeps the text
                                        // up to the first dot as the subdirectory holding
                                        // generate.xml. For example "java:orders.SqlWrapperPort"
                                        // with path P gives P/orders/generate.xml.
                                        String x = ports[i].getUri().substring(5);
                                        int dot = x.indexOf('.');
                                        x = x.substring(0, dot);
                                        StringBuilder sb = new StringBuilder (ports[i].getPath());
                                        sb.append(File.separatorChar).append(x);
                                        sb.append(File.separatorChar).append("generate.xml");

                                        generate = new File (sb.toString());
                                    }
                                    if ((generate != null) && (generate.exists()))
                                    {
                                        errorCause = "generate.xml="+generate.getAbsolutePath();
                                        ph.add(new MyChunk(getResourceString ("_par_des_requetes_sql_sur_") + " "));

                                        // Unlike the ejb case this descriptor is read fresh every
                                        // time and not cached, and the data source is shown as
                                        // stored rather than through getDataBase.
                                        String xml = new String(FileContent.getContent(generate));
                                        EjbDescr descr = (EjbDescr)x2j.convert(xml, new EjbDescr());
                                        if (descr.getTable().indexOf(',') != -1)
                                        {
                                            ph.add(new MyChunk(getResourceString ("_les_tables_") + " "));
                                        }
                                        else
                                        {
                                            ph.add(new MyChunk(getResourceString ("_la_table_") + " "));
                                        }
                                        ph.add(new MyChunk(descr.getTable(), bold));
                                        ph.add(new MyChunk(getResourceString ("_de_la_base_de_donnees_") + " "));
                                        ph.add(new MyChunk(descr.getDataSource(), bold));
                                        ph.add(new MyChunk("."));
                                        done = true;
                                    }
                                }
                                // Falls back to the operation list when no SQL descriptor was
                                // found.
                                if (!done)
                                {
                                    Operation[] op = getOperation(ports[i].getName());
                                    if (op.length > 1)
                                    {
                                        ph.add(new MyChunk(getResourceString ("_a_travers_les_operations_") + " "));
                                        for (int j=0 ; j<op.length ; j++)
                                        {
                                            s = op[j].getName();
                                            int par = s.indexOf('(');
                                            if (par != -1){
                                                s = s.substring(0, par);
                                            }
                                            ph.add(new MyChunk(s, bold));
                                            if (j < op.length-2)
                                            {
                                                ph.add(new MyChunk(", "));
                                            }
                                            else if (j < op.length-1)
                                            {
                                                ph.add(new MyChunk(getResourceString ("_et_") + " "));
                                            }
                                        }
                                    }
                                    else
                                    {
                                        ph.add(new MyChunk(getResourceString ("_a_travers_l_operation_") + " "));
                                        s = op[0].getName();
                                        int par = s.indexOf('(');
                                        if (par != -1){
                                            s = s.substring(0, par);
                                        }
                                        ph.add(new MyChunk(s, bold));
                                    }
                                    if ("PLUGIN".equals(ports[i].getSubType()))
                                    {
                                        ph.add(new MyChunk(getResourceString ("_d_un_port_plugin_")));

                                        String pluginModel = (String)ConfigProperty.getValue("pluginModel",
                                                                               ports[i].getExtraProperties());
                                        String pluginDisplayName = "";
                                        try
                                        {
                                            for (int ii=0 ; ii<plugins.getPortPlugin().length ; ii++)
                                            {
                                                if (pluginModel.equals(plugins.getPortPlugin()[ii].getIdentifier()) ||
                                                    pluginModel.equals(plugins.getPortPlugin()[ii].getDisplayName()))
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
                                        ph.add(new MyChunk(pluginDisplayName, bolditalic));
                                    }
                                    else if ("W4".equals(ports[i].getSubType()))
                                    {
                                        ph.add(new MyChunk(getResourceString ("_d_un_port_w4")));
                                    }
                                    else if (ports[i].getUri().startsWith("java:connector_"))
                                    {
                                        ph.add(new MyChunk(getResourceString ("_de_la_connexion_mainframe")));
                                    }
                                    else
                                    {
                                        ph.add(new MyChunk(getResourceString ("_d_un_objet_java")));
                                    }
                                }
                            }
                        }
                        catch (Exception e)
                        {
                            // Rethrown unchanged so the outer catch can add the port name and
                            // errorCause.
                            throw e;
                        }
                    }
                    else
                    {
                        // An unknown port type is only logged; its list entry still holds the name
                        // and any description.
                        System.err.println("Type de port oublié : " + ports[i].getType() + " URI : " + ports[i].getUri());
                    }
                    // Every non-timer port gets exactly one list item, whatever text was produced
                    // for it.
                    listItem.add(ph);
                    list.add(listItem);
                }
            }
            p.add(list);
            // Leaves 10 points of space between the port list and whatever follows.
            p.setSpacingAfter(10f);
            document.add(p);
        }
        catch (Exception e)
        {
            // The original exception is kept as the cause.
            String msg = "Error while generating documentation for port '"+portName + "'";
            if (errorCause != null)
            {
                msg = msg + " (" +  errorCause + ")";
            }
            throw new RuntimeException(msg, e);
        }
    }

    // Looks up the operations of a port by name in the process definitions, returning the first
    // match in declaration order; a duplicate name never reaches the later entries.
    private Operation[] getOperation(String portName)
    {
        Port[] origPorts = process.getDefinitions().getPort();  // Récupère la liste des ports
        for (int ii=0 ; ii<origPorts.length ; ii++)
        {
            if (origPorts[ii].getName().equals(portName))
            {
                return origPorts[ii].getOperation();
            }
        }
        return null;
    }
}
