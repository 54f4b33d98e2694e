/*
 * Application class that keeps multidex support through its parent and initializes Fabric once
 * when the process starts.
 */
package net.tallalin.plugin;

import android.support.multidex.MultiDexApplication;

import io.fabric.unity.android.FabricInitializer;

public class StartupApplication extends MultiDexApplication {
    @Override
    public void onCreate() {
        super.onCreate();
        FabricInitializer.initializeFabric(this, FabricInitializer.Caller.Android);
    }
}
