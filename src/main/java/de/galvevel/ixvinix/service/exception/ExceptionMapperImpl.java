/*
 * Declares a class with an empty body, so it adds no state or behavior.
 */
package de.galvevel.ixvinix.service.exception;

public class ExceptionMapperImpl {
}
