/*
 * Holds preference key strings for the user id, log modules and push token.
 */
package com.yh.dunno.constants;

public class SettingKey {
    public static String USER_ID = "preference_key_user_id";
    public static String LOG_MODULES = "preference_key_log_modules_long";
    public static String PUSH_TOKEN = "preference_key_push_token";
}
