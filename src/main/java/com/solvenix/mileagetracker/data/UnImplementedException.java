/*
 * Unchecked exception for operations that are not implemented; without an argument its message is
 * "Not implemented".
 */
package com.solvenix.mileagetracker.data;

public class UnImplementedException extends RuntimeException {
    public UnImplementedException(String message) {
        super(message);
    }

    public UnImplementedException() {
        super("Not implemented");
    }
}
