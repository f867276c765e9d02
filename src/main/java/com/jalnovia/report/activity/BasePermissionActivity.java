/*
 * Requests runtime permissions through EasyPermissions for two tasks: camera alone, and fine
 * location together with contacts. Each task checks its permissions and, if any is missing,
 * requests them with a rationale string and its own request code. @AfterPermissionGranted makes
 * EasyPermissions call the task again once every permission in that request is granted.
 * onRequestPermissionsResult forwards results to EasyPermissions, which then calls
 * onPermissionsGranted or onPermissionsDenied. A permanent denial opens the app settings screen,
 * and returning from it shows a toast in onActivityResult.
 */
package com.jalnovia.report.activity;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.jalnovia.report.R;

import java.util.List;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * 权限的申请使用了第三方开源库EasyPermission
 */

public class BasePermissionActivity extends AppCompatActivity
        implements EasyPermissions.PermissionCallbacks,View.OnClickListener  {
    private static final String TAG = "MainActivity";
    /**
     * Each annotated task is tied to one request code, so the two codes must stay distinct for
     * results to reach the right method.
     */
    private static final int RC_CAMERA_PERM = 123;
    private static final int RC_LOCATION_CONTACTS_PERM = 124;
    /**
     * Kept apart from both permission codes so onActivityResult can recognise the return from the
     * settings screen.
     */
    private static final int RC_SETTINGS_SCREEN = 125;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }

    /**
     * Handle the result of a call to startActivityForResult.
     *
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code is not checked, so the toast appears however the user left settings.
        if (requestCode == RC_SETTINGS_SCREEN) {
            Toast.makeText(this, R.string.returned_from_app_settings_to_activity,
                    Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * Handle permission requests.
     *
     */
    @AfterPermissionGranted(RC_CAMERA_PERM)
    public void cameraTask() {
        // Runs immediately when permission is already held; after a grant, the annotation calls
        // this method again and this branch runs.
        if (EasyPermissions.hasPermissions(this, Manifest.permission.CAMERA)) {
            // Have permission, do the thing!
            Toast.makeText(this, "TODO: Camera things", Toast.LENGTH_LONG).show();
        } else {
            // Ask for one permission
           EasyPermissions.requestPermissions(this, getString(R.string.rationale_camera),RC_CAMERA_PERM,
                            Manifest.permission.CAMERA);
        }
    }

    @AfterPermissionGranted(RC_LOCATION_CONTACTS_PERM)
    public void locationAndContactsTask() {
        // hasPermissions is true only when every listed permission is granted, so a single missing
        // one triggers a request for both.
        String[] perms = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_CONTACTS};
        if (EasyPermissions.hasPermissions(this, perms)) {
            // Have permissions, do the thing!
            Toast.makeText(this, "TODO: Location and Contacts things", Toast.LENGTH_LONG).show();
        } else {
            // Ask for both permissions
            EasyPermissions.requestPermissions(
                    this,getString(R.string.rationale_location_contacts),
                    RC_LOCATION_CONTACTS_PERM,
                    perms);
        }
    }

    /**
     * Delegate Permission result to EasyPermissions.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Without this forwarding, EasyPermissions never sees the outcome, and neither the
        // callbacks nor the annotated re-run would fire.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        Log.d(TAG, "onPermissionsGranted:" + requestCode + ":" + perms.size());
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        Log.d(TAG, "onPermissionsDenied:" + requestCode + ":" + perms.size());

        // (Optional) Check whether the user denied any permissions and checked "NEVER ASK AGAIN."
        // This will display a dialog directing them to enable the permission in app settings.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            // The request code links the settings round trip back to onActivityResult above.
            new AppSettingsDialog.Builder(this)
                    .setTitle(getString(R.string.title_settings_dialog))
                    .setPositiveButton(getString(R.string.setting))
                    .setNegativeButton(getString(R.string.cancel))
                    .setRequestCode(RC_SETTINGS_SCREEN)
                    .build()
                    .show();
        }
    }

    @Override
    public void onClick(View v) {

    }
}
