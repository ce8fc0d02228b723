// Stand-in for the Facebook SDK (a sign-in service that can't run here): an SDK error.
package com.facebook;

public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }
}
