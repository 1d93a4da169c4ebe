/*
 * Reads just the head of a compiled class file to report the class's name and package. loadFile
 * checks the magic number, skips the version, parses the constant pool into Constant objects,
 * skips the access flags, reads the this_class index and closes the stream. getClassName follows
 * that index to a Class constant and then to its Utf8 name, caching the result; getPackage derives
 * the package from it. Constant is an inner class that reads one pool entry per construction and
 * must consume exactly that entry's bytes to keep the stream aligned.
 */
package zenvizo.util;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class ClassFileUtility {
    /**
     * The well-known class file magic number, read as the first four bytes in big-endian order.
     */
    private static final int MAGIC = 0xcafebabe;
    /**
     * Index of this class's Class constant; -1 until loadFile has run.
     */
    private int classNameIndex = -1;
    private String pkgName = null;
    private String className = null;
    private Constant[] constantArray = null;
    /**
     * Tag values of the class file constant pool, used by Constant to decide how many bytes follow
     * the tag.
     */
    private static final int CONSTANT_Utf8 = 1;
    private static final int CONSTANT_Integer = 3;
    private static final int CONSTANT_Float = 4;
    private static final int CONSTANT_Long = 5;
    private static final int CONSTANT_Double = 6;
    private static final int CONSTANT_Class = 7;
    private static final int CONSTANT_String = 8;
    private static final int CONSTANT_Fieldref = 9;
    private static final int CONSTANT_Methodref = 10;
    private static final int CONSTANT_InterfaceMethodref = 11;
    private static final int CONSTANT_NameAndType = 12;
    private static final int CONSTANT_MethodHandle = 15;
    private static final int CONSTANT_MethodType = 16;
    private static final int CONSTANT_Dynamic = 17;
    private static final int CONSTANT_InvokeDynamic = 18;

    public ClassFileUtility(String nm)
            throws IOException, IllegalArgumentException {
        loadFile(new File(nm));
    }

    public ClassFileUtility(File cFile)
            throws IOException, IllegalArgumentException {
        loadFile(cFile);
    }

    private void loadFile(File cFile)
            throws IOException, IllegalArgumentException {
        DataInputStream inputStream = new DataInputStream(new FileInputStream(cFile));

        // Any other file is rejected before more is read.
        if (inputStream.readInt() != MAGIC) {
            throw new IllegalArgumentException(cFile.getName() +
                    " is not a Java Class file");
        }
        // Read the version
        short s = inputStream.readShort(); // minor
        s = inputStream.readShort(); // major

        // read in the constants
        s = inputStream.readShort();
        // The count is one more than the number of entries and slot 0 is unused, so a count of 10
        // gives entries 1 to 9.
        int count = s;
        constantArray = new Constant[count];
        constantArray[0] = null;
        for (int i = 1; i < count; i++) {
            constantArray[i] = new Constant(inputStream);
            // The slot skipped after a long or double stays null.
            if (constantArray[i].getItemType() == CONSTANT_Long ||
                    constantArray[i].getItemType() == CONSTANT_Double) {
                i++; // long & double constants take two slots
            }
        }

        // Read access_flags

        s = inputStream.readShort(); // access

        // Get this class index
        classNameIndex = inputStream.readShort();
        // Only the range is checked, not that the slot holds a Class constant.
        if (classNameIndex < 1 || classNameIndex >= constantArray.length) {
            throw new IllegalArgumentException(cFile.getName() +
                    " is not a Java Class file");
        }
        // Nothing after this_class is read.
        inputStream.close();
    }

    public String getPackage() {
        // "com.x.Foo" gives "com.x"; a name with no dot gives "", the default package.
        if (pkgName == null) {
            String str = getClassName();
            int dot = str.lastIndexOf('.');
            if (dot < 0) {
                pkgName = "";
            } else {
                pkgName = str.substring(0, dot);
            }
        }
        return pkgName;
    }

    public String getClassName() {
        if (className == null) {
            try {
                // Two lookups: the this_class slot holds a Class constant whose value is the index
                // of a Utf8 constant, e.g. "com/x/Foo" becoming "com.x.Foo". A
                // NullPointerException from a missing slot leaves className null, so a later call
                // tries again.
                int idx = ((Integer) getConstant(classNameIndex).getVal()).intValue();
                className = getConstant(idx).toString().replace('/', '.');
            } catch (NullPointerException e) {}
        }

        return className;
    }

    private Constant getConstant(int ndx) {
        // Out-of-range indexes give null, as do slot 0 and the empty second slot of a long or
        // double.
        if (ndx <= 0 || ndx >= constantArray.length) {
            return null;
        }
        return constantArray[ndx];
    }

    public static void main(String[] argv) {
        try {
            ClassFileUtility cp = new ClassFileUtility(argv[0]);
            System.out.println("Class\t   = " + cp.getClassName());
            System.out.println("Package    = " + cp.getPackage());
        } catch (Exception x) {
            System.err.println("Exception: " + x.toString());
            x.printStackTrace();
        }

    }

    private class Constant {
        /**
         * Holds up to two values read from the entry; which ones are filled depends on the tag.
         */
        private Object[] itemVal = { null, null, };
        private int itemType = 0;

        public Constant() {
        }

        public Constant(DataInputStream inStream)
                throws IOException {
            // Tags not listed here read no body bytes, so the
            // rest of the pool is read out of step.
            itemType = inStream.readByte();
            // Reads the tag byte, then the body whose layout that tag fixes.
            switch (itemType) {
                case CONSTANT_Fieldref:
                case CONSTANT_Methodref:
                case CONSTANT_InterfaceMethodref:
                case CONSTANT_NameAndType:
                    // Reference and name-and-type entries carry two two-byte indexes, both kept.
                    itemVal[0] = new Integer(inStream.readShort());
                    itemVal[1] = new Integer(inStream.readShort());
                    break;

                case CONSTANT_Integer:
                    itemVal[0] = new Integer(inStream.readInt());
                    break;

                case CONSTANT_Float:
                    itemVal[0] = new Float(inStream.readFloat());
                    break;

                case CONSTANT_Double:
                    itemVal[0] = new Double(inStream.readDouble());
                    break;

                case CONSTANT_Long:
                    itemVal[0] = new Float(inStream.readLong());
                    break;

                case CONSTANT_Utf8:
                    // Utf8 entries are a two-byte length followed by that many bytes.
                    int len = inStream.readShort();
                    byte[] strBytes = new byte[len];
                    for (int i = 0; i < len; i++) {
                        strBytes[i] = inStream.readByte();
                    }
                    itemVal[0] = new String(strBytes);
                    break;

                case CONSTANT_Class:
                    itemVal[0] = new Integer(inStream.readShort());
                    break;

                case CONSTANT_String:
                    itemVal[0] = new Integer(inStream.readShort());
                    break;

                case CONSTANT_MethodHandle:
                    // These entries' bodies are read only to keep the stream aligned; nothing is
                    // stored, so getVal returns null for them.
                    inStream.readByte();
                    inStream.readShort();
                    break;

                case CONSTANT_MethodType:
                    inStream.readShort();
                    break;

                case CONSTANT_Dynamic:
                case CONSTANT_InvokeDynamic:
                    inStream.readShort();
                    inStream.readShort();
                    break;
            }
        }

        public int getItemType() {
            return itemType;
        }

        public Object getVal() {
            Object val = null;
            // Reference kinds return the whole two-element array, single-valued kinds return
            // element 0, and any other tag gives null.
            switch (itemType) {
                case CONSTANT_Fieldref:
                case CONSTANT_Methodref:
                case CONSTANT_InterfaceMethodref:
                case CONSTANT_NameAndType:
                    val = itemVal;
                    break;

                case CONSTANT_Integer:
                case CONSTANT_Float:
                case CONSTANT_Double:
                case CONSTANT_Long:
                case CONSTANT_Utf8:
                case CONSTANT_Class:
                case CONSTANT_String:
                    val = itemVal[0];
                    break;
            }
            return val;
        }

        public String toString() {
            // getClassName relies on this to get the name text of a Utf8 constant.
            return getVal().toString();
        }
    }
}
