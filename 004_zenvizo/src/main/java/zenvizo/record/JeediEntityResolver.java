/*
 * Resolves XML entities whose file URL lies under a /jeedi/ directory from record metadata held by
 * a static DomMessageManager. All other system ids are left to LocalEntityResolver. resolveEntity
 * passes the parsed URL to getDataEngineContent, which takes a key and a record name from the path
 * and asks the manager for that record's XML structure; the bytes found become the InputSource.
 * setMessageManager sets the manager once, until reset clears it.
 */
package zenvizo.record;

import java.io.ByteArrayInputStream;

import zenvizo.convert.LocalEntityResolver;
import zenvizo.util.URLParser;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class JeediEntityResolver extends LocalEntityResolver 
    implements EntityResolver
{
    static final Object mmLock = new Object();
    static DomMessageManager messageManager;
    static final String jeedi = "/jeedi/";
    static final int jeediLength = jeedi.length();

    public static DomMessageManager getMessageManager() {
        return messageManager;
    }

    public static void setMessageManager(DomMessageManager mm) {
        // Only the first non-null manager is kept; later calls change nothing until reset sets it
        // back to null.
        synchronized (JeediEntityResolver.mmLock) {
            if (messageManager == null) {
                messageManager = mm;
            }
        }
    }

    public static void reset () {
        messageManager = null;
    }

    public InputSource resolveEntity(String publicId, String systemId)
        throws SAXException {
        byte[] content = null;
        try {
            URLParser url = new URLParser (systemId);
            content = getDataEngineContent (url);
            if (content != null) {
                InputSource is = new InputSource (new ByteArrayInputStream (content));
                is.setSystemId (systemId);
                is.setPublicId (publicId);
                return is;
            }
        }
        catch (Exception x) {
            x.printStackTrace();
        }
        // When no structure is found or any exception occurs, normal local resolution applies.
        return super.resolveEntity(publicId, systemId);
    }
    
    byte[] getDataEngineContent (URLParser url) {
        if (! url.getProtocol().equals("file")) {
            return null;
        }
        // key is the parent directory name, record is the file name without .xml
        String file = url.getFile();
        int idx = file.indexOf(jeedi);
        if (idx == -1) {
            // not a jeedi file
            return null;
        }

        // Record and key come from the last two path segments: "/data/jeedi/k1/msg.xml" gives
        // record "msg.xml" (then "msg") and key "k1".
        idx = file.lastIndexOf ("/");
        String record = file.substring (idx+1);
        int kidx = file.lastIndexOf ("/", idx-1);
        if (kidx == -1) {
            // can not find key
            return null;
        }
        String key = file.substring (kidx+1, idx);
        int dot;
        if ((dot = record.indexOf(".xml")) == -1) {
            // not a jeedi xml file
            return null;
        }
        // Everything from the first ".xml" on is dropped, so "msg.xml.bak" also gives "msg".
        record = record.substring (0,dot);
        if (messageManager != null) {
            DomIndexedRecordImpl xrec = null;
            xrec = (DomIndexedRecordImpl) messageManager.getRecord(record,key);
            if (xrec != null && xrec.getMetaData()!=null&&xrec.getMetaData().getXmlStructure()!=null) {
                String result = xrec.getMetaData().getXmlStructure();
                // Encoded with the platform default charset.
                return result.getBytes();
            }
            else {
                // A miss stores the key, as both key and value, in the manager's missingKey map;
                // the entity then falls back to local resolution.
                messageManager.missingKey.put(key,key);
            }
        }
        return null;
    }
};
