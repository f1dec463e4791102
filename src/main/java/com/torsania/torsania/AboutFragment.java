/*
 * Shows an about screen with three swipeable pages and a button that opens a help screen.
 * onCreateView inflates the layout and binds the pager to an adapter built on the child fragment
 * manager. It wires the button to put a HelpFragment into about_container through the activity's
 * manager. The adapter creates each page from AboutContentFragment with one of three layouts.
 */
package com.torsania.torsania;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

public class AboutFragment extends Fragment {

    private ViewPager mViewPager;
    private AboutViewPagerAdapter aboutAdapter;
    private Button howtoButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_about, container, false);

        // Locate the ViewPager in fragment_about.xml
        mViewPager = (ViewPager) v.findViewById(R.id.viewPager);

        // Create the adapter for the about pages
        aboutAdapter = new AboutViewPagerAdapter(getActivity(), getChildFragmentManager());
        // Binds the Adapter to the ViewPager
        mViewPager.setAdapter(aboutAdapter);
        // Opens on the about1 page.
        mViewPager.setCurrentItem(0);

        howtoButton = (Button) v.findViewById(R.id.howtoButton);

        howtoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Go to HelpFragment
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                // The activity's manager, not the child manager, performs this, so about_container
                // must be in the activity's view hierarchy.
                ft.replace(R.id.about_container, new HelpFragment(), "tag");
                // Back then undoes the replace and restores the earlier content of
                // about_container.
                ft.addToBackStack(null);
                ft.commit();
            }
        });

        return v;
    }


    /**
     * FragmentPagerAdapter keeps created pages in the child manager, so getItem runs only for
     * positions without a page yet.
     */
    public class AboutViewPagerAdapter extends FragmentPagerAdapter {
        // Declare the number of ViewPager pages
        final int PAGE_COUNT = 3;
        private Context _context;

        public AboutViewPagerAdapter(Context context, FragmentManager fm) {
            super(fm);
            this._context = context;
        }

        @Override
        public int getCount() {
            return PAGE_COUNT;
        }

        @Override
        public Fragment getItem(int position) {
            // The plain Fragment is returned only for a position outside the switch; getCount
            // limits positions to 0–2, e.g. position 1 gives about2.
            Fragment f = new Fragment();

            switch(position) {
                case 0:
                    f = AboutContentFragment.newInstance(R.layout.about1);
                    break;
                case 1:
                    f = AboutContentFragment.newInstance(R.layout.about2);
                    break;
                case 2:
                    f = AboutContentFragment.newInstance(R.layout.about3);
                    break;
            }

            return f;
        }
    }
}
