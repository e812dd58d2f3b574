package com.solvenix.datatools.xmlparser;

import java.util.ArrayList;

/**
 * Base of parsed nodes; parent is null only at the top of a tree, and getPath relies on that to
 * stop.
 */
public abstract class XmlEntity
{
	/** back pointer */
	protected XmlElement parent;
	/** position found in source text for error reporting */
	int pos;
	/** used so that when reading data we know if it was touched or not */
	boolean touched;
	
	
	/**
	 * convert a node to be a boolean value. 
	 * text is compared to a known list of boolean expressions 
	 * & null returns false,
	 * otherwise a unknown or unsupported string will throw a IllegalStateException
	 * @param key tag name used for error
	 * @param text the value to convert
	 * @return boolean value
	 */
	protected boolean convert2Boolean(String key, String text) throws IllegalStateException
	{
		// Null means false, but an empty or unlisted string throws.
		if (text == null)
			return false;
		if (text.equalsIgnoreCase("true"))
			return true;
		if (text.equalsIgnoreCase("enabled"))
			return true;
		if (text.equalsIgnoreCase("t"))
			return true;
		if (text.equalsIgnoreCase("yes"))
			return true;
		if (text.equalsIgnoreCase("y"))
			return true;

		if (text.equalsIgnoreCase("disabled"))
			return false;
		if (text.equalsIgnoreCase("false"))
			return false;
		if (text.equalsIgnoreCase("f"))
			return false;
		if (text.equalsIgnoreCase("no"))
			return false;
		if (text.equalsIgnoreCase("n"))
			return false;
		
		throw new IllegalStateException("error in XML key [" + key + "] value found=[" + text + "] is not valid for boolean value expected [true,enabled,t,false,f,disabled,yes,no,y,n]");
	}
	/**
	 * Digits come first, then at most a k, m or g suffix; a digit after the suffix throws.
	 * Example: "4m" gives 4*1024*1000 = 4096000, and "2g" gives 2048000000.
	 */
	protected long parseMemorySize(String value)
	{
		char[] arr = value.toCharArray();
		StringBuilder sb = new StringBuilder();
		int mul = 1;
		for (char cc : arr)
		{
			if (Character.isDigit(cc))
			{
				if (mul != 1)
					throw new NumberFormatException("badly formated memory/size string " + value);
				sb.append(cc);
				continue;
			}
			if (Character.toLowerCase(cc) == 'g')
				mul = 1024*1000*1000;
			else if (Character.toLowerCase(cc) == 'm')
				mul = 1024*1000;
			else if (Character.toLowerCase(cc) == 'k')
				mul = 1024;
			else
				throw new NumberFormatException("expected digit or kmg in string "+value);
		}
		// Empty input or a bare suffix leaves no digits, so Long.parseLong throws
		// NumberFormatException.
		return Long.parseLong(sb.toString())*mul;
	}
	/**
	 * get the XML path for this tag element example  server/config/root
	 * to the root with out any attributes
	 */
	public String getPath()
	{
		return getPath(null);
	}
	/**
	 * get a XPATH from this to the XmlElement supplied in stopNode. 
	 * use in conjunction with the Debug flag on XMLDocument
	 * @param stopNode till when to stop creating the XPATH
	 */
	public String getPath(XmlEntity stopNode)
	{
		XmlEntity tt = this;
		StringBuilder sb = new StringBuilder();
		ArrayList<String> list = new ArrayList<String>();
		// Walks parent links up to the root or stopNode, whichever comes first; stopNode itself is
		// not included, and a non-ancestor stopNode never stops the walk.
		while (tt != null && tt != stopNode)
		{
			if (tt instanceof XmlElement)
				list.add(((XmlElement)tt).tagName);
			else if (tt instanceof XmlText)
				list.add("TextNode");
			else
				list.add(tt.getClass().getName());
			
			tt = tt.parent;
		}
		// Names were collected leaf first, so read them backwards to print root first, as in
		// server/config/root.
		for (int i =list.size()-1; i >= 0; --i)
		{
			if (sb.length() > 0)
				sb.append("/");
			String t2 = list.get(i);
			sb.append(t2);
		}
		return sb.toString();
	}
	
	protected abstract void xmlPrettyString(XMLDataFormatter data);
	
	protected static class XMLDataFormatter
	{
		private static final char Newline = '\n';
		private static final char Space = ' ';
		private final StringBuilder output = new StringBuilder();
		private boolean pretty = true;
		private String tab = "    ";
		private int offset = 0;
		protected int nested = 0;
		protected boolean indent;
		protected boolean oneLinePerAttribute = true;
		protected boolean sortAttributes = true;
		protected boolean spaceBtwElements = true;
		public boolean skipTouched;
		private int length;
		
		public XMLDataFormatter()
		{
		}
		
		
		public XMLDataFormatter(boolean prettyPrint, int offset, int tabLen)
		{
			this.pretty = prettyPrint;
			this.offset = offset;
			// A negative tabLen keeps the default four-space tab.
			if (tabLen >= 0)
			{
				tab ="";
				for (int i=0; i <tabLen; ++i)
					tab += " ";
			}
		}

		public XMLDataFormatter(boolean prettyPrint, int offset, String tab)
		{
			this.pretty = prettyPrint;
			this.offset = offset;
			this.tab = tab;
		}	
			
		@Override
		public String toString() 
		{
			return output.toString();
		}
		public void append(String key, String value)
		{
			// The first write after newLine gets the indent; otherwise attributes are separated by
			// one space.
			if (indent)
				doIndent();
			else
				output.append(Space);
			String line = key+"=\""+escapedQuoted(value)+"\"";
			output.append(line);
			length += line.length();
		}
		
		//TODO expand escaping 
		private String escapedQuoted(String value)
		{
			StringBuilder sb = new StringBuilder();
			for (char cc : value.toCharArray())
			{
				if (cc == '"' || cc =='\\')
				{
					sb.append('\\');
					sb.append(cc);
				}
				else if (cc == '\n')
				{
					sb.append("\\n");  // converting newline to the 2 bytes slash&n
				}
				else
					sb.append(cc);
			}
			return sb.toString();
		}

		private void doIndent()
		{
			indent = false;
			for (int i=0; i < offset; ++i)
				output.append(Space);
			for (int i=0; i < nested; ++i)
				output.append(tab);
			// Indentation counts towards length. Example: offset 1, nested 2, four-space tab gives
			// 9.
			length += nested*tab.length()+offset;
		}
		public void newLine()
		{
			if (pretty)
			{
				output.append(Newline);
				indent = true;
			}
			// Reset even when not pretty, so getLength always measures from the last newLine call.
			length =0;
		}
		public void append(char cc)
		{
			output.append(cc);
			if (cc == Newline)
			{
				length = 0;
				indent = true;
			}
		}
		public void append(String data)
		{
			if (indent)
				doIndent();
			// Plain data is not added to length; only key/value pairs and indentation are.
			output.append(data);
		}
		public int getLength()
		{
			return length;
		}
	}
}
