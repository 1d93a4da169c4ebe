package zenvizo.process.eics;

import java.io.File;
import java.io.Serializable;

import javax.naming.InitialContext;

import zenvizo.process.FaultException;
import zenvizo.process.ProcessMessage;
import zenvizo.process.ProcessRuntime;
import zenvizo.process.bpel.Message;
import zenvizo.record.DataEngineImpl;
import zenvizo.record.DomMappedRecordImpl;
import zenvizo.record.cci.DomRecord;
import zenvizo.util.FileContent;
import zenvizo.util.MethodInvisible;
import zenvizo.util.MethodParameterNames;
import zenvizo.util.MethodReturnName;
import zenvizo.util.StringUtility;

/**
 * Identifie un message et prepare le travail sur celui-ci. C'est a dire qu'il va
 * creer le DomRecord d'apres les donnees et au besoin la variable de message associee.
 */

public class MessageIdentificator implements Serializable
{
    /**
     * Kept fixed so instances serialized with this value can still be read back.
     */
    static final long serialVersionUID = 8411240483699473772L;

	/**
	 * Nom de la variable qui sera utilisee avec le process, si elle n'est pas
	 * passee en parametre.
	 */
	String key;

	/**
	 * Positionne si la trace s'effectue.
	 */
	boolean debug;

	/**
	 * Le process en cours.
	 */
	zenvizo.process.bpel.Process process = new zenvizo.process.bpel.Process();

	/**
	 * Cree un identificateur.
	 */
	public MessageIdentificator()
	{
		// Failures here are only printed, so the identificator is still built, but with a process
		// whose definitions were not loaded.
		try
		{
			if ("true".equals(System.getProperty("DEBUG_DE_CNX")))
				this.debug = true;

			InitialContext ctx = new InitialContext();

			ProcessRuntime runtime = (ProcessRuntime)ctx.lookup("java:comp/env/services/processRuntime");
			// The definition is read from <zenvizo.base>/apps/<process name>/META-INF/process.xml,
			// using the platform file separator.
			StringBuilder sb = new StringBuilder(System.getProperty("zenvizo.base"));
			sb.append(File.separator).append("apps");
			sb.append(File.separator).append(runtime.getProcessName());
			sb.append(File.separator).append("META-INF");
			sb.append(File.separator).append("process.xml");
			String xml = new String(FileContent.getContent(sb.toString()));
			process.load(xml);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Obtient le mot clef qui va etre utilise dans la recherche de l'enregistrement.
	 * @return Le mot clef.
	 */
	@MethodInvisible("true")
	public String getKey()
	{
		return(this.key);
	}

	/**
	 * Positionne le mot clef qui va etre utilise dans la recherche de l'enregistrement.
	 * @param key Le mot clef.
	 */
	@MethodInvisible("true")
	public void setKey(String key)
	{
		this.key = key;
	}

	/**
	 * Identifie un message. On obtient le nom de la variable dans laquelle
	 * on a stocke le message interne. Le contenu est alimente avec le contenu du
	 * message.
	 * @param message Le message a analyser.
	 * @return Le nom de la variable dans laquelle on range le resultat.
	 * @throws FaultException Erreur durant l'identification.
	 */
	@MethodParameterNames("message")
	@MethodReturnName("messageName")
	public String identify(Object message)
	throws FaultException
	{
		return(this.identify(message, this.key));
	}

	/**
	 * Identifie un message. On obtient le nom de la variable dans laquelle
	 * on a stocke le message interne. Le contenu est alimente avec le contenu du
	 * message.
	 * @param message Le message a analyser.
	 * @param key Variable associee avec le process, si elle n'a pas ete mise dans les
	 *        proprietes du composant.
	 * @return Le nom de la variable dans laquelle on range le resultat.
	 * @throws FaultException Erreur durant l'identification.
	 */
	@MethodParameterNames("message key")
	@MethodReturnName("messageName")
	public String identify(Object message, String key)
	throws FaultException
	{
		// Traces go to standard error only when the system property DEBUG_DE_CNX is "true".
		if (this.debug)
		{
			System.err.println("recognize: parameters: message is " + (message == null ? "null" : message.getClass().getName()) + " - key=" + key);
		}

		// With no key there is nothing to match, so an empty name is returned without any lookup.
		if (StringUtility.isEmpty(key))
		{
			return("");
		}

		try
		{
			InitialContext ctx = new InitialContext();

			ProcessRuntime runtime = (ProcessRuntime)ctx.lookup("java:comp/env/services/processRuntime");
			// The key is qualified with the process name, e.g. process "orders" and key "in" give
			// "orders.in". Message URIs must use this qualified form.
			key = runtime.getProcessName() + "." + key;

			if (this.debug)
			{
				System.err.println("recognize: key=" + key);
			}

			DataEngineImpl dataEngine = (DataEngineImpl)ctx.lookup("java:comp/env/services/dataEngine");

			String content = null;
			// Types other than String, byte[] and DomRecord leave the content null, and it is
			// still passed to the data engine.
			if (message instanceof String)
			{
				content = (String)message;
			}
			else if (message instanceof byte[])
			{
				content = new String((byte[])message);
			}
			else if (message instanceof DomRecord)
			{
				content = (String)((DomRecord)message).assemble();
			}

			if (this.debug)
			{
				System.err.println("recognize: content is " + (content == null ? "null" : content.getClass().getName()));
				System.err.println("recognize: content=[" + content + "]");
			}

			String recordName = dataEngine.identify(content, key);
			// An unrecognised record is reported as an empty name, not as a fault.
			if (recordName == null)
			{
				if (this.debug)
				{
					System.err.println("recognize: record not identified");
				}

				return("");
			}

			if (this.debug)
			{
				System.err.println("recognize: recordName=" + recordName);
			}

			Message[] allMess = process.getDefinitions().getMessage();
			for (int i = 0; i < allMess.length; i++)
			{
				String uri = allMess[i].getUri();

				if (this.debug)
				{
					System.err.println("recognize: uri=" + uri + " name=" + allMess[i].getName());
				}

				// Only URIs of the form "record:<qualified key>/<record name>" take part in
				// matching.
				if ((uri != null) && uri.startsWith("record:"))
				{
					// Seven is the length of "record:". For example, "record:orders.in/Invoice"
					// gives the key "orders.in" and the name "Invoice".
					uri = uri.substring(7);
					// The URI is split at the first '/', so a key holding a '/' can never match.
					int sep = uri.indexOf('/');
					if (sep != -1)
					{
						String nmKey = uri.substring(0, sep);
						String nmName = uri.substring(sep + 1);
						if (nmKey.equals(key) && nmName.equals(recordName))
						{
							if (this.debug)
							{
								System.err.println("recognize: get record(" + recordName + "," + key + ")");
							}

							DomMappedRecordImpl record = (DomMappedRecordImpl)dataEngine.getMappedRecord(recordName, key);
							if (this.debug)
							{
								System.err.println("recognize: record is " + (record == null ? "null" : record.getClass().getName()));
							}

							record.parse(content);

							if (this.debug)
							{
								System.err.println("recognize: data extracted");
							}

							// An existing process message is reused. Otherwise one is created. In
							// both cases it receives the parsed record.
							ProcessMessage pm = runtime.getMessage(allMess[i].getName());
							if (pm == null)
							{
								if (this.debug)
								{
									System.err.println("recognize: create mess " + allMess[i].getName());
								}

								pm = runtime.createMessage(allMess[i].getName());
								pm.setContent(record);
							}
							else
							{
								if (this.debug)
								{
									System.err.println("recognize: found mess " + allMess[i].getName() + " uri=" + pm.getUri());
								}

								pm.setContent(record);
							}

							// The first matching message definition wins, and later ones are never
							// looked at.
							return(allMess[i].getName());
						}
					}
				}
			}

			// The record was identified, but no message in the process refers to it.
			return("");
		}
		catch(Throwable e)
		{
			// Every error, including Errors, is rethrown as a FaultException with code 0 and the
			// original as its cause.
			e.printStackTrace();

			FaultException fex = new FaultException("identify", 0, e.toString());
			fex.initCause(e);
			throw fex;
		}
	}
}
