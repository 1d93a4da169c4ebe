/*
 * SingleXmlMessageWriter with its inherited multiple flag set to true.
 */
package zenvizo.record;

public 
class    XmlMessageWriter
extends  SingleXmlMessageWriter
{  
    public XmlMessageWriter() {
        super();  
        multiple = true;
    }    
}
