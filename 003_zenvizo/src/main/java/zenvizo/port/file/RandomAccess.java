package zenvizo.port.file;

import java.io.EOFException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Collection;

import zenvizo.convert.CharacterSetMap;
import zenvizo.record.cci.DomMetaData;
import zenvizo.record.cci.DomRecord;
import zenvizo.util.MethodInvisible;
import zenvizo.util.MethodParameterNames;
import zenvizo.util.MethodReturnName;

/**
 * Port to access a fixed length sequential file. It allows operation of
 * adding, retrieving, searching, modifying data using a business record.
 */
public class RandomAccess {
	/**
	 * Opened lazily by open() and kept open across calls; its file pointer is the "current record"
	 * that read and modify use.
	 */
	RandomAccessFile raf;

	String fileName;

	/**
	 * "rwd" writes content updates through to the device on every write.
	 */
	String mode = "rwd";

	/**
	 * File offset just past the last record matched by get; 0 means there is no earlier match.
	 */
	long afterGet;

	@MethodInvisible(value = "true")
	/**
	 * Set the data file name.
	 */
	public void setFileName(String val) {
		this.fileName = val;
	}

	/**
	 * Return the data file name.
	 */
	@MethodInvisible(value = "true")
	public String getFileName() {
		return this.fileName;
	}

	@MethodInvisible(value = "true")
	/**
	 * Set the file access mode, as used by RandomAccessFile.
	 */
	public void setMode(String val) {
		this.mode = val;
	}

	/**
	 * Return the file access mode.
	 */
	@MethodInvisible(value = "true")
	public String getMode() {
		return this.mode;
	}

	/**
	 * Add a record at the end of the data file.
	 * @param rec record to write.
	 * @throws IOException problem reading the data.
	 */
	@MethodParameterNames(value = "record")
	public void add(DomRecord rec) throws IOException {
		open();
		byte[] buff = assemble(rec);
		// Always appends, whatever the current pointer, and leaves the pointer after the new
		// record.
		long length = raf.length();
		raf.seek(length);
		raf.write(buff, 0, buff.length);
	}

	/**
	 * Get a record from the sequential file. The searched record is defined
	 * by a record called the template record or criteria record. The returned
	 * record contains all values of the file corresponding to the data present
	 * template record. If the criteria record contains all values, only one
	 * value may be returned.
	 * @param rec criteria record.
	 * @return the same record which will be filled with values of the matching
	 * record in the file. The return record is a reference to the same instance
	 * as the send one but in a different state (more populated). The search
	 * always starts at the beginning of the file.
	 */
	@MethodParameterNames(value = "criteriaRecord")
	@MethodReturnName(value = "resultRecord")
	public DomRecord get(DomRecord rec) throws IOException {
		return get(rec, true);
	}

	/**
	 * Get a record from the sequential file.
	 * @param rec record describing the searched record.
	 * @param first true reads from 0, false reads after the last get.
	 * @return the input record in the same state except more populated.
	 * @throws IOException problem reading the data.
	 */
	DomRecord get(DomRecord rec, boolean first) throws IOException {
		open();
		if (first) {
			raf.seek(0);
		} else if (afterGet != 0) {
			raf.seek(afterGet);
		}
		// The assembled criteria record serves as the pattern; its blank characters act as
		// wildcards in matches().
		String cont = (String) rec.assemble();
		String encoding = getEncoding(rec);
		int sz = 0;
		byte[] read = new byte[getRecordLength(rec)];
		// A short final read leaves stale bytes from the earlier record in the buffer's tail,
		// because sz is not checked.
		while ((sz = raf.read(read, 0, read.length)) != -1) {
			String val = null;
			if (encoding != null) {
				val = new String(read, encoding);
			} else {
				val = new String(read);
			}
			if (matches(cont, val)) {
				// afterGet holds the end of the match, while the pointer goes back to its start,
				// so a following modify() overwrites the matched record.
				afterGet = raf.getFilePointer();
				long pos = raf.getFilePointer() - read.length;
				raf.seek(pos);
				rec.parse(val);
				return rec;
			}
		}
		// On no match the pointer stays at end of file and afterGet keeps its old value.
		return null;
	}

	/**
	 * Get a collection of the records from the sequential file that match the
	 * criteria record.
	 * @param rec criteria record
	 * @return the collection of matching records.
	 * @throws IOException problem reading the data.
	 */
	@MethodParameterNames(value = "criteriaRecord")
	@MethodReturnName(value = "resultCollection")
	public Collection search(DomRecord rec) throws IOException {
		return new MatchingCollection(this, rec);
	}

	/**
	 * Read the current sequential value in the data file pointed by the internal
	 * counter. This method reads the next record even if the last operation was
	 * a write or a previous read.
	 * @param containerRecord an empty record controlling the record to read. The
	 * same instance of the given record will be filled with values from the record
	 * in the file and returned.
	 * @return the same containerRecord populated except in case of EOF.
	 * @throws IOException problem reading the data.
	 */
	@MethodParameterNames(value = "containerRecord")
	@MethodReturnName(value = "resultRecord")
	public DomRecord read(DomRecord rec) throws IOException {
		open();
		int len = getRecordLength(rec);
		byte[] buff = new byte[len];
		String encoding = getEncoding(rec);
		try {
			// A partial last record raises EOFException and is reported as null, like a clean end
			// of file.
			raf.readFully(buff);
			String val = null;
			if (encoding != null) {
				val = new String(buff, encoding);
			} else {
				val = new String(buff);
			}
			rec.parse(val);
			return rec;
		} catch (EOFException e) {
			return null;
		}
	}

	/**
	 * Modify the current record present in the data file and pointed by the
	 * internal counter. To modify a set of records, search the file, then for
	 * each, change the values in the record and modify the record.
	 * @param rec modified record. The modified record must lay within the same
	 * lenght then the originally one.
	 * @throws IOException problem reading the data.
	 */
	@MethodParameterNames(value = "record")
	public void modify(DomRecord rec) throws IOException {
		open();
		byte[] buff = assemble(rec);
		// Writes at the current pointer, so the record length must not exceed the original, or it
		// overwrites the next one.
		raf.write(buff, 0, buff.length);
	}

	/**
	 * Close the file. A read operation after is possible. A new file access
	 * will be performed
	 */
	@MethodInvisible(value = "true")
	public void close() {
		if (raf != null) {
			try {
				raf.close();
			} catch (IOException e) {
			}
			raf = null;
		}
	}

	private void open() throws IOException {
		if (raf == null) {
			raf = new RandomAccessFile(fileName, mode);
		}
	}

	private int getRecordLength(DomRecord rec) {
		DomMetaData md = rec.getMetaData();
		String val = md.getProperty("record-length");
		// Metadata must define "record-length"; a missing or non-numeric value throws
		// NumberFormatException.
		return Integer.parseInt(val);
	}

	private byte[] assemble(DomRecord rec) throws IOException {
		rec.getMetaData();
		String encoding = getEncoding(rec);
		String ass = (String) rec.assemble();
		if (encoding == null)
			return ass.getBytes();
		return ass.getBytes(encoding);
	}

	private String getEncoding(DomRecord rec) {
		DomMetaData md = rec.getMetaData();
		String encoding = md.getProperty("encoding");
		if (encoding != null) {
			try {
				CharacterSetMap coder = null;
				// The "encoding" property names a CharacterSetMap class. If it cannot be loaded,
				// the raw property value is used as the charset name instead.
				coder = (CharacterSetMap) Class.forName(encoding).newInstance();
				encoding = coder.getCharsetName();
			} catch (Exception e) {
			}
		}
		return encoding;
	}

	private boolean matches(String what, String where) {
		int l1 = what.length();
		int l2 = where.length();
		// A position matches when the criteria character is a space or equal. Only the common
		// prefix is compared, so shorter criteria ignore the tail: "AB  X" matches "ABCDX".
		for (int i = 0; i < l1 && i < l2; i++) {
			char c = what.charAt(i);
			if (c != ' ' && c != where.charAt(i)) {
				return false;
			}
		}
		return true;
	}
}
