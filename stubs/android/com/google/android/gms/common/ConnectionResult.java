// Stand-in for Google Play services (a service of the device, not on this host): the result codes used.
package com.google.android.gms.common;

public class ConnectionResult {

    public static final int SUCCESS = 0;
}
