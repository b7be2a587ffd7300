/*
 * Gives a placeholder name to users whose username is null or empty, and leaves other names as
 * they are.
 */
package com.yh.dunno.helpers;

import com.yh.dunno.models.User;

public class UserHelper {

    public static final String DEFAULT_USERNAME = "anonymous";

    /**
     * A user with no username gets DEFAULT_USERNAME.
     */
    public static void setDefaultUsernameIfMissing(final User user) {
        if (user.username == null || user.username.isEmpty()) {
            user.username = DEFAULT_USERNAME;
        }
    }
}
