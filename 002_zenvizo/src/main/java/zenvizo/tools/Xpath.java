package zenvizo.tools;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.Driver;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import zenvizo.convert.XMLJava;
import zenvizo.record.DataEngineStandalone;
import zenvizo.record.cci.DomMappedRecord;
import zenvizo.record.cci.DomRecord;
import zenvizo.server.deploy.runtime.JdbcResource;
import zenvizo.sql.StandaloneContext;
import zenvizo.util.FileContent;

/**
 * Désassemble un fichier XML en identifiant les chemins xpath
 * menant à l'element recherché.
 *
 */
public class Xpath {
	
	DataEngineStandalone dataEngine;
	InitialContext context ;
	String currentFile			="";
	String recordName			="";
	String recordKey			="";
	String element				="";
	String xpath				="";
	String allPath				="";
	String tab 					="";
	boolean debug 				= false;
	ArrayList xpath_list;
	
	/**
	 * Constructeur
	 */
	public Xpath() {
		super();
		xpath_list = new ArrayList();
		
	}
	
	/**
	 * Contructeur avec option de debug
	 * @param dm
	 * @param record
	 * @param key
	 * @param elt
	 * @param b
	 */
	public Xpath(DomRecord dm, String record,String key, String elt,boolean b) {
		super();
		try {
			xpath_list = new ArrayList();
			this.recordName = record;
			this.recordKey = key;	
			this.element=elt;
			debug=b;
			context = new InitialContext();
			dataEngine =
				(DataEngineStandalone) context.lookup("java:comp/env/services/dataEngine");
	

		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Point d'entrée quand utilisé en ligne de commande.
	 * @param args
	 */
	public static final void main(String[] args) throws Exception{
		Xpath x=new Xpath();
		x.getOpts(args);
		// The constructor used here does no JNDI lookup, so unless -d supplied an engine a default
		// standalone one is created.
		if(x.dataEngine==null){
			x.dataEngine = new DataEngineStandalone();
		}
		
		System.out.println(x.getXpath());
	}
	
	/**
	 * 
	 * analyse d'options
	 * @param args
	 */
	public void getOpts(String[] args){
		for(int i=0; i<args.length; i++){	
			if(args[i].equals("-f")||args[i].equals("-file")||args[i].equals("--file")){
				// An option given as the last argument with no value is silently ignored.
				if(i<args.length-1){
					setFile(args[++i]);
				}
			}else if(args[i].equals("-r")||args[i].equals("-record")||args[i].equals("--record")){
				if(i<args.length-1){
					setRecord(args[++i]);
				}
			}else if(args[i].equals("-k")||args[i].equals("-key")||args[i].equals("--key")){
				if(i<args.length-1){
					setKey(args[++i]);
				}
			}else if(args[i].equals("-e")||args[i].equals("-element")||args[i].equals("--element")){
				if(i<args.length-1){
					setElement(args[++i]);
				}
			}else if(args[i].equals("-d")||args[i].equals("-dataengine")||args[i].equals("--dataengine")){
				if(i<args.length-1){
					try {
						dataEngine = new DataEngineStandalone(createConnection(args[++i]),true);
					} catch (Exception e) {
						e.printStackTrace();
					}		
				}
			}else if(args[i].equals("-v")||args[i].equals("-verbose")||args[i].equals("--verbose")){
				debug=true;
			}
		
		}
	}
	
	/**
	 * recuperation du document xml
	 * @param path
	 */
	private void setFile(String path){
		try {
			
			FileInputStream f = new FileInputStream(new File(path));
			
			String tmp = "";
			int len ;
			byte[] buff = new byte[1];
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// Reads one byte at a time into a buffer, then decodes the whole content at once with
			// the platform charset so multi-byte characters stay intact.
			while ((len = f.read(buff)) > 0) {
				
				bytes.write(buff, 0, len);
			}
			
			f.close();
			tmp = new String(bytes.toByteArray());
			this.currentFile = tmp;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Affecte le nom de la Record e utiliser
	 * @param name
	 */
	private void setRecord(String name){
		this.recordName = name;
	}
	
	/**
	 * Affecte la clef de la Record e utiliser
	 * @param key
	 */
	private void setKey(String key){
		this.recordKey = key;
	}
	/**
	 * Affecte l'element xml e chercher
	 * @param elt
	 */
	private void setElement(String elt){
		this.element = elt;
	}
	
	/**
	 * Methode d'appel principale de parcours d'arborscence xml et de recherche dans celle-ci
	 */
	private List getXpath(){
		DomMappedRecord mr;
		// An empty key falls back to "xml" and an empty record name becomes null before the record
		// is looked up.
		if("".equals(recordKey))
			recordKey="xml";
		if("".equals(recordName))
			recordName=null;
		try {
			if(debug){
				System.out.println("recordKey : "+recordKey);
				System.out.println("recordName : "+recordName);
				System.out.println("currentFile : "+currentFile);
				System.out.println("element \u00e0 chercher : "+element);
			}
			mr = (DomMappedRecord) dataEngine.getDomMappedRecord(recordName,recordKey);
			// Without -f the record is walked as returned by the data engine, unparsed.
			if (!"".equals(currentFile)){
				mr.parse(currentFile);
			}
			tryIterate(mr);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// On any failure the stack trace is printed and whatever was collected so far, possibly an
		// empty list, is returned.
		return xpath_list;
	}
	
	//Parcours recursif des element du document xml
	private void tryIterate(DomMappedRecord dom) {
		
		Object o=null;
		if (debug){
			System.out.println(tab+"----->");
			System.out.println(tab+"sub mr size" + dom.size());
		}
		
		Set s = dom.keySet();
		Iterator it = s.iterator();
		while(it.hasNext()){
			
			/*	Parcour des clefs de l'element 
			 *  ex : 
			<person>
				<nom>xxx</nom>
			</person>
			
			le premier parcour trouva person et le deuxieme nom
			ensuite comparaison avec le parametre element, s'il s'agit du meme, 
			concatenation de la chaine de caractere, ajout dans la liste des xpath, et fin du parcours
			*/
			o=it.next();
			if(debug)
				System.out.println(tab+"current xpath : "+xpath+"/"+o);
			// A key equal to the searched element ends the walk at this level instead of
			// descending into it.
			if(!element.equals((String) o)){
				// Descent happens only when the first value under the key is a nested record of
				// that exact class name; text values and other types end the branch.
				if (dom.getFirst(o)!=null&&"zenvizo.record.DomMappedRecordImpl".equals(dom.getFirst(o).getClass().getName())){
					// The key is appended before recursing and removed after, so xpath always
					// holds the path of the record currently being walked.
					xpath+="/"+o;
					tryIterate((DomMappedRecord)dom.getFirst(o));
					if(!"".equals(xpath))
						xpath=xpath.substring(0,xpath.lastIndexOf('/'));
				}else{
					if(debug)
						System.out.println(tab+"no sub element found");
					
				}
		
			}else{				
				xpath+="/"+o;
				// The leading slash is stripped for the stored path, so nesting person/nom yields
				// "person/nom"; after recording, xpath drops its last segment so the caller's own
				// trim restores the parent prefix.
				allPath+=xpath.substring(1,xpath.length())+"\n";
				xpath_list.add(xpath.substring(1,xpath.length()));
				xpath=xpath.substring(0,xpath.lastIndexOf('/'));
				// Only the first match per level is recorded; remaining sibling keys of this
				// element are not visited.
				break;
			}
			
		}
	
	}
	
	/**
	 * Creation connexion jdbc
	 * @param conf
	 * @return connection
	 * @throws Exception
	 */
	public static Connection createConnection(String conf)
	throws Exception{
		
		byte[] xml = FileContent.getContent(conf);
		XMLJava conv = new XMLJava();
		conv.setFormat("package.1=zenvizo.server.deploy.runtime");
		JdbcResource	res 	= (JdbcResource) conv.convert(xml);
		Properties		prop	= new Properties();
		Object			drv		= StandaloneContext.prepareEnv(res,(String) null,prop);
		
		// A DataSource answer is used directly; otherwise the result is taken as a Driver and the
		// "driver-url" entry is removed from the properties so it is not passed along as a
		// connection property.
		if (drv instanceof DataSource)
			return ((DataSource) drv).getConnection();
			
		Driver	driver		= (Driver) drv;
		String	driverUrl	= (String) prop.remove("driver-url");
		return driver.connect(driverUrl,prop);
	}
	
}
