/*
 * Renders an HL7 result message held in a DOM-mapped record as an A4 PDF report, and can attach
 * that PDF back to an output message as an extra OBX segment. transform reads the message time
 * from MSH and writes an optional title and a patient line. It then adds free-text OBX values as
 * paragraphs and numeric OBX values as a four-column table. Settings arrive through configure or
 * the setters before transform runs, and setDataEngine must be called before a PDF is attached.
 * Table labels can be replaced by entries from a resource bundle that is loaded lazily, once, and
 * then cached in fields.
 */
package zenvizo.transform;

import com.lowagie.text.Cell;
import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.HeaderFooter;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Table;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Color;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.naming.InitialContext;

import zenvizo.process.BlobContainer;
import zenvizo.process.BlobMessage;
import zenvizo.process.ProcessMessage;
import zenvizo.process.ProcessRuntime;
import zenvizo.record.DomMappedRecordImpl;
import zenvizo.record.cci.DataEngine;
import zenvizo.record.cci.DomData;
import zenvizo.record.cci.DomElement;
import zenvizo.record.cci.DomMappedRecord;
import zenvizo.server.deploy.ConfigProperty;
import zenvizo.ui.util.ResourceLoader;
import zenvizo.util.Base64Coder;
import zenvizo.util.PatientBean;
import zenvizo.util.StringUtility;

public class Oru2Pdf implements Transformer {

	/**
	 * Supplies the OBX template used by addPdf, so it must be set whenever include or inline is
	 * true.
	 */
	DataEngine dataEngine;
	/**
	 * When true, transform appends an OBX that refers to the PDF by file name; inline takes
	 * priority over this.
	 */
	boolean include;
	/**
	 * When true, the PDF is Base64-embedded in the appended OBX and the file is deleted
	 * afterwards.
	 */
	boolean inline;
	/**
	 * The %f token is replaced by hl7FileName in addPdf; an unknown file name gives an empty
	 * replacement.
	 */
	String observationIdentifierText = "Document généré à partir du fichier %f";
	boolean identity;
	boolean location;
	String fontFamily = FontFactory.HELVETICA;
	int fontSize = 9;
	int titleSize = 12;
	int headerSize = 12;
	String resource;
	private ResourceLoader resourceLoader;
	/**
	 * The four widths are relative column weights passed to Table.setWidths; the defaults add up
	 * to 100.
	 */
	int dataWidth = 50;
	int valueWidth = 15;
	int unitWidth = 20;
	int rangeWidth = 15;
	boolean debug;
	/**
	 * Key for the OBX template; when empty, addPdf fills it with processName + ".HL7_SEG" and
	 * keeps that value for later calls.
	 */
	String addObxKey;
	/**
	 * Prefix for debug output, extended with the process name when the runtime lookup succeeds.
	 */
	private String prompt = "ORU2PDF";
	private String processName;
	private String hl7FileName;

	@Override
	public Object transform(Object input, Object output) {

		try {
			// Failure here is ignored on purpose: it only affects the debug prefix and
			// processName, and the defaults stay in place.
			InitialContext ctx = new InitialContext();
			ProcessRuntime pr =
					(ProcessRuntime) ctx.lookup("java:comp/env/services/processRuntime");
			processName = pr.getProcessName();
			prompt = "ORU2PDF" + "-" + processName;
		} catch (Exception e) {
		}

		FileOutputStream fos = null;
		try {
			// Expected layout: in[0] the HL7 record, in[1] the output path or a BlobContainer,
			// in[2] an optional source file name, in[3] an optional title.
			Object[] in = (Object[]) input;

			if (debug) {
				if (in == null) {
					System.err.println(prompt + ": input is null");
				} else {
					for (int i = 0; i < in.length; i++) {
						System.err.println(prompt + ": input[" + i + "] is "
								+ (in[i] == null ? "null" : in[i].getClass().getName()));
					}
				}
				System.err.println(prompt + ": output is "
						+ (output == null ? "null" : output.getClass().getName()));
			}

			DomMappedRecordImpl record = (DomMappedRecordImpl) in[0];

			String outFile = null;
			BlobMessage blobMessage = null;
			// A String path may contain system-property placeholders, which parseSystemProperty
			// resolves; any other in[1] type leaves outFile null, and new File then throws, which
			// is rethrown as a RuntimeException.
			if (in[1] instanceof String) {
				outFile = StringUtility.parseSystemProperty((String) in[1]);
			} else if (in[1] instanceof BlobContainer) {
				((BlobContainer) in[1]).fromStorage();
				// The container is tied to the current process before its message is fetched by
				// name; the BlobMessage is kept so its file path can be updated after the PDF is
				// written.
				InitialContext ctx = new InitialContext();
				ProcessRuntime runtime =
						(ProcessRuntime) ctx.lookup("java:comp/env/services/processRuntime");
				((BlobContainer) in[1]).setProcessName(runtime.getProcessName());
				((BlobContainer) in[1]).setProcessId(runtime.getProcessId());
				ProcessMessage pm = runtime.getMessage(((BlobContainer) in[1]).getName());
				blobMessage = (BlobMessage) pm.getContent();

				outFile = ((BlobContainer) in[1]).getAbsoluteFile();
			}
			File f = new File(outFile);
			File parent = f.getParentFile();
			// Missing parent directories are created so that FileOutputStream does not fail on a
			// new path.
			if (parent != null && !parent.exists()) {
				parent.mkdirs();
			}
			fos = new FileOutputStream(f);

			Font font = FontFactory.getFont(fontFamily, fontSize, Font.NORMAL);
			Document document = new Document(PageSize.A4, 40, 40, 40, 40);
			// The writer must be bound to the stream before open, otherwise nothing is written to
			// fos.
			PdfWriter.getInstance(document, fos);
			document.open();
			Font little = FontFactory.getFont(fontFamily, 8);
			Phrase ph = new Phrase("page ", little);
			// The true flag makes HeaderFooter append the page number after "page ".
			HeaderFooter footer = new HeaderFooter(ph, true);
			footer.setAlignment(Element.ALIGN_CENTER);
			document.setFooter(footer);
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

			// Assumes the message has at least one MSH; its HL7 time, in the pattern
			// yyyyMMddHHmmss, is reformatted to day/month/year with time for use in the title.
			DomMappedRecord msh = (DomMappedRecord) ((DomElement[]) record.get("//MSH"))[0];
			String msgTime = (String) msh.getFirstValue("DateTimeOfMessage/Time");
			SimpleDateFormat hl7Time = new SimpleDateFormat("yyyyMMddHHmmss");
			String date = sdf.format(hl7Time.parse(msgTime));

			// in[2] is either the file name itself or a record whose fileName field holds it; the
			// name is kept in a field for addPdf.
			if (in.length > 2 && in[2] != null) {
				if (in[2] instanceof String) {
					hl7FileName = (String) in[2];
				} else if (in[2] instanceof DomMappedRecordImpl) {
					DomMappedRecordImpl prop = (DomMappedRecordImpl) in[2];
					hl7FileName = (String) prop.getFirstValue("fileName");
				}
			}

			// A title of "-" suppresses the heading; every %d in it becomes the formatted message
			// date.
			if (in.length > 3 && in[3] != null && in[3] instanceof String
					&& !("-".equals(in[3]))) {
				String title = (String) in[3];
				title = title.replaceAll("%d", date);
				Font ft = FontFactory.getFont(fontFamily, titleSize, Font.BOLD);
				Paragraph p = new Paragraph(title, ft);
				document.add(p);
				document.add(new Paragraph(" ", font));
			}

			// Builds one line: location as "uf / room / bed", with empty room or bed skipped, then
			// " - ", then "ipp / nda - first name last name - sex - birth date".
			if (identity || location) {
				PatientBean pb = new PatientBean();
				pb.setFromHl7(record, false, false);
				StringBuilder sb = new StringBuilder();

				if (location && !(StringUtility.isEmpty(pb.getUf()))) {
					sb.append(pb.getUf());

					if (!(StringUtility.isEmpty(pb.getRoom()))) {
						sb.append(" / ").append(pb.getRoom());
					}
					if (!(StringUtility.isEmpty(pb.getBed()))) {
						sb.append(" / ").append(pb.getBed());
					}
				}
				if (identity) {
					// A sex code of "M" is printed as "H"; other codes are printed unchanged.
					if ("M".equals(pb.getSexe())) {
						pb.setSexe("H");
					}
					if (sb.length() > 0) {
						sb.append(" - ");
					}
					sb.append(pb.getIpp());
					if (!(StringUtility.isEmpty(pb.getNda()))) {
						sb.append(" / ").append(pb.getNda());
					}
					sb.append(" - ");
					sb.append(pb.getPrenom()).append(" ").append(pb.getNomUsuel())
							.append(" - ").append(pb.getSexe());
					sb.append(" - ").append(pb.getDateNaissance("dd/MM/yyyy"));
				}
				Paragraph p = new Paragraph(sb.toString(), font);
				document.add(p);
				document.add(new Paragraph(" ", font));
			}

			// First pass: each TX observation becomes its own paragraph, placed before the table,
			// and a blank line follows only if at least one was written.
			DomElement[] obxs = (DomElement[]) record.get("//OBX");
			boolean addTx = false;
			for (int i = 0; obxs != null && i < obxs.length; i++) {
				if (obxs[i] instanceof DomMappedRecord) {
					DomMappedRecord obx = (DomMappedRecord) obxs[i];

					String type = (String) obx.getFirstValue("SetIdObx2");
					if ("TX".equals(type)) {
						String value;
						// ObservationValue may be a simple string or a composite whose first
						// component is field1; both OBX loops read it the same way.
						if (obx.getFirstValue("ObservationValue") instanceof String) {
							value = (String) obx.getFirstValue("ObservationValue");
						} else {
							value = (String) obx.getFirstValue("ObservationValue/field1");
						}
						Paragraph p = new Paragraph(value, font);
						document.add(p);
						addTx = true;
					}
				}
			}
			if (addTx) {
				document.add(new Paragraph(" ", font));
			}

			Table table = new Table(4);
			table.setWidths(new int[] {dataWidth, valueWidth, unitWidth, rangeWidth});
			Font fontHeader = FontFactory.getFont(fontFamily, headerSize, Font.BOLD);
			table.setBorderWidth(1);
			table.setBorderColor(Color.BLACK);
			table.setPadding(5);
			table.setSpacing(0);
			// Header texts are looked up in the resource bundle under an ASCII, lower-cased key;
			// when no entry exists, the text itself is shown.
			Cell cell = new Cell(new Chunk(getResourceString("Données"), fontHeader));
			cell.setHeader(true);
			table.addCell(cell);
			cell = new Cell(new Chunk(getResourceString("Valeur"), fontHeader));
			cell.setHeader(true);
			table.addCell(cell);
			cell = new Cell(new Chunk(getResourceString("Unité"), fontHeader));
			cell.setHeader(true);
			table.addCell(cell);
			cell = new Cell(new Chunk(getResourceString("Plage"), fontHeader));
			cell.setHeader(true);
			table.addCell(cell);
			// Marks the first four cells as the header row, which iText repeats when the table
			// spans several pages.
			table.endHeaders();
			int numOrdre = 0;
			for (int i = 0; obxs != null && i < obxs.length; i++) {
				if (obxs[i] instanceof DomMappedRecord) {
					DomMappedRecord obx = (DomMappedRecord) obxs[i];
					// numOrdre tracks the last SetIdObx1 that parses as an integer; a missing or
					// non-numeric id keeps the previous number.
					try {
						String order = (String) obx.getFirstValue("SetIdObx1");
						numOrdre = Integer.parseInt(order.trim());
					} catch (Exception e) {
					} // ignore: keep the previous order number

					String type = (String) obx.getFirstValue("SetIdObx2");
					// Second pass: only NM observations become table rows, and other types only
					// feed numOrdre.
					if ("NM".equals(type)) {
						String id = (String) obx
								.getFirstValue("ObservationIdentifier/Identifier");
						// Leading zeros are stripped before the resource lookup, so "0042" is
						// looked up as "42"; an id of all zeros becomes empty.
						while (id.startsWith("0")) {
							id = id.substring(1);
						}
						String label = (String) obx.getFirstValue("ObservationIdentifier/Text");
						// A non-empty bundle entry for the id overrides the label sent in the
						// message.
						String rsc = getLabelFromResource(id);
						if (!StringUtility.isEmpty(rsc)) {
							label = rsc;
						}
						String value;
						if (obx.getFirstValue("ObservationValue") instanceof String) {
							value = (String) obx.getFirstValue("ObservationValue");
						} else {
							value = (String) obx.getFirstValue("ObservationValue/field1");
						}
						String unit = (String) obx.getFirstValue("Units/Identifier");
						if (unit == null) {
							unit = "";
						}
						String refRange = (String) obx.getFirstValue("ReferencesRange");
						if (refRange == null) {
							refRange = "";
						}

						cell = new Cell(new Chunk(label, font));
						table.addCell(cell);
						cell = new Cell(new Chunk(value, font));
						table.addCell(cell);
						cell = new Cell(new Chunk(unit, font));
						table.addCell(cell);
						cell = new Cell(new Chunk(refRange, font));
						table.addCell(cell);
					}
				}
			}
			// The appended OBX takes the next set id: with set ids 1, 2 and 3 in the message,
			// numOrdre ends at 3 and the PDF segment gets 4.
			numOrdre++;
			document.add(table);

			// The document must be closed before addPdf reads the file, so the PDF is complete on
			// disk.
			document.close();

			if (debug) {
				System.err.println(prompt + ": PDF generated in " + f.getAbsolutePath());
			}

			if (include || inline) {
				addPdf(numOrdre, f, (DomMappedRecordImpl) output);
			}
			// Inline content has already been copied into the OBX as Base64, so the file is
			// removed; otherwise a blob output records the file path and commits it.
			if (inline) {
				boolean b = f.delete();
				if (debug) {
					System.err.println(prompt + ": inline-PDF file " + f.getName() + " "
							+ (b ? "deleted" : "can't be deleted"));
				}
			} else if (blobMessage != null) {
				blobMessage.setFilePath(f.getAbsolutePath());
				blobMessage.commit(false);
				if (debug) {
					System.err.println(prompt + ": blob message " + ((BlobContainer) in[1]).getName()
							+ " content updated");
				}
			}

			return output;
		} catch (Exception e) {
			if (debug) {
				e.printStackTrace();
			}
			// Every failure, including parse and cast errors, is wrapped unchecked; the stack
			// trace is printed only in debug mode.
			throw new RuntimeException(e);
		} finally {
			// Flush and close are done in separate try blocks so that a failed flush still lets
			// the stream close.
			try {
				if (fos != null) {
					fos.flush();
				}
			} catch (Exception ex) {
			}
			try {
				if (fos != null) {
					fos.close();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Fills an OBX template from dataEngine and appends it to the output record under "OBX". Value
	 * type is "ED" for embedded data or "RP" for a reference. The coding system is "L", and the
	 * identifier text comes from observationIdentifierText.
	 */
	private void addPdf(int numOrdre, File f, DomMappedRecordImpl record) throws IOException {
		if (StringUtility.isEmpty(addObxKey)) {
			addObxKey = processName + ".HL7_SEG";
		}
		DomMappedRecordImpl obx = (DomMappedRecordImpl) dataEngine.getMappedRecord("OBX",
				addObxKey);

		DomElement[] e = (DomElement[]) obx.get("SetIdObx1");
		DomData dd = (DomData) e[0];
		dd.setValue("" + numOrdre);
		e = (DomElement[]) obx.get("SetIdObx2");
		dd = (DomData) e[0];
		dd.setValue(inline ? "ED" : "RP");
		e = (DomElement[]) obx.get("ObservationIdentifier");
		DomMappedRecordImpl r = (DomMappedRecordImpl) e[0];
		e = (DomElement[]) r.get("Text");
		dd = (DomData) e[0];
		if (hl7FileName == null) {
			hl7FileName = "";
		}
		String value = observationIdentifierText.replace("%f", hl7FileName);
		dd.setValue(value);

		e = (DomElement[]) r.get("NameOfCodingSystem");
		dd = (DomData) e[0];
		dd.setValue("L");

		String base64 = null;
		if (inline) {
			base64 = Base64Coder.encode(f, 0, null);
		}

		e = (DomElement[]) obx.get("ObservationValue");
		// A simple ObservationValue gets one caret-separated string: "name^^^PDF" for a reference,
		// or "PDF^PDF^^Base64^" followed by the data when inline.
		if (e[0] instanceof DomData) { // simple value
			if (!inline) { // external file reference
				dd = (DomData) e[0];
				dd.setValue(f.getName() + "^^^PDF");
			} else {
				dd = (DomData) e[0];
				dd.setValue("PDF^PDF^^Base64^" + base64);
			}
		} else { // composite type message
			if (!inline) {
				r = (DomMappedRecordImpl) e[0];
				e = (DomElement[]) r.get("field1");
				dd = (DomData) e[0];
				dd.setValue(f.getName());
				e = (DomElement[]) r.get("mime");
				dd = (DomData) e[0];
				dd.setValue("PDF");
			} else {
				r = (DomMappedRecordImpl) e[0];
				e = (DomElement[]) r.get("field1");
				dd = (DomData) e[0];
				dd.setValue("PDF");
				e = (DomElement[]) r.get("mime");
				dd = (DomData) e[0];
				dd.setValue("PDF");
				e = (DomElement[]) r.get("Base");
				dd = (DomData) e[0];
				dd.setValue("Base64");
				e = (DomElement[]) r.get("Value");
				dd = (DomData) e[0];
				dd.setValue(base64);
			}
		}

		record.add("OBX", obx);

	}

	/**
	 * Ensures the bundle is loaded at most once: after the first attempt, successful or not, no
	 * new load is tried, and a failed load means all lookups return null.
	 */
	private boolean triedLoadResOnce = false;

	/**
	 * Converts the header text to a lookup key and falls back to the text itself when the lookup
	 * yields null.
	 */
	private String getResourceString(String nm) {
		String v = getLabelFromResource(StringUtility.toAscii(nm).toLowerCase());
		return v != null ? v : nm;
	}

	/**
	 * Returns null when no resource is configured or no bundle could be loaded. A "file:" resource
	 * loads the bundle from the file's parent directory, using the file name as base name, and any
	 * other value is loaded from the classpath.
	 */
	private String getLabelFromResource(String nm) {
		if (StringUtility.isEmpty(resource)) {
			return null;
		}
		try {
			if (resourceLoader == null && !triedLoadResOnce) {
				if (resource.startsWith("file:")) {
					File file = new File(
							StringUtility.parseSystemProperty(resource.substring(5)));
					if (file.getParentFile() != null && file.getParentFile().exists()) {
						URLClassLoader ucl = new URLClassLoader(
								new URL[] {file.getParentFile().toURI().toURL()});
						resourceLoader = new ResourceLoader(ResourceBundle
								.getBundle(file.getName(), Locale.getDefault(), ucl));
					}
				} else {
					resourceLoader = new ResourceLoader(
							ResourceBundle.getBundle(resource, Locale.getDefault()), null);
				}
			}
			triedLoadResOnce = true; // to avoid too many repeated calls
			if (resourceLoader == null) {
				return null;
			}

			String v = resourceLoader.getResourceString(nm);
			// Every lookup and its result is printed to standard error, whatever the debug
			// setting.
			System.err.println("rsc=" + nm + " : " + v);
			return v;
		} catch (Exception e) {
			System.err.println("rsc=" + nm + " : " + e.toString());
			e.printStackTrace();
			triedLoadResOnce = true; // prevent more calls
			return null;
		}
	}

	@Override
	public void configure(TransformerDefinition tdef) {
		Object conf = tdef.getConfiguration();
		if (conf instanceof String) {
			String s = (String) conf;
			if (s != null) {
				int pos = s.indexOf(':');
				if (pos != -1) {
					String key = s.substring(0, pos);
					String value = s.substring(pos + 1);
					try {
						if ("resource".equals(key)) {
							setResource(value);
						} else if ("include".equals(key)) {
							setInclude("true".equals(value));
						} else if ("inline".equals(key)) {
							setInline("true".equals(value));
						} else if ("identity".equals(key)) {
							setIdentity("true".equals(value));
						} else if ("location".equals(key)) {
							setLocation("true".equals(value));
						}
					} catch (Exception e) {
					}
				}
			}
		} else if (conf instanceof ConfigProperty[]) {
			try {
				ConfigProperty.configure(this, (ConfigProperty[]) conf, true);
			} catch (Exception e) {
			}
		}
	}

	@Override
	public void setDataEngine(DataEngine de) {
		dataEngine = de;
	}

	public String getAddObxKey() {
		return addObxKey;
	}

	public void setAddObxKey(String addObxKey) {
		this.addObxKey = addObxKey;
	}

	public boolean isDebug() {
		return debug;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	public String getResource() {
		return resource;
	}

	public void setResource(String resource) {
		this.resource = resource;
	}

	public boolean isInclude() {
		return include;
	}

	public void setInclude(boolean include) {
		this.include = include;
	}

	public boolean isInline() {
		return inline;
	}

	public void setInline(boolean inline) {
		this.inline = inline;
	}

	public String getObservationIdentifierText() {
		return observationIdentifierText;
	}

	public void setObservationIdentifierText(String s) {
		this.observationIdentifierText = s;
	}

	public boolean isIdentity() {
		return identity;
	}

	public void setIdentity(boolean identity) {
		this.identity = identity;
	}

	public boolean isLocation() {
		return location;
	}

	public void setLocation(boolean location) {
		this.location = location;
	}

	public String getFontFamily() {
		return fontFamily;
	}

	public void setFontFamily(String fontFamily) {
		this.fontFamily = fontFamily;
	}

	public int getFontSize() {
		return fontSize;
	}

	public void setFontSize(int fontSize) {
		this.fontSize = fontSize;
	}

	public int getHeaderSize() {
		return headerSize;
	}

	public void setHeaderSize(int headerSize) {
		this.headerSize = headerSize;
	}

	public int getTitleSize() {
		return titleSize;
	}

	public void setTitleSize(int titleSize) {
		this.titleSize = titleSize;
	}

	public int getDataWidth() {
		return dataWidth;
	}

	public void setDataWidth(int dataWidth) {
		this.dataWidth = dataWidth;
	}

	public int getValueWidth() {
		return valueWidth;
	}

	public void setValueWidth(int valueWidth) {
		this.valueWidth = valueWidth;
	}

	public int getUnitWidth() {
		return unitWidth;
	}

	public void setUnitWidth(int unitWidth) {
		this.unitWidth = unitWidth;
	}

	public int getRangeWidth() {
		return rangeWidth;
	}

	public void setRangeWidth(int rangeWidth) {
		this.rangeWidth = rangeWidth;
	}

}
