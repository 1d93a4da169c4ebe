/*
 * Command-line administration client for a J2EE Management EJB: it reaches the management session
 * over RMI or IIOP, then lists MBeans, reads or sets one attribute, or invokes an operation on
 * MBeans that match an object-name pattern. getopts turns the arguments into fields and takes the
 * last argument as the URL. main then calls connect, which stores the session in management, and
 * process, which runs the list, attribute and invoke steps in that order. Each step builds its
 * query as *:<target>,* and reads the shared target, attributeName, setValue and recursive fields.
 * Results print as aligned text, tab-separated pairs or XML produced by JavaXML.
 */
package zenvizo.tools;

import java.rmi.Naming;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.j2ee.Management;
import javax.management.j2ee.ManagementHome;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.rmi.PortableRemoteObject;

import zenvizo.convert.JavaXML;
import zenvizo.data.NDEntry;
import zenvizo.data.NDList;
import zenvizo.transaction.TxContext;
import zenvizo.util.StringFormatter;
import zenvizo.util.StringParser;
import zenvizo.util.URLParser;

/**
 * Administration of services. <br>
 */
public class Admin {

  /**
   * Bit flags summed into operations. Only OP_LIST is tested by process; the attribute and invoke
   * steps run when attributeName or invokeOperation is set.
   */
  final static int OP_DELETE = 0x01;
  final static int OP_ENABLE = 0x02;
  final static int OP_DISABLE = 0x04;
  final static int OP_START = 0x08;
  final static int OP_LIST = 0x10;
  final static int OP_SET = 0x20;
  final static int OP_INVOKE = 0x20;

  /**
   * States of the getopts parser: ARG_OPTION expects a dash option, and each other value names the
   * field that the next argument fills.
   */
  final static int ARG_OPTION = 0;
  final static int ARG_USR = 1;
  final static int ARG_PWD = 2;
  final static int ARG_TARGET = 3;
  final static int ARG_VALUE = 4;
  final static int ARG_ATTRIB = 5;
  final static int ARG_INVOKE = 6;

  boolean manage = false;
  boolean application;
  String path;
  String target;
  String attributeName;
  String invokeOperation;
  String setValue;
  String user = "admin";
  String password = "admin";
  /**
   * When set, listNext expands attributes that hold ObjectNames into nested lists instead of
   * storing their string form.
   */
  boolean recursive = false;
  int operations;
  String url;
  /**
   * Remote session set by connect; every process step calls through it.
   */
  Management management;
  boolean humanReadable = false;
  /**
   * Set by the constructor when getopts throws, so that main stops before connecting.
   */
  boolean badArgs = false;

  public Admin() {
  }

  public Admin(String[] args) {
    try {
      getopts(args);
    }
    catch (Exception x) {
      badArgs = true;
      printHelp(x.getMessage());
    }
  }

  private void getopts(String[] args) {
    if (args.length == 0) {
      throw new IllegalArgumentException("no args");
    }
    url = args[args.length - 1];
    int next = 0;
    for (int i = 0; i < args.length - 1; i++) {
      switch (next) {
        case ARG_OPTION:
          if (args[i].charAt(0) == '-') {
            switch (args[i].charAt(1)) {
            case 'a':
              next = ARG_ATTRIB;
              break;
            case 'h':
              humanReadable = true;
              next = ARG_OPTION;
              break;
            case 'i':
              next = ARG_INVOKE;
              break;
            case 'l':
              operations += OP_LIST;
              next = ARG_OPTION;
              break;
            case 'p':
              next = ARG_PWD;
              break;
            case 'r':
              recursive = true;
              next = ARG_OPTION;
              break;
            case 't':
              next = ARG_TARGET;
              break;
            case 'u':
              next = ARG_USR;
              break;
            case 'v':
              next = ARG_VALUE;
              break;
            }
          } else {
            // A bare word where an option is expected is rejected, and its text becomes the help
            // message.
            throw new IllegalArgumentException(args[i]);
          }
          break;
        case ARG_USR:
          user = args[i];
          next = ARG_OPTION;
          break;
        case ARG_PWD:
          password = args[i];
          next = ARG_OPTION;
          break;
        case ARG_TARGET:
          target = args[i];
          next = ARG_OPTION;
          break;
        case ARG_VALUE:
          setValue = args[i];
          next = ARG_OPTION;
          break;
        case ARG_ATTRIB:
          attributeName = args[i];
          next = ARG_OPTION;
          break;
        case ARG_INVOKE:
          invokeOperation = args[i];
          next = ARG_OPTION;
          break;
      }
    }
    // Only -l adds to operations, so a command line without it is rejected here even when -a or -i
    // is given.
    if (operations == 0) {
      throw new IllegalArgumentException("no option");
    }
  }

  /**
   * These setters configure an Admin built with the no-argument constructor in place of getopts;
   * setOperation takes a sum of the OP_ flags.
   */
  public void setURL(String value) {
    url = new String(value);
  }

  public void setUser(String value) {
    user = new String(value);
  }

  public void setPassword(String value) {
    password = new String(value);
  }

  public void setOperation(int value) {
    operations = value;
  }

  public void setTarget(String value) {
    target = new String(value);
  }

  public void setHumanReadable(boolean value) {
    humanReadable = value;
  }

  /**
   * An rmi URL is looked up whole in the RMI registry. An iiop URL goes through a CosNaming JNDI
   * context whose provider is the URL's access point, and the lookup uses the URL's file part. The
   * home found is narrowed to ManagementHome, and create() yields the session kept in management.
   */
  public void connect() throws Exception {
    Object home = null;
    URLParser parsed = new URLParser(url);
    if ("rmi".equals(parsed.getProtocol())) {
      home = Naming.lookup(url);
    }
    if ("iiop".equals(parsed.getProtocol())) {
      Hashtable env = new Hashtable();
      env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.cosnaming.CNCtxFactory");
      env.put(Context.PROVIDER_URL, parsed.getAccessPoint());
      Context initialContext = new InitialContext(env);
      home = initialContext.lookup(parsed.getFile());
    }
    TxContext ctx = new TxContext();

    ctx.setUser(user);
    ctx.setPassword(password);
    ManagementHome managementHome = (ManagementHome) PortableRemoteObject.narrow(home, ManagementHome.class);
    management = managementHome.create();
  }

  /**
   * An IllegalArgumentException from any step, such as an unsupported value type or a missing
   * target, is printed along with the help line instead of propagating. Other exceptions reach the
   * caller.
   */
  void process() throws Exception {
    try {
      if ((operations & OP_LIST) == OP_LIST) {
        NDList result = processList();
        // Human-readable mode flattens each listed MBean into a name and resource pair kept in a
        // HashMap, so rows print in no fixed order. It also tracks the longest name to set the
        // column width.
        if (humanReadable) {
          HashMap all = new HashMap();
          NDEntry entry;
          int maxLength = 0;
          for (int i = 0; i < result.size(); i++) {
            entry = (NDEntry) result.get(i);
            Object value = entry.getValue();
            if (value instanceof NDList) {
              NDList props = (NDList) value;
              String name = "";
              String desc = "";
              String prop = "";
              for (int j = 0; j < props.size(); j++) {
                NDEntry subEntry = (NDEntry) props.get(j);
                String entryName = subEntry.getName();
                Object subValue = subEntry.getValue();
                if (entryName.equals("name")) {
                  StringParser sp = new StringParser((String) subValue, ',');
                  sp.nextToken();
                  // The value is split on ',', and the second token is kept with its first five
                  // characters, the length of "name=", dropped; for a,name=Web the name is Web.
                  name = sp.nextToken().substring(5);
                  if (name.length() > maxLength)
                    maxLength = name.length();
                } else if (entryName.equals("resourceAdapters") || entryName.equals("services") || entryName.equals("ejbs")) {
                  StringParser sp = new StringParser((String) subValue, ',');
                  sp.nextToken();
                  prop = sp.nextToken().substring(5);
                } else if (entryName.equals("description")) {
                  String s = (String) subValue;
                  desc = s.trim();
                }
              }
              if (desc.length() > 0) {
                prop += " : " + desc;
              }
              all.put(name, prop);
            } else if (value instanceof String) {
              StringParser sp = new StringParser((String) value, ',');
              String desc = sp.nextToken();
              String name = sp.nextToken();
              if (name.startsWith("name="))
                name = name.substring(5);
              if (desc.startsWith("zenvizo:j2eeType="))
                desc = desc.substring(12);
              if (name.length() > maxLength)
                maxLength = name.length();
              if (name.length() > 0 && !desc.equals("J2EEServer"))
                all.put(name, desc);
            }
          }
          // A longest name of 7 gives the format %-7s, which pads every name to one column of
          // width 7 before the resource text.
          String format = "%-" + maxLength + "s";
          System.out.println(StringFormatter.printf("Name", format) + " Resource [Description]");
          System.out.println(StringFormatter.printf("----", format) + " ----------------------");
          for (java.util.Iterator it = all.keySet().iterator(); it.hasNext();) {
            String key = (String) it.next();
            System.out.println(StringFormatter.printf(key, format) + " " + all.get(key));
          }

          System.out.flush();
        } else {
          // Otherwise the whole NDList is written out as XML, with Java encodings off here but on
          // for invoke results.
          JavaXML conv = new JavaXML();
          conv.setFormat("allow-java-encodings=false");
          conv.setFormat("class-comments=false");
          System.out.println(conv.convert(result));
          System.out.flush();
        }
      }
      // Attribute results map each MBean name to the string form of its value, printed one
      // tab-separated pair per line.
      if (attributeName != null) {
        Map values = processAttribute();
        for (java.util.Iterator it = values.keySet().iterator(); it.hasNext();) {
          String key = (String) it.next();
          System.out.println(key + "\t" + values.get(key));
        }
        System.out.flush();
      }
      if (invokeOperation != null) {
        Map result = processInvoke();
        JavaXML conv = new JavaXML();
        conv.setFormat("allow-java-encodings=true");
        conv.setFormat("class-comments=false");
        for (java.util.Iterator it = result.keySet().iterator(); it.hasNext();) {
          String key = (String) it.next();
          System.out.print(key + "\t");
          Object val = result.get(key);
          // Values of java.lang classes, including stored exceptions of those classes, print
          // through toString. Any other value is converted to XML and starts on a new line.
          if (val.getClass().getName().startsWith("java.lang.")) {
            System.out.println(val);
          } else {
            System.out.println("\n" + conv.convert(val));
          }
        }
        System.out.flush();
      }
    } catch (IllegalArgumentException x) {
      x.printStackTrace();
      printHelp(x.getMessage());
    }
  }

  /**
   * JMX management operation
   */
  NDList processList() throws Exception {
    // With no -t the query covers domain MBeans. A target such as j2eeType=J2EEServer becomes the
    // pattern *:j2eeType=J2EEServer,*, so any domain and any extra key properties match.
    if (target == null)
      target = "j2eeType=J2EEDomain";
    StringBuffer on = new StringBuffer("*:");
    on.append(target);
    on.append(",*");
    NDList list = new NDList();
    list.setName("list");
    ObjectName root = new ObjectName(on.toString());
    Set names = management.queryNames(root, null);
    Iterator it = names.iterator();
    while (it.hasNext()) {
      ObjectName name = (ObjectName) it.next();
      listNext(name, list);
    }
    // When only one MBean matched, its own property list is returned instead of a one-entry
    // wrapper.
    if (list.size() == 1) {
      NDEntry entry = (NDEntry) list.get(0);
      if (entry.getValue() instanceof NDList)
        list = (NDList) entry.getValue();
    }
    return (list);
  }

  /**
   * The entry named by the MBean's j2eeType is added to list before any query. An MBean whose info
   * or attributes fail therefore still appears, with an empty or partial list, and its exception
   * is printed and swallowed so that siblings continue. All attributes are fetched in one
   * getAttributes call, and null values are dropped.
   */
  private void listNext(ObjectName root, NDList list) {
    NDList mylist = new NDList();
    String j2eeType = root.getKeyProperty("j2eeType");
    mylist.setName(j2eeType);
    list.add(new NDEntry(j2eeType, mylist));
    try {
      MBeanInfo info = management.getMBeanInfo(root);
      mylist.add(new NDEntry("description", info.getDescription()));
      MBeanAttributeInfo[] attributes = info.getAttributes();
      String[] attNames = new String[attributes.length];
      for (int i = 0; i < attributes.length; i++) {
        attNames[i] = attributes[i].getName();
      }
      AttributeList attributeList = management.getAttributes(root, attNames);
      int len = attributeList.size();
      for (int i = 0; i < len; i++) {
        Attribute attribute = (Attribute) attributeList.get(i);
        String aname = attribute.getName();
        Object val = attribute.getValue();
        if (val != null) {
          // Each ObjectName in an array is expanded in place when recursive is on, or stored as
          // its string form otherwise.
          if (val instanceof ObjectName[]) {
            ObjectName[] name = (ObjectName[]) val;
            for (int j = 0; j < name.length; j++) {
              if (name[j] != null) {
                if (recursive) {
                  listNext(name[j], mylist);
                } else {
                  mylist.add(new NDEntry(aname, name[j].toString()));
                }
              }
            }
          } else if (val instanceof ObjectName) {
            // name, server and javaVM stay strings even in recursive mode; any other single
            // ObjectName attribute is expanded like an array member.
            if (aname.equals("name")) {
              mylist.add(new NDEntry(aname, val.toString()));
            } else if (aname.equals("server")) {
              mylist.add(new NDEntry(aname, val.toString()));
            } else if (aname.equals("javaVM")) {
              mylist.add(new NDEntry(aname, val.toString()));
            } else if (recursive) {
              listNext((ObjectName) val, mylist);
            } else {
              mylist.add(new NDEntry(aname, val.toString()));
            }
          } else {
            mylist.add(new NDEntry(aname, val));
          }
        }
      }
    } catch (Exception x) {
      x.printStackTrace();
    }
  }

  /**
   * Without -v, this reads attributeName from every matching MBean (default pattern *:*,*). An
   * MBean is omitted when the read throws or returns null, because val.toString() then throws
   * inside the try. With -v, only MBeans that declare the attribute are touched: the old value is
   * recorded first, then the new one is converted to the declared type and set, so the returned
   * map holds the previous values. A failing setAttribute propagates and ends the loop.
   */
  Map processAttribute() throws Exception {
    if (target == null)
      target = "*";
    StringBuffer sb = new StringBuffer("*:");
    sb.append(target);
    sb.append(",*");
    ObjectName root = new ObjectName(sb.toString());
    Set names = management.queryNames(root, null);
    HashMap vals = new HashMap();
    if (setValue == null) {
      for (Iterator it = names.iterator(); it.hasNext();) {
        ObjectName objectName = (ObjectName) it.next();
        try {
          Object val = management.getAttribute(objectName, attributeName);
          vals.put(objectName.toString(), val.toString());
        } catch (Exception x) {
        }
      }
    } else {
      for (Iterator it = names.iterator(); it.hasNext();) {
        ObjectName objectName = (ObjectName) it.next();
        MBeanInfo info = management.getMBeanInfo(objectName);
        MBeanAttributeInfo[] attributes = info.getAttributes();
        for (int i = 0; i < attributes.length; i++) {
          if (attributes[i].getName().equals(attributeName)) {
            try {
              Object val = management.getAttribute(objectName, attributeName);
              vals.put(objectName.toString(), val.toString());
            } catch (Exception x) {
            }
            String type = attributes[i].getType();
            Attribute attr = new Attribute(attributeName, convertValue(setValue, type));
            management.setAttribute(objectName, attr);
          }
        }
      }
    }
    return (vals);
  }

  /**
   * Picks a wrapper by primitive or java.lang type name: ("42", "int") gives Integer 42, and
   * ("xy", "char") gives 'x'. Any text other than a case-insensitive true gives false for boolean.
   * A NumberFormatException, itself an IllegalArgumentException, propagates, as does the
   * unsupported-type exception, and process reports both with help. An empty string for char fails
   * on charAt(0).
   */
  Object convertValue(String val, String type) throws Exception {
    Object res = null;
    if (type.equals("boolean") || type.equals("java.lang.Boolean")) {
      res = Boolean.valueOf(val);
    } else if (type.equals("byte") || type.equals("java.lang.Byte")) {
      res = Byte.valueOf(val);
    } else if (type.equals("char") || type.equals("java.lang.Character")) {
      res = new Character(val.charAt(0));
    } else if (type.equals("short") || type.equals("java.lang.Short")) {
      res = Short.valueOf(val);
    } else if (type.equals("int") || type.equals("java.lang.Integer")) {
      res = Integer.valueOf(val);
    } else if (type.equals("long") || type.equals("java.lang.Long")) {
      res = Long.valueOf(val);
    } else if (type.equals("float") || type.equals("java.lang.Float")) {
      res = Float.valueOf(val);
    } else if (type.equals("double") || type.equals("java.lang.Double")) {
      res = Double.valueOf(val);
    } else if (type.equals("java.lang.String")) {
      res = val;
    } else {
      throw new IllegalArgumentException(val + ":" + type);
    }
    return (res);
  }


  /**
   * Calls invokeOperation on every matching MBean and chooses overloads by parameter count, with
   * parameters taken from -v split on whitespace. An operation without parameters runs only when
   * -v is absent or blank. One with n parameters runs only when -v holds exactly n tokens, each
   * converted to its declared type; for -v "3 true" only two-parameter overloads qualify.
   */
  Map processInvoke() throws Exception {
    if (target == null)
      throw new IllegalArgumentException("target missing");
    StringBuffer sb = new StringBuffer("*:");
    sb.append(target);
    sb.append(",*");
    HashMap vals = new HashMap();
    ObjectName root = new ObjectName(sb.toString());
    Set names = management.queryNames(root, null);
    StringTokenizer params = null;
    if (setValue!=null)
      params = new StringTokenizer(setValue);
    boolean invoked = false;
    Iterator it = names.iterator();
    while (it.hasNext()) {
      ObjectName objectName = (ObjectName) it.next();
      MBeanInfo info = management.getMBeanInfo(objectName);
      MBeanOperationInfo[] opInfos = info.getOperations();
      for (int i = 0; i < opInfos.length; i++) {
        if (opInfos[i].getName().equals(invokeOperation)) {
          if (setValue!=null)
            params = new StringTokenizer(setValue);
          MBeanParameterInfo[] paramInfos = opInfos[i].getSignature();
          String[] signature = null;
          Object[] args = null;
          if (paramInfos.length == 0) {
            if (params!=null && params.countTokens()!=0)
              continue;
          } else if (paramInfos.length > 0 && params!=null) {
            // If the counts differ, this operation is skipped.
            if (paramInfos.length != params.countTokens())
              continue;
            if (paramInfos.length == params.countTokens()) {
              signature = new String[paramInfos.length];
              args = new Object[paramInfos.length];
              for (int j = 0; j < paramInfos.length; j++) {
                String type = paramInfos[j].getType();
                signature[j] = type;
                // The tokenizer is consumed here and is renewed for each matching operation.
                args[j] = convertValue(params.nextToken(), type);
              }
            }
          }
          else
          {
            continue;
          }
          try {
            // invoked is set before the call, so an operation that throws still counts as found,
            // and its exception is stored as that MBean's result. A null return leaves no entry,
            // and a later matching overload on the same MBean replaces the earlier entry.
            invoked = true;
            Object ret = management.invoke(objectName, invokeOperation, args, signature);
            if (ret != null) {
              vals.put(objectName.toString(), ret);
            }
          }
          catch (Exception x) {
            vals.put(objectName.toString(), x);
          }
        }
      }
    }
    // Thrown only when no MBean offered a qualifying operation.
    if (!invoked)
      throw new ReflectionException(new NoSuchMethodException(invokeOperation));
    return (vals);
  }

  private void printHelp(String msg) {
    System.out.println("Help:" + msg);
  }

  public static void main(String[] args) throws Exception {
    // A bad command line only prints help, and connect() is not attempted.
    Admin adm = new Admin(args);
    if (adm.badArgs)
      return;
    // connect must precede process, because every process step calls through management.
    adm.connect();
    adm.process();
  }

}
