/*
 * Implements DeliveryProcessor by writing every callback argument to the debug log and doing
 * nothing else, so a delivery run can be traced without acting on its outcome; mailSent reports
 * accepted and refused recipients, mailNotSent only refused ones.
 */
package zenvizo.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

import org.apache.log4j.Logger;

public class DummyDeliveryProcessor
  implements DeliveryProcessor
{
/**
 * Must be set through setLog4j before either callback runs, because both use it without a null
 * check.
 */
Logger log4j;

public void setLog4j(Logger log4j)
  {
  this.log4j = log4j;
  }

public void mailSent(Properties notificationParameters, Properties mailProperties, ArrayList<String> rcptSent, HashMap<String,String> refusedRcpt)
  {
  log4j.debug("DummyDeliveryProcessor.mailSent ------------------------------------------");
  log4j.debug("notificationParameters=" + notificationParameters);
  log4j.debug("mailProperties=" + mailProperties);
  log4j.debug("rcptSent=" + rcptSent);
  log4j.debug("refusedRcpt=" + refusedRcpt);
  log4j.debug("--------------------------------------------------------------------------");
  }

public void mailNotSent(Properties notificationParameters, Properties mailProperties, HashMap<String,String> refusedRcpt)
  {
  log4j.debug("DummyDeliveryProcessor.mailNotSent ---------------------------------------");
  log4j.debug("notificationParameters=" + notificationParameters);
  log4j.debug("mailProperties=" + mailProperties);
  log4j.debug("refusedRcpt=" + refusedRcpt);
  log4j.debug("--------------------------------------------------------------------------");
  }
}
