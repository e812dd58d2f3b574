/*
 * Builds serialized property text in a StringBuilder and filters single chars in one of three
 * modes. Signable mode drops newlines and turns chars outside printable ASCII into spaces; pretty
 * mode, the default, follows each newline with four spaces per nesting level set by push and pop;
 * otherwise newlines become spaces. append(String) skips this filtering. appendKey writes "key:"
 * when signable, "key: " for JSON and "key = " otherwise.
 */
package com.solvenix.datatools.property;

public class PropertyDataOutput
{
    /**
     * Holds all output; toString returns its current contents.
     */
    private StringBuilder sb    = new StringBuilder();
    private boolean       pretty
                                = true;
    private boolean       signable;
    boolean               asJSON;
    private int           level;

    public PropertyDataOutput(boolean asJSON)
    {
        this.asJSON = asJSON;
    }

    public void setSignable(boolean signable)
    {
        this.signable = signable;
    }

    public boolean isSignable()
    {
        return signable;
    }

    public void append(char c)
    {

        // Signable mode is checked first, so it overrides pretty printing.
        if (signable)
        {
            if (c == 10)
            {
            }
            else
            {
                if (c < 32 || c > 126)
                {
                    c = ' ';
                }
                sb.append(c);
            }
        }
        else if (pretty)
        {
            sb.append(c);
            if (c == '\n')
            {
                for (int i = 0; i < level; i++)
                {
                    sb.append("    ");
                }
            }
        }
        else
        {
            if (c == '\n')
            {
                sb.append(' ');
            }
            else
            {
                sb.append(c);
            }
        }
    }

    public void setPretty(boolean pretty)
    {
        this.pretty = pretty;
    }

    public void append(String s)
    {
        sb.append(s);
    }

    @Override
    public String toString()
    {
        return sb.toString();
    }

    public void push()
    {
        level++;
    }

    /**
     * The level stays at zero or above, so extra pops do not cause negative indentation.
     */
    public void pop()
    {
        if (level > 0)
        {
            level--;
        }
    }

    public void appendKey(String key)
    {
        this.sb.append(key);
        if (signable)
        {
            sb.append(':');
        }
        else
        {
            if (asJSON)
            {
                sb.append(':');
            }
            else
            {
                sb.append(' ');
                sb.append('=');
            }
            sb.append(' ');
        }

    }

}
