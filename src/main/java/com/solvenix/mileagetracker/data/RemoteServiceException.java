/*
 * Unchecked exception that carries only a message string.
 */
package com.solvenix.mileagetracker.data;

public class RemoteServiceException extends RuntimeException {
    public RemoteServiceException(String message) {
        super(message);
    }
}
