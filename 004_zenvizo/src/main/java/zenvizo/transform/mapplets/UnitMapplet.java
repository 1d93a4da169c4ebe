/*
 * Static conversions between Fahrenheit and Celsius and between pounds and kilograms at 0.4536 kg
 * per pound, plus byte counts formatted by StringUtility with its flag set to true.
 */
package zenvizo.transform.mapplets;

import zenvizo.util.StringUtility;

public class UnitMapplet
{
	public static Double tempF2C(Double value)
	{
		// 212 °F gives 100.0 °C.
		return new Double((value.doubleValue()-32)/1.8);
	}
	public static Double tempC2F(Double value)
	{
		return new Double(value.doubleValue()*1.8+32);
	}
	public static Double weigthK2P(Double value)
	{
		return new Double(value.doubleValue()/0.4536);
	}
	public static Double weigthP2K(Double value)
	{
		return new Double(value.doubleValue()*0.4536);
	}
	public static String humanReadableByteCount(long size)
	{
		return StringUtility.humanReadableByteCount(size, true);
	}
}
