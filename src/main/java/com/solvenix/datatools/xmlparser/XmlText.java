/*
 * Holds a text node's string and converts it on demand: it is written unchanged to the formatter,
 * or parsed as double, int or memory size, for example "2k" gives 2048. Overloads with a default
 * return it for null or empty text.
 */
package com.solvenix.datatools.xmlparser;

public class XmlText extends XmlEntity
{
	protected String data;
	public XmlText(String value, int pos)
	{
		data = value;
	}

	@Override
	protected void xmlPrettyString(XMLDataFormatter data)
	{
		data.append(this.data);
	}
	public double getDouble()
	{
		return Double.parseDouble(data);
	}
	public double getDouble(double defaultValue)
	{
		if (data!= null && data.length() > 0)
			return Double.parseDouble(data);
		return defaultValue;
	}
	public int getInt()
	{
		return Integer.parseInt(data);
	}
	public int getInt(int defaultValue)
	{
		if (data!= null && data.length() > 0)
			return Integer.parseInt(data);
		return defaultValue;
	}
	public long getOptionalMemorySize()
	{
		return parseMemorySize(data);
	}
	public long getOptionalMemorySize(long defaultValue)
	{
		if (data!= null && data.length() > 0)
			return parseMemorySize(data);
		return defaultValue;
	}
}
