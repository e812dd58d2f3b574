package com.solvenix.support;

/*
 * A panel identified by a key.
 */
public interface KeyedPanel
{
    public void setKey(String key);

    public String getKey();

    /**
     * Tells whether a key has been assigned to this panel.
     */
    public boolean isKeyDefined();
}
