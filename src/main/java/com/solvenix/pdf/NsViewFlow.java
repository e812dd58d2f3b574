package com.solvenix.pdf;

/**
 * Define the approach to add child views
 */
public enum NsViewFlow
{
    /**
     * Constants only; the views that read them decide how children are placed.
     */
    VERTICAL, HORIZONTAL, FLOW_HORIZONTAL
}
