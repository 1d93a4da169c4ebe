/*
 * Holds one class's change history, a name plus parallel arrays of dates and reasons, read from
 * the ClassVersion annotation of a loaded class. The factory methods load a class by name through
 * the thread's context class loader and return null on failure. diff lists the entries another
 * bean has beyond this one, toString formats the history, and main prints histories for one class
 * or for the classes of a jar through JarVersionBean.
 */
package zenvizo.util;

import java.io.Serializable;

@ClassVersion(date = { "18/12/2013", "23/04/2021" }, reason = { "filter some common 'NoClassDefFoundError'", "createClassVersionBean with trace parameter" })
public class ClassVersionBean implements Serializable, VersionBean {
    static final long serialVersionUID = -7175076747265277420L;
    static final String nl = System.getProperty("line.separator");

    String name;
    // date[i] and reason[i] describe the same change, numbered i + 1.
    String[] date;
    String[] reason;

    public static ClassVersionBean createClassVersionBean(String cn) {
        return createClassVersionBean(cn, true);
    }

    public static ClassVersionBean createClassVersionBean(String cn, boolean trace) {
        try {
            // Every failure ends in a null result; only the printing differs by case.
            Class cl = Thread.currentThread().getContextClassLoader().loadClass(cn);
            return createClassVersionBean(cl);
        } catch (NoClassDefFoundError th) {
            // A NoClassDefFoundError whose message starts with one of the four listed prefixes is
            // never printed; other failures are printed only when trace is true.
            if (   (th.getMessage() == null || !((th.getMessage().startsWith("com/sap") || th.getMessage().startsWith("com/prelytis") ||
                                  th.getMessage().startsWith("javax/faces") || th.getMessage().startsWith("org/apache/myfaces")))) ) {
                if (trace) {
                    System.err.println("========================== Error while loading class <" + cn + ">:" + th);
                }
            }
        } catch (Throwable th) {
            if (trace) {
                System.err.println("========================== Error while loading class <" + cn + ">:" + th);
            }
        }

        return null;
    }

    public static ClassVersionBean createClassVersionBean(Class cl) {
        ClassVersion version = (ClassVersion) cl.getAnnotation(ClassVersion.class);
        ClassVersionBean vb = new ClassVersionBean();
        vb.setName(cl.getName());
        // Without the annotation both arrays are empty, so getVersion gives 0 and toString prints
        // the name alone.
        if (version == null) {
            vb.setDate(new String[0]);
            vb.setReason(new String[0]);
        } else {
            vb.setDate(version.date());
            vb.setReason(version.reason());
        }
        return vb;
    }

    public int getVersion() {
        // A null date counts as version 1; beans built by the factory methods always have a
        // non-null date.
        return date != null ? date.length : 1;
    }

    public void setName(String val) {
        name = val;
    }

    public String getName() {
        return name;
    }

    public void setDate(String[] val) {
        date = val;
    }

    public String[] getDate() {
        return date;
    }

    public void setReason(String[] val) {
        reason = val;
    }

    public String[] getReason() {
        return reason;
    }

    public ClassDiff diff(ClassVersionBean wrap) {
        // wrap is the other side of the comparison; the result holds its entries past this bean's
        // count.
        String[] wd = wrap.getDate();
        String[] wr = wrap.getReason();
        if (wd == null || wd.length == 0) {
            return null;
        }
        int start = 0;
        // Equal counts mean no difference, even if the texts differ.
        if (date != null && date.length == wd.length) {
            return null;
        }
        if (date != null) {
            // Example: 2 local dates against 4 in wrap gives start 2, so the diff holds versions 3
            // and 4 with wrap's dates and reasons.
            start = date.length;
        }
        try {
            ClassDiff cd = new ClassDiff();
            cd.setName(name);
            cd.setVersion(new int[wd.length - start]);
            cd.setDate(new String[wd.length - start]);
            cd.setReason(new String[wd.length - start]);
            for (int i = start; i < wd.length; i++) {
                cd.getVersion()[i - start] = i + 1;
                cd.getDate()[i - start] = wd[i];
                cd.getReason()[i - start] = wr[i];
            }
            return cd;
        } catch (NegativeArraySizeException x) {
            System.err.println("ClassVersionBean warning for class:<" + name + "> : version is younger ;-)");
        } catch (Exception x) {
            System.err.println("ClassVersionBean error in diff for class:<" + name + ">");
            x.printStackTrace();
        }
        return null;
    }

    public String toString() {
        // With no dates a fixed single placeholder line at version 0 is returned.
        if (date == null) {
            return name + "\n" + "\t" + 0 + "\t" + "12/07/2007" + "\t" + "Initial";
        }
        StringBuilder sb = new StringBuilder(name);
        sb.append(nl);
        for (int i = 0; i < date.length; i++) {
            // One tab-separated line per entry: number from 1, date, reason.
            sb.append('\t').append(Integer.toString(i + 1)).append('\t');
            sb.append(date[i]).append('\t').append(reason[i]).append(nl);
        }
        return sb.toString();
    }

    public static void main(String[] args)
            throws Exception {
        String clazz = null;
        String jar = null;
        String pkg = null;
        // A single argument is the class name; otherwise -c, -j and -p each take the following
        // argument.
        if (args.length == 1) {
            clazz = args[0];
        } else {
            for (int i = 0; i < args.length; i++) {
                // A flag in last position has no value after it and is ignored.
                if ("-c".equals(args[i]) && i < args.length - 1) {
                    clazz = args[++i];
                } else if ("-j".equals(args[i]) && i < args.length - 1) {
                    jar = args[++i];
                } else if ("-p".equals(args[i]) && i < args.length - 1) {
                    pkg = args[++i];
                }
            }
        }
        if (jar != null) {
            JarVersionBean jvb = JarVersionBean.createJarVersionBean(jar);
            if (jvb != null) {
                for (int i = 0; i < jvb.getPackageVersion().length; i++) {
                    // A null pkg lists every package; otherwise the name is matched ignoring case.
                    if (pkg == null || pkg.equalsIgnoreCase(jvb.getPackageVersion()[i].getName())) {
                        System.out.println("Package " + jvb.getPackageVersion()[i].getName() + " :");
                        for (int j = 0; j < jvb.getPackageVersion()[i].getClassVersion().length; j++) {
                            ClassVersionBean cvb = jvb.getPackageVersion()[i].getClassVersion()[j];
                            // Only classes with at least one history entry are printed.
                            if (cvb.getVersion() > 0) {
                                System.out.println("  " + cvb.getName() + " : version = " + cvb.getVersion() + " - History :");
                                for (int k = 0; k < cvb.getDate().length; k++) {
                                    System.out.println("    " + (k + 1) + " - " + cvb.getDate()[k] + " : " + cvb.getReason()[k]);
                                }
                            }
                        }
                    }
                }
            }
        }
        if (clazz != null) {
            // Printed only when the class loads; a null bean prints nothing.
            ClassVersionBean cvb = createClassVersionBean(clazz);
            if (cvb != null) {
                System.out.println("Version : " + cvb.getVersion() + " - History :");
                for (int i = 0; i < cvb.getDate().length; i++) {
                    System.out.println("\t" + (i + 1) + " - " + cvb.getDate()[i] + " : " + cvb.getReason()[i]);
                }
            }
        }
    }

}
