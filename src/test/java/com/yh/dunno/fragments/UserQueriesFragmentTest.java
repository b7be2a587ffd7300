/*
 * Covers the list of the user's own posts on the personal screen. It checks newest-first order
 * after the app reads stored queries again, rows that show the time and both images, and that
 * tapping a row opens QueryVotesActivity with the query's id. It also checks posts added or
 * deleted while the list loads, the empty section and its About button, and deletes that succeed
 * or fail. showList waits for the adapter to reach a row count, then measures and lays out the
 * RecyclerView by hand so its rows are bound and can be found by position.
 */
package com.yh.dunno.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.yh.dunno.AppTest;
import com.yh.dunno.DunnoApplication;
import com.yh.dunno.R;
import com.yh.dunno.activities.AboutActivity;
import com.yh.dunno.activities.MainActivity;
import com.yh.dunno.activities.QueryVotesActivity;
import com.yh.dunno.helpers.DateHelper;
import com.yh.dunno.helpers.StaticHelper;
import com.yh.dunno.models.Query;
import com.yh.dunno.services.IQueryService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

public class UserQueriesFragmentTest extends AppTest {

    private static RecyclerView showList(MainActivity activity, int rows) {
        RecyclerView list = activity.findViewById(R.id.list_view_my_query);
        // The adapter is set only after loading, so both its presence and the row count are
        // awaited.
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == rows);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        // Without this layout the RecyclerView binds no rows, findViewHolderForAdapterPosition
        // returns null, and row() would throw.
        list.layout(0, 0, 480, 800);
        return list;
    }

    private static View row(RecyclerView list, int position) {
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String openedQueryId(MainActivity activity, View row) {
        row.performClick();
        // getNextStartedActivity takes the intent off the shadow's queue, so each call reads the
        // one started by the latest click.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(QueryVotesActivity.class.getName(), intent.getComponent().getClassName());
        return intent.getStringExtra("queryId");
    }

    @Test
    public void listsOwnPostsNewestFirstAfterARestartAndAddsNewOnesOnTop() throws InterruptedException, IOException {
        signIn();
        Query older = post();
        // The pause keeps the two posts' timeMilliseconds apart, so newest-first order is well
        // defined.
        Thread.sleep(5);
        Query newer = post();
        // A file holding only "{" cannot be parsed; the count of 2 below shows it is skipped
        // rather than failing the load.
        Files.write(new File(app().getFilesDir(), "queries/unreadable").toPath(), "{".getBytes());
        ((DunnoApplication) app()).onCreate();
        assertEquals(2, StaticHelper.injector.getInstance(IQueryService.class).getUserQueries().size());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = showList(activity, 2);
        View first = row(list, 0);
        // The row's time text must match DateHelper's formatting of the newer post's timestamp.
        assertEquals(DateHelper.toLocalDateTime(newer.timeMilliseconds),
                ((TextView) first.findViewById(R.id.my_query_row_time)).getText().toString());
        // Both images of a post() are expected to be 100 pixels wide in the row.
        assertEquals(100, shownBitmap(first.findViewById(R.id.query_row_option1)).getWidth());
        assertEquals(100, shownBitmap(first.findViewById(R.id.query_row_option2)).getWidth());
        // With rows present, the empty section is hidden as INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.fragment_personal_empty_list_section).getVisibility());
        assertEquals(newer.queriId, openedQueryId(activity, first));
        assertEquals(older.queriId, openedQueryId(activity, row(list, 1)));

        // A post made while the list is shown goes on top without reopening the screen.
        Query newest = post();
        showList(activity, 3);
        assertEquals(newest.queriId, openedQueryId(activity, row(list, 0)));
    }

    @Test
    public void postsAddedAndDeletedWhileTheListLoadsAreShownRight() throws InterruptedException {
        signIn();
        Query kept = post();
        Query deleted = post();
        // Holding the background tasks keeps the list's load unfinished while a post is added and
        // another deleted.
        CountDownLatch hold = holdAsyncTasks();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Query added = post();
        assertTrue(StaticHelper.injector.getInstance(IQueryService.class).delete(deleted.queriId));
        // Idling delivers the add and delete events on the main thread before the load is
        // released.
        shadowOf(Looper.getMainLooper()).idle();

        hold.countDown();
        // Once released, the list must have two rows: the added post on top and the kept one
        // below, with no row for the deleted post.
        RecyclerView list = showList(activity, 2);
        assertEquals(added.queriId, openedQueryId(activity, row(list, 0)));
        assertEquals(kept.queriId, openedQueryId(activity, row(list, 1)));
    }

    @Test
    public void showsTheEmptySectionWithoutPostsAndOpensAbout() {
        signIn();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View empty = activity.findViewById(R.id.fragment_personal_empty_list_section);
        // With no posts, the empty section turns visible once loading ends.
        waitUntil(() -> empty.getVisibility() == View.VISIBLE);

        activity.findViewById(R.id.fragment_personal_navigate_to_about_button).performClick();
        Intent about = shadowOf(activity).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
        // Building AboutActivity from the captured intent checks that it can be set up.
        Robolectric.buildActivity(AboutActivity.class, about).setup();
    }

    @Test
    public void deleteRemovesTheRowTheFileAndTheImages() {
        signIn();
        Query query = post();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = showList(activity, 1);
        row(list, 0).findViewById(R.id.query_row_delete_button).performClick();
        // Deleting runs in the background, so the test waits for the row to leave the adapter.
        waitUntil(() -> list.getAdapter().getItemCount() == 0);

        File files = app().getFilesDir();
        assertFalse(new File(files, "queries/" + query.queriId).exists());
        // Deleting also removes the stored query, both image files and the server's copy.
        assertFalse(new File(files, "resources/" + query.options[0].resourceId).exists());
        assertFalse(new File(files, "resources/" + query.options[1].resourceId).exists());
        assertFalse(server.queries.containsKey(query.queriId));
    }

    @Test
    public void failedDeleteKeepsTheRowAndSaysSo() {
        signIn();
        Query query = post();
        // The server now names another owner, so the delete is expected to fail.
        server.queryOwners.put(query.queriId, "someone else");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = showList(activity, 1);
        View delete = row(list, 0).findViewById(R.id.query_row_delete_button);
        delete.performClick();
        // The wait ends only once the toast is shown and the delete button is visible again, which
        // marks the end of the failure's handling.
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null && delete.getVisibility() == View.VISIBLE);

        assertEquals(activity.getString(R.string.general_connection_error), ShadowToast.getTextOfLatestToast());
        // After the failure the row and the stored query file remain.
        assertEquals(1, list.getAdapter().getItemCount());
        assertTrue(new File(app().getFilesDir(), "queries/" + query.queriId).exists());
    }
}
