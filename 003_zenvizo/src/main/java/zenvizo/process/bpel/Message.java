/*
 * Describes a process message: its uri, selector, correlation maps, two ConfigProperty arrays, and
 * flags for form usage, persistence, JavaBean usage and whether it is kept serialized in the
 * process context. Name and description handling come from NamedDescription. clone builds a
 * separate Message field by field.
 */
package zenvizo.process.bpel;

import zenvizo.server.deploy.ConfigProperty;
import zenvizo.util.ClassVersion;

@ClassVersion
(
 date =
 {
  "16/03/2010",
  "20/04/2010",
  "15/10/2010",
  "11/05/2011"
 },
 reason =
 {
  "Version 4.4 : adding persistent flag",
  "Feature : adding javaBean flag",
  "Added keep flag to control if the message is saved (serialized) in the context",
  "Added clone method"
 }
)
public class Message extends NamedDescription
{
  String uri;
  String selector;
  CorrelationMap[] correlationMap;
  boolean form;
  ConfigProperty[] metaProperty;
  ConfigProperty[] property;
  boolean persistent;
  boolean javaBean;
  // Defaults to true, so a message is kept unless setKeep(false) is called.
  boolean keep = true;


  /**
   * Set Uri attribute
   */
  public void setUri(String val)
  {
    uri = val;
  }

  public String getUri() { return uri; }

  /**
   * Set Selector attribute
   */
  public void setSelector(String val)
  {
    selector = val;
  }

  public String getSelector() { return selector; }

  /**
   * Set CorrelationMap attribute
   */
  public void setCorrelationMap(CorrelationMap[] val)
  {
    correlationMap = val;
  }

  public CorrelationMap[] getCorrelationMap() { return correlationMap; }

  /**
   * Set Property attribute
   */
  public void setProperty(ConfigProperty[] val)
  {
    property = val;
  }

  public ConfigProperty[] getProperty() { return property; }

  /**
   * Set MessageProperty attribute
   */
  public void setMetaProperty(ConfigProperty[] val)
  {
    metaProperty = val;
  }

  public ConfigProperty[] getMetaProperty() { return metaProperty; }

  /**
   * Usage de formulaire (web ou autre)
   */
  public boolean isForm()
  {
    return form;
  }

  public void setForm(boolean val)
  {
    form = val;
  }

  /**
   * Check persistence
   */
  public boolean isPersistent()
  {
    return persistent;
  }

  public void setPersistent(boolean val)
  {
    persistent = val;
  }
  
  /**
   * Check JavaBean Usage
   */
  public boolean isJavaBean()
  {
    return javaBean;
  }

  public void setJavaBean(boolean val)
  {
    javaBean = val;
  }
  
  /**
   * Sauvegarde du message (serialise) dans le context de processus ou non
   */
  public boolean getKeep() { return keep; };
  
  /**
   * Sauvegarde le message (serialise) dans le context de processus ou non
   * @param val
   */
  public void setKeep(boolean val) { keep = val; };
  

  /**
   * Cloner la definition de message.
   */
  public Object clone()
  {
    // The parent and process links are not copied, so the clone starts detached from any tree.
    Message mess = new Message();
    mess.setName(getName());
    // setDescriptionFrom calls getDescriptionBundle on this message, which creates an empty bundle
    // here when there was none, then gives the clone its own copy of that bundle.
    mess.setDescriptionFrom(this);
    mess.setUri(getUri());
    mess.setSelector(getSelector());
    mess.setForm(isForm());
    mess.setPersistent(isPersistent());
    mess.setJavaBean(isJavaBean());
    mess.setKeep(getKeep());
    // Property arrays are copied only when present, so a null array stays null in the clone rather
    // than becoming empty.
    if (getProperty()!=null) mess.setProperty(ConfigProperty.arrayClone(getProperty()));
    if (getMetaProperty()!=null) mess.setMetaProperty(ConfigProperty.arrayClone(getMetaProperty()));
    if (correlationMap!=null)
    {
      // Each correlation map is cloned into a new array, so replacing elements in the clone's
      // array does not touch this message's array.
      CorrelationMap[] cmap = new CorrelationMap[correlationMap.length];
      for (int i=0; i<correlationMap.length; i++) cmap[i] = (CorrelationMap)correlationMap[i].clone();
      mess.setCorrelationMap(cmap);
    }
    return mess;
  }
}
