package zenvizo.convert;

import java.text.ParseException;
import java.util.MissingResourceException;
import java.util.Properties;

import javax.resource.cci.Record;

import zenvizo.connector.cci.MessageRecordBuilder;
import zenvizo.connector.cci.MsgField;
import zenvizo.connector.cci.MsgIndexedRecord;
import zenvizo.connector.cci.MsgMappedRecord;
import zenvizo.connector.cci.MsgMetaData;
import zenvizo.util.StringUtility;

/**
 * Extract a received fixed lenth flow message
 */
public class FixedLengthExtractor extends AbstractExtractor {
	
	/**
	 * Constructor for FixedLengthExtractor.
	 */
	public FixedLengthExtractor() {
		super();
	}
	
	/**
	 * @see zenvizo.convert.Extractor#extract(java.lang.Object, javax.resource.cci.Record, java.util.Properties)
	 */
	public boolean extract(Object data, Record record, Properties prop) throws MissingResourceException, ParseException {

		boolean extracted = false;
		
		// WARNING mir is the top recordformat
		MsgIndexedRecord mir;
		
		// Attention la recordFormat du MappedRecord contient les definition 
		// alors que la recordFormat de IndexedRecord est vide
		if (record instanceof MsgMappedRecord) {
			mir = ((MsgMappedRecord)record).getIndexedRecord();
		} else {
			mir = (MsgIndexedRecord)record;
		}
		
		MsgMetaData mmd = mir.getMetaData();
		// p[0] is the running read position and p[1] the next field's position, or -1 for the last
		// field.
		int[] p = new int[2];
		p[0] = (mmd.getPosition()>=0)?mmd.getPosition():0;
		p[1] = mmd.getLength();
		
		boolean trim = true;
		if (prop != null && "false".equals(prop.getProperty("trim"))) trim = false;
		
		// Calcul de la position des elements
		for (int i=0; i<mir.size();i++) {
			
			MsgField cur = (MsgField)mmd.get(i);
			String jt = cur.getJavaType();
		
			// get the MsgIndexedRecord 
			MsgIndexedRecord fld = null;
			Object component = mir.get(i);
			if (component instanceof MsgIndexedRecord) {
				fld = (MsgIndexedRecord)component;
			}
			else if (component instanceof MsgMappedRecord) {
				fld = ((MsgMappedRecord)component).getIndexedRecord();
			}
			
			if (fld != null) {
				// metadata of the substructure, failback position and length of one struc can be -1 we must used
				// the pos and init of the fields it-self
				if (cur.getPosition() < 0) cur.setPosition(MessageUtility.getFirstPosition(fld));
				if (cur.getLength() < 0) cur.setLength(MessageUtility.recordLength(fld));
			}

			// A positive first-field position is an offset added to the record's base position.
			if (i==0 && cur.getPosition()>0) p[0] += cur.getPosition();
				
			// A length-less field is assumed to end where the next field's declared position
			// starts.
			if (i<mir.size()-1) p[1] = ((MsgField)mmd.get(i+1)).getPosition();
			else p[1] = -1;
			
			Object s = null;
			try {
				s = extract(data, p, cur, prop);
			}
			catch (StringIndexOutOfBoundsException e) {
				e.printStackTrace();
				// convert could have a new postion and length 
				MsgField fd = (MsgField)mmd.get(i);
				int idx = (fd.getPosition() < 0)?p[0]:fd.getPosition();
				throw new ParseException("Parse error in entry "+(i+1)+" ("+fd.getName()+")", idx);
			}
			catch (ArrayIndexOutOfBoundsException e) {
				// convert could have a new postion and length in a record
				MsgField fd = (MsgField)mmd.get(i);
				int idx = (fd.getPosition() < 0)?p[0]:fd.getPosition();
				throw new ParseException("Parse error in entry "+(i+1)+" ("+fd.getName()+")", idx);
			}
			char pad = cur.getPadding();
	
			// Substructures are handed raw to their own extractor class named in their metadata;
			// load failures become MissingResourceException.
			if (fld != null) {
				MessageRecordBuilder mrb = (MessageRecordBuilder)fld;
				mrb.setRaw(s);
				try {
					Extractor extractor = (Extractor) Class.forName(fld.getMetaData().getExtractor()).newInstance();
					boolean b = extractor.extract(s, fld, prop);
					(fld.getMetaData()).setRecognizeFields(b);
				}
				catch (java.lang.ClassNotFoundException e) { 
					throw new MissingResourceException(e.toString(), 
						mir.getMetaData().getExtractor(), mir.getMetaData().getKey());
				}
				catch (java.lang.IllegalAccessException e) { 
					throw new MissingResourceException(e.toString(), 
						mir.getMetaData().getExtractor(), mir.getMetaData().getKey());
				}
				catch (java.lang.InstantiationException e) { 
					throw new MissingResourceException(e.toString(), 
						mir.getMetaData().getExtractor(), mir.getMetaData().getKey());
				}
			}
			else {
				String v = null;
				if (s instanceof String) {
					// Trimming strips padding from the side opposite the justification; justify 0
					// trims right.
					if (!trim) v = (String)s;
					else {
						if (cur.getJustify() == 0) v = StringUtility.trimRight((String)s, pad);
						else v = StringUtility.trimLeft((String)s, pad);
					}
				}
				else if (s instanceof byte[]) {
					if (cur.getJustify() == 0) v = StringUtility.trimRight(new String((byte[])s), pad);
					else v = StringUtility.trimLeft(new String((byte[])s), pad);
				}
				else {
					// null or others we leave and dont' call extracted = true;...
					mir.set(i, s);
					continue;
				}
				if ( jt.equals("java.lang.Boolean") ) {
					mir.set(i, new Boolean(v) );
				} 
				else
				if ( jt.equals("java.lang.Short") ) {
					v = v.trim(); // blank numeric fields become MIN_VALUE
					if (v.length()==0) mir.set(i, new Short(Short.MIN_VALUE));
					else mir.set(i, new Short(v) );
				}
				else
				if ( jt.equals("java.lang.Integer") ) {
					v = v.trim(); // blank numeric fields become MIN_VALUE
					if (v.length()==0) mir.set(i, new Integer(Integer.MIN_VALUE));
					else mir.set(i, new Integer(v) );
				}
				else
				if ( jt.equals("java.lang.Long") ) {
					v = v.trim(); // blank numeric fields become MIN_VALUE
					if (v.length()==0) mir.set(i, new Long(Long.MIN_VALUE));
					else mir.set(i, new Long(v) );
				}
				else
				if ( jt.equals("java.lang.Float") ) {
					v = v.trim(); // blank numeric fields become MIN_VALUE
					// Note Float/Double MIN_VALUE is the smallest positive value, not the most
					// negative, so blanks become a tiny positive number.
					if (v.length()==0) mir.set(i, new Float(Float.MIN_VALUE));
					else mir.set(i, new Float(v) );
				}
				else
				if ( jt.equals("java.lang.Double") ) {
					v = v.trim(); // blank numeric fields become MIN_VALUE
					if (v.length()==0) mir.set(i, new Double(Double.MIN_VALUE));
					else mir.set(i, new Double(v) );
				} else
				if ( jt.equals("java.lang.String") ) {
					mir.set(i, v );
				}
				// a Binary CCI have B[] or an unspecify CCI have byte[]
				else
				if ( jt.equals("B[]")) {
					if (s instanceof String) mir.set(i, v.getBytes());
					else if (s instanceof byte[]) mir.set(i, s);
				}
				else mir.set(i, s); // don't know up today we set to the object result
			}
			extracted = true;
		}
	
		boolean supplementaryFields = false;
		// Validation runs even when nothing was extracted.
		validateRecord(mir, prop, supplementaryFields);
	
		return extracted;
	}
	
	
	/**
	 * Three cases: no position means read sequentially by length; no length means read up to the
	 * next field's position or the end; both set means an absolute slice.
	 */
	private Object extract(Object data, int[] p, MsgField fd, Properties prop) {
		// p[0]: current position, p[1]: position of the next field or -1
		if (fd.getPosition() < 0) {
			if (data instanceof String) {
				try {
					String s = ((String)data).substring(p[0], p[0]+fd.getLength());
					p[0] += fd.getLength();
					return s;
				}
				catch (StringIndexOutOfBoundsException sie) {
					// With allows-truncate, a short message yields whatever remains, or "",
					// instead of an exception; the byte[] branches have no such fallback.
					if (prop != null && "true".equals(prop.getProperty("allows-truncate"))) {
						if (((String)data).length() > p[0]) {
							return ((String)data).substring(p[0]);
						} 
						return "";
					}
					throw sie;
				}
			}
			else if (data instanceof byte[]) {
				byte[] buf = new byte[fd.getLength()];
				System.arraycopy(data, p[0], buf, 0, fd.getLength());
				p[0] += fd.getLength();
				return buf;
			}
		}
		else if (fd.getLength() < 0) {
			if (data instanceof String) {
				try {
					if (p[1]==-1) return ((String)data).substring(p[0]);
						
					String s = ((String)data).substring(p[0], p[1]);
					p[0] += p[1] - p[0];
					return s;
				}
				catch (StringIndexOutOfBoundsException sie) {
					if (prop != null && "true".equals(prop.getProperty("allows-truncate"))) {
						if (p[1]==-1) return "";
						
						if (((String)data).length() > p[0]) {
							String s = ((String)data).substring(p[0]);
							p[0] += p[1] - p[0];
							return s;
						} 
						return "";
					}
					throw sie;
				}
			}
			else if (data instanceof byte[]) {
				int len;
				if (p[1]==-1) {
					len = ((byte[])data).length - p[0];
				}
				else len = p[1] - p[0]; 
				
				byte[] buf = new byte[len];
				System.arraycopy(data, p[0], buf, 0, len);
				p[0] += len;
				return buf;
			}
		}
		else {
			// For absolute fields p[0] still advances by the length.
			p[0] += fd.getLength(); // not data specified length
			if (data instanceof String) {
				try {
					return ((String)data).substring(fd.getPosition(), fd.getPosition()+fd.getLength());
				}
				catch (StringIndexOutOfBoundsException sie) {
					if (prop != null && "true".equals(prop.getProperty("allows-truncate"))) {
						if (((String)data).length() > fd.getPosition()) {
							return ((String)data).substring(fd.getPosition());
						}
						return "";
					}
					throw sie;
				}
			}
			else if (data instanceof byte[]) {
				byte[] buf = new byte[fd.getLength()];
				System.arraycopy(data, fd.getPosition(), buf, 0, fd.getLength());
				return buf;
			}
		}
		
		// Data that is neither String nor byte[] is returned whole.
		return data;
	}
	
}
