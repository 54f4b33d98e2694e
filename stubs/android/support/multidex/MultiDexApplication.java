// Stand-in for the Android support library's MultiDexApplication: one dex file needs no loading, so a plain Application.
package android.support.multidex;

import android.app.Application;

public class MultiDexApplication extends Application {
}
