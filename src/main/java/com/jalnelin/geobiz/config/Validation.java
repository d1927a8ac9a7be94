/*
 * Checks form fields and flags failures on the EditText itself. Each isValid method reads the
 * field text and sets an "empty" error when it is blank. Otherwise it applies a rule, sets the
 * matching message when the rule fails, and returns true only when it passes. The name and company
 * checks share nameValidator, the email check uses emailValidator, and the mobile and password
 * checks compare lengths.
 */
package com.jalnelin.geobiz.config;

import android.widget.EditText;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Validation {

    public static final String NO_NETWORK = "No Network Connection Available";

    public static final String NO_NAME = "Please enter Name";
    public static final String NO_COMPANY_NAME = "Please enter Company Name";
    public static final String INVALID_NAME = "Please enter valid Name";
    public static final String INVALID_COMPANY_NAME = "Please enter valid Company Name";

    public static final String NO_EMAIL = "Please Enter Email";
    public static final String INVALID_EMAIL = "Invalid Email Address";

    public static final String NO_MOBILE_NUMBER = "Please Enter Phone Number";
    public static final String INVALID_MOBILE_NUMBER = "Please Enter 10 Number Mobile Number";

    public static final String NO_PASSWORD = "Please Enter Password";
    public static final String PASS_6CHARS = "Minimum 6 Charactors Required";

    public static final String PASSWORD_NOT_MATCH = "Password Do Not Match";

    public boolean isValidName(EditText editText) {
        boolean result = false;
        String name = editText.getText().toString();
        // Only the exact empty string counts as blank. "  " goes on to nameValidator, which
        // accepts it because spaces are allowed.
        if (name.equals("")) {
            editText.setError(NO_NAME);
        } else {
            if (nameValidator(name)) {
                result = true;
            } else {
                editText.setError(INVALID_NAME);
            }
        }
        return result;
    }

    public boolean isValidCompanyName(EditText editText) {
        boolean result = false;
        String name = editText.getText().toString();
        if (name.equals("")) {
            editText.setError(NO_COMPANY_NAME);
        } else {
            if (nameValidator(name)) {
                result = true;
            } else {
                editText.setError(INVALID_COMPANY_NAME);
            }
        }
        return result;
    }

    public boolean isValidEmail(EditText editText) {
        boolean result = false;
        String email = editText.getText().toString();
        if (email.equals("")) {
            editText.setError(NO_EMAIL);
        } else {
            if (emailValidator(email)) {
                result = true;
            } else {
                editText.setError(INVALID_EMAIL);
            }
        }
        return result;
    }

    public boolean isValidMobile(EditText editText) {
        boolean result = false;
        String mobile = editText.getText().toString();
        if (mobile.equals("")) {
            editText.setError(NO_MOBILE_NUMBER);
        } else {
            // Only the length is checked, so "12345abcde" passes, while 9 or 11 characters fail.
            if (mobile.length() == 10) {
                result = true;
            } else {
                editText.setError(INVALID_MOBILE_NUMBER);
            }
        }
        return result;
    }

    public boolean isValidPasssword(EditText editText) {
        boolean result = false;
        String pass = editText.getText().toString();
        if (pass.equals("")) {
            editText.setError(NO_PASSWORD);
        } else {
            // Six or more characters of any kind pass: "abc12" fails, "abc123" passes.
            if (pass.length() >= 6) {
                result = true;
            } else {
                editText.setError(PASS_6CHARS);
            }
        }
        return result;
    }

    /**
     * Checks run in order: first field empty, then first field shorter than 6, then equality. A
     * mismatch error goes on the second field, and an empty second field simply fails the equality
     * test.
     */
    public boolean comparePassword(EditText editText, EditText reeditText) {
        boolean result = false;
        String pass = editText.getText().toString();
        String repass = reeditText.getText().toString();
        if (pass.equals("")) {
            editText.setError(NO_PASSWORD);
        } else {
            if (pass.length() >= 6) {
                if (pass.equals(repass)) {
                    result = true;
                } else {
                    reeditText.setError(PASSWORD_NOT_MATCH);
                }
            } else {
                editText.setError(PASS_6CHARS);
            }
        }
        return result;
    }

    public boolean emailValidator(String Email) {
        Pattern pattern;
        Matcher matcher;

        final String EMAIL_PATTERN = "^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";

        // The pattern is compiled again on every call.
        pattern = Pattern.compile(EMAIL_PATTERN);
        matcher = pattern.matcher(Email);
        return matcher.matches();
    }


    /**
     * Accepts one or more ASCII letters and spaces only: "Mary Ann" passes, while "O'Neil", "José"
     * and "Acme2" fail.
     */
    public boolean nameValidator(String name) {
        Pattern pattern;
        Matcher matcher;

        final String NAME_PATTERN = "^[a-zA-Z ]+$";

        pattern = Pattern.compile(NAME_PATTERN);
        matcher = pattern.matcher(name);
        return matcher.matches();
    }
}
