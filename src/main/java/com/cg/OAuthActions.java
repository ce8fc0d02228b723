/*
 * Holds OAuth action names as string constants, implicitly public, static and final.
 */
package com.cg;

public interface OAuthActions {
    String aboutatoken  = "aboutatoken";
    String auth         = "auth";
    String identity     = "identity";
    String token        = "token";
}
