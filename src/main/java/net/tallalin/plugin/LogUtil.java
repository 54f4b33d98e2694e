/*
 * Gates Android debug logging behind one static flag, off by default; billing helpers read it
 * through isDebugLog.
 */
package net.tallalin.plugin;

import android.util.Log;

public class LogUtil {
	private static boolean debugLog = false;
	
	public static void enableDebugLog (boolean enable) {
		debugLog = enable;
	}

	public static boolean isDebugLog () {
		return debugLog;
	}
	
	public static void d(String tag, String message) {
		if(debugLog)
			Log.d(tag, message);
    }
}
