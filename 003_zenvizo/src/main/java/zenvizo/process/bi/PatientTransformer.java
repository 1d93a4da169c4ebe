/*
 * Copies patient demographics and visit data from a parsed message record into a JavaBean by
 * reflection. transform takes the first record of an array and dispatches on whether the record
 * key contains "HL7" or "HPRIM". The HL7 path reads PID and PV1 fields, converts date strings and
 * writes each value through setValue, which finds a bean property by name. getValue fetches or
 * creates the nested visit object, and mapValue translates coded values with a database lookup.
 * mapValue opens the connection and statement kept in fields on first use; transform closes and
 * clears them when it finishes, so they live for one transform call.
 */
package zenvizo.process.bi;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import zenvizo.convert.JavaXML;
import zenvizo.record.DataEngineImpl;
import zenvizo.record.DelegateRec;
import zenvizo.record.DomRecordImpl;
import zenvizo.record.cci.DataEngine;
import zenvizo.record.cci.DomElement;
import zenvizo.record.cci.DomMappedRecord;
import zenvizo.record.cci.DomMetaData;
import zenvizo.transform.Transformer;
import zenvizo.transform.TransformerDefinition;
import zenvizo.util.FileContent;
import zenvizo.util.JavaElementTypeMeta;

public class PatientTransformer implements Transformer
{
  /**
   * Looks up the standard value for a protocol, a field type and a received value; mapValue binds
   * the three parameters in this order.
   */
  public static final String sql = 
    "select STDVALUE " +
      "from BI_VISIT_MAP " +
      "where MAPPROTO=? and MAPTYPE=? and REALVALUE=?";
  /**
   * Opened lazily by the first mapValue call and closed and reset to null in transform's finally
   * block.
   */
  Connection connection;
  PreparedStatement sqlStatement;

  public void setDataEngine(DataEngine de)
  {
  }

  public void configure(TransformerDefinition td)
  {
  }

  /**
   * Returns arg2 unchanged when arg1 is null; otherwise fills arg2 from arg1 and returns it. A
   * record key containing neither "HL7" nor "HPRIM" leaves arg2 untouched. Any failure inside the
   * try, including checked reflection or JDBC exceptions, is rethrown as IllegalArgumentException
   * with the original as cause.
   */
  @Override
  public Object transform(Object arg1, Object arg2)
  {
    // DomMappedRecord or DomMappedRecord[]
    // transformation from specialized format to SPI
    if (arg1 == null) // SPI
      return arg2;
    Object input = arg1;

    // Only the first element of an array is used; an empty array makes Array.get throw
    // ArrayIndexOutOfBoundsException here, outside the wrapping try.
    if (input instanceof Object[]) // get first element of list
      input = Array.get(input, 0);
    // Input that is not a record throws ClassCastException here, also unwrapped.
    DomMappedRecord rec = (DomMappedRecord) input;
    try
    {
      // find out type HL7 or HPRIM and call transform method
      // hl7: key = "HL7_MSG", name = "ADT-A01"
      if (rec.getMetaData().getRecordKey().indexOf("HL7") != -1)
        transformHl7(rec, arg2);
      else if (rec.getMetaData().getRecordKey().indexOf("HPRIM") != -1)
        transformHprim(rec, arg2);
    }
    catch (Throwable x)
    {
      // The message is the throwable's toString, and initCause attaches the throwable itself as
      // the cause.
      IllegalArgumentException iax =
        new IllegalArgumentException(x.toString());
      iax.initCause(x);
      throw iax;
    }
    finally
    {
      // Each resource is closed in its own try, so a failing statement close still lets the
      // connection close; nulling both fields makes the next mapValue open a fresh connection.
      try
      {
        if (sqlStatement != null)
          sqlStatement.close();
      }
      catch (Exception e) {}
      try
      {
        if (connection != null)
          connection.close();
      }
      catch (Exception e) {}
      sqlStatement = null;
      connection = null;
    }
    return arg2;
  }

  /**
   * Does nothing without a PID segment. Otherwise it writes birth date, the first touched PI
   * identifier, sex and the first matching touched address, then sending facility and message
   * time. A visit entry is created only when PID has an account number, and only then is PV1 read
   * for admission, location, discharge, duration and mapped codes.
   */
  private void transformHl7(DomMappedRecord rec, Object dest)
  throws Throwable
  {
    // <time-precision>yyyyMMddHH24miss</time-precision>
    SimpleDateFormat dateTimeFmt = new SimpleDateFormat("yyyyMMddHHmmss");
    SimpleDateFormat dateFmt = new SimpleDateFormat("yyyyMMdd");
    Date date;
    String val;
    DomMappedRecord pid = (DomMappedRecord) rec.getFirst("PID");
    if (pid == null)
      return; // no PID
    // birth date structure instead of date ???
    val = (String) pid.getFirstValue("DateTimeOfBirth/Time");
    if (val != null)
    {
      date = null;
      // A 14-character value uses the date-time pattern, anything else the date-only one; parse
      // with a ParsePosition returns null instead of throwing when the text does not match, and
      // setValue then skips the null date.
      if (val.length() == 14)
        date = dateTimeFmt.parse(val, new ParsePosition(0));
      else
        date = dateFmt.parse(val, new ParsePosition(0));
      setValue(dest, "birthDate", date);
      // Characters 0-4, 4-6 and 6-8 give year, month and day straight from the text, so they are
      // set even if parsing failed; a value shorter than 8 characters throws
      // StringIndexOutOfBoundsException and a non-digit part NumberFormatException, both wrapped
      // by transform.
      setValue(dest, "birthYear", new Short(Short.parseShort(val.substring(0, 4))));
      setValue(dest, "birthMonth", new Short(Short.parseShort(val.substring(4, 6))));
      setValue(dest, "birthDay", new Short(Short.parseShort(val.substring(6, 8))));
    }
    // loop over all patient ids
    DomElement[] de = (DomElement[]) pid.get("PatientIdentifierList");
    // The null check sits in the loop condition, so a missing list just skips the loop.
    for (int i = 0; de != null && i < de.length; i++)
    {
      DomMappedRecord pi = (DomMappedRecord) de[i];
      // Repetitions for which DelegateRec.isTouched is false are skipped, here and for addresses
      // below.
      if (!DelegateRec.isTouched(pi))
        continue;
      String type = (String) pi.getFirstValue("IdentifierTypeCode");
      // A missing or blank identifier type counts as PI, so an untyped id can become pid.
      if (type == null || type.trim().length() == 0)
        type = "PI";
      // assure patient id (pid) exists => get it
      if ("PI".equals(type))
      {
        val = (String) pi.getFirstValue("Id");
        setValue(dest, "pid", val);
        break; // only first
      }
    }
    val = (String) pid.getFirstValue("Sex");
    setValue(dest, "sex", val);
    // first address, if multiple??
    de = (DomElement[]) pid.get("PatientAddress");
    for (int i = 0; de != null && i < de.length; i++)
    {
      DomMappedRecord pa = (DomMappedRecord) de[i];
      if (!DelegateRec.isTouched(pa))
        continue;
      String type = (String) pa.getFirstValue("AddressType");
      // Only addresses with no type or type H, L or P qualify, and the break keeps the first
      // touched one.
      if (type == null || type.length() == 0 ||
        "H".equals(type) || "L".equals(type) || "P".equals(type))
      {
        val = (String) pa.getFirstValue("RipOrPostalCode");
        // ZipOrPostalCode is read only when RipOrPostalCode is null; an empty RipOrPostalCode is
        // kept, and setValue then ignores it.
        if (val == null)
          val = (String) pa.getFirstValue("ZipOrPostalCode");
        setValue(dest, "zip", val);
        // The first two characters of a longer zip are stored as state, e.g. "75001" gives "75"; a
        // non-empty StateOrProvince below overwrites it, while an empty or missing one leaves it,
        // since setValue skips null and empty values.
        if (val != null && val.length() > 2)
        { // provisoric
          setValue(dest, "state", val.substring(0, 2));
        }
        val = (String) pa.getFirstValue("City");
        setValue(dest, "city", val);
        val = (String) pa.getFirstValue("StateOrProvince");
        setValue(dest, "state", val);
        val = (String) pa.getFirstValue("Country");
        setValue(dest, "country", val);
        break;
      }
    }
    val = (String) rec.getFirstValue("MSH/SendingFacility/EntityIdentifier");
    setValue(dest, "sendingFacility", val);
    Object visit = null;
    // first account number (visit-id)
    val = (String) pid.getFirstValue("PatientAccountNumber/Id");
    // getValue on "stay" returns a new element added to the collection, or a newly created bean,
    // and that object receives stayId; without an account number visit stays null and all PV1
    // handling is skipped.
    if (val != null && val.length() > 0)
    {
      visit = getValue(dest, "stay"); // collection
      setValue(visit, "stayId", val);
    }
    // set timestamp to visit object
    val = (String) rec.getFirstValue("MSH/DateTimeOfMessage/Time");
    if (val != null && val.length() > 0)
    {
      date = null;
      if (val.length() == 14)
        date = dateTimeFmt.parse(val, new ParsePosition(0));
      else
        date = dateFmt.parse(val, new ParsePosition(0));
      setValue(dest, "timestamp", date);
      // The message time goes on the main bean and, when a visit exists, also on the visit.
      if (visit != null) // compatibility, to be removed
        setValue(visit, "timestamp", date);
    }
    DomMappedRecord pv1 = (DomMappedRecord) rec.getFirst("PV1");
    if (visit == null || pv1 == null || !DelegateRec.isTouched(pv1))
      return; // no visit or no PV1 or untouched
    // <timestamp>yyyyMMdd</timestamp>
    val = (String) pv1.getFirstValue("AdmitDateTime/Time");
    // startDate stays null when AdmitDateTime is missing or does not parse, which later prevents
    // duration from being set.
    Date startDate = null;
    if (val != null)
    {
      if (val.length() == 14)
        startDate = dateTimeFmt.parse(val, new ParsePosition(0));
      else
        startDate = dateFmt.parse(val, new ParsePosition(0));
      setValue(visit, "startTime", startDate);
      setValue(visit, "startYear", new Short(Short.parseShort(val.substring(0, 4))));
      setValue(visit, "startMonth", new Short(Short.parseShort(val.substring(4, 6))));
      setValue(visit, "startDay", new Short(Short.parseShort(val.substring(6, 8))));
    }
    val = (String) pv1.getFirstValue("AssignedPatientLocation/Facility");
    setValue(visit, "facility", val);
    val = (String) pv1.getFirstValue("AssignedPatientLocation/PointOfCare");
    setValue(visit, "department", val);
    val = (String) pv1.getFirstValue("AssignedPatientLocation/Room");
    setValue(visit, "room", val);
    // delta days also
    val = (String) pv1.getFirstValue("DischargeDateTime/Time");
    if (val != null)
    {
      Date endDate = null;
      if (val.length() == 14)
        endDate = dateTimeFmt.parse(val, new ParsePosition(0));
      else
        endDate = dateFmt.parse(val, new ParsePosition(0));
      setValue(visit, "endTime", endDate);
      setValue(visit, "endYear", new Short(Short.parseShort(val.substring(0, 4))));
      setValue(visit, "endMonth", new Short(Short.parseShort(val.substring(4, 6))));
      setValue(visit, "endDay", new Short(Short.parseShort(val.substring(6, 8))));
      if (startDate != null)
      {
        // Whole days are the millisecond difference divided by 86,400,000 and truncated, plus one
        // when the end's local hour and minute are earlier than the start's. E.g. admit day 1 at
        // 22:00 and discharge day 3 at 08:00 differ by 34 hours, which truncates to 1, and 08 < 22
        // raises it to 2; two date-only values are both midnight, so no adjustment applies.
        long diff = endDate.getTime() - startDate.getTime();
        int days = (int) (diff/(24*60*60*1000));
        // adjust 1-day problem
        if (endDate.getHours() < startDate.getHours() ||
          (endDate.getHours() == startDate.getHours() &&
          endDate.getMinutes() < startDate.getMinutes()))
          days++;
        setValue(visit, "duration", new Integer(days));
      }
    }
    val = (String) pv1.getFirstValue("AdmitSource");
    // mapValue yields the table's standard value, the raw code when no row matches or the lookup
    // fails, and null for an empty code, which setValue then skips.
    setValue(visit, "source", mapValue("HL7", "PV1/AdmitSource", val));
    val = (String) pv1.getFirstValue("DischargeDisposition");
    setValue(visit, "discharged", mapValue("HL7", "PV1/DischargeDisposition", val));
    val = (String) pv1.getFirstValue("HospitalService");
    setValue(visit, "service", mapValue("HL7", "PV1/HospitalService", val));
  }

  /**
   * Writes val through the setter of the named property, found by scanning the Introspector
   * descriptors. Null and empty strings are ignored, so they never clear an existing value; a
   * property without a setter is silently skipped, and an unknown name is only reported on
   * standard error.
   */
  private void setValue(Object dest, String name, Object val)
  throws Throwable
  {
    if (val == null ||
      (val instanceof String && ((String) val).length() == 0))
      return;
    BeanInfo bi = Introspector.getBeanInfo(dest.getClass());
    PropertyDescriptor[] pd = bi.getPropertyDescriptors();
    int i;
    boolean ok = false;
    for (i = 0; i < pd.length; i++)
    {
      if (!name.equals(pd[i].getName()))
        continue;
      Method met = pd[i].getWriteMethod();
      if (met == null)
        return;
      Object[] args = new Object[1];
      // the beans' String properties take the dates and numbers as text
      if (met.getParameterTypes()[0] == String.class && !(val instanceof String))
        val = val instanceof Date ? new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format((Date) val) : val.toString();
      args[0] = val;
      met.invoke(dest, args);
      ok = true;
      break;
    }
    if (!ok)
      System.err.println("PatientTransformer.setValue() not found " + name);
  }
  
  /**
   * Returns the named property's value, creating it when needed: a null non-primitive property is
   * replaced by a new instance of its type, stored through the setter. For a Collection whose
   * getter carries JavaElementTypeMeta, a new element of the named class is appended and that
   * element, not the collection, is returned. An unknown property or one without a getter gives
   * null.
   */
  private Object getValue(Object dest, String name)
  throws Throwable
  {
    BeanInfo bi = Introspector.getBeanInfo(dest.getClass());
    PropertyDescriptor[] pd = bi.getPropertyDescriptors();
    int i;
    for (i = 0; i < pd.length; i++)
    {
      if (!name.equals(pd[i].getName()))
        continue;
      Method met = pd[i].getReadMethod();
      if (met == null)
        return null;
      Object val = met.invoke(dest, (Object[]) null);
      if (val == null)
      {
        Class type = pd[i].getPropertyType();
        if (!type.isPrimitive())
        {
          val = type.newInstance();
          met = pd[i].getWriteMethod();
          Object[] args = new Object[1];
          args[0] = val;
          met.invoke(dest, args);
        }
      }
      else if (val instanceof Collection)
      {
        Collection col = (Collection) val;
        JavaElementTypeMeta jt =
          met.getAnnotation(JavaElementTypeMeta.class);
// retrieve dest-class.getClassLoader().loadClass(jt.value()) for elem-class
// create generalized simple-pojo-create(class) method
        if (jt != null)
        {
          ClassLoader cl = dest.getClass().getClassLoader();
          // The element class is loaded by name through the bean's own class loader and built with
          // newInstance, so it needs an accessible no-argument constructor.
          Class type = cl.loadClass(jt.value());
          val = type.newInstance();
          col.add(val);
        }
      }
      return val;
    }
    return null;
  }

  private String mapValue(String proto, String type, String val)
  {
System.err.println("mapValue " + proto + " " + type + " " + val);
    if (val == null || val.length() == 0)
      return null;
    // mapped starts as the input, so a missing row or any lookup exception, which is only printed,
    // falls back to the received value.
    String mapped = val;
    try
    {
      // The connection comes from the JNDI data source java:comp/env/jdbc/bi and, with its
      // prepared statement, is reused by later lookups in the same transform call.
      if (connection == null)
      {
        InitialContext ctx = new InitialContext();
        DataSource ds = (DataSource) ctx.lookup("java:comp/env/jdbc/bi");
        connection = ds.getConnection();
        sqlStatement = connection.prepareStatement(PatientTransformer.sql);
      }
      sqlStatement.setString(1, proto);
      sqlStatement.setString(2, type);
      sqlStatement.setString(3, val);
      ResultSet rs = sqlStatement.executeQuery();
      // Only the first matching row is used.
      if (rs.next())
        mapped = rs.getString(1);
      rs.close();
    }
    catch (Exception x)
    {
      System.err.println(x);
    }
System.err.println("mapValue mapped " + mapped);
    // fallback is to use original value
    return mapped;
  }

  private void transformHprim(DomMappedRecord rec, Object dest)
  throws Throwable
  {
    // TO DO:
    // <time-precision>yyyyMMdd</time-precision>
    // translate "M", "F" => MALE, FEMALE
  }
  
  // main: test parsing and transformation
  /**
   * java -cp . zenvizo.process.bi.PatientTransformer
   * Usage: [database] [hl7-file]
   */
  public static void main(String[] args)
  throws Exception
  {
    // Takes the database argument for DataEngineImpl.createConnection and the path of an HL7
    // message file; missing arguments throw ArrayIndexOutOfBoundsException.
    Connection con = DataEngineImpl.createConnection(args[0]);
    DataEngineImpl mgr = new DataEngineImpl(con, false);
String key = "HL7_MSG";
String name = "ADT-A01";
// The key HL7_MSG contains "HL7", so transform takes the HL7 path for this record.
DomMappedRecord recm =
  (DomMappedRecord) mgr.getMappedRecord(name, key);
    String content = new String(FileContent.getContent(args[1]));
    recm.parse(content);
    
    DomMetaData md = recm.getMetaData();
    md.put("indent", "true");
    md.put("noxml", "false");
    md.put("xmlns", "false");
    md.put("header", "false");
    md.put("identity-attr", "true");
    System.err.println(((DomRecordImpl) recm).toXml());
    
    PatientTransformer trans = new PatientTransformer();
    Demographic pojo = new Demographic();
    // Without a configured JNDI context the lookup in mapValue fails, is printed, and coded fields
    // keep their received values.
    trans.transform(recm, pojo); 

    JavaXML conv = new JavaXML();
    conv.setFormat("check-circular=true");
    conv.setFormat("date-time=iso");
    conv.setFormat("class-comments=false");
    System.err.println(conv.convert(pojo));
  }
}
