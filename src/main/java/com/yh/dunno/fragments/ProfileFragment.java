/*
 * Shows the current user's name, email and points, and sends the edited name and email back to the
 * user service when the screen is hidden. The service comes from the injector at construction. The
 * views are looked up in onActivityCreated, which also fills them. After that, setOnDisplay
 * refreshes them when shown or reports their text when hidden.
 */
package com.yh.dunno.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.yh.dunno.R;
import com.yh.dunno.helpers.LogHelper;
import com.yh.dunno.helpers.StaticHelper;
import com.yh.dunno.interfaces.IOnDisplayAware;
import com.yh.dunno.models.User;
import com.yh.dunno.services.IUserService;

public class ProfileFragment extends Fragment implements IOnDisplayAware {

    private EditText usernameEditText;
    private EditText emailEditText;
    private TextView pointCountTextView;

    private IUserService userService;

    public ProfileFragment() {
        LogHelper.debug("ProfileFragment.ctor");

        // Taken in the constructor, so StaticHelper.injector must already be set when the fragment
        // is created.
        userService = StaticHelper.injector.getInstance(IUserService.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        LogHelper.debug("ProfileFragment.onCreateView");
        View view = inflater.inflate(R.layout.fragment_profile, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Looked up through the activity rather than the fragment's own view, so the inflated
        // layout must already be in the activity's view tree, as it is by onActivityCreated.
        pointCountTextView = getActivity().findViewById(R.id.fragment_profile_points_count);
        usernameEditText = getActivity().findViewById(R.id.fragment_profile_username_edit_text);
        emailEditText = getActivity().findViewById(R.id.fragment_profile_email_edit_text);

        populateCurrentData();

    }

    @Override
    public void setOnDisplay(boolean display) {
        // Before onActivityCreated there are no fields to show or report; it fills them.
        if (usernameEditText == null) {
            return;
        }
        if (display) {
            populateCurrentData();
        }
        else {
            // The field text is reported as it stands, whether or not the user changed it.
            userService.reportUserProfile(usernameEditText.getText().toString(),
                    emailEditText.getText().toString());
        }
    }

    private void populateCurrentData() {
        User user = userService.getUser();
        // With no user the fields keep their current text, which is empty right after creation.
        if (user != null) {
            usernameEditText.setText(user.username);
            emailEditText.setText(user.email);
            // String.valueOf gives text, whereas setText with a bare int would be read as a string
            // resource id.
            pointCountTextView.setText(String.valueOf(user.points));
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        LogHelper.debug("ProfileFragment.onResume");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        LogHelper.debug("ProfileFragment.onDestroyView");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        LogHelper.debug("ProfileFragment.onDestroy");
    }
}
