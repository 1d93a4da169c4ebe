package zenvizo.record;

import java.util.Properties;

import zenvizo.record.cci.DomRecord;
import zenvizo.record.cci.RecordAssembler;

/**
  This tool can be used to assemble a record and return the String representation.
  It does not read any file, it uses the information located in meta data.
  <P>
  Fields are written with their toString() value, truncated or padded to their length.
  Subrecords are assembled by the assembler declared in their meta data.
  <P>
*/
public class PatternAssembler extends PatternProcessor implements RecordAssembler
{
  /** 
  * Assembles the record.
  * @param record the record containing datas to assemble. 
  * @param prop the properties shared with the subrecord assemblers, may be null.
  * @param container the StringBuffer to append to, may be null.
  * @return the assembled value of the container.
  */
  public Object assemble(DomRecord record,Properties prop,Object container) throws IllegalArgumentException
	{
    return assemble(record,prop,container,true);
  }

  Object assemble(DomRecord record,Properties prop,Object container,boolean useVal) throws IllegalArgumentException
	{
    boolean first=false;
    DomIndexedRecordImpl xir;
    
    if (record instanceof DomMappedRecordImpl)
      xir=(DomIndexedRecordImpl)((DomMappedRecordImpl)record).getIndexedRecord();
    else
      xir=(DomIndexedRecordImpl)record;    
   
    StringBuffer sb;
    
    if (container != null) sb=(StringBuffer)container;
    else sb=new StringBuffer();
      
      DomMetaDataImpl xmd=(DomMetaDataImpl)xir.getMetaData();
      
      // we must create the property set if null        
      if (prop == null)
      {
      	prop=new Properties();
      	// The first-level mark tells nested assemblers that share prop that a top-level call is
      	// already in progress.
      	prop.put("first-level","true");
      	first=true;
      }
      else
      if (prop.get("first-level") == null)
      {
      	// top level call : mark it so that subrecord assemblers don't remove the mark
      	prop.put("first-level","true");
      	first=true;
      }
            
      // The record-length padding counts only the characters this record appends. For example, a
      // container already holding 10 chars, a record-length of 20 and 15 chars written gives 5
      // padding chars.
      int oldLength=sb.length();
        
      int size=xir.size();
      
      for (int i=0; i < size; i++)
      {
        DomElementImpl component=(DomElementImpl)xir.get(i);
        
        if (component instanceof DomIndexedRecordImpl) // is it a subrecord
        {
            DomIndexedRecordImpl sub=(DomIndexedRecordImpl)component;
            String assembler=sub.getMetaData().getAssembler();
            // A subrecord without its own assembler is assembled by this class, as PatternParser
            // parses it with its own class.
            if (assembler == null)
              assembler=getClass().getName();
            {
            	try
            	{
                // If a subrecord assembler fails, the whole assembly fails with an
                // IllegalArgumentException.
                RecordAssembler formatter=(RecordAssembler)Class.forName(assembler).newInstance();
                formatter.assemble(sub,prop,sb);
              }
              catch (Exception x) 
              { 
                if (first) prop.remove("first-level");
                throw new IllegalArgumentException("cannot assemble subrecord with " + assembler, x);
              }
            }
         }
         else
         {
         	int pos;
         	int length=Integer.parseInt(component.getAttribute("xmd-length")); // length is a primitive int we must have
         	         	
         	// A negative length is derived from the next field's position. For example, positions
         	// 4 and 10 give length 6. The last field keeps its negative length and is written
         	// without truncation or padding.
         	if (length < 0 && i < size - 1) // unknown length : guess it with the next position if not end of record
         	{
         		         	pos=Integer.parseInt(component.getAttribute("xmd-position"));
         		         	
           DomElementImpl next=(DomElementImpl)xir.get(i+1);
           
           int nextPos=Integer.parseInt(next.getAttribute("xmd-position"));
            
           length=nextPos - pos;  
       }
       
             Object ov=((DomDataImpl)component).getValue();
             String val="";
                        
             // MIN_VALUE of the number types stands for an empty value
             if (ov instanceof Short && ((Short)ov).shortValue() == Short.MIN_VALUE)
             	val="";
                 else
             if (ov instanceof Integer && ((Integer)ov).intValue() == Integer.MIN_VALUE)
             	val="";
                 else
             if (ov instanceof Long && ((Long)ov).longValue() == Long.MIN_VALUE)
             	val="";
                 else
             if (ov instanceof Float && ((Float)ov).floatValue() == Float.MIN_VALUE)
             	val="";
                 else
             if (ov instanceof Double && ((Double)ov).doubleValue() == Double.MIN_VALUE)
             	val="";
                 else
             if (ov == null)
                {
                	val="";
             	
                }
             	else
             		val=ov.toString();

             // A length of zero or less writes the value as it is.
             if (length > 0)                	                	
              if (val.length() > length) val=val.substring(0,length);
              else
              if (val.length() < length)
              {
              	// Values are left-justified unless xmd-justify is "right". For example, "AB"
              	// right-justified to length 5 with padding '0' gives "000AB".
              	boolean right="right".equals(component.getAttribute("xmd-justify"));
                char padding=DomMetaDataImpl.toCharAttribute(component.getAttribute("xmd-padding"));
                StringBuffer padded=new StringBuffer();
                
                int needs=length - val.length();
                	
                if (! right) padded.append(val);
                for (int j=0; j < needs; j++) padded.append(padding);
                if (right) padded.append(val);
                val=padded.toString();
              }
              
             sb.append(val);
       }
      }
      	
      if (xmd.getProperty("padding") != null || (prop != null && prop.getProperty("padding") != null)) // pad the record up to its record-length
      {
      char padding=DomMetaDataImpl.toCharAttribute(xmd.getProperty("padding"));
      
      // A non-empty padding in prop overrides the one from the record meta data.
      if (prop != null && prop.getProperty("padding") != null && prop.getProperty("padding").length() > 0)   
      	padding=prop.getProperty("padding").charAt(0);  // which overrides xmd
      
      // A padding char of 0 turns off record-length padding.
      if (padding != 0)
      {
      	// When padding applies, record-length must be present and numeric, or parseInt throws.
      	int length=Integer.parseInt(xmd.getProperty("record-length")); // we must have it
      	
      	if (length > 0)
      		if (sb.length() - oldLength < length)
      	{
      		int add=length - (sb.length() - oldLength);
      		for (int i=0; i < add; i++) sb.append(padding);
      	}
      	} // END OF padding != 0
      }
      	
      // Only the call that set the mark removes it, so nested calls leave it in place.
      if (first) prop.remove("first-level");
      
      return sb.toString();
  }
}
