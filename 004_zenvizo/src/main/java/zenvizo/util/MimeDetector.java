package zenvizo.util;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * <b>MimeDetector</b> determine le mime type d'un document (fichier ou
 * inputstream). Pour un fichier, la detection s'appuie sur son extension puis,
 * si elle est disponible, sur l'api MimeUtil.
 * 
 * <pre>
 * Les types reconnus sont : text/plain, text/html, image/jpeg, image/gif,
 * image/tiff, application/pdf ..
 * </pre>
 */
@ClassVersion(date = "21/08/2019", reason = "detectWithMimeUtil uses File arg as FileInputStream does not support the mark() and reset() methods")
public class MimeDetector {
	/** mime-type utilise si aucune correspondance n'a ete trouvee */
	public static final String defaultMime = "application/octet-stream";
	/** detecteurs MimeUtil inscrits pour chaque detection */
	public static final String[] detectors = { "eu.medsea.mimeutil.detector.MagicMimeMimeDetector",
			"eu.medsea.mimeutil.detector.OpendesktopMimeDetector",
			"eu.medsea.mimeutil.detector.WindowsRegistryMimeDetector",
			"eu.medsea.mimeutil.detector.ExtensionMimeDetector", };
	/** correspondance extension -> mime-type */
	static Map<String, String> mimes = new HashMap<>();

	static {
		// Lookup keys are lower case only, since callers lowercase the extension before the get; a
		// key added in upper case would never match.
		mimes.put("txt", "text/plain");
		mimes.put("hl7", "text/plain");
		mimes.put("hpr", "text/plain");
		mimes.put("html", "text/html");
		mimes.put("rtf", "text/rtf");
		mimes.put("jpg", "image/jpeg");
		mimes.put("jpeg", "image/jpeg");
		mimes.put("gif", "image/gif");
		mimes.put("tif", "image/tiff");
		mimes.put("pdf", "application/pdf");
		mimes.put("dicom", "application/dicom");
		mimes.put("xml", "application/xml");
		mimes.put("doc", "application/msword");
		mimes.put("xls", "application/excel");
		mimes.put("odt", "application/vnd.oasis.opendocument.text");
		mimes.put("ods", "application/vnd.oasis.opendocument.spreadsheet");
		mimes.put("sxw", "application/vnd.sun.xml.writer");
		mimes.put("docx", "application/vnd.openxmlformats");
		mimes.put("ppt", "application/mspowerpoint");
		mimes.put("pps", "application/mspowerpoint");
		mimes.put("ps", "application/postscript");
		mimes.put("prc", "application/x-mobipocket");
	}

	/**
	 * detectMime : determine le mime type
	 * 
	 * @param in l'inputStream
	 * @return le mime-type ou null
	 */
	public static String detectMime(InputStream in) {
		// Only MimeUtil is consulted here, so a missing library or an empty result yields null
		// rather than defaultMime.
		return detectWithMimeUtil(in);
	}

	/**
	 * detectMime : determine le mime type
	 * 
	 * @param fn le nom du fichier
	 * @return le mime-type ou null
	 */
	public static String detectMime(String fn) {
		// A null name returns null rather than defaultMime, unlike a name without an extension.
		if (fn == null)
			return null;
		File file = new File(fn);
		return detectMime(file);
	}

	/**
	 * detectMimeFromName : determine le mime type depuis l'extension du nom
	 * fourni
	 * 
	 * @param fn le nom du fichier
	 * @return le mime-type ou null
	 */
	public static String detectMimeFromName(String fn) {
		if (fn == null)
			return null;
		// Only the text after the last dot counts: "report.tar.pdf" gives "pdf", and "name." gives
		// an empty extension that is not in the map.
		int dot = fn.lastIndexOf(".");
		if (dot == -1)
			return null;
		return mimes.get(fn.substring(dot + 1).toLowerCase());
	}

	/**
	 * detectMime : determine le mime type
	 * 
	 * @param file le fichier
	 * @return le mime-type ou null
	 */
	public static String detectMime(File file) {
		if (file == null)
			return null;

		String fn = file.getName();
		String mt = null;

		// cherche par extension
		int dot = fn.lastIndexOf(".");
		// A file always gets at least defaultMime from this step, so detectMime(File) returns null
		// only for a null argument.
		if (dot == -1)
			mt = defaultMime;
		else {
			mt = mimes.get(fn.substring(dot + 1).toLowerCase());
			if (mt == null)
				mt = defaultMime;
		}
		// For a file that does not exist MimeUtil is never called and the extension result is
		// returned as is.
		if (!file.exists())
			return mt;

		// cherche avec MimeUtil
		String mtmu = detectWithMimeUtil(file);
		// The library's answer wins unless it is null or the generic octet-stream type; in those
		// cases the extension guess is kept.
		if (mtmu == null || mtmu.equals(defaultMime))
			mtmu = mt;
		return mtmu;
	}

	/**
	 * determine le mime-type du fichier avec l'api MimeUtil
	 * 
	 * @param in un fichier
	 * @return le mime-type ou null
	 */
	private static String detectWithMimeUtil(File in) {
		try {
			ClassLoader cl = MimeDetector.class.getClassLoader();

			// charge MimeUtil par reflexion
			Class clazz = cl.loadClass("eu.medsea.mimeutil.MimeUtil");
			Class[] params = new Class[1];

			// inscrit les detecteurs
			params[0] = String.class;
			// Detectors are registered on every call and unregistered after the lookup, so
			// MimeUtil holds no detectors between calls.
			Method method = clazz.getMethod("registerMimeDetector", params);
			Object[] args = new Object[1];
			for (int i = 0; i < detectors.length; i++) {
				args[0] = detectors[i];
				method.invoke(null, args);

			}

			// MimeUtil.getMimeTypes(File)
			params[0] = File.class;
			method = clazz.getMethod("getMimeTypes", params);

			// The File is passed rather than a stream because FileInputStream does not support
			// mark() and reset().
			args[0] = in;
			Collection<?> mimeTypes = (Collection) method.invoke(null, args);

			// desinscrit les detecteurs
			params[0] = String.class;
			// If getMimeTypes throws, this unregistration is skipped and the detectors stay
			// registered until the next call.
			method = clazz.getMethod("unregisterMimeDetector", params);
			for (int i = 0; i < detectors.length; i++) {
				args[0] = detectors[i];
				method.invoke(null, args);

			}
			Iterator it = mimeTypes.iterator();
			// Only the first type in the collection is used; an empty collection throws here and
			// the catch turns it into null.
			return it.next().toString();

		} catch (Throwable th) {
			// Every failure, including a missing library or a reflection error, is logged and
			// reported as null, never thrown.
			System.err.println("MimeDetector : can't use MimeUtil " + th);
			if (th instanceof ClassNotFoundException)
				System.err.println("\tcheck mime-util-2.1.3.jar in common/lib");
		}

		return null;

	}

	/**
	 * determine le mime-type du inputstream avec l'api MimeUtil
	 * 
	 * @param in un inputstream
	 * @return le mime-type ou null
	 */
	private static String detectWithMimeUtil(InputStream in) {
		try {
			ClassLoader cl = MimeDetector.class.getClassLoader();

			// charge MimeUtil par reflexion
			Class clazz = cl.loadClass("eu.medsea.mimeutil.MimeUtil");
			Class[] params = new Class[1];

			// inscrit les detecteurs
			params[0] = String.class;
			Method method = clazz.getMethod("registerMimeDetector", params);
			Object[] args = new Object[1];
			for (int i = 0; i < detectors.length; i++) {
				args[0] = detectors[i];
				method.invoke(null, args);

			}

			// MimeUtil.getMimeTypes(InputStream)
			params[0] = InputStream.class;
			// The stream is handed to MimeUtil as is; whether it is read or reset depends on the
			// stream and the library.
			method = clazz.getMethod("getMimeTypes", params);

			args[0] = in;
			Collection<?> mimeTypes = (Collection) method.invoke(null, args);

			// desinscrit les detecteurs
			params[0] = String.class;
			method = clazz.getMethod("unregisterMimeDetector", params);
			for (int i = 0; i < detectors.length; i++) {
				args[0] = detectors[i];
				method.invoke(null, args);

			}
			Iterator it = mimeTypes.iterator();
			return it.next().toString();

		} catch (Throwable th) {
			System.err.println("MimeDetector : can't use MimeUtil " + th);
			if (th instanceof ClassNotFoundException)
				System.err.println("\tcheck mime-util-2.1.3.jar in common/lib");
		}

		return null;

	}

	/** main ; affiche le mime-type du fichier passe en argument */
	public static void main(String args[]) {
		// Expects one argument; with none, args[0] throws ArrayIndexOutOfBoundsException.
		System.err.println("Mime " + MimeDetector.detectMime(args[0]));
	}
}
