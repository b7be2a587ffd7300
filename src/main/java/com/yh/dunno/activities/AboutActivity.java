package com.yh.dunno.activities;

import android.app.Activity;
import android.os.Bundle;

import com.yh.dunno.R;

/**
 * A plain screen about the app, opened from the user's posts.
 */
public class AboutActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
    }
}
