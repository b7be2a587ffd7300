/*
 * Follows a signed-in user who has no permissions granted. The gateway sends them to
 * PermissionsActivity, whose button asks for the missing permissions, and MainActivity opens only
 * after a result that grants both.
 */
package com.yh.dunno.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.yh.dunno.AppTest;
import com.yh.dunno.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class PermissionsActivityTest extends AppTest {

    @Test
    public void grantButtonAsksForTheMissingPermissionsAndOpensMainWhenAllAreGranted() {
        signIn();
        // No grantPermissions call is made here, so both permissions are denied when the gateway
        // checks.
        GatewayActivity gateway = Robolectric.buildActivity(GatewayActivity.class).setup().get();
        Intent next = shadowOf(gateway).getNextStartedActivity();
        assertEquals(PermissionsActivity.class.getName(), next.getComponent().getClassName());

        PermissionsActivity activity = Robolectric.buildActivity(PermissionsActivity.class, next).setup().get();
        activity.findViewById(R.id.activity_permissions_grant_access_button).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Neither permission was granted, so both are asked for, in the helper's fixed order.
        assertArrayEquals(new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                request.requestedPermissions);
        // Cleared so that the null check below sees only what the permission results start.
        shadowOf(activity).clearNextStartedActivities();

        // The results are passed back directly with the recorded request code. A single denial
        // keeps the user on this screen.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());

        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
