package zenvizo.connector;

import java.util.ArrayList;

/**
 * The fields of a terminal screen, in record order, and the cursor position.
 */
public class TerminalMetaData extends ArrayList<ScreenField>
{
	private static final long serialVersionUID = 1L;

	String name;
	int cursorPosition;

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public int getCursorPosition()
	{
		return cursorPosition;
	}

	public void setCursorPosition(int cursorPosition)
	{
		this.cursorPosition = cursorPosition;
	}

	public ScreenField getField(int index)
	{
		return get(index);
	}

	public ScreenField getField(String fieldName)
	{
		for (int i = 0; i < size(); i++)
			if (fieldName.equals(get(i).getName())) return get(i);
		return null;
	}

	public String getName(int index)
	{
		return get(index).getName();
	}

	public int getLength(int index)
	{
		return get(index).getLength();
	}

	public boolean isTransmitable(int index)
	{
		return get(index).isTransmitable();
	}
}
