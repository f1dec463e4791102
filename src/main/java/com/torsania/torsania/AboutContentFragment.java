package com.torsania.torsania;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * One page of the about and help pagers: shows the layout it was created with.
 */
public class AboutContentFragment extends Fragment {
    private static final String ARG_LAYOUT_ID = "layoutId";

    public static AboutContentFragment newInstance(int layoutId) {
        AboutContentFragment fragment = new AboutContentFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_LAYOUT_ID, layoutId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(getArguments().getInt(ARG_LAYOUT_ID), container, false);
    }
}
