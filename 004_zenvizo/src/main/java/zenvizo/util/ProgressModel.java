package zenvizo.util;

/**
 * What a long task reports its progress to: a text and a value, or an indeterminate state.
 * JProgressBar has these methods, so a progress bar can stand for it.
 */
public interface ProgressModel
{
	String getString();

	void setString(String s);

	void setIndeterminate(boolean indeterminate);

	void setValue(int value);
}
