/*
 * Defines a Class from raw class-file bytes under the given parent loader, taking its name from
 * the bytes and linking it when resolve is true.
 */
package zenvizo.util;

public class ByteArrayClassLoader extends ClassLoader {

    public ByteArrayClassLoader(ClassLoader parent) {
        super(parent);
    }

    public Class loadClass(byte[] data, boolean resolve)
            throws ClassNotFoundException {
        Class cl = defineClass(null, data, 0, data.length);
        if (resolve) {
            resolveClass(cl);
        }

        return cl;
    }

}
