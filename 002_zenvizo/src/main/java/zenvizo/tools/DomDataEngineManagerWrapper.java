package zenvizo.tools;

import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;

import javax.resource.ResourceException;

import zenvizo.connector.data.MessageQualifier;
import zenvizo.server.system.data.ByteArray;
import zenvizo.server.system.data.DomDataEngineManager;
import zenvizo.transform.MappletDefinition;
import zenvizo.transform.TransformerDefinition;

/**
 * The data engine manager of a server (a remote stub reached over jbrmi, acp or http) seen by
 * DataEngineAdmin as a local DomDataEngineManager: every call is handed on to it.
 */
public class DomDataEngineManagerWrapper implements DomDataEngineManager
{
	private final DomDataEngineManager manager;

	public DomDataEngineManagerWrapper(DomDataEngineManager manager)
	{
		this.manager = manager;
	}

	public Object get(String key, String name) throws RemoteException, ResourceException
	{
		return manager.get(key, name);
	}

	public long put(String key, String name, Object mq) throws RemoteException, ResourceException
	{
		return manager.put(key, name, mq);
	}

	public long put(String[] key, String[] name, MessageQualifier[] mq) throws RemoteException, ResourceException
	{
		return manager.put(key, name, mq);
	}

	public Map list(String key) throws RemoteException, ResourceException
	{
		return manager.list(key);
	}

	public Map listKeys() throws RemoteException, ResourceException
	{
		return manager.listKeys();
	}

	public void remove(String key, String name) throws RemoteException, ResourceException
	{
		manager.remove(key, name);
	}

	public void removeKey(String key) throws RemoteException, ResourceException
	{
		manager.removeKey(key);
	}

	public void setEnable(String key, boolean enable) throws RemoteException, ResourceException
	{
		manager.setEnable(key, enable);
	}

	public void setEnable(String key, String name, boolean enable) throws RemoteException, ResourceException
	{
		manager.setEnable(key, name, enable);
	}

	public String getMessageIterator(String key) throws RemoteException, ResourceException
	{
		return manager.getMessageIterator(key);
	}

	public String getMessageWriter(String key) throws RemoteException, ResourceException
	{
		return manager.getMessageWriter(key);
	}

	public ByteArray getAsBytes(String key, String name) throws RemoteException, ResourceException
	{
		return manager.getAsBytes(key, name);
	}

	public ByteArray getMappletAsBytes(String category) throws RemoteException, ResourceException
	{
		return manager.getMappletAsBytes(category);
	}

	public ByteArray getMappletAsBytes(String category, String key, String name) throws RemoteException, ResourceException
	{
		return manager.getMappletAsBytes(category, key, name);
	}

	public ByteArray getResolvedAsBytes(String key, String name) throws RemoteException, ResourceException
	{
		return manager.getResolvedAsBytes(key, name);
	}

	public ByteArray getTransformerAsBytes(String key) throws RemoteException, ResourceException
	{
		return manager.getTransformerAsBytes(key);
	}

	public ByteArray getTransformerAsBytes(String key, String name) throws RemoteException, ResourceException
	{
		return manager.getTransformerAsBytes(key, name);
	}

	public Map listMappletCategories() throws RemoteException, ResourceException
	{
		return manager.listMappletCategories();
	}

	public Map listMappletKeys(String category) throws RemoteException, ResourceException
	{
		return manager.listMappletKeys(category);
	}

	public Map listMapplets(String category, String key) throws RemoteException, ResourceException
	{
		return manager.listMapplets(category, key);
	}

	public Map listTransformer(String key) throws RemoteException, ResourceException
	{
		return manager.listTransformer(key);
	}

	public Map listTransformerKeys() throws RemoteException, ResourceException
	{
		return manager.listTransformerKeys();
	}

	public MappletDefinition getMapplet(String category) throws RemoteException, ResourceException
	{
		return manager.getMapplet(category);
	}

	public MappletDefinition getMapplet(String category, String key, String name) throws RemoteException, ResourceException
	{
		return manager.getMapplet(category, key, name);
	}

	public Object getResolved(String key, String name) throws RemoteException, ResourceException
	{
		return manager.getResolved(key, name);
	}

	public Object getUnresolved(String key, String name) throws RemoteException, ResourceException
	{
		return manager.getUnresolved(key, name);
	}

	public Object[] getMappletMapping(String name) throws RemoteException, ResourceException
	{
		return manager.getMappletMapping(name);
	}

	public Object[] listAsArray(String key) throws RemoteException, ResourceException
	{
		return manager.listAsArray(key);
	}

	public Object[] listKeysAsArray() throws RemoteException, ResourceException
	{
		return manager.listKeysAsArray();
	}

	public Object[] listMappletCategoriesAsArray() throws RemoteException, ResourceException
	{
		return manager.listMappletCategoriesAsArray();
	}

	public Object[] listMappletKeysAsArray(String category) throws RemoteException, ResourceException
	{
		return manager.listMappletKeysAsArray(category);
	}

	public Object[] listMappletsAsArray(String category, String key) throws RemoteException, ResourceException
	{
		return manager.listMappletsAsArray(category, key);
	}

	public Object[] listTransformerAsArray(String key) throws RemoteException, ResourceException
	{
		return manager.listTransformerAsArray(key);
	}

	public Object[] listTransformerKeysAsArray() throws RemoteException, ResourceException
	{
		return manager.listTransformerKeysAsArray();
	}

	public String[] getList(String name) throws RemoteException, ResourceException
	{
		return manager.getList(name);
	}

	public String[] listLists() throws RemoteException, ResourceException
	{
		return manager.listLists();
	}

	public String[] listMappletMappings() throws RemoteException, ResourceException
	{
		return manager.listMappletMappings();
	}

	public TransformerDefinition getTransformer(String key) throws RemoteException, ResourceException
	{
		return manager.getTransformer(key);
	}

	public TransformerDefinition getTransformer(String key, String name) throws RemoteException, ResourceException
	{
		return manager.getTransformer(key, name);
	}

	public int countMapplets(String category) throws RemoteException, ResourceException
	{
		return manager.countMapplets(category);
	}

	public int countTransformers() throws RemoteException, ResourceException
	{
		return manager.countTransformers();
	}

	public long put(String[] key, String[] name, MessageQualifier[] mq, boolean flag) throws RemoteException, ResourceException
	{
		return manager.put(key, name, mq, flag);
	}

	public long putAsBytes(String key, String name, byte[] b1, byte[] b2, byte[] b3, byte[] b4, byte[] b5, byte[] b6, byte[] b7, byte[] b8, byte[] b9, byte[] b10) throws RemoteException, ResourceException
	{
		return manager.putAsBytes(key, name, b1, b2, b3, b4, b5, b6, b7, b8, b9, b10);
	}

	public long putAsBytes(String[] key, String[] name, byte[] b1, byte[] b2, byte[] b3, byte[] b4, byte[] b5, byte[] b6, byte[] b7, byte[] b8, byte[] b9, byte[] b10) throws RemoteException, ResourceException
	{
		return manager.putAsBytes(key, name, b1, b2, b3, b4, b5, b6, b7, b8, b9, b10);
	}

	public long putAsBytes(String[] key, String[] name, byte[] b1, byte[] b2, byte[] b3, byte[] b4, byte[] b5, byte[] b6, byte[] b7, byte[] b8, byte[] b9, byte[] b10, boolean flag) throws RemoteException, ResourceException
	{
		return manager.putAsBytes(key, name, b1, b2, b3, b4, b5, b6, b7, b8, b9, b10, flag);
	}

	public void forceReloadList(List<String> names)
	{
		manager.forceReloadList(names);
	}

	public void putFixedValuesAsBytes(String key, String name, byte[] b1, byte[] b2, byte[] b3, byte[] b4, byte[] b5, byte[] b6, byte[] b7, byte[] b8, byte[] b9, byte[] b10) throws RemoteException, ResourceException
	{
		manager.putFixedValuesAsBytes(key, name, b1, b2, b3, b4, b5, b6, b7, b8, b9, b10);
	}

	public void putList(String name, String[] name2) throws RemoteException, ResourceException
	{
		manager.putList(name, name2);
	}

	public void putMapplet(String category, MappletDefinition md) throws RemoteException, ResourceException
	{
		manager.putMapplet(category, md);
	}

	public void putMapplet(String category, String key, String name, MappletDefinition md) throws RemoteException, ResourceException
	{
		manager.putMapplet(category, key, name, md);
	}

	public void putMapplet(String category, String key, String name, MappletDefinition md, boolean flag) throws RemoteException, ResourceException
	{
		manager.putMapplet(category, key, name, md, flag);
	}

	public void putMappletAsBytes(String category, String key, String name, byte[] b1, byte[] b2, byte[] b3, byte[] b4, byte[] b5, byte[] b6, byte[] b7, byte[] b8, byte[] b9, byte[] b10) throws RemoteException, ResourceException
	{
		manager.putMappletAsBytes(category, key, name, b1, b2, b3, b4, b5, b6, b7, b8, b9, b10);
	}

	public void putMappletAsBytes(String category, byte[] b1, byte[] b2, byte[] b3, byte[] b4, byte[] b5, byte[] b6, byte[] b7, byte[] b8, byte[] b9, byte[] b10) throws RemoteException, ResourceException
	{
		manager.putMappletAsBytes(category, b1, b2, b3, b4, b5, b6, b7, b8, b9, b10);
	}

	public void putMappletMapping(String name, String[] name2, String[] input) throws RemoteException, ResourceException
	{
		manager.putMappletMapping(name, name2, input);
	}

	public void putMappletMapping(String name, String[] name2, String[] input, String[] output) throws RemoteException, ResourceException
	{
		manager.putMappletMapping(name, name2, input, output);
	}

	public void putTransformer(String key, String name, TransformerDefinition td) throws RemoteException, ResourceException
	{
		manager.putTransformer(key, name, td);
	}

	public void putTransformer(String key, TransformerDefinition td) throws RemoteException, ResourceException
	{
		manager.putTransformer(key, td);
	}

	public void putTransformerAsBytes(String key, String name, byte[] b1, byte[] b2, byte[] b3, byte[] b4, byte[] b5, byte[] b6, byte[] b7, byte[] b8, byte[] b9, byte[] b10) throws RemoteException, ResourceException
	{
		manager.putTransformerAsBytes(key, name, b1, b2, b3, b4, b5, b6, b7, b8, b9, b10);
	}

	public void putTransformerAsBytes(String key, byte[] b1, byte[] b2, byte[] b3, byte[] b4, byte[] b5, byte[] b6, byte[] b7, byte[] b8, byte[] b9, byte[] b10) throws RemoteException, ResourceException
	{
		manager.putTransformerAsBytes(key, b1, b2, b3, b4, b5, b6, b7, b8, b9, b10);
	}

	public void removeFixedValuesAsBytes(String key, String name, byte[] b1, byte[] b2, byte[] b3, byte[] b4, byte[] b5, byte[] b6, byte[] b7, byte[] b8, byte[] b9, byte[] b10) throws RemoteException, ResourceException
	{
		manager.removeFixedValuesAsBytes(key, name, b1, b2, b3, b4, b5, b6, b7, b8, b9, b10);
	}

	public void removeList(String name) throws RemoteException, ResourceException
	{
		manager.removeList(name);
	}

	public void removeMapplet(String category, String key, String name) throws RemoteException, ResourceException
	{
		manager.removeMapplet(category, key, name);
	}

	public void removeMappletKey(String category, String key) throws RemoteException, ResourceException
	{
		manager.removeMappletKey(category, key);
	}

	public void removeMappletMapping(String name) throws RemoteException, ResourceException
	{
		manager.removeMappletMapping(name);
	}

	public void removeTransformer(String key, String name) throws RemoteException, ResourceException
	{
		manager.removeTransformer(key, name);
	}

	public void removeTransformerKey(String key) throws RemoteException, ResourceException
	{
		manager.removeTransformerKey(key);
	}

	public void setEnableMapplet(String category, String key, String name, boolean flag) throws RemoteException, ResourceException
	{
		manager.setEnableMapplet(category, key, name, flag);
	}

	public void setEnableTransformer(String key, String name, boolean flag) throws RemoteException, ResourceException
	{
		manager.setEnableTransformer(key, name, flag);
	}
}
