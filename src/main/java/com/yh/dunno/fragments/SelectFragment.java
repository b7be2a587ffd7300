/*
 * Shows one selection query at a time as two option images that the user toggles by tapping, then
 * votes for the shown image or skips to the next query. Loading goes through
 * populatePagerWithNextQuery, an async task whose callbacks drive setState, and a successful vote
 * leads back into that loader. The first load comes from the delayed timer in setUserVisibleHint,
 * or from the end of onActivityCreated when that timer fired too early; the activityCreated and
 * delayedLoadSkipped flags link the two. Instruction overlays stay up until each is acknowledged,
 * and the acknowledgements are stored as booleans in the activity's preferences.
 */
package com.yh.dunno.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.yh.dunno.R;
import com.yh.dunno.enums.InstructionId;
import com.yh.dunno.enums.LogModule;
import com.yh.dunno.helpers.LogHelper;
import com.yh.dunno.helpers.StaticHelper;
import com.yh.dunno.providers.SelectionQueryProvider;
import com.yh.dunno.services.IUserService;
import com.yh.dunno.services.IVoteService;
import com.yh.dunno.tasks.GenericAsyncTask;
import com.yh.dunno.threads.DefaultExecutorSupplier;
import com.yh.dunno.uiObjects.SelectionQuery;
import com.yh.dunno.views.Indicator;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Timer;
import java.util.TimerTask;

public class SelectFragment extends Fragment {

    /**
     * Passed to reportExpectedPoints once per vote that the service reports as sent.
     */
    private final int pointsPerVote = 100;

    // region UI elements

    private View rootView;
    private Button selectButton;
    private Button overlaySkipButton;
    /**
     * Moved to position 0 or 1 so it matches the option image on screen.
     */
    private Indicator indicator;
    private ImageView imageView;
    /**
     * Made invisible when no queries remain and visible again once a query loads.
     */
    private View buttonsSection;
    private ProgressBar loadingProgressBar;
    private View noMoreQueriesLayout;

    private TextView currentOptionTextView;
    /**
     * Container of the three instruction areas; evaluateInstructionState keeps it visible while
     * any instruction is unacknowledged.
     */
    private View overlayView;
    private View overlayImageInstructionView;
    private View overlayLikeInstructionView;
    private View overlaySkipInstructionView;
    private View pointsView;
    private Button overlayImageInstructionGotItButton;
    private Button overlaySkipInstructionGotItButton;
    private Button overlayLikeInstructionGotItButton;
    private IVoteService voteService;
    private IUserService userService;
    private SelectionQueryProvider selectionQueryProvider;

    // endregion

    // Shared preference key is built by adding instruction id to this prefix
    private String instructionSettingKeyPrefix = "user_acknowledge_";

    /* current fragment state */
    private ViewState currentState;

    /*  currently viewed query.
    A query is given by the SelectionQueryProvider.
    Used to identify the query when sending vote */
    private SelectionQuery currentQuery;

    /*  Index of currently displayed image.
    Used to identify the selection when sending vote */
    private int currentImagePosition;

    /*  Option bitmaps of the current query */
    private ArrayList<Bitmap> resourceList;

    /*  flag which tells if onActivityCreated has finished setting up the fragment */
    private boolean activityCreated;

    /*  set when the delayed load ran before onActivityCreated, which then loads instead */
    private boolean delayedLoadSkipped;

    /* image click count of current query, sent along with the vote */
    int imageClickCount = 0;

    /**
     * Module set attached to this fragment's info logs.
     */
    EnumSet<LogModule> logModules = EnumSet.of(LogModule.FEED);

    public SelectFragment() {
        LogHelper.debug("SelectFragment.ctor");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        LogHelper.debug("SelectFragment.onCreateView");
        rootView = inflater.inflate(R.layout.fragment_select, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        LogHelper.debug("SelectFragment.onActivityCreated");

        // Services and the provider are only set here, so anything that uses them, such as the
        // loader or the button handlers registered below, must not run before this callback.
        voteService = StaticHelper.injector.getInstance(IVoteService.class);
        userService = StaticHelper.injector.getInstance(IUserService.class);
        selectionQueryProvider = new SelectionQueryProvider();

        overlayView = getActivity().findViewById(R.id.image_and_buttons_section_overlay);

        imageView = ((ImageView) getActivity().findViewById(R.id.fragment_select_image));
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap on the image toggles to the other option and counts as one image click.
                changePhoto();
            }
        });

        indicator = (Indicator) getActivity().findViewById(R.id.indicator);

        buttonsSection = getActivity().findViewById(R.id.fragment_select_bottom_buttons_area);
        noMoreQueriesLayout = getActivity().findViewById(R.id.no_more_queries_layout);

        pointsView = getActivity().findViewById(R.id.fragment_select_points_view);

        loadingProgressBar = (ProgressBar) getActivity()
                .findViewById(R.id.fragment_select_load_progress_bar);

        selectButton = (Button) getActivity().findViewById(R.id.button_choose);
        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Votes for the option at currentImagePosition, meaning the one on screen when
                // tapped.
                sendSelection();
                animateScale(v);
            }
        });

        Button skipButton = (Button) getActivity().findViewById(R.id.button_skip);
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                skipQuery();
                animateScale(v);
            }
        });

        currentOptionTextView = getActivity()
                .findViewById(R.id.fragment_select_current_option_text_view);

        overlaySkipButton = (Button)
                getActivity().findViewById(R.id.fragment_select_overlay_button_skip);

        overlaySkipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the overlay without storing any acknowledgement, so the next
                // evaluateInstructionState call shows it again if any flag is still false.
                overlayView.setVisibility(View.GONE);
            }
        });

        overlayImageInstructionGotItButton = (Button)
                getActivity().findViewById(R.id.fragment_select_overlay_button_image_instruction);

        overlayImageInstructionGotItButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stores the flag and re-evaluates, hiding this area and, once all three are
                // stored, the whole overlay.
                updateInstructionAsAcknowledged(InstructionId.SelectFragmentImageInstruction);
            }
        });

        overlayLikeInstructionGotItButton = (Button)
                getActivity().findViewById(R.id.fragment_select_overlay_button_like_instruction);

        overlayLikeInstructionGotItButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateInstructionAsAcknowledged(InstructionId.SelectFragmentLikeInstruction);
            }
        });

        overlaySkipInstructionGotItButton = (Button)
                getActivity().findViewById(R.id.fragment_select_overlay_button_skip_instruction);

        overlaySkipInstructionGotItButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateInstructionAsAcknowledged(InstructionId.SelectFragmentSkipInstruction);
            }
        });

        overlayImageInstructionView = getActivity()
                .findViewById(R.id.fragment_select_overlay_image_instruction_area);

        overlayLikeInstructionView = getActivity()
                .findViewById(R.id.fragment_select_overlay_like_instruction_area);

        overlaySkipInstructionView = getActivity()
                .findViewById(R.id.fragment_select_overlay_skip_instruction_area);

        // The delayed loader in setUserVisibleHint checks this flag, so it never loads a query
        // before the views above are assigned; if it ran before, the load starts below.
        activityCreated = true;

        // Runs after the overlay views above are found, since it sets their visibility.
        evaluateInstructionState();

        if (delayedLoadSkipped) {
            populatePagerWithNextQuery();
        }
    }

    /**
     * Writes false for all three instruction flags, so their areas show again at the next
     * evaluateInstructionState; commit writes synchronously.
     */
    private void resetUserAcknowledgments() {
        SharedPreferences sharedPref = getActivity().getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor;
        editor = sharedPref.edit();

        editor.putBoolean(instructionSettingKeyPrefix +
                InstructionId.SelectFragmentImageInstruction.toString(),false);

        editor.putBoolean(instructionSettingKeyPrefix +
                InstructionId.SelectFragmentSkipInstruction.toString(),false);

        editor.putBoolean(instructionSettingKeyPrefix +
                InstructionId.SelectFragmentLikeInstruction.toString(),false);

        editor.commit();
    }

    /**
     * Reads the flag stored under the prefix plus the id's toString; a key that was never written
     * counts as not acknowledged.
     */
    private boolean isInstructionAcknowledgedByUser(InstructionId id)
    {
        Boolean isAcknowledged = getActivity().getPreferences(Context.MODE_PRIVATE)
                .getBoolean(instructionSettingKeyPrefix + id.toString(), false);
        return isAcknowledged;
    }

    private void updateInstructionAsAcknowledged(InstructionId id)
    {
        SharedPreferences sharedPref = getActivity().getPreferences(Context.MODE_PRIVATE);
        String acknowledgmentKey = instructionSettingKeyPrefix + id.toString();
        SharedPreferences.Editor editor;
        editor = sharedPref.edit();
        editor.putBoolean(acknowledgmentKey,true);
        // commit writes the flag synchronously before evaluateInstructionState rereads all three
        // flags below.
        editor.commit();
        LogHelper.info("SelectFragment.updateInstructionAsAcknowledged: " +
                "user acknowledged instruction " + id.toString(), logModules);
        evaluateInstructionState();
    }

    /**
     * Each instruction area is visible exactly when its flag is false, and the overlay container
     * is visible when at least one area is. For example, if only the image instruction is
     * acknowledged, the image area is GONE, the like and skip areas are VISIBLE, and the overlay
     * is VISIBLE. Once all three are acknowledged, the overlay goes GONE.
     */
    private void evaluateInstructionState()
    {
        boolean isOverlayVisible = false;

        boolean isImageAcknowledged = isInstructionAcknowledgedByUser(
                InstructionId.SelectFragmentImageInstruction);

        int imageOverlayVisibility = (!isImageAcknowledged) ?
                View.VISIBLE : View.GONE;
        overlayImageInstructionView.setVisibility(imageOverlayVisibility);

        // Accumulates across the three checks, so one unacknowledged instruction is enough to keep
        // the overlay up.
        isOverlayVisible = isOverlayVisible || !isImageAcknowledged;

        boolean isLikeAcknowledged = isInstructionAcknowledgedByUser(
                InstructionId.SelectFragmentLikeInstruction);

        int likeOverlayVisibility = (!isLikeAcknowledged) ?
                View.VISIBLE : View.GONE;
        overlayLikeInstructionView.setVisibility(likeOverlayVisibility);

        isOverlayVisible = isOverlayVisible || !isLikeAcknowledged;

        boolean isSkipAcknowledged = isInstructionAcknowledgedByUser(
                InstructionId.SelectFragmentSkipInstruction);

        int skipOverlayVisibility = (!isSkipAcknowledged) ?
                View.VISIBLE : View.GONE;
        overlaySkipInstructionView.setVisibility(skipOverlayVisibility);

        isOverlayVisible = isOverlayVisible || !isSkipAcknowledged;

        int mainOverlayVisibility = (!isOverlayVisible) ?
                View.GONE : View.VISIBLE;
        overlayView.setVisibility(mainOverlayVisibility);

        LogHelper.info("SelectFragment.evaluateInstructionState: overlay view should be " +
                "displayed = " + isOverlayVisible, logModules);
    }

    private void skipQuery()
    {
        // The skip is reported on a background executor, and the next query is requested right
        // away without waiting for that report.
        DefaultExecutorSupplier.getInstance().forBackgroundTasks()
                .submit(new Runnable() {
                            @Override
                            public void run() {
                                // With no query loaded, nothing is sent and only an error is
                                // logged.
                                if(currentQuery == null) {
                                    LogHelper.error("SelectFragment.skipQuery: " +
                                            "handle current query is null", null);
                                }
                                else {
                                    voteService.skip(currentQuery.queryId);
                                }
                            }
                });
        populatePagerWithNextQuery();
    }

    @Override
    public void onResume() {
        super.onResume();

        LogHelper.debug("SelectFragment.onResume");
    }

    /**
     * Created with the fragment, so posted work runs on the looper of the thread that constructed
     * it.
     */
    private Handler handler = new Handler();

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // when the fragment becomes visible and no query is shown yet,
        // load the next query after a short delay
        if (isVisibleToUser) {
            LogHelper.debug("SelectFragment.setUserVisibleHint: visible");
            // A query is already held, so becoming visible again does not load a new one.
            if (currentQuery != null) {
                return;
            }

            // TimerTask runs on the timer's own thread after 200 ms, and then ends that thread. The
            // handler post moves the work to the handler's thread.
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    timer.cancel();
                    handler.post(new Runnable(){
                        public void run() {
                            // Rechecked when the post runs. The hint can arrive before
                            // onActivityCreated, which then loads, and a query may have been
                            // loaded in the meantime.
                            if (activityCreated && currentQuery == null) {
                                populatePagerWithNextQuery();
                            } else if (!activityCreated) {
                                delayedLoadSkipped = true;
                            }
                        }
                    });
                }
            }, 200);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        LogHelper.debug("SelectFragment.onDestroyView");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        LogHelper.debug("SelectFragment.onDestroy");
    }

    /**
     * Loads the next query and shows its first option. On start it sets LOADING; on completion it
     * sets LOADED, then EMPTY or NOT_EMPTY. The background step writes currentQuery directly, so
     * an empty result sets it to null, and a later visible hint will try loading again.
     */
    private void populatePagerWithNextQuery() {

        new GenericAsyncTask<Void, Void, SelectionQuery>
                (new GenericAsyncTask.GenericAsyncTaskInterface<Void, Void, SelectionQuery>() {

            @Override
            public void onPreExecute() {
                setState(ViewState.LOADING);
            }

            @Override
            public SelectionQuery doInBackground(Void... params) {
                currentQuery = selectionQueryProvider.getNext();
                return currentQuery;
            }

            @Override
            public void onPostExecute(SelectionQuery result) {
                // A fragment that has left its activity shows nothing.
                if (!isAdded()) {
                    return;
                }
                // LOADED comes first in both branches, so the progress bar hides and the select
                // button is enabled even when nothing is left. A tap in that case reaches
                // sendSelection with a null query and only logs.
                setState(ViewState.LOADED);
                if (result == null) {
                    setState(ViewState.EMPTY);
                } else {
                    setState(ViewState.NOT_EMPTY);
                    resourceList = new ArrayList<>();
                    // Only the first two options are used, so a query must carry at least two.
                    Bitmap optionBitmap1 = currentQuery.options.get(0).resource;
                    Bitmap optionBitmap2 = currentQuery.options.get(1).resource;
                    resourceList.add(optionBitmap1);
                    resourceList.add(optionBitmap2);
                    // With -1, the changePhoto call below takes its else branch and shows option
                    // 0, which it labels as option 1.
                    currentImagePosition = -1;
                    changePhoto();
                    // Reset after changePhoto, which has just incremented it to 1, so the
                    // automatic first display is not counted as a click.
                    imageClickCount = 0;
                }
            }
        }).execute();
    }

    /**
     * The option id is taken from currentImagePosition on the calling thread before the task
     * starts, while the query id is read inside the background step.
     */
    private void sendSelection() {
        if(currentQuery == null) {
            LogHelper.error("SelectFragment.sendSelection: handle current query is null", null);
            return;
        }
        final String optionId = currentQuery.options.get(currentImagePosition).optionId;
        GenericAsyncTask<String, Void, Boolean> voteTask = new GenericAsyncTask<String, Void, Boolean>
                (new GenericAsyncTask.GenericAsyncTaskInterface<String, Void, Boolean>() {
            @Override
            public void onPreExecute() {
                // Disables the select button until the result arrives, so one tap sends one vote.
                setState(ViewState.SENDING_SELECTION);
            }

            @Override
            public Boolean doInBackground(String... params) {
                return voteService.vote(
                        currentQuery.queryId,
                        optionId,
                        imageClickCount);
            }

            @Override
            public void onPostExecute(Boolean result) {
                // On failure the current query stays on screen, so the user can retry the same
                // vote.
                if (result) {
                    setState(ViewState.SELECTION_SENT);
                }
                else {
                    setState(ViewState.SELECTION_FAILED);
                }
            }
        });
        voteTask.execute(optionId);
    }

    /**
     * Alternates between bitmap 0 and 1 and counts every call as a click. It returns without
     * counting while fewer than two bitmaps are held, for example before the first query loads.
     */
    private void changePhoto() {

        if (resourceList == null || resourceList.size() < 2) {
            return;
        }

        final Bitmap photo;
        imageClickCount ++;
        // Any position other than 0, including the -1 set after a load, switches to index 0.
        if (currentImagePosition == 0) {
            photo = resourceList.get(1);
            currentImagePosition = 1;
            indicator.animateToPosition(1);
        } else {
            photo = resourceList.get(0);
            currentImagePosition = 0;
            indicator.animateToPosition(0);
        }

        // The label is 1-based: position 0 shows the option string followed by 1, and position 1
        // shows it followed by 2.
        String option = getResources().getString(R.string.SelectFragment_option) + " "
                + (currentImagePosition + 1);
        currentOptionTextView.setText(option);

        imageView.setImageBitmap(photo);
    }

    private void animateScale(View view) {
        // The scale animation is loaded again on each tap and played on the tapped button.
        Animation scale = AnimationUtils.loadAnimation(getContext(), R.anim.scale);
        view.startAnimation(scale);
    }

    /**
     * Each state changes only the views it names, so the screen reflects the last few calls
     * together. After a successful load, LOADING turns the spinner on, hides the image and
     * disables select. LOADED then turns the spinner off and enables select, and NOT_EMPTY shows
     * the image and buttons. The new state is stored after the switch, so the log shows both the
     * old and the new state.
     */
    private void setState(ViewState state) {
        switch (state) {
            case EMPTY:
                // no more questions
                noMoreQueriesLayout.setVisibility(View.VISIBLE);
                // INVISIBLE rather than GONE, so the buttons area keeps its place in the layout.
                buttonsSection.setVisibility(View.INVISIBLE);
                break;
            case LOADING:
                // displays progress bar while loading a new query
                loadingProgressBar.setVisibility(View.VISIBLE);
                noMoreQueriesLayout.setVisibility(View.GONE);
                selectButton.setEnabled(false);
                // Hides the image during the load so the previous query's picture is not shown
                // while waiting.
                imageView.setVisibility(View.INVISIBLE);
                break;
            case LOADED:
                // hides progress bar when loading a new query is complete
                loadingProgressBar.setVisibility(View.INVISIBLE);
                selectButton.setEnabled(true);
                break;
            case NOT_EMPTY:
                // displays selection UI elements when we have query to display
                imageView.setVisibility(View.VISIBLE);
                buttonsSection.setVisibility(View.VISIBLE);
                break;
            case SENDING_SELECTION:
                // protection against double tapping
                selectButton.setEnabled(false);
                break;
            case SELECTION_SENT:
                // fetch next question upon sending selection
                // also: animate points display
                displayPointsAnimation();
                // Reports pointsPerVote, i.e. 100, for each sent vote; the animation above only
                // fades the points view.
                userService.reportExpectedPoints(this.pointsPerVote);
                // Starts the next load straight from the sent state, so the vote loop continues
                // without any other trigger.
                populatePagerWithNextQuery();
                break;
            case SELECTION_FAILED:
                // alert user if sending the selection fails
                // and unblock the select button
                selectButton.setEnabled(true);
                // The button is enabled again before the toast, so the user can resend the vote.
                Toast.makeText(getActivity(),
                        R.string.general_connection_error, Toast.LENGTH_SHORT).show();
                break;
        }

        LogHelper.debug("SelectFragment.setState: changing from " +
                this.currentState + " to " + state);
        this.currentState = state;
    }

    private void displayPointsAnimation() {
        // Fades the points view from opaque to transparent over 1200 ms. setFillAfter keeps it
        // transparent afterwards until the next vote, and setAlpha(1.0f) makes sure the view
        // property itself is opaque when the fade starts.
        AlphaAnimation fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
        fadeOutAnimation.setDuration(1200);
        fadeOutAnimation.setFillAfter(true);
        pointsView.setAlpha(1.0f);
        pointsView.startAnimation(fadeOutAnimation);

    }

    /**
     * These are steps applied in sequence rather than exclusive modes: one load passes through
     * LOADING, LOADED and then EMPTY or NOT_EMPTY, and one vote passes through SENDING_SELECTION
     * and then SELECTION_SENT or SELECTION_FAILED.
     */
    private enum ViewState {
        EMPTY,
        LOADING,
        LOADED,
        NOT_EMPTY,
        SENDING_SELECTION,
        SELECTION_SENT,
        SELECTION_FAILED
    }
}
