// Stand-in for the Facebook SDK (a sign-in service that can't run here): the answer to a login.
package com.facebook;

public interface FacebookCallback<RESULT> {

    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
