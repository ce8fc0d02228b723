/*
 * Names OAuth request parameters as string constants; each value matches its field name except
 * fb_token, whose value is fbtoken.
 */
package com.cg;

public interface OAuthParams {
    String client_id        = "client_id";
    String client_secret    = "client_secret";
    String scope            = "scope";
    String access_type      = "access_type";
    String grant_type       = "grant_type";
    /**facebook token**/
    String fb_token         = "fbtoken";
}
