// Stand-in for the Facebook SDK (a sign-in service that can't run here): the result of a login, which
// never succeeds here.
package com.facebook.login;

public class LoginResult {
}
