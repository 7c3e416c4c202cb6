/*
 * Stand-in for AIDE's log reader (adrt), which the AIDE IDE links into the apps it builds so that
 * it can show their log. AIDE is not here, so there is nothing to attach to: the call does nothing.
 */
package adrt;

import android.content.Context;

public class ADRTLogCatReader {

    public static void onContext(Context context, String idePackage) {
    }
}
