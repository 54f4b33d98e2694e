// Stand-in for Fabric's Unity initializer: it only logs that Fabric was initialized and by which caller.
package io.fabric.unity.android;

import android.content.Context;
import android.util.Log;

public class FabricInitializer {
    public enum Caller { Unity, Android }

    public static void initializeFabric(Context context, Caller caller) {
        Log.i("Fabric", "initialized by " + caller);
    }
}
