package com.torsania.torsania;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A simple {@link Fragment} subclass.
 */
public class FavoriteContainerFragment extends Fragment {


    public FavoriteContainerFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        // First fragment
        FavoriteFragment fragmentA = new FavoriteFragment();

        // Uses the activity's fragment manager, so contact_container is looked up in the
        // activity's layout. After a rotation the manager restores the fragment it held there;
        // otherwise replace drops the list left behind by an earlier view. commit() runs the
        // transaction later, not at once.
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        if (savedInstanceState == null) {
            transaction.replace(R.id.contact_container, fragmentA);
        }
        transaction.commit();

        return inflater.inflate(R.layout.fragment_favorite_container, container, false);
    }

}
