/*
 * Gate screen shown when runtime permissions are missing. onCreate asks RuntimePermissionHelper
 * whether all permissions are held and, if so, goes straight on to MainActivity. Otherwise it
 * gives the helper this activity, and the button asks the helper to request the denied
 * permissions. The system's answer arrives in onRequestPermissionsResult, which moves on only when
 * every result is granted; otherwise the screen stays and the button can be tapped again.
 */
package com.yh.dunno.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.yh.dunno.R;
import com.yh.dunno.enums.LogModule;
import com.yh.dunno.helpers.LogHelper;
import com.yh.dunno.helpers.RuntimePermissionHelper;

import java.util.EnumSet;

public class PermissionsActivity extends Activity {

    EnumSet<LogModule> logModules;
    RuntimePermissionHelper runtimePermissionHelper;
    private View permissionsGrantedSuccessfullyView;
    private Button grantAccessButton;

    public PermissionsActivity() {
        this.logModules = EnumSet.of(LogModule.PERMISSIONS, LogModule.INIT);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permissions);

        this.permissionsGrantedSuccessfullyView = findViewById(R.id.activity_permissions_done_image_view);

        this.grantAccessButton = (Button) findViewById(R.id.activity_permissions_grant_access_button);
        // The click handler uses runtimePermissionHelper, which is assigned further down in
        // onCreate before any click can be delivered.
        this.grantAccessButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PermissionsActivity.this.runtimePermissionHelper.requestPermissionsIfDenied();
            }
        });

        this.runtimePermissionHelper = RuntimePermissionHelper.getInstance(this);
        if (runtimePermissionHelper.isAllPermissionAvailable()) {
            LogHelper.info("PermissionsActivity.onCreate: isAllPermissionAvailable. about to call proceed", logModules);
            proceed();
        } else {
            runtimePermissionHelper.setActivity(this);
        }
    }

    /**
     * Shows the done image and hides the button, then forwards the original extras to MainActivity
     * and finishes, the same hand-off GatewayActivity.proceed makes.
     */
    private void proceed() {
        LogHelper.info("PermissionsActivity.proceed: about to navigate to MainActivity", logModules);
        this.permissionsGrantedSuccessfullyView.setVisibility(View.VISIBLE);
        this.grantAccessButton.setVisibility(View.GONE);
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtras(getIntent());
        startActivity(intent);
        finish();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An interrupted request delivers empty arrays. Empty arrays or any denied result leave
        // the screen as it is, and requestCode is not checked.
        if (grantResults != null && grantResults.length > 0) {
            boolean allPermissionsGranted = true;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    allPermissionsGranted = false;
                    break;
                }
            }
            if (allPermissionsGranted) {
                LogHelper.info("PermissionsActivity.onRequestPermissionsResult: allPermissionsGranted. about to call proceed", logModules);
                proceed();
            }
        }
    }
}
