// Stand-in for the Backendless BackendlessFault, written for this app: the error a failed call
// answers with, carrying a readable message.
package com.backendless.exceptions;

public class BackendlessFault {

    /**
     * Only a message is kept in this stub; the Backendless fault also carries a code and a detail
     * (getCode, getDetail).
     */
    private final String message;

    public BackendlessFault(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "BackendlessFault{" + message + "}";
    }
}
