/*
 * Stand-in for Fabric, which can't be had here: the kits are accepted and no crash report is sent.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    public static void with(Context context, Object... kits) {
    }
}
