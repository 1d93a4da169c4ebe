/*
 * Log4j layout that, when a String message contains a SOAP envelope, prints a copy to stderr with
 * a line break between adjacent tags. The log line is still built from the unchanged event.
 */
package zenvizo.util;

import org.apache.log4j.PatternLayout;
import org.apache.log4j.spi.LoggingEvent;

public class AxisLayout extends PatternLayout
{
    static String nl = System.getProperty("line.separator");

    @Override
    public String format(LoggingEvent event)
    {
        Object message = event.getMessage();
        if (message != null && message instanceof String)
        {
            String msg = (String)message;
            if (msg.indexOf("<soapenv:Envelope") >= 0)
            {
                msg = msg.replaceAll("><", ">"+nl+"<");
                System.err.println("==> AxisLayout: "+msg);
            }
        }
        return super.format(event);
    }
}
