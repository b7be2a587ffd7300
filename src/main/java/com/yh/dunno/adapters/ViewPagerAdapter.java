/*
 * Supplies three pages to a ViewPager: position 0 is a new CreateFragment, 1 a SelectFragment and
 * 2 a PersonalFragment. getItem creates a fresh page on each call, and the
 * FragmentStatePagerAdapter base saves and restores page state.
 */
package com.yh.dunno.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.yh.dunno.fragments.CreateFragment;
import com.yh.dunno.fragments.PersonalFragment;
import com.yh.dunno.fragments.SelectFragment;
import com.yh.dunno.helpers.LogHelper;

public class ViewPagerAdapter extends FragmentStatePagerAdapter {


    public ViewPagerAdapter(FragmentManager supportFragmentManager) {
        super(supportFragmentManager);
    }

    @Override
    public Fragment getItem(int position) {
        // Stays null for any position outside 0 to 2; getCount keeps the pager from asking for
        // those.
        Fragment fragment = null;

        LogHelper.debug("ViewPagerAdapter.getItem: position is " + position);

        if (position == 0) {
            fragment = new CreateFragment();
        } else if (position == 1) {
            fragment = new SelectFragment();
        } else if (position == 2) {
            fragment = new PersonalFragment();
        }

        return fragment;
    }

    /**
     * Returns null, so no page has title text.
     */
    @Override
    public CharSequence getPageTitle(int position) {
        return null;
    }

    @Override
    public int getCount() {
        return 3;
    }

}
