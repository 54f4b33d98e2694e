/*
 * Checks that Robolectric starts the app as StartupApplication, whose start writes a Fabric log
 * line, and that LogUtil's debug output follows a switch.
 */
package net.tallalin.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StartupApplicationTest {
    @Test
    public void startingTheAppInitializesFabricAsAndroid() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof StartupApplication);
        assertEquals("initialized by Android", ShadowLog.getLogsForTag("Fabric").get(0).msg);
    }

    @Test
    public void debugLogIsWrittenOnlyWhenEnabled() {
        LogUtil.d("T", "off");
        LogUtil.enableDebugLog(true);
        LogUtil.d("T", "on");
        LogUtil.enableDebugLog(false);
        // Only the call made while the switch was on is logged; the switch is set back off, as it
        // was for the first call.
        assertEquals(1, ShadowLog.getLogsForTag("T").size());
        assertEquals("on", ShadowLog.getLogsForTag("T").get(0).msg);
    }
}
