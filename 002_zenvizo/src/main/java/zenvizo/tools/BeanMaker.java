/*
 * Command-line generator that prints Java source to standard output. With -b it reads a text file
 * of type and name pairs and emits a serializable bean with one field, one setter and one getter
 * per pair. With -e it loads a type by name through reflection and emits a session bean skeleton
 * whose methods copy the signatures of that type's declared methods, each with an empty body. The
 * two generators share no state: main picks one from the first argument and passes it the second.
 */
package zenvizo.tools;

import java.io.BufferedReader;
import java.io.FileReader;
import java.lang.reflect.Method;
import java.util.ArrayList;

import zenvizo.util.StringParser;

public class BeanMaker
{

    /**
     * Needs at least two arguments; a first argument other than -b or -e falls back to the usage
     * message, and any extra arguments are ignored.
     */
    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            Usage();
        }
        else if ("-b".equals(args[0])) {
            MakeBean(args[1]);
        }
        else if ("-e".equals(args[0])) {
            MakeEJB(args[1]);
        }
        else {
            Usage();
        }
    }

    public static void Usage() {
        System.err.println("usage: BeanMaker { -b beanFile | -e ejbFile }");
    }


//------------------------------------------------------------------------------------
// BEAN MAKER
//------------------------------------------------------------------------------------
    public static void MakeBean(String file) throws Exception {
        BufferedReader in = new BufferedReader(new FileReader(file));
        // The class name is the file argument with its first character upper-cased, so a file
        // named point gives class Point; any directory or extension in the argument is kept as is.
        String className = file.substring(0, 1).toUpperCase() + file.substring(1);
        String line;
        ArrayList l = new ArrayList();
        // Each line is expected to hold a type token followed by a name token; the pairs are kept
        // in read order, so fields and accessors come out in the file's order.
        while ((line = in.readLine()) != null) {
            StringParser sp = new StringParser(line);
            String[] t = new String[2];
            t[0] = sp.nextToken(); // type
            t[1] = sp.nextToken(); // name
            l.add(t);
        }
        in.close();

        System.out.println();
        System.out.println("public class " + className + " implements java.io.Serializable {");
        for (int i = 0; i < l.size(); i++) {
            String[] t = (String[])l.get(i);
            // Fields are printed with no access modifier and no indentation.
            System.out.println(t[0] + " " + t[1] + ";");
        }

        System.out.println();
        System.out.println("\tpublic " + className + "() { }");
        for (int i = 0; i < l.size(); i++) {
            String[] t = (String[])l.get(i);
            String type = t[0];
            String name = t[1];
            // The setter parameter is named after the first letter of the type, lower-cased: the
            // line "int age" yields setAge(int i) { age=i; } and int getAge().
            String mtype = type.substring(0, 1).toLowerCase();
            String uname = name.substring(0, 1).toUpperCase() + name.substring(1);
            System.out.println();
            System.out.println("\tpublic void set" + uname + "(" + type + " " + mtype + ") { " + name + "=" + mtype + "; }");
            System.out.println("\tpublic " + type + " get" + uname + "() { return " + name + "; }");
        }
        System.out.println("}");
    }


//------------------------------------------------------------------------------------
// E J B    M A K E R 
//------------------------------------------------------------------------------------
    public static void MakeEJB(String arg) throws Exception {
        Class inter;
        inter = Class.forName(arg);

// Determine class name (remove package)
        String className = inter.getName() + "EJB";
        int pos;
        // The suffix is appended before the package is cut off: a.b.Account becomes
        // a.b.AccountEJB, then AccountEJB.
        if ((pos = className.lastIndexOf('.')) > 0) {
            className = className.substring(pos + 1);
        }

// Package name
        String pkg = inter.getPackage().getName();
        if (pkg != null) {
			System.out.println("package " + pkg + ";");
			System.out.println();
		}

// others imports 
        System.out.println("import javax.ejb.*;");
		System.out.println("import java.rmi.RemoteException;");
		System.out.println("import javax.naming.*;");
		System.out.println("");
        System.out.println("public class " + className + " implements SessionBean {");
        System.out.println();
        System.out.println("\t// SessionBean implementation ----------------");
        System.out.println("\tpublic " + className + "() throws javax.naming.NamingException { }");
        System.out.println();
        System.out.println("\tpublic void ejbCreate() throws CreateException { }");
        System.out.println("\tpublic void ejbActivate() { }");
        System.out.println("\tpublic void ejbPassivate() { } ");
        System.out.println("\tpublic void ejbRemove() { }");
        System.out.println("\tpublic void setSessionContext(SessionContext sessionContext) { }");
        System.out.println();
        System.out.println("\t// " + inter.getName() + " EJB implementation ----------------");

        // Only methods declared directly on the type are emitted, not inherited ones.
        Method m[] = inter.getDeclaredMethods();
        for (int i = 0; i < m.length; i++) {
            System.out.println("");
			Class ret = m[i].getReturnType();
			String s = "";
			// Array types are unwrapped to their component type while one [] is collected per
			// level, so a String[][] return type becomes java.lang.String[][] and then String[][]
			// once shortened.
			while (ret.isArray()) {
				s += "[]";
				ret = ret.getComponentType();
			}
			s = ret.getName() + s;
			// Names from java.lang or from the type's own package are shortened; others stay fully
			// qualified, because the generated file imports only javax.ejb, RemoteException and
			// javax.naming.
			if (s.startsWith("java.lang.")) {
				s = s.substring(10);
			} else if (s.startsWith(pkg + ".")) {
                s = s.substring(pkg.length()+1);
            }
			System.out.print("\tpublic " + s + " " + m[i].getName()+ "(");
			Class p[] = m[i].getParameterTypes();
			for (int j = 0; j < p.length; j++) {
				s = "";
				while (p[j].isArray()) {
					s += "[]";
					p[j] = p[j].getComponentType();
				}
				s = p[j].getName() + s;
				if (s.startsWith("java.lang.")) {
					s = s.substring(10);
				} else if (s.startsWith(pkg + ".")) {
                    s = s.substring(pkg.length()+1);
                }
				// Parameters get generated names p1, p2 and so on in declaration order, separated
				// by a comma with no space.
				System.out.print(s + " p" + (j+1));
				if (j < p.length-1) {
					System.out.print(",");
				}
            }
			System.out.println(") ");
			
			// The throws clause is printed on its own line after the signature; RemoteException is
			// shortened because the generated file imports it.
			p = m[i].getExceptionTypes();
			for (int j = 0; j < p.length; j++) {
				if (j == 0) {
					System.out.print("\tthrows");
				}
				s = p[j].getName();
				if (s.startsWith("java.lang.")) {
					s = s.substring(10);
				} else if (s.equals("java.rmi.RemoteException")) {
					s = "RemoteException";
				} else if (s.startsWith(pkg + ".")) {
                    s = s.substring(pkg.length()+1);
                }
				System.out.print(" " + s);
				if (j < p.length-1) {
					System.out.print(",");
				}
			}
			System.out.println(" {");
			System.out.println("\t\t// write code here");
			System.out.println("\t}");
		}
        System.out.println("}");
    }
}
