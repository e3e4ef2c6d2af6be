/*
 * Unchecked exception with an optional message, thrown by the REST classes.
 */
package com.garnolia.framework.exception;

public class ServiceException extends RuntimeException {
    
    public ServiceException() {
    }
    
    public ServiceException(String message) {
        super(message);
    }
    
}
