/*
 * Collects the names of classes that a given class depends on, transitively, by walking BCEL
 * constant pools. The root visitor walks its class with DescendingVisitor; each Class constant and
 * interface-method reference reaches process(String), which skips names already seen or matching
 * an excluded prefix unless force-included, records the name and spawns a child visitor one level
 * deeper. Children share the classes and processed lists and the exclude and forceInclude arrays
 * with their parent. The classpath constructor replaces BCEL's static Repository, which every
 * later lookup, children included, then uses.
 */
package zenvizo.util;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;

import org.apache.bcel.Repository;
import org.apache.bcel.classfile.ConstantClass;
import org.apache.bcel.classfile.ConstantInterfaceMethodref;
import org.apache.bcel.classfile.ConstantPool;
import org.apache.bcel.classfile.DescendingVisitor;
import org.apache.bcel.classfile.EmptyVisitor;
import org.apache.bcel.classfile.JavaClass;
import org.apache.bcel.util.ClassPath;
import org.apache.bcel.util.SyntheticRepository;

public class ClassDependencies extends EmptyVisitor {
    /**
     * Matched with startsWith against dotted names, so each entry is a package or name prefix.
     */
    String[] exclude = {
            "java.", "javax.", "org.ietf.", "org.omg.", "org.w3c.", "org.xml.", "sun.",
            "com.dmp.", "com.google.", "hl7OrgV3.",
            // for arrays !
            "[",
    };
    /**
     * Deepest level whose constants are still followed; the root is level 0.
     */
    int maxLevel = 3;

    /**
     * Names processed after the root's walk even when its constant pool never mentions them.
     */
    static final String[] initialReflected = { "javax.resource.cci.Record",};

    /**
     * Checked before exclude: "javax.resource.cci.Record" starts with the excluded "javax." but
     * also with "javax.resource.cci.", so it is kept.
     */
    String[] forceInclude = { "javax.resource.cci.", };

    ArrayList<String> classes;
    ArrayList<String> ownClasses;
    ArrayList<String> processed;
    /**
     * Only the root constructors fill this list; the child constructor leaves it empty, so
     * reflected names are expanded from the root only.
     */
    ArrayList<String> reflected = new ArrayList<String>();

    int level = 0;
    private JavaClass javaClass;
    String className;

    public ClassDependencies(String cn)
            throws Exception {
        this.className = cn;
        classes = new ArrayList<String>();
        processed = new ArrayList<String>(); // to avoid loop !
        ownClasses = new ArrayList<String>();
        for (String ir : initialReflected) {
            reflected.add(ir);
        }
        javaClass = Repository.lookupClass(cn);
    }

    public ClassDependencies(String cn, String classPath)
            throws Exception {
        this.className = cn;
        classes = new ArrayList<String>();
        processed = new ArrayList<String>(); // to avoid loop !
        ownClasses = new ArrayList<String>();
        for (String ir : initialReflected) {
            reflected.add(ir);
        }
        ClassPath cp = new ClassPath(classPath);
        Repository.setRepository(SyntheticRepository.getInstance(cp));
        javaClass = Repository.lookupClass(cn);
    }

    public ClassDependencies(String cn, ClassDependencies parent)
            throws Exception {
        this.className = cn;
        this.classes = parent.classes;
        // Shared by reference, so every visitor in the tree adds to the same result and seen-set.
        this.processed = parent.processed;
        this.exclude = parent.exclude;
        this.forceInclude = parent.forceInclude;
        this.ownClasses = new ArrayList<String>();
        this.maxLevel = parent.maxLevel;
        try {
            javaClass = Repository.lookupClass(cn);
        } catch (ClassNotFoundException x) {
            // A failed lookup is only printed and leaves javaClass null.
            System.err.println("ClassDependencies " + x);
        }
        level = parent.level + 1;
    }

    public void setMaxLevel(int val) {
        this.maxLevel = val;
    }

    public void addReflected(String cn) {
        if (reflected == null) {
            reflected = new ArrayList<String>();
        }
        if (!reflected.contains(cn)) {
            reflected.add(cn);
        }
    }

    public void addExclude(String ex) {
        if (ex == null) {
            return;
        }
        String[] aex = new String[1];
        aex[0] = ex;
        addExclude(aex);
    }

    /**
     * Builds a new longer array instead of changing the old one, so children already holding the
     * previous array keep it.
     */
    public void addExclude(String[] ex) {
        if (ex == null) {
            return;
        }
        String[] newExclude = new String[exclude.length + ex.length];
        System.arraycopy(exclude, 0, newExclude, 0, exclude.length);
        System.arraycopy(ex, 0, newExclude, exclude.length, ex.length);
        exclude = newExclude;
    }

    public void addForceInclude(String fi) {
        if (fi == null) {
            return;
        }
        String[] afi = new String[1];
        afi[0] = fi;
        addForceInclude(afi);
    }

    public void addForceInclude(String[] fi) {
        if (fi == null) {
            return;
        }
        String[] newForceInclude = new String[forceInclude.length + fi.length];
        System.arraycopy(forceInclude, 0, newForceInclude, 0, forceInclude.length);
        System.arraycopy(fi, 0, newForceInclude, forceInclude.length, fi.length);
        forceInclude = newForceInclude;
    }

    public JavaClass getJavaClass() {
        return javaClass;
    }

    public String[] getClasses() {
        // Sorted copy; the classes list keeps discovery order.
        String[] classNames = classes.toArray(new String[classes.size()]);
        Arrays.sort(classNames);
        return classNames;
    }

    public void visitConstantClass(ConstantClass obj) {
        if (level > maxLevel) {
            return;
        }
        ConstantPool cp = javaClass.getConstantPool();
        String res = obj.getBytes(cp);
        // Constant pool names use slashes, e.g. "a/b/C" becomes "a.b.C", so they can match the
        // dotted prefixes.
        res = res.replace('/', '.');
        process(res);
    }

    public void visitConstantInterfaceMethodref(ConstantInterfaceMethodref obj) {
        if (level > maxLevel) {
            return;
        }
        ConstantPool cp = javaClass.getConstantPool();
        // Records the interface that owns the referenced method.
        String res = obj.getClass(cp);
        res = res.replace('/', '.');
        process(res);
    }

    public void process(String cn) {
        if (processed.contains(cn)) {
            return;
        }
        boolean force = false;
        for (String check: forceInclude) {
            if (cn.startsWith(check)) {
                force = true;
                break;
            }
        }
        if (! force) {
            for (String ex: exclude) {
                if (cn.startsWith(ex)) {
                    if (! processed.contains(cn)) {
                        // Excluded names also go into processed, so the prefix scan is not
                        // repeated for them.
                        processed.add(cn);
                    }
                    return;
                }
            }
        }
        // Marked as processed before recursing, so a cycle such as A to B to A stops at the second
        // A.
        processed.add(cn);
        classes.add(cn);
        ownClasses.add(cn);
        try {
            ClassDependencies visitor = new ClassDependencies(cn, this);
            visitor.process();
        } catch (Exception x) {
            System.err.println("ClassDependencies error " + x + " cn " + cn);
            x.printStackTrace();
            // A class that cannot be walked is dropped from classes but stays in processed, so it
            // is not tried again.
            classes.remove(cn);
        }
    }

    public void process()
            throws Exception {
        JavaClass jc = getJavaClass();
        DescendingVisitor classWalker = new DescendingVisitor(jc, this);
        // The constant pool walk comes first, then the reflected names.
        classWalker.visit();

        if (reflected != null) {
            for (String cn: reflected) {
                process(cn);
            }
        }
    }

    public static void main(String[] args)
            throws Exception {
        ClassLoader cl = ClassDependencies.class.getClassLoader();
        LinkedList<URLClassLoader> ulist = new LinkedList<URLClassLoader>();
        while (cl != null) {
            if (cl instanceof URLClassLoader) {
                // addFirst reverses the leaf-to-root walk, so ancestor loaders' URLs come first on
                // the built classpath.
                ulist.addFirst((URLClassLoader) cl);
            }
            cl = cl.getParent();
        }
        StringBuilder cp = new StringBuilder();
        for (URLClassLoader ucl: ulist) {
            URL[] urls = ucl.getURLs();
            for (int i = 0; i < urls.length; i++) {
                // Drops the first five characters, which for a file: URL is the scheme prefix.
                cp.append(urls[i].toString().substring(5));
                cp.append(File.pathSeparator);
            }
        }
        ClassDependencies visitor = new ClassDependencies(args[0], cp.toString());
        if (args.length > 1) {
            for (int i = 1; i < args.length; i++) {
                visitor.addReflected(args[i]);
            }
        }
        // With 2, the root is level 0 and children reach level 3: classes three references away
        // are listed but their own references are not followed.
        visitor.setMaxLevel(2);
        visitor.process();
        // The header goes to stderr and the names to stdout, so the list alone can be redirected.
        System.err.println("Dependencies for " + args[0]);
        for (String cn: visitor.getClasses()) {
            System.out.println(cn);
        }
    }
}
