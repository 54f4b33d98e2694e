package net.tallalin.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

// Plays Unity's part: calls one static method of the plug-in by name with string arguments, as the game's
// AndroidJavaClass.CallStatic does, opens what it starts and prints what the game gets back. For example:
//   mvn -B test -Dtest=UnityHostExample -Dcall=GoogleIAPActivity.querySkuDetails -Dargs='a;b;c' -Dproducts='a=$0.99,b=$1.99'
// -Dargs holds the arguments, split at '|'; -Dproducts the Play Store billing stand-in's catalog, each sku=price.
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    @Test
    public void run() throws Exception {
        // "Class.method", split at the first dot. By default a method with no arguments is called.
        String[] call = System.getProperty("call", "PermissionsManagementActivity.ifNeedRequestPermissions").split("\\.");
        String args = System.getProperty("args", "");
        // The limit -1 keeps trailing empty arguments: "a|" gives "a" and "". An empty -Dargs
        // means no arguments, so a single empty string cannot be passed.
        String[] arguments = args.isEmpty() ? new String[0] : args.split("\\|", -1);
        String products = System.getProperty("products", "");
        // Billing is installed even with an empty catalog, so billing calls find a service.
        UnityHost.installBilling(products.isEmpty() ? new String[0] : products.split(","));
        UnityHost.start();

        Method method = null;
        // The method must exist with exactly as many parameters as arguments were given; where
        // several match, the last one is taken.
        for (Method candidate : Class.forName("net.tallalin.plugin." + call[0]).getMethods())
            if (candidate.getName().equals(call[1]) && candidate.getParameterCount() == arguments.length)
                method = candidate;
        Object[] values = new Object[arguments.length];
        for (int i = 0; i < values.length; i++)
            values[i] = method.getParameterTypes()[i] == boolean.class ? Boolean.valueOf(arguments[i]) : arguments[i];
        // Called with no instance, so only static methods work.
        Object result = method.invoke(null, values);
        if (method.getReturnType() != void.class)
            System.out.println("returned: " + result);

        Activity activity = UnityHost.open();
        if (activity != null)
            System.out.println("opened: " + activity.getClass().getName());
        // Calls that send nothing to the game wait the full five seconds here.
        UnityHost.await(() -> !ShadowLog.getLogsForTag("UnityPlayer").isEmpty());
        // Peeking leaves the intent queued. It is a screen started by the game's activity that
        // nothing in this run opens.
        Intent screen = shadowOf(UnityPlayer.currentActivity).peekNextStartedActivity();
        if (screen != null)
            System.out.println("waiting on the screen: " + screen.toUri(0));
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer"))
            System.out.println("UnitySendMessage " + item.msg);
    }
}
