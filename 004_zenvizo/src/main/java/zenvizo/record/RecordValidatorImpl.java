/*
 * Checks the field values of records against per-field constraints and reports whether they
 * conform. There are two entry paths. validate(Record, Properties) walks a MessageIndexedRecord,
 * reads the constraints from each field's ConfigProperty array, and returns false at the first
 * failure. validate(DomIndexedRecord, Properties) walks a DOM record tree, reads the constraints
 * from each element's attribute Properties through the static checkMandatory and checkProperty,
 * collects the messages in the errors list, and throws one ParseException carrying all of them. In
 * inactive mode failures do not stop validation, and their messages go to the optional PrintWriter
 * instead. The fields inactive, fixed, out and errors are instance state that every call on the
 * same instance reads and writes.
 */
package zenvizo.record;

import java.io.PrintWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;
import java.util.regex.PatternSyntaxException;

import javax.resource.cci.Record;

import zenvizo.connector.FieldDescription;
import zenvizo.connector.MessageIndexedRecord;
import zenvizo.convert.Validator;
import zenvizo.record.cci.DomData;
import zenvizo.record.cci.DomElement;
import zenvizo.record.cci.DomIndexedRecord;
import zenvizo.record.cci.RecordValidator;
import zenvizo.server.deploy.ConfigProperty;
import zenvizo.util.ClassVersion;
import zenvizo.util.DurationFormat;
import zenvizo.util.StringParser;
import zenvizo.util.StringUtility;

/**
 * Implementation du validateur de records. Utilise toutes les donnees disponibles
 * pour vérifier que les données du record sont conformes. Les propriétés suivantes
 * sont utilisées :<br>
 * - field-required : champ obligatoire<br>
 * - field-values : liste des valeurs autorisées pour le champ, séparées par des virgules<br>
 * - field-minlength : longueur mini du champ<br>
 * - field-maxlength : longueur maxi du champ<br>
 * - field-range : valeur min et/ou max du champ, séparées par un caractère 'x', par exemple 0<x<1000
 * - field-dateformat : format de la date utilisé, conforme aux règles de la classe java.text.SimpleDateFormat
 * - field-pattern : expression régulière que doit respecter la valeur du champ
 * <p>
 * Cette classe implemente aussi l'interface Validator.
 */
@ClassVersion(date="20/09/2016", reason="Added field-pattern for regex validation")
public class RecordValidatorImpl
        implements Validator, RecordValidator {

    /**
     * When true, failures found in the message-record path, checkValues misses and DOM property
     * errors are also echoed to System.err. The field is static, so it applies to every instance.
     */
    static boolean debug = false;
    /**
     * In the DOM path this flag also skips checkProperty entirely, so only the mandatory and
     * occurrence checks can record errors there.
     */
    boolean inactive = false; // si true, pas d'echec, ecriture dans le PrintWriter
    /**
     * Set by the public DOM validate from the metadata type and kept for the recursive calls on
     * nested records.
     */
    boolean fixed = false; // enregistrement à caractères fixes, trimmer les espaces
    /**
     * When null, the messages that inactive mode would print are dropped.
     */
    PrintWriter out = null;
    /**
     * Null until recordError adds the first message, and reset to null at the start of each public
     * DOM validate. A null list therefore means no error was found.
     */
    ArrayList<String> errors;
    /**
     * Patterns tried in turn for an xs:date field. The value is accepted as soon as one of them
     * parses it strictly.
     */
    String xsDate[] = new String[] {
        "yyyy-MM-dd", "yyyy-MM-dd'Z'", "yyyy-MM-ddZ"
    };
    /**
     * Patterns tried in turn for xs:time, with and without fractional seconds and a zone.
     */
    String xsTime[] = new String[] {
        "HH:mm:ss", "HH:mm:ss.S", "HH:mm:ss.S'Z'", "HH:mm:ss'Z'",
        "HH:mm:ss.SZ", "HH:mm:ssZ"
    };
    /**
     * Patterns tried in turn for xs:dateTime, with a literal T between the date and the time.
     */
    String xsDateTime[] = new String[] {
        "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss.S", "yyyy-MM-dd'T'HH:mm:ss.S'Z'",
        "yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd'T'HH:mm:ss.SZ", "yyyy-MM-dd'T'HH:mm:ssZ"
    };

    /**
     * En mode inactif, les erreurs de validation des champs ne font pas
     * échouer la validation ; elles sont écrites dans le PrintWriter s'il est défini.
     */
    public void setInactive(boolean b) {
        inactive = b;
    }


    /**
     * Messages go here in inactive mode. Pattern mismatches found by checkProperty are also
     * written here when it is set. Passing null turns printing off.
     */
    public void setPrintWriter(PrintWriter pw) {
        out = pw;
    }


    /**
     * Checks each field in this order: required, values, minlength, maxlength, range, then date.
     * Returns false at the first failure unless inactive, in which case the failure is printed and
     * checking goes on. Returns true otherwise. The Properties argument is not read.
     */
    public boolean validate(Record record, Properties p)
    {
        // Only MessageIndexedRecord is supported; any other Record type throws ClassCastException
        // here.
        MessageIndexedRecord mir = (MessageIndexedRecord) record;
        // The label lets the date branches jump straight to the next field from inside their
        // pattern loop once a parse succeeds.
        fields:
        for (int i = 0; i < mir.size(); ++i)
        {
            // Fields without config properties carry no constraints and are skipped.
            ConfigProperty[] cp = ((FieldDescription) mir.getMetaData().get(i)).
                                  getConfigProperties();
            if (cp == null)
                continue;
            String name = ((FieldDescription) mir.getMetaData().get(i)).getName();
            // Only nested records (their raw data) and String values are examined. Any other value
            // leaves val null: required treats it as empty, and the values, length and range
            // checks skip it.
            String val = null;
            Object o = mir.get(i);
            if (o instanceof MessageIndexedRecord)
                val = (String) ((MessageIndexedRecord) o).getRawData();
            else if (o instanceof String)
                val = (String) o;

            // Each check runs in its own try with an empty catch. If getValue yields null or a
            // value of another type, the cast or unboxing throws and only that check is skipped.
            try
            {
                boolean required = ((Boolean) ConfigProperty.getValue("required",
                        cp)).booleanValue();
                // An empty string counts as missing, the same as null.
                if (required && (val == null || val.length() == 0))
                {
                    // Active mode stops at the first failure. The message is shown only when debug
                    // is on.
                    if (!inactive)
                    {
                        if (debug)
                            System.err.println("-> " + mir.getRecordName() + "/" + name + " (" +
                                               (i + 1) + ") : mandatory field");
                        return false;
                    }
                    else
                    {
                        // In inactive mode the message goes to out and the next constraint on the
                        // same field is still checked.
                        if (out != null)
                            out.println(mir.getRecordName() + "/" + name + " (" + (i + 1) +
                                        ") : mandatory field");
                    }
                }
            }
            catch (Exception e)
            {}
            try
            {
                String values = (String) ConfigProperty.getValue("values", cp);
                // Empty values are never compared with the list, which leaves emptiness to the
                // required check.
                if (values != null && values.length() > 0 &&
                    val != null && val.length() > 0)
                {
                    if (!checkValues(val, values))
                    {
                        if (!inactive)
                        {
                            if (debug)
                                System.err.println("-> " + mir.getRecordName() + "/" + name + " (" +
                                                   (i + 1) + ") : unauthorized value <" + val +
                                                   "> in (" + values + ")");
                            return false;
                        }
                        else
                        {
                            if (out != null)
                                out.println(mir.getRecordName() + "/" + name + " (" +
                                            (i + 1) + ") : unauthorized value <" + val +
                                            "> in (" + values + ")");
                        }
                    }
                }
            }
            catch (Exception e)
            {}
            try
            {
                int len = ((Integer) ConfigProperty.getValue("minlength", cp)).intValue();
                // A length of 0 or below disables the check, and a null value is not measured.
                if (len > 0 && val != null && val.length() < len)
                {
                    if (!inactive)
                    {
                        if (debug)
                            System.err.println(mir.getRecordName() + "/" + name + " (" +
                                               (i + 1) +
                                               ") : field value too short (" + val.length() +
                                               " < " + len + ")");
                        return false;
                    }
                    else
                    {
                        if (out != null)
                            out.println(mir.getRecordName() + "/" + name + " (" +
                                        (i + 1) +
                                        ") : field value too short (" + val.length() + " < " +
                                        len + ")");
                    }
                }
            }
            catch (Exception e)
            {}
            try
            {
                int len = ((Integer) ConfigProperty.getValue("maxlength", cp)).intValue();
                // For example, maxlength 5 with value abcdef fails because 6 > 5.
                if (len > 0 && val != null && val.length() > len)
                {
                    if (!inactive)
                    {
                        if (debug)
                            System.err.println(mir.getRecordName() + "/" + name + " (" +
                                               (i + 1) +
                                               ") : field overflow (" + val.length() +
                                               " > " + len + ")");
                        return false;
                    }
                    else
                    {
                        if (out != null)
                            out.println(mir.getRecordName() + "/" + name + " (" +
                                        (i + 1) +
                                        ") : field overflow (" + val.length() + " > " +
                                        len + ")");
                    }
                }
            }
            catch (Exception e)
            {}
            try
            {
                String formula = (String) ConfigProperty.getValue("range", cp);
                // A missing range throws here or at indexOf, and so does a non-numeric value.
                // Either way the range check is skipped, so a value such as abc never fails it.
                double value = Double.parseDouble(val);
                Double min = null;
                Double max = null;
                int pos;
                // The formula has the form min<x<max, and either side may be absent. For 0<x<1000,
                // indexOf("<x") is 1, so min is 0; indexOf("x<") is 2, so max parses the text from
                // index 4, which is 1000. For x<10, only max is set, to 10.
                if ((pos = formula.indexOf("<x")) != -1)
                    min = new Double(formula.substring(0, pos));
                if ((pos = formula.indexOf("x<")) != -1)
                    max = new Double(formula.substring(pos + 2));

                boolean outOfRange = false;
                // Both bounds are inclusive: with 0<x<1000, a value of 1000 passes and 1000.5
                // fails.
                if (min != null && value < min)
                    outOfRange = true;
                else if (max != null && value > max)
                    outOfRange = true;
                if (outOfRange)
                {
                    if (!inactive)
                    {
                        if (debug)
                            System.err.print("-> " + mir.getRecordName() + "/" + name + " (" +
                                             (i + 1) + ") : out of range (");
                        return false;
                    }
                    else
                    {
                        if (out != null)
                        {
                            // For example, range 0<x<1000 with value 1500 prints out of range
                            // (0.0<1500<1000.0).
                            out.print(mir.getRecordName() + "/" + name + " (" + (i + 1) +
                                      ") : out of range (");
                            if (min != null)
                                out.print(min.doubleValue() + "<");
                            out.print(val);
                            if (max != null)
                                out.print("<" + max.doubleValue());
                            out.println(")");
                        }
                    }
                }
            }
            catch (Exception e)
            {}

            // Any exception in this block is swallowed and the field passes. This includes an
            // invalid pattern given to SimpleDateFormat through validateDate.
            try
            {
                String dateFormat = (String) ConfigProperty.getValue("date", cp);
                // Date is the last check, so continue moves on to the next field.
                if (dateFormat == null || dateFormat.length() <= 0)
                    continue;

                // Three XML Schema style names select a built-in pattern list; any other text is
                // used as a SimpleDateFormat pattern.
                if ("xs:date".equals(dateFormat))
                {
                    for (int ii = 0; ii < xsDate.length; ii++)
                    {
                        // A successful date parse moves on to the next field. The same holds
                        // for every date and duration branch below.
                        if (validateDate(xsDate[ii], val))
                            continue fields;
                    }
                    // Reached only when none of the patterns parsed the value.
                    if (!inactive)
                    {
                        if (debug)
                            System.err.print("-> " + mir.getRecordName() + "/" + name + " (" +
                                             (i + 1) + ") : invalid date (" + dateFormat + ")");
                        return false;
                    }
                    else
                    {
                        if (out != null)
                            out.print(
                                    "-> " + mir.getRecordName() + "/" + name + " (" +
                                    (i + 1) + ") : invalid date (" + dateFormat + ")");
                    }
                }

                else if ("xs:time".equals(dateFormat))
                {
                    for (int ii = 0; ii < xsTime.length; ii++)
                    {
                        if (validateDate(xsTime[ii], val))
                            continue fields;
                    }
                    if (!inactive)
                    {
                        if (debug)
                            System.err.print("-> " + mir.getRecordName() + "/" + name + " (" +
                                             (i + 1) + ") : invalid date (" + dateFormat + ")");
                        return false;
                    }
                    else
                    {
                        if (out != null)
                            out.print(
                                    "-> " + mir.getRecordName() + "/" + name + " (" +
                                    (i + 1) + ") : invalid date (" + dateFormat + ")");
                    }
                }

                else if ("xs:dateTime".equals(dateFormat))
                {
                    for (int ii = 0; ii < xsDateTime.length; ii++)
                    {
                        if (validateDate(xsDateTime[ii], val))
                            continue fields;
                    }
                    if (!inactive)
                    {
                        if (debug)
                            System.err.print("-> " + mir.getRecordName() + "/" + name + " (" +
                                             (i + 1) + ") : invalid date (" + dateFormat + ")");
                        return false;
                    }
                    else
                    {
                        if (out != null)
                            out.print(
                                    "-> " + mir.getRecordName() + "/" + name + " (" +
                                    (i + 1) + ") : invalid date (" + dateFormat + ")");
                    }
                }

                else if ("xs:duration".equals(dateFormat))
                {
                    // Constructing a DurationFormat from the value is the test: if it throws, the
                    // value is rejected; otherwise continue moves on to the next field.
                    try
                    {
                        DurationFormat df = new DurationFormat(val);
                        continue;
                    }
                    catch (Exception e)
                    {}
                    if (!inactive)
                    {
                        if (debug)
                            System.err.print("-> " + mir.getRecordName() + "/" + name + " (" +
                                             (i + 1) + ") : invalid duration (" + dateFormat + ")");
                        return false;
                    }
                    else
                    {
                        if (out != null)
                            out.print(
                                    "-> " + mir.getRecordName() + "/" + name + " (" +
                                    (i + 1) + ") : invalid duration (" + dateFormat + ")");
                    }
                }

                else
                {   // pattern SimpleDateFormat
                    // A custom pattern is tried once and strictly. For example, with dd/MM/yyyy, a
                    // day 31 in month 02 is rejected rather than rolled over.
                    if (validateDate(dateFormat, val))
                        continue;
                    if (!inactive)
                    {
                        if (debug)
                            System.err.print("-> " + mir.getRecordName() + "/" + name + " (" +
                                             (i + 1) + ") : invalid date (" + dateFormat + ")");
                        return false;
                    }
                    else
                    {
                        if (out != null)
                            out.print(
                                    "-> " + mir.getRecordName() + "/" + name + " (" +
                                    (i + 1) + ") : invalid date (" + dateFormat + ")");
                    }
                }
            }
            catch (Exception e)
            {} // end date-format
        }
        // Reached when every field passed, or when inactive mode let failures through.
        return true;
    }


    /**
     * Parses val with a single pattern. A null or empty val counts as valid. Only a ParseException
     * means invalid, so an illegal pattern makes the constructor throw IllegalArgumentException
     * out to the caller.
     */
    private boolean validateDate(String dateFormat, String val)
    {
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
        // Non-lenient, so out-of-range parts such as month 13 fail instead of rolling into the
        // next year.
        sdf.setLenient(false);
        try
        {
            if (val != null && val.length() > 0)
                sdf.parse(val);
            return true;
        }
        catch (java.text.ParseException pe)
        {}
        return false;
    }


    /**
     * Validates a DOM record tree. Throws one ParseException at offset 0 that lists every distinct
     * recorded error, and returns normally when none was recorded. Each error path starts with the
     * record key and the record name followed by a colon.
     */
    public void validate(DomIndexedRecord record, Properties p)
            throws ParseException
    {
        DomMetaDataImpl md = (DomMetaDataImpl) record.getMetaData();
        // Metadata type 2 marks a fixed record, whose values are trimmed before checking. The flag
        // also applies to the nested records validated by the recursion.
        fixed = md.getType() == 2;
        // Clears errors left by an earlier call on this instance.
        errors = null;
        validate(record, p, md.getRecordKey() + "/" + record.getRecordName() + ":");
        String err = errorsToString();
        if (err != null)
            throw new ParseException(err, 0);
    }


    /**
     * Makes two passes over the elements. The first runs checkMandatory and groups consecutive
     * elements that share a name. The second counts occurrences against minOccurs and maxOccurs,
     * recurses into touched nested records and runs checkProperty. All findings go to errors
     * through recordError.
     */
    private void validate(DomIndexedRecord record, Properties p, String path)
    {
        String ret = null;
        String old = null;
        // l holds the checkMandatory results for the current run of same-named elements, where
        // null means the element passed; l2 holds the matching element indexes.
        ArrayList l = new ArrayList();
        ArrayList l2 = new ArrayList();
        // valide tous les champs en commençant par les champs obligatoires
        for (int i = 0; i < record.size(); i++ )
        { // debut des entrées
            DomElement o = (DomElement) record.get(i);
            java.util.Properties prop = o.getAttributes();
            if (prop == null)
                continue;
            String val = null;
            if (o instanceof DomIndexedRecord)
            {
                if (!((DomIndexedRecordImpl) o).isTouched())
                    continue; // record non assemble pas de validation
                // The nested record is assembled with its trim property forced to true. The
                // previous setting is then put back, or removed if there was none, so the metadata
                // is left as it was.
                String trim = ((DomIndexedRecord) o).getMetaData().getProperty("trim");
                ((DomIndexedRecord) o).getMetaData().putProperty("trim", "true");
                val = (String) ((DomIndexedRecord) o).assemble();
                if (trim == null)
                    ((DomIndexedRecord) o).getMetaData().removeProperty("trim");
                else
                    ((DomIndexedRecord) o).getMetaData().putProperty("trim", trim);
            }
            else if (o instanceof DomData)
            {
                val = (String) ((DomData) o).getValue();
            }
            else
                val = o.toString();
            String mess = path + "/" + record.getXml(i).getElementName() + "(" + (i + 1) +
                          ")";
            // Trimming means a fixed field of only spaces counts as empty for the required check.
            if (fixed && val != null)
                val = val.trim();

            ret = checkMandatory(prop, val, mess, inactive, out);
            // When the element name changes, the finished run is judged. It fails only if every
            // element in it failed the mandatory check, and then only the last message is
            // recorded. For example, results msg, null, msg pass because one entry is null.
            if (old != null && !record.getXml(i).getElementName().equals(old))
            {
                boolean found = false;
                String last = null;
                int lastField = 0;
                for (int ii = 0; ii < l.size(); ii++)
                {
                    if (l.get(ii) == null)
                    {
                        found = true;
                        break;
                    }
                    last = (String) l.get(ii);
                    lastField = ((Integer) l2.get(ii)).intValue();
                }
                if (!found)
                    recordError(last);
                // Starts the next run with the current element's result.
                l = new ArrayList();
                l.add(ret);
                l2.add(new Integer(i));
                old = record.getXml(i).getElementName();
            }
            else
            {
                l.add(ret);
                l2.add(new Integer(i));
                old = record.getXml(i).getElementName();
            }
        }
        // Judges the final run, which the loop leaves open.
        if (l.size() > 0)
        {
            boolean found = false;
            String last = null;
            int lastField = 0;
            for (int ii = 0; ii < l.size(); ii++)
            {
                if (l.get(ii) == null)
                {
                    found = true;
                    break;
                }
                last = (String) l.get(ii);
                lastField = ((Integer) l2.get(ii)).intValue();
            }
            if (!found)
                recordError(last);
        }
        // Occurrence state for the current run of same-named elements in the second pass.
        String lastNode = null;
        int maxOccurs = 0;
        int minOccurs = 0;
        int occursCounter = 0;

        // controle des autres champs
        for (int i = 0; i < record.size(); i++ )
        { // debut des entrées
            DomElementImpl o = (DomElementImpl) record.get(i);
            Properties prop = o.getAttributes();
            if (prop == null)
                continue; // pas d'indicateur
            String val = null;
            // On a name change, the finished run is checked against its limits before they are
            // replaced. A limit of 0 means none. The position reported is that of the element
            // after the run.
            if (!o.getElementName().equals(lastNode))
            {
                // For example, maxOccurs 2 with three consecutive elements of that name leaves
                // occursCounter at 3 and records an error.
                if (maxOccurs > 0 && occursCounter > maxOccurs)
                {
                    String mess = path + "/" + lastNode + "(" + (i + 1) + ")";
                    recordError(mess + " - maxOccurs exceeded (" + occursCounter + " > " +
                                maxOccurs + ")");
                }
                if (minOccurs > 0 && occursCounter < minOccurs)
                {
                    String mess = path + "/" + lastNode + "(" + (i + 1) + ")";
                    recordError(mess + " - minOccurs not reached (" + occursCounter + " < " +
                                minOccurs + ")");
                }
                lastNode = o.getElementName();
                maxOccurs = 0;
                minOccurs = 0;
                occursCounter = 1;
                // Limits come from the first element of a run. A non-numeric value makes parseInt
                // throw NumberFormatException out of the validation.
                String mo = o.getAttribute("maxOccurs");
                if (mo != null)
                    maxOccurs = Integer.parseInt(mo);
                mo = o.getAttribute("minOccurs");
                if (mo != null)
                    minOccurs = Integer.parseInt(mo);
            }
            else
            {
                // Repeats are counted only when a limit is set; otherwise the counter stays at 1.
                if (maxOccurs > 0 || minOccurs > 0)
                    occursCounter++;
            }
            if (o instanceof DomIndexedRecord)
            {
                DomIndexedRecordImpl dim = (DomIndexedRecordImpl) o;
                // An untouched nested record is empty; it is an error only when the run requires
                // at least one occurrence.
                if (!dim.isTouched())
                {
                    if (minOccurs > 0)
                    {
                        String mess = path + "/" + o.getElementName() + "(" + (i + 1) + ")";
                        recordError(mess + " - record empty, minOccurs =" + minOccurs);
                    }
                    continue; // record non assemble pas de validation
                }
                // The recursion appends the element name to the path and adds to the same errors
                // list. val stays null afterwards, and the checks in checkProperty skip a null
                // value.
                validate(dim, p, path + "/" + dim.getElementName());
            }
            else if (o instanceof DomData)
            {
                DomData dd = (DomData) o;
                val = (String) dd.getValue();
            }
            else
                val = o.toString();
            String mess = path + "/" + o.getElementName() + "(" + (i + 1) + ")";
            if (fixed && val != null)
                val = val.trim();

            // In inactive mode property checks are not run here at all.
            if (!inactive)
                if ((ret = checkProperty(prop, val, mess, inactive, out)) != null)
                {
                    if (debug)
                        System.err.println("ERROR " + ret);
                    recordError(ret);
                }
        }
        // Checks the last run, which no later name change closes. The position reported is the
        // record size.
        if (maxOccurs > 0 && occursCounter > maxOccurs)
        {
            String mess = path + "/" + lastNode + "(" + record.size() + ")";
            recordError(mess + " - maxOccurs exceeded (" + occursCounter + " > " +
                        maxOccurs + ")");
        }
        if (minOccurs > 0 && occursCounter < minOccurs)
        {
            String mess = path + "/" + lastNode + "(" + record.size() + ")";
            recordError(mess + " - minOccurs not reached (" + occursCounter + " < " +
                        minOccurs + ")");
        }
    }


    /**
     * Returns a message when field-required is exactly true and val is null or empty, unless in is
     * set, in which case the message goes to pw and null is returned. For example, a null val
     * gives mess followed by [null] - mandatory field.
     */
    public static String checkMandatory(Properties prop, String val,
                                        String mess, boolean in, PrintWriter pw)
    {
        if ("true".equals(prop.getProperty("field-required")))
        {
            if (val == null || val.length() == 0)
            {
                if (!in)
                    return mess + " [" + val + "] - mandatory field";
                else
                {
                    if (pw != null)
                        pw.println(mess + " [" + val + "] - mandatory field");
                }
            }
        }
        return null;
    }


    /**
     * Applies values, minlength, maxlength, range, dateformat, then pattern, and returns the first
     * failure message or null. With in set, failures from the first five checks are printed to pw
     * and checking continues. The pattern check returns its message whether or not in is set.
     */
    public static String checkProperty(Properties prop, String val, String mess,
                                       boolean in, PrintWriter pw)
    {
        String s;
        if ((s = prop.getProperty("field-values")) != null && s.length() > 0)
        {
            if (s != null && s.length() > 0)
                if (val != null && val.length() > 0)
                    if (!checkValues(val, s))
                    {
                        if (!in)
                            return mess + " - unauthorized value [" + val + "] : (" + s + ")";
                        else
                        {
                            if (pw != null)
                                pw.println(
                                        mess + " - unauthorized value [" + val + "] : (" + s + ")");
                        }
                    }
        }
        if ((s = prop.getProperty("field-minlength")) != null && s.length() > 0)
        {
            try
            {
                // A non-numeric length throws NumberFormatException, which the catch below
                // absorbs, so the check is skipped.
                int len = Integer.parseInt(s);
                if (len > 0 && val != null && val.length() < len)
                {
                    if (!in)
                        return mess + " - field value too short [" + val + "] (" +
                                val.length() +
                                " < " + len + ")";
                    else
                    {
                        if (pw != null)
                            pw.println(mess + " - field value too short [" + val + "] (" +
                                       val.length() +
                                       " < " + len + ")");
                    }
                }
            }
            catch (Exception e)
            {}
        }
        if ((s = prop.getProperty("field-maxlength")) != null && s.length() > 0)
        {
            try
            {
                int len = Integer.parseInt(s);
                if (len > 0 && val != null && val.length() > len)
                {
                    if (!in)
                        return mess + " - field overflow [" + val + "] (" + val.length() +
                                " > " +
                                len + ")";
                    else
                    {
                        if (pw != null)
                            pw.println(mess + " - field overflow [" + val + "] (" +
                                       val.length() +
                                       " > " + len + ")");
                    }
                }
            }
            catch (Exception e)
            {}
        }

        if ((s = prop.getProperty("field-range")) != null && s.length() > 0)
        {
            try
            {
                // A null or non-numeric value throws here and the range check is skipped. The
                // formula is read the same way as in the Record path.
                double value = Double.parseDouble(val);
                Double min = null;
                Double max = null;
                int pos;
                if ((pos = s.indexOf("<x")) != -1)
                    min = new Double(s.substring(0, pos));
                if ((pos = s.indexOf("x<")) != -1)
                    max = new Double(s.substring(pos + 2));

                boolean outOfRange = false;
                if (min != null && value < min)
                    outOfRange = true;
                else if (max != null && value > max)
                    outOfRange = true;
                if (outOfRange)
                {
                    // For example, range 0<x<1000 with value 1500 gives - out of range (0.0 < 1500
                    // < 1000.0).
                    StringBuffer sb = new StringBuffer(mess);
                    sb.append(" - out of range (");
                    if (min != null)
                        sb.append(min.doubleValue()).append(" < ");
                    sb.append(val);
                    if (max != null)
                        sb.append(" < ").append(max.doubleValue());
                    sb.append(")");
                    if (!in)
                        return sb.toString();
                    else
                    {
                        if (pw != null)
                            pw.println(sb.toString());
                    }
                }
            }
            catch (Exception e)
            {}
        }

        if ((s = prop.getProperty("field-dateformat")) != null && s.length() > 0)
        {
            try
            {
                // field-dateformat may hold several comma-separated patterns. The value passes if
                // any of them parses it, and a null or empty value counts as parsed by every
                // pattern.
                StringParser sp = new StringParser(s, ",");
                int ok = 0;
                while (sp.hasMoreTokens())
                {
                    String df = sp.nextToken();
                    df = StringUtility.unescapeXml(df);
                    // Each pattern is XML-unescaped first. An invalid pattern throws here, outside
                    // the inner try, which ends the whole date check through the outer catch
                    // without an error.
                    SimpleDateFormat sdf = new SimpleDateFormat(df);
                    sdf.setLenient(false);
                    try
                    {
                        if (val != null && val.length() > 0)
                            sdf.parse(val);
                        ok++ ;
                    }
                    catch (ParseException e)
                    {}
                }
                if (ok == 0)
                {
                    if (!in)
                        return mess +
                                " - illegal date format [" + val + "] : (" + s + ")";
                    else
                    {
                        if (pw != null)
                            pw.println(mess +
                                       " - illegal date format [" + val + "] : (" + s + ")");
                    }
                }
            }
            catch (Exception e)
            {}
        }

        if ((s = prop.getProperty("field-pattern")) != null && s.length() > 0)
        {
            try
            {
                // A null value is skipped. The pattern must match the whole value, as
                // String.matches requires.
                if (val == null || val.matches(s))
                    return null;
                // A mismatch is printed to pw when one is set and is always returned.
                StringBuilder sb = new StringBuilder(mess);
                sb.append(" -  regex pattern doesn't match ");
                sb.append("[").append(val).append("]");
                sb.append(" : (").append(s).append(")");
                if (pw != null)
                    pw.println(sb.toString());
                return sb.toString();
            }
            catch (PatternSyntaxException px)
            {
                // An invalid regex is reported as a field error rather than being ignored as
                // malformed values are in the other checks.
                if (pw != null)
                    pw.println(mess +
                               " - bad regex pattern [" + px.toString() + "] : (" + s + ")");
                return mess + " - bad regex pattern [" + px.toString() + "] : (" + s + ")";
            }
        }

        return null;
    }


    /**
     * Exact, case-sensitive comparison against each comma-separated token: B matches A,B,C but b
     * does not. val must not be null.
     */
    private static boolean checkValues(String val, String values)
    {
        StringParser sp = new StringParser(values, ",");
        while (sp.hasMoreTokens())
        {
            if (val.equals(sp.nextToken()))
                return true;
        }
        if (debug)
            System.err.println("checkValues(" + val + ") returns false");
        return false;
    }


    /**
     * Returns null when nothing was recorded. Otherwise returns a heading line followed by one
     * message per line, each ending with the platform line separator.
     */
    private String errorsToString()
    {
        if (errors == null)
            return null;
        String NL = System.getProperty("line.separator");
        StringBuilder sb = new StringBuilder();
        sb.append("Erreur(s) de validation :");
        sb.append(NL);
        Iterator<String> it = errors.iterator();
        while (it.hasNext())
        {
            sb.append(it.next());
            sb.append(NL);
        }
        return sb.toString();
    }


    /**
     * Creates the list on first use and drops exact duplicates, so a message repeated across
     * elements appears once. Insertion order is kept.
     */
    private void recordError(String msg)
    {
        if (errors == null)
            errors = new ArrayList<String>();
        if (!errors.contains(msg))
            errors.add(msg);
    }


}
