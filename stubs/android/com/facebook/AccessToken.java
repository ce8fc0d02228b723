// Stand-in for the Facebook SDK (a sign-in service that can't run here): nobody is signed in, so the
// current token is null unless test code sets one.
package com.facebook;

import java.util.Date;

public final class AccessToken {

    private static AccessToken sCurrent;

    private final String mToken;
    private final Date mExpires;

    public AccessToken(String token, Date expires) {
        mToken = token;
        mExpires = expires;
    }

    public static AccessToken getCurrentAccessToken() {
        return sCurrent;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        sCurrent = accessToken;
    }

    public String getToken() {
        return mToken;
    }

    public boolean isExpired() {
        return new Date().after(mExpires);
    }
}
