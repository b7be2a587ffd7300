/*
 * Checks the profile tab against the test server. Fields set on the server's user record before
 * MainActivity starts must appear once the user service has fetched them. The log-module bit field
 * from that profile must reach StaticHelper.modules and the default preferences. A username edited
 * in the tab must be sent to the server and saved on the device when the user switches to another
 * tab.
 */
package com.yh.dunno.fragments;

import static org.junit.Assert.assertEquals;

import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.widget.TextView;

import com.yh.dunno.AppTest;
import com.yh.dunno.R;
import com.yh.dunno.activities.MainActivity;
import com.yh.dunno.constants.SettingKey;
import com.yh.dunno.enums.LogModule;
import com.yh.dunno.helpers.SharedPreferencesHelper;
import com.yh.dunno.helpers.StaticHelper;
import com.yh.dunno.models.User;
import com.yh.dunno.services.IUserService;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.EnumSet;

public class ProfileFragmentTest extends AppTest {

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheServerProfileAndSendsEditsWhenTheTabIsLeft() {
        String userId = signIn();
        // The server's record is changed before the activity starts, so these values can only
        // reach the app through its profile fetch.
        User user = server.users.get(userId);
        user.username = "alice";
        user.email = "alice@example.com";
        user.points = 300;
        // The assertions below expect this bit field to map to INIT and VOTING and to be stored
        // unchanged.
        user.logModules = 17;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        IUserService userService = StaticHelper.injector.getInstance(IUserService.class);
        // The fetch runs in the background, so the test waits until the service holds the server's
        // username.
        waitUntil(() -> "alice".equals(userService.getUser().username));
        assertEquals(EnumSet.of(LogModule.INIT, LogModule.VOTING), StaticHelper.modules);
        // The -1 default makes a missing key fail the check.
        assertEquals(17, PreferenceManager.getDefaultSharedPreferences(app()).getLong(SettingKey.LOG_MODULES, -1));

        TabLayout tabs = activity.findViewById(R.id.fragment_personal_tab);
        // Tab 0 is the profile; its views are not there at once, so the test waits until the
        // username field exists.
        tabs.getTabAt(0).select();
        waitUntil(() -> activity.findViewById(R.id.fragment_profile_username_edit_text) != null);
        assertEquals("alice", text(activity, R.id.fragment_profile_username_edit_text));
        assertEquals("alice@example.com", text(activity, R.id.fragment_profile_email_edit_text));
        assertEquals("300", text(activity, R.id.fragment_profile_points_count));

        ((TextView) activity.findViewById(R.id.fragment_profile_username_edit_text)).setText("bob");
        // Leaving the profile tab is what sends the edit.
        tabs.getTabAt(1).select();
        waitUntil(() -> "bob".equals(userService.getUser().username));
        // The edit must reach the server's record and also the user object stored in preferences
        // under "userPreferenceKey".
        assertEquals("bob", server.users.get(userId).username);
        assertEquals("bob", SharedPreferencesHelper.loadObject("userPreferenceKey", User.class).username);

        // Coming back, the tab must show the edited name rather than the one fetched at start.
        tabs.getTabAt(0).select();
        waitUntil(() -> activity.findViewById(R.id.fragment_profile_username_edit_text) != null);
        assertEquals("bob", text(activity, R.id.fragment_profile_username_edit_text));
    }
}
