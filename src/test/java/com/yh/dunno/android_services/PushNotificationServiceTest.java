/*
 * Passes push messages straight to PushNotificationService and checks which of them post a
 * notification, on which channel, and where a tap leads. Only a new_votes message for the
 * signed-in user's own id notifies. The tap then goes through GatewayActivity and MainActivity to
 * the votes screen.
 */
package com.yh.dunno.android_services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;

import com.google.firebase.messaging.RemoteMessage;
import com.yh.dunno.AppTest;
import com.yh.dunno.R;
import com.yh.dunno.activities.GatewayActivity;
import com.yh.dunno.activities.MainActivity;
import com.yh.dunno.activities.QueryVotesActivity;
import com.yh.dunno.constants.Channels;
import com.yh.dunno.helpers.DateTimeHelper;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.HashMap;
import java.util.Map;

public class PushNotificationServiceTest extends AppTest {

    /**
     * The data holds the user id, the type and the query id, and the notification part carries a
     * title and a body.
     */
    private static RemoteMessage message(String uid, String type, String queryId) {
        Map<String, String> data = new HashMap<>();
        data.put("uid", uid);
        data.put("type", type);
        data.put("query_id", queryId);
        return new RemoteMessage(data, new RemoteMessage.Notification("New votes", "Your post got votes"));
    }

    @Test
    public void newVotesOnOwnPostNotifyAndTheTapRoutesToTheVotes() {
        String userId = signIn();
        grantPermissions();
        PushNotificationService service = Robolectric.setupService(PushNotificationService.class);
        NotificationManager notificationManager = app().getSystemService(NotificationManager.class);
        // One message is for another user's id, the other uses the user's own id with the
        // new_query type; neither posts anything.
        service.onMessageReceived(message("someone else", "new_votes", "q1"));
        service.onMessageReceived(message(userId, "new_query", "q1"));
        assertEquals(0, shadowOf(notificationManager).getAllNotifications().size());

        // Read just before the message arrives, so the expected channel follows the same night
        // rule the service applies.
        boolean night = DateTimeHelper.isNightTime();
        service.onMessageReceived(message(userId, "new_votes", "q1"));
        Notification notification = shadowOf(notificationManager).getAllNotifications().get(0);
        assertEquals(night ? Channels.silentChannel : Channels.defaultChannel, notification.getChannelId());
        assertEquals("New votes", shadowOf(notification).getContentTitle().toString());
        // Pins the silence resource's id, because the Uri checked below is written with that
        // number.
        assertEquals(2131492864, R.raw.silence);
        if (night) {
            assertEquals(Uri.parse("android.resource://com.yh.dunno/2131492864"), notification.sound);
        }

        // The tap is followed step by step, with each activity built from the intent the one
        // before it started.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(GatewayActivity.class.getName(), tap.getComponent().getClassName());
        // Permissions are granted and the user is signed in, so the gateway forwards to
        // MainActivity with the tap's extras.
        GatewayActivity gateway = Robolectric.buildActivity(GatewayActivity.class, tap).setup().get();
        Intent main = shadowOf(gateway).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        Intent votes = shadowOf(activity).getNextStartedActivity();
        assertEquals(QueryVotesActivity.class.getName(), votes.getComponent().getClassName());
        assertEquals("q1", votes.getStringExtra("queryId"));
    }

    @Test
    public void theTapOfAnUntappedNotificationCarriesTheLatestPost() {
        String userId = signIn();
        String first = post().queriId;
        String second = post().queriId;
        PushNotificationService service = Robolectric.setupService(PushNotificationService.class);
        // Both messages arrive before any tap. The first notification's tap intent then carries
        // the second post's id, so the later message's extras replace the earlier ones.
        service.onMessageReceived(message(userId, "new_votes", first));
        service.onMessageReceived(message(userId, "new_votes", second));
        Notification notification = shadowOf(app().getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals(second, shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("query_id"));
    }
}
