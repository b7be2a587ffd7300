/*
 * Stand-in for Firebase Instance ID, which needs Google Play services on the device and Google's
 * servers and is not served for the support library. It hands out one random token per process
 * (this install's token) through a completed Task of the served play-services-tasks.
 */
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    private final String token = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public Task<InstanceIdResult> getInstanceId() {
        return Tasks.forResult(() -> token);
    }

    public String getToken() {
        return token;
    }
}
