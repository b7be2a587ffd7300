/*
 * Drives GatewayActivity against the stub server through first-launch registration, a retry after
 * the server could not be reached, and a push token sent only once. Each test grants both
 * permissions first, so the gateway goes on to MainActivity and not PermissionsActivity.
 * Registration runs in the background, so each test waits for the activity to finish or for a view
 * to change before it checks anything.
 */
package com.yh.dunno.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.yh.dunno.AppTest;
import com.yh.dunno.R;
import com.yh.dunno.constants.SettingKey;
import com.yh.dunno.helpers.StaticHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

public class GatewayActivityTest extends AppTest {

    @Test
    public void firstLaunchRegistersTheDeviceOnce() {
        grantPermissions();
        GatewayActivity activity = Robolectric.buildActivity(GatewayActivity.class).setup().get();
        waitUntil(() -> activity.isFinishing());

        String userId = StaticHelper.userId;
        assertEquals(32, userId.length());
        assertTrue(server.users.containsKey(userId));
        // The id is saved in this activity's own preferences, and the next launch reads it from
        // there.
        assertEquals(userId, activity.getPreferences(Context.MODE_PRIVATE).getString(SettingKey.USER_ID, ""));
        NotificationManager notificationManager = app().getSystemService(NotificationManager.class);
        assertNotNull(notificationManager.getNotificationChannel("defaultChannel"));
        assertNotNull(notificationManager.getNotificationChannel("silentChannel"));
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // A second launch finds the stored id, so the server's user count stays the same and
        // StaticHelper.userId is unchanged.
        int users = server.users.size();
        GatewayActivity second = Robolectric.buildActivity(GatewayActivity.class).setup().get();
        waitUntil(() -> second.isFinishing());
        assertEquals(users, server.users.size());
        assertEquals(userId, StaticHelper.userId);
    }

    @Test
    public void serverDownShowsRetryThatRegistersOnceTheServerAnswers() throws Exception {
        grantPermissions();
        int port = server.getPort();
        // With the server stopped, the registration call fails. The port is kept so that a restart
        // on it keeps the base URI set in startApp valid.
        server.stop();
        GatewayActivity activity;
        try {
            activity = Robolectric.buildActivity(GatewayActivity.class).setup().get();
            View retry = activity.findViewById(R.id.activity_gateway_button_retry);
            waitUntil(() -> retry.getVisibility() == View.VISIBLE);
            assertEquals(activity.getString(R.string.general_connection_error),
                    ((TextView) activity.findViewById(R.id.activity_gateway_status)).getText().toString());
        } finally {
            // Restarting in finally keeps the shared static server up for later tests, even if the
            // waits above fail.
            server.start(port);
        }

        // The same activity tries again and now reaches the server, registers and finishes.
        activity.findViewById(R.id.activity_gateway_button_retry).performClick();
        waitUntil(() -> activity.isFinishing());
        assertTrue(server.users.containsKey(StaticHelper.userId));
    }

    @Test
    public void pushTokenIsSentOnceAndSaved() {
        grantPermissions();
        GatewayActivity activity = Robolectric.buildActivity(GatewayActivity.class).setup().get();
        String token = FirebaseInstanceId.getInstance().getToken();
        // The token shows up in the default shared preferences only after it was sent, so this
        // wait also waits for the send.
        waitUntil(() -> token.equals(PreferenceManager.getDefaultSharedPreferences(app())
                .getString(SettingKey.PUSH_TOKEN, "")));
        assertEquals(token, server.pushTokens.get(StaticHelper.userId));

        // Clearing the server's tokens makes any second send visible. The next launch finds the
        // stored token equal to the current one, logs that, and sends nothing.
        server.pushTokens.clear();
        Robolectric.buildActivity(GatewayActivity.class, new Intent()).setup();
        waitUntil(() -> ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("token same as previous")));
        assertTrue(server.pushTokens.isEmpty());
    }
}
