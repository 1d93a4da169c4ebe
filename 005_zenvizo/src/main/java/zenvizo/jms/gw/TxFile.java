package zenvizo.jms.gw;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

/** A file of a listing (local or remote): name, path, size, dates, type and extra properties. */
public class TxFile implements Serializable
{
	private static final long serialVersionUID = 1L;

	String name;
	String path;
	long size;
	long date;
	long remoteDate;
	String type;
	boolean directoty;
	boolean readOnly;
	Properties properties = new Properties();

	public TxFile() {
	}

	public TxFile(String name) {
		this.name = name;
	}

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getPath() { return path; }
	public void setPath(String path) { this.path = path; }
	public long getSize() { return size; }
	public void setSize(long size) { this.size = size; }
	public long getDate() { return date; }
	public void setDate(long date) { this.date = date; }
	public long getRemoteDate() { return remoteDate; }
	public void setRemoteDate(long remoteDate) { this.remoteDate = remoteDate; }
	public String getType() { return type; }
	public void setType(String type) { this.type = type; }
	public boolean isDirectoty() { return directoty; }
	public void setDirectoty(boolean b) { directoty = b; }
	public boolean isReadOnly() { return readOnly; }
	public void setReadOnly(boolean b) { readOnly = b; }
	public Properties getProperties() { return properties; }
	public void setProperties(Properties p) { properties = p; }

	/** the remote date as yyyy/MM/dd HH:mm:ss */
	public String getHumanRemoteDate() {
		return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date(remoteDate));
	}

	/** the size in bytes, KB, MB or GB */
	public String getHumanSize() {
		if (size < 1024)
			return size + " B";
		String [] units = { "KB", "MB", "GB", "TB" };
		double s = size;
		int u = -1;
		while (s >= 1024 && u < units.length - 1) {
			s /= 1024;
			u++;
		}
		return String.format("%.1f %s", s, units[u]);
	}

	/** name|size|remote date (ms) */
	public String toNameSizeDate() {
		return name + "|" + size + "|" + remoteDate;
	}

	/** a listing line: d or -, size, remote date, name */
	public String toListingLine() {
		return (directoty ? "d " : "- ") + size + " " + getHumanRemoteDate() + " " + name;
	}

	@Override
	public String toString() {
		return name + " (" + size + " bytes, " + getHumanRemoteDate() + ")";
	}
}
