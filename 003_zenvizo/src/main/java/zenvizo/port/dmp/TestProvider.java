/*
 * Sets the JAX-WS provider system property to the CXF class, then prints what CXF's ProviderImpl
 * and the generic Provider.provider() lookup resolve to.
 */
package zenvizo.port.dmp;

import javax.xml.ws.spi.Provider;

import org.apache.cxf.jaxws.spi.ProviderImpl;

public class TestProvider
{
   public static void main(String args[]) throws Exception
   {
      System.setProperty("javax.xml.ws.spi.Provider","org.apache.cxf.jaxws.spi.ProviderImpl");
      System.err.println("PROVIDER "+ProviderImpl.JAXWS_PROVIDER);
      System.err.println("CXF-PROVIDER "+ProviderImpl.provider());
      System.err.println("WS-PROVIDER "+Provider.provider());
   }
}
