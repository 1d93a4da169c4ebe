/*
 * Models one hospital stay, with its patient and an array of DocumentDmp, and moves it to and from
 * XML. The File constructor fills the fields through XMLJava, and toString renders them with
 * JavaXML. sort reorders the documents in place with DocumentComparator. save and saveSelected
 * write the XML to timestamped files; saveSelected works on a clone that starts without documents
 * and receives only the selected ones.
 */
package zenvizo.impl.dmputil;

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
import zenvizo.port.dmp.dmputil.PatientInfo;
import zenvizo.record.DelegateRec;
import zenvizo.record.DomMetaDataImpl;
import zenvizo.record.XmlParser;
import zenvizo.record.cci.DomElement;
import zenvizo.record.cci.DomMappedRecord;
import zenvizo.util.FileContent;

/**
 * One hospital stay with its patient and documents, read from and written to XML by the zenvizo
 * converters.
 */
public class HospiDmp {

	/**
	 * Sort keys for sort(how): each even value orders a field descending and the next odd value
	 * orders it ascending, and any other value leaves the order as it is.
	 */
	public final static int DATE_DESC = 0;
	public final static int DATE_ASC = 1;
	public final static int STATUS_DESC = 2;
	public final static int STATUS_ASC = 3;
	public final static int CODE_DESC = 4;
	public final static int CODE_ASC = 5;
	public final static int NOMDOC_DESC = 6;
	public final static int NOMDOC_ASC = 7;
	public final static int TITRE_DESC = 8;
	public final static int TITRE_ASC = 9;

	String user;
	int nhospi;
	String dateEntree;
	String dateSortie;
	int npatient;
	int typeSejour;
	int dossierPmsi;
	String codeDiagnostic;
	String diagnostic;
	String codeService;
	PatientInfo patient;
	String dateDebut;
	String dateFin;
    DocumentDmp[] documents;
    boolean bypassCheckIdentity;

    /**
     * Only this constructor creates a PatientInfo, and clone starts from it, so a clone always has
     * a patient object even when its source had none.
     */
    public HospiDmp() {
		patient = new PatientInfo();    	
    }

    /**
     * Here the patient field is whatever XMLJava sets from the file, and it stays null if the
     * converter sets none.
     */
    public HospiDmp(File file) throws IOException {
		XMLJava x2j = new XMLJava();
		x2j.convert(FileContent.getContent(file),this);    	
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
	public void setNhospi(int hospi) {
		this.nhospi = hospi;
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
    public boolean isBypassCheckIdentity() {
		return bypassCheckIdentity;
	}
	public void setBypassCheckIdentity(boolean b) {
		bypassCheckIdentity = b;
	}
    public DocumentDmp[] getDocuments() {
		return documents;
	}
	public void setDocuments(DocumentDmp[] documents) {
		this.documents = documents;
	}
	/**
	 * Grows the array by exactly one slot per call and copies all the old entries each time; a
	 * null array becomes a one-element array.
	 */
	public void addDocument(DocumentDmp document) {
		int idx=0;
		if (documents == null) {
			documents = new DocumentDmp[1];
		} else {
			DocumentDmp[] tmp = new DocumentDmp[documents.length+1];
			System.arraycopy(documents,0,tmp,0,documents.length);
			idx = documents.length;
			documents = tmp;
		}
		documents[idx] = document;
	}

	class DocumentComparator implements Comparator {

		int how;
		DocumentComparator(int how) {
			this.how = how;
		}

		public int compare(Object o1, Object o2) {
			DocumentDmp d1 = (DocumentDmp)o1;
			DocumentDmp d2 = (DocumentDmp)o2;
			switch (how) {
				case DATE_DESC: return compareTo(d2.getDate(),d1.getDate());
				case DATE_ASC: return compareTo(d1.getDate(),d2.getDate());
				case STATUS_DESC: return compareTo(d2.getJbStatus(),d1.getJbStatus());
				case STATUS_ASC: return compareTo(d1.getJbStatus(),d2.getJbStatus());
				case CODE_DESC: return compareTo(d2.getInternalCode(),d1.getInternalCode());
				case CODE_ASC: return compareTo(d1.getInternalCode(),d2.getInternalCode());
				case NOMDOC_DESC: return compareTo(d2.getNomMedecin(),d1.getNomMedecin());
				case NOMDOC_ASC: return compareTo(d1.getNomMedecin(),d2.getNomMedecin());
				case TITRE_DESC: return compareTo(d2.getInternalTitle(),d1.getInternalTitle());
				case TITRE_ASC: return compareTo(d1.getInternalTitle(),d2.getInternalTitle());
				// An unknown key makes all documents compare equal; Arrays.sort on objects is
				// stable, so the existing order is kept.
				default : return 0;
			}
		}

		/**
		 * String order that accepts null: null sorts before any string and two nulls are equal.
		 * For example, (null, "A") gives -1 and ("A", null) gives 1; otherwise the order is
		 * case-sensitive lexical order.
		 */
		private int compareTo(String s1, String s2) {
			if (s1 == null) {
				return (s2 == null) ? 0 : -1;
			} else {
				return (s2 == null) ? 1 : s1.compareTo(s2);				
			}
		}
	}

	public void sort(int how) {
		// A null document array is left alone, so sorting a stay with no documents does nothing.
		if (documents != null) {
			Arrays.sort(documents,new DocumentComparator(how));
		}
	}

	public void save(File dir) throws IOException {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		// The name has second precision, so two saves of the same stay within one second write the
		// same file, and the later save replaces the earlier one.
		File file = new File(dir,"hospi_"+nhospi+"_"+sdf.format(new Date())+".xml");
		FileOutputStream fos = new FileOutputStream(file);
		fos.write(toString().getBytes());
		fos.flush();
		fos.close();
	}

	/** enregistre une copie ne contenant que les documents selectionnes (un fichier par document si multiple) */
	public void saveSelected(File dir, boolean multiple) throws IOException {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		File file;
		FileOutputStream fos;
		// The clone copies the stay and the patient but not the documents, so h starts with none
		// and only selected documents are added to it.
		HospiDmp h = (HospiDmp)clone();
		if (documents != null) {
			for (int i=0;i<documents.length;i++) {
				if (documents[i].isSelected()) {
					// In multiple mode the clone is emptied before each add, so every file holds
					// exactly one document. The file is named by the document's 1-based position
					// in the current, possibly sorted, array: the third entry of stay 12 gives
					// hospi_12_3_ followed by the timestamp.
					if (multiple)
						h.setDocuments(null);
					h.addDocument(documents[i]);
					if (multiple) { 
						file = new File(dir,"hospi_"+nhospi+"_"+(i+1)+"_"+sdf.format(new Date())+".xml");
						fos = new FileOutputStream(file);
						fos.write(h.toString().getBytes());
						fos.flush();
						fos.close();
					}
				}
			}
		}
		// In single mode one file holds all the selected documents; the file is still written when
		// none are selected, and then it has no documents.
		if (!multiple) { 
			file = new File(dir,"hospi_"+nhospi+"_"+sdf.format(new Date())+".xml");
			fos = new FileOutputStream(file);
			fos.write(h.toString().getBytes());
			fos.flush();
			fos.close();
		}
	}

	public String toString() {
		return toString(false);
	}

	/**
	 * full adds the generate-all=true option before conversion; the other options are the same in
	 * both forms.
	 */
	public String toString(boolean full) {
		JavaXML j2x = new JavaXML();
		j2x.setFormat("class-comments=false");
		j2x.setFormat("allow-java-encodings=false");
		j2x.setFormat("indent=2");
		if (full)
			j2x.setFormat("generate-all=true");
		j2x.setFormat("xml-header=false");
		return (String)j2x.convert(this);
	}
	
	// test
	public static void main(String[] args) throws Exception {
		// With no arguments it prints the full XML of an empty stay holding one blank document;
		// with a file it prints that stay, sorted first when a second argument gives a sort key.
		if (args.length>0) {
			HospiDmp me = new HospiDmp(new File(args[0]));
			if (args.length>1) {
				int how = Integer.parseInt(args[1]);
				me.sort(how);
			}
			// A third argument of any value makes it reparse the stay's own XML into a DOM record
			// and print the ipp, patient/insc and each document's internal-code value, in place of
			// the XML.
			if (args.length>2) {
				DomMappedRecord hospi = DelegateRec.createMappedRecord();
		        XmlParser parser = new XmlParser();
		        parser.parse(me.toString(), hospi, new Properties());
		        hospi.setMetaData(new DomMetaDataImpl());
		        
				String ipp = (String)hospi.getFirstValue("ipp");
				String insc = (String)hospi.getFirstValue("patient/insc");
				System.out.println("ipp="+ipp+" insc="+insc);
				DomElement[] elem = (DomElement[])hospi.get("documents");
				for (int i=0;i<elem.length;i++) {
					DomMappedRecord doc = (DomMappedRecord)elem[i];
					String typeDoc = (String)doc.getFirstValue("internal-code");
					System.out.println("typeDoc="+typeDoc);
				}
			} else {
				System.out.println(me.toString());
			}
		} else {
			HospiDmp me = new HospiDmp();

			me.addDocument(new DocumentDmp());
			System.out.println(me.toString(true));
		}
	}
	
    /**
     * Documents are not copied, so the result's array stays null; the patient is copied through
     * its own clone when present.
     */
    public Object clone()
    {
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
    	if (patient != null)
    		h.setPatient((PatientInfo)patient.clone());
        h.setDateDebut(dateDebut);
        h.setDateFin(dateFin);
        h.setBypassCheckIdentity(isBypassCheckIdentity());
        return h;
    }

}
