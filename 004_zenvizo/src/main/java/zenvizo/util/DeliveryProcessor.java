/*
 * Callback interface told whether a mail message went out, receiving the configuration, the
 * message properties, a values map and, on success, the recipient list.
 */
package zenvizo.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

import org.apache.log4j.Logger;

public interface DeliveryProcessor
{

	void setLog4j(Logger log4j);
	void mailSent(Properties config,Properties msg,ArrayList<String> recipients,HashMap<String,String> values);
	void mailNotSent(Properties config,Properties msg,HashMap<String,String> values);

}
