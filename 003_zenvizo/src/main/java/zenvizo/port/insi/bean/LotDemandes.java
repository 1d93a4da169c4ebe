package zenvizo.port.insi.bean;

import fr.ixneria.mra.communlot.ObjectFactory;

import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * <p>Classe Java pour LotDemandes complex type.
 * 
 * <p>Le fragment de schéma suivant indique le contenu attendu figurant dans cette classe.
 * 
 * <pre>
 * &lt;complexType name="LotDemandes">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="IdLot" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="HorodatageLotReq" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="TailleLot" type="{http://www.w3.org/2001/XMLSchema}positiveInteger" minOccurs="0"/>
 *         &lt;element name="HorodatageLotRep" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */

public class LotDemandes {

	/**
	 * The text pattern of SimpleDateFormat, which reads S as a millisecond count, so 45 ms becomes
	 * "0045". DateTimeFormatter reads S as a fraction of a second, so its pattern writes a "0"
	 * before the three digits of the milliseconds, giving the same "0045".
	 */
	private static final String TIMESTAMP_PATTERN = "dd/MM/yyyy HH:mm:ss.SSSS";
	private static final DateTimeFormatter TIMESTAMP_FORMATTER = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss.'0'SSS");

	protected String idLot;
	protected String horodatageRequete;
	protected BigInteger tailleLot;
	protected String horodatageReponse;


	/**
	 * Obtient la valeur de la propriété idLot.
	 * 
	 * @return
	 *     possible object is
	 *     {@link String }
	 *     
	 */
	public String getIdLot() {
		return idLot;
	}

	/**
	 * Définit la valeur de la propriété idLot.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link String }
	 *     
	 */
	public void setIdLot(String value) {
		this.idLot = value;
	}

	/**
	 * Obtient la valeur de la propriété horodatageLotReq.
	 * 
	 * @return
	 *     possible object is
	 *     {@link String }
	 *     
	 */
	public String getHorodatageRequete() {
		return horodatageRequete;
	}

	/**
	 * Définit la valeur de la propriété horodatageLotReq.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link String }
	 *     
	 */
	public void setHorodatageRequete(String value) {
		this.horodatageRequete = value;
	}
	/**
	 * Private overload used by fromAnsMra. It stores null when the conversion fails.
	 */
	private void setHorodatageRequete(XMLGregorianCalendar value) {
		this.setHorodatageRequete(fromXMLGregorianCalendar(value, TIMESTAMP_FORMATTER)); 
	}

	/**
	 * Obtient la valeur de la propriété tailleLot.
	 * 
	 * @return
	 *     possible object is
	 *     {@link BigInteger }
	 *     
	 */
	public BigInteger getTailleLot() {
		return tailleLot;
	}

	/**
	 * Définit la valeur de la propriété tailleLot.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link BigInteger }
	 *     
	 */
	public void setTailleLot(BigInteger value) {
		this.tailleLot = value;
	}

	/**
	 * Obtient la valeur de la propriété horodatageLotRep.
	 * 
	 * @return
	 *     possible object is
	 *     {@link String }
	 *     
	 */
	public String getHorodatageReponse() {
		return horodatageReponse;
	}

	/**
	 * Définit la valeur de la propriété horodatageLotRep.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link String }
	 *     
	 */
	public void setHorodatageReponse(String value) {
		this.horodatageReponse = value;
	}
	private void setHorodatageReponse(XMLGregorianCalendar value) {
		this.setHorodatageReponse(fromXMLGregorianCalendar(value, TIMESTAMP_FORMATTER)); 
	}

	/**
	 * A new SimpleDateFormat is built on each call, because the class is not thread-safe. It uses
	 * the default time zone.
	 */
	public static String fromDate(Date date){
		SimpleDateFormat format = new SimpleDateFormat(TIMESTAMP_PATTERN);    
		return format.format(date);
	}
	
	/**
	 * Returns null for null or unparsable text.
	 */
	public static Date toDate(String dateText) {
		try {
			SimpleDateFormat format = new SimpleDateFormat(TIMESTAMP_PATTERN);    
			return format.parse(dateText);
		}
		catch(Exception e){
			return null;
		}
	}
 	
	/**
	 * Any failure, including null or unparsable text, returns null.
	 */
	private static XMLGregorianCalendar toXMLGregorianCalendar(String dateText) {
		try {
			SimpleDateFormat format = new SimpleDateFormat(TIMESTAMP_PATTERN);    
			Date date = format.parse(dateText);
			
			GregorianCalendar cal = new GregorianCalendar();
			cal.setTime(date);
			
			return DatatypeFactory.newInstance().newXMLGregorianCalendar(cal);
		}
		catch(Exception e) {
			return null;
		}
	}

	
	private static String fromXMLGregorianCalendar(XMLGregorianCalendar xgc, 
			DateTimeFormatter formatter) {
		try {
			// The zone comes from the calendar's offset, or from the default zone when the offset
			// is undefined.
			ZonedDateTime zdt = xgc.toGregorianCalendar().toZonedDateTime();
			return formatter.format(zdt);
		}
		catch(Exception e) {
			return null;
		}
	}
	
	/**
	 * Conversion de response AnsMra en Bean 
	 * @param ansLot
	 * @return
	 */
	public static LotDemandes fromAnsMra(fr.ixneria.mra.communlot.LotDemandes ansLot) {
		if (ansLot == 	null) return null;
		LotDemandes jbLot= new LotDemandes();
		
		// The overload is chosen by the getter's type, so calendar values are turned into text
		// here.
		jbLot.setHorodatageReponse(ansLot.getHorodatageLotRep());
		jbLot.setHorodatageRequete(ansLot.getHorodatageLotReq());
		jbLot.setIdLot(ansLot.getIdLot());
		// NbDocReq maps to tailleLot in both directions.
		jbLot.setTailleLot(ansLot.getNbDocReq());
			
		return jbLot;
	}

	
	/**
	 * Bean to ansMra
	 * @param jbLot
	 * @return
	 */
	public static fr.ixneria.mra.communlot.LotDemandes toAnsMra(LotDemandes jbLot) {
		if (jbLot == 	null) return null;
		ObjectFactory fact = new ObjectFactory();
		fr.ixneria.mra.communlot.LotDemandes ansLot = fact.createLotDemandes();
		
		ansLot.setHorodatageLotRep(toXMLGregorianCalendar(jbLot.getHorodatageReponse()));
		ansLot.setHorodatageLotReq(toXMLGregorianCalendar(jbLot.getHorodatageRequete()));
		ansLot.setIdLot(jbLot.getIdLot());
		ansLot.setNbDocReq(jbLot.getTailleLot());
		
		return ansLot;
	}

}
