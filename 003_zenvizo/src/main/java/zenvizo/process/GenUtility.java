package zenvizo.process;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.jms.Destination;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.Topic;
import javax.naming.InitialContext;
import javax.xml.rpc.holders.Holder;

import zenvizo.process.bpel.LocalStringBundle;
import zenvizo.record.DelegateRec;
import zenvizo.record.DomMappedRecordImpl;
import zenvizo.record.cci.DomData;
import zenvizo.record.cci.DomElement;
import zenvizo.record.cci.DomIndexedRecord;
import zenvizo.record.cci.DomMappedRecord;
import zenvizo.server.Manager;
import zenvizo.server.resource.AxisStub;
import zenvizo.server.system.bpm.backer.WorkData;
import zenvizo.transform.BaseTransformer;
import zenvizo.util.Cipher;
import zenvizo.util.ClassVersion;
import zenvizo.util.DynamicConfigProperties;
import zenvizo.util.StringUtility;
import zenvizo.util.UniqueId;

/**
*  Generation utility methods
*
* Modifications : <br>
**   - added setRuntimeValues() to replace ${xxx} with it's environment value if available <br>
**   - correction and modification in setRuntimeValues : see comments in method<br>
**   - bug fixed in setRuntimeValues() with encrypted param<br>
* Refs<br>
**   - escapeStringConstant() added support for regex pattern backslash expressions
* <br>**   - added the signature display in the invoke() if an error occurs<br>
*  <br>**   - correction : computeObjectId pouvait renvoyer des id identiques si appel dans la meme millisecondes<br>
*/
@ClassVersion( date={"24/08/2010","23/12/2010", "08/11/2011", "21/05/2012", "29/11/2012",  "28/02/2013", "30/07/2013","20/08/2013","19/06/2014", "09/06/2015","13/04/2016", "13/09/2016","15/05/2018","20/09/2018", "19/10/2018","21/04/2020","10/06/2020", "18/11/2020", "26/11/2021"},
 reason={
 "getAtIndex() fixed to return the indexed value only if the array is of type java.lang.Object. For byte[], String[]... it returned the corresponding value, which was wrong as we are dealing with method parameter arrays.",
 "added setRuntimeValues() to replace ${xxx} with it's environment value if available",
 "added setPropertiesValues() to replace %xxx% with it's properties (ResourceBundle) value if available",
 "added the signature display in the invoke() if an error occurs",
 "added decrypt() in setRuntimeValues() for values in configParamenter/encrypted",
 "escapeStringConstant() added support for regex pattern backslash expressions (Morgan)",
 "correction and modification in setRuntimeValues (jules) : see comments in method",
 "escapeStringConstant() escape with back-slash was bad on special charactrs and regex (a back-slash was systematically added)",
 "Added getInputMessageName() to get the name of a MessageDetail based on the Jms message destination",
 "escapeStringConstant() the \" is escaped with \\\"",
 "escapeStringConstant() if the string starts and ends with double quote the 2 are not escaped, everywhere else it is",
 "bug fixed in setRuntimeValues() with encrypted param",
 "getUnwrapCode() after return, name was included in the string, so : cannot find symbol name",
 "invoke(), commented out can't find class",
 "In configure() added support for ConfigProperty.SEPARATOR sparated arrays.",
 "added : configure() tries to use a configureJavaPort() method before bean properties",
 "configure() with arrays parameters received a debug parameter to realy see the values. The debug is set in the Invoke call of configure and ProcessContext.getProvider, if stderrTrace is set to content.",
 "invoke() trace only if NullPointerException + traces can be disabled by DynamicConfigProperties process.genutility.invoke.disable-traces",
 "correction : computeObjectId pouvait renvoyer des id identiques si appel dans la meme millisecondes (ticket gitea #36)"
 }
)	
public class GenUtility {
	static String nl=System.getProperty("line.separator");
	static SimpleDateFormat frSdf=new SimpleDateFormat ("dd/MM/yyyy");
	static SimpleDateFormat usSdf=new SimpleDateFormat ("yyyy/MM/dd");
	static SimpleDateFormat usTime=new SimpleDateFormat ("yyyy:MM:dd kk:mm:ss:SSS");
	static SimpleDateFormat frTime=new SimpleDateFormat ("dd:MM:yyyy kk:mm:ss:SSS");
	final static String badChar=" /|-*\\{}[]!$%&<>;:\"'~`@,.\t\r\n";
	static final String[] primTypes={"int","short","long","char","boolean","float","double","byte"};
	static final String[] wrapTypes={"java.lang.Integer","java.lang.Short","java.lang.Long","java.lang.Character","java.lang.Boolean","java.lang.Float","java.lang.Double","java.lang.Byte"};
	static final String[] xpathExpr={"getMessageStringValue(","getMessageIntValue(","getMessageCharValue(","getMessageLongValue(","getMessageFloatValue(","getMessageDoubleValue(",
	"getVariableStringValue(","getVariableIntValue(","getVariableCharValue(","getVariableLongValue(","getVariableFloatValue(","getVariableDoubleValue(",
	"getMessageStringProperty(","getMessageIntProperty(","getMessageCharProperty(","getMessageLongProperty(","getMessageFloatProperty(","getMessageDoubleProperty(",
	"getVariableStringProperty(","getVariableIntProperty(","getVariableCharProperty(","getVariableLongProperty(","getVariableFloatProperty(","getVariableDoubleProperty(",
	"getMessageValue(","getVariableValue(","getMessageProperty(","getVariableProperty(","currentTimeMillis()","Date()"};

	public static String toJavaClass(String cl) {
		StringBuffer sb=new StringBuffer();
		sb.append(Character.toUpperCase(cl.charAt(0)));
		sb.append(cl.substring(1));
		return sb.toString();
	} 
	
	public static String toJavaName(String n) {
		StringBuffer sb=new StringBuffer();
		int len=n.length();
		boolean up=false;
		for (int i=0;i<len;i++) {
			char c=n.charAt(i);
			if (badChar.indexOf(Character.toString(c))!=-1) {
				up=true;
			} else {
				if (up) {
					sb.append(Character.toUpperCase(c));
					up=false;
				} else {
					sb.append(c);
				}
			}
		}
		sb.setCharAt(0,Character.toLowerCase(sb.charAt(0)));
		return sb.toString();
	}

    public static String[] getParameters(String signature) {
		if (signature==null || signature.trim().length()==0) return null;
        if (signature.indexOf(":")!=-1) signature=signature.substring(signature.indexOf(":")+1);
        String pars=signature;
        int br=signature.indexOf("(");
        if (br>0) pars=signature.substring(br+1,signature.length()-1);

		pars=pars.trim();
        if (pars.length()==0) return null;
        StringTokenizer st=new StringTokenizer(pars," \t,");
        ArrayList lst=new ArrayList();
        int sz=st.countTokens();
        for (int i=0;i<sz;i++) {
            String tok=st.nextToken();
            lst.add(tok);
        }
        return (String[]) lst.toArray(new String[0]);
    }

    public static String[] getParametersType(String signature) {
        if (signature.indexOf(":")!=-1) signature=signature.substring(signature.indexOf(":")+1);
        int br=signature.indexOf("(");
        String pars=signature.substring(br+1,signature.length()-1);

		pars=pars.trim();
        if (pars.length()==0) return null;
        StringTokenizer st=new StringTokenizer(pars," \t,");
        ArrayList lst=new ArrayList();
        int sz=st.countTokens();
        for (int i=0;i<sz;i++) {
            String tok=st.nextToken();
            lst.add(tok);
        }
        return (String[]) lst.toArray(new String[0]);
    }

	public static boolean isPrimitive(String type) {
		for (int i=0;i<primTypes.length;i++) 
			if (primTypes[i].startsWith(type)) return true;
		return false;
	}

	public static boolean isPrimitiveWrap(String type) {
		for (int i=0;i<wrapTypes.length;i++)
			if (wrapTypes[i].equals(type)) return true;
		return false;
	}

	public static String getWrapType(String type) {
		for (int i=0;i<primTypes.length;i++) 
			if (primTypes[i].startsWith(type)) return wrapTypes[i];
		return type;
	}

	public static String getPrimType(String type) {
		for (int i=0;i<wrapTypes.length;i++)
			if (wrapTypes[i].equals(type)) return primTypes[i];
		return type;
	}
	
	public static Object getWrapInstance(String type) {
		if ("int".equals(type)) return new Integer(0);
		if ("short".equals(type)) return new Short((short) 0);
		if ("long".equals(type)) return new Long(0L);
		if ("char".equals(type)) return new Character('\u0000');
		if ("boolean".equals(type)) return new Boolean(false);
		if ("float".equals(type)) return new Float(0.0);
		if ("double".equals(type)) return new Double(0.0);
		if ("byte".equals(type)) return new Byte((byte) 0);
		return null;
	}

	public static String getUnwrapCode(String type, String name) {
		if ("int".equals(type)) return name+"!=null?((Integer) "+name+").intValue():0";
		if ("short".equals(type)) return name+"!=null?((Short) "+name+").shortValue():0";
		if ("long".equals(type)) return name+"!=null?((Long) "+name+").longValue():0L";
		if ("char".equals(type)) return name+"!=null?((Character) "+name+").charValue():'\\0'";
		if ("boolean".equals(type)) return name+"!=null?((Boolean) "+name+").booleanValue():false";
		if ("float".equals(type)) return name+"!=null?((Float) "+name+").floatValue():0.0f";
		if ("double".equals(type)) return name+"!=null?((Double) "+name+").doubleValue():0.0";
		if ("byte".equals(type)) return name+"!=null?((Byte) "+name+").byteValue():(byte) 0";
		return "("+type+") "+name;
	}

	public static String getClass(String type) {
		if ("java.lang.String".equals(type)) return "String.class";
		if ("int".equals(type) || "java.lang.Integer".equals(type)) return "Integer.class";
		if ("short".equals(type) || "java.lang.Short".equals(type)) return "Short.class";
		if ("long".equals(type) || "java.lang.Long".equals(type)) return "Long.class";
		if ("char".equals(type) || "java.lang.Character".equals(type)) return "Character.class";
		if ("boolean".equals(type) || "java.lang.Boolean".equals(type)) return "Boolean.class";
		if ("float".equals(type) || "java.lang.Float".equals(type)) return "Float.class";
		if ("double".equals(type) || "java.lang.Double".equals(type)) return "Double.class";
		if ("byte".equals(type) || "java.lang.Byte".equals(type)) return "Byte.class";
		if ("byte[]".equals(type) || "byte []".equals(type)) return "byte[].class";
		return null;
	}

	public static String simplifySignature(String sign) {
		if (sign.indexOf(":")!=-1) sign=sign.substring(sign.indexOf(":")+1);
		int sep=sign.indexOf("(");
		String mn=sign.substring(0,sep+1);
		StringBuffer sb=new StringBuffer(mn);
		String[] pt=getParametersType(sign);
		for (int i=0;pt!=null && i<pt.length;i++) {
			if (i>0) sb.append(',');
			sb.append(pt[i]);
		}
		sb.append(")");
		return sb.toString();
	}
	
	public static Constructor getConstructor(String uri, String sign, ClassLoader cl) {
		if (!uri.startsWith("java:")) return null;
		try {
			int sep=sign.indexOf("(");
			sign=sign.substring(sep);
			Class target=cl.loadClass(uri.substring(5));
			Constructor[] mt=target.getConstructors();
			for (int i=0;i<mt.length;i++) {
				String cn=mt[i].toString();
				sep=cn.indexOf("(");
				if (sign.equals(cn.substring(sep))) return mt[i];
			}
			return null;
		} catch (Exception e) {
			return null;
		}
	}

	public static Method getMethod(Object target, String sign) {
		if (!(target instanceof Class)) target=target.getClass();
		Method[] mt=((Class) target).getMethods();
		StringBuffer sb=new StringBuffer();
		for (int i=0;i<mt.length;i++) {
			sb.setLength(0);
			String ms=mt[i].toString();
			int fb=ms.indexOf("(");
			int lb=ms.lastIndexOf(")");
			sb.append(mt[i].getName());
			sb.append(ms.substring(fb,lb+1));
			if (sign.equals(sb.toString())) return mt[i];
		}
		return null;
	}

	public static Object getAtIndex(Object pars,int idx) {
		if (pars==null) return null;
		if (pars.getClass().isArray()) {
			Class ct=pars.getClass().getComponentType();
			if ("java.lang.Object".equals(ct.getName())) {
				return Array.get(pars,idx);
			} else {
				return pars;
			}
		}
		if (idx==0) return pars;
		throw new IndexOutOfBoundsException(Integer.toString(idx));
	}
	
	public static synchronized String formatDate(long time) {
		if (time<=0) return "-"; 
		Locale loc=Locale.getDefault();
		if (loc!=null && "fr".equals(loc.getDisplayLanguage()))
			return frSdf.format(new Date(time));
		else
			return usSdf.format(new Date(time));
	}
	
	public static String formatTime() {
		return formatTime(System.currentTimeMillis());
	}

	public static synchronized String formatTime(long time) {
		Locale loc=Locale.getDefault();
		if (loc!=null && "fr".equals(loc.getDisplayLanguage()))
			return frTime.format(new Date(time));
		else
			return usTime.format(new Date(time));
	}
	
	public static synchronized String formatTime(long time, String loc) {
		if (loc!=null && "fr".equals(loc))
			return frTime.format(new Date(time));
		else
			return usTime.format(new Date(time));
	}
	
	public static synchronized long parseTime(String val) {
		if (val==null) return 0;
		int sep=val.indexOf(":");
		if (sep==2)
			return frTime.parse(val,new ParsePosition(0)).getTime();
		else
			return usTime.parse(val,new ParsePosition(0)).getTime();
	}

	public static List getWorkForm(NormalizedMessage nm) {
		Object content=nm.getContent();
		if (content instanceof DomMappedRecord)
			return getWorkForm((DomMappedRecord) content);
		else	
			return new ArrayList();
	}
	
	private static List getWorkForm(DomMappedRecord rec) {
		List form=new ArrayList();
		int index=0;
		if (rec.getAttribute("table")!=null) {
			Iterator it=rec.values().iterator();
			while (it.hasNext()) {
				DomMappedRecord row=(DomMappedRecord) it.next();
				form.add(getWorkForm(row));
				index++;
			}
		} else {
			Iterator it=rec.values().iterator();
			while (it.hasNext()) {
				DomElement de=(DomElement) it.next();
				Properties	attr=de.getAttributes();
				LocalStringBundle bundle=new LocalStringBundle();
				Iterator nit=attr.keySet().iterator();
				while (nit.hasNext()) {
					String key=(String) nit.next();
					if (key.startsWith("name"))
						bundle.addLocalString(key, attr.getProperty(key), true);
				}
				String name=bundle.getString(null);
				WorkData wd=new WorkData();	
				wd.setInput("true".equals(de.getAttribute("input")));
				wd.setRequired("true".equals(de.getAttribute("required")));
				wd.setTypeName(de.getAttribute("type"));
				wd.setIndex(index);
				if (de instanceof DomData) {
					if (name==null) name=((DomData) de).getName();
					wd.setName(name);
					wd.setLabel(((DomData) de).getName());
					if (wd.getType()!=7 && wd.getType()!=8)
						wd.setValue((String) ((DomData) de).getValue());
					else
						wd.setStringValue((String) ((DomData) de).getValue());
				} else {
					DomMappedRecord subrec=(DomMappedRecord) de;
					String[] vals=new String[subrec.size()];
					if (name==null) name=subrec.getRecordName();
					wd.setName(name);
					wd.setLabel(subrec.getRecordName());
					Iterator subit=subrec.values().iterator();
					int i=0;
					while(subit.hasNext()) {
						DomElement subde=(DomElement) subit.next();
						if (!(subde instanceof DomData)) continue;
						vals[i++]=(String) ((DomData) subde).getValue();
					}
					wd.setValue(vals);
				}
				form.add(wd);
				index++;
			}
		}
		return form;
	}
	
	public static void setWorkForm(List values, NormalizedMessage nm) {
		Object content=nm.getContent();
		if (content instanceof DomMappedRecord) {
			setWorkForm(values, (DomMappedRecord) content);
		}		
	}

	public static void setWorkForm(List values, DomMappedRecord rec) {
		DomIndexedRecord irec=((DomMappedRecordImpl) rec).getIndexedRecord();
		Iterator it=values.iterator();
		int idx=0;
		while(it.hasNext()){
			Object item = it.next();
			if (item instanceof List) {
				DomIndexedRecord sub=(DomIndexedRecord) irec.get(idx);
				DomMappedRecord mrc=DelegateRec.createMappedRecord(sub);
				setWorkForm((List) item, mrc);
			} else {
				WorkData wd = (WorkData) item;
				Object val=wd.getValue();
				if (val==null) {
					it.remove();
				} else {
					String label=wd.getLabel();
					DomElement de=(DomElement) rec.getFirst(label);
					if (de instanceof DomData) {
						if (wd.getType()!=7 && wd.getType()!=8)
							((DomData) de).setValue(val);
						else
							((DomData) de).setValue(wd.getStringValue());
					} else {
						DomMappedRecord dr=(DomMappedRecord) de;
						DelegateRec.clearContent(dr);
						if (val instanceof String) {
							dr.put(label,val);
						} else {
							int sz=Array.getLength(val);
							for(int i=0;i<sz;i++) {
								Object subval=Array.get(val,i);
								if (subval==null || subval.toString().length()==0) continue;
								DomData dd=dr.addData(label);
								dd.setValue(subval.toString());
							}
						}
					}
				}
			}
			idx++;
		}
	}
	
	public static String escapeQuote(String src) {
		StringBuilder sb=new StringBuilder();
		for (int i=0;i<src.length();i++) {
			char c=src.charAt(i);
			if (c=='\"') sb.append('\\');
			sb.append(c);
		}
		return sb.toString();
	}
	
	/**
	* Encode a string constant by escaping quotes and specials characters : \r \n\ \t. </br>
	* If the string is already quoted and contains no other quote it is returned as is <br>
	* Otherwise it is quoted and special characters escaped. 
	*/
	public static String escapeExpression2String(String src) {
		if (src==null || src.length()==0) return "\"\"";
		if (src.charAt(0)=='\"' && src.charAt(src.length()-1)=='\"') {
			int len=src.length();
			int quote=0;
			for (int i=0;i<len;i++) {
				if (src.charAt(i)=='\"') quote++;
			}
			if (quote==2) return src;
		}
		return "\""+escapeStringConstant(src,true)+"\"";
	}

	/**
	* Encode a string constant by escaping quotes and specials characters : \r \n\ \t. </br>
	* If the string already contains a valid expression it is returned as is (identification of "...("). </br>
	* If the string already starts with a quote it is escaped but not quoted again <br>
	* If the string is not already quoted it is quoted and special characters escaped. 
	*/
	public static String escapeExpression(String src) {
		if (src==null || src.length()==0) return "\"\"";
		if (isXpathExpression(src)) return src;
		if (src.startsWith("\"")) return escapeStringConstant(src);
		return "\""+escapeStringConstant(src)+"\"";
	}
	
	public static String escapeStringConstant(String src) {
		return escapeStringConstant(src,false);
	}
	
	public static String escapeStringConstant(String src,boolean all) {
		if (src==null) return "";
			boolean quoted=false;
			if (src.length()>0 && src.charAt(0)=='\"' && src.charAt(src.length()-1)=='\"') quoted=true;
		StringBuilder sb=new StringBuilder();
		for (int i=0;i<src.length();i++) {
			char c=src.charAt(i);
			if (c=='\"') {
				if (all) {
					sb.append('\\');
				} else
				if (quoted) {
					if (i!=0 && i!=src.length()-1) sb.append('\\');
				} else 
					sb.append('\\');
				sb.append('\"');	
			} else
			if (c=='\n') 
				sb.append("\\n");
			else 
			if (c=='\r') 
				sb.append("\\r");
		    else 
		    if (c=='\t') 
		    	sb.append("\\t");
		    else {
				if (c=='\\') {     // back-slash is used as escape char => a back-slash should appear as \\\
					if (i==src.length()-1) {
						sb.append(c).append('\\');  // add one back-slash at the end (which appear as \\ once escaped)
					} else {
						if (src.charAt(i+1)=='\"') {
							sb.append(c).append("\\\\\"");  // cater backslash before quote ( a\"b +++> a\\\"b)
							i++;
						} else {
							if ("\\nrbtf".indexOf(src.charAt(i+1))==-1) {
								// invalid escape sequence  => escape the back-slash => replace \a by \\a
								sb.append(c).append('\\');		
							} else {
								if (src.charAt(i+1)=='\\') { 
									sb.append(c).append('\\'); // existing escaped back-slash => kept as is
									i++;
								} else { 
									sb.append(c);  // we are in an escape sequence => do nothing
								}
							} 
						}
					}
				}	else
					sb.append(c);
			}
		}
		return sb.toString();
	}
	
	public static boolean isXpathExpression(String expr) {
		if (expr==null) return true;
		for (int i=0;i<xpathExpr.length;i++) 
			if (expr.indexOf(xpathExpr[i])!=-1) return true;
		return false;
   	}

	public static Object invoke(Object target, String signature, Object[] pars) throws Exception {
		ClassLoader loader=Thread.currentThread().getContextClassLoader();
		String pkg=null;
		
		if (target instanceof AxisStub) {
			pkg=target.toString();
			int sep=pkg.lastIndexOf("@");
			pkg=pkg.substring(0,sep);
			sep=pkg.lastIndexOf(".");
			pkg=pkg.substring(0,sep);
			String[] pc=getParameters(signature);
			if (pc!=null) {
				for (int i=0;i<pc.length;i++) {
					if (pars[i]!=null) continue;
					
					try {
						Class holder=loader.loadClass(pc[i]);
						if (Holder.class.isAssignableFrom(holder))
							pars[i]=holder.newInstance();
					} catch (Exception e) {}
				}
			}
		}
		Method met=getMethod(target, simplifySignature(signature));
		Object ret=null;
		try {
			ret=met.invoke(target, pars);
		} catch (NullPointerException x) {
			if (!"true".equals(DynamicConfigProperties.getProperty("process.genutility.invoke.disable-traces"))) {
				System.err.println("InvokeError "+x);
				System.err.println("\tMethod "+met+" sign "+signature+" simple "+simplifySignature(signature)); 
				if (pars==null) System.err.println("\t\tpars null");
				else for (int i=0;i<pars.length;i++) System.err.println("\t\tpar"+i+" "+pars[i]);
			}
			throw x;
		} catch (Exception x) {
			if ("true".equals(DynamicConfigProperties.getProperty("process.genutility.invoke.enable-traces"))) {
				System.err.println("InvokeError "+x);
				System.err.println("\tMethod "+met+" sign "+signature+" simple "+simplifySignature(signature)); 
				if (pars==null) System.err.println("\t\tpars null");
				else for (int i=0;i<pars.length;i++) System.err.println("\t\tpar"+i+" "+pars[i]);
				x.printStackTrace();
			}
			throw x;
		}
		if (!(target instanceof AxisStub)) return ret;
		
		StringBuilder sb=new StringBuilder(pkg);
		String name=met.getName();
		sb.append('.').append(Character.toUpperCase(name.charAt(0)));
		sb.append(name.substring(1)).append("Bean");
		try {
			Object bean=loader.loadClass(sb.toString()).newInstance();
			Class[] pc={Object.class,Object[].class};
			met=bean.getClass().getMethod("fill",pc);
			Object[] args=new Object[2];
			args[0]=ret;
			args[1]=pars;
			met.invoke(bean,args);
			ret=bean;
		} catch (ClassNotFoundException e) {
		} catch (Exception x) {
			if (!"true".equals(DynamicConfigProperties.getProperty("process.genutility.invoke.disable-traces"))) {
				System.err.println("GenUtility.invoke():"+x);
				x.printStackTrace();
			}
		}
		return ret;
	}
	

	public static boolean isSqlQueryMap(Class rem) {
		String remName=rem.getName();
		int sep=remName.lastIndexOf(".");
		String pkg=remName.substring(0,sep+1);
		remName=remName.substring(sep+1);
		if (remName.endsWith("Sess")) {
			remName=remName.substring(0,remName.length()-4);
			StringBuilder sb=new StringBuilder(pkg);
			sb.append(remName).append("SqlQueryMap");
			try {
				ClassLoader cl=Thread.currentThread().getContextClassLoader();
				Class sql=cl.loadClass(sb.toString());
				if (!sql.isAssignableFrom(rem)) return false;
				return true;
			} catch (Exception e) {
				return false;
			}
		}
		return false;
	}
	
	public static String errorToString(Throwable executionError) {
		if (executionError==null) return null;
		
		StringUtility.CleanThrowable(executionError);
		
		StringBuilder sb=new StringBuilder("  ");
		sb.append(StringUtility.humanReadable(executionError.toString(),true)).append(nl);
		
		StackTraceElement[] ste=executionError.getStackTrace();
		
		for (int i=0;i<ste.length;i++) 
			sb.append("  - ").append(StringUtility.humanReadable(ste[i].toString(),true)).append(nl);
		Throwable t=executionError;
	    while ((t=t.getCause())!=null) {
	        ste=t.getStackTrace();
	        if (ste.length>0) {
				sb.append("  Caused by : ").append(StringUtility.humanReadable(t.toString(),true)).append(nl);
				for (int i=0;i<ste.length;i++) 
					sb.append("  - ").append(StringUtility.humanReadable(ste[i].toString(),true)).append(nl);
	        }
	    }
	    return sb.toString();
	}

	public static void configure(Object target, String prop, String val) throws Exception {
		String[] names=new String[1];
		names[0]=prop;
		String[] values=new String[1];
		values[0]=val;
		configure(target,names,values);
	}

	public static void configure(Object target, String[] prop, String[] val) throws Exception {
		configure(target,prop,val,false);
	}
	
	public static void configure(Object target, String[] prop, String[] val, boolean debug) throws Exception {
		if ( prop==null ||  prop.length==0) return; 
		if ( val==null ||  val.length==0) return; 
	    Class objClass=target.getClass();
	    if (debug) System.err.println("GenUtility.configure "+target);
	 
	    // try with a configureJavaPort method before trying with bean properties 
	    try {
	    	Class[] params={prop.getClass(),val.getClass()};
	    	Object[] args={prop,val};
	    	Method configure=objClass.getMethod("configureJavaPort",params);
	    	configure.invoke(target,args);
	    	return;
	    } catch (NoSuchMethodException x) {
	    	// list all property descriptors and get the corresponding property in the request
	    } catch (Throwable t) {
	    	System.err.println("error configuring object "+objClass+" using its own configureJavaPort() method : "+t.toString());
	    }
	    if (debug) {
	    	StackTraceElement[] ste = extractStackTraceRange(new Exception("Configure"),1,3);
	    	for (StackTraceElement s:ste) System.err.println("\t"+s);
		}
	    Map<String,Object> sorted=sortValues(prop,val);
	    BeanInfo bi=Introspector.getBeanInfo(objClass);
	    PropertyDescriptor[] pd=bi.getPropertyDescriptors();
	    Object[] pa=new Object[1];
	    Class propClass=null;
	    for (int i=0;i<pd.length;i++) {
	        Object v=sorted.get(pd[i].getName());
	        if (v==null) continue;
	        Method wr=pd[i].getWriteMethod();
	        if (wr==null) continue;
	        propClass=pd[i].getPropertyType();
	        if (debug) System.err.println("\t\t"+pd[i].getName()+"\t"+v+"\t"+propClass.getName());
	        if (propClass.isArray() && v instanceof String) {
	        	String sv=(String) v;
	        	// split the String[]
	        	ArrayList array = new ArrayList<String>();
				StringTokenizer st = new StringTokenizer(sv,"\u00a5",true);
				boolean lastSep=false;
				while (st.hasMoreTokens()) {
					String tok=st.nextToken();
					if ("\u00a5".equals(tok)) {
						if (lastSep) {
							array.add("");
							continue;
						}
						lastSep=true;
					} else {
						lastSep=false;
						array.add (tok);
					}
				}
				if (lastSep) array.add("");
				String[] vals=(String[])array.toArray(new String[array.size()]);
	        	propClass=propClass.getComponentType();
				if (!propClass.equals(String.class)) {
		        	v=Array.newInstance(propClass,vals.length);
		        	for (int j = 0; j < vals.length; j++) 
		        		Array.set(v,j,BaseTransformer._convertDefault_(vals[j], propClass, null));
		        	pa[0]=v;
				} else
					pa[0]=vals;
	        } else
	        	if (v instanceof String)
	        		pa[0]=BaseTransformer._convertDefault_(v, propClass, null);
	        	else {
	        		propClass=propClass.getComponentType();
	        		String[] sv=(String[]) v;
	        		v=Array.newInstance(propClass,sv.length);
		        	for (int j = 0; j < sv.length; j++) 
		        		Array.set(v,j,BaseTransformer._convertDefault_(sv[j], propClass, null));
		        	pa[0]=v;
	        	}
	        wr.invoke(target,pa);
	    }
	}
	
	private static Map<String, Object> sortValues(String[] prop,String[] val) {
		//compact values 
		Map<String,Object> sorted=new HashMap();
		for (int i=0;i<prop.length;i++) {
			if (prop[i]==null) continue;
			sorted.put(prop[i],val[i]);
			if (i==prop.length-1) return sorted;
			for (int j=i+1;j<prop.length;j++) {
				if (prop[j]==null) continue;
				if (!prop[i].equals(prop[j])) continue;
				// prop[j]	contains an array of values for prop[i] (same name)	
				Object v=sorted.get(prop[i]);
				if (v instanceof String) {
					String[] sa=new String[2];
					sa[0]=(String) v;
					sa[1]=val[j];
					sorted.put(prop[i],sa);
				} else {
					String[] sa=(String[]) v;
					String[] nsa=new String[sa.length+1];
					System.arraycopy(sa,0,nsa,0,sa.length);
					nsa[sa.length]=val[j];
					sorted.put(prop[i],nsa);
				}
				prop[j]=null;
			}
		}
		return sorted;
	}

	public static String getCalledMethod(Throwable err, String process) {
		if (err!=null) {
			String pkg=toJavaName(process)+".";
			StackTraceElement[] ste = err.getStackTrace();
			for (int i=0;i<ste.length;i++) {
				if (ste[i].getClassName().startsWith(pkg)) return ste[i].toString();
			}
		}
		return process;
	}
	
	public static void setMessageId(NormalizedMessage nm, Message jms) throws Exception {
		DomMappedRecord prop = nm.getProperties();
		String id=jms.getJMSMessageID();
		prop.put("messageId",id);
	}
	
	/**
	* Search in the string version of the token between ${}, a runtime configuration value<br>
	* if the a runtime value is found it replaces the token between ${} in the string.
	* Runtime configuration values are either in DB or configuration environment file.
	*
	*@param val
	*@return a string which has properties replaced with their value 
	*/
	public static String setRuntimeValues(String val){
		return setRuntimeValues(val,true);
	}

	/**
	* Search in the string version of the token between ${}, a runtime configuration value<br>
	* if the a runtime value is found it replaces the token between ${} in the string.
	* Runtime configuration values are either in DB or configuration environment file.
	*
	*@param val the string to be parsed and in which values are to be set
	*@param always also remove the tokens for which no value was found
	*@return a string which has properties replaced with their value 
	*/
	public static String setRuntimeValues(String val, boolean always){
		
		int start = 0, end = 0;
				
			// looks for runtime values in the database first, then in the Environment message
			try {
				InitialContext ctx = new InitialContext();
				ProcessRuntime runtime=( ProcessRuntime ) ctx.lookup("java:comp/env/services/processRuntime");
				ProcessMessage pm = runtime.getMessage("Environment");
				DomMappedRecord rec = (DomMappedRecord)pm.getContent();
				 	Map<String, String> cm = runtime.runtimeValues(ProcessRuntime.RT_CONFIG_PROP);
				do {
					start = val.indexOf("${", end);			// seach for ${
					if (start != -1) {
						if (start > 0 && val.charAt(start - 1) == '\\') {  // don't replace if it's escaped
							end = start + 2;
							continue;
						}
						end = val.indexOf('}', start + 2);		// end is where the token ends
						if (end < 0) 	break;
						if (val.charAt(end - 1) == '\\') 	continue;		// don't replace if it's excaped
					} else {
						break;
					}
					String tok=val.substring(start + 2, end); //  get the payload of the token
					
					boolean encrypted = tok.indexOf("configParameter/encrypted/") != -1;
					int encpos = tok.indexOf("encrypted/");  // just in case it's an encrypted configParam
					if (encpos > 0) tok=tok.substring(0,encpos)+tok.substring(encpos+10);
					
					String rtdb = null;
					try { rtdb = cm.get(tok);} catch (NullPointerException e){}
					
					String rtenv = (String)rec.getFirstValue(tok);
					String rt = null;
					
					if (rtdb != null) rt = rtdb;
					else rt = rtenv;
					
					if (rt != null) {
						StringBuilder sb = new StringBuilder(val.substring(0, start));
						
						// decrypt if the token contains 'configParameter/encrypted/'
						if (encrypted) {
							try {
								rt = Cipher.decrypt("WL", rt);
							} catch (Throwable e) {}
						}
						
						sb.append(rt);
						sb.append(val.substring(end + 1));
						end -= (val.length() - sb.length()); 
						val = sb.toString();
					}
				} while (start != -1);		
			} catch (Exception e) { 
								// no runtime context => no connexion or no ProcessRuntime
								// we don't need to print a stack
			}
			
			if (!always) return val;
			// remove the tokens left without a value
			
		end=0;
		do {
			start = val.indexOf("${", end);			// seach for ${
			if (start != -1) {
				if (start > 0 && val.charAt(start-1) == '\\') { 	// don't replace if it's escaped
					end = start + 2;  
				} else {
					end = val.indexOf('}', start + 2);			// end is where the token ends
					if (end < 0) 	return val;
					if (val.charAt(end - 1) == '\\') 	continue;		// don't replace if it's excaped
					// sb is a fresh and clean String where the token is removed
					StringBuilder sb = new StringBuilder(val.substring(0, start));
					sb.append(val.substring(end + 1));
					val = sb.toString();
					end = start;
				}
			} else {
				break;
			}
		} while (start != -1);		
		return val;
	}	
	
	public static String setPropertiesValues(String text) {
		return setPropertiesValues(text,true);
	}
	
	public static String setPropertiesValues(String text, boolean traces) {
		
		if (text==null || text.indexOf('%')==-1) return text;
		try{
			int pos=0;
			int offset=0;
			StringBuilder sb=new StringBuilder();
	
			while((pos=text.indexOf('%',offset))!=-1) {
				if (pos>0) sb.append(text.substring(offset,pos));
				int end=text.indexOf('%',pos+1);
				if (end==-1) {
					sb.append(text.substring(pos));
					offset=0;
					break;
				}
				String token=text.substring(pos+1,end);
				offset=end+1;
				String str=null;
				try{
					if (!"true".equals(System.getProperty("zenvizo.connector.standalone"))) {
						str=Manager.getInstance().getTextResource().getString(token); // token holds the identifier of the property
					}
					str=StringUtility.parseSystemProperty(str);
				} catch (Throwable e) {}
				if (str!=null) {
					sb.append(str);
				}
				else {
					sb.append('%').append(token).append('%');
				}
			}
			if (offset>0) sb.append(text.substring(offset));
			
			return sb.toString(); 
		} catch (Exception e) {
			if (traces) {
				System.err.println("Error GenUtility.setPropertiesValues : "+e.toString());
				e.printStackTrace();
			}
			return text;
		}
	}

	public static String computeObjectId(Object o) {
		String cn=null;
		if (o instanceof Class) cn=((Class) o).getName();
		else
		if (o instanceof String) cn=(String) o;
		else cn=o.getClass().getName();
		int dot=cn.lastIndexOf(".");
		cn=cn.substring(dot+1);
		StringBuilder sb=new StringBuilder();
		sb.append(Character.toLowerCase(cn.charAt(0))).append(cn.substring(1));
		sb.append("_");
		sb.append(UniqueId.toHexString(UniqueId.createShortId()));
		return sb.toString();
	}
	
	public static String getInputMessageName(MessageDetail[] md, Object msg) {
		if (md==null || !(msg instanceof Message))  return null;
		String dname=null;
		try{
			Destination dest=((Message) msg).getJMSDestination();
			if (dest instanceof Queue) 
				dname=((Queue) dest).getQueueName();
			else
				dname=((Topic) dest).getTopicName();
		} catch (Exception x) { return null; }
		
		// several detail on the same destination is NOT OK
		MessageDetail found=null;
		int count=0;
		for (MessageDetail one:md) {
			if (one.isProcessInput() && dname.equals(one.getPortId())) {
				found=one;
				count++;
			}
		}
		if (count>1) return null;
		if (found!=null) return found.getName();
		return null;
	}
	
	public static StackTraceElement[] extractStackTraceRange(Throwable t, int start, int count) {
		StackTraceElement[] ste=t.getStackTrace();
		if (ste.length<start) return null; 
		ArrayList<StackTraceElement> range=new ArrayList<StackTraceElement>();
		for (int i=start;i<start+count && i<ste.length;i++) range.add(ste[i]);
		return range.toArray(new StackTraceElement[range.size()]);
	}
	
}
