package com.solvenix.mileagetracker.data;

import java.io.IOException;

/**
 * Some methods will have an entry date and when it is invalid this exception is thrown
 * when the particular method does not have the need to choose between IO or runtime
 */
public class InvalidTripIdException extends IOException 
{

    /**
     * A checked IOException, so callers handle it with their IO errors.
     */
    public InvalidTripIdException(String message) {
        super(message);
    }

}
