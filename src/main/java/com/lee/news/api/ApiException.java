/*
 * Carries the list of reasons the site gave. Its message is that list's toString, e.g. [a, b], so
 * the list must not be null.
 */
package com.lee.news.api;

import java.util.List;

/**
 * The site's API refused a request and said why: one message per reason.
 */
public class ApiException extends Exception {

    private static final long serialVersionUID = 6244813310264470352L;

    private final List<String> errors;

    public ApiException(List<String> errors) {
        super(errors.toString());
        this.errors = errors;
    }

    public List<String> getErrors() {
        return errors;
    }
}
