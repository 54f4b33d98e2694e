package net.tallalin.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.android.vending.billing.PlayStoreBillingStandIn;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

// Plays Unity's part for the tests and the example: the game's activity, the messages it gets, the activities it opens.
class UnityHost {
    static void start() {
        // The plug-in starts its activities from UnityPlayer.currentActivity; setupActivity brings
        // this one to resumed.
        UnityPlayer.currentActivity = Robolectric.setupActivity(Activity.class);
    }

    // what UnitySendMessage sent to the listener, each as "method: message"
    static List<String> sent(String listener) {
        // Each call reads the log afresh and keeps only this listener's lines, in order. For
        // example "~L.OnMessage: {}" becomes "OnMessage: {}" for the listener "~L".
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer"))
            if (item.msg.startsWith(listener + "."))
                messages.add(item.msg.substring(listener.length() + 1));
        return messages;
    }

    // opens the activity that the game's activity started, as Android would; null when none was started
    static Activity open() throws ClassNotFoundException {
        // Taking the intent off the queue means each started activity is opened once only.
        Intent intent = shadowOf(UnityPlayer.currentActivity).getNextStartedActivity();
        if (intent == null)
            return null;
        // The started intent must name its activity class explicitly.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // The activity is created with the intent, so it sees the extras, and brought to resumed
        // as on a device.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    // runs the main looper while background work goes on, until done holds or five seconds pass
    static void await(BooleanSupplier done) throws InterruptedException {
        // 500 rounds of 10 ms give five seconds. On timeout it returns quietly and leaves the
        // callers' asserts to fail.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            // Runs the tasks that background work posted to the main thread, such as billing
            // callbacks.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    // puts the Play Store billing stand-in on the device with the products, each "sku=price"
    static PlayStoreBillingStandIn installBilling(String... products) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PlayStoreBillingStandIn store = new PlayStoreBillingStandIn(app);
        for (String product : products)
            store.addProduct(product.split("=")[0], product.split("=")[1]);

        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ComponentName service = new ComponentName("com.android.vending", "InAppBillingService");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(app.getPackageManager()).addIntentFilterForService(service, new IntentFilter(bind.getAction()));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, service, store);
        return store;
    }
}
