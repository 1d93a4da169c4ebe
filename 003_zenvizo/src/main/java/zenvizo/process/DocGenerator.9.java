package zenvizo.process;

import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.List;
import com.lowagie.text.ListItem;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import java.io.File;
import java.util.Iterator;
import java.util.TreeMap;
import zenvizo.process.bpel.Activity;
import zenvizo.process.bpel.Alert;
import zenvizo.process.bpel.Notification;
import zenvizo.process.bpel.Port;
import zenvizo.process.bpel.ProcessBase;
import zenvizo.server.deploy.runtime.Resources;
import zenvizo.tools.SimpleExecutor;
import zenvizo.util.ClassVersion;
import zenvizo.util.StringUtility;

@ClassVersion(
    date = {"12/11/2009","02/04/2010","11/05/2010","23/06/2010","28/01/2011","25/02/2011","11/05/2012","11/01/2013","18/07/2013","15/10/2013","21/10/2014","17/12/2014","21/01/2015","03/02/2015","04/08/2016","20/02/2019","14/01/2021","17/01/2022"},
    reason = {"Data Queue port","HprimNet port","MessageReader / MessageWriter","B2Noemie port","major upgrade : all activities are processed","add extra-doc.html at begining of document (if exists)","handle null condition","handle error on output port with initial=true :-/","more details for queues + model inserted in pdf + new activities","notification list with emails","use of MyChunk, MyParagraph, MyPhrase in order to avoid NPE if null String in constructor","setOutputDir()","generates documentation for every linked-process","bug fixed for linked-process gw","handle URLParser exception + search for global URL resources","add boolean generateHtml + generateRtf (default to false) + generatePdf (default true)","correction : utilisation de ResourceBundle au lieu de zenvizo.ui.util.ResourceLoader","add error source for processPorts()"}
)
public class DocGenerator {

    private zenvizo.process.bpel.Process process;
    private Resources jbresources;
    private String outputName;

    Font font = FontFactory.getFont("Helvetica",10,Font.NORMAL);
    Font bold = FontFactory.getFont("Helvetica",10,Font.BOLD);
    Font italic = FontFactory.getFont("Helvetica",10,Font.ITALIC);
    Font bolditalic = FontFactory.getFont("Helvetica",10,Font.BOLDITALIC);
    Font bigBold = FontFactory.getFont("Helvetica",14,Font.BOLD);
    Font hudge = FontFactory.getFont("Helvetica",18,Font.BOLD);
    Font fontError = FontFactory.getFont("Helvetica",10,Font.NORMAL,red);
    Font boldError = FontFactory.getFont("Helvetica",10,Font.BOLD,red);
    Font italicRed = FontFactory.getFont("Helvetica",10,Font.ITALIC,red);
    Font italicBlue = FontFactory.getFont("Helvetica",10,Font.ITALIC,blue);
    
    // Shared working fields reused across the process methods; each section reassigns them, so the
    // methods must not run concurrently on one instance.
    MyParagraph p;
    MyPhrase ph;
    List list;
    
    File mainPdfFile;
    boolean debug;

    private void processActivities(Document document, Port[] ports) throws DocumentException { // activity list

        p = new MyParagraph(getString("dataFlow"),bigBold);
        p.setAlignment(Paragraph.ALIGN_CENTER);
        p.setSpacingBefore(20.0f);
        p.setSpacingAfter(20.0f);
        document.add(p);

        list = new List(false);
        list.setListSymbol("");

        // Scope activities are listed before the fault handlers, so the fault handler item always
        // comes last in the data flow list.
        getScopeActivities(process.getScope(),ports,list,false);

        if (process.getScope().getFaultHandler() != null) {
            List faultScope = new List(true,true,20.0f);
            for (int j=0; j<process.getScope().getFaultHandler().length; j++) {
                // A fault handler's own scope sequence takes precedence; its direct sequence is
                // used only when it has no scope, and a handler with neither adds nothing.
                if (process.getScope().getFaultHandler()[j].getScope() != null) getSequenceActivities(process.getScope().getFaultHandler()[j].getScope().getSequence(),ports,faultScope,true);
                else if (process.getScope().getFaultHandler()[j].getSequence() != null) getSequenceActivities(process.getScope().getFaultHandler()[j].getSequence(),ports,faultScope,true);
            }
            // Empty phrase in the error font that only carries the bold red fault handler title
            // chunk.
            MyPhrase p2 = new MyPhrase("",fontError);
            p2.add(new MyChunk(getString("FaultHandler"),boldError));
            ListItem item2 = new ListItem(p2);
            item2.add(faultScope);
            list.add(item2);
        }

        p = new MyParagraph("",font);
        p.add(list);
        p.setSpacingAfter(10.0f);
        document.add(p);
    }

    private void processAlerts(Document document) throws DocumentException { // Alerts

        // The TreeMap is keyed by sequence number, so alerts come out in ascending sequence order
        // whatever order getActivity finds them in.
        TreeMap<Integer,Activity> act = new TreeMap<Integer,Activity>();
        getActivity(process.getScope().getSequence(),act);

        MyParagraph pa = new MyParagraph(getResourceString("alertes"),bigBold);
        pa.setAlignment(Paragraph.ALIGN_CENTER);
        pa.setSpacingBefore(20.0f);
        pa.setSpacingAfter(20.0f);

        p = new MyParagraph("",font);
        list = new List(false,20.0f);
        list.setListSymbol(new MyChunk("\u2022",bold)); // puce

        int nb = 0;
        Iterator<Integer> it = act.keySet().iterator();
        while (it.hasNext()) {
            Integer sequence = it.next();
            Activity activity = act.get(sequence);
            if (!(activity instanceof Alert)) continue;
            Alert alert = (Alert)activity;

            ph = new MyPhrase("",font);
            ph.add(new MyChunk(activity.getName(),bolditalic));
            if (activity.getDescription() != null) {
                ph.add(new MyChunk(" "));
                ph.add(new MyChunk(getDescription(activity.getDescription()),italic));
                ph.add(new MyChunk(" "));
            }
            ph.add(new MyChunk(getResourceString("_est_declenchee_sur_la_cause_")+" "));
            ph.add(new MyChunk(alert.getCauseName(),italic));
            ListItem listItem = new ListItem(ph);

            list.add(listItem);
            nb++;
        }

        p.add(list);
        p.setSpacingAfter(10.0f);
        // The heading and list are built first but added only if at least one Alert was found, so
        // a process without alerts gets no empty "alertes" section.
        if (nb > 0) {
            document.add(pa);
            document.add(p);
        }
    }

    private void processNotifications(ProcessBase processBase,List list) {
        Notification[] notifications = processBase.getNotification();
        if (notifications != null) {
            p = new MyParagraph(getResourceString("les_erreurs_sont_notifiees_par_e-mail_aux_destinataires_suivants___")+" ",font);
            for (int i=0; i<notifications.length; i++) {
                // Each notification is wrapped separately so a failure on one (for instance a null
                // email array) only drops that entry and the rest of the list is still rendered.
                try {
                    List l = new List(false,20.0f);
                    l.setListSymbol(new MyChunk("\u2022",bold)); // puce
                    MyParagraph pp = new MyParagraph("",font);
                    pp.add(new MyChunk(notifications[i].getName(),bold));
                    pp.add(new MyChunk(" : "));
                    for (int j=0; j<notifications[i].getEmail().length; j++) {
                        if (j > 0) pp.add(new MyChunk(", "));
                        String email = notifications[i].getEmail()[j];
                        boolean cp = false;
                        boolean rsc = false;
                        if (email.startsWith("${configParameter/")) { // replaced by the value of the named config parameter
                            // Strips the 18-character prefix "${configParameter/" and then the
                            // trailing closing brace, leaving only the parameter name; for
                            // "${configParameter/mailTo}" this yields "mailTo". An entry shorter
                            // than 19 characters would make the second substring throw, which the
                            // surrounding catch absorbs, dropping that whole notification.
                            String val = email.substring(18);
                            val = val.substring(0,val.length()-1);
                            // When no config parameter matches the name, email keeps its raw
                            // "${configParameter/...}" form and is printed in plain italic because
                            // cp stays false.
                            for (int ii=0; ii<processBase.getConfigParameter().length; ii++) {
                                if (processBase.getConfigParameter()[ii].getName().equals(val)) {
                                      email = processBase.getConfigParameter()[ii].getValue();
                                      cp = true;
                                      break;
                                }
                            }
                        } else if (email.indexOf('@') == -1) { // no '@' : look the name up in the URL resources
                            if (jbresources.getUrlResource() != null) {
                                // The loop does not break on a match, so if several URL resources
                                // share the same JNDI name, the last one wins.
                                for (int ii=0; ii<jbresources.getUrlResource().length; ii++) {
                                    if (jbresources.getUrlResource()[ii].getJndiName().equals(email)) {
                                        email = jbresources.getUrlResource()[ii].getUrl();
                                         // Drops the 6-character "email:" scheme so only the
                                         // address is shown.
                                         if (email.startsWith("email:")) email = email.substring(6);
                                        rsc = true;
                                    }
                                }
                            }
                        }
                        if (cp) {
                            pp.add(new MyChunk(email,italicBlue));
                            pp.add(new MyChunk(" (config-param)",italicBlue));
                        } else if (rsc) {
                            pp.add(new MyChunk(email,italicRed));
                            pp.add(new MyChunk(" (resource)",italicRed));
                        } else pp.add(new MyChunk(email,italic));
                    }
                    l.add(new ListItem(pp));
                    // A new sub-list is made per notification and appended to the same paragraph,
                    // so each recipient group starts its own bulleted block.
                    p.add(l);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The paragraph is added only when notifications exist; with a null array nothing
            // appears in the caller's list.
            list.add(new ListItem(p));
        }
    }

    private void processGeneral(ProcessBase processBase,Document document) throws Exception { // caractéristiques principales

        p = new MyParagraph(getResourceString("caracteristiques_generales"),bigBold);
        p.setAlignment(Paragraph.ALIGN_CENTER);
        p.setSpacingBefore(20.0f);
        p.setSpacingAfter(20.0f);
        document.add(p);

        list = new List(false,20.0f);
        list.setListSymbol(new MyChunk("\u2022",hudge)); // puce

        if (!processBase.getAutoEnable()) list.add(new ListItem(getResourceString("process_disabled"),boldError));
        if (!StringUtility.isEmpty(processBase.getWorkingCalendar())) {
            p = new MyParagraph(getResourceString("workingCalendar")+" ",font);
            p.add(new MyChunk(processBase.getWorkingCalendar(),bold));
            list.add(new ListItem(p));
        }
        if (!StringUtility.isEmpty(processBase.getWorkingCronExpression())) {
            p = new MyParagraph(getResourceString("workingCronExpression")+" ",font);
            p.add(new MyChunk(processBase.getWorkingCronExpression(),bold));
            list.add(new ListItem(p));
        }
        // Exactly one ordering line is shown: strict order wins; otherwise maxInstances 1 forbids
        // parallel runs, above 1 the "%s" placeholder is replaced by the limit (e.g. 4), and 0 or
        // a negative value means unlimited parallel runs.
        if (process.getStrictOrder()) list.add(new ListItem(getResourceString("l_execution_est_strictement_ordonnee_par_rapport_a_l_application_emettrice"),font));
        else if (process.getMaxInstances() == 1) list.add(new ListItem(getResourceString("aucun_ordre_d_execution_n_est_impose__les_executions_paralleles_sont_interdites"),font));
        else if (process.getMaxInstances() > 1) list.add(new ListItem(getResourceString("aucun_ordre_d_execution_n_etant_impose__nb_executions_paralleles_sont_admises").replaceAll("%s",""+process.getMaxInstances()),font));
        else list.add(new ListItem(getResourceString("aucun_ordre_d_execution_n_etant_impose__des_executions_paralleles_sont_admises"),font));

        if (process.getTransacted()) list.add(new ListItem(getResourceString("le_traitement_du_processus_est_transactionnel__toute_mise_a_jour_dans_des_bases_de_donnees_est_annulee_en_cas_d_erreur"),font));

        if (processBase.getHistorySize() > 0) {
            p = new MyParagraph(getResourceString("seuls_les_")+" ",font);
            String s = ""+processBase.getHistorySize();
            p.add(new MyChunk(s,bold));
            p.add(getResourceString("_derniers_historiques_d_execution_sont_gardes"));
            // When the context history size equals the execution history size, one shared phrase
            // is used instead of repeating the count.
            if (processBase.getHistoryContextSize() == processBase.getHistorySize()) p.add(new MyChunk(getResourceString("_ansi_que_l_historique_des_messages_traites")));
            else if (processBase.getHistoryContextSize() > 0) {
                p.add(new MyChunk(getResourceString("_les_")+" "));
                s = ""+processBase.getHistoryContextSize();
                p.add(new MyChunk(s,bold));
                p.add(new MyChunk(getResourceString("_derniers_historiques_des_messages_traites_sont_conserves_egalement")));
            }
            else p.add(new MyChunk("."));
            list.add(new ListItem(p));
        }

        if (processBase.getHistoryDuration() > 0) {
            p = new MyParagraph(getResourceString("l_historique_d_execution_est_garde_")+" ",font);
            String s = getDuration(processBase.getHistoryDuration());
            p.add(new MyChunk(s,bold));
            // Same rule as the size-based history: equal durations share one phrase, a positive
            // different duration is spelled out, otherwise only a full stop is added.
            if (processBase.getHistoryDuration() == processBase.getHistoryContextDuration()) p.add(new MyChunk(getResourceString("_ansi_que_l_historique_des_messages_traites")));
            else if (processBase.getHistoryContextDuration() > 0) {
                p.add(new MyChunk(getResourceString("_les_historiques_des_messages_traites_sont_conserves_")+" "));
                s = getDuration(processBase.getHistoryContextDuration());
                p.add(new MyChunk(s,bold));
                p.add(new MyChunk("."));
            }
            else p.add(new MyChunk("."));
            list.add(new ListItem(p));
        }

        // Only when both size and duration limits are zero is the history reported as never purged
        // automatically; negative values fall through without any line.
        if (processBase.getHistorySize() == 0 && processBase.getHistoryDuration() == 0) list.add(new ListItem(getResourceString("l_historique_d_execution_n_est_pas_purge_automatiquement"),font));

        if (processBase.getArchive()) {
            p = new MyParagraph(getResourceString("l_historique_purge_est_archive_dans_le_repertoire_")+" ",font);
            String s = processBase.getArchivePath();
            p.add(new MyChunk(s,bold));
            // The archive count is mentioned only when positive; the sentence always ends with a
            // full stop.
            if (processBase.getMaxArchiveCount() > 0) {
                p.add(new MyChunk(getResourceString("_et_un_maximum_de_")+" "));
                s = ""+processBase.getMaxArchiveCount();
                p.add(new MyChunk(s,bold));
                p.add(new MyChunk(getResourceString("_archives_sont_gardees")));
            }
            p.add(new MyChunk("."));
            list.add(new ListItem(p));
        }
        document.add(list);
    }

    // iText chunk constructors are given "" instead of null, so getters returning null can be
    // passed in directly.
    class MyChunk extends Chunk { // to prevent NPE with null string

        MyChunk(String s) {
            super(s==null?"":s);
        }

        MyChunk(String s, Font font) {
            super(s==null?"":s,font);
        }
    }

    // Same null guard for paragraph text; the Phrase constructor is passed through unchanged.
    class MyParagraph extends Paragraph { // to prevent NPE with null string

        MyParagraph() {
           super();
        }

        MyParagraph(String s) {
            super(s==null?"":s);
        }

        MyParagraph(Phrase s) {
            super(s);
        }

        MyParagraph(String s, Font font) {
            super(s==null?"":s,font);
        }
    }

    // Same null guard for phrase text.
    class MyPhrase extends Phrase { // to prevent NPE with null string

        MyPhrase() {
            super();
        }

        MyPhrase(String s) {
            super(s==null?"":s);
        }

        MyPhrase(String s, Font font) {
            super(s==null?"":s,font);
        }
    }

    public static final void main(String[] args) throws Exception {
        DocGenerator gen = new DocGenerator();
        // Defaults the output name to the current directory before the arguments are parsed.
        gen.outputName = ".";

        String pdfViewer = null;

        for (int i=0; i<args.length; i++) {
            // Each option taking a value is matched only when a following argument exists;
            // otherwise it is silently ignored. Unknown arguments are ignored too.
            if ("-n".equals(args[i]) && i<args.length-1) { gen.setProcessName(args[++i]); }
            else if ("-o".equals(args[i]) && i<args.length-1) { gen.setOutputDir(new File(args[++i])); }
            else if ("-d".equals(args[i]) && i<args.length-1) { gen.setZenvizoBase(args[++i]); }
            else if ("-h".equals(args[i]) && i<args.length-1) { gen.setZenvizoHost(args[++i]); }
            else if ("-error".equals(args[i]) && i<args.length-1) { gen.setErrorColor(args[++i]); }
            else if ("-comment".equals(args[i]) && i<args.length-1) { gen.setCommentColor(args[++i]); }
            else if ("-an".equals(args[i]) && i<args.length-1) { gen.setActivityNameColor(args[++i]); }
            else if ("-at".equals(args[i]) && i<args.length-1) { gen.setActivityTypeColor(args[++i]); }
            else if ("-co".equals(args[i]) && i<args.length-1) { gen.setConditionColor(args[++i]); }
            else if ("-pdf".equals(args[i]) && i<args.length-1) { pdfViewer = args[++i]; }
            else if ("-debug".equals(args[i])) { gen.debug = true; }
        }
        gen.generate();
        // Prints the main PDF path on standard error so it can be seen even when standard output
        // is redirected.
        System.err.println(gen.mainPdfFile);
        if (pdfViewer != null) {
            // The viewer command is split on spaces so it may carry its own arguments; the
            // generated PDF's absolute path is appended as the last argument.
            String[] tab = StringUtility.toArray(pdfViewer, " ", true);
            final String[] tmp = new String[tab.length+1];
            for (int i=0; i<tab.length; i++) tmp[i] = tab[i];
            tmp[tab.length] = gen.mainPdfFile.getAbsolutePath();
            SimpleExecutor exec = new SimpleExecutor();
            exec.execute(tmp);
        }
    }
}
