package zenvizo.port.cxf;

import java.util.List;
import java.util.Map;

import org.apache.cxf.interceptor.Interceptor;
import org.apache.cxf.message.Message;

/**
 * Class is used for collecting properties and configuring interceptors.
 */
public interface InterceptorConfigurator {

  /**
   * Collects the properties of the incoming WSS4J interceptor.
   */
  Map<String, Object> configureIn();
  
  /**
   * Collects the properties of the outgoing WSS4J interceptor.
   */
  Map<String, Object> configureOut();

  /**
   * Interceptors to be added prior to WSS4J interceptor.
   */
   void addInterceptors(List<Interceptor<? extends Message>> interceptors);

  /**
   * Checks the collected configuration properties.
   */
  void validateProperties();
}
