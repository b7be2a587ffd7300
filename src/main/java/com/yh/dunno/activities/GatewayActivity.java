/*
 * Startup screen that restores cached values into StaticHelper, makes sure the device holds a
 * server-issued user id, then sends the user on. init runs loadStaticValues and then
 * registerDeviceIfNotRegistered. With a stored user id it goes straight to onDeviceRegistered;
 * otherwise a GenericAsyncTask runs registerDevice in doInBackground and calls onDeviceRegistered
 * from onPostExecute on success. onDeviceRegistered creates notification channels, starts
 * push-token registration on a background executor, and checks permissions. The permission check
 * ends by starting PermissionsActivity or MainActivity and finishing this one, and the retry
 * button re-runs init after a failed registration.
 */
package com.yh.dunno.activities;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.yh.dunno.R;
import com.yh.dunno.constants.Channels;
import com.yh.dunno.constants.SettingKey;
import com.yh.dunno.enums.LogModule;
import com.yh.dunno.helpers.LogHelper;
import com.yh.dunno.helpers.RuntimePermissionHelper;
import com.yh.dunno.helpers.StaticHelper;
import com.yh.dunno.models.Device;
import com.yh.dunno.services.IDataAccessor;
import com.yh.dunno.tasks.GenericAsyncTask;
import com.yh.dunno.threads.DefaultExecutorSupplier;

import java.util.EnumSet;
import java.util.Locale;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class GatewayActivity extends Activity {

    /**
     * Assigned only in validatePermissions on API 23 and above; it stays null on older devices.
     */
    private RuntimePermissionHelper runtimePermissionHelper;
    private TextView statusTextView;
    private ProgressBar progressBar;
    private Button retryButton;

    public GatewayActivity() {
        LogHelper.debug("GatewayActivity.ctor");
    }

    /**
     * Copies four values into StaticHelper statics: the user id from this activity's private
     * preferences, ANDROID_ID, the package version name, and the log modules from the default
     * shared preferences. One try block wraps all the steps, so an exception is logged and the
     * later values are skipped, while values assigned before the failure stay in place.
     */
    private void loadStaticValues() {
        EnumSet<LogModule> logModules = EnumSet.of(LogModule.INIT);

        try {
            // user id
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            // getPreferences is a file private to this activity, and registerDevice writes USER_ID
            // into the same file, so both must keep using it. An empty result leaves any existing
            // StaticHelper.userId untouched.
            String userId = preferences.getString(SettingKey.USER_ID, "");
            if (!userId.isEmpty()) {
                StaticHelper.userId = userId;
            }

            // device id
            StaticHelper.deviceId = Settings.Secure.getString(getContentResolver(),
                    Settings.Secure.ANDROID_ID);

            // version name
            PackageInfo pkgInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            if (pkgInfo != null) {
                StaticHelper.versionName = pkgInfo.versionName;
            }

            // log modules
            SharedPreferences defaultModulePreferences = PreferenceManager.getDefaultSharedPreferences(GatewayActivity.this);
            // -1 means nothing was ever saved, and StaticHelper.modules then keeps its current
            // value. Any other number is a bit field decoded by LogModule.fromBitField.
            long logModulesNum = defaultModulePreferences.getLong(SettingKey.LOG_MODULES, -1);
            if (logModulesNum != -1) {
                StaticHelper.modules = LogModule.fromBitField(logModulesNum);
            }
            LogHelper.info("GatewayActivity.loadStaticValues: static values loaded successfully. log modules = " + StaticHelper.modules, logModules);
        }
        catch (Exception ex) {
            LogHelper.error("GatewayActivity.loadStaticValues.error: " + ex.toString(), ex);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogHelper.debug("GatewayActivity.onCreate");

        setContentView(R.layout.activity_gateway);
        this.statusTextView = (TextView) this.findViewById(R.id.activity_gateway_status);
        this.progressBar = (ProgressBar) this.findViewById(R.id.activity_gateway_progress_bar);
        this.retryButton = (Button) this.findViewById(R.id.activity_gateway_button_retry);
        // Retry re-runs all of init, static values included, so a user id saved by an earlier
        // attempt makes the next run skip registration.
        this.retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                init();
            }
        });

        init();
    }

    /**
     * The order matters: loadStaticValues must fill StaticHelper.userId and deviceId first,
     * because registerDeviceIfNotRegistered reads the user id to decide whether to register and
     * getDeviceInfo reads the device id to build the request.
     */
    private void init() {
        loadStaticValues();
        registerDeviceIfNotRegistered();
    }

    /**
     * Runs once a user id exists. validatePermissions goes last because both of its outcomes start
     * another activity and finish this one.
     */
    private void onDeviceRegistered() {
        createChannelsOnAndroidOreo();
        registerForPushNotifications();
        validatePermissions();
    }

    /**
     * The Firebase request is started from a background executor. A completion listener added
     * without an executor is called on the main thread, so the result is handed to
     * onPushNotificationRegistrationCompleted, which moves its work back onto a background thread.
     */
    private void registerForPushNotifications() {
        DefaultExecutorSupplier.getInstance().forLightWeightBackgroundTasks().execute(new Runnable() {
            @Override
            public void run() {
                FirebaseInstanceId.getInstance().getInstanceId()
                        .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                            @Override
                            public void onComplete(@NonNull Task<InstanceIdResult> task) {
                                onPushNotificationRegistrationCompleted(task);
                            }
                        });
            }
        });
    }


    /**
     * Notification channels exist only from API 26 (O), so older versions return at once. Calling
     * createNotificationChannel with an id that already exists does not add a second channel, so
     * this can run on every launch.
     */
    private void createChannelsOnAndroidOreo() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        NotificationManager notificationManager = getSystemService(NotificationManager.class);

        // default

        String defaultChannelName = getString(R.string.default_channel_name);
        // The default channel uses IMPORTANCE_DEFAULT, which plays sound. The silent channel below
        // uses IMPORTANCE_LOW, which shows notifications without sound.
        NotificationChannel defaultNotificationChannel = new NotificationChannel(Channels.defaultChannel, defaultChannelName, NotificationManager.IMPORTANCE_DEFAULT);
        notificationManager.createNotificationChannel(defaultNotificationChannel);

        // silent

        String silentChannelName = getString(R.string.silent_channel_name);
        NotificationChannel silentNotificationChannel = new NotificationChannel(Channels.silentChannel, silentChannelName, NotificationManager.IMPORTANCE_LOW);
        notificationManager.createNotificationChannel(silentNotificationChannel);
    }

    /**
     * The device counts as registered only when StaticHelper.userId is non-null and non-empty, so
     * the value loadStaticValues read from preferences decides which path runs.
     */
    private void registerDeviceIfNotRegistered() {
        EnumSet<LogModule> logModules = EnumSet.of(LogModule.INIT);

        // has a user been previously registered?
        boolean isDeviceAlreadyRegistered = StaticHelper.userId != null && !StaticHelper.userId.isEmpty();

        if (isDeviceAlreadyRegistered) {
            LogHelper.info("GatewayActivity.registerDeviceIfNotRegistered: already registered. user id = " + StaticHelper.userId, logModules);
            onDeviceRegistered();
            return;
        }

        LogHelper.info("GatewayActivity.registerDeviceIfNotRegistered: user id not found on device", logModules);

        // get current device info
        final Device device = this.getDeviceInfo();

        // begin registration process
        GenericAsyncTask<Device, Void, Boolean> registerDeviceTask = new GenericAsyncTask<>(new GenericAsyncTask.GenericAsyncTaskInterface<Device, Void, Boolean>() {
            // Hides the retry button while a request is in flight, so it cannot be tapped during
            // the request.
            @Override
            public void onPreExecute() {
                statusTextView.setText(R.string.general_loading);
                progressBar.setVisibility(View.VISIBLE);
                retryButton.setVisibility(View.GONE);
            }

            // params is ignored; the captured device is the same object passed to execute below.
            @Override
            public Boolean doInBackground(Device... params) {
                return registerDevice(device);
            }

            // The value is never null, because registerDevice returns a primitive boolean. On
            // failure the error text and the retry button are shown, and the retry button leads
            // back to init.
            @Override
            public void onPostExecute(Boolean isDeviceRegistered) {
                progressBar.setVisibility(View.GONE);
                if (isDeviceRegistered) {
                    LogHelper.info("GatewayActivity.registerDeviceIfNotRegistered: successfully registered device. user id = " + StaticHelper.userId, logModules);
                    onDeviceRegistered();
                }
                else {
                    LogHelper.error("GatewayActivity.registerDeviceIfNotRegistered: failed to register device", null);
                    statusTextView.setText(R.string.general_connection_error);
                    retryButton.setVisibility(View.VISIBLE);
                }
            }
        });
        registerDeviceTask.execute(device);
    }

    /**
     * Builds the Device keyed by StaticHelper.deviceId, which loadStaticValues set from
     * ANDROID_ID. language is Locale.toString, for example "en_US", and sdkVersion is the API
     * level as text, for example "28".
     */
    private Device getDeviceInfo() {
        Device device = new Device(StaticHelper.deviceId);
        device.manufacturer = Build.MANUFACTURER;
        device.model = Build.MODEL;
        device.osVersion = Build.VERSION.RELEASE;
        device.sdkVersion = String.valueOf(Build.VERSION.SDK_INT);
        device.language = Locale.getDefault().toString();
        return device;
    }

    /**
     * Blocks the calling thread for up to 10 seconds waiting for the server, so it is called only
     * from doInBackground. It returns true only for a non-null reply of exactly 32 characters. A
     * shorter or longer reply, a timeout or any exception returns false and stores nothing.
     */
    private boolean registerDevice(Device device) {
        EnumSet<LogModule> logModules = EnumSet.of(LogModule.INIT);

        LogHelper.info("GatewayActivity.registerDevice: about to register device id " + StaticHelper.deviceId, logModules);

        // send to server
        IDataAccessor dataAccessor = StaticHelper.injector.getInstance(IDataAccessor.class);

        Future<String> userIdFuture = dataAccessor.registerDevice(device);
        try {
            String userId = userIdFuture.get(10000, TimeUnit.MILLISECONDS);

            // validate user id
            boolean userIdIsValid = userId != null && userId.length() == 32;
            if (userIdIsValid) {
                // save user id
                SharedPreferences preferences = GatewayActivity.this.getPreferences(Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString(SettingKey.USER_ID, userId);
                // commit writes synchronously before StaticHelper.userId is set, so a restart
                // after a successful return finds the id in preferences.
                editor.commit();
                StaticHelper.userId = userId;
                LogHelper.info("GatewayActivity.registerDevice: register success for device id " + StaticHelper.deviceId + " user id = " + userId, logModules);
                return true;
            } else {
                LogHelper.error("GatewayActivity.registerDevice: got bad user id " + userId, null);
            }
        } catch (Exception ex) {
            LogHelper.error("GatewayActivity.registerDevice: failed to register device id " + StaticHelper.deviceId, ex);
        }

        return false;
    }

    /**
     * Reads ANDROID_ID again instead of using StaticHelper.deviceId. Like registerDevice, it waits
     * up to 10 seconds. Only a reply exactly equal to "success" counts; null, any other text, a
     * timeout or an exception gives false.
     */
    private boolean sendPushNotificationToken(String token) {
        EnumSet<LogModule> logModules = EnumSet.of(LogModule.NOTIFICATIONS, LogModule.INIT, LogModule.USER);
        String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        LogHelper.info("GatewayActivity.sendPushNotificationToken: about to send push token for device id " + deviceId + ", token = " + token, logModules);

        IDataAccessor dataAccessor = StaticHelper.injector.getInstance(IDataAccessor.class);
        Future<String> resultFuture = dataAccessor.updatePushToken(deviceId, token);
        try {
            String result = resultFuture.get(10000, TimeUnit.MILLISECONDS);
            boolean success = "success".equals(result);
            LogHelper.info("GatewayActivity.sendPushNotificationToken: update push token result = " + success, logModules);
            return success;
        }
        catch (Exception e) {
            LogHelper.error("GatewayActivity.sendPushNotificationToken: failed to update token for device id " + deviceId + ", token = " + token, e);
        }

        return false;
    }

    /**
     * Runtime permissions exist only from API 23 (M), so older devices go straight to proceed.
     * Every path starts another activity and finishes this one.
     */
    private void validatePermissions() {
        EnumSet<LogModule> logModules = EnumSet.of(LogModule.PERMISSIONS, LogModule.INIT);
        LogHelper.info("GatewayActivity.validatePermissions: device SDK = " + Build.VERSION.SDK_INT, logModules);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            this.runtimePermissionHelper = RuntimePermissionHelper.getInstance(this);
            boolean isAllPermissionAvailable = this.runtimePermissionHelper.isAllPermissionAvailable();
            if (isAllPermissionAvailable) {
                LogHelper.info("GatewayActivity.validatePermissions: all permission granted", logModules);
                proceed();
            }
            else {
                LogHelper.info("GatewayActivity.validatePermissions: not all permission granted. about to navigate to PermissionsActivity", logModules);
                Intent intent = new Intent(this, PermissionsActivity.class);
                // Forwards the launching intent's extras, such as the notification "type" and
                // "query_id", so that MainActivity.handleIntent still sees them after the detour
                // through PermissionsActivity.
                intent.putExtras(getIntent());
                startActivity(intent);
                finish();
            }
        }
        else {
            proceed();
        }
    }

    private void proceed() {
        EnumSet<LogModule> logModules = EnumSet.of(LogModule.INIT);
        LogHelper.info("GatewayActivity.proceed: about to navigate to MainActivity", logModules);
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtras(getIntent());
        startActivity(intent);
        finish();
    }


    /**
     * This runs after validatePermissions may already have finished the activity, and it uses
     * StaticHelper.context for preferences. The push token lives in the default preferences, a
     * different file from USER_ID. The "" default means the first token always counts as new.
     */
    private void onPushNotificationRegistrationCompleted(final Task<InstanceIdResult> task) {
        EnumSet<LogModule> logModules = EnumSet.of(LogModule.NOTIFICATIONS, LogModule.INIT, LogModule.USER);

        DefaultExecutorSupplier.getInstance().forLightWeightBackgroundTasks().execute(new Runnable() {
            @Override
            public void run() {
                // A failed task is only logged, with no retry; the next launch asks for the token
                // again.
                if (!task.isSuccessful()) {
                    LogHelper.info("GatewayActivity.onPushNotificationRegistrationCompleted: subscription failed", logModules);
                    return;
                }

                String token = task.getResult().getToken();
                LogHelper.info("GatewayActivity.onPushNotificationRegistrationCompleted: token = " + token, logModules);

                SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(StaticHelper.context);
                String previousToken = defaultPreferences.getString(SettingKey.PUSH_TOKEN, "");
                if (token.equals(previousToken)) {
                    LogHelper.info("GatewayActivity.onPushNotificationRegistrationCompleted: token same as previous", logModules);
                    return;
                }
                else {
                    LogHelper.info("GatewayActivity.onPushNotificationRegistrationCompleted: token is new. should update server", logModules);

                    // The token is saved only after the server confirms it, so a failed send
                    // leaves the old value and the next launch tries the update again.
                    if (sendPushNotificationToken(token)) {
                        SharedPreferences.Editor editor = defaultPreferences.edit();
                        editor.putString(SettingKey.PUSH_TOKEN, token);
                        editor.commit();
                    }
                }
            }
        });
    }
}
