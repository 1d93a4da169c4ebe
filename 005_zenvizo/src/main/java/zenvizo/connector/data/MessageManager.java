package zenvizo.connector.data;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.resource.cci.IndexedRecord;
import javax.resource.cci.Record;

import zenvizo.connector.FieldDescription;
import zenvizo.connector.cci.MsgIndexedRecord;
import zenvizo.connector.cci.MsgMetaData;
import zenvizo.record.cci.DomElement;
import zenvizo.record.cci.DomIndexedRecord;

/**
 * The message qualifiers the data engine works with (key to List of MessageQualifier), read from
 * a ManagerRepository, and the recognition of a message among them.
 */
public class MessageManager
{
	protected ManagerRepository managerRepository;
	protected Map map = new HashMap();

	public ManagerRepository getManagerRepository()
	{
		return managerRepository;
	}

	public void setManagerRepository(ManagerRepository managerRepository)
	{
		this.managerRepository = managerRepository;
	}

	public Map getMap()
	{
		return map;
	}

	public void setMap(Map qualifiers)
	{
		map = qualifiers == null ? new HashMap() : qualifiers;
	}

	/**
	 * Reads every qualifier of the repository again.
	 */
	public void reload() throws Exception
	{
		setMap(managerRepository.readMessageQualifier());
	}

	/**
	 * Forgets the qualifiers read in standalone mode.
	 */
	public void resetStandalone()
	{
		map = new HashMap();
	}

	public MessageQualifier getMessageQualifier(String name, String key)
	{
		List l = (List) map.get(key);
		for (int i = 0; l != null && i < l.size(); i++)
		{
			MessageQualifier mq = (MessageQualifier) l.get(i);
			if (mq != null && name.equals(mq.getName())) return mq;
		}
		return null;
	}

	/**
	 * The record of the qualifier name of key, or null.
	 */
	public IndexedRecord getRecord(String name, String key)
	{
		MessageQualifier mq = getMessageQualifier(name, key);
		return mq == null ? null : mq.getRecord();
	}

	/**
	 * The first enabled qualifier of where ("key" or "key/name"), restricted to names when given,
	 * that recognizes message; null if none does.
	 */
	public MessageQualifier verify(Object message, String where, String[] names)
	{
		String key = where;
		String only = null;
		int slash = where.indexOf('/');
		if (slash != -1)
		{
			key = where.substring(0, slash);
			only = where.substring(slash + 1);
		}
		List l = (List) map.get(key);
		if (l == null) return null;
		for (Iterator it = l.iterator(); it.hasNext();)
		{
			MessageQualifier mq = (MessageQualifier) it.next();
			if (mq == null || !mq.getEnable()) continue;
			if (only != null && !only.equals(mq.getName())) continue;
			if (names != null && !contains(names, mq.getName())) continue;
			if (recognizes(mq, message)) return mq;
		}
		return null;
	}

	static boolean contains(String[] a, String s)
	{
		for (int i = 0; i < a.length; i++)
			if (s.equals(a[i])) return true;
		return false;
	}

	/**
	 * A record is recognized by its name. Text is recognized by the recognizer keys of the fields
	 * marked "recognize": each must stand at its field's position; a qualifier without such
	 * fields recognizes any text. A record of the data engine is recognized as below.
	 */
	protected boolean recognizes(MessageQualifier mq, Object message)
	{
		if (message instanceof Record)
			return mq.getName().equals(((Record) message).getRecordName())
				|| (mq.getRecord() != null && String.valueOf(mq.getRecord().getRecordName()).equals(((Record) message).getRecordName()));
		String text = message instanceof byte[] ? new String((byte[]) message) : String.valueOf(message);
		if (mq.getRecord() instanceof DomIndexedRecord) return recognizes((DomIndexedRecord) mq.getRecord(), text);
		if (!(mq.getRecord() instanceof MsgIndexedRecord)) return true;
		MsgMetaData md = ((MsgIndexedRecord) mq.getRecord()).getMetaData();
		int pos = Math.max(md.getPosition(), 0);
		for (int i = 0; i < md.size(); i++)
		{
			if (!(md.get(i) instanceof FieldDescription)) continue;
			FieldDescription fd = (FieldDescription) md.get(i);
			if (fd.getPosition() >= 0) pos = fd.getPosition();
			if (fd.getRecognize() && fd.getRecognizerKey() != null && !text.startsWith(fd.getRecognizerKey(), pos)) return false;
			if (fd.getLength() > 0) pos += fd.getLength();
		}
		return true;
	}

	/**
	 * A record of the data engine (a segment, or a group by its first record) is recognized by its
	 * first field when it is marked xmd-recognize: the text starts with its xmd-key (e.g. "OBX|...").
	 */
	static boolean recognizes(DomIndexedRecord r, String text)
	{
		if (r.size() == 0) return true;
		if (r.get(0) instanceof DomIndexedRecord) return recognizes((DomIndexedRecord) r.get(0), text);
		DomElement first = (DomElement) r.get(0);
		String key = first.getAttribute("xmd-key");
		if (!"true".equals(first.getAttribute("xmd-recognize")) || key == null) return true;
		return text.startsWith(key) && (text.length() == key.length() || !Character.isLetterOrDigit(text.charAt(key.length())));
	}
}
