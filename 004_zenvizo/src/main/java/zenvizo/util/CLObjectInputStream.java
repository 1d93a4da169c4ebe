package zenvizo.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.lang.reflect.Proxy;

/**
 * An ObjectInputStream that resolves the classes of the objects it reads in a given class loader
 * (a deployed application's), not in the one that loaded this class.
 */
public class CLObjectInputStream extends ObjectInputStream
{
	private final ClassLoader classLoader;

	public CLObjectInputStream(InputStream in, ClassLoader classLoader) throws IOException {
		super(in);
		this.classLoader = classLoader;
	}

	@Override
	protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
		if (classLoader == null) return super.resolveClass(desc);
		try {
			return Class.forName(desc.getName(), false, classLoader);
		} catch (ClassNotFoundException e) {
			return super.resolveClass(desc);
		}
	}

	@Override
	protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
		if (classLoader == null) return super.resolveProxyClass(interfaces);
		Class<?>[] cls = new Class<?>[interfaces.length];
		for (int i = 0; i < interfaces.length; i++) cls[i] = Class.forName(interfaces[i], false, classLoader);
		return Proxy.getProxyClass(classLoader, cls);
	}
}
