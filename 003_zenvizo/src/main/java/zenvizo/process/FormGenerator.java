/*
 * Writes JSF page sources for a BPM activity into <zenvizo.base>/apps/<domain
 * process>/bpm-work/<activity[_branch]>: an input form, execute.jsp or execute.jsp.gen, and a help
 * page, help.jsp.gen. The Map overload of generateForm finds the form's data URI under
 * "activity/branch", fetches that indexed record from a DataEngine looked up through JNDI, and
 * passes it to the record overload. The record overload writes one widget per record element. The
 * record's "table" attribute picks the layout: absent gives a two-column label/value grid bound to
 * contextBacker.workData; "horizontal" gives a dataTable with one column per element of the first
 * row; any other value wraps the grid in a one-column dataTable. main runs both generators on
 * testForm.xml.
 */
package zenvizo.process;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.Map;

import javax.naming.InitialContext;

import zenvizo.record.DelegateRec;
import zenvizo.record.DomIndexedRecordImpl;
import zenvizo.record.cci.DataEngine;
import zenvizo.record.cci.DomData;
import zenvizo.record.cci.DomElement;
import zenvizo.record.cci.DomIndexedRecord;
import zenvizo.server.system.bpm.backer.ActivityBacker;
import zenvizo.util.FileContent;

public class FormGenerator {

    public FormGenerator() {
    }
    
    /**
     * The map key is the activity, a '/', then the branch if there is one, so activity
     * "reception-validation" with a null branch looks up "reception-validation/". The key must be
     * present: a missing one leaves uri null, and the indexOf call below throws
     * NullPointerException.
     */
    public void generateForm(ActivityBacker ab, Map forms) throws Exception {
        StringBuilder sb = new StringBuilder(ab.getActivity());
        sb.append('/');
        if (ab.getBranch() != null) {
            sb.append(ab.getBranch());
        }
        String uri = (String)forms.get(sb.toString());
        //Acquérir l'enregistrement indexé qui contient les données
        InitialContext initialContext = new InitialContext();
        // The lookup runs on every call and needs a JNDI environment that binds this name; main
        // avoids it by calling the record overload directly.
        DataEngine dataEngine = (DataEngine)initialContext.lookup("java:comp/env/services/dataEngine");
        //Retirer le préfixe du schéma de l'URI
        if (uri.indexOf(":") != -1) {
            uri = uri.substring(7);
        }
        // Text after the first slash is passed as the first argument and text before it as the
        // second, so "store/form" calls getIndexedRecord("form", "store"). With no slash, slash is
        // -1 and substring(0, -1) throws StringIndexOutOfBoundsException.
        int slash = uri.indexOf("/");
        DomIndexedRecord ir = (DomIndexedRecord)dataEngine.getIndexedRecord(uri.substring(slash+1), uri.substring(0, slash));
        generateForm(ab, ir);
    }

    public void generateForm(ActivityBacker ab, DomIndexedRecord rec) throws Exception {
        // table is true for any value of the attribute, while horizontal needs exactly
        // "horizontal"; so "vertical" gives table without horizontal and takes the wrapped-grid
        // branch.
        boolean table = rec.getAttribute("table") != null;
        boolean horizontal = "horizontal".equals(rec.getAttribute("table"));
        //Préparer le fichier des formulaires JSF de BPM
        StringBuilder sb = new StringBuilder(System.getProperty("zenvizo.base"));
        sb.append(File.separatorChar).append("apps");
        sb.append(File.separatorChar);
        if (ab.getDomain() != null) {
            // Domain and process share one folder name joined by a space, such as "sales work2".
            sb.append(ab.getDomain()).append(' ');
        }
        sb.append(ab.getProcess());
        sb.append(File.separatorChar).append("bpm-work");
        sb.append(File.separatorChar).append(ab.getActivity());
        // An empty branch is treated like a null one here, so "a" with branch "" and "a" with no
        // branch both write to folder "a"; generateActHelpForm builds the same folder.
        if (ab.getBranch() != null && ab.getBranch().length() > 0) {
            sb.append('_').append(ab.getBranch());
        }
        // The boolean result of mkdirs is ignored; if the folder cannot be made, the FileWriter
        // below throws instead.
        new File(sb.toString()).mkdirs();
        //Générer le fichier
        sb.append(File.separatorChar).append("execute.jsp");
        // Only the two table layouts are written straight to execute.jsp; the plain grid goes to
        // execute.jsp.gen.
        if (! table) {
            sb.append(".gen");
        }
        System.err.println("FORM " + sb.toString());
        // FileWriter replaces any existing file. out is closed only at the end of the method, so
        // an exception raised while writing leaves it open with the file partly written.
        PrintWriter out = new PrintWriter(new FileWriter(sb.toString()));
        out.println("<%@ taglib prefix=\"f\" uri=\"http://java.sun.com/jsf/core\" %>");
        out.println("<%@ taglib prefix=\"h\" uri=\"http://java.sun.com/jsf/html\" %>");
        out.println("<%@ taglib prefix=\"t\" uri=\"http://myfaces.apache.org/tomahawk\" %>");
        out.println("<h:form id=\"formExecute\">");
        out.println("<h:panelGrid columns=\"1\" border=\"0\" cellpadding=\"0\" cellspacing=\"3\" headerClass=\"actListHeader\" width=\"100%\" rowClasses=\",centered\" >");
        out.println(" <f:facet name=\"header\">");
        out.println("  <h:outputFormat id=\"executeHeader\" value=\"#{messages.executeTitle}\">");
        // The activity name is copied into the attribute value as it is.
        out.println("   <f:param value=\"" + ab.getActivity() + "\" />");
        out.println("  </h:outputFormat>");
        out.println(" </f:facet>");
        if (table && horizontal) {
            out.println(" <h:dataTable var=\"row\" value=\"#{contextBacker.workData}\" border=\"0\" headerClass=\"actListHeader\" styleClass=\"actList\" cellspacing=\"3\" >");
            // The first row acts as the template: each of its elements becomes one column, and
            // column i binds row[i] of every row that contextBacker.workData yields. rec.get(0)
            // must be a DomIndexedRecord, or the cast throws ClassCastException.
            DomIndexedRecord row = (DomIndexedRecord)rec.get(0);
            int sz = row.size();
            for (int i=0; i < sz; i++) {
                out.println("  <h:column>");
                DomElement de = (DomElement)row.get(i);
                String name = de.getAttribute("name");
                // Without a "name" attribute, the header falls back to the element's own name.
                if (name == null) {
                    name = de.getElementName();
                }
                out.println("   <f:facet name=\"header\">");
                out.println("    <h:outputText value=\"" + name + "\" />");
                out.println("   </f:facet>");
                String type = de.getAttribute("type");
                boolean required = "true".equals(de.getAttribute("required"));
                boolean input = "true".equals(de.getAttribute("input"));
                // DomData elements become date, text input or read-only text widgets; every other
                // element is treated as a selection list and must carry one of the select types
                // handled below.
                if (de instanceof DomData) {
                    // "date" gives a date-only calendar and "date-time" gives type "both". The
                    // field is read-only unless input is "true", and "required" is honoured the
                    // same way.
                    if ("date".equals(type) || "date-time".equals(type)) {
                        out.println("   <t:inputDate value=\"#{row[" + i + "].value}\" styleClass=\"text-input\"");
                        out.print("   popupCalendar=\"true\"");
                        if ("date".equals(type)) {
                            out.print(" type=\"date\"");
                        } else {
                            out.print(" type=\"both\"");
                        }
                        if (! input) {
                            out.print(" readonly=\"true\"");
                        }
                        if (required) {
                            out.println(" required=\"true\" />");
                        } else {
                            out.println(" />");
                        }
                    } else if (input) {
                        // A required field gets " *" written just after the input tag.
                        out.print("   <h:inputText value=\"#{row[" + i + "].value}\"");
                        out.print(" size=\"45\" styleClass=\"text-input\" ");
                        if (required) {
                            out.print("required=\"true\" ");
                        }
                        out.print("/>");
                        if (required) {
                            out.print(" *");
                        }
                        out.println();
                    } else {
                        // Without input="true", a plain value is shown as read-only text.
                        out.println("   <h:outputText value=\"#{row[" + i + "].value}\" />");
                    }
                } else {
                    String tag = null;
                    String inputType = null;
                    // Single-choice tags bind stringValue and multi-choice tags bind manyValue;
                    // options always come from collectionValue. This layout has no listbox types,
                    // so "select-one-listbox" or "select-many-listbox" throws
                    // IllegalArgumentException here, though the grid layout accepts both.
                    if ("select-one-menu".equals(type)) {
                        tag = "selectOneMenu";
                        inputType = "#{row[" + i + "].stringValue}";
                    } else if ("select-many-checkbox".equals(type)) {
                        tag = "selectManyCheckbox";
                        inputType = "#{row[" + i + "].manyValue}";
                    } else if ("select-one-radio".equals(type)) {
                        tag = "selectOneRadio";
                        inputType = "#{row[" + i + "].stringValue}";
                    } else if ("select-many-menu".equals(type)) {
                        tag = "selectManyMenu";
                        inputType = "#{row[" + i + "].manyValue}";
                    } else {
                        throw new IllegalArgumentException(type);
                    }
                    out.print("   <h:" + tag + " value=\"" + inputType + "\"");
                    out.print(" styleClass=\"text-input\" ");
                    if (required) {
                        out.print("required=\"true\" ");
                    }
                    if (! input) {
                        out.print("readonly=\"true\" ");
                    }
                    out.println(">");
                    out.println("     <f:selectItems value=\"#{row[" + i + "].collectionValue}\" />");
                    out.println("   </h:" + tag + ">");
                }
                out.println("  </h:column>");
            }
            out.println(" </h:dataTable>");
        } else {
            // data is the EL base for every binding: contextBacker.workData in the plain grid, or
            // the dataTable variable "row" when wrapped.
            String data = "contextBacker.workData";
            if (table) {
                data = "row";
                out.println(" <h:dataTable var=\"row\" value=\"#{contextBacker.workData}\" border=\"0\" headerClass=\"actListHeader\" styleClass=\"actList\" cellspacing=\"3\" >");
                out.println("  <h:column>");
                // rec is replaced by its first row, so labels and bindings come from that row, and
                // the dataTable repeats the same grid once for each row of workData.
                rec = (DomIndexedRecord)rec.get(0);
            }
            out.println(" <h:panelGrid columns=\"2\" border=\"0\" styleClass=\"actList\" columnClasses=\"formLabel,formText\" cellpadding=\"3\" width=\"100%\" >");
            // index counts elements in iteration order and becomes the EL subscript, so the third
            // element of a plain grid binds #{contextBacker.workData[2].value}.
            int index = 0;
            Iterator it = rec.iterator();
            while (it.hasNext()) {
                DomElement de = (DomElement)it.next();
                boolean required = "true".equals(de.getAttribute("required"));
                boolean input = "true".equals(de.getAttribute("input"));
                String name = de.getAttribute("name");
                String type = de.getAttribute("type");
                if (name == null) {
                    name = de.getElementName();
                }
                // Each element fills two grid cells, its label and then its widget, so the column
                // count of 2 stays in step.
                out.println("  <h:outputText value=\"" + name + "\" />");
                if (de instanceof DomData) {
                    if ("date".equals(type) || "date-time".equals(type)) {
                        out.println("  <t:inputDate value=\"#{" + data + "[" + index + "].value}\" styleClass=\"text-input\"");
                        out.print("   popupCalendar=\"true\"");
                        if ("date".equals(type)) {
                            out.print(" type=\"date\"");
                        } else {
                            out.print(" type=\"both\"");
                        }
                        if (! input) {
                            out.print(" readonly=\"true\"");
                        }
                        if (required) {
                            out.println(" required=\"true\" />");
                        } else {
                            out.println(" />");
                        }
                    } else if (input) {
                        out.print("  <h:inputText value=\"#{" + data + "[" + index + "].value}\"");
                        out.print(" size=\"45\" styleClass=\"text-input\" ");
                        if (required) {
                            out.print("required=\"true\" ");
                        }
                        out.print("/>");
                        if (required) {
                            out.print(" *");
                        }
                        out.println();
                    } else {
                        out.println("  <h:outputText value=\"#{" + data + "[" + index + "].value}\" />");
                    }
                } else {
                    boolean list = false;
                    String tag = null;
                    String inputType = null;
                    if ("select-one-menu".equals(type)) {
                        tag = "selectOneMenu";
                        inputType = ".stringValue";
                    } else if ("select-many-checkbox".equals(type)) {
                        tag = "selectManyCheckbox";
                        inputType = ".manyValue";
                    } else if ("select-one-radio".equals(type)) {
                        tag = "selectOneRadio";
                        inputType = ".stringValue";
                    } else if ("select-one-listbox".equals(type)) {
                        tag = "selectOneListbox";
                        inputType = ".stringValue";
                        // Only the listbox types set list, which adds the size attribute below.
                        list = true;
                    } else if ("select-many-listbox".equals(type)) {
                        tag = "selectManyListbox";
                        inputType = ".manyValue";
                        list = true;
                    } else if ("select-many-menu".equals(type)) {
                        tag = "selectManyMenu";
                        inputType = ".manyValue";
                    } else {
                        throw new IllegalArgumentException(type);
                    }
                    out.print("  <h:" + tag + " value=\"#{" + data + "[" + index + "]" + inputType + "}\" ");
                    out.print("styleClass=\"text-input\" ");
                    if (required) {
                        out.print("required=\"true\" ");
                    }
                    if (! input) {
                        out.print("readonly=\"true\" ");
                    }
                    if (list) {
                        // The EL caps the visible height at five at render time: manySize 3 shows
                        // 3 rows, manySize 8 shows 5.
                        out.print("size=\"#{" + data + "[" + index + "].manySize>5?5:" + data + "[" + index + "].manySize}\" ");
                    }
                    out.println(">");
                    out.println("    <f:selectItems value=\"#{" + data + "[" + index + "].collectionValue}\" />");
                    out.println("  </h:" + tag + ">");
                }
                index++;
            }
            out.println(" </h:panelGrid>");
            if (table) {
                out.println("  </h:column>");
                out.println(" </h:dataTable>");
            }
        }
        // Every layout ends with the same submit button, which calls contextBacker.execute, and
        // then closes the outer grid and the form.
        out.println(" <h:commandButton id=\"doExecute\" value=\"#{messages.executeSubmit}\" action=\"#{contextBacker.execute}\" styleClass=\"submit\" />");
        out.println("</h:panelGrid>");
        out.println("</h:form>");
        out.close();
    }

    /**
     * Writes a help page that shows the process and activity descriptions, with close buttons that
     * run self.close(). The target folder is built just as in generateForm, and the file always
     * ends in ".gen".
     */
    public void generateActHelpForm(ActivityBacker ab) throws Exception {
        //Préparer le fichier des formulaires JSF de BPM
        StringBuilder sb = new StringBuilder(System.getProperty("zenvizo.base"));
        sb.append(File.separatorChar).append("apps");
        // As in generateForm, the domain is joined to the process name by a space, so the help
        // page is written to the same folder as the form.
        sb.append(File.separatorChar);
        if (ab.getDomain() != null) {
            sb.append(ab.getDomain()).append(' ');
        }
        sb.append(ab.getProcess());
        sb.append(File.separatorChar).append("bpm-work");
        sb.append(File.separatorChar).append(ab.getActivity());
        if (ab.getBranch() != null && ab.getBranch().length() > 0) {
            sb.append('_').append(ab.getBranch());
        }
        new File(sb.toString()).mkdirs();
        //Générer le fichier
        sb.append(File.separatorChar).append("help.jsp.gen");
        System.err.println("FORM " + sb.toString());
        PrintWriter out = new PrintWriter(new FileWriter(sb.toString()));
        out.println("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01Transitional//EN\">");
        out.println("<%@ taglib prefix=\"f\" uri=\"http://java.sun.com/jsf/core\" %>");
        out.println("<%@ taglib prefix=\"h\" uri=\"http://java.sun.com/jsf/html\" %>");
        out.println("<f:view>");
        out.println("<f:loadBundle basename=\"bpmResources\" var=\"messages\"/>");
		out.println(" <html>");
		out.println("  <head>");
        out.println("   <title>");
        out.println("    <h:outputFormat value=\"#{messages.helpActivity}\">");
        out.println("     <f:param value=\"" + ab.getActivity() + "\" />");
        out.println("    </h:outputFormat>");
        out.println("   </title>");
        out.println("   <link rel=\"stylesheet\" type=\"text/css\" href=\"css/stylesheet.css\" />");
		out.println("  </head>");
		out.println("  <body>");
        out.println("   <center>");
        // The form id is "help" followed by the activity name, for example
        // "helpreception-validation".
        out.println("   <h:form id=\"help" + ab.getActivity() + "\">");
        // The six rowClasses line up with the six children below: the title grid, the process
        // heading, the process text, the activity heading, the activity text and the close button.
        out.println("    <h:panelGrid columns=\"1\" border=\"0\" cellpadding=\"0\" cellspacing=\"10\" columnClasses=\"fill\" width=\"100%\" styleClass=\"border\" rowClasses=\",helpParagraph,helpText,helpParagraph,helpText,centered\" >");
        out.println("     <h:panelGrid columns=\"3\" border=\"0\" cellpadding=\"3\" cellspacing=\"0\" width=\"100%\" columnClasses=\"helpClose,helpTitle,helpClose\" >");
        out.println("       <h:graphicImage url=\"/images/zenvizo.gif\" alt=\"Zenvizo\" title=\"Zenvizo\" />");
        out.println("       <h:outputFormat value=\"#{messages.helpActivity}\">");
        out.println("        <f:param value=\"" + ab.getActivity() + "\" />");
        out.println("       </h:outputFormat>");
        out.println("       <h:commandButton image=\"/images/cross.png\" title=\"#{messages.helpClose}\" onclick=\"self.close()\"/>");
        out.println("     </h:panelGrid>");
        out.println("     <h:outputFormat value=\"#{messages.helpProcessDescr}\">");
        out.println("      <f:param value=\"" + ab.getProcess() + "\" />");
        out.println("     </h:outputFormat>");
        // Both descriptions are copied into the attribute values as they are.
        out.println("     <h:outputText value=\"" + ab.getProcessDescription() + "\" />");
        out.println("     <h:outputFormat value=\"#{messages.helpActivityDescr}\">");
        out.println("      <f:param value=\"" + ab.getActivity() + "\" />");
        out.println("     </h:outputFormat>");
        out.println("     <h:outputText value=\"" + ab.getDescription() + "\" />");
        out.println("     <h:commandButton value=\"#{messages.helpClose}\" styleClass=\"submit\" title=\"#{messages.helpClose}\" onclick=\"self.close()\"/> ");
        out.println("    </h:panelGrid>");
        out.println("   </h:form>");
        out.println("   </center>");
        out.println("  </body>");
		out.println(" </html>");
		out.println("</f:view>");
        out.close();
    }
    
    public static void main(String[] args) throws Exception {
        //Tester la génération d'un formulaire JSF
        FormGenerator fg = new FormGenerator();
        ActivityBacker ab = new ActivityBacker();
        ab.setProcess("work2");
        ab.setProcessDescription("Ceci est le process work2");
        ab.setActivity("reception-validation");
        ab.setDescription("Ceci est une activite de reception-validation");
        //Construire un enregistrement
        DomIndexedRecordImpl rec = (DomIndexedRecordImpl)DelegateRec.createIndexedRecord();
        // testForm.xml is read through FileContent; the parsed elements then drive the generated
        // widgets.
        rec.parse(FileContent.getContent("testForm.xml"));
        // zenvizo.base is set before generating, since both methods build their output path from
        // it.
        System.setProperty("zenvizo.base", "bpm");
        // The record overload is called directly, so no JNDI lookup is needed; since zenvizo.base
        // is "bpm", output lands under bpm/apps relative to the working directory.
        fg.generateForm(ab, rec);
        fg.generateActHelpForm(ab);
    }
}
