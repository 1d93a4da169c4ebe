/*
 * Generates and compiles XMLBeans classes from an XML schema, unless the class
 * hl7OrgV3.ClinicalDocumentDocument1 can already be created. main first loads that factory
 * reflectively and returns when it yields an instance and exactly two arguments were given.
 * Otherwise args[0] is parsed as the schema, sources and classes are written under args[1], each
 * generated source is compiled with TransformerGenerator.compile, and the factory is loaded again.
 */
package zenvizo.port.dmp;

import java.io.File;
import java.lang.reflect.Method;

import zenvizo.transform.TransformerGenerator;

import org.apache.xmlbeans.BindingConfig;
import org.apache.xmlbeans.XmlBeans;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;
import org.apache.xmlbeans.impl.util.FilerImpl;
import org.apache.xmlbeans.impl.xb.xsdschema.SchemaDocument;

public class XmlbeansGen {
	public static void main(String[] args) throws Exception {
		ClassLoader cl = XmlbeansGen.class.getClassLoader();
		try {
			Class fact = cl.loadClass("hl7OrgV3.ClinicalDocumentDocument1$Factory");
			Method create = fact.getMethod("newInstance", (Class[]) null);
			Object rootDoc = create.invoke(null, (Object[]) null);
			System.err.println("ClinicalDocumentDocument1 " + rootDoc);
			if (rootDoc != null && args.length == 2)
				return;
		} catch (Throwable x) {
			x.printStackTrace();
		}

		File xsd = new File(args[0]);
		SchemaDocument xsdo = SchemaDocument.Factory.parse(xsd);
		FilerImpl filer = new FilerImpl(new File(args[1]), // java out
				new File(args[1]), // class dir
				null, true, true);
		XmlOptions options = new XmlOptions();
		options.setCompileDownloadUrls();
		BindingConfig config = new BindingConfig();
		System.err.println("Generating xmlBeans from " + args[0]);
		// No xsdconfig loader is passed, and URLs referenced by the schema may be downloaded
		// because of setCompileDownloadUrls.
		XmlBeans.compileXmlBeans("TypeName", // System Name
				null, // src loader : no xsdconfig
				new XmlObject[] { xsdo }, config, null, filer, options);

		for (Object oc : filer.getSourceFiles()) {
			File fc = (File) oc;
			String clazz = fc.getAbsolutePath();
			System.err.println("Compiling " + clazz);
			String[] errors = TransformerGenerator.compile(args[1], clazz, cl);
			// A non-null array means compilation failed; the first failing source stops the run
			// with IllegalArgumentException.
			if (errors != null) {
				System.err.println("Erreurs de compilation :");
				for (String err : errors)
					System.err.println("\t" + err);
				// this is probably unrecoverable
				throw new IllegalArgumentException("Compilation failed!");
			}
		}
		System.err.println(filer.getSourceFiles());

		// Loaded again through the same class loader, so this throws if the compiled classes are
		// not visible to it.
		Class fact = cl.loadClass("hl7OrgV3.ClinicalDocumentDocument1$Factory");
		Method create = fact.getMethod("newInstance", (Class[]) null);
		Object rootDoc = create.invoke(null, (Object[]) null);
		System.err.println("ClinicalDocumentDocument1 " + rootDoc);

	}
}
