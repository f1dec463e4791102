package com.torsania.torsania;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;

/**
 * The main screen: Contacts, Favorites, New contact and About tabs. Each tab's fragment is shown
 * in R.id.about_container, so only one tab's content is in the view hierarchy at a time.
 */
public class MainActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        FragmentTabHost tabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
        tabHost.setup(this, getSupportFragmentManager(), R.id.about_container);
        tabHost.addTab(tabHost.newTabSpec("contacts").setIndicator(getString(R.string.tab_contacts)),
                ContactContainerFragment.class, null);
        tabHost.addTab(tabHost.newTabSpec("favorites").setIndicator(getString(R.string.tab_favorites)),
                FavoriteContainerFragment.class, null);
        tabHost.addTab(tabHost.newTabSpec("new").setIndicator(getString(R.string.tab_new_contact)),
                EditContactFragment.class, null);
        tabHost.addTab(tabHost.newTabSpec("about").setIndicator(getString(R.string.tab_about)),
                AboutFragment.class, null);
    }
}
