package evdeza.lps.ctxlps;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * This object contains factory methods for each Java content interface and Java element
 * interface generated in the evdeza.lps.ctxlps package.
 */
@XmlRegistry
public class ObjectFactory
{

    public ContexteLPS createContexteLPS()
    {
        return new ContexteLPS();
    }

    public LOGICIEL createLOGICIEL()
    {
        return new LOGICIEL();
    }

    public IdentiteStringRef createIdentiteStringRef()
    {
        return new IdentiteStringRef();
    }
}
