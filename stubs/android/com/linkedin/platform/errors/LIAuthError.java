// Stand-in for the LinkedIn mobile SDK's LIAuthError.
package com.linkedin.platform.errors;

public class LIAuthError {

    private final String errorMessage;

    public LIAuthError(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    @Override
    public String toString() {
        return errorMessage;
    }
}
