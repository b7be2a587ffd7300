/*
 * Feeds a RecyclerView with a list of queries, one row per query, showing both option thumbnails
 * and the post time. Each row's ViewHolder handles its own clicks. A tap on the delete button runs
 * a background delete through the query service and shows a progress bar in place of the button
 * while it runs. Any other tap on the row goes to the listener set with setClickListener. The
 * queries list is held by reference and read by position, both when binding and when deleting.
 */
package com.yh.dunno.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.yh.dunno.R;
import com.yh.dunno.enums.LogModule;
import com.yh.dunno.helpers.DateHelper;
import com.yh.dunno.helpers.LogHelper;
import com.yh.dunno.helpers.StaticHelper;
import com.yh.dunno.models.Query;
import com.yh.dunno.services.IQueryService;
import com.yh.dunno.services.IResourceService;
import com.yh.dunno.tasks.GenericAsyncTask;

import java.util.EnumSet;
import java.util.List;

public class UserQueriesAdapter<Q> extends RecyclerView.Adapter<UserQueriesAdapter.ViewHolder>  {

    /**
     * Built from the constructor's context and reused for every row.
     */
    private LayoutInflater inflater;
    /**
     * The caller's list, kept as is; RecyclerView positions index straight into it.
     */
    private List<Query> queries;
    /**
     * Receives plain row taps. While it is null, onClick returns at once, so neither row taps nor
     * the delete button do anything.
     */
    private UserQueryListener mClickListener;

    private IResourceService resourceService;
    private IQueryService queryService;

    // data is passed into the constructor
    public UserQueriesAdapter(Context context, List<Query> listQueries) {
        this.queries = listQueries;
        this.inflater = LayoutInflater.from(context);

        resourceService = StaticHelper.injector.getInstance(IResourceService.class);
        queryService = StaticHelper.injector.getInstance(IQueryService.class);

    }

    // inflates the cell layout from xml when needed
    @Override
    public UserQueriesAdapter<Q>.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        View view = inflater.inflate(R.layout.my_queries_row, parent, false);
        final ViewHolder viewHolder = new ViewHolder(view);

        return viewHolder;
    }

    // binds the data to the item cell each time it is recycled
    @Override
    public void onBindViewHolder(final UserQueriesAdapter.ViewHolder holder, int position) {
        // Thumbnails for options 0 and 1 are fetched on the binding thread, so each query needs at
        // least two options.
        final Query query = queries.get(position);

        // load the query thumbnails
        Bitmap thumb1 = resourceService.getThumbnail(query.options[0].resourceId);
        holder.image1.setImageBitmap(thumb1);

        Bitmap thumb2 = resourceService.getThumbnail(query.options[1].resourceId);
        holder.image2.setImageBitmap(thumb2);

        // DateHelper formats timeMilliseconds as local date-time text.
        String timepost = DateHelper.toLocalDateTime(query.timeMilliseconds);
        holder.time.setText(timepost);
    }

    @Override
    public int getItemCount() {
        return queries.size();
    }

    Query getItem(int id) {
        return queries.get(id);
    }

    public void setClickListener(UserQueryListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    /**
     * Implemented by the owner to react to a row tap; position is the adapter position when the
     * tap happens.
     */
    public interface UserQueryListener {
        void onItemClick(View view, int position);
    }

    public class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        Handler handler = new Handler();

        ImageView image1;
        ImageView image2;
        TextView time;
        ProgressBar progressBar;
        Button deleteButton;

        /**
         * Looks up the row's views once and registers this holder as click listener for both the
         * row and its delete button, so onClick tells the two apart by view id.
         */
        ViewHolder(View itemView) {

            super(itemView);
            image1 = (ImageView) itemView.findViewById(R.id.query_row_option1);
            image2 = (ImageView) itemView.findViewById(R.id.query_row_option2);
            time = (TextView) itemView.findViewById(R.id.my_query_row_time);

            progressBar = (ProgressBar) itemView.findViewById(R.id.my_queries_row_progressBar);

            deleteButton = (Button) itemView.findViewById(R.id.query_row_delete_button);

            itemView.setOnClickListener(this);

            deleteButton.setOnClickListener(this);

        }

        @Override
        public void onClick(View view) {
            if (mClickListener == null) {
                // do nothing
                return;
            }

            // delete query button
            if (view.getId() == R.id.query_row_delete_button) {

                // getAdapterPosition gives the row's current place in the adapter, not the
                // position it was bound at.
                int clickPos = getAdapterPosition();

                deleteQuery(clickPos);

            } else{
                mClickListener.onItemClick(view, getAdapterPosition());

            }


        }

        /**
         * The query is read from the list before the task starts, so the background call deletes
         * that query even if the list changes meanwhile. The method does not change queries or
         * notify the adapter; it only toggles the button and the progress bar.
         */
        private void deleteQuery(int clickPosition) {
            final Query queryToDelete = queries.get(clickPosition);

            new GenericAsyncTask<>(new GenericAsyncTask.GenericAsyncTaskInterface<String, Void, Boolean>() {

                @Override
                public void onPreExecute() {
                    // hide delete cell delete button, display progress bar for this cell
                    deleteButton.setVisibility(View.INVISIBLE);
                    progressBar.setVisibility(View.VISIBLE);
                }

                @Override
                public Boolean doInBackground(String... params) {
                    // onPostExecute reports a false result to the user as a connection error.
                    return queryService.delete(queryToDelete.queriId);
                }

                @Override
                public void onPostExecute(Boolean success) {
                    EnumSet<LogModule> logModules = EnumSet.of(LogModule.USER_POSTS);

                    LogHelper.info("UserQueriesAdapter.deleteQuery.onPostExecute: delete success = " + success, logModules);

                    // refresh cell button and progress bar visibility
                    deleteButton.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.INVISIBLE);

                    // success
                    if (success) {
                        return;
                    }

                    // error
                    Toast.makeText(
                            StaticHelper.context, R.string.general_connection_error, Toast.LENGTH_SHORT).show();

                }
            }).execute(queryToDelete.queriId);


        }
    }
}
