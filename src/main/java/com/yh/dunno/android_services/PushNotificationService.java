/*
 * Receives Firebase push messages and, when a message reports new votes on a post owned by the
 * current user, shows a notification that opens GatewayActivity when tapped. onMessageReceived
 * drops empty payloads, filters on the uid and type data fields, and picks the silent channel at
 * night. buildNotification then copies every data entry into the launch intent's extras. The app
 * context and current user id come from StaticHelper.
 */
package com.yh.dunno.android_services;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.yh.dunno.R;
import com.yh.dunno.activities.GatewayActivity;
import com.yh.dunno.constants.Channels;
import com.yh.dunno.enums.LogModule;
import com.yh.dunno.helpers.DateTimeHelper;
import com.yh.dunno.helpers.LogHelper;
import com.yh.dunno.helpers.StaticHelper;

import java.util.EnumSet;
import java.util.Map;

public class PushNotificationService extends FirebaseMessagingService {
    /**
     * Built from StaticHelper.context when the service object is created, so that context has to
     * be set first.
     */
    NotificationManagerCompat notificationManager = NotificationManagerCompat.from(StaticHelper.context);


    public PushNotificationService() {
        LogHelper.debug("PushNotificationService.ctor: token = " + FirebaseInstanceId.getInstance().getToken());
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> messageData = remoteMessage.getData();
        // Both a null and an empty data map end with an error log and no notification.
        if (messageData == null || messageData.size() == 0) {
            LogHelper.error("PushNotificationService.onMessageReceived: got message with no data", null);
            return;
        }

        EnumSet<LogModule> logModules = EnumSet.of(LogModule.NOTIFICATIONS);
        LogHelper.info("PushNotificationService.onMessageReceived: got message data: " + messageData, logModules);

        // A missing uid gives null, which fails the equals check below, so the message is ignored.
        String postOwnerId = messageData.get("uid");
        String type = messageData.get("type");

        // assert the post in question is ours, and we specifically got message about new votes
        if (StaticHelper.userId.equals(postOwnerId) && "new_votes".equals(type))
        {
            String notificationChannel;

            // if it's night time, make the notification silent
            if (DateTimeHelper.isNightTime()) {
                notificationChannel = Channels.silentChannel;
            } else {
                notificationChannel = Channels.defaultChannel;
            }

            // Title and body come from the message's notification part; the data map only feeds
            // the tap intent.
            Notification notification = buildNotification(
                    notificationChannel,
                    messageData,
                    remoteMessage.getNotification().getTitle(),
                    remoteMessage.getNotification().getBody());

            // The fixed id 1 makes each new-votes notification replace the one still shown instead
            // of stacking.
            notificationManager.notify(1, notification);
        }
    }

    private Notification buildNotification(String channelId, Map<String, String> messageData, String title, String body) {
        Intent resultIntent = new Intent(StaticHelper.context, GatewayActivity.class);
        for(Map.Entry<String, String> entry : messageData.entrySet()) {
            resultIntent.putExtra(entry.getKey(), entry.getValue());
        }

        // Set after the data copy, so a data key named origin is overwritten with this value.
        resultIntent.putExtra("origin", "push service");
        // With CLEAR_TOP plus SINGLE_TOP, a GatewayActivity already on top is reused and gets the
        // extras through onNewIntent.
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // With FLAG_ONE_SHOT the pending intent can be sent only once; FLAG_UPDATE_CURRENT puts this
        // message's data in it when an earlier one was never sent.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(StaticHelper.context, 0, resultIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(StaticHelper.context, channelId)
                .setSmallIcon(R.drawable.ic_noun_confused_1722601)
                .setContentTitle(title)
                .setContentIntent(resultPendingIntent)
                .setAutoCancel(true)
                .setContentText(body);

        // Reference comparison, true when onMessageReceived passed the Channels.silentChannel
        // object through unchanged.
        if (channelId == Channels.silentChannel) {
            // Only default lights are requested, and the sound is replaced with the bundled
            // silence resource at low priority.
            notificationBuilder.setDefaults(Notification.DEFAULT_LIGHTS);
            notificationBuilder.setSound(Uri.parse("android.resource://"
                    + getApplicationContext().getPackageName() + "/" + R.raw.silence));
            notificationBuilder.setPriority(Notification.PRIORITY_LOW);
        }

        Notification notification = notificationBuilder.build();
        return notification;
    }
}
