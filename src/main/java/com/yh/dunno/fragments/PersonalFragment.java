/*
 * Shows a tabbed personal screen whose content frame holds one child fragment for the selected
 * tab: position 0 creates a ProfileFragment and position 1 a UserQueriesFragment on each
 * selection. onActivityCreated installs the tab listener that swaps the child in, then selects tab
 * 1 to trigger the first swap. currentFragment is the child shared by the listener and
 * setUserVisibleHint, which passes this fragment's visibility on to it when it implements
 * IOnDisplayAware.
 */
package com.yh.dunno.fragments;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.yh.dunno.R;
import com.yh.dunno.helpers.LogHelper;
import com.yh.dunno.interfaces.IOnDisplayAware;

public class PersonalFragment extends Fragment {

    private TabLayout tabLayout;
    private FrameLayout frameLayout;
    /**
     * Null until the first tab selection, then the most recently created child.
     */
    private Fragment currentFragment = null;

    public PersonalFragment() {
        LogHelper.debug("PersonalFragment.ctor");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogHelper.debug("PersonalFragment.onCreateView");
        return inflater.inflate(R.layout.fragment_personal, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        frameLayout = (FrameLayout) getActivity().findViewById(R.id.fragment_personal_content);
        tabLayout = (TabLayout) getActivity().findViewById(R.id.fragment_personal_tab);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

            @Override   public void onTabReselected(TabLayout.Tab tab) { }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {

                switch (tab.getPosition())
                {
                    case 0:
                        // A new instance on every selection, and replace removes the previous one,
                        // so a child's state is not kept across tab switches.
                        currentFragment = new ProfileFragment();
                        break;
                    case 1:
                        currentFragment = new UserQueriesFragment();
                        break;
                }

                // The transaction goes through this fragment's child fragment manager, so the
                // shown fragment is restored and removed with this fragment's layout, whose
                // content container it targets.
                FragmentManager fm = getChildFragmentManager();
                FragmentTransaction transaction = fm.beginTransaction();
                transaction.replace(R.id.fragment_personal_content, currentFragment);
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                transaction.commit();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                // TabLayout reports the old tab as unselected before the new one is selected, so
                // currentFragment here is still the child being left.
                if (currentFragment instanceof IOnDisplayAware) {
                    ((IOnDisplayAware) currentFragment).setOnDisplay(false);
                }
            }
        });

        // Fires onTabSelected when tab 1 is not already selected, which loads the first child.
        tabLayout.getTabAt(1).select();
    }

    @Override
    public void onResume() {
        super.onResume();
        LogHelper.debug("PersonalFragment.onResume");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LogHelper.debug("PersonalFragment.onDestroyView");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogHelper.debug("PersonalFragment.onDestroy");
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser)
            LogHelper.debug("PersonalFragment.setUserVisibleHint: visible");
        else
            LogHelper.debug("PersonalFragment.setUserVisibleHint: not visible");

        // Before any tab is selected currentFragment is null, instanceof is false, and nothing is
        // passed on.
        if (currentFragment instanceof IOnDisplayAware) {
            ((IOnDisplayAware) currentFragment).setOnDisplay(isVisibleToUser);
        }
    }
}
