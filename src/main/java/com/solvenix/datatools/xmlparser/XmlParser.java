/*
 * Hand-written recursive-descent XML reader that builds a tree of XmlElement, XmlText, XmlCData
 * and XmlComment nodes under an XmlDocument. The static entry points load bytes from a class-path
 * resource, a file or a stream, decode them with the platform default charset, and pass the text
 * to parse or parseElement. All parsing runs on one shared cursor over the data. parseElementBody
 * walks a body, recurses for each child element that has one, and returns at its closing tag.
 * Small helpers consume tokens and mostly skip the whitespace after them. Malformed input raises
 * IllegalStateException with a line number.
 */
package com.solvenix.datatools.xmlparser;

import com.solvenix.datatools.bio.BufferedFileInputStream;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class XmlParser
{
	private static final char Tick = '\'';
	private static final char Quote = '"';
	private static final char Backslash = '\\';
	/**
	 * Cursor shared by every private method: data holds the whole input and pos the next unread
	 * index. parse and parseElement replace both, so calls on one instance must not overlap.
	 */
	private char[] data;
	private int pos;
	/**
	 * Maps each element or attribute name to the first String instance seen, so repeated names
	 * share one object for the life of this parser.
	 */
	private Map<String,String> storedNames = new HashMap<String,String>();
	
	/**
	 * Closes the stream even when reading fails, and throws FileNotFoundException when the
	 * resource is absent.
	 */
	public static XmlElement readFile(Class<?> clazz, String _fileName) throws IOException
	{
		InputStream is = clazz.getResourceAsStream(_fileName);
		if (is == null)
			throw new FileNotFoundException(_fileName);
		byte[] ndata;
		try
		{
			ndata = readStream(is);
		}
		finally
		{
			is.close();
		}
		return parseXML(ndata);
	}
	public static XmlElement parseXML(String data)
	{
		XmlParser pp = new XmlParser();
		return pp.parse(data);
	}
	public static XmlElement parseXML(byte[] data)
	{
		XmlParser pp = new XmlParser();
		return pp.parse(new String(data));
	}
	
	public static XmlDocument parseDocument(byte[] data)
	{
		XmlParser pp = new XmlParser();
		return pp.parse(new String(data));
	}
	
	public static XmlDocument parseDocument(InputStream  stream) throws IOException
	{
		byte[] data = readStream(stream);
		XmlParser pp = new XmlParser();
		return pp.parse(new String(data));
	}
	/**
	 * Copies in 8192-byte chunks until read returns -1. It does not close the stream, so each
	 * caller closes it in a finally block.
	 */
	private static byte[] readStream(InputStream  stream) throws IOException 
	{
		// Reads until the end of the stream.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int x;
		while ((x = stream.read(buf)) != -1)
			out.write(buf, 0, x);
		return out.toByteArray();
	}
	public XmlDocument parse(String value)
	{
		data = value.toCharArray();
		pos = 0;
		XmlDocument doc = new XmlDocument();
		// The document acts as the top-level parent, so every root-level node becomes its child.
		parseElementBody(doc);
		return doc;
	}
	private void storeData(XmlElement parent, StringBuilder sb, int pos)
	{
		// Whitespace-only runs between tags are dropped; text with any other character is stored
		// whole, surrounding whitespace included.
		if (sb.toString().trim().length() > 0)
			parent.addChildElement( new XmlText(sb.toString(), pos));
	}
	private void parseElementBody(XmlElement parent)
	{
		// Start of this body; this position is given to every text, CDATA, comment and child node
		// created here, and to the closing-tag error.
		int pos = this.pos;
		StringBuilder sb  = null;
		while (this.pos < data.length)
		{
			if (data[this.pos] == '<')
			{
				if (compare("<?"))  // processing instruction, skipped
				{
					// Stops two short of the end so the lookahead at pos+1 stays inside the array.
					int  end = data.length-2;
					while (this.pos < end)
					{
						if (data[this.pos] == '?'  && data[this.pos+1] == '>')
						{
							this.pos += 2;
							break;
						}
						else
							++this.pos;
					}
					advWhite();
				}
				else if (compare("</"))   // end of element
				{
					if (sb != null)
					{
						storeData(parent, sb, pos);
						sb = null;
					}
				
					// compare already skipped "</" and whitespace; after the name, everything
					// through '>' is discarded before the name is checked against the open
					// element.
					String tagName = readElementName();
					while (this.pos < this.data.length)
					{
						if (this.data[this.pos] == '>')
						{
							++this.pos;
							break;
						}
						++this.pos;
					}
					if (tagName.equals(parent.tagName) == false)
					{
						error(pos, "expected return tag matching "+parent.tagName+" but found "+tagName);
					}
					return;
					
				}
				else if (compareNoAdv("<![CDATA["))
				{
					if (sb != null)
					{
						storeData(parent, sb, pos);
						sb = null;
					}
					
					// compareNoAdv consumed the opener without skipping whitespace, so leading
					// spaces inside the section are kept.
					String temp = parsePreFormatted("]]>");
					XmlEntity node = new XmlCData(temp, pos);
					parent.addChildElement( node );
				} 
				else if (compareNoAdv("<!--")) //comment
				{
					if (sb != null)
					{
						storeData(parent, sb, pos);
						sb = null;
					}
					
					String temp = parsePreFormatted("-->");
					XmlEntity node = new XmlComment(temp, pos);
					parent.addChildElement( node );
				} 
				else if (compare('<'))
				{	
					if (sb != null)
					{
						storeData(parent, sb, pos);
						sb = null;
					}
					
					// For <a x="1"/> the name is a, attribute x gets value 1, and "/>" ends the
					// element with no body; with '>' instead, the body is parsed recursively up to
					// </a>.
					String tagName = readElementName();
					XmlElement node = new XmlElement(tagName, pos);
					parent.addChildElement( node );
					while (this.pos < data.length)
					{
						// Attribute names must start with a letter, so any character other than
						// '>', "/>" or a letter stops with an error.
						if (compare('>')) // end element
						{
							parseElementBody(node);
							break;
						} 
						else if (compare("/>")) // singleton element
						{
							break;
						}
						else if (Character.isLetter(data[this.pos]))
						{
							String aname = readAttributeName();
							if (compare('='))
								node.addAttribute(aname, readAttributeValue());
							else
								tokenError("expected '=' in attribute list after key "+aname);
						} 
						else
							tokenError("unexpected character ");
					}
				} 
				else // just a < char
				{
					if (sb == null) 
						sb = new StringBuilder();
					sb.append(this.data[this.pos++]);
				}
			}
			else
			{
				if (sb == null) 
					sb = new StringBuilder();
				sb.append(this.data[this.pos++]);
			}
		}
	}
	
	/**
	 * Parses one element with no document wrapper and returns it as the root; leading whitespace
	 * is allowed, other text before '<' is not.
	 */
	public XmlElement parseElement(String value)
	{
		data = value.toCharArray();
		pos = 0;
		
		advWhite();
		if (compare('<') == false)
			throw new IllegalStateException("expected header to start with <tagName>");
		int pos = this.pos;
		
		String tagName = readElementName();
		XmlElement node = new XmlElement(tagName, pos);
		while (this.pos < data.length)
		{
			if (compare('>')) // end element
			{
				parseElementBody(node);
				break;
			} 
			else if (compare("/>")) // singleton element
			{
				break;
			}
			else if (Character.isLetter(data[this.pos]))
			{
				String aname = readAttributeName();
				if (compare('='))
					node.addAttribute(aname, readAttributeValue());
				else
					tokenError("expected '=' in attribute list after key "+aname);
			} 
			else
				tokenError("unexpected character ");
		}
		return node;
	}
	/**
	 * Collects raw text up to the terminator; the first character is tested before the full
	 * compare, and a match consumes the terminator plus following whitespace.
	 */
	private String parsePreFormatted(String token)
	{
		char cc = token.charAt(0);
		
		StringBuilder track = new StringBuilder();
		int  rend = data.length-3;
		while (pos < rend)
		{
			if (data[pos] == cc && compare(token))
			{
				advWhite();
				break;
			}
			else
			{
				track.append(data[pos]);
				++pos;
			}
		}
		return track.toString();
	}
	private String readAttributeValue()
	{
		StringBuilder track = new StringBuilder();
		// Quoted values end at the matching quote; a backslash takes the next character literally,
		// except that n becomes a newline, undoing XMLDataFormatter's escaping. Example: "a\"b"
		// yields a"b.
		if (data[pos] == Tick || data[pos] == Quote)
		{
			char quote = data[pos++];
			while (pos < data.length)
			{
				if (data[pos] == quote)
				{
					++pos;
					break;
				}
				else if (data[pos] == Backslash) 
				{
					++pos;
					// the writer turns a newline into backslash and n
					char escaped = data[pos++];
					track.append(escaped == 'n' ? '\n' : escaped);
				}
				else
				{
					track.append(data[pos++]);
				}
			}
		}
		else 
		{
			// if not quoted the value ends at whitespace, '>' or the end of the data
			while (pos < data.length)
			{
				if (Character.isWhitespace(data[pos]))
				{
					++pos;
					break;
				}
				else if (data[pos] == '>')
				{
					// '>' is left unread so the attribute loop sees it and ends the start tag.
					break;
				}
				else if (data[pos] == Backslash) 
				{
					++pos;
					track.append(data[pos++]);
				}
				else
				{
					track.append(data[pos++]);
				}
			}
		}
		advWhite();
		return track.toString();
	}
	/**
	 * On a match consumes the character and following whitespace; otherwise pos is unchanged.
	 */
	private boolean compare(char token)
	{
		if (pos < data.length && data[pos] == token)
		{
			pos++;
			advWhite();
			return true;
		}
		return false;
	}
	private boolean compare(String token)
	{
		if (compareNoAdv(token))
		{
			advWhite();
			return true;
		}
		return false;
	}
	/**
	 * Checks the bound first and advances only on a full match, without skipping whitespace.
	 */
	private boolean compareNoAdv(String token)
	{
		char[] str = token.toCharArray();
		if (str.length+pos <= data.length)
		{
			for (int i =0; i < str.length; ++i)
			{
				if (str[i] != data[pos + i])
					return  false;
			}
			pos += str.length;
			return true;
		}
		return false;
	}
	private void advWhite()
	{
		while (pos < data.length && Character.isWhitespace(data[pos]))
			++pos;
	}
	private String readElementName()
	{
		StringBuilder sb = new StringBuilder();
		while (pos < data.length)
		{
			char cc = data[pos];
			// '=', '>', '/' or whitespace end the name; if one comes first the name is the empty
			// string.
			if (Character.isLetterOrDigit(cc) || cc=='_' || cc==':' || cc=='$' || cc=='#' || cc =='@'|| cc =='-' || cc=='.')
				sb.append(cc);
			else
			{
				if (cc == '<' || cc == '"' || cc == '\'' || cc ==';')
				{
					tokenError("invalid character in stream these are used for XML "+cc);
				}
				else if (cc=='=' || cc=='>' || cc == '/' || Character.isWhitespace(cc))
				{
					break;
				}
				else
				{
					tokenError("unsupported character in element name "+data[pos]);
				}
			}
			pos++;
		}
		advWhite();
		String name = sb.toString();
		
		// share one String instance per distinct name
		String temp = storedNames.get(name);
		if (temp == null)
		{
			storedNames.put(name, name);
			return name;
			
		}
		else
		{
			return temp;
		}
	}
	private String readAttributeName()
	{
		return readElementName();
	}
	private void tokenError(String postFix)
	{
		int line = 1;
		for (int i = 0; i < pos; ++i)
		{
			if (data[i] == '\n')
				line++;
		}
		int len = data.length - pos;
		if (len > 10)
			len = 10;
		throw new IllegalStateException("["+new String(data, pos,len)+"] at line "+ line +" pos="+ pos+": "+ postFix);
	}

	/**
	 * Same line count, taken from the body start passed in rather than the cursor.
	 */
	private void error(int pos, String postFix)
	{
		int line = 1;
		for (int i = 0; i < pos; ++i)
		{
			if (data[i] == '\n')
				line++;
		}
		throw new IllegalStateException("invalid tag startPos="+ pos+" at line "+ line +": "+ postFix);
	}
	
	@Override
	public String toString()
	{
		return new String(data, pos, data.length-pos);
	}

	/**
	 * Tries the name relative to resourceClass first; if that class is null or finds nothing,
	 * falls back to the thread's context class loader, which resolves names from the class-path
	 * root.
	 */
	public static XmlDocument parseResourceFile(Class<?> resourceClass, String name) throws Exception
	{
		if (resourceClass != null)
		{
			InputStream is = resourceClass.getResourceAsStream(name);
			
			if (is != null)
			{
				byte[] data;
				try
				{
					data = readStream(is);
				}
				finally
				{
					is.close();
				}
				return XmlParser.parseDocument(data);
			}
		}
		
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		InputStream is = loader.getResourceAsStream(name);
		if (is == null)
			throw new FileNotFoundException("Resource not found in class path "+name);
		
		byte[] data;
		try
		{
			data = readStream(is);
		}
		finally
		{
			is.close();
		}
		return XmlParser.parseDocument(data);
	}

	public static XmlDocument readFile(String path) throws Exception
	{
		return readFile(new File(path));
	}

	public static XmlDocument readFile(File file) throws Exception
	{
		InputStream is = new BufferedFileInputStream(file);
		byte[] data;
		try
		{
			data = readStream(is);
		}
		finally
		{
			is.close();
		}
		XmlDocument doc = XmlParser.parseDocument(data);
		// Only documents read from a file get XPath debugging switched on.
		doc.setDebugXPath(true);
		
		return doc;
	}	
}
