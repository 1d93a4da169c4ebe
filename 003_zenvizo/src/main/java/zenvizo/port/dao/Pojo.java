/*
 * Marker interface with no methods; getHashSource recurses into property values that implement it.
 */
package zenvizo.port.dao;

public interface Pojo
{

}
