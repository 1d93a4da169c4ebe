/*
 * Static helpers shared across the program: building a classpath from the zenvizo.home and
 * zenvizo.base system properties, sending standard output and error into a log file, debug
 * printing gated by the debugApp property, and finding the working directory. Working directory
 * state lives in static fields. GetWorkingDirectory fills workingDir once and falls back to
 * GetDefaultWorkingDirectory, while resetWorkspace clears it so the next call resolves it again.
 * The debug writer is set at most once, by SetOutput or setDebugWriter, and later calls keep the
 * first one. Smaller helpers cover null-tolerant equality, Properties copies, phone number regex
 * checks, main method detection and product version lookup.
 */
package zenvizo.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;
import java.util.regex.Pattern;

/**
 * General static values and methods.
 */
public class Utility {
    /**
     * Requested working directory name; filled from the workdir property on the first lookup and
     * rewritten to an absolute path when it is relative.
     */
    private static String workingDirName;
    /**
     * Cached result of GetWorkingDirectory; null makes the next call resolve the directory again.
     */
    private static File workingDir;
    /**
     * Cached fallback directory, computed once and not cleared by resetWorkspace.
     */
    private static File defaultWorkingDir;
    private static final String defaultWorkingDirName = "workV3";
    /**
     * Set at most once; SetOutput returns early when this is already non-null.
     */
    private static PrintWriter debugWriter;

    /**
     * Holds product name, product version and Java specification version, loaded lazily by
     * getProductInfo; stays null while loading has not succeeded.
     */
    private static String[] productInfo;


    /**
     * Reconstructs the classpath from the environment.
     */
    public static String buildClassPath() {

        // Without zenvizo.home no classpath can be rebuilt, so callers get null rather than an
        // empty string.
        if (System.getProperty("zenvizo.home")==null)
            return null;

        // Entries are appended in a fixed order, each followed by the path separator, so the
        // result ends with a trailing separator. With zenvizo.home set to /opt/z on Unix and one
        // a.jar in common/lib, the text starts /opt/z/common/classes:/opt/z/common/lib/a.jar:
        StringBuffer cp=new StringBuffer();

        cp.append(System.getProperty("zenvizo.home")+File.separator+"common"+File.separator+"classes").append(File.pathSeparatorChar);
        String lib=System.getProperty("zenvizo.home")+File.separator+"common"+File.separator+"lib";
        File dir=new File(lib);
        // File.list returns null when the directory is missing or cannot be read, and such a
        // directory is skipped. Archives are added in listing order, which the platform does not
        // sort.
        String[] t=dir.list();
        if (t!=null) {
            for(int i=0;i<t.length;i++) {
                // Only names ending in .jar or .zip are added; other entries, including
                // subdirectories, are ignored.
                if (t[i].endsWith(".jar") || t[i].endsWith(".zip"))
                    cp.append(lib).append(File.separatorChar).append(t[i]).append(File.pathSeparatorChar);
            }
        }

        // The classes and lib folders directly under zenvizo.home come after the common ones, so
        // the common entries are searched first.
        cp.append(System.getProperty("zenvizo.home")+File.separator+"classes").append(File.pathSeparatorChar);
        lib=System.getProperty("zenvizo.home")+File.separator+"lib";
        dir=new File(lib);
        t=dir.list();
        if (t!=null) {
            for(int i=0;i<t.length;i++) {
                if (t[i].endsWith(".jar") || t[i].endsWith(".zip"))
                    cp.append(lib).append(File.separatorChar).append(t[i]).append(File.pathSeparatorChar);
            }
        }

        // Base directories are added only when zenvizo.base is set; its websvcs-res folder adds
        // archives but has no classes folder.
        if (System.getProperty("zenvizo.base")!=null) {

            cp.append(System.getProperty("zenvizo.base")+File.separator+"common"+File.separator+"classes").append(File.pathSeparatorChar);
            lib=System.getProperty("zenvizo.base")+File.separator+"common"+File.separator+"lib";
            dir=new File(lib);
            t=dir.list();
            if (t!=null) {
                for(int i=0;i<t.length;i++) {
                    if (t[i].endsWith(".jar") || t[i].endsWith(".zip"))
                        cp.append(lib).append(File.separatorChar).append(t[i]).append(File.pathSeparatorChar);
                }
            }

            cp.append(System.getProperty("zenvizo.base")+File.separator+"shared"+File.separator+"classes").append(File.pathSeparatorChar);
            lib=System.getProperty("zenvizo.base")+File.separator+"shared"+File.separator+"lib";
            dir=new File(lib);
            t=dir.list();
            if (t!=null) {
                for(int i=0;i<t.length;i++) {
                    if (t[i].endsWith(".jar") || t[i].endsWith(".zip"))
                        cp.append(lib).append(File.separatorChar).append(t[i]).append(File.pathSeparatorChar);
                }
            }

            lib=System.getProperty("zenvizo.base")+File.separator+"websvcs-res";
            dir=new File(lib);
            t=dir.list();
            if (t!=null) {
                for(int i=0;i<t.length;i++) {
                    if (t[i].endsWith(".jar") || t[i].endsWith(".zip"))
                        cp.append(lib).append(File.separatorChar).append(t[i]).append(File.pathSeparatorChar);
                }
            }

        }

        // Any value of zenvizo.connector.standalone, even an empty one, adds the client folders of
        // zenvizo.home at the end.
        if (System.getProperty("zenvizo.connector.standalone")!=null) {
            cp.append(System.getProperty("zenvizo.home")+File.separator+"client"+File.separator+"classes").append(File.pathSeparatorChar);
            lib=System.getProperty("zenvizo.home")+File.separator+"client"+File.separator+"lib";
            dir=new File(lib);
            t=dir.list();
            if (t!=null) {
                for(int i=0;i<t.length;i++) {
                    if (t[i].endsWith(".jar") || t[i].endsWith(".zip"))
                        cp.append(lib).append(File.separatorChar).append(t[i]).append(File.pathSeparatorChar);
                }
            }
        }

       return cp.toString();
    }


    /**
     * Sends System.out and System.err into one file and makes that file the debug writer. A null
     * or empty name, or a debug writer that is already set, makes the call do nothing. Any
     * exception is swallowed, and the streams stay unchanged if it happens before the swap.
     */
    public static void SetOutput(String s) {
        if (s==null || "".equals(s)) return;
        if (debugWriter!=null) return;
        try {
            // System property references in the name are expanded first, then forward slashes
            // become the platform separator.
            s = StringUtility.parseSystemProperty(s);
            s = s.replace('/',File.separatorChar);
            File f = new File(s);
            // Relative names are placed under zenvizo.base/logs; without zenvizo.base they stay
            // relative to the process directory.
            if (!f.isAbsolute()) {
                String zenvizoBase = System.getProperty("zenvizo.base");
                if (zenvizoBase!=null && !"".equals(zenvizoBase)) {
                    int idx = s.lastIndexOf(File.separatorChar);
                    // Only the parent folders of the relative path are created here; idx>0
                    // excludes a bare file name and a name that starts with the separator.
                    if (idx>0) {
                        String d = zenvizoBase+File.separatorChar+"logs"+File.separatorChar + s.substring(0,idx);
                        File dir = new File(d);
                        dir.mkdirs();
                    }
                    // Example: base /srv/z and name app/out.log give /srv/z/logs/app/out.log.
                    s = zenvizoBase+File.separatorChar+"logs"+File.separatorChar + s;
                    s = s.replace('/',File.separatorChar);
                    f = new File(s);
                }
            }
            // Only the first %d in the file name, not in the folder part, is replaced by a
            // yyyyMMdd-HHmmss stamp, so out-%d.log becomes out- followed by the stamp and .log.
            int idx = f.getName().indexOf("%d");
            if (idx>=0) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-HHmmss");
                String date = sdf.format(new Date(System.currentTimeMillis()));
                String nm = f.getName().substring(0,idx)+date+f.getName().substring(idx+2);
                f = new File(f.getParentFile(),nm);
            }
            // createNewFile does nothing when the file exists; the FileOutputStream below then
            // truncates it.
            f.createNewFile();
            PrintStream ps = new PrintStream(new FileOutputStream(f));
            // The writer flushes on each println and shares the stream that also becomes
            // System.out and System.err.
            setDebugWriter(new PrintWriter(ps,true));
            // Printed before the swap so the message still reaches the previous error stream.
            System.err.println("out + err redirected in file "+f.getAbsolutePath());
            System.setErr(ps);
            System.setOut(ps);
        } catch (Exception e) { }
    }

    /**
     * Predefined writer for debug purpose.
     * If a writer has already been set, this call will has no effect
     */
    public static void setDebugWriter(PrintWriter err) {
        if (debugWriter==null)
            debugWriter=err;
    }

    public static PrintWriter getDebugWriter() {
        return debugWriter;
    }

    /**
     * Builds an exception with the optional date prefix and message, passes it to
     * StringUtility.CleanThrowable, and prints it through PrintException, so it only shows when
     * debugApp is true.
     */
    public static void PrintExceptionSimple(String str) {
        Exception ex;
        if (str==null)
            ex = new Exception();
          else
            ex = new Exception(getDate()+str);
        StringUtility.CleanThrowable(ex);
        PrintException(ex);
    }

    public static void PrintException() {
        PrintException(null,null);
    }

    public static void PrintException(String str) {
        PrintException(null,str);
    }

    public static void PrintException(Throwable th) {
        PrintException(th,null);
    }

    public static void PrintException(Throwable th,String str) {
        // Boolean.valueOf gives true only for the text true, ignoring case, so a missing debugApp
        // property silences all debug output.
        if (!(Boolean.valueOf(System.getProperty("debugApp")).booleanValue())) return;
        if (th!=null)
            th.printStackTrace();
        else {
            // With no throwable, a new exception is made so the printed stack trace shows where
            // this method was called from.
            Exception ex;
            if (str==null)
                ex = new Exception();
            else
                ex = new Exception(getDate()+str);
            ex.printStackTrace();
        }
    }

    /**
     * Prints one line naming the source file and line of a stack frame, then the message. For an
     * exception created here, frame 0 is this method, frame 1 its caller and frame 2 the caller's
     * caller; index 2 is used when present, otherwise index 1, otherwise no location.
     */
    public static void PrintExceptionFirstLine(Throwable th,String msg) {
        if (!(Boolean.valueOf(System.getProperty("debugApp")).booleanValue())) return;
        Throwable stack = (th!=null) ? th : new Exception();
        StackTraceElement[] se = stack.getStackTrace();
        String line = "";
        if (se.length > 2)
            line = "("+se[2].getFileName()+":"+se[2].getLineNumber()+") - ";
        else if (se.length > 1)
            line = "("+se[1].getFileName()+":"+se[1].getLineNumber()+") - ";
        String m = (msg != null) ? msg : "";
        // PrintErrln checks debugApp again and adds the date prefix when debugDate is true.
        PrintErrln(line+m);
    }

    /**
     * Returns a millisecond timestamp followed by a colon, or an empty string unless debugDate is
     * true.
     */
    private static String getDate() {
        if (!(Boolean.valueOf(System.getProperty("debugDate")).booleanValue())) return "";
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss:SSS");
        return sdf.format(new Date(System.currentTimeMillis()))+":";
    }

    /**
     * Each public PrintErr and PrintErrln overload delegates to the private four-argument
     * PrintErr; missing arguments default to no tabs and a date stamp, and only the ln variants
     * end the line.
     */
    public static void PrintErr(String str) {
        PrintErr(0,str,false,true);
    }

    public static void PrintErr(boolean dateStamp) {
        PrintErr(0,"",false,dateStamp);
    }

    public static void PrintErr(String str,boolean dateStamp) {
        PrintErr(0,str,false,dateStamp);
    }

    public static void PrintErr(int tab,String str) {
        PrintErr(tab,str,false,true);
    }

    public static void PrintErr(int tab,String str,boolean dateStamp) {
        PrintErr(tab,str,false,dateStamp);
    }

    public static void PrintErrln(String str) {
        PrintErr(0,str,true,true);
    }

    public static void PrintErrln(String str,boolean dateStamp) {
        PrintErr(0,str,true,dateStamp);
    }

    public static void PrintErrln(int tab,String str) {
        PrintErr(tab,str,true,true);
    }

    public static void PrintErrln(int tab,String str,boolean dateStamp) {
        PrintErr(tab,str,true,dateStamp);
    }

    public static void PrintErrln(boolean dateStamp) {
        PrintErr(0, "", true, dateStamp);
    }

    public static void PrintErrln() {
        PrintErr(0,"",true,true);
    }

    /**
     * Writes to System.err as it is at call time, so after SetOutput the text goes to the log
     * file. Output order is date, then tab characters, then the text; a null text prints as empty.
     */
    private static void PrintErr(int tab,String str, boolean newline, boolean dateStamp) {
        if (!(Boolean.valueOf(System.getProperty("debugApp")).booleanValue())) return;
        if (dateStamp) {
            String date=getDate();
            if (date.length()>0)
                System.err.print(date);
        }
        if (tab>0) {
            for(int i=0;i<tab;i++)
                System.err.print("\t");
        }
        if (str==null) str="";
        if (newline)
            System.err.println(str);
        else
            System.err.print(str);
    }


    /**
     * True only when the system property su is the text true, ignoring case.
     */
    public static boolean isSuperUser() {
        try {
            if (!Boolean.valueOf(System.getProperty("su")).booleanValue()) return false;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Returns true if password can be shown */
    public static boolean canShowPassword() {
        try {
            // Same rule as isSuperUser, using the property sp.
            if (!Boolean.valueOf(System.getProperty("sp")).booleanValue()) return false;
            return true;
        } catch (Exception e) {
            return false;
        }
    }


    public static String ClassPathFromClassLoader(ClassLoader cl) {
        return ClassPathFromClassLoader(cl,true);
    }

    /**
     * Collects the URLs of the loader, and with addParent those of each ancestor, as absolute file
     * paths each followed by path.separator. A loader that is not a URLClassLoader gives an empty
     * string at once, but ancestors of another type are only skipped while the walk goes on.
     */
    public static String ClassPathFromClassLoader(ClassLoader cl,boolean addParent) {
        URL[] urls;
        String ps = System.getProperty("path.separator");
        StringBuffer sb = new StringBuffer();

        if (!(cl instanceof URLClassLoader))
            return "";

        urls = ((URLClassLoader) cl).getURLs();

        for(int i=0;i<urls.length;i++)
            sb.append(urlToPath(urls[i])).append(ps);

        // The loop ends only when getParent returns null; continue still moves upward because cl
        // has already been replaced.
        while (addParent) {
            cl = cl.getParent();
            if (cl==null) break;
            if (!(cl instanceof URLClassLoader))
                continue;

            urls = ((URLClassLoader) cl).getURLs();
            for(int i=0;i<urls.length;i++)
                sb.append(urlToPath(urls[i])).append(ps);
        }
        return sb.toString();
    }

    /**
     * toURI decodes escapes such as %20; when the URL is not a valid URI or not a file URI, its
     * raw file part is used instead.
     */
    private static String urlToPath(URL url) {
        try {
            return new File(url.toURI()).getAbsolutePath();
        } catch (Exception e) {
            return new File(url.getFile()).getAbsolutePath();
        }
    }


    /**
     * Only the requested directory is forgotten; the cached default directory stays.
     */
    public static void resetWorkspace() {
        workingDir=null;
        workingDirName=null;
    }
    /**
     * Resolves the working directory once and caches it. A requested name, from the field or else
     * the workdir property, is used when it is an existing directory or can be created; otherwise
     * the default directory is used. The result is written back into the workdir and
     * zenvizo.workingdir properties.
     */
    public static File GetWorkingDirectory() {
        if (workingDir==null) {
            File prjDir=null;

            if (workingDirName==null) workingDirName=System.getProperty("workdir");

            if (workingDirName!=null) {
                File file = new File(workingDirName);
                if (!file.isAbsolute()) {
                    String base=System.getProperty("zenvizo.home");
                    // Relative names are resolved against zenvizo.home, or user.home when that is
                    // unset or empty.
                    if (base==null || base.length()==0) base=System.getProperty("user.home");
                    workingDirName=base+File.separator+workingDirName;
                }
                prjDir=new File(workingDirName);
                // An existing regular file at that path is rejected, never replaced.
                if (prjDir.exists()) {
                    if (!prjDir.isDirectory()) {
                        PrintErrln("The choosen working directory :"+prjDir.getAbsolutePath());
                        PrintErrln("already exists and is a regular file.");
                        PrintErrln("Using the default working directory");
                        prjDir=null;
                    }
                } else {
                    try {
                        // mkdir creates only the last level, so a missing parent folder also leads
                        // to the default directory.
                        if (!prjDir.mkdir()) {
                            PrintErrln("Can't create the choosen working directory :"+prjDir.getAbsolutePath());
                            PrintErrln("Using the default working directory");
                            prjDir=null;
                        }
                    } catch (SecurityException sex) {
                        PrintErrln("Can't use the choosen working directory :"+prjDir.getAbsolutePath());
                        PrintErrln(sex.getMessage());
                        PrintErrln("Using the default working directory");
                        prjDir=null;
                    }
                }
            }

            if (prjDir==null)
                prjDir=GetDefaultWorkingDirectory();

            workingDir=prjDir;

            PrintErrln("        User home:"+System.getProperty("user.home"));
            PrintErrln("      Zenvizo home:"+System.getProperty("zenvizo.home"));
            PrintErrln("Working directory:"+workingDir.getAbsolutePath());
            // Because workdir now holds the absolute path, calling resetWorkspace and then this
            // method again resolves the same directory unless the property is changed.
            System.setProperty("workdir",workingDir.getAbsolutePath());
            System.setProperty("zenvizo.workingdir",workingDir.getAbsolutePath());
        }
        return workingDir;
    }


    /**
     * Tries zenvizo.home, then user.home, then user.dir, each with the default name; the result is
     * cached for the life of the class.
     */
    private static File GetDefaultWorkingDirectory() {
        if (defaultWorkingDir==null) {
            File oldDir=null;
            boolean oldies=false;
            File prjDir=null;

            prjDir=new File(System.getProperty("zenvizo.home")+File.separator+defaultWorkingDirName);
            if (prjDir.exists()) {
                if (!prjDir.isDirectory())
                    prjDir=null;
            } else {
                // A .jeebopadt directory in user home is copied into the new directory under
                // zenvizo.home; copy errors are ignored.
                oldDir=new File(System.getProperty("user.home")+File.separator+".jeebopadt");
                if (oldDir.exists()) {
                    try {
                        if (!prjDir.mkdir())
                            prjDir=null;
                        else try {
                            FileUtility.CopyDirContent(oldDir,prjDir,true,true);
                        } catch (Exception e) { }
                    } catch (SecurityException sex) {
                        prjDir=null;
                    }
                }  else {
                    try {
                        if (!prjDir.mkdir())
                            prjDir=null;
                    } catch (SecurityException sex) {
                        prjDir=null;
                    }
                }
            }

            // Second candidate under user home. If the old directory exists there, nothing is
            // created now; oldies marks it to be moved into place at the end.
            if (prjDir==null) {
                prjDir=new File(System.getProperty("user.home")+File.separator+defaultWorkingDirName);
                if (prjDir.exists()) {
                    if (!prjDir.isDirectory())
                        prjDir=null;
                } else {
                    oldDir=new File(System.getProperty("user.home")+File.separator+".jeebopadt");
                    if (oldDir.exists())
                        oldies=true;
                    else {
                        try {
                            if (!prjDir.mkdir())
                                prjDir=null;
                        } catch (SecurityException sex) {
                            prjDir=null;
                        }
                    }
                }
            }

            // Last candidate under user.dir; unlike the others, a regular file at this path or a
            // security refusal ends in a RuntimeException.
            if (prjDir==null) {
                prjDir=new File(System.getProperty("user.dir")+File.separator+defaultWorkingDirName);
                if (prjDir.exists()) {
                    if (!prjDir.isDirectory())
                        throw new RuntimeException("Can't find/create the default working directory.");
                } else {
                    oldDir=new File(System.getProperty("user.dir")+File.separator+".jeebopadt");
                    if (oldDir.exists())
                        oldies=true;
                    else {
                        try {
                            prjDir.mkdir();
                        } catch (SecurityException sex) {
                            throw new RuntimeException("Can't create the default working directory ("+sex.getMessage()+").");
                        }
                    }
                }
            }

            // The old directory is moved by renaming onto the chosen path; oldies is only set on
            // branches where that path did not exist.
            if (oldies) {
                try {
                    oldDir.renameTo(prjDir);
                } catch (Exception ex) {
                    PrintException(ex);
                }
            }

            defaultWorkingDir=prjDir;
        }

        return defaultWorkingDir;
    }


    /** Compare two objects. A null object is equal to another null */
    public static boolean equals(Object o1,Object o2) {
        if (o1==null)
            return (o2==null);
        else
            return o1.equals(o2);
    }


    /** Clone the content of a java.util.Properties instance */
    public static Properties cloneProperties(Properties props) {
        // Only entries stored directly in props are copied, not those in its default Properties,
        // and each key is cast to String.
        if (props==null) return null;
        Properties clone = new Properties();
        Iterator iter = props.keySet().iterator();
        while (iter.hasNext()) {
            String key = (String)iter.next();
            clone.setProperty(key,props.getProperty(key));
        }
        return clone;
    }

    /** Creates a new java.util.Properties instance which never accept null values */
    public static Properties createProperties() {
        // A null value is stored as the empty string instead of causing the NullPointerException
        // that Hashtable.put throws for null values.
        Properties p = new Properties() {
            public synchronized Object put(Object key, Object value) {
                if (value==null) value="";
                return super.put(key,value); }

        };
        return p;
    }






    //---------------- Patterns for french phone numbers ----------------//

    public static final int PHONE_PATTERN_MOBILE         = 0;
    /**
     * These constants are indexes into phoneNumberPatterns, passed as the pattern argument of
     * checkPhoneNumber.
     */
    public static final int PHONE_PATTERN_08             = 1;
    public static final int PHONE_PATTERN_FIXED          = 2;
    public static final int PHONE_PATTERN_FIXED_REGULAR  = 3;
    public static final int PHONE_PATTERN_ALL            = 4;

    public static boolean checkMobilePhoneNumber(String phoneNumber) {
        return checkPhoneNumber(phoneNumber,PHONE_PATTERN_MOBILE,true);
    }

    /**
     * Each pattern accepts either one of the listed prefixes, one digit from its class and four
     * two-digit groups with an optional dash, dot or space before each, or a bare nine-digit form
     * whose first digit is from its class.
     */
    public static final String phoneNumberPatterns[] = {

        // mobile
        "(^(0033|033|0|33|\\+33|\\(\\+33\\)|\\(33\\))[6,7]([-. ]?[0-9]{2}){4}$)|(^(6|7)[0-9]{8}$)",

        // 08
        "(^(0033|033|0|33|\\+33|\\(\\+33\\)|\\(33\\))[8]([-. ]?[0-9]{2}){4}$)|(^(8)[0-9]{8}$)",

        // regular + fixed
        "(^(0033|033|0|33|\\+33|\\(\\+33\\)|\\(33\\))[1-5,8-9]([-. ]?[0-9]{2}){4}$)|(^(1|2|3|4|5|8|9)[0-9]{8}$)",

        // regular
        "(^(0033|033|0|33|\\+33|\\(\\+33\\)|\\(33\\))[1-5,9]([-. ]?[0-9]{2}){4}$)|(^(1|2|3|4|5|9)[0-9]{8}$)",

        // all 
        "(^(0033|033|0|33|\\+33|\\(\\+33\\)|\\(33\\))[1-9]([-. ]?[0-9]{2}){4}$)|(^(1|2|3|4|5|6|7|8|9)[0-9]{8}$)"

    };

    /**
     * With normalize, spaces, tabs, dots and dashes are removed before matching, so 06 12 34 56 78
     * becomes 0612345678 and matches the mobile pattern through prefix 0. A null number or a
     * pattern index outside 0 to 4 raises an exception that is returned as false.
     */
    public static boolean checkPhoneNumber(String phoneNumber, int pattern, boolean normalize) {
        try {
            String str = phoneNumber;
            if (normalize)
                str = str.replaceAll("( |\t|\\.|\\-)","");
            return Pattern.matches(phoneNumberPatterns[pattern],str);
        } catch (Exception e) {
            return false;
        }
    }



	/**
	 * Tells if the given Method object is a "main" method, it it
	 * follows its conventions :
	 * 1. Public static void
	 * 2. The parameters are one array of String
	 * 3. The name is "main"
	 * @param method the Method object to be tested
	 * @return true if method is a main method, false else
	 */
	public static boolean isMainMethod(Method method) {
		if (method == null) return false;
		if (!method.getName().equals("main")) return false;
		int mod = method.getModifiers();
		if (!Modifier.isPublic(mod)) return false;
		if (!Modifier.isStatic(mod)) return false;
		if (!method.getReturnType().equals(Void.TYPE)) return false;
		if (method.getParameterTypes() == null) return false;
		if (method.getParameterTypes().length != 1) return false;
		if (!method.getParameterTypes()[0].equals(String[].class)) return false;
		return true;
	}




    //------------------------ Version utilities -----------------------//

    public static String[] getProductInfo() {
        // Loaded from version.properties through the context class loader; a failure leaves
        // productInfo null, so later calls try again. Entries 0 and 1 are null when the file has
        // no product or version key.
        if (productInfo==null){
            InputStream in = null;
            try{
                Properties properties = new Properties();
                ClassLoader cl = Thread.currentThread().getContextClassLoader();
                in = cl.getResourceAsStream("zenvizo/server/version.properties");
                properties.load(in);
                productInfo =new String[3];
                productInfo[0] = properties.getProperty("product");
                productInfo[1] = properties.getProperty("version");
                productInfo[2] = System.getProperty("java.specification.version");
            }catch(Throwable e){
            }finally{
                try { in.close(); } catch (Exception e) { }
            }
        }
        return productInfo;
    }


    /**
     * Prints each system property name and value to System.out; propertyNames also includes names
     * from default properties.
     */
    public static void printSystemProperties() {
        Enumeration en = System.getProperties().propertyNames();
        while(en.hasMoreElements()) {
            String name = (String)en.nextElement();
            String value = System.getProperty(name);
            System.out.println(name+" = "+value);
        }
    }


    /**
     * Running this class directly only prints the system properties.
     */
    public static void main(String[] args) throws Exception {
        printSystemProperties();
    }



}
