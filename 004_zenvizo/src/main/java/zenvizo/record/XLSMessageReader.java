/*
 * Reads one sheet of an HSSF (.xls) workbook row by row and returns each row as a CSV-style line.
 * setJmsReader or printOut opens the workbook through init, which picks the sheet by sheetNumber
 * and prepares the row iterator and formula evaluator. readMessage requires that setup, then
 * returns one line per call and null once rows run out. Numeric values are quoted only when their
 * formatted text contains the separator, text and error values are always quoted, and formulas are
 * evaluated before formatting. main offers a command-line path that prints every row of a file to
 * standard output.
 */
package zenvizo.record;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.Iterator;

import javax.jms.BytesMessage;

import zenvizo.jms.Delegate;
import zenvizo.jms.FSBytesMessage;
import zenvizo.record.cci.MessageReader;
import zenvizo.util.ClassVersion;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.CellValue;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FormulaEvaluator;

/**
* Return message (a line) from excel file in CSV format
* separator is , or the string passed by setSeparator() method
* set system property DEBUG_LMR to true during debug,
* this command line expects a file name as argument and send stdout the corrsponding CSV format
**/
@ClassVersion(date="06/12/2011",reason="bug fixed : add separator for numeric cells containing separator (ie 10,3)")
public class XLSMessageReader
    implements MessageReader
{ 
	private HSSFWorkbook workbook;
	private HSSFSheet    sheet;
	private FormulaEvaluator evaluator;
	private DataFormatter formatter;
	/**
	 * POI's row iterator yields only rows that exist in the sheet, so undefined rows produce no
	 * empty lines.
	 */
	private Iterator     rows;
	private String       separator;
	/**
	 * Zero-based index passed to getSheetAt; it must be set before init runs, since init reads it
	 * once.
	 */
	protected int        sheetNumber;
	/**
	 * Guards readMessage; it stays false when setJmsReader gets a non-file message or init fails.
	 */
	private volatile boolean initialized;
	/**
	 * Counts readMessage calls for debug output only, including the final call that finds no row.
	 */
	private volatile int rowNum;
    /**
     * Holds the message only when it was not opened as a workbook; after a successful open it is
     * left unchanged.
     */
    BytesMessage jms;
    /**
     * Read once per instance at construction; main overrides it from its own flags.
     */
    boolean debug = "true".equals(System.getProperty("DEBUG_LMR"));
    
    public XLSMessageReader() { 
        super();
        separator = ","; 
        formatter = new DataFormatter();
    } 
    
    /**
    * return the current separator string
    */
    public String getSeparator() { return separator; }
    /**
    * set the separator string
    */
    public void setSeparator(String separator) { this.separator = separator; }
    
    /**
    * return the sheet number to parse
    */
    public int getSheetNumber() { return sheetNumber; }
    /**
    * set the sheet number to parse
    */
    public void setSheetNumber(int sheetNumber) { this.sheetNumber = sheetNumber; }

    /**
     * Opening and sheet selection happen together, so an out-of-range sheetNumber fails here
     * before any row is read.
     */
    private void init(InputStream is) throws IOException {
    	workbook = new HSSFWorkbook(is);
    	sheet = workbook.getSheetAt(getSheetNumber());
    	evaluator = workbook.getCreationHelper().createFormulaEvaluator();
    	rows = sheet.rowIterator();
        rowNum = 0;
        initialized = true;
        if(debug) System.err.println("XLSMessageReader initialized using sheet number "+sheetNumber+" \\o/");
    }

    public String readMessage() throws IOException {
        if(!initialized) throw new RuntimeException("not initialized");
    	StringBuilder sb = new StringBuilder();
        // Incremented before the end check, so the call returning null is also numbered.
        rowNum++;
    	if(!rows.hasNext()) {
            if(debug) System.err.println("row="+rowNum+" : no more row :-(");
            return null;
        }
    	HSSFRow row = (HSSFRow)rows.next();
    	// Cells are indexed up to the last cell number, and null cells give empty fields.
    	for(int i = 0; i < row.getLastCellNum(); i++) {
    		if(i > 0) sb.append(separator);
    		HSSFCell cell = row.getCell(i);
            if(cell != null) {
                if(debug) System.err.println("row="+rowNum+" col="+(i+1)+" type="+cell.getCellType()+" format=["+cell.getCellStyle().getDataFormatString(workbook)+"] cell=["+cell+"]");
        		switch (cell.getCellType())	{
        			case HSSFCell.CELL_TYPE_NUMERIC	:
        				String s = formatter.formatCellValue(cell);
            			// With separator ",", a number formatted as "10,3" becomes "\"10,3\"",
            			// while "10.3" stays unquoted; its inner quotes are not doubled, unlike
            			// text.
            			if(s.indexOf(separator) != -1) sb.append("\"");
        				sb.append(s);
                        if(s.indexOf(separator) != -1) sb.append("\"");
            			break;
        			case HSSFCell.CELL_TYPE_STRING	:
        				// Text is always quoted and embedded quotes are doubled.
        				sb.append("\"").append(formatter.formatCellValue(cell).replace("\"", "\"\"")).append("\"");
        				break;
        			case HSSFCell.CELL_TYPE_FORMULA	:
        				// The formula is evaluated, and the result's type decides the output:
        				// booleans as true/false, strings quoted with doubled quotes, errors
        				// quoted, numbers quoted only if they contain the separator.
        				CellValue cellValue = evaluator.evaluate(cell);
        				switch (cellValue.getCellType()) {
        					case HSSFCell.CELL_TYPE_BOOLEAN	:
        						sb.append(cellValue.getBooleanValue());
        						break;
        					case HSSFCell.CELL_TYPE_STRING:
        						sb.append("\"").append(formatter.formatCellValue(cell,evaluator).replace("\"", "\"\"")).append("\"");
        						break;
        					case HSSFCell.CELL_TYPE_ERROR:
        						sb.append("\"").append(formatter.formatCellValue(cell,evaluator)).append("\"");
        						break;
        					case HSSFCell.CELL_TYPE_NUMERIC:
            	               String s2 = formatter.formatCellValue(cell,evaluator);
                        	   if(s2.indexOf(separator) != -1) sb.append("\"");
                               sb.append(s2);
                               if(s2.indexOf(separator) != -1) sb.append("\"");
        						break;
        				}
        				break;
        			case HSSFCell.CELL_TYPE_BOOLEAN	:
        				sb.append(formatter.formatCellValue(cell));
        				break;
        			case HSSFCell.CELL_TYPE_ERROR	:
        				sb.append("\"").append(formatter.formatCellValue(cell)).append("\"");
        				break;
 					// CELL_TYPE_BLANK 
        		}
            } else {
                 if(debug) System.err.println("row="+rowNum+" col="+(i+1)+" cell is null");
            }
    	}
        if(debug) System.err.println("=> row="+rowNum+" = ["+sb.toString()+"]");
    	return sb.toString();
    }    

	/**
	 * Stream input is not supported; rows come only from a workbook opened by setJmsReader or
	 * printOut.
	 */
	public void setStreamReader(Reader reader) {}
	public Reader getStreamReader() { return null; }
	/**
	 * Only file-backed messages are opened, reading the File obtained from Delegate.getContent;
	 * errors are printed, not thrown, and the message is kept while the reader stays
	 * uninitialized.
	 */
	public void setJmsReader(BytesMessage msg) {
        if (msg instanceof FSBytesMessage) {
            try {
                FileInputStream in = new FileInputStream((File)Delegate.getContent(msg));
                init(in);
            } catch(Exception x) {
                System.err.println("XLSMessageReader error : "+x);
                jms = msg;
            }
        }
        else jms = msg;
    }
	public BytesMessage getJmsReader() { return jms; }
	public void close() {}

	/**
	 * A single argument is taken as the file name; otherwise -f, -s and -sep each consume the next
	 * argument, -d turns debug on, and any other argument is ignored.
	 */
	public static void main(String [] args) throws Exception {
        XLSMessageReader reader = new zenvizo.record.XLSMessageReader();
        reader.debug = false;
        String filename = null;
        if(args.length == 1) filename = args[0];
        else for(int i = 0; i < args.length; i++) {
            if("-f".equals(args[i]) && i < args.length-1) filename = args[++i];
            else if("-s".equals(args[i]) && i < args.length-1) reader.setSheetNumber(Integer.parseInt(args[++i]));
            else if("-sep".equals(args[i]) && i < args.length-1) reader.setSeparator(args[++i]);
            else if("-d".equals(args[i])) reader.debug = true;
            }
        reader.printOut(filename);
    }

	/**
	 * Prints each row line in order until readMessage returns null at the end of the sheet.
	 */
	protected void printOut(String filename) throws IOException {
        init(new FileInputStream(filename));
		String line;
		while((line = readMessage()) != null) System.out.println(line);
	}

}
