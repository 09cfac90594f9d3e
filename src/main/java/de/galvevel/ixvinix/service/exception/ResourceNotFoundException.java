package de.galvevel.ixvinix.service.exception;

/**
 * <p>
 *     Exception if a resource is not found from Service
 * </p>
 */
public class ResourceNotFoundException extends Exception {


    /**
     * This creates the exception with no cause.
     */
    public ResourceNotFoundException(String msg) {
        this(msg, null);
    }

    public ResourceNotFoundException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
