/*
 * Holds the text of a CDATA section and writes it back wrapped in CDATA markers with no escaping;
 * the line number argument is not stored.
 */
package com.solvenix.datatools.xmlparser;

public class XmlCData extends XmlEntity
{

    protected String data;

    public XmlCData(String data, int lineNo)
    {
        this.data = data;
    }

    @Override
    protected void xmlPrettyString(XMLDataFormatter formatter)
    {
        formatter.append("<![CDATA[" + data + "]]>");

    }
}
