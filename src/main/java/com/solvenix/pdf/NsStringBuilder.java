package com.solvenix.pdf;

/**
 * Builds the items of a PDF array or dictionary, separated by single spaces.
 */
public class NsStringBuilder
{
    private final StringBuilder text = new StringBuilder();

    public NsStringBuilder append(String item)
    {
        if (text.length() > 0)
        {
            text.append(' ');
        }
        text.append(item);
        return this;
    }

    public int length()
    {
        return text.length();
    }

    @Override
    public String toString()
    {
        return text.toString();
    }
}
