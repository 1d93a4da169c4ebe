/*
 * Builds delimiter-separated text from a record, driven by its metadata's delimiter array,
 * repetitor, quote and escape values. Fields are written in index order. Nested records of type 1
 * are assembled recursively with the remaining delimiters, and other nested records go through the
 * assembler class named in their metadata. One Properties object is shared down the recursion: it
 * carries the first-level marker, the trim settings and running counters such as totalRecords and
 * numberOfP. Text values can be passed through healthNormalise, which replaces delimiter
 * characters with escape sequences.
 */
package zenvizo.record;

import java.util.Properties;

import zenvizo.convert.Base64Encoder;
import zenvizo.record.cci.DomMetaData;
import zenvizo.record.cci.DomRecord;
import zenvizo.record.cci.RecordAssembler;
import zenvizo.util.ClassVersion;
import zenvizo.util.StringUtility;

/**
 * This class takes an indexed record and assembles it in terms of an
 * underlying delimiter-based format.
 */
@ClassVersion(date = {"06/01/2010",
 "04/05/2012",
                      "09/10/2014",
                      "14/10/2014"
                      }, reason = {"If quote is defined empty fields are quoted now. If the repetitor is an empty string, the separator value is used instead."
                                   ,"adding internal assemble to be used from jeedi via DelegateRec"
                                   ,"adding healthNormalise"
                                   ,"bug fixed on healthNormalise"
                                   })
public class DelimiterAssembler extends DelimiterProcessor implements RecordAssembler
{
  /**
   * Assemble a Record according to the record's meta-data. The meta-data
   * must be a DomMetaData
   *
   *@param  record              DomRecord to assemble.
   *@param  container           StringBuffer to append the result to, or null
   *@param  prop                assembling properties
   *@return                     a string representation of the object
   *@exception  IllegalArgumentException  a problem with the assemble process
   */
  @Override
  public Object assemble(DomRecord record, Properties prop, Object container)
    throws IllegalArgumentException
  {
    // The public entry always writes field values (useVal true).
    return assemble(record,prop,container,true);
  }

  // With useVal false each data field writes its element name instead of its value, and no field
  // is treated as empty, so every field is written.
  Object assemble(
    DomRecord record, Properties prop, Object container, boolean useVal)
    throws IllegalArgumentException
  {

    boolean first = false;
    boolean trim = false;
    boolean trimSpaces = false;
    
    // A mapped record is assembled through its indexed view; any other record is cast directly, so
    // it must be a DomIndexedRecordImpl.
    DomIndexedRecordImpl xir = null;
    if (record instanceof DomMappedRecordImpl){
      DomMappedRecordImpl dmr = (DomMappedRecordImpl)record;
      xir = (DomIndexedRecordImpl)dmr.getIndexedRecord();
    }else{
      xir = (DomIndexedRecordImpl) record;
    }
    DomMetaDataImpl xmd = (DomMetaDataImpl)xir.getMetaData();
    boolean trace = prop != null && "true".equals(prop.get("assemble-trace"));
    if (!trace)
      trace = "true".equals(xmd.get("assemble-trace"));
    
    // appendLength is the maximum output length before the text is split. It is ignored (reset to
    // 0) unless the record key ends in "_SEG".
    int appendLength = 0;
    if (prop!=null && prop.get("appendLength")!=null){
      appendLength = Integer.parseInt(prop.getProperty("appendLength"));
    }
    String rky = xmd.getRecordKey();
    if (!rky.endsWith("_SEG"))
    	appendLength = 0;
    // if required the output of this method is a StringBuffer within which the
    // text needed to assemble the data object will be dumped.
    StringBuffer sb = null;
    // Without splitting, output goes straight into the caller's buffer, and container is nulled so
    // the final append does not write the text twice. With splitting, a private buffer is used and
    // the split result is appended at the end.
    if (container != null && appendLength==0)
    {
      sb = (StringBuffer) container;
      container = null;
    }
    else
    {
      sb = new StringBuffer();
    }

    String jt = xmd.getProperty("content");
    // Any content type other than null, "string" or "java.lang.String" makes data values
    // Base64-encoded.
    boolean binary = true;
    if (jt == null || "string".equals(jt) || "java.lang.String".equals(jt))
    {
      binary = false;
    }

    // set the first level indicator
    String s;
    // The call that finds no "first-level" marker is the top-level call. It sets the marker, reads
    // trim settings from the metadata, and removes the marker at the end. Nested calls see the
    // marker and take trim from the shared properties instead.
    if (prop == null)
    {
      prop = new Properties();
      prop.put("first-level", "true");
      first = true;
      String s1;
      if ((s1 = xmd.getProperty("trim")) != null)
      {
        prop.put("trim", s1);
        trim = "true".equals(s1);
      }
      if ((s1 = xmd.getProperty("trim-spaces")) != null)
      {
        prop.put("trim-spaces", s1);
        trimSpaces = "true".equals(s1);
      }
    }
    else
    {
      if (prop.get("first-level") == null)
      {
        prop.put("first-level", "true");
        String s1;
        if ((s1 = xmd.getProperty("trim")) != null)
        {
          prop.put("trim", s1);
          trim = "true".equals(s1);
        }
        if ((s1 = xmd.getProperty("trim-spaces")) != null)
        {
          prop.put("trim-spaces", s1);
          trimSpaces = "true".equals(s1);
        }
        first = true;
      }
      else if ((s = prop.getProperty("trim")) != null)
      {
        trim = "true".equals(s);
      }
    }
    // A trim-spaces value in the properties overrides whatever was decided above, at every level.
    if ((s = prop.getProperty("trim-spaces")) != null)
    {
      trimSpaces = "true".equals(s);
    }

    boolean enableHealthNormalize = false;
    String healthEscapeAssemble = prop.getProperty("health-escape-assemble");
    Properties healthProp = prop;
    // When the properties lack the setting, the metadata value goes into a child Properties that
    // uses prop as its defaults. This leaves the shared prop unchanged while healthNormalise still
    // sees the other keys.
    if (healthEscapeAssemble==null){
      healthEscapeAssemble = xmd.getProperty("health-escape-assemble");
      if (healthEscapeAssemble!=null){
        healthProp = new Properties(prop);
        healthProp.put("health-escape-assemble", healthEscapeAssemble);
      }
    }
    if (!StringUtility.isEmpty(healthEscapeAssemble)){
    	enableHealthNormalize = true;
    }
    
    // extract the parameters for the assembly from the meta data
    String separator[] = (String[]) xmd.get("delimiter");
    String repetitor = (String) xmd.get("repetitor");
    String quote = (String) xmd.get("quote");
    String escape = (String) xmd.get("escape");

    // sanity check
    if (separator == null)
      throw new IllegalArgumentException("Record has no separator defined");

    if (trace){
    	System.err.println("SEG "+record.getRecordName()+" separator.length "+separator.length);
    	for (int is=0; is<separator.length;is++){
    		System.err.println("\t"+separator[is]);
    	}
    	System.err.println();
    	System.err.println("rep:"+repetitor);
    	System.err.println("esc:"+escape);
    	System.err.println("quote:"+quote);
    	System.err.println("appendLength:"+appendLength);
    	
    	System.err.println("properties "+prop); 
    	System.err.println("enableHealthNormalize="+enableHealthNormalize+" - health-escape-assemble=["+healthEscapeAssemble+"]");
    	
    }
    
    String nsep[] = null;
    // nsep holds the delimiters after the first and is handed to nested type-1 records; for
    // example, ["|","^","&"] gives nested records ["^","&"].
    if (separator.length > 1)
    {
      nsep = new String[separator.length - 1];
      for (int jj = 0; jj < nsep.length; jj++)
      {
        nsep[jj] = separator[jj + 1];
      }
    }

    // loop over all of the lines, as long as there is any relevant content
    int sz = xir.size();
    String previous = null;
    
    // Each "_SEG" record increments totalRecords. A "P" record also increments numberOfP and
    // writes the new count into its field at index 1 before assembly.
    if ((prop.getProperty("hprim")!=null) && rky.endsWith("_SEG")){
    	int seg = 1; String sn;
    	if ((sn = prop.getProperty("totalRecords"))!=null){
    		seg += Integer.parseInt(sn);
    	}
    	(prop).put("totalRecords",Integer.toString(seg));
    	
    	if ("P".equals(xir.getRecordName())){
    		int nump = 1; 
      	if ((sn = prop.getProperty("numberOfP"))!=null){
      		nump += Integer.parseInt(sn);
      	}
      	(prop).put("numberOfP",Integer.toString(nump));
      	xir.set(1,Integer.toString(nump));
    	}
    }	
    for (int i = 0; i < sz; i++)
    {
      boolean empty = false;

      DomElementImpl component = (DomElementImpl) xir.get(i);
      String name = component.getElementName();

      // A nested record is empty when it is untouched. A data field is empty when its value is
      // null or zero-length, after trimming if trim-spaces is set.
      if (useVal)
      {
        if (component instanceof DomIndexedRecordImpl)
        {
          empty = !((DomIndexedRecordImpl) component).isTouched();
        }
        else
        {
          String ev = (String)((DomDataImpl)component).getValue();
          if (ev!=null && trimSpaces){
          	ev = ev.trim();
          }
          empty = (ev == null || ev.length() == 0);
        }
      }
      if (trace)
      	System.err.println ("Process "+name+" previous "+previous+" idx "+i+" empty "+empty+" trim "+trim+" type "+component.getClass().getName());
      // With trim on, an empty field for which checkSkip answers true ends assembly of this
      // record, so none of the remaining fields or their delimiters are written.
      if (trim && empty && checkSkip(xir, i, sz))
      {
        break;
      }
      // not the first on this level
      String fieldDelim = null;
      // Consecutive fields with the same name are repetitions and are joined by the repetitor, or
      // by separator[0] when the repetitor is null or empty. A new name gets separator[0] unless
      // it is at index 0. For fields A,B,B with "|" and "~" the output is "a|b1~b2". Delimiters
      // are written even for empty fields, so positions are kept.
      if (name.equals(previous))
      {
        if (repetitor != null && repetitor.length() > 0)
        {
          fieldDelim = repetitor;
        }
        else
        {
          if (separator == null || separator.length == 0)
            throw new IllegalArgumentException("No separator for this level!");
          else
            fieldDelim = separator[0];
        }
        sb.append(fieldDelim);
      }

      // first on the level will be prefixed with the meta-data delimeter
      else
      {
        if (i > 0)
        {
          fieldDelim = separator[0];
          sb.append(fieldDelim);
        }
      }
      previous = name;
      // continue with the processing...
      if (component instanceof DomIndexedRecordImpl)
      {
        // skip if the record is empty
        if (empty)
        {
          if (trace)
          	System.err.println("Skip empty "+name);
          continue;
        }

        // get the sub record
        DomIndexedRecordImpl sub = (DomIndexedRecordImpl) component;

        DomMetaData smd = sub.getMetaData();
        if (smd.getType() == 1)
        {
          // recusive
          if (nsep != null)
          {
            // The nested metadata is overwritten with this level's remaining delimiters,
            // repetitor, escape and quote before recursing into the same buffer.
            smd.put("delimiter", nsep);
          }
          if (repetitor != null)
          {
            smd.put("repetitor", repetitor);
          }
          if (escape != null)
          {
            smd.put("escape", escape);
          }
          if (quote != null)
          {
            smd.put("quote", quote);
          }
          this.assemble(sub, prop, sb,useVal);
        }
        else
        {
          String formatter = smd.getAssembler();
          RecordAssembler fmt = this;
          try
          {
            // If the named assembler class cannot be loaded or created, the stack trace is printed
            // and this assembler is used instead.
            fmt = (RecordAssembler) Class.forName(formatter).newInstance();
          }
          catch (Throwable th)
          {
            th.printStackTrace();
          }

          fmt.assemble(sub, prop, sb);
        }
      }
      // or simply a data entry
      else
      {
        DomDataImpl sub = (DomDataImpl) component;
        Object val = null;
        if (useVal){
          val = sub.getValue();
        }else{
          val = sub.getElementName();
        }
        if (trace){
        	System.err.println("\tname=["+name+"] fieldDelim=["+fieldDelim+"] val=["+val+"] idx="+i);
        }
        
        if (binary)
        {
           // Empty binary fields contribute nothing between their delimiters.
           if (!empty)
           {
             Base64Encoder enc = new Base64Encoder((String) val);
             sb.append(enc.processString());
           }
         }
        else
        {
          if (trimSpaces){
            if (val!=null){
            	val = ((String)val).trim();
            }
          }
          // With a quote defined every field is quoted; a null value becomes "", so an empty field
          // is written as two quote characters.
          if (quote!=null){
          	if (val==null){
          		val = "";
          	}
            sb.append(quote).append(val).append(quote);
          }else{ 
          	//quote = null
          	if (!empty){
              if (enableHealthNormalize){
            		if ("true".equals(prop.getProperty("hl7")) || "true".equals(prop.getProperty("hprim"))){
            			// Field index 1 of an MSH record (hl7) or an H record (hprim) is written
            			// without normalisation.
            			if ("MSH".equals(record.getRecordName()) && "true".equals(prop.getProperty("hl7")) && (i==1)){
            				if (trace){
                        System.err.println("don't normalize HL7 field MSH."+name);
            				}
            			}else if ("H".equals(record.getRecordName()) && "true".equals(prop.getProperty("hprim")) && (i==1)){
            				if (trace){
                        System.err.println("don't normalize HPRIM field H."+name);
            				}
              	}else{ // not the field which require no normalisation
                  try{
                	  val = healthNormalise(val.toString(),healthProp,trace);
                  }catch(Exception e){e.printStackTrace();}
              	}
            	}
            }
          	sb.append(val.toString());
          }
          }
        }
      }
    }
    // Splits long output. The first chunk takes appendLength characters, and each later chunk
    // starts with appendDelimiter+appendField+separator[0] and carries up to appendLength minus
    // that header's length. Example: appendLength 10, a 3-character header and 20 characters give
    // chunks of 10, 3+7 and 3+3 characters. Each split adds one to totalRecords.
    if (appendLength > 0 && sb.length() > appendLength){
    	int sblen = sb.length();
    	StringBuffer asb = new StringBuffer(sb.substring(0,appendLength));
    	String ad = prop.getProperty("appendDelimiter");
    	String af = prop.getProperty("appendField");
    	int headl = ad.length()+af.length()+separator[0].length();
    	int size = 0;
    	for (int len=appendLength; len<sblen; len+=appendLength-headl){
    		asb.append(ad).append(af).append(separator[0]);
    		if (sblen-len+headl > appendLength){
    			size = appendLength-headl;
    		}else{
    			size = sblen-len;
    		}
    		asb.append(sb.substring(len,len+size));
    	}
    	sb = asb;
    	int seg = 1; String sn;
    	if ((sn = prop.getProperty("totalRecords"))!=null){
    		seg += Integer.parseInt(sn);
    	}
    	(prop).put("totalRecords",Integer.toString(seg));
    }
    
    // remove the first level indicator, since this is only used interally!
    if (first)
    {
      // Only the call that set the marker removes it, so nested calls do not clear it for their
      // caller.
      prop.remove("first-level");
    }

    // dump into the output string buffer if an external container has been
    // supplied (such as when the recursive algorithm is invoked)

    String ret = sb.toString();
    // Here container is non-null only when it was not used as sb (splitting active) or when the
    // caller passed one; the finished text is appended once.
    if (container != null)
    {
      ((StringBuffer) container).append(ret);
    }
    return ret;
  }

  
  // Replaces delimiter characters with escape sequences, using the health-delimiters string by
  // position: 0→F, 1→S, 2→R, 3 is the escape character →E, 4→T. An empty mode means "default",
  // "none" returns the input unchanged, and "all" applies every replacement. Otherwise tokens such
  // as "F:" or "br:" in the mode select replacements. "default" handles only the escape character
  // and line breaks.
  private String healthNormalise(String s,Properties prop, boolean trace) {
  	String healthEscapeAssemble = prop.getProperty("health-escape-assemble");
		
		if (StringUtility.isEmpty(healthEscapeAssemble))healthEscapeAssemble = "default";//default mapping
		String delimiters = prop.getProperty("health-delimiters");
		
		char escape = delimiters.charAt(3);

		String r = s;
		
		if ("none".equals(healthEscapeAssemble)) return r;
		// the escape character itself is replaced by default
		if ("default".equals(healthEscapeAssemble) ||
				"all".equals(healthEscapeAssemble) ||
				healthEscapeAssemble.indexOf("E:")!=-1) 
			r = StringUtility.replace(r, delimiters.charAt(3)+"", (escape+"E"+escape));
		
		if ("all".equals(healthEscapeAssemble) || 
		    healthEscapeAssemble.indexOf("F:")!=-1) 
			r = StringUtility.replace(r, delimiters.charAt(0)+"", (escape+"F"+escape));
		
		
		if ("all".equals(healthEscapeAssemble) || 
		    healthEscapeAssemble.indexOf("S:")!=-1) 
			r = StringUtility.replace(r,delimiters.charAt(1)+"", (escape+"S"+escape));

		if ("all".equals(healthEscapeAssemble) || 
		    healthEscapeAssemble.indexOf("R:")!=-1){
			r = StringUtility.replace(r,delimiters.charAt(2)+"", (escape+"R"+escape));
		}

    if ("all".equals(healthEscapeAssemble) || 
        healthEscapeAssemble.indexOf("T:")!=-1){
			r = StringUtility.replace(r,delimiters.charAt(4)+"", (escape+"T"+escape));
    }

		
    if ("default".equals(healthEscapeAssemble) ||
    		"all".equals(healthEscapeAssemble) ||
    		healthEscapeAssemble.indexOf("br:")!=-1){
			// "\r\n" is replaced before "\n" so a CRLF pair yields one .br sequence and leaves no
			// stray carriage return.
			r = StringUtility.replace(r,"\r\n",escape+".br"+escape);
			r = StringUtility.replace(r,"\n",escape+".br"+escape);
  	}
		
		// Tracing prints only values that the replacements changed.
		if (trace){
			if (!s.equals(r)){
				System.err.println("\t\thealthNormalise: ["+s+"] -> ["+r+"]");
			}
		}
		
		return r;
	}

}
