package com.solvenix.support;

/**
 * This interface provides a way to modify the functionality assigned to the value
 */
public interface ModifiedDecimalField extends ModifiedField {

    /**
     * Whether this also resets isModified is left to each implementation.
     */
    void setValue(double value);
}
