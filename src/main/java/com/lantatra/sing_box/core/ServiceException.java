/*
 * Checked exception carrying an error code string next to its message.
 */
package com.lantatra.sing_box.core;

public final class ServiceException extends Exception {
    public final String errorCode;

    public ServiceException(String errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }
}
