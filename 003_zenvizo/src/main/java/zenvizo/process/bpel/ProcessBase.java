/*
 * Holds the configuration of one deployed process: its type, display name, BI JNDI name, history
 * and archive limits, notifications, config parameters, resources, REST server settings and BPEL
 * definitions. The (String) constructor and load() fill the object from XML by letting XMLJava map
 * elements onto these setters, and save() writes it back with JavaXML. cloneProcessBase() copies
 * the fields into a new object, copying the nested arrays and definitions rather than sharing
 * them, and isEqual() compares scalar, string and group fields one by one. getArchivePath()
 * computes a default path and stores it in the field, so reading it can change the object and
 * create directories.
 */
package zenvizo.process.bpel;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import zenvizo.convert.JavaXML;
import zenvizo.convert.XMLJava;
import zenvizo.server.deploy.ConfigProperty;
import zenvizo.util.ClassVersion;
import zenvizo.util.FileContent;
import zenvizo.util.StringUtility;

@ClassVersion(
	date = {"06/06/2013", "29/11/2013", "21/07/2017", "22/10/2019", "17/12/2019", "17/01/2020"}, 
	reason = {"Added workingCronExpression and workingCalendar", "added customerDomain", "Added restServerPort for BI supervision", "isEqual()",
        "Added RestServer for generated rest servers configuration. restServerPort is abandoned.", 
        "ajout des config property pour le parametrage du serveur Rest (restConfigParameter)"}
)
public class ProcessBase extends NamedDescription
{
    // Values for processType. setProcessType accepts any int, and nothing here checks that it is
    // one of these four.
    public static final int MDB=0;
    public static final int EJB=1;
    public static final int WEBSRV=2;
    public static final int TIMER=3;
    
    // Values for bpmContextType, which starts as SERIALIZED_CONTEXT.
    public static final int SERIALIZED_CONTEXT=0;
    public static final int INITIAL_MESSAGE=1;
    
	String customerDomain;
    int processType;
    String displayName;
    String biJdbcJndi="jdbc/bi";
    Notification[] notification;
    long historySize;					// maximum number of histories
    // 3*24*3600*1000 is 259,200,000 ms; the product is computed in int and stays below
    // 2,147,483,647, so it does not overflow before widening to long.
    long historyDuration=3*24*3600*1000;// maximum duration of histories, default 3 days
    long historyContextSize;			// maximum number of contextHistories
    // 24*3600*1000 gives 86,400,000 ms.
    long historyContextDuration=24*3600*1000;// maximum duration of contextHistories, default 1 days
    String deleteHistory;				// deletion skript definition
    boolean autoEnable=true;
    boolean archive;
    String archivePath;
    int maxArchiveCount;
    ConfigParameter[] configParameter;
    ConfigProperty[] restConfigParameter;
    ConfigProperty[] resource;
    // cloneProcessBase copies neither restServer nor customerDomain, and isEqual does not compare
    // them, so a clone has null in both fields.
    RestServer restServer;
    Definitions definitions;
    String[] group;
    long lastModified;
    String folder;
    // Because the field is transient, Java serialization skips it. cloneProcessBase leaves the new
    // object's default of true, and isEqual ignores it.
    public transient boolean valid=true;
    String workingCronExpression;
    String workingCalendar;
    boolean generateCepEvent;
    
    int restServerPort;                                 // expect port for rest-server to be called by BI 
    int bpmContextType=SERIALIZED_CONTEXT; // can also be INITIAL_MESSAGE

    // Used by clone(), and as an empty target that a later load() call fills.
    public ProcessBase()
    {
    }
	
    // parseSystemProperty expands the path before it is read, and the whole file content is handed
    // to load() as one String. A read failure surfaces as IOException and leaves no object.
    public ProcessBase(String filename)
        throws java.io.IOException
    {
        load(new String(FileContent.getContent(StringUtility.parseSystemProperty(filename))));
    }

	public void setCustomerDomain(String val) {customerDomain=val;}
	public String getCustomerDomain() {return customerDomain;}
	
    public void setDisplayName(String val) {displayName=val;}
    public String getDisplayName() {return displayName;}
    
    public String[] getGroup() {return group;}
    public void setGroup(String[] group) {this.group=group;}
    public void setFolder(String val) {folder=val;}
    public String getFolder() {return folder;}
    public void setLastModified(long val) {lastModified=val;}   
    public long getLastModified() {return lastModified;}    
    
    public void setNotification(Notification[] val) {notification=val;}
    public Notification[] getNotification() {return notification;}

    public void setConfigParameter(ConfigParameter[] val) {configParameter=val;}
    public ConfigParameter[] getConfigParameter() {return configParameter;}
    
    public void setResource(ConfigProperty[] val) {resource=val;}
    public ConfigProperty[] getResource() {return resource;}
    
    public void setRestConfigParameter(ConfigProperty[] val) {restConfigParameter=val;}
    public ConfigProperty[] getRestConfigParameter() {return restConfigParameter;} 
    
    public void setRestServer(RestServer val) {restServer=val;}
    public RestServer getRestServer() {return restServer;}
    
    public void setHistorySize(long val) {historySize=val;}
    public long getHistorySize() {return historySize;}
    
    public void setHistoryDuration(long val) {historyDuration=val;}
    public long getHistoryDuration() {return historyDuration;}
    
    public void setHistoryContextSize(long val) {historyContextSize=val;}
    public long getHistoryContextSize() {return historyContextSize;}
    
    public void setHistoryContextDuration(long val) {historyContextDuration=val;}
    public long getHistoryContextDuration() {return historyContextDuration;}
    
    public void setDeleteHistory(String val) {deleteHistory=val;}
    public String getDeleteHistory() {return deleteHistory;}
    
    public void setAutoEnable(boolean val) {autoEnable=val;}
    public boolean getAutoEnable() {return autoEnable;}
    
	public void setGenerateCepEvent(boolean val) {generateCepEvent=val;}
	public boolean getGenerateCepEvent() {return generateCepEvent;}
	
    public void setWorkingCronExpression(String val) {workingCronExpression=val;}
    public String getWorkingCronExpression() {return workingCronExpression;}
    
    public void setWorkingCalendar(String val) {workingCalendar=val;}
    public String getWorkingCalendar() {return workingCalendar;}

    public void setArchive(boolean val) {this.archive=val;}
    public boolean getArchive() {return archive;}
    public void setBiJdbcJndi(String val) {biJdbcJndi=val;}
    public String getBiJdbcJndi() {return biJdbcJndi;}
    public void setArchivePath(String val) {archivePath=val;}
    // An empty or null path is replaced by a default built from the base directory, the
    // var/archive folder and the process name. For example, on Unix with zenvizo.base=/opt/z and
    // name P1, the steps give "/opt/z/", then "/opt/z//var/archive", then
    // "/opt/z//var/archive/P1". The result is cached in the field, so later calls return it
    // unchanged.
    public String getArchivePath() {
        if(archivePath==null || archivePath.length()==0)
        {
            try
            {
                // Prefers zenvizo.base over zenvizo.home. If neither property is set, the replace
                // below throws, the empty catch swallows it, and null is returned; the next call
                // tries again.
                archivePath=System.getProperty("zenvizo.base");
                if(archivePath==null)
                	archivePath=System.getProperty("zenvizo.home");
                archivePath=archivePath.replace('/', File.separatorChar);
                if(!archivePath.endsWith(File.separator))
                    archivePath+=File.separatorChar;
                archivePath+="/var/archive";
                archivePath=archivePath.replace('/', File.separatorChar);
                archivePath+=File.separatorChar+getName();
                // mkdirs() reports failure only through its return value, which is ignored, so the
                // path is returned even if the directory could not be made.
                new java.io.File(archivePath).mkdirs();
            }
            catch(Exception e) {}
        }
        return archivePath;
    }
    public void setMaxArchiveCount(int val) {maxArchiveCount=val;}
    public int getMaxArchiveCount() {return maxArchiveCount;}
    
    public int getProcessType() {return processType;}
    public void setProcessType(int type) {processType=type;}
    
    public void setDefinitions(Definitions val) {definitions=val;}
    public Definitions getDefinitions() {return definitions;}
    
    public void setValid(boolean val) {valid=val;}
    public boolean isValid() {return valid;}
    
    public void setRestServerPort(int val) {restServerPort=val;}
    public int getRestServerPort() {return restServerPort;}
    
    public void setBpmContextType(int val) {bpmContextType=val;}
    public int getBpmContextType() {return bpmContextType;}
  
    
    @Override
    public Object clone()
    {
        // Copies into a fresh ProcessBase, so a subclass calling this gets a plain ProcessBase
        // unless it overrides clone().
        return cloneProcessBase(this,new ProcessBase());
    }
    
    // Returns null if either argument is null. Otherwise it fills dest and returns that same
    // object. Strings and primitives are copied by value or reference. Notifications, config
    // parameters, resources, REST config parameters, definitions and groups are cloned so that
    // dest does not share them with src. lastModified is not copied.
    public static ProcessBase cloneProcessBase(ProcessBase src,ProcessBase dest)
    {
        if(src==null || dest==null)
            return null;
        dest.setName(src.getName());
        dest.setDescription(src.getDescription());
        dest.setDescriptionFrom(src);
        dest.setProcessType(src.getProcessType());
        dest.setDisplayName(src.getDisplayName());
        dest.setBiJdbcJndi(src.getBiJdbcJndi());
        // When src has no notifications, dest keeps whatever array it already had. Null entries
        // inside the array stay null in the copy.
        if(src.getNotification()!=null)
        {
            Notification[] srcNotif=src.getNotification();
            Notification[] destNotif=new Notification[srcNotif.length];
            for(int i=0;i<destNotif.length;i++)
                if(srcNotif[i]!=null)
                    destNotif[i]=(Notification)srcNotif[i].clone();
            dest.setNotification(destNotif);
        }
        dest.setHistorySize(src.getHistorySize());
        dest.setHistoryDuration(src.getHistoryDuration());
        dest.setHistoryContextSize(src.getHistoryContextSize());
        dest.setHistoryContextDuration(src.getHistoryContextDuration());
        dest.setDeleteHistory(src.getDeleteHistory());
        dest.setAutoEnable(src.getAutoEnable());
        dest.setWorkingCronExpression(src.getWorkingCronExpression());
        dest.setWorkingCalendar(src.getWorkingCalendar());
        dest.setArchive(src.getArchive());
        // Reading src's archive path here can compute and store src's default path and create its
        // directory before the value is copied.
        dest.setArchivePath(src.getArchivePath());
        dest.setMaxArchiveCount(src.getMaxArchiveCount());
        dest.setConfigParameter(ConfigParameter.arrayClone(src.getConfigParameter()));
        dest.setResource(ConfigProperty.arrayClone(src.getResource()));
        if(src.getDefinitions()!=null)
            dest.setDefinitions((Definitions)src.getDefinitions().clone());
        dest.setGroup(StringUtility.cloneStringArray(src.getGroup()));
        dest.setFolder(src.getFolder());
        dest.setGenerateCepEvent(src.getGenerateCepEvent());
        dest.setRestServerPort(src.getRestServerPort());
        dest.setRestConfigParameter(ConfigProperty.arrayClone(src.getRestConfigParameter()));
        dest.setBpmContextType(src.getBpmContextType());
        return dest;
    }
    
    // Returns false at the first field that differs. Notifications, config parameters, resources,
    // REST config parameters, definitions, customerDomain and lastModified are not compared, so
    // two objects can be equal here while those differ.
    public boolean isEqual(ProcessBase pb)
    {
        if(pb==null)
            return false;
    
        if(!StringUtility.equals(getName(),pb.getName()))
            return false;
        if(!StringUtility.equals(getDescription(),pb.getDescription()))
            return false;
        if(getProcessType()!=pb.getProcessType())
            return false;
        if(!StringUtility.equals(getDisplayName(),pb.getDisplayName()))
            return false;
        if(!StringUtility.equals(getBiJdbcJndi(),pb.getBiJdbcJndi()))
            return false;
        
        if(getHistorySize()!=pb.getHistorySize())
            return false;
        if(getHistoryDuration()!=pb.getHistoryDuration())
            return false;
        if(getHistoryContextSize()!=pb.getHistoryContextSize())
            return false;
        if(getHistoryContextDuration()!=pb.getHistoryContextDuration())
            return false;
        if(!StringUtility.equals(getDeleteHistory(),pb.getDeleteHistory()))
            return false;
        if(getAutoEnable()!=pb.getAutoEnable())
            return false;
        if(!StringUtility.equals(getWorkingCronExpression(),pb.getWorkingCronExpression()))
            return false;
        if(!StringUtility.equals(getWorkingCalendar(),pb.getWorkingCalendar()))
            return false;
        if(getArchive()!=pb.getArchive())
            return false;
        // Both sides go through getArchivePath(), so an empty path on either side is first
        // replaced by its computed default, with directory creation.
        if(! StringUtility.equals(getArchivePath(),pb.getArchivePath()))
            return false;
        if(getMaxArchiveCount()!=pb.getMaxArchiveCount())
            return false;
        // Groups are compared as comma-joined strings, not element by element.
        if(!StringUtility.equals(StringUtility.ToString(getGroup(),","),StringUtility.ToString(pb.getGroup(),",")))
            return false;
        if(!StringUtility.equals(getFolder(),pb.getFolder()))
            return false;
        if(getRestServerPort()!=pb.getRestServerPort())
            return false;
        if(getBpmContextType()!=pb.getBpmContextType())
            return false;
        if(getGenerateCepEvent()!=pb.getGenerateCepEvent())
            return false;

        return true;
    }
    
    // XMLJava resolves element classes from the two listed packages and keeps XML comments.
    // convert() writes the values into this object through its setters. Afterwards setParent(null)
    // clears the parent reference so that this object is the root.
    public void load(String xml)
    {
        XMLJava conv=new XMLJava();
        conv.setFormat("package.1=zenvizo.process.bpel");
        conv.setFormat("package.2=zenvizo.server.deploy");
        conv.setFormat("ignore-comments=false");
        // Three different reporter element names all map to the same reporter-definition target.
        conv.setFormat("map-all.bi-reporter=reporter-definition");
        conv.setFormat("map-all.bam-reporter=reporter-definition");
        conv.setFormat("map-all.execution-reporter=reporter-definition");
        conv.convert(xml,this);
        setParent(null);
    }
    
    // FileWriter replaces any existing file and uses the platform default encoding. The XML has no
    // header, has no class comments and is indented by 2.
    public void save(String filename)
        throws java.io.IOException
    {
        JavaXML j2x=new JavaXML();
        j2x.setFormat("class-comments=false");
        j2x.setFormat("allow-java-encodings=false");
        j2x.setFormat("indent=2");
        j2x.setFormat("xml-header=false");
        String xml=(String)j2x.convert(this);
        FileWriter fw=new FileWriter(StringUtility.parseSystemProperty(filename));
        fw.write(xml);
        fw.flush();
        fw.close();
    }

}
