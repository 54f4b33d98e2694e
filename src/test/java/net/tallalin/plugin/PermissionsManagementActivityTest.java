/*
 * Checks the plug-in's storage-permission handling with Robolectric's permission and dialog
 * shadows. The check methods follow what the application holds. A request starts an activity that
 * asks for storage, and its answer becomes one OnRequestPermissionsResult message: OK when
 * granted, empty when denied. When a denial comes with no rationale to show, the activity shows a
 * dialog built from the request's argument. Either button finishes it with the same empty result,
 * and the positive button first opens the app's settings page.
 */
package net.tallalin.plugin;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.provider.Settings;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PermissionsManagementActivityTest {
    private static final String LISTENER = "~AndroidPermissionsManager";
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * Prefix of each result message; the text after it is OK or nothing.
     */
    private static final String RESULT = "OnRequestPermissionsResult: ";

    @Test
    public void checksFollowWhatTheAppHolds() {
        UnityHost.start();
        assertFalse(PermissionsManagementActivity.isPermissionGranted(STORAGE));
        // Without the grant, the plug-in reports that a request is needed; granting storage flips
        // both checks.
        assertTrue(PermissionsManagementActivity.ifNeedRequestPermissions());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        assertTrue(PermissionsManagementActivity.isPermissionGranted(STORAGE));
        assertFalse(PermissionsManagementActivity.ifNeedRequestPermissions());
    }

    // the game asks; the started activity requests storage and gets the user's answer
    private Activity request(int grantResult) throws Exception {
        UnityHost.start();
        // Four ';'-separated texts: the dialog's title and message, then its positive and negative
        // button labels, as answerDialog checks.
        PermissionsManagementActivity.requestPermissions("Title;Message;Settings;Cancel");
        Activity activity = UnityHost.open();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{STORAGE}, request.requestedPermissions);
        // Answers with the same request code and permissions, as the framework would, with one
        // grant result for the single permission.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{grantResult});
        return activity;
    }

    @Test
    public void grantedSendsOkAndDeniedWithRationaleSendsEmpty() throws Exception {
        assertTrue(request(PERMISSION_GRANTED).isFinishing());
        // With the rationale flag set, a denial finishes the activity without a dialog.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        assertTrue(request(PERMISSION_DENIED).isFinishing());
        assertEquals(List.of(RESULT + "OK", RESULT), UnityHost.sent(LISTENER));
    }

    // denied for good: the user presses a button of the dialog
    private Activity answerDialog(int button, String label) throws Exception {
        // No rationale flag is set in this test, so the denial leads to the dialog.
        Activity activity = request(PERMISSION_DENIED);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Title", shadowOf(dialog).getTitle().toString());
        assertEquals("Message", shadowOf(dialog).getMessage().toString());
        assertEquals(label, dialog.getButton(button).getText().toString());
        dialog.getButton(button).performClick();
        // Runs the main looper until the click's effects have finished the activity.
        UnityHost.await(activity::isFinishing);
        assertTrue(activity.isFinishing());
        return activity;
    }

    @Test
    public void deniedForGoodShowsTheDialogWhoseButtonsSendEmpty() throws Exception {
        Activity activity = answerDialog(AlertDialog.BUTTON_POSITIVE, "Settings");
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings intent opens this app's details page, addressed by a package: URI.
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());
        answerDialog(AlertDialog.BUTTON_NEGATIVE, "Cancel");
        // Both buttons send the same empty result, the same text as a denial with rationale.
        assertEquals(List.of(RESULT, RESULT), UnityHost.sent(LISTENER));
    }
}
