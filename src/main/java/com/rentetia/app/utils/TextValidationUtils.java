package com.rentetia.app.utils;

import android.util.Patterns;

/**
 * Checks on text typed by the user.
 */
public class TextValidationUtils {

    public static boolean isValidEmail(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
