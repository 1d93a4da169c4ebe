/*
 * Handles a service request whose "action" selects a card read, a dummy success reply, or a
 * not-supported failure. A read runs an external reader program and strips any XML declaration
 * from its output. It then parses the XML into a DomMappedRecord. An "error" root is reported as a
 * FAILED response. Any other root stores the record in the shared Container and returns the data
 * either as Base64 XML or as JSON. Exceptions are logged and rethrown as HttpException.
 */
package zenvizo.clisante;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonObject;
import com.sun.net.httpserver.Headers;

import java.util.Properties;

import zenvizo.clisante.httpd.HttpException;
import zenvizo.clisante.httpd.ServiceHandler;
import zenvizo.record.DelegateRec;
import zenvizo.record.DomMetaDataImpl;
import zenvizo.record.XmlParser;
import zenvizo.record.cci.DomMappedRecord;
import zenvizo.tools.SimpleExecutor;
import zenvizo.util.Base64Coder;
import zenvizo.util.ClassVersion;
import zenvizo.util.StringUtility;

import org.json.JSONObject;
import org.json.XML;

@ClassVersion(date = "23/07/2021", reason = "action dummy")
public class ExecVitaleHandler extends ServiceHandler {

    public ExecVitaleHandler(Container container) {
        super(container);
    }

    @Override
    public void processService(String method, String[] tokens, Headers requestHeaders, JsonObject request, JsonObject response) throws HttpException {
        String vitaleData = null;

        try {
            // "action" defaults to "read" and "carte" to an empty string, so a request with
            // neither key still attempts a card read and passes "" as the program argument.
            String action = request.getString("action", "read");
            String carte = request.getString("carte", "");

            // equalsIgnoreCase lets "READ" or "Read" select this branch; the "dummy" test below
            // matches case-insensitively in the same way.
            if ("read".equalsIgnoreCase(action)) {
                try {
                    // trim removes leading whitespace so that the startsWith check below still
                    // sees a declaration that follows blank lines.
                    vitaleData = getVitaleUsingJbVitale (carte).trim();

                    // Everything up to and including "?>" is cut off, e.g. "<?xml
                    // version=\"1.0\"?><vitale>…" becomes "<vitale>…". The remaining text is what
                    // gets parsed, Base64-encoded in raw XML mode, or converted to JSON.
                    if (vitaleData.startsWith("<?xml")) {
                        int headerEnd = vitaleData.indexOf("?>");
                        if (headerEnd > 0) {
                            vitaleData = vitaleData.substring(headerEnd + 2);
                        }
                    }

                    DomMappedRecord vitaleRecord = DelegateRec.createMappedRecord();
                    XmlParser parser = new XmlParser();

                    parser.parse(vitaleData, vitaleRecord, new Properties());

                    // The metadata is attached after parsing, and its properties configure the
                    // output of assemble(), which is used only in the indented XML branch below.
                    vitaleRecord.setMetaData(new DomMetaDataImpl());
                    vitaleRecord.getMetaData().putProperty("generate-all", "false");
                    vitaleRecord.getMetaData().putProperty("condensed", "true");
                    vitaleRecord.getMetaData().putProperty("header", "false");
                    vitaleRecord.getMetaData().putProperty("indent", "true");
                    vitaleRecord.getMetaData().putProperty("tab", "4");


                    // The reader reports failures as XML whose root is named "error". The reply
                    // then carries its "message" and an Error value taken from codeErreur, or else
                    // from operation prefixed with "operation : ". When neither is present, no
                    // Error key is added.
                    if ("error".equals(vitaleRecord.getRecordName())) {
                        response.add("Status", "FAILED");
                        response.add("Message", (String) vitaleRecord.getFirstValue("message"));
                        if (vitaleRecord.getFirstValue("codeErreur") != null) {
                            response.add("Error", (String) vitaleRecord.getFirstValue("codeErreur"));
                        } else if (vitaleRecord.getFirstValue("operation") != null) {
                            response.add("Error", "operation : " + (String) vitaleRecord.getFirstValue("operation"));
                        }
                        response.add("Code", CODE_VITALE_ERROR);
                    } else {
                        // Only a successful read replaces the Container's vitale slot, so a failed
                        // read leaves the previous record in place.
                        getContainer().setVitaleContainer(vitaleRecord);
                        response.add("Status", "OK");

                        // format "xml" returns Base64 text, and any other or missing format gives
                        // JSON. indent "true" re-serialises the record with assemble(); otherwise
                        // the stripped program output is encoded unchanged.
                        if ("xml".equals(request.getString("format", null))) {
                            if ("true".equals(request.getString("indent", null))) {
                                // The assignment also replaces vitaleData with the assembled text,
                                // so a failure after this point logs that text instead of the
                                // program output.
                                response.add("vitaleData", Base64Coder.encode(vitaleData = (String) vitaleRecord.assemble()));
                            } else {
                                response.add("vitaleData", Base64Coder.encode(vitaleData));
                            }
                        } else {
                            // XML to JSON conversion
                            JSONObject returnJSON = XML.toJSONObject(vitaleData);
                            // The org.json result is serialised and re-parsed with minimal-json
                            // because the response is a minimal-json JsonObject.
                            JsonObject js = Json.parse(returnJSON.toString()).asObject();

                            response.add("vitaleData", js);
                        }
                    }
                } catch(Exception e) {
                    // vitaleData is still null when the reader call itself failed. Only failures
                    // after a successful read copy the text into a "vitale" object in the response
                    // before rethrowing.
                    log4j.error("error getVitale - vitaleData=\n" + vitaleData, e);
                    if (vitaleData != null) {
                        JsonObject jo = new JsonObject();
                        jo.add("vitaleData", vitaleData);
                        response.add("vitale", jo);
                    }
                    throw new HttpException(e);
                }
            } else if ("dummy".equalsIgnoreCase(action)) {
                response.add("Status", "OK");
                response.add("Message", "Opération OK");
                response.add("Code", CODE_SUCCESS);
                response.add("Operation", action);
            } else {
                response.add("Status", "FAILED");
                response.add("Message", "Opération non supportée");
                response.add("Code", CODE_OPERATION_NOT_SUPPORTED);
                response.add("Operation", action);
            }
        } catch(Exception e) {
            // Catches failures raised outside the inner try, such as reading the request keys,
            // along with whatever the inner catch rethrows.
            log4j.error("error exec-vitale context", e);
            throw new HttpException(e);
        }
    }

    /**
     * Runs the external reader with the card value as its only argument and returns its stdout
     * joined with newlines; "jbvitale.path" overrides the default under zenvizo.home.
     */
    public String getVitaleUsingJbVitale(String carte) throws Exception {
        String commandPath = StringUtility.parseSystemProperty("${zenvizo.home}${/}bin${/}jbvitale.exe");

        if (getConfig().getProperty("jbvitale.path") != null) {
            commandPath = getConfig().getProperty("jbvitale.path");
        }

        SimpleExecutor exec = new SimpleExecutor();

        exec.setSeparator("\n");
        exec.setRedirectErr(false);
        // Executor debugging is on only when log4j.verbose is exactly "true".
        exec.setDebug("true".equals(getConfig().getProperty("log4j.verbose")));
        exec.execute(new String[] { commandPath, carte });

        return exec.getOutput();
    }
}
