package zenvizo.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.FileAppender;
import org.apache.log4j.helpers.LogLog;
import org.apache.log4j.spi.LoggingEvent;

/**
 * A daily rolling log file for Windows, where a file that is open cannot be renamed: when the
 * period of the date pattern changes, the file is copied to its dated name (the file name
 * followed by the pattern, "'.'yyyy-MM-dd" by default) and emptied, instead of being renamed.
 */
public class JBDailyRollingFileAppender extends FileAppender
{
	private String datePattern = "'.'yyyy-MM-dd";
	private SimpleDateFormat format;
	/** The period label of what the file holds now. */
	private String currentPeriod;

	public void setDatePattern(String pattern) {
		this.datePattern = pattern;
		this.format = null;
	}

	public String getDatePattern() {
		return datePattern;
	}

	private String period(long time) {
		if (format == null) format = new SimpleDateFormat(datePattern);
		return format.format(new Date(time));
	}

	@Override
	public void activateOptions() {
		super.activateOptions();
		if (fileName != null) {
			File f = new File(fileName);
			currentPeriod = period(f.exists() && f.length() > 0 ? f.lastModified() : System.currentTimeMillis());
		}
	}

	@Override
	protected void subAppend(LoggingEvent event) {
		String now = period(System.currentTimeMillis());
		if (currentPeriod != null && !now.equals(currentPeriod)) {
			try {
				rollOver(now);
			} catch (IOException e) {
				LogLog.error("rollOver() failed for " + fileName, e);
			}
		}
		super.subAppend(event);
	}

	/** Copies the file to its dated name and starts it again empty. */
	private void rollOver(String now) throws IOException {
		String dated = fileName + currentPeriod;
		closeFile();
		try {
			Files.copy(new File(fileName).toPath(), new File(dated).toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			currentPeriod = now;
			setFile(fileName, true, bufferedIO, bufferSize);
			throw e;
		}
		currentPeriod = now;
		setFile(fileName, false, bufferedIO, bufferSize);
	}
}
