package zenvizo.transform;

import java.util.Properties;

import zenvizo.record.DelegateRec;
import zenvizo.record.DomDataImpl;
import zenvizo.record.DomElementImpl;
import zenvizo.record.DomIndexedRecordImpl;
import zenvizo.record.DomMetaDataImpl;
import zenvizo.record.DomRecordImpl;
import zenvizo.record.cci.DataEngine;
import zenvizo.util.ClassVersion;
import zenvizo.util.FileContent;

/**
 * Walks two Xml hierarchies in parallel and sets default values on the target one.
 * 
 * The algorithm follows the elements of the model side and for each element searches sequentially
 * the equivalent elements (by name) in the target DOM tree.  
 * 
 * The init call starts with a IndexedRec model node. 
 * The recursion then occurrs on IndexedRec models only.  
 * Missing data elements are added to the target, and model attributes are copied only where the
 * target does not have them already.
 */
@ClassVersion( date="05/04/2017", reason="New class")
public class XmlDefaultsSetter {
	
	public static boolean debug;
	
	/** Enter a parse and walk loop
	 * @param de The data engine, with empty but initiallized interaction records
	 * @param record the key and record name, separated by a slash 
	 * @param target the record receiving the default values
	 */
	public static void setDefaults( DataEngine de, String record, DomRecordImpl target ) {
		if( de==null ) return;
		
		if( debug ) System.err.println( "Start setDefaults 1 record-name "+record );
		
		// record must hold a slash; without one indexOf gives -1 and substring(0,-1) throws.
		int slash = record.indexOf( "/" );
		String key = record.substring( 0,slash );
		String name = record.substring( slash+1 );
		
		// getIndexedRecord takes the name first, then the key, the reverse of their order in
		// record.
		DomIndexedRecordImpl model = (DomIndexedRecordImpl) de.getIndexedRecord( name,key );
		if( model != null ) {
			setDefaults( model, target ); 
		}
	}
	
	/**
	 * Enter a parse and walk loop
	 * 
	 * @param model the record providing the default values
	 * @param target an indexedrecord, or a record which will be wrapped into an indexedrecord on the fly
	 */
	public static void setDefaults( DomRecordImpl model, DomRecordImpl target ) {
		DomIndexedRecordImpl in, out;
		
		if( debug ) System.err.println( "Start setDefaults 2 " );

		// Plain records are wrapped so the walk can index their children.
		if( model instanceof DomIndexedRecordImpl )
			in = (DomIndexedRecordImpl) model;
		else
			in = (DomIndexedRecordImpl) DelegateRec.createIndexedRecord( model );			

		if( target instanceof DomIndexedRecordImpl )
			out = (DomIndexedRecordImpl) target;
		else 
			out = (DomIndexedRecordImpl) DelegateRec.createIndexedRecord( target );			
		
		if( debug ){
			// The indent property is set on the metadata only in debug mode, to make the printed
			// records readable.
			if( in.getMetaData() != null ) ((DomMetaDataImpl)in.getMetaData()).setProperty( "indent", "yes" );
			System.err.println(); System.err.println( "setDefaults in record:" );
			System.err.println( in.toString() );
			System.err.println();
			if( out.getMetaData() != null ) ((DomMetaDataImpl)out.getMetaData()).setProperty( "indent", "yes" );
			System.err.println(); System.err.println( "setDefaults out record:" );
			System.err.println( out.toString() );
			System.err.println();
		}
		
		setDefaultValues( in, out );
	}
	
	private static void setDefaultValues( DomIndexedRecordImpl in, DomIndexedRecordImpl out ) {
		DomDataImpl dst;
		String dataVal;
		
		if( debug ) System.err.println( "Start setDefaultValues "+in.getElementName());
		setDefaultAttributes( in, out );
		
		int sz = in.size();
		// idx is not reset per model element, so each search resumes after the last match; targets
		// must list equivalents in model order, or a later model element cannot find an earlier
		// target element.
		int idx = -1;
		for( int i=0; i<sz; i++ ) {
			DomElementImpl src = (DomElementImpl) in.get(i);

			if( debug ) System.err.println("\tprocessing "+src.getElementName()+" "+src.getClass().getName());
			boolean processed = false;
			// Every further target element with the same name is handled, so repeated target
			// elements all receive the defaults from one model element.
			while( true ) {
				idx = searchEquivalent( idx, src, out );				
				if( debug ) System.err.println("\t\tsearchEquivalent  returns "+idx);
				if( idx == -1 ) break;			
				// idx is the currently valid position in out node 
				DomElementImpl target = (DomElementImpl) out.get( idx );  
				
				// A data target only gets missing attributes; its value is kept, and processed
				// stops the model value from being added again below.
				if( target instanceof DomDataImpl) {
					setDefaultAttributes( src, target );
					processed = true;
					continue;
				}
				// A record pair recurses, but processed stays false; the skip after the loop still
				// avoids adding a data element for it.
				if( src instanceof DomIndexedRecordImpl ) {
					setDefaultValues( (DomIndexedRecordImpl)src, (DomIndexedRecordImpl)target );
					continue;
				}
				
				// mismatch, keep searching for the next equivalent
				System.err.println( "WARNING node types do not match model "+src.getClass().getName()
						+" target "+target.getClass().getName() );
			}
			// A model record with no equivalent is not copied into the target; only data elements
			// are ever added.
			if( src instanceof DomRecordImpl ) continue;
			if( processed ) {
				if( debug ) System.err.println("\t\tStop, already processed");
				continue;
			}
			// Reaching here means src is data and no target element matched its name, so the value
			// is appended at the end of out.
			dataVal = (String) ((DomDataImpl)src).getValue();
			// Empty model values add nothing, so the target gains no empty elements.
			if( dataVal==null || dataVal.length()==0 ) {
				if( debug ) System.err.println("\t\tskip empty data");
				continue;
			}
			String name = src.getElementName();
			dst = (DomDataImpl) out.addData( name );
			dst.setValue( dataVal );
			if( debug ) System.err.println("\t\tadd data "+name+"="+dataVal);
			setDefaultAttributes( src, dst );
		}
		if( debug ) System.err.println("End setDefaultValues "+in.getElementName());
	}
	
	private static void setDefaultAttributes( DomElementImpl in, DomElementImpl out ) {
		
		if( debug ) System.err.println("\t\tsetAttrs on "+in.getElementName());
		Properties attrIn = in.getRawAttributes();
		if( attrIn == null ) return;
			
		Properties attrOut = out.getRawAttributes();		
		if( attrOut == null ) attrOut = new Properties();
		
		boolean changed = false;
		for( String name : attrIn.stringPropertyNames() ) {
			// Attributes prefixed "xmd-" are never copied to the target.
			if( name.startsWith("xmd-") )continue;	//skip xml-builtin meta-data
			String val = attrIn.getProperty( name );
			// An empty model attribute never sets or overwrites anything.
			if( val.length()==0 )continue;
			
			String outVal = attrOut.getProperty( name );
			// Only absent attributes are filled; an existing target value, even an empty one, is
			// kept.
			if( outVal == null ) {
				changed=true;
				attrOut.setProperty( name, val );
			}
		}
		// setAttributes is called only when something was added, so a target without attributes
		// stays without them if nothing applies.
		if( changed ) {
			out.setAttributes( attrOut );
		}
	}
			
	/**
	 * We walk along the target item fields after position start and find the next element
	 * with the same name as the model element, or -1.
	 */
	private static int searchEquivalent( int start, DomElementImpl  src, DomIndexedRecordImpl out ) {

		String name = src.getElementName(); 
		if( debug ) System.err.println("\t\tsearchEquivalent start name "+name+" idx "+start);
		
		// start is the last matched position, so -1 begins the scan at 0; a start at or past the
		// end returns -1.
		start++;
		int sz = out.size();
		if( start >= sz ) return -1;
		
		for( int i=start; i<sz; i++ ) {
			DomElementImpl dom = (DomElementImpl) out.get(i);
			String gotName = dom.getElementName();
			if( debug ) System.err.println("\t\t\tcheck "+gotName);
			if( name.equals(gotName) ) {
				if( debug ) System.err.println("\t\tsearchEquivalent found "+i);
				return i;
			}
		}
		return -1;
	}
	
	/** test driver
	 */
	public static void main( String[] args ) throws Exception {
		
		String xin = FileContent.getContentAsString( args[0] );
		String xout = FileContent.getContentAsString( args[1] );
		
		DomIndexedRecordImpl in = (DomIndexedRecordImpl) DelegateRec.createIndexedRecord();
		in.parse( xin );

		DomIndexedRecordImpl out = (DomIndexedRecordImpl) DelegateRec.createIndexedRecord();
		DomMetaDataImpl md = (DomMetaDataImpl) DelegateRec.createMetaData();
		// The output record uses this assembler when printed by assemble below.
		md.setAssembler( "zenvizo.record.XmlTransAssembler" );
		out.setMetaData( md );
		out.parse( xout );		
		
		in.parse( xin );
		
    	setDefaults( in, out );
    	System.err.println( out.assemble() );
	}
}
