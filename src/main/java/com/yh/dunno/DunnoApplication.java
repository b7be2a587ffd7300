package com.yh.dunno;

import android.app.Application;

import com.google.inject.Guice;
import com.yh.dunno.helpers.BasicModule;
import com.yh.dunno.helpers.StaticHelper;

/**
 * Fills StaticHelper.context and StaticHelper.injector before any activity or service is built,
 * since LogHelper, the services and the activities' constructors read them.
 */
public class DunnoApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        StaticHelper.context = getApplicationContext();
        StaticHelper.injector = Guice.createInjector(new BasicModule());
    }
}
