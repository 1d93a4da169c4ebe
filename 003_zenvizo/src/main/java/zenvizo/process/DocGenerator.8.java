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
import java.net.MalformedURLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import zenvizo.jms.gw.B2NoemieEndpointDefinition;
import zenvizo.jms.gw.DataQueueEndpointDefinition;
import zenvizo.jms.gw.GatewayDefinition;
import zenvizo.jms.gw.HprimNetEndpointDefinition;
import zenvizo.jms.gw.MailEndpointDefinition;
import zenvizo.jms.server.conf.JmsServer;
import zenvizo.jms.server.conf.QueueDefinition;
import zenvizo.process.bpel.Activity;
import zenvizo.process.bpel.Grant;
import zenvizo.process.bpel.Message;
import zenvizo.process.bpel.OnMessage;
import zenvizo.process.bpel.Operation;
import zenvizo.process.bpel.Pick;
import zenvizo.process.bpel.Port;
import zenvizo.process.bpel.PrincipalPermission;
import zenvizo.server.deploy.ConfigProperty;
import zenvizo.server.deploy.runtime.ZenvizoEa;
import zenvizo.server.deploy.runtime.ZenvizoServer;
import zenvizo.server.deploy.runtime.Jms;
import zenvizo.server.deploy.runtime.JmsDestination;
import zenvizo.server.deploy.runtime.Resources;
import zenvizo.util.ClassVersion;
import zenvizo.util.StringUtility;
import zenvizo.util.URLParser;

/**
* That class generates a documentation from the descriptors of a
* zenvizo process.
*
*/
@ClassVersion(date={"12/11/2009","02/04/2010","11/05/2010","23/06/2010","28/01/2011","25/02/2011",
		    "11/05/2012", "11/01/2013", "18/07/2013", "15/10/2013",
		    "21/10/2014", "17/12/2014", "21/01/2015", "03/02/2015", "04/08/2016", "20/02/2019",
		    "14/01/2021", "17/01/2022"},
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
		      "add error source for processPorts()"}
)
public class DocGenerator {
	private zenvizo.process.bpel.Process process;
	ZenvizoServer jbserver;
	private JmsServer jeefs;
	private Jms jms;
	private Resources plugins;
	private ZenvizoEa jeebopea;
	private String zenvizoHost="localhost";
	
	Font font = FontFactory.getFont(FontFactory.HELVETICA,10,Font.NORMAL);
	Font bold = FontFactory.getFont(FontFactory.HELVETICA,10,Font.BOLD);
	Font bolditalic = FontFactory.getFont(FontFactory.HELVETICA,10,Font.BOLDITALIC);
	Font bigBold = FontFactory.getFont(FontFactory.HELVETICA,14,Font.BOLD);
	Font activityTypeFont = FontFactory.getFont(FontFactory.HELVETICA,10,Font.BOLD,activityTypeColor);
	MyParagraph p;
	MyPhrase ph;    
	SimpleDateFormat sdf;

	boolean french;
	ArrayList<Port> initialPorts=new ArrayList<>();

	// Chunk subclass that turns a null text into an empty string, so descriptor fields that may be
	// null can be passed straight to the PDF builder.
	class MyChunk extends Chunk {
		MyChunk(String s) { super(s==null?"":s); }
		MyChunk(String s,Font f) { super(s==null?"":s,f); }
	}
	// Paragraph subclass with the same null-to-empty rule; the Phrase constructor passes its
	// argument unchanged.
	class MyParagraph extends Paragraph {
		MyParagraph() { }
		MyParagraph(String s) { super(s==null?"":s); }
		MyParagraph(Phrase p) { super(p); }
		MyParagraph(String s,Font f) { super(s==null?"":s,f); }
	}
	// Phrase subclass with the same null-to-empty rule as MyChunk.
	class MyPhrase extends Phrase {
		MyPhrase() { super(); }
		MyPhrase(String s) { super(s==null?"":s); }
		MyPhrase(String s,Font f) { super(s==null?"":s,f); }
	}

/**
* Completes the list of initial ports with the other ports of a pick
* that listens on the first initial port, then writes the section
* describing how the process is started.
*/
private void processInitialPort(Document document,Port[] ports)
throws DocumentException {
	   // Nothing is written when no initial port was collected; the whole section, title included,
	   // is skipped.
	   if(initialPorts.size()>0) {
		// the other ports of a pick listening on the first initial port also start the process
		Activity[] activities=process.getScope().getSequence().getActivity();
		// Only the top-level activities of the process sequence are scanned; picks nested deeper
		// are not examined.
		for(int i=0; i<activities.length; i++) {
			if(activities[i] instanceof Pick) {
				boolean found=false;
				OnMessage[] onMessage=((Pick)activities[i]).getOnMessage();
				for(int j=0; j<onMessage.length; j++)
					if( initialPorts.get(0).getName().equals(onMessage[j].getPortName()) ) {
						found=true;
						break;
					}
				// Ports are added in the order of the pick's onMessage entries, after the first
				// initial port. Only the first initial port is matched, so a port already in the
				// list can be added a second time if it is also a branch of the pick.
				if(found) {
					for(int j=0; j<onMessage.length; j++)
						if( ! initialPorts.get(0).getName().equals(onMessage[j].getPortName()) ) {
							for(int k=0; k<ports.length; k++)
								if( ports[k].getName().equals(onMessage[j].getPortName()) ) {
									initialPorts.add(ports[k]);
									break;
								}
						}
				}
			}
		}

		 // process all the Initial ports
		 p=new MyParagraph(getString("starting"),bigBold);
         p.setAlignment(Paragraph.ALIGN_CENTER);
         p.setSpacingBefore(20);
         p.setSpacingAfter(10);
         document.add(p);
         
		 MyPhrase phrase=new MyPhrase(getResourceString("le_processus_est_declenche"),font);
		 List list=null;
		 // With several starting ports each one becomes a list item and the phrase ends with " :"
		 // before the list; with a single port the text is appended directly to the opening
		 // phrase.
		 if(initialPorts.size()>1) {
			 list=new List(false,15); // numbered=false, symbolIndent=15
			 phrase.add(" :");
			 phrase.add(list);
			 // ph collects the text of one list item and is replaced after each port; in the
			 // single-port case it is the opening phrase itself.
			 ph=new MyPhrase("",font);
		 }
		 else {
			 ph=phrase;
		 }
		 for(int np=0; np<initialPorts.size(); np++) {
			Port initialPort=(Port)initialPorts.get(np);
			if(initialPorts.size()>1) {
				ph.add(new MyChunk(initialPort.getName(),activityTypeFont));
				ph.add(" : ");
			}
			// The port type selects which sentence is built; a type matching none of the branches
			// adds only its name, and only when there are several ports.
			if(initialPort.getType().equals("jms")) {
				ph.add(new MyChunk(getResourceString("_sur_l_arrivee")));
				Operation[] op=getOperation(initialPort.getName());
				for(int j=0; op!=null && j<op.length; j++) {
					if( j>0 )
						ph.add(new MyChunk(getResourceString("_ou")));

					ph.add(new MyChunk(getResourceString("_du_message_")+" "));
					String m=op[j].getOutput();
					Message msg=process.getDefinitions().getMessage(m);
					if( msg!=null ) {
						// For a URI such as "record:a.b.PATIENT_MSG/Rec1", the key becomes
						// "PATIENT" (package prefix and "_MSG" suffix removed) and the record name
						// "Rec1". A URI with no '/' after the prefix makes substring throw.
						if(msg.getUri().startsWith("record:")==true) {
							String s=msg.getUri().substring(7);
							int slash=s.indexOf('/');
							String key=s.substring(0,slash);
							int dot=key.lastIndexOf('.');
							if(dot!=-1)
								key=key.substring(dot+1);
							if( key.endsWith("_MSG") )
								key=key.substring(0,key.length()-4);
							String rec=s.substring(slash+1);
							ph.add(new MyChunk(rec,bold));
							ph.add(new MyChunk(getResourceString("_de_type_")+" "));
							ph.add(new MyChunk(key,bold));
						}
						else if(msg.getUri().startsWith("blob:")==true) {
							ph.add(new MyChunk(getResourceString("_blob_")+" "));
							ph.add(new MyChunk(msg.getName(),bold));
						}
						else if( "java:zenvizo.jms.MailMessage".equals(msg.getUri()) ) {
							ph.add(new MyChunk(getResourceString("e-mail")));
						}
						else {
							ph.add(new MyChunk(msg.getUri(),bold));
						}
					}
				}
				if(initialPort.getEis()!=null)
					ph.add(new MyChunk(getResourceString("_de_l_application_")+" "));
				else
					ph.add(new MyChunk(getResourceString("_dans_le_port_entrant_")+" "));
				// The EIS name is preferred to the port name when the port declares one.
				String s=(initialPort.getEis()!=null) ? initialPort.getEis() : initialPort.getName();
				ph.add(new MyChunk(s,bold));
				if(initialPort.getGateway()!=null) {
                    // The gateway attribute has the form "proto:name"; the part before the first
                    // ':' selects the wording below, the rest is looked up in the JMS server
                    // configuration.
                    int col=initialPort.getGateway().indexOf(':');
					String proto=initialPort.getGateway().substring(0,col);
					String gwName=initialPort.getGateway().substring(col+1);
					GatewayDefinition gw=jeefs.getGatewayDefinition(gwName);
					String url=gw.getReadFrom().getUrl();
					String user=gw.getReadFrom().getUser();
					if( user==null) user="";

					String path=null;
					if(((Object)gw.getReadFrom() instanceof MailEndpointDefinition)) {
						int port=((MailEndpointDefinition)(Object)gw.getReadFrom()).getPort();
						// A mail endpoint with no explicit port (-1) is shown with the standard
						// POP3 (110) or IMAP (143) port; the rebuilt URL replaces the configured
						// one for the host lookup.
						if( port==-1 && "pop3".equals(((MailEndpointDefinition)(Object)gw.getReadFrom()).getProto()))
							port=110;
						else if( port==-1 && "imap".equals(((MailEndpointDefinition)(Object)gw.getReadFrom()).getProto()))
							port=143;
						url=((MailEndpointDefinition)(Object)gw.getReadFrom()).getProto()+"://"+((MailEndpointDefinition)(Object)gw.getReadFrom()).getHost()+":"+port;
					}
					else if(((Object)gw.getReadFrom() instanceof DataQueueEndpointDefinition)) {
						path=((DataQueueEndpointDefinition)(Object)gw.getReadFrom()).getPath();
					}
					// A non-null path only comes from a Data Queue endpoint, and it switches the
					// wording from file transfer to data-queue reading.
					if( path==null ) {
						ph.add(new MyChunk(getResourceString("_qui_transfert_les_fichiers_par_")+" "));
					}
					else {ph.add(new MyChunk(getResourceString("_qui_lit_les messages_dans_la_data_queue_")+" "));}
					String host="";
					String dir="";
					if(url!=null) {
						URLParser up=null;
						try {
							up=new URLParser(url);
	
							host=up.getHost();
							dir=up.getFile();
						} catch(MalformedURLException mue) {
							// A URL the parser rejects may be the name of a global URL resource;
							// if that lookup also gives nothing, host and directory stay empty.
							if( (up=getGlobalUrlResource(url, mue))!=null ) {
								host=up.getHost();
								dir=up.getFile();
							}
						}
					}
					if("ftp".equals(proto))	{
						ph.add(new MyChunk("FTP",bold));
						ph.add(new MyChunk(getResourceString("_depuis_la_machine_")+" "));
						ph.add(new MyChunk(host,bold));
						if(StringUtility.isEmpty(dir)==false) {
							ph.add(new MyChunk(getResourceString("_(repertoire_")+" "));
							ph.add(new MyChunk(dir,bold));
							ph.add(new MyChunk(" "+getResourceString("de_l_utilisateur")+" "));
							ph.add(new MyChunk(user,bold));
							ph.add(new MyChunk(")"));
						}
						else {
							ph.add(new MyChunk(" ("+getResourceString("compte_utilisateur")+" "));
							ph.add(new MyChunk(user,bold));
							ph.add(new MyChunk(")"));
						}
					}
					else if("smb".equals(proto)) { // partage réseau CIFS / SMB (Common Internet File System / Session Message Block)
						ph.add(new MyChunk("CIFS",bold));
						ph.add(new MyChunk(getResourceString("_depuis_la_machine_")+" "));
						ph.add(new MyChunk(host,bold));
						if(StringUtility.isEmpty(dir)==false) {
							ph.add(new MyChunk(getResourceString("_(repertoire_")+" "));
							ph.add(new MyChunk(dir, bold));
							ph.add(new MyChunk(")"));
						}
					}
					else if("tcp".equals(proto) && path!=null) {
						ph.add(new MyChunk("DQ",bold));
						ph.add(new MyChunk(getResourceString("_depuis_la_machine_")+" "));
						ph.add(new MyChunk(host,bold));
						// The check is on dir, but the text shown is the data-queue path.
						if(StringUtility.isEmpty(dir)==false) {
							ph.add(new MyChunk(getResourceString("_(path_")+" "));
							ph.add(new MyChunk(path, bold));
							ph.add(new MyChunk(")"));
						}
					}
					else if("http".equals(proto))	{
						ph.add(new MyChunk("HTTP",bold));
						ph.add(new MyChunk(getResourceString("_depuis_l_url")));
						ph.add(new MyChunk(gw.getReadFrom().getUrl(),bold));
					}
					else if("mail".equals(proto)) { 
						ph.add(new MyChunk(getResourceString("e-mail"),bold));
						ph.add(new MyChunk(getResourceString("_depuis_l_adresse_")+" "));
						s=gw.getReadFrom().getUser()+"@"+((MailEndpointDefinition)(Object)gw.getReadFrom()).getHost();
						ph.add(new MyChunk(s,bold));
					}
					else if("hprim".equals(proto)) { 
						ph.add(new MyChunk(getResourceString("e-mail"),bold));
						ph.add(new MyChunk(getResourceString("_depuis_l_adresse_")+" "));
						s=((HprimNetEndpointDefinition)(Object)gw.getReadFrom()).getEmailAddress();
						ph.add(new MyChunk(s,bold));
					}
					else if("b2n".equals(proto)) { 
						ph.add(new MyChunk(getResourceString("e-mail"),bold));
						ph.add(new MyChunk(getResourceString("_depuis_l_adresse_")+" "));
						s=((B2NoemieEndpointDefinition)(Object)gw.getReadFrom()).getEmailAddress();
						ph.add(new MyChunk(s,bold));
					} else if("dq".equals(proto)) { 
						ph.add(new MyChunk(path, bold));
						ph.add(new MyChunk(getResourceString("_de_la_machine_")+" "));
						ph.add(new MyChunk(host,bold));
					}
					else if("plugin".equals(proto)) { 
						// The plugin is found by identifier or display name; if no entry matches,
						// or the lookup throws, an empty display name is printed.
						String pluginModel=(String)ConfigProperty.getValue("pluginModel", initialPort.getExtraProperties());
						String pluginDisplayName="";
						try {
							for(int ii=0; ii<plugins.getPortPlugin().length; ii++) {
								if( pluginModel.equals(plugins.getPortPlugin()[ii].getIdentifier())
									|| pluginModel.equals(plugins.getPortPlugin()[ii].getDisplayName()) ) {
									pluginDisplayName=plugins.getPortPlugin()[ii].getDisplayName();
									break;
								}
							}
						} catch(Exception e) {e.printStackTrace();}
						ph.add(new MyChunk(" "+getResourceString("le_protocole_du_plugin")+" "));
						ph.add(new MyChunk(pluginDisplayName,bolditalic));
					}
				}
				else {
					// Without a gateway the destination name follows the last '#' of the port URI
					// (the whole URI if there is none); its "name" property gives the queue whose
					// directory is shown.
					s=initialPort.getUri();
					int dash=s.lastIndexOf('#');
					s=s.substring(dash+1);
	   		 		JmsDestination dest=jms.getJmsDestination(s);
					if(dest!=null){
						ConfigProperty[] cp=dest.getConfigProperty();
						s=(String)ConfigProperty.getValue("name",cp);
	   		 			QueueDefinition qdef=jeefs.getQueueDefinition(s);
	   		 			ph.add(new MyChunk(getResourceString("_dont_le_repertoire_est_")+" "));
	   		 			ph.add(new MyChunk(qdef.getPath(),bold));
					}
				}
			}
			else if(initialPort.getType().equals("timer")) {
				ph.add(new MyChunk(getResourceString("_periodiquement")));
                ConfigProperty[] cp=initialPort.getConfigProperty();
                String s;
                // A cron expression takes precedence; the interval, start date and initial delay
                // are only described when none is set.
                if((s=(String)ConfigProperty.getValue("cronExpression",cp))!=null) {
					ph.add(new MyChunk(getResourceString("_suivant_l_expression_cron__")+" "));
					ph.add(new MyChunk(s,bold));
					ph.add(new MyChunk("\""));
                } else {
				s=(String)ConfigProperty.getValue("intervalDuration",cp);
				ph.add(new MyChunk(getResourceString("_toutes_les_")+" "));
				try {
					long t=Long.parseLong(s);
					// Values above 1000 are taken as milliseconds and shown in seconds, e.g. 60000
					// gives 60. A value of 1000 or less is still labelled as seconds. A value that
					// is not a number is printed unchanged with the "ms" label.
					if(t>1000) t/=1000;
					ph.add(new MyChunk(""+t,bold));
					ph.add(new MyChunk(getResourceString("_secondes")));
				} catch(Exception e) {
					ph.add(new MyChunk(s,bold));
					ph.add(new MyChunk(getResourceString("_ms")));
				}
				s=(String)ConfigProperty.getValue("initialExpiration",cp);
				if(s!=null) {
					ph.add(new MyChunk(getResourceString("_a_partir_du_")+" "));
					try {
						long t=Long.parseLong(s);
						// A local formatter is used, not the sdf field; the day-first pattern is
						// chosen for French output. If the value is not a number, the raw text is
						// printed instead of a date.
						SimpleDateFormat sdf;
						if(french)
							sdf = new SimpleDateFormat ("dd/MM/yyyy HH:mm");
						else
							sdf = new SimpleDateFormat ("yyyy/MM/dd HH:mm");
						s=sdf.format(new Date(t));
					} catch(Exception e) {}
					ph.add(new MyChunk(s,bold));
				}
				s=(String)ConfigProperty.getValue("initialDuration",cp);
				if(s!=null) {
					try {
						long t=Long.parseLong(s);
						if(t>1000) t/=1000;
						ph.add(new MyChunk(", "+t,bold));
						ph.add(new MyChunk(getResourceString("_secondes")));
					} catch(Exception e) {
						ph.add(new MyChunk(", "+s,bold));
						ph.add(new MyChunk(getResourceString("_ms")));
					}
					ph.add(new MyChunk(getResourceString("_apres_le_deploiement_du_processus")));
				}
                }
			}
			else if(initialPort.getType().equals("mdb")) {
				ph.add(new MyChunk(getResourceString("_sur_l_arrivee")));
				Operation[] op=getOperation(initialPort.getName());
				for(int j=0; op!=null && j<op.length; j++) {
					if( j>0 )
						ph.add(new MyChunk(getResourceString("_ou")));

					ph.add(new MyChunk(getResourceString("_du_message_")+" "));
					String m=op[j].getOutput();
					Message msg=process.getDefinitions().getMessage(m);
					// Unlike the jms branch, the message is not null-checked here, and key and
					// record are printed in the opposite order.
					if(msg.getUri().startsWith("record:")==true) {
						String s=msg.getUri().substring(7);
						int slash=s.indexOf('/');
						String key=s.substring(0,slash);
						int dot=key.lastIndexOf('.');
						if(dot!=-1)
							key=key.substring(dot+1);
						if( key.endsWith("_MSG") )
							key=key.substring(0,key.length()-4);
						String rec=s.substring(slash+1);
						ph.add(new MyChunk(key,bold));
						ph.add(new MyChunk(getResourceString("_de_type_")+" "));
						ph.add(new MyChunk(rec,bold));
					}
					else {
						ph.add(new MyChunk(msg.getUri(),bold));
					}
				}
				// A PLUGIN sub-type is described by its plugin name; other listeners by their TCP
				// port number, which is omitted when not configured.
				if("PLUGIN".equals(initialPort.getSubType())) {
					String pluginModel=(String)ConfigProperty.getValue("pluginModel", initialPort.getExtraProperties());
					String pluginDisplayName="";
					try {
						for(int ii=0; ii<plugins.getPortPlugin().length; ii++) {
							if( pluginModel.equals(plugins.getPortPlugin()[ii].getIdentifier())
								|| pluginModel.equals(plugins.getPortPlugin()[ii].getDisplayName()) ) {
								pluginDisplayName=plugins.getPortPlugin()[ii].getDisplayName();
								break;
							}
						}
					} catch(Exception e) {e.printStackTrace();}
					ph.add(new MyChunk(" "+getResourceString("dans_le_plugin")+" "));
					ph.add(new MyChunk(pluginDisplayName,bolditalic));
					ph.add(new MyChunk("."));
				}
				else {
					ph.add(new MyChunk(getResourceString("_sur_le_port_tcp_ip_")+" "));
                    ConfigProperty[] cp=initialPort.getConfigProperty();
                    Object o=ConfigProperty.getValue("portNumber",cp);
                    if(o!=null)
						ph.add(new MyChunk(o.toString(),bold));
					ph.add(new MyChunk(getResourceString("_du_port_")+" "));
					ph.add(new MyChunk(initialPort.getName(),bold));
				}
			}
			else if(initialPort.getType().equals("websrv")) {

				ph.add(new MyChunk(getResourceString("_par_un_appel_de_type_web_service_de_l_operation_")+" "));
				Operation[] op=getOperation(initialPort.getName());
				// Only the first operation is shown, cut at its '(' ; a name without '(' makes
				// substring throw.
				String s=op[0].getName();
				int par=s.indexOf('(');
				s=s.substring(0,par);
   		 		ph.add(new MyChunk(s,bold));
				ph.add(new MyChunk(getResourceString("_du_port_")+" "));
   		 		ph.add(new MyChunk(initialPort.getName(),bold));
				ph.add(new MyChunk(getResourceString("_sur_l_url_")+" "));
				// The service URL is built from the first enterprise application, EJB jar and EJB,
				// the configured host and the Tomcat HTTP port.
				s=jeebopea.getEnterpriseApplication()[0].getRtEjbJar()[0].getRtEjb()[0].getServiceLocation();
				s="http://"+zenvizoHost+":"+jbserver.getTomcatConfig().getHttpPort()+"/axis/services/"+s;
	   	 		ph.add(new MyChunk(s,bold));
			}
			else if(initialPort.getType().equals("work")) {
				ph.add(new MyChunk(getResourceString("_manuellement_par_les_utilisateurs_")+" "));
				ArrayList<String> role=new ArrayList<>();
	   	 		ArrayList<String> user=new ArrayList<>();
	   	 		String activity=getActivity(initialPort.getName());
   		 		Grant[] grant=process.getDefinitions().getSecurity().getGrant();
				for(int j=0; j<grant.length; j++) {
    				if(activity.equals(grant[j].getActivity())) {
        				PrincipalPermission[] pp=grant[j].getPrincipalPermission();
        				for(int ii=0; ii<pp.length; ii++) {
            				// Only principals whose permission string contains 'S' are listed as
            				// able to start the workflow.
            				if( pp[ii].getPermission().indexOf('S')!=-1 ) {
                				// Both tests compare the type with "R", so every matching
                				// principal goes to the role list and the user list stays empty.
                				if("R".equals(pp[ii].getType()))
                    				role.add(pp[ii].getPrincipal());
                				else if("R".equals(pp[ii].getType()))
                    				user.add(pp[ii].getPrincipal());
            				}
        				}
    				}
				}
				for(int ii=0; ii<user.size(); ii++) {
   					 if( ii>0 ) ph.add(new MyChunk(", "));
   		 			 ph.add(new MyChunk(user.get(ii),bold));
				}
				if(role.size()>0) {
					if(user.size()>0)
						ph.add(new MyChunk(getResourceString("_ainsi_que_par_les_utilisateurs_")+" "));
					if(role.size()>1)
						ph.add(new MyChunk(getResourceString("des_groupes_")+" "));
					else
						ph.add(new MyChunk(getResourceString("du_groupe_")+" "));
					for(int ii=0; ii<role.size(); ii++) {
	   	 				if( ii>0 ) ph.add(new MyChunk(", "));
	   	 				if( role.get(ii)!=null)
   					 		ph.add(new MyChunk(role.get(ii),bold));
					}
				}
				ph.add(new MyChunk(getResourceString("_car_il_represente_un_work-flow")));
			}
			else if(initialPort.getType().equals("ejb")) {
				ph.add(new MyChunk(getResourceString("_par_un_appel_de_type_rmi_de_l_operation_")+" "));
				Operation[] op=getOperation(initialPort.getName());
				String s=op[0].getName();
				int par=s.indexOf('(');
				s=s.substring(0,par);
   		 		ph.add(new MyChunk(s,bold));
				ph.add(new MyChunk(getResourceString("_du_port_")+" "));
   		 		ph.add(new MyChunk(initialPort.getName(),bold));
			}

			// Closes the current list item and starts a fresh phrase for the next port.
			if(initialPorts.size()>1) {
				ListItem listitem=new ListItem(ph);
				list.add(listitem);
				ph=new MyPhrase("",font);
			}
		 }

          // The opening phrase holds the whole section: either the single port's text or the list
          // of all ports.
          p=new MyParagraph(phrase);
          p.setSpacingAfter(10);
          document.add(p);
	   }
}

}
