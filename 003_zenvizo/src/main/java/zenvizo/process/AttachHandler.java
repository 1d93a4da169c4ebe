/*
 * Adds SOAP attachments to outgoing responses, taken from message context properties whose names
 * start with attachmentString., attachmentFile. or attachmentByteArray.; requests and faults pass
 * through unchanged. handleResponse works out the content and MIME type from each property name's
 * prefix. addAttachmentPart then wraps the value in a DataHandler and appends it to the
 * SOAPMessage of the context. The headers array is filled by init from the handler configuration
 * and returned by getHeaders.
 */
package zenvizo.process;

import java.io.File;
import java.util.Iterator;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.xml.namespace.QName;
import javax.xml.rpc.handler.Handler;
import javax.xml.rpc.handler.HandlerInfo;
import javax.xml.rpc.handler.MessageContext;
import javax.xml.rpc.handler.soap.SOAPMessageContext;
import javax.xml.soap.AttachmentPart;
import javax.xml.soap.SOAPMessage;

import zenvizo.util.ClassVersion;

/**
 * this class handles attachments by adding an attachment to the response message.
 * Attachments are taken from message context properties named:
 * attachmentString.#  attachmentFile.#   attachmentByteArray.#
 * The key value is the #, so if you have multiple attachments like:
 * properties.put( "attachmentByteArray.myAttachment", contentAsByteArray );
 * properties.put( "attachmentByteArray.myAttachment2", contentAsByteArray )
 * properties.put( "attachmentByteArray.myAttachment3", contentAsByteArray )
 *
 * a file attachment can also be given a mime type after a colon:
 * properties.put( "attachmentFile.myfile:text/csv", "/path/to/file.csv" )
 */

@ClassVersion( date="04/05/2012", reason="attachmentByteArray")
public class AttachHandler
        implements Handler
{

    QName[] headers;
    
    public boolean handleRequest( MessageContext context )
    {
        // Returning true lets the handler chain go on; nothing is done on the request side.
        return(true);
    }

    public boolean handleFault( MessageContext context )
    {
        return(true);
    }

    public boolean handleResponse( MessageContext context )
    {
        Iterator it = context.getPropertyNames();
        while( it.hasNext() )
        {
            String pn = (String)it.next();
            // Names without the attachment prefix are skipped, and a name with that prefix but
            // none of the three known forms falls through every branch and is ignored.
            if( !pn.startsWith( "attachment" ) )continue;
            Object val;
            if( pn.startsWith( "attachmentString." ) )
            {
                val =  (String)context.getProperty(pn);
                addAttachmentPart( context, val, "text/plain" );
            }
            else if( pn.startsWith( "attachmentFile." ) )
            {
                val = (String)context.getProperty(pn);
                // The MIME type follows the first colon in the property name:
                // attachmentFile.myfile:text/csv gives text/csv. A blank suffix or the word null
                // leaves the type unset, so DataHandler takes it from the FileDataSource.
                int sep = pn.indexOf(":");
                String type = null;
                if( sep > 0 )
                {
                    type = pn.substring(sep+1);
                    if( "null".equals(type) || type.trim().length()==0 )
                        type = null;
                }
                addAttachmentPart( context, new File((String)val), type );
            }
            else if( pn.startsWith( "attachmentByteArray." ) )
            {
                val = context.getProperty(pn);
                addAttachmentPart( context, val, null );
            }
        }

        return( true );
    }

    void addAttachmentPart( MessageContext context, Object att, String type )
    {
        // The cast needs a SOAP message context; any other MessageContext fails here with
        // ClassCastException.
        SOAPMessage msg = ((SOAPMessageContext)context).getMessage();
        AttachmentPart sap = msg.createAttachmentPart();
        DataHandler dh = null;
        if( att instanceof File )
        {
            FileDataSource fds = new FileDataSource((File)att);
            if( type==null )
                dh = new DataHandler(fds);
            else
                dh = new DataHandler(fds,type);

            // Only the base name of the file goes into the name header, and Content-type is set
            // only when a type was given.
            sap.setMimeHeader("name", ((File)att).getName());
            if( type != null )
                sap.setMimeHeader("Content-type", type);
        }
        else if( att instanceof String )
        {
            dh = new DataHandler(att,type);
        }
        else
        {
            // Byte arrays and any other values default to application/data.
            if( type == null )
                type = "application/data";
            dh = new DataHandler(att, type);
        }

        sap.setDataHandler(dh);
        msg.addAttachmentPart(sap);
    }

    public QName[] getHeaders()
    {
        return headers;
    }

    public void init(HandlerInfo config)
    {
        headers=config.getHeaders();
    }

    public void destroy()
    {
    }
}
