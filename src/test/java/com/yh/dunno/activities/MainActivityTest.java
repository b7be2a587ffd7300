/*
 * Checks MainActivity's tabs and how it routes intents that arrive through newIntent. A new_query
 * type brings the pager back to the middle tab. A new_votes type with a query_id opens
 * QueryVotesActivity and moves to the last tab. Any other intent is ignored.
 */
package com.yh.dunno.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;

import com.yh.dunno.AppTest;
import com.yh.dunno.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class MainActivityTest extends AppTest {

    @Test
    public void opensOnTheSelectTabAndRoutesNotificationTaps() {
        signIn();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        TabLayout tabs = activity.findViewById(R.id.sliding_tabs);
        assertEquals(3, tabs.getTabCount());
        for (int i = 0; i < 3; i++) {
            assertNotNull(tabs.getTabAt(i).getIcon());
        }
        ViewPager pager = activity.findViewById(R.id.viewpager);
        // Index 1 is the middle of the three tabs and is the page shown at start.
        assertEquals(1, pager.getCurrentItem());

        // Moving to another tab first shows that it is the new_query intent that brings the pager
        // back to 1.
        pager.setCurrentItem(0);
        controller.newIntent(new Intent().putExtra("type", "new_query"));
        assertEquals(1, pager.getCurrentItem());

        controller.newIntent(new Intent().putExtra("type", "new_votes").putExtra("query_id", "q1"));
        Intent votes = shadowOf(activity).getNextStartedActivity();
        assertEquals(QueryVotesActivity.class.getName(), votes.getComponent().getClassName());
        // The intent's query_id extra is passed on under the key queryId.
        assertEquals("q1", votes.getStringExtra("queryId"));
        assertEquals(2, pager.getCurrentItem());
    }

    @Test
    public void missingUnknownOrIncompleteNotificationsChangeNothing() {
        signIn();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ViewPager pager = controller.get().findViewById(R.id.viewpager);
        controller.newIntent(new Intent().putExtra("origin", "push service"));
        controller.newIntent(new Intent().putExtra("type", "something_else"));
        // Covers three cases: no type, an unknown type, and new_votes with no query_id. None of
        // them starts an activity or moves the pager off 1.
        controller.newIntent(new Intent().putExtra("type", "new_votes"));
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
        assertEquals(1, pager.getCurrentItem());
    }
}
