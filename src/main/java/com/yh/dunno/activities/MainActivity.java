/*
 * Hosts three pages in a ViewPager under an icon tab strip and acts on notification extras in its
 * launch intent or in later intents. onCreate builds the pager and tabs, lands on the middle page,
 * then passes the intent to handleIntent. The "new_query" type selects page 1, and "new_votes"
 * selects page 2 and opens QueryVotesActivity for the given query id. onNewIntent sends later
 * intents through the same handler.
 */
package com.yh.dunno.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

import com.yh.dunno.R;
import com.yh.dunno.adapters.ViewPagerAdapter;
import com.yh.dunno.enums.LogModule;
import com.yh.dunno.helpers.LogHelper;
import com.yh.dunno.helpers.StaticHelper;
import com.yh.dunno.services.IUserService;

import java.util.EnumSet;

public class MainActivity extends AppCompatActivity {

    private ViewPagerAdapter adapter;
    private ViewPager viewPager;

    public MainActivity() {
        LogHelper.debug("MainActivity.ctor");
        IUserService userService = StaticHelper.injector.getInstance(IUserService.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogHelper.debug("MainActivity.onCreate");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        // With three pages, a limit of 2 keeps every page alive whichever one is selected; from
        // page 0 the limit reaches page 2.
        viewPager.setOffscreenPageLimit(2);
        adapter = new ViewPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.sliding_tabs);
        tabLayout.setSelectedTabIndicatorHeight(0);
        tabLayout.setupWithViewPager(viewPager);

        // Holds one icon per tab, in tab order. If the adapter produced more than three tabs,
        // icons[i] would index past the array.
        int[] icons = {
            R.drawable.ic_noun_thought_bubble_721299,
            R.drawable.ic_noun_choose_86700,
            R.drawable.ic_noun_user_26016
        };

        for (int i=0; i < tabLayout.getTabCount(); ++i) {
            tabLayout.getTabAt(i).setIcon(icons[i]);
        }

        // The middle page is the default landing page. It is set before handleIntent so that a
        // notification can still change the page.
        viewPager.setCurrentItem(1);

        handleIntent(getIntent());
    }

    /**
     * A null intent, missing extras, or a missing or empty "type" returns silently. The try block
     * turns any exception from a malformed intent into a log entry instead of a crash.
     */
    private void handleIntent(Intent intent) {
        EnumSet<LogModule> logModules = EnumSet.of(LogModule.NOTIFICATIONS);

        try {
            if (intent == null || intent.getExtras() == null) {
                LogHelper.debug("MainActivity.handleIntent: intent or bundle is null");
                return;
            }

            String notificationType = intent.getStringExtra("type");
            if (notificationType == null) {
                LogHelper.debug("MainActivity.handleIntent: notificationType is null");
                return;
            }

            if (notificationType.isEmpty()) {
                LogHelper.debug("MainActivity.handleIntent: notificationType is empty");
                return;
            }

            switch (notificationType) {
                case "new_query":
                    LogHelper.info("MainActivity.handleIntent: user clicked on new query notification. about to navigate to selection fragment", logModules);
                    this.viewPager.setCurrentItem(1); // select the query selection fragment
                    break;
                case "new_votes":
                    // new_votes needs a non-empty "query_id". The value is passed on under a
                    // different key, "queryId", which is the key QueryVotesActivity receives.
                    String queryId = intent.getStringExtra("query_id");
                    if (queryId == null || queryId.isEmpty()) {
                        LogHelper.error("MainActivity.handleIntent: got new_votes notification but cannot read query id", null);
                        return;
                    }

                    LogHelper.info("MainActivity.handleIntent: user clicked on vote update notification for query " + queryId, logModules);

                    this.viewPager.setCurrentItem(2); // select the profile fragment

                    Intent queryIntent = new Intent(this, QueryVotesActivity.class);
                    queryIntent.putExtra("queryId", queryId);
                    this.startActivity(queryIntent);
                    break;
                default:
                    LogHelper.error("MainActivity.handleIntent: unknown intent type " + notificationType, null);
                    break;
            }
        } catch (Exception ex) {
            LogHelper.error("MainActivity.handleIntent: " + ex.getMessage(), ex);
        }
    }


    /**
     * Called when this existing instance receives a new intent. getIntent would still return the
     * old one, so the new intent is handled directly.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }
}
