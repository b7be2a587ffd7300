/*
 * Covers the voting screen. othersPost puts another user's two-image post on the test server, and
 * MainActivity loads it. Tapping the image flips between the two options, choose sends a vote for
 * the shown one, and skip marks the post seen without a vote. A failed vote enables the button
 * again and shows a toast. Two tests hold the loading work or build a SelectFragment outside
 * MainActivity, to check loading against the fragment's lifecycle; the last test calls
 * SelectionQueryProvider directly.
 */
package com.yh.dunno.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.yh.dunno.AppTest;
import com.yh.dunno.R;
import com.yh.dunno.activities.MainActivity;
import com.yh.dunno.helpers.StaticHelper;
import com.yh.dunno.models.Option;
import com.yh.dunno.models.Query;
import com.yh.dunno.models.User;
import com.yh.dunno.providers.SelectionQueryProvider;
import com.yh.dunno.serverObjects.VoteInfo;
import com.yh.dunno.services.IUserService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

public class SelectFragmentTest extends AppTest {

    /** Another user's post on the server, whose two images are squares of the given sizes. */
    private static Query othersPost(int size1, int size2) {
        // The server's monitor is held while all its maps are filled, so code that also locks on
        // server sees the post either whole or not at all.
        synchronized (server) {
            // The owner id comes from the user count, so each call adds a new user: with one user
            // already present it is "another1", giving resource ids "r1another1" and "r2another1"
            // and query id "qanother1".
            String owner = "another" + server.users.size();
            server.users.put(owner, new User());
            Query query = new Query(new Option[]{new Option("r1" + owner), new Option("r2" + owner)});
            query.queriId = "q" + owner;
            server.resources.put(query.options[0].resourceId, jpeg(size1));
            server.resources.put(query.options[1].resourceId, jpeg(size2));
            server.queries.put(query.queriId, query);
            server.queryOwners.put(query.queriId, owner);
            // An empty vote list, so the tests can read the first vote cast on this query from it.
            server.votes.put(query.queriId, new ArrayList<>());
            return query;
        }
    }

    private static int shownWidth(MainActivity activity) {
        return shownBitmap(activity.findViewById(R.id.fragment_select_image)).getWidth();
    }

    private static String shownOption(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.fragment_select_current_option_text_view)).getText().toString();
    }

    @Test
    public void votesForTheShownOptionAndLoadsTheNextQuery() {
        String userId = signIn();
        Query query = othersPost(10, 20);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The option text changes only once the query is shown, so it marks the end of the first
        // load.
        waitUntil(() -> "Option 1".equals(shownOption(activity)));
        assertEquals(10, shownWidth(activity));

        // Tapping the image switches to the second option and its image, 20 pixels wide.
        activity.findViewById(R.id.fragment_select_image).performClick();
        assertEquals("Option 2", shownOption(activity));
        assertEquals(20, shownWidth(activity));

        // Choose votes for the option on screen, here option 2; with no other post left, the
        // no-more-queries layout appears.
        activity.findViewById(R.id.button_choose).performClick();
        View noMore = activity.findViewById(R.id.no_more_queries_layout);
        waitUntil(() -> noMore.getVisibility() == View.VISIBLE);
        VoteInfo vote = server.votes.get(query.queriId).get(0);
        assertEquals(query.options[1].resourceId, vote.option_id);
        // The vote is expected to give 100 points, both on the server and in the local user.
        assertEquals(100, server.users.get(userId).points);
        assertEquals(100, StaticHelper.injector.getInstance(IUserService.class).getUser().points);
    }

    @Test
    public void failedVoteReenablesTheButtonWithAToast() throws Exception {
        signIn();
        othersPost(10, 20);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil(() -> "Option 1".equals(shownOption(activity)));
        View select = activity.findViewById(R.id.button_choose);
        // The port is kept so the server can be started again on the same address.
        int port = server.getPort();
        server.stop();
        try {
            select.performClick();
            // The button is disabled while the vote is sent and enabled again once the failure is
            // handled.
            waitUntil(select::isEnabled);
        } finally {
            // Done in finally so later steps and tests have a running server even if the wait
            // fails.
            server.start(port);
        }
        assertEquals(activity.getString(R.string.general_connection_error), ShadowToast.getTextOfLatestToast());
        // After the failure the same query, with its 10-pixel image, is still on screen.
        assertEquals(10, shownWidth(activity));
    }

    @Test
    public void skipSendsTheSkipAndShowsTheNextQuery() {
        String userId = signIn();
        // Two posts, so after the skip the second one, 30 pixels wide, takes the first one's
        // place.
        Query skipped = othersPost(10, 20);
        othersPost(30, 40);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil(() -> "Option 1".equals(shownOption(activity)));
        assertEquals(10, shownWidth(activity));

        activity.findViewById(R.id.button_skip).performClick();
        waitUntil(() -> shownWidth(activity) == 30);
        // The skipped query must be recorded as seen for this user, with no vote on it.
        waitUntil(() -> server.seenQueries.get(userId).contains(skipped.queriId));
        assertTrue(server.votes.get(skipped.queriId).isEmpty());
    }

    @Test
    public void aFragmentShownBeforeItIsSetUpLoadsOnceSetUp() throws InterruptedException {
        signIn();
        othersPost(10, 20);
        SelectFragment fragment = new SelectFragment();
        // The fragment is marked visible before it is attached; the sleep and idle give any work
        // that call started time to run before the fragment has views.
        fragment.setUserVisibleHint(true);
        Thread.sleep(400);
        shadowOf(Looper.getMainLooper()).idle();

        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // commitNow attaches the fragment at once, so its views exist when the wait starts.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        waitUntil(() -> ((ImageView) activity.findViewById(R.id.fragment_select_image)).getDrawable() != null);
        // The query must still load once the fragment is set up, even though it was marked visible
        // earlier.
        assertEquals(10, shownBitmap(activity.findViewById(R.id.fragment_select_image)).getWidth());
    }

    @Test
    public void aQueryLoadedAfterTheScreenIsLeftIsNotShown() throws InterruptedException {
        signIn();
        othersPost(10, 20);
        // Background tasks are held until the latch is counted down, so the query's load cannot
        // finish before the screen is left.
        CountDownLatch hold = holdAsyncTasks();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ImageView image = controller.get().findViewById(R.id.fragment_select_image);
        // The image stays invisible while the query is loading.
        waitUntil(() -> image.getVisibility() == View.INVISIBLE);

        // The activity is taken all the way to destroy while the load is still held.
        controller.pause().stop().destroy();
        hold.countDown();
        // Releasing the tasks and idling the main looper lets the late load finish; its query must
        // not be put on the gone screen's image.
        awaitAsyncTasks();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(image.getDrawable());
    }

    @Test
    public void providerNeverHandsOutAQueryTwiceThoughTheServerStillOffersIt() {
        signIn();
        Query query = othersPost(10, 20);
        SelectionQueryProvider provider = new SelectionQueryProvider();
        // The first call hands out the only post; the second gives null, though the server still
        // has the query and no vote on it.
        assertEquals(query.queriId, provider.getNext().queryId);
        assertNull(provider.getNext());
    }
}
