/*
 * Holds comment text and writes it as XML comments through the formatter. A single-line comment is
 * written as one comment followed by a newline. Multi-line text becomes one comment per line, each
 * padded so all the closing markers line up.
 */
package com.solvenix.datatools.xmlparser;

public class XmlComment extends XmlEntity
{
    private String data;

    public XmlComment(String data, int lineNo)
    {
        this.data = data;
    }

    @Override
    protected void xmlPrettyString(XMLDataFormatter formatter)
    {
        // Tabs become spaces before lines are trimmed and padded.
        String[] s = data.replace('\t', ' ').split("\n");
        if (s.length > 1)
        {
            // Lines are padded to at least 60 chars, or to the longest line, plus 2, so lines "a"
            // and "bb" are both padded to 62 chars.
            int maxLength = 60;
            for (int i = 0; i < s.length; i++)
            {
                s[i] = s[i].trim();
                if (s[i].length() > maxLength)
                {
                    maxLength = s[i].length();
                }
            }
            // An extra blank line is added before the block when the first line has text and after
            // it when the last line has text.
            if (!s[0].isEmpty())
            {
                formatter.newLine();
            }
            for (String l : s)
            {
                StringBuilder sb = new StringBuilder();
                sb.append(l);

                for (int i = l.length(); i < maxLength + 2; i++)
                {
                    sb.append(' ');
                }
                formatter.append("<!-- " + sb.toString() + "-->");
                formatter.newLine();
            }
            if (!s[s.length - 1].isEmpty())
            {
                formatter.newLine();
            }
        }
        else
        {
            formatter.append("<!-- " + data + "-->");
            formatter.newLine();
        }
    }
}
