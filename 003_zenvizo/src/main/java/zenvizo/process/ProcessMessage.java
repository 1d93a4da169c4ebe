/*
 * Wraps a NormalizedMessage together with its kind (message or variable), its owning
 * ProcessContext and a created flag, and derives a content category from the URI prefix.
 * getContentType maps the prefix to one of the content constants. setContent uses that category to
 * reject content objects of the wrong Java type before storing them, and getContent wraps blob
 * content in a BlobMessage. Name, URI and properties are read straight through from the wrapped
 * message.
 */
package zenvizo.process;

import zenvizo.jms.MailMessage;
import zenvizo.record.cci.DomMappedRecord;
import zenvizo.util.ClassVersion;

/**
 * <p/>
 * <b>In zenvizo, a message is a named object having uri, a properties object
 * (of type DomMappedRecord) and the content. </b>
 * <p/>
 * <p/>
 * There are messages (outside view) and variables (inside view), see ProcessContext
 * addMessage() and addVariable().
 *
 */
@ClassVersion(date = {"02/04/2014", "20/12/2017"}, reason = {
        "getContentType() checks now zenvizo.jms.MailMessage",
        "getContent checks now (content instanceof BlobContainer)"})
public class ProcessMessage {

    // Values for the type field, telling a message (outside view) from a variable (inside view).
    public static final int MESSAGE   = 0;
    public static final int VARIABLE  = 1;

    // Content categories returned by getContentType; each value is also an index into contNames.
    public static final int UNKNOWN_CONTENT  = 0;
    public static final int RECORD_CONTENT   = 1;
    public static final int JAVA_BEAN_CONTENT = 2;
    public static final int ARGS_CONTENT     = 3;
    public static final int MAIL_CONTENT     = 4;
    public static final int BLOB_CONTENT     = 5;

    // Order must match the content constants 0 to 5, since setContent indexes this array by
    // category to name it in the error text.
    static final String contNames[] = new String[] {
         "unknown"
        ,"record"
        ,"java-bean"
        ,"method-args"
        ,"mail"
        ,"blob"
    };

    NormalizedMessage message;
    int type;
    ProcessContext context;
    boolean created = false;

    // The created flag is only passed on to BlobMessage when blob content is returned.
    ProcessMessage(NormalizedMessage nm, int mt, ProcessContext ctx, boolean cr) {
        this.message = nm;
        this.type    = mt;
        this.context = ctx;
        this.created = cr;
    }

    public String getName() {
        return message.getName();
    }

    public int getType() {
        return type;
    }

    // Decided by URI prefix alone: for example "record:Order" gives RECORD_CONTENT, "args:x" gives
    // ARGS_CONTENT, and a null URI or an unlisted prefix gives UNKNOWN_CONTENT.
    public int getContentType() {
        String uri = message.getUri();
        if (uri == null) {
            return UNKNOWN_CONTENT;
        }
        if (uri.startsWith("record:")) {
            return RECORD_CONTENT;
        }
        else if (uri.startsWith("java:")) {
            // substring(5) strips the five characters of "java:", so a URI naming the MailMessage
            // class counts as mail and any other Java class as a bean.
            if (MailMessage.class.getName().equals(uri.substring(5)))
                return MAIL_CONTENT;
            else
                return JAVA_BEAN_CONTENT;
        }
        else if (uri.startsWith("args:")) {
            return ARGS_CONTENT;
        }
        else if (uri.startsWith("mail:")) {
            return MAIL_CONTENT;
        }
        else if (uri.startsWith("blob:")) {
            return BLOB_CONTENT;
        }
        else {
            return UNKNOWN_CONTENT;
        }
    }

    public Object getContent() {
        Object content = message.getContent();
        // Blob content is recognised either by URI category or by the runtime type of the content,
        // and each call builds a new BlobMessage over the current content.
        if (getContentType() == BLOB_CONTENT || (content instanceof BlobContainer))
            return new BlobMessage((BlobContainer)content, this.context, this.created);

        return content;
    }
    
    // Null content skips every check and is stored as is; UNKNOWN_CONTENT has no case, so any
    // object is accepted for it.
    public void setContent(Object cont) {
        if (cont != null) {
            int ct = getContentType();
            String error = null;
            switch (ct) {
                case RECORD_CONTENT     :  if (!(cont instanceof DomMappedRecord))
                                error = contNames[ct];
                break;

                // A bean may be any object except the types owned by the record, args, mail and
                // blob categories.
                case JAVA_BEAN_CONTENT  :
                    if ((cont instanceof DomMappedRecord)
                    || (cont instanceof Object[])
                    || (cont instanceof MailMessage)
                    || (cont instanceof BlobContainer))
                        error = contNames[ct];
                break;

                case ARGS_CONTENT       :  if (!(cont instanceof Object[]))
                                                error = contNames[ct];
                break;
                case MAIL_CONTENT       :  if (!(cont instanceof MailMessage))
                                                error = contNames[ct];
                break;
                case BLOB_CONTENT       : if (!(cont instanceof BlobContainer))
                                error = contNames[ct];

            }
            // The message names the expected category, e.g. "Invalid content type for mail" when a
            // mail URI gets a non-MailMessage object; nothing is stored in that case.
            if (error != null)
                throw new IllegalArgumentException("Invalid content type for " +
                        error);
        }

        message.setContent(cont);
    }

    public DomMappedRecord getProperties() {
        return message.getProperties();
    }

    public String getUri() {
        return message.getUri();
    }

    @Override
    public String toString() {
        return super.toString() + "[" + message + "]";
    }
}
