/*
 * Checks permission state and runs a headless activity that asks for external-storage write
 * access. The result goes to the Unity listener's OnRequestPermissionsResult: "OK" when access is
 * granted, otherwise an empty string. When the permission is denied and the system will no longer
 * show its own prompt, a dialog built from the caller's rationale string offers to open the app's
 * settings page. Every outcome goes through sendResultAndFinish, so Unity always gets exactly one
 * result for each launch.
 */
package net.tallalin.plugin;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.PermissionChecker;

import com.unity3d.player.UnityPlayer;

public class PermissionsManagementActivity extends Activity {

    private static String UNITY_LISTENER_NAME = "~AndroidPermissionsManager";

    /**
     * True only for the granted state; the support-library PermissionChecker is used below Android
     * M, where no runtime check exists.
     */
    public static boolean isPermissionGranted(String permission) {
        Activity activity = UnityPlayer.currentActivity;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
        } else {
            return PermissionChecker.checkSelfPermission(activity, permission) == PermissionChecker.PERMISSION_GRANTED;
        }
    }

    /**
     * False below Android M, where permissions are granted at install; on M and later it is true
     * only when write-storage access is denied, and no other permission is checked.
     */
    public static boolean ifNeedRequestPermissions() {
        Activity activity = UnityPlayer.currentActivity;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }

        return ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED;
    }

    /**
     * The rationale must hold at least four ';'-separated parts, title;message;positive;negative,
     * for example "Storage;Needed to save;Settings;Close".
     */
    public static void requestPermissions(String permissionRationale) {
        Intent intent = new Intent(UnityPlayer.currentActivity, PermissionsManagementActivity.class);
        intent.putExtra("permissionRationaleString", permissionRationale);
        UnityPlayer.currentActivity.startActivity(intent);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The request is made as soon as the activity is created, and the answer arrives in
        // onRequestPermissionsResult under the same request code.
        ActivityCompat.requestPermissions(
                this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                RequestCode.REQUEST_PERMISSIONS);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case RequestCode.REQUEST_PERMISSIONS:
                // Only the first entry is checked, because a single permission is requested.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    sendResultAndFinish("OK");
                } else if (permissions.length > 0 && !ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])) {
                    ShowPermissionRationale();
                } else {
                    sendResultAndFinish("");
                }
                break;
        }
    }

    private void ShowPermissionRationale() {
        String permissionRationale = this.getIntent().getExtras().getString("permissionRationaleString");
        String[] permissionMessage = permissionRationale.split(";");
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder
                .setTitle(permissionMessage[0])
                .setMessage(permissionMessage[1])
                .setPositiveButton(permissionMessage[2], new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // open the app's settings page so the permission can be granted there
                        Intent intent = new Intent(
                                android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", getPackageName(), null));
                        // NEW_TASK opens settings as a separate task; the result stays "" because
                        // the user's choice there is not known yet.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        startActivity(intent);
                        sendResultAndFinish("");
                    }
                })
                .setNegativeButton(permissionMessage[3], new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        sendResultAndFinish("");
                    }
                })
                .setCancelable(false)
                .create()
                .show();
    }

    private void sendResultAndFinish(String result) {
        UnityPlayer.UnitySendMessage(UNITY_LISTENER_NAME, "OnRequestPermissionsResult", result);
        finish();
    }

}
