/*
 * Unchecked parse error type; PropertyData.load catches it and rethrows it wrapped in an
 * IOException for callers.
 */
package com.solvenix.datatools.property;

public class PropertyDataException extends IllegalStateException {
    private static final long serialVersionUID = 1L;
    public PropertyDataException() {
    }
    public PropertyDataException(String string) {
        super(string);
    }
    public PropertyDataException(Throwable t) {
        super(t);
    }
}
