/*
 * Turns a record into the byte contents of a fixed-layout record, using the IBM Toolbox for Java
 * data types. A first pass reads the field-xmd-* attributes of each element and builds a
 * RecordFormat. In that format, consecutive elements sharing a name with the array flag become one
 * array field. A second pass converts each value to a Java object, pads String values, gathers
 * array elements into lists and fills short arrays with default values. It then sets every field
 * on a Record, whose getContents gives the returned bytes. getTestRecord and main build a sample
 * record and write its bytes to a temporary file.
 */
package zenvizo.record;

import com.ibm.as400.access.AS400Array;
import com.ibm.as400.access.AS400Bin4;
import com.ibm.as400.access.AS400Bin8;
import com.ibm.as400.access.AS400DataType;
import com.ibm.as400.access.AS400Float4;
import com.ibm.as400.access.AS400Float8;
import com.ibm.as400.access.AS400PackedDecimal;
import com.ibm.as400.access.AS400Text;
import com.ibm.as400.access.ArrayFieldDescription;
import com.ibm.as400.access.BinaryFieldDescription;
import com.ibm.as400.access.CharacterFieldDescription;
import com.ibm.as400.access.FieldDescription;
import com.ibm.as400.access.FloatFieldDescription;
import com.ibm.as400.access.PackedDecimalFieldDescription;
import com.ibm.as400.access.Record;
import com.ibm.as400.access.RecordFormat;

import java.io.CharConversionException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import zenvizo.record.cci.DomData;
import zenvizo.record.cci.DomRecord;
import zenvizo.record.cci.RecordAssembler;

public class DQAssembler extends PatternProcessor implements RecordAssembler
{
	// field description attributes
	public static final String TYPE_ATTRIBUTE = "field-xmd-type";
	public static final String LENGTH_ATTRIBUTE = "field-xmd-length";
	public static final String ARRAY_ATTRIBUTE = "field-xmd-array";
	public static final String ARRAY_LENGTH_ATTRIBUTE = "field-xmd-array-length";
	public static final String DECIMAL_POS_ATTRIBUTE = "field-xmd-decimal-pos";

	/**
	 * Justification and padding change only String values and the default filler of missing String
	 * array elements; an element with neither attribute is left-justified and padded with spaces.
	 */
	public static final String JUSTIFY_ATTRIBUTE = "field-justify";
	public static final String PADDING_ATTRIBUTE = "field-padding";
	public static final String JUSTIFY_LEFT_VALUE = "left";
	public static final String JUSTIFY_RIGHT_VALUE = "right";
	
	/**
	 * Read once, when the class loads, from the DQ_DEBUG system property.
	 */
	static boolean debug = "true".equals(System.getProperty("DQ_DEBUG"));
	
	public Object assemble(DomRecord record, Properties prop, Object container) throws IllegalArgumentException
	{
		DomIndexedRecordImpl xir;
		// Get DomMappedRecord - return underlying IndexedRecord
		if (record instanceof DomMappedRecordImpl)
			xir = (DomIndexedRecordImpl)((DomMappedRecordImpl)record).getIndexedRecord();
		else
			xir = (DomIndexedRecordImpl)record;
			
		// First pass: only the layout is built here; values are read in the second pass.
		RecordFormat recordFormat = new RecordFormat();
		int size = xir.size();
		String type;
		int length, decimalPos, arrayLength;
		boolean isArray;
		String arrayName = null;
		boolean inArray = false;
		int lastArrayLength = 0;
		for (int i=0; i<size; i++)
		{
			DomElementImpl component = (DomElementImpl)xir.get(i);
			// Nested records are skipped in both passes, so the format and the values stay
			// aligned.
			if (! (component instanceof DomIndexedRecordImpl)) // ignore subrecords
			{
				if (debug)
					System.err.println("ASM: cp[" + i + "]=" + component);
				type = component.getAttribute(TYPE_ATTRIBUTE);
				// A typeless element inside an open array is a follow-up element whose layout was
				// already described, so it is passed over.
				if (type != null || ! inArray)
				{
					// Both prefixes are 10 characters long, so for example "java.math.BigDecimal"
					// becomes "BigDecimal".
					if (type.startsWith("java.lang.") || type.startsWith("java.math."))
						type = type.substring(10);
						
					length = 0;
					// A missing or non-numeric attribute silently leaves the value at 0.
					try
					{
						length = Integer.parseInt(component.getAttribute(LENGTH_ATTRIBUTE));
					}
					catch(Exception x)
					{
					}
					
					decimalPos = 0;
					try
					{
						decimalPos = Integer.parseInt(component.getAttribute(DECIMAL_POS_ATTRIBUTE));
					}
					catch(Exception x)
					{
					}
					
					isArray = "true".equals(component.getAttribute(ARRAY_ATTRIBUTE));
					arrayLength = 0;
					try
					{
						arrayLength = Integer.parseInt(component.getAttribute(ARRAY_LENGTH_ATTRIBUTE));
					}
					catch(Exception x)
					{
					}
					Object o;
					// A field description is added only for a scalar or for the first element of
					// an array with a new name. For example, three successive "neveux" elements
					// produce one array field.
					if (! isArray || ! component.getElementName().equals(arrayName))
					{
						o = null;
						if (isArray)
						{
							inArray = true;
							// store array for elements belonging to the same array
							arrayName = component.getElementName();
							Object o1 = null;
							if ("String".equals(type))
								o1 = new AS400Text(length);
							else if ("Integer".equals(type))
								o1 = new AS400Bin4();
							else if ("Long".equals(type))
								o1 = new AS400Bin8();
							else if ("Float".equals(type))
								o1 = new AS400Float4();
							else if ("Double".equals(type))
								o1 = new AS400Float8();
							else if ("BigDecimal".equals(type))
								o1 = new AS400PackedDecimal(length,decimalPos);
							// The array size comes from field-xmd-array-length, not from the
							// number of elements present.
							o = new ArrayFieldDescription(new AS400Array((AS400DataType)o1, arrayLength), component.getElementName());
						}
						else
						{
							inArray = false;
							arrayName = null;
							if ("String".equals(type))
								o = new CharacterFieldDescription( new AS400Text(length), component.getElementName());
							else if ("Integer".equals(type))
								o = new BinaryFieldDescription(new AS400Bin4(),component.getElementName());
							else if ("Long".equals(type))
								o = new BinaryFieldDescription(new AS400Bin8(),component.getElementName());
							else if ("Float".equals(type))
								o = new FloatFieldDescription(new AS400Float4(),component.getElementName());
							else if ("Double".equals(type))
								o = new FloatFieldDescription(new AS400Float8(),component.getElementName());
							else if ("BigDecimal".equals(type))
								o = new PackedDecimalFieldDescription(new AS400PackedDecimal(length,decimalPos),component.getElementName());
						}
						recordFormat.addFieldDescription((FieldDescription)o);
						if (debug)
						{
							String t = ((FieldDescription)o).getDataType().getClass().getName();
							// Removes the 21-character package prefix for a shorter trace.
							if (t.startsWith("com.ibm.as400.access."))
								t = t.substring(21);
							System.err.print("ASM: FD["+i+"]=" + ((FieldDescription)o).getFieldName() + " type=" + t);
							if ( ((FieldDescription)o).getDataType() instanceof AS400Text)
							{
								int x = ((AS400Text)((FieldDescription)o).getDataType()).getByteLength();
								System.err.print(" len=" + x);
							}
							if ( ((FieldDescription)o).getDataType() instanceof AS400Array)
							{
								int x = ((AS400Array)((FieldDescription)o).getDataType()).getNumberOfElements();
								System.err.print(" array size=" + x);
							}
							System.err.println();
						}
					}
				}
			}
		}
		
		// generate record entries
		Record data = new Record(recordFormat);
		// Second pass: the lastArray* values remember the layout of the array being collected, for
		// follow-up elements and for filler elements.
		arrayName=null;
		String lastArrayType = null, lastArrayJustify=null, lastArrayPadding=null;
		int lastLength=0;
		lastArrayLength = 0;
		inArray = false;
		ArrayList<Object> list = null;

		for (int i=0; i<size; i++)
		{
			DomElementImpl component = (DomElementImpl)xir.get(i);
			if (! (component instanceof DomIndexedRecordImpl)) // ignore subrecords
			{
				type = component.getAttribute(TYPE_ATTRIBUTE);
				length = 0;
				try
				{
					length = Integer.parseInt(component.getAttribute(LENGTH_ATTRIBUTE));
				}
				catch(Exception x)
				{
				}
				isArray = "true".equals(component.getAttribute(ARRAY_ATTRIBUTE));
				arrayLength = 0;
				try
				{
					arrayLength = Integer.parseInt(component.getAttribute(ARRAY_LENGTH_ATTRIBUTE));
				}
				catch(Exception x)
				{
				}
				String justify = component.getAttribute(JUSTIFY_ATTRIBUTE);
				if (justify == null)
					justify = JUSTIFY_LEFT_VALUE;
				String padding = component.getAttribute(PADDING_ATTRIBUTE);
				if (padding == null)
					padding = " ";
				// this is a follow-up element of the same array
				if (type == null && inArray)
				{
					type = lastArrayType;
					isArray = true;
					arrayLength = lastArrayLength;
				}
				if (type.startsWith("java.lang.") || type.startsWith("java.math."))
					type = type.substring(10);
				
				// The cast requires the element values to be Strings.
				String value = (String)((DomDataImpl)component).getValue();
				// Only String values are padded before conversion; numeric values are converted
				// as given, so padding characters never reach the number parsers.
				if ("String".equals(type))
					value = formatValue(value, length, justify, padding);
				Object obj = getObject(type, value, length, justify, padding);
				
				if (isArray)
				{
					inArray = true;
					// currently in no array ?
					if (arrayName == null)
					{
						list = new ArrayList<Object>();
						arrayName = component.getElementName();
						lastArrayType = type;
						lastArrayLength = arrayLength;
						lastArrayJustify = justify;
						lastArrayPadding = padding;
						lastLength = length;
					}
					else // we don't know if following data is in the current array or in the next one...
					{
						// Same name: the element belongs to the current array and is simply
						// appended below.
						if (component.getElementName().equals(arrayName))
							;
						else // previous array
						{
							// The previous array is padded with defaults up to its declared length
							// before it is stored, so setField receives the declared number of
							// elements.
							if (list.size() < lastArrayLength)
								addObject(list, lastArrayType, lastArrayLength, lastLength, lastArrayJustify, lastArrayPadding);
							Object[] tab = list.toArray();
							data.setField(arrayName, tab);
							list = new ArrayList<Object>();
							arrayName = component.getElementName();
							lastArrayType = type;
							lastArrayLength = arrayLength;
							lastArrayJustify = justify;
							lastArrayPadding = padding;
							lastLength = length;
						}
					}
					
					// Elements beyond the declared length are dropped. For example, a fourth
					// "note" with array length 3 is discarded.
					if (list.size() < arrayLength)
						list.add(obj);
					else // too much elements !
					{
						if (debug)
							System.err.println("warning : too much elements for " + arrayName + " array (" + lastArrayLength + ") - dropped...");
					}
				}
				else // not an array
				{
					inArray = false;
					// previous array ?
					if (arrayName != null)
					{
						if (debug)
							System.err.println("remaining array " + arrayName + " lastArrayLength=" + lastArrayLength + " list.size()=" + list.size());
						if (list.size() < lastArrayLength)
							addObject(list, lastArrayType, lastArrayLength, lastLength, lastArrayJustify, lastArrayPadding);
						Object[] tab = list.toArray();
						data.setField(arrayName, tab);
						arrayName=null;
						// toArray has already copied the elements, so clearing the list does not
						// alter the stored field.
						list.clear();
					}
					data.setField(component.getElementName(), obj);
				}
			}
		}
		
		// an array still open after the last element
		if (arrayName != null)
		{
			if (list.size() < lastArrayLength)
				addObject(list, lastArrayType, lastArrayLength, lastLength, lastArrayJustify, lastArrayPadding);
			data.setField(arrayName, list.toArray());
		}
		
		try
		{
			// getContents converts every field into bytes according to the format; conversion
			// failures are rethrown as IllegalArgumentException.
			return data.getContents();
		}
		catch(CharConversionException e)
		{
			e.printStackTrace();
			throw new IllegalArgumentException(e);
		}
		catch(UnsupportedEncodingException e)
		{
			e.printStackTrace();
			throw new IllegalArgumentException(e);
		}
	}


	/**
	 * The value is returned unchanged unless all of these hold: the justification is left or right
	 * (ignoring case), the length is positive, the padding is exactly one character, and the value
	 * is shorter than the length. A longer value is not cut. A null value is padded from the empty
	 * string, so it yields length padding characters. For example, "martin" with length 20, left
	 * justification and a space becomes "martin" plus 14 spaces.
	 */
	private String formatValue(String value, int length, String justify, String padding)
	{
		if (!JUSTIFY_LEFT_VALUE.equalsIgnoreCase(justify) && !JUSTIFY_RIGHT_VALUE.equalsIgnoreCase(justify))
			return value;
		if (length == 0 || padding == null || padding.length() != 1)
			return value;
		if (value != null && value.length() >= length)
			return value;
		if (value == null)
			value = "";

		// left-justified fields : add 'padding' chars to the right
		if (JUSTIFY_LEFT_VALUE.equalsIgnoreCase(justify))
		{
			StringBuilder sb = new StringBuilder(value);
			while (sb.length() < length)
				sb.append(padding);
			value = sb.toString();
		}
		// add to left
		else
		{
			StringBuilder sb = new StringBuilder();
			int sz = value.length();
			for (int i=0; i < length - sz; i++)
				sb.append(padding);
			sb.append(value);
			value = sb.toString();
		}
		return value;
	}


	/**
	 * Appends default objects, built from a null value, until the list holds max elements.
	 */
	private void addObject(List<Object> list, String type, int max, int length, String justify, String padding)
	{
		while (list.size() < max)
			list.add(getObject(type, null, length, justify, padding));
	}
	
	/**
	 * A null value gives the padded filler for a String and zero for the numeric types; text
	 * values are parsed by the wrapper constructors. A type outside the six handled names yields
	 * null.
	 */
	private Object getObject(String type, String value, int length, String justify, String padding)
	{
		Object obj = null;
		if ("String".equals(type))
			obj = new String(value != null ? value : formatValue(null, length, justify, padding));
		else if ("Integer".equals(type))
			obj = new Integer(value != null ? value : "0");
		else if ("Long".equals(type))
			obj = new Long(value != null ? value : "0");
		else if ("Float".equals(type))
			obj = new Float(value != null ? value : "0");
		else if ("Double".equals(type))
			obj = new Double(value != null ? value : "0");
		else if ("BigDecimal".equals(type))
			obj = new BigDecimal(value != null ? value : "0");
		return obj;
	}
	
	
	/**
	 * With values false, most values stay unset and each array loop stops after one element, so
	 * assembly fills the arrays with defaults. "prenom" always gets "paul", and "id01" never gets
	 * a value.
	 */
	public static DomIndexedRecordImpl getTestRecord(boolean values) throws Exception
	{
		DomIndexedRecordImpl dir = new DomIndexedRecordImpl();
		DomData de; 

		de = dir.addData("ipp");
		de.setAttribute(TYPE_ATTRIBUTE, "String");
		de.setAttribute(LENGTH_ATTRIBUTE, "7");
		de.setAttribute(JUSTIFY_ATTRIBUTE, JUSTIFY_RIGHT_VALUE);
		de.setAttribute(PADDING_ATTRIBUTE, "0");
		if (values) de.setValue("1");

		de = dir.addData("nom");
		de.setAttribute(TYPE_ATTRIBUTE, "String");
		de.setAttribute(LENGTH_ATTRIBUTE, "20");
		if (values) de.setValue("martin");

		de = dir.addData("prenom");
		de.setAttribute(TYPE_ATTRIBUTE, "String");
		de.setAttribute(LENGTH_ATTRIBUTE, "20");
		de.setValue("paul");

		de = dir.addData("age");
		de.setAttribute(TYPE_ATTRIBUTE, "Integer");
		de.setAttribute(LENGTH_ATTRIBUTE, "3");
		de.setAttribute(JUSTIFY_ATTRIBUTE, JUSTIFY_RIGHT_VALUE);
		de.setAttribute(PADDING_ATTRIBUTE, "0");
		if (values) de.setValue("47");

		de = dir.addData("id01");
		de.setAttribute(TYPE_ATTRIBUTE, "String");
		de.setAttribute(LENGTH_ATTRIBUTE, "6");
		de.setAttribute(JUSTIFY_ATTRIBUTE, JUSTIFY_RIGHT_VALUE);
		de.setAttribute(PADDING_ATTRIBUTE, "0");

		// With values set, three of the five slots are filled; the other two get the filler, ten
		// underscores each.
		String[] neveux = { "riri", "fifi", "loulou" };
		for(int i=0; i<neveux.length; i++)
		{
			de = dir.addData("neveux");
			de.setAttribute(TYPE_ATTRIBUTE, "String");
			de.setAttribute(LENGTH_ATTRIBUTE, "10");
			de.setAttribute(ARRAY_ATTRIBUTE, "true");
			de.setAttribute(ARRAY_LENGTH_ATTRIBUTE, "5");
			de.setAttribute(JUSTIFY_ATTRIBUTE, JUSTIFY_LEFT_VALUE);
			de.setAttribute(PADDING_ATTRIBUTE, "_");
			if (! values)
				break;
			de.setValue(neveux[i]);
		}

		// No length is given because the Integer types ignore it.
		Integer[] notes = { 10, 16, 18 };
		for(int i=0; i<notes.length; i++)
		{
			de = dir.addData("note");
			de.setAttribute(TYPE_ATTRIBUTE, "Integer");
			de.setAttribute(ARRAY_ATTRIBUTE, "true");
			de.setAttribute(ARRAY_LENGTH_ATTRIBUTE, "3");
			if (! values)
				break;
			de.setValue(notes[i]);
		}

		de = dir.addData("poids");
		de.setAttribute(TYPE_ATTRIBUTE, "Float");
		if (values) de.setValue("83.2");

		// packed decimal field
		de = dir.addData("ss");
		// After the prefix is stripped this becomes a packed decimal of 13 digits with 0 decimal
		// places.
		de.setAttribute(TYPE_ATTRIBUTE, "java.math.BigDecimal");
		de.setAttribute(LENGTH_ATTRIBUTE, "13");
		de.setAttribute(DECIMAL_POS_ATTRIBUTE, "0");
		if (values) de.setValue("1234567890123");

		return dir;
	}
	
	
	public static void main(String[] args) throws Exception
	{
		DomIndexedRecordImpl dir = getTestRecord(true);
		System.err.println(dir.toString());

		DQAssembler asm = new DQAssembler();
		// A null prop is accepted because assemble never reads it.
		byte[] buff = (byte[])asm.assemble(dir, null, null);
		
		// The file name starts with "DQE_" and ends with ".ser", and its path is printed on
		// standard output.
		File file = File.createTempFile("DQE_", ".ser");
		FileOutputStream fos = new FileOutputStream(file);
		fos.write(buff);
		fos.flush();
		fos.close();
		System.out.println("DQ entry saved in file " + file.getAbsolutePath());
	}
	
}
