// Stand-in for Google Play services (com.google.android.gms.common.ConnectionResult), not served in
// the version the app uses: the result code of the services check.
package com.google.android.gms.common;

public class ConnectionResult {

    public static final int SUCCESS = 0;
}
