package zenvizo.util;

import java.util.Hashtable;

import org.apache.naming.SelectorContext;

/**
 * The naming context of the "java:" namespace that ZenvizoContextFactory hands out: it selects
 * the context bound to the calling thread or class loader (ContextBindings), so that each
 * deployed application sees its own java:comp/env.
 */
public class ZenvizoSelectorContext extends SelectorContext
{
	@SuppressWarnings({"rawtypes", "unchecked"})
	public ZenvizoSelectorContext(Hashtable env, boolean initialContext) {
		super(env, initialContext);
	}
}
