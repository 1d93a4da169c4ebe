package zenvizo.util;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 *
 * This class provide some tools to setup easily all writable properties of a bean class.
 * It can also convert a bean object as string and inverseley.
 * <br><br>
 * You can directly use some facility methdos (CF. public static void main(String args[])) :
 * <ul>
 * <li> zenvizo.util.BeanProperties myBean fileName.properties : configure my bean with the content of a properties file</li>
 * <li> zenvizo.util.BeanProperties class=myClass : display the output of the toString method of the configured bean </li>
 * <li> zenvizo.util.BeanProperties html=myClass : display the objet as an HTLM Form</li>
 * <li> zenvizo.util.BeanProperties file=fileName.properties : read and parse a file content as properties list</li>
 * <li> zenvizo.util.BeanProperties csv=fileName.cvs : read and parse a CVS file content as properties list</li>
 * <li> zenvizo.util.BeanProperties myBeanName : display the list of object's readable properties with their values </li>
 * </ul>
 *
 */
@ClassVersion(date={"24/08/2018","02/11/2018","19/02/2019","30/04/2019","28/09/2021"},
              reason={"Add GetInitializedObject() + GetObjectAsString()","bug fixed in ParseParamString + GetPropertiesAsString(Properties) + GetMapAsString(Map)","Add GetObjectAsString(Object target, boolean debug)","Add fillStringProperties()","Add getSortedPropertiesTypes()"})

public class BeanProperties {

	public static void main(String args[]) throws Exception {
		if( args.length > 1  ) {
			// Two arguments: a class name and a properties file used to configure a new instance,
			// with debug output.
			Object obj = Class.forName(args[0]).newInstance();
			System.err.println("Empty object = "+obj);
			setProperties(args[1],obj,true);		
			System.err.println("Configured object = "+obj);
		} else if( args.length > 0 && args[0].startsWith("class=") ) {
			Object o = GetInitializedObject (args[0].substring(6));
			System.out.println( o.getClass().getName()+" :" );
			System.out.println( o );
			String str = GetObjectAsString( o );
			System.out.println( "" );
			System.out.println( str );
		} else if( args.length > 0 && args[0].startsWith("html=") ) {
			Object o = GetInitializedObject (args[0].substring(5));
			System.out.println( o.getClass().getName()+" :" );
			System.out.println( o );
			String str = GetObjectAsHtmlForm( o, "debug.jsp", true );
			System.out.println( "" );
			System.out.println( str );
		} else if( args.length > 0 && args[0].startsWith("file=") ) {
			Properties p = new Properties();
			FileInputStream fis = new FileInputStream (args[0].substring(5));
			p.load( fis );
			fis.close();
			System.out.println("java.util.Properties("+BeanProperties.GetPropertiesAsString(p)+")");
		} else if( args.length > 0 && args[0].startsWith("csv=") ) {
			String data = FileContent.getContentAsString( args[0].substring(4) );
			Properties p = ParseParamString(data);
			System.out.println(p);
		} else {
			// Single plain argument: prints the sorted readable properties of a new instance.
			Object obj = Class.forName(args[0]).newInstance();
			Map<String,String> map = getSortedProperties(obj,false);
			Iterator<String> it = map.keySet().iterator();
			while( it.hasNext() ) {
				String key = it.next();
				System.out.println( key+"="+map.get(key) );
			}
		}
	}
	
	/**
	 * try to configurer an object with the content of a file
	 * see setProperties method for more details
	 *
	 * @see #setProperties(File,Object,boolean)
	 * 
	 */
	public static void setProperties( String fileName, Object target ) {
		setProperties(fileName,target,false);
	}
	
	/**
	 * try to configurer an object with the content of a file
	 * see setProperties method for more details
	 *
	 * @see #setProperties(File,Object,boolean)
	 * 
	 */
	public static void setProperties( String fileName, Object target, boolean debug ) {
		// System property references in the name are expanded first, and read errors are
		// swallowed, so this overload never reports failure.
		File file = new File( StringUtility.parseSystemProperty(fileName) );
		try {
			setProperties(file,target,debug);
		} catch(IOException e) {}
	}
		
	/**
	 * try to configurer an object with the content of a file
	 * see setProperties method for more details
	 *
	 * @see #setProperties(Properties,Object,boolean)
	 * 
	 */
	public static void setProperties( File file, Object target, boolean debug ) throws IOException {
		// A missing file configures nothing and throws nothing.
		if( file.exists() ) {
			Properties p = new Properties();
			try( FileInputStream fis = new FileInputStream(file) ) {
				p.load( fis );
			}
			setProperties(p,target,debug);
		}
	}
	/**
	 * get object properties
	 * @return a Properties structure containing all bean fields initialized to their current values
	 */
	public static Properties getProperties( Object target, boolean debug ) {
		Properties p = new Properties();
		try {		
			BeanInfo bi = Introspector.getBeanInfo(target.getClass());
			PropertyDescriptor [] pd = bi.getPropertyDescriptors();
			// PropertyDescriptor represents a property of a JavaBean class
			for( int i=0; i<pd.length; i++ ) {
				Method met = pd[i].getReadMethod();
				if( met != null && ! "class".equals(pd[i].getName()) ) {
					try {
						Object obj = met.invoke(target);
						if( obj != null )
							p.put( pd[i].getName(), obj.toString() );
					} catch(Exception e2 ) {
						if( debug )
							System.err.println("Error trying to read fiels '"+pd[i].getName()+"' : "+e2.toString() );
					}
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return p;
	}	
	
	
	/**
	 * get object properties SORTED by key in a TReeMap
	 * @return a Map structure containing all bean fields initialized to their current values
	 */
	public static Map<String,String> getSortedProperties( Object target, boolean debug ) {
		TreeMap<String,String> p = new TreeMap<String,String>();
		try {
			
			BeanInfo bi = Introspector.getBeanInfo(target.getClass());
			PropertyDescriptor [] pd = bi.getPropertyDescriptors();
			// PropertyDescriptor represents a property of a JavaBean class
			for( int i=0; i<pd.length; i++ ) {
				Method met = pd[i].getReadMethod();
				if( met != null && ! "class".equals(pd[i].getName()) ) {
					try {
						Object obj = met.invoke(target);
						if( obj == null ) obj = "";
						p.put( pd[i].getName(), obj.toString() );
					} catch(Exception e2 ) {
						if( debug )
							System.err.println("Error trying to read fiels '"+pd[i].getName()+"' : "+e2.toString() );
					}
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return p;
	}	

	/**
	 * get object properties types SORTED by key in a TReeMap
	 * @return a Map structure containing the type class name of each readable bean field (primitives mapped to their wrapper class)
	 */
	public static Map<String,String> getSortedPropertiesTypes( Class target ) {
		TreeMap<String,String> p = new TreeMap<String,String>();
		try {			
			BeanInfo bi = Introspector.getBeanInfo(target);
			PropertyDescriptor [] pd = bi.getPropertyDescriptors();
			// PropertyDescriptor represents a property of a JavaBean class
			for( int i=0; i<pd.length; i++ ) {
				Method met = pd[i].getReadMethod();
				if( met != null && ! "class".equals(pd[i].getName()) ) {
					try {
						String ret = met.getReturnType().getName();						
						if( "boolean".equals(ret) ) {
							ret = "java.lang.Boolean";
						} else if( "int".equals(ret) ) {
							ret = "java.lang.Integer";
						} else if( "long".equals(ret) ) {
							ret = "java.lang.Long";
						} else if( "short".equals(ret) ) {
							ret = "java.lang.Short";
						} else if( "float".equals(ret) ) {
							ret = "java.lang.Float";
						} else if( "double".equals(ret) ) {
							ret = "java.lang.Double";
						}
						p.put( pd[i].getName(), ret );
					} catch(Exception e2 ) {}
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return p;
	}


	/**
	 * cette méthode permet d'extraire les champs d'un bean qui possèdent à la fois une méthode lecteur ET une méthode écrivain pour les sortir sous forme de Map
	 * 
	 */
	public static Map<String,String> getBeanProperties( Object target ) {
		TreeMap<String,String> tm = new TreeMap<String,String>();
		try {			
			BeanInfo bi = Introspector.getBeanInfo(target.getClass());
			PropertyDescriptor [] pd = bi.getPropertyDescriptors();
			for( int i=0; i<pd.length; i++ ) {
				// Thread properties that are not plain bean data are skipped by name.
				if( ! "contextClassLoader".equals(pd[i].getName()) && !"uncaughtExceptionHandler".equals(pd[i].getName()) ) {
					// on ne veux pas récupérer contextClassLoader
					Method r = pd[i].getReadMethod();
					Method w = pd[i].getWriteMethod();
					// Only properties with both a getter and a setter are kept, so the result can
					// be fed back through setProperties.
					if( r != null && w != null  ) {
						try {
							Object obj = r.invoke(target);
							if( obj != null )
								tm.put( pd[i].getName(),obj.toString() );
						} catch(Exception e) {}
					}
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return tm;
	}
		
	
	// Applies each entry of p to the bean's matching single-argument setter, converting the string
	// to the setter's parameter type. Entries with no matching property or setter are ignored, a
	// null p does nothing, and a failing conversion or setter call is skipped so the remaining
	// entries are still applied.
	@SuppressWarnings("unchecked")
	public static void setProperties( Properties p, Object target, boolean debug ) {
		if( p == null ) return;
		try {
			BeanInfo bi = Introspector.getBeanInfo(target.getClass());
			PropertyDescriptor [] pd = bi.getPropertyDescriptors();
			Enumeration en = p.propertyNames();
			while( en.hasMoreElements() ) {
				// propertyNames() also returns keys inherited from the Properties defaults, and
				// getProperty resolves them the same way, so defaults configure the bean as well.
				String pname = (String) en.nextElement();
				String pvalue = p.getProperty(pname);
				// Every property name is compared against every descriptor, so the cost is entries
				// times properties; a name matching no descriptor does nothing.
				for( int i=0; i<pd.length; i++ ) {
					// PropertyDescriptor represents a property of a JavaBean class
					String name = pd[i].getName();
					if( pname.equals(name) ) {
						Method met = pd[i].getWriteMethod();
						if( met != null ) {
							Class[] types = met.getParameterTypes();
							if( types != null && types.length == 1 ) {
								Object param = null;
								try {
									if( types[0].isArray() ) {
										// Array setters take a comma separated value: "1,2,3" on
										// an int[] setter gives a three element array.
										String[] array = StringUtility.toArray(pvalue,",");
										// An array type not listed below leaves param null, so the
										// setter is invoked with null.
										if( types[0].equals(boolean[].class) ) {
											param = new boolean[array.length];
											for( int j=0; j<array.length; j++ ) {
												((boolean[])param)[j] = Boolean.parseBoolean(array[j]);
											}
										} else if( types[0].equals(int[].class) ) {
											param = new int[array.length];
											for( int j=0; j<array.length; j++ ) {
												((int[])param)[j] = Integer.parseInt(array[j]);
											}
										} else if( types[0].equals(long[].class) ) {
											param = new long[array.length];
											for( int j=0; j<array.length; j++ ) {
												((long[])param)[j] = Long.parseLong(array[j]);
											}
										} else if( types[0].equals(double[].class) ) {
											param = new double[array.length];
											for( int j=0; j<array.length; j++ ) {
												((double[])param)[j] = Double.parseDouble(array[j]);
											}
										} else if( types[0].equals(short[].class) ) {
											param = new short[array.length];
											for( int j=0; j<array.length; j++ ) {
												((short[])param)[j] = Short.parseShort(array[j]);
											}
										} else if( types[0].equals(float[].class) ) {
											param = new float[array.length];
											for( int j=0; j<array.length; j++ ) {
												((float[])param)[j] = Float.parseFloat(array[j]);
											}
										} else if( types[0].equals(char[].class) ) {
											param = new char[array.length];
											for( int j=0; j<array.length; j++ ) {
												((char[])param)[j] = array[j].charAt(0);
											}
										} else if( types[0].equals(byte[].class) ) {
											param = new byte[array.length];
											for( int j=0; j<array.length; j++ ) {
												((byte[])param)[j] = array[j].getBytes()[0];
											}
										} else if( types[0].equals(String[].class) ) {
											param = new String[array.length];
											for( int j=0; j<array.length; j++ ) {
												((String[])param)[j] = array[j];
											}
										}
									} else {
										// Wrapper and primitive parameter types share one branch,
										// because reflection unboxes the wrapper for a primitive
										// setter.
										if( types[0] == boolean.class || types[0] == Boolean.class ) {
											// Boolean.parseBoolean never throws: anything other
											// than "true" ignoring case gives false.
											param = new Boolean(Boolean.parseBoolean(pvalue));
										} else if( types[0] == int.class || types[0] == Integer.class ) {
											param = new Integer(Integer.parseInt(pvalue));
										} else if( types[0] == long.class || types[0] == Long.class ) {
											param = new Long(Long.parseLong(pvalue));
										} else if( types[0] == double.class || types[0] == Double.class ) {
											param = new Double(Double.parseDouble(pvalue));
										} else if( types[0] == short.class || types[0] == Short.class ) {
											param = new Short(Short.parseShort(pvalue));
										} else if( types[0] == float.class || types[0] == Float.class ) {
											param = new Float(Float.parseFloat(pvalue));
										} else if( types[0] == char.class || types[0] == Character.class ) {
											// Only the first character is used; an empty value
											// throws and the property is left unset.
											param = new Character(pvalue.charAt(0));
										} else if( types[0] == byte.class || types[0] == Byte.class ) {
											// Only the first byte is used, so "12" gives the code
											// of '1', not the number 12.
											param = new Byte(pvalue.getBytes()[0]);
										} else {
											// Any other parameter type receives the raw string, so
											// a setter taking a non-String object fails with an
											// argument mismatch that is caught below.
											param = pvalue;
										}
									}
									met.invoke( target, param );
									// Reached only when the invoke succeeded, so param is not null
									// here unless the setter accepted null.
									if( debug )
										System.err.println("'"+name+"' field set to "+param.getClass().getName()+" ["+param+"]");
		 						} catch( Exception e2 ) {
									if( debug )
										System.err.println("ERROR trying to configure field '"+name+"' ("+types[0].getName()+") with value ["+pvalue+"] : "+e2.toString());
		 						}
							}
						}
					}
				}
			}
		} catch(Exception e) {
			if( debug )
				e.printStackTrace();
		}
	}
			
	
	/**
	 * instantiate a new object giving a classname and a Properties or CVS string containing some parameters to configure this object
	 * @param src can be a classname only of classname(param1=val1,...)
	 * @return an object whithc is an instance of the given classname and which has its writable fields correctly initialized
	 * @exception Exception classname is wrong, or properties format is corrupted, or com.Ostermiller.util.CSVParser jar is not accessible in classpath ...
	 */
	@SuppressWarnings("unchecked")
	public static Object GetInitializedObject (String src) throws Exception {		
		// Parses "className(k1=v1,k2=v2)". Only the first ')' is taken here, while
		// ParseParamString takes the last one, so a value containing ')' is cut short here.
		int open = src.indexOf('(');
		int close = src.indexOf(')');
		String param=null;
		// open must be above zero, so a string starting with '(' keeps its whole text as the class
		// name.
		if( open > 0 && close > open ) {
			param = src.substring(open+1,close);
			src = src.substring(0,open);
		}
		Object object = Class.forName(src).newInstance();
		if( ! StringUtility.isEmpty(param) ) {
			StringReader sr = new StringReader(param);
			// The CSV parser is loaded by reflection, so it is needed at runtime only when
			// parameters are given; without it a ClassNotFoundException is thrown.
			Class clazz = Class.forName("com.Ostermiller.util.CSVParser");
			Method getAllValues = clazz.getMethod("getAllValues");
			Constructor  cons = clazz.getConstructor( new Class[] { Reader.class, Character.TYPE } );
			String[][] vals = (String[][]) getAllValues.invoke( cons.newInstance( new Object[] {sr,new Character(',')} ) );
			Properties p = new Properties();
			for (int ii=0;ii < vals.length; ii++) {
				for (int jj=0;jj < vals[ii].length; jj++) {
					String value = vals[ii][jj];
					int eq = value.indexOf('=');
					// Cells without '=' or starting with it are dropped; the value keeps
					// everything after the first '=', so "a=b=c" gives key "a" and value "b=c".
					if( eq > 0 ) {
						String key = value.substring(0,eq);
						String val = value.substring(eq+1);
						p.put(key,val);
					}
				}
			}
			// debug is false, so bad parameter values are silently skipped and the object is still
			// returned.
			setProperties(p,object,false);
		}
		return object;
	}	
	/**
	 * check if a bean class name or a CVS parameters string which optionaly encapsulate a classname, is correct.
	 * If it is correct, it return a java.util.Properties filled with all fields needed
	 * 
	 * @param src can be a classname only of classname(param1=val1,...)
	 * @return a Properties with all mandatories keys including class
	 * @exception Exception classname is wrong, or properties format is corrupted, or com.Ostermiller.util.CSVParser jar is not accessible in classpath ...
	 */
	@SuppressWarnings("unchecked")
	public static Properties ParseParamString (String src) throws Exception {		
		int open = src.indexOf('(');
		// Unlike GetInitializedObject, the last ')' closes the list, so values may contain ')'.
		int close = src.lastIndexOf(')');
		String param=null;
		if( open > 0 && close > open ) {
			param = src.substring(open+1,close);
			src = src.substring(0,open);
		}
		Properties p = new Properties();
		// "class" holds the part before '(' (or the whole string) and is set before the
		// parameters, so a "class=..." parameter overrides it.
		p.setProperty("class",src);		
		if( ! StringUtility.isEmpty(param) ) {
			StringReader sr = new StringReader(param);
			Class clazz = Class.forName("com.Ostermiller.util.CSVParser");
			Method getAllValues = clazz.getMethod("getAllValues");
			Constructor  cons = clazz.getConstructor( new Class[] { Reader.class, Character.TYPE } );
			String[][] vals = (String[][]) getAllValues.invoke( cons.newInstance( new Object[] {sr,new Character(',')} ) );
			for (int ii=0;ii < vals.length; ii++) {
				for (int jj=0;jj < vals[ii].length; jj++) {
					String value = vals[ii][jj];
					int eq = value.indexOf('=');
					if( eq > 0 ) {
						String key = value.substring(0,eq);
						String val = value.substring(eq+1);
						p.put(key,val);
					}
				}
			}
		}
		return p;
	}	
		
	@SuppressWarnings("unchecked")
	public static String GetMapAsString(Map<String,String> map) {
		// Both null and empty maps give "", which is not distinguishable from a map whose values
		// are all empty in the fallback below.
		if( map == null || map.size() == 0 ) return "";
		try {
			StringWriter out = new StringWriter();
			// The CSV printer is reached by reflection; if it is absent or any reflective call
			// fails, the catch block builds a similar quoted list by hand.
			Class clazz = Class.forName("com.Ostermiller.util.CSVPrinter");
			Constructor cons = clazz.getConstructor( new Class[] {Writer.class} );
			Object printer = cons.newInstance( new Object[] {out} );
			Method setAlwaysQuote = clazz.getMethod("setAlwaysQuote",new Class[] {boolean.class} );
			// Always quoting keeps each "key=value" cell in one piece even when the value holds a
			// comma.
			setAlwaysQuote.invoke(printer,new Object[] {Boolean.TRUE} );
			Method print = clazz.getMethod("print",new Class[] {String.class} );			
			Iterator iter = map.entrySet().iterator();
			while( iter.hasNext() ) {
				Map.Entry entry = (Map.Entry) iter.next();
				String str= entry.getKey()+"="+entry.getValue();
				print.invoke(printer,new Object[] {str} );
			}
			// The text is read before the printer is closed, so it relies on print having already
			// written to the StringWriter.
			String str = out.toString();
			try {
				out.close();
			} catch( Exception e1)  {}
			try {
				Method close = clazz.getMethod("close");
				close.invoke(printer);
			} catch( Exception e1)  {}
			return str;
		} catch( Exception e) {
			// Fallback format: "k1=v1","k2=v2", with '"' escaped by a backslash. Entries with
			// empty values are skipped here but not by the CSV printer, so the two paths can
			// differ.
			StringBuilder buff  = new StringBuilder();
			if( map.size() > 0 ) {
				int idx=0;
				Iterator<String> it = map.keySet().iterator();
				while( it.hasNext() ) {
					String key = it.next();
					String value = map.get(key);
					value = StringUtility.escapeChar(value, '"', '\\');
					if( StringUtility.isEmpty(value) ) continue;
					// idx counts written entries, not visited ones, so skipped empty values never
					// produce a leading or doubled comma.
					if( idx > 0 ) {
						buff.append(',');
					}
					buff.append("\"").append(key).append("=").append(value).append("\"");
					idx++;
				}
			}
			return buff.toString();
		}
	}
	
	@SuppressWarnings("unchecked")
	public static String GetPropertiesAsString(Properties p) {
		// Same output as GetMapAsString, but keys come from propertyNames(), which includes
		// defaults and has no defined order.
		if( p == null || p.size() == 0 ) return "";
		try {
			StringWriter out = new StringWriter();
			Class clazz = Class.forName("com.Ostermiller.util.CSVPrinter");
			Constructor cons = clazz.getConstructor( new Class[] {Writer.class} );
			Object printer = cons.newInstance( new Object[] {out} );
			Method setAlwaysQuote = clazz.getMethod("setAlwaysQuote",new Class[] {boolean.class} );
			setAlwaysQuote.invoke(printer,new Object[] {Boolean.TRUE} );
			Method print = clazz.getMethod("print",new Class[] {String.class} );			
			Enumeration en = p.propertyNames();
			while( en.hasMoreElements() ) {
				String key = (String) en.nextElement();
				String str= key + "=" + p.getProperty(key) ;
				print.invoke(printer,new Object[] {str} );
			}
			String str = out.toString();
			try {
				out.close();
			} catch( Exception e1)  {}
			try {
				Method close = clazz.getMethod("close");
				close.invoke(printer);
			} catch( Exception e1)  {}
			return str;
		} catch( Exception e) {
			StringBuilder buff  = new StringBuilder();
			if( p.size() > 0 ) {
				int idx=0;
				Enumeration en = p.propertyNames();
				while( en.hasMoreElements() ) {
					String key = (String) en.nextElement();
					String value = p.getProperty(key);
					value = StringUtility.escapeChar(value, '"', '\\');
					if( StringUtility.isEmpty(value) ) continue;
					if( idx > 0 ) {
						buff.append(',');
					}
					buff.append("\"").append(key).append("=").append(value).append("\"");
					idx++;
				}
			}
			return buff.toString();
		}
	}

	// Reports read errors on stderr.
	public static String GetObjectAsString( Object target ) {
		return GetObjectAsString(target, true);
	}

	/**
	 * display the object as classname("field1=val1",...) with its readable non empty fields sorted by name
	 * errors are reported on stderr if debug is set to true
	 */
	public static String GetObjectAsString( Object target, boolean debug ) {
		// Output looks like "pkg.Cls("a=1","b=x")" with keys sorted; an object with no readable
		// properties gives the class name alone, without parentheses.
		StringBuilder sb = new StringBuilder(target.getClass().getName());		
		TreeMap<String,String> p = new TreeMap<String,String>();
		try {
			
			BeanInfo bi = Introspector.getBeanInfo(target.getClass());
			PropertyDescriptor [] pd = bi.getPropertyDescriptors();
			// PropertyDescriptor represents a property of a JavaBean class
			for( int i=0; i<pd.length; i++ ) {
				Method met = pd[i].getReadMethod();
				if( met != null && ! "class".equals(pd[i].getName()) ) {
					try {
						Object obj = met.invoke(target);
						// Null becomes "" so the entry is dropped by the empty check below, as are
						// properties whose value really is "".
						if( obj == null ) obj = "";						
						p.put( pd[i].getName(), obj.toString() );
					} catch(Exception e2 ) {
						if( debug )
							System.err.println("Error trying to read fiels '"+pd[i].getName()+"' : "+e2.toString() );
					}
				}
			}
		} catch(Exception e) {
			if( debug )
				e.printStackTrace();
		}
		if( p.size()>0 ) {
			sb.append("(");
			int idx=0;
			Iterator<String> it = p.keySet().iterator();
			while( it.hasNext() ) {
				String key = it.next();
				String value = p.get(key);
				value = StringUtility.escapeChar(value, '"', '\\');
				if( StringUtility.isEmpty(value) ) continue;
				if( idx > 0 ) {
					sb.append(',');
				}
				sb.append("\"").append(key).append("=").append(value).append("\"");
				idx++;
			}
			// If every value was empty the result is "pkg.Cls()", since "(" is written before the
			// filtering.
			sb.append(")");
		}
		return sb.toString();
	}
	
	
	/**
	 * create a test form to set or display all writable fields of an object
	 * 
	 * @param action : is an optional URL which indicate where to send data when the form is submited
	 * @param inArray : indicate wfeter fields are in a table or not
	 * 
	 * @return a HTML form in memory
	 */
	public static String GetObjectAsHtmlForm( Object target, String action, boolean inArray ) {
		// The action and text values are HTML escaped, but property names are written as they are.
		StringBuilder sb = new StringBuilder("<form action=\"");
		sb.append(escapeHtml(action)).append("\" method=\"post\">\n");
		if( inArray )	sb.append( "<table border=\"1\" cellspacing=\"0\" cellpadding=\"5\" >\n" );
		try {		
			BeanInfo bi = Introspector.getBeanInfo(target.getClass());
			PropertyDescriptor [] pd = bi.getPropertyDescriptors();
			// PropertyDescriptor represents a property of a JavaBean class
			for( int i=0; i<pd.length; i++ ) {
				Method met = pd[i].getReadMethod();
				if( met != null && ! "class".equals(pd[i].getName()) ) {
					try {
						Object obj = met.invoke(target);
						String key = pd[i].getName();
						String value = obj == null ? "" : obj.toString();
						if( inArray )
							sb.append( "<tr>\n  <th>" )
								.append( StringUtility.capitalize(key) )
								.append( "</th>\n  <td>\n" );
						// Boolean properties become checkboxes, which a browser submits only when
						// checked, so an unchecked box sends no value rather than "false".
						if( obj != null && obj instanceof Boolean ) {
							sb.append( "    <input type=\"checkbox\" name=\"" )
								.append( key )
								.append( "\" value=\"true\" " )
								.append( Boolean.parseBoolean(value) ? " checked " : "" )
								.append( ">\n" );
						} else {
							sb.append( "    <input type=\"text\" name=\"" )
								.append( key )
								.append( "\" value=\"" )
								.append( escapeHtml(value) )
								.append( "\" >\n" );
						}
						if( inArray )
							sb.append( "  </td>\n" )
								.append( "</tr>\n" );
					} catch(Exception e2 ) {
						// Unlike the other readers this always reports to stderr; the failing
						// property gets no input, but an opened table row stays open.
						System.err.println("Error trying to read fiels '"+pd[i].getName()+"' : "+e2.toString() );			
						e2.printStackTrace();
					}
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		if( inArray ) sb.append("</table>\n");
		sb.append("</form>\n");
		return sb.toString();
	}

	// escape the characters which would break an HTML attribute value
	private static String escapeHtml( String s ) {
		// null in gives null out, so a null action is appended as the text "null".
		if( s == null ) return null;
		StringBuilder sb = new StringBuilder(s.length());
		for( int i=0; i<s.length(); i++ ) {
			char c = s.charAt(i);
			switch( c ) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	// Sets every String property that currently reads as null to val (null becomes ""); non-null
	// strings and properties without a setter are left alone.
	public static void fillStringProperties( Object target, String val ) {
		if( val == null ) val = "";
		try {		
			BeanInfo bi = Introspector.getBeanInfo(target.getClass());
			PropertyDescriptor [] pd = bi.getPropertyDescriptors();
			// PropertyDescriptor represents a property of a JavaBean class
			for( int i=0; i<pd.length; i++ ) {
				Method rmet = pd[i].getReadMethod();
				if( rmet != null && ! "class".equals(pd[i].getName()) ) {
					if( pd[i].getPropertyType().equals(String.class)) {	
						try {
							Object obj = rmet.invoke(target,(Object[])null);
							if( obj == null ) {
								Method wmet = pd[i].getWriteMethod();
								if( wmet != null ) {
									Object[] args = new Object[1];
									args[0] = val;
									wmet.invoke(target,args);
								}
							}
						} catch( Exception x ) {
							System.err.println("BeanProperties.fillStringProperties "+pd[i].getName()+" "+x);
						}
					}
				}
			}
		} catch( Exception e) {
			e.printStackTrace();
		}
	}
}
