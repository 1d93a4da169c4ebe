package zenvizo.generator;

import java.net.URLClassLoader;

/**
 * Runs the web application generator in a thread whose class loader also sees the
 * directory of the generated beans, so the generator can load them.
 */
public class GeneratorThread extends Thread {

	URLClassLoader classLoader;
	String[] args;
	volatile boolean started;

	public GeneratorThread(URLClassLoader cl, String[] args) {
		super("WebappGenerator");
		classLoader = cl;
		this.args = args;
		setContextClassLoader(cl);
	}

	/** True once the generation has begun. */
	public boolean isStarted() {
		return started;
	}

	public void run() {
		started = true;
		try {
			Class gen = classLoader.loadClass("zenvizo.generator.WebappGenerator");
			Object g = gen.newInstance();
			gen.getMethod("execute", new Class[] {String[].class}).invoke(g, new Object[] {args});
		} catch (java.lang.reflect.InvocationTargetException e) {
			e.getCause().printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
