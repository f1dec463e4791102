package com.torsania.torsania;

import android.app.Application;

import com.parse.Parse;

/**
 * Initialises Parse, which FloatingWindowService queries for ads, from the settings in res.
 */
public class TorsaniaApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_application_id))
                .server(getString(R.string.parse_server_url))
                .build());
    }
}
