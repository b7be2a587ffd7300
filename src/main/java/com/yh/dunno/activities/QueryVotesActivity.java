/*
 * Shows the two options of one query with the voters who picked each. onCreate reads the query id
 * from the launching intent. loadQuery then fetches the query and both option images on the
 * calling thread and stores the two option resource ids. loadResults fetches the votes in a
 * background task. The vote callback only draws when loadQuery set loadQuerySuccess, and it sorts
 * each vote into a column by matching its option_id against the stored resource ids, so loadQuery
 * must run first. A failed query load closes the activity.
 */
package com.yh.dunno.activities;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.yh.dunno.R;
import com.yh.dunno.adapters.VoteInfoAdapter;
import com.yh.dunno.enums.LogModule;
import com.yh.dunno.helpers.BitmapHelper;
import com.yh.dunno.helpers.LogHelper;
import com.yh.dunno.helpers.StaticHelper;
import com.yh.dunno.models.Query;
import com.yh.dunno.serverObjects.QueryResult;
import com.yh.dunno.serverObjects.VoteInfo;
import com.yh.dunno.services.IQueryService;
import com.yh.dunno.services.IResourceService;
import com.yh.dunno.services.IVoteService;
import com.yh.dunno.tasks.GenericAsyncTask;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public class QueryVotesActivity extends Activity {

    /**
     * Created in onCreate on the main thread, so runnables posted to it run on the UI thread.
     */
    private Handler handler;

    private ListView option1UsersListView, option2UsersListView;
    private ImageView imageOption1, imageOption2;

    private View usersView, preparingResultMessageSection;

    private VoteInfoAdapter usersOption1ArrayAdapter, usersOption2ArrayAdapter;

    private TextView option1results, option2results;

    /**
     * Set true in onResume and false in onPause, so it tracks whether the activity is in the
     * foreground.
     */
    private boolean visible;

    private IVoteService voteService;
    private IResourceService resourceHandler;
    private IQueryService queryService;

    /**
     * Log category passed to the info calls in this activity.
     */
    EnumSet<LogModule> logModules = EnumSet.of( LogModule.VOTING);

    String queryId;

    /**
     * Set only after both images are shown; the vote callback checks it before drawing anything.
     */
    private boolean loadQuerySuccess;

    // query options imageIds
    private String image1ResourceId;
    /**
     * Each vote's option_id is compared with these two ids to choose its column.
     */
    private String image2ResourceId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The services come from the shared injector in StaticHelper and must be set before
        // loadQuery and loadResults use them.
        resourceHandler = StaticHelper.injector.getInstance(IResourceService.class);
        queryService = StaticHelper.injector.getInstance(IQueryService.class);
        voteService = StaticHelper.injector.getInstance(IVoteService.class);

        handler = new Handler();

        setContentView(R.layout.activity_query_votes);

        preparingResultMessageSection = findViewById(R.id.activity_query_votes_preparing_section);
        usersView = findViewById(R.id.activity_query_votes_users_area);
        option1UsersListView = (ListView) findViewById(R.id.activity_query_votes_users_option1);
        option2UsersListView = (ListView) findViewById(R.id.activity_query_votes_users_option2);
        imageOption1 = (ImageView) findViewById(R.id.activity_query_votes_image_option1);
        imageOption2 = (ImageView) findViewById(R.id.activity_query_votes_image_option2);
        option1results = (TextView) findViewById(R.id.option1result);
        option2results = (TextView) findViewById(R.id.option2result);

        // get query id
        queryId = getIntent().getStringExtra("queryId");
        LogHelper.info("QueryVotesActivity.onCreate: about to load query " + queryId, logModules);

        // load query
        loadQuery(queryId);

        // load result
        loadResults(queryId);

    }

    /**
     * Fetches the query and both option images, then shows them. Only options 0 and 1 are used, so
     * the query needs at least two options.
     */
    private void loadQuery(String queryId) {

        try {

            // load query
            Query query = queryService.get(queryId);

            image1ResourceId = query.options[0].resourceId;
            image2ResourceId = query.options[1].resourceId;

            // load images
            byte[] image1Bytes = resourceHandler.get(image1ResourceId);
            byte[] image2Bytes = resourceHandler.get(image2ResourceId);

            Bitmap image1Bitmap = BitmapHelper.fromByteArray(image1Bytes);
            imageOption1.setImageBitmap(image1Bitmap);


            Bitmap image2Bitmap = BitmapHelper.fromByteArray(image2Bytes);
            imageOption2.setImageBitmap(image2Bitmap);

            loadQuerySuccess = true;
        } catch (Exception e) {
            LogHelper.error("QueryVotesActivity.loadQuery: failed to load query " + queryId, e);
            finish();
        }

    }


    /**
     * Runs voteService.getVotes off the UI thread through GenericAsyncTask and fills both columns
     * when the votes arrive. doInBackground uses the captured queryId rather than the params
     * passed to execute.
     */
    private void loadResults(String queryId) {

        LogHelper.info("QueryVotesActivity.loadResults: query id = " + queryId, logModules);
        new GenericAsyncTask<>(new GenericAsyncTask.GenericAsyncTaskInterface<String, Void, QueryResult>() {

            @Override
            public void onPreExecute() {
                // Shows the preparing message and hides the user area until the votes arrive.
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        preparingResultMessageSection.setVisibility(View.VISIBLE);
                        usersView.setVisibility(View.INVISIBLE);

                    }
                });

            }

            @Override
            public QueryResult doInBackground(String... params) {
                LogHelper.debug("QueryVotesActivity.loadResults.doInBackground");

                // onPostExecute treats a null result as a load error.
                return voteService.getVotes(queryId);
            }

            @Override
            public void onPostExecute(QueryResult queryResult) {

                // hide "preparing results" message
                preparingResultMessageSection.setVisibility(View.INVISIBLE);

                // When loadQuery failed, the activity is already finishing and there are no
                // resource ids to match against.
                if (!loadQuerySuccess)
                    return;

                // error getting query result
                if (queryResult == null) {
                    Toast.makeText(QueryVotesActivity.this, R.string.activity_QueryVotesActivity_load_votes_error, Toast.LENGTH_SHORT).show();
                    return;
                }

                List<VoteInfo> option1VoteInfos = new ArrayList<>();
                List<VoteInfo> option2VoteInfos = new ArrayList<>();

                // Each vote goes into at most one list, and a vote whose option_id matches neither
                // id is dropped. For example, votes for A, B, A and C, with resource ids A and B,
                // give 2 and 1.
                for (VoteInfo voteInfo : queryResult.votes) {

                    // equals is called on the stored id, so a vote with a null option_id goes to
                    // neither list and throws nothing.
                    if (image1ResourceId.equals(voteInfo.option_id)) {
                        option1VoteInfos.add(voteInfo);
                    } else if (image2ResourceId.equals(voteInfo.option_id)) {
                        option2VoteInfos.add(voteInfo);
                    }

                }

                int option1Votes = option1VoteInfos.size();
                int option2Votes = option2VoteInfos.size();

                // update counters
                if (option1Votes >= 0)
                    option1results.setText(getVoteRepresentation(option1Votes));
                if (option2Votes >= 0)
                    option2results.setText(getVoteRepresentation(option2Votes));

                // The user area is shown only on this success path; on the early returns it stays
                // hidden, as onPreExecute left it.
                usersView.setVisibility(View.VISIBLE);

                // Each adapter wraps one column's list. VoteInfoAdapter.getView inflates its own
                // row layout, so simple_list_item_1 is only handed to the ArrayAdapter base.
                usersOption1ArrayAdapter = new VoteInfoAdapter(StaticHelper.context, android.R.layout.simple_list_item_1, option1VoteInfos);
                usersOption2ArrayAdapter = new VoteInfoAdapter(StaticHelper.context, android.R.layout.simple_list_item_1, option2VoteInfos);

                option1UsersListView.setAdapter(usersOption1ArrayAdapter);
                option2UsersListView.setAdapter(usersOption2ArrayAdapter);

            }
        }).execute(queryId);

    }

    /**
     * Clears the view's animation, such as the blink set by showThumbup, and then hides the view.
     */
    private void hideThumbup(View v) {
        v.clearAnimation();
        v.setVisibility(View.INVISIBLE);
    }

    private void showThumbup(View v) {
        v.setVisibility(View.VISIBLE);
        v.setAnimation(AnimationUtils.loadAnimation(this, R.anim.blink));
    }

    /**
     * Uses the singular only for exactly one: 1 gives "1 vote", 0 gives "0 votes" and 3 gives "3
     * votes".
     */
    private String getVoteRepresentation(int votes) {

        if (votes == 1)
            return String.valueOf(votes) + " vote";
        else
            return String.valueOf(votes) + " votes";

    }

    @Override
    public void onResume() {
        super.onResume();
        visible = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        visible = false;
    }

}
