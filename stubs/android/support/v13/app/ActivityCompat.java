/*
 * Stand-in for support-v13's ActivityCompat, which no registry serves: it hands every call on to
 * support-compat's ActivityCompat (requestPermissions, for MainActivity).
 */
package android.support.v13.app;

public class ActivityCompat extends android.support.v4.app.ActivityCompat {

    protected ActivityCompat() {
    }
}
