package zenvizo.jms.gw;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPFileEntryParser;
import org.apache.commons.net.ftp.parser.DefaultFTPFileEntryParserFactory;

/**
 * Reads the lines of an FTP directory listing (LIST) into TxFile, with the commons-net parser of
 * the format ("UNIX" by default, "WINDOWS", "OS/400", "VMS", "MVS", "NETWARE", ...).
 */
public class DirParser
{
	String format = "UNIX";

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	/** the files of the listing lines; directories too if withDirectories */
	public TxFile [] parse(String [] lines, boolean withDirectories) {
		FTPFileEntryParser parser = new DefaultFTPFileEntryParserFactory().createFileEntryParser(format);
		List<TxFile> l = new ArrayList<TxFile>();
		for (int i = 0; lines != null && i < lines.length; i++) {
			FTPFile f = parser.parseFTPEntry(lines[i]);
			if (f == null || ".".equals(f.getName()) || "..".equals(f.getName()))
				continue;
			if (f.isDirectory() && !withDirectories)
				continue;
			TxFile t = new TxFile(f.getName());
			t.setSize(f.getSize());
			t.setDirectoty(f.isDirectory());
			if (f.getTimestamp() != null)
				t.setRemoteDate(f.getTimestamp().getTimeInMillis());
			l.add(t);
		}
		return l.toArray(new TxFile[l.size()]);
	}
}
