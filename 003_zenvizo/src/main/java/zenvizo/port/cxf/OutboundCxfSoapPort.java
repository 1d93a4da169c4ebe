package zenvizo.port.cxf;

/**
 * A port dedicated to the CXF implementation
 */
 
public interface OutboundCxfSoapPort  {

}
