/*
 * Splits a text file into blocks separated by blank lines and turns each block into a
 * DomMappedRecord whose metadata names zenvizo.record.LdifCodec as both parser and assembler.
 * Callers call nextRecord until it returns null and then close. The reader stays open between
 * calls, so records come out in file order.
 */
package zenvizo.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import zenvizo.record.DelegateRec;
import zenvizo.record.DomMetaDataImpl;
import zenvizo.record.cci.DomMappedRecord;

public class LdifParser {
			
	File file;
	BufferedReader br;
	String recordName;
	
	public LdifParser(File file) throws IOException {
		// if non existant -> IOException
		this.file = file;
		br = new BufferedReader(new FileReader(file));
	}
	
	public void close() {
		try {
			br.close();
		} catch (Exception e) {}
	}
	
	
	public DomMappedRecord nextRecord() throws IOException {
		String content = readNextRecord();
		if (content == null) {
			return null;
		}
		// create an empty DomMappedRecord using the ldif codec
		DomMappedRecord record = DelegateRec.createMappedRecord();
		
		DomMetaDataImpl md = new DomMetaDataImpl();
		md.setParser ("zenvizo.record.LdifCodec");
		md.setAssembler ("zenvizo.record.LdifCodec");
		record.setMetaData(md);
		
		// set the recordName
		if (!StringUtility.isEmpty(recordName)) {
			record.setRecordName(recordName);
		}
		
		// parse content
		record.parse(content);
		
		return record;
	}
		
	public String getRecordName() {
		return recordName;
	}

	public void setRecordName(String recordName) {
		this.recordName = recordName;
	}

	/**
	 * Collects lines up to the first whitespace-only line or end of file, keeping each line
	 * untrimmed and ending it with \n. It returns null only at end of file with nothing collected,
	 * so two consecutive blank lines yield an empty string instead of null.
	 */
	private String readNextRecord() throws IOException {
		StringBuilder sb = new StringBuilder();
		String line;
		while ((line = br.readLine()) != null && line.trim().length() != 0) {
			sb.append(line).append("\n");
		}
		if (line == null && sb.length() == 0) {
			return null;
		} else {
			return sb.toString();
		}
	}
	
	public static void main(String[] args) throws Exception {
		
		LdifParser parser = new LdifParser(new File(args[0]));
		DomMappedRecord record;
		while ((record=parser.nextRecord()) != null) {
			System.out.println("rec ["+record+"]");
			System.out.println("------------------------------------------------");
		}
		parser.close();
	}
	
}
