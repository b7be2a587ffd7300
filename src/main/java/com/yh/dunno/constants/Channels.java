/*
 * Holds the two notification channel ids that PushNotificationService chooses between.
 */
package com.yh.dunno.constants;

public class Channels {
    public static String defaultChannel = "defaultChannel";
    public static String silentChannel = "silentChannel";
}
