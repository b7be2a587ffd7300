/*
 * Opens QueryVotesActivity for a query posted through the app, after filling the stub server's
 * vote list for that query directly. It then checks the images, the counts and the voter rows, and
 * the toast shown when the query is gone. Views are read only after a wait, because the data loads
 * in the background.
 */
package com.yh.dunno.activities;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.yh.dunno.AppTest;
import com.yh.dunno.R;
import com.yh.dunno.helpers.UserHelper;
import com.yh.dunno.models.Query;
import com.yh.dunno.models.User;
import com.yh.dunno.serverObjects.VoteInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class QueryVotesActivityTest extends AppTest {

    /**
     * Adds a vote, cast five minutes ago, for the given option index; the option id is that
     * option's resource id. The server is locked, as startApp does when it clears these maps.
     */
    private static void vote(Query query, int option, String username) {
        synchronized (server) {
            VoteInfo vote = new VoteInfo();
            vote.user = new User();
            vote.user.username = username;
            vote.time = System.currentTimeMillis() - 5 * DateUtils.MINUTE_IN_MILLIS;
            vote.option_id = query.options[option].resourceId;
            server.votes.get(query.queriId).add(vote);
        }
    }

    private static QueryVotesActivity open(Query query) {
        // The activity reads the query to show from the extra "queryId".
        Intent intent = new Intent(app(), QueryVotesActivity.class).putExtra("queryId", query.queriId);
        return Robolectric.buildActivity(QueryVotesActivity.class, intent).setup().get();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void showsBothImagesTheCountsAndTheVoters() {
        signIn();
        Query query = post();
        vote(query, 0, "carol");
        vote(query, 0, "dave");
        vote(query, 1, "erin");
        // A null username tests the default name. Option 0 ends with three votes and option 1 with
        // one.
        vote(query, 0, null);
        QueryVotesActivity activity = open(query);
        View users = activity.findViewById(R.id.activity_query_votes_users_area);
        waitUntil(() -> users.getVisibility() == View.VISIBLE);

        // post() uploads 8 by 8 JPEGs, so a width of 8 shows that each image was downloaded and
        // decoded.
        assertEquals(8, shownBitmap(activity.findViewById(R.id.activity_query_votes_image_option1)).getWidth());
        assertEquals(8, shownBitmap(activity.findViewById(R.id.activity_query_votes_image_option2)).getWidth());
        // The wording follows the count: 3 shows as "3 votes" and 1 as "1 vote".
        assertEquals("3 votes", text(users.getRootView(), R.id.option1result));
        assertEquals("1 vote", text(users.getRootView(), R.id.option2result));
        ListView option1 = activity.findViewById(R.id.activity_query_votes_users_option1);
        View carol = option1.getAdapter().getView(0, null, option1);
        assertEquals("carol", text(carol, R.id.user_vote_info_row_username));
        assertEquals("5 minutes ago", text(carol, R.id.user_vote_info_row_time));
        assertEquals("dave", text(option1.getAdapter().getView(1, null, option1), R.id.user_vote_info_row_username));
        // Passing carol's row back as the recycled view checks that the adapter overwrites the old
        // name, here with the default name for the null username.
        View recycled = option1.getAdapter().getView(2, carol, option1);
        assertEquals(UserHelper.DEFAULT_USERNAME, text(recycled, R.id.user_vote_info_row_username));
        ListView option2 = activity.findViewById(R.id.activity_query_votes_users_option2);
        assertEquals("erin", text(option2.getAdapter().getView(0, null, option2), R.id.user_vote_info_row_username));
    }

    @Test
    public void noResultShowsTheLoadError() {
        signIn();
        Query query = post();
        // With the query removed from the server, loading fails and the load-error toast appears.
        server.queries.remove(query.queriId);
        QueryVotesActivity activity = open(query);
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.activity_QueryVotesActivity_load_votes_error),
                ShadowToast.getTextOfLatestToast());
    }
}
