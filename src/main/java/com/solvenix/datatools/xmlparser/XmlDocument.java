/*
 * XML document node that is itself an element named "*root", whose children are the top-level
 * entities. xmlPrettyString writes the UTF-8 XML declaration and a newline, turns off the
 * formatter's indent flag and then formats the children through the inherited element formatting.
 * By default the output is pretty, with maxWidth -1 and an indent size of 4. getDocument returns
 * the first child that is an XmlElement, or prints a message to standard error and returns null if
 * there is none.
 */
package com.solvenix.datatools.xmlparser;

public class XmlDocument extends XmlElement
{
    protected String fileName;
    protected String pathChar = "/";
    protected boolean debugXPath = false;

    public XmlDocument()
    {
        super("*root");
    }

    public void setPathChar(String pathChar)
    {
        this.pathChar = pathChar;
    }

    public void setDebugXPath(boolean debugXPath)
    {
        this.debugXPath = debugXPath;
    }

    @Override
    public String xmlPrettyString()
    {
        return xmlPrettyString(true);
    }

    @Override
    public String xmlPrettyString(boolean pretty)
    {
        return xmlPrettyString(pretty, -1, 4);
    }

    public String xmlPrettyString(boolean pretty, int maxWidth, int indentSize)
    {
        XMLDataFormatter greenPatchFormatter = new XMLDataFormatter(pretty, maxWidth, indentSize);
        greenPatchFormatter.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
        greenPatchFormatter.newLine();
        greenPatchFormatter.indent = false;
        xmlPrettyString(greenPatchFormatter);
        return greenPatchFormatter.toString();
    }

    public XmlElement getDocument()
    {

        for (XmlEntity xe : this.getXmlEntities())
        {
            if (xe instanceof XmlElement)
            {
                return ((XmlElement) xe);
            }
        }
        System.err.println("cannot find XmlElement document");
        return null;
    }

    public String getFileName()
    {
        return fileName;
    }
}
