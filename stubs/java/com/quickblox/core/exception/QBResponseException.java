package com.quickblox.core.exception;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Stand-in for the QuickBlox SDK: a refused request with its error texts. */
public class QBResponseException extends Exception {

    private final List<String> errors;

    public QBResponseException(String error) {
        super(error);
        errors = new ArrayList<>(Collections.singletonList(error));
    }

    public List<String> getErrors() {
        return errors;
    }
}
