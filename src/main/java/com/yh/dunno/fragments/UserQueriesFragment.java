/*
 * Shows the user's queries in a RecyclerView, newest first, and keeps the list in step with the
 * query service's added and removed events. onActivityCreated gets the services from the injector
 * and wires the about button. It then calls init, which posts the load to the handler and
 * registers both event listeners; onDestroyView removes those listeners. The load fetches on a
 * background task after thumbnails are ready. onUserQueriesLoaded then sorts that list and builds
 * the adapter over the same list object. The event handlers edit that shared list in place and
 * then notify the adapter by index.
 */
package com.yh.dunno.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import com.yh.dunno.R;
import com.yh.dunno.activities.AboutActivity;
import com.yh.dunno.activities.QueryVotesActivity;
import com.yh.dunno.adapters.UserQueriesAdapter;
import com.yh.dunno.enums.LogModule;
import com.yh.dunno.events.IEventHandler;
import com.yh.dunno.helpers.StaticHelper;
import com.yh.dunno.models.Query;
import com.yh.dunno.services.IQueryService;
import com.yh.dunno.services.IResourceService;
import com.yh.dunno.tasks.GenericAsyncTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;

import static com.yh.dunno.enums.LogModule.USER_POSTS;
import static com.yh.dunno.helpers.LogHelper.debug;
import static com.yh.dunno.helpers.LogHelper.error;
import static com.yh.dunno.helpers.LogHelper.info;

public class UserQueriesFragment extends Fragment implements UserQueriesAdapter.UserQueryListener {

    /**
     * Null until the background fetch assigns it. The same object is then given to the adapter, so
     * edits made here are what the adapter shows. The event handlers test it for null to tell
     * whether the fetch has finished.
     */
    private List<Query>             queries;
    /**
     * Created in onActivityCreated and bound to that thread's looper. Event callbacks post through
     * it, so their list edits and adapter notifications run on that thread.
     */
    private Handler                 handler;
    private IQueryService           queryService;
    private View                    fragment_personal_empty_list_section;
    private RecyclerView            recyclerView;
    /**
     * Null until onUserQueriesLoaded runs. Events that arrive earlier edit only the list, which
     * the adapter later receives.
     */
    private UserQueriesAdapter<Query> userQueriesAdapter;
    private ProgressBar             loadingProgressBar;
    private boolean                 activityCreated;
    private IResourceService resourceService;
    /**
     * Passed to LogHelper.info. An entry is queued for upload only when these modules overlap
     * StaticHelper.modules.
     */
    private EnumSet<LogModule>      logModules = EnumSet.of(USER_POSTS);
    /**
     * Kept so that onDestroyView can remove them from the service's events.
     */
    private IEventHandler<Query>    queryAddedHandler;
    private IEventHandler<String>   queryRemovedHandler;

    public UserQueriesFragment() {
        debug("UserQueriesFragment.ctor");
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState) {

        debug("UserQueriesFragment.onCreateView");
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_user_queries, container, false);
    }

    /**
     * Views are looked up on the activity, not on the fragment's view, so they must be in the
     * activity's hierarchy by now. init comes last because the posted load and the listeners use
     * the handler and services set above.
     */
    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.handler                  = new Handler();
        this.queryService             = StaticHelper.injector.getInstance(IQueryService.class);
        this.resourceService          = StaticHelper.injector.getInstance(IResourceService.class);
        fragment_personal_empty_list_section  = getActivity().findViewById(R.id.fragment_personal_empty_list_section);
        this.loadingProgressBar = ((ProgressBar) getActivity().findViewById(R.id.fragment_personal_loading_progressBar));
        debug("UserQueriesFragment.onActivityCreated");
        final Button fragment_personal_navigate_to_about_button =
                (Button) getActivity().findViewById(R.id.fragment_personal_navigate_to_about_button);
        fragment_personal_navigate_to_about_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), AboutActivity.class);
                UserQueriesFragment.this.startActivity(intent);
            }
        });
        activityCreated = true;
        init();
    }

    /**
     * The load is posted, so it starts after the current work on the handler's thread. The
     * listeners are registered at once, so events can arrive before the fetch returns or the
     * adapter exists. The handlers cover that by checking queries and the adapter for null.
     */
    private void init() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                loadUserQueries();
            }
        });
        handleQueryAddedEvent();
        handleQueryRemovedEvent();
    }

    private void handleQueryRemovedEvent() {
        // The listener is stored in the field as it is registered, so onDestroyView can remove
        // this exact instance.
        queryService.queryRemovedEvent().addListener(queryRemovedHandler = new IEventHandler<String>() {
            @Override
            public void onEvent(final String queryId) {
                // Posting puts the edit on the same thread that sorts the list and builds the
                // adapter, so a removal can't run in the middle of those steps.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Before the load has fetched the list, the fetch reads the service, which
                        // drops the query.
                        final int position = queries == null ? -1 : getQueryPosition(queryId);
                        if (position < 0) {
                            return;
                        }
                        // Remove from the list and notify the adapter with the same index, so the
                        // RecyclerView animation matches the data. Before the adapter exists, the
                        // list it will be given is enough.
                        queries.remove(position);
                        if (userQueriesAdapter == null) {
                            return;
                        }
                        // notifyItemRemoved keeps adapter positions aligned with the list. For
                        // example, removing the only query leaves a count of 0, and the empty
                        // section is shown.
                        userQueriesAdapter.notifyItemRemoved(position);
                        evaluateEmptyListMessage();
                    }
                });
            }
        });
    }

    private void handleQueryAddedEvent() {
        queryService.queryAddedEvent().addListener(queryAddedHandler = new IEventHandler<Query>() {
            @Override
            public void onEvent(final Query query) {
                // Null payloads are dropped before posting, because the runnable reads
                // query.queriId.
                if (query == null) {
                    return;
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Before the load has fetched the list, the fetch finds the query in the
                        // service; a fetched list may already hold it.
                        if (queries == null || getQueryPosition(query.queriId) >= 0) {
                            return;
                        }
                        // New queries go to index 0 to keep the newest-first order set by
                        // sortQueriesByDate, which also places it when the adapter isn't made yet.
                        UserQueriesFragment.this.queries.add(0, query);
                        if (userQueriesAdapter == null) {
                            return;
                        }
                        UserQueriesFragment.this.userQueriesAdapter.notifyItemInserted(0);
                        // Scrolls to the top so the query just inserted at index 0 is visible.
                        UserQueriesFragment.this.recyclerView.smoothScrollToPosition(0);
                        evaluateEmptyListMessage();
                    }
                });
            }
        });
    }

    /**
     * Shows the progress bar, then runs the fetch in doInBackground and passes the result to
     * onUserQueriesLoaded, which builds the list.
     */
    private void loadUserQueries() {
        info("UserQueriesFragment.loadUserQueries", logModules);
        (new GenericAsyncTask<Void, Void, List<Query>>(
                new GenericAsyncTask.GenericAsyncTaskInterface<Void, Void, List<Query>>() {

                    @Override
                    public void onPreExecute() {
                        loadingProgressBar.setVisibility(ProgressBar.VISIBLE);
                    }

                    @Override
                    public List<Query> doInBackground(final Void... params) {
                        try {
                            // Waits in 300 ms steps. The fetch starts only once thumbnailsLoaded
                            // returns true.
                            while (resourceService.thumbnailsLoaded() == false) {
                                Thread.sleep(300);
                            }
                            // The result is assigned to the field as well as returned. Event
                            // handlers therefore see a non-null list as soon as the fetch
                            // finishes, even before the adapter is built.
                            return queries = queryService.getUserQueries();
                        } catch (final Exception e) {
                            error("UserQueriesFragment.loadUserQueries: got an exception: " + e.getMessage(), e);
                            // On failure the adapter and the queries field share an empty list,
                            // to which added queries go.
                            return queries = new ArrayList<Query>();
                        }
                    }

                    @Override
                    public void onPostExecute(List<Query> result) {
                        onUserQueriesLoaded(result);
                    }
                }
        )).execute();
    }

    /**
     * Sorts the shared list in place before handing it to the adapter, so the adapter and the
     * queries field see the same order. Any exception is logged and swallowed. Because hiding the
     * progress bar is the last step, a failure partway through leaves the bar visible.
     */
    private void onUserQueriesLoaded(final List<Query> userQueries) {
        try {
            sortQueriesByDate(userQueries);
            recyclerView = (RecyclerView) getActivity().findViewById(R.id.list_view_my_query);
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            final DividerItemDecoration dividerItemDecoration =
                    new DividerItemDecoration(getContext(), LinearLayoutManager.VERTICAL);
            dividerItemDecoration.setDrawable(ContextCompat.getDrawable(getContext(), R.drawable.divider));
            recyclerView.addItemDecoration(dividerItemDecoration);
            userQueriesAdapter = new UserQueriesAdapter<>(getContext(), userQueries);
            userQueriesAdapter.setClickListener(this);
            recyclerView.setAdapter(userQueriesAdapter);
            evaluateEmptyListMessage();
            loadingProgressBar.setVisibility(ProgressBar.GONE);
        } catch (final Exception e) {
            error("UserQueriesFragment.onUserQueriesLoaded: " + e.getMessage(), e);
        }
    }

    /**
     * Orders by timeMilliseconds, newest first. For example, times 100, 300 and 200 become 300,
     * 200, 100. Equal times compare as 0, and since Collections.sort is stable, such queries keep
     * their fetched order.
     */
    private void sortQueriesByDate(final List<Query> queries) {
        Collections.sort(queries, new Comparator<Query>() {
            @Override
            public int compare(Query lhs, Query rhs) {
                if (lhs.timeMilliseconds > rhs.timeMilliseconds) {
                    return -1;
                }
                if (lhs.timeMilliseconds == rhs.timeMilliseconds) {
                    return 0;
                }
                return 1;
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        debug("UserQueriesFragment.onResume");
    }

    /**
     * Removes both listeners so events no longer reach this fragment after its view is gone. The
     * null check covers a view destroyed before onActivityCreated set queryService.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        debug("UserQueriesFragment.onDestroyView");
        // onActivityCreated adds them again for a new view.
        if (queryService != null) {
            queryService.queryAddedEvent().removeListener(queryAddedHandler);
            queryService.queryRemovedEvent().removeListener(queryRemovedHandler);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        debug("UserQueriesFragment.onDestroy");
    }

    /**
     * position indexes the shared queries list. It matches adapter positions because each insert
     * and removal is notified with the same index. The query's id is passed to the next activity
     * as the "queryId" extra.
     */
    @Override
    public void onItemClick(View view, int position) {
        final Intent intent = new Intent(StaticHelper.context, QueryVotesActivity.class);
        intent.putExtra("queryId", queries.get(position).queriId);
        getActivity().startActivity(intent);
    }

    /**
     * Linear search that returns the index of the first query with this id, or -1. queryId must be
     * non-null because equals is called on it. queries must be non-null, which the callers check.
     */
    private int getQueryPosition(final String queryId) {
        for (int i = 0; i < queries.size(); ++i) {
            if (queryId.equals(queries.get(i).queriId)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Reads the adapter's count, so it must run only after the adapter exists. The event handlers
     * return before calling it when the adapter is null. INVISIBLE rather than GONE keeps the
     * section's space in the layout.
     */
    private void evaluateEmptyListMessage() {
        final int visibilityState;
        if (userQueriesAdapter.getItemCount() == 0) {
            visibilityState = View.VISIBLE;
        } else {
            visibilityState = View.INVISIBLE;
        }
        fragment_personal_empty_list_section.setVisibility(visibilityState);
    }
}
