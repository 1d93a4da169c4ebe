package zenvizo.port.dmp.dmputil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Properties;

import zenvizo.convert.JavaXML;
import zenvizo.convert.XMLJava;
import zenvizo.record.DelegateRec;
import zenvizo.record.DomMetaDataImpl;
import zenvizo.record.XmlParser;
import zenvizo.record.cci.DomElement;
import zenvizo.record.cci.DomMappedRecord;
import zenvizo.util.FileContent;

/**
 * Represents a hospitalisation record (with ID or name and code, different dates and attached documents).
 * To be used for displaying, saving, generating and parsing XML data.
 */
public class HospiDmp {
	
	/**
     * Sorts by date in descending order (most recent first).
     */
    public static final int DATE_DESC   = 0;

    /**
     * Sorts by date in ascending order (oldest first).
     */
    public static final int DATE_ASC    = 1;

    /**
     * Sorts by status in descending order.
     */
    public static final int STATUS_DESC = 2;

    /**
     * Sorts by status in ascending order.
     */
    public static final int STATUS_ASC  = 3;

    /**
     * Sorts by internal document code in descending order.
     */
    public static final int CODE_DESC   = 4;

    /**
     * Sorts by internal document code in ascending order.
     */
    public static final int CODE_ASC    = 5;

    /**
     * Sorts by doctor name in descending order.
     */
    public static final int NOMDOC_DESC = 6;

    /**
     * Sorts by doctor name in ascending order.
     */
    public static final int NOMDOC_ASC  = 7;

    /**
     * Sorts by internal document label (title) in descending order.
     */
    public static final int TITRE_DESC = 8;

    /**
     * Sorts by internal document label (title) in ascending order.
     */
    public static final int TITRE_ASC  = 9;

    /**
     * User ID or login.
     */
    String user;
    /**
     * Hospitalisation ID.
     */
    int nhospi;
    /**
     * Date of entering the hospital.
     */
    String dateEntree;
    /**
     * Date of leaving the hospital.
     */
    String dateSortie;
    /**
     * Patient reference.
     */
    int npatient;
    /**
     * Type of hospitalisation.
     */
    int typeSejour;
    /**
     * Reference to a PMSI record.
     */
    int dossierPmsi;
    /**
     * Medical diagnostic code.
     */
    String codeDiagnostic;
    /**
     * Medical diagnostic.
     */
    String diagnostic;
    /**
     * Health care service code.
     */
    String codeService;
    /**
     * Patient's name and information.
     */
    PatientInfo patient;
    /**
     * Date of beginning.
     */
    String dateDebut;
    /**
     * Date of end.
     */
    String dateFin;
    
    /**
     * Array of attached documents.
     */
    DocumentDmp documents[];


    /**
     * Default constructor, with an empty patient.
     */
    public HospiDmp () {
    	patient = new PatientInfo();
	}

    /**
     * Creates the object by importing an XML string representation of it.
	 * @param file File to parse.
	 * @throws IOException
	 */
	public HospiDmp(File file) throws IOException {
		// parse file to import object's properties
        XMLJava x2j = new XMLJava();
        // Unlike the default constructor, no patient is created here; patient stays null unless
        // the XML supplies one.
        x2j.convert(FileContent.getContent(file), this);
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public int getNhospi() {
		return nhospi;
	}

	public void setNhospi(int nhospi) {
		this.nhospi = nhospi;
	}

	public int getNpatient() {
		return npatient;
	}

	public void setNpatient(int npatient) {
		this.npatient = npatient;
	}

	public int getTypeSejour() {
		return typeSejour;
	}

	public void setTypeSejour(int typeSejour) {
		this.typeSejour = typeSejour;
	}

	public String getDateEntree() {
		return dateEntree;
	}

	public void setDateEntree(String dateEntree) {
		this.dateEntree = dateEntree;
	}

	public String getDateSortie() {
		return dateSortie;
	}

	public void setDateSortie(String dateSortie) {
		this.dateSortie = dateSortie;
	}

	public String getCodeDiagnostic() {
		return codeDiagnostic;
	}

	public void setCodeDiagnostic(String codeDiagnostic) {
		this.codeDiagnostic = codeDiagnostic;
	}

	public String getDiagnostic() {
		return diagnostic;
	}

	public void setDiagnostic(String diagnostic) {
		this.diagnostic = diagnostic;
	}

	public int getDossierPmsi() {
		return dossierPmsi;
	}

	public void setDossierPmsi(int dossierPmsi) {
		this.dossierPmsi = dossierPmsi;
	}

	public String getCodeService() {
		return codeService;
	}

	public void setCodeService(String codeService) {
		this.codeService = codeService;
	}

	public PatientInfo getPatient() {
		return patient;
	}

	public void setPatient(PatientInfo patient) {
		this.patient = patient;
	}

	public String getDateDebut() {
		return dateDebut;
	}

	public void setDateDebut(String dateDebut) {
		this.dateDebut = dateDebut;
	}

	public String getDateFin() {
		return dateFin;
	}

	public void setDateFin(String dateFin) {
		this.dateFin = dateFin;
	}

	public DocumentDmp[] getDocuments() {
		return documents;
	}

	public void setDocuments(DocumentDmp[] documents) {
		this.documents = documents;
	}

	/**
	 * Grows the array by one on every call, copying all existing entries, so adding n documents
	 * costs O(n squared) copies; a null array becomes a one-element array.
	 */
	public void addDocument(DocumentDmp document) {
		int idx = 0;

		if (documents == null) {
			documents = new DocumentDmp[1];
		}
		else {
			DocumentDmp tmp[] = new DocumentDmp[documents.length + 1];
			System.arraycopy(documents, 0, tmp, 0, documents.length);
			idx = documents.length;
			documents = tmp;
		}

		documents[idx] = document;
	}

	/**
	 * Sorts the documents by a given criteria.
	 * @param how How to sort (one of the constants defined above).
	 */
	public void sort(int how) {
		// A null document array is left as is; an empty one sorts to nothing.
		if (documents != null)
			Arrays.sort(documents, new DocumentComparator(how));
	}
	
	/**
	 * Saves the HospiDmp to a local file as XML.
	 * @param dir The directory where to save the file.
	 * @throws IOException
	 */
	public void save (File dir) throws IOException {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		// The name combines the hospitalisation ID and a second-resolution timestamp, so two saves
		// of the same record within one second target the same file and the later one overwrites
		// it.
		File file = new File (dir, "hospi_" + nhospi + "_" + sdf.format(new Date()) + ".xml");
		FileOutputStream fos = new FileOutputStream (file);
		// getBytes() uses the platform default charset, so the bytes written depend on the running
		// JVM.
		fos.write(toString().getBytes());
		fos.flush();
		fos.close();
	}

	/**
	 * Saves selected documents to a local file (or one file per doc) as XML.
	 * @param dir The directory where to save the file.
	 * @param multiple Create multiple files, one per document.
	 * @throws IOException
	 */
	public void saveSelected (File dir, boolean multiple) throws IOException {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		// The copy carries every field but the documents, so only the selected ones are added to
		// it below.
		HospiDmp h = (HospiDmp)clone();
		
		if (documents != null) {
			for (int i = 0 ; i < documents.length ; i++) {
				if (documents[i].isSelected()) {
					// In multiple mode the copy is emptied before each selected document, so each
					// file holds exactly one document; otherwise documents accumulate into one
					// file.
					if (multiple)
						h.setDocuments(null);
					h.addDocument(documents[i]);
					if (multiple) {
						// The file index is the document's position in the full array plus one,
						// not its rank among selected documents, so numbering can have gaps.
						File file = new File (dir, "hospi_" + nhospi + "_" + (i+1) + "_" + sdf.format(new Date()) + ".xml");
						FileOutputStream fos = new FileOutputStream (file);
						fos.write(h.toString().getBytes());
						fos.flush();
						fos.close();
					}
				}
			}
		}
		
		// In single-file mode a file is written even when no document is selected or the array is
		// null; it then holds the hospitalisation fields without documents.
		if (!multiple) {
			File file = new File (dir, "hospi_" + nhospi + "_" + sdf.format(new Date()) + ".xml");
			FileOutputStream fos = new FileOutputStream (file);
			fos.write(h.toString().getBytes());
			fos.flush();
			fos.close();
		}
	}

	/**
	 * Converts the object to an XML string representation of it.
	 */
	public String toString() {
		return toString(false);
	}

	/**
	 * Converts the object to an XML string representation of it.
	 * @param full False (the default) to only return set properties, true to return all properties including not defined.
	 */
	public String toString(boolean full) {
        JavaXML j2x = new JavaXML();
        // Omits the XML header so the output can be embedded in other documents or reparsed as a
        // fragment, as main does.
        j2x.setFormat("class-comments=false");
        j2x.setFormat("allow-java-encodings=false");
        j2x.setFormat("indent=2");
        // Without this flag only set properties are written, so unset fields are absent rather
        // than empty.
        if (full)
        	j2x.setFormat("generate-all=true");
        j2x.setFormat("xml-header=false");
        return (String)j2x.convert(this);
	}
	
    /**
	 * <code>DocumentComparator</code> gives to <code>java.util.Arrays.sort</code> the comparison
	 * of 2 <code>DocumentDmp</code>.
	 */
	class DocumentComparator implements Comparator {
		int how;

		DocumentComparator (int how) {
			this.how = how;
		}

		public int compare (Object o1, Object o2) {
			DocumentDmp d1 = (DocumentDmp)o1;
			DocumentDmp d2 = (DocumentDmp)o2;

			switch (how) {
				case DATE_DESC :
					// Descending orders swap the arguments rather than negating the result. Dates
					// are compared as strings, so the order is chronological only if every date
					// uses a fixed-width, most-significant-first format.
					return compareTo (d2.getDate(), d1.getDate());
				case DATE_ASC :
					return compareTo (d1.getDate(), d2.getDate());
				case STATUS_DESC :
					return compareTo (d2.getJbStatus(), d1.getJbStatus());
				case STATUS_ASC :
					return compareTo (d1.getJbStatus(), d2.getJbStatus());
				case CODE_DESC :
					return compareTo (d2.getInternalCode(), d1.getInternalCode());
				case CODE_ASC :
					return compareTo (d1.getInternalCode(), d2.getInternalCode());
                case NOMDOC_DESC :
                    return compareTo (d2.getNomMedecin(), d1.getNomMedecin());
                case NOMDOC_ASC :
                    return compareTo (d1.getNomMedecin(), d2.getNomMedecin());
                case TITRE_DESC :
                    return compareTo (d2.getInternalTitle(), d1.getInternalTitle());
                case TITRE_ASC :
                    return compareTo (d1.getInternalTitle(), d2.getInternalTitle());
			}

			// An unknown sort code treats all documents as equal; Arrays.sort is stable for
			// objects, so the current order is kept.
			return 0;
		}

		/**
		 * Null sorts before any non-null string and two nulls compare equal, so documents missing
		 * the key group at the start in ascending order and at the end in descending order.
		 */
		private int compareTo (String s1, String s2) {
			if (s1 == null)
				return (s2 == null ? 0 : -1);
			if (s2 == null)
				return 1;
			return s1.compareTo(s2);
		}
	}

	/**
	 * With no arguments, prints a full template with one empty document. The first argument is a
	 * file to load, the second a sort code, and a third of any value parses the result back and
	 * prints selected fields.
	 */
	public static void main (String[] args) throws Exception {
		if (args.length > 0) {
			HospiDmp me = new HospiDmp(new File(args[0]));

			if (args.length > 1) {
				int how = Integer.parseInt(args[1]);
				me.sort(how);
			}

			if (args.length > 2) {
				DomMappedRecord hospi = DelegateRec.createMappedRecord();
		        XmlParser parser = new XmlParser();
				parser.parse(me.toString(), hospi, new Properties());
				hospi.setMetaData(new DomMetaDataImpl());
				String ipp = (String)hospi.getFirstValue("ipp");
				String insc = (String)hospi.getFirstValue("patient/insc");
				System.out.println ("ipp=" + ipp + " insc=" + insc);
				// Assumes the parsed record has a documents element; if the loaded file has none,
				// this cast or the loop below fails.
				DomElement[] elem = (DomElement[])hospi.get("documents");
				for (int i = 0 ; i < elem.length ; i++) {
					DomMappedRecord doc = (DomMappedRecord)elem[i];
					String typeDoc = (String)doc.getFirstValue("internal-code");
					System.out.println ("typeDoc=" + typeDoc);
				}
			}
			else {
				System.out.println(me.toString());
			}
		}
		else {
			HospiDmp me = new HospiDmp();
			me.addDocument(new DocumentDmp());
			System.out.println(me.toString(true));
		}
	}
	
	/**
	 * Returns a copy of the source HospiDmp object.<br>
	 * The patient is cloned; the documents are not copied.
	 * @return Returns a copy (without documents) of the HospiDmp object.
	 */
	public Object clone () {
		HospiDmp h = new HospiDmp();
		h.setUser(user);
		h.setNhospi(nhospi);
		h.setNpatient(npatient);
		h.setTypeSejour(typeSejour);
		h.setDateEntree(dateEntree);
		h.setDateSortie(dateSortie);
		h.setCodeDiagnostic(codeDiagnostic);
		h.setDiagnostic(diagnostic);
		h.setDossierPmsi(dossierPmsi);
		h.setCodeService(codeService);
		// A null patient stays null in the copy, whereas new HospiDmp() would otherwise leave it
		// an empty PatientInfo.
		if (patient != null)
			h.setPatient((PatientInfo)patient.clone());
		h.setDateDebut(dateDebut);
		h.setDateFin(dateFin);
		
		return h;
	}
}
