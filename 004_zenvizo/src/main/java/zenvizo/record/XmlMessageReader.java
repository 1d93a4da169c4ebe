/*
 * SingleXmlMessageReader with its inherited multiple flag set to true.
 */
package zenvizo.record;

public 
class    XmlMessageReader
extends  SingleXmlMessageReader
{        
    public XmlMessageReader() {
        super();
        multiple=true;
    } 
}
