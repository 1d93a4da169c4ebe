package zenvizo.connector;

import java.io.Serializable;

/**
 * A field of a terminal screen: its place, length, value and display attributes.
 */
public class ScreenField implements Serializable
{
	private static final long serialVersionUID = 1L;

	String name;
	int screenNumber;
	int row;
	int column;
	int length;
	Object value;
	String BGColor;
	boolean dim;
	boolean bold;
	boolean blink;
	boolean printable;
	boolean signed;
	boolean transmitable;
	boolean graphic;
	boolean repeatable;
	boolean writable;
	boolean readable;
	boolean protectedField;
	boolean modified;
	boolean bright;
	boolean autoSkip;
	boolean doubleWidth;
	boolean doubleHeight;
	boolean mandatory;
	boolean reverse;
	boolean numeric;
	boolean invisible;
	boolean underline;
	boolean blocking;
	boolean full;

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public int getScreenNumber()
	{
		return screenNumber;
	}

	public void setScreenNumber(int screenNumber)
	{
		this.screenNumber = screenNumber;
	}

	public int getRow()
	{
		return row;
	}

	public void setRow(int row)
	{
		this.row = row;
	}

	public int getColumn()
	{
		return column;
	}

	public void setColumn(int column)
	{
		this.column = column;
	}

	public int getLength()
	{
		return length;
	}

	public void setLength(int length)
	{
		this.length = length;
	}

	public Object getValue()
	{
		return value;
	}

	public void setValue(Object value)
	{
		this.value = value;
	}

	public String getBGColor()
	{
		return BGColor;
	}

	public void setBGColor(String BGColor)
	{
		this.BGColor = BGColor;
	}

	public boolean isDim()
	{
		return dim;
	}

	public void setDim(boolean dim)
	{
		this.dim = dim;
	}

	public boolean isBold()
	{
		return bold;
	}

	public void setBold(boolean bold)
	{
		this.bold = bold;
	}

	public boolean isBlink()
	{
		return blink;
	}

	public void setBlink(boolean blink)
	{
		this.blink = blink;
	}

	public boolean isPrintable()
	{
		return printable;
	}

	public void setPrintable(boolean printable)
	{
		this.printable = printable;
	}

	public boolean isSigned()
	{
		return signed;
	}

	public void setSigned(boolean signed)
	{
		this.signed = signed;
	}

	public boolean isTransmitable()
	{
		return transmitable;
	}

	public void setTransmitable(boolean transmitable)
	{
		this.transmitable = transmitable;
	}

	public boolean isGraphic()
	{
		return graphic;
	}

	public void setGraphic(boolean graphic)
	{
		this.graphic = graphic;
	}

	public boolean isRepeatable()
	{
		return repeatable;
	}

	public void setRepeatable(boolean repeatable)
	{
		this.repeatable = repeatable;
	}

	public boolean isWritable()
	{
		return writable;
	}

	public void setWritable(boolean writable)
	{
		this.writable = writable;
	}

	public boolean isReadable()
	{
		return readable;
	}

	public void setReadable(boolean readable)
	{
		this.readable = readable;
	}

	public boolean isProtected()
	{
		return protectedField;
	}

	public void setProtected(boolean protectedField)
	{
		this.protectedField = protectedField;
	}

	public boolean isModified()
	{
		return modified;
	}

	public void setModified(boolean modified)
	{
		this.modified = modified;
	}

	public boolean isBright()
	{
		return bright;
	}

	public void setBright(boolean bright)
	{
		this.bright = bright;
	}

	public boolean isAutoSkip()
	{
		return autoSkip;
	}

	public void setAutoSkip(boolean autoSkip)
	{
		this.autoSkip = autoSkip;
	}

	public boolean isDoubleWidth()
	{
		return doubleWidth;
	}

	public void setDoubleWidth(boolean doubleWidth)
	{
		this.doubleWidth = doubleWidth;
	}

	public boolean isDoubleHeight()
	{
		return doubleHeight;
	}

	public void setDoubleHeight(boolean doubleHeight)
	{
		this.doubleHeight = doubleHeight;
	}

	public boolean isMandatory()
	{
		return mandatory;
	}

	public void setMandatory(boolean mandatory)
	{
		this.mandatory = mandatory;
	}

	public boolean isReverse()
	{
		return reverse;
	}

	public void setReverse(boolean reverse)
	{
		this.reverse = reverse;
	}

	public boolean isNumeric()
	{
		return numeric;
	}

	public void setNumeric(boolean numeric)
	{
		this.numeric = numeric;
	}

	public boolean isInvisible()
	{
		return invisible;
	}

	public void setInvisible(boolean invisible)
	{
		this.invisible = invisible;
	}

	public boolean isUnderline()
	{
		return underline;
	}

	public void setUnderline(boolean underline)
	{
		this.underline = underline;
	}

	public boolean isBlocking()
	{
		return blocking;
	}

	public void setBlocking(boolean blocking)
	{
		this.blocking = blocking;
	}

	public boolean isFull()
	{
		return full;
	}

	public void setFull(boolean full)
	{
		this.full = full;
	}
}
