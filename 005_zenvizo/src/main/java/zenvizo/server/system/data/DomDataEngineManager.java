package zenvizo.server.system.data;

import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;

import javax.resource.ResourceException;

import zenvizo.connector.data.MessageQualifier;
import zenvizo.transform.MappletDefinition;
import zenvizo.transform.TransformerDefinition;

/**
 * The data engine administration on records in the internal (DOM) form: qualifiers resolved or
 * not, transformers, mapplets, lists and mapplet mappings, and the same as bytes for clients
 * without the classes.
 */
public interface DomDataEngineManager extends DataEngineManager
{
	ByteArray getAsBytes(String key, String name) throws RemoteException, ResourceException;

	ByteArray getMappletAsBytes(String category) throws RemoteException, ResourceException;

	ByteArray getMappletAsBytes(String category, String key, String name) throws RemoteException, ResourceException;

	ByteArray getResolvedAsBytes(String key, String name) throws RemoteException, ResourceException;

	ByteArray getTransformerAsBytes(String key) throws RemoteException, ResourceException;

	ByteArray getTransformerAsBytes(String key, String name) throws RemoteException, ResourceException;

	Map listMappletCategories() throws RemoteException, ResourceException;

	Map listMappletKeys(String category) throws RemoteException, ResourceException;

	Map listMapplets(String category, String key) throws RemoteException, ResourceException;

	Map listTransformer(String key) throws RemoteException, ResourceException;

	Map listTransformerKeys() throws RemoteException, ResourceException;

	MappletDefinition getMapplet(String category) throws RemoteException, ResourceException;

	MappletDefinition getMapplet(String category, String key, String name) throws RemoteException, ResourceException;

	Object getResolved(String key, String name) throws RemoteException, ResourceException;

	Object getUnresolved(String key, String name) throws RemoteException, ResourceException;

	Object[] getMappletMapping(String name) throws RemoteException, ResourceException;

	Object[] listAsArray(String key) throws RemoteException, ResourceException;

	Object[] listKeysAsArray() throws RemoteException, ResourceException;

	Object[] listMappletCategoriesAsArray() throws RemoteException, ResourceException;

	Object[] listMappletKeysAsArray(String category) throws RemoteException, ResourceException;

	Object[] listMappletsAsArray(String category, String key) throws RemoteException, ResourceException;

	Object[] listTransformerAsArray(String key) throws RemoteException, ResourceException;

	Object[] listTransformerKeysAsArray() throws RemoteException, ResourceException;

	String[] getList(String name) throws RemoteException, ResourceException;

	String[] listLists() throws RemoteException, ResourceException;

	String[] listMappletMappings() throws RemoteException, ResourceException;

	TransformerDefinition getTransformer(String key) throws RemoteException, ResourceException;

	TransformerDefinition getTransformer(String key, String name) throws RemoteException, ResourceException;

	int countMapplets(String category) throws RemoteException, ResourceException;

	int countTransformers() throws RemoteException, ResourceException;

	long put(String[] key, String[] name, MessageQualifier[] mq) throws RemoteException, ResourceException;

	long put(String[] key, String[] name, MessageQualifier[] mq, boolean flag) throws RemoteException, ResourceException;

	long putAsBytes(String key, String name, byte[] b1, byte[] b2, byte[] b3, byte[] b4, byte[] b5, byte[] b6, byte[] b7, byte[] b8, byte[] b9, byte[] b10) throws RemoteException, ResourceException;

	long putAsBytes(String[] key, String[] name, byte[] b1, byte[] b2, byte[] b3, byte[] b4, byte[] b5, byte[] b6, byte[] b7, byte[] b8, byte[] b9, byte[] b10) throws RemoteException, ResourceException;

	long putAsBytes(String[] key, String[] name, byte[] b1, byte[] b2, byte[] b3, byte[] b4, byte[] b5, byte[] b6, byte[] b7, byte[] b8, byte[] b9, byte[] b10, boolean flag) throws RemoteException, ResourceException;

	void forceReloadList(List<String> names);

	void putFixedValuesAsBytes(String key, String name, byte[] b1, byte[] b2, byte[] b3, byte[] b4, byte[] b5, byte[] b6, byte[] b7, byte[] b8, byte[] b9, byte[] b10) throws RemoteException, ResourceException;

	void putList(String name, String[] name2) throws RemoteException, ResourceException;

	void putMapplet(String category, MappletDefinition md) throws RemoteException, ResourceException;

	void putMapplet(String category, String key, String name, MappletDefinition md) throws RemoteException, ResourceException;

	void putMapplet(String category, String key, String name, MappletDefinition md, boolean flag) throws RemoteException, ResourceException;

	void putMappletAsBytes(String category, String key, String name, byte[] b1, byte[] b2, byte[] b3, byte[] b4, byte[] b5, byte[] b6, byte[] b7, byte[] b8, byte[] b9, byte[] b10) throws RemoteException, ResourceException;

	void putMappletAsBytes(String category, byte[] b1, byte[] b2, byte[] b3, byte[] b4, byte[] b5, byte[] b6, byte[] b7, byte[] b8, byte[] b9, byte[] b10) throws RemoteException, ResourceException;

	void putMappletMapping(String name, String[] name2, String[] input) throws RemoteException, ResourceException;

	void putMappletMapping(String name, String[] name2, String[] input, String[] output) throws RemoteException, ResourceException;

	void putTransformer(String key, String name, TransformerDefinition td) throws RemoteException, ResourceException;

	void putTransformer(String key, TransformerDefinition td) throws RemoteException, ResourceException;

	void putTransformerAsBytes(String key, String name, byte[] b1, byte[] b2, byte[] b3, byte[] b4, byte[] b5, byte[] b6, byte[] b7, byte[] b8, byte[] b9, byte[] b10) throws RemoteException, ResourceException;

	void putTransformerAsBytes(String key, byte[] b1, byte[] b2, byte[] b3, byte[] b4, byte[] b5, byte[] b6, byte[] b7, byte[] b8, byte[] b9, byte[] b10) throws RemoteException, ResourceException;

	void removeFixedValuesAsBytes(String key, String name, byte[] b1, byte[] b2, byte[] b3, byte[] b4, byte[] b5, byte[] b6, byte[] b7, byte[] b8, byte[] b9, byte[] b10) throws RemoteException, ResourceException;

	void removeList(String name) throws RemoteException, ResourceException;

	void removeMapplet(String category, String key, String name) throws RemoteException, ResourceException;

	void removeMappletKey(String category, String key) throws RemoteException, ResourceException;

	void removeMappletMapping(String name) throws RemoteException, ResourceException;

	void removeTransformer(String key, String name) throws RemoteException, ResourceException;

	void removeTransformerKey(String key) throws RemoteException, ResourceException;

	void setEnableMapplet(String category, String key, String name, boolean flag) throws RemoteException, ResourceException;

	void setEnableTransformer(String key, String name, boolean flag) throws RemoteException, ResourceException;
}
