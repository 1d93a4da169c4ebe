/*
 * Holds up to three Retour results: general, existence test and alimentation. It renders them as
 * XML through JavaXML or as JSON through JsonUtil, and the Jackson annotation drops null members
 * from the JSON. clone(boolean) calls clone on each non-null Retour and, when asked, blanks the
 * payload content of the alimentation copy. main reads an XML file back into a RetourDmp with
 * XMLJava, prints the alimentation status, code and label, and Base64-decodes the payloads picked
 * by the -p option.
 */
package zenvizo.port.dmp.bean;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.PrintWriter;
import java.io.Serializable;

import zenvizo.convert.JavaXML;
import zenvizo.convert.XMLJava;
import zenvizo.util.Base64Coder;
import zenvizo.util.FileContent;
import zenvizo.util.JsonUtil;
import zenvizo.util.StringUtility;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class RetourDmp implements Serializable {

	Retour general;
	Retour testExistence;
	Retour alimentation;

	public Retour getGeneral() {
		return general;
	}

	public void setGeneral(Retour general) {
		this.general = general;
	}

	public Retour getTestExistence() {
		return testExistence;
	}



	public void setTestExistence(Retour testExistence) {
		this.testExistence = testExistence;
	}

	public Retour getAlimentation() {
		return alimentation;
	}

	public void setAlimentation(Retour alimentation) {
		this.alimentation = alimentation;
	}

	/**
	 * Passes null, so the branch below uses JavaXML's no-argument constructor and its default root
	 * name.
	 */
	public String toString() {
		return toString(null);
	}

	public String toString(String rootName) {
		JavaXML j2x;
		// A null or empty rootName falls back to the no-argument constructor; any other value
		// names the XML root element.
		if (!StringUtility.isEmpty(rootName))
			j2x = new JavaXML(rootName);
		else
			j2x = new JavaXML();
		j2x.setFormat("class-comments=false");
		j2x.setFormat("xml-header=false");
		j2x.setFormat("allow-unnormalize=true");
		j2x.setFormat("indent=4");
		return (String) j2x.convert(this);
	}

	

		/**
		 * With content true only the Retour clones are made. With false, the content of any
		 * present cda, xds, vihf and requete block in the new object's alimentation data is set to
		 * null, while general and testExistence keep theirs.
		 */
		public RetourDmp clone(boolean content) {
		RetourDmp r = new RetourDmp();
		if (getGeneral() != null)
			r.setGeneral((Retour) getGeneral().clone());
		if (getTestExistence() != null)
			r.setTestExistence((Retour) getTestExistence().clone());
		if (getAlimentation() != null) {
			r.setAlimentation((Retour) getAlimentation().clone());
			if (!content && r.getAlimentation().getDatas() != null) {
				if (r.getAlimentation().getDatas().getCda() != null)
					r.getAlimentation().getDatas().getCda().setContent(null);
				if (r.getAlimentation().getDatas().getXds() != null)
					r.getAlimentation().getDatas().getXds().setContent(null);
				if (r.getAlimentation().getDatas().getVihf() != null)
					r.getAlimentation().getDatas().getVihf().setContent(null);
				if (r.getAlimentation().getDatas().getRequete() != null)
					r.getAlimentation().getDatas().getRequete().setContent(
							null);
			}
		}
		return r;
	}

	public String toJson() {
		return JsonUtil.assemble(this, true);
	}

	/**
	 * A single argument is taken as the file name and param stays "none", so only the status lines
	 * print. Otherwise -f and -p pairs are scanned, and a flag in last position with no value is
	 * ignored. Example: "-f r.xml -p cda" prints Status, Code, Libelle, the xds ID when present,
	 * then the decoded CDA.
	 */
	public static void main(String[] args) throws Exception {
		String filename = null;
		String param = "none";

		if (args.length == 1)
			filename = args[0];
		else {
			for (int i = 0; i < args.length; i++) {
				if ("-f".equals(args[i]) && i < args.length - 1)
					filename = args[++i];
				else if ("-p".equals(args[i]) && i < args.length - 1)
					param = args[++i];
			}
		}
		// With no file name, prints the JSON of an empty RetourDmp.
		if (filename == null) {
			RetourDmp r = new RetourDmp();
			System.out.println(r.toJson());
			return;
		}

		PrintWriter out = new PrintWriter(System.out);
		XMLJava x2j = new XMLJava();
		RetourDmp r = (RetourDmp) x2j.convert(
				FileContent.getContentAsString(filename), new RetourDmp());
		
		// Needs the flag form (more than one argument); "all" or "err" prints the decoded general
		// requete content.
		if (r.getGeneral() != null
				&& r.getGeneral().getDatas() != null
				&& r.getGeneral().getDatas().getRequete() != null
				&& args.length > 1 && ("all".equals(param) || "err".equals(param))) {
			out.println("ERROR : ------------------------------------");
			out.println(Base64Coder.decode(r.getGeneral().getDatas().getRequete()
					.getContent()));
		}
		
		
		// "all" or "test" prints the decoded xds content of the existence test, again only in the
		// flag form.
		if (r.getTestExistence() != null
				&& r.getTestExistence().getDatas() != null
				&& r.getTestExistence().getDatas().getXds() != null
				&& args.length > 1  && ("all".equals(param) || "test".equals(param))) {
			out.println("REQUEST : ------------------------------------");
			out.println(Base64Coder.decode(r.getTestExistence().getDatas()
					.getXds().getContent()));
		}

		if (r.getAlimentation() != null) {
			out.println("Status=" + r.getAlimentation().getStatus());
			out.println("Code=" + r.getAlimentation().getCode());
			out.println("Libelle=" + r.getAlimentation().getLibelle());

			if (r.getAlimentation().getDatas() != null
					&& r.getAlimentation().getDatas().getXds() != null)
				out.println("ID=" + r.getAlimentation().getDatas().getXds().getId());

			// The same args.length check hides every decoded section when the file name was passed
			// alone; each section prints when param is "all" or its own name.
			if (r.getAlimentation().getDatas() != null && args.length > 1) {

				if (r.getAlimentation().getDatas().getVihf() != null
						&& ("all".equals(param) || "vihf".equals(param))) {
					out.println();
					out.println("==> VIHF : ------------------------------------");
					out.println(Base64Coder.decode(r.getAlimentation().getDatas()
							.getVihf().getContent()));
				}

				if (r.getAlimentation().getDatas().getXds() != null
						&& ("all".equals(param) || "xds".equals(param))) {
					out.println();
					out.println("==> RESPONSE : ------------------------------------");
					out.println(Base64Coder.decode(r.getAlimentation().getDatas()
							.getXds().getContent()));
				}

				if (r.getAlimentation().getDatas().getCda() != null
						&& ("all".equals(param) || "cda".equals(param))) {
					out.println();
					out.println("==> CDA : ------------------------------------");
					out.println(Base64Coder.decode(r.getAlimentation().getDatas()
							.getCda().getContent()));

				}
				if (r.getAlimentation().getDatas().getRequete() != null
						&& ("all".equals(param) || "request".equals(param))) {
					out.println();
					out.println("==> REQUEST : ------------------------------------");
					out.println(Base64Coder.decode(r.getAlimentation().getDatas()
							.getRequete().getContent()));

				}
			}
		}
		// The PrintWriter was built without autoflush, so without this call the buffered text
		// might never reach System.out.
		out.flush();

	}
}
