// Stand-in for the QuickBlox QBResponseException, written for this app: a failed request,
// carrying the list of error texts the stand-in server gave back.
package com.quickblox.core.exception;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Keeps only the error texts; the QuickBlox class also gives an HTTP status code.
 */
public class QBResponseException extends Exception {

    private final List<String> errors;

    public QBResponseException(String error) {
        this(Collections.singletonList(error));
    }

    public QBResponseException(List<String> errors) {
        super(String.valueOf(errors));
        this.errors = Collections.unmodifiableList(new ArrayList<String>(errors));
    }

    public List<String> getErrors() {
        return errors;
    }
}
