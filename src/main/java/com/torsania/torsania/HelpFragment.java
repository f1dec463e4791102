package com.torsania.torsania;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

public class HelpFragment extends Fragment {
    private ViewPager mViewPager;
    private HelpViewPagerAdapter helpAdapter;
    private Button helpButton;

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.fragment_help, container, false);
        mViewPager = (ViewPager) v.findViewById(R.id.viewPager);

        helpButton = (Button) v.findViewById(R.id.howtoButton);
        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Set up the ViewPager and its adapter.
        helpAdapter = new HelpViewPagerAdapter(getActivity(), getChildFragmentManager());
        mViewPager.setAdapter(helpAdapter);
        mViewPager.setCurrentItem(0);
    }




    public class HelpViewPagerAdapter extends FragmentPagerAdapter {
        private Context _context;

        public HelpViewPagerAdapter(Context context, FragmentManager fm) {
            super(fm);
            this._context = context;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment f = new Fragment();
            switch(position){
                case 0:
                    f = AboutContentFragment.newInstance(R.layout.help1);
                    break;
                case 1:
                    f = AboutContentFragment.newInstance(R.layout.help2);
                    break;
                case 2:
                    f = AboutContentFragment.newInstance(R.layout.help3);
                    break;
                case 3:
                    f = AboutContentFragment.newInstance(R.layout.help4);
                    break;
                case 4:
                    f = AboutContentFragment.newInstance(R.layout.help5);
                    break;
                case 5:
                    f = AboutContentFragment.newInstance(R.layout.help6);
                    break;
            }


            return f;
        }

        @Override
        public int getCount() {
            return 6;
        }
    }
}
