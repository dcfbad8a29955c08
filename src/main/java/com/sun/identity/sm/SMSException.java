package com.sun.identity.sm;

/**
 * A failure of the configuration store. The error code, such as {@code sms-entry-cannot-modify}, is kept in the
 * message.
 */
public class SMSException extends Exception {

    public SMSException(String message) {
        super(message);
    }

    public SMSException(String message, String errorCode) {
        // The code is appended in brackets: ("Cannot modify", "sms-entry-cannot-modify") gives
        // "Cannot modify [sms-entry-cannot-modify]".
        super(message + " [" + errorCode + "]");
    }

    public SMSException(String message, Throwable cause, String errorCode) {
        super(message + " [" + errorCode + "]", cause);
    }

    public SMSException(Throwable cause, String errorCode) {
        // Here the code alone is the message, with no brackets.
        super(errorCode, cause);
    }
}
