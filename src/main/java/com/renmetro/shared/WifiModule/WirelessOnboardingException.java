/*
 * Exception carrying a ConnectionError. When a cause is given, the error's name becomes the
 * message; getErrorCode returns that error's code.
 */
package com.renmetro.shared.WifiModule;

public class WirelessOnboardingException extends Exception {
    private final ConnectionError error;

    public WirelessOnboardingException(ConnectionError error, Throwable cause) {
        super(error.name(), cause);
        this.error = error;
    }

    public WirelessOnboardingException(ConnectionError error) {
        this.error = error;
    }

    public String getErrorCode() {
        return error.codeForError();
    }
}
