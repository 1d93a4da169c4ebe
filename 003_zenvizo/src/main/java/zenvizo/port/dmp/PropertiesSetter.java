/*
 * Loads a properties file and copies each value onto the matching writable bean property of the
 * running object. It finds those properties by introspecting the object's actual class, so a
 * subclass is configured from the file just by exposing setters. setPropertiesFile stores the path
 * and loads it at once, and the abstract setProperties(String) hook routes there too. Relative
 * paths resolve under the conf directory of the zenvizo.base system property, and a missing file
 * only logs a warning. A semicolon-separated list of names can also be stored and queried through
 * isFixedPropertyForbiden.
 */
package zenvizo.port.dmp;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Properties;
import java.util.StringTokenizer;

import zenvizo.port.AbstractPort;
import zenvizo.transform.BaseTransformer;
import zenvizo.util.ClassVersion;
import zenvizo.util.MethodInvisible;
import zenvizo.util.MethodInvisibleInUI;
import zenvizo.util.StringUtility;

@ClassVersion(date="26/09/2018",reason="extends AbstractPort")
public class PropertiesSetter extends AbstractPort {

protected boolean useDmp=true;

String propertiesFile;

String forbidenFixedProperties;

/**
 * Split form of forbidenFixedProperties, one name per element; stays null until
 * setForbidenFixedProperties receives a non-null list.
 */
String forbidenFixedProperty[];

protected boolean propertiesTraceDisabled;

public void setPropertiesFile(String val) {
	propertiesFile=val;
	// Loading runs inside the setter, so file values overwrite properties set earlier, and setters
	// called afterwards override the file; failures are printed unless tracing is disabled, never
	// rethrown.
	try {
		setProperties();
		}
	catch(Exception x) {
		if(!isPropertiesTraceDisabled()) x.printStackTrace();
		}
	}

@MethodInvisible("true")
public String getPropertiesFile() {
	return propertiesFile;
	}

public boolean isPropertiesTraceDisabled() {
	return propertiesTraceDisabled;
	}

public void setPropertiesTraceDisabled(boolean propertiesTraceDisabled) {
	this.propertiesTraceDisabled= propertiesTraceDisabled;
	}

@MethodInvisible("true") @MethodInvisibleInUI("true")
public void setProperties() throws IOException {
	// init runs before the first log line; logDebug would also call it lazily if initialized is
	// still false.
	init();
	logDebug("setProperties("+propertiesFile+")");
	if(propertiesFile!=null && propertiesFile.trim().length()!=0) {		
		String fn=StringUtility.parseSystemProperty(propertiesFile);
		File f=new File(fn);
		
		// relative paths are resolved against ${zenvizo.base}/conf
		if(!f.isAbsolute()) {
			// Relative names resolve to ${zenvizo.base}/conf/<name>, e.g. "dmp.properties" becomes
			// <base>/conf/dmp.properties.
			StringBuilder sb=new StringBuilder(System.getProperty("zenvizo.base"));
			sb.append(File.separatorChar).append("conf");
			sb.append(File.separatorChar).append(fn);
			f=new File(sb.toString());
			}
			
		if(!f.exists()) {
			logDebug("/!\\ WARNING : "+getPortSignature()+" properties file "+f.getAbsolutePath()+" not found - ignore it /!\\");
			System.err.println("/!\\ WARNING : "+getPortSignature()+" properties file "+f.getAbsolutePath()+" not found - ignore it /!\\");
			return;
			}
		logDebug("setting properties from file "+f);
		InputStream in=new FileInputStream(f);
		Properties props=new Properties();
		// The format is chosen from the name as given, before resolution, so "dmp.xml" is read
		// with loadFromXML and any other suffix as plain key=value text.
		if(propertiesFile.endsWith(".xml"))  props.loadFromXML(in);
		else props.load(in);
		in.close();

		try {
			// Introspecting getClass() rather than this class picks up every setter a subclass
			// adds.
			BeanInfo bi=Introspector.getBeanInfo(getClass());
			PropertyDescriptor pd[]=bi.getPropertyDescriptors();
			// One argument array is reused for every reflective call, since each setter takes
			// exactly one value.
			Object args[]=new Object[1];
			String val=null;
			for(int i=0;i<pd.length;i++) {
				// these bean properties are never taken from the file
				if(pd[i].getName().equals("propertiesFile") 
					|| pd[i].getName().equals("customerDomain") 
					|| pd[i].getName().equals("debugInProcessTrace") 
					|| pd[i].getName().equals("debugWriter") 
					|| pd[i].getName().equals("domainTcpForwarding") 
					|| pd[i].getName().equals("inProcess") 
					|| pd[i].getName().equals("portName") 
					|| pd[i].getName().equals("sshDomainProxy") 
					|| pd[i].getName().equals("sshDomainProxySignature") 
					|| pd[i].getName().equals("class") 
					) continue;
				// Properties with only a getter cannot be set and are skipped.
				Method met=pd[i].getWriteMethod();
				if(met==null) continue;
				// Keys must equal bean property names exactly, e.g. a line
				// "propertiesTraceDisabled=true" reaches setPropertiesTraceDisabled; keys matching
				// no property are simply never read.
				val=props.getProperty(pd[i].getName());
				if(val==null) {
					if(debug && !isPropertiesTraceDisabled()) logDebug("PropertiesSetter no value for ["+pd[i].getName()+"] "+f);
					continue;
					}
				try {
					// The file string is converted to the setter's parameter type before invoking,
					// so numeric or boolean properties receive typed values.
					args[0]=BaseTransformer._convertDefault_(val,pd[i].getPropertyType(),null);
					if(!isPropertiesTraceDisabled()) 
						logDebug("PropertiesSetter setting value ["+pd[i].getName()+"] to ["+args[0]+"] ("+args[0].getClass().getName()+")");
					met.invoke(this,args);
					}
				catch(IllegalArgumentException x) { 
					if(val!=null && !isPropertiesTraceDisabled()) logDebug("Error in PropertiesSetter.setProperty("+pd[i].getName()+") for value ["+val+"] : "+x.toString());
					}
				catch(Exception x) {
					if(!isPropertiesTraceDisabled())logDebug("Error in PropertiesSetter.setProperty("+pd[i].getName()+") for value ["+val+"]",x); 
					}
				}
			}
		catch(IntrospectionException x) {
			x.printStackTrace();
			}
		}
	else {
         // A null or blank file name sets nothing.
         if(!isPropertiesTraceDisabled())	{
		 	logDebug(getPortSignature()+" propertiesFile empty...");
		 	System.err.println(getPortSignature()+" propertiesFile empty...");
			}
		}
	}

@MethodInvisible("true") @MethodInvisibleInUI("true")
public void setForbidenFixedProperties(String fp) {
	forbidenFixedProperties=fp;
	if(fp!=null) {
		// StringTokenizer skips empty tokens, so "a;;b" yields two names; a null argument keeps
		// the previous array.
		StringTokenizer st=new StringTokenizer(fp,";");
		forbidenFixedProperty=new String[st.countTokens()];
		int i=0;
		while(st.hasMoreTokens()) {
			forbidenFixedProperty[i]=st.nextToken();
			i++;
			}
		}
	}

@MethodInvisible("true") @MethodInvisibleInUI("true")
public boolean isFixedPropertyForbiden(String name) {
	// Matching is exact and case-sensitive, and with no list set every name is allowed.
	if(forbidenFixedProperty==null) return false;
	for(int i=0;i<forbidenFixedProperty.length;i++) {
		if(forbidenFixedProperty[i].equals(name)) return true;
		}
	return false;
	}

protected void logDebug(String msg) {
	logDebug(msg,null);
	}

protected void logDebug(String msg,Throwable t) {
	if(!initialized) init();
	printDebug(msg,t);
	}

@Override
protected String getPortSignature() {
	return "DMP-MSS";
	}

@Override
protected void setProperties(String filename) {
	setPropertiesFile(filename);
	}
}
