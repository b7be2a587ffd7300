/*
 * Stand-in for Crashlytics crash reporting, which is not served: log keeps each message in
 * memory, where a test can read it.
 */
package com.crashlytics.android;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Crashlytics {

    public static final List<String> messages = Collections.synchronizedList(new ArrayList<>());

    public static void log(String message) {
        messages.add(message);
    }
}
