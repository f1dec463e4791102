package com.torsania.torsania;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class ContactContainerFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ContactFragment fragmentA = new ContactFragment();

        // Add the fragment to the 'contact_container'
        FragmentTransaction transaction = getActivity()
                .getSupportFragmentManager().beginTransaction();
        // The transaction goes through the activity's manager, so contact_container must be in its
        // hierarchy. After a rotation the manager restores the fragment it held there; otherwise
        // replace drops the list left behind by an earlier view of this tab.
        if (savedInstanceState == null) {
            transaction.replace(R.id.contact_container, fragmentA);
        }
        transaction.commit();

        return inflater.inflate(R.layout.fragment_contact_container, container, false);
    }
}
